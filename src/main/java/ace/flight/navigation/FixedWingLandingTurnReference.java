/*
 * Produces one sample of a landing turn's flight-path and nose references. The horizontal path
 * turns toward the approach target's heading at a coordinated-turn rate. The vertical speed is
 * slewed toward the target's within the landing acceleration budget. The nose is driven toward a
 * flight-path-feedback correction of that path. The overloads fill in defaults and all end in the
 * last update, which hands path and nose to a shared nose motion for a coordinated advance when
 * one is given and turn execution is available without a direct orbit. Rollout is the only state
 * carried between samples, and the caller passes the same instance each time.
 */
package ace.flight.navigation;

import ace.flight.control.BoundedBankTrajectory;

import org.joml.Vector3d;

/// Landing turn reference. Advances the path and nose toward the landing approach target, with an
/// optional runway rollout latch that engages once the heading offset exceeds the capture slip allowance.
final class FixedWingLandingTurnReference {
    /**
     * path is the world velocity divided by the target speed, or the target's own path when that
     * speed is 0.01 or less; pending stays true while the horizontal path has not reached the
     * desired heading.
     */
    record Output(Vector3d path, Vector3d nose, FixedWingGuidance.OrbitFeedForward turn, boolean pending) {}

    /**
     * An offset of 0.1 rad (about 5.7 degrees) exceeds this 5 degree allowance and arms the latch;
     * 0.08 rad does not.
     */
    private static final double CAPTURE_SLIP_ALLOWANCE = Math.toRadians(5.0);

    /// Mutable rollout latch.
    static final class Rollout {
        /**
         * Once set, it stays set across samples until reset(), which update calls on any sample
         * where rollout is not eligible.
         */
        private boolean armed;

        Rollout() {
        }

        /**
         * Starts with the same armed flag as source; later changes to either leave the other
         * untouched.
         */
        Rollout(Rollout source) {
            this.armed = source.armed;
        }

        void reset() {
            armed = false;
        }
    }

    private FixedWingLandingTurnReference() {
    }

    /// Uses full convergence.
    static Output update(FixedWingGuidance.Settings settings, Vector3d velocity, Vector3d forward,
            Vector3d previousVelocity, Vector3d previousNose, FixedWingLandingApproach.Output target, double dt) {
        return update(settings, velocity, forward, previousVelocity, previousNose, target, dt, 1.0);
    }

    /// Runs without a shared nose motion.
    static Output update(FixedWingGuidance.Settings settings, Vector3d velocity, Vector3d forward,
            Vector3d previousVelocity, Vector3d previousNose, FixedWingLandingApproach.Output target, double dt,
            double convergence) {
        return update(settings, velocity, forward, previousVelocity, previousNose, target, dt, convergence, null);
    }

    /// Runs without runway rollout.
    static Output update(FixedWingGuidance.Settings settings, Vector3d velocity, Vector3d forward,
            Vector3d previousVelocity, Vector3d previousNose, FixedWingLandingApproach.Output target, double dt,
            double convergence, FixedWingReferenceMotion noseMotion) {
        return update(settings, velocity, forward, previousVelocity, previousNose, target, dt, convergence, noseMotion, false, null);
    }

    /// Retains trim during rollout or while the target is still turning.
    static Output update(FixedWingGuidance.Settings settings, Vector3d velocity, Vector3d forward,
            Vector3d previousVelocity, Vector3d previousNose, FixedWingLandingApproach.Output target, double dt,
            double convergence, FixedWingReferenceMotion noseMotion, boolean runwayRollout, Rollout rollout) {
        // retainTrim is true during runway rollout or while the target turn rate exceeds 1e-12 in
        // magnitude, and it selects the moving-turn law in feedback().
        return update(settings, velocity, forward, previousVelocity, previousNose, target, dt, convergence, noseMotion,
                runwayRollout, rollout, runwayRollout || Math.abs(target.turn().turnRateWorldY()) > 1.0e-12);
    }

