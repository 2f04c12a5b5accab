/*
 * Checks that flaps and a sail, planned together with a ReversibleThrusterAllocator engine, meet a
 * wrench the engine cannot meet alone. A NativeBodyFlapModel is built from two ailerons and one
 * integrated sail on a single body in uniform air. ReachableFlapPlanning runs once per tick, each
 * time starting from the angles the previous plan reached. allocateSails then gets the engine
 * solve, minus the sail's at-rest contribution, as its residual solver.
 */
package ace.flight.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** Flaps and sails planned together with the engines of a craft flying at 20 m/s along +z. */
class AerodynamicCoAllocationTest {
    /**
     * An engine slot naming its row in the arms array, never reversed here.
     */
    private record Engine(int linkedIndex, boolean reverse) implements ReversibleThrusterAllocator.Slot {}

    /** Still air of unit pressure and density. */
    static final SymmetricSailFlapAllocation.PressureSampler AIR = new SymmetricSailFlapAllocation.PressureSampler() {
        // Pressure, density and the sail coefficient are all 1, and the relative velocity is the
        // body's own, so the forces depend only on geometry and speed.
        @Override public double getPressure(double x, double y, double z) { return 1.0; }
        @Override public double integratedDensity(double x, double y, double z) { return 1.0; }
        @Override public double integratedCoefficient(IntegratedFlapAerodynamics sail) { return 1.0; }
        @Override public Vector3d relativeVelocity(Vector3d point, Vector3d velocity) { return new Vector3d(velocity); }
    };

    /** Flat plate trailing a spanwise hinge at x; edge-on to the flow at 0°. */
    static SymmetricSailFlapAllocation.Effector aileron(double x) {
        // An effector hinged along x at the given x, limited to -20 to 20. It has one surface half
        // a block behind the hinge along -z, with a +y normal.
        return new SymmetricSailFlapAllocation.Effector(0, -20, 20, new Vector3d(1, 0, 0), new Vector3d(x, 0, 0),
                List.of(new SymmetricSailFlapAllocation.Surface(new Vector3d(x, 0, -0.5), new Vector3d(0, 1, 0),
                        1.0, null, null, null)), true);
    }

    @Test
    void flapsGiveTheRollTorqueAndSailsTheLiftTheEngineLacks() {
        // A fixed integrated sail at 10° incidence, at the center of mass.
        var sail = new SymmetricSailFlapAllocation.Effector(0, 0, 0, new Vector3d(1, 0, 0), new Vector3d(),
                List.of(new SymmetricSailFlapAllocation.Surface(new Vector3d(),
                        new Vector3d(0, 1, 0).rotateX(Math.toRadians(-10)), 1.0, null,
                        new IntegratedFlapAerodynamics(1L, 1, IntegratedSailMode.SAIL), null)), true);
        // The single body moves at 20 along +z and is given a 50-scaled identity matrix.
        var body = new NativeBodyFlapModel.Body("craft", new Vector3d(0, 0, 20), new Vector3d(), new Vector3d(),
                new Vector3d(), new Matrix3d().scaling(50), 30);
        // One lift engine at the center of mass: it can push up by at most 150 but gives no torque.
        double[][] arms = {{0, 0, 0}};
        // Effector order is left aileron (x = -6), right aileron (x = 6), then the sail. Angle and
        // coefficient arrays are indexed in that order.
        var model = new NativeBodyFlapModel(List.of(aileron(-6), aileron(6), sail), List.of(body), new int[3],
                new int[1], new Vector3d(), 0.05, arms, new boolean[1], new boolean[1], AIR, Map.of());
        var allocator = new ReversibleThrusterAllocator();
        JointAerodynamicAllocation.ActuatorSolver engines = (f, t) -> allocator.solve(arms,
                new double[][]{{0, 1, 0}}, new double[]{150}, new double[]{0}, f, t, 0, 0,
                List.of(new Engine(0, false)), false, 0);
        double[] force = {0, 300, 0};
        double[] torque = {0, 0, 200};
        // The engine's arm is zero, so it yields no torque, and the full 200 about z is left as
        // error.
        assertEquals(200, AllocationPriority.error(engines.solve(force, torque).actualTorque(), torque), 1e-9);

        // One plan per control tick; each starts from the angles the flaps reached.
        double[] angles = new double[3];
        JointAerodynamicAllocation.Result flaps = null;
        for (int tick = 0; tick < 6; tick++) {
            // Feeding each result's target angles back in means the plan after six ticks reflects
            // angles the flaps could actually reach from where they were.
            flaps = ReachableFlapPlanning.solve(force, torque, angles, new double[3],
                model.minimumAngles(), model.maximumAngles(), new double[]{24, 24, 24}, 0.05, new boolean[]{true},
                candidate -> model.predict(candidate, new double[1][3]), engines,
                new FlapWrenchSafety.Limits(new Vector3d(0, 1, 0), new Vector3d(0, 0, 1), 300), 0);
            angles = flaps.flaps().targetAnglesDeg();
        }
        assertTrue(angles[0] > 0 && angles[1] < 0, "ailerons deflect against each other");
        // The flaps' predicted torque about z plus the engine's actual torque must make up the
        // demanded 200, within 1.
        assertEquals(200, flaps.flaps().predictedWrench().torque().z + flaps.actuators().actualTorque()[2], 1);

        // The engine cannot hold 300 alone, so the sail must carry at least the other 150 of the 200
        // it can lift.
        var sails = model.allocateSails(force, torque, angles, new boolean[]{true}, new double[1][3],
                (f, t, correction) -> {
                    // The sail's wrench at zero coefficient is subtracted, so the engine is asked
                    // only for what the sail leaves.
                    var atRest = correction.predict(new double[1][3]);
                    return engines.solve(new double[]{f[0] - atRest.force().x, f[1] - atRest.force().y,
                            f[2] - atRest.force().z}, new double[]{t[0] - atRest.torque().x,
                            t[1] - atRest.torque().y, t[2] - atRest.torque().z});
                }, false, false);
        var lifted = FlapWrenchSafety.composed(sails.evaluation(), force, torque);
        // 150 of the 200 the sail can lift is 0.75, so 0.74 leaves a little slack.
        assertTrue(sails.coefficients()[0] >= 0.74, "sail carries the load the engine cannot");
        // Sail and engine together must reach the demanded 300 upward, within 2.
        assertEquals(300, lifted.actualForce()[1], 2);
    }
}
