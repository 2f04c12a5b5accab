// Stand-in for the host's class dev.ryanhcode.sable.sublevel.ClientSubLevel (Sable): a sub-level on the client, drawn
// at its render pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.world.level.Level;

public class ClientSubLevel extends SubLevel {
    public ClientSubLevel(Level level, int plotX, int plotY, Pose3d pose) {
        super(level, plotX, plotY, pose);
    }

    @Override
    protected LevelPlot createPlot(SubLevelContainer plotContainer, int plotX, int plotY, int logPlotSize) {
        return new ClientLevelPlot(plotContainer, plotX, plotY, logPlotSize, this);
    }

    /** The stand-in does not interpolate between ticks: the render pose is the live pose. */
    public Pose3dc renderPose(float partialTick) {
        return logicalPose();
    }
}
