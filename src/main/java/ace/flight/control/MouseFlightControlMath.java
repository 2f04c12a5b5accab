/*
 * Bounds angular and bank accelerations and resolves heading angles for the mouse-flight
 * controller. The bank limiters share one rule, safeOutwardVelocity: the fastest rate from which
 * constant braking still stops inside the remaining angle after one more step. The manual and
 * automatic bank entry points differ only in the unlimited-bank bypass and in whether a small
 * guard margin and a softer rate-recovery horizon are used. The heading helpers place a wrapped
 * angle next to a continuous one and settle exact half-turn ties by a sign preference. No method
 * keeps state between calls.
 */
package ace.flight.control;

/**
 * Pure numeric rules used by the mouse-flight controller.
 *
 * <p>The methods are static and side-effect free.</p>
 */
public final class MouseFlightControlMath {
    private static final double TWO_PI = Math.PI * 2.0;
    /**
     * Distance from a half turn within which a heading difference counts as an exact ±pi tie, so
     * its direction comes from a sign preference rather than from rounding noise.
     */
    private static final double PI_TIE_EPSILON = 1.0e-10;
    // Bank limits at or above this value (just below pi) count as unlimited.
    private static final double UNLIMITED_BANK_RADIANS = 3.141592652589793;
    /**
     * Used only with reserveMargin: the automatic limiter aims this far inside the configured
     * limit, or 10% of the limit if that is smaller.
     */
    private static final double BANK_GUARD_MARGIN_RADIANS = Math.toRadians(0.25);
    /**
     * The overshoot over which forced recovery ramps from zero to full authority is a quarter of
     * the limit, held between these bounds.
     */
    private static final double MIN_BANK_RECOVERY_ZONE_RADIANS = Math.toRadians(0.5);
    private static final double MAX_BANK_RECOVERY_ZONE_RADIANS = Math.toRadians(5.0);
    /**
     * Floor for the horizon over which excess roll rate is removed when a margin is reserved; a
     * longer step is used as is.
     */
    private static final double BANK_RATE_RECOVERY_SECONDS = 0.20;

    private MouseFlightControlMath() {
    }

    /**
     * Clamps a request so that, held over the horizon, it leaves the velocity inside ±maxVelocity.
     * Example: velocity 1, maxVelocity 2 and dt 0.02 give horizon 0.25 and bounds -12 and 4, so a
     * request of 10 returns 4. A negative maxVelocity acts as zero and pulls the velocity toward
     * rest.
     */
    public static double limitAngularVelocity(
        double requestedAcceleration,
        double velocity,
        double maxVelocity,
        double dt
    ) {
        // The horizon is never under 0.25 s, so a tiny step cannot demand a huge correction; a
        // non-finite or non-positive dt becomes 0.025, which the floor then lifts to 0.25.
        double horizon = Math.max(0.25, Double.isFinite(dt) && dt > 0.0 ? dt : 0.025);
        double limit = Math.max(0.0, maxVelocity);
        double lower = (-limit - velocity) / horizon;
        double upper = (limit - velocity) / horizon;
        return Math.max(lower, Math.min(upper, requestedAcceleration));
    }

    /**
     * Smoothstep ramp from 0 at sin 2° (about 0.035) to 1 at sin 8° (about 0.139); a length
     * halfway between gives 0.5, and a non-finite length gives 0.
     */
    public static double horizontalHeadingConfidence(double horizontalLength) {
        if (!Double.isFinite(horizontalLength)) {
            return 0.0;
        }
        double fadeStart = Math.sin(Math.toRadians(2.0));
        double fadeEnd = Math.sin(Math.toRadians(8.0));
        double t = clamp((horizontalLength - fadeStart) / (fadeEnd - fadeStart), 0.0, 1.0);
        return smoothStep(t);
    }

    /**
     * Returns the continuous angle nearest previousUnwrappedRadians that equals wrappedRadians
     * modulo 2pi, so a heading can keep growing past ±pi. Example: previous 3.0 and wrapped -3.0
     * give delta 0.283 and a result of 3.283. A non-finite input resets the result to 0.
     */
    public static double unwrapHeadingNear(
        double previousUnwrappedRadians,
        double wrappedRadians,
        double turnSidePreference
    ) {
        if (!Double.isFinite(previousUnwrappedRadians) || !Double.isFinite(wrappedRadians)) {
            return 0.0;
        }
        double delta = wrapToPi(wrappedRadians - previousUnwrappedRadians);
        if (Math.abs(Math.abs(delta) - Math.PI) <= PI_TIE_EPSILON) {
            // On a tie the sign of the previous unwrapped angle decides first, then
            // turnSidePreference, then positive.
            double preferred = nonZeroSign(previousUnwrappedRadians, nonZeroSign(turnSidePreference, 1.0));
            delta = Math.copySign(Math.PI, preferred);
        }
        return previousUnwrappedRadians + delta;
    }

