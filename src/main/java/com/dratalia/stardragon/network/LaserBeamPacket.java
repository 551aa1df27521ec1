/*
 * Synchronizes an orbital laser beam from the server to the client. One record, holding an action
 * byte and a fixed set of fields, serves four messages built by the factory methods. The client
 * handler switches on the action to call the matching renderer method. Fields an action does not
 * use are sent as zero, and every action carries the beam position, which is passed to each
 * renderer call.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.renderer.OrbitalLaserRenderer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * S2C 激光柱状态同步包。
 *
 * <p>服务端发送 {@link #setBeam}、{@link #updateDig}、{@link #fadeOut}、{@link #clear} 四种 action。
 * 客户端 handleClient 分派给 {@link OrbitalLaserRenderer}。
 */
public record LaserBeamPacket(
        byte action,
        double x, double y, double z,
        double range,
        double digY, double digR,
        int durationTicks
) implements CustomPacketPayload {

    public static final Type<LaserBeamPacket> TYPE =
            new Type<>(StarDragonMod.res("laser_beam"));

    public static final StreamCodec<FriendlyByteBuf, LaserBeamPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        // Field order here must mirror the decoder's constructor arguments below:
                        // action byte, three coordinates, range, dig depth, dig radius, then
                        // duration as a VarInt.
                        buf.writeByte(p.action);
                        buf.writeDouble(p.x);
                        buf.writeDouble(p.y);
                        buf.writeDouble(p.z);
                        buf.writeDouble(p.range);
                        buf.writeDouble(p.digY);
                        buf.writeDouble(p.digR);
                        buf.writeVarInt(p.durationTicks);
                    },
                    buf -> new LaserBeamPacket(
                            buf.readByte(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(), buf.readDouble(),
                            buf.readVarInt())
            );

    // ── 工厂 ──────────────────────────────────────────────────────────────────

    /** action=0：建立激光柱 */
    public static LaserBeamPacket setBeam(Vec3 pos, double range, int durationTicks) {
        // Dig depth and radius are unused for this action and are sent as zero.
        return new LaserBeamPacket((byte) 0, pos.x, pos.y, pos.z, range, 0, 0, durationTicks);
    }

    /** action=1：更新挖掘深度和底部半径 */
    public static LaserBeamPacket updateDig(Vec3 beamPos, double digY, double r) {
        // Only the position, digY and r matter here; range and duration are zeroed.
        return new LaserBeamPacket((byte) 1, beamPos.x, beamPos.y, beamPos.z, 0, digY, r, 0);
    }

    /** action=2：开始淡出动画 */
    public static LaserBeamPacket fadeOut(Vec3 beamPos) {
        return new LaserBeamPacket((byte) 2, beamPos.x, beamPos.y, beamPos.z, 0, 0, 0, 0);
    }

    /** action=3：立即清除 */
    public static LaserBeamPacket clear(Vec3 beamPos) {
        return new LaserBeamPacket((byte) 3, beamPos.x, beamPos.y, beamPos.z, 0, 0, 0, 0);
    }

    /**
     * Builds a new Vec3 from the three decoded coordinates on every call.
     */
    public Vec3 beamPos() { return new Vec3(x, y, z); }

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handleClient(LaserBeamPacket p, IPayloadContext ctx) {
        // The renderer is called only inside queued work, so the switch runs on the client main
        // thread rather than the network thread.
        ctx.enqueueWork(() -> {
            switch (p.action()) {
                case 0 -> OrbitalLaserRenderer.setBeam(p.beamPos(), p.range(), p.durationTicks());
                case 1 -> OrbitalLaserRenderer.setDigBottom(p.beamPos(), p.digY(), p.digR());
                case 2 -> OrbitalLaserRenderer.startFadeOut(p.beamPos());
                case 3 -> OrbitalLaserRenderer.clear(p.beamPos());
                // An action byte outside 0 to 3 is logged as a warning and otherwise ignored.
                default -> StarDragonMod.LOGGER.warn("Unknown LaserBeamPacket action: {}", p.action());
            }
        });
    }
}
