/*
 * Holds the arrays of one allocation as given: one 3-vector per thruster plus the net and target
 * force and torque.
 */
package ace.flight.physics;

/**
 * One thrust allocation: a force vector per thruster, the net force and torque they give, and the
 * requested targets.
 */
public record AllocationResult(double[][] thrusterForces, double[] actualForce, double[] actualTorque,
        double[] targetForce, double[] targetTorque) {
    /**
     * Returns the length of one thruster's force row. An index out of range throws.
     */
    public double thrusterForceMag(int index) {
        double[] force = thrusterForces[index];
        return Math.sqrt(force[0] * force[0] + force[1] * force[1] + force[2] * force[2]);
    }
}
