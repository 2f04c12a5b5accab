/*
 * Builds heading references for fixed-wing turns and line captures, along with the timing, limits
 * and blend weights that decide when a turn hands over to a straight. All methods are static and
 * stateless. A caller steps a heading with advance or advanceMoving and takes the matching rate
 * and bank from referenceTurn. Near the end of a turn it weighs the exit with exitBlend and mixes
 * it in with blendExit. Line captures get their sideways speed from lateralTarget and turn it into
 * a heading with lineDirection; captureSeconds and lateralDamping set their timing.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

/**
 * Heading-reference helpers for fixed-wing turns. Headings are horizontal unit vectors, turned
 * with rotateY by the signed angle {@link FixedWingGuidance#headingError} gives.
 */
final class FixedWingTurnGuidance {
    /** Largest angle at which a line capture closes on the line; lateral speed v·sin of it. */
    static final double INTERCEPT_ANGLE = Math.toRadians(30.0);
    /** Highest heading rate a line capture asks for, in rad/s. */
    static final double CAPTURE_RATE = Math.toRadians(6.0);
    /** A straight is settled below this heading rate ... */
    private static final double SETTLED_RATE = Math.toRadians(1.0);
    /** ... and when stopping it turns the heading no further than this. */
    private static final double SETTLED_HEADING = Math.toRadians(1.0);
    /** Track and (wind-corrected) nose within this of a straight count as aligned. */
    private static final double ALIGNED_HEADING = Math.toRadians(5.0);

    /** Direction and turn feed-forward of a turn blended into its exit. */
    record Exit(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn) {
    }

    private FixedWingTurnGuidance() {
    }

    /** Largest coordinated turn rate at the goal bank, g·tan(bank)·efficiency / v, in rad/s. */
    static double rateLimit(FixedWingGuidance.Settings settings, double speed) {
        // The 1 m/s floor keeps the division finite. Example: g = 9.81, a 30° bank, efficiency 1
        // and 50 m/s give about 0.113 rad/s, or 6.5°/s.
        double v = Math.max(1.0, speed);
        return Math.max(0.0, settings.gravity())
                * Math.tan(FixedWingGuidance.maneuverBankRadians(settings, v))
                * settings.maneuver().efficiency() / v;
    }

    /** Seconds until a heading change is under way: the roll into the goal bank plus 0.5 s. */
    static double responseSeconds(FixedWingGuidance.Settings settings, double speed) {
        double v = Math.max(1.0, speed);
        return 0.5 + FixedWingGuidance.rollSeconds(settings, v, 0.0,
                FixedWingGuidance.maneuverBankRadians(settings, v));
    }

    /**
     * First-order heading step from seed toward desired: the error closes with the given response
     * time, at most maximumRate, and never past desired.
     */
    static Vector3d advance(FixedWingGuidance.Settings settings, Vector3d seed, Vector3d desired,
            double speed, double maximumRate, double responseSeconds, double dt) {
        Vector3d current = FixedWingGuidance.steer(seed, seed, 0.0);
        if (!(dt > 0.0)) {
            return current;
        }
        double error = FixedWingGuidance.headingError(current, desired);
        // A response shorter than the step would overshoot, so the step is the floor.
        double rate = clamp(error / Math.max(dt, responseSeconds), -maximumRate, maximumRate);
        // JOML rotateY turns current in place and returns it.
        return current.rotateY(rate * dt);
    }

    /**
     * Heading step for a moving target: the geometric (feed-forward) turn rate, weighted by
     * 1 − convergence, plus the first-order closure of the remaining error, within ±maximumRate.
     * At full convergence the closure carries the whole turn.
     */
    static Vector3d advanceMoving(FixedWingGuidance.Settings settings, Vector3d seed, Vector3d desired,
            double speed, double maximumRate, double convergence, double dt, double geometricRate) {
        Vector3d current = FixedWingGuidance.steer(seed, seed, 0.0);
        if (!(dt > 0.0)) {
            return current;
        }
        // Example: convergence 0.25 keeps 0.75 of the geometric rate. Values outside 0 to 1 are
        // clamped first.
        double weight = 1.0 - clamp(convergence, 0.0, 1.0);
        double error = FixedWingGuidance.headingError(current, desired);
        // The closure uses the settings' turn response at this speed, not a caller-supplied time.
        double closing = error / Math.max(dt, responseSeconds(settings, speed));
        double rate = clamp(weight * geometricRate + closing, -maximumRate, maximumRate);
        return current.rotateY(rate * dt);
    }

