/*
 * Keeps a client-side map of orbital laser beams keyed by position and draws each one as a glowing
 * column with a ground disc and rings. setBeam, setDigBottom, startFadeOut and clear change the
 * map, and render reads it. Two clocks run side by side: wall-clock milliseconds drive the
 * fade-in, fade-out and animation curves, while game ticks from setDigBottom act as a heartbeat.
 * Each render call first starts fade-out for beams whose updates have stopped and drops beams that
 * have finished fading. It then snapshots the remaining beams and submits two geometry batches,
 * one per pipeline. The pipelines must be registered through registerPipelines.
 */
package com.dratalia.stardragon.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dratalia.stardragon.StarDragonClientConfig;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.IrisPipelineCompat;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

import org.joml.Matrix4f;

/**
 * 轨道激光客户端渲染器 — 自定义管线
 * 用 LayeringTransform.VIEW_OFFSET_Z_LAYERING 分层
 */
@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class OrbitalLaserRenderer {

    /**
     * Shared by calcAnim, where fade progress is elapsed / 1500, and by render, which removes a
     * beam once that progress reaches 1.
     */
    private static final int FADE_OUT_MS = 1500;
    // 客户端自管理：长时间收不到更新包时靠心跳超时强制 fadeOut
    private static final long BEAM_HEARTBEAT_TIMEOUT_TICKS = 60L;   // 3 秒没更新包
    private static final long MAX_BEAM_LIFETIME_TICKS = 700L;       // 35 秒

    /**
     * Cylinder pipeline: additive blending, depth compare set to ALWAYS_PASS so the column draws
     * over terrain, culling off so both faces of each quad show, and POSITION_COLOR vertices in
     * QUADS mode.
     */
    private static final RenderPipeline LASER_QUAD_PIPELINE =
            RenderPipeline.builder(net.minecraft.client.renderer.RenderPipelines.DEBUG_FILLED_SNIPPET)
                    .withLocation(StarDragonMod.res("pipeline/laser_beam_quads"))
                    .withColorTargetState(new com.mojang.blaze3d.pipeline.ColorTargetState(com.mojang.blaze3d.pipeline.BlendFunction.ADDITIVE))
                    .withDepthStencilState(new com.mojang.blaze3d.pipeline.DepthStencilState(com.mojang.blaze3d.platform.CompareOp.ALWAYS_PASS, false))
                    .withCull(false)
                    .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS)
                    .build();
    /**
     * Render type for the cylinder pass in render. It binds the quad pipeline to view-offset Z
     * layering on the main target.
     */
    private static final net.minecraft.client.renderer.rendertype.RenderType LASER_QUADS_TYPE =
            net.minecraft.client.renderer.rendertype.RenderType.create(
                    "star_laser_beam_quads",
                    net.minecraft.client.renderer.rendertype.RenderSetup.builder(LASER_QUAD_PIPELINE)
                            .setLayeringTransform(net.minecraft.client.renderer.rendertype.LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                            .setOutputTarget(net.minecraft.client.renderer.rendertype.OutputTarget.MAIN_TARGET)
                            .createRenderSetup()
            );

    /**
     * Same as the quad pipeline except it sets no depth-stencil state, so the strips, disc and
     * rings keep whatever depth settings the base snippet supplies.
     */
    private static final RenderPipeline LASER_STRIP_PIPELINE =
            RenderPipeline.builder(net.minecraft.client.renderer.RenderPipelines.DEBUG_FILLED_SNIPPET)
                    .withLocation(StarDragonMod.res("pipeline/laser_beam_strip"))
                    .withColorTargetState(new com.mojang.blaze3d.pipeline.ColorTargetState(com.mojang.blaze3d.pipeline.BlendFunction.ADDITIVE))
                    .withCull(false)
                    .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS)
                    .build();
    /**
     * Render type for the second submit in render (renderStrips).
     */
    private static final net.minecraft.client.renderer.rendertype.RenderType LASER_STRIP_TYPE =
            net.minecraft.client.renderer.rendertype.RenderType.create(
                    "star_laser_beam_strip",
                    net.minecraft.client.renderer.rendertype.RenderSetup.builder(LASER_STRIP_PIPELINE)
                            .setLayeringTransform(net.minecraft.client.renderer.rendertype.LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                            .setOutputTarget(net.minecraft.client.renderer.rendertype.OutputTarget.MAIN_TARGET)
                            .createRenderSetup());

    @SubscribeEvent
    public static void registerPipelines(net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent event) {
        event.registerPipeline(LASER_QUAD_PIPELINE);
        event.registerPipeline(LASER_STRIP_PIPELINE);
        // Iris 光影兼容：把自定义管线归入 basic 分组
        IrisPipelineCompat.assignBasic(LASER_QUAD_PIPELINE);
        IrisPipelineCompat.assignBasic(LASER_STRIP_PIPELINE);
    }

    // 激光位置 → BeamState
    private static final Map<Vec3, BeamState> beams = new ConcurrentHashMap<>();

    /**
     * Per-beam state. setBeam creates it, setDigBottom and startFadeOut change it, and render and
     * calcAnim read it. startTime and fadeOutStart are wall-clock ms; lastPacketGameTime is a game
     * tick.
     */
    private static class BeamState {
        final Vec3 pos;
        double fullRadius;
        long startTime;        // 激光创建时间（用于动画曲线）
        long lastPacketGameTime;  // 上次收到服务端包的 game tick（心跳计时器）
        double digDepth;       // 当前挖到的最低点 Y
        double digRadius;      // 挖掘范围圈半径
        long fadeOutStart;
        boolean fadingOut;

        BeamState(Vec3 pos, double range) {
            this.pos = pos;
            // Column radius is a quarter of range, capped at 3; range 8 gives 2.0, and range 20
            // gives 5.0, capped to 3.0.
            this.fullRadius = Math.min(3.0, range * 0.25);
            this.startTime = System.currentTimeMillis();
            Minecraft mc = Minecraft.getInstance();
            // With no level loaded this stays 0, and render skips the heartbeat check for a 0
            // value until setDigBottom stores a real tick.
            this.lastPacketGameTime = mc.level != null ? mc.level.getGameTime() : 0L;
            // Until the first setDigBottom, the column's bottom sits at world Y 0.
            this.digDepth = 0;
            // Initial dig circle radius, e.g. range 10 gives 3.0; setDigBottom overwrites it.
            this.digRadius = range * 0.3;
            this.fadingOut = false;
        }
    }

    /**
     * Replaces any beam already at an equal position, which restarts the fade-in and cancels a
     * fade-out. The other methods find the beam only by a Vec3 equal to this key.
     */
    public static void setBeam(Vec3 pos, double range, int durationTicks) {
        beams.put(pos, new BeamState(pos, range));
    }

    /** 设置当前挖到的最低点（逐层更新 + 刷新心跳） */
    public static void setDigBottom(Vec3 pos, double bottomY, double dRadius) {
        // An unknown position is ignored, so a dig update that arrives before setBeam or after
        // removal changes nothing.
        BeamState b = beams.get(pos);
        if (b != null) {
            b.digDepth = bottomY;
            b.digRadius = dRadius;
            Minecraft mc = Minecraft.getInstance();
            // Refreshing lastPacketGameTime is what keeps render's heartbeat timeout from firing.
            if (mc.level != null) b.lastPacketGameTime = mc.level.getGameTime();
        }
    }

    public static void startFadeOut(Vec3 pos) {
        BeamState b = beams.get(pos);
        // The guard stops repeated calls from restarting the 1500 ms fade timer.
        if (b != null && !b.fadingOut) {
            b.fadingOut = true;
            b.fadeOutStart = System.currentTimeMillis();
        }
    }

    /** 立即移除 pos 对应的激光 */
    public static void clear(Vec3 pos) {
        // Drops the beam at once, skipping the fade-out animation.
        beams.remove(pos);
    }

    public static boolean hasActiveBeams() {
        return !beams.isEmpty();
    }

    public static void render(PoseStack poseStack, SubmitNodeCollector collector) {
        if (beams.isEmpty()) return;

        long now = System.currentTimeMillis();
        Minecraft mc = Minecraft.getInstance();
        // The heartbeat check needs the current game tick, so without a level nothing is drawn and
        // nothing expires.
        if (mc.level == null) return;
        long gameTime = mc.level.getGameTime();

        Iterator<Map.Entry<Vec3, BeamState>> it = beams.entrySet().iterator();
        while (it.hasNext()) {
            BeamState b = it.next().getValue();
            // 心跳超时 → 自动 fadeOut
            if (!b.fadingOut && b.lastPacketGameTime > 0) {
                long dt = gameTime - b.lastPacketGameTime;
                if (dt > BEAM_HEARTBEAT_TIMEOUT_TICKS || dt > MAX_BEAM_LIFETIME_TICKS) {
                    b.fadingOut = true;
                    b.fadeOutStart = now;
                }
            }
            // ConcurrentHashMap iterators support remove. Because the same now is used here and in
            // calcAnim, any beam that is drawn has fade progress below 1.
            if (b.fadingOut && now - b.fadeOutStart >= FADE_OUT_MS) {
                it.remove();
            }
        }
        // Exit again if the purge emptied the map.
        if (beams.isEmpty()) return;

        final Vec3 cam = mc.gameRenderer.getMainCamera().position();

        // 预先快照成数组，避免 lambda 内部重新遍历
        BeamState[] snapshot = new BeamState[beams.size()];
        int idx = 0;
        // The array fixes one set of beams for both submitted passes, whatever happens to the map
        // afterwards.
        for (BeamState b : beams.values()) snapshot[idx++] = b;

        // The first pass draws the cylinders and the second draws the strips, disc and rings. Each
        // lambda uses the pose matrix the collector hands it.
        collector.submitCustomGeometry(poseStack, LASER_QUADS_TYPE, (pose, buffer) -> {
            Matrix4f m = pose.pose();
            for (BeamState state : snapshot) {
                renderCylinderQuads(buffer, state, now, cam, m);
            }
        });

        collector.submitCustomGeometry(poseStack, LASER_STRIP_TYPE, (pose, buffer) -> {
            Matrix4f m = pose.pose();
            for (BeamState state : snapshot) {
                renderStrips(buffer, state, now, cam, m);
            }
        });
    }

    // 颜色常量（核心高亮 / 中层 / 外层）
    private static final int CORE_R = 200, CORE_G = 140, CORE_B = 255;
    private static final int MID_R = 120, MID_G = 60, MID_B = 220;
    private static final int OUTER_R = 50, OUTER_G = 20, OUTER_B = 150;

    /**
     * Camera-relative, animation-scaled values for one beam. calcAnim rebuilds them in each of the
     * two passes.
     */
    private static class AnimParams {
        float scale;       // 动画缩放 0→1
        float shrinkToCenter; // 关闭时向中心收缩
        float bx, bz;      // 水平基础位置
        float topY, botY;  // 顶部/底部 Y
        float surfY;       // 地表面板 Y
        float r;           // 当前单层半径 = fullRadius * scale
        float outerR;      // 外层半径 = 2.5 * r
        long elapsed;
    }

    /** 统一动画曲线：开关过渡。
     *  - 打开 500ms：smoothstep，0→1.0 缩放
     *  - 打开完成后：scale=1.0
     *  - 关闭 1500ms：quadratic ease-in，1.0→0 + shrinkToCenter 0→1 */
    private static AnimParams calcAnim(BeamState b, long now) {
        AnimParams p = new AnimParams();
        long elapsed = now - b.startTime;
        // Fade-out example: 750 ms in gives progress 0.5, so scale is 0.5² = 0.25 and
        // shrinkToCenter is also 0.25.
        if (b.fadingOut) {
            long fadeElapsed = now - b.fadeOutStart;
            float fadeProgress = fadeElapsed / (float) FADE_OUT_MS;
            p.scale = 1.0f - fadeProgress;
            p.scale *= p.scale;                  // quadratic ease-in
            p.shrinkToCenter = fadeProgress * fadeProgress;
        } else {
            int fadeInMs = 500;
            // Fade-in example: 250 ms gives t = 0.5, so scale = 0.25 × 2 = 0.5. shrinkToCenter
            // stays 0 outside fade-out.
            if (elapsed < fadeInMs) {
                float t = (float) elapsed / fadeInMs;
                // smoothstep (3t² - 2t³)
                p.scale = t * t * (3.0f - 2.0f * t);     // 0.0 → 1.0
            } else {
                p.scale = 1.0f;
            }
        }

        Vec3 pos = b.pos;
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = mc.gameRenderer.getMainCamera().position();
        // Positions are taken relative to the camera before narrowing to float, which keeps the
        // values small and precise.
        p.bx = (float) (pos.x - cam.x);
        p.bz = (float) (pos.z - cam.z);
        // The column's top is fixed at world Y 320; its bottom follows the dig depth.
        p.topY = (float) (320.0 - cam.y);
        p.botY = (float) (b.digDepth - cam.y);
        p.surfY = (float) (pos.y - cam.y);
        p.r = (float) b.fullRadius * p.scale;
        p.outerR = p.r * 2.5f;

        // Pulls the top and bottom toward the surface. At shrinkToCenter 0.25, a top 100 blocks
        // above the surface ends up 75 above.
        if (p.shrinkToCenter > 0) {
            p.topY = p.surfY + (p.topY - p.surfY) * (1 - p.shrinkToCenter);
            p.botY = p.surfY + (p.botY - p.surfY) * (1 - p.shrinkToCenter);
        }
        // Time since creation, which fade-out does not reset; the spiral phase uses it.
        p.elapsed = elapsed;
        return p;
    }

    /**
     * Draws up to three concentric open 8-sided cylinders, each quad brighter at the bottom than
     * at the top. The outer shell (2.5r) and middle shell (1.6r) are skipped at LOW quality; the
     * core (r) is always drawn.
     */
    private static void renderCylinderQuads(VertexConsumer vc, BeamState b, long now, Vec3 cam, Matrix4f m) {
        AnimParams p = calcAnim(b, now);
        int segs = 8;
        // 档位分级：
        //  - 外层扩散壳、中层壳：LOW 不画
        //  - 核心亮柱：始终画
        boolean lowQuality = StarDragonClientConfig.LASER_QUALITY.get() == StarDragonClientConfig.EffectQuality.LOW;

        // 外层扩散 — LOW 不画
        if (!lowQuality) {
            // Shown at every quality except LOW.
            for (int i = 0; i < segs; i++) {
                // Eight segments of 45° each; the last a2 equals 2π, which closes the ring.
                float a1 = i * 3.1415927f * 2f / segs, a2 = (i + 1) * 3.1415927f * 2f / segs;
                float x1 = (float) Math.cos(a1) * p.outerR, z1 = (float) Math.sin(a1) * p.outerR;
                float x2 = (float) Math.cos(a2) * p.outerR, z2 = (float) Math.sin(a2) * p.outerR;
                // The vertex order (bottom a1, bottom a2, top a2, top a1) makes one side quad;
                // winding does not matter because culling is off.
                vc.addVertex(m, p.bx + x1, p.botY, p.bz + z1).setColor(argb(60, OUTER_R, OUTER_G, OUTER_B));
                vc.addVertex(m, p.bx + x2, p.botY, p.bz + z2).setColor(argb(60, OUTER_R, OUTER_G, OUTER_B));
                vc.addVertex(m, p.bx + x2, p.topY, p.bz + z2).setColor(argb(10, OUTER_R, OUTER_G, OUTER_B));
                vc.addVertex(m, p.bx + x1, p.topY, p.bz + z1).setColor(argb(10, OUTER_R, OUTER_G, OUTER_B));
            }
        }
        // 中层柱 — LOW 不画
        if (!lowQuality) {
            float midR = p.r * 1.6f;
            for (int i = 0; i < segs; i++) {
                float a1 = i * 3.1415927f * 2f / segs, a2 = (i + 1) * 3.1415927f * 2f / segs;
                float x1 = (float) Math.cos(a1) * midR, z1 = (float) Math.sin(a1) * midR;
                float x2 = (float) Math.cos(a2) * midR, z2 = (float) Math.sin(a2) * midR;
                vc.addVertex(m, p.bx + x1, p.botY, p.bz + z1).setColor(argb(140, MID_R, MID_G, MID_B));
                vc.addVertex(m, p.bx + x2, p.botY, p.bz + z2).setColor(argb(140, MID_R, MID_G, MID_B));
                vc.addVertex(m, p.bx + x2, p.topY, p.bz + z2).setColor(argb(60, MID_R, MID_G, MID_B));
                vc.addVertex(m, p.bx + x1, p.topY, p.bz + z1).setColor(argb(60, MID_R, MID_G, MID_B));
            }
        }

        // 核心亮柱 — 始终画（LOW 档只有它）
        for (int i = 0; i < segs; i++) {
            float a1 = i * 3.1415927f * 2f / segs, a2 = (i + 1) * 3.1415927f * 2f / segs;
            float x1 = (float) Math.cos(a1) * p.r, z1 = (float) Math.sin(a1) * p.r;
            float x2 = (float) Math.cos(a2) * p.r, z2 = (float) Math.sin(a2) * p.r;
            vc.addVertex(m, p.bx + x1, p.botY, p.bz + z1).setColor(argb(220, CORE_R, CORE_G, CORE_B));
            vc.addVertex(m, p.bx + x2, p.botY, p.bz + z2).setColor(argb(220, CORE_R, CORE_G, CORE_B));
            vc.addVertex(m, p.bx + x2, p.topY, p.bz + z2).setColor(argb(160, CORE_R, CORE_G, CORE_B));
            vc.addVertex(m, p.bx + x1, p.topY, p.bz + z1).setColor(argb(160, CORE_R, CORE_G, CORE_B));
        }
    }

    /**
     * Draws flat and spiral decorations around the column. The landing disc and the dig circle are
     * drawn at every quality; the spirals, shock rings and rising rings are drawn only at HIGH.
     */
    private static void renderStrips(VertexConsumer vc, BeamState b, long now, Vec3 cam, Matrix4f m) {
        AnimParams p = calcAnim(b, now);
        // 螺旋条纹/冲击扩散环/呼吸环是装饰层，只在 HIGH 画
        // 冲击中心盘和挖掘范围圈始终画
        boolean reduced = StarDragonClientConfig.LASER_QUALITY.get()
                != StarDragonClientConfig.EffectQuality.HIGH;
        float elapsedSec = (now - b.startTime) / 1000.0f;

        // 螺旋能量条纹（周期 2s）
        if (!reduced) {
            // spiralT runs from 0 to 2 over each 2000 ms. Both the rotation and the radius wobble
            // therefore advance 4π per period, i.e. two cycles.
            float spiralT = (p.elapsed % 2000L) / 1000.0f;
            float strandHeight = p.topY - p.botY;
            // Four strands offset by 90°.
            for (int strand = 0; strand < 4; strand++) {
                float phase = strand * 3.1415927f / 2f;
                // The strand radius wobbles between 0.9r and 1.5r.
                float sRad = p.r * (1.2f + (float) Math.sin(spiralT * Math.PI * 2 + phase) * 0.3f);
                int segs = 16;
                for (int i = 0; i < segs; i++) {
                    float h1 = p.botY + strandHeight * i / segs, h2 = p.botY + strandHeight * (i + 1) / segs;
                    // Across 16 segments the angle grows by 4π, so each strand wraps twice around
                    // the column from bottom to top.
                    float a1 = i * 4f * 3.1415927f / segs + spiralT * 3.1415927f * 2f + phase;
                    float a2 = (i + 1) * 4f * 3.1415927f / segs + spiralT * 3.1415927f * 2f + phase;
                    // 颜色插值（底部紫→顶部近白）
                    float r1 = (float) i / segs, r2 = (float) (i + 1) / segs;
                    int sr1 = (int) (200 + 55 * r1), sr2 = (int) (200 + 55 * r2); // R: 200→255
                    int sg1 = (int) (140 + 100 * r1), sg2 = (int) (140 + 100 * r2); // G: 140→240
                    int sb1 = (int) (255 + 0 * r1), sb2 = (int) (255 + 0 * r2);    // B: 保持255
                    int sa = (int) (120 * p.scale);
                    // The band width is a fraction of the radius. It grows from about 0.062 at the
                    // bottom segment to about 0.118 at the top.
                    float sw = 0.06f + ((float) (r1 + r2) / 2f) * 0.06f; // 条纹越往上越宽
                    float cx1 = (float) Math.cos(a1) * sRad, cz1 = (float) Math.sin(a1) * sRad;
                    float cx2 = (float) Math.cos(a2) * sRad, cz2 = (float) Math.sin(a2) * sRad;
                    // The quad runs inner-low, outer-low, outer-high, inner-high, with the outer
                    // edge at half alpha so the strand softens outward.
                    vc.addVertex(m, p.bx+cx1, h1, p.bz+cz1).setColor(argb(sa, sr1, sg1, sb1));
                    vc.addVertex(m, p.bx+cx1*(1+sw), h1, p.bz+cz1*(1+sw)).setColor(argb(sa/2, sr1, sg1, sb1));
                    vc.addVertex(m, p.bx+cx2*(1+sw), h2, p.bz+cz2*(1+sw)).setColor(argb(sa/2, sr2, sg2, sb2));
                    vc.addVertex(m, p.bx+cx2, h2, p.bz+cz2).setColor(argb(sa, sr2, sg2, sb2));
                }
            }
        }

        // ===== 落点圈（挖掘目标地平面的能量盘，独立于柱子本身）=====
        // Y 位置：surfY + 0.06 略高于地表，避免 z-fighting
        float discY = p.surfY + 0.06f;

        // 冲击波中心：开始时超大，快速收缩 + 衰减
        float impactFlash = elapsedSec < 0.5f ? 1.0f - elapsedSec / 0.5f : 0.0f; // 0.5s 闪光衰减
        // The disc starts at 16r and shrinks linearly to 4r by 0.5 s, then scales by (1 −
        // shrinkToCenter). With r = 2 at 0.25 s: 2 × 4 × 2.5 = 20.
        float discR = (float) (p.r * 4.0f * (1 + impactFlash * 3.0f) * (1 - p.shrinkToCenter));
        // Centre alpha falls from 255 to a floor of 102 (0.4 × 255), reached at 0.6 s, then scales
        // by (1 − shrinkToCenter).
        int centerAlpha = (int) (255 * Math.max(0.4f, 1 - elapsedSec) * (1 - p.shrinkToCenter));
        int cdCol = argb(centerAlpha, 255, 255, 240);
        // Each wedge repeats the centre vertex as the first and last vertex of its quad, so QUADS
        // mode draws a 12-piece fan.
        int segs = 12;
        for (int i = 0; i < segs; i++) {
            double a1 = i * Math.PI * 2 / segs, a2 = (i + 1) * Math.PI * 2 / segs;
            // Edge alpha falls from 1.0 to 0.2 over the same 0.5 s flash.
            float ea = 0.2f + impactFlash * 0.8f; // 边缘也闪光
            int ec = argb((int)(ea * 255), 200, 140, 255);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float c2 = (float) Math.cos(a2), s2 = (float) Math.sin(a2);
            vc.addVertex(m, p.bx, discY, p.bz).setColor(cdCol);
            vc.addVertex(m, p.bx + c1 * discR, discY, p.bz + s1 * discR).setColor(ec);
            vc.addVertex(m, p.bx + c2 * discR, discY, p.bz + s2 * discR).setColor(ec);
            vc.addVertex(m, p.bx, discY, p.bz).setColor(cdCol);
        }

        // 冲击波扩散环 — 3 道错时扩散（仅 HIGH）
        if (!reduced && elapsedSec < 2.0f) {
            // The rings start at 0, 0.3 and 0.6 s and each lives 1.5 s, all within the 2 s gate.
            for (int ring = 0; ring < 3; ring++) {
                float ringAge = elapsedSec - ring * 0.3f;
                if (ringAge < 0 || ringAge > 1.5f) continue;
                // Ring radius grows from 0.2 × discR by 2.5 × discR per second, while discR is
                // itself still changing; the band width also grows, by 1 block per second.
                float srR = (float)(discR * (0.2f + ringAge * 2.5f));
                float sra = (1 - ringAge / 1.5f) * 0.7f * p.scale;
                float w = 0.3f + ringAge;
                int src = argb((int)(sra * 255), 120, 60, 220);
                // The outer edge is fully transparent, so each ring fades outward from its inner
                // edge.
                int srf = argb(0, 50, 20, 150);
                for (int i = 0; i < 16; i++) {
                    double a1 = i * Math.PI * 2 / 16, a2 = (i + 1) * Math.PI * 2 / 16;
                    float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                    float c2 = (float) Math.cos(a2), s2 = (float) Math.sin(a2);
                    vc.addVertex(m, p.bx + c1 * (srR + w), discY, p.bz + s1 * (srR + w)).setColor(srf);
                    vc.addVertex(m, p.bx + c2 * (srR + w), discY, p.bz + s2 * (srR + w)).setColor(srf);
                    vc.addVertex(m, p.bx + c2 * srR, discY, p.bz + s2 * srR).setColor(src);
                    vc.addVertex(m, p.bx + c1 * srR, discY, p.bz + s1 * srR).setColor(src);
                }
            }
        }

        // ===== 光柱内部呼吸环（上升 + 渐隐）=====
        // 3 个能量环，从底部向顶部上升 — 只在 HIGH 显示
        if (!reduced) {
            float totalElapsed = (now - b.startTime) / 1000.0f; // 用原始 elapsed（不被 shrink 影响）
            for (int pulse = 0; pulse < 3; pulse++) {
                // The three pulses start at 0.5, 1.0 and 1.5 s, and each lives 2 s.
                float pulseAge = totalElapsed - pulse * 0.5f - 0.5f; // 延迟 0.5s 起步
                if (pulseAge < 0 || pulseAge > 2.0f) continue;
                // The ring rises 8 blocks per second from the column bottom and is skipped once it
                // passes the top.
                float ringY = p.botY + pulseAge * 8.0f; // 8 block/秒
                if (ringY > p.topY) continue;
                // Triangular fade peaking at age 0.3: age 0 gives 0.5, age 0.6 gives 0.5, and age
                // 0.9 or later gives 0.
                float ringFade = Mth.clamp(1.0f - Math.abs(pulseAge - 0.3f) / 0.6f, 0, 1) * p.scale;
                // The radius widens from 1.5r to 2.4r over the 2 s life.
                float ringR = p.r * 1.5f * (1 + pulseAge * 0.3f); // 随时间微扩
                int ra = (int)(ringFade * 200);
                for (int i = 0; i < 12; i++) {
                    double a1 = i * Math.PI * 2 / 12, a2 = (i + 1) * Math.PI * 2 / 12;
                    float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                    float c2 = (float) Math.cos(a2), s2 = (float) Math.sin(a2);
                    // An outer halo 0.15 blocks wide at 30% of the ring's alpha.
                    vc.addVertex(m, p.bx + c1*(ringR+0.15f), ringY, p.bz + s1*(ringR+0.15f)).setColor(argb((int)(ra*0.3f), 200, 140, 255));
                    vc.addVertex(m, p.bx + c2*(ringR+0.15f), ringY, p.bz + s2*(ringR+0.15f)).setColor(argb((int)(ra*0.3f), 200, 140, 255));
                    vc.addVertex(m, p.bx + c2*ringR, ringY, p.bz + s2*ringR).setColor(argb(ra, 255, 255, 255));
                    vc.addVertex(m, p.bx + c1*ringR, ringY, p.bz + s1*ringR).setColor(argb(ra, 255, 255, 255));
                }
            }
        }

        // ===== 挖掘范围圈 =====
        float digR = (float)(b.digRadius * p.scale);

        // 直接画光圈环（挖掘范围）
        float ringBaseY = p.surfY + 0.08f;
        // The band runs from 0.85 × digR to digR; it is opaque at the outer edge and transparent
        // inward. Its radius and alpha both follow the animation scale.
        int ringColor = argb((int)(200 * p.scale), 255, 160, 40);
        int ringFade = argb(0, 255, 160, 40);
        for (int i = 0; i < 12; i++) {
            double a1 = i * Math.PI * 2 / 12, a2 = (i + 1) * Math.PI * 2 / 12;
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float c2 = (float) Math.cos(a2), s2 = (float) Math.sin(a2);
            vc.addVertex(m, p.bx + c1 * digR, ringBaseY, p.bz + s1 * digR).setColor(ringColor);
            vc.addVertex(m, p.bx + c2 * digR, ringBaseY, p.bz + s2 * digR).setColor(ringColor);
            vc.addVertex(m, p.bx + c2 * (digR * 0.85f), ringBaseY, p.bz + s2 * (digR * 0.85f)).setColor(ringFade);
            vc.addVertex(m, p.bx + c1 * (digR * 0.85f), ringBaseY, p.bz + s1 * (digR * 0.85f)).setColor(ringFade);
        }
    }

    /**
     * Packs ARGB with each channel masked to 8 bits, so out-of-range values wrap rather than spill
     * into other channels: 256 becomes 0 and −1 becomes 255.
     */
    private static int argb(int a, int r, int g, int b) {
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }
}
