package ace.flight.block;
import ace.flight.control.BoundedBankTrajectory;
import ace.flight.control.MouseFlightControlMath;
import ace.flight.navigation.FixedWingExecutionBudget;
import java.util.Locale;
import org.joml.Vector3d;

/**
 * Block entity that steers toward a target by banking and yawing. It keeps per-flight heading
 * phase, turn side and a bank trajectory in FlightState, so that a target swinging behind the
 * craft does not make the commanded turn flip every tick.
 */
public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity implements ForwardIndicatorLinkTarget {
    /**
     * Beyond 165° either way the shortest turn direction is unreliable, so the side already chosen
     * is kept instead of following the sign of the wrapped angle.
     */
    private static final double REAR_HEADING_AMBIGUITY_RADIANS = Math.toRadians(165.0);
    private static final double BANK_AUTHORITY_REFERENCE_FLOOR_RADIANS = Math.toRadians(15.0);

    public double maxAimAngleDegrees = 82.0;
    public double aggressiveTurnDegrees = 35.0;
    public double redstoneMaxYawVelocity = 0.2;

    public int yawLeftSignal = 0;
    public int yawRightSignal = 0;
    public int rollLeftSignal = 0;
    public int rollRightSignal = 0;

    /**
     * Projects the body angular velocity onto the pitch, yaw and roll axes, returned as x, y and z
     * in that order.
     */
    private static Vector3d controlAxisComponents(Vector3d angularVelocityBody, ControlAxes axes) {
        return new Vector3d(
            angularVelocityBody.dot(axes.pitch()),
            angularVelocityBody.dot(axes.yaw()),
            angularVelocityBody.dot(axes.roll())
        );
    }

    private static String formatDiagnosticVector(Vector3d vector) {
        // Locale.ROOT keeps "." as the decimal separator whatever the default locale is.
        return String.format(Locale.ROOT, "(%.4f,%.4f,%.4f)", vector.x, vector.y, vector.z);
    }

    private Vector3d facingVector() {
        return controlAxes().roll();
    }

    private ControlAxes controlAxes() {
        // Only horizontal facings have their own axis; any other facing falls back to north.
        Vector3d roll = switch (bodyForwardFacing) {
            case NORTH -> new Vector3d(0, 0, -1);
            case EAST -> new Vector3d(1, 0, 0);
            case SOUTH -> new Vector3d(0, 0, 1);
            case WEST -> new Vector3d(-1, 0, 0);
            default -> new Vector3d(0, 0, -1);
        };
        Vector3d yaw = new Vector3d(0, 1, 0);
        // For north, (0,0,-1) × (0,1,0) gives pitch (1,0,0).
        Vector3d pitch = new Vector3d(roll).cross(yaw).normalize();
        return new ControlAxes(pitch, yaw, roll);
    }

    /**
     * Fraction of the requested rate that survives limiting: if 0.4 is requested and 0.1 is
     * allowed, the scale is 0.25. A negligible request, or a limited value of opposite sign,
     * leaves the scale at 1.
     */
    private static double coordinatedRateScale(double requested, double velocity, double limit, double dt) {
        if (Math.abs(requested) <= 1.0e-9) return 1.0;
        double bounded = limitAngularVelocity(requested, velocity, limit, dt);
        return bounded * requested >= 0.0 ? Math.min(1.0, Math.abs(bounded / requested)) : 1.0;
    }

    private double headingBankAngle(HeadingError headingError) {
        boolean yawVelocityOverride = yawLeftSignal > 0 || yawRightSignal > 0;
        boolean rollVelocityOverride = rollLeftSignal > 0 || rollRightSignal > 0;
        // Signals are divided by 15, so a full left signal with none on the right gives
        // +redstoneMaxYawVelocity.
        double targetYawVelocity = redstoneMaxYawVelocity * (yawLeftSignal - yawRightSignal) / 15.0;
        // A yaw signal alone maps to an equivalent aim angle. With a full signal that is 82°,
        // beyond the 35° aggressive turn, so the bank is full. The bank is signed opposite to the
        // yaw velocity. A roll signal skips this and falls through to the heading path.
        if (yawVelocityOverride && !rollVelocityOverride) {
            double yawRatio = redstoneMaxYawVelocity > 1.0e-9
                ? Math.abs(targetYawVelocity) / redstoneMaxYawVelocity
                : 0.0D;
            double equivalentAimAngle = Math.toRadians(this.maxAimAngleDegrees) * clamp(yawRatio, 0.0, 1.0);
            double bankInfluence = smoothStep(clamp(equivalentAimAngle / Math.toRadians(this.aggressiveTurnDegrees), 0.0, 1.0));
            return -Math.copySign(
                Math.toRadians(this.getNavigationMaxBankDegrees()) * bankInfluence,
                Math.abs(targetYawVelocity) > 1.0e-9 ? targetYawVelocity : 1.0D
            );
        }

        if (!headingError.valid() || headingError.confidence() <= 0.0) return 0.0;
        // The heading error is capped at π and reaches full influence at aggressiveTurnDegrees.
        // The result is then scaled by confidence and signed by the turn side, which can be
        // fractional while it slews.
        double bankInfluence = smoothStep(clamp(
            Math.min(Math.PI, Math.abs(headingError.rawRadians())) / Math.toRadians(this.aggressiveTurnDegrees),
            0.0,
            1.0
        ));
        double bankMagnitude = Math.toRadians(this.getNavigationMaxBankDegrees()) * bankInfluence * headingError.confidence();
        return bankMagnitude * headingError.turnSide();
    }

    private AutomaticBankPlan updateAutomaticBankPlan(
        FlightState state,
        double rawBankAngle,
        double bankLimit,
        BankState currentBank,
        double currentRollVelocity,
        boolean rollVelocityOverride,
        boolean targetSessionChanged,
        long nowNanos,
        double timeStep,
        FixedWingExecutionBudget.Limits budget,
        boolean continuousNavigation
    ) {
        double targetAngle = clamp(rawBankAngle, -bankLimit, bankLimit);
        state.plannedBankAngle = clamp(state.plannedBankAngle, -bankLimit, bankLimit);
        double planVelocityLimit = budget.rollRate();
        double planAccelerationLimit = budget.rollAcceleration();
        // A clock that stands still or runs backwards, or a gap over 0.25 s, counts as a gap. Zero
        // means no plan was made yet.
        boolean planGap = state.lastAutomaticBankPlanNanos != 0L
            && (nowNanos <= state.lastAutomaticBankPlanNanos
                || nowNanos - state.lastAutomaticBankPlanNanos > 250_000_000L);
        boolean reanchored = !state.hasAutomaticBankPlan
            || targetSessionChanged
            || planGap
            || rollVelocityOverride
            || !Double.isFinite(timeStep)
            || timeStep <= 1.0e-6
            || timeStep > 0.1;

        if (reanchored) {
            // Re-anchoring restarts from the measured bank (level if unmeasured) and the clamped
            // roll rate. Rate still pushing outward at the limit is dropped, so the plan cannot
            // start past bankLimit.
            double measuredBank = currentBank.confidence() > 0.0 ? currentBank.radians() : 0.0D;
            state.plannedBankAngle = clamp(measuredBank, -bankLimit, bankLimit);
            state.plannedBankVelocity = clamp(currentRollVelocity, -planVelocityLimit, planVelocityLimit);
            if ((state.plannedBankAngle >= bankLimit - 1.0e-9 && state.plannedBankVelocity > 0.0)
                || (state.plannedBankAngle <= -bankLimit + 1.0e-9 && state.plannedBankVelocity < 0.0)) {
                state.plannedBankVelocity = 0.0D;
            }
            state.plannedBankAcceleration = 0.0D;
            state.hasAutomaticBankPlan = true;
        }
        // Stamped even on the early returns below, so the gap measures time since the last call,
        // not since the plan last advanced.
        state.lastAutomaticBankPlanNanos = nowNanos;

        // A degenerate step or a zero limit holds the plan where it is without advancing it.
        if (rollVelocityOverride || !Double.isFinite(timeStep) || timeStep <= 1.0e-6 || timeStep > 0.1
            || planVelocityLimit <= 1.0e-9 || planAccelerationLimit <= 1.0e-9) {
            if (rollVelocityOverride) {
                state.plannedBankAcceleration = 0.0D;
            }
            return new AutomaticBankPlan(
                state.plannedBankAngle,
                state.plannedBankVelocity,
                state.plannedBankAcceleration,
                reanchored
            );
        }

        if (continuousNavigation) {
            BoundedBankTrajectory.State plan = BoundedBankTrajectory.step(
                new BoundedBankTrajectory.State(
                    state.plannedBankAngle,
                    state.plannedBankVelocity,
                    state.plannedBankAcceleration
                ),
                targetAngle,
                0.0D,
                planVelocityLimit,
                planAccelerationLimit,
                bankLimit,
                timeStep
            );
            state.plannedBankAngle = plan.angle();
            state.plannedBankVelocity = plan.rate();
            state.plannedBankAcceleration = plan.acceleration();
            return new AutomaticBankPlan(plan.angle(), plan.rate(), plan.acceleration(), reanchored);
        }

        double lastAcceleration = 0.0D;
        // Sub-steps of at most 0.025 s. A 0.06 s step runs as 0.025, 0.025 and 0.01. Steps over
        // 0.1 s never reach this loop, so there are at most four sub-steps.
        double remainingTime = timeStep;
        while (remainingTime > 1.0e-9) {
            double step = Math.min(0.025, remainingTime);
            double error = targetAngle - state.plannedBankAngle;
            double settleAngle = Math.max(1.0e-5, planAccelerationLimit * step * step);
            double errorSign = nonZeroSign(error, -state.plannedBankVelocity);
            // Fastest velocity toward the target from which the plan can still stop without overshooting.
            double targetVelocity = errorSign * discreteStoppingVelocity(
                Math.abs(error),
                state.plannedBankVelocity * errorSign,
                planVelocityLimit,
                planAccelerationLimit,
                step
            );

            // Within A·step² of the target and one acceleration step of rest, the plan snaps onto
            // the target. This stops it dithering around the target.
            if (Math.abs(error) <= settleAngle && Math.abs(state.plannedBankVelocity) <= planAccelerationLimit * step) {
                double oldVelocity = state.plannedBankVelocity;
                state.plannedBankAngle = targetAngle;
                state.plannedBankVelocity = 0.0D;
                lastAcceleration = clamp(-oldVelocity / step, -planAccelerationLimit, planAccelerationLimit);
            } else {
                double oldVelocity = state.plannedBankVelocity;
                double nextVelocity = moveToward(
                    oldVelocity,
                    targetVelocity,
                    planAccelerationLimit * step
                );
                // Trapezoidal integration. discreteStoppingVelocity assumes exactly this rule.
                state.plannedBankAngle += 0.5D * (oldVelocity + nextVelocity) * step;
                state.plannedBankVelocity = nextVelocity;
                lastAcceleration = (nextVelocity - oldVelocity) / step;

                // At the bank limit, outward rate is zeroed, and the reported acceleration is the
                // braking that this needs, clamped to the limit.
                if (state.plannedBankAngle >= bankLimit) {
                    state.plannedBankAngle = bankLimit;
                    if (state.plannedBankVelocity > 0.0D) {
                        state.plannedBankVelocity = 0.0D;
                        lastAcceleration = clamp(
                            -oldVelocity / step,
                            -planAccelerationLimit,
                            planAccelerationLimit
                        );
                    }
                } else if (state.plannedBankAngle <= -bankLimit) {
                    state.plannedBankAngle = -bankLimit;
                    if (state.plannedBankVelocity < 0.0D) {
                        state.plannedBankVelocity = 0.0D;
                        lastAcceleration = clamp(
                            -oldVelocity / step,
                            -planAccelerationLimit,
                            planAccelerationLimit
                        );
                    }
                }
            }
            remainingTime -= step;
        }
        state.plannedBankAcceleration = lastAcceleration;
        return new AutomaticBankPlan(
            state.plannedBankAngle,
            state.plannedBankVelocity,
            state.plannedBankAcceleration,
            reanchored
        );
    }

    /**
     * Chooses next velocity v so that this step's trapezoid plus a full-rate stop afterwards
     * covers the remaining angle d: 0.5(c+v)dt + v²/(2A) = d, i.e. v² + a·v + a·c = 2A·d with a =
     * A·dt. Example: A=2, dt=0.025, d=0.1, c=0 gives v ≈ 0.608.
     */
    private static double discreteStoppingVelocity(
        double remainingAngle,
        double closingVelocity,
        double maxVelocity,
        double maxAcceleration,
        double timeStep
    ) {
        double accelerationStep = maxAcceleration * timeStep;
        double discriminant = accelerationStep * accelerationStep
            - 4.0D * accelerationStep * closingVelocity
            + 8.0D * maxAcceleration * remainingAngle;
        // A negative discriminant means the plan is already too fast to stop in time. It is
        // floored at zero, and the clamp then returns zero velocity.
        double safeNextVelocity = 0.5D * (Math.sqrt(Math.max(0.0D, discriminant)) - accelerationStep);
        return clamp(safeNextVelocity, 0.0D, maxVelocity);
    }

    private double desiredYawAuthorityFromBankPlan(double rawBankAngle, double plannedBankAngle, BankState currentBank) {
        if (currentBank.confidence() <= 0.0) return 1.0D;
        double authorityReference = plannedBankAngle;
        // While the raw request is at least 15° but the plan is still below 15°, or on the other
        // side, 15° on the raw side is used as the reference. This keeps yaw authority from
        // collapsing while the bank ramps in.
        boolean substantialRawBank = Math.abs(rawBankAngle) >= BANK_AUTHORITY_REFERENCE_FLOOR_RADIANS;
        if (substantialRawBank
            && (Math.abs(plannedBankAngle) < BANK_AUTHORITY_REFERENCE_FLOOR_RADIANS
                || rawBankAngle * plannedBankAngle <= 0.0D)) {
            authorityReference = Math.copySign(BANK_AUTHORITY_REFERENCE_FLOOR_RADIANS, rawBankAngle);
        }
        double authority = yawAuthorityFromBank(
            authorityReference,
            wrapRadians(authorityReference - currentBank.radians())
        );
        // Blends toward 1 as bank confidence falls: confidence 0.5 with authority 0.4 gives 0.7.
        return 1.0D + currentBank.confidence() * (authority - 1.0D);
    }

    private double updateYawBankAuthority(
        FlightState state,
        double desiredAuthority,
        boolean rollVelocityOverride,
        boolean bankPlanReanchored,
        double timeStep
    ) {
        if (rollVelocityOverride) {
            state.slewedYawBankAuthority = 1.0D;
            state.hasSlewedYawBankAuthority = true;
            return 1.0D;
        }
        double desired = clamp(desiredAuthority, 0.0D, 1.0D);
        if (!state.hasSlewedYawBankAuthority || bankPlanReanchored) {
            state.slewedYawBankAuthority = desired;
            state.hasSlewedYawBankAuthority = true;
            return desired;
        }

        // Rises at 1.2/s and falls at 1.7/s. With dt capped at 0.1 that is at most 0.12 up or 0.17
        // down per call. A first use or a re-anchored plan jumps straight to the desired value.
        double slewRate = desired >= state.slewedYawBankAuthority ? 1.2D : 1.7D;
        state.slewedYawBankAuthority = moveToward(
            state.slewedYawBankAuthority,
            desired,
            slewRate * Math.min(0.1D, Math.max(0.0D, timeStep))
        );
        return state.slewedYawBankAuthority;
    }

    private HeadingError updateHorizontalHeadingError(
        FlightState state,
        Vector3d forwardWorld,
        Vector3d targetWorld,
        BankState currentBank,
        double currentYawVelocity,
        double timeStep
    ) {
        WrappedHeading observation = observeHorizontalHeading(forwardWorld, targetWorld);
        double turnSidePreference;
        // Side preference, in order: the previous unwrapped phase, a bank over 0.5°, then the
        // opposite of the yaw rate. With none of these it defaults to +1.
        if (state.hasHorizontalHeadingPhase && Math.abs(state.unwrappedHorizontalHeading) > 1.0e-9) {
            turnSidePreference = state.unwrappedHorizontalHeading;
        } else if (currentBank.confidence() > 0.0 && Math.abs(currentBank.radians()) > Math.toRadians(0.5)) {
            turnSidePreference = currentBank.radians();
        } else if (Math.abs(currentYawVelocity) > 0.0001) {
            turnSidePreference = -currentYawVelocity;
        } else {
            turnSidePreference = 1.0;
        }

        HeadingPhaseUpdate update = advanceHorizontalHeadingPhase(
            state.hasHorizontalHeadingPhase,
            state.unwrappedHorizontalHeading,
            state.hasHorizontalTurnSide,
            state.horizontalTurnSide,
            observation,
            turnSidePreference,
            Math.min(0.1D, Math.max(0.0D, timeStep))
        );
        state.hasHorizontalHeadingPhase = update.hasPhase();
        state.unwrappedHorizontalHeading = update.unwrappedRadians();
        state.hasHorizontalTurnSide = update.hasTurnSide();
        state.horizontalTurnSide = update.turnSide();
        return update.headingError();
    }

    private static HeadingPhaseUpdate advanceHorizontalHeadingPhase(
        boolean hasPhase,
        double previousUnwrappedRadians,
        boolean hasTurnSide,
        double previousTurnSide,
        WrappedHeading observation,
        double turnSidePreference,
        double elapsedSeconds
    ) {
        // Without a confident observation the phase state is kept and an invalid error is
        // returned.
        if (observation.confidence() <= 0.0) {
            return new HeadingPhaseUpdate(
                hasPhase,
                previousUnwrappedRadians,
                hasTurnSide,
                previousTurnSide,
                new HeadingError(0.0, 0.0, 0.0, 0.0, false)
            );
        }

        double rawHeading = observation.radians();
        double continuousCandidatePhase = hasPhase
            ? MouseFlightControlMath.unwrapHeadingNear(previousUnwrappedRadians, rawHeading, turnSidePreference)
            : MouseFlightControlMath.resolveInitialHeading(rawHeading, turnSidePreference);
        double candidatePhase = continuousCandidatePhase;
        boolean rearHeadingAmbiguous = isRearAngleAmbiguous(Math.abs(rawHeading));
        boolean nextHasPhase = hasPhase;
        double nextUnwrappedRadians = previousUnwrappedRadians;
        // The phase advances only when confidence is at least 0.5 or the target is in the rear
        // zone. Outside that zone it snaps to the wrapped angle. Inside it, the unwrapped value is
        // kept until it reaches a full turn.
        if (observation.confidence() >= 0.5 || rearHeadingAmbiguous) {
            if (!rearHeadingAmbiguous || Math.abs(candidatePhase) >= 2.0 * Math.PI) {
                candidatePhase = rawHeading;
            }
            nextHasPhase = true;
            nextUnwrappedRadians = candidatePhase;
        }

        double phaseSide = nonZeroSign(continuousCandidatePhase, turnSidePreference);
        double rawSide = nonZeroSign(rawHeading, phaseSide);
        double desiredTurnSide = rearHeadingAmbiguous ? phaseSide : rawSide;

        // The side slews when it would flip within the rear zone or past π, and keeps slewing
        // while it is between -1 and 1. At 8/s a flip from -1 to +1 takes 0.25 s.
        boolean shouldSlewTurnSide = hasTurnSide
            && ((previousTurnSide * desiredTurnSide < 0.0
                && (rearHeadingAmbiguous || Math.abs(continuousCandidatePhase) > Math.PI))
                || (hasTurnSide && Math.abs(previousTurnSide) < 0.999999));
        double nextTurnSide;
        if (!hasTurnSide) {
            nextTurnSide = desiredTurnSide;
        } else if (shouldSlewTurnSide) {
            double maxChange = 8.0D * Math.max(0.0D, elapsedSeconds);
            nextTurnSide = moveToward(clamp(previousTurnSide, -1.0, 1.0), desiredTurnSide, maxChange);
        } else {
            nextTurnSide = desiredTurnSide;
        }

        // Magnitude is the wrapped error, sign is the slewed side. During a flip the error passes
        // through zero rather than jumping across.
        double phaseHeading = Math.abs(rawHeading) * nextTurnSide;
        return new HeadingPhaseUpdate(
            nextHasPhase,
            nextUnwrappedRadians,
            true,
            nextTurnSide,
            new HeadingError(phaseHeading, rawHeading, nextTurnSide, observation.confidence(), true)
        );
    }

    private void resetHorizontalHeadingPhase(FlightState state) {
        state.hasHorizontalHeadingPhase = false;
        state.unwrappedHorizontalHeading = 0.0;
        state.hasHorizontalTurnSide = false;
        state.horizontalTurnSide = 0.0;
        resetYawErrorPhase(state);
    }

    private StabilizedYawError updateYawErrorPhase(
        FlightState state,
        double rawPointingError,
        double rawSignedError,
        double turnSidePreference,
        double timeStep
    ) {
        // Non-finite errors clear the phase, so the next finite value starts fresh.
        if (!Double.isFinite(rawPointingError) || !Double.isFinite(rawSignedError)) {
            resetYawErrorPhase(state);
            return new StabilizedYawError(0.0D, 0.0D);
        }
        double continuousCandidate = state.hasYawErrorPhase
            ? MouseFlightControlMath.unwrapHeadingNear(
                state.unwrappedYawError,
                rawSignedError,
                turnSidePreference
            )
            : MouseFlightControlMath.resolveInitialHeading(rawSignedError, turnSidePreference);
        boolean branchAmbiguous = isRearAngleAmbiguous(Math.abs(rawSignedError));
        // Same rule as the horizontal phase: stay continuous in the rear zone unless a full turn
        // is reached.
        state.unwrappedYawError =
            branchAmbiguous && Math.abs(continuousCandidate) < 2.0 * Math.PI
                ? continuousCandidate
                : rawSignedError;
        state.hasYawErrorPhase = true;

        double phaseSide = nonZeroSign(continuousCandidate, turnSidePreference);
        double rawSide = nonZeroSign(rawSignedError, phaseSide);
        double desiredSide = branchAmbiguous ? phaseSide : rawSide;
        boolean shouldSlew = state.hasYawTurnSide && (
            state.yawTurnSide * desiredSide < 0.0 && (branchAmbiguous || Math.abs(continuousCandidate) > Math.PI)
                || Math.abs(state.yawTurnSide) < 0.999999
        );
        if (!state.hasYawTurnSide) {
            state.yawTurnSide = desiredSide;
            state.hasYawTurnSide = true;
        } else if (shouldSlew) {
            state.yawTurnSide = moveToward(
                clamp(state.yawTurnSide, -1.0, 1.0),
                desiredSide,
                8.0D * Math.min(0.1D, Math.max(0.0D, timeStep))
            );
        } else {
            state.yawTurnSide = desiredSide;
        }
        return new StabilizedYawError(
            Math.abs(rawPointingError) * state.yawTurnSide,
            Math.abs(rawSignedError) * state.yawTurnSide
        );
    }

    private void resetYawErrorPhase(FlightState state) {
        state.hasYawErrorPhase = false;
        state.unwrappedYawError = 0.0;
        state.hasYawTurnSide = false;
        state.yawTurnSide = 0.0;
    }

    private static HeadingError statelessHorizontalHeadingError(Vector3d forwardWorld, Vector3d targetWorld) {
        WrappedHeading observation = observeHorizontalHeading(forwardWorld, targetWorld);
        return new HeadingError(
            observation.radians(),
            observation.radians(),
            nonZeroSign(observation.radians(), 1.0D),
            observation.confidence(),
            observation.confidence() > 0.0
        );
    }

    private static boolean isRearAngleAmbiguous(double absoluteHeadingRadians) {
        return absoluteHeadingRadians > REAR_HEADING_AMBIGUITY_RADIANS;
    }

    private static WrappedHeading observeHorizontalHeading(Vector3d forwardWorld, Vector3d targetWorld) {
        // Only the XZ projection counts. A vertical forward vector or target has zero length here,
        // which gives zero confidence and avoids dividing by zero.
        double forwardLength = Math.hypot(forwardWorld.x, forwardWorld.z);
        double targetLength = Math.hypot(targetWorld.x, targetWorld.z);
        double confidence = MouseFlightControlMath.horizontalHeadingConfidence(
            Math.min(forwardLength, targetLength)
        );
        if (confidence <= 0.0 || forwardLength <= 1.0e-12 || targetLength <= 1.0e-12) {
            return new WrappedHeading(0.0, 0.0);
        }
        double forwardX = forwardWorld.x / forwardLength;
        double forwardZ = forwardWorld.z / forwardLength;
        double targetX = targetWorld.x / targetLength;
        double targetZ = targetWorld.z / targetLength;
        // Forward (0,0,-1) with target (1,0,0) gives sine 1 and a heading of +π/2.
        double sine = targetZ * forwardX - targetX * forwardZ;
        double cosine = clamp(forwardX * targetX + forwardZ * targetZ, -1.0, 1.0);
        return new WrappedHeading(Math.atan2(sine, cosine), confidence);
    }

    private record ControlAxes(Vector3d pitch, Vector3d yaw, Vector3d roll) {
    }

    private record HeadingError(
        double radians,
        double rawRadians,
        double turnSide,
        double confidence,
        boolean valid
    ) {
    }

    private record HeadingPhaseUpdate(
        boolean hasPhase,
        double unwrappedRadians,
        boolean hasTurnSide,
        double turnSide,
        HeadingError headingError
    ) {
    }

    private record WrappedHeading(double radians, double confidence) {
    }

    private record StabilizedYawError(double pointingError, double signedError) {
    }

    private record BankState(double radians, double confidence) {
    }

    private record AutomaticBankPlan(
        double angle,
        double velocity,
        double acceleration,
        boolean reanchored
    ) {
    }
}
