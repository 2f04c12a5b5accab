package ace.flight.block;

import ace.flight.compat.weld.WeldedSeatLink;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.MouseFlightReticle;
import ace.flight.navigation.FixedWingExecutionBudget;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.MouseFlightDiagnostics;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.core.BlockPos;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Mouse-flight attitude controller. It holds the latest mouse target direction, a revisioned
 * flight gate, and a render target orientation that is pushed to clients through sendData.
 */
public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity implements ForwardIndicatorLinkTarget {
    public boolean mouseControlEnabled = false;
    public boolean mouseViewLockEnabled = false;
    /**
     * Mouse input is accepted only while one of these two seat references is set.
     */
    private volatile BlockPos mouseSeatOffset;
    private volatile WeldedSeatLink.Reference weldedMouseSeat;

    /**
     * Published whole when a navigation completion replaces it, but several paths also mutate
     * fields of the current instance in place.
     */
    private volatile FlightState flightState = new FlightState();
    private boolean hasRenderHeadingPhase;
    private boolean displayingNavigationTarget;
    private double renderUnwrappedHorizontalHeading;
    private boolean hasRenderTurnSide;
    private double renderTurnSide;
    private long lastRenderHeadingNanos;
    private long mouseTargetSession;

    /**
     * Always replaced with a new snapshot, never mutated. syncMouseRenderTarget and
     * clearExpiredMouseRenderTarget compare by reference to detect that a newer snapshot replaced
     * the one they started with.
     */
    private volatile MouseTargetSnapshot mouseTarget = EMPTY_MOUSE_TARGET;
    private volatile long appliedMouseTargetRebaseSampleSequence;
    public boolean hasMouseRenderTargetOrientation;
    public double mouseRenderTargetQx;
    public double mouseRenderTargetQy;
    public double mouseRenderTargetQz;
    /**
     * The stored render quaternion starts at identity, so the first dot product in
     * syncRenderTarget is taken against identity.
     */
    public double mouseRenderTargetQw = 1.0;

    private record FlightGate(
        long revision,
        boolean powered,
        boolean enabled,
        boolean linked,
        boolean manual,
        BodyForwardFacing forward
    ) {
    }

    private volatile FlightGate flightGate = new FlightGate(
        0L,
        false,
        false,
        false,
        false,
        BodyForwardFacing.NORTH
    );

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

    private record BankState(double radians, double confidence) {
    }

    /**
     * Absolute tolerance, so 2.0 and 2.0000000005 count as the same limit at any magnitude.
     */
    private static boolean sameVelocityLimit(double first, double second) {
        return Math.abs(first - second) <= 1e-9;
    }

    /**
     * Half rounds up: 2.35 becomes 2.4, and -0.25 becomes -0.2, because Math.round(-2.5) is -2.
     */
    private static double roundToTenth(double value) {
        return Math.round(value * 10.0) / 10.0;
    }

    public void setTargetDirection(double x, double y, double z, boolean beginNewSession) {
        this.setTargetDirection(x, y, z, beginNewSession, MouseFlightReticle.DEFAULT_LEVELING_ANGLE);
    }

    public void setTargetDirection(double x, double y, double z, boolean beginNewSession, double levelingAngleRadians) {
        this.setTargetDirection(x, y, z, beginNewSession, levelingAngleRadians, false);
    }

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
                // A rejected call still falls through to the finally block, so the gate revision
                // advances anyway.
                if (!this.mouseControlEnabled || (this.mouseSeatOffset == null && this.weldedMouseSeat == null)) {
                    return;
                }

                final Vector3d direction = new Vector3d(x, y, z);
                // This rejects NaN and infinity, and any vector shorter than 1e-4, before
                // normalizing.
                if (!direction.isFinite() || direction.lengthSquared() < 1.0e-8) {
                    return;
                }
                direction.normalize();

                final long now = System.nanoTime();
                final MouseTargetSnapshot previous = this.mouseTarget;
                long session = previous.session();
                // An empty snapshot has updatedAtNanos 0, so it is never treated as stale. The
                // first input after a clear reuses the session the clear opened.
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
                // The snapshot must be published before the render update, because
                // syncMouseRenderTarget drops the orientation unless this exact snapshot is still
                // current.
                this.mouseTarget = target;
                this.updateMouseRenderTarget(target);
            } finally {
                // Bump the gate revision even when the input was rejected.
                this.refreshFlightGate();
                // Every call advances the revision by one, accepted or not, so readers can detect
                // any input attempt by comparing revisions.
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
                // Clients are notified only when a render orientation was actually being shown.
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
            // Builds a full copy and publishes it with one volatile write, so readers never see a
            // half-configured hold state.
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
            // The applied rebase sequence is aligned with the new state before that state is
            // published.
            this.appliedMouseTargetRebaseSampleSequence = next.nextMouseTargetRebaseSampleSequence;
            this.flightState = next;
            this.clearMouseTargetRebaseSyncState();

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
            // Uses world up rather than a banked up, so the completion target is shown level.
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

    private void beginEmptyMouseTargetSession() {
        long session = ++this.mouseTargetSession;
        // Timestamp 0 marks the snapshot as empty. isFreshAt then decides expiry, and the
        // staleness test in setTargetDirection skips it.
        this.mouseTarget = new MouseTargetSnapshot(0.0, 0.0, -1.0, 0L, session);
        this.resetRenderHeadingPhase();
    }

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

    private HeadingError updateRenderHorizontalHeadingError(
        Vector3d forwardWorld,
        Vector3d targetWorld,
        BankState currentBank
    ) {
        WrappedHeading observation = observeHorizontalHeading(forwardWorld, targetWorld);
        // Turn-side preference order: the unwrapped heading once established and nonzero, then the
        // current bank if it is confident and beyond 0.5 degrees, and otherwise +1.
        final double turnSidePreference = this.hasRenderHeadingPhase
            && Math.abs(this.renderUnwrappedHorizontalHeading) > 1.0e-9
            ? this.renderUnwrappedHorizontalHeading
            : (currentBank.confidence() > 0.0 && Math.abs(currentBank.radians()) > Math.toRadians(0.5)
                ? currentBank.radians()
                : 1.0);
        long nowNanos = System.nanoTime();
        // The first sample after a reset gets 0 s. Later gaps are clamped to 0 to 0.1 s, so a 250
        // ms stall counts as 0.1 s.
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

    private Quaterniond currentOrientation() {
        Quaterniond orientation = new Quaterniond(
            this.currentOrientationQx,
            this.currentOrientationQy,
            this.currentOrientationQz,
            this.currentOrientationQw
        );
        // Near-zero length means a squared length below 1e-12, so a length below 1e-6. Normalizing
        // that would amplify noise.
        if (!orientation.isFinite() || orientation.lengthSquared() < 1.0e-12) {
            // Fall back to identity for a missing or degenerate orientation.
            return new Quaterniond();
        }
        return orientation.normalize();
    }

    private void syncMouseRenderTarget(MouseTargetSnapshot targetSnapshot, Quaterniond target) {
        // A newer snapshot published meanwhile wins, and this orientation is discarded.
        if (this.mouseTarget != targetSnapshot) {
            return;
        }
        this.syncRenderTarget(target);
    }

    private void syncRenderTarget(Quaterniond target) {
        double dot = target.x * this.mouseRenderTargetQx
            + target.y * this.mouseRenderTargetQy
            + target.z * this.mouseRenderTargetQz
            + target.w * this.mouseRenderTargetQw;
        // q and -q are the same rotation. Flipping keeps the stored quaternion in one hemisphere,
        // so consecutive values do not jump in sign.
        if (this.hasMouseRenderTargetOrientation && dot < 0.0) {
            target.set(-target.x, -target.y, -target.z, -target.w);
            dot = -dot;
        }

        // The dot product equals cos(θ/2), so 1 - dot ≈ θ²/8. The 1e-7 threshold means clients are
        // resent a change only above about 9e-4 rad, roughly 0.05 degrees.
        boolean changed = !this.hasMouseRenderTargetOrientation || 1.0 - Math.min(1.0, Math.abs(dot)) > 1.0e-7;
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

    private void refreshRenderTarget() {
        FlightState committed = this.flightState;
        NavigationRenderTarget target = committed.navigationRenderTarget;
        // The navigation target is shown only when it is unsuppressed, from a nonzero generation,
        // powered, linked, not under manual input, and fresh.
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
        // When leaving the navigation display, the heading phase restarts. The mouse target is
        // shown again only if mouse control is on and the target is still fresh.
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

    private void clearExpiredMouseRenderTarget() {
        MouseTargetSnapshot targetSnapshot = this.mouseTarget;
        long nowNanos = System.nanoTime();
        if (!this.hasMouseRenderTargetOrientation || targetSnapshot.isFreshAt(nowNanos)) {
            return;
        }
        // Re-checks identity so that a snapshot published after the first read is not cleared.
        if (this.mouseTarget != targetSnapshot) {
            return;
        }
        this.clearRenderTarget();
    }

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

    @Override
    public void contributeWrench(Object subLevel, RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut) {
        // A linked computer takes direct torque authority away from this controller.
        if (this.getLinkedComputerPos() != null) this.setDirectControlActive(false);
        // Non-finite steps and steps of 1e-6 s or less produce no torque.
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

    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        // Direct impulses need all three: no linked computer, applyTorqueDirectly set, and
        // contributing.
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
            // Impulse = torque × step. For example, a torque of (0, 0, 20) over a 0.05 s step
            // gives (0, 0, 1).
            Vector3d angularImpulse = new Vector3d(command.torqueBody()).mul(timeStep);
            Vector3d beforeWorld = null;
            // The pre-impulse velocity is read only when diagnostics are on. Otherwise no sample
            // is recorded.
            if (MouseFlightDiagnostics.isEnabled()) {
                try {
                    beforeWorld = handle.getAngularVelocity(new Vector3d());
                } catch (Throwable ignored) {
                }
            }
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
                // The sample is cleared on every path that does not record one, so diagnostics
                // never pair this step with an older sample.
                this.flightState.previousDirectImpulseSample = null;
            }
        } catch (Throwable ignored) {
            this.flightState.previousDirectImpulseSample = null;
        }
    }

    private void setDirectControlActive(boolean active) {
        if (this.flightState.directControlActive == active) {
            // Even with no mode change, an inactive direct path must not keep a sample.
            if (!active) {
                this.flightState.previousDirectImpulseSample = null;
            }
            return;
        }
        this.flightState.directControlActive = active;
        // A mode change drops the previous velocity and acceleration, so no differences are taken
        // across two control modes.
        this.flightState.hasPreviousAngularVelocity = false;
        this.flightState.hasPreviousCommandAcceleration = false;
        this.flightState.previousDirectImpulseSample = null;
        // Restart the diagnostics rate window on a change of control.
        this.flightState.nextDirectDiagnosticNanos = 0L;
    }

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

        // Velocities are converted to body frame and then projected onto the pitch, yaw and roll
        // control axes, matching the commanded acceleration's layout.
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

    private TorqueCommand computeTargetTorque(
        FlightState state,
        NavigationControlCommand.Direction navigation,
        Object subLevel,
        RigidBodyHandle handle,
        double timeStep,
        String executionPath
    ) throws Exception {
        // Angular velocity is sampled in world frame here and passed on unconverted.
        Vector3d angularVelocityWorld = handle.getAngularVelocity(new Vector3d());
        return this.computeTargetTorqueFromSample(state, navigation, subLevel, angularVelocityWorld, timeStep, executionPath);
    }

}
