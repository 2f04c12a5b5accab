package ace.flight.block;

import ace.flight.compat.weld.WeldedSeatLink;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.BoundedBankTrajectory;
import ace.flight.control.CouplerDirectionLabels;
import ace.flight.control.CreativeMouseFlightControl;
import ace.flight.control.MouseFlightAimControl;
import ace.flight.control.MouseFlightControlMath;
import ace.flight.control.MouseFlightDirectionFrame;
import ace.flight.control.MouseFlightPilot;
import ace.flight.control.MouseFlightPoleReference;
import ace.flight.control.MouseFlightReticle;
import ace.flight.control.MouseFlightSeatBinding;
import ace.flight.control.RedstoneAngularVelocityPd;
import ace.flight.control.YawStoppingEnvelope;
import ace.flight.navigation.FixedWingExecutionBudget;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControllerCapabilities;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationControllerInputs;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.navigation.NavigationLocalAuthoritySnapshot;
import ace.flight.navigation.NavigationPortResult;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.CreativeMouseBodySample;
import ace.flight.physics.DirectionalBrakingFeedback;
import ace.flight.physics.FlapControlAuthority;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.GroundLowSpeedBraking;
import ace.flight.physics.JointSolveSnapshot;
import ace.flight.physics.MouseFlightDiagnostics;
import ace.flight.physics.PhysicsStructureIdentity;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneProxyLinkState;
import ace.flight.redstone.RedstoneProxySignalSource;
import ace.flight.redstone.RedstoneSignalType;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;

/**
 * Builds on the attitude-hold block entity, reusing its power, proxy-link, computer-link,
 * forward-facing and current-orientation fields, and acts as a target that a forward indicator can
 * link to. Everything mouse-specific (aim sessions, seat binding, render target, rebase protocol
 * and the control law) lives here.
 */