    /// Advances the path and nose references by one sample; turn execution never exceeds the target bank.
    static Output update(FixedWingGuidance.Settings settings, Vector3d velocity, Vector3d forward,
            Vector3d previousVelocity, Vector3d previousNose, FixedWingLandingApproach.Output target, double dt,
            double convergence, FixedWingReferenceMotion noseMotion, boolean runwayRollout, Rollout rollout,
            boolean retainTrim) {
        // Eligibility is checked before dt is sanitized below, so a dt outside [0, 0.25] both
        // disables rollout and is then treated as zero.
        boolean eligible = runwayRollout && noseMotion != null && settings.execution().available()
                && settings.directOrbit() == null && settings.demand() != null
                && previousVelocity != null && previousNose != null && previousVelocity.isFinite()
                && previousNose.isFinite() && settings.execution().source() != null
                && settings.execution().source().status() == NavigationVehicleStateSnapshot.Status.AVAILABLE
                && Double.isFinite(convergence) && convergence > 0.0
                && Double.isFinite(dt) && dt >= 0.0 && dt <= 0.25;
        if (rollout != null && !eligible) rollout.reset();
        // Uses the smaller of the configured bank limit and the target's bank, so neither path nor
        // nose turns harder than the approach asks.
        settings = settings.withLimits(Math.min(settings.bankDegrees(), target.bank()), settings.climbDegrees());
        if (!Double.isFinite(dt) || dt < 0.0 || dt > 0.25) dt = 0.0;
        Vector3d seed = previousVelocity == null ? new Vector3d(velocity) : new Vector3d(previousVelocity);
        // A previous velocity shorter than 0.1 carries no usable heading, so the seed is rebuilt
        // from the target path at the target speed.
        if (seed.lengthSquared() < 1.0e-2) seed.set(target.path()).mul(target.speed());
        Vector3d horizontal = horizontal(seed, target.path());
        Vector3d pathSeed = new Vector3d(horizontal);
        Vector3d desired = horizontal(target.path(), forward);
        // Flooring at 1 keeps the turn-rate division finite; e.g. target speed 40 and horizontal
        // velocity (30, 40) give 50.
        double speed = Math.max(1.0, Math.max(target.speed(), Math.hypot(velocity.x, velocity.z)));
        double bank = FixedWingGuidance.maneuverBankRadians(settings, speed);
        // Coordinated-turn rate g·tan(bank)·efficiency/V: g 9.81, a 20 degree bank (tan 0.364),
        // efficiency 1 and speed 50 give about 0.071 rad/s.
        double rate = settings.gravity() * Math.tan(bank) * settings.maneuver().efficiency() / speed;
        horizontal = FixedWingTurnGuidance.advanceMoving(settings, horizontal, desired, speed, rate,
                convergence, dt, target.turn().turnRateWorldY());
        // Vertical speed is slewed separately from heading, limited by the landing budget's
        // acceleration, then clamped to the target speed so the square root below stays real.
        double vertical = FixedWingSegmentSpeed.slew(seed.y, target.path().y * target.speed(),
                FixedWingLandingBudget.plan(settings, speed).acceleration(), dt);
        vertical = Math.max(-target.speed(), Math.min(target.speed(), vertical));
        // The horizontal part fills out the target speed: at speed 50 and vertical -5 it is
        // sqrt(2500 - 25), about 49.75.
        Vector3d world = new Vector3d(horizontal).mul(Math.sqrt(Math.max(0.0,
                target.speed() * target.speed() - vertical * vertical)));
        world.y = vertical;
        Vector3d path = target.speed() > 1.0e-2 ? world.div(target.speed()) : new Vector3d(target.path());
        Vector3d corrected = feedback(settings, path, forward, velocity, retainTrim);
        Vector3d noseSeed = previousNose == null ? new Vector3d(forward) : new Vector3d(previousNose);
        // The heading change the path accepted this sample, per second, is given to the nose as
        // the turn it must follow; it is zero when dt is zero to avoid dividing by it.
        double acceptedPathRate = noseMotion != null && dt > 0.0
                ? FixedWingGuidance.headingError(pathSeed, horizontal) / dt : 0.0;
        Vector3d nose = FixedWingTurnGuidance.advanceMoving(settings, noseSeed, corrected, speed, rate,
                convergence, dt, acceptedPathRate);
        double sharedOffset = Double.NaN;
        // Replaces the nose above with a bounded-rate turn toward a correction built from the
        // desired heading at the path's elevation; it needs dt above zero because rates are formed
        // by dividing by dt.
        if (noseMotion != null && settings.execution().available() && settings.directOrbit() == null && dt > 0.0) {
            Vector3d endpoint = new Vector3d(desired).mul(Math.sqrt(Math.max(0.0, 1.0 - path.y * path.y)));
            endpoint.y = path.y;
            corrected = feedback(settings, endpoint, forward, velocity, retainTrim);
            if (eligible && dt > 0.0) {
                double rawOffset = FixedWingGuidance.headingError(desired, corrected);
                // The latch arms on the first eligible sample whose offset exceeds the allowance
                // and keeps the residual offset in force even after the offset shrinks.
                if (rollout != null && Math.abs(rawOffset) > CAPTURE_SLIP_ALLOWANCE) rollout.armed = true;
                if (rollout != null && rollout.armed) {
                    // The residual shrinks with convergence clamped to [0, 1]: raw 0.1 rad at
                    // convergence 0.25 leaves 0.075 rad, and at 1 leaves none.
                    sharedOffset = rawOffset * (1.0 - Math.max(0.0, Math.min(1.0, convergence)));
                    double elevation = corrected.y;
                    corrected = new Vector3d(desired).rotateY(sharedOffset)
                            .mul(Math.sqrt(Math.max(0.0, 1.0 - elevation * elevation)));
                    corrected.y = elevation;
                }
            }
            Vector3d correction = FixedWingTurnGuidance.advance(settings, noseSeed, corrected, speed, rate,
                    FixedWingTurnGuidance.responseSeconds(settings, speed), dt);
            // Feed-forward part of the nose rate: the target turn rate times the unconverged
            // fraction, so full convergence leaves only the correction term.
            double geometricRate = target.turn().turnRateWorldY()
                    * (1.0 - Math.max(0.0, Math.min(1.0, convergence)));
            double correctionRate = FixedWingGuidance.headingError(noseSeed, correction) / dt;
            if (settings.demand() != null) {
                double wn = BoundedBankTrajectory.frequency(settings.execution().rollAcceleration());
                double referenceRate = -settings.gravity() * Math.tan(noseMotion.bank()) / speed;
                double error = FixedWingGuidance.headingError(noseSeed, corrected);
                // The demand-shaped rate is bounded by the magnitude of the plain advance's rate,
                // and the total nose rate is then clamped to the coordinated-turn rate.
                double gain = Math.min(8.0 * wn / 27.0,
                        1.0 / FixedWingTurnGuidance.responseSeconds(settings, speed));
                double bound = Math.abs(correctionRate);
                correctionRate = Math.max(-bound, Math.min(bound, gain * error
                        - (referenceRate - geometricRate) / 3.0));
            }
            double desiredRate = geometricRate + correctionRate;
            nose = FixedWingGuidance.steer(noseSeed, noseSeed, 0.0).rotateY(
                    Math.max(-rate, Math.min(rate, desiredRate)) * dt);
        }
        FixedWingGuidance.OrbitFeedForward sharedTurn = null;
        // Here the motion's coordinated advance overrides path and nose, so world, path and
        // corrected are rebuilt from its path; this branch also runs when dt is zero, and the
        // offset passed is the rollout residual when armed, otherwise the current correction's
        // heading error.
        if (noseMotion != null && settings.execution().available() && settings.directOrbit() == null) {
            FixedWingReferenceMotion.Coordinated reference = noseMotion.advanceCoordinated(settings, pathSeed,
                    noseSeed, nose, Double.isFinite(sharedOffset) ? sharedOffset
                            : FixedWingGuidance.headingError(desired, corrected), speed, dt, rate);
            horizontal = reference.path();
            nose = reference.nose();
            sharedTurn = reference.turn();
            world = new Vector3d(horizontal).mul(Math.sqrt(Math.max(0.0,
                    target.speed() * target.speed() - vertical * vertical)));
            world.y = vertical;
            path = target.speed() > 1.0e-2 ? world.div(target.speed()) : new Vector3d(target.path());
            corrected = feedback(settings, path, forward, velocity, retainTrim);
        } else if (noseMotion != null) {
            nose = noseMotion.advance(settings, noseSeed, nose, speed, dt, rate);
        }
        // The nose always takes the corrected path's elevation; corrected.y is clamped first so
        // asin cannot return NaN from rounding past 1.
        double pitch = Math.asin(Math.max(-1.0, Math.min(1.0, corrected.y)));
        nose.mul(Math.cos(pitch));
        nose.y = Math.sin(pitch);
        // Priority: the shared motion's turn, then the reference turn from the nose change, then
        // the observed heading rate with the target's bank.
        FixedWingGuidance.OrbitFeedForward turn = sharedTurn != null ? sharedTurn
                : settings.execution().available() && settings.directOrbit() == null
                ? FixedWingTurnGuidance.referenceTurn(settings, speed, noseSeed, nose, dt)
                : new FixedWingGuidance.OrbitFeedForward(dt > 0.0
                        ? FixedWingGuidance.headingError(noseSeed, nose) / dt : 0.0, target.turn().bankRadians());
        // pending compares the advanced horizontal path with the desired heading to within 1e-6 in
        // distance.
        return new Output(path, nose, turn, horizontal.distanceSquared(desired) > 1.0e-12);
    }

    private static Vector3d feedback(FixedWingGuidance.Settings settings, Vector3d path,
            Vector3d forward, Vector3d velocity, boolean retainTrim) {
        double actual = velocity.dot(forward);
        if (!retainTrim) return FixedWingGuidance.approachFlightPathFeedback(settings, path, forward,
                velocity, actual);
        return FixedWingGuidance.movingTurnFlightPathFeedback(settings, path, forward, velocity, actual);
    }

    /**
     * Returns a unit horizontal vector, using fallback's horizontal when value's is shorter than
     * 0.1 and +X when both are near zero, so callers never get a zero vector.
     */
    private static Vector3d horizontal(Vector3d value, Vector3d fallback) {
        Vector3d result = new Vector3d(value.x, 0.0, value.z);
        if (result.lengthSquared() < 1.0e-2) result.set(fallback.x, 0.0, fallback.z);
        return result.lengthSquared() > 1.0e-12 ? result.normalize() : result.set(1.0, 0.0, 0.0);
    }
}
