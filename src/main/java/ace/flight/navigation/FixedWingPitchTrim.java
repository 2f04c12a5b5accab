package ace.flight.navigation;

/** Pitch-trim learning for fixed-wing guidance: the learned bias and the sampled air environment. */
public final class FixedWingPitchTrim {

    /** Nose-over-path trim in radians; {@code held} once the estimate is trusted. */
    public record Bias(boolean held, double radians) {
        public static final Bias UNAVAILABLE = new Bias(false, 0.0);
    }

    /** Horizontal wind (world X and Z, m/s) sampled around the craft. */
    public record Environment(boolean available, double windX, double windZ) {
        public static final Environment UNAVAILABLE = new Environment(false, 0.0, 0.0);
    }
}
