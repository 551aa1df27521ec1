/*
 * Client ember particle for a meteor's trail: the Provider builds one per spawn with the sent
 * position and velocity, and the constructor fixes a random lifetime, size, roll and sprite. Each
 * tick the base particle moves it first, then tick damps the velocity and sets color, size and
 * alpha from the fraction of life used.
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
 * 流星尾迹粒子
 *
 * <p>An ember left behind a meteor: it drifts with the given velocity, slows, cools from
 * white-gold to violet, shrinks and fades.
 */
public class MeteorTrailParticle extends SingleQuadParticle {

    private final float baseSize;

    protected MeteorTrailParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
        // One sprite is drawn at random and kept; nothing later changes it, so the ember does not
        // animate.
        super(level, x, y, z, dx, dy, dz, sprites.get(level.getRandom()));
        RandomSource random = level.getRandom();

        // 10 to 21 ticks.
        this.lifetime = 10 + random.nextInt(12);
        this.baseSize = 0.12F + random.nextFloat() * 0.12F;
        this.quadSize = this.baseSize;
        // Embers sink a little as they cool.
        this.gravity = 0.01F;
        this.hasPhysics = false;
        this.alpha = 1.0F;
        this.rCol = 1.0F;
        this.gCol = 0.9F;
        this.bCol = 0.7F;

        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        this.oRoll = this.roll = (float) (random.nextFloat() * Math.PI * 2);
    }

    @Override
    public void tick() {
        super.tick();
        // After the base move, speed drops by 15% per tick; after 10 ticks about 0.2 of it is left
        // (0.85^10).
        this.xd *= 0.85;
        this.yd *= 0.85;
        this.zd *= 0.85;

        // For example, age 8 of 16 gives t = 0.5: size 0.65 of the base, alpha 0.5.
        float t = (float) this.age / this.lifetime;
        // White-gold (1, 0.9, 0.7) at birth to violet (0.6, 0.4, 1) at death.
        this.rCol = 1.0F - 0.4F * t;
        this.gCol = 0.9F - 0.5F * t;
        this.bCol = 0.7F + 0.3F * t;
        this.quadSize = this.baseSize * (1.0F - 0.7F * t);
        this.alpha = 1.0F - t;
    }

    @Override
    protected int getLightCoords(float partialTick) {
        // Full-brightness packed light, so the ember glows in the dark.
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
            return new MeteorTrailParticle(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }
}
