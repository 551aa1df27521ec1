/*
 * Draws a flat, double-sided square magic circle lying horizontally, tinted with the particle
 * colour, that spins about the vertical axis on a wall-clock schedule and can follow an entity's
 * feet. Instances come from Provider.createForEntity, because the engine path returns null. tick
 * only counts fade-out ticks and removes the particle when the fade ends. render does the rest
 * each frame: it reads the entity position and derives scale and alpha from age or fade-out
 * progress plus partialTicks. It then rotates, scales and offsets four reused vertices relative to
 * the camera and emits them twice with opposite winding.
 */
package com.dratalia.stardragon.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.ref.WeakReference;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * 魔法圆粒子，水平平铺在绑定实体脚底，绕 Y 轴旋转并支持淡入淡出。
 *
 * <p>内部使用平面顶点旋转（Y 轴），渲染为双面水平四边形。</p>
 */
public class MagicCircleParticle extends TextureSheetParticle {
    /**
     * Half the side length in blocks, kept at 0.5 or more; render multiplies the unit corners (±1)
     * by this times the fade scale, so 1.5 gives a 3-block square at full scale.
     */
    private float mySize; // 可调整的尺寸
    /**
     * Weak, so the particle does not keep the entity reachable; when null or cleared, render
     * leaves the position where it was last set.
     */
    private final WeakReference<Entity> boundEntity;

    /** 设置尺寸（最小为 0.5） */
    public void setMySize(float size) {
        // render reads mySize directly, so the change shows on the next frame; 0.2 becomes 0.5.
        this.mySize = Math.max(0.5F, size);
    }

    /**
     * Cancels a running fade-out, so render falls back to the fade-in or steady branch depending
     * on age; fadeOutTick is left alone because forceFadeOut zeroes it before the next fade.
     */
    public void resetFade() {
        if (isFadingOut) {
            isFadingOut = false;
            this.alpha = 1.0F;
        }
    }

    /** 平面顶点（Y=0 局部空间，复用以避免 GC） */
    private final Vector3f[] baseVertices = new Vector3f[4];
    /** 正面顶点，相机相对空间（复用） */
    private final Vector3f[] frontVertices = new Vector3f[4];
    /** 反面顶点，相机相对空间（复用） */
    private final Vector3f[] backVertices = new Vector3f[4];
    /** 渲染旋转（复用） */
    private final Quaternionf renderRotation = new Quaternionf();

    /**
     * Set by forceFadeOut and cleared by resetFade; while true, tick counts fadeOutTick up and
     * render shrinks and fades from that count.
     */
    private boolean isFadingOut;
    private int fadeOutTick;
    private static final int FADE_IN_TICKS = 20; // 1秒淡入
    private static final int FADE_OUT_TICKS = 40; // 2秒淡出

    public static Provider CURRENT_PROVIDER;

    protected MagicCircleParticle(ClientLevel level, double x, double y, double z,
            SpriteSet spriteSet, @Nullable Entity boundTo, float size) {
        // The zero velocity and disabled physics set below keep the base tick from moving the
        // particle, so only the entity-follow in render changes its position.
        super(level, x, y, z);
        this.boundEntity = boundTo != null ? new WeakReference<>(boundTo) : null;
        this.setSprite(spriteSet.get(level.random));
        // super.tick still advances age, which render uses for the fade-in.
        this.lifetime = Integer.MAX_VALUE; // 无限生命周期，由外部控制移除
        this.mySize = Math.max(0.5F, size); // 使用传入的大小
        this.quadSize = mySize;
        this.gravity = 0.0F;
        this.xd = 0;
        this.yd = 0;
        this.zd = 0;
        this.hasPhysics = false;
        this.alpha = 1.0F; // 立即可见，淡入由渲染处理

        // 预分配顶点数组
        for (int i = 0; i < 4; i++) {
            baseVertices[i] = new Vector3f();
            frontVertices[i] = new Vector3f();
            backVertices[i] = new Vector3f();
        }
    }

    @Override
    public void tick() {
        super.tick();

        // 处理淡出动画
        if (isFadingOut) {
            this.fadeOutTick++;
            if (this.fadeOutTick >= FADE_OUT_TICKS) {
                // Removal comes exactly FADE_OUT_TICKS ticks after forceFadeOut, i.e. 40 ticks.
                this.remove();
            }
        }
    }

