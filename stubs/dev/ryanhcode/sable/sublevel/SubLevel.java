// Stand-in for the host's class dev.ryanhcode.sable.sublevel.SubLevel (Sable): a body of blocks kept in a plot of the
// level's plot grid and placed in the world by its pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class SubLevel {
    private final Level level;
    private final Pose3d pose;
    private final LevelPlot plot;
    private boolean isRemoved;
    private UUID uniqueId;

    /** The plot coordinates count in plots of the level's grid. */
    protected SubLevel(Level level, int plotX, int plotY, Pose3d pose) {
        this.level = level;
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        this.plot = createPlot(container, plotX, plotY, container.getLogPlotSize());
        this.pose = new Pose3d(pose);
    }

    protected abstract LevelPlot createPlot(SubLevelContainer plotContainer, int plotX, int plotY, int logPlotSize);

    public Level getLevel() {
        return level;
    }

    /** The live pose; changing it moves the sub-level. */
    public Pose3d logicalPose() {
        return pose;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    /** Called as the container removes this sub-level. */
    public void onRemove() {
        isRemoved = true;
    }

    public boolean isRemoved() {
        return isRemoved;
    }

    public void setUniqueId(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }
}
