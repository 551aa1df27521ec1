package com.dratalia.stardragon.network;

import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.MagicCircleHandler;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * S2C：时间技能脚下的魔法阵。
 *
 * <p>active=true shows or resizes the circle under the caster. active=false fades the caster's
 * circle; the nil UUID (all zero) with active=false means the time ability stopped on the server,
 * so every circle fades.
 */
public record SyncMagicCirclePacket(boolean active, double x, double y, double z, float scale, UUID caster)
        implements CustomPacketPayload {

    /** Sent by the time abilities' cleanup to clear every circle at once. */
    public static final UUID ALL = new UUID(0L, 0L);

    public static final Type<SyncMagicCirclePacket> TYPE =
            new Type<>(StarDragonMod.res("sync_magic_circle"));

    /**
     * Fixed size of 45 bytes: the flag, three doubles, the scale, then the UUID as two longs.
     */
    public static final StreamCodec<ByteBuf, SyncMagicCirclePacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeBoolean(pkt.active);
                buf.writeDouble(pkt.x);
                buf.writeDouble(pkt.y);
                buf.writeDouble(pkt.z);
                buf.writeFloat(pkt.scale);
                buf.writeLong(pkt.caster.getMostSignificantBits());
                buf.writeLong(pkt.caster.getLeastSignificantBits());
            },
            buf -> new SyncMagicCirclePacket(
                    buf.readBoolean(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readFloat(),
                    new UUID(buf.readLong(), buf.readLong())
            )
    );

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handleClient(final SyncMagicCirclePacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (packet.active) {
                // The circle follows the caster's player, so the position only matters to the
                // sender.
                MagicCircleHandler.activateEffect(new Vec3(packet.x, packet.y, packet.z), packet.scale, packet.caster);
            } else if (ALL.equals(packet.caster)) {
                MagicCircleHandler.deactivateAllEffects();
            } else {
                MagicCircleHandler.deactivateEffect(packet.caster);
            }
        });
    }
}
