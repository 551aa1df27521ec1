package com.dratalia.stardragon.item;

/**
 * Star chicken, converted from raw or cooked chicken: cooked chicken's food values (nutrition 6,
 * saturation modifier 0.6).
 */
public class StarChickenItem extends StarFoodItem {
    public StarChickenItem(Properties properties) {
        super(properties, 6, 0.6F);
    }
}
