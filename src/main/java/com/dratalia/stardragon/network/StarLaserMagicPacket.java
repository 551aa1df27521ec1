package com.dratalia.stardragon.network;

import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.handler.StarLaserMagicHandler;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * S2C：星辰激光脚下的魔法阵。
 *
 * <p>active=true shows or refreshes the caster's circle at (x, y, z) with the laser range as its
 * size; the server resends it every 20 ticks. active=false fades it; the position and scale are
 * then ignored. An empty caster means the one shared circle without an owner.
 */
public record StarLaserMagicPacket(boolean active, double x, double y, double z, float scale, Optional<UUID> caster)
        implements CustomPacketPayload {

    public static final Type<StarLaserMagicPacket> TYPE =
            new Type<>(StarDragonMod.res("star_laser_magic"));

    /**
     * The caster is written as a presence flag, followed by the UUID as two longs when present.
     */
    public static final StreamCodec<ByteBuf, StarLaserMagicPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBoolean(pkt.active);
                buf.writeDouble(pkt.x);
                buf.writeDouble(pkt.y);
                buf.writeDouble(pkt.z);
                buf.writeFloat(pkt.scale);
                buf.writeBoolean(pkt.caster.isPresent());
                pkt.caster.ifPresent(uuid -> {
                    buf.writeLong(uuid.getMostSignificantBits());
                    buf.writeLong(uuid.getLeastSignificantBits());
                });
            },
            buf -> new StarLaserMagicPacket(
                    buf.readBoolean(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(),
                    buf.readBoolean() ? Optional.of(new UUID(buf.readLong(), buf.readLong())) : Optional.empty()
            )
    );

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handleClient(final StarLaserMagicPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            UUID uid = packet.caster.orElse(null);
            if (packet.active) {
                // Always dual-layer: the laser circle gets the larger counter-rotating companion,
                // which hideMagicCircle fades together with it.
                StarLaserMagicHandler.showMagicCircle(new Vec3(packet.x, packet.y, packet.z), packet.scale, uid, true);
            } else {
                StarLaserMagicHandler.hideMagicCircle(uid);
            }
        });
    }
}
