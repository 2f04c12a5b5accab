/*
 * Tests ground handling on the hover craft of ThrusterAllocationTest. When the craft rolls slowly
 * forward, GroundLowSpeedBraking allocates a backward push of the asked size that never pushes
 * forward. When it stands still, a GroundWrenchConstraint caps the upward force while the torque
 * is still met. The arrays are the same objects as the other test's, so both tests describe one
 * craft.
 */
package ace.flight.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The hover craft of ThrusterAllocationTest standing on the ground, nose toward −z. */
class GroundLowSpeedBrakingTest {
    static final double[][] ARMS = ThrusterAllocationTest.ARMS;
    static final double[][] DIRECTIONS = ThrusterAllocationTest.DIRECTIONS;
    static final double[] CONES = ThrusterAllocationTest.CONES;

    @Test
    void brakesThenHoldsOnTheGround() {
        Vector3d forward = new Vector3d(0, 0, -1);
        // A velocity of 1.5 along the nose counts as low-speed motion.
        assertTrue(GroundLowSpeedBraking.lowSpeedMotion(new Vector3d(0, 0, -1.5)));
        // Rolling forward: 300 of braking asked. Only the rear-facing engine (pushing +z) may
        // serve it; lift engines are dropped for any forward push.
        boolean[] engines = {true, true, true, true, true, true};
        // −300 is the force asked along forward, which is braking of 300. The last argument is the
        // number of engines.
        AllocationResult brake = GroundLowSpeedBraking.allocate(ARMS, DIRECTIONS,
                ThrusterAllocationTest.capacities(500), CONES, engines, ThrusterAllocationTest.SLOTS, forward,
                -300, new ReversibleThrusterAllocator(), 6);
        // Braking is measured against forward, so a positive value means the craft is being
        // slowed.
        double braking = -new Vector3d(brake.actualForce()).dot(forward);
        assertEquals(300.0, braking, 3.0);
        // The brake may fall short within the tolerance but never overshoots the request.
        assertTrue(braking <= 300.0 + 1.0e-9);
        for (double[] f : brake.thrusterForces()) assertTrue(new Vector3d(f).dot(forward) <= 1.0e-9);

        // Holding: the pilot asks for 1500 of lift while a 200 normal ceiling keeps the craft down.
        GroundWrenchConstraint ground = new GroundWrenchConstraint(new Vector3d(0, 1, 0), forward, 200);
        double[] force = {0, 1500, 0}, torque = {0, 0, 0};
        AllocationResult hold = new ReversibleThrusterAllocator().solve(ARMS, DIRECTIONS,
                ThrusterAllocationTest.capacities(500), CONES, force, torque, 0.0, 0.0, ThrusterAllocationTest.SLOTS,
                false, 0, AllocationPriority.TORQUE_PRIORITY, null, null, null, ground);
        assertTrue(hold.actualForce()[1] <= 200.0 + 1.0e-6);
        // The constraint supplies its own torque error and tolerance, so the torque is judged
        // under the ground rule.
        assertTrue(ground.torqueError(hold.actualTorque(), torque) <= ground.torqueTolerance(torque));
        ThrusterAllocationTest.assertFeasible(hold, ThrusterAllocationTest.capacities(500));
    }
}
