/*
 * Sends the server's block-destruction mode, time-ability mode and per-skill settings to a client,
 * optionally with a chat message, and applies them to the client's config copy on arrival. sync()
 * and message() build the same snapshot from StarDragonConfig at call time and differ only in
 * whether a message is attached; an empty component means none. The client handler writes each
 * value back into StarDragonConfig, with fallbacks for out-of-range or unknown values, then shows
 * the message if there is one.
 */
package com.dratalia.stardragon.network;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.StarDragonMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

/**
 * The mode travels as its ordinal, the time mode as its constant name, and the skill settings in
 * whatever string form serializeSkillSettings produces.
 */
public record ServerConfigSyncPacket(
        int blockDestructionModeOrdinal,
        String timeAbilityMode,
        String skillSettings,
        Component message
) implements CustomPacketPayload {
    public static final Type<ServerConfigSyncPacket> TYPE = new Type<>(StarDragonMod.res("server_config_sync"));

    // Components travel as JSON strings; an empty string stands for "no message"
    private static final StreamCodec<FriendlyByteBuf, Component> COMPONENT_CODEC = new StreamCodec<>() {
        @Override
        public Component decode(FriendlyByteBuf buf) {
            String json = ByteBufCodecs.STRING_UTF8.decode(buf);
            if (json.isEmpty()) return Component.empty();
            try {
                return ComponentSerialization.CODEC.decode(JsonOps.INSTANCE, JsonParser.parseString(json))
                        .getOrThrow()
                        .getFirst();
            } catch (Exception e) {
                // Text that cannot be parsed or decoded as a component is shown as plain literal
                // text instead of failing the whole packet.
                return Component.literal(json);
            }
        }

        @Override
        public void encode(FriendlyByteBuf buf, Component component) {
            // Empty components skip the JSON codec and go out as "", which decode maps back to
            // Component.empty().
            if (component.equals(Component.empty())) {
                ByteBufCodecs.STRING_UTF8.encode(buf, "");
            } else {
                // An encoding error throws from getOrThrow rather than writing a partial string.
                String json = ComponentSerialization.CODEC.encodeStart(JsonOps.INSTANCE, component)
                        .getOrThrow().toString();
                ByteBufCodecs.STRING_UTF8.encode(buf, json);
            }
        }
    };

    /**
     * Field order here fixes the wire layout; both sides must use this same codec.
     */
    public static final StreamCodec<FriendlyByteBuf, ServerConfigSyncPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ServerConfigSyncPacket::blockDestructionModeOrdinal,
            ByteBufCodecs.STRING_UTF8, ServerConfigSyncPacket::timeAbilityMode,
            ByteBufCodecs.STRING_UTF8, ServerConfigSyncPacket::skillSettings,
            COMPONENT_CODEC, ServerConfigSyncPacket::message,
            ServerConfigSyncPacket::new);

    public static ServerConfigSyncPacket sync() {
        return new ServerConfigSyncPacket(
                StarDragonConfig.BLOCK_DESTRUCTION_MODE.get().ordinal(),
                StarDragonConfig.TIME_ABILITY_MODE.get().name(),
                StarDragonConfig.serializeSkillSettings(),
                Component.empty());
    }

    public static ServerConfigSyncPacket message(Component message) {
        return new ServerConfigSyncPacket(
                StarDragonConfig.BLOCK_DESTRUCTION_MODE.get().ordinal(),
                StarDragonConfig.TIME_ABILITY_MODE.get().name(),
                StarDragonConfig.serializeSkillSettings(),
                message);
    }

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    private static <T extends Enum<T>> T parseEnum(Class<T> clazz, String name, T fallback) {
        try { return Enum.valueOf(clazz, name); } catch (IllegalArgumentException e) { return fallback; }
    }

    public static void handleClient(final ServerConfigSyncPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            int ordinal = packet.blockDestructionModeOrdinal();
            // An ordinal outside the enum range, e.g. a negative value, is replaced by
            // defaultValue(); this relies on server and client declaring the modes in the same
            // order.
            StarDragonConfig.BlockDestructionMode mode = ordinal >= 0 && ordinal < StarDragonConfig.BlockDestructionMode.values().length
                    ? StarDragonConfig.BlockDestructionMode.values()[ordinal]
                    : StarDragonConfig.BlockDestructionMode.defaultValue();
            StarDragonConfig.BLOCK_DESTRUCTION_MODE.set(mode);
            // An unknown name leaves the client's current time mode in place.
            StarDragonConfig.TIME_ABILITY_MODE.set(parseEnum(
                    StarDragonConfig.TimeAbilityMode.class, packet.timeAbilityMode(),
                    StarDragonConfig.TIME_ABILITY_MODE.get()));
            StarDragonConfig.deserializeSkillSettings(packet.skillSettings());
            // Plain syncs carry an empty message and print nothing to chat.
            if (!packet.message().equals(Component.empty())) {
                Player player = context.player();
                if (player != null) player.sendSystemMessage(packet.message());
            }
        });
    }
}
