// Stand-in for the host's class net.neoforged.neoforge.event.level.ChunkEvent (NeoForge).
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class ChunkEvent extends LevelEvent {
    private final ChunkAccess chunk;

    protected ChunkEvent(LevelChunk chunk) {
        super(chunk.getLevel());
        this.chunk = chunk;
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    /** Posted when a loaded chunk is unloaded. */
    public static class Unload extends ChunkEvent {
        public Unload(LevelChunk chunk) {
            super(chunk);
        }
    }
}
