package com.dratalia.stardragon.item;

/**
 * Star beetroot: a beetroot's food values (nutrition 1, saturation modifier 0.6).
 */
public class StarBeetrootItem extends StarFoodItem {
    public StarBeetrootItem(Properties properties) {
        super(properties, 1, 0.6F);
    }
}
