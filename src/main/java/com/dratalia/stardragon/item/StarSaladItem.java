package com.dratalia.stardragon.item;

import net.minecraft.world.item.Items;

/**
 * Star salad: a bowl of greens with beetroot soup's food values (nutrition 6, saturation modifier
 * 0.6). Like a vanilla stew it stacks to 1 and leaves the bowl behind.
 */
public class StarSaladItem extends StarFoodItem {
    public StarSaladItem(Properties properties) {
        super(properties.stacksTo(1).usingConvertsTo(Items.BOWL), 6, 0.6F);
    }
}
