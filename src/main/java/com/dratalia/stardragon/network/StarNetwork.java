/*
 * Routes mod packets through the single ModNetwork.CHANNEL and picks recipients with Forge
 * PacketDistributor targets: one player, every player, one dimension, players tracking an entity
 * with or without that entity, or the server. Only the radius send picks players itself. It loops
 * over the level's players and sends to each match on its own. clientPlayer reads the local
 * player, and only on the client distribution.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.client.ClientPlayerAccess;
import com.dratalia.stardragon.init.ModNetwork;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class StarNetwork {
    private StarNetwork() {
    }

    public static void sendToPlayer(ServerPlayer player, Object packet) {
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToAllPlayers(Object packet) {
        ModNetwork.CHANNEL.send(PacketDistributor.ALL.noArg(), packet);
    }

    public static void sendToAllInDimension(ResourceKey<Level> dimension, Object packet) {
        ModNetwork.CHANNEL.send(PacketDistributor.DIMENSION.with(() -> dimension), packet);
    }

    public static void sendToPlayersNear(ServerLevel level, @Nullable ServerPlayer excluded, double x, double y,
            double z, double radius, Object packet) {
        // Only players of this level are checked. The distance test compares against the squared
        // radius and is inclusive, so radius 16 gives r2 256 and a player whose value is exactly
        // 256 still receives the packet.
        double r2 = radius * radius;
        for (ServerPlayer player : level.m_6907_()) {
            // The excluded player is skipped by identity, so passing null sends to everyone in
            // range, including the source.
            if (excluded != null && player == excluded) {
                continue;
            }
            if (player.m_20275_(x, y, z) <= r2) {
                sendToPlayer(player, packet);
            }
        }
    }

    public static void sendToPlayersTrackingEntity(Entity entity, Object packet) {
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), packet);
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, Object packet) {
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), packet);
    }

    public static void sendToServer(Object packet) {
        ModNetwork.CHANNEL.sendToServer(packet);
    }

    public static Player clientPlayer() {
        // On any distribution other than the client, this returns null without touching
        // ClientPlayerAccess.
        if (FMLEnvironment.dist != Dist.CLIENT) {
            return null;
        }
        return ClientPlayerAccess.player();
    }
}
