package ace.flight.block;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.MouseFlightControlMath;
import ace.flight.control.MouseFlightReticle;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.platform.PlatformHooks;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity implements ForwardIndicatorLinkTarget {

    private volatile FlightState flightState = new FlightState();

    /**
     * The snapshot is immutable and replaced as a whole, so a reader sees either the old target or
     * the new one, never a mix.
     */
    private volatile MouseTargetSnapshot mouseTarget = EMPTY_MOUSE_TARGET;
    private volatile long appliedMouseTargetRebaseSampleSequence;
    private long mouseTargetRebaseRevision;
    /**
     * Long.MIN_VALUE is the same session value MouseTargetRebaseSample.empty() uses.
     */
    private long mouseTargetRebaseSyncSession = Long.MIN_VALUE;
    private boolean mouseTargetRebaseFollowNose;
    private long mouseTargetRebaseAwaitingAckRevision;
    private long lastMouseTargetRebaseSampleServerTick;
    private double mouseTargetRebaseDirectionX;
    private double mouseTargetRebaseDirectionY;
    /**
     * The default rebase direction is -Z, the same fallback used in beginMouseTargetLease and in
     * the empty rebase sample.
     */
    private double mouseTargetRebaseDirectionZ = -1.0;


    private record FlightGate(long revision, boolean powered, boolean enabled, boolean linked, boolean manual,
                             BodyForwardFacing forward) {
    }

    /**
     * The gate starts at revision 0 with every flag off, and it is always replaced whole through
     * the volatile field.
     */
    private volatile FlightGate flightGate = new FlightGate(0L, false, false, false, false, BodyForwardFacing.NORTH);

    /**
     * Starts a new mouse target session pointing along the given direction (falling back to -Z when
     * the direction is not usable) and records it as a rebase that awaits client acknowledgement.
     */
    public MouseTargetRebaseSync beginMouseTargetLease(double directionX, double directionY, double directionZ) {
        try (var _fence = NavigationControlCommitFence.writeScope()) {
            try {
                Vector3d direction = new Vector3d(directionX, directionY, directionZ);
                // A zero, near-zero (length below 1e-4) or non-finite direction cannot be
                // normalized, so -Z is used instead.
                if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) {
                    direction.set(0.0, 0.0, -1.0);
                }
                direction.normalize();
                setTargetDirection(direction.x, direction.y, direction.z, true);
                // Read after setTargetDirection so the rebase is tied to the newly started session.
                var targetSnapshot = mouseTarget;
                mouseTargetRebaseSyncSession = targetSnapshot.session();
                mouseTargetRebaseDirectionX = direction.x;
                mouseTargetRebaseDirectionY = direction.y;
                mouseTargetRebaseDirectionZ = direction.z;
                mouseTargetRebaseFollowNose = false;
                mouseTargetRebaseRevision = nextMouseTargetRebaseRevision();
                // A non-zero awaiting revision makes gatesClientDirection() true until the client
                // acknowledges it.
                mouseTargetRebaseAwaitingAckRevision = mouseTargetRebaseRevision;
                lastMouseTargetRebaseSampleServerTick = 0L;
                // Samples already queued count as applied, so a sample from before this lease is
                // not replayed onto it.
                appliedMouseTargetRebaseSampleSequence =
                    flightState.mouseTargetRebaseSample.sequence();
                return mouseTargetRebaseSync();
            } finally {
                // This runs in finally, so the gate is refreshed even if starting the lease
                // throws.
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
                // The bump comes after the refresh, so the revision still grows by one even when
                // the refresh changes nothing.
                flightGate = new FlightGate(gate.revision() + 1L, gate.powered(), gate.enabled(), gate.linked(),
                    gate.manual(), gate.forward());
            }
        }
    }

    /**
     * Always returns ±1. When the value is within 1e-12 of zero or NaN, the sign of the fallback
     * is used, so (1e-13, -5) gives -1.
     */
    private static double nonZeroSign(double value, double fallback) {
        if (Math.abs(value) > 1.0e-12) {
            return Math.signum(value);
        }
        return Math.copySign(1.0, fallback);
    }

    private static double moveToward(double current, double target, double maxChange) {
        // A non-finite or non-positive step leaves the value unchanged.
        if (!Double.isFinite(maxChange) || maxChange <= 0.0) {
            return current;
        }
        double delta = target - current;
        // Snaps to the target when it is within one step. From 0 toward 5 with step 2 the result
        // is 2; toward 1 it is 1.
        if (Math.abs(delta) <= maxChange) {
            return target;
        }
        return current + Math.copySign(maxChange, delta);
    }

    private static int readReticleColor(CompoundTag tag, String key, int fallback) {
        // A missing key, a wrong tag type or an invalid color all fall back.
        int color = tag.contains(key, Tag.TAG_INT) ? tag.getInt(key) : fallback;
        return MouseFlightReticle.isValidColor(color) ? color : fallback;
    }

    private static double clampFinite(double value, double min, double max, double fallback) {
        // The sign is discarded before clamping, so -3 in [1, 5] gives 3. Non-finite input returns
        // the fallback without clamping it.
        return Double.isFinite(value) ? clamp(Math.abs(value), min, max) : fallback;
    }

    private static double clampSignedFinite(double value, double min, double max, double fallback) {
        // The same as clampFinite but keeps the sign, so -3 in [-5, 5] stays -3.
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

    private record ControlAxes(Vector3d pitch, Vector3d yaw, Vector3d roll) {
    }

    private record TorqueCommand(Vector3d torqueBody, Vector3d angularAccelerationPyr, Vector3d angularVelocityPyr) {
    }

    private record DirectImpulseSample(
        Vector3d angularVelocityBeforePyr,
        Vector3d angularVelocityAfterPyr,
        Vector3d commandedAlphaPyr,
        double timeStep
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
        private static DirectResponseTelemetry invalid() {
            // Each call builds new zero vectors, so callers never share mutable state.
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

    private record DesiredAttitude(Vector3d up, Vector3d levelUp) {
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

        private MouseTargetSnapshot(double x, double y, double z, long updatedAtNanos, long session) {
            // With this form, input counts as manual and uses the default leveling angle, not
            // following the nose.
            this(x, y, z, updatedAtNanos, session, true);
        }

        private MouseTargetSnapshot(double x, double y, double z, long updatedAtNanos, long session, boolean manualInput) {
            this(x, y, z, updatedAtNanos, session, manualInput, MouseFlightReticle.DEFAULT_LEVELING_ANGLE);
        }

        private boolean isFreshAt(long nowNanos) {
            // A zero timestamp means no input has been seen. The 750 ms window includes its end.
            return updatedAtNanos != 0L && nowNanos - updatedAtNanos <= 750_000_000L;
        }

        private Vector3d direction() {
            return new Vector3d(x, y, z);
        }
    }

    private enum MouseTargetRebasePhase {
        NONE,
        FOLLOW,
        UPDATE,
        COMMIT
    }

    private record MouseTargetRebaseSample(
        long sequence,
        long mouseSession,
        MouseTargetRebasePhase phase,
        double x,
        double y,
        double z
    ) {
        private static MouseTargetRebaseSample empty() {
            return new MouseTargetRebaseSample(
                0L,
                Long.MIN_VALUE,
                MouseTargetRebasePhase.NONE,
                0.0,
                0.0,
                -1.0
            );
        }

        private Vector3d direction() {
            return new Vector3d(x, y, z);
        }
    }

    public record MouseTargetRebaseSync(
        long revision,
        boolean followNose,
        long awaitingAckRevision,
        double directionX,
        double directionY,
        double directionZ
    ) {
        public boolean gatesClientDirection() {
            // An awaiting revision of 0 means no rebase is waiting for acknowledgement.
            return followNose || awaitingAckRevision != 0L;
        }
    }

    private record AutomaticBankPlan(double angle, double velocity, double acceleration, boolean reanchored) {
    }

    private record YawRateProfile(double targetVelocity, double responseTime, double brakingAcceleration) {
    }

    public static void tick(Level level, BlockPos pos, BlockState state, MouseFlightControllerBlockEntity blockEntity) {
        if (level.isClientSide) {
            PlatformHooks.tickMouseFlightControllerClient(blockEntity);
            return;
        }
        // On the server the attitude-hold tick runs first, so the terminal step sees its result.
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
            // Mouse control is stopped before samples are consumed, so a disabled or unpowered
            // controller does not act on them.
            if (!defaultEnabled || !hasWorkPower()) {
                stopMouseControl();
            }
            // Consuming and the liveness check use the same game time, and liveness sees the state
            // after consumption.
            consumeMouseTargetRebaseSample(level.getGameTime());
            ensureMouseTargetRebaseLiveness(level.getGameTime());

            // These are refreshed last so they reflect this tick's rebase changes.
            refreshRenderTarget();
            refreshFlightGate();
        });
    }

    @Nullable
    public static MouseFlightControllerBlockEntity resolve(@Nullable BlockEntity blockEntity) {
        // Null input falls through both checks and returns null.
        if (blockEntity instanceof MouseFlightControllerBlockEntity terminal) {
            return terminal;
        }
        if (blockEntity instanceof CreativeFlightControlComputerBlockEntity computer) {
            return computer.getFlightTerminal();
        }
        return null;
    }

}
