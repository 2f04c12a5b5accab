/*
 * Runs a small ground test of braking: from standstill it commands a slow drive at a reference
 * speed, then a stop, and turns the measured deceleration into a braking value. update is called
 * every tick. It resets the test when timing jumps, when the vehicle, dimension, environment or
 * demand changes, or when braking is reported unavailable, and it reports inactive once the model
 * is verified. Each verified stop held 2 s with enough room raises the reference by 0.25, up to 2,
 * and drives again. FAILED persists until a reset or a verified model.
 */
package ace.flight.navigation;

/**
 * Probes ground braking with short drive-then-stop tests, stepping up the probe speed after each verified stop,
 * and reports the measured deceleration.
 */
final class FixedWingGroundResponse {
    enum Phase { IDLE, DRIVE, STOP, VERIFIED, FAILED }
    record Decision(double braking, double speed, boolean active, String reason) {}

    private Phase phase = Phase.IDLE;
    /**
     * NaN until the first update, which makes the first dt zero.
     */
    private double time = Double.NaN;
    private double elapsed;
    private double startSpeed;
    private double startTime;
    private double measuredBrake;
    private double testedSpeed;
    /**
     * Probe speed commanded while driving; it also sizes the stop reserve.
     */
    private double reference = 0.5D;
    private double verifiedAge;
    private double retryAfter;
    private java.util.UUID structure;
    private String dimension;
    private FixedWingPitchTrim.Environment environment;
    private FixedWingAxialDemand demand;

    FixedWingGroundResponse() {
    }

    /**
     * structure, dimension, environment and demand are shared with the source by reference.
     */
    FixedWingGroundResponse(FixedWingGroundResponse source) {
        phase = source.phase;
        time = source.time;
        elapsed = source.elapsed;
        startSpeed = source.startSpeed;
        startTime = source.startTime;
        measuredBrake = source.measuredBrake;
        testedSpeed = source.testedSpeed;
        reference = source.reference;
        verifiedAge = source.verifiedAge;
        retryAfter = source.retryAfter;
        structure = source.structure;
        dimension = source.dimension;
        environment = source.environment;
        demand = source.demand;
    }

    /**
     * Keeps the last seen structure, dimension, environment and demand; update overwrites them
     * right after.
     */
    void reset() {
        phase = Phase.IDLE;
        time = Double.NaN;
        retryAfter = 0.0D;
        verifiedAge = 0.0D;
        testedSpeed = 0.0D;
        measuredBrake = 0.0D;
        elapsed = 0.0D;
        reference = 0.5D;
    }

