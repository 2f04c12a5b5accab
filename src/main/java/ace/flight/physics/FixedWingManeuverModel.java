/*
 * Predicts how long a fixed wing takes to roll through an angle, from roll acceleration and roll
 * rate measured at one speed and scaled to the current speed.
 */
package ace.flight.physics;

/** Identified roll dynamics of a fixed wing. */
public final class FixedWingManeuverModel {

    private FixedWingManeuverModel() {
    }

    /**
     * Roll response measured at referenceSpeed: peak roll acceleration (rad/s²) and the highest
     * roll rate (rad/s). Aerodynamic roll authority grows with dynamic pressure, so the
     * acceleration scales with (speed / referenceSpeed)² and the rate with speed / referenceSpeed.
     */
    public record Estimate(boolean ready, double referenceSpeed, double rollAcceleration, double rollRate) {
        private static final Estimate UNAVAILABLE = new Estimate(false, 1.0, 0.0, 0.0);

        public Estimate {
            // A NaN or non-positive value fails these tests, so a ready estimate always has
            // positive, usable numbers; an estimate that is not ready may hold anything.
            if (ready && (!(referenceSpeed > 0.0) || !(rollAcceleration > 0.0) || !(rollRate > 0.0))) {
                throw new IllegalArgumentException("invalid_fixed_wing_maneuver_model");
            }
        }

        public static Estimate unavailable() {
            return UNAVAILABLE;
        }

        /**
         * Seconds to roll through {@code delta} radians from rest to rest at this speed: a bang-bang
         * profile that accelerates, cruises at the rate limit if it is reached, and decelerates.
         */
        public double rollTime(double speed, double delta) {
            if (!ready) {
                return Double.POSITIVE_INFINITY;
            }
            double angle = Math.abs(delta);
            // A negative speed counts as zero, which leaves no authority, so any non-zero angle
            // then takes forever.
            double ratio = Math.max(0.0, speed) / referenceSpeed;
            // Above the reference speed the surfaces saturate, so authority stops growing there.
            double acceleration = rollAcceleration * Math.min(1.0, ratio * ratio);
            double rate = rollRate * Math.min(1.0, ratio);
            if (angle == 0.0) {
                return 0.0;
            }
            if (acceleration <= 0.0 || rate <= 0.0) {
                return Double.POSITIVE_INFINITY;
            }
            // Without reaching the rate limit: two halves of sqrt(angle / acceleration) each.
            if (angle <= rate * rate / acceleration) {
                return 2.0 * Math.sqrt(angle / acceleration);
            }
            // Speeding up and slowing down together cover rate²/acceleration, and the rest is
            // flown at the full rate: 2 rad with the same numbers takes 2/1 + 1/2 = 2.5 s.
            return angle / rate + rate / acceleration;
        }
    }
}
