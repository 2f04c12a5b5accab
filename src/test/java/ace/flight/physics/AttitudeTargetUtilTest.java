/*
 * Checks AttitudeTargetUtil against a Sable body that is assembled before each test in a fresh
 * level and removed after it. The first test covers finding the body that holds a block, reading
 * its pitch, yaw and roll, building a level target that keeps the heading, and the world-frame
 * rotation error. The second covers everything outside a body, plus hold targets on a
 * FlightControllerState. Orientations are read from and written to the body's logical pose, so
 * changing that pose is seen directly by later calls.
 */
package ace.flight.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.control.FlightControllerState;
import ace.flight.neoforge.client.ScreenTests;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AttitudeTargetUtilTest {
    /**
     * Each test instance builds its own server level and container, so one test's bodies never
     * appear in another.
     */
    private final ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
    private final ServerSubLevelContainer bodies = SubLevelContainer.getContainer(level);
    private ServerSubLevel body;
    /** The centre block of the body's plot. */
    private BlockPos plot;

    @BeforeEach
    void assemble() {
        // A body flying at (100, 64, 100) heading west, nose 20° up, rolled 10°.
        body = ScreenTests.assemble(level, new Vec3(100.0, 64.0, 100.0));
        plot = body.getPlot().getCenterBlock();
        // Yaw 90° about y, then pitch 20° about x, then roll 10° about z, each applied in the
        // body's frame. This turns the nose (-z) toward -x.
        body.logicalPose().orientation().rotationY(Math.toRadians(90.0))
                .rotateX(Math.toRadians(20.0)).rotateZ(Math.toRadians(10.0));
    }

    @AfterEach
    void disassemble() {
        bodies.removeSubLevel(body, SubLevelRemovalReason.REMOVED);
    }

    @Test
    void findsTheBodyOfABlockAndHoldsOrLevelsItsAttitude() throws Exception {
        // Any block in the plot resolves to the body; here it is offset (3, 4, 5) from the centre.
        Object subLevel = AttitudeTargetUtil.getContainingSubLevel(level, plot.offset(3, 4, 5), null);
        assertSame(body, subLevel);
        FlightControllerState state = new FlightControllerState();
        AttitudeTargetUtil.AttitudeAngles angles = AttitudeTargetUtil.pitchYawRoll(subLevel, state);
        assertEquals(20.0, angles.pitch(), 1.0e-6);
        // Heading along -x reads as yaw -90.
        assertEquals(-90.0, angles.yaw(), 1.0e-6);
        assertEquals(10.0, angles.roll(), 1.0e-6);

        // Level: wings and nose level, the heading kept.
        Quaterniond current = AttitudeTargetUtil.getOrientation(subLevel);
        // This local named level shadows the field for the rest of the test; it holds the levelled
        // target orientation.
        Quaterniond level = AttitudeTargetUtil.levelOrientationKeepingYaw(subLevel, state);
        assertTrue(level.transform(new Vector3d(0.0, 0.0, -1.0)).equals(new Vector3d(-1.0, 0.0, 0.0), 1.0e-9));
        assertTrue(level.transform(new Vector3d(0.0, 1.0, 0.0)).equals(new Vector3d(0.0, 1.0, 0.0), 1.0e-9));
        // Turning the body by the world-frame error brings it onto the target.
        Vector3d error = AttitudeTargetUtil.rotationErrorWorld(current, level);
        // Turning by the error vector's length about its direction, premultiplied as a world-frame
        // turn, must land on the target. The absolute dot product allows either quaternion sign.
        Quaterniond corrected = new Quaterniond().fromAxisAngleRad(new Vector3d(error).normalize(), error.length())
                .mul(current);
        assertTrue(Math.abs(corrected.dot(level)) > 1.0 - 1.0e-9);

        // Hold: the attitude the body has now becomes the target; a later 30° yaw is the error.
        AttitudeTargetUtil.setTargetOrientation(state, current, "hold", false);
        assertTrue(state.hasTargetOrientation && state.levelHold);
        assertEquals("hold", state.attitudeTargetMode);
        // premul turns the body 30° about world y, so the error back to the held target is -30°
        // about y.
        body.logicalPose().orientation().premul(new Quaterniond().rotationY(Math.toRadians(30.0)));
        Vector3d drift = AttitudeTargetUtil.rotationErrorWorld(AttitudeTargetUtil.getOrientation(subLevel),
                AttitudeTargetUtil.getTargetOrientation(state));
        assertTrue(drift.equals(new Vector3d(0.0, Math.toRadians(-30.0), 0.0), 1.0e-9), drift.toString());
    }

    @Test
    void blocksOffEveryBodyHaveNoSubLevelAndNoTarget() throws Exception {
        // A position in no plot throws with exactly this message.
        IllegalStateException off = assertThrows(IllegalStateException.class,
                () -> AttitudeTargetUtil.getContainingSubLevel(level, new BlockPos(50, 4, 5), null));
        assertEquals("This block is not on a Sub-Level", off.getMessage());
        // The same plot in another level is not the body's.
        Level other = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        assertThrows(IllegalStateException.class,
                () -> AttitudeTargetUtil.getContainingSubLevel(other, plot.offset(3, 4, 5), null));
        // A point in the plot is carried out into the world; elsewhere, or with no level, it stays.
        Vector3d inPlot = new Vector3d(plot.getX() + 0.5, plot.getY() + 0.5, plot.getZ() + 0.5);
        assertTrue(AttitudeTargetUtil.projectOutOfSubLevel(level, inPlot)
                .equals(AttitudeTargetUtil.localToWorld(body, inPlot), 1.0e-9));
        assertTrue(AttitudeTargetUtil.projectOutOfSubLevel(level, new Vector3d(50.5, 0.5, 0.5))
                .equals(new Vector3d(50.5, 0.5, 0.5), 1.0e-9));
        // With a null level the point is returned unchanged, compared with zero tolerance.
        assertTrue(AttitudeTargetUtil.projectOutOfSubLevel(null, inPlot).equals(inPlot, 0.0));
        // Sub-levels are told apart by identity, then by id; nothing matches null.
        assertFalse(AttitudeTargetUtil.sameSubLevel(body, null));
        // A second sub-level at the same plot with the body's id counts as the same. A newly
        // allocated one does not.
        ServerSubLevel copy = new ServerSubLevel(level, body.getPlot().plotPos.x, body.getPlot().plotPos.z,
                new Pose3d());
        copy.setUniqueId(body.getUniqueId());
        assertTrue(AttitudeTargetUtil.sameSubLevel(body, copy));
        assertFalse(AttitudeTargetUtil.sameSubLevel(body, bodies.allocateNewSubLevel(new Pose3d())));
        // A zero target is refused before anything is set; clearing drops the hold.
        FlightControllerState state = new FlightControllerState();
        // A zero quaternion throws, and the state is left with no target and no hold.
        assertThrows(IllegalArgumentException.class,
                () -> AttitudeTargetUtil.setTargetOrientation(state, new Quaterniond(0.0, 0.0, 0.0, 0.0),
                        "hold", false));
        assertFalse(state.hasTargetOrientation || state.levelHold);
        AttitudeTargetUtil.setTargetOrientation(state, new Quaterniond(), "hold", true);
        AttitudeTargetUtil.clearTargetOrientation(state);
        assertFalse(state.hasTargetOrientation || state.levelHold || state.attitudeIgnoreYawError);
        // Clearing also resets the mode string to "none".
        assertEquals("none", state.attitudeTargetMode);
    }
}