    /** 强制启动淡出动画 */
    public void forceFadeOut() {
        // Repeated calls during a fade do not restart it, so the fade counts from the first call.
        if (!isFadingOut) {
            isFadingOut = true;
            fadeOutTick = 0;
        }
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
        // ===== 位置更新（跟随绑定实体）=====
        Entity entity = boundEntity != null ? boundEntity.get() : null;
        // Follows per frame, 0.1 above the entity's feet, using its current position without
        // partialTicks interpolation.
        if (entity != null) {
            this.x = entity.getX();
            this.y = entity.getY() + 0.1;
            this.z = entity.getZ();
        }

        // ===== 内置旋转：墙钟驱动，3.6秒/圈 =====
        long wallMs = System.nanoTime() / 1_000_000L;
        // Milliseconds modulo 3600 become degrees, so 900 ms into a cycle gives 90°; the angle
        // ignores age and partialTicks, and all instances read the same clock, so they stay in
        // phase.
        float rotation = (wallMs % 3_600L) / 3_600.0F * 360.0F;

        // ===== 淡入淡出缩放 =====
        float scale;
        float alpha;
        if (isFadingOut) {
            // 淡出：缩小 + 变透明
            float fadeProgress = Math.min((fadeOutTick + partialTicks) / (float) FADE_OUT_TICKS, 1.0F);
            // For fadeOutTick 20 and partialTicks 0.5, progress is 20.5/40 ≈ 0.51, so scale and
            // alpha are both about 0.49; the min stops either going negative.
            scale = 1.0F - fadeProgress;
            alpha = 1.0F - fadeProgress;
        } else if (this.age < FADE_IN_TICKS) {
            // 淡入：放大 + 变不透明
            float fadeProgress = Math.min((this.age + partialTicks) / (float) FADE_IN_TICKS, 1.0F);
            // Fade-in starts at 20 % size rather than zero: age 10 with partialTicks 0.5 gives
            // progress 0.525, scale 0.62 and alpha 0.525.
            scale = 0.2F + fadeProgress * 0.8F;
            alpha = fadeProgress;
        } else {
            scale = 1.0F;
            alpha = 1.0F;
        }
        this.alpha = alpha;

        // ===== 计算旋转后的顶点（水平面，Y=0）=====
        Vec3 cameraPos = camera.getPosition();
        // Vertices are emitted relative to the camera, so the subtraction is done in double before
        // narrowing to float.
        float px = (float) (this.x - cameraPos.x());
        float py = (float) (this.y - cameraPos.y());
        float pz = (float) (this.z - cameraPos.z());

        // 基础平面顶点 (Y=0，正方形)
        baseVertices[0].set(-1.0F, 0.0F, -1.0F);
        baseVertices[1].set(1.0F, 0.0F, -1.0F);
        baseVertices[2].set(1.0F, 0.0F, 1.0F);
        baseVertices[3].set(-1.0F, 0.0F, 1.0F);

        // 只绕 Y 轴旋转（内置旋转）
        renderRotation.identity().rotateY((float) Math.toRadians(rotation));

        // 旋转并生成正面顶点
        float size = mySize * scale;
        // Rotate, then scale, then offset: applying the offset before rotating would swing the
        // square around the camera instead of its own centre.
        for (int i = 0; i < 4; i++) {
            frontVertices[i].set(baseVertices[i]);
            frontVertices[i].rotate(renderRotation);
            frontVertices[i].mul(size);
            frontVertices[i].add(px, py, pz);
        }

        // 生成反面顶点（反转环绕顺序，使反面同样可见）
        backVertices[0].set(frontVertices[0]);
        // Same corners in order 0,3,2,1, each keeping its front UV, so the texture lines up on
        // both sides and only the winding flips, making the square visible from above and below.
        backVertices[1].set(frontVertices[3]);
        backVertices[2].set(frontVertices[2]);
        backVertices[3].set(frontVertices[1]);

        // ===== 输出双面四边形 =====
        float u0 = this.getU0();
        // u0/v1 goes to corner 0 and u1/v0 to corner 2, mapping the sprite once across the square
        // at full brightness.
        float u1 = this.getU1();
        float v0 = this.getV0();
        float v1 = this.getV1();
        int light = LightTexture.FULL_BRIGHT;

        // 正面
        buffer.addVertex(frontVertices[0].x(), frontVertices[0].y(), frontVertices[0].z())
              .setUv(u0, v1).setColor(this.rCol, this.gCol, this.bCol, this.alpha).setLight(light);
        buffer.addVertex(frontVertices[1].x(), frontVertices[1].y(), frontVertices[1].z())
              .setUv(u1, v1).setColor(this.rCol, this.gCol, this.bCol, this.alpha).setLight(light);
        buffer.addVertex(frontVertices[2].x(), frontVertices[2].y(), frontVertices[2].z())
              .setUv(u1, v0).setColor(this.rCol, this.gCol, this.bCol, this.alpha).setLight(light);
        buffer.addVertex(frontVertices[3].x(), frontVertices[3].y(), frontVertices[3].z())
              .setUv(u0, v0).setColor(this.rCol, this.gCol, this.bCol, this.alpha).setLight(light);

        // 反面
        buffer.addVertex(backVertices[0].x(), backVertices[0].y(), backVertices[0].z())
              .setUv(u0, v1).setColor(this.rCol, this.gCol, this.bCol, this.alpha).setLight(light);
        buffer.addVertex(backVertices[1].x(), backVertices[1].y(), backVertices[1].z())
              .setUv(u0, v0).setColor(this.rCol, this.gCol, this.bCol, this.alpha).setLight(light);
        buffer.addVertex(backVertices[2].x(), backVertices[2].y(), backVertices[2].z())
              .setUv(u1, v0).setColor(this.rCol, this.gCol, this.bCol, this.alpha).setLight(light);
        buffer.addVertex(backVertices[3].x(), backVertices[3].y(), backVertices[3].z())
              .setUv(u1, v1).setColor(this.rCol, this.gCol, this.bCol, this.alpha).setLight(light);
    }

    @Override
    public ParticleRenderType getRenderType() {
        // Translucent sheet, so the fading alpha blends with what lies behind.
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public Provider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        /**
         * Returns null, so spawning this type through the particle engine produces nothing;
         * createForEntity only constructs the particle and does not add it anywhere.
         */
        @Override
        @Nullable
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, RandomSource randomSource) {
            // 原版管线不创建该粒子，需通过 createForEntity 创建
            return null;
        }

        /**
         * 创建魔法圆粒子，支持可调整的尺寸。
         * @param size 粒子尺寸（最小为 0.5，影响魔法圆的大小）
         */
        public MagicCircleParticle createForEntity(ClientLevel level, double x, double y,
                                                   double z, @Nullable Entity boundTo, float size) {
            return new MagicCircleParticle(level, x, y, z, spriteSet, boundTo, size);
        }
    }
}
