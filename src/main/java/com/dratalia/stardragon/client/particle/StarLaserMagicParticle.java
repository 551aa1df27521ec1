/*
 * Draws a horizontal, double-sided square sprite, tinted with the particle colour, that can follow
 * an entity and turns about the vertical axis once every five wall-clock seconds, in either
 * direction. tick moves it to the entity while that entity is alive and steps alpha and quadSize
 * through fade-in, steady and fade-out. render adds the rotation and writes eight camera-relative
 * vertices from those values. Provider builds it two ways: the engine path gives a fixed-size,
 * unbound particle that starts fading at once, while createWithEntity gives one that lasts until
 * fadeOut is called.
 */
package com.dratalia.stardragon.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.ref.WeakReference;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class StarLaserMagicParticle extends TextureSheetParticle {
    /**
     * The constructor uses this to set an initial sprite from the block atlas; both Provider paths
     * then replace it through pickSprite.
     */
    private static final ResourceLocation TEXTURE =
        ResourceLocation.fromNamespaceAndPath("star_dragon", "textures/particle/star_laser_magic.png");

    // 透明度淡入淡出参数
    private static final int FADE_IN_TICKS = 10;   // 淡入持续tick
    private static final int FADE_OUT_TICKS = 20;  // 淡出持续tick

    /** 最近创建的提供者，在其构造时设置 */
    public static Provider CURRENT_PROVIDER;

    private final WeakReference<Entity> boundEntity;
    private final boolean reverseRotation;
    /**
     * Size the fade factors multiply; tick copies it into quadSize, so setScale takes effect on
     * the next tick.
     */
    private float baseSize;
    private boolean isFadingOut = false;
    /**
     * Counts down from FADE_OUT_TICKS once fadeOut runs; stays 0 while not fading.
     */
    private int fadeOutTimer = 0;

    // 渲染复用对象（避免 GC）
    private final Vector3f[] laserVertices = new Vector3f[4];
    private final Vector3f[] laserTransformed = new Vector3f[4];
    private final Quaternionf laserRotation = new Quaternionf();

    public StarLaserMagicParticle(ClientLevel level, double x, double y, double z, float size, @Nullable Entity boundTo, boolean reverseRotation) {
        super(level, x, y, z);
        this.boundEntity = boundTo != null ? new WeakReference<>(boundTo) : null;
        this.reverseRotation = reverseRotation;
        this.baseSize = size;
        this.quadSize = size;
        this.lifetime = Integer.MAX_VALUE;
        this.gravity = 0.0F;
        this.hasPhysics = false;
        this.alpha = 0.0F; // 从透明淡入

        // 绑定纹理精灵
        this.setSprite(Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
            .apply(TEXTURE));

        // 预分配 Vector3f
        for (int i = 0; i < 4; i++) {
            laserVertices[i] = new Vector3f();
            laserTransformed[i] = new Vector3f();
        }

    }

    /**
     * Not clamped; the new base applies from the next tick, including mid-fade, where the fade
     * factor still multiplies it.
     */
    public void setScale(float scale) {
        this.baseSize = scale;
    }

    /**
     * Calls during a fade do not restart the countdown.
     */
    public void fadeOut() {
        if (!isFadingOut) {
            isFadingOut = true;
            fadeOutTimer = FADE_OUT_TICKS;
        }
    }

    /**
     * tick recomputes alpha on every tick that does not remove the particle, so a value set here
     * shows only until then.
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public void tick() {
        // Advances age first, so the first tick sees age 1.
        super.tick();

        // 更新位置跟随绑定的实体
        Entity entity = boundEntity != null ? boundEntity.get() : null;
        // Follows only a live entity; when it is dead, cleared or absent, the particle keeps its
        // last position, 0.1 above the feet if it was following.
        if (entity != null && entity.isAlive()) {
            this.x = entity.getX();
            this.y = entity.getY() + 0.1;
            this.z = entity.getZ();
        }

        // Fade-out is checked first, so a particle faded during its first ten ticks goes straight
        // into the shrinking fade.
        if (isFadingOut) {
            // 淡出动画
            fadeOutTimer--;
            // The timer starts at 20 and drops before this check, so removal happens on the 20th
            // tick after fadeOut, with no last alpha update.
            if (fadeOutTimer <= 0) {
                remove();
                return;
            }
            // 透明度和大小都逐渐减小
            float progress = 1.0F - (float)fadeOutTimer / FADE_OUT_TICKS;
            // At timer 10, progress 0.5 gives alpha 0.5 and quadSize 0.85 × baseSize; at timer 1
            // the size reaches 0.715 × baseSize, so it never drops below 70 %.
            this.alpha = Math.max(0.0F, 1.0F - progress);
            this.quadSize = baseSize * (1.0F - progress * 0.3F);
        } else if (age <= FADE_IN_TICKS) {
            // 淡入动画
            float progress = (float)age / FADE_IN_TICKS;
            // The bound is inclusive: age 5 gives alpha 0.5 and quadSize 0.75 × baseSize, and age
            // 10 gives full alpha and size.
            this.alpha = progress;
            this.quadSize = baseSize * (0.5F + progress * 0.5F);
        } else {
            // 稳定状态
            this.alpha = 1.0F;
            this.quadSize = baseSize;
        }
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
        // ===== 内置旋转：墙钟驱动，5秒/圈 =====
        long wallMs = System.nanoTime() / 1_000_000L;
        // Milliseconds modulo 5000 mapped to degrees, e.g. 1250 ms gives 90°; reverseRotation only
        // flips the sign, so a reversed particle mirrors the angle of a forward one.
        float rotation = (wallMs % 5_000L) / 5_000.0F * 360.0F;
        if (reverseRotation) {
            rotation = -rotation;
        }

        // 计算相对于相机的位置
        Vec3 cameraPos = camera.getPosition();
        float px = (float) (this.x - cameraPos.x());
        float py = (float) (this.y - cameraPos.y());
        float pz = (float) (this.z - cameraPos.z());

        // 构建平面四边形顶点（水平面，Y=0）
        laserVertices[0].set(-1.0F, 0.0F, -1.0F);
        laserVertices[1].set(1.0F, 0.0F, -1.0F);
        laserVertices[2].set(1.0F, 0.0F, 1.0F);
        laserVertices[3].set(-1.0F, 0.0F, 1.0F);

        // 只绕 Y 轴旋转（内置旋转，与墙钟同步）
        laserRotation.identity().rotateY((float) Math.toRadians(rotation));

        // 变换顶点
        float size = quadSize;
        // Rotate, scale by quadSize from tick, then offset by the camera-relative position; the
        // unit corners at ±1 end up 2 × quadSize apart.
        for (int i = 0; i < 4; i++) {
            laserTransformed[i].set(laserVertices[i]);
            laserTransformed[i].rotate(laserRotation);
            laserTransformed[i].mul(size);
            laserTransformed[i].add(px, py, pz);
        }

        // UV 坐标
        float u0 = this.getU0();
        // u0/v1 goes to corner 0 and u1/v0 to corner 2, mapping the sprite once; every vertex
        // carries the particle tint and tick's alpha at full brightness.
        float u1 = this.getU1();
        float v0 = this.getV0();
        float v1 = this.getV1();

        // 输出双面四边形（正面 + 背面）
        int light = LightTexture.FULL_BRIGHT;

        // 正面
        buffer.addVertex(laserTransformed[0].x(), laserTransformed[0].y(), laserTransformed[0].z())
                .setUv(u0, v1)
                .setColor(this.rCol, this.gCol, this.bCol, this.alpha)
                .setLight(light);
        buffer.addVertex(laserTransformed[1].x(), laserTransformed[1].y(), laserTransformed[1].z())
                .setUv(u1, v1)
                .setColor(this.rCol, this.gCol, this.bCol, this.alpha)
                .setLight(light);
        buffer.addVertex(laserTransformed[2].x(), laserTransformed[2].y(), laserTransformed[2].z())
                .setUv(u1, v0)
                .setColor(this.rCol, this.gCol, this.bCol, this.alpha)
                .setLight(light);
        buffer.addVertex(laserTransformed[3].x(), laserTransformed[3].y(), laserTransformed[3].z())
                .setUv(u0, v0)
                .setColor(this.rCol, this.gCol, this.bCol, this.alpha)
                .setLight(light);

        // 背面
        buffer.addVertex(laserTransformed[3].x(), laserTransformed[3].y(), laserTransformed[3].z())
                .setUv(u0, v0)
                .setColor(this.rCol, this.gCol, this.bCol, this.alpha)
                .setLight(light);
        // Same corners in reverse order 3,2,1,0 with the same UVs, flipping the winding so the
        // square also shows from below.
        buffer.addVertex(laserTransformed[2].x(), laserTransformed[2].y(), laserTransformed[2].z())
                .setUv(u1, v0)
                .setColor(this.rCol, this.gCol, this.bCol, this.alpha)
                .setLight(light);
        buffer.addVertex(laserTransformed[1].x(), laserTransformed[1].y(), laserTransformed[1].z())
                .setUv(u1, v1)
                .setColor(this.rCol, this.gCol, this.bCol, this.alpha)
                .setLight(light);
        buffer.addVertex(laserTransformed[0].x(), laserTransformed[0].y(), laserTransformed[0].z())
                .setUv(u0, v1)
                .setColor(this.rCol, this.gCol, this.bCol, this.alpha)
                .setLight(light);
    }

    @Override
    public ParticleRenderType getRenderType() {
        // Translucent sheet, so the fading alpha blends with what lies behind.
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    /**
     * 工厂类 - 提供星光激光魔法粒子的生成逻辑
     */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public Provider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
            // Each new provider overwrites this static field, so it holds the one constructed
            // last.
            CURRENT_PROVIDER = this;
        }

        public SpriteSet getSpriteSet() {
            return spriteSet;
        }

        /**
         * Engine path: size 2, unbound, forward rotation and already fading, so it lives 20 ticks;
         * on its first tick alpha is 0.95 and quadSize 1.97.
         */
        @Override
        @Nullable
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                double x, double y, double z, double xSpeed, double ySpeed, double zSpeed, RandomSource randomSource) {
            // 原版管线创建的粒子：默认大小、不绑定实体、正向旋转
            StarLaserMagicParticle particle = new StarLaserMagicParticle(level, x, y, z, 2.0F, null, false);
            // Replaces the atlas sprite set in the constructor with one from this provider's set.
            particle.pickSprite(spriteSet);
            particle.fadeOut();
            return particle;
        }

        /**
         * 创建绑定到实体的星光激光魔法粒子
         * @param level 客户端世界
         * @param x X坐标
         * @param y Y坐标
         * @param z Z坐标
         * @param size 粒子大小
         * @param boundTo 绑定的实体（可为null）
         * @param reverseRotation 是否反向旋转
         * @return 新创建的粒子
         */
        public StarLaserMagicParticle createWithEntity(ClientLevel level, double x, double y, double z,
                                                        float size, @Nullable Entity boundTo, boolean reverseRotation) {
            // Starts in fade-in and lasts until fadeOut; the particle is only constructed here,
            // not added to any engine.
            StarLaserMagicParticle particle = new StarLaserMagicParticle(level, x, y, z, size, boundTo, reverseRotation);
            particle.pickSprite(spriteSet);
            return particle;
        }
    }
}
