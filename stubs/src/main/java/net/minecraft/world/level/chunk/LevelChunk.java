// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** A 16-wide column of the level, read through sections of 16x16x16 blocks. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public int getSectionsCount() {
        return level.dimensionType().height() >> 4;
    }

    public int getSectionYFromSectionIndex(int index) {
        return (level.getMinY() >> 4) + index;
    }

    public LevelChunkSection getSection(int index) {
        return new LevelChunkSection(level, chunkPos.x(), getSectionYFromSectionIndex(index), chunkPos.z());
    }
}
