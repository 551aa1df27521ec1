/*
 * Checks that a server config file in an older format is turned into the current enum settings
 * when the server loads it, and that a later save and reload keeps those values. Each test first
 * snapshots the server config file's text. Afterwards it writes that text back and reloads it, so
 * the next test starts from the original settings. Every direct file write must be followed by
 * load() before any config value is read, because the values only change when the loader runs.
 */
package com.dratalia.stardragon.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.StarDragonConfig.BlockDestructionMode;
import com.dratalia.stardragon.StarDragonConfig.BlockDestructionSkillSetting;
import com.dratalia.stardragon.StarDragonConfig.TimeAbilityMode;
import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.launch.StandInLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J39: a server config file in an older format is migrated when the server loads it, after the loader corrected it. */
class ConfigMigrationTest {
    private final StandInLauncher.Game game = GameTestSupport.game();
    /**
     * Resolves the on-disk file of the container's SERVER config; orElseThrow fails the test at
     * construction if no such config is registered.
     */
    private final Path path = game.container.getConfigs().stream()
            .filter(c -> c.getType() == ModConfig.Type.SERVER).findFirst().orElseThrow().getFullPath();
    private String current;

    @BeforeEach
    void remember() throws Exception {
        // The exact original text is kept so restore can put it back even after the test has
        // overwritten the file with old-format content.
        current = Files.readString(path);
    }

    @AfterEach
    void restore() throws Exception {
        Files.writeString(path, current);
        // Reloading after the write resets the in-memory values as well, not only the file.
        load();
    }

    private void load() {
        game.onServer(() -> {
            // The loader runs inside game.onServer, on the server side as a real server load
            // would. The lambda returns null only to give onServer a result, which is discarded.
            StandInLauncher.loadConfigs(game, ModConfig.Type.SERVER);
            return null;
        });
    }

    @Test
    void oldBooleansAndTheRenamedModeAreMigrated() throws Exception {
        // Old format: the booleans blockDestruction and timeAbility, and the skill value
        // FTB_PROTECTION. The assertions below expect true to become ON and TICK, and
        // FTB_PROTECTION to become PARTIAL_PROTECTION.
        Files.writeString(path, """
                [general]
                blockDestruction = true
                blockDestructionBlocksPerTick = 512
                timeAbility = true
                [skills]
                supernovaBlockDestruction = "FTB_PROTECTION"
                """);
        load();
        assertEquals(BlockDestructionMode.ON, StarDragonConfig.BLOCK_DESTRUCTION_MODE.get());
        assertEquals(TimeAbilityMode.TICK, StarDragonConfig.TIME_ABILITY_MODE.get());
        assertEquals(BlockDestructionSkillSetting.PARTIAL_PROTECTION, StarDragonConfig.SUPERNOVA_BLOCK_DESTRUCTION.get());
        StarDragonConfig.TIME_ABILITY_MODE.set(TimeAbilityMode.TIME); // changed later, as the settings screen does
        // Saving writes the migrated values together with the changed time mode. The reload must
        // therefore show TIME while keeping ON, PARTIAL_PROTECTION and the unrenamed 512.
        StarDragonConfig.SPEC.save();
        load(); // the next load reads the migrated file, not the backup of the old one again
        assertEquals(BlockDestructionSkillSetting.PARTIAL_PROTECTION, StarDragonConfig.SUPERNOVA_BLOCK_DESTRUCTION.get());
        assertEquals(BlockDestructionMode.ON, StarDragonConfig.BLOCK_DESTRUCTION_MODE.get());
        assertEquals(TimeAbilityMode.TIME, StarDragonConfig.TIME_ABILITY_MODE.get());
        assertEquals(512, StarDragonConfig.BLOCK_DESTRUCTION_BLOCKS_PER_TICK.get());

        // An old false turns the feature off; the global renamed mode is also taken at once.
        Files.writeString(path, """
                [general]
                blockDestructionMode = "FTB_PROTECTION"
                timeAbility = false
                """);
        load();
        // FTB_PROTECTION under the renamed general key maps to PARTIAL_PROTECTION as well, and an
        // old false maps to OFF.
        assertEquals(BlockDestructionMode.PARTIAL_PROTECTION, StarDragonConfig.BLOCK_DESTRUCTION_MODE.get());
        assertEquals(TimeAbilityMode.OFF, StarDragonConfig.TIME_ABILITY_MODE.get());
    }
}
