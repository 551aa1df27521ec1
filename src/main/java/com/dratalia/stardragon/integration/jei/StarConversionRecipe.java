package com.dratalia.stardragon.integration.jei;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Holds the alternative input stacks shown together in one slot and the single output stack of one
 * JEI conversion.
 */
public record StarConversionRecipe(List<ItemStack> inputs, ItemStack output) {
}
