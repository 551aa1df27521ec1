/*
 * Syncs the player's constellation number from the server as a single var-int. On the main client
 * thread it is stored in the local player's CONSTELLATION attachment.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.init.ModAttachments;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record SyncConstellationPacket(int constellation) implements CustomPacketPayload {

    public static final Type<SyncConstellationPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("star_dragon", "sync_constellation"));

    public static final StreamCodec<FriendlyByteBuf, SyncConstellationPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeVarInt(packet.constellation),
            buf -> new SyncConstellationPacket(buf.readVarInt())
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(final SyncConstellationPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // If no player is available, the value is dropped, not kept for later.
            if (context.player() != null) {
                context.player().setData(ModAttachments.CONSTELLATION.get(), packet.constellation);
            }
        });
    }
}
