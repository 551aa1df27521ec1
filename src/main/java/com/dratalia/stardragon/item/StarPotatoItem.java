package com.dratalia.stardragon.item;

/**
 * Star potato, converted from a raw or baked potato: a baked potato's food values (nutrition 5,
 * saturation modifier 0.6).
 */
public class StarPotatoItem extends StarFoodItem {
    public StarPotatoItem(Properties properties) {
        super(properties, 5, 0.6F);
    }
}
