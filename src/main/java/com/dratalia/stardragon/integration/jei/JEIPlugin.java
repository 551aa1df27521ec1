/*
 * Hands JEI one display category and a fixed list of conversions from vanilla items to their star
 * variants. JEI finds the class through @JeiPlugin. Each recipe is tagged with the category's
 * RECIPE_TYPE, so the category registered in registerCategories is what renders them. The list is
 * written out here and not read from any recipe data.
 */
package com.dratalia.stardragon.integration.jei;

import com.dratalia.stardragon.StarDragonMod;
import com.dratalia.stardragon.init.StarDragonModItems;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

@JeiPlugin
public class JEIPlugin implements IModPlugin {
	/**
	 * Id that JEI uses to tell this plugin apart from others.
	 */
	public Identifier getPluginUid() {
		return StarDragonMod.res("jei_plugin");
	}

	/**
	 * Passes JEI's GUI helper to the category so it can build its icon and arrow drawables.
	 */
	public void registerCategories(IRecipeCategoryRegistration registration) {
		registration.addRecipeCategories(new StarConversionRecipeCategory(registration.getJeiHelpers().getGuiHelper()));
	}

	/**
	 * Builds 17 entries. Glow berries and glowstone dust each get their own entry even though both
	 * yield STARDUST.
	 */
	public void registerRecipes(IRecipeRegistration registration) {
		List<StarConversionRecipe> recipes = new ArrayList<>();
		recipes.add(recipe(Items.APPLE, StarDragonModItems.STAR_APPLE.get()));
		recipes.add(recipe(Items.MELON_SLICE, StarDragonModItems.STAR_MELON_SLICE.get()));
		recipes.add(recipe(Items.SWEET_BERRIES, StarDragonModItems.STAR_SWEETBERRIES.get()));
		recipes.add(recipe(Items.CARROT, StarDragonModItems.STAR_CARROT.get()));
		// The list overload makes one recipe whose input slot cycles through the raw and cooked
		// variants, here potato and then baked potato.
		recipes.add(recipe(List.of(Items.POTATO, Items.BAKED_POTATO), StarDragonModItems.STAR_POTATO.get()));
		recipes.add(recipe(Items.BEETROOT, StarDragonModItems.STAR_BEETROOT.get()));
		recipes.add(recipe(List.of(Items.BEEF, Items.COOKED_BEEF), StarDragonModItems.STAR_BEEF.get()));
		recipes.add(recipe(List.of(Items.PORKCHOP, Items.COOKED_PORKCHOP), StarDragonModItems.STAR_PORKCHOP.get()));
		recipes.add(recipe(List.of(Items.MUTTON, Items.COOKED_MUTTON), StarDragonModItems.STAR_MUTTON.get()));
		recipes.add(recipe(List.of(Items.CHICKEN, Items.COOKED_CHICKEN), StarDragonModItems.STAR_CHICKEN.get()));
		recipes.add(recipe(List.of(Items.RABBIT, Items.COOKED_RABBIT), StarDragonModItems.STAR_RABBIT.get()));
		recipes.add(recipe(List.of(Items.COD, Items.COOKED_COD), StarDragonModItems.STAR_COD.get()));
		recipes.add(recipe(List.of(Items.SALMON, Items.COOKED_SALMON), StarDragonModItems.STAR_SALMON.get()));
		recipes.add(recipe(Items.TROPICAL_FISH, StarDragonModItems.STAR_TROPICAL_FISH.get()));
		recipes.add(recipe(Items.GLOW_BERRIES, StarDragonModItems.STARDUST.get()));
		recipes.add(recipe(Items.GLOWSTONE_DUST, StarDragonModItems.STARDUST.get()));
		recipes.add(recipe(Items.MILK_BUCKET, StarDragonModItems.STAR_MILK.get()));
		registration.addRecipes(StarConversionRecipeCategory.RECIPE_TYPE, recipes);
	}

	/**
	 * Wraps the single input in a one-element list, so both overloads produce the same record
	 * shape.
	 */
	private static StarConversionRecipe recipe(ItemLike input, ItemLike output) {
		return new StarConversionRecipe(List.of(new ItemStack(input)), new ItemStack(output));
	}

	private static StarConversionRecipe recipe(List<? extends ItemLike> inputs, ItemLike output) {
		// Each input becomes a stack of count 1, kept in list order, which is the order JEI cycles
		// through.
		return new StarConversionRecipe(inputs.stream().map(i -> new ItemStack(i, 1)).toList(), new ItemStack(output));
	}
}
