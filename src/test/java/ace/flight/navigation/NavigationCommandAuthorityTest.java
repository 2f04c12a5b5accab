/*
 * Tests lease arbitration in CreativeNavigationBridge, where two terminal identities, A and B,
 * compete for a velocity controller's participation and X-axis domains. publish supplies
 * controller snapshots and the known terminal positions and sets the topology epoch that every
 * acquire must quote. acquire, renew, release and publishCommands return broker statuses, and
 * resolve shows the command views in effect. Every test publishes first, reads the epoch and
 * passes explicit timestamps; lease expiry is judged against those timestamps and the observeMain
 * calls, not against a wall clock.
 */
package ace.flight.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.control.BodyForwardFacing;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class NavigationCommandAuthorityTest {
    private static final String DIMENSION = "minecraft:overworld";
    private static final UUID STRUCTURE = new UUID(7L, 7L);
    /**
     * The lease lifetime; the tests place timestamps at multiples and fractions of it.
     */
    private static final long TTL = CreativeNavigationBridge.TTL_NANOS;
    /**
     * A and B share dimension and structure and differ only in terminal position and a random
     * UUID. publish registers both positions as terminals.
     */
    private static final NavigationLeaseIdentity A = identity(10L);
    private static final NavigationLeaseIdentity B = identity(20L);
    private static final NavigationControllerSettings.AxisPd AXIS =
            new NavigationControllerSettings.AxisPd(1.0, 0.1, 10.0, 10.0);
    private static final NavigationControllerSettings.Pd PD = new NavigationControllerSettings.Pd(4.5, 2.2);
    private static final NavigationControlDomain.SemanticAxis X = NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X;

    /**
     * JUnit's default lifecycle makes a new instance for each test, so every test starts with a
     * fresh bridge and new node IDs.
     */
    private final CreativeNavigationBridge bridge = new CreativeNavigationBridge();
    /**
     * Node IDs come from the bridge, so the domains below match the controllers that publish
     * registers.
     */
    private final UUID velocity = bridge.nodeId(CreativeNavigationBridge.VELOCITY);
    private final UUID terminal = bridge.nodeId(CreativeNavigationBridge.FLIGHT_TERMINAL);
    /**
     * Exactly the two domains that commands() fills in.
     */
    private final Set<NavigationControlDomain> domains = Set.of(
            NavigationControlDomain.participation(CreativeNavigationBridge.VELOCITY, velocity),
            NavigationControlDomain.axis(CreativeNavigationBridge.VELOCITY, velocity, X));

    @Test
    void secondTerminalGetsTheControllerOnlyAfterReleaseOrExpiry() {
        publish(0L, false, 0L);
        long epoch = bridge.configuration().topology().topologyEpoch();

        NavigationLeaseBroker.BundleResult first = bridge.acquire(A, epoch, domains, 0L, commands(4.0), 0L);
        assertEquals(NavigationLeaseBroker.Status.ACQUIRED, first.status());
        // B asks at time 1 while A holds the lease. It gets CONFLICT on both domains and no token,
        // and resolve still shows A's 4.0 with A's token ID as the source generation.
        NavigationLeaseBroker.BundleResult refused = bridge.acquire(B, epoch, domains, 0L, commands(-2.0), 1L);
        assertEquals(NavigationLeaseBroker.Status.CONFLICT, refused.status());
        assertNull(refused.token());
        assertEquals(domains, refused.conflicts());
        NavigationControllerCommandView view = bridge.resolve(vehicle(), 2L).views()
                .get(CreativeNavigationBridge.VELOCITY);
        assertEquals(4.0, view.target(X).target());
        assertEquals(NavigationControlCommand.Participation.REQUEST_ON, view.participation());
        assertEquals(first.token().id(), view.effectiveSourceGeneration());

        // A releases at time 3, so B's acquire at time 4 succeeds and its -2.0 takes effect.
        assertEquals(NavigationLeaseBroker.Status.RELEASED, bridge.release(A, first.token(), 3L));
        NavigationLeaseBroker.BundleResult second = bridge.acquire(B, epoch, domains, 0L, commands(-2.0), 4L);
        assertEquals(NavigationLeaseBroker.Status.ACQUIRED, second.status());
        assertEquals(-2.0,
                bridge.resolve(vehicle(), 5L).views().get(CreativeNavigationBridge.VELOCITY).target(X).target());

        // B stops renewing: once its lifetime has passed the lease expires and A may take over.
        bridge.observeMain(4L + TTL, false);
        assertEquals(NavigationLeaseBroker.Status.NOT_HELD, bridge.renew(B, second.token(), 4L + TTL));
        assertTrue(bridge.resolve(vehicle(), 4L + TTL).views().isEmpty());
        assertTrue(bridge.acquire(A, epoch, domains, 0L, commands(1.0), 5L + TTL).succeeded());
    }

    @Test
    void renewalAndPausedTimeKeepALeaseThatSilenceWouldExpire() {
        // The stall and the silence differ only in how observeMain is called: one gap of ten
        // lifetimes between two calls is credited, while five evenly spaced calls that together
        // span one lifetime are not.
        publish(0L, false, 0L);
        long epoch = bridge.configuration().topology().topologyEpoch();
        NavigationLeaseBroker.LeaseToken token = bridge.acquire(A, epoch, domains, 0L, commands(1.0), 0L).token();
        bridge.observeMain(0L, false);
        assertEquals(NavigationLeaseBroker.Status.RENEWED, bridge.renew(A, token, TTL / 2));
        // The main loop stalls for ten lifetimes; the stall is credited, so the lease survives it.
        long resumed = TTL / 2 + 10 * TTL;
        bridge.observeMain(resumed, false);
        assertEquals(NavigationLeaseBroker.Status.RENEWED, bridge.renew(A, token, resumed));
        // Plain silence is not credited.
        bridge.observeMain(resumed + TTL / 5, false);
        bridge.observeMain(resumed + 2 * TTL / 5, false);
        bridge.observeMain(resumed + 3 * TTL / 5, false);
        bridge.observeMain(resumed + 4 * TTL / 5, false);
        bridge.observeMain(resumed + TTL, false);
        assertEquals(NavigationLeaseBroker.Status.NOT_HELD, bridge.renew(A, token, resumed + TTL));
    }

    @Test
    void localPilotOutranksNavigationAndOnlyTheHolderMayUseItsLease() {
        // With the manual pilot on, the mouse-flight snapshot claims FLIGHT_DIRECTION locally, so
        // A's claim on it conflicts even though no other lease holds it.
        publish(0L, true, 0L);
        long epoch = bridge.configuration().topology().topologyEpoch();
        Set<NavigationControlDomain> direction = Set.of(NavigationControlDomain.axis(
                CreativeNavigationBridge.FLIGHT_TERMINAL, terminal,
                NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION));
        NavigationLeaseBroker.BundleResult claimed = bridge.acquire(A, epoch, direction, 0L,
                Map.of(direction.iterator().next(), NavigationControlCommand.Direction.INHERIT), 0L);
        assertEquals(NavigationLeaseBroker.Status.CONFLICT, claimed.status());
        assertEquals(direction, claimed.conflicts());

        // The velocity domains are not claimed by the pilot, so they can still be acquired at
        // revision 0.
        NavigationLeaseBroker.LeaseToken token = bridge.acquire(A, epoch, domains, 0L, commands(1.0), 1L).token();
        // B presenting A's token is rejected as the wrong identity.
        assertEquals(NavigationLeaseBroker.Status.INVALID_IDENTITY, bridge.renew(B, token, 2L));
        // The lease was acquired at revision 0, so publishing revision 0 again is stale; revision
        // 1 is accepted below.
        assertEquals(NavigationLeaseBroker.Status.STALE_REVISION,
                bridge.publishCommands(A, token, 0L, commands(2.0), 2L));
        NavigationControlDomain axis = NavigationControlDomain.axis(CreativeNavigationBridge.VELOCITY, velocity, X);
        // An axis domain carrying a Participation command is rejected: the command kind must match
        // the domain.
        assertEquals(NavigationLeaseBroker.Status.INVALID_COMMAND, bridge.publishCommands(A, token, 1L,
                Map.of(axis, NavigationControlCommand.Participation.REQUEST_ON), 2L));
        assertEquals(NavigationLeaseBroker.Status.PUBLISHED, bridge.publishCommands(A, token, 1L, commands(2.0), 2L));
        // Confirms that revision 1 is in effect at time 3.
        assertTrue(bridge.isPublished(token, 1L, 3L));
    }

    @Test
    void topologyChangeRefusesOldEpochsAndPreemptsRemovedControllers() {
        publish(0L, false, 0L);
        long epoch = bridge.configuration().topology().topologyEpoch();
        NavigationLeaseBroker.LeaseToken token = bridge.acquire(A, epoch, domains, 0L, commands(1.0), 0L).token();
        // The velocity controller unloads: its domains are no longer supported and the lease falls.
        bridge.publish(true, List.of(mouseFlight(false)), Set.of(A.terminalPosition(), B.terminalPosition()), 0L, 1L);
        assertTrue(bridge.configuration().topology().topologyEpoch() > epoch);
        assertEquals(NavigationLeaseBroker.Status.NOT_HELD, bridge.renew(A, token, 2L));
        // Republishing the controller raises the epoch again, so an acquire that quotes the first
        // epoch gets TOPOLOGY_MISMATCH.
        publish(0L, false, 3L);
        assertEquals(NavigationLeaseBroker.Status.TOPOLOGY_MISMATCH,
                bridge.acquire(A, epoch, domains, 0L, commands(1.0), 4L).status());
        // With the current epoch, an identity at terminal position 30, which is not among the
        // published positions, is refused.
        assertEquals(NavigationLeaseBroker.Status.INVALID_IDENTITY,
                bridge.acquire(identity(30L), bridge.configuration().topology().topologyEpoch(), domains, 0L,
                        commands(1.0), 4L).status());
    }

    @Test
    void invalidFlightDirectionIsRejectedWithEveryViolation() {
        // A NaN component and a negative throttle are reported together in one exception, and at()
        // attaches the generation context.
        InvalidFlightDirectionException invalid = assertThrows(InvalidFlightDirectionException.class,
                () -> new NavigationControlCommand.Direction(true, Double.NaN, 0.0, 0.0, -0.5, false));
        assertTrue(invalid.violations().contains("non_finite_direction"));
        assertTrue(invalid.violations().contains("invalid_throttle"));
        assertEquals("source=test", invalid.at("source=test").generationContext());
        // An all-zero direction is rejected.
        assertThrows(InvalidFlightDirectionException.class,
                () -> new NavigationControlCommand.Direction(true, 0.0, 0.0, 0.0, 1.0, false));
        assertThrows(InvalidFlightDirectionException.class,
                () -> new NavigationControlCommand.Direction(true, 1.0, 0.0, 0.0, 1.0, false, 120.0));
        // The direction is normalised: (0, 3, 4) has length 5, so z becomes 4 / 5 = 0.8.
        NavigationControlCommand.Direction valid =
                new NavigationControlCommand.Direction(true, 0.0, 3.0, 4.0, 1.0, false);
        assertEquals(0.8, valid.z(), 1.0e-12);
    }

    /**
     * Publishes the velocity controller, which supports only the X axis and has no local
     * authority, together with the mouse-flight controller and both terminal positions.
     */
    private void publish(long forwardRevision, boolean manualPilot, long now) {
        NavigationControllerSnapshot velocityNode = new NavigationControllerSnapshot(CreativeNavigationBridge.VELOCITY,
                new BlockPos(1, 64, 0), "block.create_flight_control.velocity_coupler", true, true, true,
                NavigationControllerKind.BODY_VELOCITY, new NavigationControllerSettings.BodyVelocity(AXIS, AXIS, AXIS),
                new NavigationControllerInputs.ControllerPower(true),
                velocity, NavigationControllerCapabilities.of(true, X), 0L,
                new NavigationLocalAuthoritySnapshot(0L, false, Set.of()));
        bridge.publish(true, List.of(velocityNode, mouseFlight(manualPilot)),
                Set.of(A.terminalPosition(), B.terminalPosition()), forwardRevision, now);
    }

    /**
     * With manualPilot set, the local authority snapshot carries revision 1, the active flag and a
     * claim on FLIGHT_DIRECTION; that claim is what blocks navigation in the pilot test.
     */
    private NavigationControllerSnapshot mouseFlight(boolean manualPilot) {
        return new NavigationControllerSnapshot(CreativeNavigationBridge.FLIGHT_TERMINAL, new BlockPos(2, 64, 0),
                "block.create_flight_control.mouse_flight_controller", true, true, true,
                NavigationControllerKind.MOUSE_FLIGHT,
                new NavigationControllerSettings.MouseFlight(true, BodyForwardFacing.NORTH, PD, PD, PD, PD, PD, PD,
                        0.2, 0.2, 0.2, 0.2, 0.2, 0.2, true, 8.0, 4.0, 8.0, 65.0, 35.0, 82.0, 64.0, 0.0, 0.0),
                new NavigationControllerInputs.ControllerPower(true), terminal,
                NavigationControllerCapabilities.of(true, NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION), 0L,
                new NavigationLocalAuthoritySnapshot(manualPilot ? 1L : 0L, manualPilot,
                        manualPilot ? Set.of(NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION) : Set.of()));
    }

    /**
     * Builds a participation request together with an X-axis track at the given target, covering
     * exactly the domains in the domains field.
     */
    private Map<NavigationControlDomain, NavigationControlCommand> commands(double target) {
        return Map.of(NavigationControlDomain.participation(CreativeNavigationBridge.VELOCITY, velocity),
                NavigationControlCommand.Participation.REQUEST_ON,
                NavigationControlDomain.axis(CreativeNavigationBridge.VELOCITY, velocity, X),
                NavigationControlCommand.Axis.track(target));
    }

    private static NavigationLeaseIdentity identity(long terminalPosition) {
        return new NavigationLeaseIdentity(DIMENSION, STRUCTURE, terminalPosition, UUID.randomUUID());
    }

    /**
     * An AVAILABLE vehicle in the same dimension and structure as the identities, which resolve
     * needs in order to return views.
     */
    private static NavigationVehicleStateSnapshot vehicle() {
        return new NavigationVehicleStateSnapshot(NavigationVehicleStateSnapshot.Status.AVAILABLE, "", DIMENSION,
                STRUCTURE, 0L, 0.0, 0.0, 64.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0);
    }
}
