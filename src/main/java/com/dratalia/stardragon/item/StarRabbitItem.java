package com.dratalia.stardragon.item;

/**
 * Star rabbit, converted from raw or cooked rabbit: cooked rabbit's food values (nutrition 5,
 * saturation modifier 0.6).
 */
public class StarRabbitItem extends StarFoodItem {
    public StarRabbitItem(Properties properties) {
        super(properties, 5, 0.6F);
    }
}
