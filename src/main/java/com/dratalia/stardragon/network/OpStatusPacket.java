/*
 * Carries one boolean in both directions so the client can learn whether the server treats its
 * player as an operator. The client sends a request, and the server looks up the sender in its
 * operator list. It replies with a response followed by a config sync packet. The client handler
 * stores the answer in two static flags, which callers read until reset clears them.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.StarDragonMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * OP 状态同步包。
 *
 * <p>C2S：客户端请求服务器 OP 状态，携带 false（请求字段无实际含义）。
 * <p>S2C：服务器返回 OP 状态。</p>
 */
public record OpStatusPacket(boolean isOp) implements CustomPacketPayload {

    public static final Type<OpStatusPacket> TYPE =
            new Type<>(StarDragonMod.res("op_status"));

    /**
     * The codec writes only the boolean, so a request and a false response encode identically.
     */
    public static final StreamCodec<FriendlyByteBuf, OpStatusPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, OpStatusPacket::isOp,
                    OpStatusPacket::new);


    /** C2S 请求包：isOp 字段为 false（内容无意义） */
    public static OpStatusPacket request() {
        return new OpStatusPacket(false);
    }

    /** S2C 响应包：携带服务器判断的 OP 状态 */
    public static OpStatusPacket response(boolean isOp) {
        return new OpStatusPacket(isOp);
    }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * 服务端处理 C2S 请求包。
     * 查询 OP 状态并将结果回传客户端，同时推送完整配置快照。
     */
    public static void handleServer(OpStatusPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // If the sending player is not a ServerPlayer, the request is dropped with no reply.
            if (!(player instanceof ServerPlayer sp)) return;
            boolean isOp = sp.level().getServer()
                    .getPlayerList().isOp(new NameAndId(sp.getGameProfile()));
            PacketDistributor.sendToPlayer(sp, response(isOp));
            // The config snapshot is sent right after the OP answer on the same connection.
            PacketDistributor.sendToPlayer(sp, ServerConfigSyncPacket.sync());
        });
    }

    // ── 客户端状态 ──────────────────────────────────────────────────────────────
    /** 客户端的 OP 状态，由 {@link #handleClient} 写入，外部通过 {@link #isClientOp()} / {@link #hasReceived()} 读取。 */
    private static volatile boolean clientIsOp = false;
    /**
     * Guards clientIsOp: until a response arrives, isClientOp reports false whatever clientIsOp
     * holds.
     */
    private static volatile boolean received = false;

    /** 客户端当前 OP 状态（需先确认已收到服务器包）。 */
    public static boolean isClientOp() { return received && clientIsOp; }

    /** 是否已收到过服务器 OP 状态下发。 */
    public static boolean hasReceived() { return received; }

    /** 重置状态。 */
    public static void reset() {
        received = false;
        clientIsOp = false;
    }

    /**
     * 客户端处理 S2C 响应包：记录 OP 状态并标记已收到。
     */
    public static void handleClient(OpStatusPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // clientIsOp is written before received, and both are volatile, so a reader that sees
            // received as true also sees the new OP value.
            clientIsOp = payload.isOp();
            received = true;
        });
    }

}
