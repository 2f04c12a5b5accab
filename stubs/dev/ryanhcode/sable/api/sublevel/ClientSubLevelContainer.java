// Stand-in for the host's class dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer (Sable): a client level's
// sub-levels, as the server's tracking brings them.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class ClientSubLevelContainer extends SubLevelContainer {
    public ClientSubLevelContainer(Level level, int logSideLength, int logPlotSize, int originX, int originZ) {
        super(level, logSideLength, logPlotSize, originX, originZ);
    }

    @Override
    protected SubLevel createSubLevel(int globalPlotX, int globalPlotZ, Pose3d pose, UUID uuid) {
        ClientSubLevel subLevel = new ClientSubLevel(getLevel(), globalPlotX, globalPlotZ, pose);
        subLevel.setUniqueId(uuid);
        return subLevel;
    }
}
