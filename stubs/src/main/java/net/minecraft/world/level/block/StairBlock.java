// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class StairBlock extends Block {
    public StairBlock(BlockState baseState, BlockBehaviour.Properties properties) {
        super(properties);
    }
}
