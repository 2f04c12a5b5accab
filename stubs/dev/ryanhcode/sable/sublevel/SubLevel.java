// Stand-in for the host's class dev.ryanhcode.sable.sublevel.SubLevel (Sable): a body of blocks kept in
// a plot of the level and placed in the world by its pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class SubLevel {
    private final UUID uniqueId;
    private final Level level;
    private final int minX, minY, minZ, maxX, maxY, maxZ;
    private final Pose3d logicalPose = new Pose3d();

    /** The plot bounds are block coordinates of the level, both corners inclusive. */
    protected SubLevel(UUID uniqueId, Level level, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.uniqueId = uniqueId;
        this.level = level;
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Level getLevel() {
        return level;
    }

    public boolean plotContains(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /** The live pose; changing it moves the sub-level. */
    public Pose3d logicalPose() {
        return logicalPose;
    }
}
