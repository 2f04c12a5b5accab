// Stand-in for the host's class net.minecraft.world.level.chunk.ChunkAccess (Minecraft).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess implements LightChunk {
    protected final ChunkPos chunkPos;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public abstract BlockState getBlockState(BlockPos pos);
}
