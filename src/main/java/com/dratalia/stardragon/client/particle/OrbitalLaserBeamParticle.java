/*
 * Draws a camera-facing square that drifts slowly downward and fades out over its life. The
 * constructor picks a random lifetime and size and fixes a purple-blue colour. Each frame, render
 * builds the square itself: it takes the particle position relative to the camera, lays out four
 * corners around the origin and turns them by the camera rotation. It then shifts them to the
 * particle and emits them with texture coordinates, the age-faded alpha and a fixed light value.
 */
package com.dratalia.stardragon.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * 轨道激光光束粒子 - 用于实现光锥效果
 */
public class OrbitalLaserBeamParticle extends SingleQuadParticle {

    /**
     * Scratch corners reused by every render call. Each corner is reset before it is rotated, so
     * rotations from earlier frames never pile up.
     */
    private final Vector3f[] vertices = new Vector3f[4];
    private final Quaternionf rotation = new Quaternionf();

    protected OrbitalLaserBeamParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        super(level, x, y, z, sprites.get(level.getRandom()));

        // Lifetime is 20 to 39 ticks and size 0.3 to 0.8. With zero gravity, the only motion is a
        // slow downward drift that starts at 0.01 blocks per tick.
        this.lifetime = 20 + level.getRandom().nextInt(20);
        this.quadSize = 0.3F + level.getRandom().nextFloat() * 0.5F;
        this.gravity = 0.0f;
        this.xd = 0.0;
        this.yd = -0.01;
        this.zd = 0.0;
        this.hasPhysics = false;

        this.alpha = 0.9F;
        this.rCol = 0.7F;
        this.gCol = 0.4F;
        this.bCol = 1.0F;

        for (int i = 0; i < 4; i++) {
            vertices[i] = new Vector3f();
        }
    }

    public void render(VertexConsumer vertexConsumer, Camera camera, float partialTicks) {
        Vec3 vec3 = camera.position();
        // Offset from the camera, because the vertex positions are emitted camera-relative.
        float px = (float)(this.x - vec3.x());
        float py = (float)(this.y - vec3.y());
        float pz = (float)(this.z - vec3.z());

        // Copying the camera rotation turns the square to face the viewer.
        rotation.set(camera.rotation());

        float half = this.quadSize / 2.0F;

        // Corners of a square of side quadSize, centred on the origin in the plane z = 0 and
        // listed in order around its edge.
        vertices[0].set(-half, -half, 0.0F);
        vertices[1].set(-half, half, 0.0F);
        vertices[2].set(half, half, 0.0F);
        vertices[3].set(half, -half, 0.0F);

        for (Vector3f vertex : vertices) {
            rotation.transform(vertex);
            vertex.add(px, py, pz);
        }

        float u0 = this.getU0();
        float u1 = this.getU1();
        float v0 = this.getV0();
        float v1 = this.getV1();
        // full brightness
        int light = 15728880;

        // Fades linearly from the stored alpha; with alpha 0.9, age 10 and lifetime 20 this gives
        // 0.45.
        float alpha = this.alpha * (1.0f - (float)this.age / this.lifetime);

        // Each corner is paired with a texture corner: the local bottom-left with (u1, v1),
        // top-left with (u1, v0), top-right with (u0, v0) and bottom-right with (u0, v1). All four
        // share the same colour, alpha and light.
        vertexConsumer.addVertex(vertices[0].x(), vertices[0].y(), vertices[0].z())
                .setUv(u1, v1)
                .setColor(this.rCol, this.gCol, this.bCol, alpha)
                .setLight(light);
        vertexConsumer.addVertex(vertices[1].x(), vertices[1].y(), vertices[1].z())
                .setUv(u1, v0)
                .setColor(this.rCol, this.gCol, this.bCol, alpha)
                .setLight(light);
        vertexConsumer.addVertex(vertices[2].x(), vertices[2].y(), vertices[2].z())
                .setUv(u0, v0)
                .setColor(this.rCol, this.gCol, this.bCol, alpha)
                .setLight(light);
        vertexConsumer.addVertex(vertices[3].x(), vertices[3].y(), vertices[3].z())
                .setUv(u0, v1)
                .setColor(this.rCol, this.gCol, this.bCol, alpha)
                .setLight(light);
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
            // Spawn velocity dx, dy, dz is not passed on, so motion always comes from the
            // constructor's fixed drift.
            return new OrbitalLaserBeamParticle(level, x, y, z, this.sprites);
        }
    }
}
