// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import org.jetbrains.annotations.Nullable;

/** Chunks of a server level; every chunk counts as loaded (blocks live in the level itself). */
public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    @Nullable
    public LevelChunk getChunk(int chunkX, int chunkZ, boolean load) {
        return new LevelChunk(level, new ChunkPos(chunkX, chunkZ));
    }
}
