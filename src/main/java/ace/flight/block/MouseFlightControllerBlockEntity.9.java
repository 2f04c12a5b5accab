package ace.flight.block;
import ace.flight.control.MouseFlightControlMath;
import ace.flight.control.YawStoppingEnvelope;
import ace.flight.navigation.NavigationControlCommitFence;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Mouse-driven flight controller block entity.
 */
public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity implements ForwardIndicatorLinkTarget {
    // Nose-rate magnitude at or below which a neutral-hold rate handoff step counts as settled;
    // two consecutive settled steps end the handoff.
    private static final double REDSTONE_NOSE_RATE_HANDOFF_SETTLED_RADIANS_PER_SECOND = Math.toRadians(0.5);

    public boolean mouseControlEnabled = false;

    private volatile FlightState flightState = new FlightState();
    private volatile MouseTargetSnapshot mouseTarget = EMPTY_MOUSE_TARGET;
    // Sequence of the last rebase sample consumed from the flight state.
    private volatile long appliedMouseTargetRebaseSampleSequence;

    // Rebase state reported to the client through mouseTargetRebaseSync().
    private long mouseTargetRebaseRevision;
    /**
     * Long.MIN_VALUE means no session, matching the empty sample's session.
     */
    private long mouseTargetRebaseSyncSession = Long.MIN_VALUE;
    private boolean mouseTargetRebaseFollowNose;
    private long mouseTargetRebaseAwaitingAckRevision;
    private long lastMouseTargetRebaseSampleServerTick;
    private double mouseTargetRebaseDirectionX;
    private double mouseTargetRebaseDirectionY;
    private double mouseTargetRebaseDirectionZ = -1.0;

    private record DesiredAttitude(Vector3d up, Vector3d levelUp) {
    }

    private record BankState(double radians, double confidence) {
    }

    private enum MouseTargetRebasePhase { NONE, FOLLOW, UPDATE, COMMIT }

    private record MouseTargetRebaseSample(long sequence, long mouseSession, MouseTargetRebasePhase phase,
                                           double x, double y, double z) {
        private static MouseTargetRebaseSample empty() {
            return new MouseTargetRebaseSample(0L, Long.MIN_VALUE, MouseTargetRebasePhase.NONE, 0.0, 0.0, -1.0);
        }

        private Vector3d direction() {
            return new Vector3d(x, y, z);
        }
    }

    public record MouseTargetRebaseSync(long revision, boolean followNose, long awaitingAckRevision,
                                        double directionX, double directionY, double directionZ) {
        public boolean gatesClientDirection() {
            // The client direction is held while following the nose or while a commit awaits
            // acknowledgement.
            return followNose || awaitingAckRevision != 0L;
        }
    }

    private record YawRateProfile(double targetVelocity, double responseTime, double brakingAcceleration) {
    }

    private static double poleAxisAcceleration(double error, double velocity, double kp, double kd,
                                               double rateLimit, double accelerationLimit, double scale,
                                               double predictedBrake) {
        // With any gain or limit near zero, this falls back to plain PD.
        if (kp <= 1.0e-9 || kd <= 1.0e-9 || rateLimit <= 1.0e-9 || accelerationLimit <= 1.0e-9) {
            return kp * error - kd * velocity;
        }
        // Plan through the shared stopping envelope with scaled limits; a finite predicted
        // brake further caps the braking deceleration.
        double rate = rateLimit * Math.sqrt(scale);
        // Braking is capped at kd times the planned rate.
        double brake = Math.min(accelerationLimit * scale, kd * rate);
        if (Double.isFinite(predictedBrake)) {
            brake = Math.min(brake, predictedBrake);
        }
        YawStoppingEnvelope.Profile plan = YawStoppingEnvelope.plan(
                error, rate,
                accelerationLimit * scale, kp, kd, 1.0, brake,
                0.0);
        // The result is a damping acceleration toward the planned velocity.
        return kd * (plan.targetVelocity() - velocity);
    }

    private static BankState currentBankState(Vector3d forwardWorld, Vector3d upWorld) {
        double headingConfidence = MouseFlightControlMath.horizontalHeadingConfidence(
                Math.hypot(forwardWorld.x, forwardWorld.z));
        // This is world up with its component along forward removed, which is exact when forward
        // is unit length.
        Vector3d levelUp = new Vector3d(0.0, 1.0, 0.0).sub(new Vector3d(forwardWorld).mul(forwardWorld.y));
        return bankState(forwardWorld, upWorld, levelUp, headingConfidence);
    }

    private static BankState bankState(Vector3d forwardWorld, Vector3d upWorld, Vector3d levelUp,
                                       double headingConfidence) {
        // The actual up gets the same projection, so both ups lie in the plane perpendicular to
        // forward.
        Vector3d actualUp = new Vector3d(upWorld).sub(new Vector3d(forwardWorld).mul(upWorld.dot(forwardWorld)));
        // Zero heading confidence or a degenerate projection gives zero bank with zero confidence.
        if (headingConfidence <= 0.0 || levelUp.lengthSquared() < 1e-12 || actualUp.lengthSquared() < 1e-12) {
            return new BankState(0.0, 0.0);
        }
        levelUp.normalize();
        actualUp.normalize();
        // The sign is positive when levelUp turns to actualUp counterclockwise about forward.
        // atan2 then returns the bank in (-π, π].
        double sine = forwardWorld.dot(levelUp.cross(actualUp, new Vector3d()));
        double cosine = clamp(levelUp.dot(actualUp), -1.0, 1.0);
        return new BankState(Math.atan2(sine, cosine), headingConfidence);
    }

    private static DesiredAttitude desiredAttitude(Vector3d targetWorld, Vector3d upWorld, double bankAngle) {
        Vector3d levelUp = new Vector3d(0.0, 1.0, 0.0).sub(new Vector3d(targetWorld).mul(targetWorld.y));
        // For a near-vertical target, level up is undefined, so the current up is used instead.
        if (levelUp.lengthSquared() < 1e-8) {
            levelUp.set(upWorld);
        } else {
            levelUp.normalize();
        }
        Vector3d up = rotateAroundAxis(levelUp, targetWorld, bankAngle);
        return new DesiredAttitude(up, levelUp);
    }

    private static Vector3d rotateAroundAxis(Vector3d vector, Vector3d axis, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // This is a Rodrigues rotation, valid for a unit axis; the result is renormalized.
        return new Vector3d(vector).mul(cos)
                .add(axis.cross(vector, new Vector3d()).mul(sin))
                .add(new Vector3d(axis).mul(axis.dot(vector) * (1.0 - cos)))
                .normalize();
    }

    private static double smoothStep(double value) {
        // Meant for values in [0, 1]. It gives 0 → 0, 0.5 → 0.5 and 1 → 1, with zero slope at both
        // ends.
        return value * value * (3.0 - 2.0 * value);
    }

    private static double wrapRadians(double angle) {
        return Math.atan2(Math.sin(angle), Math.cos(angle));
    }

    private static double blendWrappedAngles(double from, double to, double weight) {
        double blend = clamp(weight, 0.0, 1.0);
        // The blend follows the shorter arc: from 170° to -170° at weight 0.5 gives 180°, not 0°.
        return wrapRadians(from + blend * wrapRadians(to - from));
    }

    private static YawRateProfile planContinuousYawRate(double signedError, double maxVelocity,
                                                       double maxAcceleration, double positionGain,
                                                       double velocityDamping, double bankAuthority) {
        // This overload applies no braking limit and no following delay.
        return planContinuousYawRate(signedError, maxVelocity, maxAcceleration, positionGain,
                velocityDamping, bankAuthority, Double.POSITIVE_INFINITY, 0.0);
    }

    /**
     * The configured braking limit, lowered to any finite observed or executed deceleration
     * (negative values count as zero).
     */
    private static double headingBrakingLimit(double configured, double observed, double executed) {
        // For configured 8, observed 5 and executed -1, the limit is 0.
        double limit = configured;
        if (Double.isFinite(observed)) {
            limit = Math.min(limit, Math.max(0.0, observed));
        }
        if (Double.isFinite(executed)) {
            limit = Math.min(limit, Math.max(0.0, executed));
        }
        return limit;
    }

    private static YawRateProfile planContinuousYawRate(double signedError, double maxVelocity,
                                                        double maxAcceleration, double positionGain,
                                                        double velocityDamping, double bankAuthority,
                                                        double brakingLimit, double followingDelaySeconds) {
        YawStoppingEnvelope.Profile profile = YawStoppingEnvelope.plan(
                signedError, maxVelocity, maxAcceleration, positionGain, velocityDamping,
                bankAuthority, brakingLimit, followingDelaySeconds);
        return new YawRateProfile(
                profile.targetVelocity(), profile.responseTime(), profile.brakingAcceleration());
    }

    private static double yawAuthorityFromBank(double targetBank, double bankError) {
        double targetMagnitude = Math.abs(targetBank);
        // With no bank requested, yaw authority is full.
        if (targetMagnitude < 1e-9) {
            return 1.0;
        }
        // Completion is the fraction of the target bank already reached. The yaw gate ramps in
        // between 15% and 80% completion, and the requested-bank weight reaches full at 10°.
        double completion = clamp(1.0 - Math.abs(bankError) / targetMagnitude, 0.0, 1.0);
        double bankGate = smoothStep(clamp((completion - 0.15) / 0.65, 0.0, 1.0));
        double requestedBank = smoothStep(clamp(targetMagnitude / Math.toRadians(10.0), 0.0, 1.0));
        double availableYaw = 0.3 + 0.7 * bankGate;
        // For a 20° target with a 20° error, completion is 0 and the result is 0.3. With a 2°
        // error, completion is 0.9 and the result is 1.0. For a 5° target with no completion, the
        // weight is 0.5 and the result is 0.65.
        return 1.0 + (availableYaw - 1.0) * requestedBank;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private boolean advanceNeutralHoldRateHandoff(FlightState state, boolean pitchVelocityOverride,
                                                  boolean yawVelocityOverride, double currentPitchVelocity,
                                                  double currentYawVelocity) {
        // An override starts or restarts the handoff. The return value tells whether this step
        // belongs to a handoff.
        if (pitchVelocityOverride || yawVelocityOverride) {
            state.neutralHoldNoseRateHandoff = true;
            state.neutralHoldNoseSettledSteps = 0;
            return true;
        }
        if (!state.neutralHoldNoseRateHandoff) {
            return false;
        }
        if (!Double.isFinite(currentPitchVelocity) || !Double.isFinite(currentYawVelocity)) {
            // A non-finite rate ends the handoff at once.
            state.neutralHoldNoseRateHandoff = false;
            state.neutralHoldNoseSettledSteps = 0;
            return true;
        }
        if (Math.hypot(currentPitchVelocity, currentYawVelocity)
                <= REDSTONE_NOSE_RATE_HANDOFF_SETTLED_RADIANS_PER_SECOND) {
            // Two consecutive settled steps end the handoff; any unsettled step resets the count.
            if (++state.neutralHoldNoseSettledSteps >= 2) {
                state.neutralHoldNoseRateHandoff = false;
                state.neutralHoldNoseSettledSteps = 0;
            }
        } else {
            state.neutralHoldNoseSettledSteps = 0;
        }
        return true;
    }

    private void publishMouseTargetRebase(FlightState state, boolean hasFreshMouseTarget,
                                          boolean followNose, long mouseSession, Vector3dc direction) {
        if (state.physicsMouseTargetRebaseActive
                && state.physicsMouseTargetRebaseSession != mouseSession) {
            // A new session discards an incomplete rebase of the previous one.
            state.physicsMouseTargetRebaseActive = false;
            state.physicsMouseTargetRebaseSession = Long.MIN_VALUE;
            state.physicsMouseTargetPendingCommitSequence = 0L;
        }
        // Only a fresh target under enabled mouse control is rebased.
        boolean targetFeedEligible = hasFreshMouseTarget && mouseControlEnabled;
        if (!targetFeedEligible) {
            state.physicsMouseTargetRebaseActive = false;
            state.physicsMouseTargetRebaseSession = Long.MIN_VALUE;
            state.physicsMouseTargetPendingCommitSequence = 0L;
            return;
        }
        if (followNose) {
            // The first sample of a session is FOLLOW, later ones are UPDATE.
            MouseTargetRebasePhase phase = !state.physicsMouseTargetRebaseActive
                    || state.physicsMouseTargetRebaseSession != mouseSession
                    ? MouseTargetRebasePhase.FOLLOW : MouseTargetRebasePhase.UPDATE;
            state.physicsMouseTargetRebaseActive = true;
            state.physicsMouseTargetRebaseSession = mouseSession;
            state.physicsMouseTargetPendingCommitSequence = 0L;
            publishMouseTargetRebaseSample(state, mouseSession, phase, direction);
            return;
        }
        // Leaving follow-nose in the same session publishes a COMMIT and records its sequence as
        // pending. With no active rebase, nothing is published.
        if (state.physicsMouseTargetRebaseActive
                && state.physicsMouseTargetRebaseSession == mouseSession) {
            state.physicsMouseTargetRebaseActive = false;
            state.physicsMouseTargetRebaseSession = Long.MIN_VALUE;
            state.physicsMouseTargetPendingCommitSequence = publishMouseTargetRebaseSample(
                    state, mouseSession, MouseTargetRebasePhase.COMMIT, direction);
            return;
        }
    }

    private long publishMouseTargetRebaseSample(FlightState state, long mouseSession,
                                                MouseTargetRebasePhase phase, Vector3dc direction) {
        // The sequence is incremented first, so the first sample is 1 and 0 stays reserved for the
        // empty sample.
        long sequence = ++state.nextMouseTargetRebaseSampleSequence;
        state.mouseTargetRebaseSample = new MouseTargetRebaseSample(
                sequence, mouseSession, phase, direction.x(), direction.y(), direction.z());
        return sequence;
    }

    private void consumeMouseTargetRebaseSample(long serverGameTime) {
        if (!isContributing()) {
            // Abort any rebase and mark the current sample as consumed.
            abortMouseTargetRebaseToCurrentNose();
            // This keeps the sample from being applied once contribution resumes.
            appliedMouseTargetRebaseSampleSequence = flightState.mouseTargetRebaseSample.sequence();
            return;
        }
        MouseTargetRebaseSample sample = flightState.mouseTargetRebaseSample;
        // Sequence 0 marks the empty sample, and a sequence at or below the applied one has
        // already been consumed, so neither is applied.
        if (sample.sequence() == 0L || sample.sequence() <= appliedMouseTargetRebaseSampleSequence) {
            return;
        }
        MouseTargetSnapshot target = mouseTarget;
        if (!mouseControlEnabled || target.session() != sample.mouseSession() || !target.isFreshAt(System.nanoTime())) {
            appliedMouseTargetRebaseSampleSequence = sample.sequence();
            if (sample.phase() == MouseTargetRebasePhase.COMMIT) {
                // The committed direction becomes the neutral-hold direction instead.
                flightState.neutralHoldDirectionX = sample.x();
                flightState.neutralHoldDirectionY = sample.y();
                flightState.neutralHoldDirectionZ = sample.z();
                flightState.hasNeutralHoldDirection = true;
                flightState.neutralHoldCapturePending = false;
            }
            // A session that no longer matches must not leave the client following the nose.
            if (mouseTargetRebaseFollowNose) {
                abortMouseTargetRebaseToCurrentNose();
            }
            return;
        }

        Vector3d direction = sample.direction();
        // A degenerate direction is consumed and dropped, and the target is left unchanged.
        if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) {
            appliedMouseTargetRebaseSampleSequence = sample.sequence();
            return;
        }
        direction.normalize();
        // The original update time is kept, so a rebase never extends the target's freshness.
        MouseTargetSnapshot rebased = new MouseTargetSnapshot(
                direction.x, direction.y, direction.z, target.updatedAtNanos(),
                target.session(), target.manualInput(), target.levelingAngleRadians(), target.followNose());
        // Only replace the target if no other write has replaced it in the meantime.
        if (mouseTarget == target) {
            mouseTarget = rebased;
            updateMouseRenderTarget(rebased);
        }
        boolean sessionChanged = mouseTargetRebaseSyncSession != sample.mouseSession();
        if (sessionChanged) {
            // A new session drops the sync state left by the old one.
            clearMouseTargetRebaseSyncState();
            mouseTargetRebaseSyncSession = sample.mouseSession();
        }
        mouseTargetRebaseDirectionX = direction.x;
        mouseTargetRebaseDirectionY = direction.y;
        mouseTargetRebaseDirectionZ = direction.z;
        // FOLLOW always opens a new follow-nose revision. UPDATE opens one only after a session
        // change or when not already following; otherwise it moves the direction without a new
        // revision.
        if (sample.phase() == MouseTargetRebasePhase.FOLLOW
                || (sample.phase() == MouseTargetRebasePhase.UPDATE
                && (sessionChanged || !mouseTargetRebaseFollowNose))) {
            mouseTargetRebaseFollowNose = true;
            mouseTargetRebaseAwaitingAckRevision = 0L;
            mouseTargetRebaseRevision = nextMouseTargetRebaseRevision();
            // The target was just rewritten, so the rendered heading starts over.
            resetRenderHeadingPhase();
        } else if (sample.phase() == MouseTargetRebasePhase.COMMIT) {
            mouseTargetRebaseFollowNose = false;
            mouseTargetRebaseRevision = nextMouseTargetRebaseRevision();
            // A commit waits for the client to acknowledge this exact revision before it stops
            // gating the client direction.
            mouseTargetRebaseAwaitingAckRevision = mouseTargetRebaseRevision;
        }
        appliedMouseTargetRebaseSampleSequence = sample.sequence();
        // This tick drives the staleness check in ensureMouseTargetRebaseLiveness.
        lastMouseTargetRebaseSampleServerTick = serverGameTime;
    }

    private void ensureMouseTargetRebaseLiveness(long serverGameTime) {
        if (!mouseTargetRebaseFollowNose) {
            return;
        }
        // A recorded tick of 0 means no sample has been timed, so the rebase is never stale then.
        // With a last sample at tick 100, tick 105 is live and tick 106 is stale.
        boolean stale = lastMouseTargetRebaseSampleServerTick != 0L
                && serverGameTime - lastMouseTargetRebaseSampleServerTick > 5L;
        if (!isContributing() || !mouseControlEnabled || stale) {
            abortMouseTargetRebaseToCurrentNose();
        }
    }

    private void abortMouseTargetRebaseToCurrentNose() {
        if (!mouseTargetRebaseFollowNose) {
            return;
        }
        long syncSession = mouseTargetRebaseSyncSession;
        // The direction falls back in order: the current nose, then the last rebase direction,
        // then (0, 0, -1).
        Vector3d direction = currentOrientation().transform(facingVector(), new Vector3d());
        if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) {
            direction.set(mouseTargetRebaseDirectionX, mouseTargetRebaseDirectionY, mouseTargetRebaseDirectionZ);
        }
        if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) {
            direction.set(0.0, 0.0, -1.0);
        }
        direction.normalize();
        MouseTargetSnapshot target = mouseTarget;
        // The nose is committed into the target only for an enabled, once-set target of the synced
        // session; otherwise the sync state is cleared instead.
        boolean commitTarget = mouseControlEnabled && target.updatedAtNanos() != 0L
                && target.session() == syncSession;
        if (commitTarget) {
            MouseTargetSnapshot committed = new MouseTargetSnapshot(
                    direction.x, direction.y, direction.z, target.updatedAtNanos(),
                    target.session(), target.manualInput(), target.levelingAngleRadians(), target.followNose());
            mouseTarget = committed;
            updateMouseRenderTarget(committed);
            mouseTargetRebaseSyncSession = committed.session();
        }
        mouseTargetRebaseDirectionX = direction.x;
        mouseTargetRebaseDirectionY = direction.y;
        mouseTargetRebaseDirectionZ = direction.z;
        mouseTargetRebaseFollowNose = false;
        if (commitTarget) {
            mouseTargetRebaseRevision = nextMouseTargetRebaseRevision();
            mouseTargetRebaseAwaitingAckRevision = mouseTargetRebaseRevision;
        } else {
            clearMouseTargetRebaseSyncState();
        }
        // Zero turns off the staleness check until the next sample is applied.
        lastMouseTargetRebaseSampleServerTick = 0L;
        // The pending sample is treated as consumed.
        appliedMouseTargetRebaseSampleSequence = flightState.mouseTargetRebaseSample.sequence();
    }

    private long nextMouseTargetRebaseRevision() {
        // Revisions stay positive, wrapping to 1 past Long.MAX_VALUE, because an awaiting-ack
        // revision of 0 means no acknowledgement is pending.
        if (++mouseTargetRebaseRevision <= 0L) {
            mouseTargetRebaseRevision = 1L;
        }
        return mouseTargetRebaseRevision;
    }

    private void clearMouseTargetRebaseSyncState() {
        mouseTargetRebaseSyncSession = Long.MIN_VALUE;
        mouseTargetRebaseFollowNose = false;
        mouseTargetRebaseAwaitingAckRevision = 0L;
        lastMouseTargetRebaseSampleServerTick = 0L;
    }

    private boolean mouseTargetRebaseBelongsToCurrentSession() {
        return mouseTargetRebaseSyncSession == mouseTarget.session();
    }

    public MouseTargetRebaseSync mouseTargetRebaseSync() {
        // For a foreign session, followNose is false and no ack is pending, so
        // gatesClientDirection() is false. Revision and direction are still reported.
        if (!mouseTargetRebaseBelongsToCurrentSession()) {
            return new MouseTargetRebaseSync(mouseTargetRebaseRevision, false, 0L,
                    mouseTargetRebaseDirectionX, mouseTargetRebaseDirectionY, mouseTargetRebaseDirectionZ);
        }
        return new MouseTargetRebaseSync(mouseTargetRebaseRevision, mouseTargetRebaseFollowNose,
                mouseTargetRebaseAwaitingAckRevision, mouseTargetRebaseDirectionX,
                mouseTargetRebaseDirectionY, mouseTargetRebaseDirectionZ);
    }

    public void refreshMouseTargetDuringRebase() {
        // refreshFlightGate() runs inside the write fence even on early returns.
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
                if (!mouseTargetRebaseBelongsToCurrentSession()) {
                    return;
                }
                MouseTargetSnapshot captured = mouseTarget;
                // An update time of 0 marks a target that was never set, and it is not refreshed.
                if (captured.updatedAtNanos() == 0L) {
                    return;
                }
                // Only the timestamp changes; the direction and session are kept.
                mouseTarget = new MouseTargetSnapshot(captured.x(), captured.y(), captured.z(),
                        System.nanoTime(), captured.session(), captured.manualInput(),
                        captured.levelingAngleRadians(), captured.followNose());
            } finally {
                refreshFlightGate();
            }
        }
    }

    public boolean acknowledgeMouseTargetRebase(long revision) {
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
                // An ack counts only for the current session and the exact awaited revision; a
                // stale or repeated ack returns false.
                if (!mouseTargetRebaseBelongsToCurrentSession()
                        || mouseTargetRebaseAwaitingAckRevision == 0L
                        || revision != mouseTargetRebaseAwaitingAckRevision) {
                    return false;
                }
                mouseTargetRebaseAwaitingAckRevision = 0L;
                return true;
            } finally {
                refreshFlightGate();
            }
        }
    }

}
