/*
 * Keeps a client-side set of animated magic circles keyed by UUID and draws each one as a flat,
 * spinning, textured square. showMagicCircle creates or moves an entry, and with dualLayer also a
 * larger, reversed companion under a derived key. hideMagicCircle, or more than TIMEOUT game ticks
 * without a show call, marks entries as fading. The client tick ages every entry and drops faded
 * ones, and the render pass turns age and fade progress into alpha and size. All state is static
 * and shared by these handlers, and a client level unload wipes it.
 */
package com.dratalia.stardragon.handler;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dratalia.stardragon.StarDragonMod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class StarLaserMagicHandler {
    private static final Identifier TEX = StarDragonMod.res("textures/particle/star_laser_magic.png");
    /**
     * Shared key for calls that pass no UUID, so all such calls show, move and hide a single
     * entry.
     */
    private static final UUID UNBOUND = UUID.fromString("00000000-0000-0000-0000-000000000000");

    private static class LaserState {
        Vec3 pos;
        float scale;
        boolean reverse;
        boolean fade;
        int fadeAge;
        int age;
        /**
         * Durations in ticks: FI is the fade-in length used while age is below it, and FO is the
         * fade-out length after which the tick handler removes the entry.
         */
        static final int FI = 10, FO = 20;

        LaserState(Vec3 p, float s, boolean r) {
            pos = p;
            scale = s;
            reverse = r;
        }
    }

    private static final Map<UUID, LaserState> states = new HashMap<>();
    /**
     * Game time of the latest showMagicCircle call; onClientTick compares it with TIMEOUT (in game
     * ticks) to fade everything once calls stop arriving.
     */
    private static long lastPacketTime = 0;
    private static final long TIMEOUT = 60;

    public static void showMagicCircle(Vec3 pos, float scale, @Nullable UUID uid, boolean dualLayer) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        UUID key = uid != null ? uid : UNBOUND;
        // The timestamp is refreshed on every call, even when only an existing entry is moved.
        lastPacketTime = mc.level.getGameTime();

        // An existing entry is updated in place, so its age, fade flag and fadeAge carry over;
        // only position and scale change.
        if (!states.containsKey(key)) states.put(key, new LaserState(pos, scale, false));
        else { LaserState s = states.get(key); s.pos = pos; s.scale = scale; }

        if (dualLayer) {
            // The companion key is a name-based UUID built from the main key's text plus "_c", so
            // hideMagicCircle can rebuild the same key without storing it; the companion is 1.15
            // times larger and marked reverse.
            UUID ck = UUID.nameUUIDFromBytes((key + "_c").getBytes());
            if (!states.containsKey(ck)) states.put(ck, new LaserState(pos, scale * 1.15f, true));
            else { LaserState s = states.get(ck); s.pos = pos; s.scale = scale * 1.15f; }
        }
    }

    public static void hideMagicCircle(@Nullable UUID uid) {
        UUID key = uid != null ? uid : UNBOUND;
        UUID ck = UUID.nameUUIDFromBytes((key + "_c").getBytes());
        // Both keys are faded even if no companion was ever created, because fadeOut does nothing
        // for a missing key.
        fadeOut(key); fadeOut(ck);
    }

    private static void fadeOut(UUID k) {
        LaserState s = states.get(k);
        // An entry that is already fading keeps its fadeAge, so repeated hide calls do not restart
        // the fade-out.
        if (s != null && !s.fade) { s.fade = true; s.fadeAge = 0; }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // 超时未收到数据包时淡出全部光环
        if (mc.level.getGameTime() - lastPacketTime > TIMEOUT) fadeAll();

        // Every entry ages each tick; a fading one is removed once fadeAge reaches FO (20), the
        // same point where alpha and scale reach 0.
        states.entrySet().removeIf(en -> {
            LaserState s = en.getValue();
            s.age++;
            if (s.fade) { s.fadeAge++; return s.fadeAge >= LaserState.FO; }
            return false;
        });
    }

    /**
     * Same rule as fadeOut, applied to every entry.
     */
    private static void fadeAll() { for (LaserState s : states.values()) if (!s.fade) { s.fade = true; s.fadeAge = 0; } }

    // 客户端世界卸载时清除残留状态，防止旧光环在新世界持续显示
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only client levels reset the state; unloads of other level types leave it unchanged.
        if (!(event.getLevel() instanceof ClientLevel)) return;
        states.clear();
        lastPacketTime = 0;
    }

    // 在半透明粒子之后渲染魔法阵光环
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent.AfterTranslucentParticles event) {
        if (states.isEmpty()) return;  // 无活跃光环时直接返回
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // Partial tick between game ticks, added to age and fadeAge so fades change smoothly
        // between ticks.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;
        // Rotation angle from wall-clock milliseconds, one full turn every 10000 ms; for example
        // 2500 ms into the cycle gives 90 degrees.
        float ba = (System.nanoTime() / 1_000_000L) % 10000 / 10000.0f * 360.0f;

        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource bs = mc.renderBuffers().bufferSource();
        // All circles share one buffer, which is flushed once after the loop and only if at least
        // one circle was drawn.
        VertexConsumer vc = bs.getBuffer(RenderTypes.text(TEX));
        boolean has = false;

        // Iterates a copy of the map's entries; circles that are nearly invisible or nearly
        // zero-sized are skipped.
        for (LaserState s : new HashMap<>(states).values()) {
            float a = alpha(s, pt); if (a <= 0.01f) continue;
            float sz = scale(s, pt); if (sz <= 0.01f) continue;
            // The reverse companion is drawn at half opacity and spins the opposite way.
            if (s.reverse) a *= 0.5f;
            float ang = s.reverse ? -ba : ba;

            ps.pushPose();
            // Positions are made relative to the camera, and the quad sits 0.02 above the stored
            // y.
            ps.translate(s.pos.x - cam.x, s.pos.y - cam.y + 0.02, s.pos.z - cam.z);
            ps.mulPose(Axis.YP.rotationDegrees(ang));

            PoseStack.Pose pose = ps.last();
            int c = ARGB.color((int) (a * 255), 255, 255, 255);
            final int FB = 15728880;

            // A horizontal square with half-width sz; the second set of four vertices repeats the
            // corners in reverse order, so the square has a face for each winding direction.
            vc.addVertex(pose, -sz, 0, -sz).setColor(c).setUv(0, 1).setLight(FB);
            vc.addVertex(pose, sz, 0, -sz).setColor(c).setUv(1, 1).setLight(FB);
            vc.addVertex(pose, sz, 0, sz).setColor(c).setUv(1, 0).setLight(FB);
            vc.addVertex(pose, -sz, 0, sz).setColor(c).setUv(0, 0).setLight(FB);

            vc.addVertex(pose, -sz, 0, -sz).setColor(c).setUv(0, 1).setLight(FB);
            vc.addVertex(pose, -sz, 0, sz).setColor(c).setUv(0, 0).setLight(FB);
            vc.addVertex(pose, sz, 0, sz).setColor(c).setUv(1, 0).setLight(FB);
            vc.addVertex(pose, sz, 0, -sz).setColor(c).setUv(1, 1).setLight(FB);

            ps.popPose();
            has = true;
        }
        if (has) bs.endBatch(RenderTypes.text(TEX));
    }

    private static float alpha(LaserState s, float pt) {
        // When fading, alpha falls linearly over FO ticks: fadeAge 10 and pt 0.5 give 1 - 10.5/20
        // = 0.475. Otherwise it rises over FI ticks: age 5 gives 0.5 before pt is added.
        if (s.fade) return Math.max(0, 1 - Math.min(1, (s.fadeAge + pt) / LaserState.FO));
        if (s.age < LaserState.FI) return Math.min(1, (s.age + pt) / LaserState.FI);
        return 1;
    }

    private static float scale(LaserState s, float pt) {
        float sc;
        // The size factor shrinks from 1 to 0 during the fade, and during fade-in grows from 0.3
        // to 1: age 5 with pt 0 gives 0.3 + 0.7 * 0.5 = 0.65, times the stored scale.
        if (s.fade) sc = 1 - Math.min(1, (s.fadeAge + pt) / LaserState.FO);
        else if (s.age < LaserState.FI) sc = 0.3f + 0.7f * Math.min(1, (s.age + pt) / LaserState.FI);
        else sc = 1;
        return s.scale * sc;
    }
}
