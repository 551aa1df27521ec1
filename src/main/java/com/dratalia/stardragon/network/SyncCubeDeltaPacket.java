/*
 * A network payload that reports one cube position being added or removed in a given dimension,
 * together with the server's current total. STREAM_CODEC routes encoding through write and
 * decoding through read. On the client, handleClient hands the decoded values to
 * StarCubesBlockTracker.applyDelta.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.StarCubesBlockTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncCubeDeltaPacket(ResourceKey<Level> dimension, BlockPos pos, boolean removed, int serverTotal)
        implements CustomPacketPayload {

    public static final Type<SyncCubeDeltaPacket> TYPE =
            new Type<>(StarDragonMod.res("sync_cube_delta"));

    public static final StreamCodec<FriendlyByteBuf, SyncCubeDeltaPacket> STREAM_CODEC =
            StreamCodec.of(
                    (FriendlyByteBuf buf, SyncCubeDeltaPacket pkt) -> write(buf, pkt),
                    (FriendlyByteBuf buf) -> read(buf));

    /**
     * The buffer carries no field tags, so read must consume the dimension identifier, position,
     * removed flag and VarInt total in exactly this order.
     */
    private static void write(FriendlyByteBuf buf, SyncCubeDeltaPacket pkt) {
        buf.writeIdentifier(pkt.dimension().identifier());
        buf.writeBlockPos(pkt.pos);
        buf.writeBoolean(pkt.removed);
        buf.writeVarInt(pkt.serverTotal);
    }

    /**
     * Java evaluates constructor arguments left to right, so the reads follow the order write
     * used. The bare identifier is turned back into a key under the dimension registry.
     */
    private static SyncCubeDeltaPacket read(FriendlyByteBuf buf) {
        return new SyncCubeDeltaPacket(
                ResourceKey.create(Registries.DIMENSION, buf.readIdentifier()),
                buf.readBlockPos(),
                buf.readBoolean(),
                buf.readVarInt());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork runs applyDelta later on the client's main thread instead of on the thread that
     * received the payload.
     */
    public static void handleClient(SyncCubeDeltaPacket packet, IPayloadContext context) {
        context.enqueueWork(() ->
                StarCubesBlockTracker.applyDelta(packet.dimension(), packet.pos, packet.removed, packet.serverTotal));
    }
}
