/*
 * Sends one block being pulled into a black hole from the server to the client, so the client can
 * animate it. create swaps the BlockState for its numeric id for the wire. The codec writes the
 * fields in a fixed order, and handleClient turns the id back into a state before passing
 * everything to BlackHoleVisualRenderer.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.renderer.BlackHoleVisualRenderer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 黑洞吸收方块时，从服务端同步到客户端的数据包。
 * 用于在客户端渲染方块螺旋吸入黑洞的动画。
 */
public record SyncBlackHoleBlockSuctionPacket(BlockPos blockPos, int blockStateId,
                                              int bhId, int lifetime, float spin) implements CustomPacketPayload {

    public static final Type<SyncBlackHoleBlockSuctionPacket> TYPE =
            new Type<>(StarDragonMod.res("black_hole_block_suction"));

    /**
     * Fields are read back in exactly the order they were written. Changing one side without the
     * other shifts every field after the change.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncBlackHoleBlockSuctionPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBlockPos(pkt.blockPos);
                // The state travels as its global block-state id. It is only meaningful if both
                // sides number block states the same way.
                buf.writeVarInt(pkt.blockStateId);
                buf.writeVarInt(pkt.bhId);
                buf.writeVarInt(pkt.lifetime);
                buf.writeFloat(pkt.spin);
            },
            buf -> new SyncBlackHoleBlockSuctionPacket(
                    buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readFloat()
            )
    );

    public static SyncBlackHoleBlockSuctionPacket create(BlockPos pos, BlockState state,
                                                          int blackHoleEntityId, int lifetime, float spin) {
        return new SyncBlackHoleBlockSuctionPacket(pos, Block.getId(state), blackHoleEntityId, lifetime, spin);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(final SyncBlackHoleBlockSuctionPacket packet, final IPayloadContext ctx) {
        // enqueueWork runs the lookup and the renderer call on the main client thread, not the
        // network thread.
        ctx.enqueueWork(() -> {
            BlockState state = Block.stateById(packet.blockStateId);
            BlackHoleVisualRenderer.addSuckedBlock(
                    packet.blockPos, state, packet.bhId, packet.lifetime, packet.spin);
        });
    }
}
