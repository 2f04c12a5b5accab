/*
 * Tests the force and torque that flap surfaces produce at a given deflection. Effectors are
 * evaluated directly with predict, or prepared once and then evaluated per velocity. The tests
 * cover the flat-plate force law, the limits and lag rules of the pose, wind in a
 * SailAerodynamicEnvironment acting like motion, and IntegratedSailAllocation giving sail slots
 * their seed share while the engines take the rest. Several cases reuse the aileron and AIR from
 * AerodynamicCoAllocationTest.
 */
package ace.flight.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class SymmetricSailFlapAllocationTest {
    /**
     * A velocity of 20 along +z gives |v|² = 400, which sets the scale of every plate force here.
     */
    private static final Vector3d FORWARD = new Vector3d(0, 0, 20);
    private static final Vector3d ORIGIN = new Vector3d();

    /**
     * Evaluates the flap with no rotation and with both the rotation point and the solver center
     * at the origin, so torque is plain r × F.
     */
    private static SymmetricSailFlapAllocation.Wrench at(SymmetricSailFlapAllocation.Effector flap, double angle,
            boolean physicalPose) {
        return SymmetricSailFlapAllocation.predict(flap, angle, FORWARD, new Vector3d(), ORIGIN, ORIGIN,
                AerodynamicCoAllocationTest.AIR, physicalPose);
    }

    @Test
    void plateForceFollowsDeflectionAndOpposesMotion() {
        var flap = AerodynamicCoAllocationTest.aileron(6);
        assertEquals(0, at(flap, 0, false).force().length(), 1e-12, "edge-on plate");
        var up = at(flap, -10, false);
        var down = at(flap, 10, false);
        // Flat plate: |F| = pressure * area * |v|^2 * sin(angle) along the turned normal.
        double sin = Math.sin(Math.toRadians(10));
        // The assert implies that AIR and the aileron leave the product of pressure and area at 1,
        // so |F| = 400·sin 10°.
        assertEquals(400 * sin, up.force().length(), 1e-9);
        // The y part of the plate normal turned by 10° is cos 10°.
        assertEquals(400 * sin * Math.cos(Math.toRadians(10)), up.force().y, 1e-9);
        assertEquals(-up.force().y, down.force().y, 1e-9);
        assertEquals(up.force().z, down.force().z, 1e-9);
        assertTrue(up.force().z < 0, "drag opposes the motion");
        // Torque about the solver center is r x F at the turned surface center.
        assertEquals(6 * up.force().y, up.torque().z, 1e-9);
        assertEquals(-up.torque().z, down.torque().z, 1e-9);
    }

    @Test
    void poseRules() {
        var flap = AerodynamicCoAllocationTest.aileron(6);
        // Angles are held to the bearing's limits of ±20°.
        assertEquals(at(flap, 20, false).force(), at(flap, 35, false).force());
        // A surface still lagging at its sampled 0° stays there in the physical pose only.
        var lagging = new SymmetricSailFlapAllocation.Effector(10, -20, 20, new Vector3d(1, 0, 0),
                new Vector3d(6, 0, 0), List.of(new SymmetricSailFlapAllocation.Surface(new Vector3d(6, 0, -0.5),
                        new Vector3d(0, 1, 0), 1.0, null, null, new SymmetricSailFlapAllocation.LaggingPose(0))),
                true);
        // In the physical pose the lagging surface is still at 0°, edge-on to the flow, so it
        // gives no force.
        assertEquals(0, at(lagging, 10, true).force().length(), 1e-12);
        // Outside the physical pose the lag is ignored and the plain aileron's force comes back.
        assertEquals(at(flap, 10, false).force(), at(lagging, 10, false).force());
        // Lags wrap around the circle.
        assertEquals(-5, SymmetricSailFlapAllocation.normalizeDegrees(355), 1e-12);
        assertEquals(170, SymmetricSailFlapAllocation.normalizeDegrees(-190), 1e-12);
    }

    @Test
    void preparedEffectorMatchesPredictionUntilCoefficientsChange() {
        // The sampler reads the coefficient through this one-element array, so the test can change
        // it after preparing.
        double[] coefficient = {0.5};
        var air = new SymmetricSailFlapAllocation.PressureSampler() {
            // The pressure depends on y, so surfaces at different heights get different pressures.
            @Override public double getPressure(double x, double y, double z) { return 1 + 0.01 * y; }
            @Override public double integratedDensity(double x, double y, double z) { return 0.9; }
            @Override public double integratedCoefficient(IntegratedFlapAerodynamics sail) { return coefficient[0]; }
            @Override
            public Vector3d relativeVelocity(Vector3d point, Vector3d velocity) { return new Vector3d(velocity); }
        };
        var tunnel = new SailAerodynamicEnvironment(air,
                new SailAerodynamicEnvironment.Settings(new Vector3d(0, 0, -5)));
        // Two surfaces at different distances along −z; only the second carries integrated sail
        // aerodynamics.
        var flap = new SymmetricSailFlapAllocation.Effector(0, -30, 30, new Vector3d(1, 0, 0), new Vector3d(2, 1, 0),
                List.of(new SymmetricSailFlapAllocation.Surface(new Vector3d(2, 1, -1), new Vector3d(0, 1, 0), 2.0,
                                null, null, null),
                        new SymmetricSailFlapAllocation.Surface(new Vector3d(2, 1, -2), new Vector3d(0, 1, 0), 1.0,
                                null, new IntegratedFlapAerodynamics(7L, 2, IntegratedSailMode.SAIL), null)),
                false);
        Vector3d velocity = new Vector3d(1, -2, 15);
        Vector3d omega = new Vector3d(0.2, -0.1, 0.3);
        Vector3d rotationPoint = new Vector3d(0, 0.5, 0);
        Vector3d solverCenter = new Vector3d(0.5, 0, 0);
        // prepare fixes the angle, the points and the environment without knowing the velocity.
        // Its predict must match the direct predict exactly.
        var prepared = SymmetricSailFlapAllocation.prepare(flap, 12, rotationPoint, solverCenter, tunnel, false);
        var direct = SymmetricSailFlapAllocation.predict(flap, 12, velocity, omega, rotationPoint, solverCenter,
                tunnel, false);
        var fast = prepared.predict(velocity, omega);
        assertTrue(direct.force().length() > 1);
        assertEquals(direct.force(), fast.force());
        assertEquals(direct.torque(), fast.torque());
        // The prepared effector compares its stored coefficients with the sampler's current ones,
        // so the change to 0.8 is noticed.
        assertTrue(prepared.coefficientsUnchanged());
        coefficient[0] = 0.8;
        assertFalse(prepared.coefficientsUnchanged());
    }

    @Test
    void windTunnelWindActsLikeMotionThroughStillAir() {
        var flap = AerodynamicCoAllocationTest.aileron(6);
        var tunnel = new SailAerodynamicEnvironment(AerodynamicCoAllocationTest.AIR,
                new SailAerodynamicEnvironment.Settings(new Vector3d(0, 0, -20)));
        var inWind = SymmetricSailFlapAllocation.predict(flap, 10, new Vector3d(), new Vector3d(), ORIGIN, ORIGIN,
                tunnel, false);
        assertEquals(at(flap, 10, false).force(), inWind.force());
        // The environment recorded exactly one sample, for the aileron's one surface.
        assertEquals(1, tunnel.samples().size());
    }

    @Test
    void sailSlotsTakeTheSeedCoefficientAndEnginesCoverTheRest() {
        // A sail moving at 20 along +z with its normal tilted −10° about x, area 1 and tier 1.
        var sample = IntegratedSailAerodynamics.sample(new Vector3d(0, 0, 20), new Vector3d(0, 0, 1),
                new Vector3d(0, 1, 0).rotateX(Math.toRadians(-10)), 1.0, 1);
        // Slot 0 has no sail sample and is left to the engines. Slot 1 is the sail, 2 behind the
        // center.
        double[][] arms = {{0, 0, 0}, {0, 0, -2}};
        // The seed asked the wing for half its lift.
        Vector3d half = new Vector3d(sample.maxLift()).mul(0.5);
        var seed = new AllocationResult(new double[][]{{0, 0, 0}, {half.x, half.y, half.z}}, new double[3],
                new double[3], new double[3], new double[3]);
        double[][] asked = new double[2][];
        // The lambda stands in for the engine allocator. It records the remaining force and torque
        // it is asked for and returns them unchanged.
        var result = IntegratedSailAllocation.solve(java.util.Arrays.asList(null, sample), arms,
                new double[]{0, 300, 0}, new double[3], seed, (f, t) -> {
                    asked[0] = f;
                    asked[1] = t;
                    return new AllocationResult(new double[][]{f.clone(), {0, 0, 0}}, f.clone(), new double[3],
                            f.clone(), t.clone());
                });
        // The sail slot gets the force of its sample at the seed fraction of 0.5.
        Vector3d wing = sample.force(0.5);
        assertEquals(new Vector3d(result.thrusterForces()[1]), wing);
        assertEquals(300 - wing.y, asked[0][1], 1e-9);
        // The wing's drag behind the center is left to the engines as torque.
        assertEquals(-new Vector3d(0, 0, -2).cross(wing).x, asked[1][0], 1e-9);
        assertEquals(300, result.actualForce()[1], 1e-9);
    }
}
