/*
 * Registers the mod's items on one deferred item register: standalone items built by their own
 * classes, and block items for the blocks in StarDragonModBlocks. Each block item takes its
 * block's registry path as its own name and looks the block up inside its factory, which relies on
 * the block registry being filled before the item registry runs. Standalone items start from fresh
 * properties. Block items instead adjust the properties they receive so that their names come from
 * the block's translation key.
 */
package com.dratalia.stardragon.init;

import com.dratalia.stardragon.item.EasterEggItem;
import com.dratalia.stardragon.item.MusicDiscStarDragonItem;
import com.dratalia.stardragon.item.StarAppleItem;
import com.dratalia.stardragon.item.StarBeefItem;
import com.dratalia.stardragon.item.StarBeetrootItem;
import com.dratalia.stardragon.item.StarCarrotItem;
import com.dratalia.stardragon.item.StarChickenItem;
import com.dratalia.stardragon.item.StarCodItem;
import com.dratalia.stardragon.item.StarFullIconItem;
import com.dratalia.stardragon.item.StarIconItem;
import com.dratalia.stardragon.item.StarMeatBowlItem;
import com.dratalia.stardragon.item.StarMelonSliceItem;
import com.dratalia.stardragon.item.StarMilkItem;
import com.dratalia.stardragon.item.StarMuttonItem;
import com.dratalia.stardragon.item.StarPorkchopItem;
import com.dratalia.stardragon.item.StarPotatoItem;
import com.dratalia.stardragon.item.StarRabbitItem;
import com.dratalia.stardragon.item.StarSaladItem;
import com.dratalia.stardragon.item.StarSalmonItem;
import com.dratalia.stardragon.item.StarSourceOfMagicItem;
import com.dratalia.stardragon.item.StarSweetberriesItem;
import com.dratalia.stardragon.item.StarTropicalFishItem;
import com.dratalia.stardragon.item.StardragontreatItem;
import com.dratalia.stardragon.item.StardustItem;
import com.dratalia.stardragon.item.SumItem;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Every field is a DeferredItem whose get() works only after the item registry event has run.
 * Items are created in the order they are declared here.
 */
