/*
 * Keeps per-orbit turn state between guidance samples. advance() must run first each sample: it
 * measures the elapsed time and resets everything when the orbit center, the waypoint or the
 * sample interval changes. feedForward() and reference() then use that elapsed time. feedForward()
 * turns a target orbit feed-forward into a slewed or passed-through bank and turn rate.
 * reference() integrates a yaw reference for the nose through a reference motion when turn
 * execution is available without a direct orbit. turnBank is written by both, by resume() and by
 * resetTurn(), and bankRadians() reports the last value.
 */
package ace.flight.navigation;

import ace.flight.control.BoundedBankTrajectory;

import org.joml.Vector3d;

/// Transition from the current flight to the orbit turn: slews the bank and advances a yaw reference
/// for the nose, reset whenever the orbit center or waypoint changes or the sample interval is invalid.
final class FixedWingOrbitTransition {
    private static final double BANK_SLEW = Math.toRadians(20.0);
    private static final double RESPONSE_SECONDS = 0.5;

    private Vector3d centerAnchor;
    private int waypoint = -1;
    /**
     * NaN until the first advance; a negative value means the caller is timing samples with the
     * nanosecond counter instead.
     */
    private double physicalTime = Double.NaN;
    private long sampleNanos;
    /**
     * Zero right after any reset or resume, which makes approach() change nothing and stops
     * reference() from integrating.
     */
    private double elapsed;
    private double turnBank;
    private boolean entryHandoff;
    private Vector3d referenceNose;
    private FixedWingReferenceMotion referenceMotion = new FixedWingReferenceMotion();
    private FixedWingGuidance.OrbitFeedForward referenceTurn = FixedWingGuidance.OrbitFeedForward.NONE;

    FixedWingOrbitTransition() {
    }

    /// Copies the transition state.
    FixedWingOrbitTransition(FixedWingOrbitTransition previous) {
        this.centerAnchor = previous.centerAnchor == null ? null : new Vector3d(previous.centerAnchor);
        this.waypoint = previous.waypoint;
        this.physicalTime = previous.physicalTime;
        this.sampleNanos = previous.sampleNanos;
        this.elapsed = previous.elapsed;
        this.turnBank = previous.turnBank;
        this.entryHandoff = previous.entryHandoff;
        this.referenceNose = previous.referenceNose == null ? null : new Vector3d(previous.referenceNose);
        this.referenceMotion = new FixedWingReferenceMotion(previous.referenceMotion);
        this.referenceTurn = previous.referenceTurn;
    }

    void advance(double seconds, long nanos, Vector3d center, int index, double resetDistance) {
        // A center drift beyond resetDistance counts as a new orbit; e.g. with resetDistance 10, a
        // shift of 12 triggers a reset.
        boolean newTarget = centerAnchor == null || waypoint != index
                || center.distanceSquared(centerAnchor) > resetDistance * resetDistance;
        // The interval comes from seconds when both samples are non-negative and from the
        // nanosecond counter when both are negative (20,000,000 ns gives 0.02). It is NaN when the
        // signs differ or on the first call.
        double dt = !Double.isNaN(physicalTime) && seconds >= 0.0 && physicalTime >= 0.0
                ? seconds - physicalTime
                : seconds < 0.0 && physicalTime < 0.0
                ? (nanos - sampleNanos) * 1.0e-9
                : Double.NaN;
        // Gaps above 0.25 or going backward restart the turn rather than integrating one large
        // step.
        if (newTarget || Double.isNaN(dt) || dt < 0.0 || dt > 0.25) {
            centerAnchor = new Vector3d(center);
            waypoint = index;
            resetTurn();
            dt = 0.0;
        }
        physicalTime = seconds;
        sampleNanos = nanos;
        elapsed = dt;
    }

    FixedWingGuidance.OrbitFeedForward feedForward(FixedWingGuidance.OrbitFeedForward target,
            FixedWingGuidance.Settings settings, double horizontalSpeed) {
        return feedForward(target, settings, horizontalSpeed, false);
    }

