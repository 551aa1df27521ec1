package com.dratalia.stardragon.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * 天空光柱粒子
 *
 * <p>Spawned still around a dragon soaking in a filled star Source of Magic. It rises on its own,
 * twinkling, so the many spawned each tick form a pale column of light towards the sky.
 */
public class SkyBeaconParticle extends SingleQuadParticle {

    private final float baseAlpha;
    private final float twinkleSeed;

    protected SkyBeaconParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z, sprites.get(level.getRandom()));
        RandomSource random = level.getRandom();

        this.lifetime = 30 + random.nextInt(20);
        this.quadSize = 0.05F + random.nextFloat() * 0.08F;
        this.gravity = 0.0F;
        this.hasPhysics = false;
        this.baseAlpha = 0.6F + random.nextFloat() * 0.3F;
        this.alpha = 0.0F;
        this.twinkleSeed = random.nextFloat() * 6.2832F;

        // Pale starlight: blue-white with a touch of violet.
        this.rCol = 0.75F + random.nextFloat() * 0.15F;
        this.gCol = 0.8F + random.nextFloat() * 0.15F;
        this.bCol = 1.0F;

        // The spawn velocity is zero; the particle climbs 0.08 to 0.14 blocks per tick with a
        // faint sideways drift, so over its 30 to 49 ticks it rises about 2.5 to 7 blocks.
        this.xd = dx + (random.nextFloat() - 0.5F) * 0.01;
        this.yd = dy + 0.08 + random.nextFloat() * 0.06;
        this.zd = dz + (random.nextFloat() - 0.5F) * 0.01;
    }

    @Override
    public void tick() {
        super.tick();
        float t = (float) this.age / this.lifetime;
        // Fades in over the first fifth of life and out over the rest; the sine adds a twinkle
        // between 0.7 and 1.0 of that.
        float fade = t < 0.2F ? t / 0.2F : 1.0F - (t - 0.2F) / 0.8F;
        float twinkle = 0.85F + 0.15F * (float) Math.sin(this.age * 0.8F + this.twinkleSeed);
        this.alpha = Math.max(0.0F, this.baseAlpha * fade * twinkle);
        // Narrows slightly as it rises.
        this.quadSize *= 0.99F;
    }

    @Override
    protected int getLightCoords(float partialTick) {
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
            return new SkyBeaconParticle(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }
}
