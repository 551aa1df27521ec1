package com.dratalia.stardragon.block;

import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * End star ore. Harder to reach than the overworld ore, it drops 3 to 7 experience, like diamond
 * ore; the item drops come from the loot table blocks/end_star_ore.
 */
public class EndStarOreBlock extends DropExperienceBlock {
    public EndStarOreBlock(BlockBehaviour.Properties props) {
        super(UniformInt.of(3, 7), props);
    }
}
