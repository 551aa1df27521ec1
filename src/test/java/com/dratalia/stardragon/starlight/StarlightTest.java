/*
 * Exercises the star dragon's starlight mechanics end to end in one running game. It reads star
 * power back from the HUD text as sky, weather, a roof and placed star cubes change, and checks
 * that a data-pack dimension rule overrides it after a reload. It also covers the summon ability
 * spawning orbiting cells and star food granting full power for a while. Each test sets up through
 * starDragonAt, ticks so server state reaches the client, then renders the HUD layer into a
 * text-capturing graphics object and compares the result with strings built by percent. restore
 * undoes everything a test touches, so the shared game, player and overworld stay reusable.
 */
package com.dratalia.stardragon.starlight;

import static org.junit.jupiter.api.Assertions.*;

import by.dragonsurvivalteam.dragonsurvival.DragonSurvival;
import by.dragonsurvivalteam.dragonsurvival.common.capability.DragonStateProvider;
import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.client.StarlightHudOverlay;
import com.dratalia.stardragon.entity.StarlightEntity;
import com.dratalia.stardragon.init.*;
import com.dratalia.stardragon.util.StarlightCalculator;
import com.dratalia.stardragon.util.StarlightDimensionRules;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.*;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.launch.StandInLauncher;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J19 starlight bar, J20 dimension rules, J21 starlight summon, J45 Starlight Replenish. */
class StarlightTest {
    static final Identifier STAR_DRAGON = Identifier.parse("star_dragon:star_dragon");
    static final Identifier STARLIGHT = Identifier.parse("star_dragon:starlight");
    /**
     * The fixed spot where the player stands; cleanup and the cell search are centred on it.
     */
    static final BlockPos AT = new BlockPos(200, 64, 200);
    /**
     * Expected values multiply this by config factors, so the assertions follow whatever the
     * config holds.
     */
    static final double NIGHT = 11 / 15.0; // the darkest sky over 15

    final StandInLauncher.Game game = GameTestSupport.game();
    final ServerPlayer player = GameTestSupport.player();
    final ServerLevel level = GameTestSupport.overworld();
    /**
     * Read when the test instance is built, before any test changes the clock, so restore can put
     * the original time back.
     */
    final long dayTime = level.getDayTime();
    /**
     * Every block position a test places, recorded so restore can break and clear each one even
     * after a failed assertion.
     */
    final List<BlockPos> placed = new ArrayList<>();
    /**
     * Taken before the test runs and invoked last in restore, after the final tick.
     */
    final Runnable gaze = GameTestSupport.keepGazeUntouched();

