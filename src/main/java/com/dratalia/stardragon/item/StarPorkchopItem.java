package com.dratalia.stardragon.item;

/**
 * Star porkchop, converted from a raw or cooked porkchop: a cooked porkchop's food values
 * (nutrition 8, saturation modifier 0.8).
 */
public class StarPorkchopItem extends StarFoodItem {
    public StarPorkchopItem(Properties properties) {
        super(properties, 8, 0.8F);
    }
}
