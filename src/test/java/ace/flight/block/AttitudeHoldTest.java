/*
 * Drives one attitude hold on an assembled body in the shared host level through a single
 * sequence. A roll in LEVEL mode is corrected while a pure yaw is ignored. HOLD keeps the heading
 * it engaged at. The block applies its own torque only while no computer is linked. The master
 * switch stops it. Every step reuses the same hold and body, so the order of configuration, ticks
 * and pose changes matters.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.host.FlightHost;
import ace.flight.neoforge.client.ScreenTests;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class AttitudeHoldTest {
    /**
     * Runs one wrench contribution over a 0.05 s step and keeps only the torque; the force array
     * is thrown away.
     */
    private static double[] torque(AttitudeHoldBlockEntity hold, ServerSubLevel body) {
        double[] torque = new double[3];
        hold.contributeWrench(body, RigidBodyHandle.of(body), 0.05, new double[3], torque);
        return torque;
    }

    @Test
    void levelsARolledBodyAndHoldsTheAttitudeItEngagedAt() throws Exception {
        ServerLevel level = FlightHost.shared().level();
        ServerSubLevel body = ScreenTests.assemble(level, new Vec3(0.5, 128.5, 0.5));
        BlockPos pos = body.getPlot().getCenterBlock().offset(3, 3, 3);
        // Built off-world with a null first argument and an air state, then placed on the body's
        // plot.
        AttitudeHoldBlockEntity hold = new AttitudeHoldBlockEntity(null, pos, Blocks.AIR.defaultBlockState());
        level.setBlockEntity(hold);
        // Gives the body mass at the hold's block, so the torque has something to rotate.
        body.getSelfMassTracker().addBlockMass(level, hold.getBlockState(), pos, 10.0, new Vec3(0.1, 0.1, 0.1));
        hold.setSpeed(32.0F);
        hold.setConfig(5.0, 2.0, AttitudeHoldMode.LEVEL, BodyForwardFacing.NORTH, true);

        // Rolled 20 degrees about the nose: the hold rolls it back; a turned heading is left alone.
        body.logicalPose().orientation().rotationZ(Math.toRadians(20.0));
        // The tick engages the hold before any torque is read.
        AttitudeHoldBlockEntity.tick(level, pos, hold.getBlockState(), hold);
        assertTrue(torque(hold, body)[2] < -1.0);
        // rotationY replaces the orientation with a pure 30 degree yaw and drops the roll, so
        // LEVEL mode finds nothing to correct.
        body.logicalPose().orientation().rotationY(Math.toRadians(30.0));
        double[] turned = torque(hold, body);
        assertEquals(0.0, new Vector3d(turned[0], turned[1], turned[2]).length(), 1.0e-9);

        // HOLD keeps the heading it engaged at, so turning the body back is corrected.
        hold.setConfig(5.0, 2.0, AttitudeHoldMode.HOLD, BodyForwardFacing.NORTH, true);
        // Under HOLD, this tick captures the current 30 degree yaw as the attitude to keep.
        AttitudeHoldBlockEntity.tick(level, pos, hold.getBlockState(), hold);
        body.logicalPose().orientation().identity();
        assertTrue(torque(hold, body)[1] > 1.0);

        // Without a computer the hold may apply its torque itself; a linked computer takes that over.
        hold.applyTorqueDirectly = true;
        RigidBodyHandle handle = RigidBodyHandle.of(body);
        hold.sable$physicsTick(body, handle, 0.05);
        Vector3d spin = handle.getAngularVelocity(new Vector3d());
        assertTrue(spin.y > 0.0);
        // Once a computer is linked, the block's own physics tick leaves the spin unchanged, even
        // with applyTorqueDirectly set.
        hold.setLinkedComputer(pos, pos.offset(1, 0, 0));
        hold.sable$physicsTick(body, handle, 0.05);
        assertEquals(spin, handle.getAngularVelocity(new Vector3d()));

        // A master switch signal inverts the default: the hold stops.
        hold.applyRedstoneSignal("master_switch", true, true, 15);
        assertEquals(0.0, torque(hold, body)[1]);
    }
}
