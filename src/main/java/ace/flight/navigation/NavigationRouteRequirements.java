/*
 * Resolution runs in a fixed order. It derives from the paths which attitude modes are used,
 * filters the network to usable controllers by kind, and refuses on an ambiguous or missing
 * primary. It then collects the domains to bind and the hold suppressors, lets
 * NavigationPlanRequirements refuse on unsupported or conflicting domains, checks the settings
 * types and builds the binding. Every refusal has a null binding, so only READY results carry one.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves which controllers a waypoint route drives. The body velocity controller is required
 * with all three axes. A CUSTOM attitude path needs the angular velocity controller with its three
 * axes, a FOLLOW_FLIGHT_TERMINAL path needs the flight controller's direction; either one present
 * but not needed is bound by its participation only, to be switched off. Altitude and attitude
 * holds are always switched off, since the route flies vertical velocity and attitude itself.
 */
public final class NavigationRouteRequirements {
    private NavigationRouteRequirements() {
    }

    public enum Status {READY, MISSING_CONTROLLER, AMBIGUOUS_PRIMARY, UNSUPPORTED_DOMAIN, LOCAL_AUTHORITY_CONFLICT}

    public record Result(Status status, String reason, @Nullable NavigationRouteBinding binding) {
        public boolean ready() {
            return status == Status.READY;
        }
    }

    public static Result resolve(NavigationControlNetworkSnapshot network, NavigationProfileFingerprint fingerprint,
            long slotGeneration, NavigationProfileDefinition.WaypointRoute route) {
        Objects.requireNonNull(fingerprint, "fingerprint");
        // When paths mix modes both flags are true and both controllers are required and bound by
        // axis; with no paths both are false.
        boolean needsAngular = route.paths().stream().anyMatch(path ->
                path.attitudeControl() == NavigationProfileDefinition.AttitudeControl.CUSTOM);
        boolean needsFlight = route.paths().stream().anyMatch(path ->
                path.attitudeControl() == NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL);
        List<NavigationControllerSnapshot> usable = NavigationPlanRequirements.usable(network);
        List<NavigationControllerSnapshot> velocity =
                NavigationPlanRequirements.ofKind(usable, NavigationControllerKind.BODY_VELOCITY);
        List<NavigationControllerSnapshot> angular =
                NavigationPlanRequirements.ofKind(usable, NavigationControllerKind.BODY_ANGULAR_VELOCITY);
        List<NavigationControllerSnapshot> flight =
                NavigationPlanRequirements.ofKind(usable, NavigationControllerKind.MOUSE_FLIGHT);
        // The first refusal wins, checked for velocity, then angular, then flight.
        Result refused = primary(velocity, true, "velocity_controller");
        if (refused == null) refused = primary(angular, needsAngular, "angular_velocity_controller");
        if (refused == null) refused = primary(flight, needsFlight, "flight_controller");
        if (refused != null) return refused;
        // getFirst cannot throw here: primary refused unless velocity has exactly one entry, and
        // angular and flight now have at most one.
        NavigationControllerSnapshot v = velocity.getFirst();
        NavigationControllerSnapshot a = angular.isEmpty() ? null : angular.getFirst();
        NavigationControllerSnapshot f = flight.isEmpty() ? null : flight.getFirst();
        LinkedHashSet<NavigationControlDomain> domains = new LinkedHashSet<>();
        List<String> unsupported = new ArrayList<>();
        NavigationPlanRequirements.bind(domains, unsupported, v, NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X,
                NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y,
                NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z);
        if (a != null) {
            // An unneeded angular controller is bound with no axes, only its participation, so the
            // command factory switches it off.
            if (needsAngular) NavigationPlanRequirements.bind(domains, unsupported, a,
                    NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_X,
                    NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Y,
                    NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Z);
            else NavigationPlanRequirements.bind(domains, unsupported, a);
        }
        if (f != null) {
            if (needsFlight) NavigationPlanRequirements.bind(domains, unsupported, f,
                    NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION);
            else NavigationPlanRequirements.bind(domains, unsupported, f);
        }
        List<NavigationRouteBinding.Controller> altitudeSuppressors = new ArrayList<>();
        List<NavigationRouteBinding.Controller> attitudeSuppressors = new ArrayList<>();
        // Holds come in usable-list order; other kinds are skipped, and each hold is also bound by
        // participation so it receives REQUEST_OFF.
        for (NavigationControllerSnapshot node : usable) {
            List<NavigationRouteBinding.Controller> suppressors =
                    node.kind() == NavigationControllerKind.ALTITUDE_HOLD ? altitudeSuppressors
                    : node.kind() == NavigationControllerKind.ATTITUDE_HOLD ? attitudeSuppressors : null;
            if (suppressors == null) continue;
            suppressors.add(NavigationRouteBinding.Controller.of(node));
            NavigationPlanRequirements.bind(domains, unsupported, node);
        }
        // Runs after all binds so every domain and every unsupported axis is checked at once; null
        // means no refusal.
        NavigationPlanRequirements.Result failure = NavigationPlanRequirements.refuse(usable, domains, unsupported);
        // Mapped by constant name, so this Status needs a constant for each status
        // NavigationPlanRequirements can return, or valueOf throws IllegalArgumentException.
        if (failure != null) return new Result(Status.valueOf(failure.status().name()), failure.reason(), null);
        // Settings are checked only once the domain checks pass; velocity settings of another type
        // refuse the whole route.
        if (!(v.settings() instanceof NavigationControllerSettings.BodyVelocity velocitySettings))
            return new Result(Status.UNSUPPORTED_DOMAIN, "velocity_controller_settings_unavailable", null);
        NavigationControllerSettings.BodyAngularVelocity angularSettings = null;
        // Only a driven angular controller must have BodyAngularVelocity settings; an unneeded one
        // leaves them null.
        if (a != null && needsAngular) {
            if (!(a.settings() instanceof NavigationControllerSettings.BodyAngularVelocity settings))
                return new Result(Status.UNSUPPORTED_DOMAIN, "angular_velocity_controller_settings_unavailable", null);
            angularSettings = settings;
        }
        // Unlike the angular case, flight settings of another type do not refuse: the binding gets
        // null flight settings while the flight controller is still driven.
        NavigationControllerSettings.MouseFlight flightSettings =
                f != null && needsFlight && f.settings() instanceof NavigationControllerSettings.MouseFlight settings
                        ? settings : null;
        // The forward reference is resolved from the same usable list and epoch; Set.copyOf in the
        // binding drops the insertion order of domains.
        return new Result(Status.READY, "ready", new NavigationRouteBinding(fingerprint, slotGeneration,
                network.topologyEpoch(), NavigationForwardReferenceSnapshot.resolve(usable, network.topologyEpoch()),
                NavigationRouteBinding.Controller.of(v), a == null ? null : NavigationRouteBinding.Controller.of(a),
                f == null ? null : NavigationRouteBinding.Controller.of(f), altitudeSuppressors, attitudeSuppressors,
                velocitySettings, angularSettings, flightSettings, domains));
    }

    /** At most one of a primary kind may be present; a needed one must be. */
    @Nullable
    private static Result primary(List<NavigationControllerSnapshot> nodes, boolean needed, String role) {
        // Ambiguity refuses even an unneeded kind: e.g. two flight controllers on a route with
        // only CUSTOM paths give ambiguous_flight_controller.
        if (nodes.size() > 1) return new Result(Status.AMBIGUOUS_PRIMARY, "ambiguous_" + role, null);
        if (needed && nodes.isEmpty()) return new Result(Status.MISSING_CONTROLLER, "missing_" + role, null);
        return null;
    }
}
