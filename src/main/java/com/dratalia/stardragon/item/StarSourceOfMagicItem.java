package com.dratalia.stardragon.item;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

/**
 * Places the star Source of Magic, a Dragon Survival SourceOfMagicBlock. The block itself lays out
 * its multi-block parts when placed, so the item adds nothing to a plain block item; its name is
 * the block's (useBlockDescriptionPrefix is set by the registration).
 */
public class StarSourceOfMagicItem extends BlockItem {
    public StarSourceOfMagicItem(Block block, Properties props) {
        super(block, props);
    }
}