    /**
     * Turn feed-forward of a heading step taken over dt: its world-Y rate and the coordinated bank,
     * tan(bank) = v·rate / g with the sign of orbitFeedForward, within the reference bank limit.
     */
    static FixedWingGuidance.OrbitFeedForward referenceTurn(FixedWingGuidance.Settings settings,
            double speed, Vector3d from, Vector3d to, double dt) {
        if (!(dt > 0.0)) {
            return FixedWingGuidance.OrbitFeedForward.NONE;
        }
        double v = Math.max(1.0, speed);
        double rate = FixedWingGuidance.headingError(from, to) / dt;
        if (rate == 0.0) {
            return FixedWingGuidance.OrbitFeedForward.NONE;
        }
        double limit = FixedWingGuidance.referenceBankLimitRadians(settings, v);
        // The 0.01 floor keeps gravity positive. Example: 50 m/s at 0.1 rad/s gives atan(0.51) ≈
        // 27°, returned as −27° unless the limit is lower.
        double bank = -Math.atan2(v * rate, Math.max(0.01, settings.gravity()));
        return new FixedWingGuidance.OrbitFeedForward(rate, clamp(bank, -limit, limit));
    }

    /**
     * Heading-error closure time of a capture: twice the turn response, so the lateral loop with
     * that response lag is damped at about 0.7 (see lateralDamping).
     */
    static double captureSeconds(FixedWingGuidance.Settings settings, double speed) {
        // With τ = T/2, lateralDamping gives ½·√2 ≈ 0.71.
        return 2.0 * responseSeconds(settings, speed);
    }

    /**
     * As captureSeconds, after first stopping the present heading rate: by the heading-stopping
     * authority when measured, otherwise by rolling out of the bank that holds the rate.
     */
    static double captureSeconds(FixedWingGuidance.Settings settings, double speed, double headingRate) {
        // A rate that cannot be stopped makes the capture time infinite.
        return captureSeconds(settings, speed) + stopSeconds(settings, speed, headingRate);
    }

    /** Seconds for a bank change from fromBank to toBank, with withLead the 0.5 s command lead. */
    static double incrementResponseSeconds(FixedWingGuidance.Settings settings, double speed,
            double fromBank, double toBank, boolean withLead) {
        return (withLead ? 0.5 : 0.0)
                + FixedWingGuidance.rollSeconds(settings, Math.max(1.0, speed), fromBank, toBank);
    }

    /** True when the heading rate is small and stopping it moves the heading no more than 1°. */
    static boolean straightSettled(FixedWingGuidance.Settings settings, double headingRate) {
        // The negated test also rejects a NaN rate.
        if (!(Math.abs(headingRate) <= SETTLED_RATE)) {
            return false;
        }
        FixedWingExecutionBudget.HeadingStopping stopping = settings.execution().headingStopping();
        // Without a measured stopping authority, or with the rate exactly zero, the small rate
        // alone is enough.
        if (!stopping.available() || headingRate == 0.0) {
            return true;
        }
        double brake = stopping.braking(headingRate);
        double rate = Math.abs(headingRate);
        // The heading keeps turning through the delay and then along the braking arc. Example:
        // 0.01 rad/s, a 0.5 s delay and 0.01 rad/s² give 0.01 rad ≈ 0.57°, which settles.
        return brake > 1.0e-9 && rate * stopping.delaySeconds() + rate * rate / (2.0 * brake) <= SETTLED_HEADING;
    }

    /**
     * True when the nose is within 5° of the straight's wind-corrected heading and, with
     * trackRequired, the ground track (over 1 m/s) is within 5° of the straight as well.
     */
    static boolean straightAligned(FixedWingGuidance.Settings settings, Vector3d forward, Vector3d velocity,
            Vector3d direction, boolean trackRequired) {
        Vector3d heading = FixedWingGuidance.windCorrectedHeading(settings, direction, velocity);
        // The nose is checked against the wind-corrected heading; a NaN error fails too.
        if (!(Math.abs(FixedWingGuidance.headingError(forward, heading)) <= ALIGNED_HEADING)) {
            return false;
        }
        // && binds tighter than ||, so a required track needs both more than 1 m/s of horizontal
        // speed and alignment with the uncorrected direction.
        return !trackRequired || Math.hypot(velocity.x, velocity.z) > 1.0
                && Math.abs(FixedWingGuidance.headingError(velocity, direction)) <= ALIGNED_HEADING;
    }

