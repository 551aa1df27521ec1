/*
 * Draws each conversion as an input slot, a furnace-texture arrow and an output slot, with a
 * caption line above them, inside an 82×34 area. RECIPE_TYPE links this category to the recipes
 * the plugin registers. The icon and the arrow are built once in the constructor. setRecipe and
 * draw then place slots and paint the arrow and caption on every render.
 */
package com.dratalia.stardragon.integration.jei;

import com.dratalia.stardragon.init.StarDragonModItems;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class StarConversionRecipeCategory implements IRecipeCategory<StarConversionRecipe> {
	/**
	 * Id star_dragon:star_conversion. JEIPlugin passes this same constant to addRecipes.
	 */
	public static final IRecipeType<StarConversionRecipe> RECIPE_TYPE = IRecipeType.create(Identifier.fromNamespaceAndPath("star_dragon", "star_conversion"), StarConversionRecipe.class);
	private final IDrawable icon;
	private final IDrawable arrow;

	public StarConversionRecipeCategory(IGuiHelper guiHelper) {
		// Built at construction, so STAR_FULL_ICON must already be registered when JEI creates the
		// category.
		this.icon = guiHelper.createDrawableItemStack(new ItemStack(StarDragonModItems.STAR_FULL_ICON.get()));
		// Crops a 24×17 region starting at (79,34) of the vanilla furnace GUI texture.
		this.arrow = guiHelper.createDrawable(Identifier.fromNamespaceAndPath("minecraft", "textures/gui/container/furnace.png"), 79, 34, 24, 17);
	}

	@Override
	public IRecipeType<StarConversionRecipe> getRecipeType() {
		return RECIPE_TYPE;
	}

	@Override
	public net.minecraft.network.chat.Component getTitle() {
		return Component.translatable("jei.star_dragon.category.star_conversion");
	}

	@Override
	public int getWidth() {
		// Wide enough to hold the output slot, which starts at x=57.
		return 82;
	}

	@Override
	public int getHeight() {
		return 34;
	}

	@Override
	public IDrawable getIcon() {
		return icon;
	}

	@Override
	public void setRecipe(IRecipeLayoutBuilder builder, StarConversionRecipe recipe, IFocusGroup focuses) {
		// Both slots sit at y=9, below the caption drawn at y=0. The input at x=1 and the output
		// at x=57 leave room for the arrow drawn at x=24.
		builder.addSlot(RecipeIngredientRole.INPUT, 1, 9).addItemStacks(recipe.inputs());
		builder.addSlot(RecipeIngredientRole.OUTPUT, 57, 9).addItemStacks(List.of(recipe.output()));
	}

	@Override
	public void draw(StarConversionRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphicsExtractor guiGraphics, double mouseX, double mouseY) {
		arrow.draw(guiGraphics, 24, 9);
		Minecraft minecraft = Minecraft.getInstance();
		// The colour is ARGB: opaque grey, 0x80 on each channel. The final false turns off the
		// text shadow.
		guiGraphics.text(minecraft.font, Component.translatable("jei.star_dragon.star_conversion.tooltip"), 1, 0, 0xFF808080, false);
	}
}
