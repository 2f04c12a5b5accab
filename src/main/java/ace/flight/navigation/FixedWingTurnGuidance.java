package ace.flight.navigation;

import org.joml.Vector3d;

/**
 * Heading-reference helpers for fixed-wing turns. Headings are horizontal unit vectors, turned
 * with rotateY by the signed angle {@link FixedWingGuidance#headingError} gives.
 */
final class FixedWingTurnGuidance {

    private FixedWingTurnGuidance() {
    }

    /** Largest coordinated turn rate at the goal bank, g·tan(bank)·efficiency / v, in rad/s. */
    static double rateLimit(FixedWingGuidance.Settings settings, double speed) {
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
        double weight = 1.0 - clamp(convergence, 0.0, 1.0);
        double error = FixedWingGuidance.headingError(current, desired);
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
        double bank = -Math.atan2(v * rate, Math.max(0.01, settings.gravity()));
        return new FixedWingGuidance.OrbitFeedForward(rate, clamp(bank, -limit, limit));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
