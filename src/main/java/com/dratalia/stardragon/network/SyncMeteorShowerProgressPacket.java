/*
 * Carries only a caster UUID and an elapsed tick count, 20 bytes in all. This lets a running
 * meteor shower's clock be updated without resending its impact list. The client passes both
 * values to MeteorShowerClientHandler.onProgress on the main thread.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.client.MeteorShowerClientHandler;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 流星雨进度同步包：服务端向客户端同步进度。
 * 客户端收到后更新 elapsedTicks 使动画平滑。
 */
public record SyncMeteorShowerProgressPacket(
        UUID casterId,
        int elapsedTicks
) implements CustomPacketPayload {

    public static final Type<SyncMeteorShowerProgressPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("star_dragon", "sync_meteor_shower_progress"));

    /**
     * The UUID uses the same two-long layout as the full shower packet, followed by the tick count
     * as a fixed 4-byte int.
     */
    public static final StreamCodec<ByteBuf, SyncMeteorShowerProgressPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeLong(pkt.casterId.getMostSignificantBits());
                buf.writeLong(pkt.casterId.getLeastSignificantBits());
                buf.writeInt(pkt.elapsedTicks);
            },
            buf -> new SyncMeteorShowerProgressPacket(
                    new UUID(buf.readLong(), buf.readLong()),
                    buf.readInt()
            )
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handleClient(final SyncMeteorShowerProgressPacket pkt, final IPayloadContext ctx) {
        ctx.enqueueWork(() ->
                MeteorShowerClientHandler.onProgress(pkt.casterId(), pkt.elapsedTicks()));
    }
}
