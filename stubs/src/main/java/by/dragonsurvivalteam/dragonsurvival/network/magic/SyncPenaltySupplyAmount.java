// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.network.magic;

import by.dragonsurvivalteam.dragonsurvival.registry.attachments.DSDataAttachments;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client: the current amount of a penalty supply. */
public record SyncPenaltySupplyAmount(Identifier supplyType, float amount) implements CustomPacketPayload {
    public static final Type<SyncPenaltySupplyAmount> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dragonsurvival", "sync_penalty_supply_amount"));
    public static final StreamCodec<FriendlyByteBuf, SyncPenaltySupplyAmount> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeIdentifier(packet.supplyType);
                buf.writeFloat(packet.amount);
            },
            buf -> new SyncPenaltySupplyAmount(buf.readIdentifier(), buf.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(SyncPenaltySupplyAmount packet, IPayloadContext context) {
        context.enqueueWork(() -> context.player().getData(DSDataAttachments.PENALTY_SUPPLY.get()).setSupply(packet.supplyType, packet.amount));
    }
}
