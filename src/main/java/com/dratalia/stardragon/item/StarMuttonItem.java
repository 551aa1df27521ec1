package com.dratalia.stardragon.item;

/**
 * Star mutton, converted from raw or cooked mutton: cooked mutton's food values (nutrition 6,
 * saturation modifier 0.8).
 */
public class StarMuttonItem extends StarFoodItem {
    public StarMuttonItem(Properties properties) {
        super(properties, 6, 0.8F);
    }
}
