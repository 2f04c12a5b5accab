/*
 * Builds the command map in one pass over the binding's domains. It first decides whether the
 * flight controller steers and whether the angular controller drives. It then gives each axis
 * domain a track, suppress or direction command and each other domain an on or off participation
 * request. The returned map has exactly the binding's domains as keys and is unmodifiable.
 */
package ace.flight.navigation;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns one route follower output into the command bundle for a route binding, one command per
 * bound domain. The velocity controller tracks the desired body velocity (with any orbit motion).
 * While the flight direction is tracking, the flight controller steers and the angular velocity
 * controller is switched off with its axes suppressed; otherwise the angular velocity controller,
 * when the route drives it, tracks the desired body rates and the flight controller is off.
 * Altitude and attitude holds are always off.
 */
public final class NavigationRouteCommandFactory {
    private NavigationRouteCommandFactory() {
    }

    public static Map<NavigationControlDomain, NavigationControlCommand> create(NavigationRouteBinding binding,
            NavigationRouteFollower.Output output) {
        // A null direction from the follower becomes INHERIT, so the FLIGHT_DIRECTION axis always
        // gets a non-null command.
        NavigationControlCommand.Direction direction = output.flightDirection() == null
                ? NavigationControlCommand.Direction.INHERIT : output.flightDirection();
        NavigationRouteBinding.Controller flight = binding.flightController();
        NavigationRouteBinding.Controller angular = binding.angularVelocityController();
        // The requirements bind FLIGHT_DIRECTION only when some path follows the flight terminal,
        // so a flight controller bound by participation alone never steers.
        boolean flightSteers = flight != null && direction.tracking() && binding.domains().contains(
                NavigationControlDomain.axis(flight.index(), flight.nodeIncarnation(),
                        NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION));
        // Mirror of flightSteers with the opposite tracking test, so the two flags are never both
        // true; the X axis stands for all three, which the requirements bind together.
        boolean angularDrives = angular != null && !direction.tracking() && binding.domains().contains(
                NavigationControlDomain.axis(angular.index(), angular.nodeIncarnation(),
                        NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_X));
        Map<NavigationControlDomain, NavigationControlCommand> commands = new HashMap<>();
        for (NavigationControlDomain domain : binding.domains()) {
            boolean velocity = is(binding.velocityController(), domain);
            // Velocity-controller domains are always active; the others are active only for the
            // controller that the flags chose.
            boolean active = velocity || is(flight, domain) && flightSteers || is(angular, domain) && angularDrives;
            NavigationControlCommand command;
            if (domain instanceof NavigationControlDomain.Axis axis) {
                command = switch (axis.semanticAxis()) {
                    // The direction is sent as it is, whether or not the flight controller steers.
                    case FLIGHT_DIRECTION -> direction;
                    case BODY_VELOCITY_X -> track(active, output.desiredBodyVelocityX(), output);
                    case BODY_VELOCITY_Y -> track(active, output.desiredBodyVelocityY(), output);
                    case BODY_VELOCITY_Z -> track(active, output.desiredBodyVelocityZ(), output);
                    // Angular axes pass null for output, so no orbit motion is attached to them.
                    case BODY_ANGULAR_VELOCITY_X -> track(active, output.desiredBodyAngularVelocityX(), null);
                    case BODY_ANGULAR_VELOCITY_Y -> track(active, output.desiredBodyAngularVelocityY(), null);
                    case BODY_ANGULAR_VELOCITY_Z -> track(active, output.desiredBodyAngularVelocityZ(), null);
                    case ALTITUDE -> NavigationControlCommand.Axis.SUPPRESS;
                };
            } else {
                // Hold suppressors, being neither of the three controllers, get REQUEST_OFF here,
                // as does an unused angular or flight controller.
                command = active ? NavigationControlCommand.Participation.REQUEST_ON
                        : NavigationControlCommand.Participation.REQUEST_OFF;
            }
            commands.put(domain, command);
        }
        return Map.copyOf(commands);
    }

    private static boolean is(NavigationRouteBinding.Controller controller, NavigationControlDomain domain) {
        // A domain belongs to a controller when index and node incarnation both match; a null
        // controller matches nothing.
        return controller != null && controller.index() == domain.controllerIndex()
                && controller.nodeIncarnation().equals(domain.nodeIncarnation());
    }

    /** Body velocity axes carry the output's orbit motion; a switched-off axis is suppressed. */
    private static NavigationControlCommand.Axis track(boolean active, double target,
            NavigationRouteFollower.Output output) {
        if (!active) return NavigationControlCommand.Axis.SUPPRESS;
        return NavigationControlCommand.Axis.track(target, output == null ? null : output.orbitMotion());
    }
}
