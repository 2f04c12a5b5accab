// Stand-in for the host's class net.minecraft.world.level.chunk.ChunkAccess (Minecraft).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }
}
