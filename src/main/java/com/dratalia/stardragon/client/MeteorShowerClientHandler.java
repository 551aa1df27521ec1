/*
 * Keeps one client-side meteor shower renderer per caster, created from sync packets and kept
 * alive by heartbeats. onPacket creates or refreshes entries, while onProgress only refreshes
 * existing ones. onClientTick advances every renderer and drops any whose last heartbeat is more
 * than 70 game ticks old; onSubmitGeometry submits quads and strips for the renderers that remain.
 * All state lives in the static SHOWERS map, whose insertion order sets the order in which showers
 * are submitted.
 */
package com.dratalia.stardragon.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dratalia.stardragon.client.renderer.MeteorShowerRenderer;
import com.dratalia.stardragon.network.SyncMeteorShowerPacket;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

@EventBusSubscriber(modid = "star_dragon", value = Dist.CLIENT)
public class MeteorShowerClientHandler {

    private static class ShowerEntry {
        final MeteorShowerRenderer renderer;
        long lastHeartbeat;

        ShowerEntry(MeteorShowerRenderer renderer, long time) {
            this.renderer = renderer;
            this.lastHeartbeat = time;
        }
    }

    private static final Map<UUID, ShowerEntry> SHOWERS = new LinkedHashMap<>();
    /**
     * Measured in game ticks, compared against level game time.
     */
    private static final long HEARTBEAT_TIMEOUT = 70;

    public static void onPacket(SyncMeteorShowerPacket pkt) {
        var mc = Minecraft.getInstance();
        // Without a level, the heartbeat is stamped 0, and the tick prune later compares that
        // against the level's game time.
        long now = mc.level != null ? mc.level.getGameTime() : 0;

        ShowerEntry entry = SHOWERS.get(pkt.casterId());

        // An elapsed time of zero starts a fresh shower; otherwise it is a heartbeat for an existing one
        if (entry == null || pkt.elapsedTicks() == 0) {
            // Replacing the entry discards any renderer the caster already had, even if it was
            // still running.
            SHOWERS.put(pkt.casterId(), new ShowerEntry(new MeteorShowerRenderer(pkt), now));
        } else {
            entry.lastHeartbeat = now;
            entry.renderer.syncElapsed(pkt.elapsedTicks());
        }
    }

    public static void onProgress(UUID casterId, int elapsedTicks) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;

        ShowerEntry entry = SHOWERS.get(casterId);
        // Progress for an unknown caster is ignored; only onPacket can create an entry.
        if (entry == null) return;

        entry.lastHeartbeat = mc.level.getGameTime();
        entry.renderer.syncElapsed(elapsedTicks);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        if (mc.isPaused() || mc.level == null) return;

        long now = mc.level.getGameTime();
        // Each renderer ticks inside the predicate, so it advances once per unpaused tick before
        // its expiry check. A game time earlier than the heartbeat, for example after a level
        // change, also drops the entry.
        SHOWERS.values().removeIf(entry -> {
            entry.renderer.tick();
            return now < entry.lastHeartbeat || now - entry.lastHeartbeat > HEARTBEAT_TIMEOUT;
        });
    }

    @SubscribeEvent
    public static void onSubmitGeometry(SubmitCustomGeometryEvent event) {
        if (SHOWERS.isEmpty()) return;

        // While paused the partial tick is 0, so the interpolation stays frozen.
        float partialTick = Minecraft.getInstance().isPaused()
            ? 0.0F
            : Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);

        SubmitNodeCollector collector = event.getSubmitNodeCollector();
        PoseStack poseStack = event.getPoseStack();

        for (ShowerEntry entry : SHOWERS.values()) {
            entry.renderer.submitQuads(collector, poseStack, partialTick);
            entry.renderer.submitStrips(collector, poseStack, partialTick);
        }
    }

    public static boolean isActive() {
        return !SHOWERS.isEmpty();
    }
}
