package com.dratalia.stardragon.item;

/**
 * Star melon slice: a melon slice's food values (nutrition 2, saturation modifier 0.3).
 */
public class StarMelonSliceItem extends StarFoodItem {
    public StarMelonSliceItem(Properties properties) {
        super(properties, 2, 0.3F);
    }
}