    Decision update(NavigationVehicleStateSnapshot vehicle, FixedWingGuidance.Settings settings,
                    boolean factual, double speed, double remaining, double cruiseSpeed, boolean modelVerified) {
        double now = vehicle.physicsTimeSeconds() >= 0.0D ? vehicle.physicsTimeSeconds()
                : vehicle.sampledNanos() * 1.0E-9D;
        double dt = Double.isFinite(time) ? now - time : 0.0D;
        // The first call after construction has structure null, so it never counts as a change.
        boolean frameChanged = structure != null && (!structure.equals(vehicle.structureId())
                || !dimension.equals(vehicle.dimensionId())
                || !java.util.Objects.equals(environment, settings.axial().environment())
                || !java.util.Objects.equals(demand, settings.demand()));
        if (frameChanged || dt < 0.0D || dt > 0.25D || !factual || cruiseSpeed <= 0.0D
                || "confirmed_zero".equals(settings.axial().brakingStatus())
                || "sample_unavailable".equals(settings.axial().brakingStatus())
                || !settings.axial().available()
                || settings.stopping().status() == ace.flight.physics.FixedWingStoppingDistance.Status.NO_BRAKING) {
            reset();
        }
        structure = vehicle.structureId();
        dimension = vehicle.dimensionId();
        environment = settings.axial().environment();
        demand = settings.demand();
        // After a gap or on the first sample dt becomes zero, so elapsed and verifiedAge do not
        // jump.
        if (!Double.isFinite(time) || frameChanged || dt < 0.0D || dt > 0.25D) {
            dt = 0.0D;
        }
        this.time = now;
        if (!factual || cruiseSpeed <= 0.0D || "confirmed_zero".equals(settings.axial().brakingStatus())
                || "sample_unavailable".equals(settings.axial().brakingStatus())
                || !settings.axial().available()
                || settings.stopping().status() == ace.flight.physics.FixedWingStoppingDistance.Status.NO_BRAKING) {
            return new Decision(0.0D, 0.0D, false, "ground_response_ineligible");
        }
        if (modelVerified) {
            phase = Phase.IDLE;
            elapsed = 0.0D;
            return new Decision(0.0D, 0.0D, false, "model_verified");
        }

        // Room kept for stopping is 11 plus three times the reference, 12.5 at the starting 0.5;
        // inside it, an idle or driving probe switches to STOP at once.
        double stopReserve = 11.0D + reference * 3.0D;
        if (remaining <= stopReserve && (phase == Phase.IDLE || phase == Phase.DRIVE)) {
            phase = Phase.STOP;
            startSpeed = speed;
            startTime = now;
            elapsed = 0.0D;
        }
        if (dt > 0.0D) {
            elapsed += dt;
        }
        // A drive starts only from standstill, after any retry delay, and with room beyond the
        // reserve.
        if (phase == Phase.IDLE && now >= retryAfter && speed <= 0.1D && remaining > stopReserve) {
            phase = Phase.DRIVE;
            elapsed = 0.0D;
        }
        if (phase == Phase.DRIVE) {
            // Overspeed beyond reference + 0.25 fails the probe. Otherwise, because && binds
            // before ||, the stop starts after 0.5 s once speed reaches min(0.15, half the
            // reference), or at the timeout: responseSeconds 0.4, reference 0.5 and a rate of 1
            // give max(1.5, 0.8 + 0.5 + 0.5) = 1.8 s.
            if (speed > reference + 0.25D) {
                phase = Phase.FAILED;
                measuredBrake = 0.0D;
            } else if (elapsed >= 0.5D && speed >= Math.min(0.15D, reference * 0.5D)
                    || elapsed >= Math.max(1.5D, 2.0D * settings.axial().responseSeconds()
                    + reference / Math.max(0.5D,
                    FixedWingSegmentSpeed.attemptRate(settings, true, 0.5D)) + 0.5D)) {
                phase = Phase.STOP;
                startSpeed = speed;
                startTime = now;
                elapsed = 0.0D;
            }
        }
        if (phase == Phase.STOP) {
            double window = now - startTime;
            // Deceleration counts only after at least 0.15 s, from a start of 0.1 or more, down to
            // 0.05 or less.
            if (window >= 0.15D && startSpeed >= 0.1D && speed <= 0.05D) {
                double measured = (startSpeed - speed) / window;
                if (Double.isFinite(measured) && measured > 0.02D) {
                    // Half the measured rate, capped at 2: a start of 0.5 ending at 0.02 over 0.4
                    // s gives 1.2 per second and a braking value of 0.6.
                    measuredBrake = Math.min(2.0D, measured * 0.5D);
                    testedSpeed = startSpeed;
                    phase = Phase.VERIFIED;
                    elapsed = 0.0D;
                    verifiedAge = 0.0D;
                } else {
                    phase = Phase.FAILED;
                }
            } else if (elapsed >= Math.max(2.5D, settings.axial().responseSeconds() + 0.5D)) {
                measuredBrake = 0.0D;
                // At the timeout, a probe that never moved returns to IDLE after a retry delay of
                // at least 0.5 s; one that moved but did not stop fails.
                if (startSpeed < 0.1D && speed < 0.1D) {
                    phase = Phase.IDLE;
                    retryAfter = now + Math.max(0.5D, settings.axial().responseSeconds());
                } else {
                    phase = Phase.FAILED;
                }
            }
        }
        if (phase == Phase.VERIFIED) {
            verifiedAge += dt;
            // Speed above the tested speed plus 0.1 voids the result, and a fresh stop is measured
            // from the new speed.
            if (speed > testedSpeed + 0.1D) {
                phase = Phase.STOP;
                startSpeed = speed;
                startTime = now;
                elapsed = 0.0D;
            } else if (reference < 1.999999999D && verifiedAge >= 2.0D
                    && remaining > 11.0D + (reference + 0.25D) * 3.0D) {
                // After 2 s verified, the reference steps toward 2 only if the larger reserve
                // still fits; the 1.999999999 bound tolerates rounding in the summed steps.
                reference = Math.min(2.0D, reference + 0.25D);
                phase = Phase.DRIVE;
                elapsed = 0.0D;
            }
        }
        // Only DRIVE and VERIFIED command motion, at most cruiseSpeed, and only VERIFIED reports a
        // braking value.
        return switch (phase) {
            case DRIVE -> new Decision(0.0D, Math.min(cruiseSpeed, reference), true,
                    "bounded_ground_stop_probe");
            case STOP -> new Decision(0.0D, 0.0D, true, "ground_stop_validation");
            case VERIFIED -> new Decision(measuredBrake, Math.min(cruiseSpeed, reference), true,
                    "measured_ground_recovery");
            case FAILED -> new Decision(0.0D, 0.0D, true, "ground_stop_unverified");
            default -> new Decision(0.0D, 0.0D, false, "none");
        };
    }

    String telemetry() {
        return "(phase=" + phase + ",testedSpeed=" + testedSpeed + ",braking=" + measuredBrake
                + ",reference=" + reference + ")";
    }
}
