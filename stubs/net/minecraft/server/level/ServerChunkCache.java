// Stand-in for the host's class net.minecraft.server.level.ServerChunkCache (Minecraft).
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

public class ServerChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** A loaded chunk or null; never loads one. */
    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.chunkNow(chunkX, chunkZ);
    }

    @Override
    public LevelChunk getChunkForLighting(int chunkX, int chunkZ) {
        return getChunkNow(chunkX, chunkZ);
    }
}
