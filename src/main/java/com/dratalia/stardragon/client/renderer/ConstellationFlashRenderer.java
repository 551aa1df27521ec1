/*
 * Keeps a concurrent queue of timed flash entries that addFlash adds to. On each custom-geometry
 * submit event, it drops entries more than 1600 ms old, groups the rest by constellation index,
 * and submits one batch per constellation render type. Each batch draws one camera-facing quad
 * above each listed player. The shared pipeline and the twelve textured render types are built
 * once in the static initializer, and registerPipelines registers the pipeline with the game.
 * Start times are compared with System.currentTimeMillis, so callers must use that clock.
 */
package com.dratalia.stardragon.client.renderer;

import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateHandler;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.IrisPipelineCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * 在玩家头顶渲染面向相机的星座闪光四边形，
 * 1.6 秒内淡入、保持、再淡出，尺寸随龙的成长值缩放。
 * <p>
 * 通过 {@link SubmitNodeCollector} 按星座分组提交几何。
 */
@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class ConstellationFlashRenderer {

    /**
     * The concurrent deque's iterators never throw ConcurrentModificationException, so entries can
     * be added while the submit handler iterates and removes expired ones.
     */
    private static final ConcurrentLinkedDeque<FlashEntry> flashes = new ConcurrentLinkedDeque<>();

    /**
     * The timeline runs in milliseconds from the start. Alpha rises from 0 to 150, holds until
     * 1150, then falls to 0 at 1600. Colour and extra size settle over the first 500.
     */
    private static final long DURATION = 1600L;
    private static final long FADE_IN = 150L;
    private static final long GLOW_END = 500L;
    private static final long FADE_OUT_START = 1150L;
    private static final float HEIGHT_OFFSET = 0.3f;

    /**
     * The position in this array is the constellation index that addFlash takes. TEXTURES and
     * FLASH_TYPES use the same indices.
     */
    private static final String[] NAMES = {
            "aries", "taurus", "gemini", "cancer",
            "leo", "virgo", "libra", "scorpius",
            "sagittarius", "capricornus", "aquarius", "pisces"
    };

    private static final Identifier[] TEXTURES = new Identifier[12];

    private static final RenderType[] FLASH_TYPES = new RenderType[12];

    private static final RenderPipeline FLASH_PIPELINE;

    static {
        // Each texture path is star_dragon:textures/gui/constellations/<name>.png.
        for (int i = 0; i < 12; i++) {
            TEXTURES[i] = Identifier.fromNamespaceAndPath(
                    "star_dragon",
                    "textures/gui/constellations/" + NAMES[i] + ".png"
            );
        }

        // Any failure while building the pipeline or the render types is logged and then rethrown.
        // This makes class initialisation fail instead of leaving null render types.
        try {
            FLASH_PIPELINE = RenderPipeline.builder(RenderPipelines.MATRICES_PROJECTION_SNIPPET)
                    .withLocation(StarDragonMod.res("pipeline/constellation_flash"))
                    .withVertexShader("core/position_tex_color")
                    .withFragmentShader("core/position_tex_color")
                    .withSampler("Sampler0")
                    .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                    // 禁用背面剔除，确保四边形正反面均可见
                    .withCull(false)
                    .withVertexFormat(DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS)
                    .build();

            // The texture is bound in the render setup, so each constellation needs its own render
            // type. This is why the submit handler groups entries by constellation.
            for (int i = 0; i < 12; i++) {
                FLASH_TYPES[i] = RenderType.create(
                        "constellation_flash_" + NAMES[i],
                        RenderSetup.builder(FLASH_PIPELINE)
                                .withTexture("Sampler0", TEXTURES[i])
                                .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                                .setOutputTarget(OutputTarget.MAIN_TARGET)
                                .createRenderSetup()
                );
            }
        } catch (Exception e) {
            StarDragonMod.LOGGER.error("Failed to create FLASH pipeline", e);
            throw new RuntimeException(e);
        }
    }

    @SubscribeEvent
    public static void registerPipelines(RegisterRenderPipelinesEvent event) {
        // The pipeline is built statically but must be registered through this event before the
        // render types can draw with it.
        event.registerPipeline(FLASH_PIPELINE);
        IrisPipelineCompat.assignBasic(FLASH_PIPELINE);
    }

    /**
     * 添加一个闪光条目，{@code timeMs} 为开始时间（毫秒）。
     */
    public static void addFlash(int playerId, int constellation, long timeMs) {
        // Nothing is checked here. Out-of-range constellation values are clamped at render time.
        flashes.add(new FlashEntry(playerId, constellation, timeMs));
    }

    @SubscribeEvent
    public static void onSubmitGeometry(SubmitCustomGeometryEvent event) {
        if (flashes.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, entries are neither pruned nor drawn. They are dropped on the
        // first frame that has a level.
        if (mc.level == null) return;

        long now = System.currentTimeMillis();
        // Removes expired entries. The test is strictly greater than, so an entry exactly 1600 ms
        // old is still drawn one last time.
        Iterator<FlashEntry> clearIt = flashes.iterator();
        while (clearIt.hasNext()) {
            FlashEntry f = clearIt.next();
            if (now - f.startTimeMs > DURATION) {
                clearIt.remove();
            }
        }
        if (flashes.isEmpty()) return;

        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 camPos = cam.position();
        org.joml.Vector3fc camForward = cam.forwardVector();
        org.joml.Vector3fc camUp = cam.upVector();
        // Crossing the camera's forward and up vectors gives its sideways axis. Spanning the quad
        // with this axis and the up vector keeps it facing the camera.
        Vector3f right = new Vector3f();
        camForward.cross(camUp, right);
        right.normalize();

        // Copies the live entries into plain lists, so the groups captured by the geometry lambdas
        // stay fixed after submission.
        List<FlashEntry> active = new ArrayList<>();
        for (FlashEntry f : flashes) {
            if (now - f.startTimeMs <= DURATION) active.add(f);
        }
        if (active.isEmpty()) return;

        Map<Integer, List<FlashEntry>> byConstellation = new HashMap<>();
        for (FlashEntry f : active) {
            // Clamping keeps the array index valid: 15 maps to 11 (pisces) and -2 maps to 0
            // (aries).
            int idx = Math.clamp(f.constellation, 0, 11);
            byConstellation.computeIfAbsent(idx, k -> new ArrayList<>()).add(f);
        }

        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        PoseStack poseStack = event.getPoseStack();

        for (var entry : byConstellation.entrySet()) {
            int cIndex = entry.getKey();
            List<FlashEntry> group = entry.getValue();
            // Every quad in one frame uses the same captured now, right and camUp values.
            collector.submitCustomGeometry(poseStack, FLASH_TYPES[cIndex], (pose, vc) -> {
                Matrix4f mat = pose.pose();
                for (FlashEntry f : group) {
                    long elapsed = now - f.startTimeMs;
                    if (elapsed > DURATION) continue;

                    // Worked example: at elapsed 75, progress is 0.046875, below the fade-in mark
                    // of 0.09375, so alpha is 0.5. At elapsed 1375, progress is 0.859375, past the
                    // 0.71875 fade-out mark, so alpha is 0.140625 / 0.28125 = 0.5.
                    float progress = (float) elapsed / DURATION;
                    float alpha;
                    if (progress < FADE_IN / (float) DURATION) {
                        alpha = progress / (FADE_IN / (float) DURATION);
                    } else if (progress < FADE_OUT_START / (float) DURATION) {
                        alpha = 1.0f;
                    } else {
                        alpha = 1.0f - (progress - FADE_OUT_START / (float) DURATION)
                                / (1.0f - FADE_OUT_START / (float) DURATION);
                    }
                    // Skips near-invisible quads, including the first frame, where elapsed 0 gives
                    // alpha 0.
                    if (alpha < 0.01f) continue;

                    // Over the first 500 ms, glowT goes from 0 to 1. The tint moves from (0.6,
                    // 0.5, 1) to white, and the extra size shrinks from 30% to none. At 250 ms the
                    // tint is (0.8, 0.75, 1) and glowSize is 0.15.
                    float glowT = Math.min(1.0f, (float) elapsed / GLOW_END);
                    float r = 0.6f + 0.4f * glowT;
                    float g = 0.5f + 0.5f * glowT;
                    float b = 1.0f;
                    float glowSize = 0.3f * (1.0f - glowT);

                    // The id must belong to a Player for the cast. An entity missing from the
                    // client level is skipped for this frame, but its entry is kept until it
                    // expires.
                    Player player = (Player) mc.level.getEntity(f.playerId);
                    if (player == null) continue;

                    // The centre sits at the top of the player's bounding box, measured relative
                    // to the camera position.
                    float cx = (float) (player.getX() - camPos.x);
                    float cy = (float) (player.getY() + player.getBbHeight() - camPos.y);
                    float cz = (float) (player.getZ() - camPos.z);

                    // Without dragon data, growth stays 30, giving a factor of 1. Growth is
                    // floored at 1, so the quad never collapses to zero. For example, growth 60
                    // gives factor 2: a half size of 1.6 before glow, raised 0.6 above the head.
                    float growth = 30f;
                    DragonStateHandler handler = DragonStateProvider.getData(player);
                    if (handler != null) {
                        growth = Math.max(1f, (float) handler.getGrowth());
                    }
                    float growthFactor = growth / 30f;

                    // At factor 1, the half size starts at 0.8 × 1.3 = 1.04 and settles at 0.8
                    // once the glow ends.
                    float halfSize = 0.8f * growthFactor * (1.0f + glowSize);

                    cy += HEIGHT_OFFSET * growthFactor;

                    float rx = right.x() * halfSize, ry = right.y() * halfSize, rz = right.z() * halfSize;
                    float ux = camUp.x() * halfSize, uy = camUp.y() * halfSize, uz = camUp.z() * halfSize;

                    // Each 0 to 1 channel is scaled to 0 to 255 and truncated, so an alpha of 0.5
                    // becomes 127.
                    int color = argb((int) (alpha * 255), (int) (r * 255), (int) (g * 255), (int) (b * 255));

                    // The corners go bottom-left, top-left, top-right, bottom-right, with v = 0 at
                    // the top. Culling is off, so winding does not hide the quad.
                    vc.addVertex(mat, cx - rx - ux, cy - ry - uy, cz - rz - uz).setUv(0, 1).setColor(color);
                    vc.addVertex(mat, cx - rx + ux, cy - ry + uy, cz - rz + uz).setUv(0, 0).setColor(color);
                    vc.addVertex(mat, cx + rx + ux, cy + ry + uy, cz + rz + uz).setUv(1, 0).setColor(color);
                    vc.addVertex(mat, cx + rx - ux, cy + ry - uy, cz + rz - uz).setUv(1, 1).setColor(color);
                }
            });
        }
    }

    /**
     * Masks each channel to 8 bits and packs them as alpha, red, green, blue from the high byte
     * down.
     */
    private static int argb(int a, int r, int g, int b) {
        return (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

    /**
     * Immutable record of one flash. The constellation is stored unclamped, and the start time is
     * in epoch milliseconds.
     */
    private static class FlashEntry {
        final int playerId;
        final int constellation;
        final long startTimeMs;

        FlashEntry(int playerId, int constellation, long startTimeMs) {
            this.playerId = playerId;
            this.constellation = constellation;
            this.startTimeMs = startTimeMs;
        }
    }
}
