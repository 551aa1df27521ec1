// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.network.magic;

import by.dragonsurvivalteam.dragonsurvival.registry.attachments.DSDataAttachments;
import by.dragonsurvivalteam.dragonsurvival.registry.attachments.PenaltySupply;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client: a penalty supply was created or got a new maximum. */
public record SyncAddPenaltySupply(Identifier supplyType, int maxSupply, float amount) implements CustomPacketPayload {
    public static final Type<SyncAddPenaltySupply> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dragonsurvival", "sync_add_penalty_supply"));
    public static final StreamCodec<FriendlyByteBuf, SyncAddPenaltySupply> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeIdentifier(packet.supplyType);
                buf.writeInt(packet.maxSupply);
                buf.writeFloat(packet.amount);
            },
            buf -> new SyncAddPenaltySupply(buf.readIdentifier(), buf.readInt(), buf.readFloat()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(SyncAddPenaltySupply packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            PenaltySupply supply = context.player().getData(DSDataAttachments.PENALTY_SUPPLY.get());
            supply.initialize(packet.supplyType, packet.maxSupply);
            supply.setSupply(packet.supplyType, packet.amount);
        });
    }
}
