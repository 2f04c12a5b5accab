package ace.flight.block;
import ace.flight.control.CreativeMouseFlightControl;
import ace.flight.control.MouseFlightAimControl;
import ace.flight.control.MouseFlightControlMath;
import ace.flight.control.MouseFlightDirectionFrame;
import ace.flight.control.MouseFlightPilot;
import ace.flight.control.MouseFlightPoleReference;
import ace.flight.control.RedstoneAngularVelocityPd;
import ace.flight.control.YawStoppingEnvelope;
import ace.flight.navigation.FixedWingExecutionBudget;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.CreativeMouseBodySample;
import ace.flight.physics.DirectionalBrakingFeedback;
import ace.flight.physics.FlapControlAuthority;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.JointSolveSnapshot;
import org.joml.Quaterniond;
import org.joml.Vector3d;

// Mouse flight controller block entity. The torque step reads the mouse target,
// redstone signals and navigation input, works out the bank, heading and pitch
// responses, and returns the resulting torque together with the commanded
// angular acceleration and the measured angular velocity.
public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity
        implements ForwardIndicatorLinkTarget {

    public double pitchKp = 4.5; // 俯仰角度比例增益
    public double pitchKd = 2.2; // 俯仰角速度微分增益
    public double yawKp = 2.5; // 偏航角度比例增益
    public double yawKd = 1.8; // 偏航角速度微分增益
    public double rollKp = 4.5; // 横滚角比例增益
    public double rollKd = 2.2; // 横滚角速度微分增益

    public double maxPitchAcceleration = 8.0; // 俯仰角加速度限制
    public double maxYawAcceleration = 4.0; // 偏航角加速度限制
    public double maxRollAcceleration = 8.0; // 横滚角加速度限制
    /**
     * Also used for manual roll protection below 180 and as part of the execution config key.
     */
    public double maxBankDegrees = 65.0; // 最大横滚倾角
    /**
     * Converted to radians for pilot guidance.
     */
    public double aggressiveTurnDegrees = 35.0;

    /**
     * Most limits multiply these by throttle and by the square root of the flap maneuver scale.
     */
    public double maxPitchVelocity = 0.2; // 俯仰角最大速度限制
    public double maxYawVelocity = 0.2; // 偏航角最大速度限制
    public double maxRollVelocity = 0.2; // 横滚角最大速度限制

    // 红石主动控制参数：
    public double redstonePitchKp = 4.5;
    public double redstonePitchKd = 2.2;
    public double redstoneYawKp = 2.5;
    public double redstoneYawKd = 1.8;
    public double redstoneRollKp = 4.5;
    public double redstoneRollKd = 2.2;

    // 红石信号满强度时的期望角速度：
    public double redstoneMaxPitchVelocity = 0.2;
    public double redstoneMaxYawVelocity = 0.2;
    public double redstoneMaxRollVelocity = 0.2;

    public boolean mouseControlEnabled = false;
    public boolean mouseViewLockEnabled = false;

    /**
     * Redstone strengths, expected 0..15. No clamp is applied here.
     */
    public int pitchUpSignal;
    public int pitchDownSignal;
    public int yawLeftSignal;
    public int yawRightSignal;
    public int rollLeftSignal;
    public int rollRightSignal;

    /**
     * Written by another thread as volatile. Each step reads it once.
     */
    private volatile MouseTargetSnapshot mouseTarget = EMPTY_MOUSE_TARGET;

    /**
     * Control axes in body space. Pitch, yaw and roll map to x, y and z of the pyr vectors.
     */
    private record ControlAxes(
            Vector3d pitch,
            Vector3d yaw,
            Vector3d roll
    ) {
    }

    /**
     * The acceleration and velocity vectors hold pitch, yaw and roll in x, y and z.
     */
    private record TorqueCommand(
            Vector3d torqueBody,
            Vector3d angularAccelerationPyr,
            Vector3d angularVelocityPyr
    ) {
    }

    private record DirectResponseTelemetry(
            boolean valid,
            Vector3d angularVelocityBeforePyr,
            Vector3d angularVelocityAfterPyr,
            Vector3d angularVelocityNextPyr,
            Vector3d commandedAlphaPyr,
            Vector3d directAlphaPyr,
            Vector3d directAlphaErrorPyr,
            Vector3d postDirectAlphaPyr
    ) {
        /**
         * Invalid telemetry, with valid false and every vector zero.
         */
        private static DirectResponseTelemetry invalid() {
            return new DirectResponseTelemetry(
                    false,
                    new Vector3d(),
                    new Vector3d(),
                    new Vector3d(),
                    new Vector3d(),
                    new Vector3d(),
                    new Vector3d(),
                    new Vector3d()
            );
        }
    }

    private record DesiredAttitude(
            Vector3d up,
            Vector3d levelUp
    ) {
    }

    private record HeadingError(
            double radians,
            double rawRadians,
            double turnSide,
            double confidence,
            boolean valid
    ) {
    }

    private record BankState(
            double radians,
            double confidence
    ) {
    }

    private record AutomaticBankPlan(
            double angle,
            double velocity,
            double acceleration,
            boolean reanchored
    ) {
    }

    private record YawRateProfile(
            double targetVelocity,
            double responseTime,
            double brakingAcceleration
    ) {
    }

    /**
     * Computes one control step. It returns body torque, commanded pitch, yaw and roll
     * acceleration, and the measured pitch, yaw and roll rate, and it updates the per-step state
     * it reads on the next call.
     */
    private TorqueCommand computeTargetTorqueFromSample(
            FlightState state,
            NavigationControlCommand.Direction navigation,
            Object subLevel,
            Vector3d angularVelocityWorld,
            double timeStep,
            String executionPath
    ) throws Exception {
        // The flag is cleared on every step and set again only when pilot guidance runs below.
        state.manualLevelingError = false;

        Vector3d forwardBody = facingVector();
        Vector3d forwardWorld = AttitudeTargetUtil
                .rotateBodyToWorld(subLevel, forwardBody)
                .normalize();
        Vector3d upWorld = AttitudeTargetUtil
                .rotateBodyToWorld(subLevel, new Vector3d(0.0, 1.0, 0.0))
                .normalize();
        Vector3d targetWorld;

        boolean navigating = navigation.tracking();
        state.navigationRenderTarget = null;
        // Throttle is 1.0 outside navigation. Throttle 0 zeroes the rate limits and sends pitch
        // and yaw to the fallback PD.
        state.throttle = navigating ? navigation.throttle() : 1.0;

        // While navigating, the navigation target is wrapped as a snapshot stamped now, so it
        // always passes the freshness test. Otherwise the volatile field is read once, and the
        // whole step sees one consistent snapshot.
        MouseTargetSnapshot targetSnapshot = navigating
                ? new MouseTargetSnapshot(
                        navigation.x(),
                        navigation.y(),
                        navigation.z(),
                        System.nanoTime(),
                        0L
                )
                : this.mouseTarget;
        long nowNanos = System.nanoTime();

        // && binds tighter than ||, so navigation alone counts as a fresh target. A mouse target
        // counts only when mouse control is enabled and the snapshot is still fresh.
        boolean hasFreshMouseTarget =
                navigating || this.mouseControlEnabled
                        && targetSnapshot.isFreshAt(nowNanos);
        // Redstone overrides are ignored while navigating. Any nonzero signal on either side
        // engages the axis, even when both sides cancel to a zero target rate.
        boolean pitchVelocityOverride =
                !navigating && (this.pitchUpSignal > 0 || this.pitchDownSignal > 0);
        boolean yawVelocityOverride =
                !navigating && (this.yawLeftSignal > 0 || this.yawRightSignal > 0);
        boolean rollVelocityOverride =
                !navigating && (this.rollLeftSignal > 0 || this.rollRightSignal > 0);
        boolean noseFollowTarget =
                !navigating && hasFreshMouseTarget && targetSnapshot.followNose();
        boolean followMouseNose =
                noseFollowTarget && !this.mouseViewLockEnabled;
        // Pitch or yaw override, or nose following without view lock, suspends mouse aim. Roll
        // override alone does not.
        boolean mouseAimSuspended =
                !navigating
                        && this.mouseControlEnabled
                        && (pitchVelocityOverride
                                || yawVelocityOverride
                                || followMouseNose);
        boolean noseFollowLeveling =
                followMouseNose
                        && !pitchVelocityOverride
                        && !yawVelocityOverride
                        && !rollVelocityOverride;

        // Creative aim needs independent limits, no navigation, a fresh manual target, and
        // unsuspended aim.
        state.creativeMouseAim =
                usesIndependentMouseLimits()
                        && !navigating
                        && hasFreshMouseTarget
                        && targetSnapshot.manualInput()
                        && !mouseAimSuspended;
        // Creative telemetry is cleared each step and filled only by pilot guidance.
        state.creativeYawPointingError = 0.0;
        state.creativePitchPointingError = 0.0;
        state.creativeDesiredYawRate = 0.0;
        state.creativeDesiredPitchRate = 0.0;
        if (state.creativeMouseAim) {
            FlightPhysicsController.BodyStateOverride sample =
                    CreativeMouseBodySample.capture(subLevel);
            state.creativeMouseModel = sample == null
                    ? null
                    : CreativeMouseFlightControl.update(
                            state.creativeMouseModel,
                            subLevel,
                            sample.mass(),
                            sample.centerOfMass(),
                            sample.inertiaTensor(),
                            new CreativeMouseFlightControl.Parameters(
                                    new CreativeMouseFlightControl.Axis(
                                            this.maxPitchVelocity,
                                            this.pitchKp,
                                            this.pitchKd,
                                            this.maxPitchAcceleration
                                    ),
                                    new CreativeMouseFlightControl.Axis(
                                            this.maxYawVelocity,
                                            this.yawKp,
                                            this.yawKd,
                                            this.maxYawAcceleration
                                    ),
                                    new CreativeMouseFlightControl.Axis(
                                            this.maxRollVelocity,
                                            this.rollKp,
                                            this.rollKd,
                                            this.maxRollAcceleration
                                    )
                            )
                    );
            // Without a body sample no creative model exists, so the step outputs zero torque and
            // drops pilot and trim state. This return happens before the previous-rate bookkeeping
            // below.
            if (state.creativeMouseModel == null) {
                state.resetMousePilot();
                state.yawAimTrim = 0.0;
                state.pitchAimTrim = 0.0;
                return new TorqueCommand(
                        new Vector3d(), new Vector3d(), new Vector3d());
            }
        }
        // Creative parameters replace all configured gains and limits. These locals shadow the
        // fields for the rest of the step, while the redstone gains stay separate.
        CreativeMouseFlightControl.Parameters creativeResponse =
                state.creativeMouseAim
                        ? state.creativeMouseModel.parameters()
                        : null;
        double pitchKp = creativeResponse == null
                ? this.pitchKp
                : creativeResponse.pitch().kp();
        double pitchKd = creativeResponse == null
                ? this.pitchKd
                : creativeResponse.pitch().kd();
        double yawKp = creativeResponse == null
                ? this.yawKp
                : creativeResponse.yaw().kp();
        double yawKd = creativeResponse == null
                ? this.yawKd
                : creativeResponse.yaw().kd();
        double rollKp = creativeResponse == null
                ? this.rollKp
                : creativeResponse.roll().kp();
        double rollKd = creativeResponse == null
                ? this.rollKd
                : creativeResponse.roll().kd();
        double maxPitchAcceleration = creativeResponse == null
                ? this.maxPitchAcceleration
                : creativeResponse.pitch().acceleration();
        double maxYawAcceleration = creativeResponse == null
                ? this.maxYawAcceleration
                : creativeResponse.yaw().acceleration();
        double maxRollAcceleration = creativeResponse == null
                ? this.maxRollAcceleration
                : creativeResponse.roll().acceleration();
        double maxPitchVelocity = creativeResponse == null
                ? this.maxPitchVelocity
                : creativeResponse.pitch().maxRate();
        double maxYawVelocity = creativeResponse == null
                ? this.maxYawVelocity
                : creativeResponse.yaw().maxRate();
        double maxRollVelocity = creativeResponse == null
                ? this.maxRollVelocity
                : creativeResponse.roll().maxRate();

        ControlAxes axes = controlAxes();
        // worldToBody converts in place, so it works on a copy. angularVelocityWorld is used later
        // in world frame by the direction frame, pole reference and transport terms.
        Vector3d angularVelocityBody = new Vector3d(angularVelocityWorld);
        AttitudeTargetUtil.worldToBody(subLevel, angularVelocityBody);
        Vector3d angularVelocityPyr = controlAxisComponents(
                angularVelocityBody, axes);

        // The navigation rate includes an extra world-Y turn rate, expressed on the pitch, yaw and
        // roll control axes.
        Vector3d navigationTurnRate = navigating
                ? controlAxisComponents(AttitudeTargetUtil.rotateWorldToBody(
                        subLevel, navigation.turnMotion().rate()
                                .add(0.0, navigation.turnRateWorldY(), 0.0)),
                        axes)
                : new Vector3d();
        Vector3d navigationTurnAcceleration = navigating
                ? controlAxisComponents(AttitudeTargetUtil.rotateWorldToBody(
                        subLevel, navigation.turnMotion().acceleration()),
                        axes)
                : new Vector3d();

        DirectResponseTelemetry directResponse =
                completeDirectResponse(state, executionPath, angularVelocityPyr);

        double currentPitchVelocity = angularVelocityPyr.x;
        double currentYawVelocity = angularVelocityPyr.y;
        double currentRollVelocity = angularVelocityPyr.z;

        MouseFlightDirectionFrame directionFrame =
                new MouseFlightDirectionFrame(
                        forwardWorld,
                        AttitudeTargetUtil.rotateBodyToWorld(
                                subLevel,
                                axes.pitch()
                        )
                );

        Vector3d directionVelocity = directionFrame.rates(angularVelocityWorld);
        Vector3d navigationWorldRate = navigating
                ? navigation.turnMotion().rate().add(
                        0.0, navigation.turnRateWorldY(), 0.0)
                : new Vector3d();
        Vector3d navigationDirectionRate = directionFrame.rates(
                navigationWorldRate);
        boolean useFreshMouseTarget = hasFreshMouseTarget;
        boolean rateHandoffCapture = false;
        if (useFreshMouseTarget) {
            state.neutralHoldNoseRateHandoff = false;
            state.neutralHoldNoseSettledSteps = 0;
        } else if (!navigating) {
            rateHandoffCapture = advanceNeutralHoldRateHandoff(
                    state,
                    pitchVelocityOverride,
                    yawVelocityOverride,
                    currentPitchVelocity,
                    currentYawVelocity
            );
        }
        // When the rate handoff ends, the current nose becomes the held direction, so the hold
        // starts from where the aircraft now points.
        if (rateHandoffCapture) {
            targetWorld = forwardWorld;
            state.neutralHoldDirectionX = forwardWorld.x;
            state.neutralHoldDirectionY = forwardWorld.y;
            state.neutralHoldDirectionZ = forwardWorld.z;
            state.hasNeutralHoldDirection = true;
            state.neutralHoldCapturePending = false;
        } else if (useFreshMouseTarget) {
            // Nose following aims at the current nose, which makes the pointing error zero, and
            // the leveling pilot handles the roll.
            targetWorld = noseFollowTarget
                    ? forwardWorld
                    : targetSnapshot.direction();
            state.hasNeutralHoldDirection = false;
            state.neutralHoldCapturePending = false;
        } else {
            // Neutral hold captures the nose once and then keeps that direction. A pending capture
            // forces a new one.
            boolean shouldCaptureNeutralDirection =
                    state.neutralHoldCapturePending
                            || !state.hasNeutralHoldDirection;
            if (shouldCaptureNeutralDirection) {
                state.neutralHoldDirectionX = forwardWorld.x;
                state.neutralHoldDirectionY = forwardWorld.y;
                state.neutralHoldDirectionZ = forwardWorld.z;
                state.hasNeutralHoldDirection = true;
                state.neutralHoldCapturePending = false;
            }

            targetWorld = new Vector3d(
                    state.neutralHoldDirectionX,
                    state.neutralHoldDirectionY,
                    state.neutralHoldDirectionZ
            ).normalize();
        }
        Vector3d pointingErrorWorld = forwardWorld.cross(
                targetWorld,
                new Vector3d()
        );

        // Redstone signals 0..15 scale linearly to the configured maximum rate. Example: up 10,
        // down 5 gives 0.2*5/15 ≈ 0.067. Roll uses right minus left, while yaw uses left minus
        // right.
        double targetPitchVelocity =
                this.redstoneMaxPitchVelocity
                        * (this.pitchUpSignal - this.pitchDownSignal) / 15.0;
        double targetYawVelocity =
                this.redstoneMaxYawVelocity
                        * (this.yawLeftSignal - this.yawRightSignal) / 15.0;
        double targetRollVelocity =
                this.redstoneMaxRollVelocity
                        * (this.rollRightSignal - this.rollLeftSignal) / 15.0;

        AttitudeTargetUtil.rotateWorldToBody(
                subLevel,
                targetWorld
        );
        Vector3d pointingErrorBody = AttitudeTargetUtil.rotateWorldToBody(
                subLevel,
                pointingErrorWorld
        );
        // The measured bank may be replaced below by the pole reference bank.
        BankState currentBank = currentBankState(forwardWorld, upWorld);
        state.levelBankAngle = currentBank.radians();
        boolean mouseTargetSessionChanged =
                state.physicsMouseTargetSession != targetSnapshot.session();
        FlapControlAuthority.Snapshot flapAuthority =
                FlapControlAuthority.current(subLevel);
        MouseFlightPoleReference.Sample poleReference = null;
        // The pole reference carries over only within one mouse session on the same body, with
        // strictly increasing time and a gap of at most 250 ms (250_000_000 ns). Otherwise it is
        // rebuilt from null.
        if (!navigating && useFreshMouseTarget) {
            boolean continuousReference = !mouseTargetSessionChanged
                    && state.poleReferenceBody == subLevel
                    && nowNanos > state.lastPoleReferenceNanos
                    && nowNanos - state.lastPoleReferenceNanos
                            <= 250_000_000L;
            // Roll rate is scaled by the square root of the flap maneuver scale and roll
            // acceleration by the scale itself. Example: scale 0.25 gives half the rate and a
            // quarter of the acceleration. A roll redstone override gives the pole reference no
            // roll rate.
            double rollScale = flapAuthority.maneuverScale(axes.roll());
            poleReference = MouseFlightPoleReference.step(
                    continuousReference ? state.poleReference : null,
                    forwardWorld,
                    upWorld,
                    rollVelocityOverride
                            ? 0.0
                            : maxRollVelocity * Math.sqrt(rollScale),
                    maxRollAcceleration * rollScale,
                    timeStep
            );
            state.poleReference = poleReference.state();
            state.poleReferenceBody = subLevel;
            state.lastPoleReferenceNanos = nowNanos;
            if (poleReference.active()) {
                currentBank = bankState(
                        forwardWorld,
                        upWorld,
                        poleReference.up(),
                        1.0
                );
                // With an active pole reference, the roll component becomes spin about the nose
                // relative to the reference's own spin, not the absolute roll rate.
                directionVelocity.z =
                        angularVelocityWorld.dot(forwardWorld)
                                - poleReference.spinRate();
            }
            JointSolveSnapshot.put(
                    "mousePoleReference", poleReference.state());
        } else {
            // Clearing the reference makes the next activation start fresh.
            state.poleReference = null;
            state.poleReferenceBody = null;
            state.lastPoleReferenceNanos = 0L;
        }
        boolean manualAim =
                !navigating
                        && useFreshMouseTarget
                        && targetSnapshot.manualInput()
                        && !mouseAimSuspended;
        // The pilot runs only for manual aim or nose-follow leveling without pitch or yaw
        // override. The step must be finite and in (1e-6, 0.1] s, which rules out NaN and huge
        // catch-up steps.
        boolean pilotActive =
                (manualAim || noseFollowLeveling)
                        && !pitchVelocityOverride
                        && !yawVelocityOverride
                        && Double.isFinite(timeStep)
                        && timeStep
                                > 1.0e-6
                        && timeStep
                                <= 0.1;
        boolean pilotContinuous =
                pilotActive
                        && state.mousePilot
                                != null
                        && !mouseTargetSessionChanged
                        && state.mousePilotBody
                                == subLevel
                        && nowNanos
                                > state.mousePilotSampleNanos
                        && nowNanos
                                - state.mousePilotSampleNanos
                                <= 250_000_000L;
        // A break in pilot continuity (new session, other body, time not advancing or a gap over
        // 250 ms) discards the pilot memory. The bank plan flags are cleared only if a pilot
        // existed or is starting.
        if (!pilotContinuous) {
            if (state.mousePilot
                            != null
                    || pilotActive) {
                state.hasAutomaticBankPlan =
                        false;
                state.hasSlewedYawBankAuthority =
                        false;
            }
            state.resetMousePilot();
        }
        // Aim trim is allowed only for manual aim on the creative terminal or the direct path. It
        // also needs no redstone override, roll rate within 0.15 rad/s, full frame confidence and
        // a step in (0, 0.1] s.
        boolean aimTrimAllowed =
                manualAim
                        && (this instanceof CreativeFlightTerminal
                                || "direct".equals(executionPath))
                        && !pitchVelocityOverride
                        && !yawVelocityOverride
                        && !rollVelocityOverride
                        && Math.abs(
                                    directionVelocity.z)
                                <= 0.15
                        && directionFrame.confidence()
                                >= 1.0
                        && Double.isFinite(timeStep)
                        && timeStep > 0.0
                        && timeStep <= 0.1;
        // Trim keeps integrating only while the target has moved less than 0.01 degrees since the
        // last step. The dot product of the unit directions must be at least cos(0.01°) ≈
        // 0.99999998, so any real mouse motion clears both trims.
        boolean aimTrimContinuous =
                aimTrimAllowed
                        && !mouseTargetSessionChanged
                        && state.aimTrimBody == subLevel
                        && state.lastAimTrimSampleNanos
                                != 0L
                        && nowNanos
                                > state.lastAimTrimSampleNanos
                        && nowNanos
                                - state.lastAimTrimSampleNanos
                                <= 250_000_000L
                        && targetWorld.x
                                        * state.aimTrimTargetX
                                        + targetWorld.y
                                                * state.aimTrimTargetY
                                        + targetWorld.z
                                                * state.aimTrimTargetZ
                                >= Math.cos(
                                        Math.toRadians(
                                                0.01
                                        )
                                );
        if (!aimTrimContinuous) {
            state.yawAimTrim = 0.0;
            state.pitchAimTrim = 0.0;
        }
        // !(x > 1e-9) also catches NaN, so a disabled or invalid pitch axis never keeps a trim.
        if (!(pitchKp > 1.0e-9)
                || !(pitchKd > 1.0e-9)
                || !(maxPitchVelocity
                        > 1.0e-9)
                || !(maxPitchAcceleration
                        > 1.0e-9)) {
            state.pitchAimTrim = 0.0;
        }
        if (!(yawKp > 1.0e-9)
                || !(yawKd > 1.0e-9)
                || !(maxYawVelocity
                        > 1.0e-9)
                || !(maxYawAcceleration
                        > 1.0e-9)) {
            state.yawAimTrim = 0.0;
        }
        // A null body and 0L time act as "no sample", and the next step's continuity test requires
        // both to be set.
        state.aimTrimBody =
                aimTrimAllowed
                        ? subLevel
                        : null;
        state.lastAimTrimSampleNanos =
                aimTrimAllowed
                        ? nowNanos
                        : 0L;
        state.aimTrimTargetX =
                targetWorld.x;
        state.aimTrimTargetY =
                targetWorld.y;
        state.aimTrimTargetZ =
                targetWorld.z;

        HeadingError headingError;
        // A fresh target uses the stateful heading error, resetting its phase on a new session.
        // Without one the phase is reset and a stateless error is used.
        if (useFreshMouseTarget) {
            if (mouseTargetSessionChanged) {
                resetHorizontalHeadingPhase(state);
                state.physicsMouseTargetSession = targetSnapshot.session();
            }
            headingError = updateHorizontalHeadingError(
                    state,
                    forwardWorld,
                    targetWorld,
                    currentBank,
                    directionVelocity.y,
                    timeStep
            );
        } else {
            resetHorizontalHeadingPhase(state);
            state.physicsMouseTargetSession = targetSnapshot.session();
            headingError = statelessHorizontalHeadingError(forwardWorld, targetWorld);
        }

        Vector3d elevationAxisBody = AttitudeTargetUtil.rotateWorldToBody(
                subLevel,
                directionFrame.pitchAxis()
        );
        Vector3d headingAxisBody = AttitudeTargetUtil.rotateWorldToBody(
                subLevel,
                directionFrame.headingAxis()
        );
        // Flap authority is measured along the direction-frame axes, which differ from the body
        // axes when banked.
        double pitchManeuverScale =
                flapAuthority.maneuverScale(elevationAxisBody);
        double yawManeuverScale =
                flapAuthority.maneuverScale(headingAxisBody);
        double rollManeuverScale =
                flapAuthority.maneuverScale(axes.roll());
        // Rate limits scale with the square root of the maneuver scale, acceleration limits with
        // the scale itself.
        double pitchRateScale = Math.sqrt(pitchManeuverScale);
        double yawRateScale = Math.sqrt(yawManeuverScale);

        // The bank limit comes from the navigation maximum, which navigation may tighten further.
        double bankLimit = navigating
                ? navigation.limitBankRadians(
                        Math.toRadians(getNavigationMaxBankDegrees()))
                : Math.toRadians(getNavigationMaxBankDegrees());
        // A roll override evaluates the budget at full flap scale.
        FixedWingExecutionBudget.Limits executionBudget =
                FixedWingExecutionBudget.terminal(
                        maxRollVelocity,
                        maxRollAcceleration,
                        state.throttle,
                        rollVelocityOverride
                                ? 1.0
                                : rollManeuverScale,
                        currentBank.radians()
                );
        if (navigating
                && !rollVelocityOverride
                && Double.isFinite(timeStep)
                && timeStep > 0.0
                && timeStep <= 0.1) {
            // A change in roll rate, roll acceleration, throttle or maxBankDegrees restarts the
            // execution clock. After a non-navigating step the stored rate is NaN, so this branch
            // always fires. isFinite(NaN) then skips the history reset, which was already done at
            // that point.
            if (state.executionConfigRate != maxRollVelocity
                    || state.executionConfigAcceleration
                            != maxRollAcceleration
                    || state.executionConfigThrottle
                            != state.throttle
                    || state.executionConfigBank
                            != maxBankDegrees) {
                if (Double.isFinite(
                        state.executionConfigRate
                )) {
                    state.executionHistory.reset();
                }
                state.executionTime = 0.0;
            }
            state.executionConfigRate =
                    maxRollVelocity;
            state.executionConfigAcceleration =
                    maxRollAcceleration;
            state.executionConfigThrottle =
                    state.throttle;
            state.executionConfigBank =
                    maxBankDegrees;
            state.executionTime +=
                    timeStep;
            double requestedBank =
                    headingBankAngle(headingError)
                            + navigation.turnBankRadians();
            NavigationControlCommand.ManeuverRecovery recoveryMode =
                    navigation.maneuverRecovery();
            // All three landing modes count as a landing turn for the evidence below.
            boolean landingTurn =
                    recoveryMode
                                    == NavigationControlCommand
                                            .ManeuverRecovery
                                            .LANDING_TURN
                            || recoveryMode
                                    == NavigationControlCommand
                                            .ManeuverRecovery
                                            .LANDING_RETURN
                            || recoveryMode
                                    == NavigationControlCommand
                                            .ManeuverRecovery
                                            .LANDING_RETURN_LOADED;
            boolean automaticAxes =
                    !pitchVelocityOverride
                            && !yawVelocityOverride
                            && !rollVelocityOverride
                            && directionFrame.confidence()
                                    >= 1.0;
            // Evidence counts only in probe modes, or landing turns with full automatic axes. It
            // also needs a prior automatic bank plan, a bank confidence above 0.8, and no level,
            // ground-roll or landing-approach request.
            FixedWingExecutionBudget.Evidence evidence =
                    new FixedWingExecutionBudget.Evidence(
                            (navigation.maneuverRecovery()
                                            == NavigationControlCommand
                                                    .ManeuverRecovery
                                                    .PROBE
                                    || navigation.maneuverRecovery()
                                            == NavigationControlCommand
                                                    .ManeuverRecovery
                                                    .ENTRY_PROBE
                                    || (landingTurn && automaticAxes))
                                    && !navigation.level()
                                    && !navigation.groundRoll()
                                    && !navigation.landingApproach()
                                    && state.hasAutomaticBankPlan
                                    && currentBank.confidence()
                                            > 0.8,
                            flapAuthority.available(),
                            requestedBank,
                            state.plannedBankAngle,
                            state.plannedBankVelocity,
                            directionVelocity.z
                                    - navigationDirectionRate.z,
                            Math.acos(
                                    clamp(
                                            forwardWorld.dot(
                                                    targetWorld
                                            ),
                                            -1.0,
                                            1.0
                                    )
                            ),
                            flapAuthority
                                    .accelerationError(),
                            navigation.orbitProbe(),
                            navigation
                                            .maneuverRecovery()
                                    == NavigationControlCommand
                                            .ManeuverRecovery
                                            .ENTRY_PROBE
                    );
            // Settled means total angular speed at most 3°/s (≈ 0.052 rad/s). Squared values are
            // compared to avoid a square root.
            boolean departureSettled =
                    automaticAxes
                            && angularVelocityPyr
                                    .lengthSquared()
                            <= Math.pow(
                                    Math.toRadians(
                                            3.0
                                    ),
                                    2.0
                            );
            // Each recovery mode picks its own budget history update. LEGACY receives no evidence.
            executionBudget =
                    switch (recoveryMode) {
                        case DEPARTURE -> state.executionHistory.departure(
                                executionBudget,
                                state.executionTime,
                                bankLimit
                        );
                        case LANDING_TURN ->
                                state.executionHistory.updateLandingTurn(
                                        executionBudget,
                                        state.executionTime,
                                        bankLimit,
                                        evidence,
                                        departureSettled
                                );
                        case LANDING_RETURN,
                             LANDING_RETURN_LOADED ->
                                state.executionHistory.updateLandingReturn(
                                        executionBudget,
                                        state.executionTime,
                                        bankLimit,
                                        evidence,
                                        departureSettled,
                                        recoveryMode
                                                == NavigationControlCommand
                                                        .ManeuverRecovery
                                                        .LANDING_RETURN_LOADED
                                );
                        default -> state.executionHistory.update(
                                executionBudget,
                                state.executionTime,
                                bankLimit,
                                recoveryMode
                                        == NavigationControlCommand
                                                .ManeuverRecovery
                                                .LEGACY
                                        ? FixedWingExecutionBudget
                                                .Evidence.NONE
                                        : evidence,
                                departureSettled
                        );
                    };
            JointSolveSnapshot.put(
                    "terminalBudgetRecovery",
                    executionBudget.recovery()
            );
        } else {
            // Leaving navigation or taking roll override drops the budget history and clock.
            state.executionHistory.reset();
            state.executionTime = 0.0;
            // NaN never compares equal, so the next navigating step is forced through the
            // reconfiguration branch.
            state.executionConfigRate = Double.NaN;
        }
        state.executionBudget = executionBudget;
        double maneuverBankLimit =
                executionBudget.goalBank(bankLimit);
        MouseFlightPilot.Guidance pilotGuidance = null;
        if (pilotActive) {
            // The yaw-to-pitch rate ratio is 1.0 when pitch has no rate limit and 0.0 when yaw is
            // disabled. Otherwise it is maxYawVelocity / maxPitchVelocity, which is 1.0 with the
            // defaults. Pitch and roll authority also need a flap maneuver scale above 0.2.
            pilotGuidance = MouseFlightPilot.guide(
                    state.mousePilot == null
                            ? null
                            : state.mousePilot.memory(),
                    forwardWorld,
                    upWorld,
                    targetWorld,
                    Math.toRadians(
                            this.aggressiveTurnDegrees
                    ),
                    maxRollVelocity,
                    timeStep,
                    pitchKp > 1.0e-9
                            && maxPitchVelocity
                                    > 1.0e-9
                            && maxPitchAcceleration
                                    > 1.0e-9
                            && flapAuthority
                                    .maneuverScale(
                                            axes.pitch()
                                    )
                                    > 0.2,
                    !rollVelocityOverride
                            && rollKp > 1.0e-9
                            && maxRollVelocity
                                    > 1.0e-9
                            && maxRollAcceleration
                                    > 1.0e-9
                            && rollManeuverScale
                                    > 0.2,
                    maxPitchVelocity
                                    > 1.0e-9
                            ? (yawKp
                                                    > 1.0e-9
                                            && maxYawAcceleration
                                                    > 1.0e-9
                                    ? maxYawVelocity
                                            / maxPitchVelocity
                                    : 0.0)
                            : 1.0,
                    angularVelocityPyr,
                    Math.toRadians(
                            this.maxBankDegrees
                    ),
                    maxRollAcceleration,
                    targetSnapshot
                            .levelingAngleRadians(),
                    poleReference
            );
            state.mousePilot = pilotGuidance;
            // A leveling error is flagged only while leveling without roll override and with the
            // roll error above 3 degrees.
            state.manualLevelingError =
                    !rollVelocityOverride
                            && pilotGuidance
                                    .memory()
                                    .leveling()
                            && Math.abs(
                                        pilotGuidance
                                                .rollError()
                                    )
                                    > Math.toRadians(
                                            3.0
                                    );
            state.mousePilotBody =
                    subLevel;
            state.mousePilotSampleNanos =
                    nowNanos;
            // Trim is cleared whenever the nose is more than 2 degrees off, so it only builds up
            // near the target.
            if (pilotGuidance.angle()
                    > Math.toRadians(
                            2.0
                    )) {
                state.yawAimTrim = 0.0;
                state.pitchAimTrim = 0.0;
            }
        }
        // A level request forces zero bank. Otherwise heading bank plus the navigation turn bank
        // is clamped to the budget's goal bank, and pilot guidance overrides it below.
        double rawBankAngle = navigating && navigation.level()
                ? 0.0
                : clamp(
                        headingBankAngle(headingError)
                                + (navigating
                                        ? navigation.turnBankRadians()
                                        : 0.0),
                        -maneuverBankLimit,
                        maneuverBankLimit
                );
        if (pilotGuidance != null) {
            rawBankAngle = pilotGuidance.bankGoal();
        }

        // Pilot guidance gives a bank goal with no planned rate or acceleration feedforward.
        AutomaticBankPlan bankPlan = pilotGuidance != null
                ? new AutomaticBankPlan(
                        pilotGuidance.bankGoal(),
                        0.0,
                        0.0,
                        false
                )
                : updateAutomaticBankPlan(
                        state,
                        rawBankAngle,
                        bankLimit,
                        currentBank,
                        directionVelocity.z - navigationDirectionRate.z,
                        rollVelocityOverride,
                        mouseTargetSessionChanged,
                        nowNanos,
                        timeStep,
                        executionBudget,
                        navigating
                                && !"direct".equals(executionPath)
                );
        double bankAngle = bankPlan.angle();
        DesiredAttitude desired = desiredAttitude(
                targetWorld,
                upWorld,
                bankAngle
        );
        Vector3d desiredUp = desired.up();
        if (navigating) {
            Quaterniond renderTarget =
                    NavigationRenderTarget.renderTargetOrientation(
                            targetWorld,
                            desiredUp,
                            AttitudeTargetUtil.rotateBodyToWorld(
                                    subLevel,
                                    axes.pitch()
                            )
                    );
            state.navigationRenderTarget =
                    new NavigationRenderTarget(
                            renderTarget.x,
                            renderTarget.y,
                            renderTarget.z,
                            renderTarget.w,
                            nowNanos
                    );
        }

        // Up projected onto the plane normal to the target. Under 1e-8 squared length (1e-4
        // length), up and target are nearly parallel, so the level up is used instead.
        Vector3d actualUp = new Vector3d(upWorld)
                .sub(new Vector3d(targetWorld)
                        .mul(upWorld.dot(targetWorld)));
        if (actualUp.lengthSquared() < 1.0e-8) {
            actualUp.set(desired.levelUp());
        } else {
            actualUp.normalize();
        }

        // atan2 of the sine along the target and the clamped cosine gives a signed roll error in
        // (-π, π].
        double rollErrorSin = targetWorld.dot(
                actualUp.cross(desiredUp, new Vector3d()));
        double rollErrorCos = clamp(actualUp.dot(desiredUp), -1.0, 1.0);
        double attitudeRollError = Math.atan2(rollErrorSin, rollErrorCos);
        double bankRollError = wrapRadians(bankAngle - currentBank.radians());
        double rollError = blendWrappedAngles(
                attitudeRollError,
                bankRollError,
                currentBank.confidence()
        );
        // Any positive bank confidence replaces the blend with the pure bank error. The blended
        // value survives only at confidence zero, and pilot guidance overrides both below.
        if (currentBank.confidence() > 0.0) {
            rollError = bankRollError;
        }
        if (pilotGuidance != null) {
            rollError = pilotGuidance.rollError();
        }

        double desiredYawBankAuthority = rollVelocityOverride
                || pilotGuidance != null
                ? 1.0
                : desiredYawAuthorityFromBankPlan(
                        rawBankAngle,
                        bankAngle,
                        currentBank
                );
        double yawBankAuthority = pilotGuidance != null
                ? 1.0
                : updateYawBankAuthority(
                        state,
                        desiredYawBankAuthority,
                        rollVelocityOverride,
                        bankPlan.reanchored(),
                        timeStep
                );
        // Yaw trim is dropped while bank is still limiting yaw authority.
        if (yawBankAuthority < 0.99) {
            state.yawAimTrim = 0.0;
        }

        double pitchVelocityDerivative = 0.0;
        double yawVelocityDerivative = 0.0;
        double rollVelocityDerivative = 0.0;
        // A derivative needs a previous sample and a step above 1e-6 s to avoid dividing by almost
        // nothing. Example: pitch rate 0.10 to 0.12 in 0.05 s gives 0.4 rad/s².
        boolean hasMeasuredAngularAcceleration =
                state.hasPreviousAngularVelocity && timeStep > 1.0e-6;

        if (hasMeasuredAngularAcceleration) {
            pitchVelocityDerivative = (currentPitchVelocity - state.previousPitchVelocity) / timeStep;
            yawVelocityDerivative = (currentYawVelocity - state.previousYawVelocity) / timeStep;
            rollVelocityDerivative = (currentRollVelocity - state.previousRollVelocity) / timeStep;
        }

        // Braking feedback runs only with flap authority, no overrides, full frame confidence, and
        // outside the direct path.
        boolean brakingContext =
                flapAuthority.available()
                        && !pitchVelocityOverride
                        && !yawVelocityOverride
                        && !rollVelocityOverride
                        && directionFrame.confidence()
                                >= 1.0
                        && !"direct".equals(executionPath);
        // Yaw braking needs the same body and session, a valid earlier sample, and a gap of at
        // most 250 ms.
        boolean brakingContinuous =
                brakingContext
                        && state.yawBrakingBody == subLevel
                        && !mouseTargetSessionChanged
                        && state.lastYawBrakingSampleNanos != 0L
                        && nowNanos > state.lastYawBrakingSampleNanos
                        && nowNanos - state.lastYawBrakingSampleNanos <= 250_000_000L;
        if (!brakingContinuous) {
            state.yawBrakingFeedback = DirectionalBrakingFeedback.State.empty();
        }
        if (brakingContinuous) {
            if (state.hasPreviousDirectionVelocity) {
                // Configured brake is the smaller of the scaled acceleration limit and the damping
                // implied by full rate. Example: yaw min(4.0*1, 1.8*0.2*1*1) = 0.36 rad/s² at full
                // throttle and full flap scale.
                double configuredBrake =
                        Math.min(
                                maxYawAcceleration * yawManeuverScale,
                                yawKd * maxYawVelocity * state.throttle * yawRateScale
                        );
                // The previous command is counted only if it was itself produced in braking
                // context. Otherwise it is treated as zero, so observation does not credit
                // unguided output.
                state.yawBrakingFeedback = DirectionalBrakingFeedback.observe(
                        state.yawBrakingFeedback,
                        state.previousHeadingVelocity,
                        directionVelocity.y,
                        state.previousYawCommandGuided ? state.previousHeadingCommandAcceleration : 0.0,
                        configuredBrake,
                        timeStep
                );
            }
        }
        state.yawBrakingBody = brakingContext ? subLevel : null;
        state.lastYawBrakingSampleNanos = brakingContext ? nowNanos : 0L;
        boolean pitchBrakingContinuous =
                brakingContext
                        && state.pitchBrakingBody == subLevel
                        && !mouseTargetSessionChanged
                        && state.lastPitchBrakingSampleNanos != 0L
                        && nowNanos > state.lastPitchBrakingSampleNanos
                        && nowNanos - state.lastPitchBrakingSampleNanos
                                <= 250_000_000L;
        if (!pitchBrakingContinuous) {
            state.pitchBrakingFeedback =
                    DirectionalBrakingFeedback.State.empty();
        }
        if (pitchBrakingContinuous && state.hasPreviousDirectionVelocity) {
            double configuredBrake =
                    Math.min(
                            maxPitchAcceleration * pitchManeuverScale,
                            pitchKd
                                    * maxPitchVelocity
                                    * state.throttle
                                    * pitchRateScale
                    );
            state.pitchBrakingFeedback =
                    DirectionalBrakingFeedback.observe(
                            state.pitchBrakingFeedback,
                            state.previousElevationVelocity,
                            directionVelocity.x,
                            state.previousPitchCommandGuided
                                    ? state.previousElevationCommandAcceleration
                                    : 0.0,
                            configuredBrake,
                            timeStep
                    );
        }
        state.pitchBrakingBody = brakingContext ? subLevel : null;
        state.lastPitchBrakingSampleNanos =
                brakingContext ? nowNanos : 0L;

        // The previous rates must be stored only after the derivatives above use them and before
        // the next step. Moving this earlier would make every derivative zero.
        state.previousPitchVelocity = currentPitchVelocity;
        state.previousYawVelocity = currentYawVelocity;
        state.previousRollVelocity = currentRollVelocity;
        state.hasPreviousAngularVelocity = true;

        // Outside an override the PD state is set to null. The next override therefore starts with
        // a zero filtered derivative, and its first step does not trust the measured acceleration.
        state.redstonePitchPd = pitchVelocityOverride
                ? RedstoneAngularVelocityPd.step(
                        targetPitchVelocity,
                        currentPitchVelocity,
                        pitchVelocityDerivative,
                        state.redstonePitchPd == null
                                ? 0.0
                                : state.redstonePitchPd.filteredDerivative(),
                        redstonePitchKp,
                        redstonePitchKd,
                        timeStep,
                        hasMeasuredAngularAcceleration
                                && state.redstonePitchPd != null
                )
                : null;
        state.redstoneYawPd = yawVelocityOverride
                ? RedstoneAngularVelocityPd.step(
                        targetYawVelocity,
                        currentYawVelocity,
                        yawVelocityDerivative,
                        state.redstoneYawPd == null
                                ? 0.0
                                : state.redstoneYawPd.filteredDerivative(),
                        redstoneYawKp,
                        redstoneYawKd,
                        timeStep,
                        hasMeasuredAngularAcceleration
                                && state.redstoneYawPd != null
                )
                : null;
        state.redstoneRollPd = rollVelocityOverride
                ? RedstoneAngularVelocityPd.step(
                        targetRollVelocity,
                        currentRollVelocity,
                        rollVelocityDerivative,
                        state.redstoneRollPd == null
                                ? 0.0
                                : state.redstoneRollPd.filteredDerivative(),
                        redstoneRollKp,
                        redstoneRollKd,
                        timeStep,
                        hasMeasuredAngularAcceleration
                                && state.redstoneRollPd != null
                )
                : null;

        state.elevationError = directionFrame.elevationError(targetWorld);
        state.desiredElevationVelocity = Double.NaN;
        state.pitchProfileBrakingAcceleration = Double.NaN;
        state.pitchObservedBrakeAlpha = Double.NaN;
        state.pitchExecutedBrakeAlpha = Double.NaN;
        state.pitchFollowingDelaySeconds =
                brakingContext ? flapAuthority.followingDelaySeconds() : 0.0;
        double relativeElevationVelocity =
                directionVelocity.x - navigationDirectionRate.x;
        double pitchResponseVelocity = directionVelocity.x;
        // This predicts the pitch rate one following delay ahead, so braking starts before the
        // flaps catch up. Example: rate 0.10, relative acceleration 2.0 rad/s², delay 0.05 s gives
        // 0.10 + 2.0*0.05 = 0.20. This window allows steps up to 0.25 s, not 0.1.
        if (pitchBrakingContinuous
                && state.hasPreviousDirectionVelocity
                && timeStep > 1.0e-6
                && timeStep <= 0.25) {
            double relativeAcceleration =
                    clamp(
                            (relativeElevationVelocity
                                    - state.previousRelativeElevationVelocity)
                                    / timeStep,
                            -maxPitchAcceleration,
                            maxPitchAcceleration
                    );
            pitchResponseVelocity +=
                    relativeAcceleration * state.pitchFollowingDelaySeconds;
        }
        state.pitchResponseVelocity = pitchResponseVelocity;
        double requestedElevationAcceleration;
        // The profile path needs every gain and limit positive, with throttle applied to the rate.
        // Otherwise a plain PD on the elevation error and relative rate is used.
        if (pitchKp > 1.0e-9
                && pitchKd > 1.0e-9
                && maxPitchVelocity * state.throttle > 1.0e-9
                && maxPitchAcceleration > 1.0e-9) {
            // Above 0.03 rad/s the motion sign follows the rate, otherwise the error. It selects
            // which direction's braking capability applies.
            double motionSign = Math.abs(directionVelocity.x) > 0.03
                    ? Math.signum(directionVelocity.x)
                    : Math.signum(state.elevationError);
            double configuredBrake =
                    Math.min(
                            maxPitchAcceleration * pitchManeuverScale,
                            pitchKd
                                    * maxPitchVelocity
                                    * state.throttle
                                    * pitchRateScale
                    );
            state.pitchObservedBrakeAlpha =
                    state.pitchBrakingFeedback.observed(motionSign);
            state.pitchExecutedBrakeAlpha = brakingContext
                    ? flapAuthority.brakingAcceleration(
                            elevationAxisBody,
                            motionSign
                    )
                    : Double.NaN;
            // The braking limit is the smallest of the configured, observed and executed values.
            // NaN estimates are skipped, so with no data the configured brake alone applies.
            double brakingLimit =
                    Double.isFinite(state.pitchObservedBrakeAlpha)
                            ? Math.min(
                                    configuredBrake,
                                    state.pitchObservedBrakeAlpha
                            )
                            : configuredBrake;
            if (Double.isFinite(state.pitchExecutedBrakeAlpha)) {
                brakingLimit = Math.min(
                        brakingLimit,
                        state.pitchExecutedBrakeAlpha
                );
            }
            // Manual aim plans pitch with the step time, and otherwise the stopping envelope is
            // used.
            YawStoppingEnvelope.Profile pitchProfile =
                    manualAim
                            ? MouseFlightAimControl.plan(
                                    state.elevationError,
                                    maxPitchVelocity * state.throttle * pitchRateScale,
                                    maxPitchAcceleration * pitchManeuverScale,
                                    pitchKp,
                                    pitchKd,
                                    1.0,
                                    brakingLimit,
                                    state.pitchFollowingDelaySeconds,
                                    timeStep
                            )
                            : YawStoppingEnvelope.plan(
                                    state.elevationError,
                                    maxPitchVelocity * state.throttle * pitchRateScale,
                                    maxPitchAcceleration * pitchManeuverScale,
                                    pitchKp,
                                    pitchKd,
                                    1.0,
                                    brakingLimit,
                                    state.pitchFollowingDelaySeconds
                            );
            // The navigation direction rate is added as a feedforward before the rate clamp.
            state.desiredElevationVelocity = clamp(
                    pitchProfile.targetVelocity()
                            + navigationDirectionRate.x,
                    -maxPitchVelocity
                            * state.throttle
                            * pitchRateScale,
                    maxPitchVelocity
                            * state.throttle
                            * pitchRateScale
            );
            state.pitchProfileBrakingAcceleration =
                    pitchProfile.brakingAcceleration();
            double rateGain = manualAim
                    ? MouseFlightAimControl.rateFeedbackGain(
                            pitchKd,
                            timeStep,
                            pitchProfile.brakingAcceleration(),
                            configuredBrake
                    )
                    : pitchKd;
            requestedElevationAcceleration = rateGain * (
                    state.desiredElevationVelocity
                            - pitchResponseVelocity
            );
        } else {
            requestedElevationAcceleration = pitchKp * state.elevationError
                    - pitchKd * (directionVelocity.x
                            - navigationDirectionRate.x);
        }
        // Trim applies only to configured gains, never to creative parameters.
        if (creativeResponse == null) {
            requestedElevationAcceleration += state.pitchAimTrim;
        }
        // limitAngularVelocity can return values outside the acceleration bounds, so the result is
        // clamped again after it.
        double elevationAcceleration = clamp(
                limitAngularVelocity(
                        clamp(
                                requestedElevationAcceleration,
                                -maxPitchAcceleration,
                                maxPitchAcceleration
                        ),
                        directionVelocity.x,
                        maxPitchVelocity * state.throttle,
                        timeStep
                ),
                -maxPitchAcceleration,
                maxPitchAcceleration
        );
        // The heading error is negated to match the yaw rate sign and multiplied by its
        // confidence. An unreliable heading therefore asks for proportionally less yaw.
        double signedYawError =
                -headingError.radians() * headingError.confidence();
        // The yaw-error phase is reset on every step, so the yaw path keeps no error history of
        // its own. Any heading history lives in the horizontal heading phase updated above.
        resetYawErrorPhase(state);
        double desiredYawVelocity = Double.NaN;
        double yawProfileResponseTime = Double.NaN;
        double yawProfileBrakingAcceleration = Double.NaN;
        state.yawObservedBrakeAlpha = Double.NaN;
        state.yawExecutedBrakeAlpha = Double.NaN;
        state.yawFollowingDelaySeconds =
                brakingContext ? flapAuthority.followingDelaySeconds() : 0.0;
        double requestedHeadingAcceleration;
        if (yawKp > 1.0e-9
                && yawKd > 1.0e-9
                && maxYawVelocity * state.throttle > 1.0e-9
                && maxYawAcceleration > 1.0e-9) {
            double motionSign = Math.abs(directionVelocity.y) > 0.03
                    ? Math.signum(directionVelocity.y)
                    : Math.signum(signedYawError);
            double configuredBrake =
                    Math.min(
                            maxYawAcceleration * yawManeuverScale,
                            yawKd * maxYawVelocity * state.throttle * yawRateScale
                    );
            state.yawObservedBrakeAlpha =
                    state.yawBrakingFeedback.observed(motionSign);
            state.yawExecutedBrakeAlpha = brakingContext
                    ? flapAuthority.brakingAcceleration(
                            headingAxisBody,
                            motionSign
                    )
                    : Double.NaN;
            double brakingLimit =
                    Double.isFinite(state.yawObservedBrakeAlpha)
                            ? Math.min(
                                    configuredBrake,
                                    state.yawObservedBrakeAlpha
                            )
                            : configuredBrake;
            if (Double.isFinite(state.yawExecutedBrakeAlpha)) {
                brakingLimit = Math.min(
                        brakingLimit,
                        state.yawExecutedBrakeAlpha
                );
            }
            // Separate stopping limits for each turn direction are stored in the execution budget,
            // and continuity is kept per execution key.
            if (brakingContext) {
                double positiveBrake = headingBrakingLimit(
                        configuredBrake,
                        state.yawBrakingFeedback.observed(1.0),
                        flapAuthority.brakingAcceleration(
                                headingAxisBody,
                                1.0
                        )
                );
                double negativeBrake = headingBrakingLimit(
                        configuredBrake,
                        state.yawBrakingFeedback.observed(-1.0),
                        flapAuthority.brakingAcceleration(
                                headingAxisBody,
                                -1.0
                        )
                );
                FixedWingExecutionBudget.HeadingStopping stopping =
                        new FixedWingExecutionBudget.HeadingStopping(
                                true,
                                positiveBrake,
                                negativeBrake,
                                state.yawFollowingDelaySeconds,
                                directionVelocity.y
                        );
                stopping = state.executionContinuity.constrain(
                        state.executionKey,
                        nowNanos,
                        stopping,
                        state.yawBrakingFeedback
                                .observed(1.0),
                        state.yawBrakingFeedback
                                .observed(-1.0),
                        timeStep
                );
                state.executionBudget =
                        state.executionBudget
                                .withHeadingStopping(
                                        stopping
                                );
                state.executionContinuity.remember(
                        state.executionKey,
                        nowNanos,
                        state.executionHistory,
                        state.executionBudget
                );
            }
            YawStoppingEnvelope.Profile manualProfile =
                    manualAim
                            ? MouseFlightAimControl.plan(
                                    signedYawError,
                                    maxYawVelocity * state.throttle * yawRateScale,
                                    maxYawAcceleration * yawManeuverScale,
                                    yawKp,
                                    yawKd,
                                    yawBankAuthority,
                                    brakingLimit,
                                    state.yawFollowingDelaySeconds,
                                    timeStep
                            )
                            : null;
            // Manual aim uses the aim planner with the step time, and automatic flight uses the
            // continuous yaw planner.
            YawRateProfile yawProfile = manualAim
                    ? new YawRateProfile(
                            manualProfile.targetVelocity(),
                            manualProfile.responseTime(),
                            manualProfile.brakingAcceleration()
                    )
                    : planContinuousYawRate(
                            signedYawError,
                            maxYawVelocity * state.throttle * yawRateScale,
                            maxYawAcceleration * yawManeuverScale,
                            yawKp,
                            yawKd,
                            yawBankAuthority,
                            brakingLimit,
                            state.yawFollowingDelaySeconds
                    );
            desiredYawVelocity = clamp(
                    yawProfile.targetVelocity()
                            + navigationDirectionRate.y,
                    -maxYawVelocity
                            * state.throttle
                            * yawRateScale,
                    maxYawVelocity
                            * state.throttle
                            * yawRateScale
            );
            yawProfileResponseTime = yawProfile.responseTime();
            yawProfileBrakingAcceleration =
                    yawProfile.brakingAcceleration();
            double rateGain = manualAim
                    ? MouseFlightAimControl.rateFeedbackGain(
                            yawKd,
                            timeStep,
                            yawProfile.brakingAcceleration(),
                            configuredBrake
                    )
                    : yawKd;
            requestedHeadingAcceleration = rateGain
                    * (
                            desiredYawVelocity
                                    - directionVelocity.y
                    );
        } else {
            // The fallback uses the sine of the yaw error, so a reversed heading does not command
            // a maximal turn, and it is scaled by bank authority.
            requestedHeadingAcceleration = yawKp * Math.sin(signedYawError)
                    * yawBankAuthority
                    - yawKd * (directionVelocity.y - navigationDirectionRate.y);
        }
        if (creativeResponse == null) {
            requestedHeadingAcceleration += state.yawAimTrim;
        }
        double headingAcceleration = clamp(
                limitAngularVelocity(
                        clamp(
                                requestedHeadingAcceleration,
                                -maxYawAcceleration,
                                maxYawAcceleration
                        ),
                        directionVelocity.y,
                        maxYawVelocity * state.throttle,
                        timeStep
                ),
                -maxYawAcceleration,
                maxYawAcceleration
        );
        // Bank acceleration is the plan feedforward plus P on roll error plus D on the gap between
        // planned rate (with navigation rate) and measured roll rate.
        double requestedBankAcceleration = bankPlan.acceleration()
                + rollKp * rollError
                + rollKd * (bankPlan.velocity()
                        + navigationDirectionRate.z
                        - directionVelocity.z);
        double bankAcceleration = clamp(
                limitAngularVelocity(
                        clamp(
                                requestedBankAcceleration,
                                -maxRollAcceleration,
                                maxRollAcceleration
                        ),
                        directionVelocity.z,
                        maxRollVelocity * state.throttle,
                        timeStep
                ),
                -maxRollAcceleration,
                maxRollAcceleration
        );
        // The protected value is blended in by bank confidence. Confidence 0.5 moves halfway
        // toward it.
        if (!rollVelocityOverride && currentBank.confidence() > 0.0) {
            double protectedBankAcceleration =
                    MouseFlightControlMath.limitAutomaticBankAcceleration(
                            bankAcceleration,
                            currentBank.radians(),
                            directionVelocity.z,
                            bankLimit,
                            maxRollAcceleration,
                            maxRollVelocity * state.throttle,
                            timeStep
                    );
            bankAcceleration +=
                    currentBank.confidence()
                            * (protectedBankAcceleration
                                    - bankAcceleration);
        }

        Vector3d relativeWorldRate =
                new Vector3d(angularVelocityWorld).sub(navigationWorldRate);
        // Direction-frame accelerations are mapped into world space, and the transport term adds
        // what the moving frame needs on its own.
        Vector3d guidedWorldAcceleration =
                directionFrame.worldMotion(
                        new Vector3d(
                                elevationAcceleration,
                                headingAcceleration,
                                bankAcceleration
                        )
                ).add(directionFrame.transport(
                        relativeWorldRate,
                        angularVelocityWorld
                ));
        double frameConfidence = directionFrame.confidence();
        // Near the pole of the direction frame, heading and elevation lose meaning. The result is
        // blended toward pole damping with weight 1 - confidence, so confidence 0.3 takes 70% of
        // the pole acceleration.
        if (frameConfidence < 1.0) {
            // The pitch-axis term adds pitchKd times the relative elevation rate back onto the
            // request. In the fallback branch that leaves only pitchKp times the elevation error
            // plus trim, so rate damping near the pole comes from poleDamping alone.
            Vector3d poleAcceleration =
                    directionFrame
                            .poleDamping(
                                    relativeWorldRate,
                                    pitchKd,
                                    yawKd,
                                    rollKd
                            )
                            .fma(
                                    requestedElevationAcceleration
                                            + pitchKd
                                                    * (
                                                            directionVelocity.x
                                                                    - navigationDirectionRate.x
                                                    ),
                                    directionFrame.pitchAxis()
                            );
            if (poleReference != null && poleReference.active()) {
                Vector3d error =
                        forwardWorld.cross(targetWorld, new Vector3d());
                double sine = error.length();
                double angle = Math.atan2(
                        sine,
                        clamp(
                                forwardWorld.dot(targetWorld),
                                -1.0,
                                1.0
                        )
                );
                // The cross product is rescaled into a rotation vector (axis times angle). When
                // sine is tiny and the angle is over 1 rad, nose and target are nearly opposite,
                // so forward × pole up supplies the turn axis. When the angle is near zero the
                // error is left near zero.
                if (sine > 1.0e-8) {
                    error.mul(angle / sine);
                } else if (angle > 1.0) {
                    error.set(
                            forwardWorld.cross(
                                    poleReference.up(),
                                    new Vector3d()
                            )
                    ).mul(angle);
                }
                Vector3d errorBody =
                        AttitudeTargetUtil.rotateWorldToBody(subLevel, error);
                double pitchAlpha =
                        poleAxisAcceleration(
                                errorBody.dot(axes.pitch()),
                                currentPitchVelocity,
                                pitchKp,
                                pitchKd,
                                maxPitchVelocity,
                                maxPitchAcceleration,
                                pitchManeuverScale,
                                flapAuthority.brakingAcceleration(
                                        axes.pitch(),
                                        Math.signum(currentPitchVelocity)
                                )
                        );
                double yawAlpha =
                        poleAxisAcceleration(
                                errorBody.dot(axes.yaw()),
                                currentYawVelocity,
                                yawKp,
                                yawKd,
                                maxYawVelocity,
                                maxYawAcceleration,
                                yawManeuverScale,
                                flapAuthority.brakingAcceleration(
                                        axes.yaw(),
                                        Math.signum(currentYawVelocity)
                                )
                        );
                poleAcceleration =
                        AttitudeTargetUtil.rotateBodyToWorld(
                                subLevel,
                                new Vector3d(axes.pitch())
                                        .mul(pitchAlpha)
                                        .fma(yawAlpha, axes.yaw())
                        );
            }
            guidedWorldAcceleration.lerp(
                    poleAcceleration,
                    1.0 - frameConfidence
            );
        }
        // forwardWorld is a unit vector, so adding (wanted - current) along it replaces the
        // forward component exactly. The roll axis then carries the bank command plus the pole
        // reference spin acceleration, whatever the blend above produced.
        if (poleReference != null && poleReference.active()) {
            guidedWorldAcceleration.fma(
                    bankAcceleration
                            + poleReference.spinAcceleration()
                            - guidedWorldAcceleration.dot(forwardWorld),
                    forwardWorld
            );
        }
        // The navigation turn acceleration is added as a world-space feedforward after all
        // blending.
        if (navigating) {
            guidedWorldAcceleration.add(navigation.turnMotion().acceleration());
        }
        Vector3d requestedBodyAcceleration = AttitudeTargetUtil.rotateWorldToBody(
                subLevel,
                guidedWorldAcceleration
        );
        Vector3d requestedPyr = controlAxisComponents(
                requestedBodyAcceleration,
                axes
        );
        // Suspended mouse aim becomes pure rate damping on all three axes, driving every rate
        // toward zero.
        if (mouseAimSuspended) {
            requestedPyr.set(
                    -MouseFlightAimControl.rateFeedbackGain(
                            pitchKd,
                            timeStep
                    ) * currentPitchVelocity,
                    -MouseFlightAimControl.rateFeedbackGain(
                            yawKd,
                            timeStep
                    ) * currentYawVelocity,
                    -MouseFlightAimControl.rateFeedbackGain(
                            rollKd,
                            timeStep
                    ) * currentRollVelocity
            );
        }
        // redstonePitchPd was assigned above under the same override flag, so it is non-null
        // whenever it is read here.
        double requestedPitchAcceleration = pitchVelocityOverride
                ? state.redstonePitchPd.acceleration()
                : requestedPyr.x;

        double requestedYawAcceleration = yawVelocityOverride
                ? state.redstoneYawPd.acceleration()
                : requestedPyr.y;

        double requestedRollAcceleration = rollVelocityOverride
                ? state.redstoneRollPd.acceleration()
                : requestedPyr.z;
        Vector3d creativeLimited = null;
        if (pilotGuidance != null) {
            CreativeMouseFlightControl.Parameters parameters =
                    creativeResponse != null
                            ? creativeResponse
                            : new CreativeMouseFlightControl.Parameters(
                                    new CreativeMouseFlightControl.Axis(
                                            maxPitchVelocity,
                                            pitchKp,
                                            pitchKd,
                                            maxPitchAcceleration
                                    ),
                                    new CreativeMouseFlightControl.Axis(
                                            maxYawVelocity,
                                            yawKp,
                                            yawKd,
                                            maxYawAcceleration
                                    ),
                                    new CreativeMouseFlightControl.Axis(
                                            maxRollVelocity,
                                            rollKp,
                                            rollKd,
                                            maxRollAcceleration
                                    )
                            );
            Vector3d pointingErrorPyr = new Vector3d(
                    pilotGuidance.pitchError(),
                    pilotGuidance.yawError(),
                    pilotGuidance.rollError()
            );
            state.creativePitchPointingError = pointingErrorPyr.x;
            state.creativeYawPointingError = pointingErrorPyr.y;
            // Native braking needs configured gains (not creative), flap authority, and a
            // non-direct path.
            boolean nativeBraking = creativeResponse == null
                    && flapAuthority.available()
                    && !"direct".equals(executionPath);
            double bodyPitchScale = nativeBraking
                    ? flapAuthority.maneuverScale(axes.pitch())
                    : 1.0;
            double bodyYawScale = nativeBraking
                    ? flapAuthority.maneuverScale(axes.yaw())
                    : 1.0;
            double bodyRollScale = nativeBraking
                    ? flapAuthority.maneuverScale(axes.roll())
                    : 1.0;
            // Braking is observed only across continuous pilot steps with a prior command.
            // Otherwise the estimates start empty.
            if (nativeBraking
                    && pilotContinuous
                    && state.hasPreviousCommandAcceleration) {
                state.mousePilotPitchBrake =
                        DirectionalBrakingFeedback.observe(
                                state.mousePilotPitchBrake,
                                state.mousePilotPitchRate,
                                currentPitchVelocity,
                                state.previousPitchCommandAcceleration,
                                Math.min(
                                        maxPitchAcceleration
                                                * bodyPitchScale,
                                        pitchKd
                                                * maxPitchVelocity
                                                * Math.sqrt(
                                                        bodyPitchScale
                                                )
                                ),
                                timeStep
                        );
                state.mousePilotYawBrake =
                        DirectionalBrakingFeedback.observe(
                                state.mousePilotYawBrake,
                                state.mousePilotYawRate,
                                currentYawVelocity,
                                state.previousYawCommandAcceleration,
                                Math.min(
                                        maxYawAcceleration
                                                * bodyYawScale,
                                        yawKd
                                                * maxYawVelocity
                                                * Math.sqrt(
                                                        bodyYawScale
                                                )
                                ),
                                timeStep
                        );
                state.mousePilotRollBrake =
                        DirectionalBrakingFeedback.observe(
                                state.mousePilotRollBrake,
                                state.mousePilotRollRate,
                                currentRollVelocity,
                                state.previousRollCommandAcceleration,
                                Math.min(
                                        maxRollAcceleration
                                                * bodyRollScale,
                                        rollKd
                                                * maxRollVelocity
                                                * Math.sqrt(
                                                        bodyRollScale
                                                )
                                ),
                                timeStep
                        );
            } else {
                state.mousePilotPitchBrake =
                        DirectionalBrakingFeedback.State.empty();
                state.mousePilotYawBrake =
                        DirectionalBrakingFeedback.State.empty();
                state.mousePilotRollBrake =
                        DirectionalBrakingFeedback.State.empty();
            }
            double delay = nativeBraking
                    ? flapAuthority.followingDelaySeconds()
                    : 0.0;
            double pitchMotion = Math.abs(currentPitchVelocity) > 0.03
                    ? currentPitchVelocity
                    : pointingErrorPyr.x;
            double yawMotion = Math.abs(currentYawVelocity) > 0.03
                    ? currentYawVelocity
                    : pointingErrorPyr.y;
            double rollMotion = Math.abs(currentRollVelocity) > 0.03
                    ? currentRollVelocity
                    : pointingErrorPyr.z;
            // Infinity as the configured limit leaves only the observed and executed braking in
            // force.
            double pitchBrake =
                    nativeBraking
                            ? headingBrakingLimit(
                                    Double.POSITIVE_INFINITY,
                                    state.mousePilotPitchBrake
                                            .observed(
                                                    pitchMotion
                                            ),
                                    flapAuthority
                                            .brakingAcceleration(
                                                    axes.pitch(),
                                                    pitchMotion
                                            )
                            )
                            : Double.NaN;
            double yawBrake =
                    nativeBraking
                            ? headingBrakingLimit(
                                    Double.POSITIVE_INFINITY,
                                    state.mousePilotYawBrake
                                            .observed(
                                                    yawMotion
                                            ),
                                    flapAuthority
                                            .brakingAcceleration(
                                                    axes.yaw(),
                                                    yawMotion
                                            )
                            )
                            : Double.NaN;
            // During nose-follow leveling the nose angle is zero, which zeroes both weights, and
            // pitch and yaw come from requestedPyr below.
            double noseAngle = noseFollowLeveling
                    ? 0.0
                    : pilotGuidance.angle();
            // Each axis is weighted by its share of the nose angle. Example: pitch error 0.03, yaw
            // 0.04, angle 0.05 gives 0.6 and 0.8.
            double pitchWeight = noseAngle > 1.0e-12
                    ? Math.abs(
                                    pointingErrorPyr.x
                            )
                            / noseAngle
                    : 0.0;
            double yawWeight = noseAngle > 1.0e-12
                    ? Math.abs(
                                    pointingErrorPyr.y
                            )
                            / noseAngle
                    : 0.0;
            // Each axis aims at the whole nose angle, signed by its own error component and
            // weighted as above.
            CreativeMouseFlightControl.AxisCommand bodyPitch =
                    CreativeMouseFlightControl.aimAxis(
                            Math.copySign(
                                    noseAngle,
                                    pointingErrorPyr.x
                            ),
                            currentPitchVelocity,
                            parameters.pitch(),
                            pitchWeight,
                            state.pitchAimTrim,
                            timeStep,
                            bodyPitchScale,
                            pitchBrake,
                            delay
                    );
            CreativeMouseFlightControl.AxisCommand bodyYaw =
                    CreativeMouseFlightControl.aimAxis(
                            Math.copySign(
                                    noseAngle,
                                    pointingErrorPyr.y
                            ),
                            currentYawVelocity,
                            parameters.yaw(),
                            yawWeight,
                            state.yawAimTrim,
                            timeStep,
                            bodyYawScale,
                            yawBrake,
                            delay
                    );
            // Roll is driven by the pilot's bank rate, not the body roll rate, with full weight
            // and no trim.
            CreativeMouseFlightControl.AxisCommand bodyRoll =
                    CreativeMouseFlightControl.aimAxis(
                            pointingErrorPyr.z,
                            pilotGuidance.bankRate(),
                            parameters.roll(),
                            1.0,
                            0.0,
                            timeStep,
                            bodyRollScale,
                            nativeBraking
                                    ? headingBrakingLimit(
                                            Double.POSITIVE_INFINITY,
                                            state.mousePilotRollBrake
                                                    .observed(
                                                            rollMotion
                                                    ),
                                            flapAuthority
                                                    .brakingAcceleration(
                                                            axes.roll(),
                                                            rollMotion
                                                    )
                                    )
                                    : Double.NaN,
                            delay
                    );
            // The rates are kept for the next step's braking observation.
            state.mousePilotPitchRate = currentPitchVelocity;
            state.mousePilotYawRate = currentYawVelocity;
            state.mousePilotRollRate = currentRollVelocity;
            state.creativeDesiredPitchRate =
                    bodyPitch.targetRate();
            state.creativeDesiredYawRate =
                    bodyYaw.targetRate();
            requestedPitchAcceleration = noseFollowLeveling
                    ? requestedPyr.x
                    : bodyPitch.requestedAcceleration();
            requestedYawAcceleration = noseFollowLeveling
                    ? requestedPyr.y
                    : bodyYaw.requestedAcceleration();
            if (!rollVelocityOverride) {
                // The bank transport acceleration is subtracted so that only the roll the
                // controller itself needs is commanded.
                requestedRollAcceleration =
                        bodyRoll.requestedAcceleration()
                                - pilotGuidance
                                        .bankTransportAcceleration();
            }
            if (creativeResponse != null && !rollVelocityOverride) {
                creativeLimited =
                        CreativeMouseFlightControl.limitBodyAcceleration(
                                new Vector3d(
                                        requestedPitchAcceleration,
                                        requestedYawAcceleration,
                                        requestedRollAcceleration
                                ),
                                angularVelocityPyr,
                                creativeResponse,
                                timeStep
                        );
            }
            // The target body rates are mapped into the direction frame so that reported desired
            // velocities match the non-pilot path.
            Vector3d desiredWorldRate =
                    AttitudeTargetUtil.rotateBodyToWorld(
                            subLevel,
                            new Vector3d(axes.pitch())
                                    .mul(bodyPitch.targetRate())
                                    .fma(bodyYaw.targetRate(), axes.yaw())
                    );
            Vector3d desiredDirectionRate =
                    directionFrame.rates(desiredWorldRate);
            state.desiredElevationVelocity =
                    desiredDirectionRate.x;
            desiredYawVelocity =
                    desiredDirectionRate.y;
        }

        // One common scale is used for every non-overridden axis, keeping the ratio between axes
        // intact when one saturates. Example: pitch request 12 with limit 8 gives 8/12 ≈ 0.667,
        // and yaw and roll are shrunk by the same factor. Redstone-overridden axes are neither
        // measured nor scaled.
        double jointScale = 1.0;
        if (creativeResponse == null
                && pilotGuidance == null
                && !mouseAimSuspended) {
            if (!pitchVelocityOverride && Math.abs(requestedPitchAcceleration) > maxPitchAcceleration) {
                jointScale = Math.min(jointScale, maxPitchAcceleration / Math.abs(requestedPitchAcceleration));
            }
            if (!yawVelocityOverride && Math.abs(requestedYawAcceleration) > maxYawAcceleration) {
                jointScale = Math.min(jointScale, maxYawAcceleration / Math.abs(requestedYawAcceleration));
            }
            if (!rollVelocityOverride && Math.abs(requestedRollAcceleration) > maxRollAcceleration) {
                jointScale = Math.min(jointScale, maxRollAcceleration / Math.abs(requestedRollAcceleration));
            }

            if (!pitchVelocityOverride) {
                jointScale = Math.min(jointScale, coordinatedRateScale(
                        requestedPitchAcceleration,
                        currentPitchVelocity,
                        maxPitchVelocity * state.throttle,
                        timeStep
                ));
            }
            if (!yawVelocityOverride) {
                jointScale = Math.min(jointScale, coordinatedRateScale(
                        requestedYawAcceleration,
                        currentYawVelocity,
                        maxYawVelocity * state.throttle,
                        timeStep
                ));
            }
            if (!rollVelocityOverride) {
                jointScale = Math.min(jointScale, coordinatedRateScale(
                        requestedRollAcceleration,
                        currentRollVelocity,
                        maxRollVelocity * state.throttle,
                        timeStep
                ));
            }
        }

        // An overridden axis is limited by the redstone maximum rate, which ignores throttle, and
        // is not joint-scaled.
        double pitchAcceleration = creativeLimited != null
                ? creativeLimited.x
                : clamp(
                        limitAngularVelocity(
                                requestedPitchAcceleration
                                        * (pitchVelocityOverride
                                        ? 1.0
                                        : jointScale),
                                currentPitchVelocity,
                                pitchVelocityOverride
                                        ? this.redstoneMaxPitchVelocity
                                        : maxPitchVelocity * state.throttle,
                                timeStep
                        ),
                        -maxPitchAcceleration,
                        maxPitchAcceleration
                );
        double yawAcceleration = creativeLimited != null
                ? creativeLimited.y
                : clamp(
                        limitAngularVelocity(
                                requestedYawAcceleration
                                        * (yawVelocityOverride
                                        ? 1.0
                                        : jointScale),
                                currentYawVelocity,
                                yawVelocityOverride
                                        ? this.redstoneMaxYawVelocity
                                        : maxYawVelocity * state.throttle,
                                timeStep
                        ),
                        -maxYawAcceleration,
                        maxYawAcceleration
                );
        double rollAcceleration = creativeLimited != null
                ? creativeLimited.z
                : clamp(limitAngularVelocity(requestedRollAcceleration
                                * (rollVelocityOverride ? 1.0 : jointScale),
                        currentRollVelocity,
                        rollVelocityOverride
                                ? this.redstoneMaxRollVelocity
                                : maxRollVelocity * state.throttle,
                        timeStep
                ), -maxRollAcceleration, maxRollAcceleration);
        // Manual roll protection applies only when maxBankDegrees is below 180.
        if (pilotGuidance != null
                && !rollVelocityOverride
                && maxBankDegrees < 180.0) {
            double protectedRoll =
                    MouseFlightControlMath.limitManualRollAcceleration(
                            rollAcceleration,
                            pilotGuidance.actualBank(),
                            pilotGuidance.bankRate(),
                            pilotGuidance
                                    .bankTransportAcceleration(),
                            Math.toRadians(
                                    maxBankDegrees
                            ),
                            maxRollAcceleration,
                            timeStep
                    );
            double bankConfidence =
                    currentBank.confidence();
            if (bankConfidence > 0.0) {
                Vector3d noseAcceleration =
                        new Vector3d(axes.pitch())
                                .mul(pitchAcceleration)
                                .fma(
                                        yawAcceleration,
                                        axes.yaw()
                                );
                // Gravity transport is the roll-axis part of the frame derivative caused by the
                // commanded nose acceleration.
                double gravityTransport =
                        directionFrame.rateDerivative(
                                        AttitudeTargetUtil.rotateBodyToWorld(
                                                subLevel,
                                                noseAcceleration
                                        ),
                                        angularVelocityWorld
                                )
                                .z;
                double gravityProtectedRoll =
                        MouseFlightControlMath
                                .limitManualRollAcceleration(
                                        rollAcceleration,
                                        currentBank
                                                .radians(),
                                        directionVelocity
                                                .z,
                                        gravityTransport,
                                        Math.toRadians(
                                                maxBankDegrees
                                        ),
                                        maxRollAcceleration,
                                        timeStep
                                );
                protectedRoll +=
                        bankConfidence
                                * (
                                        gravityProtectedRoll
                                                - protectedRoll
                                );
            }
            rollAcceleration = clamp(
                    limitAngularVelocity(
                            protectedRoll,
                            currentRollVelocity,
                            maxRollVelocity,
                            timeStep
                    ),
                    -maxRollAcceleration,
                    maxRollAcceleration
            );
        }

        // Suspended aim reports zero desired rates, matching the damping command.
        if (mouseAimSuspended) {
            desiredYawVelocity = 0.0;
            state.desiredElevationVelocity = 0.0;
        }

        Vector3d measuredAngularAcceleration = new Vector3d(
                pitchVelocityDerivative,
                yawVelocityDerivative,
                rollVelocityDerivative
        );
        // The external estimate is the measured acceleration minus last step's command, so it
        // needs both samples.
        boolean externalAccelerationEstimateValid =
                hasMeasuredAngularAcceleration
                        && state.hasPreviousCommandAcceleration;
        Vector3d externalAngularAccelerationEstimate = new Vector3d();
        if (externalAccelerationEstimateValid) {
            externalAngularAccelerationEstimate.set(
                    pitchVelocityDerivative
                            - state.previousPitchCommandAcceleration,
                    yawVelocityDerivative
                            - state.previousYawCommandAcceleration,
                    rollVelocityDerivative
                            - state.previousRollCommandAcceleration
            );
        }
        // The pitch, yaw and roll accelerations are recombined along the body control axes.
        Vector3d angularAcceleration = new Vector3d(axes.pitch())
                .mul(pitchAcceleration)
                .add(new Vector3d(axes.yaw()).mul(yawAcceleration))
                .add(new Vector3d(axes.roll()).mul(rollAcceleration));
        // The accepted command is expressed in the direction frame for the trim update and for
        // next step's braking observation.
        Vector3d acceptedDirectionAcceleration = directionFrame.rateDerivative(
                AttitudeTargetUtil.rotateBodyToWorld(
                        subLevel,
                        angularAcceleration
                ),
                angularVelocityWorld
        );
        if (aimTrimContinuous) {
            state.pitchAimTrim =
                    MouseFlightAimControl.updateTrim(
                            state.pitchAimTrim,
                            pilotGuidance == null
                                    ? state.elevationError
                                    : state.creativePitchPointingError,
                            pilotGuidance == null
                                    ? directionVelocity.x
                                    : currentPitchVelocity,
                            pilotGuidance == null
                                    ? requestedElevationAcceleration
                                    : requestedPitchAcceleration,
                            pilotGuidance == null
                                    ? acceptedDirectionAcceleration.x
                                    : pitchAcceleration,
                            pitchKp,
                            pitchKd,
                            maxPitchAcceleration,
                            timeStep
                    );
            // Yaw trim updates only at full bank authority and is zero otherwise.
            state.yawAimTrim =
                    yawBankAuthority >= 0.99
                            ? MouseFlightAimControl.updateTrim(
                                    state.yawAimTrim,
                                    pilotGuidance == null
                                            ? signedYawError
                                            : state.creativeYawPointingError,
                                    pilotGuidance == null
                                            ? directionVelocity.y
                                            : currentYawVelocity,
                                    pilotGuidance == null
                                            ? requestedHeadingAcceleration
                                            : requestedYawAcceleration,
                                    pilotGuidance == null
                                            ? acceptedDirectionAcceleration.y
                                            : yawAcceleration,
                                    yawKp,
                                    yawKd,
                                    maxYawAcceleration,
                                    timeStep
                            )
                            : 0.0;
        }
        // These values are stored after the braking observation, which reads the previous step's
        // values above.
        state.previousElevationVelocity = directionVelocity.x;
        state.previousRelativeElevationVelocity =
                relativeElevationVelocity;
        state.previousHeadingVelocity = directionVelocity.y;
        state.previousElevationCommandAcceleration =
                acceptedDirectionAcceleration.x;
        state.previousHeadingCommandAcceleration =
                acceptedDirectionAcceleration.y;
        state.hasPreviousDirectionVelocity = true;
        JointSolveSnapshot.put(
                "mouseFlapManeuverScale",
                flapAuthority.maneuverScale()
        );
        JointSolveSnapshot.put(
                "mouseFlapManeuverScaleEHB",
                new Vector3d(
                        pitchManeuverScale,
                        yawManeuverScale,
                        rollManeuverScale
                )
        );
        Vector3d torqueBody;
        // The creative model converts acceleration itself. Otherwise torque is the inertia tensor
        // times angular acceleration.
        if (creativeResponse != null) {
            torqueBody =
                    state.creativeMouseModel.torque(
                            angularAcceleration
                    );
        } else {
            torqueBody = FlightPhysicsController.getInertiaTensor(subLevel).transform(
                    angularAcceleration,
                    new Vector3d()
            );
        }

        logControlDiagnostics(
                state,
                subLevel,
                executionPath,
                nowNanos,
                useFreshMouseTarget,
                targetSnapshot,
                targetWorld,
                forwardWorld,
                pointingErrorBody,
                signedYawError,
                headingError.radians(),
                headingError.valid(),
                attitudeRollError,
                bankRollError,
                rollError,
                rawBankAngle,
                bankAngle,
                bankPlan.velocity(),
                bankPlan.acceleration(),
                currentBank.radians(),
                currentBank.confidence(),
                angularVelocityBody,
                angularVelocityPyr,
                measuredAngularAcceleration,
                externalAngularAccelerationEstimate,
                externalAccelerationEstimateValid,
                directResponse,
                new Vector3d(
                        targetPitchVelocity,
                        targetYawVelocity,
                        targetRollVelocity
                ),
                requestedPitchAcceleration,
                desiredYawVelocity,
                yawProfileResponseTime,
                yawProfileBrakingAcceleration,
                requestedYawAcceleration,
                requestedRollAcceleration,
                pitchAcceleration,
                yawAcceleration,
                rollAcceleration,
                desiredYawBankAuthority,
                yawBankAuthority,
                navigationTurnRate,
                navigationTurnAcceleration,
                torqueBody,
                timeStep
        );
        // Stored after logging for next step's external estimate and braking observation.
        state.previousPitchCommandAcceleration =
                pitchAcceleration;
        state.previousYawCommandAcceleration =
                yawAcceleration;
        state.previousRollCommandAcceleration =
                rollAcceleration;
        state.hasPreviousCommandAcceleration = true;
        // Marks whether this command was guided, so the next braking observation knows whether to
        // count it.
        state.previousYawCommandGuided = brakingContext;
        state.previousPitchCommandGuided = brakingContext;

        return new TorqueCommand(
                torqueBody,
                new Vector3d(
                        pitchAcceleration,
                        yawAcceleration,
                        rollAcceleration
                ),
                angularVelocityPyr
        );
    }
}