    /**
     * Sideways acceleration a line capture may use: the coordinated turn at the goal bank,
     * g·tan(bank)·efficiency, or v² over the minimum radius for direct orbits.
     */
    static double lateralLimit(FixedWingGuidance.Settings settings, double speed) {
        double v = Math.max(1.0, speed);
        if (settings.directOrbit() != null) {
            // Example: 40 m/s on a 200 m minimum radius allows 8 m/s².
            return v * v / settings.minimumTurnRadius();
        }
        // rateLimit × v cancels the division by v, leaving g·tan(bank)·efficiency.
        return rateLimit(settings, v) * v;
    }

    /**
     * Signed lateral speed (along (−course.z, 0, course.x)) to close the cross-track offset: the
     * offset over captureSeconds, no more than the speed that still stops on the line,
     * √(2·a·|offset|), and the intercept-angle speed v·sin(INTERCEPT_ANGLE).
     */
    static double lateralTarget(FixedWingGuidance.Settings settings, double speed, Vector3d course,
            Vector3d cross, Vector3d velocity) {
        double v = Math.max(1.0, speed);
        double offset = cross.dot(new Vector3d(-course.z, 0.0, course.x));
        double closing = Math.abs(offset) / captureSeconds(settings, v);
        double stopping = Math.sqrt(2.0 * lateralLimit(settings, v) * Math.abs(offset));
        // Negating the offset's sign points the speed back toward the line. Example: a 100 m
        // offset, 4 s capture, 3 m/s² and 50 m/s give min(25, √600 ≈ 24.5, 25), so 24.5 m/s toward
        // the line.
        return -Math.copySign(Math.min(closing, Math.min(stopping, v * Math.sin(INTERCEPT_ANGLE))), offset);
    }

    /**
     * Damping ratio of the linear capture: with the lateral speed lagging its target by the turn
     * response τ and closing the offset over T = captureSeconds, τ·ë + ė + e/T = 0, so
     * ζ = ½·√(T/τ).
     */
    static double lateralDamping(FixedWingGuidance.Settings settings, double speed, double captureSeconds) {
        // Example: T = 2τ gives 0.5·√2 ≈ 0.707.
        return 0.5 * Math.sqrt(Math.max(0.0, captureSeconds) / Math.max(1.0e-3, responseSeconds(settings, speed)));
    }

    /** Horizontal unit direction along line with the lateral target speed toward it. */
    static Vector3d lineDirection(FixedWingGuidance.Settings settings, double speed, Vector3d line,
            Vector3d cross, Vector3d velocity) {
        Vector3d course = new Vector3d(line.x, 0.0, line.z).normalize();
        double v = Math.max(1.0, speed);
        double lateral = lateralTarget(settings, v, course, cross, velocity);
        // The along-line part √(v² − lateral²) keeps the combined speed at v. Example: 50 m/s with
        // 25 m/s lateral gives 43.3 m/s along the line, about 30° off course.
        return new Vector3d(course).mul(Math.sqrt(Math.max(0.0, v * v - lateral * lateral)))
                .fma(lateral, new Vector3d(-course.z, 0.0, course.x)).normalize();
    }

    /**
     * Distance flown while leaving a turn: rolling out of the bank of the faster of the measured
     * and turn rates, or stopping those rates by the heading-stopping authority, whichever is
     * longer. Infinite when a rate cannot be stopped.
     */
    static double exitDistance(FixedWingGuidance.Settings settings, double speed, double headingRate,
            double turnRate) {
        double v = Math.max(1.0, speed);
        // Whichever stop takes longer decides the distance; an infinite stop makes it infinite.
        double seconds = Math.max(stopSeconds(settings, v, headingRate), stopSeconds(settings, v, turnRate));
        return Double.isFinite(seconds) ? v * seconds : Double.POSITIVE_INFINITY;
    }

