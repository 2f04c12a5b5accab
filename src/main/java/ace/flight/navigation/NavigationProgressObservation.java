/*
 * Static helpers that turn a vehicle state snapshot into one progress sample. fresh acts as the
 * gate, because route and direct read the position without checking availability or dimension
 * themselves. Each of them computes a distance and a reached flag and passes both to
 * Progress.sample.
 */
package ace.flight.navigation;

/**
 * Progress of a task that has completed, observed from a vehicle sample alone: the distance to the
 * final target and whether the craft is still within the arrival tolerance.
 */
public final class NavigationProgressObservation {
    private NavigationProgressObservation() {
    }

    /** An available sample of the craft in this dimension, no older than maxAgeNanos. */
    public static boolean fresh(NavigationVehicleStateSnapshot vehicle, String dimensionId, long nowNanos,
            long maxAgeNanos) {
        // Null, unavailable, other-dimension and stale samples all fail; the null check comes
        // first so no later call runs on null, and dimensionId must be non-null.
        return vehicle != null && vehicle.available() && dimensionId.equals(vehicle.dimensionId())
                && vehicle.isFreshAt(nowNanos, maxAgeNanos);
    }

    /** Straight-line distance to the route target; reached within the tolerance. */
    public static void route(NavigationGoggleTelemetry.Progress progress, int index,
            NavigationProfileDefinition.Waypoint target, NavigationVehicleStateSnapshot vehicle, double tolerance) {
        // E.g. a target at (3, 4, 12) seen from the origin gives sqrt(9 + 16 + 144) = 13, which
        // counts as reached only if the tolerance is at least 13.
        double distance = Math.sqrt(square(target.x() - vehicle.positionX()) + square(target.y() - vehicle.positionY())
                + square(target.z() - vehicle.positionZ()));
        progress.sample(index, distance, distance <= tolerance);
    }

    /**
     * The direct fly-to's distance is the straight-line error of its horizontal and vertical
     * parts; it is reached only when each part is within its own tolerance.
     */
    public static void direct(NavigationGoggleTelemetry.Progress progress, NavigationProfileDefinition definition,
            NavigationVehicleStateSnapshot vehicle) {
        NavigationProfileDefinition.Target target = definition.target();
        double horizontal = Math.hypot(target.x() - vehicle.positionX(), target.z() - vehicle.positionZ());
        double vertical = target.y() - vehicle.positionY();
        NavigationProfileDefinition.DirectFlyTo tolerance = definition.directFlyTo();
        // With the default 1.0/1.0 tolerances, horizontal 0.6 and vertical -0.8 give distance 1.0
        // and reached; horizontal 1.2 with vertical 0 gives 1.2 and not reached. The sign of
        // vertical is dropped by abs and hypot; direct always samples index 0.
        progress.sample(0, Math.hypot(horizontal, vertical), horizontal <= tolerance.horizontalTolerance()
                && Math.abs(vertical) <= tolerance.verticalTolerance());
    }

    private static double square(double value) {
        return value * value;
    }
}
