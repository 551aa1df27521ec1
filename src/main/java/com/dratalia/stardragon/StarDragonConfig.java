package com.dratalia.stardragon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds the block destruction, time ability and starlight settings, plus migrations that carry
 * values from older config keys and enum names into the current ones.
 */
public class StarDragonConfig {

    /**
     * Constant names are stored as text in the config file and in serialized skill strings, so
     * renaming one strands saved values. migratePartialProtectionRename handles one such old name.
     */
    public enum BlockDestructionMode {
        ON,
        /**
         * Partial protection (no FTB required): respects BreakEvent-based protections
         * (e.g. fdbosses, WorldGuard/region plugins).
         */
        PARTIAL_PROTECTION,
        /**
         * FTB-only: runs the BreakEvent protection check first, then forbids
         * destruction inside any claimed chunk.
         * Falls back to OFF when FTB Chunks is not loaded.
         */
        FTB_FORBID,
        OFF;

        /** Default mode for new configs. */
        public static BlockDestructionMode defaultValue() {
            return PARTIAL_PROTECTION;
        }

        /**
         * Resolve the effective mode considering available integrations.
         * FTB_FORBID needs FTB Chunks; without it, fall back to OFF.
         */
        public BlockDestructionMode safe() {
            // Only FTB_FORBID is downgraded. The loaded-mod check runs on every call, so without
            // FTB Chunks callers get OFF rather than a mode whose claim check cannot run.
            if (this == FTB_FORBID && !ModList.get().isLoaded("ftbchunks")) {
                return OFF;
            }
            return this;
        }
    }

    /** Per-skill override for block destruction mode. GLOBAL follows the global setting. */
    public enum BlockDestructionSkillSetting {
        /**
         * Apart from GLOBAL, the names mirror BlockDestructionMode one-to-one, and
         * getBlockDestructionMode relies on that.
         */
        GLOBAL, ON, PARTIAL_PROTECTION, FTB_FORBID, OFF;
    }

    /** Time manipulation ability modes */
    public enum TimeAbilityMode {
        OFF,   // Time control disabled
        TICK,  // Game tick rate control only
        TIME   // Daytime sun control only
    }

    /** All block-destruction skill keys. */
    public static final List<String> BLOCK_DESTRUCTION_SKILLS = List.of(
            "black_hole",
            "supernova_explosion",
            "true_gravity_field",
            "star_laser"
    );

    public static final ModConfigSpec SPEC;

    // General settings
    public static final ModConfigSpec.EnumValue<BlockDestructionMode> BLOCK_DESTRUCTION_MODE;
    /** Max blocks actually destroyed per tick by chunked block destruction (supernova/star laser). */
    public static final ModConfigSpec.IntValue BLOCK_DESTRUCTION_BLOCKS_PER_TICK;
    /** Whether block destruction skills (supernova/star laser) drop ores. Default false to reduce entity lag. */
    public static final ModConfigSpec.BooleanValue BLOCK_DESTRUCTION_ORE_DROPS;
    public static final ModConfigSpec.EnumValue<TimeAbilityMode> TIME_ABILITY_MODE;

    // Skill settings
    public static final ModConfigSpec.EnumValue<BlockDestructionSkillSetting> BLACK_HOLE_BLOCK_DESTRUCTION;
    public static final ModConfigSpec.EnumValue<BlockDestructionSkillSetting> SUPERNOVA_BLOCK_DESTRUCTION;
    public static final ModConfigSpec.EnumValue<BlockDestructionSkillSetting> TRUE_GRAVITY_FIELD_BLOCK_DESTRUCTION;
    public static final ModConfigSpec.EnumValue<BlockDestructionSkillSetting> STAR_LASER_BLOCK_DESTRUCTION;

    // Starlight settings
    public static final ModConfigSpec.DoubleValue STARLIGHT_WEATHER_RAIN_FACTOR;
    public static final ModConfigSpec.DoubleValue STARLIGHT_WEATHER_THUNDER_FACTOR;
    public static final ModConfigSpec.DoubleValue STARLIGHT_SKY_BLOCKED_FACTOR;
    public static final ModConfigSpec.IntValue STARLIGHT_CUBES_RANGE;
    public static final ModConfigSpec.DoubleValue STARLIGHT_CUBES_BONUS_PER;
    public static final ModConfigSpec.DoubleValue STARLIGHT_CUBES_BONUS_MAX;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // ===== General =====
        builder.push("general");

