/*
 * Sends an item entity's star-conversion progress and time from the server, keyed by the entity's
 * network id. On the client, both values are written into that entity's STAR_CONVERSION_DATA
 * attachment. The composite codec encodes the id and time as var-ints and the progress as a float,
 * in field order.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.effect.StarConversionEffect;
import com.dratalia.stardragon.init.ModAttachments;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record SyncStarConversionPacket(int entityId, float smeltingProgress, int smeltingTime) implements CustomPacketPayload {

    public static final Type<SyncStarConversionPacket> TYPE =
            new Type<>(StarDragonMod.res("sync_star_conversion"));

    public static final StreamCodec<FriendlyByteBuf, SyncStarConversionPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SyncStarConversionPacket::entityId,
            ByteBufCodecs.FLOAT, SyncStarConversionPacket::smeltingProgress,
            ByteBufCodecs.VAR_INT, SyncStarConversionPacket::smeltingTime,
            SyncStarConversionPacket::new
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(final SyncStarConversionPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            var mc = Minecraft.getInstance();
            // Nothing happens until the client has a player, because the entity lookup goes
            // through the player's level.
            if (mc.player == null) return;

            var entity = mc.player.level().getEntity(packet.entityId);
            // If the id does not resolve to an ItemEntity, for example because it is not loaded
            // yet, the update is dropped.
            if (entity instanceof ItemEntity item) {
                StarConversionEffect.ItemProgress data = item.getData(ModAttachments.STAR_CONVERSION_DATA.get());
                // The attachment object is changed in place, not replaced.
                data.smeltingProgress = packet.smeltingProgress;
                data.smeltingTime = packet.smeltingTime;
                StarDragonMod.LOGGER.debug("SyncStarConversion recv: eid={} prog={} time={}",
                        packet.entityId, packet.smeltingProgress, packet.smeltingTime);
            }
        });
    }
}
