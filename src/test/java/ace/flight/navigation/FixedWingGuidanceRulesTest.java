/*
 * Checks many rules of fixed-wing guidance. They cover range checks on heights, angles and
 * distances, how axial budgets and demands decide attempted rates, and stopping-distance estimates
 * with the ground-response probe. Further tests cover roll times from an identified maneuver
 * model, heading steps with coordinated bank, takeoff path pitch and level-off, landing pitch, and
 * the trajectory input built for a direct fly-to profile. The with… calls return new Settings and
 * leave SETTINGS as it was, which later assertions rely on.
 */
package ace.flight.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.navigation.trajectory.NavigationTrajectoryInput;
import ace.flight.physics.FixedWingManeuverModel;
import ace.flight.physics.FixedWingPerformance;
import ace.flight.physics.FixedWingStoppingDistance;

import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class FixedWingGuidanceRulesTest {
    private static final FixedWingPerformance.Estimate PERFORMANCE =
            new FixedWingPerformance.Estimate(true, 20.0, 25.0);
    /**
     * Three-argument settings take the default glide angle and landing pitch, as the first test
     * checks.
     */
    private static final FixedWingGuidance.Settings SETTINGS = new FixedWingGuidance.Settings(PERFORMANCE, 9.81, 30.0);

    @Test
    void settingsRejectOutOfRangeHeightsAnglesAndDistances() {
        assertEquals(FixedWingGlideAngle.DEFAULT.degrees(), SETTINGS.glideDegrees());
        assertEquals(FixedWingLandingPitch.DEFAULT.degrees(), SETTINGS.landingPitchDegrees());
        // Through the helper below, the arguments are takeoff height, approach height, glide angle
        // and approach distance; glide angles 0 and 21 are refused, while 5 and 20 are accepted.
        assertThrows(IllegalArgumentException.class, () -> settings(40, 40, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> settings(40, 40, 21, 0));
        assertThrows(IllegalArgumentException.class, () -> settings(-1, 40, 5, 0));
        assertThrows(IllegalArgumentException.class, () -> settings(40, FixedWingFlightHeights.MAXIMUM + 1, 5, 0));
        assertThrows(IllegalArgumentException.class, () -> settings(40, 40, 5, FixedWingApproachDistance.MAXIMUM + 1));
        assertThrows(IllegalArgumentException.class, () -> SETTINGS.withLandingPitchDegrees(21));
        // Takeoff height 0 with glide 20 and distance 1000 is valid, and the approach height comes
        // back unchanged.
        assertEquals(320, settings(0, 320, 20, 1000).approachHeight());
        assertTrue(FixedWingAxialDemand.valid(150) && !FixedWingAxialDemand.valid(0));
    }

    @Test
    void axialBudgetStatusAndAttemptedRates() {
        // A braking sample of 0.0 reads as confirmed zero, and 1.0 as measured.
        assertEquals("confirmed_zero", new FixedWingAxialBudget.Limits(true, 2.0, 0.0).brakingStatus());
        assertEquals("measured", new FixedWingAxialBudget.Limits(true, 2.0, 1.0).brakingStatus());
        FixedWingGuidance.Settings demand = SETTINGS.withDemand(new FixedWingAxialDemand(3.0, 2.0))
                .withAxial(new FixedWingAxialBudget.Limits(true, 1.5, 4.0));
        // With the flag true the attempted rate is the budget's 1.5, with it false the demand's
        // 2.0; the 9.0 argument is the fallback.
        assertEquals(1.5, FixedWingSegmentSpeed.attemptRate(demand, true, 9.0));
        assertEquals(2.0, FixedWingSegmentSpeed.attemptRate(demand, false, 9.0));
        // Losing the sample keeps a zero budget marked unavailable; the demand is attempted then.
        FixedWingGuidance.Settings lost = demand.withAxial(FixedWingAxialBudget.Limits.UNAVAILABLE);
        assertTrue(lost.axial().available());
        assertEquals("sample_unavailable", lost.axial().brakingStatus());
        assertEquals(3.0, FixedWingSegmentSpeed.attemptRate(lost, true, 9.0));
        // SETTINGS carries no demand, so the fallback 9.0 is returned.
        assertEquals(9.0, FixedWingSegmentSpeed.attemptRate(SETTINGS, true, 9.0));
        // At its speed limit a craft measures no acceleration: the straight before a turn is flown at the turn's
        // entry speed.
        FixedWingGuidance.Settings limited = demand.withAxial(new FixedWingAxialBudget.Limits(true, 0.0, 1.0));
        // With zero measured acceleration, limit(0.0) returns the turn's entry speed of 30 rather
        // than the 40 limit.
        assertEquals(30.0, FixedWingSegmentSpeed.turnEntry(limited, 40.0, 30.0, 37.0, 38.0, 1.8).limit(0.0));
        NavigationVehicleStateSnapshot sample = vehicle(0.0);
        FixedWingAxialBudget.Limits measured = new FixedWingAxialBudget.Limits(true, 1.0, 1.0, 0.5, null, null, sample);
        // A budget tied to a snapshot is returned as-is for that same snapshot object.
        assertSame(measured, measured.forVehicle(sample));
        // A second snapshot built from the same values is not accepted, so the budget becomes
        // unavailable.
        assertSame(FixedWingAxialBudget.Limits.UNAVAILABLE, measured.forVehicle(vehicle(0.0)));
    }

    @Test
    void stoppingEstimateGatesTheGroundBrakingProbe() {
        // 10 × 0.5 + 10² / (2 × 2) = 5 + 25 = 30: the distance covered over 0.5 s at speed 10,
        // then the braking distance at 2.
        assertEquals(10.0 * 0.5 + 100.0 / 4.0, FixedWingStoppingDistance.Estimate.of(2.0, 0.5).distance(10.0), 1.0e-12);
        assertEquals(FixedWingStoppingDistance.Status.NO_BRAKING,
                FixedWingStoppingDistance.Estimate.of(0.0, 0.5).status());
        // No braking gives an infinite distance rather than a division by zero.
        assertEquals(Double.POSITIVE_INFINITY, FixedWingStoppingDistance.Estimate.of(0.0, 0.5).distance(1.0));
        FixedWingGuidance.Settings settings = SETTINGS.withAxial(new FixedWingAxialBudget.Limits(true, 1.0, 1.0));
        FixedWingGroundResponse response = new FixedWingGroundResponse();
        // With a stopping estimate that has no braking, the ground response declines to probe.
        assertEquals("ground_response_ineligible", response.update(vehicle(1.0),
                settings.withStopping(FixedWingStoppingDistance.Estimate.of(0.0, 0.5)),
                true, 0.0, 100.0, 5.0, false).reason());
        // 0.05 s later, on the same instance, an estimate with braking allows a bounded probe at
        // speed 0.5.
        FixedWingGroundResponse.Decision probe = response.update(vehicle(1.05),
                settings.withStopping(FixedWingStoppingDistance.Estimate.of(1.0, 0.5)), true, 0.0, 100.0, 5.0, false);
        assertEquals("bounded_ground_stop_probe", probe.reason());
        assertEquals(0.5, probe.speed());
    }

    @Test
    void rollTimeFollowsTheIdentifiedModelWhenItIsSlower() {
        FixedWingManeuverModel.Estimate model = new FixedWingManeuverModel.Estimate(true, 30.0, 2.0, 0.5);
        // For a small angle the rate limit is never reached: 2·√(0.1/2) ≈ 0.447 s. For 0.5 rad the
        // 0.5 rad/s limit is reached: 1.0 + 0.25 = 1.25 s.
        assertEquals(2.0 * Math.sqrt(0.05), model.rollTime(30.0, 0.1), 1.0e-12);
        assertEquals(0.5 / 0.5 + 0.5 / 2.0, model.rollTime(30.0, 0.5), 1.0e-12);
        // At half the speed the surfaces give a quarter of the acceleration and half the rate.
        assertEquals(0.5 / 0.25 + 0.25 / 0.5, model.rollTime(15.0, 0.5), 1.0e-12);
        // Without a model the sampled estimate at 15 m/s is faster than the model's 2.5 s, and the
        // slower model time is the one used.
        double sampled = FixedWingGuidance.rollSeconds(SETTINGS, 15.0, 0.0, 0.5);
        assertEquals(2.5, FixedWingGuidance.rollSeconds(SETTINGS.withManeuverModel(model), 15.0, 0.0, 0.5), 1.0e-12);
        assertTrue(sampled < 2.5);
    }

    @Test
    void headingStepsCloseWithoutOvershootAndGiveTheCoordinatedBank() {
        Vector3d east = new Vector3d(1.0, 0.0, 0.0);
        Vector3d south = new Vector3d(0.0, 0.0, 1.0);
        // One 0.1 s step at 0.2 rad/s turns 0.02 rad from east toward south, so the heading error
        // from east to the stepped heading is −0.02.
        Vector3d step = FixedWingTurnGuidance.advance(SETTINGS, east, south, 30.0, 0.2, 1.0, 0.1);
        assertEquals(-0.02, FixedWingGuidance.headingError(east, step), 1.0e-12);
        Vector3d near = new Vector3d(east).rotateY(-0.001);
        // A target only 0.001 rad away is reached in one step and not passed, so the error is 0.
        assertEquals(0.0, FixedWingGuidance.headingError(near,
                FixedWingTurnGuidance.advance(SETTINGS, east, near, 30.0, 0.2, 0.05, 0.1)), 1.0e-12);
        FixedWingGuidance.OrbitFeedForward turn = FixedWingTurnGuidance.referenceTurn(SETTINGS, 30.0, east,
                new Vector3d(east).rotateY(0.01), 0.1);
        // A heading change of 0.01 rad over 0.1 s gives a turn rate of 0.1 rad/s.
        assertEquals(0.1, turn.turnRateWorldY(), 1.0e-12);
        // The coordinated bank is atan(v·ω/g) = atan(3/9.81) ≈ 0.297 rad, negative for this turn.
        assertEquals(-Math.atan2(30.0 * 0.1, 9.81), turn.bankRadians(), 1.0e-12);
        // A faster turn is held to the reference bank limit.
        assertEquals(-FixedWingGuidance.referenceBankLimitRadians(SETTINGS, 30.0), FixedWingTurnGuidance
                .referenceTurn(SETTINGS, 30.0, east, new Vector3d(east).rotateY(0.05), 0.1).bankRadians(), 1.0e-12);
    }

    @Test
    void takeoffPathPitchCapturesTheHeightAndLevelsOff() {
        FixedWingGuidance.Settings settings = new FixedWingGuidance.Settings(PERFORMANCE, 9.81, 30.0, 15.0);
        // The fourth Settings argument is 15.0, and a far height gap of 200 gives exactly 15°.
        assertEquals(Math.toRadians(15.0), FixedWingTakeoffTransition.targetPathPitch(settings, 30.0, 30.0, 200.0),
                1.0e-12);
        // With 20 m to go, the path pitch is atan2(20, 90) ≈ 12.5°, below the cap.
        assertEquals(Math.atan2(20.0, 90.0), FixedWingTakeoffTransition.targetPathPitch(settings, 30.0, 30.0, 20.0),
                1.0e-12);
        // Below v1 no climb is allowed yet, and a fast climb starts the level-off earlier.
        assertEquals(0.0, FixedWingTakeoffTransition.targetPathPitch(settings, 15.0, 15.0, 20.0));
        assertTrue(FixedWingTakeoffTransition.targetPathPitch(settings, 30.0, 30.0, 20.0, 5.0, 0.0)
                < Math.atan2(20.0, 90.0));
        FixedWingTakeoffTransition transition = new FixedWingTakeoffTransition();
        // After one tick commanding 0.2 the transition is not level; thirty further ticks at zero
        // path pitch, 1.5 s in all, mark it levelled.
        transition.pathPitch(0.2, 0.0, 0L);
        assertFalse(transition.levelled());
        for (int tick = 1; tick <= 30; tick++) transition.pathPitch(0.0, tick * 0.05, 0L);
        assertTrue(transition.levelled());
    }

    @Test
    void landingPitchKeepsTheHeading() {
        // The 4° pitch keeps the horizontal direction of (3, −1, 4), which is (3, 4)/5, and sets
        // the vertical part of the unit nose to sin 4°.
        Vector3d nose = new FixedWingLandingPitch(4).apply(new Vector3d(3.0, -1.0, 4.0));
        assertEquals(1.0, nose.length(), 1.0e-12);
        assertEquals(Math.sin(Math.toRadians(4.0)), nose.y, 1.0e-12);
        assertEquals(0.0, FixedWingGuidance.headingError(new Vector3d(3.0, 0.0, 4.0), nose), 1.0e-12);
    }

    @Test
    void directFlyToProfileGivesALineToItsTarget() {
        NavigationVehicleStateSnapshot vehicle = vehicle(2.0);
        // The identity takes its sample times from the vehicle snapshot.
        NavigationTrajectoryInput.Identity identity = new NavigationTrajectoryInput.Identity(UUID.randomUUID(),
                UUID.randomUUID(), 0L, "minecraft:overworld", 0, vehicle.sampledNanos(), vehicle.physicsTimeSeconds());
        ResourceLocation overworld = ResourceLocation.fromNamespaceAndPath("minecraft", "overworld");
        // A profile with first argument 1 and an overworld target gives one section whose curve
        // ends at the target.
        NavigationTrajectoryInput input = NavigationTrajectoryCapture.directFlyTo(identity,
                new NavigationProfileDefinition(1, new NavigationProfileDefinition.Target(overworld, 10.0, 70.0, -5.0)),
                vehicle);
        assertEquals(1, input.sections().size());
        assertEquals(new NavigationTrajectoryInput.Position(10.0, 70.0, -5.0),
                input.sections().getFirst().curve().end());
        ResourceLocation nether = ResourceLocation.fromNamespaceAndPath("minecraft", "the_nether");
        // A nether target yields only DIMENSION_MISMATCH.
        assertEquals(List.of(NavigationTrajectoryInput.Reason.DIMENSION_MISMATCH),
                NavigationTrajectoryCapture.directFlyTo(
                identity, new NavigationProfileDefinition(1, new NavigationProfileDefinition.Target(nether, 0, 0, 0)),
                vehicle).reasons());
        // A profile with first argument 2 yields only UNSUPPORTED_MODE.
        assertEquals(List.of(NavigationTrajectoryInput.Reason.UNSUPPORTED_MODE),
                NavigationTrajectoryCapture.directFlyTo(
                identity,
                new NavigationProfileDefinition(2, new NavigationProfileDefinition.Target(overworld, 0, 0, 0)),
                vehicle).reasons());
    }

    private static FixedWingGuidance.Settings settings(int takeoff, int approach, int glide, int distance) {
        // 15.0 as in the takeoff test, followed by the four values under test.
        return new FixedWingGuidance.Settings(PERFORMANCE, 9.81, 30.0, 15.0, takeoff, approach, glide, distance);
    }

    private static NavigationVehicleStateSnapshot vehicle(double seconds) {
        // Every call builds a new snapshot: available, in the overworld, at height 64, with
        // sampled nanoseconds equal to seconds × 1e9.
        return new NavigationVehicleStateSnapshot(NavigationVehicleStateSnapshot.Status.AVAILABLE, "",
                "minecraft:overworld", new UUID(1L, 2L), (long) (seconds * 1.0e9), seconds,
                0.0, 64.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0);
    }
}
