/*
 * Sets up a six-engine hover craft and tests the thruster allocators against it: commanded
 * wrenches met within capacities and cones, saturation under each AllocationPriority, capacity
 * rules, swivel planes, nesting of budget scopes, and the pivoting LU solver. Other tests reuse
 * its arrays, its capacity helper and its feasibility check, so these values describe a shared
 * craft. allocate passes zeros and nulls for the remaining solve arguments.
 */
package ace.flight.physics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.IntStream;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** A hover craft: four lift engines at the corners (25° cones), one forward and one rear engine. */
class ThrusterAllocationTest {
    /**
     * Each slot links to its own engine index with no reverse thrust.
     */
    private record Engine(int linkedIndex, boolean reverse) implements ReversibleThrusterAllocator.Slot {}

    /**
     * Lift engines at the corners (±1.5, 0, ±1.5); engine 4 sits at z = 2 and engine 5 at z = −2.
     */
    static final double[][] ARMS = {{1.5, 0, 1.5}, {-1.5, 0, 1.5}, {1.5, 0, -1.5}, {-1.5, 0, -1.5},
            {0, 0, 2}, {0, 0, -2}};
    /**
     * Engine 4 pushes toward −z and engine 5 toward +z; the four lift engines push up.
     */
    static final double[][] DIRECTIONS = {{0, 1, 0}, {0, 1, 0}, {0, 1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};
    /**
     * A cone of 0 fixes the direction; 25° lets a lift engine swivel.
     */
    static final double[] CONES = {25, 25, 25, 25, 0, 0};
    static final List<Engine> SLOTS = IntStream.range(0, 6).mapToObj(i -> new Engine(i, false)).toList();

    static double[] capacities(double value) {
        double[] capacities = new double[6];
        java.util.Arrays.fill(capacities, value);
        return capacities;
    }

    static AllocationResult allocate(double[] capacities, double[] force, double[] torque,
            AllocationPriority priority) {
        return new ReversibleThrusterAllocator().solve(ARMS, DIRECTIONS, capacities, CONES, force, torque, 0.0, 0.0,
                SLOTS, false, 0, priority, null);
    }

    /**
     * Below a magnitude of 1e−6 the angle check is skipped, because a near-zero vector has no
     * meaningful direction.
     */
    static void assertFeasible(AllocationResult result, double[] capacities) {
        for (int i = 0; i < 6; i++) {
            double magnitude = result.thrusterForceMag(i);
            assertTrue(magnitude <= capacities[i] + 1.0e-6, "capacity of " + i);
            if (magnitude > 1.0e-6) {
                double angle = new Vector3d(result.thrusterForces()[i]).angle(new Vector3d(DIRECTIONS[i]));
                assertTrue(Math.toDegrees(angle) <= CONES[i] + 1.0e-3, "cone of " + i);
            }
        }
    }

    @Test
    void commandedWrenchIsMetWithinCapacitiesAndCones() {
        double[] force = {20, 900, -150}, torque = {30, -20, 40};
        double[] capacities = capacities(500);
        // Every priority must meet a feasible request within tolerance.
        for (AllocationPriority priority : AllocationPriority.values()) {
            AllocationResult result = allocate(capacities, force, torque, priority);
            assertTrue(AllocationPriority.error(result.actualForce(), force)
                    <= AllocationPriority.forceTolerance(force));
            assertTrue(AllocationPriority.error(result.actualTorque(), torque)
                    <= AllocationPriority.torqueTolerance(torque));
            assertFeasible(result, capacities);
        }
    }

    @Test
    void infeasibleDemandSaturatesAndTorquePriorityKeepsTheTorque() {
        // Lift 3000 against 4 × 500 available.
        double[] force = {0, 3000, 0}, torque = {200, 0, -150};
        double[] capacities = capacities(500);
        AllocationResult torqueFirst = allocate(capacities, force, torque, AllocationPriority.TORQUE_PRIORITY);
        AllocationResult balanced = allocate(capacities, force, torque, AllocationPriority.BALANCED);
        assertFeasible(torqueFirst, capacities);
        assertFeasible(balanced, capacities);
        assertTrue(AllocationPriority.error(torqueFirst.actualTorque(), torque)
                <= AllocationPriority.torqueTolerance(torque));
        // Balanced priority gives up part of the torque to chase the force.
        assertTrue(AllocationPriority.error(balanced.actualTorque(), torque) > 10.0);
        // Lift still uses what the torque leaves: close to the 2000 ceiling.
        assertTrue(torqueFirst.actualForce()[1] > 1800.0 && torqueFirst.actualForce()[1] <= 2000.0 + 1.0e-6);
    }

    @Test
    void capacityConventions() {
        double[] force = {0, 0, -1500}, torque = {0, 0, 0};
        // The forward engine alone is unbounded; the request exceeds every finite capacity.
        double[] capacities = capacities(500);
        capacities[4] = Double.POSITIVE_INFINITY;
        AllocationResult result = allocate(capacities, force, torque, AllocationPriority.BALANCED);
        // Only engine 4 pushes along −z, so it alone carries the 1500.
        assertEquals(1500.0, result.thrusterForceMag(4), 1.0);
        // A disabled engine gets nothing; NaN or negative capacities are refused.
        capacities[4] = 0.0;
        assertEquals(0.0, allocate(capacities, force, torque, AllocationPriority.BALANCED).thrusterForceMag(4));
        for (double invalid : new double[]{Double.NaN, -1.0}) {
            capacities[4] = invalid;
            // Both the wrench solver and the snapshot policy reject NaN and negative capacities.
            assertThrows(IllegalArgumentException.class, () -> ThrusterAllocation.solveWrenchPriority(ARMS, DIRECTIONS,
                    capacities, CONES, force, torque, 0.0, 0.0, null));
            assertThrows(IllegalArgumentException.class,
                    () -> new ReversibleThrusterAllocator().snapshotPolicy(SLOTS, capacities));
        }
    }

    @Test
    void forcePlaneKeepsSwivelThrustInItsPlane() {
        // A rear engine that swivels only about the vertical axis cannot help with lift.
        double[] force = {0, 0, -100};
        // A null plane means no constraint. A plane normal of +y keeps engine 4's thrust in the xz
        // plane.
        double[][] planes = new double[6][];
        planes[4] = new double[]{0, 1, 0};
        double[] cones = CONES.clone();
        // The cone is widened to 60°, so the plane, not the cone, is what keeps the engine from
        // adding lift.
        cones[4] = 60;
        AllocationResult result = ThrusterAllocation.solveWrenchPriority(ARMS, DIRECTIONS, capacities(500), cones,
                force, new double[3], 0.0, 0.0, planes);
        assertEquals(0.0, result.thrusterForces()[4][1], 1.0e-9);
        assertArrayEquals(force, result.actualForce(), 0.5);
    }

    @Test
    void budgetScopesNestAndRestore() {
        int outer = AllocationBudget.current();
        // Opening a candidates scope lowers the current budget, and closing it restores the outer
        // one.
        try (AllocationBudget candidates = AllocationBudget.candidates()) {
            int inner = AllocationBudget.current();
            assertTrue(inner < outer);
            try (AllocationBudget nested = AllocationBudget.candidates()) {
                // A nested candidates scope does not lower the budget again.
                assertEquals(inner, AllocationBudget.current());
            }
            assertEquals(inner, AllocationBudget.current());
        }
        assertEquals(outer, AllocationBudget.current());
    }

    @Test
    void luSolvesSystemsThatNeedPivoting() {
        // The zero in the first pivot position forces a row swap. With x = (1, 2, 1) the rows give
        // 5, 3 and 4.
        double[][] matrix = {{0, 2, 1}, {1, 1, 0}, {3, 0, 1}};
        double[] x = ThrusterAllocation.luSolve(matrix, ThrusterAllocation.luFactor(matrix), new double[]{5, 3, 4});
        assertArrayEquals(new double[]{1, 2, 1}, x, 1.0e-12);
    }
}
