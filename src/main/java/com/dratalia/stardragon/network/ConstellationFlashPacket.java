/*
 * Carries a player entity ID and a constellation number from the server to the client, where the
 * handler passes both to the flash renderer on the client main thread along with the current
 * wall-clock time.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.client.renderer.ConstellationFlashRenderer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 服务端 → 客户端：星座释放时触发闪光。
 *
 * @param playerId      释放技能的玩家实体 ID
 * @param constellation 星座编号
 */
public record ConstellationFlashPacket(int playerId, int constellation) implements CustomPacketPayload {

    public static final Type<ConstellationFlashPacket> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("star_dragon", "constellation_flash"));

    public static final StreamCodec<FriendlyByteBuf, ConstellationFlashPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> {
                        // Both fields are written as VarInts, and the decoder reads them back in
                        // this same order, so the write and read sequences must stay aligned.
                        buf.writeVarInt(packet.playerId);
                        buf.writeVarInt(packet.constellation);
                    },
                    buf -> new ConstellationFlashPacket(buf.readVarInt(), buf.readVarInt())
            );

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** 客户端处理 — 向渲染器注册闪光 */
    public static void handleClient(ConstellationFlashPacket packet, IPayloadContext context) {
        // enqueueWork defers the renderer call to the main thread, so the timestamp is taken when
        // the queued work runs, not when the packet arrived.
        context.enqueueWork(() ->
                ConstellationFlashRenderer.addFlash(
                        packet.playerId, packet.constellation,
                        System.currentTimeMillis()));
    }
}
