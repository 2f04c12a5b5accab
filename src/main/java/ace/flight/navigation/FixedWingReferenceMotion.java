/*
 * Keeps a bank reference that moves each tick toward the coordinated bank of a wanted heading
 * rate, limited by the execution roll rate and roll acceleration through BoundedBankTrajectory.
 * The bank the reference reaches is turned back into a heading step. advance turns one heading.
 * advanceCoordinated and advanceCapture turn a path heading and set the nose at an offset from it
 * that is rate-limited, returning the feed-forward turn as well. All three go through the private
 * turn method, which replaces state, so every call uses up one dt of bank motion and calls must
 * follow simulation order. rebase and reset reseat the reference.
 */
package ace.flight.navigation;

import ace.flight.control.BoundedBankTrajectory;

import org.joml.Vector3d;

/**
 * Flyable heading reference: the bank follows the coordinated bank of the proposed heading change
 * within the execution roll rate and acceleration, and the heading turns at the rate that bank
 * gives.
 */
final class FixedWingReferenceMotion {
    /**
     * A zero bank angle, rate and acceleration form the starting point and the reset target.
     */
    private static final BoundedBankTrajectory.State LEVEL = new BoundedBankTrajectory.State(0.0, 0.0, 0.0);

    /**
     * Replaced on every turn step; the copy constructor shares the same value.
     */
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

    double bankRate() {
        return state.rate();
    }

    double bankAcceleration() {
        return state.acceleration();
    }

    /** Path and nose headings of a coordinated step, and the turn that carries them. */
    record Coordinated(Vector3d path, Vector3d nose, FixedWingGuidance.OrbitFeedForward turn) {
    }

    /**
     * Steps the reference over dt toward the proposed heading and returns the reached horizontal
     * heading. Without a usable execution profile (or for direct orbits) the bank is taken at once.
     * The heading never turns past the proposal in the proposal's direction.
     */
    Vector3d advance(FixedWingGuidance.Settings settings, Vector3d seed, Vector3d proposed,
            double speed, double dt) {
        return advance(settings, seed, proposed, speed, dt, Double.POSITIVE_INFINITY);
    }

    /** As advance, with the heading rate (and the bank asked for) within ±maximumRate. */
    Vector3d advance(FixedWingGuidance.Settings settings, Vector3d seed, Vector3d proposed,
            double speed, double dt, double maximumRate) {
        Vector3d current = FixedWingGuidance.steer(seed, seed, 0.0);
        // A dt that is not positive (NaN included) returns before turn runs, so the bank state is
        // left untouched.
        if (!(dt > 0.0)) {
            return current;
        }
        // Dividing by dt gives the rate that would reach the proposal in one step; turn then
        // bounds it by bank dynamics and maximumRate.
        double wanted = FixedWingGuidance.headingError(current, proposed);
        return current.rotateY(turn(settings, wanted / dt, wanted, speed, dt, maximumRate));
    }

    /**
     * Advances path and nose as one turn: the path heads for the proposed nose less the offset
     * (the nose's angle off the path, in headingError sense), and the nose follows the path at
     * that offset, which itself moves by at most maximumRate·dt from the seeds' offset.
     */
    Coordinated advanceCoordinated(FixedWingGuidance.Settings settings, Vector3d pathSeed, Vector3d noseSeed,
            Vector3d proposedNose, double offset, double speed, double dt, double maximumRate) {
        Vector3d path = FixedWingGuidance.steer(pathSeed, pathSeed, 0.0);
        if (!(dt > 0.0)) {
            return new Coordinated(path, FixedWingGuidance.steer(noseSeed, noseSeed, 0.0),
                    FixedWingGuidance.OrbitFeedForward.NONE);
        }
        // Taking the offset off the proposed nose gives the path heading that would leave the nose
        // where it was proposed.
        Vector3d target = FixedWingGuidance.steer(proposedNose, proposedNose, 0.0).rotateY(-offset);
        double wanted = FixedWingGuidance.headingError(path, target);
        double step = turn(settings, wanted / dt, wanted, speed, dt, maximumRate);
        return coordinated(path, noseSeed, step, offset, dt, maximumRate);
    }

