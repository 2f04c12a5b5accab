/*
 * Tests SmoothDirectGuidance in a closed loop and checks the geometry of a SmoothDirectPath. In
 * the first test, each tick's guidance output drives a simple motion model: velocity becomes the
 * commanded direction times the speed limit, and position advances by 0.05 s. The next update
 * therefore sees the motion the guidance itself asked for. Phases are logged only when they
 * change, so the expected list is the order of distinct phases. The second test reads a planned
 * path through at and tangent and checks where it starts, where it ends and how tightly it bends.
 */
package ace.flight.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class SmoothDirectGuidanceTest {

    @Test
    void fliesToTargetClimbingToCruiseAltitudeFirst() {
        SmoothDirectGuidance guidance = new SmoothDirectGuidance();
        Vector3d position = new Vector3d(0.0, 60.0, 0.0);
        Vector3d velocity = new Vector3d();
        Vector3d forward = new Vector3d(1.0, 0.0, 0.0);
        Vector3d target = new Vector3d(-150.0, 70.0, 200.0);
        List<String> phases = new ArrayList<>();
        boolean reached = false;
        // The loop runs at most 2400 ticks of 0.05 s, which is 120 simulated seconds, and stops as
        // soon as guidance reports the target reached.
        for (int tick = 0; tick < 2400 && !reached; tick++) {
            // The time argument is tick * 0.05 s. The 90.0 matches the ceiling checked while
            // climbing, and the 3.0 matches the arrival distance checked once the target is
            // reached.
            SmoothDirectGuidance.Output output = guidance.update(target, Optional.of(90.0),
                    position, velocity, forward, tick * 0.05, 20.0, 3.0, null);
            // A phase is appended only when it differs from the last one logged, so a long climb
            // shows up as a single entry.
            if (phases.isEmpty() || !phases.getLast().equals(output.phase())) phases.add(output.phase());
            reached = output.reached();
            // The craft flies the commanded direction at the commanded speed.
            velocity.set(output.direction()).mul(output.speedLimit());
            position.fma(0.05, velocity);
            // Forward is refreshed only while the craft moves. A zero velocity keeps the last
            // heading instead of normalizing a zero vector.
            if (velocity.lengthSquared() > 1.0e-6) forward.set(velocity).normalize();
            // While climbing, the craft may overshoot 90 by at most 1.
            if (output.phase().equals("climbing")) assertTrue(position.y <= 90.0 + 1.0);
        }
        assertTrue(reached);
        assertEquals(List.of("climbing", "tracking"), phases);
        assertTrue(position.distance(target) <= 3.0 + 1.0);
    }

    @Test
    void plannedTurnStartsOnTheHeadingAndKeepsToTheTurnRadius() {
        Vector3d start = new Vector3d(0.0, 50.0, 0.0);
        Vector3d target = new Vector3d(-5.0, 60.0, 20.0);
        // Heading away from a target that sits inside the turn circle on its side.
        SmoothDirectPath path = new SmoothDirectPath(start, new Vector3d(1.0, 0.0, 0.0), target,
                Optional.empty(), 30.0, 10.0);
        assertTrue(path.at(path.length()).distance(target) < 1.0e-9);
        // The level() projection drops the vertical part, so only the heading is compared. A dot
        // product above 0.999 means the start tangent is within about 2.6 degrees of +x.
        assertTrue(level(path.tangent(0.0)).dot(new Vector3d(1.0, 0.0, 0.0)) > 0.999);
        // Over any 10 m the heading turns no more than a 30 m circle allows, give or take one
        // 2 m sample.
        for (double s = 5.0; s + 5.0 < path.length(); s += 0.5) {
            Vector3d before = level(path.tangent(s - 5.0));
            Vector3d after = level(path.tangent(s + 5.0));
            // The dot product is clamped to 1 because rounding can push it just above 1, which
            // would make acos return NaN.
            double turn = Math.acos(Math.min(1.0, before.dot(after)));
            assertTrue(turn <= 12.0 / 30.0 + 1.0e-9, "turn at " + s);
        }
        // The path ends exactly at the target's height, even though it starts 10 lower.
        assertEquals(60.0, path.at(path.length()).y, 1.0e-9);
    }

    /**
     * Projects a direction onto the horizontal plane and rescales it to unit length, so that
     * climbing or descending doesn't change the heading comparison.
     */
    private static Vector3d level(Vector3d direction) {
        return new Vector3d(direction.x, 0.0, direction.z).normalize();
    }
}