        BLOCK_DESTRUCTION_MODE = builder
                .comment("Block destruction mode for skills (ON, PARTIAL_PROTECTION, FTB_FORBID, OFF). "
                        + "ON destroys everything without checks. "
                        + "PARTIAL_PROTECTION (partial protection) respects BreakEvent-based protections "
                        + "(fdbosses/WorldGuard etc.) and does not require FTB. "
                        + "FTB_FORBID also runs the BreakEvent protection check, then forbids destruction in any claimed chunk "
                        + "(requires FTB Chunks).")
                .defineEnum("blockDestructionMode", BlockDestructionMode.defaultValue());

        // Example: at the default 2048, clearing 100,000 blocks takes 49 ticks (100,000 / 2048 ≈
        // 48.8, rounded up).
        BLOCK_DESTRUCTION_BLOCKS_PER_TICK = builder
                .comment("Max blocks actually destroyed per tick by chunked block destruction (supernova, star laser). Higher values finish faster but can cause lag spikes.")
                .defineInRange("blockDestructionBlocksPerTick", 2048, 64, 32768);

        BLOCK_DESTRUCTION_ORE_DROPS = builder
                .comment("Whether block destruction skills (supernova, star laser) drop ores. Default false to reduce item entity lag.")
                .define("blockDestructionOreDrops", false);

        // The default is TIME, but a migrated config with timeAbility = true gets TICK instead.
        TIME_ABILITY_MODE = builder
                .comment("Time manipulation ability mode: OFF (disabled), TICK (tick rate control), TIME (daytime sun control)")
                .defineEnum("timeAbilityMode", TimeAbilityMode.TIME);

        builder.pop(); // general

        // ===== Skills =====
        builder.push("skills");

        BLACK_HOLE_BLOCK_DESTRUCTION = builder
                .comment("Black Hole block destruction override: GLOBAL (follow blockDestructionMode), ON (always enabled), PARTIAL_PROTECTION (partial protection: BreakEvent-based, no FTB needed), FTB_FORBID (FTB-only: run BreakEvent protection check, then forbid in claimed chunks), OFF (disabled)")
                .defineEnum("blackHoleBlockDestruction", BlockDestructionSkillSetting.GLOBAL);

        SUPERNOVA_BLOCK_DESTRUCTION = builder
                .comment("Supernova Explosion block destruction override: GLOBAL (follow blockDestructionMode), ON (always enabled), PARTIAL_PROTECTION (partial protection: BreakEvent-based, no FTB needed), FTB_FORBID (FTB-only: run BreakEvent protection check, then forbid in claimed chunks), OFF (disabled)")
                .defineEnum("supernovaBlockDestruction", BlockDestructionSkillSetting.GLOBAL);

        TRUE_GRAVITY_FIELD_BLOCK_DESTRUCTION = builder
                .comment("True Gravity Field block destruction override: GLOBAL (follow blockDestructionMode), ON (always enabled), PARTIAL_PROTECTION (partial protection: BreakEvent-based, no FTB needed), FTB_FORBID (FTB-only: run BreakEvent protection check, then forbid in claimed chunks), OFF (disabled)")
                .defineEnum("trueGravityFieldBlockDestruction", BlockDestructionSkillSetting.GLOBAL);

        STAR_LASER_BLOCK_DESTRUCTION = builder
                .comment("Stellar Laser block destruction override: GLOBAL (follow blockDestructionMode), ON (always enabled), PARTIAL_PROTECTION (partial protection: BreakEvent-based, no FTB needed), FTB_FORBID (FTB-only: run BreakEvent protection check, then forbid in claimed chunks), OFF (disabled)")
                .defineEnum("starLaserBlockDestruction", BlockDestructionSkillSetting.GLOBAL);

        builder.pop(); // skills

        // ===== Starlight =====
        builder.push("starlight");

        STARLIGHT_WEATHER_RAIN_FACTOR = builder
                .comment("Weather factor when raining")
                .defineInRange("weatherRainFactor", 0.7, 0.0, 1.0);

