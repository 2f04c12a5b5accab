package ace.flight.navigation;

/** Achievable bank, roll time and maneuvering speed of a fixed wing. */
public final class FixedWingManeuverEnvelope {

    /**
     * Maneuver limits: the bank the craft can hold, the seconds a full roll to that bank takes, the
     * highest speed to maneuver at, the turn efficiency (achieved over ideal coordinated turn rate,
     * 0 to 1) and where the figures came from.
     */
    public record Limits(double bankRadians, double rollSeconds, double speedLimit, double efficiency,
                         String source) {
        public static final Limits DEFAULT = new Limits(Math.toRadians(60.0), 2.0,
                Double.POSITIVE_INFINITY, 1.0, "fallback");

        public Limits {
            if (!(bankRadians >= 0.0 && bankRadians <= Math.PI / 2.0) || !(rollSeconds >= 0.0)
                    || !(speedLimit > 0.0) || !(efficiency > 0.0 && efficiency <= 1.0)) {
                throw new IllegalArgumentException("invalid_fixed_wing_maneuver_limits");
            }
        }
    }

    /**
     * Bank allowed at {@code speed}: the lift-constrained bank (already derived from speed by the
     * caller), further capped by the bank the envelope says the craft can hold.
     */
    public static double bankAtSpeed(FixedWingGuidance.Settings settings, double speed, double constrained) {
        return Math.max(0.0, Math.min(constrained, settings.maneuver().bankRadians()));
    }
}
