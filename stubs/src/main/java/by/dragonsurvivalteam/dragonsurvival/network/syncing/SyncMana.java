// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.network.syncing;

import by.dragonsurvivalteam.dragonsurvival.common.handlers.magic.ManaHandler;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.MagicData;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client: fullSync sets the mana to amount, else amount is added. */
public record SyncMana(float amount, boolean fullSync) implements CustomPacketPayload {
    public static final Type<SyncMana> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dragonsurvival", "sync_mana"));
    public static final StreamCodec<FriendlyByteBuf, SyncMana> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeFloat(packet.amount);
                buf.writeBoolean(packet.fullSync);
            },
            buf -> new SyncMana(buf.readFloat(), buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(SyncMana packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (packet.fullSync) {
                MagicData.getData(context.player()).setCurrentMana(packet.amount);
            } else {
                ManaHandler.replenishMana(context.player(), packet.amount);
            }
        });
    }
}
