/*
 * Lets a client choose its constellation index, which the server stores in the player's
 * CONSTELLATION attachment and announces to nearby players. The handler ignores indices outside 0
 * to 11 and repeats of the current value, so a flash packet goes out only on an actual change.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.init.ModAttachments;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record SetConstellationPacket(int constellation) implements CustomPacketPayload {
    public static final Type<SetConstellationPacket> TYPE = new Type<>(Identifier.fromNamespaceAndPath("star_dragon", "set_constellation"));

    /**
     * Written as a VarInt; negative values still encode, and the range check happens in the
     * handler.
     */
    public static final StreamCodec<FriendlyByteBuf, SetConstellationPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> buf.writeVarInt(pkt.constellation),
            buf -> new SetConstellationPacket(buf.readVarInt())
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleServer(final SetConstellationPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            Player entity = context.player();
            if (!(entity instanceof ServerPlayer serverPlayer)) return;

            int oldConstellation = serverPlayer.getData(ModAttachments.CONSTELLATION.get());
            // Range 0..11 gives twelve choices; e.g. 12 or -1 is dropped without any reply.
            if (packet.constellation < 0 || packet.constellation > 11) return;
            if (oldConstellation == packet.constellation) return;

            serverPlayer.setData(ModAttachments.CONSTELLATION.get(), packet.constellation);

            // notify players within 32 blocks
            ConstellationFlashPacket flashPkt = new ConstellationFlashPacket(serverPlayer.getId(), packet.constellation);
            // Only players in the sender's own level are scanned; 1024.0 is 32 squared, and the
            // sender also receives the flash since its own distance is 0.
            for (ServerPlayer other : serverPlayer.level().players()) {
                if (other.distanceToSqr(serverPlayer) < 1024.0) {
                    PacketDistributor.sendToPlayer(other, flashPkt);
                }
            }
        });
    }
}
