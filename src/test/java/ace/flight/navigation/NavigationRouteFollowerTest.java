/*
 * Flies NavigationRouteFollower in a closed loop against PointMassCraft, a simple point-mass craft
 * model. Each tick the craft's snapshot goes into update(), and the output is applied back to the
 * craft. The craft is moved by craft.fly, or for the fixed-wing case by a steering and speed step
 * written in the test. The follower keeps state between ticks, so each loop calls update once per
 * tick with a fresh snapshot. The cases cover hover and release ends, fly-through, orbit and
 * follow legs, fixed-wing circling, and the exception reasons for routes the follower refuses.
 */
package ace.flight.navigation;

import static ace.flight.navigation.PointMassCraft.leg;
import static ace.flight.navigation.PointMassCraft.route;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.control.BodyForwardFacing;
import ace.flight.navigation.NavigationProfileDefinition.DirectFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.EndBehavior;
import ace.flight.navigation.NavigationProfileDefinition.FollowFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.OrbitDirection;
import ace.flight.navigation.NavigationProfileDefinition.OrbitFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.SmoothDirectFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.WaypointRoute;
import ace.flight.physics.FixedWingPerformance;

import java.util.Optional;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class NavigationRouteFollowerTest {
    /**
     * One PD axis setting is shared by all three body-velocity axes.
     */
    private static final NavigationControllerSettings.AxisPd AXIS =
            new NavigationControllerSettings.AxisPd(2.0, 0.0, 20.0, 20.0);
    private static final NavigationControllerSettings.BodyVelocity LINEAR =
            new NavigationControllerSettings.BodyVelocity(AXIS, AXIS, AXIS);
    /**
     * Assertions read arrivalPositionTolerance() back from these constants, so arrival checks
     * follow any change made here.
     */
    private static final NavigationRouteFollower.Constants CONSTANTS = new NavigationRouteFollower.Constants(
            2.0, 1.0, 0.5, 0.5, 0.05, 0.05, 0.05, 5.0, 20, 2.0);
    /**
     * The vr() of this performance estimate is the speed floor the fixed-wing orbit test checks
     * against.
     */
    private static final FixedWingGuidance.Settings FIXED_WING = new FixedWingGuidance.Settings(
            new FixedWingPerformance.Estimate(true, 15.0, 20.0), 9.81, 30.0, 10.0);

    /**
     * Seeds the follower with the craft's starting snapshot and a north-facing body forward. The
     * fourth argument is null, and the custom-attitude case below is refused when built through
     * this helper.
     */
    private static NavigationRouteFollower follower(WaypointRoute route, PointMassCraft craft) {
        return new NavigationRouteFollower(route, BodyForwardFacing.NORTH, LINEAR, null, CONSTANTS, craft.snapshot());
    }

    @Test
    void smoothDirectLegAtCruiseAltitudeThenDirectLegEndsHovering() {
        PointMassCraft craft = new PointMassCraft(new Vector3d(0.0, 64.0, 0.0), new Vector3d(0.0, 0.0, -1.0), 0.0);
        NavigationRouteFollower follower = follower(route(EndBehavior.HOVER, false,
                leg(40.0, 70.0, -60.0, 10, new SmoothDirectFlightPreset(Optional.of(80.0))),
                leg(0.0, 64.0, -120.0, 10, DirectFlightPreset.INSTANCE)), craft);
        // highest records altitude only while leg 0 is active, so the climb is measured on the
        // smooth-direct leg alone.
        double highest = 0.0;
        NavigationRouteFollower.Output output = null;
        // The loop stops at the first hovering output or after 1200 ticks. output keeps the last
        // value, so the checks below read the final state.
        for (int tick = 0; tick < 1200 && (output == null || !output.hovering()); tick++) {
            output = follower.update(craft.snapshot());
            if (output.waypointIndex() == 0) highest = Math.max(highest, craft.position.y);
            craft.fly(output, 6.0);
        }
        // The first leg climbs to its cruise altitude before it turns down to the waypoint.
        assertEquals(80.0, highest, 2.0);
        // A HOVER end reports hovering, holding and complete together, and the index stays on the
        // last leg (1) instead of moving past it.
        assertTrue(output.hovering() && output.holding() && output.routeComplete());
        assertEquals(1, output.waypointIndex());
        assertTrue(craft.position.distance(0.0, 64.0, -120.0) <= CONSTANTS.arrivalPositionTolerance());
        // Hovering holds the point.
        for (int tick = 0; tick < 100; tick++) craft.fly(output = follower.update(craft.snapshot()), 6.0);
        assertTrue(output.hovering() && craft.position.distance(0.0, 64.0, -120.0) <= 1.0);
    }

    @Test
    void releaseAndFlyThroughEndsCompleteWithoutHolding() {
        // Both runs end with RELEASE_CONTROL. Without fly-through the craft must stop at the
        // waypoint; with it, the route completes while the craft is still moving.
        for (boolean flyThrough : new boolean[] {false, true}) {
            PointMassCraft craft = new PointMassCraft(new Vector3d(0.0, 64.0, 0.0), new Vector3d(0.0, 0.0, -1.0), 0.0);
            NavigationRouteFollower follower = follower(route(EndBehavior.RELEASE_CONTROL, flyThrough,
                    leg(30.0, 64.0, -80.0, 10, DirectFlightPreset.INSTANCE)), craft);
            NavigationRouteFollower.Output output = null;
            for (int tick = 0; tick < 1200 && (output == null || !output.routeComplete()); tick++) {
                craft.fly(output = follower.update(craft.snapshot()), 6.0);
            }
            assertTrue(output.routeComplete());
            // Neither variant holds the point, unlike the HOVER end above.
            assertFalse(output.holding());
            if (flyThrough) {
                // Passed at speed, never stopping at the waypoint.
                assertTrue(craft.velocity.length() > 5.0);
            } else {
                assertTrue(output.arrived() && output.attitudeSettled() && craft.velocity.length() <= 0.5);
                assertTrue(craft.position.distance(30.0, 64.0, -80.0) <= CONSTANTS.arrivalPositionTolerance());
            }
        }
    }

    @Test
    void orbitLegCirclesItsWaypointAndNeverCompletes() {
        // The craft starts about 108 m from the orbit centre horizontally (hypot of 100 and 40)
        // and 6 m above it. Only the second half of the 2400 ticks is checked, leaving the first
        // 1200 for capture.
        PointMassCraft craft = new PointMassCraft(new Vector3d(100.0, 70.0, 40.0), new Vector3d(0.0, 0.0, -1.0), 0.0);
        NavigationRouteFollower follower = follower(route(EndBehavior.HOVER, false,
                leg(0.0, 64.0, 0.0, 10, new OrbitFlightPreset(30.0, OrbitDirection.CLOCKWISE, 0.0, 1.0, 0.0)),
                leg(0.0, 64.0, -200.0, 10, DirectFlightPreset.INSTANCE)), craft);
        double turned = 0.0;
        for (int tick = 0; tick < 2400; tick++) {
            NavigationRouteFollower.Output output = follower.update(craft.snapshot());
            assertFalse(output.routeComplete());
            // The orbit leg never hands over, so the second leg is never reached.
            assertEquals(0, output.waypointIndex());
            Vector3d before = new Vector3d(craft.position.x, 0.0, craft.position.z);
            craft.fly(output, 6.0);
            if (tick >= 1200) {
                assertEquals(30.0, Math.hypot(craft.position.x, craft.position.z), 2.0);
                assertEquals(64.0, craft.position.y, 1.0);
                // Positions are measured from the origin, which is the orbit centre, so summing
                // the heading errors between consecutive positions gives the angle swept.
                turned += FixedWingGuidance.headingError(before, new Vector3d(craft.position.x, 0.0, craft.position.z));
            }
        }
        // Clockwise seen from above is a negative turn about world up, more than once around.
        assertTrue(turned < -2.0 * Math.PI, "turned " + turned);
    }

    @Test
    void followLegKeepsUpWithAMovingWaypoint() {
        PointMassCraft craft = new PointMassCraft(new Vector3d(-50.0, 64.0, 10.0), new Vector3d(0.0, 0.0, -1.0), 0.0);
        NavigationRouteFollower follower = null;
        for (int tick = 0; tick < 1200; tick++) {
            double time = tick * PointMassCraft.DT;
            // The waypoint moves at 8 m/s along +X, observed every quarter second.
            double x = 8.0 * Math.floor(time / 0.25) * 0.25;
            // The route is rebuilt every tick with the latest observed x. For example, at time 0.6
            // s, floor(2.4) is 2 and x = 8 * 2 * 0.25 = 4.0. After the first tick the same
            // follower takes the moved route through withResolvedRoute instead of a new follower
            // being built.
            WaypointRoute route = route(EndBehavior.HOVER, false, leg(x, 64.0, 0.0, 15, new FollowFlightPreset()));
            follower = follower == null ? follower(route, craft) : follower.withResolvedRoute(route, craft.snapshot());
            NavigationRouteFollower.Output output = follower.update(craft.snapshot());
            assertFalse(output.routeComplete());
            craft.fly(output, 6.0);
            // From tick 900 the craft must sit within 3 m of the latest observed point and match
            // its 8 m/s along X within 1 m/s.
            if (tick >= 900) {
                assertTrue(craft.position.distance(x, 64.0, 0.0) < 3.0);
                assertEquals(8.0, craft.velocity.x, 1.0);
            }
        }
    }

    @Test
    void fixedWingOrbitsTheWaypointAtItsRadius() {
        // The craft starts at 25 m/s, 500 m from the centre (hypot of 400 and 300), far outside
        // the 150 m radius.
        PointMassCraft craft = new PointMassCraft(new Vector3d(400.0, 80.0, 300.0), new Vector3d(0.0, 0.0, -1.0), 25.0);
        NavigationRouteFollower follower = follower(route(EndBehavior.HOVER, false,
                leg(0.0, 80.0, 0.0, 10, new OrbitFlightPreset(150.0, OrbitDirection.CLOCKWISE, 0.0, 1.0, 0.0))), craft);
        for (int tick = 0; tick < 2400; tick++) {
            // This four-argument update is the fixed-wing path; the test passes null and 0 for the
            // middle arguments.
            NavigationRouteFollower.Output output = follower.update(craft.snapshot(), null, 0, FIXED_WING);
            // The aircraft flies its nose at the commanded speed, turning no faster than the bank allows.
            Vector3d nose = new Vector3d(output.flightDirection().x(), 0.0, output.flightDirection().z());
            double maxTurn = FixedWingTurnGuidance.rateLimit(FIXED_WING, craft.velocity.length()) * PointMassCraft.DT;
            Vector3d heading = FixedWingGuidance.steer(craft.forward, nose, maxTurn);
            // Speed moves toward brakingTargetSpeed by at most +0.1 or -0.15 per tick. For
            // example, at 25 m/s with a target of 20, the step is clamped from -5 to -0.15, giving
            // 24.85.
            double speed = craft.velocity.length()
                    + Math.max(-0.15, Math.min(0.1, output.brakingTargetSpeed() - craft.velocity.length()));
            // The steered heading is used as both the velocity direction and the craft's forward,
            // so the craft never slips sideways.
            craft.step(new Vector3d(heading).mul(speed), heading, 1.0e3);
            if (tick >= 800) {
                // By tick 800 the follower must be in its orbit stage, holding 150 m within 5 m.
                assertEquals("orbit", follower.fixedWingStage());
                assertEquals(150.0, Math.hypot(craft.position.x, craft.position.z), 5.0);
                // Never below rotation speed while circling.
                assertTrue(craft.velocity.length() >= FIXED_WING.performance().vr() - 1.0e-6);
            }
        }
    }

    @Test
    void refusesRoutesItCannotFly() {
        PointMassCraft craft = new PointMassCraft(new Vector3d(0.0, 64.0, 0.0), new Vector3d(0.0, 0.0, -1.0), 0.0);
        // This plain direct leg is reused to build each refused route.
        NavigationProfileDefinition.PathEntry direct = leg(0.0, 64.0, -100.0, 10, DirectFlightPreset.INSTANCE);
        // A landing end needs fixed-wing guidance.
        IllegalArgumentException landing = assertThrows(IllegalArgumentException.class,
                () -> follower(route(EndBehavior.APPROACH_LANDING, false, direct, direct), craft)
                        .update(craft.snapshot()));
        assertEquals("approach_landing_requires_fixed_wing", landing.getMessage());
        // Smooth-direct legs are general navigation only.
        IllegalArgumentException smooth = assertThrows(IllegalArgumentException.class,
                () -> follower(route(EndBehavior.HOVER, false, direct,
                        leg(0.0, 64.0, -200.0, 10, new SmoothDirectFlightPreset(Optional.empty()))), craft)
                        .update(craft.snapshot(), null, 0, FIXED_WING));
        // The first test flies a smooth-direct leg through the one-argument update, so the refusal
        // comes from the fixed-wing settings passed here.
        assertEquals("smooth_direct_requires_general_navigation", smooth.getMessage());
        // A fixed wing only circles in the horizontal plane.
        PointMassCraft flying = new PointMassCraft(new Vector3d(0.0, 64.0, 0.0), new Vector3d(0.0, 0.0, -1.0), 25.0);
        IllegalArgumentException tilted = assertThrows(IllegalArgumentException.class,
                () -> follower(route(EndBehavior.HOVER, false,
                        leg(0.0, 64.0, -100.0, 10,
                                new OrbitFlightPreset(100.0, OrbitDirection.CLOCKWISE, 0.0, 0.9, 0.1))),
                        flying).update(flying.snapshot(), null, 0, FIXED_WING));
        assertEquals("fixed_wing_requires_horizontal_orbit", tilted.getMessage());
        // Custom attitude needs an angular coupler.
        NavigationProfileDefinition.PathEntry custom = new NavigationProfileDefinition.PathEntry(direct.waypoint(),
                direct.pitch(), direct.roll(), direct.yaw(), 10, 15, Optional.empty(), Optional.empty(),
                Optional.empty(), DirectFlightPreset.INSTANCE, Optional.empty(),
                NavigationProfileDefinition.AttitudeControl.CUSTOM);
        // Unlike the other cases, only the constructor runs inside the lambda, so this refusal
        // happens at construction.
        IllegalArgumentException coupler = assertThrows(IllegalArgumentException.class,
                () -> follower(route(EndBehavior.HOVER, false, custom), craft));
        assertEquals("custom_attitude_requires_angular_coupler", coupler.getMessage());
    }
}
