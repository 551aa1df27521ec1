/*
 * Drives three flavours of stellar breath point: the Kind is fixed per provider, while colour and
 * size come from the per-spawn option. The constructor scales lifetime and size by the client
 * quality setting and picks per-kind gravity and damping from tables indexed by Kind ordinal. Each
 * tick damps velocity, computes a shared fade-in, hold and fade-out curve, and hands it to the
 * routine for that kind. A registered particle removes itself from the link registry when it ages
 * out. The link accessors give the registry the current and frame-interpolated position, an expiry
 * test and a constellation id slot.
 */
package com.dratalia.stardragon.client.particle;

import com.dratalia.stardragon.StarDragonClientConfig;
import com.dratalia.stardragon.client.StellarBreathLinkRegistry;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Vector3f;

/**
 * Stellar breath particle. {@link Kind#CORE} points may additionally
 * register as a node of the shared constellation (see
 * {@link StellarBreathLinkRegistry}); the particle only makes the choice and
 * exposes its positions.
 */
public class StellarBreathParticle extends SingleQuadParticle {

    public enum Kind {
        CORE,
        SPARK,
        DUST
    }

    /**
     * Indexed by Kind.ordinal(), so the entries must stay in CORE, SPARK, DUST order. Negative
     * gravity makes SPARK and DUST drift upward.
     */
    private static final float[] EXTRA_DAMP = {0.965F, 0.92F, 0.99F};
    private static final float[] GRAVITY = {0.0F, -0.05F, -0.02F};
    private static final float SIZE_JITTER = 0.25F;
    private static final long STALE_TICKS = 5L;

    private final Kind kind;
    private final StellarBreathParticleOption option;
    private final SpriteSet sprites;
    private final float baseSize;
    private final float extraDamp;
    private final float twinkleSeed;
    /**
     * True only while this particle is registered; unlink checks it so unregister runs at most
     * once.
     */
    private boolean linked;
    private int constellationId;
    /**
     * Game time at which the link lapses, fixed at creation as spawn time plus the scaled
     * lifetime.
     */
    private final long linkExpireTime;
    /**
     * Updated at the start of every tick; linkExpired treats a gap of more than 5 game ticks as
     * stale.
     */
    private long lastTickTime;

    StellarBreathParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites, Kind kind, StellarBreathParticleOption option) {
        super(level, x, y, z, dx, dy, dz, sprites.first());
        this.kind = kind;
        this.option = option;
        this.sprites = sprites;
        int k = kind.ordinal();
        float lifeScale;
        float sizeScale;
        // Quality only shortens and shrinks: MEDIUM uses 0.7 life and 0.8 size, LOW uses 0.4 and
        // 0.6, and any other value keeps full scale.
        switch (StarDragonClientConfig.STELLAR_BREATH_QUALITY.get()) {
            case MEDIUM -> {
                lifeScale = 0.7f;
                sizeScale = 0.8f;
            }
            case LOW -> {
                lifeScale = 0.4f;
                sizeScale = 0.6f;
            }
            default -> {
                lifeScale = 1.0f;
                sizeScale = 1.0f;
            }
        }
        // Lifetime never drops below 4 ticks. An option lifetime of 20 on LOW gives 8, while 5
        // would round to 2 and is raised to 4.
        this.lifetime = Math.max(4, Math.round((float) option.lifetime() * lifeScale));
        // The random factor spans 0.75 to 1.25; for size 0.2 at full quality with a draw of 0.5,
        // the base size is 0.2.
        this.baseSize = option.size() * (0.75f + this.random.nextFloat() * 0.25f * 2.0f) * sizeScale;
        this.quadSize = this.baseSize;
        this.gravity = GRAVITY[k];
        this.extraDamp = EXTRA_DAMP[k];
        // Random phase of about 0 to 2π for the spark twinkle.
        this.twinkleSeed = this.random.nextFloat() * 6.2832f;
        this.hasPhysics = false;
        // Must follow the lifetime assignment, because the frame is chosen from age against
        // lifetime.
        this.setSpriteFromAge(this.sprites);
        this.linkExpireTime = level.getGameTime() + (long) this.lifetime;
        this.lastTickTime = level.getGameTime();
        // Overwrites the velocity the base constructor derived from dx, dy, dz, so the particle
        // starts with exactly the requested motion.
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        // linkChance is clamped to 0..1. Because nextFloat is always below 1, a chance of 1 always
        // registers and a chance of 0 never does.
        if (kind == Kind.CORE && this.random.nextFloat() < Mth.clamp(option.linkChance(), 0.0f, 1.0f)) {
            StellarBreathLinkRegistry.register(this);
            this.linked = true;
        }
    }

    @Override
    public void tick() {
        // Recorded before super.tick, so even the tick that ends the particle counts as fresh.
        this.lastTickTime = this.level.getGameTime();
        super.tick();
        // Once the base tick has aged the particle to its lifetime, it leaves the registry and
        // skips the colour update.
        if (this.age >= this.lifetime) {
            this.unlink();
            return;
        }
        // Extra per-kind damping, applied on top of the base class friction.
        this.xd *= this.extraDamp;
        this.yd *= this.extraDamp;
        this.zd *= this.extraDamp;
        float t = (float) this.age / (float) this.lifetime;
        float fade;
        // Fade ramps from 0 to 1 over the first 10% of life, holds until 55%, then falls linearly
        // to 0; at t = 0.775 it is 1 − 0.225/0.45 = 0.5. The clamp below keeps it from going
        // negative.
        if (t < 0.1f) {
            fade = t / 0.1f;
        } else if (t < 0.55f) {
            fade = 1.0f;
        } else {
            fade = 1.0f - (t - 0.55f) / 0.45f;
        }
        if (fade < 0.0f) {
            fade = 0.0f;
        }
        switch (this.kind) {
            case CORE -> this.applyCore(t, fade);
            case SPARK -> this.applySpark(t, fade);
            case DUST -> this.applyDust(t, fade);
        }
    }

    private void applyCore(float t, float fade) {
        // hotAmount falls from 1 to 0 by t = 0.625, and the inner lerp runs from mid at t = 0 to
        // cold at t = 1. At t = 0.25 the colour is 60% hot over a blend 75% of the way from cold
        // to mid. Size grows to 1.35× base by the end of life.
        float hotAmount = Math.max(0.0f, 1.0f - t * 1.6f);
        Vector3f cold = this.option.coldColor();
        Vector3f mid = this.option.midColor();
        Vector3f hot = this.option.hotColor();
        this.rCol = Mth.lerp(hotAmount, Mth.lerp(1.0f - t, cold.x(), mid.x()), hot.x());
        this.gCol = Mth.lerp(hotAmount, Mth.lerp(1.0f - t, cold.y(), mid.y()), hot.y());
        this.bCol = Mth.lerp(hotAmount, Mth.lerp(1.0f - t, cold.z(), mid.z()), hot.z());
        this.quadSize = this.baseSize * (1.0f + 0.35f * t);
        this.alpha = this.option.alpha() * fade;
    }

    private void applySpark(float t, float fade) {
        // Twinkle swings between 0.1 and 1.0 at 1.3 radians per tick, with a phase shift set per
        // particle.
        float twinkle = 0.55f + 0.45f * Mth.sin((float) this.age * 1.3f + this.twinkleSeed);
        // Colour moves from hot to mid and reaches mid at t ≈ 0.83.
        float mixT = Math.min(1.0f, t * 1.2f);
        Vector3f hot = this.option.hotColor();
        Vector3f mid = this.option.midColor();
        this.rCol = Mth.lerp(mixT, hot.x(), mid.x());
        this.gCol = Mth.lerp((float) mixT, hot.y(), mid.y());
        this.bCol = Mth.lerp((float) mixT, hot.z(), mid.z());
        this.quadSize = this.baseSize;
        this.alpha = this.option.alpha() * fade * twinkle;
    }

    private void applyDust(float t, float fade) {
        Vector3f mid = this.option.midColor();
        this.rCol = mid.x();
        this.gCol = mid.y();
        this.bCol = mid.z();
        // Dust keeps the mid colour and shrinks to 0.65× base size by the end of life.
        this.quadSize = this.baseSize * (1.0f - 0.35f * t);
        this.alpha = this.option.alpha() * fade;
    }

    @Override
    protected int getLightCoords(float partialTick) {
        // Returns a fixed value regardless of partialTick, so brightness does not follow the light
        // at the particle's position.
        return 15728880;
    }

    private void unlink() {
        if (this.linked) {
            this.linked = false;
            StellarBreathLinkRegistry.unregister(this);
        }
    }

    @Override
    public ParticleRenderType getGroup() {
        return ParticleRenderType.SINGLE_QUADS;
    }

    @Override
    protected SingleQuadParticle.Layer getLayer() {
        return SingleQuadParticle.Layer.TRANSLUCENT;
    }

    public boolean linkExpired() {
        long now = this.level.getGameTime();
        // True when the particle has aged out, its creation-time deadline has passed, or tick has
        // not run for more than 5 game ticks.
        return this.age >= this.lifetime || now >= this.linkExpireTime || now - this.lastTickTime > 5L;
    }

    public double linkRenderX(float partialTick) {
        // Interpolates between the last and current tick positions for drawing within a frame;
        // linkX, linkY and linkZ return the raw tick position instead.
        return Mth.lerp((float) partialTick, (double) this.xo, (double) this.x);
    }

    public double linkRenderY(float partialTick) {
        return Mth.lerp((float) partialTick, (double) this.yo, (double) this.y);
    }

    public double linkRenderZ(float partialTick) {
        return Mth.lerp((float) partialTick, (double) this.zo, (double) this.z);
    }

    public double linkX() {
        return this.x;
    }

    public double linkY() {
        return this.y;
    }

    public double linkZ() {
        return this.z;
    }

    public int constellationId() {
        return this.constellationId;
    }

    /**
     * The id is only stored here; its meaning comes from the caller.
     */
    public void setConstellationId(int id) {
        this.constellationId = id;
    }

    public static class Provider
            implements ParticleProvider<StellarBreathParticleOption> {
        private final SpriteSet sprites;

        private final Kind kind;

        public Provider(SpriteSet sprites, Kind kind) {
            this.sprites = sprites;
            this.kind = kind;
        }

        @Override
        public Particle createParticle(StellarBreathParticleOption option, ClientLevel level, double x, double y, double z, double dx, double dy, double dz, RandomSource randomSource) {
            // Kind is fixed per provider, while option carries the per-spawn colours, size,
            // lifetime, alpha and link chance.
            return new StellarBreathParticle(level, x, y, z, dx, dy, dz, this.sprites, this.kind, option);
        }
    }
}
