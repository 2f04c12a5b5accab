/*
 * Maps a profile's schema version to whether the terminal supports it, and requires the profile's
 * content to match the version it declares. isExecutable is the boolean form of blockReason.
 */
package ace.flight.navigation;

/**
 * Which profile schemas the terminal can run: a direct fly-to in schema 1 with a target, or a
 * waypoint route in schema 2 with at least one path.
 */
public final class NavigationTerminalProfileCompatibility {
    private NavigationTerminalProfileCompatibility() {
    }

    /** NONE when the terminal can run the profile, otherwise INVALID_PROFILE. */
    public static NavigationTaskBlockReason blockReason(NavigationProfileDefinition definition) {
        boolean supported = switch (definition.schemaVersion()) {
            // A schema-1 profile that also carries a waypoint route is rejected.
            case NavigationProfileDefinition.DIRECT_FLY_TO_V1 -> definition.isDirectFlyToV1()
                    && !definition.isWaypointRoute();
            // A schema-2 route with no paths is rejected.
            case NavigationProfileDefinition.WAYPOINT_ROUTE_V2 -> definition.isWaypointRoute()
                    && !definition.waypointRoute().paths().isEmpty();
            // Any other schema version is unsupported.
            default -> false;
        };
        return supported ? NavigationTaskBlockReason.NONE : NavigationTaskBlockReason.INVALID_PROFILE;
    }

    public static boolean isExecutable(NavigationProfileDefinition definition) {
        return blockReason(definition) == NavigationTaskBlockReason.NONE;
    }
}
