/*
 * Plain item subclass that adds nothing beyond the base Item.
 */
package com.dratalia.stardragon.item;

import net.minecraft.world.item.Item;

public class StarFullIconItem extends Item {
    public StarFullIconItem(Properties props) {
        super(props);
    }
}
