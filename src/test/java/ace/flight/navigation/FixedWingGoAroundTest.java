/*
 * Simulates a go-around for 60 s in 0.05 s ticks, starting 20 m up, sinking at 3 m/s and moving
 * forward at 22 m/s with the nose slightly below the horizon. Each tick, update returns a path
 * direction, a speed and a nose, which the test turns into the next velocity, forward and
 * position. The checks follow the order the code keeps: no climb until climbing() reports it, and
 * a climb that begins only once the descent is arrested and speed is near 27.5. Little height may
 * be lost, and the craft must end above 55 m.
 */
package ace.flight.navigation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.physics.FixedWingPerformance;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class FixedWingGoAroundTest {

    @Test
    void arrestsTheDescentThenRestoresSpeedThenClimbs() {
        FixedWingGuidance.Settings settings = new FixedWingGuidance.Settings(
                new FixedWingPerformance.Estimate(true, 20.0, 25.0), 9.81, 30.0, 15.0);
        Vector3d course = new Vector3d(0.0, 0.0, -1.0);
        Vector3d forward = new Vector3d(0.0, -0.09, -1.0).normalize();
        Vector3d velocity = new Vector3d(0.0, -3.0, -22.0);
        Vector3d position = new Vector3d(0.0, 20.0, 0.0);
        FixedWingGoAround goAround = new FixedWingGoAround(null, null, velocity, forward, 35.0,
                settings.performance().vr());
        double lowest = position.y;
        double climbStart = Double.NaN;
        for (int tick = 0; tick < 1200; tick++) {
            FixedWingGoAround.Output output = goAround.update(settings, forward, velocity, course,
                    new Vector3d(), 60.0 - position.y, position.y, 1.0, 35.0, 0.05);
            if (!goAround.climbing()) {
                // No climb is commanded until the descent is arrested and speed restored.
                assertTrue(output.path().y <= 1.0e-9);
            } else if (Double.isNaN(climbStart)) {
                climbStart = tick * 0.05;
                // When climbing first reports true, vertical speed must be no worse than −0.25 and
                // forward speed at least 0.98 × 27.5 ≈ 26.95.
                assertTrue(velocity.y >= -0.25 && velocity.dot(forward) >= 0.98 * 27.5);
            }
            // The path direction is scaled by the commanded speed, so the simulated craft follows
            // the command exactly.
            velocity.set(output.path()).mul(output.speed());
            forward.set(output.nose());
            position.fma(0.05, velocity);
            lowest = Math.min(lowest, position.y);
        }
        assertTrue(climbStart > 0.0);
        assertTrue(lowest > 18.0);
        assertTrue(position.y > 55.0);
    }
}
