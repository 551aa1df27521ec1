/*
 * Places a point on a horizontal circle around its spawn x and z and moves it along that circle
 * each tick, with a small vertical bob around the spawn height. Radius, speed, direction and
 * lifetime are random for each particle. About 15% come out near-white and the rest purple. Alpha
 * holds at 0.8, then fades over the final 20 ticks, and each tick there is a 1% chance the
 * particle ends early.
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
 * 星尘漩涡刀气粒子
 */
public class StardustVortexParticle extends SingleQuadParticle {

    private final double centerX;
    private final double centerZ;
    private double angle;
    private final double orbitRadius;
    private final double angularSpeed;
    private final double yBase;

    protected StardustVortexParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z, sprites.get(level.getRandom()));
        this.centerX = x;
        this.centerZ = z;
        this.yBase = y;
        this.angle = level.getRandom().nextFloat() * Math.PI * 2;
        // Radius 0.5 to 3.0 blocks. Speed is 0.03 to 0.10 radians per tick, with a coin flip
        // choosing the direction of rotation.
        this.orbitRadius = 0.5 + level.getRandom().nextFloat() * 2.5;
        this.angularSpeed = (0.03 + level.getRandom().nextFloat() * 0.07) * (level.getRandom().nextBoolean() ? 1 : -1);
        this.lifetime = 20 + level.getRandom().nextInt(30);
        this.quadSize = 0.06F + level.getRandom().nextFloat() * 0.12F;
        this.gravity = 0.0f;
        this.hasPhysics = false;
        this.alpha = 0.8F;

        // About 15% of particles are near-white; the others get red 0.6–0.8, green 0.2–0.4 and
        // blue 0.8–1.0.
        if (level.getRandom().nextFloat() < 0.15f) {
            this.rCol = 1.0F;
            this.gCol = 0.95F;
            this.bCol = 1.0F;
        } else {
            this.rCol = 0.6F + level.getRandom().nextFloat() * 0.2F;
            this.gCol = 0.2F + level.getRandom().nextFloat() * 0.2F;
            this.bCol = 0.8F + level.getRandom().nextFloat() * 0.2F;
        }

        this.x = centerX + Math.cos(angle) * orbitRadius;
        this.z = centerZ + Math.sin(angle) * orbitRadius;
        // This random lift lasts only until the first tick, which recomputes y from yBase.
        this.y = yBase + level.getRandom().nextFloat() * 0.3;

        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
    }

    @Override
    public void tick() {
        super.tick();
        angle += angularSpeed;
        x = centerX + Math.cos(angle) * orbitRadius;
        z = centerZ + Math.sin(angle) * orbitRadius;
        // Bobs within ±0.15 of yBase. Adding the angle gives particles at different orbit
        // positions different bob phases.
        y = yBase + Math.sin((double) age * 0.1 + angle) * 0.15;

        // Linear fade over the last 20 ticks: with lifetime 40, age 30 gives 0.8 × (1 − 10/20) =
        // 0.4. With the minimum lifetime of 20, the fade starts at once.
        if (age > lifetime - 20) {
            alpha = 0.8F * (1.0F - (float)(age - (lifetime - 20)) / 20.0F);
        }

        // Setting age to lifetime makes the next base tick remove the particle, and alpha 0 hides
        // it until then. At 1% per tick, a 49-tick particle reaches its natural end only about
        // 0.99^49 ≈ 61% of the time.
        if (this.random.nextFloat() < 0.01f) {
            this.age = this.lifetime;
            this.alpha = 0.0F;
        }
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
            return new StardustVortexParticle(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }
}
