/*
 * Strategy for the wrench of uncontrolled sails. Implementations report each sail's contribution
 * for a body velocity and angular velocity, and the default predict folds them into one Wrench.
 */
package ace.flight.physics;

import java.util.function.Consumer;

import org.joml.Vector3d;

/** Aerodynamic wrench of sails that no controller moves, for a given body motion. */
public interface PassiveSailPredictor {
    /** No passive sails; callers compare against it by identity to skip the prediction. */
    PassiveSailPredictor NONE = (velocity, omega, observer) -> {};

    /** One sail's force and its torque about the solver center. */
    record Contribution(Vector3d position, Vector3d force, Vector3d torque) {}

    /**
     * Called with one contribution per sail. NONE never calls the observer.
     */
    void forEachContribution(Vector3d velocity, Vector3d omega, Consumer<Contribution> observer);

    /** Sum of all contributions. */
    default SymmetricSailFlapAllocation.Wrench predict(Vector3d velocity, Vector3d omega) {
        Vector3d force = new Vector3d();
        Vector3d torque = new Vector3d();
        // The observer adds into the two accumulators captured by the lambda. Wrench copies them,
        // so the returned value does not alias them.
        forEachContribution(velocity, omega, contribution -> {
            force.add(contribution.force());
            torque.add(contribution.torque());
        });
        return new SymmetricSailFlapAllocation.Wrench(force, torque);
    }
}
