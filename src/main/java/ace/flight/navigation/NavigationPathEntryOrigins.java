/*
 * Records, for each path index, the craft position at the moment that entry was entered, and uses
 * it to rewrite waypoints whose axes are bound to a self-static reference. enter stores a copy of
 * the vehicle position under the entry's index. resolve walks the route and adds the stored origin
 * to each self-static axis, or the current position for entries not yet entered. The copy
 * constructor duplicates every origin, so the new instance can be entered independently of the
 * previous one.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joml.Vector3d;

/**
 * Where the craft was when it entered each path entry. A waypoint axis bound to a self-static
 * reference is the craft's own coordinate on that axis, frozen at entry, plus the authored value;
 * an entry not entered yet is resolved against the current sample until it is.
 */
final class NavigationPathEntryOrigins {
    private final Map<Integer, Vector3d> origins = new HashMap<>();

    NavigationPathEntryOrigins() {
    }

    NavigationPathEntryOrigins(NavigationPathEntryOrigins previous) {
        // Each vector is copied, so the two maps share no mutable Vector3d.
        previous.origins.forEach((index, origin) -> origins.put(index, new Vector3d(origin)));
    }

    /** Records the entry; entering the same index again replaces its origin. */
    void enter(int index, NavigationVehicleStateSnapshot vehicle) {
        // The index is the entry's position in route.paths(), which is the key resolve looks up.
        origins.put(index, new Vector3d(vehicle.positionX(), vehicle.positionY(), vehicle.positionZ()));
    }

    /** The route with every self-static axis resolved; a route without any is returned as is. */
    NavigationProfileDefinition.WaypointRoute resolve(NavigationProfileDefinition.WaypointRoute route,
            NavigationVehicleStateSnapshot vehicle) {
        List<NavigationProfileDefinition.PathEntry> paths = route.paths();
        List<NavigationProfileDefinition.PathEntry> resolved = new ArrayList<>(paths.size());
        boolean changed = false;
        for (int i = 0; i < paths.size(); i++) {
            NavigationProfileDefinition.PathEntry path = paths.get(i);
            boolean x = selfStatic(path.xReference());
            boolean y = selfStatic(path.yReference());
            boolean z = selfStatic(path.zReference());
            if (!x && !y && !z) {
                resolved.add(path);
                continue;
            }
            Vector3d origin = origins.get(i);
            // Until the entry is entered, the current sample stands in, so the resolved value
            // moves with the craft. Example: authored x 5 with the craft at x 100 gives 105, and
            // after enter at x 100 it stays 105 wherever the craft goes.
            if (origin == null) {
                origin = new Vector3d(vehicle.positionX(), vehicle.positionY(), vehicle.positionZ());
            }
            NavigationProfileDefinition.Waypoint waypoint = path.waypoint();
            resolved.add(path.withWaypoint(new NavigationProfileDefinition.Waypoint(
                    x ? origin.x + waypoint.x() : waypoint.x(),
                    y ? origin.y + waypoint.y() : waypoint.y(),
                    z ? origin.z + waypoint.z() : waypoint.z())));
            changed = true;
        }
        // When no entry had a self-static axis, the original route object comes back and no new
        // route is built.
        return changed ? route.withPaths(resolved) : route;
    }

    private static boolean selfStatic(Optional<?> reference) {
        // Only a SelfStaticVariableReference counts; an empty Optional or an AFN reference leaves
        // the axis as authored.
        return reference.filter(NavigationProfileDefinition.SelfStaticVariableReference.class::isInstance).isPresent();
    }
}
