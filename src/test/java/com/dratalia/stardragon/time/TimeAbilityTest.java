/*
 * Drives the time ability through its two config modes. In TICK mode the server tick rate follows
 * the client's scroll input and returns to normal after the cast; in TIME mode the overworld clock
 * is held during the cast and stepped by scroll. Each test saves the mode, casts with a star
 * dragon, posts a mouse-scroll event on the client so it sends a speed change, and checks server
 * state a few ticks later. Each finally block restores the mode and the player, and the TIME test
 * also restores the clock.
 */
package com.dratalia.stardragon.time;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import by.dragonsurvivalteam.dragonsurvival.DragonSurvival;
import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.StarDragonConfig;
import com.dratalia.stardragon.StarDragonConfig.TimeAbilityMode;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.client.MagicCircleHandler;
import com.dratalia.stardragon.effect.DayTimeEffect;
import com.mojang.authlib.GameProfile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.launch.StandInLauncher;
import net.neoforged.neoforge.client.event.InputEvent;
import org.junit.jupiter.api.Test;

/** J31 and J32: the shipped time ability, cast by a star dragon and steered by the client's mouse wheel. */
class TimeAbilityTest {
    private static final Identifier TIME = StarDragonMod.res("time");
    private final StandInLauncher.Game game = GameTestSupport.game();

    /** J31 (mode TICK): the tick rate follows the scroll, is restored after the cast, and another player may cast (the client sees its circle, which fades after). */
    @Test
    void tickModeFollowsTheScrollAndIsRestoredForTheNextCaster() throws Exception {
        // The configured mode is saved so finally can restore it.
        TimeAbilityMode mode = StarDragonConfig.TIME_ABILITY_MODE.get();
        MinecraftServer server = game.server;
        // A one-element array, so the lambda can assign the player and finally can remove it if it
        // was created.
        ServerPlayer[] other = new ServerPlayer[1];
        try {
            StarDragonConfig.TIME_ABILITY_MODE.set(TimeAbilityMode.TICK);
            ServerPlayer dragon = game.onServer(() -> GameTestSupport.starDragon(0));
            assertTrue(game.onServer(() -> DragonSurvival.beginCast(dragon, TIME)));
            game.tick(12); // cast time 10: the effect applies
            game.postGame(new InputEvent.MouseScrollingEvent(1)); // the client sends SyncTimeSpeed(+1)
            game.tick(1);
            assertEquals(40f, server.tickRateManager().tickrate()); // speed 1 + one step of 1
            game.onServer(() -> DragonSurvival.stopCast(dragon));
            game.tick(1);
            // Once the cast stops, the tick rate is back at the vanilla default of 20.
            assertEquals(20f, server.tickRateManager().tickrate());

            other[0] = game.onServer(() -> {
                // A second player with an offline-style UUID derived from its name, joined to the
                // server as a star dragon.
                ServerPlayer p = new ServerPlayer(server, server.overworld(), new GameProfile(
                        UUID.nameUUIDFromBytes("OfflinePlayer:TimeOther".getBytes(StandardCharsets.UTF_8)), "TimeOther"));
                server.getPlayerList().placeNewPlayer(p);
                DragonSurvival.setSpecies(p, StarDragonMod.res("star_dragon"));
                return p;
            });
            assertTrue(game.onServer(() -> DragonSurvival.beginCast(other[0], TIME)));
            game.tick(12);
            assertTrue(DragonSurvival.ability(other[0], TIME).isApplyingEffects()); // not blocked by time_ability_mutex
            // The client keeps a magic circle keyed by the caster's UUID while the cast applies.
            assertTrue(circles().containsKey(other[0].getUUID()));
            game.onServer(() -> DragonSurvival.stopCast(other[0]));
            game.tick(41); // restored, then the circle fades out (40 ticks)
            assertFalse(circles().containsKey(other[0].getUUID()));
        } finally {
            game.onServer(() -> {
                // Removed only if it was actually created before a failure.
                if (other[0] != null) server.getPlayerList().remove(other[0]);
                GameTestSupport.resetPlayer();
            });
            game.tick(1);
            StarDragonConfig.TIME_ABILITY_MODE.set(mode);
        }
    }

    /** J32 (mode TIME): the clock holds while casting, follows the scroll, and runs again after the cast. */
    @Test
    void dayTimeModeHoldsTheClockFollowsTheScrollAndReleasesIt() {
        TimeAbilityMode mode = StarDragonConfig.TIME_ABILITY_MODE.get();
        MinecraftServer server = game.server;
        long dayTime = server.overworld().getDayTime();
        // A random UUID that is not casting, used to ask whether anyone other than it holds the
        // clock.
        UUID someoneElse = UUID.randomUUID();
        try {
            StarDragonConfig.TIME_ABILITY_MODE.set(TimeAbilityMode.TIME);
            // The clock is started from a known time.
            game.onServer(() -> server.overworld().setDayTime(1000));
            ServerPlayer dragon = game.onServer(() -> GameTestSupport.starDragon(0));
            assertTrue(game.onServer(() -> DragonSurvival.beginCast(dragon, TIME)));
            game.tick(12);
            // Captured after the effect applies; five more ticks must leave it unchanged.
            long held = server.overworld().getDayTime();
            game.tick(5);
            assertEquals(held, server.overworld().getDayTime());
            assertTrue(DayTimeEffect.isAnyoneElseUsingDayTime(server, someoneElse)); // others are blocked meanwhile
            game.postGame(new InputEvent.MouseScrollingEvent(1)); // SyncTimeSpeed(+1): one step of 100
            game.tick(3);
            // One scroll step moves the held clock by exactly 100, and it then holds at the new
            // time.
            assertEquals(held + 100, server.overworld().getDayTime());
            game.onServer(() -> DragonSurvival.stopCast(dragon));
            game.tick(1);
            long released = server.overworld().getDayTime();
            game.tick(5);
            // Released, the clock runs freely again: 5 ticks advance it by 5.
            assertEquals(released + 5, server.overworld().getDayTime());
            assertFalse(DayTimeEffect.isAnyoneElseUsingDayTime(server, someoneElse));
        } finally {
            game.onServer(GameTestSupport::resetPlayer);
            game.tick(1);
            // Puts back the day time read before the test.
            game.onServer(() -> server.overworld().setDayTime(dayTime));
            StarDragonConfig.TIME_ABILITY_MODE.set(mode);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<UUID, ?> circles() throws ReflectiveOperationException {
        // The private static map is read by reflection; get(null) works because the field is
        // static.
        Field states = MagicCircleHandler.class.getDeclaredField("states");
        states.setAccessible(true);
        return (Map<UUID, ?>) states.get(null);
    }
}
