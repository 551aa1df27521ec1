/*
 * Draws small twinkling square sparkles floating just off the six faces of a block entity.
 * extractRenderState copies the level's game time into a render state, and submit turns it into
 * milliseconds, reads the client quality setting and queues custom geometry through a translucent,
 * non-culled quad pipeline registered at client startup. Each star's blink period, fade lengths
 * and colour come from a hash of block position, face and slot, so every block keeps a stable
 * pattern. Each star's position is rehashed only when its blink cycle rolls over.
 */
package com.dratalia.stardragon.client.renderer;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dratalia.stardragon.block.StarcubessBlockEntity;
import com.dratalia.stardragon.client.IrisPipelineCompat;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Matrix4f;

/**
 * Registers the static event handler below on the client only, so the pipeline exists before any
 * sparkle is drawn.
 */
@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class StarcubessRenderer
        implements BlockEntityRenderer<StarcubessBlockEntity, StarcubessRenderer.StarcubessRenderState> {

    // ====== 调整区（细腻柔光风格）======
    private static final int STARS_PER_FACE = 2;       // 高画质下每面星数
    /**
     * Full side length of a sparkle; the corner maths uses half of it.
     */
    private static final float STAR_SIZE = 0.05f;     // 基准尺寸小一点，精致
    private static final float FACE_OFFSET = 0.005f; // 漂浮在离面很近的位置
    /**
     * Peak alpha for the fades; the hold phase can ripple up to 8% above it, about 0.918, which
     * still stays below 1.
     */
    private static final double MAX_A = 0.85;        // 降低峰值亮度，避免死白
    // =================================

    private static final float[][] COLS = {
            {0.88f, 0.94f, 1.00f}, // 冷白蓝
            {0.56f, 0.79f, 0.98f}, // 天空蓝
            {1.00f, 1.00f, 1.00f}  // 纯白
    };

    // ── 星光管线：半透明混合、不剔除背面，POSITION_COLOR 四边形 ──────────────────────
    private static final RenderPipeline STAR_PIPELINE = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("star_dragon", "pipeline/star_cubes_sparkle"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .build();

    // 用 STAR_PIPELINE 创建 RenderType，让渲染器走该管线
    private static final RenderType STAR_RENDER_TYPE = RenderType.create(
            "star_cubes_sparkle",
            RenderSetup.builder(STAR_PIPELINE)
                    .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                    .setOutputTarget(OutputTarget.MAIN_TARGET)
                    .createRenderSetup());

    /**
     * Registers the sparkle pipeline during pipeline registration so STAR_RENDER_TYPE points at a
     * known pipeline when submit runs.
     */
    @SubscribeEvent
    public static void registerPipelines(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(STAR_PIPELINE);
        IrisPipelineCompat.assignBasic(STAR_PIPELINE);
    }

    /**
     * Besides the base fields (blockPos is read from there), only the world time in ticks is
     * carried from extraction to submission.
     */
    public static class StarcubessRenderState extends BlockEntityRenderState {
        public long gameTime;
    }

    @Override
    public StarcubessRenderState createRenderState() {
        return new StarcubessRenderState();
    }

    @Override
    public void extractRenderState(StarcubessBlockEntity be, StarcubessRenderState s,
            float pt, Vec3 cam, ModelFeatureRenderer.CrumblingOverlay ovl) {
        BlockEntityRenderer.super.extractRenderState(be, s, pt, cam, ovl);
        var l = be.getLevel();
        // With no level the time is 0, so every star sits at the start of its fade-in with alpha 0
        // and is skipped.
        s.gameTime = l != null ? l.getGameTime() : 0L;
    }

    @Override
    public void submit(StarcubessRenderState state, PoseStack pose,
            SubmitNodeCollector c, CameraRenderState cam) {
        // Converts ticks to milliseconds at 50 ms per tick; the partial tick is not used, so the
        // animation steps once per tick.
        long now = state.gameTime * 50L;

        var quality = com.dratalia.stardragon.StarDragonClientConfig.STAR_CUBE_QUALITY.get();
        // HIGH draws STARS_PER_FACE stars per face and every other level draws 1. LOW also shrinks
        // stars to 60%, halves alpha and drops odd faces (up, south, east), leaving three stars
        // per block.
        int starsPerFace = quality == com.dratalia.stardragon.StarDragonClientConfig.EffectQuality.HIGH ? STARS_PER_FACE : 1;
        float sizeMul = quality == com.dratalia.stardragon.StarDragonClientConfig.EffectQuality.LOW ? 0.6f : 1.0f;
        float alphaMul = quality == com.dratalia.stardragon.StarDragonClientConfig.EffectQuality.LOW ? 0.5f : 1.0f;
        boolean skipAlternateFaces = quality == com.dratalia.stardragon.StarDragonClientConfig.EffectQuality.LOW;

        // 提取坐标，确保lambda引用的变量是final的
        long bx = state.blockPos.getX();
        long by = state.blockPos.getY();
        long bz = state.blockPos.getZ();

        // The lambda runs later with the collector's pose, so it uses only the captured copies of
        // time, position and quality values.
        c.submitCustomGeometry(pose, STAR_RENDER_TYPE, (matrices, buf) -> {
            renderBlockStars(buf, matrices.pose(), bx, by, bz, now,
                    starsPerFace, sizeMul, alphaMul, skipAlternateFaces);
        });
    }

    private static void renderBlockStars(VertexConsumer buf, Matrix4f mat,
            long bx, long by, long bz, long now, int starsPerFace, float sizeMul, float alphaMul, boolean skipAlternateFaces) {
        for (int face = 0; face < 6; face++) {
            if (skipAlternateFaces && (face % 2 == 1)) continue;
            for (int i = 0; i < starsPerFace; i++) {
                // Slot numbers stay distinct per face and index while i is below 10, which holds
                // for the at most 2 stars per face.
                long slot = face * 10 + i;
                long seed = hash(bx, by, bz, slot, 0L);

                // seed % 5000 lies in -4999..4999, so interval is 2500..7499 ms and each fade
                // 400..1199 ms. The hold time is therefore at least 2500 - 2398 = 102 ms, never
                // zero, so the hold-phase division is safe.
                long interval = 2500 + Math.abs(seed % 5000);
                long pt = now % interval;
                long fadeIn = 400 + Math.abs(hash(seed, 2L, 3L, 4L, 5L) % 800);
                long fadeOut = 400 + Math.abs(hash(seed, 6L, 7L, 8L, 9L) % 800);
                long shone = interval - fadeIn - fadeOut;

                float a;
                // Example: interval 4000, fadeIn 500, fadeOut 600 gives a hold of 2900. With pt =
                // 250, t = 0.5 and alpha = sin(pi/4) * 0.85, about 0.60. The cosine fade-out ends
                // at 0 exactly when the cycle wraps.
                if (pt < fadeIn) {
                    double t = (double) pt / fadeIn;
                    a = (float) (Math.sin(t * Math.PI / 2.0) * MAX_A * alphaMul);
                } else if (pt < fadeIn + shone) {
                    double t = (double) (pt - fadeIn) / shone;
                    // The seed term gives each star its own phase; t only runs from 0 to 1, so the
                    // ripple covers under half a sine period per blink.
                    double w = MAX_A * (1.0 + 0.08 * Math.sin(t * 3.0 + seed * 0.01));
                    a = (float) (w * alphaMul);
                } else if (pt < interval) {
                    double t = (double) (pt - fadeIn - shone) / fadeOut;
                    a = (float) (Math.cos(t * Math.PI / 2.0) * MAX_A * alphaMul);
                } else {
                    continue;
                }
                // Below 0.02, which is about 5 of 255 in alpha, no quad is emitted.
                if (a < 0.02f) continue;

                // The cycle count increases once per interval, so a new position is hashed right
                // as the previous blink has faded to zero. The low and next 16 hash bits map u and
                // v into 0.05..0.95, keeping stars off the face edges.
                long cycle = now / interval;
                long ps = hash(seed, cycle, 13L, 17L, 19L);
                float u = 0.05f + (ps & 0xFFFFL) / 65535f * 0.90f;
                float v = 0.05f + ((ps >>> 16) & 0xFFFFL) / 65535f * 0.90f;

                float cx = 0, cy = 0, cz = 0;
                float ux = 0, uy = 0, uz = 0;
                float vx = 0, vy = 0, vz = 0;
                // Faces at coordinate 0 get -o and faces at 1 get 1 + o, so the quad lies just
                // outside the block surface. The u and v axes chosen below span each face's plane.
                float o = FACE_OFFSET;

                // 0=down 1=up 2=north 3=south 4=west 5=east
                switch (face) {
                    case 0:
                        cx = u;
                        cy = -o;
                        cz = v;
                        ux = 1;
                        uy = 0;
                        uz = 0;
                        vx = 0;
                        vy = 0;
                        vz = 1;
                        break; // down: U+X V+Z
                    case 1:
                        cx = u;
                        cy = 1 + o;
                        cz = v;
                        ux = 1;
                        uy = 0;
                        uz = 0;
                        vx = 0;
                        vy = 0;
                        vz = 1;
                        break; // up
                    case 2:
                        cx = u;
                        cy = v;
                        cz = -o;
                        ux = 1;
                        uy = 0;
                        uz = 0;
                        vx = 0;
                        vy = 1;
                        vz = 0;
                        break; // north
                    case 3:
                        cx = u;
                        cy = v;
                        cz = 1 + o;
                        ux = 1;
                        uy = 0;
                        uz = 0;
                        vx = 0;
                        vy = 1;
                        vz = 0;
                        break; // south
                    case 4:
                        cx = -o;
                        cy = v;
                        cz = u;
                        ux = 0;
                        uy = 1;
                        uz = 0;
                        vx = 0;
                        vy = 0;
                        vz = 1;
                        break; // west
                    default:
                        cx = 1 + o;
                        cy = v;
                        cz = u;
                        ux = 0;
                        uy = 1;
                        uz = 0;
                        vx = 0;
                        vy = 0;
                        vz = 1;
                        break; // east
                }

                // An unsigned shift yields a non-negative value, so the index is always 0..2.
                float[] col = COLS[(int) (Math.abs(seed >>> 16) % COLS.length)];
                // Half-size is 0.025 at normal size and 0.015 on LOW.
                float h = STAR_SIZE * sizeMul * 0.5f;

                // Corners run (-u,-v), (+u,-v), (+u,+v), (-u,+v) around the centre, forming a
                // square in the face plane.
                float x0 = cx - ux * h - vx * h, y0 = cy - uy * h - vy * h, z0 = cz - uz * h - vz * h;
                float x1 = cx + ux * h - vx * h, y1 = cy + uy * h - vy * h, z1 = cz + uz * h - vz * h;
                float x2 = cx + ux * h + vx * h, y2 = cy + uy * h + vy * h, z2 = cz + uz * h + vz * h;
                float x3 = cx - ux * h + vx * h, y3 = cy - uy * h + vy * h, z3 = cz - uz * h + vz * h;

                // Alpha is truncated, so 0.85 becomes 216 (0xD8). With white this packs to
                // 0xD8FFFFFF.
                int alpha = (int) (a * 255f);
                int cr = (int) (col[0] * 255f);
                int cg = (int) (col[1] * 255f);
                int cb = (int) (col[2] * 255f);
                int color = argb(alpha, cr, cg, cb);

                // The first quad is 0-1-2-3 and the second is 0-3-2-1, the same square with
                // reversed winding, so each sparkle costs eight vertices.
                buf.addVertex(mat, x0, y0, z0).setColor(color);
                buf.addVertex(mat, x1, y1, z1).setColor(color);
                buf.addVertex(mat, x2, y2, z2).setColor(color);
                buf.addVertex(mat, x3, y3, z3).setColor(color);
                buf.addVertex(mat, x0, y0, z0).setColor(color);
                buf.addVertex(mat, x3, y3, z3).setColor(color);
                buf.addVertex(mat, x2, y2, z2).setColor(color);
                buf.addVertex(mat, x1, y1, z1).setColor(color);
            }
        }
    }

    // MurmurHash3 finalizer
    static long hash(long a, long b, long c, long d, long e) {
        // Mixes the five inputs by multiplying each with an odd constant, with long overflow
        // wrapping. Three xor-shift and multiply rounds then spread the bits. The result can be
        // negative, so callers take Math.abs after the modulo.
        long h = a * -7046029254386353131L
                + b * -4658895280553007687L
                + c * -7723592293110705685L
                + d * -4265267296055464877L
                + e * -49064778989728563L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        h *= -4265267296055464877L;
        h ^= h >>> 33;
        return h;
    }

    // ARGB 打包，RGB 不预乘 alpha，让管线 alpha blend 正常工作
    private static int argb(int a, int r, int g, int b) {
        // Each channel is masked to 8 bits before shifting, so values above 255 cannot spill into
        // a neighbouring channel.
        return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }
}
