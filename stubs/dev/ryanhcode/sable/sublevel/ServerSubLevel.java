// Stand-in for the host's class dev.ryanhcode.sable.sublevel.ServerSubLevel (Sable): a sub-level on
// the server.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class ServerSubLevel extends SubLevel {
    public ServerSubLevel(UUID uniqueId, Level level, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        super(uniqueId, level, minX, minY, minZ, maxX, maxY, maxZ);
    }
}
