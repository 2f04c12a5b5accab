/*
 * Checks that fixed-wing trim finds wing settings that carry a given weight at a given speed, and
 * checks each result by rebuilding the aerodynamic wrench through FixedWingPerformance.wrenchAt.
 * The first test runs the full level trim with an engine snapshot. The second finds take-off
 * speeds and keeps them in a FixedWingTrimReference across ticks and weight changes. The last two
 * show lift shared between unequal wings and a tail flap balancing pitch. The shared constants
 * give a model with no flaps and no passive sails, so the control arrays hold wing entries only.
 */
package ace.flight.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.navigation.NavigationThrustSnapshot;

import java.util.List;
import java.util.Set;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class FixedWingTrimTest {
    /**
     * Unit +z is the flight direction in every call, so lift is read from force.y, drag from
     * force.z, and pitch about x.
     */
    private static final Vector3d FORWARD = new Vector3d(0.0, 0.0, 1.0);
    private static final List<FixedWingPerformance.AngleRange> NO_FLAPS = List.of();
    /**
     * A flap model with no effectors and no pressure sampler; it pairs with NO_FLAPS, so no flap
     * entries appear in the controls.
     */
    private static final FixedWingPerformance.FlapModel FLAPS =
            new FixedWingPerformance.FlapModel(List.of(), FORWARD, new Vector3d(), new Vector3d(), null);
    private static final FixedWingPerformance.PassiveModel PASSIVE =
            new FixedWingPerformance.PassiveModel(PassiveSailPredictor.NONE, FORWARD);

    // Two tier-1 sails lying flat: at speed 20 each lifts at most 76, so 100 needs about 16.2.
    private static List<FixedWingPerformance.Wing> wings(double leftArm, double rightArm) {
        return List.of(
                new FixedWingPerformance.Wing(new Vector3d(leftArm, 0.0, 0.0), new Vector3d(0.0, 1.0, 0.0), 1.0, 1,
                        IntegratedSailMode.SAIL),
                new FixedWingPerformance.Wing(new Vector3d(rightArm, 0.0, 0.0), new Vector3d(0.0, 1.0, 0.0), 1.0, 1,
                        IntegratedSailMode.SAIL));
    }

    @Test
    void levelTrimCarriesTheWeightWithWingsAndLeavesDragToTheEngine() {
        List<FixedWingPerformance.Wing> wings = wings(-2.0, 2.0);
        // The snapshot holds a single thruster with 500 of capacity; the asserts below expect the
        // wings to carry the weight and leave drag to that engine.
        NavigationThrustSnapshot thrust = new NavigationThrustSnapshot(true, false, null, List.of(
                new NavigationThrustSnapshot.Thruster(0, 0.0, 0.0, -1.0, 0.0, 0.0, 1.0, 500.0, 0.0, false, null,
                        false)));
        FixedWingLevelTrim trim = new FixedWingLevelTrim(wings, NO_FLAPS, FLAPS, PASSIVE, FORWARD, 100.0, 10.0,
                thrust, Set.of(), 0.0, List.of());

        // A null result means there is no trim at that speed; a non-null array holds one control
        // per wing.
        double[] controls = trim.controls(20.0, new Vector3d());
        assertNotNull(controls);
        SymmetricSailFlapAllocation.Wrench aero =
                FixedWingPerformance.wrenchAt(controls, wings, NO_FLAPS, FLAPS, FORWARD, 20.0, PASSIVE);
        assertEquals(100.0, aero.force().y, 0.5, "lift balances weight");
        assertTrue(aero.force().z < 0.0, "the wings drag, the engine pushes");
        // The arms of −2 and +2 are symmetric, so equal lift on both wings cancels every moment.
        assertEquals(0.0, aero.torque().length(), 0.5);
        // Below the lowest trim speed neither the wings nor the forward engine hold level flight.
        assertNull(trim.controls(12.0, new Vector3d()));
    }

    @Test
    void trimReferenceKeepsItsSpeedsAndRetrimsFasterWhenTheyNoLongerCarryTheWeight() {
        List<FixedWingPerformance.Wing> wings = wings(-2.0, 2.0);
        // The same key is passed to every revalidate call, so only the tick and the weight change
        // the outcome.
        FixedWingTrimReference.Key key = new FixedWingTrimReference.Key(1, 1, 1, 1, 10.0, 10.0, FORWARD, List.of());
        // Lift grows with speed squared, so at 15 the two wings give at most 2·76·(15/20)² = 85.5,
        // which is short of 100.
        assertNull(FixedWingPerformance.trimAtSpeeds(15.0, 18.0, wings, NO_FLAPS, FLAPS, FORWARD, 100.0, PASSIVE));
        FixedWingPerformance.Solution solution =
                FixedWingPerformance.trimAtSpeeds(17.0, 20.4, wings, NO_FLAPS, FLAPS, FORWARD, 100.0, PASSIVE);
        assertNotNull(solution);
        assertTrue(solution.estimate().ready());
        FixedWingTrimReference reference = new FixedWingTrimReference(solution, key, 5);

        // The key and the weight are unchanged and the tick moves forward, so the same Solution
        // object is kept and only the verified tick advances.
        FixedWingTrimReference kept = reference.revalidate(key, 6, wings, NO_FLAPS, FLAPS, 100.0, PASSIVE);
        assertSame(solution, kept.solution());
        assertEquals(6, kept.verifiedTick());
        assertNull(reference.revalidate(key, 4, wings, NO_FLAPS, FLAPS, 100.0, PASSIVE), "tick went back");

        // 130 is more than the wings lift at 17, so the speeds are raised keeping v1/vr.
        assertNull(reference.revalidate(key, 7, wings, NO_FLAPS, FLAPS, 130.0, PASSIVE));
        FixedWingTrimReference flight =
                reference.revalidateForFlight(key, 7, wings, NO_FLAPS, FLAPS, 130.0, PASSIVE, 30.0);
        assertNotNull(flight);
        assertTrue(flight.minimumSearchRequired());
        FixedWingPerformance.Solution raised = flight.solution();
        // 17/20.4 ≈ 0.833; the raised speeds keep this ratio exactly.
        assertEquals(17.0 / 20.4, raised.v1() / raised.vr(), 1.0e-9);
        assertTrue(raised.v1() > 17.0);
        // The tolerance is half a percent of the weight, 0.65.
        assertEquals(130.0, FixedWingPerformance.wrenchAt(raised.v1Controls(), wings, NO_FLAPS, FLAPS, FORWARD,
                raised.v1(), PASSIVE).force().y, 130.0 * 0.005);
    }

    @Test
    void unequalWingsShareTheLiftSoTheRollingMomentCancels() {
        List<FixedWingPerformance.Wing> wings = wings(-1.0, 2.0);
        // Roll balance about the origin needs L_left·1 = L_right·2 with L_left + L_right = 100,
        // which gives about 66.7 and 33.3.
        double[] controls = FixedWingPerformance.levelControls(wings, NO_FLAPS, FLAPS, FORWARD, 100.0, 20.0, PASSIVE);
        assertNotNull(controls);
        SymmetricSailFlapAllocation.Wrench aero =
                FixedWingPerformance.wrenchAt(controls, wings, NO_FLAPS, FLAPS, FORWARD, 20.0, PASSIVE);
        assertEquals(100.0, aero.force().y, 0.5);
        assertEquals(0.0, aero.torque().z, 0.5, "no rolling moment");
        assertEquals(2.0, controls[0] / controls[1], 0.05, "the nearer wing lifts twice as much");
        // The minimum of 5 is above the maximum of −5, so the flap range holds no angle and
        // levelControls gives null.
        assertNull(FixedWingPerformance.levelControls(wings, List.of(new FixedWingPerformance.AngleRange(5.0, -5.0)),
                FLAPS, FORWARD, 100.0, 20.0, PASSIVE), "an empty flap range cannot trim");
    }

    @Test
    void tailFlapTrimsThePitchingMomentOfAWingAheadOfTheCenter() {
        // Plain air: the flat-plate force of the environment, moving air at rest.
        SymmetricSailFlapAllocation.PressureSampler air = new SymmetricSailFlapAllocation.PressureSampler() {
            @Override public double getPressure(double x, double y, double z) { return 1.0; }
            @Override public double integratedDensity(double x, double y, double z) { return 1.0; }
            @Override public double integratedCoefficient(IntegratedFlapAerodynamics sail) { return 1.0; }
            @Override
            public Vector3d relativeVelocity(Vector3d point, Vector3d velocity) { return new Vector3d(velocity); }
        };
        Vector3d tail = new Vector3d(0.0, 0.0, -4.0);
        // The elevator turns about x between −45° and 45°. Its single surface, of area 0.25, sits
        // at the tail, 4 behind the center.
        SymmetricSailFlapAllocation.Effector elevator = new SymmetricSailFlapAllocation.Effector(0.0, -45.0, 45.0,
                new Vector3d(1.0, 0.0, 0.0), tail, List.of(new SymmetricSailFlapAllocation.Surface(
                        tail, new Vector3d(0.0, 1.0, 0.0), 0.25, null, null, null)), true);
        FixedWingPerformance.FlapModel flaps = new FixedWingPerformance.FlapModel(List.of(elevator), FORWARD,
                new Vector3d(), new Vector3d(), air);
        // A tier-2 wing 1 ahead of the center; its lift pitches the nose, and the tail must cancel
        // that.
        List<FixedWingPerformance.Wing> wing = List.of(new FixedWingPerformance.Wing(new Vector3d(0.0, 0.0, 1.0),
                new Vector3d(0.0, 1.0, 0.0), 1.0, 2, IntegratedSailMode.SAIL));
        List<FixedWingPerformance.AngleRange> range = List.of(new FixedWingPerformance.AngleRange(-45.0, 45.0));

        // The returned controls hold the wing first and then the elevator angle in degrees.
        double[] controls = FixedWingPerformance.levelControls(wing, range, flaps, FORWARD, 100.0, 20.0, PASSIVE);
        assertNotNull(controls);
        SymmetricSailFlapAllocation.Wrench total =
                FixedWingPerformance.wrenchAt(controls, wing, range, flaps, FORWARD, 20.0, PASSIVE);
        assertEquals(100.0, total.force().y, 0.5);
        assertEquals(0.0, total.torque().x, 0.5, "pitch trimmed");
        // The tail carries a fifth: -100·sin θ·cos θ = 20, so sin 2θ = -0.4.
        assertEquals(Math.toDegrees(-0.5 * Math.asin(0.4)), controls[1], 0.5);
        assertEquals(20.0,
                FixedWingPerformance.flapWrench(flaps, new double[]{controls[1]}, new double[0], 20.0).force().y, 0.5);
    }
}
