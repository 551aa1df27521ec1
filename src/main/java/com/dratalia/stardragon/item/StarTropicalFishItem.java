package com.dratalia.stardragon.item;

/**
 * Star tropical fish: a tropical fish's food values (nutrition 1, saturation modifier 0.1).
 */
public class StarTropicalFishItem extends StarFoodItem {
    public StarTropicalFishItem(Properties properties) {
        super(properties, 1, 0.1F);
    }
}
