/*
 * Checks a PD step on angular rate. The second test's numbers show the argument order: target
 * rate, measured rate, raw derivative, previous filtered derivative, proportional gain, derivative
 * gain, time step and a trust flag. The step returns an acceleration of kp × (target − rate) − kd
 * × filtered derivative, along with the new filter value. The first test closes the loop against a
 * craft that realises half the command and checks that it settles on 0.2 with under 5 % overshoot.
 */
package ace.flight.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RedstoneAngularVelocityPdTest {

    @Test
    void overrideLoopSettlesOnTheSignalledRate() {
        // The controller's pattern: the derivative is the rate difference over the step, the
        // filter is carried in the output and the first step does not trust the measurement.
        double dt = 0.05;
        double rate = 0.0;
        double previousRate = 0.0;
        RedstoneAngularVelocityPd.Output pd = null;
        double peak = 0.0;
        for (int step = 0; step < 100; step++) {
            // There is no previous rate on the first step, so the derivative is 0 and the trust
            // flag false.
            double derivative = pd == null ? 0.0 : (rate - previousRate) / dt;
            pd = RedstoneAngularVelocityPd.step(0.2, rate, derivative,
                    pd == null ? 0.0 : pd.filteredDerivative(), 4.5, 2.2, dt, pd != null);
            previousRate = rate;
            // Half of the command arrives, the rest is lost, as on a craft with weak actuators.
            rate += 0.5 * pd.acceleration() * dt;
            peak = Math.max(peak, rate);
        }
        assertEquals(0.2, rate, 0.002);
        assertTrue(peak < 0.2 * 1.05);
    }

    @Test
    void derivativeIsFilteredAndOnlyTrustedMeasurementsMoveIt() {
        RedstoneAngularVelocityPd.Output first =
                RedstoneAngularVelocityPd.step(0.2, 0.1, 50.0, 0.0, 4.5, 2.2, 0.05, false);
        // Untrusted: the filter keeps its value and only P acts.
        assertEquals(0.0, first.filteredDerivative());
        assertEquals(4.5 * 0.1, first.acceleration(), 1.0e-12);

        RedstoneAngularVelocityPd.Output next =
                RedstoneAngularVelocityPd.step(0.2, 0.1, 1.5, 0.5, 4.5, 2.2, 0.05, true);
        // A first-order filter with a 0.1 s time constant: 1 − e^−0.5 ≈ 0.393, so the filter moves
        // from 0.5 to about 0.893, and the acceleration is 0.45 − 2.2 × 0.893 ≈ −1.52.
        double filtered = 0.5 + (1.5 - 0.5) * (1.0 - Math.exp(-0.05 / 0.1));
        assertEquals(filtered, next.filteredDerivative(), 1.0e-12);
        assertEquals(4.5 * 0.1 - 2.2 * filtered, next.acceleration(), 1.0e-12);
    }
}
