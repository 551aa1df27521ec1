package com.dratalia.stardragon.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.Consumables;

/**
 * Star milk: drunk like a milk bucket, which also clears the drinker's status effects, and gives
 * the empty bucket back. Starlight Replenish is applied after the clearing, for 60 seconds.
 */
public class StarMilkItem extends StarFoodItem {
    public static final int REPLENISH_TICKS = 60 * 20;

    public StarMilkItem(Properties properties) {
        super(properties.stacksTo(1).rarity(Rarity.UNCOMMON)
                .component(DataComponents.CONSUMABLE, Consumables.MILK_BUCKET)
                .usingConvertsTo(Items.BUCKET), REPLENISH_TICKS);
    }
}
