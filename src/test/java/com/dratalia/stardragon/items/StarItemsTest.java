/*
 * Exercises the mod's star items on the shared server. The food test eats each food through the
 * normal use-item path and checks the food level, the returned container and the starlight
 * replenish effect. The second test checks the music disc's song and sound files, then places the
 * source of magic block. After each test the player is reset and the 3x3 area around the placement
 * point is cleared, so the tests can run in any order.
 */
package com.dratalia.stardragon.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.init.ModSounds;
import com.dratalia.stardragon.init.StarDragonModBlocks;
import com.dratalia.stardragon.init.StarDragonModItems;
import com.dratalia.stardragon.init.StarDragonModMobEffects;
import com.dratalia.stardragon.item.StarMilkItem;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.launch.StandInLauncher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J43: the star foods, the music disc and the star source of magic item. */
class StarItemsTest {
    final StandInLauncher.Game game = GameTestSupport.game();
    final ServerPlayer player = GameTestSupport.player();
    final ServerLevel level = GameTestSupport.overworld();
    /**
     * Far from spawn so the placed block meets nothing else; restore clears the same spot and the
     * eight blocks around it.
     */
    final BlockPos pos = new BlockPos(-300, 70, -300);

    @AfterEach
    void restore() {
        game.onServer(() -> {
            GameTestSupport.resetPlayer();
            // The source of magic's root and its 8 ground parts.
            for (int x = -1; x <= 1; x++) {
                // Flag 3 updates neighbours and sends the change to clients, as a normal block
                // change does.
                for (int z = -1; z <= 1; z++) level.setBlock(pos.offset(x, 0, z), Blocks.AIR.defaultBlockState(), 3);
            }
        });
    }

    /** Eats the item from the main hand at the food level, as the player holding use does; returns what stays in the hand. */
    ItemStack eat(Item item, int foodLevel) {
        game.onServer(() -> {
            // Setting the food level first gives a known start, so each gain is the level after
            // eating minus this value.
            player.getFoodData().setFoodLevel(foodLevel);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
            player.startUsingItem(InteractionHand.MAIN_HAND);
        });
        // 32 ticks cover the standard eating time; the hand is read afterwards, once the server
        // has finished the use.
        game.tick(32);
        return player.getItemInHand(InteractionHand.MAIN_HAND);
    }

    int replenishTicks() {
        MobEffectInstance effect = player.getEffect(StarDragonModMobEffects.STARLIGHT_REPLENISH);
        // Returns zero when the effect is absent, so a food that gives none fails the duration
        // check instead of throwing.
        return effect == null ? 0 : effect.getDuration();
    }

    @Test
    void eatingEachKindOfStarFoodFeedsAndGivesBackTheContainer() {
        // The apple leaves an empty hand and raises food from 2 to 6; its replenish effect lasts
        // 1200 ticks, give or take one tick.
        assertTrue(eat(StarDragonModItems.STAR_APPLE.get(), 2).isEmpty());
        assertEquals(6, player.getFoodData().getFoodLevel());
        assertEquals(4 * 15 * 20, replenishTicks(), 1);

        // The bowl food returns its bowl and adds 10, taking food from 2 to 12.
        assertEquals(Items.BOWL, eat(StarDragonModItems.STAR_MEAT_BOWL.get(), 2).getItem());
        assertEquals(12, player.getFoodData().getFoodLevel());

        // Milk clears effects (the 200 s of the bowl) and then gives its own 60 s.
        assertEquals(Items.BUCKET, eat(StarDragonModItems.STAR_MILK.get(), 12).getItem());
        // The bowl's longer effect is gone, and what remains equals the milk's own constant, give
        // or take one tick.
        assertEquals(StarMilkItem.REPLENISH_TICKS, replenishTicks(), 1);

        // Eaten at 18, the treat brings food to 20, the game's food maximum, so any gain of 2 or
        // more passes.
        assertTrue(eat(StarDragonModItems.STAR_DRAGON_TREAT.get(), 18).isEmpty());
        assertEquals(20, player.getFoodData().getFoodLevel());
    }

    @Test
    void musicDiscPlaysItsSongAndSourceOfMagicItemPlacesTheBlock() {
        // Resolves the disc's song through the server's registries; orElseThrow fails if the stack
        // names no song.
        JukeboxSong song = JukeboxSong.fromStack(game.server.registryAccess(), new ItemStack(StarDragonModItems.MUSIC_DISC_STAR_DRAGON.get()))
                .orElseThrow().value();
        assertEquals(ModSounds.MUSIC_DISC_STAR_DRAGON.get(), song.soundEvent().value());
        assertEquals("Star Dragon", song.description().getString());
        for (var sound : List.of(ModSounds.MUSIC_DISC_STAR_DRAGON, ModSounds.MORSE_DIT, ModSounds.MORSE_DAH)) {
            // Each sound event must resolve to an actual sound in the client's sound manager,
            // picked with a fresh random source.
            assertNotNull(game.client.getSoundManager().getSoundEvent(sound.get().location()).getSound(RandomSource.create()), "its sound file");
        }

        game.onServer(() -> player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(StarDragonModItems.STAR_SOURCE_OF_MAGIC.get())));
        // Places the block as a player would; the single held item is used up and the block
        // appears at pos.
        assertTrue(game.playerPlaceBlock(player, InteractionHand.MAIN_HAND, pos));
        assertEquals(StarDragonModBlocks.STAR_SOURCE_OF_MAGIC.get(), level.getBlockState(pos).getBlock());
        assertTrue(player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty());
    }
}