    /**
     * Weight (0 to 1) of the straight exit in a turn: it rises with smoothstep as the remaining arc
     * falls inside the exit reserve, or as the track comes within the heading the roll-out still
     * turns (half the turn rate over the exit time). No exit that cannot be flown.
     */
    static double exitBlend(FixedWingGuidance.Settings settings, double speed, double headingRate,
            double turnRate, double remaining, double reserve, Vector3d forward, Vector3d velocity,
            Vector3d exit) {
        double v = Math.max(1.0, speed);
        double distance = exitDistance(settings, v, headingRate, turnRate);
        if (!Double.isFinite(distance)) {
            return 0.0;
        }
        // The window is never shorter than the exit needs. Example: 50 m left in a 200 m window
        // gives smooth(0.75) ≈ 0.84.
        double window = Math.max(reserve, distance);
        double byDistance = window > 1.0e-9 ? smooth(1.0 - Math.max(0.0, remaining) / window)
                : remaining <= 0.0 ? 1.0 : 0.0;
        // The nose stands in for the track when the horizontal speed is 1 m/s or less.
        Vector3d track = Math.hypot(velocity.x, velocity.z) > 1.0 ? velocity : forward;
        double left = Math.abs(FixedWingGuidance.headingError(track, exit));
        // A rate ramped down to zero over the exit time, distance / v, turns half of rate × time.
        // Example: 0.2 rad/s over 100 m at 50 m/s gives 0.2 rad.
        double rollout = 0.5 * Math.max(Math.abs(turnRate), Math.abs(headingRate)) * distance / v;
        double byHeading = rollout > 1.0e-6 ? smooth(1.0 - left / rollout) : 0.0;
        return Math.max(byDistance, byHeading);
    }

    /**
     * Blends a turn into its straight exit: the direction by weight, the turn rate scaled by
     * 1 − blend and the bank coordinated with it, tan(bank) = v·rate / g, never past the turn's.
     */
    static Exit blendExit(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn, Vector3d straight,
            double gravity, double speed, double blend) {
        double weight = clamp(blend, 0.0, 1.0);
        Vector3d mixed = new Vector3d(direction).mul(1.0 - weight).fma(weight, straight);
        // Opposite headings mixed at half weight cancel out, so the straight is used instead.
        mixed = mixed.lengthSquared() > 1.0e-12 ? mixed.normalize() : new Vector3d(straight).normalize();
        double rate = turn.turnRateWorldY() * (1.0 - weight);
        if (rate == 0.0) {
            return new Exit(mixed, FixedWingGuidance.OrbitFeedForward.NONE);
        }
        double bank = -Math.atan2(Math.max(1.0, speed) * rate, Math.max(0.01, gravity));
        // The limit is the turn's own bank magnitude, so the blended bank never exceeds it.
        double limit = Math.abs(turn.bankRadians());
        return new Exit(mixed, new FixedWingGuidance.OrbitFeedForward(rate, clamp(bank, -limit, limit)));
    }

    /**
     * Seconds to stop a heading rate: the heading-stopping authority when measured (infinite
     * without brake), otherwise the roll out of the coordinated bank for that rate.
     */
    private static double stopSeconds(FixedWingGuidance.Settings settings, double speed, double rate) {
        if (!Double.isFinite(rate)) {
            return Double.POSITIVE_INFINITY;
        }
        FixedWingExecutionBudget.HeadingStopping stopping = settings.execution().headingStopping();
        if (stopping.available()) {
            return stopping.stopSeconds(rate);
        }
        double v = Math.max(1.0, speed);
        // This is the bank that holds |rate| in a coordinated turn; the stop is the roll from that
        // bank back to zero.
        double bank = Math.atan2(v * Math.abs(rate), Math.max(0.01, settings.gravity()));
        return FixedWingGuidance.rollSeconds(settings, v, bank, 0.0);
    }

    private static double smooth(double value) {
        double t = clamp(value, 0.0, 1.0);
        // Smoothstep 3t² − 2t³ is 0 and 1 at the ends and flat there, so blends start and finish
        // without a jump in rate.
        return t * t * (3.0 - 2.0 * t);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
