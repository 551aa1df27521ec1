/*
 * Draws one layer of a magic circle, either the centre or the ring texture, as a white,
 * double-sided horizontal square that follows an entity. Each instance turns about the vertical
 * axis clockwise or counter-clockwise. tick does all state work: it moves the particle to the
 * entity, steps alpha and quadSize through fade-in, steady and fade-out, and removes it at the end
 * of fade-out. render only reads quadSize and alpha, adds a wall-clock rotation and writes eight
 * camera-relative vertices. Instances come from Provider.createWithRing, and fadeOut starts the
 * ending.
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
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class MagicCircleRingParticle extends TextureSheetParticle {

    /** 中心粒子提供者 */
    public static Provider CENTER_PROVIDER;
    /** 圆环粒子提供者 */
    public static Provider RING_PROVIDER;
    /**
     * Sign of the wall-clock angle in render: false negates it, so two layers built with opposite
     * flags counter-rotate at the same speed.
     */
    private final boolean clockwise;
    private boolean isFadingOut = false;
    private int fadeOutAge = 0;
    private static final int FADE_IN_TICKS = 20; // 淡入 1 秒
    private static final int FADE_OUT_TICKS = 30; // 淡出 1.5 秒
    private final WeakReference<Entity> boundEntity;
    /**
     * Size the fade factors multiply; tick rewrites quadSize from it every tick, so a direct
     * change to quadSize lasts one tick at most.
     */
    private final float baseScale;

    // 渲染复用对象（避免 GC）
    private final Vector3f[] ringVertices = new Vector3f[4];
    private final Vector3f[] ringTransformed = new Vector3f[4];
    private final Quaternionf ringRotation = new Quaternionf();

    /**
     * Looked up in the block atlas only when the SpriteSet yields no sprite; isCenter picks which
     * one.
     */
    private static final ResourceLocation CENTER_TEXTURE = ResourceLocation.fromNamespaceAndPath("star_dragon",
            "magic_circle_center");
    private static final ResourceLocation RING_TEXTURE = ResourceLocation.fromNamespaceAndPath("star_dragon",
            "magic_circle_ring");

    public MagicCircleRingParticle(ClientLevel level, double x, double y, double z,
                                   float scale, boolean clockwise, SpriteSet spriteSet, boolean isCenter, @Nullable Entity boundTo) {
        super(level, x, y, z);

        this.clockwise = clockwise;
        this.baseScale = scale;
        this.quadSize = scale;
        this.lifetime = Integer.MAX_VALUE;
        this.gravity = 0.0F;
        this.hasPhysics = false;
        this.alpha = 0.0F; // 从透明淡入
        this.boundEntity = boundTo != null ? new WeakReference<>(boundTo) : null;

        // 确定使用的 sprite
        net.minecraft.client.renderer.texture.TextureAtlasSprite sprite = null;
        // A null set, or any exception from get, falls through to the atlas lookup below.
        if (spriteSet != null) {
            try {
                sprite = spriteSet.get(level.random);
            } catch (Exception ignored) {
            }
        }

        // 如果没有提供 sprite，从图集获取
        if (sprite == null) {
            TextureAtlas atlas = Minecraft.getInstance().getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS);
            sprite = atlas.getSprite(isCenter ? CENTER_TEXTURE : RING_TEXTURE);
        }

        // 预分配 Vector3f
        for (int i = 0; i < 4; i++) {
            ringVertices[i] = new Vector3f();
            ringTransformed[i] = new Vector3f();
        }

        // render reads this sprite's UV bounds through getU0/getU1/getV0/getV1.
        this.setSprite(sprite);
    }

    @Override
    public void tick() {
        // Advances age first, so the fade-in below sees age 1 on the first tick: alpha 0.05,
        // quadSize 0.335 × baseScale.
        super.tick();

        // 位置同步跟随 boundEntity
        Entity entity = boundEntity != null ? boundEntity.get() : null;
        // Follows per tick, 0.1 above the entity's feet; with no entity, or once the reference is
        // cleared, the particle stays where it was.
        if (entity != null) {
            this.x = entity.getX();
            this.y = entity.getY() + 0.1; // 贴地
            this.z = entity.getZ();
        }

        // Fade-out is checked before fade-in, so fadeOut during the first 20 ticks ends the growth
        // and starts the expanding fade at once.
        if (isFadingOut) {
            fadeOutAge++;
            // On the 30th tick after fadeOut the particle is removed and the method returns before
            // alpha and size change again.
            if (fadeOutAge >= FADE_OUT_TICKS) {
                remove();
                return;
            }
            // 淡出：alpha 1 -> 0，缩放 1.0 -> 1.5
            float progress = (float) fadeOutAge / FADE_OUT_TICKS;
            // fadeOutAge 15 gives progress 0.5, alpha 0.5 and quadSize 1.25 × baseScale, so the
            // ring widens while it fades.
            this.alpha = 1.0F - progress;
            this.quadSize = baseScale * (1.0F + progress * 0.5F);
        } else if (age < FADE_IN_TICKS) {
            // 淡入：alpha 0 -> 1，缩放 0.3 -> 1.0
            float progress = (float) age / FADE_IN_TICKS;
            // age 10 gives progress 0.5, alpha 0.5 and quadSize 0.65 × baseScale; values move in
            // whole-tick steps since partialTicks is not used.
            this.alpha = progress;
            this.quadSize = baseScale * (0.3F + progress * 0.7F);
        } else {
            this.alpha = 1.0F;
            this.quadSize = baseScale;
        }
    }

    public void fadeOut() {
        if (!isFadingOut) {
            isFadingOut = true;
            fadeOutAge = 0;
        }
    }

    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTicks) {
        // ===== 内置旋转：墙钟驱动，3.6秒/圈 =====
        long wallMs = System.nanoTime() / 1_000_000L;
        // Milliseconds modulo 3600 mapped to degrees, e.g. 1800 ms gives 180°; it ignores game
        // ticks, and all instances share the phase, differing only in sign.
        float rotation = (wallMs % 3_600L) / 3_600.0F * 360.0F;
        if (!clockwise) {
            rotation = -rotation;
        }

        // 计算相对于相机的位置
        Vec3 cameraPos = camera.getPosition();
        float px = (float) (this.x - cameraPos.x());
        float py = (float) (this.y - cameraPos.y());
        float pz = (float) (this.z - cameraPos.z());

        // 构建平面四边形顶点（水平面，Y=0）
        ringVertices[0].set(-1.0F, 0.0F, -1.0F);
        ringVertices[1].set(1.0F, 0.0F, -1.0F);
        ringVertices[2].set(1.0F, 0.0F, 1.0F);
        ringVertices[3].set(-1.0F, 0.0F, 1.0F);

        // 只绕 Y 轴旋转（内置旋转，与墙钟同步）
        ringRotation.identity().rotateY((float) Math.toRadians(rotation));

        // 变换顶点
        float size = quadSize;
        // Rotate, scale by quadSize from tick, then offset by the camera-relative position, so the
        // square turns about its own centre and spans 2 × quadSize.
        for (int i = 0; i < 4; i++) {
            ringTransformed[i].set(ringVertices[i]);
            ringTransformed[i].rotate(ringRotation);
            ringTransformed[i].mul(size);
            ringTransformed[i].add(px, py, pz);
        }

        // UV 坐标
        float u0 = this.getU0();
        // u0/v1 goes to corner 0 and u1/v0 to corner 2, mapping the sprite once across the square.
        float u1 = this.getU1();
        float v0 = this.getV0();
        float v1 = this.getV1();

        // 输出双面四边形（正面 + 背面）
        int light = LightTexture.FULL_BRIGHT;

        // 正面
        buffer.addVertex(ringTransformed[0].x(), ringTransformed[0].y(), ringTransformed[0].z())
              .setUv(u0, v1)
              .setColor(1, 1, 1, this.alpha)
              .setLight(light);
        // Colour is fixed white in every vertex, so only the sprite's colours and the fade alpha
        // show; rCol, gCol and bCol play no part.
        buffer.addVertex(ringTransformed[1].x(), ringTransformed[1].y(), ringTransformed[1].z())
              .setUv(u1, v1)
              .setColor(1, 1, 1, this.alpha)
              .setLight(light);
        buffer.addVertex(ringTransformed[2].x(), ringTransformed[2].y(), ringTransformed[2].z())
              .setUv(u1, v0)
              .setColor(1, 1, 1, this.alpha)
              .setLight(light);
        buffer.addVertex(ringTransformed[3].x(), ringTransformed[3].y(), ringTransformed[3].z())
              .setUv(u0, v0)
              .setColor(1, 1, 1, this.alpha)
              .setLight(light);

        // 背面（反转顶点顺序）
        buffer.addVertex(ringTransformed[3].x(), ringTransformed[3].y(), ringTransformed[3].z())
              .setUv(u0, v0)
              .setColor(1, 1, 1, this.alpha)
              .setLight(light);
        // Back face repeats the front corners in reverse order 3,2,1,0 with the same UVs, flipping
        // the winding so the square also shows from below.
        buffer.addVertex(ringTransformed[2].x(), ringTransformed[2].y(), ringTransformed[2].z())
              .setUv(u1, v0)
              .setColor(1, 1, 1, this.alpha)
              .setLight(light);
        buffer.addVertex(ringTransformed[1].x(), ringTransformed[1].y(), ringTransformed[1].z())
              .setUv(u1, v1)
              .setColor(1, 1, 1, this.alpha)
              .setLight(light);
        buffer.addVertex(ringTransformed[0].x(), ringTransformed[0].y(), ringTransformed[0].z())
              .setUv(u0, v1)
              .setColor(1, 1, 1, this.alpha)
              .setLight(light);
    }

    @Override
    public net.minecraft.client.particle.ParticleRenderType getRenderType() {
        // Translucent sheet, so the fading alpha blends with what lies behind.
        return net.minecraft.client.particle.ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;
        /**
         * Fixed per provider; it only matters when the SpriteSet yields no sprite and the atlas
         * fallback is used.
         */
        private final boolean isCenter;

        public Provider(SpriteSet spriteSet, boolean isCenter) {
            this.spriteSet = spriteSet;
            this.isCenter = isCenter;
        }

        /**
         * Returns null, so the type spawns nothing through the engine; createWithRing only
         * constructs the particle and does not add it anywhere.
         */
        @Override
        @Nullable
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
                                       RandomSource randomSource) {
            return null; // 使用 createWithRing 代替
        }

        /**
         * 直接创建圆环粒子对象（不通过原版粒子引擎）。
         */
        public MagicCircleRingParticle createWithRing(ClientLevel level, double x, double y, double z,
                                                      float scale, boolean clockwise, @Nullable Entity boundTo) {
            return new MagicCircleRingParticle(level, x, y, z, scale, clockwise, spriteSet, isCenter, boundTo);
        }
    }
}
