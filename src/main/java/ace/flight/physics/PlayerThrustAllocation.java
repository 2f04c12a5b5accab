/*
 * Fixes the thrust of each thruster that has a positive player magnitude. One regularized probe
 * solve against the wrench still missing after the baselines picks directions, and the chosen
 * forces are written into the baselines in place. Baseline force and torque are updated by each
 * change, and the frozen thruster's capacity is set to zero.
 */
package ace.flight.physics;

/** 将玩家设定的推力大小固定到各推进器的基线上。 */
public final class PlayerThrustAllocation {
    /**
     * Regularization weight (lambda) of the probe solve.
     */
    static final double PROBE_REGULARIZATION = 0.01;

    private PlayerThrustAllocation() {}

    public static void freeze(double[][] arms, double[][] directions,
                              double[] capacities, double[] cones,
                              double[] magnitudes, double[][] baselines,
                              double[] baselineForce, double[] baselineTorque,
                              double[] targetForce, double[] targetTorque,
                              double[][] planes) {
        // With no powered thruster, all arrays are left untouched.
        var powered = false;
        for (var magnitude : magnitudes) powered |= magnitude > 0.0;
        if (!powered) return;
        // Probe the remaining force/torque residual to pick each powered thruster's direction.
        var targetResidualForce = targetForce.clone();
        var targetResidualTorque = targetTorque.clone();
        for (var axis = 0; axis < 3; axis++) {
            targetResidualForce[axis] -= baselineForce[axis];
            targetResidualTorque[axis] -= baselineTorque[axis];
        }
        // One probe serves all thrusters and is computed from the baselines before any of them
        // change.
        var probe = ThrusterAllocation.solveWrenchPriority(arms, directions, capacities,
            cones, targetResidualForce, targetResidualTorque,
            PROBE_REGULARIZATION, 0.0, planes).thrusterForces();
        for (var i = 0; i < magnitudes.length; i++) {
            if (magnitudes[i] <= 0.0) continue;
            var length = Math.hypot(Math.hypot(probe[i][0], probe[i][1]), probe[i][2]);
            var delta = new double[3];
            for (var axis = 0; axis < 3; axis++) {
                // Scales the probe direction to the set magnitude, e.g. probe (3,4,0) with
                // magnitude 10 gives (6,8,0); a probe shorter than 1e-9 falls back to
                // directions[i] times the magnitude.
                var replacement = magnitudes[i] * (length > 1.0e-9
                    ? probe[i][axis] / length : directions[i][axis]);
                delta[axis] = replacement - baselines[i][axis];
                baselines[i][axis] = replacement;
                baselineForce[axis] += delta[axis];
            }
            var arm = arms[i];
            // Torque change is arm × delta, keeping baselineTorque consistent with the new
            // baseline.
            baselineTorque[0] += arm[1] * delta[2] - arm[2] * delta[1];
            baselineTorque[1] += arm[2] * delta[0] - arm[0] * delta[2];
            baselineTorque[2] += arm[0] * delta[1] - arm[1] * delta[0];
            capacities[i] = 0.0;
        }
    }
}
