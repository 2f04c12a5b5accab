/*
 * Tests AeroComShift in two halves. positions scans the plot of an assembled body and keeps only
 * the block entities inside the box spanned by the body's blocks, returned as a map whose keys
 * come in a fixed order. applyOffset divides a summed offset by a count and moves the
 * MassTracker's centre of mass by that average. It keeps the applied average per body id in the
 * applied map, so the next call replaces it instead of stacking on it. apply returns false here,
 * so the caller's own shift still runs.
 */
package ace.flight.neoforge.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.neoforge.client.ScreenTests;

import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The sparse centre-of-mass scan the COM shift hook runs instead of Aero Reformation's own. */
class AeroComShiftTest {
    /** A block entity with no block of its own at the position. */
    private static void place(Level level, BlockPos pos) {
        // The anonymous subclass has a null type and an air state, so the position holds a block
        // entity but no block, and the scan below still counts it.
        level.setBlockEntity(new BlockEntity(null, pos, Blocks.AIR.defaultBlockState()) {
        });
    }

    @Test
    void scanVisitsOnlyBlockEntitiesInThePlotAndShiftsTheCentreByTheirAverage() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        ServerSubLevel body = ScreenTests.assemble(level, new Vec3(0.5, 128.5, 0.5));
        // The body's blocks span (0, 0, 0) to (20, 15, 15) from its plot's centre block.
        BlockPos origin = body.getPlot().getCenterBlock();
        Block block = new Block(BlockBehaviour.Properties.of());
        level.setBlock(origin, block.defaultBlockState(), 3);
        level.setBlock(origin.offset(20, 15, 15), block.defaultBlockState(), 3);
        place(level, origin.offset(18, 3, 4));
        place(level, origin.offset(2, 5, 1));
        place(level, origin.offset(2, 5, 0));
        // (25, 3, 4) lies past x = 20, (2, 20, 1) past y = 15, and (200, 3, 4) far outside, so
        // none of these three may appear in the result.
        place(level, origin.offset(25, 3, 4));
        place(level, origin.offset(2, 20, 1));
        place(level, origin.offset(200, 3, 4));
        // The three inside positions come back ordered by x first, with (2, 5, 0) before (2, 5, 1)
        // by z.
        assertEquals(List.of(origin.offset(2, 5, 0), origin.offset(2, 5, 1), origin.offset(18, 3, 4)),
                List.copyOf(AeroComShift.positions(body.getPlot()).keySet()));
        // Without Aero Reformation the hook leaves the shift to the original method.
        Map<UUID, Vector3d> applied = new HashMap<>();
        assertFalse(AeroComShift.apply(body, applied));

        UUID id = body.getUniqueId();
        MassTracker tracker = body.getSelfMassTracker();
        // A block mass of 10 at the plot origin, with the centre then moved to (0, 5, 0), is the
        // base every offset below is measured from.
        tracker.addBlockMass(level, block.defaultBlockState(), origin, 10.0, null);
        tracker.moveCenterOfMass(new Vector3d(0, 5, 0));
        // (4, 0, 0) over a count of 2 averages to (2, 0, 0), which is added to the base to give
        // (2, 5, 0).
        AeroComShift.applyOffset(id, tracker, applied, new Vector3d(4, 0, 0), 2);
        assertEquals(new Vector3d(2, 5, 0), new Vector3d(tracker.getCenterOfMass()));
        // A new average replaces the previous one rather than adding to it.
        AeroComShift.applyOffset(id, tracker, applied, new Vector3d(2, 0, 2), 2);
        // (2, 0, 2) / 2 = (1, 0, 1) replaces (2, 0, 0), so the centre becomes (0, 5, 0) + (1, 0,
        // 1).
        assertEquals(new Vector3d(1, 5, 1), new Vector3d(tracker.getCenterOfMass()));
        // The new average (1.01, 0, 1) differs from the applied (1, 0, 1) by only 0.01, so the
        // centre stays where it is.
        AeroComShift.applyOffset(id, tracker, applied, new Vector3d(1.01, 0, 1), 1);
        assertEquals(new Vector3d(1, 5, 1), new Vector3d(tracker.getCenterOfMass()), "jitter is ignored");
        // A zero average takes the shift back off to the base and removes the body's entry from
        // applied, as the final check shows.
        AeroComShift.applyOffset(id, tracker, applied, new Vector3d(), 2);
        assertEquals(new Vector3d(0, 5, 0), new Vector3d(tracker.getCenterOfMass()));
        assertTrue(applied.isEmpty());
    }
}
