/*
 * Plain item subclass that adds nothing beyond the base Item.
 */
package com.dratalia.stardragon.item;

import net.minecraft.world.item.Item;

public class SumItem extends Item {
    public SumItem(Properties props) {
        super(props);
    }
}
