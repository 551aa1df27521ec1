package com.dratalia.stardragon.item;

/**
 * Star cod, converted from raw or cooked cod: cooked cod's food values (nutrition 5, saturation
 * modifier 0.6).
 */
public class StarCodItem extends StarFoodItem {
    public StarCodItem(Properties properties) {
        super(properties, 5, 0.6F);
    }
}