    /// Passes the target turn rate through when turn execution is available.
    FixedWingGuidance.OrbitFeedForward acceptedFeedForward(FixedWingGuidance.OrbitFeedForward target,
            FixedWingGuidance.Settings settings, double horizontalSpeed) {
        return feedForward(target, settings, horizontalSpeed, true);
    }

    private FixedWingGuidance.OrbitFeedForward feedForward(FixedWingGuidance.OrbitFeedForward target,
            FixedWingGuidance.Settings settings, double horizontalSpeed, boolean accepted) {
        // Below 1 horizontal speed the coordinated-rate division is unusable, so the turn is
        // dropped.
        if (horizontalSpeed < 1.0) {
            resetTurn();
            return FixedWingGuidance.OrbitFeedForward.NONE;
        }
        // With execution available and no direct orbit the target bank is taken as is; otherwise it is slewed.
        turnBank = settings.execution().available() && settings.directOrbit() == null
                ? target.bankRadians()
                : approach(turnBank, target.bankRadians(), BANK_SLEW, elapsed);
        double limit = FixedWingGuidance.maneuverBankRadians(settings, horizontalSpeed);
        turnBank = clamp(turnBank, -limit, limit);
        // A direct orbit, or an accepted request with execution available, keeps the target's own
        // turn rate and substitutes only the limited bank.
        if (settings.directOrbit() != null || accepted && settings.execution().available()) {
            return new FixedWingGuidance.OrbitFeedForward(target.turnRateWorldY(), turnBank);
        }
        if (turnBank == 0.0) return FixedWingGuidance.OrbitFeedForward.NONE;
        // Otherwise the rate is the coordinated one, -g·tan(bank)/V; 20 degrees at speed 50 gives
        // about -0.071.
        return new FixedWingGuidance.OrbitFeedForward(
                -settings.gravity() * Math.tan(turnBank) / horizontalSpeed, turnBank);
    }

    /// Accepted nose and turn reference.
    record Reference(Vector3d nose, FixedWingGuidance.OrbitFeedForward turn) {}

    void entryHandoff(boolean active) {
        entryHandoff = active;
    }

    /**
     * Null until reference() has built a nose with execution available; callers get a copy, so
     * they cannot move the stored nose.
     */
    Reference acceptedReference() {
        return referenceNose == null ? null : new Reference(new Vector3d(referenceNose), referenceTurn);
    }

    /// Advances the yaw reference toward the desired heading; a nonzero target turn rate counts as a continuing turn.
    Reference reference(FixedWingGuidance.Settings settings, Vector3d forward, Vector3d desired,
            double speed, FixedWingGuidance.OrbitFeedForward target) {
        return reference(settings, forward, desired, speed, target,
                Math.abs(target.turnRateWorldY()) > 1.0e-12);
    }

