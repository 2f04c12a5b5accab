/*
 * Drives BoundedBankTrajectory.step, which advances an (angle, rate, acceleration) state toward a
 * target bank angle over one time step. The tests check that it respects the bounds it is given:
 * in every call here the fourth argument is the rate limit, the fifth the acceleration limit and
 * the sixth the angle limit, while the third is always 0.0. Each returned state is fed into the
 * next call. frequency gives the natural frequency the last test uses to time a linear step
 * response.
 */
package ace.flight.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BoundedBankTrajectoryTest {
    /**
     * 0.025 s per step, so 400 steps cover 10 s.
     */
    private static final double DT = 0.025;

    @Test
    void bankRollsToTargetWithinRateAndAccelerationLimits() {
        double target = Math.toRadians(60.0);
        BoundedBankTrajectory.State state = new BoundedBankTrajectory.State(0.0, 0.0, 0.0);
        double peak = 0.0;
        for (int i = 0; i < 400; i++) {
            BoundedBankTrajectory.State next = BoundedBankTrajectory.step(state, target, 0.0, 0.5, 2.0, Math.PI, DT);
            assertTrue(Math.abs(next.rate()) <= 0.5 + 1.0e-12, "rate limit");
            // Per step the rate may change by at most 2.0 × 0.025 = 0.05.
            assertTrue(Math.abs(next.rate() - state.rate()) <= 2.0 * DT + 1.0e-12, "acceleration limit");
            assertTrue(Math.abs(next.acceleration()) <= 2.0 + 1.0e-12);
            peak = Math.max(peak, next.angle());
            state = next;
        }
        // The peak may pass 60° by under 1°; the end state must sit within 0.1° of the target and
        // nearly at rest.
        assertTrue(peak <= target + Math.toRadians(1.0), "no real overshoot");
        assertEquals(target, state.angle(), Math.toRadians(0.1));
        assertEquals(0.0, state.rate(), 1.0e-3);
    }

    @Test
    void angleLimitHoldsATargetBeyondIt() {
        BoundedBankTrajectory.State state = new BoundedBankTrajectory.State(0.0, 0.0, 0.0);
        for (int i = 0; i < 400; i++) {
            // The 80° target lies beyond the 30° angle limit, so the angle must stop at exactly
            // 30° and never exceed it.
            state = BoundedBankTrajectory.step(state, Math.toRadians(80.0), 0.0, 1.0, 8.0, Math.toRadians(30.0), DT);
            assertTrue(state.angle() <= Math.toRadians(30.0));
        }
        assertEquals(Math.toRadians(30.0), state.angle(), 1.0e-9);
        assertEquals(0.0, state.rate(), 1.0e-9);
    }

    @Test
    void rateAboveTheLimitComesBackAtTheAccelerationLimit() {
        BoundedBankTrajectory.State next = BoundedBankTrajectory.step(
                new BoundedBankTrajectory.State(0.0, 2.0, 0.0), 0.0, 0.0, 0.5, 2.0, Math.PI, DT);
        assertEquals(2.0 - 2.0 * DT, next.rate(), 1.0e-9);
        assertEquals(-2.0, next.acceleration(), 1.0e-9);
    }

    @Test
    void settlingTimeFollowsTheNaturalFrequency() {
        double wn = BoundedBankTrajectory.frequency(8.0);
        // frequency(8.0) is √8 ≈ 2.83 rad/s, and a zero acceleration limit gives 0.
        assertEquals(Math.sqrt(8.0), wn, 1.0e-12);
        assertEquals(0.0, BoundedBankTrajectory.frequency(0.0));
        // A small step stays linear: after 5/wn a critically damped response has 6·e^-5 ≈ 4 % left.
        double step = Math.toRadians(10.0);
        BoundedBankTrajectory.State state = new BoundedBankTrajectory.State(0.0, 0.0, 0.0);
        // One call spans the whole 5/wn ≈ 1.77 s starting from rest, so the assertion needs step
        // to follow the response across that single interval; the rate limit of 10 keeps a 10°
        // step out of saturation.
        state = BoundedBankTrajectory.step(state, step, 0.0, 10.0, 8.0, Math.PI, 5.0 / wn);
        assertEquals(6.0 * Math.exp(-5.0), (step - state.angle()) / step, 0.003);
    }
}
