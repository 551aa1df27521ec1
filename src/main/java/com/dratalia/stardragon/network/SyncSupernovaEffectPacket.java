package com.dratalia.stardragon.network;

import com.dratalia.stardragon.StarDragonMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * S2C：超新星爆炸的白光闪屏与镜头震动。
 *
 * <p>Sent to every player; SupernovaClientEffectHandler scales the effect by the distance to
 * (x, y, z), reaching out to 2.5 times the radius.
 *
 * @param radius the blast radius the client falloff is based on
 */
public record SyncSupernovaEffectPacket(float radius, double x, double y, double z) implements CustomPacketPayload {

    public static final Type<SyncSupernovaEffectPacket> TYPE =
            new Type<>(StarDragonMod.res("sync_supernova_effect"));

    public static final StreamCodec<FriendlyByteBuf, SyncSupernovaEffectPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeFloat(p.radius);
                        buf.writeDouble(p.x);
                        buf.writeDouble(p.y);
                        buf.writeDouble(p.z);
                    },
                    buf -> new SyncSupernovaEffectPacket(
                            buf.readFloat(),
                            buf.readDouble(), buf.readDouble(), buf.readDouble())
            );

    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handleClient(final SyncSupernovaEffectPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> SupernovaClientEffectHandler.handle(packet));
    }
}
