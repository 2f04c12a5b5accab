/*
 * Computes a signed turn-rate target as the smallest of the maximum rate, the stopping-envelope
 * rate and a PD capture rate, then scales it by a clamped weight. A non-finite input, or a gain,
 * rate or actuator acceleration that is not positive, gives an all-zero profile. allowableRate
 * solves the coast-then-brake distance for the rate and can also be called on its own.
 */
package ace.flight.control;

/// Plans a turn rate from which the craft can still stop at the target: after reacting for the
/// response time it brakes at the braking acceleration and comes to rest on the target.
public final class YawStoppingEnvelope {
    // A measured brake is trusted down to this share of the configured one; below it the
    // envelope would stall the turn, so the share acts as a floor.
    private static final double MINIMUM_BRAKE_SHARE = 0.25D;
    // An unknown command age counts as the worst case.
    private static final double MAXIMUM_COMMAND_AGE = 0.5D;

    private YawStoppingEnvelope() {}

    /// Signed target rate, the response time (input delay) it was planned with and the braking
    /// acceleration it assumes.
    public record Profile(double targetVelocity, double responseTime, double brakingAcceleration) {}

    public static Profile plan(
        double signedError,
        double maximumRate,
        double actuatorAcceleration,
        double proportionalGain,
        double derivativeGain,
        double weight,
        double measuredBrakeAcceleration,
        double commandAge
    ) {
        if (!Double.isFinite(signedError)
            || !Double.isFinite(maximumRate)
            || !Double.isFinite(actuatorAcceleration)
            || !Double.isFinite(proportionalGain)
            || !Double.isFinite(derivativeGain)
            || proportionalGain <= 1.0e-9D
            || derivativeGain <= 1.0e-9D
            || maximumRate <= 1.0e-9D
            || actuatorAcceleration <= 1.0e-9D) {
            // A zero profile asks for no turn and reports zero response time and zero braking.
            return new Profile(0.0D, 0.0D, 0.0D);
        }
        // Damping can demand at most kd·maximumRate.
        double configured = Math.min(actuatorAcceleration, derivativeGain * maximumRate);
        // A finite measurement lowers the brake, never below the floor; NaN or infinity is
        // ignored.
        double braking = Double.isFinite(measuredBrakeAcceleration)
            ? Math.min(configured, Math.max(MINIMUM_BRAKE_SHARE * configured, measuredBrakeAcceleration))
            : configured;
        // Clamped to 0 to 0.5 s; e.g. −0.1 becomes 0 and 2 becomes 0.5.
        double age = Double.isFinite(commandAge)
            ? Math.max(0.0D, Math.min(MAXIMUM_COMMAND_AGE, commandAge))
            : MAXIMUM_COMMAND_AGE;
        // The rate loop answers within about 1/kd on top of the command age.
        double responseTime = age + 1.0D / derivativeGain;
        // The sign is dropped here and restored from the error at the end.
        double envelopeRate = Math.abs(allowableRate(signedError, braking, responseTime));
        // Near the target the rate tapers as kp/kd·error, so kd·(target − rate) is the PD law.
        double captureRate = Math.abs(signedError) * proportionalGain / derivativeGain;
        double rate = Math.min(maximumRate, Math.min(envelopeRate, captureRate));
        // A weight outside 0 to 1 is clamped and a non-finite one gives 0, so assist can only
        // scale the rate down.
        double assist = Double.isFinite(weight) ? Math.max(0.0D, Math.min(1.0D, weight)) : 0.0D;
        return new Profile(Math.copySign(rate, signedError) * assist, responseTime, braking);
    }

    /// Largest rate r, signed like the error, with r·delay + r²/(2·acceleration) = |error|:
    /// coasting for the delay and then braking ends exactly on the target. No braking gives 0.
    public static double allowableRate(double signedError, double acceleration, double equivalentInputDelay) {
        double distance = Math.abs(signedError);
        // !(acceleration > 0) also rejects NaN.
        if (!Double.isFinite(distance) || distance == 0.0D || !(acceleration > 0.0D)) {
            return 0.0D;
        }
        double delay = Double.isFinite(equivalentInputDelay) ? Math.max(0.0D, equivalentInputDelay) : 0.0D;
        // The root written as 2d/(delay + sqrt(delay² + 2d/a)) stays exact for small d. Example:
        // d = 1, a = 2, delay = 0.5 gives 2/(0.5 + 1.118) ≈ 1.236.
        double root = delay + Math.sqrt(delay * delay + 2.0D * distance / acceleration);
        // root is 0 only when there is no delay and 2d/a is 0, e.g. with infinite acceleration;
        // the rate is then unbounded.
        double rate = root > 0.0D ? 2.0D * distance / root : Double.POSITIVE_INFINITY;
        return Math.copySign(rate, signedError);
    }
}
