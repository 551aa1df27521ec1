/*
 * A network payload carrying one page of a full listing of cube positions for a dimension, for
 * client-side rendering. STREAM_CODEC encodes the dimension identifier, page index, page count,
 * position count and then each BlockPos. On the client, handleClient passes every page with its
 * index and total to StarCubesBlockTracker.handleFullSyncPage, so the tracker can combine the
 * pages of one sync.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.StarCubesBlockTracker;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 全量同步：可拆成多页发送，每页至多 {@link #MAX_CUBES_PER_PACKET} 个坐标。 */
public record SyncCubesForRenderPacket(
        ResourceKey<Level> dimension,
        List<BlockPos> positions,
        int pageIndex,
        int totalPages)
        implements CustomPacketPayload {

    public static final Type<SyncCubesForRenderPacket> TYPE =
            new Type<>(StarDragonMod.res("sync_cubes_render"));

    public static final StreamCodec<FriendlyByteBuf, SyncCubesForRenderPacket> STREAM_CODEC =
            StreamCodec.of(
                    (FriendlyByteBuf buf, SyncCubesForRenderPacket pkt) -> write(buf, pkt),
                    (FriendlyByteBuf buf) -> read(buf));

    /**
     * Within this payload, read only uses this value to cap the initial list capacity.
     */
    public static final int MAX_CUBES_PER_PACKET = 2000;

    private static void write(FriendlyByteBuf buf, SyncCubesForRenderPacket pkt) {
        buf.writeIdentifier(pkt.dimension().identifier());
        buf.writeVarInt(pkt.pageIndex());
        buf.writeVarInt(pkt.totalPages());
        // The count comes before the positions so that read knows how many BlockPos values to
        // consume after the header.
        buf.writeVarInt(pkt.positions().size());
        for (BlockPos pos : pkt.positions()) {
            buf.writeBlockPos(pos);
        }
    }

    private static SyncCubesForRenderPacket read(FriendlyByteBuf buf) {
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, buf.readIdentifier());
        int pageIndex = buf.readVarInt();
        int totalPages = buf.readVarInt();
        // A negative count is clamped to 0, so the loop below reads nothing. For example, -5
        // becomes 0 and the page has an empty list.
        int count = Math.max(0, buf.readVarInt());
        // This caps only the preallocated capacity. A count of 5000 starts the list at 2000 slots,
        // and the list grows as all 5000 positions are added.
        List<BlockPos> positions = new ArrayList<>(Math.min(count, MAX_CUBES_PER_PACKET));
        for (int i = 0; i < count; i++) {
            positions.add(buf.readBlockPos());
        }
        return new SyncCubesForRenderPacket(dimension, positions, pageIndex, totalPages);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork defers the tracker call to the client's main thread, and it passes the page
     * index and page total along unchanged.
     */
    public static void handleClient(SyncCubesForRenderPacket packet, IPayloadContext context) {
        context.enqueueWork(
                () -> StarCubesBlockTracker.handleFullSyncPage(
                        packet.dimension(),
                        packet.positions(),
                        packet.pageIndex(),
                        packet.totalPages()));
    }
}
