/*
 * Gives the ground-roll stopping distance of a fixed wing: a measured braking deceleration and
 * response delay are wrapped in an Estimate, and distance turns them into metres.
 */
package ace.flight.physics;

/** Ground-roll stopping distance of a fixed wing from its braking deceleration. */
public final class FixedWingStoppingDistance {

    private FixedWingStoppingDistance() {
    }

    public enum Status {
        /** Braking was measured and is positive. */
        READY,
        /** Braking was measured and found to be zero. */
        NO_BRAKING,
        /** Nothing measured yet. */
        UNAVAILABLE
    }

    /** Braking deceleration (m/s²) and the delay before it acts (s). */
    public record Estimate(Status status, double deceleration, double responseSeconds) {
        /**
         * This is the shared estimate used before anything has been measured.
         */
        private static final Estimate UNAVAILABLE = new Estimate(Status.UNAVAILABLE, 0.0, 0.0);

        public static Estimate unavailable() {
            return UNAVAILABLE;
        }

        /** A measured estimate; zero braking gives NO_BRAKING. */
        public static Estimate of(double deceleration, double responseSeconds) {
            // NaN, infinite or negative inputs are errors rather than being treated as unknown.
            if (!Double.isFinite(deceleration) || deceleration < 0.0
                    || !Double.isFinite(responseSeconds) || responseSeconds < 0.0) {
                throw new IllegalArgumentException("invalid_fixed_wing_stopping_estimate");
            }
            return new Estimate(deceleration > 0.0 ? Status.READY : Status.NO_BRAKING,
                    deceleration, responseSeconds);
        }

        /**
         * Distance to stop from {@code speed}: rolling on during the response, then braking,
         * v·t + v²/(2a). Infinite unless READY; zero at or below standstill.
         */
        public double distance(double speed) {
            // Standstill is checked before the status, so even an unavailable estimate gives 0
            // here.
            if (speed <= 0.0) {
                return 0.0;
            }
            if (status != Status.READY) {
                return Double.POSITIVE_INFINITY;
            }
            // At 20 m/s with a 0.5 s response and 5 m/s² of braking: 20·0.5 + 400/10 = 50 m.
            return speed * responseSeconds + speed * speed / (2.0 * deceleration);
        }
    }
}
