package com.dratalia.stardragon.item;

/**
 * Star salmon, converted from raw or cooked salmon: cooked salmon's food values (nutrition 6,
 * saturation modifier 0.8).
 */
public class StarSalmonItem extends StarFoodItem {
    public StarSalmonItem(Properties properties) {
        super(properties, 6, 0.8F);
    }
}
