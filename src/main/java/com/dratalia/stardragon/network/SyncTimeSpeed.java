/*
 * Handles a request on the server that carries a signed direction and applies it according to the
 * configured time ability mode. In TICK mode the player and direction go to
 * TimeEffect.adjustSpeed, in TIME mode to DayTimeEffect.adjustDayTime, and any other mode ignores
 * the packet.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.effect.DayTimeEffect;
import com.dratalia.stardragon.effect.TimeEffect;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/** 服务端按配置的时间能力模式，调整 tick 速度或昼夜时间。*/
public record SyncTimeSpeed(int direction) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SyncTimeSpeed> TYPE =
            new CustomPacketPayload.Type<>(StarDragonMod.res("sync_time_speed"));

    /**
     * The direction is sent as a VarInt. Positive values use one byte per seven bits, but negative
     * values are not zigzag-encoded and always take five bytes.
     */
    public static final StreamCodec<FriendlyByteBuf, SyncTimeSpeed> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, SyncTimeSpeed::direction, SyncTimeSpeed::new);

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleServer(SyncTimeSpeed packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The work only runs when the context player is a ServerPlayer; any other context is
            // ignored.
            if (!(context.player() instanceof ServerPlayer player)) return;

            // The mode is read each time a packet is handled, so a config change applies from the
            // next packet on.
            switch (StarDragonConfig.TIME_ABILITY_MODE.get()) {
                case TICK -> TimeEffect.adjustSpeed(player, packet.direction());
                case TIME -> DayTimeEffect.adjustDayTime(player, packet.direction());
                default -> {
                }
            }
        });
    }
}
