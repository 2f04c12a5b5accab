package ace.flight.navigation;

/** Axial speed-change rates of a fixed wing along a segment. */
final class FixedWingSegmentSpeed {

    private FixedWingSegmentSpeed() {
    }

    /** Creative (direct-force) propulsion is configured through the direct-orbit limits. */
    static boolean configuredCreative(FixedWingGuidance.Settings settings) {
        return settings.directOrbit() != null;
    }

    /**
     * Rate to attempt when speeding up or slowing down, in m/s². With a pilot demand it is the
     * demanded rate, capped by the measured axial budget when a sample exists; creative propulsion
     * uses the measured budget; otherwise, or with nothing measured, the fallback.
     */
    static double attemptRate(FixedWingGuidance.Settings settings, boolean accelerating, double fallback) {
        FixedWingAxialBudget.Limits axial = settings.axial();
        double measured = axial.available() && !"sample_unavailable".equals(axial.brakingStatus())
                ? (accelerating ? axial.acceleration() : axial.braking())
                : Double.NaN;
        if (settings.demand() != null && !configuredCreative(settings)) {
            double requested = accelerating ? settings.demand().acceleration() : settings.demand().braking();
            return Double.isNaN(measured) ? requested : Math.min(requested, measured);
        }
        if (configuredCreative(settings) && measured > 0.0) {
            return measured;
        }
        return fallback;
    }

    /** Acceleration available to speed up from {@code speed}; see attemptRate. */
    static double acceleration(FixedWingGuidance.Settings settings, double speed, double fallback) {
        return attemptRate(settings, true, fallback);
    }

    /** Moves value toward target by at most rate·dt. */
    static double slew(double value, double target, double rate, double dt) {
        double step = Math.max(0.0, rate) * Math.max(0.0, dt);
        return value + Math.max(-step, Math.min(step, target - value));
    }
}
