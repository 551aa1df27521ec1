package com.dratalia.stardragon.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * The hidden easter egg token. It is in no creative tab; a single epic item with nothing to do.
 */
public class EasterEggItem extends Item {
    public EasterEggItem(Properties props) {
        super(props.stacksTo(1).rarity(Rarity.EPIC));
    }
}