public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity implements ForwardIndicatorLinkTarget {

    /**
     * Angular velocity in pitch/yaw/roll components just before and just after one direct impulse,
     * with the acceleration that impulse was meant to produce and its step length.
     * completeDirectResponse compares it with the next step's velocity to report how the body
     * actually responded; it is only filled while diagnostics are on.
     */
    private record DirectImpulseSample(
            Vector3d angularVelocityBeforePyr,
            Vector3d angularVelocityAfterPyr,
            Vector3d commandedAlphaPyr,
            double timeStep
    ) {
    }

    /**
     * One nose-follow rebase message written by the physics step and read by the server tick. The
     * sequence orders samples so each is applied at most once, mouseSession ties it to the aim
     * session it was computed for, phase says whether following starts, continues or ends, and x,
     * y, z carry the nose direction at that moment.
     */
    private record MouseTargetRebaseSample(
            long sequence,
            long mouseSession,
            MouseTargetRebasePhase phase,
            double x,
            double y,
            double z
    ) {
        /**
         * Sequence 0 means nothing to consume, since consumeMouseTargetRebaseSample skips it;
         * Long.MIN_VALUE differs from every session number this class hands out, which start at 0
         * and only count up; the direction defaults to -Z.
         */
        private static MouseTargetRebaseSample empty() {
            return new MouseTargetRebaseSample(0L, Long.MIN_VALUE, MouseTargetRebasePhase.NONE, 0.0D, 0.0D, -1.0D);
        }

        /**
         * Returns a new vector each call, so consumeMouseTargetRebaseSample can normalize it in
         * place without touching the record.
         */
        private Vector3d direction() {
            return new Vector3d(this.x, this.y, this.z);
        }
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Action identifiers matching the ids in REDSTONE_ACTIONS; the redstone handlers compare
     * against the same strings written as literals, so a renamed id has to be renamed in those
     * comparisons as well.
     */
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
     * Freshness window of 750 ms for navigation render targets; MouseTargetSnapshot.isFreshAt uses
     * the same 750 ms written as a literal, so the two stay in step only by value.
     */
    private static final long TARGET_TIMEOUT_NANOS = 750_000_000L;
    /**
     * Combined pitch and yaw rate below which the nose counts as settled after a redstone rate
     * override; advanceNeutralHoldRateHandoff needs two consecutive settled steps before it stops
     * recapturing the hold direction.
     */
    private static final double REDSTONE_NOSE_RATE_HANDOFF_SETTLED_RADIANS_PER_SECOND = Math.toRadians(0.5D);
    /**
     * Starting aim with updatedAtNanos 0, which isFreshAt never treats as fresh, so a new
     * controller has no mouse aim until setTargetDirection runs.
     */
    private static final MouseTargetSnapshot EMPTY_MOUSE_TARGET = new MouseTargetSnapshot(0.0D, 0.0D, -1.0D, 0L, 0L);
    /**
     * syncRenderTarget sends a client update only when 1 - |dot| between the stored and new
     * quaternions exceeds this, so tiny orientation jitter does not cause a block update every
     * tick.
     */
    private static final double RENDER_TARGET_SYNC_EPSILON = 1.0e-7D;
    /**
     * advanceHorizontalHeadingPhase commits a new unwrapped heading only when the observation's
     * confidence reaches this value, or when the heading lies in the rear-ambiguous band.
     */
    private static final double HEADING_PHASE_COMMIT_CONFIDENCE = 0.5D;
    /**
     * Heading errors beyond 165 degrees are treated as ambiguous between a left and a right turn;
     * the turn side then follows the unwrapped phase instead of the raw sign, so noise around 180
     * degrees cannot flip the turn.
     */
    private static final double REAR_HEADING_AMBIGUITY_RADIANS = Math.toRadians(165.0D);
    /**
     * Maximum change of the turn side per second; with elapsed time capped at 0.1 s one step moves
     * it at most 0.8, so going from +1 to -1 takes at least 0.25 s.
     */
    private static final double TURN_SIDE_SLEW_PER_SECOND = 8.0D;
    /**
     * Smallest bank used as the yaw-authority reference when the raw bank request is at least this
     * large but the plan has not banked that far yet or banks the other way.
     */
    private static final double BANK_AUTHORITY_REFERENCE_FLOOR_RADIANS = Math.toRadians(15.0D);
    /**
     * Per-second rates for updateYawBankAuthority; the fall rate is larger, so yaw authority is
     * withdrawn faster than it is restored.
     */
    private static final double BANK_AUTHORITY_RISE_PER_SECOND = 1.2D;
    private static final double BANK_AUTHORITY_FALL_PER_SECOND = 1.7D;
    /**
     * A gap over 250 ms between bank plan updates, or a clock that did not advance, re-anchors the
     * plan on the measured bank in updateAutomaticBankPlan.
     */
    private static final long BANK_PLAN_RESET_GAP_NANOS = 250_000_000L;
    /**
     * Minimum spacing between diagnostic lines; the direct and contributor paths each keep their
     * own next-allowed time in FlightState.
     */
    private static final long DIAGNOSTIC_INTERVAL_NANOS = 500_000_000L;
    /**
     * Names of the default control law and bank law; the diagnostic line prints the same strings
     * when no mouse pilot is active and pilot-specific names otherwise.
     */
    private static final String CONTROL_LAW = "headingElevationRateBankTrajectory";
    private static final String BANK_LAW = "statefulHorizontalHeadingTrajectory";

    /**
     * Bounds applied through clampSignedFinite in setConfig and readFlightTerminalData; unlike the
     * other settings, these two offsets keep their sign.
     */
    public static final double MIN_SABLE_CAMERA_CENTER_Y_OFFSET = -16.0D;
    public static final double MAX_SABLE_CAMERA_CENTER_Y_OFFSET = 16.0D;
    public static final double MIN_MOUSE_TARGET_Y_OFFSET = -0.4D;
    public static final double MAX_MOUSE_TARGET_Y_OFFSET = 0.4D;

    /**
     * Tuning values edited through setConfig, saved by writeFlightTerminalData and copied into
     * navigationSettingsSnapshot. Each initializer equals the fallback clampFinite uses in
     * setConfig for a non-finite input, so defaults and repaired values agree.
     */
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
    /**
     * Default reticle colours; setConfig ignores the whole update when either colour fails
     * MouseFlightReticle.isValidColor, and readReticleColor falls back to these same values.
     */
    public int targetReticleColor = 0x14FF00;
    public int aircraftReticleColor = 0xFFFFFF;
    /**
     * Rate limits in radians per second for mouse and navigation control; the control law
     * multiplies them by the navigation throttle and by the square root of the flap maneuver
     * scale.
     */
    public double maxPitchVelocity = 0.2D;
    public double maxYawVelocity = 0.2D;
    public double maxRollVelocity = 0.2D;
    /**
     * Separate PD gains and rate limits for redstone rate overrides. A signal pair asks for
     * redstoneMax…Velocity * (first - second) / 15, so strength 15 against 0 with a limit of 0.2
     * asks for 0.2 rad/s.
     */
    public double redstonePitchKp = 4.5D;
    public double redstonePitchKd = 2.2D;
    public double redstoneYawKp = 2.5D;
    public double redstoneYawKd = 1.8D;
    public double redstoneRollKp = 4.5D;
    public double redstoneRollKd = 2.2D;
    public double redstoneMaxPitchVelocity = 0.2D;
    public double redstoneMaxYawVelocity = 0.2D;
    public double redstoneMaxRollVelocity = 0.2D;
    /**
     * When true, the redstone rate limits are overwritten with the mouse limits on every setConfig
     * and every load, so the three redstone velocity fields above are not independent then.
     */
    public boolean syncRedstoneMaxAngularVelocity = true;
    /**
     * mouseControlEnabled turns mouse aim on; mouseViewLockEnabled blocks nose following while
     * set, and stopMouseControl always clears both together.
     */
    public boolean mouseControlEnabled = false;
    public boolean mouseViewLockEnabled = false;
    /**
     * Last level seen on the toggle_view_lock action; kept while mouse control is off so that
     * starting mouse control later picks the matching lock state.
     */
    private boolean freeViewSignalHigh = false;
    /**
     * Proxy sources currently holding master_switch high; the controller stays enabled while the
     * set is non-empty, so releasing one of two high proxies leaves it on.
     */
    private final Set<RedstoneProxySignalSource> terminalMasterHighSources = new HashSet<>();

    /**
     * Seat position relative to this block, used when seat and controller share a body or neither
     * is on one. After setLinkedMouseSeat or a read, at most one of this and weldedMouseSeat is
     * set. Volatile so a read from another thread sees the latest binding.
     */
    private volatile BlockPos mouseSeatOffset;
    /**
     * Reference to a seat on another, welded body; it is resolved through WeldedSeatLink every
     * time it is used rather than cached as a position.
     */
    private volatile WeldedSeatLink.Reference weldedMouseSeat;
    /**
     * Whether the welded seat can currently be reached. The server recomputes it in
     * refreshWeldedMouseSeat and sends it to clients, which cannot test the weld themselves and
     * read this flag instead.
     */
    private boolean weldedMouseSeatActive;
    /**
     * Counts every change of seat binding and of welded-seat reachability, so a listener can see
     * that the binding changed even when the resolved position is equal.
     */
    private long mouseSeatBindingRevision;
    public double sableCameraCenterYOffset = 0.0D;
    public double mouseTargetYOffset = 0.0D;

    /**
     * Redstone strengths 0..15 per direction; any non-zero value on an axis turns that axis into a
     * rate override. They are written only into client packets and reset to 0 on a disk load.
     */
    public int pitchUpSignal = 0;
    public int pitchDownSignal = 0;
    public int yawLeftSignal = 0;
    public int yawRightSignal = 0;
    public int rollLeftSignal = 0;
    public int rollRightSignal = 0;

    /**
     * A welded reference takes precedence and is resolved against the current level; otherwise the
     * stored offset is added to this block's position. Returns null when neither binding exists.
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
     * Binds a seat, or unbinds for null, and returns false when the binding is refused. A seat on
     * the same body as the controller, or neither being on a body, is stored as an offset. A seat
     * on a different body becomes a welded reference, accepted only on the server and only while
     * WeldedSeatLink reports the weld connected. One side on a body and the other not is refused.
     * An unchanged binding returns true without bumping the revision or dropping the aim.
     */
    public boolean setLinkedMouseSeat(@Nullable BlockPos seatPos) {
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            BlockPos next = seatPos == null ? null
                    : seatPos.subtract(this.worldPosition).immutable();
            WeldedSeatLink.Reference welded = null;
            if (seatPos != null && this.level != null) {
                SubLevel root = WeldedSeatLink.bodyAt(this.level, this.worldPosition);
                SubLevel seat = WeldedSeatLink.bodyAt(this.level, seatPos);
                // Exactly one of the two positions lies on a sub-level, so no offset or weld can
                // describe the link.
                if ((root == null) != (seat == null)) {
                    return false;
                }
                // Different bodies: the seat must be reached through a weld, and the plain offset
                // computed above is discarded once a weld reference exists.
                if (root != null && !root.getUniqueId().equals(seat.getUniqueId())) {
                    welded = WeldedSeatLink.create(
                            this.level, this.worldPosition, seatPos);
                    if (this.level.isClientSide || welded == null
                            || !WeldedSeatLink.connected(
                                    this.level, this.worldPosition, welded)) {
                        return false;
                    }
                    next = null;
                }
            }
            if (Objects.equals(next, this.mouseSeatOffset)
                    && Objects.equals(welded, this.weldedMouseSeat)) {
                return true;
            }
            // The binding changed: store it, bump the revision and drop the current aim so a
            // target chosen for the previous seat is not flown.
            this.mouseSeatOffset = next;
            this.weldedMouseSeat = welded;
            this.weldedMouseSeatActive = welded != null;
            this.mouseSeatBindingRevision++;
            this.clearTargetDirection();
            this.setChanged();
            this.sendData();
            return true;
        }
    }

    /**
     * True when riddenStructure is the sub-level holding the bound seat: the welded seat's body
     * when welded, otherwise the body containing this controller. False without a level or
     * binding, or when the welded seat cannot be reached.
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
            return AttitudeTargetUtil.sameSubLevel(riddenStructure,
                    AttitudeTargetUtil.getContainingSubLevel(this.level, this.worldPosition, this));
        } catch (Exception | LinkageError unavailable) {
            // Any failure while resolving the structure counts as no match.
            return false;
        }
    }

    /**
     * A welded seat counts as accessible when its position resolves, its chunk is loaded, the
     * block there is a SeatBlock and the weld is connected. Clients cannot query the weld, so they
     * substitute the synced weldedMouseSeatActive flag for the last check.
     */
    private boolean isWeldedMouseSeatAccessible() {
        WeldedSeatLink.Reference ref = this.weldedMouseSeat;
        BlockPos pos = ref == null ? null : WeldedSeatLink.resolve(this.level, this.worldPosition, ref);
        return pos != null
                && this.level.hasChunkAt(pos)
                && this.level.getBlockState(pos).getBlock() instanceof SeatBlock
                && (this.level.isClientSide
                        ? this.weldedMouseSeatActive
                        : WeldedSeatLink.connected(this.level, this.worldPosition, ref));
    }

    /**
     * Runs each server tick and publishes only a change in welded-seat reachability: the revision
     * is bumped and clients are updated once per change. Losing the seat also drops the aim. An
     * unwelded binding computes false, which equals the stored false flag, so it returns early.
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

    /**
     * Controller memory between physics steps. The navigation port replaces the whole object with
     * a committed copy, so methods read the field once into a local; the contributor and direct
     * paths edit fields of the current object in place.
     */
    private volatile FlightState flightState = new FlightState();
    /**
     * Display-side heading phase, separate from the one in FlightState, so the turn side of the
     * drawn target stays continuous between setTargetDirection calls; resetRenderHeadingPhase
     * clears it whenever a new session starts.
     */
    private boolean hasRenderHeadingPhase;
    private boolean displayingNavigationTarget;
    private double renderUnwrappedHorizontalHeading;
    private boolean hasRenderTurnSide;
    private double renderTurnSide;
    private long lastRenderHeadingNanos;
    /**
     * Counter for aim sessions; each new session takes the next value. Physics state, heading
     * phase and rebase samples compare against the session number to notice that the aim was
     * restarted.
     */
    private long mouseTargetSession;

    /**
     * Mutable per-step memory of the control law. copy() clones field by field and rebuilds only
     * executionHistory and executionContinuity, so every other reference field is shared between a
     * copy and its original.
     */
    private static final class FlightState implements Cloneable {
        /**
         * Rates from the previous step; together with hasPreviousAngularVelocity they give a
         * finite-difference angular acceleration, which is why several resets clear only that
         * flag.
         */
        double previousPitchVelocity;
        double previousYawVelocity;
        double previousRollVelocity;
        boolean hasPreviousAngularVelocity;
        /**
         * Redstone PD output per axis from the last step, null while that axis has no override;
         * the filtered derivative in it seeds the next step.
         */
        RedstoneAngularVelocityPd.Output redstonePitchPd;
        RedstoneAngularVelocityPd.Output redstoneYawPd;
        RedstoneAngularVelocityPd.Output redstoneRollPd;
        /**
         * Accelerations actually commanded last step; they are subtracted from the measured
         * acceleration to estimate outside influence and fed to the pilot braking observers.
         */
        double previousPitchCommandAcceleration;
        double previousYawCommandAcceleration;
        double previousRollCommandAcceleration;
        boolean hasPreviousCommandAcceleration;
        /**
         * Learned yaw braking response, continued only while yawBrakingBody is the same body, the
         * session is unchanged and samples come less than 250 ms apart.
         */
        DirectionalBrakingFeedback.State yawBrakingFeedback =
                DirectionalBrakingFeedback.State.empty();
        Object yawBrakingBody;
        long lastYawBrakingSampleNanos;
        boolean previousYawCommandGuided;
        /**
         * NaN means no estimate this step; the diagnostic line prints these values as they are.
         */
        double yawObservedBrakeAlpha = Double.NaN;
        double yawExecutedBrakeAlpha = Double.NaN;
        double yawFollowingDelaySeconds;
        DirectionalBrakingFeedback.State pitchBrakingFeedback =
                DirectionalBrakingFeedback.State.empty();
        /**
         * Elevation and heading rates and accepted direction accelerations from the previous step,
         * used by the elevation and heading braking observers and the elevation-rate prediction.
         */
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
        /**
         * Trim added to the elevation and heading accelerations outside creative mode; it keeps
         * learning only while aiming continuously at the same body with a target that moved less
         * than 0.01 degree, and is zeroed otherwise.
         */
        double pitchAimTrim;
        double yawAimTrim;
        Object aimTrimBody;
        long lastAimTrimSampleNanos;
        double aimTrimTargetX;
        double aimTrimTargetY;
        double aimTrimTargetZ;
        /**
         * Creative mouse model and its last pointing errors and desired rates; the model is only
         * built when usesIndependentMouseLimits returns true, while the pointing fields are also
         * written by the mouse pilot.
         */
        CreativeMouseFlightControl.Model creativeMouseModel;
        boolean creativeMouseAim;
        double creativePitchPointingError;
        double creativeYawPointingError;
        double creativeDesiredPitchRate;
        double creativeDesiredYawRate;
        /**
         * Mouse pilot guidance and its sampling memory; resetMousePilot drops the whole group when
         * sampling is interrupted.
         */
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
        /**
         * Earliest time the next diagnostic line may be written on each path; 0 lets the next call
         * log immediately.
         */
        long nextContributorDiagnosticNanos;
        long nextDirectDiagnosticNanos;
        DirectImpulseSample previousDirectImpulseSample;
        boolean directControlActive;
        /**
         * Unwrapped heading and smoothed turn side used while a fresh target is aimed at; they
         * keep the commanded turn direction from flipping when the target passes behind the
         * aircraft.
         */
        boolean hasHorizontalHeadingPhase;
        double unwrappedHorizontalHeading;
        boolean hasHorizontalTurnSide;
        double horizontalTurnSide;
        boolean hasYawErrorPhase;
        double unwrappedYawError;
        boolean hasYawTurnSide;
        double yawTurnSide;
        /**
         * Aim session that the heading phase, pole reference, pilot and braking observers belong
         * to; a different session number marks a restart of those filters.
         */
        long physicsMouseTargetSession = Long.MIN_VALUE;
        /**
         * Planned bank trajectory (angle, rate, acceleration) that the roll loop tracks when no
         * mouse pilot is active.
         */
        boolean hasAutomaticBankPlan;
        double plannedBankAngle;
        double plannedBankVelocity;
        double plannedBankAcceleration;
        /**
         * Yaw authority after slewing; starts at 1 so heading control has full authority before
         * the first plan.
         */
        boolean hasSlewedYawBankAuthority;
        double slewedYawBankAuthority = 1.0D;
        long lastAutomaticBankPlanNanos;
        /**
         * Pole reference state, kept only for the same body and session with samples less than 250
         * ms apart.
         */
        MouseFlightPoleReference.State poleReference;
        Object poleReferenceBody;
        long lastPoleReferenceNanos;
        /**
         * Measured bank of the last step, used only by the diagnostic line.
         */
        double levelBankAngle;
        /**
         * Direction held when there is no fresh aim; the -Z default matches the direction of the
         * empty target.
         */
        double neutralHoldDirectionX;
        double neutralHoldDirectionY;
        double neutralHoldDirectionZ = -1.0D;
        boolean hasNeutralHoldDirection;
        /**
         * True asks the next step without fresh aim to capture the current nose as the hold
         * direction.
         */
        boolean neutralHoldCapturePending;
        /**
         * Set while a redstone pitch or yaw override is active and until the nose has settled,
         * during which the hold direction follows the nose.
         */
        boolean neutralHoldNoseRateHandoff;
        int neutralHoldNoseSettledSteps;
        /**
         * Latest rebase sample from the physics step. Only the newest is kept, so a sample the
         * tick has not consumed yet is overwritten by the next one.
         */
        MouseTargetRebaseSample mouseTargetRebaseSample =
                MouseTargetRebaseSample.empty();
        /**
         * Sequence counter for rebase samples; resetDynamics leaves it alone so samples published
         * after a reset still compare greater than those already applied.
         */
        long nextMouseTargetRebaseSampleSequence;
        /**
         * Whether the physics step is in the middle of a nose-follow rebase and for which session;
         * when following stops, a COMMIT sample with the final nose is published and its sequence
         * kept here.
         */
        boolean physicsMouseTargetRebaseActive;
        long physicsMouseTargetRebaseSession = Long.MIN_VALUE;
        long physicsMouseTargetPendingCommitSequence;
        /**
         * Identity of the navigation source that last drove this state; a change resets the
         * dynamics in contributeNavigationWrench.
         */
        UUID sourceBoot = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
        long sourceGeneration;
        /**
         * True when the last navigation step applied no torque because control was inactive or the
         * body was slow on the ground.
         */
        boolean suppressed;
        /**
         * Scale on the rate limits taken from the navigation command; 1 for mouse and redstone
         * control.
         */
        double throttle = 1.0D;
        /**
         * Fixed-wing execution budget state: current limits, a history of the running budget, a
         * continuity store keyed by executionKey, the run time, and the settings the run started
         * with (NaN rate means no run is in progress).
         */
        FixedWingExecutionBudget.Limits executionBudget =
                FixedWingExecutionBudget.Limits.UNAVAILABLE;
        FixedWingExecutionBudget.History executionHistory =
                new FixedWingExecutionBudget.History();
        FixedWingExecutionBudget.Continuity executionContinuity =
                new FixedWingExecutionBudget.Continuity();
        FixedWingExecutionBudget.Continuity.Key executionKey;
        double executionTime;
        double executionConfigRate = Double.NaN;
        double executionConfigAcceleration;
        double executionConfigThrottle;
        double executionConfigBank;
        /**
         * Orientation the client display should show while navigating, stamped with the step time
         * and shown only while fresh.
         */
        NavigationRenderTarget navigationRenderTarget;
        /**
         * True while this object is an uncommitted copy; diagnostics are then queued in
         * pendingDiagnostics and run only once the copy is committed, so a discarded step never
         * logs.
         */
        boolean staging;
        Runnable pendingDiagnostics;

        /**
         * super.clone cannot fail because the class implements Cloneable; the AssertionError only
         * satisfies the checked exception.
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
                throw new AssertionError(impossible);
            }
        }

        /**
         * Forgets every filter, history and plan that depends on continuous sampling and requests
         * a new neutral-hold capture. Source identity, throttle, suppression, directControlActive,
         * the diagnostic timers, the stored hold direction values, executionKey,
         * executionContinuity and the rebase sequence counter are kept.
         */
        void resetDynamics() {
            this.resetMousePilot();
            this.executionBudget =
                    FixedWingExecutionBudget.Limits.UNAVAILABLE;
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
            this.neutralHoldCapturePending = true;
            this.neutralHoldNoseRateHandoff = false;
            this.neutralHoldNoseSettledSteps = 0;
            this.physicsMouseTargetRebaseActive = false;
            this.physicsMouseTargetPendingCommitSequence = 0;
            this.mouseTargetRebaseSample = MouseTargetRebaseSample.empty();
        }

        /**
         * Clears the pilot guidance and its three braking observers, so the next active step
         * starts the pilot without memory.
         */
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
    /**
     * Quaternion components of the orientation the client should draw while navigating, with the
     * time it was sampled.
     */
    record NavigationRenderTarget(
            double x,
            double y,
            double z,
            double w,
            long sampledAtNanos
    ) {
        /**
         * Fresh for 0 to 750 ms after sampling; a sample time later than now gives a negative age
         * and counts as stale.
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
         * Builds a rotation whose matrix columns are right, up and back, so its -Z axis points
         * along targetWorld and +Y along the part of desiredUp perpendicular to it. targetWorld is
         * expected to be unit length. Example: target (0,0,-1) and up (0,1,0) give right (1,0,0)
         * and back (0,0,1), the identity rotation.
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
         * Removes the forward component from preferredUp. If nearly nothing is left because
         * preferredUp lies along forward, the fallback is tried, then world +Y, or +X when forward
         * is within about 26 degrees of vertical (|y| ≥ 0.9).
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
     * Latest aim, always replaced as a whole immutable record. Several methods re-check
     * mouseTarget == snapshot by identity to detect that another write replaced it in the
     * meantime.
     */
    private volatile MouseTargetSnapshot mouseTarget = EMPTY_MOUSE_TARGET;
    /**
     * Sequence of the last rebase sample the server tick handled; samples with a sequence at or
     * below it are ignored.
     */
    private volatile long appliedMouseTargetRebaseSampleSequence;
    /**
     * Rebase state sent to the client: revision counts rebase events, followNose tells the client
     * to track the nose, awaitingAckRevision is the commit revision the client still has to
     * acknowledge (0 for none) and the direction is the last rebased aim. syncSession ties all of
     * it to one aim session.
     */
    private long mouseTargetRebaseRevision;
    private long mouseTargetRebaseSyncSession = Long.MIN_VALUE;
    private boolean mouseTargetRebaseFollowNose;
    private long mouseTargetRebaseAwaitingAckRevision;
    private long lastMouseTargetRebaseSampleServerTick;
    private double mouseTargetRebaseDirectionX;
    private double mouseTargetRebaseDirectionY;
    private double mouseTargetRebaseDirectionZ = -1.0D;
    /**
     * Synced quaternion the client draws the target reticle with; the components are meaningful
     * only while the flag is true.
     */
    public boolean hasMouseRenderTargetOrientation;
    public double mouseRenderTargetQx;

    /**
     * Result of one control step: body-frame torque, the accepted angular acceleration and the
     * measured angular velocity, both in pitch/yaw/roll components.
     */
    private record TorqueCommand(Vector3d torqueBody, Vector3d angularAccelerationPyr, Vector3d angularVelocityPyr) {}

    public double mouseRenderTargetQy;
    public double mouseRenderTargetQz;
    public double mouseRenderTargetQw = 1.0D;

    /**
     * Client-side reticle drawing state; writeFlightTerminalData neither saves nor syncs these
     * fields.
     */
    public float renderedMouseTargetQx;
    public float renderedMouseTargetQy;
    public float renderedMouseTargetQz;
    public float renderedMouseTargetQw = 1.0F;

    public boolean hasRenderedMouseTargetOrientation;
    public double lastMouseTargetRenderTime = Double.NaN;

    public float renderedMouseTrayZ;
    public boolean hasRenderedMouseTrayZ;
    public boolean renderedMouseTrayZLocked;

    /**
     * Actions offered to redstone proxies, in display order: the master switch, two pulse actions,
     * the view-lock signal and six level-type rate inputs.
     */
    private static final List<RedstoneAction> REDSTONE_ACTIONS = List.of(
            new RedstoneAction("master_switch", "action.create_flight_control.mouse_flight_controller.master_switch", RedstoneSignalType.ON_OFF, true),
            new RedstoneAction("toggle_mouse_control", "action.create_flight_control.mouse_flight_controller.toggle_mouse_control", RedstoneSignalType.PULSE),
            new RedstoneAction("reset_view", "action.create_flight_control.mouse_flight_controller.reset_view", RedstoneSignalType.PULSE),
            new RedstoneAction("toggle_view_lock", "action.create_flight_control.mouse_flight_controller.toggle_view_lock", MouseViewLockRedstoneLogic.SIGNAL_TYPE),
            new RedstoneAction("roll_left", "action.create_flight_control.mouse_flight_controller.roll_left", RedstoneSignalType.LEVEL),
            new RedstoneAction("roll_right", "action.create_flight_control.mouse_flight_controller.roll_right", RedstoneSignalType.LEVEL),
            new RedstoneAction("pitch_up", "action.create_flight_control.mouse_flight_controller.pitch_up", RedstoneSignalType.LEVEL),
            new RedstoneAction("pitch_down", "action.create_flight_control.mouse_flight_controller.pitch_down", RedstoneSignalType.LEVEL),
            new RedstoneAction("yaw_left", "action.create_flight_control.mouse_flight_controller.yaw_left", RedstoneSignalType.LEVEL),
            new RedstoneAction("yaw_right", "action.create_flight_control.mouse_flight_controller.yaw_right", RedstoneSignalType.LEVEL)
    );

    /**
     * Casts the platform-registered type, which has to be registered for this class or a subclass.
     */
    public MouseFlightControllerBlockEntity(BlockPos pos, BlockState state) {
        this((BlockEntityType<? extends MouseFlightControllerBlockEntity>) PlatformHooks.MOUSE_FLIGHT_CONTROLLER_BE_TYPE, pos, state);
    }

    /**
     * Starts disabled, hides the shaft and takes north as the body's forward, which controlAxes
     * maps to -Z.
     */
    protected MouseFlightControllerBlockEntity(BlockEntityType<? extends MouseFlightControllerBlockEntity> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        this.defaultEnabled = false;
        this.renderShaft = false;
        this.bodyForwardFacing = BodyForwardFacing.NORTH;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.mouse_flight_controller");
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new MouseFlightControllerMenu(containerId, playerInventory, this);
    }

    /**
     * Immutable snapshot of local state for the navigation port: a revision, work power, master
     * enable, whether a computer is linked, whether manual input is active, and the forward
     * facing.
     */
    private record FlightGate(long revision, boolean powered, boolean enabled,
            boolean linked, boolean manual, BodyForwardFacing forward) {}

    private volatile FlightGate flightGate = new FlightGate(0L, false, false, false,
            false, BodyForwardFacing.NORTH);

    /**
     * Rebuilds the gate on the server and raises the revision only when some field changed, so
     * repeated calls without a change keep it. Callers that must always invalidate outstanding
     * commands bump it once more afterwards.
     */
    protected final void refreshFlightGate() {
        if (level == null || level.isClientSide) return;
        NavigationControlCommitFence.withWriteLock(() -> {
        FlightGate old = flightGate;
        boolean manual = hasManualDirectionInput();
        FlightGate n = new FlightGate(old.revision, hasWorkPower(),
                defaultEnabled, getLinkedComputerPos() != null, manual,
                bodyForwardFacing);
        // n was built with the old revision, so the record comparison sees only the other five
        // fields.
        if (!n.equals(old)) n = new FlightGate(old.revision + 1, n.powered,
                n.enabled, n.linked, n.manual, n.forward);
        flightGate = n;
        });
    }

    /**
     * Manual input is a fresh manual aim while mouse control is on, or any redstone rate signal;
     * && binds tighter than ||, so the redstone check applies even with mouse control off.
     */
    private boolean hasManualDirectionInput() {
        MouseTargetSnapshot target = mouseTarget;
        return mouseControlEnabled && target.manualInput() && target.isFreshAt(System.nanoTime())
                || hasDirectionalInput();
    }

    /**
     * True when any of the six rate signals is above 0.
     */
    public boolean hasDirectionalInput() {
        return pitchUpSignal > 0 || pitchDownSignal > 0
                || yawLeftSignal > 0 || yawRightSignal > 0
                || rollLeftSignal > 0 || rollRightSignal > 0;
    }

    /**
     * Returning true enables the creative mouse model in computeTargetTorqueFromSample; this class
     * keeps it off.
     */
    public boolean usesIndependentMouseLimits() { return false; }

    /**
     * Bank limit for navigation and automatic banking, clamped to 0..89 degrees although setConfig
     * allows up to 180: a setting of 120 gives 89, a negative one 0.
     */
    public double getNavigationMaxBankDegrees() { return Math.min(89.0, Math.max(0.0, maxBankDegrees)); }

    @Override public boolean navigationCommandPortEnabled() { return true; }

    @Override public NavigationControllerCapabilities navigationCapabilities() {
        return NavigationControllerCapabilities.of(true,
                NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION);
    }

    /**
     * contributeNavigationWrench blocks any command view whose matches check fails against this
     * revision, so every bump invalidates commands issued earlier.
     */
    @Override public long navigationLocalAuthorityRevision() { return flightGate.revision; }

    /**
     * The forward facing's ordinal serves as the basis revision, so changing forward changes it.
     */
    @Override public long navigationControlBasisRevision() { return flightGate.forward.ordinal(); }

    @Override public NavigationControllerInputs navigationInputsSnapshot(long gameTime) {
        return new NavigationControllerInputs.ControllerPower(flightGate.powered);
    }

    /**
     * Manual input reserves the flight-direction axis locally, and the gate's manual flag is also
     * what blocks leased navigation.
     */
    @Override public NavigationLocalAuthoritySnapshot navigationLocalAuthoritySnapshot() {
        FlightGate gate = flightGate;
        return new NavigationLocalAuthoritySnapshot(gate.revision, gate.manual,
                gate.manual ? Set.of(NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION) : Set.of());
    }

    /**
     * Publishes a copy with all dynamics reset and no navigation source, so the next navigation
     * step starts with empty filters and no source identity.
     */
    @Override public void invalidateNavigationTransientState() {
        FlightState s;
        try (NavigationControlCommitFence.Scope scope = NavigationControlCommitFence.readScope()) {
            s = flightState.copy();
            s.resetDynamics();
            s.sourceGeneration = 0L;
            s.sourceBoot = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
            flightState = s;
        }
    }

    /**
     * Navigation entry for one physics step. It checks the arguments, matches the command against
     * the current gate, decides participation, then runs the control law on a staged copy of
     * FlightState and adds its torque to torqueOut. The copy becomes live only when the caller
     * runs the callback in the accepted result. Blocked means the command does not fit the local
     * state; failed covers bad arguments, non-finite torque and exceptions.
     */
    @Override
    public NavigationPortResult contributeNavigationWrench(
            NavigationControllerCommandView view, Object subLevel,
            RigidBodyHandle handle, double dt, double[] forceOut,
            double[] torqueOut) {
        if (view == null || handle == null || torqueOut == null
                || torqueOut.length < 3 || !Double.isFinite(dt)
                || dt <= 1.0E-6D) return NavigationPortResult.failed();
        try {
            FlightState next;
            try (NavigationControlCommitFence.Scope scope = NavigationControlCommitFence.readScope()) {
                FlightGate gate = flightGate;
                if (!view.matches(navigationNodeIncarnation(), gate.revision)) {
                    return NavigationPortResult.blocked();
                }
                // A non-zero source generation means a navigation source holds a lease; active
                // manual input then takes precedence and the lease is blocked.
                boolean leased = view.effectiveSourceGeneration() != 0L;
                if (leased && gate.manual) return NavigationPortResult.blocked();
                // REQUEST_ON and REQUEST_OFF force participation; INHERIT follows the local master
                // enable and power.
                boolean active = switch (view.participation()) {
                    case REQUEST_ON -> true;
                    case REQUEST_OFF -> false;
                    case INHERIT -> gate.enabled && gate.powered;
                };
                // Active control also needs power and a linked computer.
                if (active && (!gate.powered || !gate.linked)) {
                    return NavigationPortResult.blocked();
                }
                // A leased command that is active must be tracking a direction.
                if (active && leased && !view.direction().tracking()) {
                    return NavigationPortResult.blocked();
                }
                next = flightState.copy();
                next.staging = true;
                next.pendingDiagnostics = null;
                next.navigationRenderTarget = null;
                // Key for execution continuity: planning context, source boot nonce, node
                // incarnation, authority revision, body and current settings. Any difference
                // starts a new budget run, resuming its history from executionContinuity when that
                // store knows the key.
                FixedWingExecutionBudget.Continuity.Key execution = leased
                        && view.planningContext() != null
                        ? new FixedWingExecutionBudget.Continuity.Key(List.of(
                                view.planningContext(),
                                view.effectiveSourceBootNonce(),
                                view.nodeIncarnation(),
                                view.localAuthorityRevision()), subLevel,
                                navigationSettingsSnapshot(0L)) : null;
                // Dynamics reset when the source changes, after a suppressed step or when the
                // continuity key changes, so filters built under another command do not carry
                // over.
                if (!next.sourceBoot.equals(view.effectiveSourceBootNonce())
                        || next.sourceGeneration != view.effectiveSourceGeneration()
                        || next.suppressed
                        || !Objects.equals(next.executionKey, execution)) {
                    next.resetDynamics();
                    if (execution != null) next.executionHistory =
                            next.executionContinuity.resume(execution, System.nanoTime());
                }
                next.executionKey = execution;
                next.sourceBoot = view.effectiveSourceBootNonce();
                next.sourceGeneration = view.effectiveSourceGeneration();
                // Ground taxi or stop requests while the body moves slowly are suppressed, and
                // this controller then adds no torque.
                boolean lowGround = (view.direction().groundLowSpeed()
                        || view.direction().groundStop())
                        && GroundLowSpeedBraking.lowSpeedMotion(
                                handle.getLinearVelocity(new Vector3d()));
                next.suppressed = !active || lowGround;
                if (next.suppressed) next.resetDynamics();
                if (active && !lowGround) {
                    // Leaving direct-impulse mode invalidates the rate and command history sampled
                    // under it.
                    if (next.directControlActive) {
                        next.hasPreviousAngularVelocity = false;
                        next.hasPreviousCommandAcceleration = false;
                        next.previousDirectImpulseSample = null;
                    }
                    next.directControlActive = false;
                    TorqueCommand command = computeTargetTorque(next,
                            view.direction(), subLevel, handle, dt,
                            view.direction().tracking() ? "navigation"
                                    : "contributor");
                    Vector3d torque = command.torqueBody();
                    // A non-finite torque fails the step before anything is added to torqueOut.
                    if (!torque.isFinite()) return NavigationPortResult.failed();
                    torqueOut[0] += torque.x;
                    torqueOut[1] += torque.y;
                    torqueOut[2] += torque.z;
                }
                FlightState committed = next;
                // The commit callback marks the copy live, publishes it, and then runs any
                // diagnostics queued while staging.
                return NavigationPortResult.accepted(active, () -> {
                    committed.staging = false;
                    flightState = committed;
                    Runnable diagnostics = committed.pendingDiagnostics;
                    committed.pendingDiagnostics = null;
                    if (diagnostics != null) diagnostics.run();
                });
            }
        } catch (Exception failed) {
            return NavigationPortResult.failed();
        }
    }

    @Override public NavigationControllerKind navigationControllerKind() { return NavigationControllerKind.MOUSE_FLIGHT; }

    /**
     * Full settings record; it is also part of the execution continuity key, so any settings
     * change breaks budget continuity for navigation.
     */
    @Override public NavigationControllerSettings navigationSettingsSnapshot(long gameTime) {
        return new NavigationControllerSettings.MouseFlight(defaultEnabled,
                bodyForwardFacing != null ? bodyForwardFacing : BodyForwardFacing.NORTH,
                new NavigationControllerSettings.Pd(pitchKp, pitchKd),
                new NavigationControllerSettings.Pd(yawKp, yawKd),
                new NavigationControllerSettings.Pd(rollKp, rollKd),
                new NavigationControllerSettings.Pd(redstonePitchKp, redstonePitchKd),
                new NavigationControllerSettings.Pd(redstoneYawKp, redstoneYawKd),
                new NavigationControllerSettings.Pd(redstoneRollKp, redstoneRollKd),
                maxPitchVelocity, maxYawVelocity, maxRollVelocity,
                redstoneMaxPitchVelocity, redstoneMaxYawVelocity, redstoneMaxRollVelocity,
                syncRedstoneMaxAngularVelocity, maxPitchAcceleration,
                maxYawAcceleration, maxRollAcceleration, maxBankDegrees,
                aggressiveTurnDegrees, maxAimAngleDegrees, noseCrosshairDistance,
                sableCameraCenterYOffset, mouseTargetYOffset);
    }

    /**
     * Goggle tooltip: base kinetic lines, proxy links, the computer link with its index when the
     * computer reports one (or the direct-torque flag without a computer), then enable, active
     * state, mouse control, free view while mouse control is on, seat binding, forward facing and
     * the forward-indicator link.
     */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        addBaseKineticGoggleTooltip(tooltip, isPlayerSneaking);
        tooltip.add(Component.translatable("block.create_flight_control.mouse_flight_controller").withStyle(ChatFormatting.GRAY));
        if (hasLinkedProxy1 && proxy1LinkIndex > 0) {
            tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.linked_to_proxy", proxy1LinkIndex)
                    .withStyle(RedstoneProxyLinkState.slotFormatting(1)));
        }
        if (hasLinkedProxy2 && proxy2LinkIndex > 0) {
            tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.linked_to_proxy", proxy2LinkIndex)
                    .withStyle(RedstoneProxyLinkState.slotFormatting(2)));
        }
        BlockPos computerPos = getLinkedComputerPos();
        if (computerPos != null) {
            // An index of 0 or less, or a position that holds no computer, selects the unindexed
            // text.
            int controllerIndex = 0;
            if (level != null && level.getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity computer) {
                controllerIndex = computer.getControllerIndex(worldPosition);
            }
            String key = controllerIndex > 0
                    ? "goggle.create_flight_control.attitude_hold.linked_to_computer_indexed"
                    : "goggle.create_flight_control.attitude_hold.linked_to_computer";
            MutableComponent comp = controllerIndex > 0
                    ? Component.translatable(key, controllerIndex)
                    : Component.translatable(key);
            tooltip.add(comp.withStyle(ChatFormatting.LIGHT_PURPLE));
        } else {
            tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.apply_torque_directly")
                    .append(": ")
                    .append(Component.translatable(applyTorqueDirectly
                            ? "goggle.create_flight_control.attitude_hold.on"
                            : "goggle.create_flight_control.attitude_hold.off"))
                    .withStyle(applyTorqueDirectly ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        }
        tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.default")
                .append(": ")
                .append(Component.translatable(defaultEnabled
                        ? "goggle.create_flight_control.attitude_hold.on"
                        : "goggle.create_flight_control.attitude_hold.off"))
                .withStyle(defaultEnabled ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.state")
                .append(": ")
                .append(Component.translatable(lastTotalPowered
                        ? "goggle.create_flight_control.attitude_hold.active"
                        : "goggle.create_flight_control.attitude_hold.inactive"))
                .withStyle(lastTotalPowered ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("goggle.create_flight_control.mouse_flight_controller.view_lock")
                .append(": ")
                .append(Component.translatable(mouseControlEnabled
                        ? "goggle.create_flight_control.attitude_hold.on"
                        : "goggle.create_flight_control.attitude_hold.off"))
                .withStyle(mouseControlEnabled ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        if (mouseControlEnabled) {
            tooltip.add(Component.translatable("goggle.create_flight_control.mouse_flight_controller.free_view")
                    .append(": ")
                    .append(Component.translatable(!mouseViewLockEnabled
                            ? "goggle.create_flight_control.attitude_hold.on"
                            : "goggle.create_flight_control.attitude_hold.off"))
                    .withStyle(!mouseViewLockEnabled ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        }
        BlockPos seat = getLinkedMouseSeatPos();
        tooltip.add(seat == null
                ? Component.translatable("goggle.create_flight_control.mouse_flight_controller.seat_unbound").withStyle(ChatFormatting.YELLOW)
                : Component.translatable("goggle.create_flight_control.mouse_flight_controller.seat_bound", seat.getX(), seat.getY(), seat.getZ())
                        .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("screen.create_flight_control.mouse_flight_controller.forward")
                .append(": ")
                .append(Component.translatable(bodyForwardTranslationKey(bodyForwardFacing)))
                .withStyle(ChatFormatting.AQUA));
        if (hasForwardIndicatorLink()) {
            tooltip.add(Component.translatable("goggle.create_flight_control.forward_indicator.supplied_by")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        return true;
    }

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        return REDSTONE_ACTIONS;
    }

	    /**
	     * The six rate actions share one translated label filled with the motion's name; other
	     * actions use the parent's labels.
	     */
	    @Override
	    public Component getRedstoneActionDisplayName(String actionId, int targetIndex) {
	        CouplerDirectionLabels.Motion motion = switch (actionId) {
	            case "roll_left" -> CouplerDirectionLabels.Motion.ROLL_LEFT;
	            case "roll_right" -> CouplerDirectionLabels.Motion.ROLL_RIGHT;
	            case "pitch_up" -> CouplerDirectionLabels.Motion.PITCH_UP;
	            case "pitch_down" -> CouplerDirectionLabels.Motion.PITCH_DOWN;
	            case "yaw_left" -> CouplerDirectionLabels.Motion.YAW_LEFT;
	            case "yaw_right" -> CouplerDirectionLabels.Motion.YAW_RIGHT;
	            default -> null;
	        };
	        if (motion != null) {
	            return Component.translatable(
	                    "action.create_flight_control.angular_velocity_coupler.directional_velocity",
	                    motion.component());
	        }
	        return super.getRedstoneActionDisplayName(actionId, targetIndex);
	    }

    /**
     * Overload without a proxy id; forwards to the full overload, and the gate is refreshed and
     * its revision bumped both there and here.
     */
    @Override
    public void applyRedstoneSignal(
            String actionId,
            boolean isHigh,
            boolean isRisingEdge,
            int strength,
            @Nullable BlockPos proxyWorldPos,
            @Nullable ProxyFace proxyFace
    ) {
        try (
                NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
                applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, proxyWorldPos, proxyFace);
            } finally {
                refreshFlightGate();
                var state = flightGate;
                flightGate = new FlightGate(state.revision() + 1L, state.powered(), state.enabled(), state.linked(), state.manual(), state.forward());
            }
        }
    }

    /**
     * Handles master_switch locally and sends every other action first to the parent handler and
     * then to the mouse-specific one. The finally block refreshes the gate and always bumps its
     * revision, even when a handler throws, so navigation commands issued before the signal stop
     * matching.
     */
    @Override
    public void applyRedstoneSignal(
            String actionId,
            boolean isHigh,
            boolean isRisingEdge,
            int strength,
            @Nullable UUID proxyId,
            @Nullable BlockPos proxyWorldPos,
            @Nullable ProxyFace proxyFace
    ) {
        try (
                NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
                if (handleMouseMasterSwitch(actionId, isHigh, proxyId, proxyWorldPos, proxyFace)) {
                    return;
                }
                super.applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, proxyId, proxyWorldPos, proxyFace);
                applyMouseSpecificRedstoneSignal(actionId, isHigh, isRisingEdge, strength);
            } finally {
                refreshFlightGate();
                var state = flightGate;
                flightGate = new FlightGate(state.revision() + 1L, state.powered(), state.enabled(), state.linked(), state.manual(), state.forward());
            }
        }
    }

    /**
     * Returns true when it consumed a master_switch signal. Signals from an identified proxy face
     * are tracked per source and the controller stays enabled while any is high; a signal with no
     * source identity drops all tracked sources and sets the enable directly. Example: proxies A
     * and B high, A goes low, the set still holds B and enabled stays true.
     */
    private boolean handleMouseMasterSwitch(
            String actionId,
            boolean isHigh,
            @Nullable UUID proxyId,
            @Nullable BlockPos proxyWorldPos,
            @Nullable ProxyFace proxyFace
    ) {
        if (!"master_switch".equals(actionId)) {
            return false;
        }
        if ((proxyId != null || proxyWorldPos != null) && proxyFace != null) {
            var source = new RedstoneProxySignalSource(proxyId, proxyWorldPos, proxyFace);
            if (isHigh) terminalMasterHighSources.add(source);
            else terminalMasterHighSources.remove(source);
            setDefaultEnabled(!terminalMasterHighSources.isEmpty());
            return true;
        }
        terminalMasterHighSources.clear();
        setDefaultEnabled(isHigh);
        return true;
    }

    /**
     * Drops master sources that belong to the given proxy, or all when both identifiers are null,
     * and recomputes the enable; returns without change when that proxy held none.
     */
    protected final void releaseTerminalMasterSignals(@Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        if (proxyId == null && proxyWorldPos == null) terminalMasterHighSources.clear();
        else if (!terminalMasterHighSources.removeIf(source -> source.belongsTo(proxyId, proxyWorldPos))) return;
        setDefaultEnabled(!terminalMasterHighSources.isEmpty());
    }

    /**
     * Applies the mouse-only actions. toggle_mouse_control toggles only on a rising edge while
     * enabled and powered; starting takes the view lock from the last free-view level. reset_view
     * pulses only matter while mouse control is on. Rate strengths are clamped to 0..15, so 20
     * gives 15 and -3 gives 0. A client update is sent when rate input as a whole turns on or off,
     * not on each strength change.
     */
    private void applyMouseSpecificRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength) {
        boolean directionalBefore = hasDirectionalInput();
        if (
                "toggle_mouse_control".equals(actionId)
                        && isRisingEdge
                        && defaultEnabled
                        && hasWorkPower()
        ) {
            if (mouseControlEnabled) {
                stopMouseControl();
            } else {
                setMouseViewLockEnabled(MouseViewLockRedstoneLogic.enabledForSignal(freeViewSignalHigh));
            }
        }
        if ("reset_view".equals(actionId) && isRisingEdge && mouseControlEnabled) {
            PlatformHooks.requestMouseFlightViewReset(this);
        }
            // The free-view level is remembered even with mouse control off so that a later start
            // uses it.
            if ("toggle_view_lock".equals(actionId)) {
                if (freeViewSignalHigh != isHigh) setChanged();
                freeViewSignalHigh = isHigh;
                if (mouseControlEnabled) setMouseViewLockEnabled(MouseViewLockRedstoneLogic.enabledForSignal(isHigh));
            }
            int signalStrength = Math.max(0, Math.min(15, strength));
            if ("roll_left".equals(actionId)) {
                rollLeftSignal = signalStrength;
                setChanged();
            } else if ("roll_right".equals(actionId)) {
                rollRightSignal = signalStrength;
                setChanged();
            } else if ("pitch_up".equals(actionId)) {
                pitchUpSignal = signalStrength;
                setChanged();
            } else if ("pitch_down".equals(actionId)) {
                pitchDownSignal = signalStrength;
                setChanged();
            } else if ("yaw_left".equals(actionId)) {
                yawLeftSignal = signalStrength;
                setChanged();
            } else if ("yaw_right".equals(actionId)) {
                yawRightSignal = signalStrength;
                setChanged();
            }
            if (directionalBefore != hasDirectionalInput()) {
                sendData();
            }
    }

    /**
     * Also starts mouse control when it was off. A fresh start drops the rate history and the hold
     * direction without marking a capture pending, and opens an empty aim session; the next step
     * without fresh aim still captures the nose because no hold direction remains.
     */
    protected final void setMouseViewLockEnabled(boolean enabled) {
        if (mouseViewLockEnabled == enabled && mouseControlEnabled) {
            return;
        }

        boolean startingMouseControl = !mouseControlEnabled;
        mouseControlEnabled = true;
        mouseViewLockEnabled = enabled;
        if (startingMouseControl) {
            flightState.hasPreviousAngularVelocity = false;
            flightState.neutralHoldCapturePending = false;
            flightState.hasNeutralHoldDirection = false;
            beginEmptyMouseTargetSession();
        }
        setChanged();
        sendData();
    }

    /**
     * Turns mouse control and the view lock off, hides the render target, asks the next step to
     * hold the current nose and opens a new empty aim session, so the previous aim cannot come
     * back as fresh.
     */
    protected final void stopMouseControl() {
        if (!mouseControlEnabled && !mouseViewLockEnabled) {
            return;
        }

        mouseControlEnabled = false;
        mouseViewLockEnabled = false;
        flightState.hasPreviousAngularVelocity = false;
        hasMouseRenderTargetOrientation = false;
        flightState.neutralHoldCapturePending = true;
        flightState.hasNeutralHoldDirection = false;
        beginEmptyMouseTargetSession();
        setChanged();
        sendData();
    }

    /**
     * Overload without a proxy id; forwards to the full overload and bumps the gate revision again
     * afterwards.
     */
    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable BlockPos proxyWorldPos) {
        try (
                NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
                notifyProxyLink(linked, linkIndex, null, proxyWorldPos);
            } finally {
                refreshFlightGate();
                var state = flightGate;
                flightGate = new FlightGate(state.revision() + 1L, state.powered(), state.enabled(), state.linked(), state.manual(), state.forward());
            }
        }
    }

    /**
     * Checks whether the unlinking proxy held master_switch high before the parent updates its
     * links, then releases those sources afterwards. An unlink also zeroes rate and free-view
     * signals no remaining proxy claims, so a removed proxy cannot leave an axis or the free view
     * stuck on.
     */
    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        try (
                NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
                boolean removedTerminalMaster = !linked && terminalMasterHighSources.stream().anyMatch(source -> source.belongsTo(proxyId, proxyWorldPos));
                super.notifyProxyLink(linked, linkIndex, proxyId, proxyWorldPos);
                if (removedTerminalMaster) releaseTerminalMasterSignals(proxyId, proxyWorldPos);
                if (!linked) {
                    clearUnclaimedRollSignals();
                    clearUnclaimedFreeViewSignal();
                }
            } finally {
                refreshFlightGate();
                var state = flightGate;
                flightGate = new FlightGate(state.revision() + 1L, state.powered(), state.enabled(), state.linked(), state.manual(), state.forward());
            }
        }
    }

    @Override
    public boolean acceptsProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return super.acceptsProxy(proxyId, proxyPos);
    }

    @Override
    public int getProxySlot(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return super.getProxySlot(proxyId, proxyPos);
    }

    @Override
    public @Nullable UUID getLinkedProxyId(int slot) {
        return super.getLinkedProxyId(slot);
    }

    /**
     * Overload without a proxy id; forwards to the full overload and bumps the gate revision again
     * afterwards.
     */
    @Override
    public void updateProxyActionClaims(BlockPos proxyPos, Set<String> claimedActions) {
        try (
                NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
                updateProxyActionClaims(null, proxyPos, claimedActions);
            } finally {
                refreshFlightGate();
                var state = flightGate;
                flightGate = new FlightGate(state.revision() + 1L, state.powered(), state.enabled(), state.linked(), state.manual(), state.forward());
            }
        }
    }

    /**
     * A proxy that stops claiming master_switch has its high sources released first. After the
     * parent records the claims, a rate signal is zeroed only when neither this proxy's new claims
     * nor any other proxy's claims include its action.
     */
    @Override
    public void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos, Set<String> claimedActions) {
        try (
                NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
                if (!claimedActions.contains("master_switch") && terminalMasterHighSources.stream().anyMatch(source -> source.belongsTo(proxyId, proxyPos))) {
                    releaseTerminalMasterSignals(proxyId, proxyPos);
                }
                super.updateProxyActionClaims(proxyId, proxyPos, claimedActions);
                Set<String> otherClaims = getProxyClaimedActionsExcluding(proxyId, proxyPos);
                clearUnclaimedDirectionalSignals(claimedActions, otherClaims);
                clearUnclaimedFreeViewSignal();
            } finally {
                refreshFlightGate();
                var state = flightGate;
                flightGate = new FlightGate(state.revision() + 1L, state.powered(), state.enabled(), state.linked(), state.manual(), state.forward());
            }
        }
    }

    @Override
    public Set<String> getProxyClaimedActionsExcluding(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return super.getProxyClaimedActionsExcluding(proxyId, proxyPos);
    }

    /**
     * Zeroes each rate signal whose action appears in neither claim set; one setChanged and one
     * client update cover all changes.
     */
    private void clearUnclaimedDirectionalSignals(Set<String> claimedActions, Set<String> otherClaims) {
        boolean changed = false;
        if (!claimedActions.contains("roll_left") && !otherClaims.contains("roll_left") && rollLeftSignal != 0) {
            rollLeftSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("roll_right") && !otherClaims.contains("roll_right") && rollRightSignal != 0) {
            rollRightSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("pitch_up") && !otherClaims.contains("pitch_up") && pitchUpSignal != 0) {
            pitchUpSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("pitch_down") && !otherClaims.contains("pitch_down") && pitchDownSignal != 0) {
            pitchDownSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("yaw_left") && !otherClaims.contains("yaw_left") && yawLeftSignal != 0) {
            yawLeftSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("yaw_right") && !otherClaims.contains("yaw_right") && yawRightSignal != 0) {
            yawRightSignal = 0;
            changed = true;
        }
        if (changed) {
            setChanged();
            sendData();
        }
    }

    /**
     * When no proxy claims toggle_view_lock any more, a held free-view level is dropped and, with
     * mouse control on, the view returns to locked.
     */
    private void clearUnclaimedFreeViewSignal() {
        if (!freeViewSignalHigh || getProxyClaimedActions().contains("toggle_view_lock")) return;
        freeViewSignalHigh = false;
        if (mouseControlEnabled) setMouseViewLockEnabled(true);
    }

    /**
     * Zeroes every rate signal (roll, pitch and yaw) whose action no linked proxy still claims,
     * against the parent's current claim set.
     */
    private void clearUnclaimedRollSignals() {
        Set<String> claimedActions = getProxyClaimedActions();
        boolean changed = false;
        if (!claimedActions.contains("roll_left") && rollLeftSignal != 0) {
            rollLeftSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("roll_right") && rollRightSignal != 0) {
            rollRightSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("pitch_up") && pitchUpSignal != 0) {
            pitchUpSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("pitch_down") && pitchDownSignal != 0) {
            pitchDownSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("yaw_left") && yawLeftSignal != 0) {
            yawLeftSignal = 0;
            changed = true;
        }
        if (!claimedActions.contains("yaw_right") && yawRightSignal != 0) {
            yawRightSignal = 0;
            changed = true;
        }
        if (changed) {
            setChanged();
            sendData();
        }
    }

    /**
     * Master enable. Disabling also stops mouse control. The finally block runs after the early
     * return as well, so the revision is bumped even when the value is unchanged.
     */
    public void setDefaultEnabled(boolean defaultEnabled) {
        try (
                NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
                if (this.defaultEnabled == defaultEnabled) {
                    return;
                }
                this.defaultEnabled = defaultEnabled;
                if (!defaultEnabled) {
                    stopMouseControl();
                }
                setChanged();
                sendData();
            } finally {
                refreshFlightGate();
                var state = flightGate;
                flightGate = new FlightGate(state.revision() + 1L, state.powered(), state.enabled(), state.linked(), state.manual(), state.forward());
            }
        }
    }

    /**
     * Applies the settings screen values. An invalid reticle colour rejects the whole call before
     * anything changes. Each number passes clampFinite: non-finite values take the default,
     * negatives are mirrored to positive and the result is clamped, so pitchKp -3 gives 3 and 150
     * gives 100. The camera offset is rounded to 0.1 and both offsets keep their sign.
     */
    public void setConfig(
            boolean enabled,
            BodyForwardFacing forwardFacing,
            double mouseSensitivity,
            double maxAimAngleDegrees,
            double pitchKp,
            double pitchKd,
            double yawKp,
            double yawKd,
            double rollKp,
            double rollKd,
            double maxPitchAcceleration,
            double maxYawAcceleration,
            double maxRollAcceleration,
            double maxBankDegrees,
            double aggressiveTurnDegrees,
            double noseCrosshairDistance,
            double maxPitchVelocity,
            double maxYawVelocity,
            double maxRollVelocity,
            double redstonePitchKp,
            double redstonePitchKd,
            double redstoneYawKp,
            double redstoneYawKd,
            double redstoneRollKp,
            double redstoneRollKd,
            double redstoneMaxPitchVelocity,
            double redstoneMaxYawVelocity,
            double redstoneMaxRollVelocity,
            double sableCameraCenterYOffset,
            double mouseTargetYOffset,
            boolean syncRedstoneMaxAngularVelocity,
            int targetReticleColor,
            int aircraftReticleColor) {
        if (!MouseFlightReticle.isValidColor(targetReticleColor)
                || !MouseFlightReticle.isValidColor(aircraftReticleColor)) {
            return;
        }
        try (var ignored = NavigationControlCommitFence.writeScope()) {
        try {
            // The enable and forward facing are applied first, so disabling stops mouse control
            // before the new gains are written.
            setDefaultEnabled(enabled);
            setBodyForwardFacing(forwardFacing);
            this.mouseSensitivity = clampFinite(mouseSensitivity, 0.01D, 1.0D, 0.12D);
            this.maxAimAngleDegrees = clampFinite(maxAimAngleDegrees, 10.0D, 89.0D, 82.0D);
            this.pitchKp = clampFinite(pitchKp, 0.0D, 100.0D, 4.5D);
            this.pitchKd = clampFinite(pitchKd, 0.0D, 100.0D, 2.2D);
            this.yawKp = clampFinite(yawKp, 0.0D, 100.0D, 2.5D);
            this.yawKd = clampFinite(yawKd, 0.0D, 100.0D, 1.8D);
            this.rollKp = clampFinite(rollKp, 0.0D, 100.0D, 4.5D);
            this.rollKd = clampFinite(rollKd, 0.0D, 100.0D, 2.2D);
            this.maxPitchAcceleration = clampFinite(maxPitchAcceleration, 0.0D, 100.0D, 8.0D);
            this.maxYawAcceleration = clampFinite(maxYawAcceleration, 0.0D, 100.0D, 4.0D);
            this.maxRollAcceleration = clampFinite(maxRollAcceleration, 0.0D, 100.0D, 8.0D);
            this.maxBankDegrees = clampFinite(maxBankDegrees, 0.0D, 180.0D, 65.0D);
            this.aggressiveTurnDegrees = clampFinite(aggressiveTurnDegrees, 1.0D, 180.0D, 35.0D);
            this.noseCrosshairDistance = clampFinite(noseCrosshairDistance, 0.0D, 1024.0D, 64.0D);
            this.maxPitchVelocity = clampFinite(maxPitchVelocity, 0.0D, 12.566370614359172D, 0.2D);
            this.maxYawVelocity = clampFinite(maxYawVelocity, 0.0D, 12.566370614359172D, 0.2D);
            this.maxRollVelocity = clampFinite(maxRollVelocity, 0.0D, 12.566370614359172D, 0.2D);
            this.redstonePitchKp = clampFinite(redstonePitchKp, 0.0D, 100.0D, 4.5D);
            this.redstonePitchKd = clampFinite(redstonePitchKd, 0.0D, 100.0D, 2.2D);
            this.redstoneYawKp = clampFinite(redstoneYawKp, 0.0D, 100.0D, 2.5D);
            this.redstoneYawKd = clampFinite(redstoneYawKd, 0.0D, 100.0D, 1.8D);
            this.redstoneRollKp = clampFinite(redstoneRollKp, 0.0D, 100.0D, 4.5D);
            this.redstoneRollKd = clampFinite(redstoneRollKd, 0.0D, 100.0D, 2.2D);
            this.redstoneMaxPitchVelocity = clampFinite(redstoneMaxPitchVelocity, 0.0D, 12.566370614359172D, 0.2D);
            this.redstoneMaxYawVelocity = clampFinite(redstoneMaxYawVelocity, 0.0D, 12.566370614359172D, 0.2D);
            this.redstoneMaxRollVelocity = clampFinite(redstoneMaxRollVelocity, 0.0D, 12.566370614359172D, 0.2D);
            this.sableCameraCenterYOffset = clampSignedFinite(roundToTenth(sableCameraCenterYOffset), MIN_SABLE_CAMERA_CENTER_Y_OFFSET, MAX_SABLE_CAMERA_CENTER_Y_OFFSET, 0.0D);
            this.mouseTargetYOffset = clampSignedFinite(mouseTargetYOffset, MIN_MOUSE_TARGET_Y_OFFSET, MAX_MOUSE_TARGET_Y_OFFSET, 0.0D);
            this.syncRedstoneMaxAngularVelocity = syncRedstoneMaxAngularVelocity;
            this.targetReticleColor = targetReticleColor;
            this.aircraftReticleColor = aircraftReticleColor;
            // Sync copies the mouse rate limits over the redstone limits just set, discarding the
            // submitted redstone values.
            if (this.syncRedstoneMaxAngularVelocity) {
                syncRedstoneVelocityLimits();
            }

            setChanged();
            sendData();
        } finally {
            // The refresh only bumps for a changed field; the extra bump below always follows it.
            refreshFlightGate();
            // Bump the gate revision so the new configuration is picked up.
            FlightGate gate = this.flightGate;
            this.flightGate = new FlightGate(
                    gate.revision() + 1L,
                    gate.powered(),
                    gate.enabled(),
                    gate.linked(),
                    gate.manual(),
                    gate.forward());
        }
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        writeFlightTerminalData(tag, clientPacket);
    }

    /**
     * Settings are always written; live state (mouse control, rate signals, welded-seat
     * reachability and the render target) goes only into client packets, so a disk reload starts
     * with mouse control off and no rate input.
     */
    protected final void writeFlightTerminalData(CompoundTag tag, boolean clientPacket) {
        tag.putDouble("mouseSensitivity", mouseSensitivity);
        tag.putDouble("maxAimAngleDegrees", maxAimAngleDegrees);
        tag.putDouble("pitchKp", pitchKp);
        tag.putDouble("pitchKd", pitchKd);
        tag.putDouble("yawKp", yawKp);
        tag.putDouble("yawKd", yawKd);
        tag.putDouble("rollKp", rollKp);
        tag.putDouble("rollKd", rollKd);
        tag.putDouble("maxPitchAcceleration", maxPitchAcceleration);
        tag.putDouble("maxYawAcceleration", maxYawAcceleration);
        tag.putDouble("maxRollAcceleration", maxRollAcceleration);
        tag.putDouble("maxBankDegrees", maxBankDegrees);
        tag.putDouble("aggressiveTurnDegrees", aggressiveTurnDegrees);
        tag.putDouble("noseCrosshairDistance", noseCrosshairDistance);
        tag.putInt("targetReticleColor", targetReticleColor);
        tag.putInt("aircraftReticleColor", aircraftReticleColor);
        tag.putDouble("maxPitchVelocity", maxPitchVelocity);
        tag.putDouble("maxYawVelocity", maxYawVelocity);
        tag.putDouble("maxRollVelocity", maxRollVelocity);
        tag.putDouble("redstonePitchKp", redstonePitchKp);
        tag.putDouble("redstonePitchKd", redstonePitchKd);
        tag.putDouble("redstoneYawKp", redstoneYawKp);
        tag.putDouble("redstoneYawKd", redstoneYawKd);
        tag.putDouble("redstoneRollKp", redstoneRollKp);
        tag.putDouble("redstoneRollKd", redstoneRollKd);
        tag.putDouble("redstoneMaxPitchVelocity", redstoneMaxPitchVelocity);
        tag.putDouble("redstoneMaxYawVelocity", redstoneMaxYawVelocity);
        tag.putDouble("redstoneMaxRollVelocity", redstoneMaxRollVelocity);
        tag.putDouble("sableCameraCenterYOffset", sableCameraCenterYOffset);
        tag.putDouble("mouseTargetYOffset", mouseTargetYOffset);
        tag.putBoolean("syncRedstoneMaxAngularVelocity", syncRedstoneMaxAngularVelocity);
        tag.putBoolean("mouseViewLockEnabled", mouseViewLockEnabled);
        tag.putBoolean("freeViewSignalHigh", freeViewSignalHigh);
        if (clientPacket) {
            tag.putBoolean("mouseControlEnabled", mouseControlEnabled);
            tag.putInt("pitchUpSignal", pitchUpSignal);
            tag.putInt("pitchDownSignal", pitchDownSignal);
            tag.putInt("yawLeftSignal", yawLeftSignal);
            tag.putInt("yawRightSignal", yawRightSignal);
            tag.putInt("rollLeftSignal", rollLeftSignal);
            tag.putInt("rollRightSignal", rollRightSignal);
        }
        // Both seat bindings are passed to their writers; at most one of them is set.
        MouseFlightSeatBinding.write(tag, mouseSeatOffset);
        WeldedSeatLink.write(tag, weldedMouseSeat);
        if (clientPacket) {
            tag.putBoolean("weldedMouseSeatActive", weldedMouseSeatActive);
        }
        if (clientPacket) {
            tag.putBoolean("hasMouseRenderTargetOrientation", hasMouseRenderTargetOrientation);
            tag.putDouble("mouseRenderTargetQx", mouseRenderTargetQx);
            tag.putDouble("mouseRenderTargetQy", mouseRenderTargetQy);
            tag.putDouble("mouseRenderTargetQz", mouseRenderTargetQz);
            tag.putDouble("mouseRenderTargetQw", mouseRenderTargetQw);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        readFlightTerminalData(tag, clientPacket);
    }

    /**
     * Reads settings, accepting alternative keys for some of them. Fields missing from the tag
     * keep their current values, except the redstone roll limit, the sync flag, seat bindings,
     * view lock, mouse control, rate signals and free view, which are always recomputed. After a
     * disk load mouse control and rate input are off.
     */
    protected final void readFlightTerminalData(CompoundTag tag, boolean clientPacket) {
        // On a disk load, a set masterSwitchSignalHigh flag from the parent inverts defaultEnabled
        // once and is cleared before the settings are read.
        if (!clientPacket && masterSwitchSignalHigh) {
            defaultEnabled = !defaultEnabled;
            masterSwitchSignalHigh = false;
        }
        if (tag.contains("mouseSensitivity")) {
            mouseSensitivity = tag.getDouble("mouseSensitivity");
        }
        if (tag.contains("maxAimAngleDegrees")) {
            maxAimAngleDegrees = tag.getDouble("maxAimAngleDegrees");
        }
        if (tag.contains("pitchKp")) {
            pitchKp = tag.getDouble("pitchKp");
        }
        if (tag.contains("pitchKd")) {
            pitchKd = tag.getDouble("pitchKd");
        }
        if (tag.contains("yawKp")) {
            yawKp = tag.getDouble("yawKp");
        }
        if (tag.contains("yawKd")) {
            yawKd = tag.getDouble("yawKd");
        }
        if (tag.contains("rollKp")) {
            rollKp = tag.getDouble("rollKp");
        }
        if (tag.contains("rollKd")) {
            rollKd = tag.getDouble("rollKd");
        }
        if (tag.contains("maxPitchAcceleration")) {
            maxPitchAcceleration = tag.getDouble("maxPitchAcceleration");
        }
        if (tag.contains("maxYawAcceleration")) {
            maxYawAcceleration = tag.getDouble("maxYawAcceleration");
        }
        if (tag.contains("maxRollAcceleration")) {
            maxRollAcceleration = tag.getDouble("maxRollAcceleration");
        }
        if (tag.contains("maxBankDegrees")) {
            // Bank and aggressive-turn angles are clamped on load as in setConfig; the other
            // numbers are taken as stored.
            maxBankDegrees = clampFinite(tag.getDouble("maxBankDegrees"), 0.0D, 180.0D, 65.0D);
        }
        if (tag.contains("aggressiveTurnDegrees")) {
            aggressiveTurnDegrees = clampFinite(tag.getDouble("aggressiveTurnDegrees"), 1.0D, 180.0D, 35.0D);
        }
        if (tag.contains("noseCrosshairDistance")) {
            noseCrosshairDistance = tag.getDouble("noseCrosshairDistance");
        } else if (tag.contains("renderNoseCrosshair") && !tag.getBoolean("renderNoseCrosshair")) {
            noseCrosshairDistance = 0.0D;
        }
        if (tag.contains("maxPitchVelocity")) {
            maxPitchVelocity = tag.getDouble("maxPitchVelocity");
        }
        if (tag.contains("maxYawVelocity")) {
            maxYawVelocity = tag.getDouble("maxYawVelocity");
        }
        if (tag.contains("maxRollVelocity")) {
            maxRollVelocity = tag.getDouble("maxRollVelocity");
        } else if (tag.contains("maxTargetRollVelocity")) {
            maxRollVelocity = tag.getDouble("maxTargetRollVelocity");
        } else if (tag.contains("maxTargetRollVelocityDegrees")) {
            maxRollVelocity = Math.toRadians(tag.getDouble("maxTargetRollVelocityDegrees"));
        }
        if (tag.contains("redstonePitchKp")) {
            redstonePitchKp = tag.getDouble("redstonePitchKp");
        }
        if (tag.contains("redstonePitchKd")) {
            redstonePitchKd = tag.getDouble("redstonePitchKd");
        }
        if (tag.contains("redstoneYawKp")) {
            redstoneYawKp = tag.getDouble("redstoneYawKp");
        }
        if (tag.contains("redstoneYawKd")) {
            redstoneYawKd = tag.getDouble("redstoneYawKd");
        }
        if (tag.contains("redstoneRollKp")) {
            redstoneRollKp = tag.getDouble("redstoneRollKp");
        }
        if (tag.contains("redstoneRollKd")) {
            redstoneRollKd = tag.getDouble("redstoneRollKd");
        }
        if (tag.contains("redstoneMaxPitchVelocity")) {
            redstoneMaxPitchVelocity = tag.getDouble("redstoneMaxPitchVelocity");
        }
        if (tag.contains("redstoneMaxYawVelocity")) {
            redstoneMaxYawVelocity = tag.getDouble("redstoneMaxYawVelocity");
        }
        if (tag.contains("redstoneMaxRollVelocity")) {
            redstoneMaxRollVelocity = tag.getDouble("redstoneMaxRollVelocity");
        } else {
            // Without a stored redstone roll limit the mouse roll limit is copied.
            redstoneMaxRollVelocity = maxRollVelocity;
        }
        if (tag.contains("sableCameraCenterYOffset")) {
            sableCameraCenterYOffset = clampSignedFinite(
                    roundToTenth(tag.getDouble("sableCameraCenterYOffset")),
                    MIN_SABLE_CAMERA_CENTER_Y_OFFSET,
                    MAX_SABLE_CAMERA_CENTER_Y_OFFSET,
                    0.0D);
        }
        targetReticleColor = readReticleColor(tag, "targetReticleColor", 0x14FF00);
        aircraftReticleColor = readReticleColor(tag, "aircraftReticleColor", 0xFFFFFF);
        if (tag.contains("mouseTargetYOffset")) {
            mouseTargetYOffset = clampSignedFinite(tag.getDouble("mouseTargetYOffset"), MIN_MOUSE_TARGET_Y_OFFSET, MAX_MOUSE_TARGET_Y_OFFSET, 0.0D);
        }
        if (tag.contains("syncRedstoneMaxAngularVelocity")) {
            syncRedstoneMaxAngularVelocity = tag.getBoolean("syncRedstoneMaxAngularVelocity");
        } else {
            // Without a stored sync flag it is inferred: on when no redstone limits were stored,
            // or when all three match the mouse limits within 1e-9.
            boolean hasIndependentRedstoneLimits = tag.contains("redstoneMaxPitchVelocity")
                    || tag.contains("redstoneMaxYawVelocity")
                    || tag.contains("redstoneMaxRollVelocity");
            syncRedstoneMaxAngularVelocity = !hasIndependentRedstoneLimits
                    || sameVelocityLimit(redstoneMaxPitchVelocity, maxPitchVelocity)
                    && sameVelocityLimit(redstoneMaxYawVelocity, maxYawVelocity)
                    && sameVelocityLimit(redstoneMaxRollVelocity, maxRollVelocity);
        }
        if (syncRedstoneMaxAngularVelocity) {
            syncRedstoneVelocityLimits();
        }

        // A welded reference in the tag discards any offset read next to it, keeping at most one
        // binding.
        mouseSeatOffset = MouseFlightSeatBinding.read(tag);
        weldedMouseSeat = WeldedSeatLink.read(tag);
        if (tag.contains("weldedMouseSeat")) {
            mouseSeatOffset = null;
        }
        // Reachability is taken only from client packets; after a disk load it is false until
        // refreshWeldedMouseSeat recomputes it.
        weldedMouseSeatActive = clientPacket && weldedMouseSeat != null && tag.getBoolean("weldedMouseSeatActive");
        // MouseViewLockRedstoneLogic decides how the stored lock survives the read. Mouse control
        // is only restored from client packets; a packet without the flag derives it from the view
        // lock.
        mouseViewLockEnabled = MouseViewLockRedstoneLogic.enabledAfterRead(
                tag.getBoolean("mouseViewLockEnabled"),
                clientPacket);
        mouseControlEnabled = clientPacket
                && (tag.contains("mouseControlEnabled") ? tag.getBoolean("mouseControlEnabled") : mouseViewLockEnabled);
        // Client values are clamped to 0..15; disk loads reset every rate signal to 0.
        pitchUpSignal = clientPacket ? Math.clamp(tag.getInt("pitchUpSignal"), 0, 15) : 0;
        pitchDownSignal = clientPacket ? Math.clamp(tag.getInt("pitchDownSignal"), 0, 15) : 0;
        yawLeftSignal = clientPacket ? Math.clamp(tag.getInt("yawLeftSignal"), 0, 15) : 0;
        yawRightSignal = clientPacket ? Math.clamp(tag.getInt("yawRightSignal"), 0, 15) : 0;
        rollLeftSignal = clientPacket ? Math.clamp(tag.getInt("rollLeftSignal"), 0, 15) : 0;
        rollRightSignal = clientPacket ? Math.clamp(tag.getInt("rollRightSignal"), 0, 15) : 0;
        freeViewSignalHigh = tag.getBoolean("freeViewSignalHigh");
        // Master sources are not saved, so a disk load clears them.
        if (!clientPacket) terminalMasterHighSources.clear();
        if (tag.contains("hasMouseRenderTargetOrientation")) {
            hasMouseRenderTargetOrientation = tag.getBoolean("hasMouseRenderTargetOrientation");
        }
        if (tag.contains("mouseRenderTargetQx")) {
            mouseRenderTargetQx = tag.getDouble("mouseRenderTargetQx");
            mouseRenderTargetQy = tag.getDouble("mouseRenderTargetQy");
            mouseRenderTargetQz = tag.getDouble("mouseRenderTargetQz");
            mouseRenderTargetQw = tag.getDouble("mouseRenderTargetQw");
        }
    }

    /**
     * Copies the three mouse rate limits into the redstone limits.
     */
    private void syncRedstoneVelocityLimits() {
        redstoneMaxPitchVelocity = maxPitchVelocity;
        redstoneMaxYawVelocity = maxYawVelocity;
        redstoneMaxRollVelocity = maxRollVelocity;
    }

    /**
     * Body-frame unit axes; roll is the forward direction, yaw is body +Y and pitch is their cross
     * product.
     */
    private record ControlAxes(Vector3d pitch, Vector3d yaw, Vector3d roll) {
    }

    /**
     * Desired up vector after banking about the target, and the unbanked level-up it was rotated
     * from.
     */
    private record DesiredAttitude(Vector3d up, Vector3d levelUp) {
    }

    /**
     * Horizontal heading error: radians is the magnitude signed and weighted by the smoothed turn
     * side, rawRadians the wrapped measurement, confidence how much it counts, and valid is false
     * when no horizontal heading could be measured.
     */
    private record HeadingError(
        double radians,
        double rawRadians,
        double turnSide,
        double confidence,
        boolean valid
    ) {
    }

    /**
     * New values for the four heading-phase fields plus the error they produce.
     */
    private record HeadingPhaseUpdate(
        boolean hasPhase,
        double unwrappedRadians,
        boolean hasTurnSide,
        double turnSide,
        HeadingError headingError
    ) {
    }

    /**
     * Heading difference in -π..π with the confidence of the measurement.
     */
    private record WrappedHeading(double radians, double confidence) {
    }

    /**
     * Signed bank around the nose with the confidence of the measurement.
     */
    private record BankState(double radians, double confidence) {
    }

    /**
     * Treats two limits as equal within 1e-9, which absorbs rounding from stored doubles.
     */
    private static boolean sameVelocityLimit(double first, double second) {
        return Math.abs(first - second) <= 1e-9;
    }

    /**
     * Rounds to one decimal with Math.round, which rounds halves upward: 1.25 gives 1.3 and -1.25
     * gives -1.2.
     */
    private static double roundToTenth(double value) {
        return Math.round(value * 10.0) / 10.0;
    }

    /**
     * Uses the default leveling angle and no nose following.
     */
    public void setTargetDirection(double x, double y, double z, boolean beginNewSession) {
        this.setTargetDirection(x, y, z, beginNewSession, MouseFlightReticle.DEFAULT_LEVELING_ANGLE);
    }

    /**
     * Uses no nose following.
     */
    public void setTargetDirection(double x, double y, double z, boolean beginNewSession, double levelingAngleRadians) {
        this.setTargetDirection(x, y, z, beginNewSession, levelingAngleRadians, false);
    }

    /**
     * Records a new aim from the pilot. It is ignored unless mouse control is on and a seat is
     * bound, and for a zero or non-finite vector; the direction is normalized. A new session
     * starts when requested or when the previous input went stale, which also resets the display
     * heading phase. followNose is kept only when the view is unlocked or the previous target
     * already followed the nose. The render target is updated from the new aim.
     */
    public void setTargetDirection(
        double x,
        double y,
        double z,
        boolean beginNewSession,
        double levelingAngleRadians,
        boolean followNose
    ) {
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
                if (!this.mouseControlEnabled || (this.mouseSeatOffset == null && this.weldedMouseSeat == null)) {
                    return;
                }

                final Vector3d direction = new Vector3d(x, y, z);
                if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) {
                    return;
                }
                direction.normalize();

                final long now = System.nanoTime();
                final MouseTargetSnapshot previous = this.mouseTarget;
                long session = previous.session();
                // updatedAtNanos 0 marks the empty session, which is not treated as stale, so the
                // first input after a start keeps the empty session's number.
                final boolean newVehicleOrTask =
                    beginNewSession || (previous.updatedAtNanos() != 0L && !previous.isFreshAt(now));
                if (newVehicleOrTask) {
                    // A requested or stale input starts a new session with a fresh heading phase.
                    session = ++this.mouseTargetSession;
                    this.resetRenderHeadingPhase();
                }
                final MouseTargetSnapshot target = new MouseTargetSnapshot(
                    direction.x,
                    direction.y,
                    direction.z,
                    now,
                    session,
                    true,
                    MouseFlightReticle.sanitizeLevelingAngle(levelingAngleRadians),
                    followNose && (!this.mouseViewLockEnabled || previous.followNose())
                );
                this.mouseTarget = target;
                this.updateMouseRenderTarget(target);
            } finally {
                // Bump the gate revision even when the input was rejected.
                this.refreshFlightGate();
                FlightGate gate = this.flightGate;
                this.flightGate = new FlightGate(
                    gate.revision() + 1L,
                    gate.powered(),
                    gate.enabled(),
                    gate.linked(),
                    gate.manual(),
                    gate.forward()
                );
            }
        }
    }

    public void clearTargetDirection() {
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
                // Request a new neutral-hold capture and drop the mouse target.
                this.flightState.hasNeutralHoldDirection = false;
                this.flightState.neutralHoldCapturePending = true;
                this.flightState.hasPreviousAngularVelocity = false;
                this.flightState.hasPreviousCommandAcceleration = false;
                this.resetMouseTargetRebaseForLease();
                this.beginEmptyMouseTargetSession();
                if (!this.hasMouseRenderTargetOrientation) {
                    return;
                }
                this.hasMouseRenderTargetOrientation = false;
                this.setChanged();
                this.sendData();
            } finally {
                this.refreshFlightGate();
                FlightGate gate = this.flightGate;
                this.flightGate = new FlightGate(
                    gate.revision() + 1L,
                    gate.powered(),
                    gate.enabled(),
                    gate.linked(),
                    gate.manual(),
                    gate.forward()
                );
            }
        }
    }

    /**
     * Switches to a neutral hold along the vehicle's current body forward direction.
     * Returns false when the vehicle state is unavailable or manual input is present.
     */
    public boolean captureNavigationCompletionDirection(NavigationVehicleStateSnapshot vehicle) {
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            if (vehicle == null || !vehicle.available() || this.hasManualDirectionInput()) {
                return false;
            }

            final Quaterniond orientation = new Quaterniond(
                vehicle.quaternionX(),
                vehicle.quaternionY(),
                vehicle.quaternionZ(),
                vehicle.quaternionW()
            );
            final Vector3d direction = orientation.transform(this.facingVector(), new Vector3d()).normalize();
            // Works on a copy and publishes it in one assignment, so the reset and the new hold
            // direction appear together to any reader.
            final FlightState next = this.flightState.copy();
            next.resetDynamics();
            next.sourceBoot = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
            next.sourceGeneration = 0L;
            next.suppressed = false;
            next.throttle = 1.0;
            next.neutralHoldDirectionX = direction.x;
            next.neutralHoldDirectionY = direction.y;
            next.neutralHoldDirectionZ = direction.z;
            next.hasNeutralHoldDirection = true;
            next.neutralHoldCapturePending = false;
            // Marks rebase samples up to the current sequence as applied so a pending sample
            // cannot overwrite the captured hold.
            this.appliedMouseTargetRebaseSampleSequence = next.nextMouseTargetRebaseSampleSequence;
            this.flightState = next;
            this.clearMouseTargetRebaseSyncState();

            // A target along the nose with manualInput false, so it does not count as manual input
            // in the gate or enable the mouse pilot; it opens a new session.
            MouseTargetSnapshot target = new MouseTargetSnapshot(
                direction.x,
                direction.y,
                direction.z,
                System.nanoTime(),
                ++this.mouseTargetSession,
                false
            );
            this.mouseTarget = target;
            this.resetRenderHeadingPhase();
            this.displayingNavigationTarget = false;
            // World up and the current pitch axis are given, so the displayed target is level
            // rather than banked.
            this.syncMouseRenderTarget(
                target,
                NavigationRenderTarget.renderTargetOrientation(
                    direction,
                    new Vector3d(0.0, 1.0, 0.0),
                    orientation.transform(this.controlAxes().pitch(), new Vector3d())
                )
            );
            this.refreshFlightGate();
            return true;
        }
    }

    /**
     * updatedAtNanos 0 means this target is never fresh; the new session number still tells the
     * physics step that the aim restarted.
     */
    private void beginEmptyMouseTargetSession() {
        long session = ++this.mouseTargetSession;
        this.mouseTarget = new MouseTargetSnapshot(0.0, 0.0, -1.0, 0L, session);
        this.resetRenderHeadingPhase();
    }

    /**
     * Computes what the client draws for a target: current orientation (identity if unknown), the
     * display heading phase and the bank it implies, then the orientation from
     * renderTargetOrientation with the current pitch axis as fallback. It is published only if the
     * target is still current.
     */
    private void updateMouseRenderTarget(MouseTargetSnapshot targetSnapshot) {
        Vector3d targetWorld = targetSnapshot.direction();

        Quaterniond currentOrientation = this.currentOrientation();
        Vector3d upWorld = currentOrientation.transform(new Vector3d(0.0, 1.0, 0.0)).normalize();
        Vector3d forwardWorld = currentOrientation.transform(this.facingVector(), new Vector3d()).normalize();
        HeadingError headingError = this.updateRenderHorizontalHeadingError(
            forwardWorld,
            targetWorld,
            currentBankState(forwardWorld, upWorld)
        );
        double targetBankAngle = this.headingBankAngle(headingError);
        DesiredAttitude desired = desiredAttitude(targetWorld, upWorld, targetBankAngle);
        Vector3d pitchAxis = currentOrientation.transform(this.controlAxes().pitch(), new Vector3d());
        Quaterniond targetOrientation = NavigationRenderTarget.renderTargetOrientation(targetWorld, desired.up(), pitchAxis);
        this.syncMouseRenderTarget(targetSnapshot, targetOrientation);
    }

    /**
     * Display-side version of updateHorizontalHeadingError, timed by the clock between calls and
     * capped at 0.1 s; the first call after a reset uses 0 s. The preferred turn side is the
     * current phase, else a bank over 0.5 degrees, else +1.
     */
    private HeadingError updateRenderHorizontalHeadingError(
        Vector3d forwardWorld,
        Vector3d targetWorld,
        BankState currentBank
    ) {
        WrappedHeading observation = observeHorizontalHeading(forwardWorld, targetWorld);
        final double turnSidePreference = this.hasRenderHeadingPhase
            && Math.abs(this.renderUnwrappedHorizontalHeading) > 1.0e-9
            ? this.renderUnwrappedHorizontalHeading
            : (currentBank.confidence() > 0.0 && Math.abs(currentBank.radians()) > Math.toRadians(0.5)
                ? currentBank.radians()
                : 1.0);
        long nowNanos = System.nanoTime();
        double elapsedSeconds = this.lastRenderHeadingNanos == 0L
            ? 0.0
            : Math.min(0.1, Math.max(0.0, (nowNanos - this.lastRenderHeadingNanos) / 1_000_000_000.0));
        this.lastRenderHeadingNanos = nowNanos;

        HeadingPhaseUpdate update = advanceHorizontalHeadingPhase(
            this.hasRenderHeadingPhase,
            this.renderUnwrappedHorizontalHeading,
            this.hasRenderTurnSide,
            this.renderTurnSide,
            observation,
            turnSidePreference,
            elapsedSeconds
        );
        this.hasRenderHeadingPhase = update.hasPhase();
        this.renderUnwrappedHorizontalHeading = update.unwrappedRadians();
        this.hasRenderTurnSide = update.hasTurnSide();
        this.renderTurnSide = update.turnSide();
        return update.headingError();
    }

    private void resetRenderHeadingPhase() {
        this.hasRenderHeadingPhase = false;
        this.renderUnwrappedHorizontalHeading = 0.0;
        this.hasRenderTurnSide = false;
        this.renderTurnSide = 0.0;
        this.lastRenderHeadingNanos = 0L;
    }

    /**
     * Orientation from the parent's current-orientation fields; missing or degenerate values give
     * identity, so callers always get a unit quaternion.
     */
    private Quaterniond currentOrientation() {
        Quaterniond orientation = new Quaterniond(
            this.currentOrientationQx,
            this.currentOrientationQy,
            this.currentOrientationQz,
            this.currentOrientationQw
        );
        if (!orientation.isFinite() || orientation.lengthSquared() < 1.0e-12) {
            // Fall back to identity for a missing or degenerate orientation.
            return new Quaterniond();
        }
        return orientation.normalize();
    }

    /**
     * Publishes only when mouseTarget is still the snapshot the orientation was computed for.
     */
    private void syncMouseRenderTarget(MouseTargetSnapshot targetSnapshot, Quaterniond target) {
        if (this.mouseTarget != targetSnapshot) {
            return;
        }
        this.syncRenderTarget(target);
    }

    /**
     * q and -q describe the same rotation, so the new quaternion is flipped into the stored one's
     * hemisphere, which keeps interpolation on the short path and makes the change test reliable.
     * The fields are always overwritten; a client update goes out only on first display or when
     * 1-|dot| exceeds the epsilon.
     */
    private void syncRenderTarget(Quaterniond target) {
        double dot = target.x * this.mouseRenderTargetQx
            + target.y * this.mouseRenderTargetQy
            + target.z * this.mouseRenderTargetQz
            + target.w * this.mouseRenderTargetQw;
        if (this.hasMouseRenderTargetOrientation && dot < 0.0) {
            target.set(-target.x, -target.y, -target.z, -target.w);
            dot = -dot;
        }

        boolean changed = !this.hasMouseRenderTargetOrientation || 1.0 - Math.min(1.0, Math.abs(dot)) > RENDER_TARGET_SYNC_EPSILON;
        this.hasMouseRenderTargetOrientation = true;
        this.mouseRenderTargetQx = target.x;
        this.mouseRenderTargetQy = target.y;
        this.mouseRenderTargetQz = target.z;
        this.mouseRenderTargetQw = target.w;

        if (changed) {
            this.setChanged();
            this.sendData();
        }
    }

    /**
     * Each server tick: show the navigation target while a navigation source drives unsuppressed,
     * powered, linked, without manual input and with a fresh sample. When that stops, fall back
     * once to the mouse target or clear; otherwise just clear an expired mouse target.
     */
    private void refreshRenderTarget() {
        FlightState committed = this.flightState;
        NavigationRenderTarget target = committed.navigationRenderTarget;
        if (!committed.suppressed
            && committed.sourceGeneration != 0L
            && this.flightGate.powered()
            && this.flightGate.linked()
            && !this.flightGate.manual()
            && target != null
            && target.isFreshAt(System.nanoTime())) {
            this.displayingNavigationTarget = true;
            this.syncRenderTarget(target.orientation());
            return;
        }
        if (this.displayingNavigationTarget) {
            this.displayingNavigationTarget = false;
            this.resetRenderHeadingPhase();
            MouseTargetSnapshot manual = this.mouseTarget;
            if (!this.mouseControlEnabled || !manual.isFreshAt(System.nanoTime())) this.clearRenderTarget();
            else this.updateMouseRenderTarget(manual);
            return;
        }
        this.clearExpiredMouseRenderTarget();
    }

    /**
     * Clears the drawn target once the mouse aim has gone stale.
     */
    private void clearExpiredMouseRenderTarget() {
        MouseTargetSnapshot targetSnapshot = this.mouseTarget;
        long nowNanos = System.nanoTime();
        if (!this.hasMouseRenderTargetOrientation || targetSnapshot.isFreshAt(nowNanos)) {
            return;
        }
        if (this.mouseTarget != targetSnapshot) {
            return;
        }
        this.clearRenderTarget();
    }

    /**
     * Does nothing when nothing is shown; otherwise hides the target, resets the display heading
     * phase and sends a client update.
     */
    private void clearRenderTarget() {
        if (!this.hasMouseRenderTargetOrientation) {
            return;
        }
        this.hasMouseRenderTargetOrientation = false;
        this.resetRenderHeadingPhase();
        this.setChanged();
        this.sendData();
    }

    public FixedWingExecutionBudget.Limits getFixedWingExecutionBudget() {
        return this.flightState.executionBudget;
    }

    boolean hasManualLevelingError() {
        return this.flightState.manualLevelingError;
    }

    /**
     * Contributor path: runs the control law on the live FlightState with the INHERIT command,
     * which carries no navigation target, and adds the torque. Any exception or error drops this
     * step's contribution without changing torqueOut.
     */
    @Override
    public void contributeWrench(Object subLevel, RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut) {
        // A linked computer takes direct torque authority away from this controller.
        if (this.getLinkedComputerPos() != null) this.setDirectControlActive(false);
        if (!isContributing() || !Double.isFinite(dt) || dt <= 1.0e-6) {
            return;
        }

        try {
            TorqueCommand command = this.computeTargetTorque(
                this.flightState,
                NavigationControlCommand.Direction.INHERIT,
                subLevel,
                handle,
                dt,
                "contributor"
            );
            Vector3d torque = command.torqueBody();
            torqueOut[0] += torque.x;
            torqueOut[1] += torque.y;
            torqueOut[2] += torque.z;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Direct path, used only without a linked computer, with applyTorqueDirectly set and while
     * contributing: torque times step becomes an angular impulse applied to the body. With
     * diagnostics on, angular velocity is read before and after to record how the impulse landed;
     * any failure just drops the sample.
     */
    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        boolean shouldApplyDirectly = this.getLinkedComputerPos() == null && this.applyTorqueDirectly && this.isContributing();
        this.setDirectControlActive(shouldApplyDirectly);
        if (!shouldApplyDirectly || !Double.isFinite(timeStep) || timeStep <= 1.0e-6) {
            return;
        }

        try {
            TorqueCommand command = this.computeTargetTorque(
                this.flightState,
                NavigationControlCommand.Direction.INHERIT,
                subLevel,
                handle,
                timeStep,
                "direct"
            );
            Vector3d angularImpulse = new Vector3d(command.torqueBody()).mul(timeStep);
            Vector3d beforeWorld = null;
            if (MouseFlightDiagnostics.isEnabled()) {
                try {
                    beforeWorld = handle.getAngularVelocity(new Vector3d());
                } catch (Throwable ignored) {
                }
            }
            // The third argument is true only for an impulse whose squared length exceeds 1e-18.
            handle.applyLinearAndAngularImpulse(
                new Vector3d(),
                angularImpulse,
                angularImpulse.lengthSquared() > 1.0e-18
            );
            if (beforeWorld != null) {
                try {
                    Vector3d afterWorld = handle.getAngularVelocity(new Vector3d());
                    this.recordDirectImpulseSample(subLevel, command, timeStep, beforeWorld, afterWorld);
                } catch (Throwable ignored) {
                    this.flightState.previousDirectImpulseSample = null;
                }
            } else {
                this.flightState.previousDirectImpulseSample = null;
            }
        } catch (Throwable ignored) {
            this.flightState.previousDirectImpulseSample = null;
        }
    }

    /**
     * Switching between direct and contributor control invalidates rate and command history
     * sampled under the other path; staying inactive still discards any stored impulse sample.
     */
    private void setDirectControlActive(boolean active) {
        if (this.flightState.directControlActive == active) {
            if (!active) {
                this.flightState.previousDirectImpulseSample = null;
            }
            return;
        }
        this.flightState.directControlActive = active;
        this.flightState.hasPreviousAngularVelocity = false;
        this.flightState.hasPreviousCommandAcceleration = false;
        this.flightState.previousDirectImpulseSample = null;
        // Restart the diagnostics rate window on a change of control.
        this.flightState.nextDirectDiagnosticNanos = 0L;
    }

    /**
     * Stores before and after rates in control-axis components; a failure converting them to body
     * frame discards the sample instead.
     */
    private void recordDirectImpulseSample(
        ServerSubLevel subLevel,
        TorqueCommand command,
        double timeStep,
        Vector3dc beforeWorld,
        Vector3dc afterWorld
    ) {
        if (!MouseFlightDiagnostics.isEnabled()) {
            this.flightState.previousDirectImpulseSample = null;
            return;
        }

        ControlAxes axes = this.controlAxes();
        Vector3d beforeBody = new Vector3d(beforeWorld);
        Vector3d afterBody = new Vector3d(afterWorld);
        try {
            AttitudeTargetUtil.worldToBody(subLevel, beforeBody);
            AttitudeTargetUtil.worldToBody(subLevel, afterBody);
        } catch (Exception ignored) {
            this.flightState.previousDirectImpulseSample = null;
            return;
        }

        this.flightState.previousDirectImpulseSample = new DirectImpulseSample(
            controlAxisComponents(beforeBody, axes),
            controlAxisComponents(afterBody, axes),
            new Vector3d(command.angularAccelerationPyr()),
            timeStep
        );
    }

    /**
     * Samples the body's world angular velocity and runs the control law on it.
     */
    private TorqueCommand computeTargetTorque(
        FlightState state,
        NavigationControlCommand.Direction navigation,
        Object subLevel,
        RigidBodyHandle handle,
        double timeStep,
        String executionPath
    ) throws Exception {
        Vector3d angularVelocityWorld = handle.getAngularVelocity(new Vector3d());
        return this.computeTargetTorqueFromSample(state, navigation, subLevel, angularVelocityWorld, timeStep, executionPath);
    }

    /**
     * Diagnostics comparing what the previous direct impulse commanded with what the body did.
     */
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

    /**
     * reanchored is true when the plan restarted from the measured bank this step;
     * updateYawBankAuthority then jumps to the desired authority instead of slewing.
     */
    private record AutomaticBankPlan(
            double angle,
            double velocity,
            double acceleration,
            boolean reanchored
    ) {
    }

    /**
     * Target heading rate from the stopping envelope with its response time and braking
     * acceleration.
     */
    private record YawRateProfile(
            double targetVelocity,
            double responseTime,
            double brakingAcceleration
    ) {
    }

    /**
     * Control step shared by every path. It picks the target direction, measures heading,
     * elevation and bank errors in a frame built from the nose and pitch axis, plans each axis
     * within rate and acceleration limits scaled by flap authority and throttle, and lets redstone
     * overrides or the mouse pilot replace parts of that. The accepted accelerations become torque
     * through the inertia tensor or the creative model. All filter memory goes into state, so the
     * caller decides whether that is the live state or a staged copy.
     */
    private TorqueCommand computeTargetTorqueFromSample(
            FlightState state,
            NavigationControlCommand.Direction navigation,
            Object subLevel,
            Vector3d angularVelocityWorld,
            double timeStep,
            String executionPath
    ) throws Exception {
        // Cleared first; only an active mouse pilot sets it again this step.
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
        state.throttle = navigating ? navigation.throttle() : 1.0;

        // A tracking navigation command replaces the mouse aim with a synthetic target stamped now
        // with session 0.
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

        // Navigation always counts as fresh; mouse aim needs mouse control and an input within 750
        // ms.
        boolean hasFreshMouseTarget =
                navigating || this.mouseControlEnabled
                        && targetSnapshot.isFreshAt(nowNanos);
        // A non-zero signal on an axis makes it a redstone rate override; navigation ignores
        // redstone.
        boolean pitchVelocityOverride =
                !navigating && (this.pitchUpSignal > 0 || this.pitchDownSignal > 0);
        boolean yawVelocityOverride =
                !navigating && (this.yawLeftSignal > 0 || this.yawRightSignal > 0);
        boolean rollVelocityOverride =
                !navigating && (this.rollLeftSignal > 0 || this.rollRightSignal > 0);
        // Nose following applies only to fresh mouse targets that request it, and only with the
        // view unlocked.
        boolean noseFollowTarget =
                !navigating && hasFreshMouseTarget && targetSnapshot.followNose();
        boolean followMouseNose =
                noseFollowTarget && !this.mouseViewLockEnabled;
        // While rate overrides or nose following are active under mouse control, aiming is
        // suspended and the requested accelerations are later replaced by pure rate damping.
        boolean mouseAimSuspended =
                !navigating
                        && this.mouseControlEnabled
                        && (pitchVelocityOverride
                                || yawVelocityOverride
                                || followMouseNose);
        // Nose-follow leveling lets the pilot level the wings while the nose is followed, only
        // with no rate override at all.
        boolean noseFollowLeveling =
                followMouseNose
                        && !pitchVelocityOverride
                        && !yawVelocityOverride
                        && !rollVelocityOverride;
        // Tells the server tick whether to rebase the client's aim onto the nose.
        publishMouseTargetRebase(state, hasFreshMouseTarget, followMouseNose, targetSnapshot.session(), forwardWorld);

        // Creative aim uses its own model built from a body sample; if the sample is missing the
        // model is null and the step returns zero torque with the pilot and trims reset.
        state.creativeMouseAim =
                usesIndependentMouseLimits()
                        && !navigating
                        && hasFreshMouseTarget
                        && targetSnapshot.manualInput()
                        && !mouseAimSuspended;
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
            if (state.creativeMouseModel == null) {
                state.resetMousePilot();
                state.yawAimTrim = 0.0;
                state.pitchAimTrim = 0.0;
                return new TorqueCommand(
                        new Vector3d(), new Vector3d(), new Vector3d());
            }
        }
        CreativeMouseFlightControl.Parameters creativeResponse =
                state.creativeMouseAim
                        ? state.creativeMouseModel.parameters()
                        : null;
        // Creative parameters, when present, replace every gain and limit for the rest of the
        // step.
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
        Vector3d angularVelocityBody = new Vector3d(angularVelocityWorld);
        AttitudeTargetUtil.worldToBody(subLevel, angularVelocityBody);
        // Angular velocity split into components about the body pitch, yaw and roll axes.
        Vector3d angularVelocityPyr = controlAxisComponents(
                angularVelocityBody, axes);

        // Navigation turn rate, including the extra world-Y rate, and turn acceleration in
        // control-axis components; these two are only passed to the diagnostics.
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

        // This step's rate serves as the sample after the previous direct impulse.
        DirectResponseTelemetry directResponse =
                completeDirectResponse(state, executionPath, angularVelocityPyr);

        double currentPitchVelocity = angularVelocityPyr.x;
        double currentYawVelocity = angularVelocityPyr.y;
        double currentRollVelocity = angularVelocityPyr.z;

        // Frame of elevation, heading and roll about the nose; its rates have x as elevation, y as
        // heading and z as roll. A confidence below 1 is handled further down by blending toward
        // pole damping.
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
        // Fresh aim ends any redstone handoff; without aim and without navigation the handoff
        // decides whether the hold follows the nose this step.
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
        // During a redstone override and until the nose settles the hold direction follows the
        // nose, so releasing the signals holds wherever the nose ended up.
        if (rateHandoffCapture) {
            targetWorld = forwardWorld;
            state.neutralHoldDirectionX = forwardWorld.x;
            state.neutralHoldDirectionY = forwardWorld.y;
            state.neutralHoldDirectionZ = forwardWorld.z;
            state.hasNeutralHoldDirection = true;
            state.neutralHoldCapturePending = false;
        } else if (useFreshMouseTarget) {
            // Following the nose aims at the nose itself, so the pointing error is zero.
            targetWorld = noseFollowTarget
                    ? forwardWorld
                    : targetSnapshot.direction();
            state.hasNeutralHoldDirection = false;
            state.neutralHoldCapturePending = false;
        } else {
            // No aim: hold the captured direction, capturing the current nose when a capture is
            // pending or none exists.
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
        // Nose cross target: its length is the sine of the pointing angle; the body-frame copy
        // below is only used by the diagnostics.
        Vector3d pointingErrorWorld = forwardWorld.cross(
                targetWorld,
                new Vector3d()
        );

        // Redstone target rates, (first - second) / 15 of the redstone limit: pitch up 15 and down
        // 5 with a limit of 0.3 gives 0.2 rad/s. Yaw is left minus right, roll right minus left.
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
        BankState currentBank = currentBankState(forwardWorld, upWorld);
        state.levelBankAngle = currentBank.radians();
        // A session change restarts the heading phase, pole reference, pilot, trims, bank plan and
        // braking observers.
        boolean mouseTargetSessionChanged =
                state.physicsMouseTargetSession != targetSnapshot.session();
        // Per-axis flap authority: rate limits are later scaled by the square root of the maneuver
        // scale and acceleration limits by the scale itself.
        FlapControlAuthority.Snapshot flapAuthority =
                FlapControlAuthority.current(subLevel);
        MouseFlightPoleReference.Sample poleReference = null;
        // Pole reference, only for fresh mouse aim and continued only for the same session and
        // body with samples under 250 ms apart. Under a roll override its roll rate limit is 0.
        // While active it supplies the up vector for bank measurement and a spin rate subtracted
        // from the measured roll rate.
        if (!navigating && useFreshMouseTarget) {
            boolean continuousReference = !mouseTargetSessionChanged
                    && state.poleReferenceBody == subLevel
                    && nowNanos > state.lastPoleReferenceNanos
                    && nowNanos - state.lastPoleReferenceNanos
                            <= 250_000_000L;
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
                directionVelocity.z =
                        angularVelocityWorld.dot(forwardWorld)
                                - poleReference.spinRate();
            }
            JointSolveSnapshot.put(
                    "mousePoleReference", poleReference.state());
        } else {
            state.poleReference = null;
            state.poleReferenceBody = null;
            state.lastPoleReferenceNanos = 0L;
        }
        boolean manualAim =
                !navigating
                        && useFreshMouseTarget
                        && targetSnapshot.manualInput()
                        && !mouseAimSuspended;
        // The mouse pilot runs for manual aim or nose-follow leveling, without pitch or yaw
        // overrides and with a step between 1e-6 and 0.1 s.
        boolean pilotActive =
                (manualAim || noseFollowLeveling)
                        && !pitchVelocityOverride
                        && !yawVelocityOverride
                        && Double.isFinite(timeStep)
                        && timeStep
                                > 1.0e-6
                        && timeStep
                                <= 0.1;
        // Pilot memory survives only for the same session and body with samples at most 250 ms
        // apart on a clock that moved forward; otherwise it restarts, and the bank plan and yaw
        // authority restart with it.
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
        // Trim learns only under manual aim on the creative terminal or the direct path, with no
        // rate override, a roll rate of at most 0.15 rad/s, full frame confidence and a step up to
        // 0.1 s.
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
        // Trim continues only when the target moved less than 0.01 degree since the last sample,
        // tested as dot ≥ cos(0.01°).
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
        // An axis with any zero gain or limit keeps zero trim.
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
        // The current target is stored for next step's continuity test even when trim is not
        // allowed.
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
        // Fresh aim keeps the stateful heading phase; otherwise the phase is reset and a stateless
        // error from the raw heading is used.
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
        // Maneuver scale along the frame's elevation and heading axes and the body roll axis.
        double pitchManeuverScale =
                flapAuthority.maneuverScale(elevationAxisBody);
        double yawManeuverScale =
                flapAuthority.maneuverScale(headingAxisBody);
        double rollManeuverScale =
                flapAuthority.maneuverScale(axes.roll());
        double pitchRateScale = Math.sqrt(pitchManeuverScale);
        double yawRateScale = Math.sqrt(yawManeuverScale);

        // Navigation may lower the bank limit further.
        double bankLimit = navigating
                ? navigation.limitBankRadians(
                        Math.toRadians(getNavigationMaxBankDegrees()))
                : Math.toRadians(getNavigationMaxBankDegrees());
        // Terminal execution budget from roll limits, throttle, flap authority and the measured
        // bank; a roll override uses a scale of 1.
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
        // Navigation tracking with a usable step runs the budget history. A change in roll rate,
        // roll acceleration, throttle or bank setting restarts the run timer and, unless this is
        // the first run (NaN rate), clears the history.
        if (navigating
                && !rollVelocityOverride
                && Double.isFinite(timeStep)
                && timeStep > 0.0
                && timeStep <= 0.1) {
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
            // The landing turn and the two landing return modes share the evidence rule below.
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
            // All automatic axes means no rate override and full frame confidence.
            boolean automaticAxes =
                    !pitchVelocityOverride
                            && !yawVelocityOverride
                            && !rollVelocityOverride
                            && directionFrame.confidence()
                                    >= 1.0;
            // Evidence for the budget: the first flag holds only for probe or entry-probe
            // recovery, or a landing mode with all automatic axes, outside level flight, ground
            // roll and landing approach, with a bank plan and bank confidence above 0.8. It also
            // carries the requested and planned bank, the roll rate relative to navigation, the
            // pointing angle and the flap error.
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
            // Departure counts as settled with all automatic axes and a total body rate of at most
            // 3 degrees per second.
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
            // Each recovery mode runs its own history update; LEGACY uses the default update
            // without evidence.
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
            // Outside navigation the budget history is cleared and marked idle.
            state.executionHistory.reset();
            state.executionTime = 0.0;
            state.executionConfigRate = Double.NaN;
        }
        state.executionBudget = executionBudget;
        // Bank goal the budget allows, used to clamp the raw bank request.
        double maneuverBankLimit =
                executionBudget.goalBank(bankLimit);
        MouseFlightPilot.Guidance pilotGuidance = null;
        if (pilotActive) {
            // Pitch is usable only with pitch gains and limits and flap pitch authority above 0.2,
            // roll likewise without a roll override. The yaw argument is the yaw/pitch rate ratio,
            // 0 without yaw gain or acceleration and 1 when the pitch limit is zero; 0.1 and 0.2
            // rad/s give 0.5.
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
            // Flags a wing-leveling error above 3 degrees while the pilot is leveling and no roll
            // override is active.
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
            // Trim is cleared while the pilot's angle to the target exceeds 2 degrees, so it only
            // accumulates close to the target.
            if (pilotGuidance.angle()
                    > Math.toRadians(
                            2.0
                    )) {
                state.yawAimTrim = 0.0;
                state.pitchAimTrim = 0.0;
            }
        }
        // Level commands ask for 0; otherwise the heading bank plus the navigation turn bank,
        // clamped to the budget's goal. The pilot's bank goal replaces it when present.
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

        // The pilot's bank goal is used directly with zero planned rate and acceleration;
        // otherwise the automatic plan smooths the raw request, stepping BoundedBankTrajectory
        // only for navigation outside the direct path.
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
        // Navigation publishes the target orientation the client should draw.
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

        // Current up projected perpendicular to the target; when up lies along the target, the
        // level-up is used instead.
        Vector3d actualUp = new Vector3d(upWorld)
                .sub(new Vector3d(targetWorld)
                        .mul(upWorld.dot(targetWorld)));
        if (actualUp.lengthSquared() < 1.0e-8) {
            actualUp.set(desired.levelUp());
        } else {
            actualUp.normalize();
        }

        // Signed angle from current to desired up around the target, from atan2 of sine and
        // cosine.
        double rollErrorSin = targetWorld.dot(
                actualUp.cross(desiredUp, new Vector3d()));
        double rollErrorCos = clamp(actualUp.dot(desiredUp), -1.0, 1.0);
        double attitudeRollError = Math.atan2(rollErrorSin, rollErrorCos);
        // Bank error against the measured bank. With any bank confidence it replaces the attitude
        // error; at confidence 0 the blend returns the attitude error.
        double bankRollError = wrapRadians(bankAngle - currentBank.radians());
        double rollError = blendWrappedAngles(
                attitudeRollError,
                bankRollError,
                currentBank.confidence()
        );
        if (currentBank.confidence() > 0.0) {
            rollError = bankRollError;
        }
        if (pilotGuidance != null) {
            rollError = pilotGuidance.rollError();
        }

        // Yaw authority holds back heading acceleration while a requested bank is not yet
        // established; it is 1 under a roll override or with the pilot.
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
        // Yaw trim is dropped whenever yaw authority is reduced.
        if (yawBankAuthority < 0.99) {
            state.yawAimTrim = 0.0;
        }

        double pitchVelocityDerivative = 0.0;
        double yawVelocityDerivative = 0.0;
        double rollVelocityDerivative = 0.0;
        // The finite-difference acceleration needs a previous sample; the first step after any
        // reset uses 0.
        boolean hasMeasuredAngularAcceleration =
                state.hasPreviousAngularVelocity && timeStep > 1.0e-6;

        if (hasMeasuredAngularAcceleration) {
            pitchVelocityDerivative = (currentPitchVelocity - state.previousPitchVelocity) / timeStep;
            yawVelocityDerivative = (currentYawVelocity - state.previousYawVelocity) / timeStep;
            rollVelocityDerivative = (currentRollVelocity - state.previousRollVelocity) / timeStep;
        }

        // Braking observers run only with flap authority, no overrides, full frame confidence and
        // outside the direct path.
        boolean brakingContext =
                flapAuthority.available()
                        && !pitchVelocityOverride
                        && !yawVelocityOverride
                        && !rollVelocityOverride
                        && directionFrame.confidence()
                                >= 1.0
                        && !"direct".equals(executionPath);
        // Yaw braking feedback continues for the same body and session with samples under 250 ms
        // apart; otherwise it restarts empty.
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
                // Configured brake is the smaller of the scaled acceleration limit and Kd times
                // the scaled rate limit: acceleration 4, scale 1, Kd 1.8, rate 0.2, throttle 1
                // give min(4, 0.36) = 0.36.
                double configuredBrake =
                        Math.min(
                                maxYawAcceleration * yawManeuverScale,
                                yawKd * maxYawVelocity * state.throttle * yawRateScale
                        );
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

        // Current rates become the previous sample for next step's acceleration estimate.
        state.previousPitchVelocity = currentPitchVelocity;
        state.previousYawVelocity = currentYawVelocity;
        state.previousRollVelocity = currentRollVelocity;
        state.hasPreviousAngularVelocity = true;

        // Each overridden axis runs a rate PD toward its redstone target; the filtered derivative
        // carries over only while the axis stays overridden, and the measured acceleration is
        // trusted only when a previous output exists.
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

        // Elevation error and the per-step pitch diagnostics start as NaN and are filled only by
        // the branches that compute them.
        state.elevationError = directionFrame.elevationError(targetWorld);
        state.desiredElevationVelocity = Double.NaN;
        state.pitchProfileBrakingAcceleration = Double.NaN;
        state.pitchObservedBrakeAlpha = Double.NaN;
        state.pitchExecutedBrakeAlpha = Double.NaN;
        state.pitchFollowingDelaySeconds =
                brakingContext ? flapAuthority.followingDelaySeconds() : 0.0;
        // Elevation rate relative to the navigation command's own elevation rate.
        double relativeElevationVelocity =
                directionVelocity.x - navigationDirectionRate.x;
        double pitchResponseVelocity = directionVelocity.x;
        // Predicts the elevation rate one following delay ahead: the relative acceleration,
        // clamped to the pitch limit, times the delay is added, so 0.5 rad/s² over 0.1 s adds 0.05
        // rad/s.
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
        // Profiled path: plan a target elevation rate from the error within scaled limits and a
        // braking limit (configured, lowered by observed and predicted braking); manual aim uses
        // MouseFlightAimControl, other modes YawStoppingEnvelope. Without complete gains and
        // limits a plain PD on the error is used instead.
        if (pitchKp > 1.0e-9
                && pitchKd > 1.0e-9
                && maxPitchVelocity * state.throttle > 1.0e-9
                && maxPitchAcceleration > 1.0e-9) {
            // Motion sign selects which braking direction applies: the current rate above 0.03
            // rad/s, otherwise the sign of the error.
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
            // Navigation's elevation rate is added as feed-forward before clamping to the scaled
            // rate limit.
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
            // Manual aim adapts the rate gain to the step and braking; other modes use Kd
            // directly.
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
        // Aim trim is added only outside creative mode.
        if (creativeResponse == null) {
            requestedElevationAcceleration += state.pitchAimTrim;
        }
        // Clamp to the acceleration limit, limit against the throttled rate ceiling, then clamp
        // again.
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
        // Negated and weighted by heading confidence, so with confidence 0 (no horizontal heading)
        // the yaw error is 0.
        double signedYawError =
                -headingError.radians() * headingError.confidence();
        // The yaw error phase is cleared every step on this path and not carried between steps.
        resetYawErrorPhase(state);
        double desiredYawVelocity = Double.NaN;
        double yawProfileResponseTime = Double.NaN;
        double yawProfileBrakingAcceleration = Double.NaN;
        state.yawObservedBrakeAlpha = Double.NaN;
        state.yawExecutedBrakeAlpha = Double.NaN;
        state.yawFollowingDelaySeconds =
                brakingContext ? flapAuthority.followingDelaySeconds() : 0.0;
        double requestedHeadingAcceleration;
        // Same profiled scheme as elevation, with yaw authority passed to the planners.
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
            // With braking context, per-direction heading brakes are constrained by the continuity
            // store, written into the budget and then remembered under the execution key.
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
            // Manual aim plans with MouseFlightAimControl; other modes use the continuous stopping
            // envelope with the braking limit and following delay.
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
            // Navigation's heading rate is added as feed-forward before clamping to the scaled
            // rate limit.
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
            // Fallback PD uses the sine of the error, so a 180-degree error asks for no
            // acceleration, scaled by yaw authority.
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
        // Roll: planned acceleration as feed-forward plus PD on the roll error and on planned
        // (plus navigation) minus measured roll rate.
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
        // Bank protection limits the acceleration so the bank does not pass the limit, blended in
        // by bank confidence.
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

        // Direction-frame accelerations mapped to world, plus the frame's transport term for the
        // relative and current rates.
        Vector3d relativeWorldRate =
                new Vector3d(angularVelocityWorld).sub(navigationWorldRate);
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
        // Below full frame confidence the command blends toward pole damping with the elevation
        // request re-added along the pitch axis; with an active pole reference the blend target is
        // a per-axis stopping command on the rotation-vector error instead. The blend weight is 1
        // - confidence.
        if (frameConfidence < 1.0) {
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
                // Rotation vector as axis times angle; when the cross product vanishes with the
                // target behind (angle above 1 rad), it rotates about nose × pole up instead.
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
        // With an active pole reference, the component along the nose is replaced by the bank
        // acceleration plus the pole spin acceleration.
        if (poleReference != null && poleReference.active()) {
            guidedWorldAcceleration.fma(
                    bankAcceleration
                            + poleReference.spinAcceleration()
                            - guidedWorldAcceleration.dot(forwardWorld),
                    forwardWorld
            );
        }
        // Navigation turn acceleration is added as feed-forward.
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
        // Suspended aim: pure damping on all three body rates, driving them toward zero.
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
        // Overridden axes take their redstone PD output instead.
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
        // The mouse pilot replaces pitch and yaw (except while leveling during nose follow) and
        // roll (except under a roll override) with body-axis aim commands from its pointing
        // errors.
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
            // Native braking needs flap authority outside creative mode and the direct path.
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
            // Pilot braking observers continue only with a continuous pilot and a previous
            // command; otherwise they restart empty.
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
            // Braking direction follows the current rate above 0.03 rad/s, otherwise the pointing
            // error.
            double pitchMotion = Math.abs(currentPitchVelocity) > 0.03
                    ? currentPitchVelocity
                    : pointingErrorPyr.x;
            double yawMotion = Math.abs(currentYawVelocity) > 0.03
                    ? currentYawVelocity
                    : pointingErrorPyr.y;
            double rollMotion = Math.abs(currentRollVelocity) > 0.03
                    ? currentRollVelocity
                    : pointingErrorPyr.z;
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
            // During nose-follow leveling the nose angle is 0, so the pitch and yaw weights below
            // are 0.
            double noseAngle = noseFollowLeveling
                    ? 0.0
                    : pilotGuidance.angle();
            // Each axis gets its share of the total angle: pitch error 0.06 with angle 0.1 rad
            // gives weight 0.6.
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
            // Pitch and yaw each aim at the full nose angle with the sign of their own error,
            // weighted by that share.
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
            // Roll aims its pointing error against the pilot's bank rate with full weight and no
            // trim.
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
            // Roll subtracts the bank transport acceleration the pilot reports.
            if (!rollVelocityOverride) {
                requestedRollAcceleration =
                        bodyRoll.requestedAcceleration()
                                - pilotGuidance
                                        .bankTransportAcceleration();
            }
            // Creative mode limits the three accelerations together with its own parameters.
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
            // Desired body rates are converted back to direction-frame rates so the diagnostics
            // report them.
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

        // Outside creative, pilot and suspended modes, all non-overridden axes share one scale, so
        // saturating one axis shrinks the others by the same factor and keeps the rotation
        // direction. Example: pitch request 16 with limit 8 gives scale 0.5, and a yaw request of
        // 2 becomes 1.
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

        // Overridden axes use the redstone rate limit unscaled; the others use throttled limits
        // and the joint scale.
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
        // With the pilot and a bank limit below 180 degrees, roll acceleration is limited to keep
        // the bank within maxBankDegrees, blended by bank confidence toward a second limit
        // computed from the measured bank and the transport of the nose accelerations. The result
        // is rate-limited against the unthrottled roll limit.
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

        // Suspended aim reports zero desired rates.
        if (mouseAimSuspended) {
            desiredYawVelocity = 0.0;
            state.desiredElevationVelocity = 0.0;
        }

        Vector3d measuredAngularAcceleration = new Vector3d(
                pitchVelocityDerivative,
                yawVelocityDerivative,
                rollVelocityDerivative
        );
        // Measured minus last commanded acceleration estimates outside influence; it needs both
        // histories.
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
        // Body angular acceleration assembled from the three accepted axis values.
        Vector3d angularAcceleration = new Vector3d(axes.pitch())
                .mul(pitchAcceleration)
                .add(new Vector3d(axes.yaw()).mul(yawAcceleration))
                .add(new Vector3d(axes.roll()).mul(rollAcceleration));
        // The accepted acceleration in direction-frame terms, used by the trim and next step's
        // braking observers.
        Vector3d acceptedDirectionAcceleration = directionFrame.rateDerivative(
                AttitudeTargetUtil.rotateBodyToWorld(
                        subLevel,
                        angularAcceleration
                ),
                angularVelocityWorld
        );
        // Trim follows the direction-frame values without the pilot and the body-axis values with
        // it; yaw trim learns only at full yaw authority.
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
        // Torque is the inertia tensor times the angular acceleration, or the creative model's
        // torque.
        Vector3d torqueBody;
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
        // Commands are stored last, so this step's disturbance estimate above used the previous
        // step's commands.
        state.previousPitchCommandAcceleration =
                pitchAcceleration;
        state.previousYawCommandAcceleration =
                yawAcceleration;
        state.previousRollCommandAcceleration =
                rollAcceleration;
        state.hasPreviousCommandAcceleration = true;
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

    /**
     * Valid only on the direct path with a stored sample. directAlpha = (after - before)/dt is
     * what the impulse did; postDirectAlpha = (now - after)/dt is the change since. Example: dt
     * 0.05, before 0.10, after 0.12 gives 0.4 rad/s².
     */
    private DirectResponseTelemetry completeDirectResponse(FlightState state, String executionPath,
                                                           Vector3d angularVelocityNextPyr) {
        DirectImpulseSample sample = state.previousDirectImpulseSample;
        if (!"direct".equals(executionPath) || sample == null || sample.timeStep() <= 1.0e-6) {
            return DirectResponseTelemetry.invalid();
        }
        double inverseTimeStep = 1.0D / sample.timeStep();
        Vector3d directAlpha = new Vector3d(sample.angularVelocityAfterPyr())
                .sub(sample.angularVelocityBeforePyr())
                .mul(inverseTimeStep);
        Vector3d postDirectAlpha = new Vector3d(angularVelocityNextPyr)
                .sub(sample.angularVelocityAfterPyr())
                .mul(inverseTimeStep);
        return new DirectResponseTelemetry(true,
                new Vector3d(sample.angularVelocityBeforePyr()),
                new Vector3d(sample.angularVelocityAfterPyr()),
                new Vector3d(angularVelocityNextPyr),
                new Vector3d(sample.commandedAlphaPyr()),
                directAlpha,
                new Vector3d(directAlpha).sub(sample.commandedAlphaPyr()),
                postDirectAlpha);
    }

    /**
     * Builds nothing when diagnostics are off. A staging state defers the line to the commit, so
     * discarded steps never log.
     */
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
        if (state.staging) state.pendingDiagnostics = emit;
        else emit.run();
    }
    /**
     * At most one line per 500 ms per path; turning diagnostics off resets both timers. Target age
     * is -1 for an empty target, and creative parameters replace the printed gains when active.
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
        if (!MouseFlightDiagnostics.isEnabled()) {
            state.nextContributorDiagnosticNanos = 0L;
            state.nextDirectDiagnosticNanos = 0L;
            return;
        }
        boolean directPath = "direct".equals(executionPath);
        long nextLogNanos = directPath ? state.nextDirectDiagnosticNanos : state.nextContributorDiagnosticNanos;
        if (nowNanos < nextLogNanos) return;
        if (directPath) state.nextDirectDiagnosticNanos = nowNanos + DIAGNOSTIC_INTERVAL_NANOS;
        else state.nextContributorDiagnosticNanos = nowNanos + DIAGNOSTIC_INTERVAL_NANOS;

        double targetAgeMs = targetSnapshot.updatedAtNanos() == 0L
                ? -1.0
                : Math.max(0.0, (nowNanos - targetSnapshot.updatedAtNanos()) / 1_000_000.0);
        double totalErrorDegrees = Math.toDegrees(Math.acos(clamp(forwardWorld.dot(targetWorld), -1.0, 1.0)));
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

    /**
     * Projects a body vector onto the pitch, yaw and roll axes (x, y, z of the result).
     */
    private static Vector3d controlAxisComponents(Vector3d angularVelocityBody, ControlAxes axes) {
        return new Vector3d(
            angularVelocityBody.dot(axes.pitch()),
            angularVelocityBody.dot(axes.yaw()),
            angularVelocityBody.dot(axes.roll())
        );
    }

    private static String formatDiagnosticVector(Vector3d vector) {
        return String.format(Locale.ROOT, "(%.4f,%.4f,%.4f)", vector.x, vector.y, vector.z);
    }

    /**
     * The nose direction in body frame.
     */
    private Vector3d facingVector() {
        return controlAxes().roll();
    }

    /**
     * Roll points along the configured forward, yaw is body +Y and pitch is roll × yaw: NORTH
     * gives roll (0,0,-1) and pitch (1,0,0), EAST gives roll (1,0,0) and pitch (0,0,1).
     */
    private ControlAxes controlAxes() {
        Vector3d roll = switch (bodyForwardFacing) {
            case NORTH -> new Vector3d(0, 0, -1);
            case EAST -> new Vector3d(1, 0, 0);
            case SOUTH -> new Vector3d(0, 0, 1);
            case WEST -> new Vector3d(-1, 0, 0);
            default -> new Vector3d(0, 0, -1);
        };
        Vector3d yaw = new Vector3d(0, 1, 0);
        Vector3d pitch = new Vector3d(roll).cross(yaw).normalize();
        return new ControlAxes(pitch, yaw, roll);
    }

    /**
     * Fraction of the request that limitAngularVelocity lets through; 1 for a zero request or when
     * the limit reverses the sign, leaving that case to the per-axis limit.
     */
    private static double coordinatedRateScale(double requested, double velocity, double limit, double dt) {
        if (Math.abs(requested) <= 1.0e-9) return 1.0;
        double bounded = limitAngularVelocity(requested, velocity, limit, dt);
        return bounded * requested >= 0.0 ? Math.min(1.0, Math.abs(bounded / requested)) : 1.0;
    }

    /**
     * Bank to request for a heading error. A yaw override without a roll override maps the yaw
     * fraction to an aim angle and banks opposite the yaw rate's sign. Otherwise bank grows
     * smoothly with the heading error up to aggressiveTurnDegrees, times confidence, signed by
     * turn side. Error 17.5 with 35 gives ratio 0.5, smoothStep 0.5, half of max bank.
     */
    private double headingBankAngle(HeadingError headingError) {
        boolean yawVelocityOverride = yawLeftSignal > 0 || yawRightSignal > 0;
        boolean rollVelocityOverride = rollLeftSignal > 0 || rollRightSignal > 0;
        double targetYawVelocity = redstoneMaxYawVelocity * (yawLeftSignal - yawRightSignal) / 15.0;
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
        double bankInfluence = smoothStep(clamp(
            Math.min(Math.PI, Math.abs(headingError.rawRadians())) / Math.toRadians(this.aggressiveTurnDegrees),
            0.0,
            1.0
        ));
        double bankMagnitude = Math.toRadians(this.getNavigationMaxBankDegrees()) * bankInfluence * headingError.confidence();
        return bankMagnitude * headingError.turnSide();
    }

    /**
     * Plans a bank trajectory toward rawBankAngle within the budget's roll rate and acceleration.
     * It re-anchors on the measured bank after a reset, session change, gap, override or bad step.
     * Navigation uses BoundedBankTrajectory; otherwise it integrates in sub-steps of up to 25 ms,
     * steering the rate toward the fastest one that can still stop at the target, and snaps onto
     * the target when close and slow.
     */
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
        boolean planGap = state.lastAutomaticBankPlanNanos != 0L
            && (nowNanos <= state.lastAutomaticBankPlanNanos
                || nowNanos - state.lastAutomaticBankPlanNanos > BANK_PLAN_RESET_GAP_NANOS);
        boolean reanchored = !state.hasAutomaticBankPlan
            || targetSessionChanged
            || planGap
            || rollVelocityOverride
            || !Double.isFinite(timeStep)
            || timeStep <= 1.0e-6
            || timeStep > 0.1;

        if (reanchored) {
            double measuredBank = currentBank.confidence() > 0.0 ? currentBank.radians() : 0.0D;
            state.plannedBankAngle = clamp(measuredBank, -bankLimit, bankLimit);
            state.plannedBankVelocity = clamp(currentRollVelocity, -planVelocityLimit, planVelocityLimit);
            // A re-anchored plan sitting at a limit drops any rate pointing further out.
            if ((state.plannedBankAngle >= bankLimit - 1.0e-9 && state.plannedBankVelocity > 0.0)
                || (state.plannedBankAngle <= -bankLimit + 1.0e-9 && state.plannedBankVelocity < 0.0)) {
                state.plannedBankVelocity = 0.0D;
            }
            state.plannedBankAcceleration = 0.0D;
            state.hasAutomaticBankPlan = true;
        }
        state.lastAutomaticBankPlanNanos = nowNanos;

        // With an override, a bad step or zero limits the plan is frozen; only an override also
        // zeroes the planned acceleration.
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
        double remainingTime = timeStep;
        while (remainingTime > 1.0e-9) {
            double step = Math.min(0.025, remainingTime);
            double error = targetAngle - state.plannedBankAngle;
            // Within one sub-step's acceleration distance the plan may snap onto the target.
            double settleAngle = Math.max(1.0e-5, planAccelerationLimit * step * step);
            // An error of exactly 0 takes the direction opposite the current rate.
            double errorSign = nonZeroSign(error, -state.plannedBankVelocity);
            // Fastest velocity toward the target from which the plan can still stop without overshooting.
            double targetVelocity = errorSign * discreteStoppingVelocity(
                Math.abs(error),
                state.plannedBankVelocity * errorSign,
                planVelocityLimit,
                planAccelerationLimit,
                step
            );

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
                // Trapezoidal integration of the angle over the sub-step.
                state.plannedBankAngle += 0.5D * (oldVelocity + nextVelocity) * step;
                state.plannedBankVelocity = nextVelocity;
                lastAcceleration = (nextVelocity - oldVelocity) / step;

                // Hitting a limit stops the plan there and records the deceleration that stopping
                // needed.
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
     * Largest next-step closing rate v with v² + a·dt·(v + c) = 2·a·d, clamped to 0..maxVelocity.
     * Example: a 2, dt 0.025, c 0, d 0.1 gives about 0.608, since 0.608² + 0.05·0.608 ≈ 0.4.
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
        double safeNextVelocity = 0.5D * (Math.sqrt(Math.max(0.0D, discriminant)) - accelerationStep);
        return clamp(safeNextVelocity, 0.0D, maxVelocity);
    }

    /**
     * Returns 1 at bank confidence 0. A raw request of at least 15 degrees uses a 15-degree
     * reference when the plan is smaller or opposite; the authority is blended toward 1 by 1 -
     * confidence.
     */
    private double desiredYawAuthorityFromBankPlan(double rawBankAngle, double plannedBankAngle, BankState currentBank) {
        if (currentBank.confidence() <= 0.0) return 1.0D;
        double authorityReference = plannedBankAngle;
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
        return 1.0D + currentBank.confidence() * (authority - 1.0D);
    }

    /**
     * A roll override pins authority at 1; a fresh or re-anchored plan jumps to the desired value;
     * otherwise it slews, so falling at 1.7/s with dt 0.05 moves 0.085 per step.
     */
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

        double slewRate = desired >= state.slewedYawBankAuthority ? BANK_AUTHORITY_RISE_PER_SECOND : BANK_AUTHORITY_FALL_PER_SECOND;
        state.slewedYawBankAuthority = moveToward(
            state.slewedYawBankAuthority,
            desired,
            slewRate * Math.min(0.1D, Math.max(0.0D, timeStep))
        );
        return state.slewedYawBankAuthority;
    }

    /**
     * Turn side preference: the current phase, else a bank above 0.5 degrees, else the opposite of
     * the heading rate, else +1.
     */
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

    /**
     * Advances the unwrapped heading and the smoothed turn side from one observation and returns
     * the signed error. An observation without confidence keeps the state and returns an invalid
     * error.
     */
    private static HeadingPhaseUpdate advanceHorizontalHeadingPhase(
        boolean hasPhase,
        double previousUnwrappedRadians,
        boolean hasTurnSide,
        double previousTurnSide,
        WrappedHeading observation,
        double turnSidePreference,
        double elapsedSeconds
    ) {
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
        // Commits when confident or in the rear band; outside the rear band, or once the unwrapped
        // value passes a full turn, the raw heading replaces the continuous candidate.
        if (observation.confidence() >= HEADING_PHASE_COMMIT_CONFIDENCE || rearHeadingAmbiguous) {
            if (!rearHeadingAmbiguous || Math.abs(candidatePhase) >= 2.0 * Math.PI) {
                candidatePhase = rawHeading;
            }
            nextHasPhase = true;
            nextUnwrappedRadians = candidatePhase;
        }

        double phaseSide = nonZeroSign(continuousCandidatePhase, turnSidePreference);
        double rawSide = nonZeroSign(rawHeading, phaseSide);
        // Behind the aircraft the side follows the phase, so noise around ±180 degrees cannot flip
        // the turn.
        double desiredTurnSide = rearHeadingAmbiguous ? phaseSide : rawSide;

        // Slew when the side would reverse in the rear band or past half a turn, or while it sits
        // between sides from an earlier slew; otherwise jump straight to the desired side.
        boolean shouldSlewTurnSide = hasTurnSide
            && ((previousTurnSide * desiredTurnSide < 0.0
                && (rearHeadingAmbiguous || Math.abs(continuousCandidatePhase) > Math.PI))
                || (hasTurnSide && Math.abs(previousTurnSide) < 0.999999));
        double nextTurnSide;
        if (!hasTurnSide) {
            nextTurnSide = desiredTurnSide;
        } else if (shouldSlewTurnSide) {
            double maxChange = TURN_SIDE_SLEW_PER_SECOND * Math.max(0.0D, elapsedSeconds);
            nextTurnSide = moveToward(clamp(previousTurnSide, -1.0, 1.0), desiredTurnSide, maxChange);
        } else {
            nextTurnSide = desiredTurnSide;
        }

        // Magnitude from the raw heading, sign and weight from the turn side, so mid-slew the
        // error shrinks: |raw| 3.0 with side 0.2 gives 0.6.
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

    /**
     * Same unwrap and turn-side scheme applied to a pair of yaw errors; non-finite input resets
     * the phase and returns zeros.
     */
    private StabilizedYawError updateYawErrorPhase(
        FlightState state,
        double rawPointingError,
        double rawSignedError,
        double turnSidePreference,
        double timeStep
    ) {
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
        // Here the continuous candidate is kept only inside the rear band and within a full turn;
        // otherwise the raw error is used.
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
                TURN_SIDE_SLEW_PER_SECOND * Math.min(0.1D, Math.max(0.0D, timeStep))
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

    /**
     * Heading error without memory: turn side is the raw sign, +1 at exactly 0.
     */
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

    /**
     * Heading difference in the horizontal XZ plane. Both vectors are projected and normalized;
     * the smaller horizontal length sets the confidence. Forward (0,0,-1) and target (1,0,0) give
     * sine 0·0 - 1·(-1) = 1, cosine 0, heading +π/2.
     */
    private static WrappedHeading observeHorizontalHeading(Vector3d forwardWorld, Vector3d targetWorld) {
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
        double sine = targetZ * forwardX - targetX * forwardZ;
        double cosine = clamp(forwardX * targetX + forwardZ * targetZ, -1.0, 1.0);
        return new WrappedHeading(Math.atan2(sine, cosine), confidence);
    }

    private record StabilizedYawError(double pointingError, double signedError) {
    }

    /**
     * FOLLOW starts following the nose, UPDATE continues, COMMIT ends with the final nose
     * direction; NONE marks the empty sample.
     */
    private enum MouseTargetRebasePhase { NONE, FOLLOW, UPDATE, COMMIT }

    public record MouseTargetRebaseSync(long revision, boolean followNose, long awaitingAckRevision,
                                        double directionX, double directionY, double directionZ) {
        /**
         * While following the nose or awaiting acknowledgement, the server's direction overrides
         * the client's.
         */
        public boolean gatesClientDirection() {
            return followNose || awaitingAckRevision != 0L;
        }
    }

    /**
     * Per-axis stopping command for the pole blend; without complete gains and limits it falls
     * back to plain PD.
     */
    private static double poleAxisAcceleration(double error, double velocity, double kp, double kd,
                                               double rateLimit, double accelerationLimit, double scale,
                                               double predictedBrake) {
        if (kp <= 1.0e-9 || kd <= 1.0e-9 || rateLimit <= 1.0e-9 || accelerationLimit <= 1.0e-9) {
            return kp * error - kd * velocity;
        }
        // Plan through the shared stopping envelope with scaled limits; a finite predicted
        // brake further caps the braking deceleration.
        double rate = rateLimit * Math.sqrt(scale);
        double brake = Math.min(accelerationLimit * scale, kd * rate);
        if (Double.isFinite(predictedBrake)) {
            brake = Math.min(brake, predictedBrake);
        }
        YawStoppingEnvelope.Profile plan = YawStoppingEnvelope.plan(
                error, rate,
                accelerationLimit * scale, kp, kd, 1.0, brake,
                0.0);
        return kd * (plan.targetVelocity() - velocity);
    }

    /**
     * levelUp is world up minus its part along the nose; bank is the signed angle from it to the
     * body's up around the nose, with confidence from the nose's horizontal length.
     */
    private static BankState currentBankState(Vector3d forwardWorld, Vector3d upWorld) {
        double headingConfidence = MouseFlightControlMath.horizontalHeadingConfidence(
                Math.hypot(forwardWorld.x, forwardWorld.z));
        Vector3d levelUp = new Vector3d(0.0, 1.0, 0.0).sub(new Vector3d(forwardWorld).mul(forwardWorld.y));
        return bankState(forwardWorld, upWorld, levelUp, headingConfidence);
    }

    /**
     * Projects both ups perpendicular to forward; zero confidence or a degenerate vector yields
     * bank 0 with confidence 0.
     */
    private static BankState bankState(Vector3d forwardWorld, Vector3d upWorld, Vector3d levelUp,
                                       double headingConfidence) {
        Vector3d actualUp = new Vector3d(upWorld).sub(new Vector3d(forwardWorld).mul(upWorld.dot(forwardWorld)));
        if (headingConfidence <= 0.0 || levelUp.lengthSquared() < 1e-12 || actualUp.lengthSquared() < 1e-12) {
            return new BankState(0.0, 0.0);
        }
        levelUp.normalize();
        actualUp.normalize();
        double sine = forwardWorld.dot(levelUp.cross(actualUp, new Vector3d()));
        double cosine = clamp(levelUp.dot(actualUp), -1.0, 1.0);
        return new BankState(Math.atan2(sine, cosine), headingConfidence);
    }

    /**
     * Level-up is world up perpendicular to the target, or the current up when the target is
     * vertical; the desired up is that rotated by the bank angle around the target.
     */
    private static DesiredAttitude desiredAttitude(Vector3d targetWorld, Vector3d upWorld, double bankAngle) {
        Vector3d levelUp = new Vector3d(0.0, 1.0, 0.0).sub(new Vector3d(targetWorld).mul(targetWorld.y));
        if (levelUp.lengthSquared() < 1e-8) {
            levelUp.set(upWorld);
        } else {
            levelUp.normalize();
        }
        Vector3d up = rotateAroundAxis(levelUp, targetWorld, bankAngle);
        return new DesiredAttitude(up, levelUp);
    }

    /**
     * Rodrigues rotation of vector around a unit axis; rotating (0,1,0) by π/2 around (0,0,-1)
     * gives (1,0,0).
     */
    private static Vector3d rotateAroundAxis(Vector3d vector, Vector3d axis, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        return new Vector3d(vector).mul(cos)
                .add(axis.cross(vector, new Vector3d()).mul(sin))
                .add(new Vector3d(axis).mul(axis.dot(vector) * (1.0 - cos)))
                .normalize();
    }

    /**
     * Cubic ease on 0..1 with zero slope at both ends: 0.5 maps to 0.5, 0.25 to about 0.156.
     */
    private static double smoothStep(double value) {
        return value * value * (3.0 - 2.0 * value);
    }

    /**
     * Wraps any angle into -π..π: 3π/2 gives -π/2.
     */
    private static double wrapRadians(double angle) {
        return Math.atan2(Math.sin(angle), Math.cos(angle));
    }

    /**
     * Moves from toward to by weight along the shorter way round.
     */
    private static double blendWrappedAngles(double from, double to, double weight) {
        double blend = clamp(weight, 0.0, 1.0);
        return wrapRadians(from + blend * wrapRadians(to - from));
    }

    /**
     * Version without a braking limit or following delay.
     */
    private static YawRateProfile planContinuousYawRate(double signedError, double maxVelocity,
                                                       double maxAcceleration, double positionGain,
                                                       double velocityDamping, double bankAuthority) {
        return planContinuousYawRate(signedError, maxVelocity, maxAcceleration, positionGain,
                velocityDamping, bankAuthority, Double.POSITIVE_INFINITY, 0.0);
    }

    /**
     * The configured braking limit, lowered to any finite observed or executed deceleration
     * (negative values count as zero).
     */
    private static double headingBrakingLimit(double configured, double observed, double executed) {
        // Configured 0.36 with observed 0.2 and executed -0.1 gives 0.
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

    /**
     * Yaw authority from bank progress: target 30 degrees with no bank yet gives 0.3, fully banked
     * gives 1; for a 5-degree target with no bank the reduction is halved, giving 0.65.
     */
    private static double yawAuthorityFromBank(double targetBank, double bankError) {
        double targetMagnitude = Math.abs(targetBank);
        if (targetMagnitude < 1e-9) {
            return 1.0;
        }
        double completion = clamp(1.0 - Math.abs(bankError) / targetMagnitude, 0.0, 1.0);
        double bankGate = smoothStep(clamp((completion - 0.15) / 0.65, 0.0, 1.0));
        double requestedBank = smoothStep(clamp(targetMagnitude / Math.toRadians(10.0), 0.0, 1.0));
        double availableYaw = 0.3 + 0.7 * bankGate;
        return 1.0 + (availableYaw - 1.0) * requestedBank;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns true while the hold must follow the nose: during an override and until two
     * consecutive steps have pitch-yaw rate at or below 0.5 degrees per second.
     */
    private boolean advanceNeutralHoldRateHandoff(FlightState state, boolean pitchVelocityOverride,
                                                  boolean yawVelocityOverride, double currentPitchVelocity,
                                                  double currentYawVelocity) {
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
            if (++state.neutralHoldNoseSettledSteps >= 2) {
                state.neutralHoldNoseRateHandoff = false;
                state.neutralHoldNoseSettledSteps = 0;
            }
        } else {
            state.neutralHoldNoseSettledSteps = 0;
        }
        return true;
    }

    /**
     * Publishes FOLLOW when nose following starts, UPDATE while it continues and COMMIT with the
     * final direction when it stops in the same session.
     */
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
            MouseTargetRebasePhase phase = !state.physicsMouseTargetRebaseActive
                    || state.physicsMouseTargetRebaseSession != mouseSession
                    ? MouseTargetRebasePhase.FOLLOW : MouseTargetRebasePhase.UPDATE;
            state.physicsMouseTargetRebaseActive = true;
            state.physicsMouseTargetRebaseSession = mouseSession;
            state.physicsMouseTargetPendingCommitSequence = 0L;
            publishMouseTargetRebaseSample(state, mouseSession, phase, direction);
            return;
        }
        if (state.physicsMouseTargetRebaseActive
                && state.physicsMouseTargetRebaseSession == mouseSession) {
            state.physicsMouseTargetRebaseActive = false;
            state.physicsMouseTargetRebaseSession = Long.MIN_VALUE;
            state.physicsMouseTargetPendingCommitSequence = publishMouseTargetRebaseSample(
                    state, mouseSession, MouseTargetRebasePhase.COMMIT, direction);
            return;
        }
    }

    /**
     * Stores the newest sample with the next sequence number and returns that number.
     */
    private long publishMouseTargetRebaseSample(FlightState state, long mouseSession,
                                                MouseTargetRebasePhase phase, Vector3dc direction) {
        long sequence = ++state.nextMouseTargetRebaseSampleSequence;
        state.mouseTargetRebaseSample = new MouseTargetRebaseSample(
                sequence, mouseSession, phase, direction.x(), direction.y(), direction.z());
        return sequence;
    }

    /**
     * Server tick side of the rebase: applies the newest unapplied sample to mouseTarget and the
     * sync state. Mismatched samples only mark themselves applied, a COMMIT still setting the hold
     * direction.
     */
    private void consumeMouseTargetRebaseSample(long serverGameTime) {
        if (!isContributing()) {
            // Abort any rebase and mark the current sample as consumed.
            abortMouseTargetRebaseToCurrentNose();
            appliedMouseTargetRebaseSampleSequence = flightState.mouseTargetRebaseSample.sequence();
            return;
        }
        MouseTargetRebaseSample sample = flightState.mouseTargetRebaseSample;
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
        if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) {
            appliedMouseTargetRebaseSampleSequence = sample.sequence();
            return;
        }
        direction.normalize();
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
            mouseTargetRebaseAwaitingAckRevision = mouseTargetRebaseRevision;
        }
        appliedMouseTargetRebaseSampleSequence = sample.sequence();
        lastMouseTargetRebaseSampleServerTick = serverGameTime;
    }

    /**
     * Aborts following when control stops or more than 5 game ticks pass without a sample.
     */
    private void ensureMouseTargetRebaseLiveness(long serverGameTime) {
        if (!mouseTargetRebaseFollowNose) {
            return;
        }
        boolean stale = lastMouseTargetRebaseSampleServerTick != 0L
                && serverGameTime - lastMouseTargetRebaseSampleServerTick > 5L;
        if (!isContributing() || !mouseControlEnabled || stale) {
            abortMouseTargetRebaseToCurrentNose();
        }
    }

    /**
     * Ends nose following with the current nose (stored direction, then -Z, as fallbacks); when
     * the aim session still matches it commits that direction for acknowledgement.
     */
    private void abortMouseTargetRebaseToCurrentNose() {
        if (!mouseTargetRebaseFollowNose) {
            return;
        }
        long syncSession = mouseTargetRebaseSyncSession;
        Vector3d direction = currentOrientation().transform(facingVector(), new Vector3d());
        if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) {
            direction.set(mouseTargetRebaseDirectionX, mouseTargetRebaseDirectionY, mouseTargetRebaseDirectionZ);
        }
        if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) {
            direction.set(0.0, 0.0, -1.0);
        }
        direction.normalize();
        MouseTargetSnapshot target = mouseTarget;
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
        lastMouseTargetRebaseSampleServerTick = 0L;
        // The pending sample is treated as consumed.
        appliedMouseTargetRebaseSampleSequence = flightState.mouseTargetRebaseSample.sequence();
    }

    /**
     * Never returns 0 or a negative value, because 0 means no acknowledgement is awaited.
     */
    private long nextMouseTargetRebaseRevision() {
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

    /**
     * Sync for another session reports no following and nothing to acknowledge.
     */
    public MouseTargetRebaseSync mouseTargetRebaseSync() {
        if (!mouseTargetRebaseBelongsToCurrentSession()) {
            return new MouseTargetRebaseSync(mouseTargetRebaseRevision, false, 0L,
                    mouseTargetRebaseDirectionX, mouseTargetRebaseDirectionY, mouseTargetRebaseDirectionZ);
        }
        return new MouseTargetRebaseSync(mouseTargetRebaseRevision, mouseTargetRebaseFollowNose,
                mouseTargetRebaseAwaitingAckRevision, mouseTargetRebaseDirectionX,
                mouseTargetRebaseDirectionY, mouseTargetRebaseDirectionZ);
    }

    /**
     * Restamps the current aim to now so it stays fresh while the rebase gates client input;
     * nothing happens for the empty target.
     */
    public void refreshMouseTargetDuringRebase() {
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
                if (!mouseTargetRebaseBelongsToCurrentSession()) {
                    return;
                }
                MouseTargetSnapshot captured = mouseTarget;
                if (captured.updatedAtNanos() == 0L) {
                    return;
                }
                mouseTarget = new MouseTargetSnapshot(captured.x(), captured.y(), captured.z(),
                        System.nanoTime(), captured.session(), captured.manualInput(),
                        captured.levelingAngleRadians(), captured.followNose());
            } finally {
                refreshFlightGate();
            }
        }
    }

    /**
     * Accepts only the revision currently awaited in this session and clears it.
     */
    public boolean acknowledgeMouseTargetRebase(long revision) {
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            try {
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

    /**
     * Starts a new mouse target session pointing along the given direction (falling back to -Z when
     * the direction is not usable) and records it as a rebase that awaits client acknowledgement.
     */
    public MouseTargetRebaseSync beginMouseTargetLease(double directionX, double directionY, double directionZ) {
        try (var _fence = NavigationControlCommitFence.writeScope()) {
            try {
                Vector3d direction = new Vector3d(directionX, directionY, directionZ);
                if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) {
                    direction.set(0.0, 0.0, -1.0);
                }
                direction.normalize();
                // setTargetDirection may refuse without mouse control or a seat; the session is
                // then unchanged.
                setTargetDirection(direction.x, direction.y, direction.z, true);
                // Read after setTargetDirection so the rebase is tied to the newly started session.
                var targetSnapshot = mouseTarget;
                mouseTargetRebaseSyncSession = targetSnapshot.session();
                mouseTargetRebaseDirectionX = direction.x;
                mouseTargetRebaseDirectionY = direction.y;
                mouseTargetRebaseDirectionZ = direction.z;
                mouseTargetRebaseFollowNose = false;
                mouseTargetRebaseRevision = nextMouseTargetRebaseRevision();
                mouseTargetRebaseAwaitingAckRevision = mouseTargetRebaseRevision;
                lastMouseTargetRebaseSampleServerTick = 0L;
                appliedMouseTargetRebaseSampleSequence =
                    flightState.mouseTargetRebaseSample.sequence();
                return mouseTargetRebaseSync();
            } finally {
                refreshFlightGate();
            }
        }
    }

    /**
     * Clears the rebase sync state, marks the current rebase sample as applied and bumps the
     * flight gate revision.
     */
    public void resetMouseTargetRebaseForLease() {
        try (var _fence = NavigationControlCommitFence.writeScope()) {
            try {
                clearMouseTargetRebaseSyncState();
                appliedMouseTargetRebaseSampleSequence =
                    flightState.mouseTargetRebaseSample.sequence();
            } finally {
                refreshFlightGate();
                FlightGate gate = flightGate;
                flightGate = new FlightGate(gate.revision() + 1L, gate.powered(), gate.enabled(), gate.linked(),
                    gate.manual(), gate.forward());
            }
        }
    }

    /**
     * Sign of value, or of fallback when value is within 1e-12 of 0: (0, -2) gives -1.
     */
    private static double nonZeroSign(double value, double fallback) {
        if (Math.abs(value) > 1.0e-12) {
            return Math.signum(value);
        }
        return Math.copySign(1.0, fallback);
    }

    /**
     * Steps current toward target by at most maxChange; a non-finite or non-positive step leaves
     * it unchanged.
     */
    private static double moveToward(double current, double target, double maxChange) {
        if (!Double.isFinite(maxChange) || maxChange <= 0.0) {
            return current;
        }
        double delta = target - current;
        if (Math.abs(delta) <= maxChange) {
            return target;
        }
        return current + Math.copySign(maxChange, delta);
    }

    /**
     * Missing, non-integer or invalid colours fall back.
     */
    private static int readReticleColor(CompoundTag tag, String key, int fallback) {
        int color = tag.contains(key, Tag.TAG_INT) ? tag.getInt(key) : fallback;
        return MouseFlightReticle.isValidColor(color) ? color : fallback;
    }

    /**
     * Mirrors negatives before clamping: -3 in 0..100 gives 3; NaN gives the fallback.
     */
    private static double clampFinite(double value, double min, double max, double fallback) {
        return Double.isFinite(value) ? clamp(Math.abs(value), min, max) : fallback;
    }

    private static double clampSignedFinite(double value, double min, double max, double fallback) {
        return Double.isFinite(value) ? clamp(value, min, max) : fallback;
    }

    private static double limitAngularVelocity(double requestedAcceleration, double currentVelocity, double maxVelocity,
                                               double timeStep) {
        return MouseFlightControlMath.limitAngularVelocity(
            requestedAcceleration,
            currentVelocity,
            maxVelocity,
            timeStep
        );
    }

    /**
     * Mouse target direction together with its update time; an input counts as fresh for 750 ms
     * after it was last updated.
     */
    private record MouseTargetSnapshot(
        double x,
        double y,
        double z,
        long updatedAtNanos,
        long session,
        boolean manualInput,
        double levelingAngleRadians,
        boolean followNose
    ) {
        /**
         * Defaults followNose to false.
         */
        private MouseTargetSnapshot(
            double x,
            double y,
            double z,
            long updatedAtNanos,
            long session,
            boolean manualInput,
            double levelingAngleRadians
        ) {
            this(x, y, z, updatedAtNanos, session, manualInput, levelingAngleRadians, false);
        }

        /**
         * Defaults to manual input.
         */
        private MouseTargetSnapshot(double x, double y, double z, long updatedAtNanos, long session) {
            this(x, y, z, updatedAtNanos, session, true);
        }

        private MouseTargetSnapshot(double x, double y, double z, long updatedAtNanos, long session, boolean manualInput) {
            this(x, y, z, updatedAtNanos, session, manualInput, MouseFlightReticle.DEFAULT_LEVELING_ANGLE);
        }

        /**
         * 0 is never fresh; a timestamp in the future counts as fresh here.
         */
        private boolean isFreshAt(long nowNanos) {
            return updatedAtNanos != 0L && nowNanos - updatedAtNanos <= 750_000_000L;
        }

        private Vector3d direction() {
            return new Vector3d(x, y, z);
        }
    }

    /**
     * Client ticks go to the platform hook; the server runs the attitude-hold tick and then the
     * terminal tick.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, MouseFlightControllerBlockEntity blockEntity) {
        if (level.isClientSide) {
            PlatformHooks.tickMouseFlightControllerClient(blockEntity);
            return;
        }
        AttitudeHoldBlockEntity.tick(level, pos, state, blockEntity);
        blockEntity.tickFlightTerminal();
    }

    /**
     * Client side: delegates to the platform client tick. Server side: under the navigation write
     * lock, refreshes the seat, stops mouse control when disabled or unpowered, processes rebase
     * samples and refreshes the render target and flight gate.
     */
    protected final void tickFlightTerminal() {
        if (level == null) {
            return;
        }
        if (level.isClientSide) {
            PlatformHooks.tickMouseFlightControllerClient(this);
            return;
        }
        NavigationControlCommitFence.withWriteLock(() -> {
            refreshWeldedMouseSeat();
            if (!defaultEnabled || !hasWorkPower()) {
                stopMouseControl();
            }
            // Samples are consumed after the stop check, so one arriving as control stops is
            // treated as mismatched.
            consumeMouseTargetRebaseSample(level.getGameTime());
            ensureMouseTargetRebaseLiveness(level.getGameTime());

            refreshRenderTarget();
            refreshFlightGate();
        });
    }

    /**
     * Finds the terminal behind a block entity: itself, or the one held by a creative computer;
     * null otherwise.
     */
    @Nullable
    public static MouseFlightControllerBlockEntity resolve(@Nullable BlockEntity blockEntity) {
        if (blockEntity instanceof MouseFlightControllerBlockEntity terminal) {
            return terminal;
        }
        if (blockEntity instanceof CreativeFlightControlComputerBlockEntity computer) {
            return computer.getFlightTerminal();
        }
        return null;
    }
}
