// Stand-in for the host's class dev.ryanhcode.sable.api.sublevel.SubLevelContainer (Sable): the sub-levels of a level
// and the plot grid holding their blocks. Each level gets its container on first use (kept here, where Sable keeps it
// in the level). The stand-in's grid is smaller than Sable's defaults: 128 x 128 plots of 8 x 8 chunks, from plot 1000
// on each axis. A removed sub-level's plot is not handed out again, since the stand-in level cannot unload its chunks.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2i;

public abstract class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = Collections.synchronizedMap(new WeakHashMap<>());

    private final Level level;
    private final int logSideLength;
    private final int logPlotSize;
    private final int originX;
    private final int originZ;
    private final SubLevel[] subLevels;
    private final BitSet occupancy;
    private final List<SubLevel> allSubLevels = new ArrayList<>();
    private final Map<UUID, SubLevel> subLevelsByUUID = new HashMap<>();

    public SubLevelContainer(Level level, int logSideLength, int logPlotSize, int originX, int originZ) {
        this.level = level;
        this.logSideLength = logSideLength;
        this.logPlotSize = logPlotSize;
        this.originX = originX;
        this.originZ = originZ;
        this.subLevels = new SubLevel[(1 << logSideLength) * (1 << logSideLength)];
        this.occupancy = new BitSet(subLevels.length);
    }

    @Nullable
    public static SubLevelContainer getContainer(@Nullable Level level) {
        return level == null ? null : CONTAINERS.computeIfAbsent(level, key -> key.isClientSide()
                ? new ClientSubLevelContainer(key, 7, 3, 1000, 1000)
                : new ServerSubLevelContainer(key, 7, 3, 1000, 1000));
    }

    @Nullable
    public static ServerSubLevelContainer getContainer(@Nullable ServerLevel level) {
        return (ServerSubLevelContainer) getContainer((Level) level);
    }

    @Nullable
    public static ClientSubLevelContainer getContainer(@Nullable ClientLevel level) {
        return (ClientSubLevelContainer) getContainer((Level) level);
    }

    /** A new sub-level with the given pose in the first free plot of the grid. */
    public SubLevel allocateNewSubLevel(Pose3d pose) {
        int index = occupancy.nextClearBit(0);
        if (index >= subLevels.length) {
            throw new IllegalStateException("No empty plots left in the plotgrid");
        }
        return allocateSubLevel(UUID.randomUUID(), index & ((1 << logSideLength) - 1), index >> logSideLength, pose);
    }

    /** A new sub-level in the plot at the given local plot coordinates. */
    public SubLevel allocateSubLevel(UUID uuid, int x, int z, Pose3d pose) {
        if (x < 0 || x >= (1 << logSideLength) || z < 0 || z >= (1 << logSideLength)) {
            throw new IllegalArgumentException("Plot coordinates out of bounds: " + x + ", " + z);
        }
        int index = x + (z << logSideLength);
        if (subLevels[index] != null) {
            throw new IllegalArgumentException("Plot already exists at " + x + ", " + z);
        }
        SubLevel subLevel = createSubLevel(x + originX, z + originZ, pose, uuid);
        subLevels[index] = subLevel;
        occupancy.set(index);
        allSubLevels.add(subLevel);
        subLevelsByUUID.put(uuid, subLevel);
        return subLevel;
    }

    protected abstract SubLevel createSubLevel(int globalPlotX, int globalPlotZ, Pose3d pose, UUID uuid);

    /** The plot covering the global chunk position, or null. */
    @Nullable
    public LevelPlot getPlot(ChunkPos pos) {
        int x = (pos.x >> logPlotSize) - originX;
        int z = (pos.z >> logPlotSize) - originZ;
        if (x < 0 || x >= (1 << logSideLength) || z < 0 || z >= (1 << logSideLength)) {
            return null;
        }
        SubLevel subLevel = subLevels[x + (z << logSideLength)];
        return subLevel == null ? null : subLevel.getPlot();
    }

    public List<? extends SubLevel> getAllSubLevels() {
        return allSubLevels;
    }

    @Nullable
    public SubLevel getSubLevel(UUID uuid) {
        return subLevelsByUUID.get(uuid);
    }

    public Level getLevel() {
        return level;
    }

    public int getLogPlotSize() {
        return logPlotSize;
    }

    /** The origin of the plot grid, in plots. */
    public Vector2i getOrigin() {
        return new Vector2i(originX, originZ);
    }

    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        int x = subLevel.getPlot().plotPos.x - originX;
        int z = subLevel.getPlot().plotPos.z - originZ;
        subLevel.onRemove();
        subLevels[x + (z << logSideLength)] = null;
        allSubLevels.remove(subLevel);
        subLevelsByUUID.remove(subLevel.getUniqueId());
    }
}
