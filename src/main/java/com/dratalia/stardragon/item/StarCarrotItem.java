package com.dratalia.stardragon.item;

/**
 * Star carrot: a carrot's food values (nutrition 3, saturation modifier 0.6).
 */
public class StarCarrotItem extends StarFoodItem {
    public StarCarrotItem(Properties properties) {
        super(properties, 3, 0.6F);
    }
}
