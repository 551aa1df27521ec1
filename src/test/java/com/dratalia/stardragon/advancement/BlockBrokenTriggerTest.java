/*
 * A starcubess break must earn the star/higher_dimension_gaze advancement only when a player
 * really breaks the block and no handler cancels the break. A Listener on the NeoForge bus acts as
 * a protection that cancels breaks while its flag is set, and records the id of each advancement
 * earned. The test makes a cancelled break, then runs ProtectionChecker's internal check and
 * expects nothing earned, then makes a real break and expects exactly that one id.
 */
package com.dratalia.stardragon.advancement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.init.StarDragonModBlocks;
import com.dratalia.stardragon.util.ProtectionChecker;
import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.launch.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import org.junit.jupiter.api.Test;

class BlockBrokenTriggerTest {
    /** A protection that cancels breaks while on, and a record of the advancements earned. */
    public static final class Listener {
        /**
         * Written by event handlers and read by the test, which may run on different threads, so
         * the list is copy-on-write and the flag is volatile.
         */
        final List<Identifier> earned = new CopyOnWriteArrayList<>();
        volatile boolean protect;

        /**
         * HIGHEST priority puts the cancel ahead of normal-priority handlers, which then see the
         * break already cancelled.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onBreak(BreakBlockEvent event) {
            if (protect) event.setCanceled(true);
        }

        @SubscribeEvent
        public void onEarn(AdvancementEvent.AdvancementEarnEvent event) {
            earned.add(event.getAdvancement().id());
        }
    }

    @Test
    void breakingStarcubessGrantsTheAdvancementUnlessCancelledOrInternal() {
        StandInLauncher.Game game = GameTestSupport.game();
        ServerLevel level = game.server.overworld();
        BlockPos pos = new BlockPos(40, 70, 40);
        Listener listener = new Listener();
        // A player of its own, so the shared player's advancements and easter egg stay untouched.
        ServerPlayer player = game.onServer(() -> {
            ServerPlayer p = new ServerPlayer(game.server, level, new GameProfile(UUID.randomUUID(), "Breaker"));
            // Stands one block above the block's y and two blocks away along z, close enough to
            // reach it.
            p.snapTo(40.5, 71, 42.5);
            // placeNewPlayer adds it to the server's player list, as a joining player would be.
            game.server.getPlayerList().placeNewPlayer(p);
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(pos, StarDragonModBlocks.STARCUBESS.get().defaultBlockState(), 3);
            return p;
        });
        NeoForge.EVENT_BUS.register(listener);
        try {
            listener.protect = true;
            assertFalse(game.playerDestroyBlock(player, pos), "a protection cancels the break");
            listener.protect = false;
            // The check must pass with the protection off, yet the next assertion requires that it
            // earned nothing.
            assertTrue(game.onServer(() -> ProtectionChecker.canBreakBlockEventsOnly(player, level, pos)), "an internal check passes");
            assertEquals(List.of(), listener.earned, "neither a cancelled break nor an internal check counts");

            assertTrue(game.playerDestroyBlock(player, pos));
            // Exactly one id: the real break earns the advancement once and earns nothing else.
            assertEquals(List.of(StarDragonMod.res("star/higher_dimension_gaze")), listener.earned);
        } finally {
            // Unregistered in finally, so the cancelling handler cannot affect breaks in later
            // tests.
            NeoForge.EVENT_BUS.unregister(listener);
            game.onServer(() -> {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                // Drops within 2 blocks are removed before the player leaves the list.
                level.getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(2)).forEach(ItemEntity::discard);
                game.server.getPlayerList().remove(player);
            });
        }
    }
}
