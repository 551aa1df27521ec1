package com.dratalia.stardragon.item;

/**
 * Star beef, converted from raw or cooked beef: a steak's food values (nutrition 8, saturation
 * modifier 0.8).
 */
public class StarBeefItem extends StarFoodItem {
    public StarBeefItem(Properties properties) {
        super(properties, 8, 0.8F);
    }
}
