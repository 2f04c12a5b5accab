/*
 * Stateless: the caller keeps filteredDerivative from each Output and passes it back as
 * previousFilteredDerivative on the next step, and must start a fresh loop at 0.
 */
package ace.flight.control;

/**
 * PD loop on one angular velocity, used while a redstone signal overrides the axis. The P term
 * acts on the rate error, the D term on the low-pass filtered measured angular acceleration.
 */
public final class RedstoneAngularVelocityPd {
    // Time constant of the derivative filter. With a 0.05 s step each sample moves the filter
    // about 39% of the way toward the measured acceleration.
    private static final double DERIVATIVE_FILTER_SECONDS = 0.1;

    private RedstoneAngularVelocityPd() {
    }

    /** Requested angular acceleration and the filter value carried into the next step. */
    public record Output(double acceleration, double filteredDerivative) {
    }

    /**
     * An untrusted measurement (first step, or no usable previous rate) leaves the filter where it
     * was, so a fresh loop starts with a zero D term.
     */
    public static Output step(
            double target,
            double current,
            double derivative,
            double previousFilteredDerivative,
            double kp,
            double kd,
            double dt,
            boolean trustMeasuredAcceleration
    ) {
        double filtered = previousFilteredDerivative;
        // A non-finite derivative, a non-finite dt or a dt that is not positive also skips the
        // update, so such samples never enter the filter.
        if (trustMeasuredAcceleration && Double.isFinite(derivative) && Double.isFinite(dt) && dt > 0.0) {
            // Moves the filter by the fraction 1 − e^(−dt/τ), written as −expm1 so it stays
            // accurate when dt is small.
            filtered += (derivative - filtered) * -Math.expm1(-dt / DERIVATIVE_FILTER_SECONDS);
        }
        // D acts on the measurement, not on the error, so a step in the signal level gives no
        // derivative kick. Example: target 0.2, rate 0.1, filtered 0.5, kp 4.5, kd 2.2 gives
        // 0.45 - 1.1 = -0.65 rad/s².
        return new Output(kp * (target - current) - kd * filtered, filtered);
    }
}
