// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class BlockEntity {
    protected final BlockPos worldPosition;
    private BlockState blockState;
    @Nullable
    protected Level level;

    // A state its type does not allow is refused.
    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        // The type serves only this check and is not kept, unlike Minecraft, where a block entity
        // stores its type and gives it back.
        if (!type.getValidBlocks().contains(state.getBlock())) {
            throw new IllegalStateException("Invalid block entity " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)
                    + " state at " + pos + ", got " + state);
        }
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }
}
