// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.network.magic;

import by.dragonsurvivalteam.dragonsurvival.DragonSurvival;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import org.jetbrains.annotations.Nullable;

/** Server to client: the player became a dragon of the species (null = human again). */
public record SyncDragonSpecies(@Nullable Identifier species) implements CustomPacketPayload {
    public static final Type<SyncDragonSpecies> TYPE = new Type<>(Identifier.fromNamespaceAndPath("dragonsurvival", "sync_dragon_species"));
    public static final StreamCodec<FriendlyByteBuf, SyncDragonSpecies> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeBoolean(packet.species != null);
                if (packet.species != null) buf.writeIdentifier(packet.species);
            },
            buf -> new SyncDragonSpecies(buf.readBoolean() ? buf.readIdentifier() : null));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(SyncDragonSpecies packet, IPayloadContext context) {
        context.enqueueWork(() -> DragonSurvival.setSpecies(context.player(), packet.species));
    }
}
