/*
 * Defines a purple, silent block that always emits light level 15, owns a block entity and cannot
 * be moved by pistons.
 */
package com.dratalia.stardragon.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

import org.jetbrains.annotations.Nullable;

public class StarcubessBlock extends Block implements EntityBlock {
    public StarcubessBlock(BlockBehaviour.Properties props) {
        // The caller's properties are extended rather than replaced: map colour, sound, hardness
        // 1.0 with blast resistance 10.0, light and note block instrument are set on top of
        // whatever was passed in.
        super(props
                .mapColor(MapColor.COLOR_PURPLE)
                .sound(SoundType.EMPTY)          // 保持静音
                .strength(1.0f, 10.0f)
                .lightLevel(s -> 15)             // 15级亮度
                .instrument(NoteBlockInstrument.DRAGON)); // 音符盒乐器选龙
    }

    @Override
    public PushReaction getPistonPushReaction(BlockState state) {
        // BLOCK makes pistons treat this block as immovable.
        return PushReaction.BLOCK;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StarcubessBlockEntity(pos, state);
    }
}
