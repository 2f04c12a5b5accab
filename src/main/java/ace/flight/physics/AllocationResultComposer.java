/*
 * Rebuilds a full allocation from a variable-part result by adding each slot's fixed baseline
 * force. It then recomputes the net force and torque from the combined forces.
 */
package ace.flight.physics;

/**
 * Puts fixed per-slot baseline forces back onto a variable allocation.
 */
public final class AllocationResultComposer {
    private AllocationResultComposer() {
    }

    /**
     * Thruster forces become variable + baseline. Net force is the external force plus scale times
     * their sum; net torque is the external torque plus the unscaled sum of arm × force, the same
     * split the flap models use for their delta. Targets are kept as given.
     */
    public static AllocationResult withBaselines(AllocationResult variable, double[][] baselines,
            double[] externalForce, double[] externalTorque, double[][] arms,
            double[] targetForce, double[] targetTorque, double scale) {
        // baselines and arms need at least one row per variable thruster force.
        double[][] variableForces = variable.thrusterForces();
        double[][] forces = new double[variableForces.length][3];
        double[] force = new double[3];
        // Cloning keeps the caller's externalTorque array unchanged while the torque is summed.
        double[] torque = externalTorque.clone();
        for (int i = 0; i < forces.length; i++) {
            double[] f = forces[i];
            for (int k = 0; k < 3; k++) {
                f[k] = variableForces[i][k] + baselines[i][k];
                force[k] += f[k];
            }
            double[] r = arms[i];
            // These three lines are the components of r × f, the torque about the reference point
            // of the force f applied at arm r.
            torque[0] += r[1] * f[2] - r[2] * f[1];
            torque[1] += r[2] * f[0] - r[0] * f[2];
            torque[2] += r[0] * f[1] - r[1] * f[0];
        }
        // Only the summed thruster force is scaled. With scale 0.5, a sum of (0,10,0) and an
        // external force of (0,-2,0), the net force is (0,3,0).
        for (int k = 0; k < 3; k++) force[k] = externalForce[k] + scale * force[k];
        return new AllocationResult(forces, force, torque, targetForce, targetTorque);
    }
}
