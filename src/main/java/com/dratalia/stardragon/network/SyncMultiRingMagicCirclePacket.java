/*
 * Tells clients to show, extend or remove a caster's multi-ring magic circle. If active is false,
 * the caster's rings are removed. If active and addOnly are both true, one ring is added. If
 * active is true and addOnly is false, rings are shown for the given level. The caster UUID links
 * each packet to the same circle, and the five-argument constructor sets addOnly to false.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.MultiRingMagicCircleHandler;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncMultiRingMagicCirclePacket(boolean active, Vec3 position, int level, UUID casterUUID, float growth, boolean addOnly) implements CustomPacketPayload {

    public static final Type<SyncMultiRingMagicCirclePacket> TYPE =
            new Type<>(StarDragonMod.res("sync_multi_ring_magic_circle"));

    // growth: 法阵展开进度, addOnly: true=只追加一层法环
    public SyncMultiRingMagicCirclePacket(boolean active, Vec3 position, int level, UUID casterUUID, float growth) {
        this(active, position, level, casterUUID, growth, false);
    }

    /**
     * The layout is fixed at 1 + 24 + 4 + 16 + 4 + 1 = 50 bytes, and decoding reads the fields in
     * the same order.
     */
    public static final StreamCodec<ByteBuf, SyncMultiRingMagicCirclePacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBoolean(pkt.active);
                buf.writeDouble(pkt.position.x);
                buf.writeDouble(pkt.position.y);
                buf.writeDouble(pkt.position.z);
                buf.writeInt(pkt.level);
                buf.writeLong(pkt.casterUUID.getMostSignificantBits());
                buf.writeLong(pkt.casterUUID.getLeastSignificantBits());
                buf.writeFloat(pkt.growth);
                buf.writeBoolean(pkt.addOnly);
            },
            buf -> new SyncMultiRingMagicCirclePacket(
                    buf.readBoolean(),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    buf.readInt(),
                    new UUID(buf.readLong(), buf.readLong()),
                    buf.readFloat(),
                    buf.readBoolean()
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(final SyncMultiRingMagicCirclePacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // When the packet is inactive, only the UUID is used; position, level and growth are
            // ignored.
            if (packet.active) {
                if (packet.addOnly) {
                    // The add path passes position and growth but not level.
                    MultiRingMagicCircleHandler.addRingForPlayer(
                            packet.casterUUID, packet.position, packet.growth);
                } else {
                    MultiRingMagicCircleHandler.showRingsForPlayer(
                            packet.casterUUID, packet.position, packet.level, packet.growth);
                }
            } else {
                MultiRingMagicCircleHandler.removeRings(packet.casterUUID);
            }
        });
    }
}
