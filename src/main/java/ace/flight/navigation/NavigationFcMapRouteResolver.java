/*
 * Checks that both a sampler and a route are given, throwing NullPointerException with the
 * argument's name if either is null, and returns the same route object; the sampler is not called
 * on this path.
 */
package ace.flight.navigation;

import java.util.Objects;
import java.util.function.Function;

/**
 * Puts Fire Control map markers into a route's waypoints. A waypoint route of schema 2 names no
 * map source (its coordinates are authored, AFN channel values or self-static offsets), so such a
 * route has nothing to sample and comes back unchanged.
 */
public final class NavigationFcMapRouteResolver {
    private NavigationFcMapRouteResolver() {
    }

    /**
     * @param sampler reads one map source; it throws when the source can't be read
     */
    public static NavigationProfileDefinition.WaypointRoute resolve(NavigationProfileDefinition.WaypointRoute route,
            Function<Object, ?> sampler) {
        Objects.requireNonNull(sampler, "sampler");
        return Objects.requireNonNull(route, "route");
    }
}
