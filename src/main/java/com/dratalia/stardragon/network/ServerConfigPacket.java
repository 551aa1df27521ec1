/*
 * Carries one server setting change from a client as a key/value string pair and applies it on the
 * server thread. The handler first resolves a display name for the key. It refuses non-operators
 * with a message naming that setting, then parses the value per key: enums fall back to a default,
 * numbers are clamped, or the packet is dropped if the text is not a number. It writes the result
 * to StarDragonConfig, saves the spec, and answers the sender with a ServerConfigSyncPacket whose
 * message names the setting and its new state, so the client gets both the feedback and the
 * current config.
 */
package com.dratalia.stardragon.network;

import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.StarDragonConfig.BlockDestructionMode;
import com.dratalia.stardragon.StarDragonConfig.BlockDestructionSkillSetting;
import com.dratalia.stardragon.StarDragonConfig.TimeAbilityMode;
import com.dratalia.stardragon.StarDragonMod;

import java.util.Locale;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record ServerConfigPacket(String key, String value) implements CustomPacketPayload {
    public static final Type<ServerConfigPacket> TYPE = new Type<>(StarDragonMod.res("server_config"));

    /**
     * Both fields are UTF-8 strings written key first, then value; the decoder reads them in the
     * same order, so reordering one side breaks the wire format.
     */
    public static final StreamCodec<FriendlyByteBuf, ServerConfigPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ServerConfigPacket::key,
            ByteBufCodecs.STRING_UTF8, ServerConfigPacket::value,
            ServerConfigPacket::new);

    @Override public @NotNull Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Matches the exact constant name, case-sensitively; an unknown name such as "tick" yields the
     * fallback instead of throwing, so a bad value re-applies a known setting rather than aborting
     * the handler.
     */
    private static <T extends Enum<T>> T parseEnum(Class<T> clazz, String name, T fallback) {
        try { return Enum.valueOf(clazz, name); } catch (IllegalArgumentException e) { return fallback; }
    }

    /**
     * Parses the trimmed text, clamps it into [min, max] and stores it, e.g. " 1.5 " with range
     * 0..1 stores 1.0; text that is not a number returns false and leaves the config untouched.
     */
    private static boolean applyDouble(ModConfigSpec.DoubleValue spec, String raw, double min, double max) {
        try { spec.set(Mth.clamp(Double.parseDouble(raw.trim()), min, max)); return true; }
        catch (NumberFormatException e) { return false; }
    }

    /**
     * Integer counterpart of applyDouble; a number beyond int range such as "9999999999" fails to
     * parse and returns false instead of being clamped.
     */
    private static boolean applyInt(ModConfigSpec.IntValue spec, String raw, int min, int max) {
        try { spec.set(Mth.clamp(Integer.parseInt(raw.trim()), min, max)); return true; }
        catch (NumberFormatException e) { return false; }
    }

    /**
     * Whole numbers print without decimals and others with two places in the root locale, so the
     * decimal mark is always a dot: 1.0 gives "1", 0.9999999 gives "1", 0.5 gives "0.50", 0.333
     * gives "0.33".
     */
    private static String formatDouble(double d) {
        if (Math.abs(d - Math.rint(d)) < 1e-6) return Integer.toString((int) Math.rint(d));
        return String.format(Locale.ROOT, "%.2f", d);
    }

    public static void handleServer(final ServerConfigPacket packet, final IPayloadContext context) {
        // Deferred to the main server thread because it mutates shared config and reads the player
        // list.
        context.enqueueWork(() -> {
            Player entity = context.player();
            // Only server-side players are handled; any other context exits without a reply.
            if (!(entity instanceof ServerPlayer serverPlayer)) return;

            // Decides both the fallback display name and whether the status text gets a translated
            // skill-setting argument.
            boolean isSkillKey = StarDragonConfig.BLOCK_DESTRUCTION_SKILLS.contains(packet.key());

            // Keys without a dedicated label, such as the skill keys and unknown keys, get null
            // here and are named by the fallback below.
            String configNameKey = switch (packet.key()) {
                case "timeAbilityMode" -> "gui.star_dragon.config.key.time_ability";
                case "blockDestructionMode" -> "gui.star_dragon.config.key.block_destruction";
                case "blockDestructionOreDrops" -> "gui.star_dragon.config.key.block_destruction_ore_drops";
                case "weatherRainFactor" -> "gui.star_dragon.config.key.weather_rain_factor";
                case "weatherThunderFactor" -> "gui.star_dragon.config.key.weather_thunder_factor";
                case "skyBlockedFactor" -> "gui.star_dragon.config.key.sky_blocked_factor";
                case "cubesRange" -> "gui.star_dragon.config.key.cubes_range";
                case "cubesBonusPer" -> "gui.star_dragon.config.key.cubes_bonus_per";
                case "cubesBonusMax" -> "gui.star_dragon.config.key.cubes_bonus_max";
                case "blockDestructionBlocksPerTick" -> "gui.star_dragon.config.key.blocks_per_tick";
                case "resetServerConfig" -> "gui.star_dragon.config.key.reset";
                default -> null;
            };
            Component configName = configNameKey != null
                    ? Component.translatable(configNameKey)
                    : (isSkillKey
                        ? Component.translatable("gui.star_dragon.config.block_destruction.skill." + packet.key())
                        : Component.literal(packet.key()));

            // Permission is checked after naming the setting so the refusal can say which setting
            // was rejected; non-operators change and save nothing.
            if (!serverPlayer.level().getServer().getPlayerList().isOp(new NameAndId(serverPlayer.getGameProfile()))) {
                PacketDistributor.sendToPlayer(serverPlayer,
                        ServerConfigSyncPacket.message(Component.translatable("gui.star_dragon.config.need_op_permission", configName)));
                return;
            }

            // Starts as the raw text; each branch overwrites it with the value actually stored, so
            // the reply reflects clamping and fallbacks.
            String appliedValue = packet.value();

            switch (packet.key()) {
                case "timeAbilityMode" -> {
                    // An unrecognised name keeps the current mode.
                    TimeAbilityMode mode = parseEnum(TimeAbilityMode.class, packet.value(), StarDragonConfig.TIME_ABILITY_MODE.get());
                    StarDragonConfig.TIME_ABILITY_MODE.set(mode);
                    appliedValue = mode.name();
                }
                case "blockDestructionMode" -> {
                    BlockDestructionMode mode = parseEnum(BlockDestructionMode.class, packet.value(), StarDragonConfig.BLOCK_DESTRUCTION_MODE.get());
                    StarDragonConfig.BLOCK_DESTRUCTION_MODE.set(mode);
                    appliedValue = mode.name();
                }
                case "blockDestructionOreDrops" -> {
                    // Any text other than "true", ignoring case, counts as false.
                    boolean enabled = Boolean.parseBoolean(packet.value());
                    StarDragonConfig.BLOCK_DESTRUCTION_ORE_DROPS.set(enabled);
                    appliedValue = Boolean.toString(enabled);
                }
                case "true_gravity_field", "supernova_explosion", "black_hole", "star_laser" -> {
                    // Unlike the mode keys, an unknown value falls back to GLOBAL rather than to
                    // the skill's current setting.
                    BlockDestructionSkillSetting setting = parseEnum(BlockDestructionSkillSetting.class, packet.value(), BlockDestructionSkillSetting.GLOBAL);
                    StarDragonConfig.setSkillBlockDestruction(packet.key(), setting);
                    appliedValue = setting.name();
                }
                // An unparsable number returns before saving and before any reply, so the sender
                // gets no feedback; on success the stored, clamped value is read back for the
                // reply.
                case "weatherRainFactor" -> { if (!applyDouble(StarDragonConfig.STARLIGHT_WEATHER_RAIN_FACTOR, packet.value(), 0.0, 1.0)) return; appliedValue = formatDouble(StarDragonConfig.STARLIGHT_WEATHER_RAIN_FACTOR.get()); }
                case "weatherThunderFactor" -> { if (!applyDouble(StarDragonConfig.STARLIGHT_WEATHER_THUNDER_FACTOR, packet.value(), 0.0, 1.0)) return; appliedValue = formatDouble(StarDragonConfig.STARLIGHT_WEATHER_THUNDER_FACTOR.get()); }
                case "skyBlockedFactor" -> { if (!applyDouble(StarDragonConfig.STARLIGHT_SKY_BLOCKED_FACTOR, packet.value(), 0.0, 1.0)) return; appliedValue = formatDouble(StarDragonConfig.STARLIGHT_SKY_BLOCKED_FACTOR.get()); }
                // Range is 1 to 32, so "40" stores 32.
                case "cubesRange" -> { if (!applyInt(StarDragonConfig.STARLIGHT_CUBES_RANGE, packet.value(), 1, 32)) return; appliedValue = Integer.toString(StarDragonConfig.STARLIGHT_CUBES_RANGE.get()); }
                case "cubesBonusPer" -> { if (!applyDouble(StarDragonConfig.STARLIGHT_CUBES_BONUS_PER, packet.value(), 0.0, 1.0)) return; appliedValue = formatDouble(StarDragonConfig.STARLIGHT_CUBES_BONUS_PER.get()); }
                case "cubesBonusMax" -> { if (!applyDouble(StarDragonConfig.STARLIGHT_CUBES_BONUS_MAX, packet.value(), 0.0, 1.0)) return; appliedValue = formatDouble(StarDragonConfig.STARLIGHT_CUBES_BONUS_MAX.get()); }
                // Clamped to 64..32768, so sending "10" stores 64.
                case "blockDestructionBlocksPerTick" -> { if (!applyInt(StarDragonConfig.BLOCK_DESTRUCTION_BLOCKS_PER_TICK, packet.value(), 64, 32768)) return; appliedValue = Integer.toString(StarDragonConfig.BLOCK_DESTRUCTION_BLOCKS_PER_TICK.get()); }
                // appliedValue stays as the raw packet text here, but the reset reply uses its own
                // status key and does not show it.
                case "resetServerConfig" -> StarDragonConfig.resetToDefaults();
                // Unknown keys return before saving and without a reply.
                default -> { return; }
            }

            // Reached only after a branch stored a value, so every successful change is persisted.
            StarDragonConfig.SPEC.save();
            // Only the enum, boolean, skill and reset keys map to fixed status texts; numeric keys
            // and enum names missing from these inner switches leave null.
            String statusKey = switch (packet.key()) {
                case "timeAbilityMode" -> switch (appliedValue) {
                    case "OFF" -> "gui.star_dragon.config.status.time_off";
                    case "TICK" -> "gui.star_dragon.config.status.time_tick";
                    case "TIME" -> "gui.star_dragon.config.status.time_time";
                    default -> null;
                };
                case "blockDestructionOreDrops" -> Boolean.parseBoolean(appliedValue) ? "gui.star_dragon.config.status.ore_drops_on" : "gui.star_dragon.config.status.ore_drops_off";
                case "true_gravity_field", "supernova_explosion", "black_hole", "star_laser" -> "gui.star_dragon.config.status.block_skill_set";
                case "blockDestructionMode" -> switch (appliedValue) {
                    case "ON" -> "gui.star_dragon.config.status.block_on";
                    case "OFF" -> "gui.star_dragon.config.status.block_off";
                    case "FTB_FORBID" -> "gui.star_dragon.config.status.block_ftb_forbid";
                    case "PARTIAL_PROTECTION" -> "gui.star_dragon.config.status.block_partial";
                    default -> null;
                };
                case "resetServerConfig" -> "gui.star_dragon.config.status.reset_done";
                default -> null;
            };
            Component status;
            // Skill keys pass the chosen setting as an argument, looked up by its lowercased name,
            // e.g. GLOBAL becomes "gui.star_dragon.config.block_destruction.setting.global".
            if (statusKey != null) status = isSkillKey
                    ? Component.translatable(statusKey, Component.translatable("gui.star_dragon.config.block_destruction.setting." + appliedValue.toLowerCase(Locale.ROOT)))
                    : Component.translatable(statusKey);
            else {
                // Numeric keys land here and show the generic block_set_to text with the formatted
                // value, e.g. "0.50" for a rain factor; only timeAbilityMode uses time_set_to.
                String setToKey = packet.key().equals("timeAbilityMode")
                        ? "gui.star_dragon.config.status.time_set_to"
                        : "gui.star_dragon.config.status.block_set_to";
                status = Component.translatable(setToKey, appliedValue);
            }
            // Built after the change, so the sync payload carrying this message already holds the
            // new config values.
            PacketDistributor.sendToPlayer(serverPlayer,
                    ServerConfigSyncPacket.message(Component.translatable("gui.star_dragon.config.change_notification", configName, status)));
        });
    }
}
