package com.dratalia.stardragon.network;

import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.renderer.BlackHoleVisualRenderer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * S2C：黑洞湮灭时的霍金辐射爆发。
 *
 * <p>Carries only the position where the black hole ended; the client plays the burst there.
 */
public record SyncBlackHoleBurstPacket(double x, double y, double z) implements CustomPacketPayload {

    public static final Type<SyncBlackHoleBurstPacket> TYPE =
            new Type<>(StarDragonMod.res("sync_black_hole_burst"));

    public static final StreamCodec<FriendlyByteBuf, SyncBlackHoleBurstPacket> CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeDouble(p.x);
                        buf.writeDouble(p.y);
                        buf.writeDouble(p.z);
                    },
                    buf -> new SyncBlackHoleBurstPacket(buf.readDouble(), buf.readDouble(), buf.readDouble())
            );

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(final SyncBlackHoleBurstPacket packet, final IPayloadContext context) {
        // A burst at a position that is already bursting restarts it rather than adding another.
        context.enqueueWork(() -> BlackHoleVisualRenderer.triggerBurst(new Vec3(packet.x, packet.y, packet.z)));
    }
}
