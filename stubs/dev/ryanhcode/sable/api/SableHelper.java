// Stand-in for the host's helper type behind dev.ryanhcode.sable.Sable.HELPER (Sable): finds the
// sub-level whose plot holds a block and maps plot positions out to the world.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public class SableHelper {
    private final List<SubLevel> subLevels = new CopyOnWriteArrayList<>();

    /** Adds a sub-level, as assembling a structure does. */
    public void addSubLevel(SubLevel subLevel) {
        subLevels.add(subLevel);
    }

    public void removeSubLevel(SubLevel subLevel) {
        subLevels.remove(subLevel);
    }

    /** The server sub-levels of a level, in the order they were added. */
    public List<ServerSubLevel> getServerSubLevels(Level level) {
        return subLevels.stream().filter(subLevel -> subLevel.getLevel() == level)
                .filter(ServerSubLevel.class::isInstance).map(ServerSubLevel.class::cast).toList();
    }

    /** The sub-level whose plot holds the block, or null. */
    public SubLevel getContaining(Level level, Vec3i pos) {
        for (SubLevel subLevel : subLevels) {
            if (subLevel.getLevel() == level && subLevel.plotContains(pos.getX(), pos.getY(), pos.getZ())) {
                return subLevel;
            }
        }
        return null;
    }

    public SubLevel getContaining(BlockEntity blockEntity) {
        return blockEntity.getLevel() == null ? null : getContaining(blockEntity.getLevel(), blockEntity.getBlockPos());
    }

    /** The sub-level whose plot holds the entity's vehicle, in a player's level, or null (also when it rides nothing). */
    public SubLevel getVehicleSubLevel(Entity entity) {
        Entity vehicle = entity.getVehicle();
        if (vehicle == null) {
            return null;
        }
        Level level = entity instanceof Player player ? player.level() : null;
        Vec3 at = vehicle.position();
        for (SubLevel subLevel : subLevels) {
            if ((level == null || subLevel.getLevel() == level) && subLevel.plotContains((int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z))) {
                return subLevel;
            }
        }
        return null;
    }

    /** A position inside a plot is carried out by its sub-level's pose; any other is returned as is. */
    public Vec3 projectOutOfSubLevel(Level level, Vec3 position) {
        for (SubLevel subLevel : subLevels) {
            if (subLevel.getLevel() == level && subLevel.plotContains(
                    (int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z))) {
                Vector3d world = subLevel.logicalPose().transformPosition(
                        new Vector3d(position.x, position.y, position.z), new Vector3d());
                return new Vec3(world.x, world.y, world.z);
            }
        }
        return position;
    }

    /** Squared distance between two points, each first carried out of the sub-level plot it lies in. */
    public double distanceSquaredWithSubLevels(Level level, Vec3 from, double x, double y, double z) {
        Vec3 a = projectOutOfSubLevel(level, from);
        Vec3 b = projectOutOfSubLevel(level, new Vec3(x, y, z));
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        double dz = a.z - b.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