    Reference reference(FixedWingGuidance.Settings settings, Vector3d forward, Vector3d desired,
            double speed, FixedWingGuidance.OrbitFeedForward target, boolean continuingTurn) {
        // The desired heading is used directly and the stored reference is dropped, so the next
        // executable sample restarts from the current nose.
        if (!settings.execution().available() || settings.directOrbit() != null) {
            referenceNose = null;
            referenceMotion.reset();
            return new Reference(new Vector3d(desired), target);
        }
        if (referenceNose == null) referenceNose = new Vector3d(forward);
        double hardBank = FixedWingGuidance.referenceBankLimitRadians(settings, speed);
        // A stored bank beyond the hard limit at this speed is pulled back to the limit, the
        // motion is rebased with zero roll rate, and the turn rate is recomputed for the bounded
        // bank.
        if (Math.abs(referenceTurn.bankRadians()) > hardBank) {
            double bounded = clamp(referenceTurn.bankRadians(), -hardBank, hardBank);
            referenceMotion.rebase(bounded, 0.0);
            turnBank = bounded;
            referenceTurn = new FixedWingGuidance.OrbitFeedForward(
                    -settings.gravity() * Math.tan(bounded) / Math.max(1.0, speed), bounded);
        }
        // Zero elapsed marks the first sample after a reset or resume, so the stored reference is
        // returned without integrating.
        if (elapsed == 0.0) return new Reference(new Vector3d(referenceNose), referenceTurn);

        Vector3d seed = new Vector3d(referenceNose);
        // Convergence is 0 while the target keeps turning and 1 otherwise.
        Vector3d proposed = FixedWingTurnGuidance.advanceMoving(settings, seed, desired, speed,
                FixedWingTurnGuidance.rateLimit(settings, speed), continuingTurn ? 0.0 : 1.0, elapsed,
                target.turnRateWorldY());
        // Only during an entry handoff, set by resume() or entryHandoff(true), and with a demand
        // present is the plain proposal replaced.
        if (settings.demand() != null && entryHandoff) {
            // Bounded closure toward the desired heading around the geometric turn rate.
            double maximum = FixedWingTurnGuidance.rateLimit(settings, speed);
            double geometric = continuingTurn ? target.turnRateWorldY() : 0.0;
            Vector3d correction = FixedWingTurnGuidance.advance(settings, seed, desired, speed, maximum,
                    FixedWingTurnGuidance.responseSeconds(settings, speed), elapsed);
            // The closing rate is bounded by the plain advance's rate, and the total is then
            // clamped to the rate limit.
            double bound = Math.abs(FixedWingGuidance.headingError(seed, correction) / elapsed);
            double wn = BoundedBankTrajectory.frequency(settings.execution().rollAcceleration());
            double referenceRate = -settings.gravity() * Math.tan(referenceMotion.bank())
                    / Math.max(1.0, speed);
            double gain = Math.min(8.0 * wn / 27.0, 1.0 / FixedWingTurnGuidance.responseSeconds(settings, speed));
            double closing = gain * FixedWingGuidance.headingError(seed, desired) - (referenceRate - geometric) / 3.0;
            proposed = FixedWingGuidance.steer(seed, seed, 0.0).rotateY(
                    clamp(geometric + clamp(closing, -bound, bound), -maximum, maximum) * elapsed);
        }
        Vector3d nose = referenceMotion.advance(settings, seed, proposed, speed, elapsed);
        // Pitch comes from desired, not from the integrated nose, so the reference integrates yaw
        // only.
        double pitch = Math.asin(clamp(desired.y, -1.0, 1.0));
        nose.mul(Math.cos(pitch));
        nose.y = Math.sin(pitch);
        // The turn is re-derived from this step's nose change, and its bank becomes turnBank, so a
        // later slew in feedForward starts from it.
        referenceTurn = FixedWingTurnGuidance.referenceTurn(settings, speed, seed, nose, elapsed);
        referenceNose = new Vector3d(nose);
        turnBank = referenceTurn.bankRadians();
        return new Reference(nose, referenceTurn);
    }

    void resetTurn() {
        turnBank = 0.0;
        entryHandoff = false;
        referenceNose = null;
        referenceMotion.reset();
        referenceTurn = FixedWingGuidance.OrbitFeedForward.NONE;
    }

    /// Restarts the reference from the given nose, bank and rates, with entry handoff active.
    void resume(Vector3d forward, double bank, double rollRate, double yawRate, double time, long nanos) {
        // A reference() call before the next advance returns this nose unchanged, and the stored
        // times make the next advance measure its interval from here.
        referenceNose = new Vector3d(forward);
        turnBank = bank;
        referenceMotion.rebase(bank, rollRate);
        referenceTurn = new FixedWingGuidance.OrbitFeedForward(yawRate, bank);
        entryHandoff = true;
        physicalTime = time;
        sampleNanos = nanos;
        elapsed = 0.0;
    }

    double bankRadians() {
        return turnBank;
    }

    private static double approach(double value, double target, double rate, double dt) {
        // Exponential approach with a 0.5 s time constant, capped at rate·dt: going from 0 toward
        // 30 degrees with dt 0.1, the exponential step is about 5.4 degrees, but the 20 degree per
        // second slew allows only 2.
        double delta = (target - value) * -Math.expm1(-dt / RESPONSE_SECONDS);
        return value + clamp(delta, -rate * dt, rate * dt);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

}
