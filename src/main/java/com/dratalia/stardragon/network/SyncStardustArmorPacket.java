/*
 * Carries one entity's Stardust Armor aura from the server to the client and stores it in the
 * client-side aura state, keyed by entity id. The codec writes the ten fields in declaration order
 * and the reader passes them to the constructor in that same order. A field change must therefore
 * be made in the writer, the reader and the record together. On receipt, the handler turns the
 * remaining duration into an absolute expiry game time before storing the aura.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.StardustArmorClientState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Syncs the active Stardust Armor state of an entity to the client.
 */
public record SyncStardustArmorPacket(int entityId, int durationTicks, int totalTicks,
                                      String iconSprite, String casterName,
                                      float damageReduction, float absorption,
                                      float bonusHealth, int regenerationInterval,
                                      float regenerationAmount) implements CustomPacketPayload {

    public static final Type<SyncStardustArmorPacket> TYPE = new Type<>(StarDragonMod.res("sync_stardust_armor"));

    /**
     * The reader's read calls must mirror the write calls one for one in type and order. A single
     * mismatch shifts every later field and corrupts the whole packet.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncStardustArmorPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeInt(packet.entityId);
                buf.writeInt(packet.durationTicks);
                buf.writeInt(packet.totalTicks);
                buf.writeUtf(packet.iconSprite);
                buf.writeUtf(packet.casterName);
                buf.writeFloat(packet.damageReduction);
                buf.writeFloat(packet.absorption);
                buf.writeFloat(packet.bonusHealth);
                buf.writeInt(packet.regenerationInterval);
                buf.writeFloat(packet.regenerationAmount);
            },
            buf -> new SyncStardustArmorPacket(buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readUtf(), buf.readUtf(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readInt(), buf.readFloat())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(SyncStardustArmorPacket packet, IPayloadContext context) {
        // enqueueWork moves the body onto the client main thread, where the level and the client
        // aura state are read and written.
        context.enqueueWork(() -> {
            ClientLevel level = Minecraft.getInstance().level;
            // With no loaded level, for example on the title screen, there is no game clock to
            // anchor the expiry to, so the packet is dropped.
            if (level == null) {
                return;
            }

            // The expiry is the current game time plus the duration, with the duration clamped to
            // at least 1. At game time 1000, a duration of 0 gives an expiry of 1001. totalTicks
            // is likewise clamped to at least 1, so a zero or negative value never reaches the
            // stored aura.
            StardustArmorClientState.put(packet.entityId(), new StardustArmorClientState.Aura(
                    level.getGameTime() + Math.max(1, packet.durationTicks()),
                    Math.max(1, packet.totalTicks()),
                    packet.iconSprite(),
                    packet.casterName(),
                    packet.damageReduction(),
                    packet.absorption(),
                    packet.bonusHealth(),
                    packet.regenerationInterval(),
                    packet.regenerationAmount()
            ));
        });
    }
}
