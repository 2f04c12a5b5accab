/*
 * Integrates a rate- and acceleration-limited bank reference in fixed sub-steps. step clamps the
 * limits, derives wn from the acceleration limit and splits dt into equal sub-steps. In each
 * sub-step it computes a PD acceleration toward a moving target and clamps it. It then updates the
 * rate within a bound and the angle by the trapezoid rule, and pins the angle at its limit.
 */
package ace.flight.control;

/**
 * Bank reference that follows its target like a critically damped second-order system with
 * natural frequency {@link #frequency(double)}, while keeping the rate, acceleration and angle
 * within the given limits.
 */
public final class BoundedBankTrajectory {
    // The natural frequency is chosen so that a step of this many radians starts exactly at the
    // acceleration limit; smaller steps stay linear, larger ones saturate.
    private static final double REFERENCE_ANGLE = 1.0;
    // Sub-steps keep the result nearly independent of how a caller splits time, and wn·h small.
    private static final double MAX_SUBSTEP = 0.005;
    /**
     * Caps wn·h at 0.05 rad per sub-step, so the explicit integration stays accurate when the
     * frequency is high.
     */
    private static final double MAX_PHASE_STEP = 0.05;
    /**
     * An upper bound on sub-steps per call; a very long dt gets longer sub-steps instead of
     * unbounded work.
     */
    private static final int MAX_SUBSTEPS = 4096;

    private BoundedBankTrajectory() {}

    /** Bank angle (rad), rate (rad/s) and acceleration (rad/s²). */
    public record State(double angle, double rate, double acceleration) {}

    /**
     * Natural frequency wn of the reference for a roll acceleration limit: wn² = a / 1 rad, so 5/wn
     * is about the settling time (4 % of a step left) and a = 8 gives wn ≈ 2.83 rad/s. A missing or
     * non-positive limit gives 0.
     */
    public static double frequency(double rollAcceleration) {
        return rollAcceleration > 0.0 ? Math.sqrt(rollAcceleration / REFERENCE_ANGLE) : 0.0;
    }

    /**
     * Advances the reference by dt toward a target that moves at targetRate. Negative limits act as
     * 0; the angle never leaves ±maxAngle and the rate pushing past it is dropped. The incoming
     * acceleration is not needed: the law sets it from angle and rate. A non-finite or non-positive
     * dt returns the state unchanged.
     */
    public static State step(
            State state,
            double targetAngle,
            double targetRate,
            double maxRate,
            double maxAcceleration,
            double maxAngle,
            double dt
    ) {
        if (!Double.isFinite(dt) || dt <= 0.0) {
            return state;
        }
        double rateLimit = Math.max(0.0, maxRate);
        double accelerationLimit = Math.max(0.0, maxAcceleration);
        double angleLimit = Math.abs(maxAngle);
        double wn = frequency(accelerationLimit);
        double feedforward = Double.isFinite(targetRate) ? targetRate : 0.0;
        // Example: with dt = 0.05 s and wn = 2.83, 0.05/0.005 gives 10 and 0.05·2.83/0.05 rounds
        // up to 3, so the step runs 10 sub-steps of 0.005 s.
        int count = (int) Math.min(MAX_SUBSTEPS,
                Math.max(Math.ceil(dt / MAX_SUBSTEP), Math.ceil(dt * wn / MAX_PHASE_STEP)));
        double h = dt / count;
        // The incoming angle is clamped first, so a state outside ±maxAngle starts on the limit.
        double angle = clamp(state.angle(), -angleLimit, angleLimit);
        double rate = state.rate();
        double startRate = rate;
        for (int i = 0; i < count; i++) {
            // The target travels on at targetRate; with both terms the error e = angle − target
            // obeys e'' + 2wn·e' + wn²·e = 0 until a limit is reached.
            double target = clamp(targetAngle + feedforward * i * h, -angleLimit, angleLimit);
            // With wn = 2.83 (wn² = 8), a 0.1 rad error and matching rates ask for 0.8 rad/s²; a 2
            // rad error would ask for 16 and be clamped to 8.
            double acceleration = clamp(wn * wn * (target - angle) + 2.0 * wn * (feedforward - rate),
                    -accelerationLimit, accelerationLimit);
            // A rate above the limit (say a measured one) comes back at the acceleration limit.
            double bound = Math.max(rateLimit, Math.abs(rate) - accelerationLimit * h);
            double next = clamp(rate + acceleration * h, -bound, bound);
            // The trapezoid of the old and new rates is exact for the constant acceleration used
            // within the sub-step.
            angle += 0.5 * (rate + next) * h;
            rate = next;
            if (angle >= angleLimit) {
                angle = angleLimit;
                // At the limit, only a rate pointing back inward is kept.
                rate = Math.min(0.0, rate);
            } else if (angle <= -angleLimit) {
                angle = -angleLimit;
                rate = Math.max(0.0, rate);
            }
        }
        // The reported acceleration is the mean over the step, so angle, rate and acceleration
        // stay consistent for the next call.
        return new State(angle, rate,
                clamp((rate - startRate) / dt, -accelerationLimit, accelerationLimit));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
