/*
 * Flies a point-mass craft through a two-leg approach-landing route with NavigationRouteFollower,
 * calling update and then fly on every tick, and checks the stages the follower reports, how often
 * the landed event fires and where the craft comes to rest. The helpers build one shared route and
 * an inbound craft, so each follower test varies only the craft's lateral offset and the runway
 * length. Go-around causes are pulled from the telemetry string with a regex. The last two tests
 * call FixedWingGroundRoll.canEnter and FixedWingLandingSpeedRestoration directly, without a
 * follower.
 */
package ace.flight.navigation;

import static ace.flight.navigation.PointMassCraft.leg;
import static ace.flight.navigation.PointMassCraft.route;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.control.BodyForwardFacing;
import ace.flight.navigation.NavigationProfileDefinition.DirectFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.EndBehavior;
import ace.flight.physics.FixedWingPerformance;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class FixedWingLandingTest {
    /**
     * Runway height: both leg waypoints and the craft's groundY use it, so every height asserted
     * below is measured from it.
     */
    private static final double GROUND = 64.0;
    private static final NavigationControllerSettings.AxisPd AXIS =
            new NavigationControllerSettings.AxisPd(2.0, 0.0, 45.0, 45.0);
    /**
     * The first test also reads arrivalSpeedTolerance from this record for its stop check, so that
     * check follows whatever value is passed here.
     */
    private static final NavigationRouteFollower.Constants CONSTANTS = new NavigationRouteFollower.Constants(
            5.0, 1.0, 0.5, 0.5, 0.05, 0.05, 0.05, 3.0, 20, 2.0);
    /** Approach 30 m above the runway on a 5° glide, 100 m of stabilisation before the descent. */
    private static final FixedWingGuidance.Settings SETTINGS = new FixedWingGuidance.Settings(
            new FixedWingPerformance.Estimate(true, 20.0, 25.0), 9.81, 30.0, 10.0, 0, 30, 5, 100);
    /**
     * Captures everything between "reason=" and ",interceptStage=". It works only while the
     * telemetry puts the reason directly before interceptStage; otherwise reason() returns "" and
     * the go-around assertions fail with an empty reason.
     */
    private static final Pattern REASON = Pattern.compile("reason=([^,]*),interceptStage=");

    /** The touchdown point at the origin, the runway running north to south to its parking point. */
    private static NavigationRouteFollower landing(PointMassCraft craft, double runwayLength) {
        // The first leg is the touchdown point and the second is the parking point runwayLength
        // further along +z. The craft's current snapshot is passed in so the follower starts from
        // the craft's initial state.
        return new NavigationRouteFollower(route(EndBehavior.APPROACH_LANDING, false,
                leg(0.0, GROUND, 0.0, 10, DirectFlightPreset.INSTANCE),
                leg(0.0, GROUND, runwayLength, 10, DirectFlightPreset.INSTANCE)),
                BodyForwardFacing.NORTH, new NavigationControllerSettings.BodyVelocity(AXIS, AXIS, AXIS), null,
                CONSTANTS, craft.snapshot());
    }

    /**
     * x is the lateral offset from the runway centre line. The craft starts 1500 m before
     * touchdown, 30 m above the ground and pointed along +z toward the runway.
     */
    private static PointMassCraft inbound(double x) {
        PointMassCraft craft = new PointMassCraft(new Vector3d(x, GROUND + 30.0, -1500.0),
                new Vector3d(0.0, 0.0, 1.0), 30.0);
        // Puts the craft's ground at the same height the legs use.
        craft.groundY = GROUND;
        return craft;
    }

    private static String reason(NavigationRouteFollower follower) {
        Matcher matcher = REASON.matcher(follower.fixedWingLandingTelemetry());
        // Returns "" when the telemetry has no reason field, so a missing reason fails the
        // assertions that use it.
        return matcher.find() ? matcher.group(1) : "";
    }

    @Test
    void landsFromTheInterceptThroughCaptureAndFlareToAStopAtTheParkingPoint() {
        // The 400 m offset forces a turn onto the runway line before capture, which is why
        // intercept must be the very first recorded stage.
        PointMassCraft craft = inbound(400.0);
        NavigationRouteFollower follower = landing(craft, 1200.0);
        List<String> stages = new ArrayList<>();
        int landings = 0;
        boolean approachStarted = false;
        NavigationRouteFollower.Output output = null;
        // The loop stops when the route completes or after 6000 ticks; the null check lets the
        // first tick run before any output exists.
        for (int tick = 0; tick < 6000 && (output == null || !output.routeComplete()); tick++) {
            output = follower.update(craft.snapshot(), null, 0, SETTINGS);
            String stage = follower.fixedWingStage();
            // Only changes of stage are recorded, so the list is the sequence of consecutive
            // distinct stages; indexOf below finds the first time each stage appears.
            if (stages.isEmpty() || !stages.getLast().equals(stage)) stages.add(stage);
            // approachStarted is OR-ed across ticks because the event has to be seen only once.
            // landed is counted so the test can require exactly one landing.
            approachStarted |= follower.flightEvents().approachStarted();
            if (follower.flightEvents().landed()) landings++;
            // Any go-around fails the test at once and shows the telemetry reason.
            assertFalse(stage.equals("landing_go_around"), "went around: " + reason(follower));
            craft.fly(output, 6.0);
        }
        assertTrue(output.routeComplete());
        assertTrue(approachStarted);
        assertEquals(1, landings);
        // From an offset start it turns onto the runway line, captures it, descends and flares.
        int intercept = stages.indexOf("landing_intercept");
        int capture = stages.indexOf("landing_capture");
        int fin = stages.indexOf("landing_final");
        int flare = stages.indexOf("landing_flare");
        int roll = stages.indexOf("ground_roll");
        // Since intercept must be 0, a missing later stage (indexOf gives -1) breaks the chain.
        // For example, a missing capture makes 0 < -1 false.
        assertTrue(intercept == 0 && intercept < capture && capture < fin && fin < flare && flare < roll,
                stages.toString());
        assertEquals("ground_roll", stages.getLast());
        // It stops on the runway line at the parking point.
        assertTrue(craft.position.distance(0.0, GROUND, 1200.0) <= 10.0, craft.position.toString());
        assertEquals(0.0, craft.position.x, 1.0);
        assertTrue(craft.velocity.length() <= CONSTANTS.arrivalSpeedTolerance());
    }

    @Test
    void goesAroundWhenTheRunwayIsTooShortToStopOn() {
        // Starting on the centre line takes the intercept out of play, so any go-around comes from
        // the runway length alone.
        PointMassCraft craft = inbound(0.0);
        NavigationRouteFollower follower = landing(craft, 60.0);
        String reason = null;
        for (int tick = 0; tick < 1200; tick++) {
            NavigationRouteFollower.Output output = follower.update(craft.snapshot(), null, 0, SETTINGS);
            assertFalse(follower.flightEvents().landed());
            // The index stays at 0 on every tick, so the follower never moves on to the parking
            // leg.
            assertEquals(0, output.waypointIndex());
            // Only the first go-around reason is kept; endsWith lets the reason carry text before
            // runway_too_short.
            if (reason == null && follower.fixedWingStage().equals("landing_go_around")) reason = reason(follower);
            craft.fly(output, 6.0);
        }
        assertTrue(reason != null && reason.endsWith("runway_too_short"), "reason " + reason);
        // Never descends toward the runway.
        assertTrue(craft.position.y > GROUND + 25.0);
    }

    @Test
    void liftingOffDuringTheGroundRollGoesAround() {
        PointMassCraft craft = inbound(0.0);
        NavigationRouteFollower follower = landing(craft, 1200.0);
        // The first loop flies until the follower reports ground_roll, giving up after 3000 ticks.
        // The second loop rolls 20 more ticks so the bounce happens in a settled roll, and the
        // assertion confirms the stage has not changed.
        for (int tick = 0; tick < 3000 && !follower.fixedWingStage().equals("ground_roll"); tick++) {
            craft.fly(follower.update(craft.snapshot(), null, 0, SETTINGS), 6.0);
        }
        for (int tick = 0; tick < 20; tick++) {
            craft.fly(follower.update(craft.snapshot(), null, 0, SETTINGS), 6.0);
        }
        assertEquals("ground_roll", follower.fixedWingStage());
        // A bounce of 3 m is no longer a roll: the approach leg comes back as a go-around.
        craft.position.y += 3.0;
        NavigationRouteFollower.Output output = follower.update(craft.snapshot(), null, 0, SETTINGS);
        assertEquals(0, output.waypointIndex());
        assertEquals("landing_go_around", follower.fixedWingStage());
        assertEquals("rollout_airborne", reason(follower));
    }

    @Test
    void groundRollStartsOnlyLevelAndLinedUpOnTheRunway() {
        Vector3d start = new Vector3d(0.0, GROUND, 0.0);
        Vector3d parking = new Vector3d(0.0, GROUND, 500.0);
        Vector3d south = new Vector3d(0.0, 0.0, 1.0);
        Vector3d rolling = new Vector3d(0.0, 0.0, 20.0);
        // Arguments: runway start, parking point, craft position, nose and velocity. The baseline
        // is on the ground, 1 m off the centre line and 50 m down the runway, facing and moving
        // south at 20, and it is accepted. Each case below changes one thing from it.
        assertTrue(FixedWingGroundRoll.canEnter(start, parking, new Vector3d(1.0, GROUND, 50.0), south, rolling, 5.0));
        // Nose and motion more than 25° off the runway.
        Vector3d across = new Vector3d(1.0, 0.0, 1.0).normalize();
        assertFalse(FixedWingGroundRoll.canEnter(start, parking, new Vector3d(1.0, GROUND, 50.0), across,
                new Vector3d(across).mul(20.0), 5.0));
        // Still airborne above the runway, or off to its side.
        assertFalse(FixedWingGroundRoll.canEnter(start, parking, new Vector3d(0.0, GROUND + 8.0, 50.0), south,
                rolling, 5.0));
        // 15 m off the centre line at runway height.
        assertFalse(FixedWingGroundRoll.canEnter(start, parking, new Vector3d(15.0, GROUND, 50.0), south,
                rolling, 5.0));
        // Sinking faster than 1 m/s.
        assertFalse(FixedWingGroundRoll.canEnter(start, parking, new Vector3d(0.0, GROUND, 50.0), south,
                new Vector3d(0.0, -2.0, 20.0), 5.0));
    }

    @Test
    void aLowerLandingSpeedIsOfferedBackOnceTheAccelerationStaysAboveItsCommitLevelForAWindow() {
        // The restoration is armed first; without this step, observe has no armed state to work
        // from.
        FixedWingLandingSpeedRestoration restoration = new FixedWingLandingSpeedRestoration();
        restoration.arm(1.0, 0.0);
        // Flown steadily at 25 m/s: the acceleration is still low as the window opens, then recovers.
        assertFalse(restoration.observe(0.0, true, 0.8, 3.0, 25.0, 25.0, 25.0).available());
        FixedWingLandingSpeedRestoration.Budget budget = FixedWingLandingSpeedRestoration.Budget.UNAVAILABLE;
        // Forty observations 0.05 s apart cover t = 0.05 to 2.0, all at 1.2, above the 0.8 seen
        // when the window opened. The returned budget reports that 1.2 as its acceleration.
        for (int tick = 1; tick <= 40; tick++) {
            budget = restoration.observe(tick * 0.05, true, 1.2, 3.0, 25.0, 25.0, 25.0);
        }
        assertTrue(budget.available());
        assertEquals(1.2, budget.acceleration(), 1.0e-9);
    }
}
