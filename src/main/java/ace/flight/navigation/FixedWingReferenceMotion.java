package ace.flight.navigation;

import ace.flight.control.BoundedBankTrajectory;

import org.joml.Vector3d;

/**
 * Flyable heading reference: the bank follows the coordinated bank of the proposed heading change
 * within the execution roll rate and acceleration, and the heading turns at the rate that bank
 * gives.
 */
final class FixedWingReferenceMotion {
    private static final BoundedBankTrajectory.State LEVEL = new BoundedBankTrajectory.State(0.0, 0.0, 0.0);

    private BoundedBankTrajectory.State state = LEVEL;

    FixedWingReferenceMotion() {
    }

    FixedWingReferenceMotion(FixedWingReferenceMotion source) {
        state = source.state;
    }

    /** Restarts from the given bank and roll rate, with no roll acceleration. */
    void rebase(double bank, double rate) {
        state = new BoundedBankTrajectory.State(bank, rate, 0.0);
    }

    void reset() {
        state = LEVEL;
    }

    double bank() {
        return state.angle();
    }

    /**
     * Steps the reference over dt toward the proposed heading and returns the reached horizontal
     * heading. Without a usable execution profile (or for direct orbits) the bank is taken at once.
     * The heading never turns past the proposal in the proposal's direction.
     */
    Vector3d advance(FixedWingGuidance.Settings settings, Vector3d seed, Vector3d proposed,
            double speed, double dt) {
        Vector3d current = FixedWingGuidance.steer(seed, seed, 0.0);
        if (!(dt > 0.0)) {
            return current;
        }
        double v = Math.max(1.0, speed);
        double gravity = Math.max(0.01, settings.gravity());
        double wanted = FixedWingGuidance.headingError(current, proposed);
        double limit = FixedWingGuidance.referenceBankLimitRadians(settings, v);
        // Positive bank turns toward negative world-Y rate, as in orbitFeedForward.
        double target = Math.max(-limit, Math.min(limit, -Math.atan2(v * wanted / dt, gravity)));
        FixedWingExecutionBudget.Limits execution = settings.execution();
        if (execution.available() && settings.directOrbit() == null
                && Double.isFinite(execution.rollRate()) && Double.isFinite(execution.rollAcceleration())) {
            state = BoundedBankTrajectory.step(state, target, 0.0, execution.rollRate(),
                    execution.rollAcceleration(), limit, dt);
        } else {
            state = new BoundedBankTrajectory.State(target, 0.0, 0.0);
        }
        double step = -gravity * Math.tan(state.angle()) / v * dt;
        if (step * wanted > 0.0 && Math.abs(step) > Math.abs(wanted)) {
            step = wanted;
        }
        return current.rotateY(step);
    }
}
