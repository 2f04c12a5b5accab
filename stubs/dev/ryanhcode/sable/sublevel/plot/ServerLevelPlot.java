// Stand-in for the host's class dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot (Sable): the area of the level that
// holds a sub-level's blocks. Its chunks are the level's loaded chunks over the bounds; local chunk positions count
// from the chunk of the bounds' min corner.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

public class ServerLevelPlot {
    private final Level level;
    private final BoundingBox3ic bounds;

    public ServerLevelPlot(Level level, BoundingBox3ic bounds) {
        this.level = level;
        this.bounds = bounds;
    }

    public BoundingBox3ic getBoundingBox() {
        return bounds;
    }

    public List<PlotChunkHolder> getLoadedChunks() {
        List<PlotChunkHolder> holders = new ArrayList<>();
        for (int x = bounds.minX() >> 4; x <= bounds.maxX() >> 4; x++) {
            for (int z = bounds.minZ() >> 4; z <= bounds.maxZ() >> 4; z++) {
                LevelChunk chunk = getChunk(toLocal(new ChunkPos(x, z)));
                if (chunk != null) holders.add(new PlotChunkHolder(chunk));
            }
        }
        return holders;
    }

    public ChunkPos toLocal(ChunkPos global) {
        return new ChunkPos(global.x - (bounds.minX() >> 4), global.z - (bounds.minZ() >> 4));
    }

    /** The loaded chunk at a local chunk position, or null. */
    @Nullable
    public LevelChunk getChunk(ChunkPos local) {
        BlockPos corner = new BlockPos((local.x + (bounds.minX() >> 4)) << 4, 0, (local.z + (bounds.minZ() >> 4)) << 4);
        return level.hasChunkAt(corner) ? level.getChunkAt(corner) : null;
    }
}
