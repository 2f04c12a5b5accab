// Stand-in for the host's class dev.ryanhcode.sable.sublevel.ClientSubLevel (Sable): a sub-level on the client, drawn
// at its render pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.UUID;

import net.minecraft.world.level.Level;

public class ClientSubLevel extends SubLevel {
    public ClientSubLevel(UUID uniqueId, Level level, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        super(uniqueId, level, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** The stand-in does not interpolate between ticks: the render pose is the live pose. */
    public Pose3dc renderPose(float partialTick) {
        return logicalPose();
    }

    /** The stand-in never removes a client sub-level. */
    public boolean isRemoved() {
        return false;
    }
}
