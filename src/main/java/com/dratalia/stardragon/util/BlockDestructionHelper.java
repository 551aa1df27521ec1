package com.dratalia.stardragon.util;

import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

/**
 * Block checks shared by the destruction skills (supernova, star laser) and their
 * BlockDestructionScheduler jobs.
 */
public final class BlockDestructionHelper {

    private BlockDestructionHelper() {
    }

    /**
     * True for blocks in the common ore tag (c:ores). The mod's star_ore and end_star_ore join it
     * through the data tag, so they count as ores too. Only ores drop items when the
     * blockDestructionOreDrops server option is on.
     */
    public static boolean isOreBlock(BlockState state) {
        return state.is(Tags.Blocks.ORES);
    }
}
