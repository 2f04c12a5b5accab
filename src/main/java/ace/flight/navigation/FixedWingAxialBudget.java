/*
 * Holds the forward-axis acceleration, braking and thrust response of a fixed wing. The Limits
 * compact constructor normalizes every input. forVehicle lets limits tied to one vehicle snapshot
 * be used only with that same snapshot.
 */
package ace.flight.navigation;

/** Forward-axis acceleration and braking budget of a fixed wing, as measured from its thrusters. */
public final class FixedWingAxialBudget {
    /** Thrust response assumed when the measurement gives none, in seconds. */
    public static final double DEFAULT_RESPONSE_SECONDS = 0.5;

    private FixedWingAxialBudget() {
    }

    /**
     * Axial limits in m/s². brakingStatus tells how the braking figure was obtained:
     * "measured", "confirmed_zero" (the allocator found no braking), "sample_unavailable" or
     * "unavailable". A non-null source ties the limits to the vehicle sample they were measured on.
     */
    public record Limits(boolean available, double acceleration, double braking, double responseSeconds,
                         String brakingStatus, FixedWingPitchTrim.Environment environment,
                         NavigationVehicleStateSnapshot source) {
        /**
         * Built through the short constructor, so its status is "unavailable" and its response 0.5
         * s. With no source, forVehicle returns it for any vehicle.
         */
        public static final Limits UNAVAILABLE = new Limits(false, 0.0, 0.0);

        public Limits {
            // NaN, infinite or negative figures become 0.
            acceleration = Double.isFinite(acceleration) ? Math.max(0.0, acceleration) : 0.0;
            braking = Double.isFinite(braking) ? Math.max(0.0, braking) : 0.0;
            // A NaN, infinite, zero or negative response falls back to DEFAULT_RESPONSE_SECONDS.
            responseSeconds = Double.isFinite(responseSeconds) && responseSeconds > 0.0
                    ? responseSeconds : DEFAULT_RESPONSE_SECONDS;
            environment = environment == null ? FixedWingPitchTrim.Environment.UNAVAILABLE : environment;
            if (brakingStatus == null) {
                // Derived only when no status is given, from the already normalized braking. An
                // available sample whose braking was NaN therefore reports "confirmed_zero".
                brakingStatus = !available ? "unavailable" : braking > 0.0 ? "measured" : "confirmed_zero";
            }
        }

        public Limits(boolean available, double acceleration, double braking) {
            this(available, acceleration, braking, DEFAULT_RESPONSE_SECONDS, null, null, null);
        }

        public Limits withBrakingStatus(String status) {
            return new Limits(available, acceleration, braking, responseSeconds, status, environment, source);
        }

        /** Limits measured on another sample are not used; snapshots are compared by identity. */
        public Limits forVehicle(NavigationVehicleStateSnapshot vehicle) {
            // Limits with no source apply to every vehicle.
            return source == null || source == vehicle ? this : UNAVAILABLE;
        }
    }
}