    /**
     * Capture form of advanceCoordinated: the path turns at the given heading rate (a stopping
     * plan's), within the bank trajectory and ±maximumRate.
     */
    Coordinated advanceCapture(FixedWingGuidance.Settings settings, Vector3d pathSeed, Vector3d noseSeed,
            double rate, double offset, double speed, double dt, double maximumRate) {
        Vector3d path = FixedWingGuidance.steer(pathSeed, pathSeed, 0.0);
        if (!(dt > 0.0)) {
            return new Coordinated(path, FixedWingGuidance.steer(noseSeed, noseSeed, 0.0),
                    FixedWingGuidance.OrbitFeedForward.NONE);
        }
        // NaN is passed as wanted because step × NaN > 0 is false, which turns off the never-past
        // clamp. A non-finite rate asks for level flight.
        double step = turn(settings, Double.isFinite(rate) ? rate : 0.0, Double.NaN, speed, dt, maximumRate);
        return coordinated(path, noseSeed, step, offset, dt, maximumRate);
    }

    private Coordinated coordinated(Vector3d path, Vector3d noseSeed, double step, double offset,
            double dt, double maximumRate) {
        // For example, a seed offset of 0.05 rad, a wanted offset of 0.2, a maximumRate of 0.1 and
        // a dt of 0.5 allow a change of 0.05, so the slip becomes 0.1.
        double seedOffset = FixedWingGuidance.headingError(path, noseSeed);
        double change = Math.max(0.0, maximumRate) * dt;
        double slip = seedOffset + Math.max(-change, Math.min(change, offset - seedOffset));
        // The path is rotated first and the nose is built from it, so the nose keeps exactly the
        // slip relative to the new path.
        path.rotateY(step);
        Vector3d nose = new Vector3d(path).rotateY(slip);
        // The feed-forward carries the heading rate actually achieved and the reference bank
        // reached in this step.
        return new Coordinated(path, nose, new FixedWingGuidance.OrbitFeedForward(step / dt, state.angle()));
    }

    /**
     * One step of the bank reference toward the coordinated bank of the desired heading rate
     * (within ±maximumRate): returns the heading step that bank gives over dt, within
     * ±maximumRate·dt and, for a finite wanted, never past it.
     */
    private double turn(FixedWingGuidance.Settings settings, double desiredRate, double wanted,
            double speed, double dt, double maximumRate) {
        double v = Math.max(1.0, speed);
        double gravity = Math.max(0.01, settings.gravity());
        double limit = FixedWingGuidance.referenceBankLimitRadians(settings, v);
        // The clipped rate, not the desired one, sets the bank target, so the bank itself obeys
        // maximumRate.
        double rate = Math.max(-maximumRate, Math.min(maximumRate, desiredRate));
        // Positive bank turns toward negative world-Y rate, as in orbitFeedForward.
        double target = Math.max(-limit, Math.min(limit, -Math.atan2(v * rate, gravity)));
        FixedWingExecutionBudget.Limits execution = settings.execution();
        // A direct orbit, or execution limits that are missing or non-finite, make the bank jump
        // straight to its target with zero rate.
        if (execution.available() && settings.directOrbit() == null
                && Double.isFinite(execution.rollRate()) && Double.isFinite(execution.rollAcceleration())) {
            state = BoundedBankTrajectory.step(state, target, 0.0, execution.rollRate(),
                    execution.rollAcceleration(), limit, dt);
        } else {
            state = new BoundedBankTrajectory.State(target, 0.0, 0.0);
        }
        // The coordinated heading rate is ω = −g·tan φ / v. For example, φ −30°, v 50 and g 9.81
        // give about 0.113 rad/s, or 0.0113 rad over 0.1 s.
        double step = -gravity * Math.tan(state.angle()) / v * dt;
        double bound = maximumRate * dt;
        step = Math.max(-bound, Math.min(bound, step));
        // Clamped only when the step goes the same way as wanted; a bank still rolling out may
        // carry the heading briefly the other way.
        if (step * wanted > 0.0 && Math.abs(step) > Math.abs(wanted)) {
            step = wanted;
        }
        return step;
    }
}
