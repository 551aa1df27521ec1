/*
 * Builds one creative tab for the star_dragon namespace that lists every item and block of the
 * mod, and also places the same entries into vanilla creative tabs. REGISTRY only holds the
 * deferred tab. It becomes a real tab once the register is attached to an event bus, so STARDRAGON
 * cannot be resolved before registration. The static handler runs once for each tab being filled.
 * It adds items only to the five vanilla keys it checks, so STAR_DRAGON_TREAT and
 * STAR_SOURCE_OF_MAGIC appear only in the custom tab.
 */
package com.dratalia.stardragon.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = "star_dragon")
public class StarDragonModTabs {
	/**
	 * Deferred register keyed to the creative-tab registry. Entries added here resolve under the
	 * "star_dragon" namespace.
	 */
	public static final DeferredRegister<CreativeModeTab> REGISTRY = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "star_dragon");
	/**
	 * Registers the tab as star_dragon:stardragon. The icon is a supplier, so the Stardust stack
	 * is built lazily after items exist rather than at class load.
	 */
	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> STARDRAGON = REGISTRY.register("stardragon", () -> CreativeModeTab.builder().title(Component.translatable("item_group.star_dragon.stardragon"))
			.icon(() -> new ItemStack(StarDragonModItems.STARDUST.get())).displayItems((parameters, tabData) -> {
				// The order of these accept calls is the order the entries appear in the tab.
				tabData.accept(StarDragonModItems.STARDUST.get());
				// Blocks are added through asItem() because tab contents are item stacks, not
				// blocks.
				tabData.accept(StarDragonModBlocks.STARCUBESS.get().asItem());
				tabData.accept(StarDragonModItems.STAR_APPLE.get());
				tabData.accept(StarDragonModItems.STAR_MELON_SLICE.get());
				tabData.accept(StarDragonModItems.STAR_SWEETBERRIES.get());
				tabData.accept(StarDragonModItems.STAR_CARROT.get());
				tabData.accept(StarDragonModItems.STAR_POTATO.get());
				tabData.accept(StarDragonModItems.STAR_BEETROOT.get());
				tabData.accept(StarDragonModItems.STAR_BEEF.get());
				tabData.accept(StarDragonModItems.STAR_PORKCHOP.get());
				tabData.accept(StarDragonModItems.STAR_MUTTON.get());
				tabData.accept(StarDragonModItems.STAR_CHICKEN.get());
				tabData.accept(StarDragonModItems.STAR_RABBIT.get());
				tabData.accept(StarDragonModItems.STAR_COD.get());
				tabData.accept(StarDragonModItems.STAR_SALMON.get());
				tabData.accept(StarDragonModItems.STAR_TROPICAL_FISH.get());
				tabData.accept(StarDragonModBlocks.STAR_ORE.get().asItem());
				tabData.accept(StarDragonModItems.STAR_DRAGON_TREAT.get());
				tabData.accept(StarDragonModItems.STAR_MEAT_BOWL.get());
				tabData.accept(StarDragonModItems.STAR_SALAD.get());
				tabData.accept(StarDragonModItems.STAR_MILK.get());
				tabData.accept(StarDragonModBlocks.END_STAR_ORE.get().asItem());
				tabData.accept(StarDragonModItems.STAR_SOURCE_OF_MAGIC.get());
				tabData.accept(StarDragonModBlocks.STAR_SKY_BRICKS.get().asItem());
				tabData.accept(StarDragonModBlocks.STAR_SKY_BRICKS_STAIRS.get().asItem());
				tabData.accept(StarDragonModBlocks.STAR_SKY_BRICKS_SLAB.get().asItem());
				tabData.accept(StarDragonModBlocks.STAR_SKY_BRICKS_WALL.get().asItem());
				tabData.accept(StarDragonModItems.MUSIC_DISC_STAR_DRAGON.get());
			}).build());

	/**
	 * Called for every tab being built, vanilla or modded. Any tab key not matched below gets
	 * nothing added.
	 */
	@SubscribeEvent
	public static void buildTabContentsVanilla(BuildCreativeModeTabContentsEvent tabData) {
		// ResourceKey instances are interned, so == compares against the vanilla key constants by
		// identity.
		if (tabData.getTabKey() == CreativeModeTabs.INGREDIENTS) {
			tabData.accept(StarDragonModItems.STARDUST.get());
		} else if (tabData.getTabKey() == CreativeModeTabs.BUILDING_BLOCKS) {
			// The four sky-brick shapes go in beside the cube, in the same order as in the custom
			// tab.
			tabData.accept(StarDragonModBlocks.STARCUBESS.get().asItem());
			tabData.accept(StarDragonModBlocks.STAR_SKY_BRICKS.get().asItem());
			tabData.accept(StarDragonModBlocks.STAR_SKY_BRICKS_STAIRS.get().asItem());
			tabData.accept(StarDragonModBlocks.STAR_SKY_BRICKS_SLAB.get().asItem());
			tabData.accept(StarDragonModBlocks.STAR_SKY_BRICKS_WALL.get().asItem());
		} else if (tabData.getTabKey() == CreativeModeTabs.FOOD_AND_DRINKS) {
			tabData.accept(StarDragonModItems.STAR_APPLE.get());
			tabData.accept(StarDragonModItems.STAR_MELON_SLICE.get());
			tabData.accept(StarDragonModItems.STAR_SWEETBERRIES.get());
			tabData.accept(StarDragonModItems.STAR_CARROT.get());
			tabData.accept(StarDragonModItems.STAR_POTATO.get());
			tabData.accept(StarDragonModItems.STAR_BEETROOT.get());
			tabData.accept(StarDragonModItems.STAR_BEEF.get());
			tabData.accept(StarDragonModItems.STAR_PORKCHOP.get());
			tabData.accept(StarDragonModItems.STAR_MUTTON.get());
			tabData.accept(StarDragonModItems.STAR_CHICKEN.get());
			tabData.accept(StarDragonModItems.STAR_RABBIT.get());
			tabData.accept(StarDragonModItems.STAR_COD.get());
			tabData.accept(StarDragonModItems.STAR_SALMON.get());
			tabData.accept(StarDragonModItems.STAR_TROPICAL_FISH.get());
			tabData.accept(StarDragonModItems.STAR_MEAT_BOWL.get());
			tabData.accept(StarDragonModItems.STAR_SALAD.get());
			tabData.accept(StarDragonModItems.STAR_MILK.get());
		} else if (tabData.getTabKey() == CreativeModeTabs.NATURAL_BLOCKS) {
			// Both ores go to natural blocks, matching their separate places in the custom tab.
			tabData.accept(StarDragonModBlocks.STAR_ORE.get().asItem());
			tabData.accept(StarDragonModBlocks.END_STAR_ORE.get().asItem());
		} else if (tabData.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
			tabData.accept(StarDragonModItems.MUSIC_DISC_STAR_DRAGON.get());
		}
	}
}
