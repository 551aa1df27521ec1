/*
 * Plain block entity for StarcubessBlock that stores no data of its own.
 */
package com.dratalia.stardragon.block;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class StarcubessBlockEntity extends BlockEntity {
    /**
     * Must be assigned before any instance is built, because the constructor calls TYPE.get() and
     * a null TYPE throws a NullPointerException.
     */
    public static Supplier<BlockEntityType<StarcubessBlockEntity>> TYPE;

    public StarcubessBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE.get(), pos, state);
    }
}
