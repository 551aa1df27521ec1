package com.dratalia.stardragon.item;

/**
 * Star apple: an apple's food values (nutrition 4, saturation modifier 0.3).
 */
public class StarAppleItem extends StarFoodItem {
    public StarAppleItem(Properties properties) {
        super(properties, 4, 0.3F);
    }
}
