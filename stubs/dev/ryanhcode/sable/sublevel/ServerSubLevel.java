// Stand-in for the host's class dev.ryanhcode.sable.sublevel.ServerSubLevel (Sable): a sub-level on the server. Its
// velocities (world frame, per second) are what its rigid-body handle reads and the physics step moves it by. The
// stand-in does not weigh the blocks placed in its plot: its own mass tracker starts empty and has only the block
// masses given to it (MassTracker.addBlockMass).
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.physics.mass.MergedMassTracker;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;

public class ServerSubLevel extends SubLevel {
    public final Vector3d latestLinearVelocity = new Vector3d();
    public final Vector3d latestAngularVelocity = new Vector3d();
    private final MergedMassTracker massTracker = new MergedMassTracker(this, new MassTracker());

    public ServerSubLevel(ServerLevel level, int plotX, int plotY, Pose3d pose) {
        super(level, plotX, plotY, pose);
    }

    @Override
    protected LevelPlot createPlot(SubLevelContainer plotContainer, int plotX, int plotY, int logPlotSize) {
        return new ServerLevelPlot(plotContainer, plotX, plotY, logPlotSize, this);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @Override
    public ServerLevelPlot getPlot() {
        return (ServerLevelPlot) super.getPlot();
    }

    /** The mass of the sub-level merged with what is joined to it (a MergedMassTracker). */
    public MassData getMassTracker() {
        return massTracker;
    }

    /** The mass of the sub-level's own blocks. */
    public MassTracker getSelfMassTracker() {
        return massTracker.getSelfMassTracker();
    }
}
