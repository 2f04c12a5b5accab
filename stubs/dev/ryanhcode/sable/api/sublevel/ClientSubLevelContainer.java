// Stand-in for the host's class dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer (Sable): a client level's
// sub-levels.
package dev.ryanhcode.sable.api.sublevel;

import net.minecraft.world.level.Level;

public class ClientSubLevelContainer extends SubLevelContainer {
    ClientSubLevelContainer(Level level) {
        super(level);
    }
}
