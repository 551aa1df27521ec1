package com.dratalia.stardragon.item;

/**
 * Star sweet berries: sweet berries' food values (nutrition 2, saturation modifier 0.1).
 */
public class StarSweetberriesItem extends StarFoodItem {
    public StarSweetberriesItem(Properties properties) {
        super(properties, 2, 0.1F);
    }
}
