/*
 * Keeps one speed command that follows the desired speed over time; the caller invokes update once
 * per tick with the physics time. The copy constructor carries the reference and the last time
 * into a new instance, so filtering continues without a re-seed.
 */
package ace.flight.navigation;

/**
 * Slew-limited speed reference. It starts from the measured speed and moves toward the desired
 * speed at the rate the craft can speed up or slow down, never leading the measured speed by more
 * than one second of that rate, so the speed command cannot wind up ahead of the craft.
 */
final class FixedWingSpeedReference {
    /** Rate used when no demand or measured axial budget says otherwise, in m/s². */
    private static final double FALLBACK_RATE = 2.0;
    /**
     * The reference may lead the measured speed by at most rate × this time.
     */
    private static final double LEAD_SECONDS = 1.0;
    /**
     * Longer gaps re-seed from the measured speed instead of letting the reference jump by a large
     * slew step.
     */
    private static final double MAXIMUM_STEP_SECONDS = 0.25;

    /** NaN until the first update. */
    private double reference = Double.NaN;
    private double lastTime = Double.NaN;

    FixedWingSpeedReference() {
    }

    FixedWingSpeedReference(FixedWingSpeedReference previous) {
        reference = previous.reference;
        lastTime = previous.lastTime;
    }

    /**
     * A negative time means no physics clock: the desired speed then passes through unfiltered.
     * A first call, a backward step or a gap over 0.25 s re-seeds the reference from the measured
     * speed.
     */
    double update(FixedWingGuidance.Settings settings, double current, double desired, double time) {
        double measured = Math.max(0.0, current);
        if (!Double.isFinite(time) || time < 0.0) {
            // Clearing the state forces a re-seed once a valid clock returns.
            reference = Double.NaN;
            lastTime = Double.NaN;
            return desired;
        }
        double dt = time - lastTime;
        lastTime = time;
        // On the first call lastTime is NaN, so dt is NaN and the negated range test re-seeds just
        // as it does for a backward or long step.
        if (!Double.isFinite(reference) || !(dt >= 0.0 && dt <= MAXIMUM_STEP_SECONDS)) {
            reference = measured;
            dt = 0.0;
        }
        boolean accelerating = desired > reference;
        double rate = FixedWingSegmentSpeed.attemptRate(settings, accelerating, FALLBACK_RATE);
        // A NaN, infinite or non-positive rate from the settings would stall or break the slew, so
        // the 2 m/s² fallback replaces it.
        if (!Double.isFinite(rate) || rate <= 0.0) rate = FALLBACK_RATE;
        reference = FixedWingSegmentSpeed.slew(reference, desired, rate, dt);
        // The lead bound only holds the reference back toward the measured speed.
        double lead = rate * LEAD_SECONDS;
        // Example: a reference at 20.5 m/s slewed to 20.7 m/s, with the measured speed at 18 m/s
        // and a 2 m/s² rate, is held to 20 m/s.
        reference = accelerating ? Math.min(reference, measured + lead) : Math.max(reference, measured - lead);
        return reference;
    }
}
