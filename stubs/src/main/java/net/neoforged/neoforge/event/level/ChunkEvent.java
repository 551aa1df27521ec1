// Stand-in for NeoForge (not served here): only the members this mod calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.Event;

/**
 * Extends Event directly here, while NeoForge's ChunkEvent extends LevelEvent, so LevelEvent
 * listeners miss chunk events in this stub.
 */
public abstract class ChunkEvent extends Event {
    private final Level level;
    private final LevelChunk chunk;

    protected ChunkEvent(Level level, LevelChunk chunk) {
        this.level = level;
        this.chunk = chunk;
    }

    public LevelChunk getChunk() {
        return chunk;
    }

    public Level getLevel() {
        return level;
    }

    public static class Load extends ChunkEvent {
        public Load(Level level, LevelChunk chunk) {
            super(level, chunk);
        }
    }

    public static class Unload extends ChunkEvent {
        public Unload(Level level, LevelChunk chunk) {
            super(level, chunk);
        }
    }
}