    /**
     * Heading with no history: a value within the tie tolerance of ±pi snaps to the sign of
     * turnSidePreference (positive when that is near zero); other finite values pass through, and
     * non-finite ones give 0.
     */
    public static double resolveInitialHeading(double wrappedRadians, double turnSidePreference) {
        if (!Double.isFinite(wrappedRadians)) {
            return 0.0;
        }
        return Math.abs(Math.abs(wrappedRadians) - Math.PI) <= PI_TIE_EPSILON
            ? Math.copySign(Math.PI, nonZeroSign(turnSidePreference, 1.0))
            : wrappedRadians;
    }

    public static double limitAutomaticBankAcceleration(
        double requestedAcceleration,
        double actualBankRadians,
        double rollVelocity,
        double maxBankRadians,
        double maxAcceleration,
        double maxVelocity,
        double timeStep
    ) {
        return limitBankAcceleration(
            requestedAcceleration,
            actualBankRadians,
            rollVelocity,
            maxBankRadians,
            maxAcceleration,
            maxVelocity,
            timeStep,
            true
        );
    }

    /**
     * Requests pass untouched when the limit is at or above the unlimited threshold, before any
     * finiteness check; otherwise the exact configured limit applies and excess rate is cleared
     * within one step.
     */
    public static double limitManualBankAcceleration(
        double requestedAcceleration,
        double actualBankRadians,
        double rollVelocity,
        double maxBankRadians,
        double maxAcceleration,
        double maxVelocity,
        double timeStep
    ) {
        if (maxBankRadians >= UNLIMITED_BANK_RADIANS) {
            return requestedAcceleration;
        }
        return limitBankAcceleration(
            requestedAcceleration,
            actualBankRadians,
            rollVelocity,
            maxBankRadians,
            maxAcceleration,
            maxVelocity,
            timeStep,
            false
        );
    }

    /**
     * Limits the roll acceleration so the bank can still be stopped inside the configured limit,
     * taking the transport acceleration of the reference frame into account.
     */
    public static double limitManualRollAcceleration(
        double requested,
        double bank,
        double bankRate,
        double transportAcceleration,
        double limit,
        double bodyAccelerationLimit,
        double dt
    ) {
        // The bank changes by the command plus transportAcceleration, so each bound subtracts
        // transport to turn the bank acceleration it needs into a command.
        if (limit >= UNLIMITED_BANK_RADIANS) {
            return requested;
        }
        double acceleration = Math.max(0.0, bodyAccelerationLimit);
        // With no authority, or a step that is tiny or NaN (the negated comparison also catches
        // NaN), the command is zero.
        if (acceleration <= 1.0e-9 || !(dt > 1.0e-6)) {
            return 0.0;
        }
        // Braking away from the positive limit yields a bank acceleration of -acceleration +
        // transport, a magnitude of acceleration - transport; the negative side mirrors this. The
        // 1e-6 floor keeps the square root in safeOutwardVelocity defined when transport exceeds
        // the authority.
        double upperBrake = Math.max(1.0e-6, acceleration - transportAcceleration);
        double lowerBrake = Math.max(1.0e-6, acceleration + transportAcceleration);
        double upperRate = safeOutwardVelocity(Math.max(0.0, limit - bank), upperBrake, dt);
        double lowerRate = -safeOutwardVelocity(Math.max(0.0, limit + bank), lowerBrake, dt);
        double upper = Math.min(acceleration, (upperRate - bankRate) / dt - transportAcceleration);
        double lower = Math.max(-acceleration, (lowerRate - bankRate) / dt - transportAcceleration);
        if (lower <= upper) {
            return clamp(requested, lower, upper);
        }
        // When the bounds cross, no command satisfies both sides, so full authority opposes the
        // side whose safe rate is exceeded.
        return bankRate > upperRate ? -acceleration : acceleration;
    }

