/*
 * Shifts a Sable sub-level's center of mass by the average offset of Aero Reformation COM offset
 * blocks, reached through reflection. apply picks the tracker, sums the clamped offsets of blocks
 * found by positions, and passes the total to applyOffset. applyOffset removes the previous shift,
 * recorded in the caller's applied map under the sub-level UUID, before adding the new one, so the
 * caller must keep that map between calls. apply returns false when reflection is unavailable or
 * an invocation fails, and true otherwise, including when nothing changes.
 */
package ace.flight.neoforge.compat;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.physics.mass.MergedMassTracker;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.joml.Vector3d;

/**
 * Runtime bridge for Aero Reformation. Averages the offsets of its COM offset blocks on a
 * sub-level (looked up by reflection) and shifts Sable's mass tracker center of mass by that
 * average, undoing the previously applied offset.
 */
public final class AeroComShift {
    private AeroComShift() {
    }

    private static final String ROOT =
            "dev.simulated_team.aero_reformation.content.blocks.com_offset.";

    private record Access(Class<?> block, Class<?> entity, Method x, Method y, Method z) {
    }

    /**
     * Resolved once at class initialization; a null here makes every apply return false.
     */
    private static final Access ACCESS = access();

    private static Access access() {
        try {
            ClassLoader loader = AeroComShift.class.getClassLoader();
            // Passing false loads the class without running its static initializers.
            Class<?> block = Class.forName(ROOT + "ComOffsetBlock", false, loader);
            Class<?> entity = Class.forName(ROOT + "ComOffsetBlockEntity", false, loader);
            return new Access(
                    block,
                    entity,
                    entity.getMethod("getComX"),
                    entity.getMethod("getComY"),
                    entity.getMethod("getComZ"));
        } catch (ReflectiveOperationException | LinkageError exception) {
            return null;
        }
    }

    public static boolean apply(ServerSubLevel subLevel, Map<UUID, Vector3d> applied) {
        if (ACCESS == null) return false;

        MassData data = subLevel.getMassTracker();
        // A merged tracker contributes its own self tracker; any other MassData type leaves the
        // sub-level untouched but still returns true.
        MassTracker tracker = data instanceof MassTracker single
                ? single
                : data instanceof MergedMassTracker merged
                ? merged.getSelfMassTracker()
                : null;
        if (tracker == null || tracker.getCenterOfMass() == null) return true;

        Vector3d sum = new Vector3d();
        double count = 0.0;
        for (Map.Entry<BlockPos, LevelChunk> referenced :
                positions(subLevel.getPlot()).entrySet()) {
            BlockPos position = referenced.getKey();
            LevelChunk chunk = referenced.getValue();
            if (!ACCESS.block.isInstance(chunk.getBlockState(position).getBlock())) continue;
            BlockEntity entity = chunk.getBlockEntity(position);
            if (!ACCESS.entity.isInstance(entity)) continue;
            try {
                // Each axis of each offset is clamped to [-100, 100] before summing, and count
                // holds the number of blocks that were read.
                sum.add(
                        Math.clamp(((Double) ACCESS.x.invoke(entity)), -100.0, 100.0),
                        Math.clamp(((Double) ACCESS.y.invoke(entity)), -100.0, 100.0),
                        Math.clamp(((Double) ACCESS.z.invoke(entity)), -100.0, 100.0));
                count++;
            } catch (ReflectiveOperationException exception) {
                // An invocation failure abandons the scan before applyOffset, so a partial sum is
                // never applied.
                return false;
            }
        }
        applyOffset(subLevel.getUniqueId(), tracker, applied, sum, count);
        return true;
    }

    /**
     * Gathers block-entity positions inside the plot bounds from loaded chunks whose plot lookup
     * returns that same chunk instance. The TreeMap orders them by x, then y, then z, so the
     * floating-point sum is built in a fixed order.
     */
    static Map<BlockPos, LevelChunk> positions(ServerLevelPlot plot) {
        TreeMap<BlockPos, LevelChunk> positions = new TreeMap<>(Comparator
                .comparingInt(Vec3i::getX)
                .thenComparingInt(Vec3i::getY)
                .thenComparingInt(Vec3i::getZ));
        BoundingBox3ic bounds = plot.getBoundingBox();
        for (PlotChunkHolder holder : plot.getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            if (plot.getChunk(plot.toLocal(chunk.getPos())) != chunk) continue;
            for (BlockPos position : chunk.getBlockEntitiesPos()) {
                if (position.getX() < bounds.minX() || position.getX() > bounds.maxX()
                        || position.getY() < bounds.minY() || position.getY() > bounds.maxY()
                        || position.getZ() < bounds.minZ() || position.getZ() > bounds.maxZ()) {
                    continue;
                }
                positions.put(position, chunk);
            }
        }
        return positions;
    }

    static void applyOffset(
            UUID id, MassTracker tracker, Map<UUID, Vector3d> applied, Vector3d sum, double count) {
        Vector3d previous = applied.get(id);
        // The test uses the total before averaging, so offsets that cancel, such as (1,0,0) and
        // (-1,0,0), count as none, and any earlier shift is undone.
        if (count <= 0.0 || sum.lengthSquared() < 0.001) {
            if (previous != null) {
                tracker.moveCenterOfMass(new Vector3d(tracker.getCenterOfMass()).sub(previous));
                applied.remove(id);
            }
            return;
        }
        sum.div(count);
        // A new average within √0.001 ≈ 0.032 of the one already applied is ignored, so small
        // changes do not move the center of mass.
        if (previous != null && sum.distanceSquared(previous) < 0.001) return;

        // New center = current - previous + average; with a current center of (5,0,0), a previous
        // shift of (1,0,0) and an average of (2,0,0), it becomes (6,0,0).
        Vector3d center = new Vector3d(tracker.getCenterOfMass());
        if (previous != null) center.sub(previous);
        center.add(sum);
        // A copy is stored because sum belongs to the caller and was divided in place above.
        applied.put(id, new Vector3d(sum));
        tracker.moveCenterOfMass(center);
    }
}
