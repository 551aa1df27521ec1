package com.dratalia.stardragon.block;

import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Overworld star ore. Mined with a correct tool it drops 2 to 5 experience, like lapis ore;
 * the item drops come from the loot table blocks/star_ore.
 */
public class StarOreBlock extends DropExperienceBlock {
    public StarOreBlock(BlockBehaviour.Properties props) {
        super(UniformInt.of(2, 5), props);
    }
}
