/*
 * Draws a ground-level targeting decal around the point the local player is aiming at while they
 * cast a dragon ability that contains a meteor-shower block effect. Each frame after translucent
 * particles, onSubmitGeometry checks the cast, updates the player's fade state, picks the target
 * point and passes a camera-relative position to renderStrips and then renderQuads, each flushed
 * through its own render type. Both pipelines must be registered in registerPipelines before those
 * render types draw. The state kept in STATES remembers the last target, so the decal can fade out
 * in place after the cast ends.
 */
package com.dratalia.stardragon.client;

import by.dragonsurvivalteam.dragonsurvival.common.codecs.ability.ActionContainer;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.DragonAbilityInstance;
import by.dragonsurvivalteam.dragonsurvival.registry.dragon.ability.block_effects.AbilityBlockEffect;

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
import com.dratalia.stardragon.effect.MeteorShowerEffect;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

// Render Type 路径: RenderSetup.builder + LayeringTransform.VIEW_OFFSET_Z_LAYERING + OutputTarget.MAIN_TARGET
@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class MeteorTargetRenderer {
    /**
     * Per-player animation state: wasActive is the previous frame's casting flag, used to detect
     * when a cast starts and ends; activeStartMs drives the fade-in, fadeStartMs and fading drive
     * the fade-out, and lastTarget is the point reused while fading.
     */
    private static class TargetState { Vec3 lastTarget; long fadeStartMs; long activeStartMs; boolean wasActive; boolean fading; }
    /**
     * Keyed by player UUID; retainOnly trims it to the local player every frame, so after that
     * call it holds at most one entry.
     */
    private static final Map<UUID, TargetState> STATES = new ConcurrentHashMap<>();
    /**
     * Fade-out length; the decal's alpha factor falls linearly from 1 to 0 over this many
     * milliseconds.
     */
    private static final int FADE_MS = 1500;
    /**
     * Fade-in length at the start of a cast, in milliseconds.
     */
    private static final int FADE_IN_MS = 500;

    /**
     * Additive blending weighted by source alpha: colors add to what is already drawn, so
     * overlapping layers brighten, and vertices with alpha 0 add nothing.
     */
    private static final BlendFunction ADDITIVE_ALPHA =
            new BlendFunction(SourceFactor.SRC_ALPHA, DestFactor.ONE);

    /**
     * Pipeline for the rotating tick marks; culling is off, so the flat quads show whichever way
     * they are wound or viewed.
     */
    private static final RenderPipeline TARGET_QUAD_PIPELINE = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(StarDragonMod.res("pipeline/target_quads"))
            .withColorTargetState(new ColorTargetState(ADDITIVE_ALPHA))
            .withCull(false)
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .build();

    /**
     * Binds the tick-mark pipeline with a view-offset layering transform and the main render
     * target.
     */
    private static final RenderType TARGET_QUADS_TYPE = RenderType.create(
            "star_target_quads",
            RenderSetup.builder(TARGET_QUAD_PIPELINE)
                    .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                    .setOutputTarget(OutputTarget.MAIN_TARGET)
                    .createRenderSetup());

    // 地面图案(扇形与圆环)管线, QUADS 模式
    private static final RenderPipeline TARGET_STRIP_PIPELINE = RenderPipeline.builder(RenderPipelines.DEBUG_FILLED_SNIPPET)
            .withLocation(StarDragonMod.res("pipeline/target_strip"))
            .withColorTargetState(new ColorTargetState(ADDITIVE_ALPHA))
            .withCull(false)
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS)
            .build();

    /**
     * Same setup as TARGET_QUADS_TYPE but for the ground pattern; a separate type lets the two
     * batches be ended one after the other.
     */
    private static final RenderType TARGET_STRIP_TYPE = RenderType.create(
            "star_target_strip",
            RenderSetup.builder(TARGET_STRIP_PIPELINE)
                    .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                    .setOutputTarget(OutputTarget.MAIN_TARGET)
                    .createRenderSetup());

    @SubscribeEvent
    public static void registerPipelines(RegisterRenderPipelinesEvent event) {
        // Pipelines must be registered here before TARGET_QUADS_TYPE or TARGET_STRIP_TYPE can
        // draw.
        event.registerPipeline(TARGET_QUAD_PIPELINE);
        event.registerPipeline(TARGET_STRIP_PIPELINE);
        IrisPipelineCompat.assignBasic(TARGET_QUAD_PIPELINE);
        IrisPipelineCompat.assignBasic(TARGET_STRIP_PIPELINE);
    }

    private static TargetState state(Player p) {
        // First use creates an empty state: null lastTarget, zero timestamps and both flags false.
        return STATES.computeIfAbsent(p.getUUID(), k -> new TargetState());
    }

    /** 仅保留本地玩家的状态，其余玩家的状态全部丢弃 */
    private static void retainOnly(UUID keep) {
        // Fast path that skips the scan when the map already holds only the kept id; on an empty
        // map containsKey is false, so removeIf runs over nothing.
        if (STATES.size() <= 1 && STATES.containsKey(keep)) return;
        STATES.keySet().removeIf(id -> !id.equals(keep));
    }

    @SubscribeEvent
    public static void onSubmitGeometry(RenderLevelStageEvent.AfterTranslucentParticles event) {
        var mc = Minecraft.getInstance();
        var player = mc.player;
        // Nothing to draw without a local player and a level.
        if (player == null || mc.level == null) return;

        // Trimming runs before state(), so entries for any other UUID are dropped every frame.
        retainOnly(player.getUUID());

        var magic = MagicData.getData(player);
        boolean isCastingMeteor = false;
        float chargeProgress = 0f;

        // The cast counts as a meteor cast only when some action's target is the left side of its
        // Either and one of that side's block effects is a MeteorShowerEffect.
        if (magic.isCasting()) {
            DragonAbilityInstance casting = magic.getCurrentlyCasting();
            if (casting != null) {
                for (ActionContainer action : casting.value().actions()) {
                    if (action.effect().target().left().isPresent()) {
                        for (AbilityBlockEffect effect : action.effect().target().left().get().effects()) {
                            if (effect instanceof MeteorShowerEffect) { isCastingMeteor = true; break; }
                        }
                    }
                    // Stops scanning the remaining actions once a match is found.
                    if (isCastingMeteor) break;
                }
                if (isCastingMeteor) {
                    // Treats the client timer as ticks left in the cast; Math.max(1, totalCast)
                    // avoids dividing by zero. Example: total 40, timer 10, partial 0.5 gives
                    // remaining 9.5/40 = 0.2375 and chargeProgress 0.7625.
                    int totalCast = casting.value().activation().getCastTime(casting.level());
                    int clientTimer = magic.getClientCastTimer();
                    float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
                    // 剩余施法时间占比 → 充能进度 (0 到 1)
                    float remaining = (clientTimer - partial) / Math.max(1, totalCast);
                    chargeProgress = Math.clamp(1.0f - remaining, 0f, 1f);
                }
            }
        }

        var ts = state(player);
        // A cast that starts this frame records the fade-in start.
        if (!ts.wasActive && isCastingMeteor) {
            ts.activeStartMs = System.currentTimeMillis();
        }
        // A cast that ended this frame starts the fade-out from now.
        if (ts.wasActive && !isCastingMeteor) {
            ts.fadeStartMs = System.currentTimeMillis();
            ts.fading = true;
        }
        // Casting again during a fade cancels it.
        if (isCastingMeteor) ts.fading = false;
        ts.wasActive = isCastingMeteor;

        // A fade older than FADE_MS ends here, so the next line returns and nothing is drawn.
        if (ts.fading && System.currentTimeMillis() - ts.fadeStartMs >= FADE_MS) ts.fading = false;
        if (!isCastingMeteor && !ts.fading) return;

        float fa;
        if (isCastingMeteor) {
            // Guards the default activeStartMs of 0, which would otherwise measure elapsed time
            // from the epoch; in that case alpha is simply full.
            if (ts.activeStartMs > 0) {
                long elapsed = System.currentTimeMillis() - ts.activeStartMs;
                // Example: 250 ms into the cast gives fa = 250/500 = 0.5.
                fa = elapsed >= FADE_IN_MS ? 1f : (elapsed / (float) FADE_IN_MS);
            } else {
                fa = 1f;
            }
        } else {
            // Example: 600 ms into the fade gives fa = 1 - 600/1500 = 0.6; it cannot drop below 0
            // because fades of 1500 ms or more were ended above.
            fa = 1f - (System.currentTimeMillis() - ts.fadeStartMs) / (float) FADE_MS;
        }

        Vec3 target;
        // While fading, the decal stays frozen at the last aimed point.
        if (ts.fading) {
            target = ts.lastTarget;
        } else {
            if (isCastingMeteor) {
                // Ray of up to 64 blocks that ignores fluids; on a miss the target is the point 64
                // blocks along the look direction, so the decal can hang in the air.
                HitResult hit = player.pick(64.0, 1.0f, false);
                target = (hit.getType() == HitResult.Type.MISS)
                        ? player.getEyePosition().add(player.getLookAngle().scale(64.0))
                        : hit.getLocation();
                ts.lastTarget = target;
            } else {
                target = ts.lastTarget;
            }
        }
        // Guards a fade that starts with no stored target.
        if (target == null) return;

        var camPos = event.getLevelRenderState().cameraRenderState.pos;
        // Vertices are given relative to the camera position, as the pose stack expects.
        var rel = target.subtract(camPos);
        // Whole game ticks, with no partial tick, drive the rotations and the pulse, so those
        // animations advance once per tick.
        long t = mc.level.getGameTime();

        var poseStack = event.getPoseStack();
        var pose = poseStack.last();
        MultiBufferSource.BufferSource bs = mc.renderBuffers().bufferSource();

        // The ground pattern is flushed before the tick-mark batch begins, so the tick marks draw
        // over it.
        VertexConsumer stripVc = bs.getBuffer(TARGET_STRIP_TYPE);
        renderStrips(stripVc, pose, rel, t, fa, chargeProgress);
        bs.endBatch(TARGET_STRIP_TYPE);

        VertexConsumer quadVc = bs.getBuffer(TARGET_QUADS_TYPE);
        renderQuads(quadVc, pose, rel, t, fa);
        bs.endBatch(TARGET_QUADS_TYPE);
    }

    // ── 地面图案: QUADS ──
    private static void renderStrips(VertexConsumer vc, PoseStack.Pose pose,
                                     Vec3 rel, long t, float fa, float chargeProgress) {
        var mat = pose.pose();
        // Decal radius in blocks; the plane is lifted 0.06 above the target's y.
        final float R = 50f;
        final float y = (float) rel.y + 0.06f;

        var meteorQuality = StarDragonClientConfig.METEOR_QUALITY.get();
        // Segments per circle by quality: 48, 24 or 12.
        int segs = meteorQuality == StarDragonClientConfig.EffectQuality.HIGH ? 48
                : meteorQuality == StarDragonClientConfig.EffectQuality.MEDIUM ? 24 : 12;

        // 1. 内部暖色填充 (扇形, 每段为一个退化四边形)
        float dAlpha = (0.06f + chargeProgress * 0.06f) * fa;
        // Fill alpha grows with charge. At fa 1 and charge 0.5: (0.06 + 0.03) * 255 = 22.95, which
        // truncates to 22.
        int dc = argb((int)(dAlpha * 255f), 255, 180, 40);
        // Rim color is fully transparent, so under additive blending the fill fades to nothing
        // toward the edge.
        int de = argb(0, 0, 0, 0);
        for (int i = 0; i < segs; i++) {
            double a1 = i * Math.TAU / segs;
            double a2 = (i + 1) * Math.TAU / segs;
            float cx1 = (float) Math.cos(a1);
            float cz1 = (float) Math.sin(a1);
            float cx2 = (float) Math.cos(a2);
            float cz2 = (float) Math.sin(a2);
            // The first and fourth vertices are the same center point, so each quad collapses to a
            // wedge-shaped triangle, which lets a fan be drawn in QUADS mode.
            vc.addVertex(mat, (float) rel.x, y, (float) rel.z).setColor(dc);
            vc.addVertex(mat, (float)(rel.x + cx1 * R), y, (float)(rel.z + cz1 * R)).setColor(de);
            vc.addVertex(mat, (float)(rel.x + cx2 * R), y, (float)(rel.z + cz2 * R)).setColor(de);
            vc.addVertex(mat, (float) rel.x, y, (float) rel.z).setColor(dc);
        }

        // 2. 外圈橙色环
        float rIn = R * 0.92f, rOut = R * 1.08f;
        // Band from 0.92R to 1.08R, 46 to 54 blocks, at alpha 100 scaled by fa.
        int orc = argb((int)(100f * fa), 255, 200, 60);
        for (int i = 0; i < segs; i++) {
            double a1 = i * Math.TAU / segs;
            double a2 = (i + 1) * Math.TAU / segs;
            float c1 = (float) Math.cos(a1);
            float s1 = (float) Math.sin(a1);
            float c2 = (float) Math.cos(a2);
            float s2 = (float) Math.sin(a2);
            // Inner edge forward, then outer edge backward, so the four corners go around the
            // segment in order.
            vc.addVertex(mat, (float)(rel.x + c1 * rIn), y, (float)(rel.z + s1 * rIn)).setColor(orc);
            vc.addVertex(mat, (float)(rel.x + c2 * rIn), y, (float)(rel.z + s2 * rIn)).setColor(orc);
            vc.addVertex(mat, (float)(rel.x + c2 * rOut), y, (float)(rel.z + s2 * rOut)).setColor(orc);
            vc.addVertex(mat, (float)(rel.x + c1 * rOut), y, (float)(rel.z + s1 * rOut)).setColor(orc);
        }

        // 3. 内圈亮金环
        float irIn = R * 0.55f, irOut = R * 0.62f;
        // Inner band from 27.5 to 31 blocks, at alpha 80 scaled by fa.
        int irc = argb((int)(80f * fa), 255, 240, 160);
        for (int i = 0; i < segs; i++) {
            double a1 = i * Math.TAU / segs;
            double a2 = (i + 1) * Math.TAU / segs;
            float c1 = (float) Math.cos(a1);
            float s1 = (float) Math.sin(a1);
            float c2 = (float) Math.cos(a2);
            float s2 = (float) Math.sin(a2);
            vc.addVertex(mat, (float)(rel.x + c1 * irIn), y, (float)(rel.z + s1 * irIn)).setColor(irc);
            vc.addVertex(mat, (float)(rel.x + c2 * irIn), y, (float)(rel.z + s2 * irIn)).setColor(irc);
            vc.addVertex(mat, (float)(rel.x + c2 * irOut), y, (float)(rel.z + s2 * irOut)).setColor(irc);
            vc.addVertex(mat, (float)(rel.x + c1 * irOut), y, (float)(rel.z + s1 * irOut)).setColor(irc);
        }

        // 4. 旋转星芒 (中心白 + 外缘暖黄)
        float ccwA = -t * 0.025f;
        // The angle changes by -0.025 rad per tick, opposite in sign to the tick marks' 0.04; the
        // star radius is 25 blocks.
        float sR = R * 0.5f;
        int sc = argb((int)(180f * fa), 255, 255, 250);
        int so = argb((int)(120f * fa), 255, 240, 180);
        for (int i = 0; i < 8; i++) {
            double a1 = ccwA + i * Math.PI * 2 / 8;
            double a2 = ccwA + (i + 1) * Math.PI * 2 / 8;
            // Points alternate between full and 0.35 radius, so the 8 wedges form a four-pointed
            // star, with tips at even i.
            double r1 = (i % 2 == 0) ? sR : sR * 0.35;
            double r2 = ((i + 1) % 2 == 0) ? sR : sR * 0.35;
            float cx1 = (float)(Math.cos(a1) * r1);
            float cz1 = (float)(Math.sin(a1) * r1);
            float cx2 = (float)(Math.cos(a2) * r2);
            float cz2 = (float)(Math.sin(a2) * r2);
            vc.addVertex(mat, (float) rel.x, y, (float) rel.z).setColor(sc);
            vc.addVertex(mat, (float)(rel.x + cx1), y, (float)(rel.z + cz1)).setColor(so);
            vc.addVertex(mat, (float)(rel.x + cx2), y, (float)(rel.z + cz2)).setColor(so);
            vc.addVertex(mat, (float) rel.x, y, (float) rel.z).setColor(sc);
        }

        // 5. 中心脉冲点
        float pulse = 5f + 3f * (float) Math.sin(t * 0.6);
        // Radius 5 + 3·sin(0.6t) swings between 2 and 8 blocks, with a period of about 10.5 ticks.
        int pc = argb((int)(230f * fa), 255, 255, 255);
        int po = argb((int)(100f * fa), 255, 240, 200);
        // Fixed at 12 segments whatever the quality setting.
        int n = 12;
        for (int i = 0; i < n; i++) {
            double a1 = i * Math.TAU / n;
            double a2 = (i + 1) * Math.TAU / n;
            float c1 = (float) Math.cos(a1);
            float s1 = (float) Math.sin(a1);
            float c2 = (float) Math.cos(a2);
            float s2 = (float) Math.sin(a2);
            vc.addVertex(mat, (float) rel.x, y, (float) rel.z).setColor(pc);
            vc.addVertex(mat, (float)(rel.x + c1 * pulse), y, (float)(rel.z + s1 * pulse)).setColor(po);
            vc.addVertex(mat, (float)(rel.x + c2 * pulse), y, (float)(rel.z + s2 * pulse)).setColor(po);
            vc.addVertex(mat, (float) rel.x, y, (float) rel.z).setColor(pc);
        }
    }

    // ── 外圈: QUADS ──
    private static void renderQuads(VertexConsumer vc, PoseStack.Pose pose,
                                    Vec3 rel, long t, float fa) {
        var mat = pose.pose();
        final float R = 50f;
        final float y = (float) rel.y + 0.06f;

        // 12道从内侧(R*0.8 / R*0.86)延伸到外圈(R*1.1)的旋转刻度
        float cwA = t * 0.04f;
        // Twelve marks 30 degrees apart, all rotating 0.04 rad per tick.
        for (int i = 0; i < 12; i++) {
            double a = cwA + i * Math.TAU / 12;
            float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
            // Every third mark (i = 0, 3, 6, 9) starts further in (40 rather than 43 blocks), is
            // wider and is brighter.
            boolean card = (i % 3 == 0);
            float ti = card ? R * 0.80f : R * 0.86f;
            float to = R * 1.10f;
            float ta = (card ? 0.80f : 0.50f) * fa;
            int tc = argb((int)(ta * 255f), 255, 220, 120);

            // tw is the half-width; corners are offset by ±tw along the unit vector perpendicular
            // to the mark's direction.
            float tw = card ? 0.30f : 0.15f;
            float pc = (float) Math.cos(a + Math.PI / 2);
            float ps = (float) Math.sin(a + Math.PI / 2);

            vc.addVertex(mat, (float) rel.x + cos * ti - pc * tw, y, (float) rel.z + sin * ti - ps * tw).setColor(tc);
            vc.addVertex(mat, (float) rel.x + cos * ti + pc * tw, y, (float) rel.z + sin * ti + ps * tw).setColor(tc);
            vc.addVertex(mat, (float) rel.x + cos * to + pc * tw, y, (float) rel.z + sin * to + ps * tw).setColor(tc);
            vc.addVertex(mat, (float) rel.x + cos * to - pc * tw, y, (float) rel.z + sin * to - ps * tw).setColor(tc);
        }
    }

    private static int argb(int a, int r, int g, int b) {
        // Packs the channels as ARGB; each is masked to 8 bits, so an out-of-range value wraps
        // instead of spilling into its neighbour.
        return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }
}
