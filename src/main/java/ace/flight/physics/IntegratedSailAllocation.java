/*
 * Completes a combined wing-and-engine allocation. A seed allocation proposes a force for every
 * slot, each wing slot is replaced by the force its sail really makes at the matching coefficient,
 * and the engine solver then covers the wrench that is left. The result reports the combined
 * forces, the achieved wrench as the engine total plus the sail total, and the original request as
 * its target.
 */
package ace.flight.physics;

import java.util.List;

import org.joml.Vector3d;

/**
 * Turns the wing slots of a combined allocation into real sail forces and leaves the rest of the
 * wrench to the engines.
 */
public final class IntegratedSailAllocation {
    private IntegratedSailAllocation() {}

    /**
     * samples is indexed like the slots, null for engine slots. Each wing takes the control
     * coefficient that the seed's force on it asks for; its full force (with the drag the seed
     * ignored) is then fixed, and the engines are solved for what remains. The engine result's
     * wing slots are replaced by the sail forces.
     */
    public static AllocationResult solve(List<IntegratedSailAerodynamics.Sample> samples, double[][] arms,
            double[] force, double[] torque, AllocationResult seed,
            JointAerodynamicAllocation.ActuatorSolver engines) {
        double[][] sails = new double[samples.size()][];
        Vector3d sailForce = new Vector3d();
        Vector3d sailTorque = new Vector3d();
        for (int i = 0; i < sails.length; i++) {
            IntegratedSailAerodynamics.Sample sample = samples.get(i);
            if (sample == null) continue;
            // The seed force only picks the coefficient. The force then taken can differ from the
            // seed in direction and size, because it includes drag.
            Vector3d wing = sample.force(sample.coefficientForForce(new Vector3d(seed.thrusterForces()[i])));
            sails[i] = new double[]{wing.x, wing.y, wing.z};
            sailForce.add(wing);
            // Torque is arm × force, the same convention the engine allocation uses.
            sailTorque.add(new Vector3d(arms[i][0], arms[i][1], arms[i][2]).cross(wing));
        }
        // The engines see only what the fixed sail forces leave over, so their solve absorbs the
        // sail drag that the seed ignored.
        AllocationResult rest = engines.solve(
                new double[]{force[0] - sailForce.x, force[1] - sailForce.y, force[2] - sailForce.z},
                new double[]{torque[0] - sailTorque.x, torque[1] - sailTorque.y, torque[2] - sailTorque.z});
        double[][] forces = new double[rest.thrusterForces().length][];
        for (int i = 0; i < forces.length; i++)
            forces[i] = i < sails.length && sails[i] != null ? sails[i] : rest.thrusterForces()[i].clone();
        // The target is the full request, not the residual, so errors measured on this result
        // compare against what was asked.
        return new AllocationResult(forces,
                new double[]{rest.actualForce()[0] + sailForce.x, rest.actualForce()[1] + sailForce.y,
                        rest.actualForce()[2] + sailForce.z},
                new double[]{rest.actualTorque()[0] + sailTorque.x, rest.actualTorque()[1] + sailTorque.y,
                        rest.actualTorque()[2] + sailTorque.z},
                force.clone(), torque.clone());
    }
}
