/*
 * Checks which items the mod puts in its own creative tab and in five vanilla tabs, reading the
 * contents the shared game collected for each tab key. The mod's tab must hold 28 entries, from
 * stardust to the music disc. The vanilla tabs get the ingredient, the building and natural
 * blocks, the disc and 17 foods.
 */
package com.dratalia.stardragon.loading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratalia.stardragon.GameTestSupport;
import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.init.StarDragonModBlocks;
import com.dratalia.stardragon.init.StarDragonModItems;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.ItemLike;
import org.junit.jupiter.api.Test;

class CreativeTabsTest {
    @Test
    void modTabAndFiveVanillaTabsHoldTheModItems() {
        Map<ResourceKey<CreativeModeTab>, List<ItemLike>> tabs = GameTestSupport.game().tabContents;
        // The mod's tab is looked up under its own key; if no contents are recorded there, the
        // size check fails with a NullPointerException.
        List<ItemLike> own = tabs.get(ResourceKey.create(Registries.CREATIVE_MODE_TAB, StarDragonMod.res("stardragon")));
        assertEquals(28, own.size());
        assertEquals(StarDragonModItems.STARDUST.get(), own.getFirst());
        assertEquals(StarDragonModItems.MUSIC_DISC_STAR_DRAGON.get(), own.getLast());
        assertTrue(own.contains(StarDragonModItems.STAR_DRAGON_TREAT.get()) && own.contains(StarDragonModItems.STAR_SOURCE_OF_MAGIC.get()));

        // Each vanilla tab is compared as an exact ordered list, so adding, removing or reordering
        // an entry fails the test.
        assertEquals(List.of(StarDragonModItems.STARDUST.get()), tabs.get(CreativeModeTabs.INGREDIENTS));
        assertEquals(List.of(StarDragonModBlocks.STARCUBESS.get().asItem(), StarDragonModBlocks.STAR_SKY_BRICKS.get().asItem(),
                StarDragonModBlocks.STAR_SKY_BRICKS_STAIRS.get().asItem(), StarDragonModBlocks.STAR_SKY_BRICKS_SLAB.get().asItem(),
                StarDragonModBlocks.STAR_SKY_BRICKS_WALL.get().asItem()), tabs.get(CreativeModeTabs.BUILDING_BLOCKS));
        assertEquals(List.of(StarDragonModBlocks.STAR_ORE.get().asItem(), StarDragonModBlocks.END_STAR_ORE.get().asItem()),
                tabs.get(CreativeModeTabs.NATURAL_BLOCKS));
        assertEquals(List.of(StarDragonModItems.MUSIC_DISC_STAR_DRAGON.get()), tabs.get(CreativeModeTabs.TOOLS_AND_UTILITIES));
        // The food tab has 17 entries, each of them also in the mod's tab; it includes the milk
        // but not the treat.
        List<ItemLike> food = tabs.get(CreativeModeTabs.FOOD_AND_DRINKS);
        assertEquals(17, food.size());
        assertTrue(own.containsAll(food) && food.contains(StarDragonModItems.STAR_MILK.get()));
        assertTrue(!food.contains(StarDragonModItems.STAR_DRAGON_TREAT.get()));
    }
}
