package ace.flight.neoforge.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The sparse centre-of-mass scan the COM shift hook runs instead of Aero Reformation's own. */
class AeroComShiftTest {
    private static void place(Level level, int x, int y, int z) {
        level.setBlockEntity(new BlockEntity(null, new BlockPos(x, y, z), Blocks.AIR.defaultBlockState()) {
        });
    }

    @Test
    void scanVisitsOnlyBlockEntitiesInThePlotAndShiftsTheCentreByTheirAverage() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        ServerSubLevel body = new ServerSubLevel(UUID.randomUUID(), level, 0, 0, 0, 20, 15, 15);
        place(level, 18, 3, 4);
        place(level, 2, 5, 1);
        place(level, 2, 5, 0);
        place(level, 25, 3, 4);
        place(level, 2, 20, 1);
        assertEquals(List.of(new BlockPos(2, 5, 0), new BlockPos(2, 5, 1), new BlockPos(18, 3, 4)),
                List.copyOf(AeroComShift.positions(body.getPlot()).keySet()));
        // Without Aero Reformation the hook leaves the shift to the original method.
        Map<UUID, Vector3d> applied = new HashMap<>();
        assertFalse(AeroComShift.apply(body, applied));

        UUID id = body.getUniqueId();
        MassTracker tracker = body.getMassTracker();
        tracker.moveCenterOfMass(new Vector3d(0, 5, 0));
        AeroComShift.applyOffset(id, tracker, applied, new Vector3d(4, 0, 0), 2);
        assertEquals(new Vector3d(2, 5, 0), new Vector3d(tracker.getCenterOfMass()));
        // A new average replaces the previous one rather than adding to it.
        AeroComShift.applyOffset(id, tracker, applied, new Vector3d(2, 0, 2), 2);
        assertEquals(new Vector3d(1, 5, 1), new Vector3d(tracker.getCenterOfMass()));
        AeroComShift.applyOffset(id, tracker, applied, new Vector3d(1.01, 0, 1), 1);
        assertEquals(new Vector3d(1, 5, 1), new Vector3d(tracker.getCenterOfMass()), "jitter is ignored");
        AeroComShift.applyOffset(id, tracker, applied, new Vector3d(), 2);
        assertEquals(new Vector3d(0, 5, 0), new Vector3d(tracker.getCenterOfMass()));
        assertTrue(applied.isEmpty());
    }
}
