package com.dratalia.stardragon.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * Stardust: the mod's crafting material and creative tab icon, gained by star conversion of glow
 * berries or glowstone dust. A plain uncommon item.
 */
public class StardustItem extends Item {
    public StardustItem(Properties props) {
        super(props.rarity(Rarity.UNCOMMON));
    }
}
