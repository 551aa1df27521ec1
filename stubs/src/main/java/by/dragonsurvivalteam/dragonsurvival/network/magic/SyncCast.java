// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.network.magic;

import by.dragonsurvivalteam.dragonsurvival.DragonSurvival;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client: a cast of the ability began (begin) or the current cast stopped. */
public record SyncCast(Identifier ability, boolean begin) implements CustomPacketPayload {
    public static final Type<SyncCast> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dragonsurvival", "sync_cast"));
    public static final StreamCodec<FriendlyByteBuf, SyncCast> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeIdentifier(packet.ability);
                buf.writeBoolean(packet.begin);
            },
            buf -> new SyncCast(buf.readIdentifier(), buf.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(SyncCast packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (packet.begin) {
                DragonSurvival.beginCast(context.player(), packet.ability);
            } else {
                DragonSurvival.stopCast(context.player());
            }
        });
    }
}
