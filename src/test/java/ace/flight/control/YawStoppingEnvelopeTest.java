/*
 * Checks the yaw stopping envelope. allowableRate returns the largest rate, signed like the error,
 * from which a craft coasting for the delay and then braking at the given acceleration stops
 * exactly at the target. plan wraps this into a Profile with a target velocity, a response time
 * and the braking acceleration actually used, which depends on a measured brake argument.
 * MouseFlightAimControl.plan must give the same Profile.
 */
package ace.flight.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class YawStoppingEnvelopeTest {
    @Test
    void allowableRateCoastsForTheDelayThenBrakesOntoTheTarget() {
        // Solving r·0.5 + r²/4 = 1 gives r = −1 + √5 ≈ 1.236, returned as −1.236 for the negative
        // error.
        double rate = YawStoppingEnvelope.allowableRate(-1.0, 2.0, 0.5);
        assertTrue(rate < 0.0, "signed like the error");
        double r = Math.abs(rate);
        assertEquals(1.0, r * 0.5 + r * r / (2.0 * 2.0), 1.0e-12);
        // With no delay the rate is √(2·a·error) = √4 = 2; with zero acceleration nothing can be
        // stopped, so the rate is 0.
        assertEquals(Math.sqrt(2.0 * 2.0 * 1.0), YawStoppingEnvelope.allowableRate(1.0, 2.0, 0.0), 1.0e-12);
        assertEquals(0.0, YawStoppingEnvelope.allowableRate(1.0, 0.0, 0.5));
    }

    @Test
    void planStaysInsideTheEnvelopeAndTapersToZeroAtTheTarget() {
        for (double error : new double[]{3.0, 0.8, 0.1, 0.01}) {
            // A NaN measured brake falls back to the configured 6.0. The response time is the last
            // argument plus the sixth over the fifth, 0.1 + 1/5 = 0.3, and the second argument,
            // 1.5, caps the target velocity.
            YawStoppingEnvelope.Profile profile =
                    YawStoppingEnvelope.plan(error, 1.5, 6.0, 4.0, 5.0, 1.0, Double.NaN, 0.1);
            double v = profile.targetVelocity();
            assertTrue(v > 0.0 && v <= 1.5);
            assertEquals(0.1 + 1.0 / 5.0, profile.responseTime(), 1.0e-12);
            assertEquals(6.0, profile.brakingAcceleration(), 1.0e-12);
            assertTrue(v * profile.responseTime() + v * v / (2.0 * profile.brakingAcceleration()) <= error + 1.0e-12,
                    "can still stop at the target");
        }
        // Zero error plans no motion, and so does a zero fourth argument.
        assertEquals(0.0, YawStoppingEnvelope.plan(0.0, 1.5, 6.0, 4.0, 5.0, 1.0, Double.NaN, 0.1).targetVelocity());
        assertEquals(0.0, YawStoppingEnvelope.plan(1.0, 1.5, 6.0, 0.0, 5.0, 1.0, Double.NaN, 0.1).targetVelocity(),
                "no gain, no target");
    }

    @Test
    void weakMeasuredBrakeIsFlooredAndRoutedThroughTheAimPlanner() {
        // A measured brake of 0 would stall the turn; the envelope plans with a quarter of the configured one.
        YawStoppingEnvelope.Profile direct = YawStoppingEnvelope.plan(1.0, 1.5, 6.0, 4.0, 5.0, 1.0, 0.0, 0.0);
        // A measured 0 is raised to a quarter of the configured 6.0, which is 1.5, so the turn
        // still gets a positive target.
        assertEquals(1.5, direct.brakingAcceleration(), 1.0e-12);
        assertTrue(direct.targetVelocity() > 0.0);
        YawStoppingEnvelope.Profile aim = MouseFlightAimControl.plan(1.0, 1.5, 6.0, 4.0, 5.0, 1.0, 0.0, 0.0, 0.05);
        // The aim planner, given an extra 0.05, returns an equal Profile.
        assertEquals(direct, aim);
        // A usable measurement lowers the brake as measured.
        assertEquals(4.0, YawStoppingEnvelope.plan(1.0, 1.5, 6.0, 4.0, 5.0, 1.0, 4.0, 0.0).brakingAcceleration(),
                1.0e-12);
    }
}
