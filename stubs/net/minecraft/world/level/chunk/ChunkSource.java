// Stand-in for the host's class net.minecraft.world.level.chunk.ChunkSource (Minecraft): a level's loaded chunks.
package net.minecraft.world.level.chunk;

import org.jetbrains.annotations.Nullable;

public abstract class ChunkSource {
    /** A loaded chunk or null; never loads one. */
    @Nullable
    public abstract LightChunk getChunkForLighting(int chunkX, int chunkZ);
}
