/*
 * Validates routes whose axes reference the craft itself before the terminal runs them.
 * resolveFrames checks only the vehicle sample and the terminal's structure. resolve repeats that
 * check, then requires a finite coordinate on every self-referenced axis. Both return the same
 * route object unchanged and report failure only by throwing IllegalStateException with a reason
 * code; usesSelf reports whether any path has such an axis.
 */
package ace.flight.navigation;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Checks a route's self-static axes against the craft they refer to. Such an axis is an offset from
 * the craft's own coordinate at path entry; the route follower adds that origin, so the axis keeps
 * its reference here and only the frame it is measured in is checked.
 */
public final class NavigationSelfRouteResolver {
    private NavigationSelfRouteResolver() {
    }

    public static boolean usesSelf(NavigationProfileDefinition.WaypointRoute route) {
        return route.paths().stream().anyMatch(NavigationSelfRouteResolver::usesSelf);
    }

    /**
     * "Self" is the craft the terminal flies: the sample must be available and name its
     * structure, and a terminal that stands on a structure must stand on that craft. The route is
     * returned as it is.
     *
     * @throws IllegalStateException with the reason the frame can't be resolved
     */
    public static NavigationProfileDefinition.WaypointRoute resolveFrames(
            NavigationProfileDefinition.WaypointRoute route,
            NavigationVehicleStateSnapshot vehicle, @Nullable UUID terminalStructureId) {
        // The order of the checks decides which reason is reported: a missing or unavailable
        // sample wins over a missing structure id, which wins over a terminal mismatch.
        if (vehicle == null || !vehicle.available()) {
            throw new IllegalStateException("self_vehicle_unavailable");
        }
        if (vehicle.structureId() == null) {
            throw new IllegalStateException("self_vehicle_unidentified");
        }
        // A null terminal structure id skips the craft match entirely.
        if (terminalStructureId != null && !terminalStructureId.equals(vehicle.structureId())) {
            throw new IllegalStateException("self_terminal_on_other_structure");
        }
        return route;
    }

    /**
     * The final check once AFN and map inputs are in: the frame again, and every self-static
     * offset must be a finite number.
     *
     * @throws IllegalStateException with the reason the route can't be resolved
     */
    public static NavigationProfileDefinition.WaypointRoute resolve(NavigationProfileDefinition.WaypointRoute route,
            NavigationVehicleStateSnapshot vehicle, @Nullable UUID terminalStructureId) {
        // The frame checks run first, so a frame failure is reported before any offset failure.
        resolveFrames(route, vehicle, terminalStructureId);
        for (NavigationProfileDefinition.PathEntry path : route.paths()) {
            NavigationProfileDefinition.Waypoint waypoint = path.waypoint();
            // && binds tighter than ||, so each axis is tested on its own. Only an axis that
            // references self must be finite; NaN or infinity on an axis with another reference,
            // or none, passes here.
            if (self(path.xReference()) && !Double.isFinite(waypoint.x())
                    || self(path.yReference()) && !Double.isFinite(waypoint.y())
                    || self(path.zReference()) && !Double.isFinite(waypoint.z())) {
                throw new IllegalStateException("self_offset_not_finite");
            }
        }
        return route;
    }

    private static boolean usesSelf(NavigationProfileDefinition.PathEntry path) {
        return List.of(path.xReference(), path.yReference(), path.zReference()).stream()
                .anyMatch(NavigationSelfRouteResolver::self);
    }

    private static boolean self(Optional<NavigationProfileDefinition.VariableReference> reference) {
        // An empty Optional becomes null, which is not an instance of SelfStaticVariableReference.
        // A null Optional throws NullPointerException.
        return Objects.requireNonNull(reference).orElse(null)
                instanceof NavigationProfileDefinition.SelfStaticVariableReference;
    }
}
