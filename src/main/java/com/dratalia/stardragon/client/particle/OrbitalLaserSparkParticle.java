/*
 * Spawns a small spark whose behaviour splits on the vertical direction it is given. An upward
 * spark floats up and lasts longer; any other falls slightly and dies sooner. Its velocity mixes
 * half the given motion with random jitter, and each tick it fades linearly and shrinks by 5%.
 */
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
 * 轨道激光射线火花粒子
 */
public class OrbitalLaserSparkParticle extends SingleQuadParticle {

    protected OrbitalLaserSparkParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z, dx, dy, dz, sprites.get(level.getRandom()));

        // A dy of exactly zero takes the else branch. The negative gravity makes upward sparks
        // speed up as they rise. Lifetimes are 15 to 34 ticks here and 10 to 24 below.
        if (dy > 0.0) {
            this.gravity = -0.05f;
            this.lifetime = 15 + level.getRandom().nextInt(20);
            this.quadSize = 0.08F + level.getRandom().nextFloat() * 0.15F;
        } else {
            this.gravity = 0.02f;
            this.lifetime = 10 + level.getRandom().nextInt(15);
            this.quadSize = 0.1F + level.getRandom().nextFloat() * 0.2F;
        }

        this.hasPhysics = false;
        this.alpha = 1.0F;
        this.rCol = 0.7F;
        this.gCol = 0.4F;
        this.bCol = 1.0F;

        // Replaces the velocity the base constructor derived from dx, dy, dz. The new value is
        // half the request, plus up to ±0.15 sideways and 0 to 0.3 of extra upward speed, so even
        // sparks asked to move down get an upward kick.
        this.xd = dx * 0.5 + (level.getRandom().nextFloat() - 0.5) * 0.3;
        this.yd = dy * 0.5 + level.getRandom().nextFloat() * 0.3;
        this.zd = dz * 0.5 + (level.getRandom().nextFloat() - 0.5) * 0.3;

        // Random starting roll, set on both fields so the first frame doesn't interpolate toward
        // it.
        this.oRoll = this.roll = (float)(level.getRandom().nextFloat() * Math.PI * 2);
    }

    @Override
    public void tick() {
        super.tick();
        this.alpha = 1.0f - (float)this.age / this.lifetime;
        // After 20 ticks the size is about 36% of its start (0.95^20 ≈ 0.36).
        this.quadSize *= 0.95f;
    }

    @Override
    public ParticleRenderType getGroup() {
        return ParticleRenderType.SINGLE_QUADS;
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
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
            return new OrbitalLaserSparkParticle(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }
}
