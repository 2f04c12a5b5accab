// Stand-in for the host's class dev.ryanhcode.sable.sublevel.ServerSubLevel (Sable): a sub-level on
// the server.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class ServerSubLevel extends SubLevel {
    private final MassTracker massTracker = new MassTracker();
    private final ServerLevelPlot plot;

    public ServerSubLevel(UUID uniqueId, Level level, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        super(uniqueId, level, minX, minY, minZ, maxX, maxY, maxZ);
        plot = new ServerLevelPlot(level, new BoundingBox3i(Math.min(minX, maxX), Math.min(minY, maxY),
                Math.min(minZ, maxZ), Math.max(minX, maxX), Math.max(minY, maxY), Math.max(minZ, maxZ)));
    }

    public ServerLevelPlot getPlot() {
        return plot;
    }

    public MassTracker getMassTracker() {
        return massTracker;
    }
}