    /**
     * Shared core of both bank limiters. Non-finite inputs or a step of 1e-6 s or less return the
     * request unchanged, and zero authority returns 0. Otherwise it clamps the request to the
     * authority, forces recovery when the bank is already past the limit, then caps the command so
     * that the roll rate stays one from which the bank can still stop at the limit.
     */
    private static double limitBankAcceleration(
        double requestedAcceleration,
        double actualBankRadians,
        double rollVelocity,
        double maxBankRadians,
        double maxAcceleration,
        double maxVelocity,
        double timeStep,
        boolean reserveMargin
    ) {
        if (
            !Double.isFinite(requestedAcceleration)
                || !Double.isFinite(actualBankRadians)
                || !Double.isFinite(rollVelocity)
                || !Double.isFinite(maxBankRadians)
                || !Double.isFinite(maxAcceleration)
                || !Double.isFinite(maxVelocity)
                || !Double.isFinite(timeStep)
                || timeStep <= 1.0e-6
        ) {
            return requestedAcceleration;
        }
        double accelerationLimit = Math.max(0.0, Math.abs(maxAcceleration));
        if (accelerationLimit <= 1.0e-9) {
            return 0.0;
        }

        double configuredBankLimit = Math.abs(maxBankRadians);
        // Example: a 30° limit gives a margin of min(0.25°, 3°), so the working limit is 29.75°.
        double guardMargin = reserveMargin
            ? Math.min(BANK_GUARD_MARGIN_RADIANS, configuredBankLimit * 0.10)
            : 0.0;
        double bankLimit = Math.max(0.0, configuredBankLimit - guardMargin);
        double velocityLimit = Math.max(0.0, Math.abs(maxVelocity));
        double requested = clamp(requestedAcceleration, -accelerationLimit, accelerationLimit);

        double recoveryZone = clamp(
            configuredBankLimit * 0.25,
            MIN_BANK_RECOVERY_ZONE_RADIANS,
            MAX_BANK_RECOVERY_ZONE_RADIANS
        );
        // Past the limit the command is forced back by a smoothstep share of full authority.
        // Example: working limit 29.75°, zone 5° and bank 32.25° give t 0.5, so the command is at
        // most -0.5 times accelerationLimit.
        if (actualBankRadians > bankLimit + 1.0e-12) {
            double recovery = accelerationLimit * smoothStep(
                clamp((actualBankRadians - bankLimit) / recoveryZone, 0.0, 1.0)
            );
            requested = Math.min(requested, -recovery);
        } else if (actualBankRadians < -bankLimit - 1.0e-12) {
            double recovery = accelerationLimit * smoothStep(
                clamp((-bankLimit - actualBankRadians) / recoveryZone, 0.0, 1.0)
            );
            requested = Math.max(requested, recovery);
        }

        // A margin is zero beyond its limit, so the allowed outward rate on that side is zero and
        // the envelope also pulls the bank back.
        double upperMargin = Math.max(0.0, bankLimit - actualBankRadians);
        double lowerMargin = Math.max(0.0, bankLimit + actualBankRadians);
        double upperVelocity = Math.min(velocityLimit, safeOutwardVelocity(upperMargin, accelerationLimit, timeStep));
        double lowerVelocity = -Math.min(velocityLimit, safeOutwardVelocity(lowerMargin, accelerationLimit, timeStep));
        // With a reserved margin, excess roll rate is brought back over a short horizon rather than
        // within a single sample.
        double softRateRecoveryTime = Math.max(timeStep, BANK_RATE_RECOVERY_SECONDS);
        // With a reserved margin, a rate already outside the envelope is removed over at least
        // 0.20 s: at dt 0.02 an excess of 0.4 rad/s asks for -2 rad/s² instead of -20.
        double lowerRateRecoveryTime = reserveMargin && rollVelocity < lowerVelocity
            ? softRateRecoveryTime
            : timeStep;
        double upperRateRecoveryTime = reserveMargin && rollVelocity > upperVelocity
            ? softRateRecoveryTime
            : timeStep;
        double lowerAcceleration = Math.max(
            -accelerationLimit,
            (lowerVelocity - rollVelocity) / lowerRateRecoveryTime
        );
        double upperAcceleration = Math.min(
            accelerationLimit,
            (upperVelocity - rollVelocity) / upperRateRecoveryTime
        );

        if (lowerAcceleration <= upperAcceleration) {
            return clamp(requested, lowerAcceleration, upperAcceleration);
        }

        // Bounds crossed: clear excess speed before preserving the saturated response.
        if (rollVelocity > upperVelocity) {
            return -accelerationLimit;
        }
        if (rollVelocity < lowerVelocity) {
            return accelerationLimit;
        }
        return requested;
    }

    /**
     * Largest outward rate v for which one step at v, followed by braking at a, covers no more
     * than d: from v*dt + v²/(2a) = d, v = sqrt(a²dt² + 2ad) - a*dt. Example: a 4, dt 0.05 and d
     * 0.5 give about 1.81 rad/s.
     */
    private static double safeOutwardVelocity(
        double remainingAngle,
        double maxAcceleration,
        double timeStep
    ) {
        if (remainingAngle <= 0.0) {
            return 0.0;
        }
        return Math.max(
            0.0,
            Math.sqrt(maxAcceleration * maxAcceleration * timeStep * timeStep + 2.0 * maxAcceleration * remainingAngle)
                - maxAcceleration * timeStep
        );
    }

    private static double wrapToPi(double angle) {
        // Java's % keeps the sign of the dividend, giving a value in (-2pi, 2pi) that one shift
        // moves into [-pi, pi]; for example, 4.0 becomes about -2.283.
        double wrapped = angle % TWO_PI;
        if (wrapped > Math.PI) {
            wrapped -= TWO_PI;
        }
        if (wrapped < -Math.PI) {
            wrapped += TWO_PI;
        }
        return wrapped;
    }

    /**
     * Within 1e-12 of zero the value has no reliable sign, so the fallback's sign is used, which
     * is 0 when the fallback is 0.
     */
    private static double nonZeroSign(double value, double fallback) {
        return Math.abs(value) > 1.0e-12 ? Math.signum(value) : Math.signum(fallback);
    }

    /**
     * Cubic 3t² - 2t³ with zero slope at 0 and 1, so 0.5 maps to 0.5; callers clamp the input
     * first.
     */
    private static double smoothStep(double value) {
        return value * value * (3.0 - 2.0 * value);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
