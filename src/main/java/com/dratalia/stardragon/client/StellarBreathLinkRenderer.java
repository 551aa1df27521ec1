/*
 * Draws faint light ribbons between nearby stellar breath particles. Link building runs on the
 * client tick and drawing runs in the render stage, and both use the static link list held by
 * StellarBreathLinkRegistry. Each tick, the registry is cleared on a world change or when the
 * option is off. Existing links are then updated (fade in, mark dying, fade out, remove, release
 * endpoints) before new ones form, so particles freed this tick can link again in the same tick.
 * New links come from a spatial hash grid: each particle with constellation id 0 joins up to two
 * nearest free neighbours closer than LINK_DIST under one fresh id. Each visible link is drawn as
 * a camera-facing quad whose alpha depends on segment length and the link's fade.
 */
package com.dratalia.stardragon.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DestFactor;
import com.mojang.blaze3d.platform.SourceFactor;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dratalia.stardragon.StarDragonClientConfig;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.particle.StellarBreathParticle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3fc;

/**
 * 星辉同频成阵：吐息粒子飞散后相邻能量点自发连线，织成发光星阵光束。
 *
 * <h3>成阵机制</h3>
 * <p>{@link StellarBreathParticle} 登记在 {@link StellarBreathLinkRegistry} 中。
 * 客户端 Tick 事件每 Tick 做两件事：<br>
 * <ol>
 *   <li>淡出管理：星阵点超出保持距离或生命终结 → 线段逐 Tick 淡出，
 *       完全透明后回收，避免"硬切"闪烁。</li>
 *   <li>增量查询：只考虑"未入星阵"且"活着"的点，用三维空间哈希网格
 *       加速邻居查询；每个新点至多连接两个最近邻点。</li>
 * </ol>
 *
 * <h3>面向质量档位的规模预算</h3>
 * <table border="1">
 *   <caption>每档上限</caption>
 *   <tr><th>档位</th><th>MAX_LINKS</th></tr>
 *   <tr><td>低</td><td>60</td></tr>
 *   <tr><td>中</td><td>150</td></tr>
 *   <tr><td>高</td><td>300</td></tr>
 * </table>
 *
 * <h3>管线</h3>
 * <p>基于 DEBUG_FILLED 片段，使用普通 Alpha 混合、关闭背面剔除，
 * 以 POSITION_COLOR 四边形绘制线段。
 *
 * @see StellarBreathLinkRegistry
 * @see IrisPipelineCompat
 */
