package ace.flight.block;

import ace.flight.compat.weld.WeldedSeatLink;
import ace.flight.control.CreativeMouseFlightControl;
import ace.flight.control.MouseFlightPilot;
import ace.flight.control.MouseFlightPoleReference;
import ace.flight.control.RedstoneAngularVelocityPd;
import ace.flight.navigation.FixedWingExecutionBudget;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.DirectionalBrakingFeedback;
import ace.flight.redstone.RedstoneProxySignalSource;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity implements ForwardIndicatorLinkTarget {

    /**
     * One step of direct control: the pitch-yaw-roll angular velocity before and after, the
     * commanded acceleration and the time step.
     */
    private record DirectImpulseSample(
            Vector3d angularVelocityBeforePyr,
            Vector3d angularVelocityAfterPyr,
            Vector3d commandedAlphaPyr,
            double timeStep
    ) {
    }

    private record MouseTargetRebaseSample(
            long sequence,
            long mouseSession,
            MouseTargetRebasePhase phase,
            double x,
            double y,
            double z
    ) {
        /**
         * The sequence 0 and session Long.MIN_VALUE match the initial values of the rebase
         * counters. The direction (0,0,-1) is the same default used for the neutral-hold and
         * rebase directions.
         */
        private static MouseTargetRebaseSample empty() {
            return new MouseTargetRebaseSample(0L, Long.MIN_VALUE, MouseTargetRebasePhase.NONE, 0.0D, 0.0D, -1.0D);
        }

        private Vector3d direction() {
            return new Vector3d(this.x, this.y, this.z);
        }
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String ACTION_TOGGLE_MOUSE_CONTROL = "toggle_mouse_control";
    public static final String ACTION_RESET_VIEW = "reset_view";
    public static final String ACTION_TOGGLE_VIEW_LOCK = "toggle_view_lock";
    public static final String ACTION_ROLL_LEFT = "roll_left";
    public static final String ACTION_ROLL_RIGHT = "roll_right";
    public static final String ACTION_PITCH_UP = "pitch_up";
    public static final String ACTION_PITCH_DOWN = "pitch_down";
    public static final String ACTION_YAW_LEFT = "yaw_left";
    public static final String ACTION_YAW_RIGHT = "yaw_right";

    /**
     * 750 ms is the maximum age for a navigation render target in isFreshAt.
     */
    private static final long TARGET_TIMEOUT_NANOS = 750_000_000L;
    /**
     * 0.5 degrees per second, about 0.0087 rad/s.
     */
    private static final double REDSTONE_NOSE_RATE_HANDOFF_SETTLED_RADIANS_PER_SECOND = Math.toRadians(0.5D);
    private static final MouseTargetSnapshot EMPTY_MOUSE_TARGET = new MouseTargetSnapshot(0.0D, 0.0D, -1.0D, 0L, 0L);
    private static final double RENDER_TARGET_SYNC_EPSILON = 1.0e-7D;
    private static final double HEADING_PHASE_COMMIT_CONFIDENCE = 0.5D;
    /**
     * 165 degrees, leaving a 15-degree cone around the tail.
     */
    private static final double REAR_HEADING_AMBIGUITY_RADIANS = Math.toRadians(165.0D);
    private static final double TURN_SIDE_SLEW_PER_SECOND = 8.0D;
    private static final double BANK_AUTHORITY_REFERENCE_FLOOR_RADIANS = Math.toRadians(15.0D);
    private static final double BANK_AUTHORITY_RISE_PER_SECOND = 1.2D;
    private static final double BANK_AUTHORITY_FALL_PER_SECOND = 1.7D;
    /**
     * 250 ms.
     */
    private static final long BANK_PLAN_RESET_GAP_NANOS = 250_000_000L;
    /**
     * 500 ms.
     */
    private static final long DIAGNOSTIC_INTERVAL_NANOS = 500_000_000L;
    private static final String CONTROL_LAW = "headingElevationRateBankTrajectory";
    private static final String BANK_LAW = "statefulHorizontalHeadingTrajectory";

    /**
     * The camera center offset range is -16 to 16.
     */
    public static final double MIN_SABLE_CAMERA_CENTER_Y_OFFSET = -16.0D;
    public static final double MAX_SABLE_CAMERA_CENTER_Y_OFFSET = 16.0D;
    /**
     * The mouse target offset range is -0.4 to 0.4.
     */
    public static final double MIN_MOUSE_TARGET_Y_OFFSET = -0.4D;
    public static final double MAX_MOUSE_TARGET_Y_OFFSET = 0.4D;

    public double mouseSensitivity = 0.12D;
    public double maxAimAngleDegrees = 82.0D;
    public double pitchKp = 4.5D;
    public double pitchKd = 2.2D;
    public double yawKp = 2.5D;
    public double yawKd = 1.8D;
    public double rollKp = 4.5D;
    public double rollKd = 2.2D;
    public double maxPitchAcceleration = 8.0D;
    public double maxYawAcceleration = 4.0D;
    public double maxRollAcceleration = 8.0D;
    public double maxBankDegrees = 65.0D;
    public double aggressiveTurnDegrees = 35.0D;
    public double noseCrosshairDistance = 64.0D;
    public int targetReticleColor = 0x14FF00;
    public int aircraftReticleColor = 0xFFFFFF;
    public double maxPitchVelocity = 0.2D;
    public double maxYawVelocity = 0.2D;
    public double maxRollVelocity = 0.2D;
    public double redstonePitchKp = 4.5D;
    public double redstonePitchKd = 2.2D;
    public double redstoneYawKp = 2.5D;
    public double redstoneYawKd = 1.8D;
    public double redstoneRollKp = 4.5D;
    public double redstoneRollKd = 2.2D;
    public double redstoneMaxPitchVelocity = 0.2D;
    public double redstoneMaxYawVelocity = 0.2D;
    public double redstoneMaxRollVelocity = 0.2D;
    public boolean syncRedstoneMaxAngularVelocity = true;
    public boolean mouseControlEnabled = false;
    public boolean mouseViewLockEnabled = false;
    private boolean freeViewSignalHigh = false;
    private final Set<RedstoneProxySignalSource> terminalMasterHighSources = new HashSet<>();

    /**
     * This is stored relative to worldPosition and is null whenever a welded reference is in use.
     */
    private volatile BlockPos mouseSeatOffset;
    private volatile WeldedSeatLink.Reference weldedMouseSeat;
    private boolean weldedMouseSeatActive;
    private long mouseSeatBindingRevision;
    public double sableCameraCenterYOffset = 0.0D;
    public double mouseTargetYOffset = 0.0D;

    public int pitchUpSignal = 0;
    public int pitchDownSignal = 0;
    public int yawLeftSignal = 0;
    public int yawRightSignal = 0;
    public int rollLeftSignal = 0;
    public int rollRightSignal = 0;

    /**
     * A welded reference takes precedence. Otherwise the stored offset is relative to this block.
     * The result is null when neither is set or the weld cannot be resolved.
     */
    @Nullable
    public BlockPos getLinkedMouseSeatPos() {
        WeldedSeatLink.Reference welded = this.weldedMouseSeat;
        if (welded != null) {
            return WeldedSeatLink.resolve(this.level, this.worldPosition, welded);
        }
        BlockPos offset = this.mouseSeatOffset;
        return offset == null ? null : this.worldPosition.offset(offset);
    }

    public long getMouseSeatBindingRevision() {
        return this.mouseSeatBindingRevision;
    }

    /**
     * This runs inside the navigation write fence so the binding fields change together. It
     * returns false when the controller and seat are on mismatched bodies, when a cross-body weld
     * cannot be made on the server, or when one is attempted on the client.
     */
    public boolean setLinkedMouseSeat(@Nullable BlockPos seatPos) {
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            BlockPos next = seatPos == null ? null
                    : seatPos.subtract(this.worldPosition).immutable();
            WeldedSeatLink.Reference welded = null;
            if (seatPos != null && this.level != null) {
                SubLevel root = WeldedSeatLink.bodyAt(this.level, this.worldPosition);
                SubLevel seat = WeldedSeatLink.bodyAt(this.level, seatPos);
                // A link is refused when exactly one of controller and seat sits on a sublevel.
                if ((root == null) != (seat == null)) {
                    return false;
                }
                // This check only runs when root is non-null, and the mismatch test above then
                // guarantees seat is also non-null.
                if (root != null && !root.getUniqueId().equals(seat.getUniqueId())) {
                    welded = WeldedSeatLink.create(
                            this.level, this.worldPosition, seatPos);
                    if (this.level.isClientSide || welded == null
                            || !WeldedSeatLink.connected(
                                    this.level, this.worldPosition, welded)) {
                        return false;
                    }
                    // Across two different bodies a fixed block offset has no meaning, so the
                    // welded reference replaces the offset entirely.
                    next = null;
                }
            }
            // Re-binding to the same seat is reported as success without bumping the revision or
            // clearing the mouse target.
            if (Objects.equals(next, this.mouseSeatOffset)
                    && Objects.equals(welded, this.weldedMouseSeat)) {
                return true;
            }
            this.mouseSeatOffset = next;
            this.weldedMouseSeat = welded;
            this.weldedMouseSeatActive = welded != null;
            // Every real binding change bumps the revision, so observers holding an older value
            // can detect it.
            this.mouseSeatBindingRevision++;
            this.clearTargetDirection();
            this.setChanged();
            this.sendData();
            return true;
        }
    }

    /**
     * Any exception or linkage error while resolving counts as no match rather than propagating.
     */
    public boolean isMouseSeatStructure(Object riddenStructure) {
        BlockPos bound = this.getLinkedMouseSeatPos();
        if (this.level == null || bound == null) {
            return false;
        }
        try {
            if (this.weldedMouseSeat != null) {
                if (!this.isWeldedMouseSeatAccessible()) {
                    return false;
                }
                return AttitudeTargetUtil.sameSubLevel(riddenStructure,
                        WeldedSeatLink.bodyAt(this.level, bound));
            }
            // Without a weld, the seat shares the controller's body, so the ridden structure is
            // compared against the sublevel containing this block.
            return AttitudeTargetUtil.sameSubLevel(riddenStructure,
                    AttitudeTargetUtil.getContainingSubLevel(this.level, this.worldPosition, this));
        } catch (Exception | LinkageError unavailable) {
            // Any failure while resolving the structure counts as no match.
            return false;
        }
    }

    /**
     * The seat must resolve, be in a loaded chunk and still be a SeatBlock. On the server the weld
     * connection is rechecked. On the client the active flag last synced from the server is used
     * instead.
     */
    private boolean isWeldedMouseSeatAccessible() {
        WeldedSeatLink.Reference ref = this.weldedMouseSeat;
        BlockPos pos = ref == null ? null : WeldedSeatLink.resolve(this.level, this.worldPosition, ref);
        // The chunk check comes before getBlockState, so an unloaded seat position counts as
        // inaccessible.
        return pos != null
                && this.level.hasChunkAt(pos)
                && this.level.getBlockState(pos).getBlock() instanceof SeatBlock
                && (this.level.isClientSide
                        ? this.weldedMouseSeatActive
                        : WeldedSeatLink.connected(this.level, this.worldPosition, ref));
    }

    /**
     * This acts only when accessibility actually flips. The revision bumps both ways, but the
     * target direction is cleared only on loss. sendData pushes the new flag to clients, which
     * rely on it in isWeldedMouseSeatAccessible.
     */
    private void refreshWeldedMouseSeat() {
        boolean active = this.weldedMouseSeat != null && this.isWeldedMouseSeatAccessible();
        if (active == this.weldedMouseSeatActive) {
            return;
        }
        this.weldedMouseSeatActive = active;
        this.mouseSeatBindingRevision++;
        if (!active) {
            this.clearTargetDirection();
        }
        this.sendData();
    }

    private volatile FlightState flightState = new FlightState();
    private boolean hasRenderHeadingPhase;
    private boolean displayingNavigationTarget;
    private double renderUnwrappedHorizontalHeading;
    private boolean hasRenderTurnSide;
    private double renderTurnSide;
    private long lastRenderHeadingNanos;
    private long mouseTargetSession;

    private static final class FlightState implements Cloneable {
        double previousPitchVelocity;
        double previousYawVelocity;
        double previousRollVelocity;
        boolean hasPreviousAngularVelocity;
        RedstoneAngularVelocityPd.Output redstonePitchPd;
        RedstoneAngularVelocityPd.Output redstoneYawPd;
        RedstoneAngularVelocityPd.Output redstoneRollPd;
        double previousPitchCommandAcceleration;
        double previousYawCommandAcceleration;
        double previousRollCommandAcceleration;
        boolean hasPreviousCommandAcceleration;
        DirectionalBrakingFeedback.State yawBrakingFeedback =
                DirectionalBrakingFeedback.State.empty();
        Object yawBrakingBody;
        long lastYawBrakingSampleNanos;
        boolean previousYawCommandGuided;
        /**
         * NaN marks brake-alpha values that have not been measured yet.
         */
        double yawObservedBrakeAlpha = Double.NaN;
        double yawExecutedBrakeAlpha = Double.NaN;
        double yawFollowingDelaySeconds;
        DirectionalBrakingFeedback.State pitchBrakingFeedback =
                DirectionalBrakingFeedback.State.empty();
        double previousElevationVelocity;
        double previousRelativeElevationVelocity;
        double previousHeadingVelocity;
        double previousElevationCommandAcceleration;
        double previousHeadingCommandAcceleration;
        boolean previousPitchCommandGuided;
        boolean hasPreviousDirectionVelocity;
        Object pitchBrakingBody;
        long lastPitchBrakingSampleNanos;
        double elevationError;
        double desiredElevationVelocity = Double.NaN;
        double pitchProfileBrakingAcceleration = Double.NaN;
        double pitchObservedBrakeAlpha = Double.NaN;
        double pitchExecutedBrakeAlpha = Double.NaN;
        double pitchFollowingDelaySeconds;
        double pitchResponseVelocity;
        double pitchAimTrim;
        double yawAimTrim;
        Object aimTrimBody;
        long lastAimTrimSampleNanos;
        double aimTrimTargetX;
        double aimTrimTargetY;
        double aimTrimTargetZ;
        CreativeMouseFlightControl.Model creativeMouseModel;
        boolean creativeMouseAim;
        double creativePitchPointingError;
        double creativeYawPointingError;
        double creativeDesiredPitchRate;
        double creativeDesiredYawRate;
        MouseFlightPilot.Guidance mousePilot;
        boolean manualLevelingError;
        Object mousePilotBody;
        long mousePilotSampleNanos;
        double mousePilotPitchRate;
        double mousePilotYawRate;
        double mousePilotRollRate;
        DirectionalBrakingFeedback.State mousePilotPitchBrake =
                DirectionalBrakingFeedback.State.empty();
        DirectionalBrakingFeedback.State mousePilotYawBrake =
                DirectionalBrakingFeedback.State.empty();
        DirectionalBrakingFeedback.State mousePilotRollBrake =
                DirectionalBrakingFeedback.State.empty();
        long nextContributorDiagnosticNanos;
        long nextDirectDiagnosticNanos;
        DirectImpulseSample previousDirectImpulseSample;
        boolean directControlActive;
        boolean hasHorizontalHeadingPhase;
        double unwrappedHorizontalHeading;
        boolean hasHorizontalTurnSide;
        double horizontalTurnSide;
        boolean hasYawErrorPhase;
        double unwrappedYawError;
        boolean hasYawTurnSide;
        double yawTurnSide;
        /**
         * Long.MIN_VALUE marks that no mouse target session has been seen by physics yet.
         */
        long physicsMouseTargetSession = Long.MIN_VALUE;
        boolean hasAutomaticBankPlan;
        double plannedBankAngle;
        double plannedBankVelocity;
        double plannedBankAcceleration;
        boolean hasSlewedYawBankAuthority;
        double slewedYawBankAuthority = 1.0D;
        long lastAutomaticBankPlanNanos;
        MouseFlightPoleReference.State poleReference;
        Object poleReferenceBody;
        long lastPoleReferenceNanos;
        double levelBankAngle;
        double neutralHoldDirectionX;
        double neutralHoldDirectionY;
        double neutralHoldDirectionZ = -1.0D;
        boolean hasNeutralHoldDirection;
        boolean neutralHoldCapturePending;
        boolean neutralHoldNoseRateHandoff;
        int neutralHoldNoseSettledSteps;
        MouseTargetRebaseSample mouseTargetRebaseSample =
                MouseTargetRebaseSample.empty();
        long nextMouseTargetRebaseSampleSequence;
        boolean physicsMouseTargetRebaseActive;
        long physicsMouseTargetRebaseSession = Long.MIN_VALUE;
        long physicsMouseTargetPendingCommitSequence;
        UUID sourceBoot = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
        long sourceGeneration;
        boolean suppressed;
        double throttle = 1.0D;
        FixedWingExecutionBudget.Limits executionBudget =
                FixedWingExecutionBudget.Limits.UNAVAILABLE;
        FixedWingExecutionBudget.History executionHistory =
                new FixedWingExecutionBudget.History();
        FixedWingExecutionBudget.Continuity executionContinuity =
                new FixedWingExecutionBudget.Continuity();
        FixedWingExecutionBudget.Continuity.Key executionKey;
        double executionTime;
        /**
         * NaN means no execution configuration has been recorded, and resetDynamics restores it.
         */
        double executionConfigRate = Double.NaN;
        double executionConfigAcceleration;
        double executionConfigThrottle;
        double executionConfigBank;
        NavigationRenderTarget navigationRenderTarget;
        boolean staging;
        Runnable pendingDiagnostics;

        /**
         * Object.clone gives a shallow copy. Only the execution history and continuity are
         * rebuilt, because both are mutable and would otherwise be shared. Every other reference
         * field still points at the same object as the original.
         */
        FlightState copy() {
            try {
                FlightState copy = (FlightState) super.clone();
                copy.executionHistory =
                        new FixedWingExecutionBudget.History(this.executionHistory);
                copy.executionContinuity =
                        new FixedWingExecutionBudget.Continuity(this.executionContinuity);
                return copy;
            } catch (CloneNotSupportedException impossible) {
                // This cannot happen, because FlightState implements Cloneable.
                throw new AssertionError(impossible);
            }
        }

        /**
         * Throttle, suppression, source boot and generation, execution continuity and key, the
         * stored neutral-hold direction and the rebase sequence counter are not touched here. They
         * survive a dynamics reset.
         */
        void resetDynamics() {
            this.resetMousePilot();
            this.executionBudget =
                    FixedWingExecutionBudget.Limits.UNAVAILABLE;
            // The history is cleared in place. A copy taken earlier keeps its own history because
            // copy() rebuilt it.
            this.executionHistory.reset();
            this.executionTime = 0.0D;
            this.executionConfigRate = Double.NaN;
            this.navigationRenderTarget = null;
            this.hasPreviousAngularVelocity = false;
            this.redstonePitchPd = null;
            this.redstoneYawPd = null;
            this.redstoneRollPd = null;
            this.hasPreviousCommandAcceleration = false;
            this.yawBrakingFeedback = DirectionalBrakingFeedback.State.empty();
            this.yawBrakingBody = null;
            this.lastYawBrakingSampleNanos = 0L;
            this.previousYawCommandGuided = false;
            this.pitchBrakingFeedback = DirectionalBrakingFeedback.State.empty();
            this.pitchBrakingBody = null;
            this.lastPitchBrakingSampleNanos = 0L;
            this.previousPitchCommandGuided = false;
            this.hasPreviousDirectionVelocity = false;
            this.yawAimTrim = 0.0D;
            this.pitchAimTrim = 0.0D;
            this.aimTrimBody = null;
            this.lastAimTrimSampleNanos = 0L;
            this.creativeMouseModel = null;
            this.creativeMouseAim = false;
            this.creativeYawPointingError = 0.0D;
            this.creativePitchPointingError = 0.0D;
            this.creativeDesiredYawRate = 0.0D;
            this.creativeDesiredPitchRate = 0.0D;
            this.previousDirectImpulseSample = null;
            this.hasHorizontalHeadingPhase = false;
            this.hasHorizontalTurnSide = false;
            this.hasYawErrorPhase = false;
            this.hasYawTurnSide = false;
            this.physicsMouseTargetSession = Long.MIN_VALUE;
            this.hasAutomaticBankPlan = false;
            this.hasSlewedYawBankAuthority = false;
            this.lastAutomaticBankPlanNanos = 0L;
            this.poleReference = null;
            this.poleReferenceBody = null;
            this.lastPoleReferenceNanos = 0L;
            this.levelBankAngle = 0.0D;
            this.hasNeutralHoldDirection = false;
            // Setting this to true makes the next step capture a fresh neutral-hold direction,
            // since hasNeutralHoldDirection was just cleared.
            this.neutralHoldCapturePending = true;
            this.neutralHoldNoseRateHandoff = false;
            this.neutralHoldNoseSettledSteps = 0;
            this.physicsMouseTargetRebaseActive = false;
            this.physicsMouseTargetPendingCommitSequence = 0;
            this.mouseTargetRebaseSample = MouseTargetRebaseSample.empty();
        }

        void resetMousePilot() {
            this.mousePilot = null;
            this.manualLevelingError = false;
            this.mousePilotBody = null;
            this.mousePilotSampleNanos = 0L;
            this.mousePilotPitchBrake = DirectionalBrakingFeedback.State.empty();
            this.mousePilotYawBrake = DirectionalBrakingFeedback.State.empty();
            this.mousePilotRollBrake = DirectionalBrakingFeedback.State.empty();
        }
    }
    record NavigationRenderTarget(
            double x,
            double y,
            double z,
            double w,
            long sampledAtNanos
    ) {
        /**
         * A negative age is treated as stale, just like one past the timeout. Example: sampled at
         * 1_000_000_000 and checked at 1_600_000_000 gives an age of 0.6 s, which is fresh. At
         * 1_800_000_000 the age is 0.8 s, which is stale.
         */
        boolean isFreshAt(long nowNanos) {
            long age = nowNanos - this.sampledAtNanos;
            return age >= 0L
                    && age <= TARGET_TIMEOUT_NANOS;
        }

        Quaterniond orientation() {
            return new Quaterniond(this.x, this.y, this.z, this.w);
        }

        /**
         * This builds a basis with columns right, up and back (the negated target). Local -Z
         * therefore maps onto targetWorld and +Y onto the display up. setFromNormalized expects an
         * orthonormal matrix, so targetWorld must be unit length.
         */
        static Quaterniond renderTargetOrientation(
                Vector3d targetWorld,
                Vector3d desiredUp,
                Vector3d fallback
        ) {
            Vector3d displayUp = orthogonalizedUp(
                    targetWorld,
                    desiredUp,
                    fallback
            );
            Vector3d right = new Vector3d(targetWorld)
                    .cross(displayUp, new Vector3d())
                    .normalize();
            Vector3d back = new Vector3d(targetWorld).negate();
            Matrix3d targetTransform = new Matrix3d()
                    .setColumn(0, right)
                    .setColumn(1, displayUp)
                    .setColumn(2, back);
            return new Quaterniond().setFromNormalized(targetTransform).normalize();
        }

        /**
         * This removes the forward component from preferredUp. If the remainder is near zero
         * (squared length under 1e-8, about 1e-4 in length), it tries fallback, then world +Y, or
         * +X when the forward vector is within |y| >= 0.9 of vertical. Example: forward (0,0,-1)
         * with preferredUp (0,1,0) gives (0,1,0) unchanged.
         */
        private static Vector3d orthogonalizedUp(
                Vector3d forward,
                Vector3d preferredUp,
                Vector3d fallback
        ) {
            Vector3d up = new Vector3d(preferredUp).sub(
                    new Vector3d(forward).mul(preferredUp.dot(forward)));
            if (up.lengthSquared() < 1.0e-8D) {
                up.set(fallback).sub(
                        new Vector3d(forward).mul(fallback.dot(forward)));
            }
            if (up.lengthSquared() < 1.0e-8D) {
                up.set(Math.abs(forward.y) < 0.9D
                        ? new Vector3d(0.0D, 1.0D, 0.0D)
                        : new Vector3d(1.0D, 0.0D, 0.0D));
                up.sub(new Vector3d(forward).mul(up.dot(forward)));
            }
            return up.normalize();
        }
    }

    /**
     * This starts at the shared empty snapshot rather than null.
     */
    private volatile MouseTargetSnapshot mouseTarget = EMPTY_MOUSE_TARGET;
    private volatile long appliedMouseTargetRebaseSampleSequence;
    private long mouseTargetRebaseRevision;
    private long mouseTargetRebaseSyncSession = Long.MIN_VALUE;
    private boolean mouseTargetRebaseFollowNose;
    private long mouseTargetRebaseAwaitingAckRevision;
    private long lastMouseTargetRebaseSampleServerTick;
    private double mouseTargetRebaseDirectionX;
    private double mouseTargetRebaseDirectionY;
    private double mouseTargetRebaseDirectionZ = -1.0D;
    public boolean hasMouseRenderTargetOrientation;
    public double mouseRenderTargetQx;

}
