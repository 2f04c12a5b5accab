/*
 * Simulates a yaw-only craft in closed loop at 0.05 s per step for 10 s. Each step,
 * MouseFlightPilot.guide compares nose, up and aim and returns the angle, the signed yaw error and
 * a memory that is passed back on the next call, starting from null.
 * CreativeMouseFlightControl.aimAxis turns these into a requested acceleration and
 * limitBodyAcceleration clamps it. The test then integrates that acceleration into a yaw rate that
 * rotates the nose about world up. The aim sits 60° to the side, and the checks cover arrival,
 * stopping, the rate bound and overshoot.
 */
package ace.flight.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class MouseFlightAimTest {
    private static final double DT = 0.05;

    /** Yaw-only craft: the pilot's error feeds the creative axis law, whose limited acceleration turns the nose. */
    @Test
    void mouseAimTurnsTheNoseOntoTheAimAndStops() {
        // Stiff gains and weak acceleration: only the stopping envelope keeps the nose from overshooting.
        CreativeMouseFlightControl.Axis axis = new CreativeMouseFlightControl.Axis(1.0, 16.0, 4.0, 1.0);
        // The same axis settings serve all three body axes; only yaw is driven.
        CreativeMouseFlightControl.Parameters parameters = new CreativeMouseFlightControl.Parameters(axis, axis, axis);
        Vector3d up = new Vector3d(0.0, 1.0, 0.0);
        Vector3d nose = new Vector3d(0.0, 0.0, 1.0);
        Vector3d aim = new Vector3d(0.0, 0.0, 1.0).rotateY(Math.toRadians(60.0));
        // Null on the first call; afterwards each guidance result's memory is fed back.
        MouseFlightPilot.Memory memory = null;
        double yawRate = 0.0;
        double firstError = Double.NaN;
        double peakRate = 0.0;
        double smallestSignedAngle = Double.MAX_VALUE;
        for (int step = 0; step < 200; step++) {
            MouseFlightPilot.Guidance guidance = MouseFlightPilot.guide(memory, nose, up, aim,
                    Math.toRadians(30.0), 1.0, DT, false, false);
            memory = guidance.memory();
            double angle = guidance.angle();
            // The first argument is the total angle carrying the yaw error's sign; the fourth is
            // the yaw share of that angle, forced to 0 when the angle is below 1e-12 to avoid
            // dividing by zero.
            CreativeMouseFlightControl.AxisCommand command = CreativeMouseFlightControl.aimAxis(
                    Math.copySign(angle, guidance.yawError()), yawRate, parameters.yaw(),
                    angle > 1.0e-12 ? Math.abs(guidance.yawError()) / angle : 0.0, 0.0, DT);
            if (step == 0) {
                firstError = guidance.yawError();
                assertTrue(command.targetRate() * firstError > 0.0, "first command turns toward the aim");
            }
            Vector3d limited = CreativeMouseFlightControl.limitBodyAcceleration(
                    new Vector3d(0.0, command.requestedAcceleration(), 0.0),
                    new Vector3d(0.0, yawRate, 0.0), parameters, DT);
            // The rate is updated before it rotates the nose, so each step turns by the newly
            // limited rate.
            yawRate += limited.y * DT;
            nose.rotateAxis(yawRate * DT, up.x, up.y, up.z).normalize();
            peakRate = Math.max(peakRate, Math.abs(yawRate));
            // Signed progress: the remaining angle keeps the sign of the first error until it overshoots.
            double remaining = Math.signum(firstError) * Math.atan2(nose.cross(aim, new Vector3d()).y, nose.dot(aim));
            smallestSignedAngle = Math.min(smallestSignedAngle, remaining);
        }
        assertTrue(nose.angle(aim) < Math.toRadians(0.5), "nose ends on the aim");
        assertTrue(Math.abs(yawRate) < 0.01, "and stops there");
        assertTrue(peakRate <= 1.0 + 1.0e-9, "rate stays within the axis limit");
        assertTrue(smallestSignedAngle > -Math.toRadians(2.0), "no overshoot past the aim");
    }
}
