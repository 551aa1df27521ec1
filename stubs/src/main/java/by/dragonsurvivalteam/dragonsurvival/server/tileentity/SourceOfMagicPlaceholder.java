// Stand-in for Dragon Survival (not served here): only the members this mod calls.
package by.dragonsurvivalteam.dragonsurvival.server.tileentity;

import by.dragonsurvivalteam.dragonsurvival.registry.DSBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A non-root part of a source of magic, pointing at the root block (set when the block is placed). */
public class SourceOfMagicPlaceholder extends BlockEntity {
    public BlockPos rootPos;

    public SourceOfMagicPlaceholder(BlockPos pos, BlockState state) {
        super(DSBlockEntities.SOURCE_OF_MAGIC_PLACEHOLDER.get(), pos, state);
    }
}
