/*
 * Tells the client that the first night has passed. The packet carries no data, so the unit codec
 * always returns the same empty instance, and handling sets the player's FIRST_NIGHT_PASSED
 * attachment to true.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.init.ModAttachments;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncFirstNightPacket() implements CustomPacketPayload {

    public static final Type<SyncFirstNightPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("star_dragon", "sync_first_night"));

    public static final StreamCodec<FriendlyByteBuf, SyncFirstNightPacket> STREAM_CODEC =
            StreamCodec.unit(new SyncFirstNightPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(final SyncFirstNightPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // The flag is only ever set to true here. If no player is present, the signal is lost.
            if (context.player() != null) {
                context.player().setData(ModAttachments.FIRST_NIGHT_PASSED.get(), true);
            }
        });
    }
}