public class StarDragonModItems {
	/**
	 * Items for blocks are registered on this register, not on the block register. Both registers
	 * must therefore be attached for the block-item factories to find their blocks.
	 */
	public static final DeferredRegister.Items REGISTRY = DeferredRegister.Items.createItems("star_dragon");
	/**
	 * The cast selects the overload that takes a supplier of fresh properties, the form used by
	 * every standalone item in this class.
	 */
	public static final DeferredItem<Item> STARDUST = REGISTRY.registerItem("stardust", StardustItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	/**
	 * getId() is available before registration, so the item's name always matches the block's
	 * path, and the block itself is fetched with get() only when the factory runs.
	 * useBlockDescriptionPrefix gives the item the block's translation key. The LORE component
	 * adds one tooltip line, translated from star_dragon.description.starcubess.
	 */
	public static final DeferredItem<Item> STARCUBESS = REGISTRY.registerItem(StarDragonModBlocks.STARCUBESS.getId().getPath(), properties -> new BlockItem(StarDragonModBlocks.STARCUBESS.get(), properties), props -> props.useBlockDescriptionPrefix().component(DataComponents.LORE, new ItemLore(List.of(Component.translatable("star_dragon.description.starcubess")))));
	/**
	 * The entries from here through STAR_TROPICAL_FISH each pass fresh, default properties to the
	 * item's own class. Any food or stack settings these items have must therefore come from those
	 * classes, not from this register.
	 */
	public static final DeferredItem<Item> STAR_APPLE = REGISTRY.registerItem("star_apple", StarAppleItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	public static final DeferredItem<Item> STAR_MELON_SLICE = REGISTRY.registerItem("star_melon_slice", StarMelonSliceItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	public static final DeferredItem<Item> STAR_SWEETBERRIES = REGISTRY.registerItem("star_sweetberries", StarSweetberriesItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	public static final DeferredItem<Item> STAR_CARROT = REGISTRY.registerItem("star_carrot", StarCarrotItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	public static final DeferredItem<Item> STAR_POTATO = REGISTRY.registerItem("star_potato", StarPotatoItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	public static final DeferredItem<Item> STAR_BEETROOT = REGISTRY.registerItem("star_beetroot", StarBeetrootItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	public static final DeferredItem<Item> STAR_BEEF = REGISTRY.registerItem("star_beef", StarBeefItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	public static final DeferredItem<Item> STAR_PORKCHOP = REGISTRY.registerItem("star_porkchop", StarPorkchopItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	public static final DeferredItem<Item> STAR_MUTTON = REGISTRY.registerItem("star_mutton", StarMuttonItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	public static final DeferredItem<Item> STAR_CHICKEN = REGISTRY.registerItem("star_chicken", StarChickenItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	public static final DeferredItem<Item> STAR_RABBIT = REGISTRY.registerItem("star_rabbit", StarRabbitItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	public static final DeferredItem<Item> STAR_COD = REGISTRY.registerItem("star_cod", StarCodItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	public static final DeferredItem<Item> STAR_SALMON = REGISTRY.registerItem("star_salmon", StarSalmonItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	public static final DeferredItem<Item> STAR_TROPICAL_FISH = REGISTRY.registerItem("star_tropical_fish", StarTropicalFishItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	/**
	 * This follows the same pattern as STARCUBESS but adds no lore: the name comes from the
	 * block's path, the block is looked up when the factory runs, and the item uses the block's
	 * translation key.
	 */
	public static final DeferredItem<Item> STAR_ORE = REGISTRY.registerItem(StarDragonModBlocks.STAR_ORE.getId().getPath(), properties -> new BlockItem(StarDragonModBlocks.STAR_ORE.get(), properties), props -> props.useBlockDescriptionPrefix());
	public static final DeferredItem<Item> STAR_DRAGON_TREAT = REGISTRY.registerItem("star_dragon_treat", StardragontreatItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	public static final DeferredItem<Item> STAR_MEAT_BOWL = REGISTRY.registerItem("star_meat_bowl", StarMeatBowlItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	public static final DeferredItem<Item> STAR_SALAD = REGISTRY.registerItem("star_salad", StarSaladItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	public static final DeferredItem<Item> STAR_MILK = REGISTRY.registerItem("star_milk", StarMilkItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	public static final DeferredItem<Item> END_STAR_ORE = REGISTRY.registerItem(StarDragonModBlocks.END_STAR_ORE.getId().getPath(), properties -> new BlockItem(StarDragonModBlocks.END_STAR_ORE.get(), properties), props -> props.useBlockDescriptionPrefix());
	public static final DeferredItem<Item> STAR_FULL_ICON = REGISTRY.registerItem("star_full_icon", StarFullIconItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	/**
	 * The name is written out here instead of being taken from the block's id. It equals the
	 * block's registry name, so renaming the block means editing this string as well. The block is
	 * passed to StarSourceOfMagicItem rather than to a plain BlockItem.
	 */
	public static final DeferredItem<Item> STAR_SOURCE_OF_MAGIC = REGISTRY.registerItem("star_source_of_magic", properties -> new StarSourceOfMagicItem(StarDragonModBlocks.STAR_SOURCE_OF_MAGIC.get(), properties), props -> props.useBlockDescriptionPrefix());
	public static final DeferredItem<Item> STAR_ICON = REGISTRY.registerItem("star_icon", StarIconItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	public static final DeferredItem<Item> SUPERNOVA_EXPLOSION_ITEM = REGISTRY.registerItem("supernova_explosion_item", SumItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	/**
	 * Built by the StarIconItem constructor with fresh properties, exactly like STAR_ICON. The two
	 * entries differ only in their registry name.
	 */
	public static final DeferredItem<Item> STAR_SOUL = REGISTRY.registerItem("star_soul", StarIconItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	public static final DeferredItem<Item> EASTER_EGG = REGISTRY.registerItem("easter_egg", EasterEggItem::new, (Supplier<Item.Properties>) Item.Properties::new);
	/**
	 * The four brick-family items follow the block-item pattern: each is named after its own block
	 * in StarDragonModBlocks and bound to it.
	 */
	public static final DeferredItem<Item> STAR_SKY_BRICKS = REGISTRY.registerItem(StarDragonModBlocks.STAR_SKY_BRICKS.getId().getPath(), properties -> new BlockItem(StarDragonModBlocks.STAR_SKY_BRICKS.get(), properties), props -> props.useBlockDescriptionPrefix());
	public static final DeferredItem<Item> STAR_SKY_BRICKS_STAIRS = REGISTRY.registerItem(StarDragonModBlocks.STAR_SKY_BRICKS_STAIRS.getId().getPath(), properties -> new BlockItem(StarDragonModBlocks.STAR_SKY_BRICKS_STAIRS.get(), properties), props -> props.useBlockDescriptionPrefix());
	public static final DeferredItem<Item> STAR_SKY_BRICKS_SLAB = REGISTRY.registerItem(StarDragonModBlocks.STAR_SKY_BRICKS_SLAB.getId().getPath(), properties -> new BlockItem(StarDragonModBlocks.STAR_SKY_BRICKS_SLAB.get(), properties), props -> props.useBlockDescriptionPrefix());
	public static final DeferredItem<Item> STAR_SKY_BRICKS_WALL = REGISTRY.registerItem(StarDragonModBlocks.STAR_SKY_BRICKS_WALL.getId().getPath(), properties -> new BlockItem(StarDragonModBlocks.STAR_SKY_BRICKS_WALL.get(), properties), props -> props.useBlockDescriptionPrefix());

	// 注册音乐碟
	public static final DeferredItem<Item> MUSIC_DISC_STAR_DRAGON = REGISTRY.registerItem(
			"music_disc_star_dragon",
			MusicDiscStarDragonItem::new
	);

}
