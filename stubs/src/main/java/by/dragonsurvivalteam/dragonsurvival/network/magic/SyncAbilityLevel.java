// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.network.magic;

import by.dragonsurvivalteam.dragonsurvival.DragonSurvival;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server to client: an ability's level was set. */
public record SyncAbilityLevel(Identifier ability, int level) implements CustomPacketPayload {
    public static final Type<SyncAbilityLevel> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dragonsurvival", "sync_ability_level"));
    public static final StreamCodec<FriendlyByteBuf, SyncAbilityLevel> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeIdentifier(packet.ability);
                buf.writeInt(packet.level);
            },
            buf -> new SyncAbilityLevel(buf.readIdentifier(), buf.readInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(SyncAbilityLevel packet, IPayloadContext context) {
        context.enqueueWork(() -> DragonSurvival.setAbilityLevel(context.player(), packet.ability, packet.level));
    }
}
