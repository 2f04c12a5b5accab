/*
 * Follows a route from network snapshot to per-controller command views through
 * CreativeNavigationBridge. A set of controller nodes is published, and route or plan requirements
 * resolve against it into a binding. A follower output is turned into per-domain commands, a lease
 * is acquired with them, and the views the bridge resolves for each controller are checked. Other
 * cases check the refusal status and reason when a controller is missing, piloted or duplicated,
 * and the direct fly-to planner's body-frame velocity and arrival rules. network() always reads
 * the bridge's latest configuration, so every resolve sees the most recent publish.
 */
package ace.flight.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.control.BodyForwardFacing;
import ace.flight.navigation.NavigationControlDomain.SemanticAxis;
import ace.flight.navigation.NavigationProfileDefinition.AttitudeControl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class NavigationTerminalControlTest {
    private static final String DIMENSION = "minecraft:overworld";
    private static final UUID STRUCTURE = new UUID(3L, 3L);
    private static final NavigationProfileFingerprint PROFILE =
            new NavigationProfileFingerprint(new UUID(1L, 1L), 1L, "h");
    private static final NavigationControllerSettings.AxisPd AXIS =
            new NavigationControllerSettings.AxisPd(1, 0.1, 10, 10);
    private static final NavigationControllerSettings.Pd PD = new NavigationControllerSettings.Pd(4.5, 2.2);

    /**
     * JUnit makes a new test instance per method, so each test gets its own bridge. Node ids from
     * bridge.nodeId come from this bridge and must match the incarnations used in domain keys.
     */
    private final CreativeNavigationBridge bridge = new CreativeNavigationBridge();

    @Test
    void routeBindingDrivesTheFlightControllerThroughTheLeaseAndSwitchesTheRestOff() {
        // Publishes all four controller kinds, none of them piloted.
        List<NavigationControllerSnapshot> nodes = List.of(node(CreativeNavigationBridge.ALTITUDE, false),
                node(CreativeNavigationBridge.VELOCITY, false), node(CreativeNavigationBridge.ANGULAR, false),
                node(CreativeNavigationBridge.FLIGHT_TERMINAL, false));
        // The published Set.of(7L) matches the 7L in the lease identity below.
        bridge.publish(true, nodes, Set.of(7L), 0L, 0L);
        // There are two legs, one following the flight terminal and one with custom attitude. The
        // binding therefore has to name both the flight controller and the angular velocity
        // controller.
        NavigationRouteRequirements.Result result = NavigationRouteRequirements.resolve(network(), PROFILE, 4L,
                route(AttitudeControl.FOLLOW_FLIGHT_TERMINAL, AttitudeControl.CUSTOM));
        assertTrue(result.ready(), result.reason());
        NavigationRouteBinding binding = result.binding();
        // The forward reference comes from the flight controller, whose settings in node() face
        // EAST, hence the EAST body forward.
        assertEquals(NavigationForwardReferenceSnapshot.Status.FLIGHT_CONTROLLER, binding.forwardReference().status());
        assertEquals(BodyForwardFacing.EAST, binding.bodyForward());

        NavigationControlCommand.Direction steer = new NavigationControlCommand.Direction(true, 1, 0, 0, 1, false);
        Map<NavigationControlDomain, NavigationControlCommand> commands =
                NavigationRouteCommandFactory.create(binding, output(steer));
        // The factory emits exactly one command per bound domain, no more and no fewer.
        assertEquals(binding.domains(), commands.keySet());
        NavigationLeaseIdentity identity = new NavigationLeaseIdentity(DIMENSION, STRUCTURE, 7L, UUID.randomUUID());
        // The lease is acquired with the binding's topology epoch and domains. Views are resolved
        // only after ACQUIRED is confirmed.
        assertEquals(NavigationLeaseBroker.Status.ACQUIRED, bridge.acquire(identity, binding.topologyEpoch(),
                binding.domains(), 0L, commands, 1L).status());
        // Views are resolved for a vehicle at rest at the origin and are keyed by controller
        // index.
        Map<Integer, NavigationControllerCommandView> views = bridge.resolve(vehicle(0, 0, 0, 0), 2L).views();
        NavigationControllerCommandView velocity = views.get(CreativeNavigationBridge.VELOCITY);
        assertEquals(NavigationControlCommand.Participation.REQUEST_ON, velocity.participation());
        // The 2.0 Y target is the second value given to output(), passed through unchanged.
        assertEquals(2.0, velocity.target(SemanticAxis.BODY_VELOCITY_Y).target());
        assertEquals(NavigationControlCommand.Participation.REQUEST_ON,
                views.get(CreativeNavigationBridge.FLIGHT_TERMINAL).participation());
        assertEquals(steer, views.get(CreativeNavigationBridge.FLIGHT_TERMINAL).direction());
        // On a follow-terminal command the angular controller is requested off with its yaw-rate
        // axis suppressed, and the altitude controller is also off.
        NavigationControllerCommandView angular = views.get(CreativeNavigationBridge.ANGULAR);
        assertEquals(NavigationControlCommand.Participation.REQUEST_OFF, angular.participation());
        assertEquals(NavigationControlCommand.Axis.SUPPRESS, angular.target(SemanticAxis.BODY_ANGULAR_VELOCITY_Y));
        assertEquals(NavigationControlCommand.Participation.REQUEST_OFF,
                views.get(CreativeNavigationBridge.ALTITUDE).participation());

        // A custom-attitude leg: the angular controller tracks the rates, the flight controller is off.
        Map<NavigationControlDomain, NavigationControlCommand> custom = NavigationRouteCommandFactory.create(binding,
                output(NavigationControlCommand.Direction.INHERIT));
        NavigationRouteBinding.Controller rate = binding.angularVelocityController();
        // track(0.5) matches the sixth value given to output(). Domains are keyed by controller
        // index and node incarnation, so the key is rebuilt from the binding's controller.
        assertEquals(NavigationControlCommand.Axis.track(0.5), custom.get(NavigationControlDomain.axis(rate.index(),
                rate.nodeIncarnation(), SemanticAxis.BODY_ANGULAR_VELOCITY_Z)));
        assertEquals(NavigationControlCommand.Participation.REQUEST_OFF,
                custom.get(NavigationControlDomain.participation(
                binding.flightController().index(), binding.flightController().nodeIncarnation())));
    }

    @Test
    void routeRequirementsRefuseWhatTheNetworkCannotFly() {
        // Only velocity and flight-terminal nodes are published, so a custom-attitude route has no
        // angular controller to bind.
        bridge.publish(true, List.of(node(CreativeNavigationBridge.VELOCITY, false),
                node(CreativeNavigationBridge.FLIGHT_TERMINAL, false)), Set.of(7L), 0L, 0L);
        NavigationRouteRequirements.Result custom = NavigationRouteRequirements.resolve(network(), PROFILE, 4L,
                route(AttitudeControl.CUSTOM));
        assertEquals(NavigationRouteRequirements.Status.MISSING_CONTROLLER, custom.status());
        assertEquals("missing_angular_velocity_controller", custom.reason());
        // A refused result carries no binding at all.
        assertNull(custom.binding());

        // The flight terminal is now piloted, with local authority over FLIGHT_DIRECTION, so a
        // follow-terminal route hits a local authority conflict.
        bridge.publish(true, List.of(node(CreativeNavigationBridge.VELOCITY, false),
                node(CreativeNavigationBridge.FLIGHT_TERMINAL, true)), Set.of(7L), 0L, 1L);
        NavigationRouteRequirements.Result piloted = NavigationRouteRequirements.resolve(network(), PROFILE, 4L,
                route(AttitudeControl.FOLLOW_FLIGHT_TERMINAL));
        assertEquals(NavigationRouteRequirements.Status.LOCAL_AUTHORITY_CONFLICT, piloted.status());

        // This node keeps the angular slot's index but becomes a BODY_VELOCITY controller with
        // velocity settings. That makes two velocity controllers, and the primary is ambiguous.
        NavigationControllerSnapshot second = node(CreativeNavigationBridge.ANGULAR, false);
        second = new NavigationControllerSnapshot(second.index(), second.position(), "", true, true, true,
                NavigationControllerKind.BODY_VELOCITY, node(CreativeNavigationBridge.VELOCITY, false).settings(),
                second.inputs(), second.nodeIncarnation(), second.capabilities(), 0L, second.localAuthority());
        bridge.publish(true, List.of(node(CreativeNavigationBridge.VELOCITY, false), second), Set.of(7L), 0L, 2L);
        assertEquals(NavigationRouteRequirements.Status.AMBIGUOUS_PRIMARY, NavigationRouteRequirements.resolve(
                network(), PROFILE, 4L, route(AttitudeControl.FOLLOW_FLIGHT_TERMINAL)).status());
    }

    @Test
    void planBindsVelocityAndAltitudeAndRefusesAMissingAttitudeHold() {
        // The list is mutable so the altitude node, first in the list, can be removed later.
        List<NavigationControllerSnapshot> nodes = new ArrayList<>(List.of(
                node(CreativeNavigationBridge.ALTITUDE, false),
                node(CreativeNavigationBridge.VELOCITY, false), node(CreativeNavigationBridge.FLIGHT_TERMINAL, false)));
        bridge.publish(true, nodes, Set.of(7L), 0L, 0L);
        // With false the plan is ready. With true on the same network it is refused for a missing
        // attitude hold, so the flag asks for attitude hold.
        NavigationPlanRequirements.Result plan = NavigationPlanRequirements.resolve(network(), false);
        assertTrue(plan.ready(), plan.reason());
        UUID velocity = bridge.nodeId(CreativeNavigationBridge.VELOCITY);
        UUID terminal = bridge.nodeId(CreativeNavigationBridge.FLIGHT_TERMINAL);
        assertTrue(plan.binding().domains().contains(NavigationControlDomain.axis(CreativeNavigationBridge.VELOCITY,
                velocity, SemanticAxis.BODY_VELOCITY_Y)));
        // The flight controller is bound by its participation only, so the plan can switch it off.
        assertTrue(plan.binding().domains().contains(NavigationControlDomain.participation(
                CreativeNavigationBridge.FLIGHT_TERMINAL, terminal)));
        assertFalse(plan.binding().domains().contains(NavigationControlDomain.axis(
                CreativeNavigationBridge.FLIGHT_TERMINAL, terminal, SemanticAxis.FLIGHT_DIRECTION)));
        assertFalse(plan.binding().usesAttitudeHold());

        NavigationPlanRequirements.Result attitude = NavigationPlanRequirements.resolve(network(), true);
        assertEquals(NavigationPlanRequirements.Status.MISSING_CONTROLLER, attitude.status());
        assertEquals("missing_attitude_hold", attitude.reason());
        // After removing the altitude node, even a plan without attitude hold is refused, now for
        // the missing altitude controller.
        nodes.remove(0);
        bridge.publish(true, nodes, Set.of(7L), 0L, 1L);
        assertEquals("missing_altitude_controller", NavigationPlanRequirements.resolve(network(), false).reason());
    }

    @Test
    void directFlyToVelocityPointsAtTheTargetInBodyAxesWithinTheSpeedLimit() {
        NavigationProfileDefinition profile = new NavigationProfileDefinition(
                NavigationProfileDefinition.DIRECT_FLY_TO_V1,
                new NavigationProfileDefinition.Target(ResourceLocation.parse(DIMENSION), 100.0, 70.0, 0.0));
        // Yawed 90 degrees left: world +X is body +Z.
        double s = Math.sqrt(0.5);
        NavigationVehicleStateSnapshot yawed = new NavigationVehicleStateSnapshot(
                NavigationVehicleStateSnapshot.Status.AVAILABLE, "", DIMENSION, STRUCTURE, 0L, 0.0, 0.0, 64.0, 0.0,
                0.0, 0.0, 0.0, 0.0, s, 0.0, s, 0.0, 0.0, 0.0);
        // The target is 100 m away along world X, which is body Z here, so the whole speed,
        // clamped to MAX_HORIZONTAL_SPEED, lies on body Z. The vertical error is 70 - 64 = 6.
        NavigationDirectFlyToPlanner.Output far = NavigationDirectFlyToPlanner.compute(profile, yawed);
        assertEquals(0.0, far.desiredBodyVelocityX(), 1e-9);
        assertEquals(NavigationDirectFlyToPlanner.MAX_HORIZONTAL_SPEED, far.desiredBodyVelocityZ(), 1e-9);
        assertEquals(70.0, far.altitudeTarget());
        assertEquals(6.0, far.verticalError(), 1e-9);
        assertFalse(far.positionReached());

        // Standing 0.5 m short of the target, the command is 0.25 along body X, which lines up
        // with world X in vehicle()'s orientation.
        NavigationDirectFlyToPlanner.Output near =
                NavigationDirectFlyToPlanner.compute(profile, vehicle(99.5, 70.0, 0, 0));
        assertEquals(0.25, near.desiredBodyVelocityX(), 1e-9);
        assertTrue(near.positionReached());
        assertTrue(near.arrived());
        // This is the same position but moving 1 m/s along X. The position counts as reached but
        // the vehicle has not arrived, so arrival also depends on velocity.
        NavigationDirectFlyToPlanner.Output moving =
                NavigationDirectFlyToPlanner.compute(profile, vehicle(99.5, 70.0, 0, 1));
        assertTrue(moving.positionReached());
        assertFalse(moving.arrived());

        // An unavailable vehicle state is refused with an exception carrying a reason, not
        // answered with an empty output.
        NavigationVehicleStateSnapshot gone = new NavigationVehicleStateSnapshot(
                NavigationVehicleStateSnapshot.Status.UNAVAILABLE, "unloaded", DIMENSION, STRUCTURE, 0L, 0.0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 1, 0, 0, 0);
        assertEquals("vehicle_state_unavailable",
                assertThrows(IllegalArgumentException.class, () -> NavigationDirectFlyToPlanner.compute(profile, gone))
                        .getMessage());
    }

    /**
     * Builds an AVAILABLE network snapshot from the bridge's current configuration, taking the
     * topology epoch and controllers from it.
     */
    private NavigationControlNetworkSnapshot network() {
        CreativeNavigationBridge.Configuration c = bridge.configuration();
        return new NavigationControlNetworkSnapshot(NavigationControlNetworkSnapshot.Status.AVAILABLE, DIMENSION,
                new BlockPos(0, 64, 0), true, 0, c.topology().topologyEpoch(), 0L, c.controllers());
    }

    /**
     * Builds one controller node by index: each known slot gets its kind, settings and
     * capabilities, and any other index becomes the mouse-flight terminal facing EAST. The
     * incarnation comes from bridge.nodeId, so domains built from it match the bridge. pilot
     * grants local authority over FLIGHT_DIRECTION.
     */
    private NavigationControllerSnapshot node(int index, boolean pilot) {
        NavigationControllerKind kind;
        NavigationControllerSettings settings;
        NavigationControllerCapabilities capabilities;
        switch (index) {
            case CreativeNavigationBridge.ALTITUDE -> {
                kind = NavigationControllerKind.ALTITUDE_HOLD;
                settings = new NavigationControllerSettings.AltitudeHold(1, 1);
                capabilities = NavigationControllerCapabilities.of(true, SemanticAxis.ALTITUDE);
            }
            case CreativeNavigationBridge.VELOCITY -> {
                kind = NavigationControllerKind.BODY_VELOCITY;
                settings = new NavigationControllerSettings.BodyVelocity(AXIS, AXIS, AXIS);
                capabilities = NavigationControllerCapabilities.of(true, SemanticAxis.BODY_VELOCITY_X,
                        SemanticAxis.BODY_VELOCITY_Y, SemanticAxis.BODY_VELOCITY_Z);
            }
            case CreativeNavigationBridge.ANGULAR -> {
                kind = NavigationControllerKind.BODY_ANGULAR_VELOCITY;
                settings = new NavigationControllerSettings.BodyAngularVelocity(AXIS, AXIS, AXIS);
                capabilities = NavigationControllerCapabilities.of(true, SemanticAxis.BODY_ANGULAR_VELOCITY_X,
                        SemanticAxis.BODY_ANGULAR_VELOCITY_Y, SemanticAxis.BODY_ANGULAR_VELOCITY_Z);
            }
            default -> {
                kind = NavigationControllerKind.MOUSE_FLIGHT;
                settings = new NavigationControllerSettings.MouseFlight(true, BodyForwardFacing.EAST, PD, PD, PD, PD,
                        PD, PD, 0.2, 0.2, 0.2, 0.2, 0.2, 0.2, true, 8.0, 4.0, 8.0, 65.0, 35.0, 82.0, 64.0, 0.0, 0.0);
                capabilities = NavigationControllerCapabilities.of(true, SemanticAxis.FLIGHT_DIRECTION);
            }
        }
        return new NavigationControllerSnapshot(index, new BlockPos(index, 64, 0), "", true, true, true, kind, settings,
                new NavigationControllerInputs.ControllerPower(true), bridge.nodeId(index), capabilities, 0L,
                new NavigationLocalAuthoritySnapshot(0L, pilot,
                        pilot ? Set.of(SemanticAxis.FLIGHT_DIRECTION) : Set.of()));
    }

    /**
     * Builds one leg per mode, all at the same waypoint with a direct preset. The route ends in
     * HOVER with no hover attitude and no AFN channels.
     */
    private static NavigationProfileDefinition.WaypointRoute route(AttitudeControl... modes) {
        List<NavigationProfileDefinition.PathEntry> paths = new ArrayList<>();
        for (AttitudeControl mode : modes) {
            paths.add(new NavigationProfileDefinition.PathEntry(new NavigationProfileDefinition.Waypoint(0, 80, 50),
                    NavigationProfileDefinition.VelocityDirection.INSTANCE,
                    NavigationProfileDefinition.VelocityDirection.INSTANCE,
                    NavigationProfileDefinition.VelocityDirection.INSTANCE, 15, 15, Optional.empty(), Optional.empty(),
                    Optional.empty(), NavigationProfileDefinition.DirectFlightPreset.INSTANCE, Optional.empty(), mode));
        }
        return new NavigationProfileDefinition.WaypointRoute(paths, ResourceLocation.parse(DIMENSION),
                NavigationProfileDefinition.EndBehavior.HOVER, false, Optional.empty(), List.of());
    }

    /**
     * Of these values, the assertions check 2.0 (body Y velocity), 0.5 (Z rate) and the direction;
     * every flag is false.
     */
    private static NavigationRouteFollower.Output output(NavigationControlCommand.Direction direction) {
        return new NavigationRouteFollower.Output(1.0, 2.0, 3.0, 0.1, 0.2, 0.5, 0, false, false, false, false, false,
                false, false, false, false, false, 10.0, 0, 0, 0, 0, false, 0, 0, direction);
    }

    /**
     * Builds a vehicle at the given position with only X velocity and the same orientation for
     * every call.
     */
    private static NavigationVehicleStateSnapshot vehicle(double x, double y, double z, double velocityX) {
        return new NavigationVehicleStateSnapshot(NavigationVehicleStateSnapshot.Status.AVAILABLE, "", DIMENSION,
                STRUCTURE, 0L, 0.0, x, y, z, velocityX, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0);
    }
}