    @AfterEach
    void restore() {
        // Runs on the server thread, where block, entity and attachment changes are applied.
        game.onServer(() -> {
            for (BlockPos pos : placed) { // broken as a player would, untracked by the star cube tracker
                // The break event is posted while the block is still in place, so listeners see
                // the real state. Only then does setBlock with flag 3 replace it with air.
                game.postGame(new BreakBlockEvent(level, pos, level.getBlockState(pos), player));
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
            // Drops the calculator's cached values for this player, so a cached cube bonus cannot
            // carry into the next test.
            StarlightCalculator.clearPlayerCache(player.getUUID());
            // Searches twice as far as cells() does (128 against 64), so cells that drifted are
            // still discarded.
            level.getEntitiesOfClass(StarlightEntity.class, new AABB(AT).inflate(128)).forEach(StarlightEntity::discard);
            level.setDayTime(dayTime);
            level.setRainLevel(0);
            level.setThunderLevel(0);
            // Reset because the first test asserts the flag starts false and turns true at night.
            player.setData(ModAttachments.FIRST_NIGHT_PASSED.get(), false);
            GameTestSupport.resetPlayer();
            // Undoes any pack added by reloadWithPack, so the built-in dimension rules apply
            // again.
            StandInLauncher.reloadServerData(game);
        });
        // One tick lets the restored state reach the client before the next test begins.
        game.tick(1);
        gaze.run();
    }

    /** A star dragon in the open at AT, in clear weather at the given day time. */
    void starDragonAt(long time, boolean firstNightPassed) {
        // The +0.5 centres the player on AT's block, so the roof placed straight above AT covers
        // them. Zeroed rain and thunder leave only the sky and time to decide the power.
        game.onServer(() -> {
            DragonSurvival.setSpecies(player, STAR_DRAGON);
            // With the flag false, noon reads 50% plus a countdown to night; with it true, noon
            // reads 0%, as the later tests show.
            player.setData(ModAttachments.FIRST_NIGHT_PASSED.get(), firstNightPassed);
            player.snapTo(AT.getX() + 0.5, AT.getY(), AT.getZ() + 0.5);
            level.setDayTime(time);
            level.setRainLevel(0);
            level.setThunderLevel(0);
        });
    }

    /** The text the starlight HUD layer draws on the client now. */
    String hud() {
        List<String> texts = new ArrayList<>();
        // Overrides text so that each string the layer would draw is recorded instead, letting the
        // HUD be compared as plain text.
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor() {
            @Override
            public void text(Font font, String text, int x, int y, int color) {
                texts.add(text);
            }
        };
        for (RegisterGuiLayersEvent.Layer layer : game.guiLayers.getLayers()) {
            // Only the starlight layer renders here, so text from other layers cannot mix into the
            // result.
            if (layer.id().equals(StarlightHudOverlay.ID)) layer.layer().render(graphics, new DeltaTracker());
        }
        // The joined form matches expectations such as percent(0.5) + " | Until night 6:00".
        return String.join(" | ", texts);
    }

    static String percent(double starPower) {
        // The value is cast to float, scaled and rounded to a whole percent. For example, NIGHT
        // gives 0.7333f * 100 = 73.33, which rounds to 73, producing "Starlight 73%".
        return "Starlight " + Math.round((float) starPower * 100) + "%";
    }

    @Test
    void starPowerFollowsSkyWeatherRoofAndCubesToTheHud() {
        starDragonAt(6000, false);
        game.tick(2);
        assertEquals(percent(0.5) + " | Until night 6:00", hud()); // day time to nightfall at 13188
        game.onServer(() -> level.setRainLevel(1)); // rain darkens noon, but not into night
        game.tick(2);
        // Rain may darken the noon sky, but it must not set the first-night flag.
        assertFalse(player.getData(ModAttachments.FIRST_NIGHT_PASSED.get()));

        game.onServer(() -> {
            level.setRainLevel(0);
            // Day time 18000 is midnight, a clear night with the rain just removed.
            level.setDayTime(18000);
        });
        game.tick(2);
        assertTrue(player.getData(ModAttachments.FIRST_NIGHT_PASSED.get()));
        // The flag is set on the server and has reached the client's player copy within the two
        // ticks.
        assertTrue(game.client.player.getData(ModAttachments.FIRST_NIGHT_PASSED.get()));
        // Under a clear night sky the HUD shows only the percentage, with no countdown after it.
        assertEquals(percent(NIGHT), hud());

        game.onServer(() -> level.setRainLevel(1));
        game.tick(2);
        // The factors are read from the config, so these expectations track the configured values
        // rather than fixed numbers.
        assertEquals(percent(NIGHT * StarDragonConfig.STARLIGHT_WEATHER_RAIN_FACTOR.get()), hud());
        game.onServer(() -> level.setThunderLevel(1));
        game.tick(2);
        assertEquals(percent(NIGHT * StarDragonConfig.STARLIGHT_WEATHER_THUNDER_FACTOR.get()), hud());
        // A roof five blocks above AT, straight over the player's head.
        BlockPos roof = AT.offset(0, 5, 0);
        placed.add(roof);
        game.onServer(() -> {
            level.setRainLevel(0);
            level.setThunderLevel(0);
            // Weather is cleared in the same step, so only the sky-blocked factor applies to the
            // next reading.
            level.setBlock(roof, StarDragonModBlocks.STAR_SKY_BRICKS.get().defaultBlockState(), 3);
        });
        game.tick(2);
        assertEquals(percent(NIGHT * StarDragonConfig.STARLIGHT_SKY_BLOCKED_FACTOR.get()), hud());

        // Cubes placed by the player lift the power to full, which grants night_sky.
        AdvancementHolder nightSky = game.server.getAdvancements().get(Identifier.parse("star_dragon:star/night_sky"));
        // Revoked first, so the earn event fires even if the player already held the advancement.
        game.onServer(() -> player.getAdvancements().revoke(nightSky, "night_sky"));
        List<AdvancementHolder> earned = new ArrayList<>();
        Consumer<AdvancementEvent.AdvancementEarnEvent> listener = e -> earned.add(e.getAdvancement());
        // Registered on the global bus; unregistered in finally so a failing tick cannot leave it
        // collecting in later tests.
        NeoForge.EVENT_BUS.addListener(AdvancementEvent.AdvancementEarnEvent.class, listener);
        game.onServer(() -> {
            level.setBlock(roof, Blocks.AIR.defaultBlockState(), 3);
            // The roof is removed and six cubes are put in hand, one for each placement below.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(StarDragonModItems.STARCUBESS.get(), 6));
        });
        for (int i = 1; i <= 6; i++) {
            // Recorded before placing, so restore clears the cube even if the placement assertion
            // fails.
            placed.add(AT.offset(i, 0, 2));
            assertTrue(game.playerPlaceBlock(player, InteractionHand.MAIN_HAND, AT.offset(i, 0, 2)));
        }
        try {
            game.tick(21); // the cube bonus is cached for 20 ticks per spot
        } finally {
            NeoForge.EVENT_BUS.unregister(listener);
        }
        // Exactly one earn event, and it is for night_sky.
        assertEquals(List.of(nightSky), earned);
        // The cube bonus is the count times the per-cube bonus, capped by the configured maximum.
        // The total with the night value is then capped at 1.
        double expected = Math.min(1, NIGHT + Math.min(StarDragonConfig.STARLIGHT_CUBES_BONUS_MAX.get(), 6 * StarDragonConfig.STARLIGHT_CUBES_BONUS_PER.get()));
        assertEquals(percent(expected), hud());
    }

    /** Reloads the server data with one more pack holding starlight_dimensions.json on top of the class path's. */
    void reloadWithPack(String json) {
        // Extends the class-path "data" manager so every lookup returns the normal stack, except
        // that only the starlight dimensions location gets one extra resource holding the given
        // JSON.
        ResourceManager manager = new MultiPackResourceManager("data", Thread.currentThread().getContextClassLoader()) {
            @Override
            public List<Resource> getResourceStack(Identifier id) {
                List<Resource> stack = new ArrayList<>(super.getResourceStack(id));
                if (id.equals(StarlightDimensionRules.LOCATION)) {
                    // Appended last so it lies on top of the class path's copy; each open gets a
                    // fresh stream over the same bytes.
                    stack.add(new Resource(() -> new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8))));
                }
                return stack;
            }
        };
        game.onServer(() -> {
            // Posting the event collects the registered reload listeners, and each is then run
            // directly against this manager with an empty profiler.
            AddServerReloadListenersEvent event = game.postGame(new AddServerReloadListenersEvent());
            event.getListeners().values().forEach(listener -> listener.onResourceManagerReload(manager, new ProfilerFiller() {
            }));
        });
    }

    @Test
    void dataPackDimensionRuleChangesStarPowerAfterReload() {
        starDragonAt(6000, true); // noon after the first night: the built-in overworld rule gives 0
        game.tick(2);
        assertEquals(percent(0), hud());

        // A fixed 0.25 rule for the overworld replaces the built-in rule once the reload runs.
        reloadWithPack("{\"dimensions\": {\"minecraft:overworld\": {\"type\": \"fixed\", \"value\": 0.25}}}");
        game.tick(2);
        assertEquals(percent(0.25), hud());

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is redirected into a buffer to catch the load-failure message, and
        // restored in finally even if the reload throws.
        System.setErr(new PrintStream(log, true));
        try {
            // Deliberately cut-off JSON, so parsing fails.
            reloadWithPack("{\"dimensions\": {\"minecraft:overworld\": ");
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Failed to load starlight_dimensions.json"), log.toString());
        game.tick(2);
        // After the failed load, noon reads 0 again; the 0.25 from the previous pack is not kept.
        assertEquals(percent(0), hud());
    }

    List<StarlightEntity> cells() {
        // Only cells within 64 blocks of AT whose owner is this same player object, compared by
        // reference.
        return game.onServer(() -> level.getEntitiesOfClass(StarlightEntity.class, new AABB(AT).inflate(64),
                e -> e.getOwner() == player));
    }

    double meanDistance() {
        // The mean horizontal distance, ignoring height; it is 0 when there are no cells.
        return cells().stream().mapToDouble(c -> Math.hypot(c.getX() - player.getX(), c.getZ() - player.getZ())).average().orElse(0);
    }

    @Test
    void starlightSummonsOrbitingCellsScaledByGrowthWithCooldownAndCap() {
        // Midnight after the first night, so the dragon has starlight when it casts.
        starDragonAt(18000, true);
        game.tick(2);
        assertTrue(DragonSurvival.beginCast(player, STARLIGHT));
        // Enough ticks for the cast to finish and the cells to spawn.
        game.tick(72);
        // At the starting growth, one cast summons two cells.
        assertEquals(2, cells().size());
        double near = meanDistance();
        // Raising growth must widen the orbit: the mean distance has to grow by more than 2 blocks
        // within 60 ticks.
        game.onServer(() -> DragonStateProvider.getData(player).setGrowth(40));
        game.tick(60);
        assertTrue(meanDistance() > near + 2, near + " -> " + meanDistance());

        // Within the 200-tick summon interval a cast summons none.
        assertTrue(DragonSurvival.beginCast(player, STARLIGHT));
        game.tick(12);
        assertEquals(2, cells().size());

        // A dragon owning 20 cells when it takes the ability is cut to max_count 18; at the cap a cast adds none.
        game.onServer(() -> DragonSurvival.setSpecies(player, null));
        game.tick(1);
        game.onServer(() -> {
            for (int i = 0; i < 18; i++) {
                // Created straight from the entity type, owned by the player and placed two blocks
                // above them.
                StarlightEntity cell = ModEntities.STELLAR_CELL.get().create(level, EntitySpawnReason.MOB_SUMMONED);
                cell.snapTo(player.getX(), player.getY() + 2, player.getZ());
                cell.setOwner(player);
                level.addFreshEntity(cell);
            }
            DragonSurvival.setSpecies(player, STAR_DRAGON);
        });
        game.tick(1);
        // The 20 owned cells are cut to 18 within one tick.
        assertEquals(18, cells().size());
        // By the next cast, 72 + 60 + 12 + 1 + 1 + 60 = 206 ticks have passed since the first
        // cast, beyond the 200-tick interval. Only the cap can keep this cast from summoning.
        game.tick(60);
        assertTrue(DragonSurvival.beginCast(player, STARLIGHT));
        game.tick(12);
        assertEquals(18, cells().size());
    }

    @Test
    void starFoodGivesStarlightReplenishWithFullPowerAndHudCountdown() {
        starDragonAt(6000, true); // noon: no starlight of its own
        game.onServer(() -> {
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(StarDragonModItems.STAR_APPLE.get()));
            // Starts eating; the 33 ticks that follow cover the vanilla 32-tick eating time plus
            // one.
            player.startUsingItem(InteractionHand.MAIN_HAND);
        });
        game.tick(33);
        assertTrue(player.hasEffect(StarDragonModMobEffects.STARLIGHT_REPLENISH));
        assertEquals(percent(1) + " | Protected 0:59", hud()); // 4 nutrition: 60 s, now in its first second
        // Removing the effect drops power back to noon's 0, and the countdown disappears.
        game.onServer(() -> player.removeEffect(StarDragonModMobEffects.STARLIGHT_REPLENISH));
        game.tick(2);
        assertEquals(percent(0), hud());
    }
}
