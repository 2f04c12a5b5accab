// Stand-in for the host's class dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot (Sable): a client sub-level's plot.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

public class ClientLevelPlot extends LevelPlot {
    public ClientLevelPlot(SubLevelContainer plotContainer, int x, int z, int logSize, ClientSubLevel subLevel) {
        super(plotContainer, x, z, logSize, subLevel);
    }
}
