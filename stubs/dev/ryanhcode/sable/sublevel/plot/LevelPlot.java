// Stand-in for the host's class dev.ryanhcode.sable.sublevel.plot.LevelPlot (Sable): the square of (1 << logSize)
// chunks of the plot grid that holds a sub-level's blocks. Its chunks are the level's loaded chunks there; its
// bounding box is that of the blocks placed in them (within the overworld's build height), and its actors are the
// block entities there that take part in the physics.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

public abstract class LevelPlot {
    /** The plot's position in the grid, in units of (1 << logSize) chunks. */
    public final ChunkPos plotPos;
    protected final SubLevelContainer container;
    protected final int logSize;
    private final SubLevel subLevel;

    public LevelPlot(SubLevelContainer container, int x, int z, int logSize, SubLevel subLevel) {
        this.container = container;
        this.plotPos = new ChunkPos(x, z);
        this.logSize = logSize;
        this.subLevel = subLevel;
    }

    /** The block at the middle of the plot's centre chunk, at height 128. */
    public BlockPos getCenterBlock() {
        int half = 1 << (logSize - 1);
        return new BlockPos(((getChunkMin().x + half) << 4) + 8, 128, ((getChunkMin().z + half) << 4) + 8);
    }

    /** The plot's first chunk, at its lowest x and z. */
    public ChunkPos getChunkMin() {
        return new ChunkPos(plotPos.x << logSize, plotPos.z << logSize);
    }

    public SubLevel getSubLevel() {
        return subLevel;
    }

    /** The local chunk position inside the plot for a global chunk position. */
    public ChunkPos toLocal(ChunkPos global) {
        return new ChunkPos(global.x - getChunkMin().x, global.z - getChunkMin().z);
    }

    /** The loaded chunk at a local chunk position, or null. */
    @Nullable
    public LevelChunk getChunk(ChunkPos local) {
        if (local.x < 0 || local.x >= 1 << logSize || local.z < 0 || local.z >= 1 << logSize) {
            return null;
        }
        Level level = container.getLevel();
        BlockPos corner = new BlockPos((local.x + getChunkMin().x) << 4, 0, (local.z + getChunkMin().z) << 4);
        return level.hasChunkAt(corner) ? level.getChunkAt(corner) : null;
    }

    public Collection<PlotChunkHolder> getLoadedChunks() {
        List<PlotChunkHolder> holders = new ArrayList<>();
        for (int x = 0; x < 1 << logSize; x++) {
            for (int z = 0; z < 1 << logSize; z++) {
                LevelChunk chunk = getChunk(new ChunkPos(x, z));
                if (chunk != null) {
                    holders.add(new PlotChunkHolder(chunk));
                }
            }
        }
        return holders;
    }

    /** The inclusive bounds of the blocks placed in the plot, or BoundingBox3i.EMPTY. */
    public BoundingBox3ic getBoundingBox() {
        BoundingBox3i bounds = null;
        for (PlotChunkHolder holder : getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            int minX = chunk.getPos().x << 4;
            int minZ = chunk.getPos().z << 4;
            for (int x = minX; x < minX + 16; x++) {
                for (int z = minZ; z < minZ + 16; z++) {
                    for (int y = -64; y < 320; y++) {
                        if (!chunk.getBlockState(new BlockPos(x, y, z)).isAir()) {
                            bounds = bounds == null ? new BoundingBox3i(x, y, z, x, y, z)
                                    : new BoundingBox3i(Math.min(bounds.minX(), x), Math.min(bounds.minY(), y),
                                            Math.min(bounds.minZ(), z), Math.max(bounds.maxX(), x),
                                            Math.max(bounds.maxY(), y), Math.max(bounds.maxZ(), z));
                        }
                    }
                }
            }
        }
        return bounds == null ? BoundingBox3i.EMPTY : bounds;
    }

    /** The block entities in the plot that take part in its body's physics. */
    public Iterable<BlockEntitySubLevelActor> getBlockEntityActors() {
        List<BlockEntitySubLevelActor> actors = new ArrayList<>();
        for (PlotChunkHolder holder : getLoadedChunks()) {
            for (BlockEntity blockEntity : holder.getChunk().getBlockEntities().values()) {
                if (blockEntity instanceof BlockEntitySubLevelActor actor && !blockEntity.isRemoved()) {
                    actors.add(actor);
                }
            }
        }
        return actors;
    }
}
