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
 * 流星撞击爆炸粒子
 *
 * <p>Only three are sent per impact, almost still, so each one is a large flash that swells, runs
 * through its sprite set and fades within about half a second.
 */
public class MeteorExplosionParticle extends SingleQuadParticle {

    private final SpriteSet sprites;
    private final float baseSize;

    protected MeteorExplosionParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z, dx, dy, dz, sprites.first());
        this.sprites = sprites;
        RandomSource random = level.getRandom();

        this.lifetime = 8 + random.nextInt(6);
        this.baseSize = 1.5F + random.nextFloat() * 1.0F;
        this.quadSize = this.baseSize;
        this.gravity = 0.0F;
        this.hasPhysics = false;
        this.alpha = 1.0F;
        // Star-white with a faint violet cast; a little variation keeps the three apart.
        float shade = 0.85F + random.nextFloat() * 0.15F;
        this.rCol = shade;
        this.gCol = shade * 0.9F;
        this.bCol = 1.0F;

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
        float t = (float) this.age / this.lifetime;
        // Swells to 1.8 times its size; stays bright for the first third, then fades out.
        this.quadSize = this.baseSize * (1.0F + 0.8F * t);
        this.alpha = t < 0.33F ? 1.0F : 1.0F - (t - 0.33F) / 0.67F;
        this.setSpriteFromAge(this.sprites);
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
            return new MeteorExplosionParticle(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }
}
