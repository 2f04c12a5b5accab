/*
 * Flies a fixed-wing craft into a 150 m clockwise orbit at a constant speed of 30. On each 0.05 s
 * tick the transition is advanced, the orbit target and feed-forward turn are computed, and the
 * transition's reference nose becomes the new heading. Position is then moved along that heading
 * with no other dynamics. The test checks the bank limit on every tick; after 120 s it also checks
 * radius error and direction, and at the end the altitude.
 */
package ace.flight.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.physics.FixedWingPerformance;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class FixedWingOrbitTransitionTest {

    @Test
    void entersAndHoldsTheOrbitWithinTheBankLimit() {
        FixedWingGuidance.Settings settings = new FixedWingGuidance.Settings(
                new FixedWingPerformance.Estimate(true, 15.0, 20.0), 9.81, 35.0, 15.0)
                .withExecution(new FixedWingExecutionBudget.Limits(true, 1.0, 0.6, 1.5, 0.0));
        FixedWingOrbitTransition transition = new FixedWingOrbitTransition();
        Vector3d center = new Vector3d(0.0, 100.0, 0.0);
        Vector3d position = new Vector3d(-400.0, 100.0, 50.0);
        Vector3d forward = new Vector3d(1.0, 0.0, 0.0);
        double speed = 30.0;
        double radius = 150.0;
        // This limit comes from the same settings and speed the reference uses, so the comparison
        // below checks the reference against its own bound.
        double bankLimit = FixedWingGuidance.referenceBankLimitRadians(settings, speed);
        // Holds the negated largest radius error so that Math.min keeps the maximum. The final
        // check negates it back: a 12 m error is stored as -12 and compared as 12 < 15, which is
        // 10% of the radius.
        double worst = Double.POSITIVE_INFINITY;
        for (int tick = 0; tick < 3600; tick++) {
            double time = tick * 0.05;
            // The transition is advanced before reference is asked for on the same tick.
            transition.advance(time, 0L, center, 0, 5.0);
            Vector3d velocity = new Vector3d(forward).mul(speed);
            FixedWingGuidance.Target target = FixedWingGuidance.orbit(settings, position, forward, center,
                    radius, true, speed, speed);
            FixedWingGuidance.OrbitFeedForward turn = FixedWingGuidance.orbitFeedForward(settings, position,
                    forward, velocity, center, target.radius(), true, true);
            FixedWingOrbitTransition.Reference reference = transition.reference(settings, forward,
                    target.direction(), speed, turn);
            assertTrue(Math.abs(reference.turn().bankRadians()) <= bankLimit + 1.0e-9);
            // The nose is normalised before use, so each step moves exactly speed × 0.05 along it
            // and heading alone shapes the path.
            forward.set(reference.nose()).normalize();
            position.fma(0.05 * speed, forward);
            // The first 120 s are treated as the entry and are excluded from the radius and
            // direction checks.
            if (time > 120.0) {
                double distance = Math.hypot(position.x - center.x, position.z - center.z);
                worst = Math.min(worst, -Math.abs(distance - radius));
                // Clockwise seen along the orbit tangent.
                assertTrue(FixedWingGuidance.orbitTangentSpeed(position, new Vector3d(forward).mul(speed),
                        center, true) > 0.0);
            }
        }
        assertTrue(-worst < 0.1 * radius, "radius error " + -worst);
        assertEquals(100.0, position.y, 2.0);
    }
}