        STARLIGHT_WEATHER_THUNDER_FACTOR = builder
                .comment("Weather factor when thundering")
                .defineInRange("weatherThunderFactor", 0.5, 0.0, 1.0);

        STARLIGHT_SKY_BLOCKED_FACTOR = builder
                .comment("Sky-open factor when sky is blocked (underground)")
                .defineInRange("skyBlockedFactor", 0.6, 0.0, 1.0);

        STARLIGHT_CUBES_RANGE = builder
                .comment("Star cubes scan radius (blocks)")
                .defineInRange("cubesRange", 6, 1, 32);

        STARLIGHT_CUBES_BONUS_PER = builder
                .comment("Star power bonus per nearby star cube block")
                .defineInRange("cubesBonusPer", 0.05, 0.0, 1.0);

        // With the default 0.05 per cube, 20 cubes in range already reach the 1.0 cap.
        STARLIGHT_CUBES_BONUS_MAX = builder
                .comment("Maximum star power bonus from cubes. 1.0 means no effective cap (star power itself is still capped at 100%).")
                .defineInRange("cubesBonusMax", 1.0, 0.0, 1.0);

        builder.pop(); // starlight

        SPEC = builder.build();
    }

    /** Restore all settings to defaults; optionally save to disk. */
    public static void resetToDefaults(boolean save) {
        // Every defined value must appear here. With save=false only the in-memory values change
        // and the file is left as it was.
        BLOCK_DESTRUCTION_MODE.set(BLOCK_DESTRUCTION_MODE.getDefault());
        BLOCK_DESTRUCTION_BLOCKS_PER_TICK.set(BLOCK_DESTRUCTION_BLOCKS_PER_TICK.getDefault());
        BLOCK_DESTRUCTION_ORE_DROPS.set(BLOCK_DESTRUCTION_ORE_DROPS.getDefault());
        TIME_ABILITY_MODE.set(TIME_ABILITY_MODE.getDefault());
        BLACK_HOLE_BLOCK_DESTRUCTION.set(BLACK_HOLE_BLOCK_DESTRUCTION.getDefault());
        SUPERNOVA_BLOCK_DESTRUCTION.set(SUPERNOVA_BLOCK_DESTRUCTION.getDefault());
        TRUE_GRAVITY_FIELD_BLOCK_DESTRUCTION.set(TRUE_GRAVITY_FIELD_BLOCK_DESTRUCTION.getDefault());
        STAR_LASER_BLOCK_DESTRUCTION.set(STAR_LASER_BLOCK_DESTRUCTION.getDefault());
        STARLIGHT_WEATHER_RAIN_FACTOR.set(STARLIGHT_WEATHER_RAIN_FACTOR.getDefault());
        STARLIGHT_WEATHER_THUNDER_FACTOR.set(STARLIGHT_WEATHER_THUNDER_FACTOR.getDefault());
        STARLIGHT_SKY_BLOCKED_FACTOR.set(STARLIGHT_SKY_BLOCKED_FACTOR.getDefault());
        STARLIGHT_CUBES_RANGE.set(STARLIGHT_CUBES_RANGE.getDefault());
        STARLIGHT_CUBES_BONUS_PER.set(STARLIGHT_CUBES_BONUS_PER.getDefault());
        STARLIGHT_CUBES_BONUS_MAX.set(STARLIGHT_CUBES_BONUS_MAX.getDefault());
        if (save) {
            SPEC.save();
        }
    }

    /** Restore all settings to defaults and save to disk. */
    public static void resetToDefaults() {
        resetToDefaults(true);
    }

    // ===== Per-skill helpers =====

    public static BlockDestructionSkillSetting getSkillSetting(String skillKey) {
        // Keys must match BLOCK_DESTRUCTION_SKILLS exactly. An unknown key yields GLOBAL, so a
        // misspelled skill silently follows the global mode.
        return switch (skillKey) {
            case "black_hole" -> BLACK_HOLE_BLOCK_DESTRUCTION.get();
            case "supernova_explosion" -> SUPERNOVA_BLOCK_DESTRUCTION.get();
            case "true_gravity_field" -> TRUE_GRAVITY_FIELD_BLOCK_DESTRUCTION.get();
            case "star_laser" -> STAR_LASER_BLOCK_DESTRUCTION.get();
            default -> BlockDestructionSkillSetting.GLOBAL;
        };
    }

    public static void setSkillBlockDestruction(String skillKey, BlockDestructionSkillSetting setting) {
        // There is no default branch, so an unknown key is ignored and nothing changes. Nothing is
        // saved to disk here.
        switch (skillKey) {
            case "black_hole" -> BLACK_HOLE_BLOCK_DESTRUCTION.set(setting);
            case "supernova_explosion" -> SUPERNOVA_BLOCK_DESTRUCTION.set(setting);
            case "true_gravity_field" -> TRUE_GRAVITY_FIELD_BLOCK_DESTRUCTION.set(setting);
            case "star_laser" -> STAR_LASER_BLOCK_DESTRUCTION.set(setting);
        }
    }

    /** Resolve effective block destruction mode for a skill (accounts for GLOBAL override and safe fallback). */
    public static BlockDestructionMode getBlockDestructionMode(String skillKey) {
        // safe() is applied on both the global and the per-skill path, so FTB_FORBID never comes
        // back without FTB Chunks. ON and OFF need no fallback.
        BlockDestructionMode global = BLOCK_DESTRUCTION_MODE.get().safe();
        BlockDestructionSkillSetting setting = getSkillSetting(skillKey);
        return switch (setting) {
            case GLOBAL -> global;
            case ON -> BlockDestructionMode.ON;
            case PARTIAL_PROTECTION -> BlockDestructionMode.PARTIAL_PROTECTION.safe();
            case FTB_FORBID -> BlockDestructionMode.FTB_FORBID.safe();
            case OFF -> BlockDestructionMode.OFF;
        };
    }

    // ===== Serialization helpers =====

    /** Serialize per-skill settings as "key:VALUE,key:VALUE,..." */
    public static String serializeSkillSettings() {
        // Always emits every key, in BLOCK_DESTRUCTION_SKILLS order, e.g.
        // "black_hole:GLOBAL,supernova_explosion:OFF,true_gravity_field:GLOBAL,star_laser:ON". It
        // uses name(), so the output round-trips through valueOf in deserializeSkillSettings.
        StringBuilder sb = new StringBuilder();
        for (String key : BLOCK_DESTRUCTION_SKILLS) {
            if (sb.length() > 0) sb.append(',');
            sb.append(key).append(':').append(getSkillSetting(key).name());
        }
        return sb.toString();
    }

    /** Deserialize per-skill settings from "key:VALUE,..." (malformed entries are skipped). */
    public static void deserializeSkillSettings(String data) {
        // Null or empty input leaves all settings untouched. Parsing is exact, with no trimming
        // and case-sensitive names, so "star_laser: on" is dropped. An entry with no colon, an
        // unknown value or an unknown key is skipped without affecting the rest. Nothing is saved
        // to disk here.
        if (data == null || data.isEmpty()) return;
        for (String part : data.split(",")) {
            String[] kv = part.split(":", 2);
            if (kv.length == 2) {
                try {
                    setSkillBlockDestruction(kv[0], BlockDestructionSkillSetting.valueOf(kv[1]));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    // ===== Migration =====
    // The loader backs a file that is not correct for its spec up as <name>-1.toml.bak, writes it
    // back corrected (old keys removed, refused values such as FTB_PROTECTION reset to defaults) and
    // only then fires Loading, so the migrations read that backup: what the file held before.

    private static final long RUN_START = System.currentTimeMillis();
    private static final Map<Path, String> BACKUPS_READ = new HashMap<>();

    static Path backupOf(ModConfig config) {
        Path path = config.getFullPath();
        return path.resolveSibling(path.getFileName().toString().replace(".toml", "-1.toml.bak"));
    }

    /**
     * Whether the loader has just backed the file up to correct it. A backup made before this run,
     * or one that an earlier load of this run already read, is not this load's.
     */
    static boolean justBackedUp(ModConfig config) {
        Path backup = backupOf(config);
        try {
            String held = Files.readString(backup);
            return Files.getLastModifiedTime(backup).toMillis() >= RUN_START && !held.equals(BACKUPS_READ.put(backup, held));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Migrate old boolean blockDestruction → blockDestructionMode.
     */
    public static void migrateOldBlockDestructionConfig(ModConfig configLoaded) {
        try {
            // If the backup can't be read, migration is skipped silently and the loaded values stay
            // as they are.
            String content = Files.readString(backupOf(configLoaded));
            // The mode check must come first. "blockDestruction" is a prefix of
            // "blockDestructionMode", so a current file would otherwise pass the next check.
            if (content.contains("blockDestructionMode")) return;
            if (!content.contains("blockDestruction")) return;

            // The \s*= right after the name keeps keys such as blockDestructionBlocksPerTick from
            // matching.
            Matcher m = Pattern.compile("blockDestruction\\s*=\\s*(true|false)").matcher(content);
            if (m.find()) {
                boolean oldValue = Boolean.parseBoolean(m.group(1));
                // An old true maps to ON, which runs no protection checks. An old false maps to
                // OFF.
                BLOCK_DESTRUCTION_MODE.set(oldValue ? BlockDestructionMode.ON : BlockDestructionMode.OFF);
                SPEC.save();
                StarDragonMod.LOGGER.info("[StarDragon] Migrated blockDestruction={} → blockDestructionMode={}", oldValue, BLOCK_DESTRUCTION_MODE.get());
            }
        } catch (IOException ignored) {}
    }

    /**
     * Migrate old boolean timeAbility → timeAbilityMode.
     * Old config had `timeAbility = true/false`.
     * New config uses `timeAbilityMode = OFF/TICK/TIME`.
     */
    public static void migrateOldTimeAbilityConfig(ModConfig configLoaded) {
        try {
            String content = Files.readString(backupOf(configLoaded));
            // Already migrated
            if (content.contains("timeAbilityMode")) return;
            if (!content.contains("timeAbility")) return;

            Pattern p = Pattern.compile("timeAbility\\s*=\\s*(true|false)");
            for (String line : content.split("\\R")) {
                // Lines starting with # are skipped so that comment text can't trigger the
                // migration. The first real match wins and ends the scan.
                if (line.trim().startsWith("#")) continue;
                Matcher m = p.matcher(line);
                if (m.find()) {
                    boolean oldValue = Boolean.parseBoolean(m.group(1));
                    // An old true maps to TICK, not to the current default TIME.
                    TIME_ABILITY_MODE.set(oldValue ? TimeAbilityMode.TICK : TimeAbilityMode.OFF);
                    SPEC.save();
                    StarDragonMod.LOGGER.info("[StarDragon] Migrated timeAbility={} → timeAbilityMode={}", oldValue, TIME_ABILITY_MODE.get());
                    return;
                }
            }
        } catch (IOException ignored) {}
    }

    /**
     * Migrate the renamed enum value FTB_PROTECTION → PARTIAL_PROTECTION: the global and per-skill
     * keys that held it take the new name in force and in the file.
     */
    public static void migratePartialProtectionRename(ModConfig configLoaded) {
        try {
            String content = Files.readString(backupOf(configLoaded));
            if (!content.contains("FTB_PROTECTION")) return;

            // The spacing and quotes match how the value is written in the file.
            if (content.contains("blockDestructionMode = \"FTB_PROTECTION\"")) {
                BLOCK_DESTRUCTION_MODE.set(BlockDestructionMode.PARTIAL_PROTECTION);
            }
            Map.of("blackHoleBlockDestruction", BLACK_HOLE_BLOCK_DESTRUCTION, "supernovaBlockDestruction", SUPERNOVA_BLOCK_DESTRUCTION,
                    "trueGravityFieldBlockDestruction", TRUE_GRAVITY_FIELD_BLOCK_DESTRUCTION, "starLaserBlockDestruction", STAR_LASER_BLOCK_DESTRUCTION)
                    .forEach((key, skill) -> {
                        if (content.contains(key + " = \"FTB_PROTECTION\"")) skill.set(BlockDestructionSkillSetting.PARTIAL_PROTECTION);
                    });
            SPEC.save();
            StarDragonMod.LOGGER.info("[StarDragon] Migrated legacy enum FTB_PROTECTION -> PARTIAL_PROTECTION");
        } catch (IOException ignored) {}
    }
}
