/*
 * Sends the full static setup of a meteor shower to clients, plus how many ticks have already
 * passed. MeteorShowerClientHandler receives it on the main thread. Later progress arrives through
 * the smaller progress packet, matched by the same caster UUID. withElapsed copies everything but
 * the tick count, so the same setup can be sent again with a newer clock.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.client.MeteorShowerClientHandler;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * 流星雨同步包：服务端广播给客户端，包含完整静态数据。
 * 后续进度由 {@link SyncMeteorShowerProgressPacket} 轻量同步。
 */
public record SyncMeteorShowerPacket(
        UUID casterId,
        Vec3 center,
        float radius,
        int totalMeteors,
        Vec3 direction,
        List<ImpactPoint> impacts,
        int durationTicks,
        float angleDeg,
        int elapsedTicks
) implements CustomPacketPayload {

    public static final Type<SyncMeteorShowerPacket> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("star_dragon", "sync_meteor_shower"));

    /** 解码时预分配撞击点列表容量的上限 */
    public static final int MAX_IMPACTS_PER_PACKET = 4096;

    /**
     * Holds two positions for one meteor and its delay in ticks. Each entry takes 52 bytes on the
     * wire: six doubles and one int.
     */
    public record ImpactPoint(double sx, double sy, double sz, double ix, double iy, double iz, int delayTicks) {}

    public static final StreamCodec<ByteBuf, SyncMeteorShowerPacket> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> {
                // The UUID goes out as two raw longs, 16 bytes in total, most significant half
                // first.
                buf.writeLong(pkt.casterId.getMostSignificantBits());
                buf.writeLong(pkt.casterId.getLeastSignificantBits());
                buf.writeDouble(pkt.center.x); buf.writeDouble(pkt.center.y); buf.writeDouble(pkt.center.z);
                buf.writeFloat(pkt.radius);
                buf.writeInt(pkt.totalMeteors);
                buf.writeDouble(pkt.direction.x); buf.writeDouble(pkt.direction.y); buf.writeDouble(pkt.direction.z);
                // A size prefix tells the decoder how many impact entries follow.
                buf.writeInt(pkt.impacts.size());
                for (ImpactPoint ip : pkt.impacts) {
                    buf.writeDouble(ip.sx); buf.writeDouble(ip.sy); buf.writeDouble(ip.sz);
                    buf.writeDouble(ip.ix); buf.writeDouble(ip.iy); buf.writeDouble(ip.iz);
                    buf.writeInt(ip.delayTicks);
                }
                buf.writeInt(pkt.durationTicks);
                buf.writeFloat(pkt.angleDeg);
                buf.writeInt(pkt.elapsedTicks);
            },
            buf -> {
                UUID id = new UUID(buf.readLong(), buf.readLong());
                Vec3 center = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
                float radius = buf.readFloat();
                int total = buf.readInt();
                Vec3 dir = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
                int size = buf.readInt();
                // 预分配容量有上限，不直接按包内的 size 分配
                List<ImpactPoint> impacts = new ArrayList<>(Math.min(size, MAX_IMPACTS_PER_PACKET));
                for (int i = 0; i < size; i++) {
                    impacts.add(new ImpactPoint(
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readInt()));
                }
                // The last three fields come after the impact list, matching where the encoder
                // wrote them.
                return new SyncMeteorShowerPacket(id, center, radius, total, dir, impacts,
                        buf.readInt(), buf.readFloat(), buf.readInt());
            }
    );

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** 复制数据包，仅修改 elapsedTicks 字段 */
    public SyncMeteorShowerPacket withElapsed(int newElapsed) {
        // The new record shares the same impacts list instance as the original.
        return new SyncMeteorShowerPacket(casterId, center, radius, totalMeteors, direction,
                impacts, durationTicks, angleDeg, newElapsed);
    }

    public static void handleClient(final SyncMeteorShowerPacket pkt, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> MeteorShowerClientHandler.onPacket(pkt));
    }
}
