// Stand-in for the host's class dev.ryanhcode.sable.api.sublevel.SubLevelContainer (Sable): the sub-levels of a level.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class SubLevelContainer {
    private final Level level;

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    /** A client level's container is a client container. */
    @SuppressWarnings("unchecked")
    public static <T extends SubLevelContainer> T getContainer(Level level) {
        return (T) (level.isClientSide() ? new ClientSubLevelContainer(level) : new SubLevelContainer(level));
    }

    /** The sub-level whose plot covers the chunk (tested at its corner block at y 0), or null. */
    @Nullable
    public SubLevel getPlot(ChunkPos chunk) {
        return Sable.HELPER.getContaining(level, new BlockPos(chunk.x << 4, 0, chunk.z << 4));
    }
}
