/*
 * Draws a single point that circles a fixed vertical axis through its spawn x and z while it
 * climbs and fades. The constructor fixes the axis and picks a random radius, start angle and
 * angular speed, then places the particle on that circle. Each tick advances the angle, recomputes
 * x and z from the axis, raises y and lowers alpha with age. The nested provider builds one
 * particle per spawn request and passes its sprite set through.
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
 * 螺旋上升的紫色能量粒子
 */
public class EnergySpiralParticle extends SingleQuadParticle {
    
    /**
     * Axis of the spiral; x and z are recomputed from these each tick rather than integrated from
     * a velocity.
     */
    private final double beamX, beamZ;
    private double spiralAngle;
    private final double spiralRadius;
    private final double angularSpeed;
    
    protected EnergySpiralParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z, sprites.get(level.getRandom()));
        
        this.beamX = x;
        this.beamZ = z;
        
        RandomSource random = level.getRandom();
        
        // Radius lies in 0.3 to 2.1 blocks and angular speed in 0.05 to 0.15 radians per tick. One
        // full turn therefore takes about 42 to 126 ticks, longer than the 15 to 39 tick lifetime.
        this.spiralAngle = random.nextFloat() * Math.PI * 2;
        this.spiralRadius = 0.3 + random.nextFloat() * 1.8;
        this.angularSpeed = 0.05 + random.nextFloat() * 0.1;
        
        this.lifetime = 15 + random.nextInt(25);
        this.quadSize = 0.04F + random.nextFloat() * 0.08F;
        this.gravity = 0.0F;
        this.hasPhysics = false;
        
        this.alpha = 0.7F;
        this.rCol = 0.7F + random.nextFloat() * 0.3F;
        this.gCol = 0.4F + random.nextFloat() * 0.2F;
        this.bCol = 0.8F + random.nextFloat() * 0.2F;
        
        // Starts on the circle, up to 4 blocks above the spawn height. The previous position is
        // then copied so the first rendered frame doesn't interpolate from the spawn point on the
        // axis.
        this.x = beamX + Math.cos(spiralAngle) * spiralRadius;
        this.z = beamZ + Math.sin(spiralAngle) * spiralRadius;
        this.y = y + random.nextFloat() * 4.0F;
        
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
    }
    
    @Override
    public void tick() {
        super.tick();
        
        // This runs after super.tick, which has already stored last tick's position as the
        // previous one, so rendering interpolates along the arc.
        spiralAngle += angularSpeed;
        x = beamX + Math.cos(spiralAngle) * spiralRadius;
        z = beamZ + Math.sin(spiralAngle) * spiralRadius;
        
        y += 0.03;
        
        // Linear fade from 0.7 to 0; for example age 10 of lifetime 20 gives alpha 0.35.
        float progress = (float) age / lifetime;
        alpha = 0.7F * (1.0F - progress);
        
        // Shrinks 0.2% per tick, so a 39-tick particle ends at about 92.5% of its starting size.
        quadSize *= 0.998F;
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
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z, double dx, double dy, double dz, RandomSource randomSource) {
            return new EnergySpiralParticle(level, x, y, z, dx, dy, dz, sprites);
        }
    }
}
