// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A view of one 16x16x16 part of a level; coordinates are local (0-15). */
public class LevelChunkSection {
    private final Level level;
    private final int baseX;
    private final int baseY;
    private final int baseZ;

    public LevelChunkSection(Level level, int sectionX, int sectionY, int sectionZ) {
        this.level = level;
        this.baseX = sectionX << 4;
        this.baseY = sectionY << 4;
        this.baseZ = sectionZ << 4;
    }

    public boolean hasOnlyAir() {
        return !level.nonAirIn(baseX >> 4, baseY >> 4, baseZ >> 4);
    }

    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos(baseX + x, baseY + y, baseZ + z));
    }

    /** May answer true for a state it lacks (as a palette check would), never false for one it has. */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        return predicate.test(Blocks.AIR.defaultBlockState()) || !hasOnlyAir();
    }
}
