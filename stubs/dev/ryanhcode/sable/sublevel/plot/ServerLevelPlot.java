// Stand-in for the host's class dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot (Sable): a server sub-level's plot.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public class ServerLevelPlot extends LevelPlot {
    public ServerLevelPlot(SubLevelContainer plotContainer, int x, int z, int logSize, ServerSubLevel subLevel) {
        super(plotContainer, x, z, logSize, subLevel);
    }
}
