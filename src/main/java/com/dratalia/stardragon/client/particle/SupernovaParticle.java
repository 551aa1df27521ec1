package com.dratalia.stardragon.client.particle;

import com.dratalia.stardragon.StarDragonClientConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * 超新星爆炸粒子（核心 / 冲击环 / 冲击波 / 星火碎片）
 *
 * <p>All four supernova types use this class and differ only in their sprite sets. The particle
 * flies out with the burst velocity the server gives it, slows down, grows slightly and fades.
 */
public class SupernovaParticle extends SingleQuadParticle {

    /** Per-tick velocity damping, so the burst spreads fast and then hangs in the air. */
    private static final float DRAG = 0.9F;

    private final SpriteSet sprites;
    private final float baseSize;

    protected SupernovaParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z, dx, dy, dz, sprites.first());
        this.sprites = sprites;
        RandomSource random = level.getRandom();

        // SUPERNOVA_QUALITY only trims the client look: shorter and smaller at MEDIUM and LOW.
        // The server still sends the same particle count.
        float lifeScale;
        float sizeScale;
        switch (StarDragonClientConfig.SUPERNOVA_QUALITY.get()) {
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
        // 20 to 49 ticks at HIGH, never below 5.
        this.lifetime = Math.max(5, Math.round((20 + random.nextInt(30)) * lifeScale));
        this.baseSize = (0.15F + random.nextFloat() * 0.25F) * sizeScale;
        this.quadSize = this.baseSize;
        this.gravity = 0.0F;
        this.hasPhysics = false;
        this.alpha = 1.0F;

        // White-hot with a random blue-violet tint: about a quarter stay almost white.
        if (random.nextFloat() < 0.25f) {
            this.rCol = 1.0F;
            this.gCol = 0.97F;
            this.bCol = 0.9F;
        } else {
            this.rCol = 0.7F + random.nextFloat() * 0.3F;
            this.gCol = 0.6F + random.nextFloat() * 0.3F;
            this.bCol = 1.0F;
        }

        // The server's velocity is kept as sent (Gaussian times the speed), so the burst keeps
        // its shape.
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.oRoll = this.roll = (float) (random.nextFloat() * Math.PI * 2);
        this.setSpriteFromAge(this.sprites);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.age >= this.lifetime) return;
        this.xd *= DRAG;
        this.yd *= DRAG;
        this.zd *= DRAG;

        float t = (float) this.age / this.lifetime;
        // Grows to 1.5 times its start size and fades linearly to 0 at the end of life.
        this.quadSize = this.baseSize * (1.0F + 0.5F * t);
        this.alpha = 1.0F - t;
        this.setSpriteFromAge(this.sprites);
    }

    @Override
    protected int getLightCoords(float partialTick) {
        // Full-brightness packed light: the blast glows in the dark.
        return 15728880;
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    @Override
    public ParticleRenderType getGroup() {
        return ParticleRenderType.SINGLE_QUADS;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType particleType, ClientLevel level,
                                       double x, double y, double z,
                                       double dx, double dy, double dz,
                                       RandomSource randomSource) {
            return new SupernovaParticle(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }
}
