/*
 * Checks that the mod boots inside the shared test game and registers its content, and that
 * loading stops when Dragon Survival is absent. The helper ours counts one registry's entries
 * under the mod's namespace, and the first test compares those counts with fixed expectations, so
 * adding or removing a registration means updating them. The second test boots a separate game
 * with Dragon Survival removed and inspects the loading error.
 */
package com.dratalia.stardragon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.fml.launch.StandInLauncher;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class LoadingTest {
    /**
     * Filters on the identifier's namespace, so only entries the mod adds to the shared vanilla
     * registries are counted.
     */
    private static long ours(Registry<?> registry) {
        return registry.listElements().filter(h -> h.key().identifier().getNamespace().equals(StarDragonMod.MODID)).count();
    }

    @Test
    void loadsAndRegistersEverything() {
        StandInLauncher.Game game = GameTestSupport.game();
        assertEquals(8, ours(BuiltInRegistries.BLOCK));
        assertEquals(33, ours(BuiltInRegistries.ITEM));
        assertEquals(5, ours(BuiltInRegistries.ENTITY_TYPE));
        assertEquals(1, ours(BuiltInRegistries.BLOCK_ENTITY_TYPE));
        assertEquals(1, ours(BuiltInRegistries.MOB_EFFECT));
        assertEquals(3, ours(BuiltInRegistries.SOUND_EVENT));
        assertEquals(5, ours(BuiltInRegistries.LOOT_CONDITION_TYPE));
        assertEquals(1, ours(BuiltInRegistries.TRIGGER_TYPES));
        // Payloads are not a Registry, so they are counted from the network registry's keys,
        // matched on the literal namespace.
        assertEquals(22, NetworkRegistry.payloads().keySet().stream().filter(id -> id.getNamespace().equals("star_dragon")).count());
        assertEquals(1, game.keyMappings.getKeyMappings().size());
        assertTrue(game.serverPlayer != null && game.client.player != null, "one player joined server and client");
    }

    @Test
    void withoutDragonSurvivalLoadingStops() {
        GameTestSupport.game();
        StandInLauncher.ModLoadingException e = assertThrows(StandInLauncher.ModLoadingException.class,
                () -> StandInLauncher.boot(new StandInLauncher.Options().without("dragonsurvival")));
        // startsWith lets the message carry extra detail after the fixed text; passing the message
        // as the failure text shows what was actually thrown.
        assertTrue(e.getMessage().startsWith("Dragon Survival mod is required but not found!"), e.getMessage());
    }
}
