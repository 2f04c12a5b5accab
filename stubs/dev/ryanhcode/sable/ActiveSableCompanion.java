// Stand-in for the host's class dev.ryanhcode.sable.ActiveSableCompanion (Sable), the type of Sable.HELPER: finds the
// sub-level whose plot holds a block through the level's sub-level container, and maps plot positions out to the world.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class ActiveSableCompanion {
    /** The sub-level whose plot covers the block's chunk, or null. */
    @Nullable
    public SubLevel getContaining(Level level, Vec3i pos) {
        return containing(level, pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Nullable
    public SubLevel getContaining(BlockEntity blockEntity) {
        return getContaining(blockEntity.getLevel(), blockEntity.getBlockPos());
    }

    /**
     * The sub-level whose plot holds the entity's vehicle, or null (also when it rides nothing). The stand-in's
     * entities know no level, so only a player's vehicle is looked up, in the player's level.
     */
    @Nullable
    public SubLevel getVehicleSubLevel(Entity entity) {
        Entity vehicle = entity.getVehicle();
        if (vehicle == null || !(entity instanceof Player player)) {
            return null;
        }
        Vec3 at = vehicle.position();
        return containing(player.level(), (int) Math.floor(at.x) >> 4, (int) Math.floor(at.z) >> 4);
    }

    /** A position inside a plot is carried out by its sub-level's pose; any other is returned as is. */
    public Vec3 projectOutOfSubLevel(Level level, Vec3 position) {
        SubLevel subLevel = containing(level, (int) Math.floor(position.x) >> 4, (int) Math.floor(position.z) >> 4);
        if (subLevel == null) {
            return position;
        }
        Vector3d world = subLevel.logicalPose().transformPosition(new Vector3d(position.x, position.y, position.z));
        return new Vec3(world.x, world.y, world.z);
    }

    /** Squared distance between two points, each first carried out of the sub-level plot it lies in. */
    public double distanceSquaredWithSubLevels(Level level, Position from, double x, double y, double z) {
        Vec3 a = projectOutOfSubLevel(level, new Vec3(from.x(), from.y(), from.z()));
        Vec3 b = projectOutOfSubLevel(level, new Vec3(x, y, z));
        double dx = a.x - b.x;
        double dy = a.y - b.y;
        double dz = a.z - b.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Nullable
    private static SubLevel containing(@Nullable Level level, int chunkX, int chunkZ) {
        SubLevelContainer container = level == null ? null : SubLevelContainer.getContainer(level);
        LevelPlot plot = container == null ? null : container.getPlot(new ChunkPos(chunkX, chunkZ));
        return plot == null ? null : plot.getSubLevel();
    }
}
