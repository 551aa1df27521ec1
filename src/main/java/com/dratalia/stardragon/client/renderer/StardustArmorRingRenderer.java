/*
 * Draws three tilted rings of additive quads around every living entity whose id appears in the
 * client's stardust armor aura map, with the middle ring spinning the other way. Each client tick,
 * onClientTick walks the aura ids, keeps or creates a PlanetRingVisual per id with a height-based
 * target radius, and lets visuals whose ids are gone tick down until they report not alive. After
 * translucent particles, onSubmitGeometry reads the shared VISUALS map, centres each ring at the
 * entity's waist, shifted by the dragon model offset, and emits every plane through appendPlane
 * into one batched buffer. VISUALS is cleared when the level or player is missing, on client level
 * unload and on logout.
 */
package com.dratalia.stardragon.client.renderer;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MovementData;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.dratalia.stardragon.StarDragonClientConfig;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.IrisPipelineCompat;
import com.dratalia.stardragon.client.StardustArmorClientState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * 为每个星尘甲持有者（{@link com.dratalia.stardragon.client.StardustArmorClientState#auras}）
 * 在身体周围绘制三重缓慢自旋的行星面环。
 * <p>
 * 每个实体的环状态保存在按实体 id 索引的 {@link #VISUALS} 中，在每个客户端 tick
 * （{@link ClientTickEvent.Post}）更新，并在
 * {@link RenderLevelStageEvent.AfterTranslucentParticles} 中绘制。
 */
@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class StardustArmorRingRenderer {

    /** 行星面环：各平面的倾斜角（度）。 */
    private static final float[] PLANE_TILTS = { 5f, 7.5f, 10f };

    /** 三个平面绕 Y 轴转一圈所需的秒数。 */
    private static final float[] PLANE_SPIN_SECONDS = { 9f, 13f, 17f };
    // 径向带：相对半径的内/外比例。
    private static final float[][] BANDS = {
            { 0.60f, 0.71f },
            { 0.75f, 0.87f },
            { 0.90f, 1.00f }
    };
    /**
     * Indexed by band in step with BANDS; with a full fade factor and peak shimmer, band 0's outer
     * edge gets round(0.95 × 255) = 242 alpha.
     */
    private static final float[] BAND_ALPHA = { 0.95f, 0.60f, 0.38f }; // 内层最不透明，往外褪色

    /** 每条带内边缘相对外边缘的不透明度，使带向内羽化。 */
    private static final float INNER_FEATHER = 0.25f;

    /** 绕圈的闪光瓣数。 */
    private static final int SHIMMER_LOBES = 4;
    /** 闪光瓣的深度（0..1）。 */
    private static final float SHIMMER_STRENGTH = 0.30f;
    /** 闪光相位每秒转动的角度。 */
    private static final float SHIMMER_DEG_PER_SEC = 26f;

    /** 龙形态：环半径与碰撞箱高度之比。 */
    private static final float DRAGON_RADIUS_PER_HEIGHT = 2.2f;
    /** 非龙：环半径与碰撞箱高度之比。 */
    private static final float RADIUS_PER_HEIGHT = 0.7f;
    /** 环中心在实体高度上的比例（腰部）。 */
    private static final float CENTER_HEIGHT_RATIO = 0.5f;
    /** 龙模型偏移的倍数。 */
    private static final float MODEL_OFFSET_FACTOR = 1.0f;

    /** 按特效质量设置返回每个平面的分段数。 */
    private static int segments() {
        // Any setting other than MEDIUM or LOW falls to 64; each plane emits segments × 3 band
        // quads, so 64 gives 192 quads per plane and 576 per entity.
        return switch (StarDragonClientConfig.STARDUST_ARMOR_QUALITY.get()) {
            case MEDIUM -> 40;
            case LOW -> 24;
            default -> 64;
        };
    }

    /** 各平面内侧颜色（RGB）。 */
    private static final int[][] PLANE_COLOR_INNER = { { 91, 75, 214 }, { 56, 200, 255 }, { 255, 196, 110 } };
    /** 各平面外侧颜色（RGB）。 */
    private static final int[][] PLANE_COLOR_OUTER = { { 198, 189, 255 }, { 220, 246, 255 }, { 255, 244, 214 } };

    /**
     * Compared against the squared camera distance, so the effective bound is 96² = 9216.
     */
    private static final double MAX_RENDER_DISTANCE = 96.0; // 最大渲染距离（格）
    private static final boolean HIDE_OWN_RING_IN_FIRST_PERSON = false;

    // 加法混合：按源 alpha 叠加到目标颜色上。
    private static final BlendFunction ADDITIVE_ALPHA = new BlendFunction(
            SourceFactor.SRC_ALPHA, DestFactor.ONE);

    // 无纹理、无剔除的 POSITION_COLOR 四边形管道。
    private static final RenderPipeline RING_PIPELINE = RenderPipeline
            .builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(StarDragonMod.res("pipeline/planet_ring"))
            .withColorTargetState(new ColorTargetState(ADDITIVE_ALPHA))
            .withCull(false)
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .build();
    /**
     * The pipeline's blend adds source colour times source alpha onto the destination, so
     * overlapping bands and planes only brighten and draw order between rings does not change the
     * result; culling is off so the tilted planes show from above and below.
     */
    private static final RenderType RING_TYPE = RenderType.create("star_planet_ring",
            RenderSetup.builder(RING_PIPELINE)
                    .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                    .setOutputTarget(OutputTarget.MAIN_TARGET)
                    .createRenderSetup());
    /**
     * Registers RING_PIPELINE on the pipeline registration event, since RING_TYPE is built on that
     * same pipeline object.
     */
    @SubscribeEvent
    public static void registerPipelines(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(RING_PIPELINE);
        // Iris 兼容处理。
        IrisPipelineCompat.assignBasic(RING_PIPELINE);
    }

    /** 按实体 id 索引的环视觉状态。 */
    private static final Map<Integer, PlanetRingVisual> VISUALS = new HashMap<>();
    /** 本次客户端 tick 中仍持有星尘甲的实体 id。 */
    private static final Set<Integer> PRESENT = new HashSet<>();

    /** 每个客户端 tick 更新各持有者的环状态，不再出现的逐渐淡出后移除。 */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a level or local player no entity can be looked up, so all visuals are dropped
        // at once instead of fading.
        if (level == null || mc.player == null) {
            VISUALS.clear();
            return;
        }

        // PRESENT is rebuilt from scratch every tick and only serves the removeIf below in telling
        // present ids from absent ones.
        PRESENT.clear();
        for (int entityId : StardustArmorClientState.auras().keySet()) {
            // Ids that resolve to no entity, a non-living entity or a dead one stay out of
            // PRESENT, so any existing visual for them takes the fading path.
            if (level.getEntity(entityId) instanceof LivingEntity living && living.isAlive()) {
                PRESENT.add(entityId);
                // The target radius is recomputed every tick, so a size or dragon-form change
                // reaches the visual through tickPresent; e.g. a 1.8-tall non-dragon gives 1.8 ×
                // 0.7 = 1.26.
                VISUALS.computeIfAbsent(entityId, PlanetRingVisual::new).tickPresent(targetRadius(living));
            }
        }
        // Present visuals are kept untouched; each absent one gets one tickAbsent step per tick
        // and is removed only once isAlive returns false.
        VISUALS.values().removeIf(visual -> {
            if (PRESENT.contains(visual.entityId())) {
                return false;
            }
            visual.tickAbsent();
            return !visual.isAlive();
        });
    }

    /** 在半透明粒子之后绘制所有环。 */
    @SubscribeEvent
    public static void onSubmitGeometry(RenderLevelStageEvent.AfterTranslucentParticles event) {
        // Skips all per-frame setup when no ring has state.
        if (VISUALS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        Vec3 camPos = event.getLevelRenderState().cameraRenderState.pos;
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        // pt is the fraction of a tick since the last tick; adding it to game time and dividing by
        // 20 ticks per second gives smooth seconds, e.g. tick 200 with pt 0.5 is 10.025 s.
        float timeSec = (level.getGameTime() + pt) / 20f;
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();

        VertexConsumer vc = null;
        boolean any = false;
        for (PlanetRingVisual visual : VISUALS.values()) {
            // Entities that are gone, dead or invisible keep their visual but are not drawn this
            // frame.
            if (!(level.getEntity(visual.entityId()) instanceof LivingEntity living)
                    || !living.isAlive() || living.isInvisible()) {
                continue;
            }
            float alphaScale = visual.alpha();
            // A fade factor below 0.004 is skipped so nearly faded rings emit no vertices.
            if (alphaScale < 0.004f) {
                continue;
            }

            Vec3 pos = living.getPosition(pt);
            // For dragons the centre is shifted by the body-direction offset, subtracted on X and
            // Z only; for others the offset is zero and the ring sits on the interpolated position
            // at half the bounding-box height.
            Vec3 modelOffset = dragonModelOffset(living, pt).scale(MODEL_OFFSET_FACTOR);
            double cx = pos.x - modelOffset.x;
            double cy = pos.y + living.getBbHeight() * CENTER_HEIGHT_RATIO;
            double cz = pos.z - modelOffset.z;
            // Distances are compared squared, against 96² = 9216, which avoids a square root per
            // entity.
            if (camPos.distanceToSqr(cx, cy, cz) > MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE) {
                continue;
            }

            float radius = visual.radius();
            // The buffer is fetched lazily, so no RING_TYPE buffer is requested on frames where
            // every ring is skipped.
            if (vc == null) {
                vc = bufferSource.getBuffer(RING_TYPE);
            }
            poseStack.pushPose();
            // Coordinates are made relative to the camera position taken from the level render
            // state, matching the camera-relative pose stack of this stage.
            poseStack.translate(cx - camPos.x, cy - camPos.y, cz - camPos.z);
            for (int i = 0; i < PLANE_TILTS.length; i++) {
                // 一半平面反向旋转，避免看起来像单一刚体盘。
                boolean negative = (i % 2 == 1);
                // Odd planes spin in reverse, e.g. at 4.5 s plane 0 is at 4.5/9 × 360 = 180° while
                // plane 1 is at −4.5/13 × 360 ≈ −124.6°.
                float dir = negative ? -1f : 1f;
                float yawDeg = (timeSec / PLANE_SPIN_SECONDS[i]) * 360f * dir;
                // The shimmer phase uses the same direction, so the bright lobes drift with their
                // plane's spin at 26° per second.
                float shimmerPhase = (float) Math.toRadians(timeSec * SHIMMER_DEG_PER_SEC * dir);
                poseStack.pushPose();
                // Y is multiplied before X, so each vertex is first tilted about X by the plane's
                // 5, 7.5 or 10 degrees and then the tilted disc is yawed, making its raised side
                // sweep around the entity.
                poseStack.mulPose(Axis.YP.rotationDegrees(yawDeg));
                poseStack.mulPose(Axis.XP.rotationDegrees(PLANE_TILTS[i]));
                PoseStack.Pose pose = poseStack.last();
                appendPlane(vc, pose, radius, alphaScale, shimmerPhase, i);
                poseStack.popPose();
            }
            poseStack.popPose();
            any = true;
        }
        if (any) {
            // Only RING_TYPE is flushed, and only when at least one ring was emitted, which is
            // exactly when vc was fetched.
            bufferSource.endBatch(RING_TYPE);
        }
    }

    /** 为一个平面生成所有带的四边形（平面局部坐标）。 */
    private static void appendPlane(VertexConsumer vc, PoseStack.Pose pose, float radius, float alphaScale,
            float shimmerPhase, int plane) {
        // The quality setting is read on every plane call, so a change takes effect on the next
        // frame.
        int segments = segments();
        // At 64 segments the step is 2π/64 ≈ 0.098 rad, i.e. 5.625°.
        double step = Math.PI * 2 / segments;
        for (int s = 0; s < segments; s++) {
            double a0 = s * step;
            double a1 = a0 + step;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // 方位角上的闪光；内边缘再乘 INNER_FEATHER 以羽化。
            float inA0 = shimmer(a0, shimmerPhase), inA1 = shimmer(a1, shimmerPhase);
            // Shimmer is sampled at each segment's edge angles, so neighbouring segments get the
            // same value at a shared angle and brightness varies smoothly; all three bands of a
            // segment use that pair.
            for (int b = 0; b < BANDS.length; b++) {
                float r0 = BANDS[b][0], r1 = BANDS[b][1];
                float rIn = r0 * radius, rOut = r1 * radius;
                // Colour comes from the band's outer ratio, so each band is one colour across its
                // width.
                int rgb = bandColor(plane, r1);
                int cr = (rgb >> 16) & 0xFF, cg = (rgb >> 8) & 0xFF, cb = rgb & 0xFF;
                // base combines the visual's fade factor with the band's own opacity.
                float base = alphaScale * BAND_ALPHA[b];
     // Inner-edge vertices get INNER_FEATHER of the outer alpha, e.g. base 0.95 and shimmer 1.0
     // give outer alpha 242 and inner round(0.2375 × 255) = 61.
     int cInn = ARGB.color(alpha255(base * inA0 * INNER_FEATHER), cr, cg, cb);
     int cOut = ARGB.color(alpha255(base * inA0), cr, cg, cb);
     int cInn1 = ARGB.color(alpha255(base * inA1 * INNER_FEATHER), cr, cg, cb);
     int cOut1 = ARGB.color(alpha255(base * inA1), cr, cg, cb);
                // p0-inner, p1-inner, p1-outer, p0-outer (POSITION_COLOR，无 UV)。
                vc.addVertex(pose, c0 * rIn, 0, s0 * rIn).setColor(cInn);
                vc.addVertex(pose, c1 * rIn, 0, s1 * rIn).setColor(cInn1);
                vc.addVertex(pose, c1 * rOut, 0, s1 * rOut).setColor(cOut1);
                vc.addVertex(pose, c0 * rOut, 0, s0 * rOut).setColor(cOut);
            }
        }
    }

    /** 绕平面的柔和多瓣亮度脉冲。 */
    private static float shimmer(double angle, float phase) {
        // With 4 lobes the sine completes four cycles per revolution and wave maps it from −1..1
        // to 0..1, so sin = −1 yields 0.7 and sin = 1 yields 0.7 + 0.30 = 1.0.
        float wave = 0.5f + 0.5f * (float) Math.sin(SHIMMER_LOBES * angle + phase);
        return 0.7f + SHIMMER_STRENGTH * wave; // 0.7..1.0
    }

    /**
     * 按外半径比例在该平面的内侧颜色与外侧颜色之间插值。
     */
    private static int bandColor(int plane, float outerRadiusRatio) {
        // span runs from the innermost band's inner ratio 0.60 up to 1.0, i.e. 0.40; the 0.001
        // floor keeps the divisor non-zero.
        float span = Math.max(0.001f, 1f - BANDS[0][0]);
        // Band 0's outer ratio 0.71 gives t = 0.11 / 0.40 = 0.275, so plane 0's red is round(91 +
        // 107 × 0.275) = 120; band 2's 1.00 gives t = 1 and the full outer colour.
        float t = Math.clamp((outerRadiusRatio - BANDS[0][0]) / span, 0f, 1f);
        int[] in = PLANE_COLOR_INNER[plane];
        int[] outc = PLANE_COLOR_OUTER[plane];
        int r = Math.round(in[0] + (outc[0] - in[0]) * t);
        int g = Math.round(in[1] + (outc[1] - in[1]) * t);
        int b = Math.round(in[2] + (outc[2] - in[2]) * t);
        // Packed as 0xRRGGBB with no alpha; appendPlane unpacks the channels and adds alpha
        // separately.
        return (r << 16) | (g << 8) | b;
    }

    /** 把 0..1 的不透明度转换为 0..255。 */
    private static int alpha255(float value) {
        // Rounded before clamping, so inputs above 1 or below 0 saturate to 255 or 0.
        return Math.clamp(Math.round(value * 255f), 0, 255);
    }

    /** 客户端世界卸载时清空缓存。 */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only client level unloads clear the map; other level types are ignored.
        if (event.getLevel() instanceof ClientLevel) {
            VISUALS.clear();
        }
    }

    /** 退出登录时清空 {@link #VISUALS}。 */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        VISUALS.clear();
    }

    private static float targetRadius(LivingEntity living) {
        // Only players in dragon form use the dragon multiplier; every other living entity uses
        // 0.7.
        boolean dragon = living instanceof Player player && DragonStateProvider.isDragon(player);
        // 龙形态使用更大的倍数。
        float mult = dragon ? DRAGON_RADIUS_PER_HEIGHT : RADIUS_PER_HEIGHT;
        // E.g. height 2 in dragon form gives 2 × 2.2 = 4.4 blocks, the target handed to
        // tickPresent.
        return living.getBbHeight() * mult;
    }

    /**
     * 龙形态下按身体朝向和视觉缩放计算模型偏移；非龙返回零向量。
     */
    private static Vec3 dragonModelOffset(LivingEntity living, float pt) {
        if (!(living instanceof Player player) || !DragonStateProvider.isDragon(player)) {
            return Vec3.ZERO;
        }
        DragonStateHandler handler = DragonStateProvider.getData(player);
        // The offset length is the handler's visual scale times the body type's scale multiplier.
        double visualScale = handler.getVisualScale(player, pt)
                * handler.body().value().scalingProportions().scaleMultiplier();
        // The yaw is negated before sin and cos, so bodyYaw 0 gives (0, 0, visualScale) and the
        // ring centre moves visualScale blocks toward negative Z.
        double yawRad = -Math.toRadians(MovementData.getData(player).bodyYaw);
        return new Vec3(
                Math.sin(yawRad) * visualScale,
                0,
                Math.cos(yawRad) * visualScale);
    }
}
