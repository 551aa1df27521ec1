/*
 * Sends the star-power percentage, a countdown in seconds and a protection flag to the client.
 * handleClient passes them to StarlightHudOverlay on the main thread so the HUD can draw them.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.client.StarlightHudOverlay;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 服务端→客户端同步星光值与倒计时数据，用于渲染 HUD 覆盖层。
 */
public record SyncStarPowerPacket(int percent, int countdownSeconds, boolean isEffectProtection) implements CustomPacketPayload {

    /**
     * This value in countdownSeconds means no countdown is running. As a var-int, -1 takes the
     * maximum five bytes on the wire.
     */
    public static final int NO_COUNTDOWN = -1;

    public static final Type<SyncStarPowerPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("star_dragon", "sync_star_power"));

    public static final StreamCodec<FriendlyByteBuf, SyncStarPowerPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SyncStarPowerPacket::percent,
            ByteBufCodecs.VAR_INT, SyncStarPowerPacket::countdownSeconds,
            ByteBufCodecs.BOOL, SyncStarPowerPacket::isEffectProtection,
            SyncStarPowerPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(final SyncStarPowerPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> StarlightHudOverlay.setDisplayData(
                packet.percent, packet.countdownSeconds, packet.isEffectProtection));
    }
}
