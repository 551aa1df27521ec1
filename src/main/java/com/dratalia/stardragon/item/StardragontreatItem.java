package com.dratalia.stardragon.item;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Rarity;

/**
 * Star dragon treat: a rich snack (nutrition 8, saturation modifier 1.2) that can be eaten even
 * when full. Its nutrition gives 120 s of Starlight Replenish.
 */
public class StardragontreatItem extends StarFoodItem {
    public StardragontreatItem(Properties properties) {
        super(properties.rarity(Rarity.RARE), new FoodProperties.Builder().nutrition(8).saturationModifier(1.2F).alwaysEdible().build());
    }
}
