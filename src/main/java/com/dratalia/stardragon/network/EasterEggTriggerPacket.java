/*
 * An empty server-to-client signal whose only effect is to run the easter-egg handler on the
 * client main thread, which loads the config and opens the screen.
 */
package com.dratalia.stardragon.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record EasterEggTriggerPacket() implements CustomPacketPayload {

    public static final Type<EasterEggTriggerPacket> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("star_dragon", "easter_egg_trigger"));

    /**
     * StreamCodec.unit writes no bytes and decodes every message to this one shared instance,
     * which works because the record has no fields.
     */
    public static final StreamCodec<FriendlyByteBuf, EasterEggTriggerPacket> STREAM_CODEC =
            StreamCodec.unit(new EasterEggTriggerPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(EasterEggTriggerPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> EasterEggTriggerClientHandler.handle());
    }
}
