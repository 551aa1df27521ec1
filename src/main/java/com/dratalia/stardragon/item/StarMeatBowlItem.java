package com.dratalia.stardragon.item;

import net.minecraft.world.item.Items;

/**
 * Star meat bowl: a stew with rabbit stew's food values (nutrition 10, saturation modifier 0.6).
 * Like a vanilla stew it stacks to 1 and leaves the bowl behind.
 */
public class StarMeatBowlItem extends StarFoodItem {
    public StarMeatBowlItem(Properties properties) {
        super(properties.stacksTo(1).usingConvertsTo(Items.BOWL), 10, 0.6F);
    }
}
