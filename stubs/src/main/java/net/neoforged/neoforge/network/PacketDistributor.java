// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

// Server -> client sending. Players in the same level as an entity count as tracking it.
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Only the in-process client connected through NetworkRegistry receives anything here,
        // while NeoForge sends over each player's own connection.
        NetworkRegistry.sendToClient(player, payload);
        for (CustomPacketPayload p : payloads) NetworkRegistry.sendToClient(player, p);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) sendToPlayer(player, payload, payloads);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
                                         double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            if (player != excluded && player.distanceToSqr(x, y, z) < radius * radius) sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // NeoForge instead sends only to players whose chunk tracking includes the entity, not to
        // every player in the level.
        if (!(entity.level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : level.players()) {
            if (player != entity) sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        sendToPlayersTrackingEntity(entity, payload, payloads);
        if (entity instanceof ServerPlayer self) sendToPlayer(self, payload, payloads);
    }
}
