package ace.flight.block;
import ace.flight.control.CreativeMouseFlightControl;
import ace.flight.physics.MouseFlightDiagnostics;
import ace.flight.physics.PhysicsStructureIdentity;

import com.mojang.logging.LogUtils;
import java.util.Locale;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * A mouse-driven attitude controller block. It holds per-axis tuning, redstone signal levels and
 * throttled diagnostic logging of each control step.
 */
public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity implements ForwardIndicatorLinkTarget {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * These are the default PD gains per axis. Diagnostics report them unless a creative mouse
     * model supplies its own.
     */
    public double pitchKp = 4.5;
    public double pitchKd = 2.2;
    public double yawKp = 2.5;
    public double yawKd = 1.8;
    public double rollKp = 4.5;
    public double rollKd = 2.2;
    /**
     * These are per-axis acceleration caps. A creative mouse model overrides them in diagnostics.
     */
    public double maxPitchAcceleration = 8.0;
    public double maxYawAcceleration = 4.0;
    public double maxRollAcceleration = 8.0;
    /**
     * This value is in degrees. With a mouse pilot present, a value of 180 or more is logged as a
     * free bank envelope.
     */
    public double maxBankDegrees = 65.0;
    public double aggressiveTurnDegrees = 35.0;
    /**
     * Per-axis velocity limits. Diagnostics always read these from the fields, even in creative
     * mode.
     */
    public double maxPitchVelocity = 0.2;
    public double maxYawVelocity = 0.2;
    public double maxRollVelocity = 0.2;
    /**
     * These proportional gains are logged as a pitch, yaw, roll vector for the redstone rate law.
     */
    public double redstonePitchKp = 4.5;
    public double redstoneYawKp = 2.5;
    public double redstoneRollKp = 4.5;

    public boolean mouseViewLockEnabled = false;

    /**
     * These levels are logged in up/down, left/right and left/right pairs per axis.
     */
    public int pitchUpSignal;
    public int pitchDownSignal;
    public int yawLeftSignal;
    public int yawRightSignal;
    public int rollLeftSignal;
    public int rollRightSignal;

    /**
     * Holds one direct-impulse step: the angular velocity before and after the impulse, the
     * commanded angular acceleration and the step length. Vector components are ordered pitch,
     * yaw, roll.
     */
    private record DirectImpulseSample(Vector3d angularVelocityBeforePyr, Vector3d angularVelocityAfterPyr,
                                       Vector3d commandedAlphaPyr, double timeStep) {}

    /**
     * Holds the measured response to the previous direct impulse, for the diagnostic log only.
     */
    private record DirectResponseTelemetry(boolean valid, Vector3d angularVelocityBeforePyr,
                                           Vector3d angularVelocityAfterPyr, Vector3d angularVelocityNextPyr,
                                           Vector3d commandedAlphaPyr, Vector3d directAlphaPyr,
                                           Vector3d directAlphaErrorPyr, Vector3d postDirectAlphaPyr) {

        /**
         * All vectors are zero and valid is false. Readers must check valid, since the zeros look
         * like a real reading.
         */
        private static DirectResponseTelemetry invalid() {
            return new DirectResponseTelemetry(false, new Vector3d(), new Vector3d(), new Vector3d(),
                    new Vector3d(), new Vector3d(), new Vector3d(), new Vector3d());
        }
    }

    /**
     * Compares the previous step's commanded acceleration with what the body actually did, using
     * the velocity sampled at this step.
     */
    private DirectResponseTelemetry completeDirectResponse(FlightState state, String executionPath,
                                                           Vector3d angularVelocityNextPyr) {
        DirectImpulseSample sample = state.previousDirectImpulseSample;
        // Telemetry is only valid on the direct path with a recorded sample. The time step must be
        // above 1e-6 s, because smaller values would make the 1/dt rates below blow up.
        if (!"direct".equals(executionPath) || sample == null || sample.timeStep() <= 1.0e-6) {
            return DirectResponseTelemetry.invalid();
        }
        // Both rates divide by the sample's time step, not the current one. For example, pitch
        // going from 0.10 to 0.14 rad/s over 0.05 s gives a direct alpha of 0.8 rad/s².
        double inverseTimeStep = 1.0D / sample.timeStep();
        Vector3d directAlpha = new Vector3d(sample.angularVelocityAfterPyr())
                .sub(sample.angularVelocityBeforePyr())
                .mul(inverseTimeStep);
        // This is the acceleration seen after the impulse, measured from the post-impulse velocity
        // to the next substep's velocity.
        Vector3d postDirectAlpha = new Vector3d(angularVelocityNextPyr)
                .sub(sample.angularVelocityAfterPyr())
                .mul(inverseTimeStep);
        // Every vector is copied so the telemetry does not alias the sample's or the caller's
        // mutable vectors. The error is measured minus commanded, so a positive value means the
        // body turned faster than asked.
        return new DirectResponseTelemetry(true,
                new Vector3d(sample.angularVelocityBeforePyr()),
                new Vector3d(sample.angularVelocityAfterPyr()),
                new Vector3d(angularVelocityNextPyr),
                new Vector3d(sample.commandedAlphaPyr()),
                directAlpha,
                new Vector3d(directAlpha).sub(sample.commandedAlphaPyr()),
                postDirectAlpha);
    }

    private void logControlDiagnostics(FlightState state,
                                       Object subLevel,
                                       String executionPath,
                                       long nowNanos,
                                       boolean hasFreshMouseTarget,
                                       MouseTargetSnapshot targetSnapshot,
                                       Vector3d targetWorld,
                                       Vector3d forwardWorld,
                                       Vector3d pointingErrorBody,
                                       double signedYawError,
                                       double headingError,
                                       boolean headingValid,
                                       double attitudeRollError,
                                       double bankRollError,
                                       double rollError,
                                       double rawBankAngle,
                                       double bankAngle,
                                       double plannedBankVelocity,
                                       double plannedBankAcceleration,
                                       double actualBankAngle,
                                       double bankConfidence,
                                       Vector3d angularVelocityBody,
                                       Vector3d angularVelocityPyr,
                                       Vector3d measuredAngularAcceleration,
                                       Vector3d externalAngularAccelerationEstimate,
                                       boolean externalAccelerationEstimateValid,
                                       DirectResponseTelemetry directResponse,
                                       Vector3d redstoneTargetOmegaPyr,
                                       double requestedPitchAcceleration,
                                       double desiredYawVelocity,
                                       double yawProfileResponseTime,
                                       double yawProfileBrakingAcceleration,
                                       double requestedYawAcceleration,
                                       double requestedRollAcceleration,
                                       double pitchAcceleration,
                                       double yawAcceleration,
                                       double rollAcceleration,
                                       double desiredYawBankAuthority,
                                       double yawBankAuthority,
                                       Vector3d navigationTurnRate,
                                       Vector3d navigationTurnAcceleration,
                                       Vector3d torqueBody,
                                       double timeStep) {
        // Returning here avoids building the capturing lambda on every call while diagnostics are
        // off.
        if (!MouseFlightDiagnostics.isEnabled()) return;
        Runnable emit = () -> emitControlDiagnostics(state, subLevel, executionPath, nowNanos, hasFreshMouseTarget,
                targetSnapshot, targetWorld, forwardWorld, pointingErrorBody, signedYawError, headingError,
                headingValid, attitudeRollError, bankRollError, rollError, rawBankAngle, bankAngle,
                plannedBankVelocity, plannedBankAcceleration, actualBankAngle, bankConfidence,
                angularVelocityBody, angularVelocityPyr, measuredAngularAcceleration,
                externalAngularAccelerationEstimate, externalAccelerationEstimateValid, directResponse,
                redstoneTargetOmegaPyr, requestedPitchAcceleration, desiredYawVelocity, yawProfileResponseTime, yawProfileBrakingAcceleration,
                requestedYawAcceleration, requestedRollAcceleration, pitchAcceleration, yawAcceleration,
                rollAcceleration, desiredYawBankAuthority, yawBankAuthority, navigationTurnRate,
                navigationTurnAcceleration, torqueBody, timeStep);
        // While staging, the log is stored instead of emitted, and a later call replaces any emit
        // still pending, so only the last one survives. The lambda captures the vector references,
        // not copies, so changing those vectors before it runs changes what gets logged.
        if (state.staging) state.pendingDiagnostics = emit;
        else emit.run();
    }
    /**
     * This method builds the actual log line. It can run later than the call that produced it, so
     * it checks the enabled flag and the throttle times again.
     */
    private void emitControlDiagnostics(FlightState state,
                                        Object subLevel,
                                        String executionPath,
                                        long nowNanos,
                                        boolean hasFreshMouseTarget,
                                        MouseTargetSnapshot targetSnapshot,
                                        Vector3d targetWorld,
                                        Vector3d forwardWorld,
                                        Vector3d pointingErrorBody,
                                        double signedYawError,
                                        double headingError,
                                        boolean headingValid,
                                        double attitudeRollError,
                                        double bankRollError,
                                        double rollError,
                                        double rawBankAngle,
                                        double bankAngle,
                                        double plannedBankVelocity,
                                        double plannedBankAcceleration,
                                        double actualBankAngle,
                                        double bankConfidence,
                                        Vector3d angularVelocityBody,
                                        Vector3d angularVelocityPyr,
                                        Vector3d measuredAngularAcceleration,
                                        Vector3d externalAngularAccelerationEstimate,
                                        boolean externalAccelerationEstimateValid,
                                        DirectResponseTelemetry directResponse,
                                        Vector3d redstoneTargetOmegaPyr,
                                        double requestedPitchAcceleration,
                                        double desiredYawVelocity,
                                        double yawProfileResponseTime,
                                        double yawProfileBrakingAcceleration,
                                        double requestedYawAcceleration,
                                        double requestedRollAcceleration,
                                        double pitchAcceleration,
                                        double yawAcceleration,
                                        double rollAcceleration,
                                        double desiredYawBankAuthority,
                                        double yawBankAuthority,
                                        Vector3d navigationTurnRate,
                                        Vector3d navigationTurnAcceleration,
                                        Vector3d torqueBody,
                                        double timeStep) {
        // This check repeats the one in logControlDiagnostics because a deferred emit can run
        // after diagnostics were switched off. Resetting both throttle times to 0 makes the first
        // call after re-enabling log immediately.
        if (!MouseFlightDiagnostics.isEnabled()) {
            state.nextContributorDiagnosticNanos = 0L;
            state.nextDirectDiagnosticNanos = 0L;
            return;
        }
        // The execution path string selects which throttle applies and whether the stage is logged
        // as a direct impulse or a contribution.
        boolean directPath = "direct".equals(executionPath);
        // The direct and contributor paths are throttled separately, each to at most one line per
        // 500 ms. For example, a line logged at 1.2 s blocks that path until nowNanos reaches 1.7
        // s, while the other path can still log.
        long nextLogNanos = directPath ? state.nextDirectDiagnosticNanos : state.nextContributorDiagnosticNanos;
        if (nowNanos < nextLogNanos) return;
        if (directPath) state.nextDirectDiagnosticNanos = nowNanos + 500_000_000L;
        else state.nextContributorDiagnosticNanos = nowNanos + 500_000_000L;

        // An updatedAtNanos of 0 means the target was never set, and -1 marks that in the log. A
        // snapshot stamped after nowNanos logs an age of 0 instead of a negative one.
        double targetAgeMs = targetSnapshot.updatedAtNanos() == 0L
                ? -1.0
                : Math.max(0.0, (nowNanos - targetSnapshot.updatedAtNanos()) / 1_000_000.0);
        // Both vectors are taken to be unit length, so their dot product is the cosine of the
        // angle between them. Rounding can push it slightly past ±1, where acos returns NaN, so it
        // is clamped first. For example, a dot product of 0.5 logs 60°.
        double totalErrorDegrees = Math.toDegrees(Math.acos(clamp(forwardWorld.dot(targetWorld), -1.0, 1.0)));
        // The creative model's gains and acceleration limits take over only when creative aim is
        // on and a model exists. Otherwise the fields are used. The locals shadow the fields,
        // while velocity and bank limits always come from the fields.
        CreativeMouseFlightControl.Parameters creativeResponse = state.creativeMouseAim && state.creativeMouseModel != null
                ? state.creativeMouseModel.parameters() : null;
        double pitchKp = creativeResponse == null ? this.pitchKp : creativeResponse.pitch().kp();
        double pitchKd = creativeResponse == null ? this.pitchKd : creativeResponse.pitch().kd();
        double yawKp = creativeResponse == null ? this.yawKp : creativeResponse.yaw().kp();
        double yawKd = creativeResponse == null ? this.yawKd : creativeResponse.yaw().kd();
        double rollKp = creativeResponse == null ? this.rollKp : creativeResponse.roll().kp();
        double rollKd = creativeResponse == null ? this.rollKd : creativeResponse.roll().kd();
        double maxPitchAcceleration = creativeResponse == null
                ? this.maxPitchAcceleration
                : creativeResponse.pitch().acceleration();
        double maxYawAcceleration = creativeResponse == null
                ? this.maxYawAcceleration
                : creativeResponse.yaw().acceleration();
        double maxRollAcceleration = creativeResponse == null
                ? this.maxRollAcceleration
                : creativeResponse.roll().acceleration();
        // The placeholders and arguments are matched by position, so a new field needs both added
        // in the same spot. Angles held in radians are converted to degrees here. The impulse is
        // torque times dt, and pilot values log NaN or false when there is no mouse pilot.
        LOGGER.info(
                "[MouseFlightDebug] structureUuid={} server-control controlLaw={} bankLaw={} controlComputationStage={} controller={} path={} contributing={} directFlag={} linkedComputer={} " +
                        "viewLock={} targetSource={} targetAgeMs={} dt={} " +
                        "targetWorld={} forwardWorld={} totalErrorDeg={} pointingErrorBody={} yawErrorDeg={} headingErrorDeg={} headingValid={} attitudeRollErrorDeg={} bankRollErrorDeg={} rollErrorDeg={} rawTargetBankDeg={} plannedTargetBankDeg={} plannedBankRate={} plannedBankAlpha={} actualBankDeg={} bankConfidence={} poleReferenceActive={} levelBankDeg={} wBody={} wPyr={} measuredAlphaPYR={} externalAlphaEstimatePYR={} externalAlphaEstimateValid={} " +
                        "directResponseValid={} directWBeforePYR={} directWAfterPYR={} directWNextSubstepPYR={} directCommandAlphaPYR={} directResponseAlphaPYR={} directResponseErrorPYR={} postDirectAlphaPYR={} " +
                        "redstoneRateLaw=directP redstoneRateKpPYR={} redstoneTargetOmegaPYR={} desiredYawRate={} yawProfileTau={} yawProfileBrakeAlpha={} yawObservedBrakeAlpha={} yawExecutedBrakeAlpha={} yawFollowingDelaySeconds={} elevationErrorDeg={} elevationRate={} desiredElevationRate={} pitchResponseRate={} pitchProfileBrakeAlpha={} pitchObservedBrakeAlpha={} pitchExecutedBrakeAlpha={} pitchFollowingDelaySeconds={} requestedAlphaPYR={} limitedAlphaPYR={} desiredYawBankAuthority={} yawBankAuthority={} navigationTurnRatePYR={} navigationTurnAlphaPYR={} torqueBody={} commandedAngularImpulseBody={} creativeIndependentLimits={} " +
                        "creativeBodyErrorPY=({},{}) creativeDesiredOmegaPY=({},{}) pilotAngleDeg={} pilotManeuver={} pilotLiftAlignment={} pilotCaptured={} pilotLeveling={} pilotRingAngleDeg={} pilotBankEnvelope={} modelRevision={} modelMass={} aimTrimFrame={} aimTrimNextEH=({},{}) " +
                        "gains=kp({},{},{})/kd({},{},{}) limits=omega({},{},{})/alpha({},{},{}) bank=max({})/aggressive({}) signals=pitch({},{})/yaw({},{})/roll({},{})",
                PhysicsStructureIdentity
                .display(subLevel),
                state.mousePilot != null
                        ? "mousePilotBodyRate"
                        : "headingElevationRateBankTrajectory",
                state.mousePilot != null
                        ? "geometricRollToLift"
                        : "statefulHorizontalHeadingTrajectory",
                directPath ? "actorDirectImpulse" : "actorContribution", worldPosition, executionPath,
                isContributing(), applyTorqueDirectly, getLinkedComputerPos(), mouseViewLockEnabled,
                hasFreshMouseTarget ? "mouse" : "neutral",
                String.format(Locale.ROOT, "%.1f", targetAgeMs),
                String.format(Locale.ROOT, "%.5f", timeStep),
                formatDiagnosticVector(targetWorld),
                formatDiagnosticVector(forwardWorld),
                String.format(Locale.ROOT, "%.3f", totalErrorDegrees),
                formatDiagnosticVector(pointingErrorBody),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(signedYawError)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(headingError)),
                headingValid,
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(attitudeRollError)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(bankRollError)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(rollError)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(rawBankAngle)),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(bankAngle)),
                String.format(Locale.ROOT, "%.4f", plannedBankVelocity),
                String.format(Locale.ROOT, "%.4f", plannedBankAcceleration),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(actualBankAngle)),
                String.format(Locale.ROOT, "%.3f", bankConfidence),
                state.poleReference != null && state.poleReference.active(),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(state.levelBankAngle)),
                formatDiagnosticVector(angularVelocityBody),
                formatDiagnosticVector(angularVelocityPyr),
                formatDiagnosticVector(measuredAngularAcceleration),
                formatDiagnosticVector(externalAngularAccelerationEstimate),
                externalAccelerationEstimateValid,
                directResponse.valid(),
                formatDiagnosticVector(directResponse.angularVelocityBeforePyr()),
                formatDiagnosticVector(directResponse.angularVelocityAfterPyr()),
                formatDiagnosticVector(directResponse.angularVelocityNextPyr()),
                formatDiagnosticVector(directResponse.commandedAlphaPyr()),
                formatDiagnosticVector(directResponse.directAlphaPyr()),
                formatDiagnosticVector(directResponse.directAlphaErrorPyr()),
                formatDiagnosticVector(directResponse.postDirectAlphaPyr()),
                formatDiagnosticVector(new Vector3d(redstonePitchKp, redstoneYawKp, redstoneRollKp)),
                formatDiagnosticVector(redstoneTargetOmegaPyr),
                String.format(Locale.ROOT, "%.4f", desiredYawVelocity),
                String.format(Locale.ROOT, "%.4f", yawProfileResponseTime),
                String.format(Locale.ROOT, "%.4f", yawProfileBrakingAcceleration),
                String.format(Locale.ROOT, "%.4f", state.yawObservedBrakeAlpha),
                String.format(Locale.ROOT, "%.4f", state.yawExecutedBrakeAlpha),
                String.format(Locale.ROOT, "%.4f", state.yawFollowingDelaySeconds),
                String.format(Locale.ROOT, "%.3f", Math.toDegrees(state.elevationError)),
                String.format(Locale.ROOT, "%.4f", state.previousElevationVelocity),
                String.format(Locale.ROOT, "%.4f", state.desiredElevationVelocity),
                String.format(Locale.ROOT, "%.4f", state.pitchResponseVelocity),
                String.format(Locale.ROOT, "%.4f", state.pitchProfileBrakingAcceleration),
                String.format(Locale.ROOT, "%.4f", state.pitchObservedBrakeAlpha),
                String.format(Locale.ROOT, "%.4f", state.pitchExecutedBrakeAlpha),
                String.format(Locale.ROOT, "%.4f", state.pitchFollowingDelaySeconds),
                formatDiagnosticVector(new Vector3d(
                        requestedPitchAcceleration,
                        requestedYawAcceleration,
                        requestedRollAcceleration)),
                formatDiagnosticVector(new Vector3d(pitchAcceleration, yawAcceleration, rollAcceleration)),
                String.format(Locale.ROOT, "%.3f", desiredYawBankAuthority),
                String.format(Locale.ROOT, "%.3f", yawBankAuthority),
                formatDiagnosticVector(navigationTurnRate),
                formatDiagnosticVector(navigationTurnAcceleration),
                formatDiagnosticVector(torqueBody),
                formatDiagnosticVector(new Vector3d(torqueBody).mul(timeStep)),
                state.creativeMouseAim,
                String.format(Locale.ROOT, "%.6f", state.creativePitchPointingError),
                String.format(Locale.ROOT, "%.6f", state.creativeYawPointingError),
                String.format(Locale.ROOT, "%.6f", state.creativeDesiredPitchRate),
                String.format(Locale.ROOT, "%.6f", state.creativeDesiredYawRate),
                state.mousePilot == null ? Double.NaN : Math.toDegrees(state.mousePilot.angle()),
                state.mousePilot == null ? 0.0 : state.mousePilot.maneuver(),
                state.mousePilot == null ? Double.NaN : state.mousePilot.liftAlignment(),
                state.mousePilot != null && state.mousePilot.memory().captured(),
                state.mousePilot != null && state.mousePilot.memory().leveling(),
                Math.toDegrees(targetSnapshot.levelingAngleRadians()),
                state.mousePilot != null && maxBankDegrees >= 180.0 ? "free" : "configured",
                state.creativeMouseModel == null ? 0L : state.creativeMouseModel.revision(),
                state.creativeMouseModel == null ? 0.0 : state.creativeMouseModel.mass(),
                state.mousePilot != null ? "body" : "direction",
                String.format(Locale.ROOT, "%.6f", state.pitchAimTrim),
                String.format(Locale.ROOT, "%.6f", state.yawAimTrim),
                String.format(Locale.ROOT, "%.3f", pitchKp),
                String.format(Locale.ROOT, "%.3f", yawKp),
                String.format(Locale.ROOT, "%.3f", rollKp),
                String.format(Locale.ROOT, "%.3f", pitchKd),
                String.format(Locale.ROOT, "%.3f", yawKd),
                String.format(Locale.ROOT, "%.3f", rollKd),
                String.format(Locale.ROOT, "%.3f", maxPitchVelocity),
                String.format(Locale.ROOT, "%.3f", maxYawVelocity),
                String.format(Locale.ROOT, "%.3f", maxRollVelocity),
                String.format(Locale.ROOT, "%.3f", maxPitchAcceleration),
                String.format(Locale.ROOT, "%.3f", maxYawAcceleration),
                String.format(Locale.ROOT, "%.3f", maxRollAcceleration),
                String.format(Locale.ROOT, "%.3f", maxBankDegrees),
                String.format(Locale.ROOT, "%.3f", aggressiveTurnDegrees),
                pitchUpSignal,
                pitchDownSignal,
                yawLeftSignal,
                yawRightSignal,
                rollLeftSignal,
                rollRightSignal
        );
    }
}