@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class StellarBreathLinkRenderer {

    /* ===== 连线半径（格）。两点世界距离 < 该值才会连到一起。 ===== */
    /** 连接起点点位两点之间的最大距离。 */
    private static final double LINK_DIST = 1.7;
    /**
     * Kept squared so neighbour tests skip a square root: 1.7 × 1.7 = 2.89.
     */
    private static final double LINK_DIST_SQR = LINK_DIST * LINK_DIST;
    /** "保持"半径（比连接半径略大 35%），已连线段超出该距离才开始淡出，避免抖动闪烁。 */
    private static final float KEEP_FACTOR = 1.35F;
    /**
     * Worked value: (1.7 × 1.35)² ≈ 2.295² ≈ 5.27, compared against tick positions in
     * updateExistingLinks; links form below 2.89 and start dying only above 5.27.
     */
    private static final double KEEP_DIST_SQR = (LINK_DIST * KEEP_FACTOR) * (LINK_DIST * KEEP_FACTOR);

    /* ===== 成阵参数 ===== */
    /** 每个新星阵点至多连接的最近邻数量。 */
    private static final int SEED_LINKS = 2;
    /** 各档连线总数上限。 */
    private static final int MAX_LINKS_HIGH = 300;
    /**
     * formNewConstellations stops adding once the registry list reaches the cap, and dying links
     * still count toward it until they are removed.
     */
    private static final int MAX_LINKS_MEDIUM = 150;
    private static final int MAX_LINKS_LOW = 60;
    /** 每 Tick 淡入 / 淡出步进。 */
    private static final float FADE_STEP = 0.25F;
    /** 全局 alpha 乘子 —— 让光织不抢景。 */
    private static final float LINK_ALPHA = 0.7F;
    /** 线段半宽（格）。 */
    private static final float LINK_HALF_WIDTH = 0.0175F;
    /* ===== 连线颜色 RGB ===== */
    private static final int LINK_R = 185;
    /**
     * packColor combines these channels with the per-link alpha as 0xAARRGGBB, giving R = 0xB9, G
     * = 0xAE, B = 0xFF.
     */
    private static final int LINK_G = 174;
    private static final int LINK_B = 255;

    /* ================================================================== */
    /*  混合                                                                */
    /* ================================================================== */
    /** 普通 Alpha 混合：SRC_ALPHA / ONE_MINUS_SRC_ALPHA。 */
    private static final BlendFunction ALPHA_BLEND = new BlendFunction(
            SourceFactor.SRC_ALPHA, DestFactor.ONE_MINUS_SRC_ALPHA);

    /* ================================================================== */
    /*  管线：基于 DEBUG_FILLED 并叠加 Alpha 混合 + 不剪裁                    */
    /* ================================================================== */
    private static final RenderPipeline LINK_PIPELINE = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(StarDragonMod.res("pipeline/stellar_breath_link"))
            .withColorTargetState(new ColorTargetState(ALPHA_BLEND))
            .withCull(false)
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .build();

    /** 连线 RenderType：视图 Z 偏移分层，输出到主渲染目标。 */
    private static final RenderType LINK_TYPE = RenderType.create(
            "star_stellar_breath_link",
            RenderSetup.builder(LINK_PIPELINE)
                    .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                    .setOutputTarget(OutputTarget.MAIN_TARGET)
                    .createRenderSetup());

    /* ================================================================== */
    /*  状态                                                                */
    /* ================================================================== */
    /** 上一 Tick 的 ClientLevel —— 世界切换时清空 registry（避免跨世界残留星阵）。 */
    private static ClientLevel lastLevel;
    /** 全局星阵 ID 自增分配器，始终取 1-起（0 代表"未入星阵"）。 */
    private static int nextConstellationId = 1;

    /* ================================================================== */
    /*  注册混合管线                                                        */
    /* ================================================================== */
    @SubscribeEvent
    public static void registerPipelines(RegisterRenderPipelinesEvent event) {
        // The same LINK_PIPELINE instance backs LINK_TYPE, so registering it here covers
        // everything onSubmitGeometry draws.
        event.registerPipeline(LINK_PIPELINE);
        // 光影兼容：将管线登记为半透明管线
        IrisPipelineCompat.assignTranslucent(LINK_PIPELINE);
    }

    /* ================================================================== */
    /*  Tick：淡出退场 + 组建星阵（相邻最近邻连线）                          */
    /* ================================================================== */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;

        // ---- 世界切换 / 登出：把全局 registry 清空 ----
        if (level == null) {
            // The registry is cleared only on the first tick after the level goes away; later null
            // ticks find lastLevel already null and return without touching it.
            if (lastLevel != null) {
                StellarBreathLinkRegistry.clear();
                lastLevel = null;
            }
            return;
        }
        // This is a reference comparison, so any new ClientLevel object clears the registry and
        // becomes the new lastLevel.
        if (level != lastLevel) {
            // 新世界：老点位不可靠，清掉
            StellarBreathLinkRegistry.clear();
            lastLevel = level;
        }
        // Pausing returns before any fade or link update, so links keep their current fade;
        // onSubmitGeometry uses a partial tick of 0 at the same time.
        if (mc.isPaused()) return;

        // With the option off, the list is emptied once and later ticks find it empty;
        // onSubmitGeometry checks the same option, so nothing is drawn either.
        if (!StarDragonClientConfig.STELLAR_BREATH_LINK.get()) {
            // 配置关闭：立即清空所有连线
            if (!StellarBreathLinkRegistry.links().isEmpty()) {
                StellarBreathLinkRegistry.clear();
            }
            return;
        }

        // ---- 过期剔除 ----
        StellarBreathLinkRegistry.prune();

        // ---- 根据当前档位决定 MAX_LINKS ----
        StarDragonClientConfig.EffectQuality quality = StarDragonClientConfig.STELLAR_BREATH_QUALITY.get();
        // default maps HIGH, and any other quality value, to 300 links.
        int maxLinks = switch (quality) {
            case LOW -> MAX_LINKS_LOW;
            case MEDIUM -> MAX_LINKS_MEDIUM;
            default -> MAX_LINKS_HIGH;
        };

        // ---- 先更新现有连线，再组建新星阵 ----
        updateExistingLinks(maxLinks);
        // Runs after updateExistingLinks, so links removed this tick have already freed room under
        // maxLinks and released their endpoints.
        formNewConstellations(maxLinks);
    }

    /**
     * 步骤 1：遍历现有 links，更新淡入淡出 / 识别需要断开的段。
     * <ul>
     *   <li>两段点位之一生命终结或距离超保持范围 → 段 dying=true，开始淡出。</li>
     *   <li>段淡出完毕后 {@code releaseIfUnlinked} 把不再被任何段占用的端点
     *       重新释回"未入星阵"，之后可与新邻居再结新段。</li>
     * </ul>
     */
    private static void updateExistingLinks(int maxLinks) {
        List<StellarBreathLinkRegistry.Link> links = StellarBreathLinkRegistry.links();
        // Walks backwards so that links.remove(i) only shifts entries already visited.
        for (int i = links.size() - 1; i >= 0; i--) {
            StellarBreathLinkRegistry.Link link = links.get(i);
            // Dying is one-way: once set, a link keeps fading even if its endpoints move back
            // within range.
            if (!link.dying) {
                if (link.a.linkExpired() || link.b.linkExpired()
                        || distanceSqr(link.a, link.b) > KEEP_DIST_SQR) {
                    link.dying = true;
                }
            }
            if (link.dying) {
                // 段淡出；段结束后释放不再被任何活段占用的端点点位，让它们
                // 与附近独立点重新组阵（星阵节点循环利用）。
                link.fade -= FADE_STEP;
                // From fade 1.0, steps of 0.25 reach 0 on the fourth dying tick, and the link is
                // removed on that tick.
                if (link.fade <= 0.0F) {
                    // Removal comes before the endpoint release, so releaseIfUnlinked no longer
                    // finds this link as a user of either endpoint.
                    links.remove(i);
                    releaseIfUnlinked(link.a);
                    releaseIfUnlinked(link.b);
                }
            } else if (link.fade < 1.0F) {
                // Live links gain 0.25 per tick, capped at 1.0, so a link at fade 0 becomes fully
                // visible after four ticks.
                link.fade = Math.min(1.0F, link.fade + FADE_STEP);
            }
        }
    }

    /** 端点不再属于任何连线时，把它释回"未入星阵"。 */
    private static void releaseIfUnlinked(StellarBreathParticle particle) {
        // Scans the whole list, dying links included, so a particle stays in its constellation
        // while any of its links is still fading out.
        for (StellarBreathLinkRegistry.Link link : StellarBreathLinkRegistry.links()) {
            if (link.a == particle || link.b == particle) {
                return;
            }
        }
        // Id 0 puts the particle back among the candidates formNewConstellations considers.
        particle.setConstellationId(0);
    }

    /**
     * 步骤 2：对"未入星阵"点在相邻网格中找最近的两个邻居（排除已结点位），
     * 形成新星阵。每个新点至多连出 SEED_LINKS 根线，总数受 maxLinks 限制。
     *
     * <p>空间网格按 LINK_DIST 大小划分单元：一次相邻查询只扫 3×3×3 = 27 格。
     */
    private static void formNewConstellations(int maxLinks) {
        List<StellarBreathParticle> nodes = StellarBreathLinkRegistry.nodes();
        List<StellarBreathLinkRegistry.Link> links = StellarBreathLinkRegistry.links();
        int count = nodes.size();
        // Fewer than two nodes cannot form a pair, and a full list could not take a new link
        // anyway.
        if (count < 2 || links.size() >= maxLinks) {
            return;
        }
        // 构建单元 -> 节点下标列表
        Map<Long, List<Integer>> grid = new HashMap<>(count * 2);
        // Cell coordinates are cached per node index so the neighbour loop reuses them instead of
        // recomputing floor divisions.
        long[] cellX = new long[count], cellY = new long[count], cellZ = new long[count];
        for (int i = 0; i < count; i++) {
            StellarBreathParticle p = nodes.get(i);
            long cx = cellIndex(p.linkX());
            long cy = cellIndex(p.linkY());
            long cz = cellIndex(p.linkZ());
            cellX[i] = cx;
            cellY[i] = cy;
            cellZ[i] = cz;
            long key = pack(cx, cy, cz);
            // Buckets hold indices into nodes, not particles, which lets j == i exclude the node
            // itself.
            grid.computeIfAbsent(key, k -> new ArrayList<>(4)).add(i);
        }

        // 对每个未入星阵的节点做最近若干邻居搜索
        for (int i = 0; i < count; i++) {
            // Checked for every node because links added for earlier nodes in this same loop count
            // toward the cap.
            if (links.size() >= maxLinks) return;
            StellarBreathParticle a = nodes.get(i);
            // Neighbours marked as endpoints earlier in this loop already carry a nonzero id and
            // are skipped here too.
            if (a.constellationId() != 0 || a.linkExpired()) continue;

            // 找最近的两个未入星阵的节点
            double bestDistA = LINK_DIST_SQR;
            double bestDistB = LINK_DIST_SQR;
            int bestA = -1, bestB = -1;
            // Cells are LINK_DIST wide, so any point within LINK_DIST of a lies in a's cell or one
            // of the 26 around it.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        long key = pack(cellX[i] + dx, cellY[i] + dy, cellZ[i] + dz);
                        List<Integer> bucket = grid.get(key);
                        if (bucket == null) continue;
                        for (int k = 0; k < bucket.size(); k++) {
                            int j = bucket.get(k);
                            if (j == i) continue;
                            StellarBreathParticle b = nodes.get(j);
                            if (b.constellationId() != 0 || b.linkExpired()) continue;
                            double d = distanceSqr(a, b);
                            if (d >= LINK_DIST_SQR) continue;
                            // Keeps the two smallest distances in order: finding 1.0 then 0.5
                            // moves 1.0 into B and stores 0.5 in A; a later 0.7 then replaces only
                            // B.
                            if (d < bestDistA) {
                                bestDistB = bestDistA;
                                bestB = bestA;
                                bestDistA = d;
                                bestA = j;
                            } else if (d < bestDistB) {
                                bestDistB = d;
                                bestB = j;
                            }
                        }
                    }
                }
            }
            // With no free neighbour in range, a stays at id 0 and is tried again next tick.
            if (bestA < 0) continue;

            // 形成两条：a-bestA、a-bestB（bestB 可能为 -1）
            int starId = nextConstellationId++;
            a.setConstellationId(starId);
            for (int seed = 0; seed < SEED_LINKS; seed++) {
                // The check at the loop top guarantees room for the first link, so a always gets
                // at least one; the second is dropped when the cap is hit, leaving bestB at id 0.
                if (links.size() >= maxLinks) break;
                int j = seed == 0 ? bestA : bestB;
                // bestB is -1 when only one neighbour was in range, and a then gets a single link.
                if (j < 0) break;
                StellarBreathParticle b = nodes.get(j);
                b.setConstellationId(starId);
                links.add(new StellarBreathLinkRegistry.Link(a, b));
            }
        }
    }

    /* ================================================================== */
    /*  提交：遍历活线，写入连线缓冲                                        */
    /* ================================================================== */
    @SubscribeEvent
    public static void onSubmitGeometry(RenderLevelStageEvent.AfterTranslucentParticles event) {
        List<StellarBreathLinkRegistry.Link> links = StellarBreathLinkRegistry.links();
        // Emptiness is tested first so ticks without links skip all camera and buffer setup.
        if (links.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        if (!StarDragonClientConfig.STELLAR_BREATH_LINK.get()) return;

        // A partial tick of 0 while paused pins interpolation to the start of the tick, and the
        // clamp keeps it within [0, 1].
        float partialTick = mc.isPaused() ? 0.0F : mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        partialTick = Mth.clamp(partialTick, 0.0F, 1.0F);

        // 摄像机信息
        Camera camera = mc.gameRenderer.getMainCamera();
        // This frame's camera position is subtracted from every endpoint below.
        Vec3 camPos = event.getLevelRenderState().cameraRenderState.pos;
        Vec3 camLook = toVec(camera.forwardVector());
        Vec3 camUp = toVec(camera.upVector());

        PoseStack poseStack = event.getPoseStack();
        Matrix4f pose = poseStack.last().pose();
        MultiBufferSource.BufferSource BUFFERS = mc.renderBuffers().bufferSource();
        VertexConsumer buf = BUFFERS.getBuffer(LINK_TYPE);
        boolean submitted = false;

        for (int idx = 0; idx < links.size(); idx++) {
            StellarBreathLinkRegistry.Link link = links.get(idx);
            // Links with near-zero fade are skipped before any position is read.
            if (link.fade <= 0.01F) continue;

            double ax = link.a.linkRenderX(partialTick);
            double ay = link.a.linkRenderY(partialTick);
            double az = link.a.linkRenderZ(partialTick);
            double bx = link.b.linkRenderX(partialTick);
            double by = link.b.linkRenderY(partialTick);
            double bz = link.b.linkRenderZ(partialTick);

            // 距离衰减 —— 越近越亮，越远越淡
            double dx = bx - ax, dy = by - ay, dz = bz - az;
            double squaredDistance = dx * dx + dy * dy + dz * dz;
            // Shorter links are brighter: a length of 0.85 gives 1 − 0.85/1.7 = 0.5, and lengths
            // of 1.7 or more give 0.
            float distFactor = Mth.clamp(1.0F - (float) (Math.sqrt(squaredDistance) / LINK_DIST), 0.0F, 1.0F);
            // alpha = base * 距离因子 * 出入场 fade
            float alpha = LINK_ALPHA * (0.45F + 0.55F * distFactor) * link.fade;
            // After truncation, 0.508 becomes 129 and 0.315 becomes 80.
            int aInt = (int) (Mth.clamp(alpha, 0.0F, 1.0F) * 255.0F);
            // Alpha of 3 or less, under about 1.6 % opacity, is not drawn.
            if (aInt <= 3) continue;

            // 生成段两侧的带：方向 = 段方向，带面由 dir × camLook 产生，坐标相对摄像机
            emitRibbon(buf, pose,
                    ax - camPos.x, ay - camPos.y, az - camPos.z,
                    bx - camPos.x, by - camPos.y, bz - camPos.z,
                    camLook, camUp, aInt);
            submitted = true;
        }

        if (submitted) {
            // 只在写入过顶点时提交批次
            BUFFERS.endBatch(LINK_TYPE);
        }
    }

    /**
     * 按线段方向与视线方向生成一条带的四个顶点。
     * <p>半宽 {@value #LINK_HALF_WIDTH}，face = lineDir × camLook，使带面朝向镜头。
     */
    private static void emitRibbon(VertexConsumer buf, Matrix4f pose,
                                   double ax, double ay, double az,
                                   double bx, double by, double bz,
                                   Vec3 camLook, Vec3 camUp, int alpha) {
        // Endpoints arrive camera-relative, so the vertices stay near the origin, where the float
        // casts below lose little precision.
        Vec3 lineDir = new Vec3(bx - ax, by - ay, bz - az).normalize();
        // 带面方向优先用 lineDir × camLook —— 这样带始终朝向镜头；退路用 lineDir × camUp
        Vec3 face = lineDir.cross(camLook);
        // The cross product nears zero when the segment points along the view direction; a squared
        // length under 1e-6 switches to the camera up vector.
        if (face.lengthSqr() < 1.0e-6) {
            face = lineDir.cross(camUp);
        }
        // Full ribbon width is 2 × 0.0175 = 0.035 blocks.
        face = face.normalize().scale(LINK_HALF_WIDTH);
        int color = packColor(LINK_R, LINK_G, LINK_B, alpha);

        // 1 --- 起点 - face
        buf.addVertex(pose, (float) (ax - face.x), (float) (ay - face.y), (float) (az - face.z))
                .setColor(color);
        // 2 --- 起点 + face
        buf.addVertex(pose, (float) (ax + face.x), (float) (ay + face.y), (float) (az + face.z))
                .setColor(color);
        // 3 --- 终点 + face
        buf.addVertex(pose, (float) (bx + face.x), (float) (by + face.y), (float) (bz + face.z))
                .setColor(color);
        // 4 --- 终点 - face
        buf.addVertex(pose, (float) (bx - face.x), (float) (by - face.y), (float) (bz - face.z))
                .setColor(color);
    }

    /** ARGB 打包为 addVertex 期望的 int。 */
    private static int packColor(int r, int g, int b, int a) {
        // For the link colour at alpha 129 this gives 0x81B9AEFF; each mask keeps its channel to
        // one byte.
        return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    /**
     * Widens the camera's float vectors to the double Vec3 that emitRibbon works with.
     */
    private static Vec3 toVec(Vector3fc v) {
        return new Vec3(v.x(), v.y(), v.z());
    }

    /**
     * Uses the particles' link positions, not the interpolated render positions, and these are
     * what the tick logic compares with LINK_DIST_SQR and KEEP_DIST_SQR.
     */
    private static double distanceSqr(StellarBreathParticle a, StellarBreathParticle b) {
        double dx = b.linkX() - a.linkX();
        double dy = b.linkY() - a.linkY();
        double dz = b.linkZ() - a.linkZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /* ============ 空间网格辅助 ============ */

    private static long cellIndex(double coord) {
        // Uses floor rather than a cast so negative coordinates round down: -0.5 / 1.7 ≈ -0.29
        // gives cell -1, while 3.5 / 1.7 ≈ 2.06 gives cell 2.
        return (long) Math.floor(coord / LINK_DIST);
    }

    /**
     * Keeps the low 21 bits of each axis in two's complement, so cell -1 packs as 0x1FFFFF; x
     * fills bits 42–62, y bits 21–41 and z bits 0–20.
     */
    private static long pack(long cx, long cy, long cz) {
        return ((cx & 0x1FFFFFL) << 42)
                | ((cy & 0x1FFFFFL) << 21)
                | (cz & 0x1FFFFFL);
    }
}
