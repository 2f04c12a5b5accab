package ace.flight.block;
import ace.flight.control.BodyForwardFacing;
import ace.flight.navigation.FixedWingExecutionBudget;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControllerCapabilities;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationControllerInputs;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.navigation.NavigationLocalAuthoritySnapshot;
import ace.flight.navigation.NavigationPortResult;
import ace.flight.physics.GroundLowSpeedBraking;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneProxyLinkState;
import ace.flight.redstone.RedstoneSignalType;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class MouseFlightControllerBlockEntity extends AttitudeHoldBlockEntity implements ForwardIndicatorLinkTarget {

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

    public double sableCameraCenterYOffset = 0.0;
    public double mouseTargetYOffset = 0.0;

    public int pitchUpSignal;
    public int pitchDownSignal;
    public int yawLeftSignal;
    public int yawRightSignal;
    public int rollLeftSignal;
    public int rollRightSignal;

    /**
     * Both are replaced whole and never mutated once published, so readers see one consistent
     * object through the volatile read.
     */
    private volatile FlightState flightState = new FlightState();
    private volatile MouseTargetSnapshot mouseTarget = EMPTY_MOUSE_TARGET;

    private record TorqueCommand(Vector3d torqueBody, Vector3d angularAccelerationPyr, Vector3d angularVelocityPyr) {}

    public double mouseRenderTargetQy;
    public double mouseRenderTargetQz;
    public double mouseRenderTargetQw = 1.0D;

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
     * List.of is immutable, so getRedstoneActions can hand out this one instance to every caller.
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

    public MouseFlightControllerBlockEntity(BlockPos pos, BlockState state) {
        this((BlockEntityType<? extends MouseFlightControllerBlockEntity>) PlatformHooks.MOUSE_FLIGHT_CONTROLLER_BE_TYPE, pos, state);
    }

    /**
     * This controller starts disabled by default, draws no shaft, and takes NORTH as body forward
     * until configured.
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

    private record FlightGate(long revision, boolean powered, boolean enabled,
            boolean linked, boolean manual, BodyForwardFacing forward) {}

    /**
     * The gate starts at revision 0 until the first server-side refresh.
     */
    private volatile FlightGate flightGate = new FlightGate(0L, false, false, false,
            false, BodyForwardFacing.NORTH);

    protected final void refreshFlightGate() {
        // Only the server maintains the gate; on the client it keeps its previous value.
        if (level == null || level.isClientSide) return;
        NavigationControlCommitFence.withWriteLock(() -> {
        FlightGate old = flightGate;
        boolean manual = hasManualDirectionInput();
        FlightGate n = new FlightGate(old.revision, hasWorkPower(),
                defaultEnabled, getLinkedComputerPos() != null, manual,
                bodyForwardFacing);
        // The revision is bumped only when some field actually differs. Repeated refreshes with
        // identical inputs keep the revision, so they do not invalidate outstanding navigation
        // views.
        if (!n.equals(old)) n = new FlightGate(old.revision + 1, n.powered,
                n.enabled, n.linked, n.manual, n.forward);
        flightGate = n;
        });
    }

    private boolean hasManualDirectionInput() {
        MouseTargetSnapshot target = mouseTarget;
        // Because && binds tighter than ||, mouse input counts only while mouse control is enabled
        // and the snapshot is manual and fresh. Any nonzero redstone direction signal counts even
        // with mouse control off.
        return mouseControlEnabled && target.manualInput() && target.isFreshAt(System.nanoTime())
                || hasDirectionalInput();
    }

    public boolean hasDirectionalInput() {
        return pitchUpSignal > 0 || pitchDownSignal > 0
                || yawLeftSignal > 0 || yawRightSignal > 0
                || rollLeftSignal > 0 || rollRightSignal > 0;
    }

    public boolean usesIndependentMouseLimits() { return false; }

    /**
     * Clamped to [0, 89]; for example 120 gives 89 and -5 gives 0.
     */
    public double getNavigationMaxBankDegrees() { return Math.min(89.0, Math.max(0.0, maxBankDegrees)); }

    @Override public boolean navigationCommandPortEnabled() { return true; }

    @Override public NavigationControllerCapabilities navigationCapabilities() {
        return NavigationControllerCapabilities.of(true,
                NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION);
    }

    @Override public long navigationLocalAuthorityRevision() { return flightGate.revision; }

    /**
     * The basis revision is the forward facing's ordinal, so changing the facing changes the basis
     * the commands refer to.
     */
    @Override public long navigationControlBasisRevision() { return flightGate.forward.ordinal(); }

    @Override public NavigationControllerInputs navigationInputsSnapshot(long gameTime) {
        return new NavigationControllerInputs.ControllerPower(flightGate.powered);
    }

    /**
     * The gate is read once so the revision and the claimed axis come from the same snapshot.
     * FLIGHT_DIRECTION is claimed only while manual input is present.
     */
    @Override public NavigationLocalAuthoritySnapshot navigationLocalAuthoritySnapshot() {
        FlightGate gate = flightGate;
        return new NavigationLocalAuthoritySnapshot(gate.revision, gate.manual,
                gate.manual ? Set.of(NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION) : Set.of());
    }

    /**
     * A copy is published instead of mutating the live state. Clearing the generation and boot
     * nonce forces the next contribution to see a source change and restart its dynamics.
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

    @Override
    public NavigationPortResult contributeNavigationWrench(
            NavigationControllerCommandView view, Object subLevel,
            RigidBodyHandle handle, double dt, double[] forceOut,
            double[] torqueOut) {
        // torqueOut needs at least three slots. dt must be finite and above 1e-6, so a zero,
        // negative or NaN step is refused.
        if (view == null || handle == null || torqueOut == null
                || torqueOut.length < 3 || !Double.isFinite(dt)
                || dt <= 1.0E-6D) return NavigationPortResult.failed();
        try {
            FlightState next;
            try (NavigationControlCommitFence.Scope scope = NavigationControlCommitFence.readScope()) {
                FlightGate gate = flightGate;
                // A view built against an older gate revision or node incarnation is refused, so
                // any change to power, enablement, link, manual input or facing invalidates
                // commands issued before it.
                if (!view.matches(navigationNodeIncarnation(), gate.revision)) {
                    return NavigationPortResult.blocked();
                }
                // A source generation of 0 means no lease; invalidateNavigationTransientState
                // stores the same value.
                boolean leased = view.effectiveSourceGeneration() != 0L;
                // Manual input on this block outranks a leased navigation source.
                if (leased && gate.manual) return NavigationPortResult.blocked();
                boolean active = switch (view.participation()) {
                    case REQUEST_ON -> true;
                    case REQUEST_OFF -> false;
                    case INHERIT -> gate.enabled && gate.powered;
                };
                // Even REQUEST_ON cannot drive torque without work power and a linked computer.
                if (active && (!gate.powered || !gate.linked)) {
                    return NavigationPortResult.blocked();
                }
                if (active && leased && !view.direction().tracking()) {
                    return NavigationPortResult.blocked();
                }
                // All work happens on a copy. The published state changes only when the returned
                // commit action runs, so a blocked or failed call leaves it untouched.
                next = flightState.copy();
                next.staging = true;
                next.pendingDiagnostics = null;
                next.navigationRenderTarget = null;
                // The key exists only for leased calls with a planning context. It includes the
                // current settings snapshot, so editing any gain or limit yields a new key and
                // resets the dynamics below.
                FixedWingExecutionBudget.Continuity.Key execution = leased
                        && view.planningContext() != null
                        ? new FixedWingExecutionBudget.Continuity.Key(List.of(
                                view.planningContext(),
                                view.effectiveSourceBootNonce(),
                                view.nodeIncarnation(),
                                view.localAuthorityRevision()), subLevel,
                                navigationSettingsSnapshot(0L)) : null;
                // Dynamics restart when the source, its generation or the execution key changes,
                // and after any suppressed step. This keeps derivative terms from mixing samples
                // across sources.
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
                // Ground low-speed or ground-stop directions suppress torque only while the body
                // is actually moving slowly.
                boolean lowGround = (view.direction().groundLowSpeed()
                        || view.direction().groundStop())
                        && GroundLowSpeedBraking.lowSpeedMotion(
                                handle.getLinearVelocity(new Vector3d()));
                next.suppressed = !active || lowGround;
                if (next.suppressed) next.resetDynamics();
                if (active && !lowGround) {
                    // Leaving direct control drops the stored samples, so the first navigation
                    // step does not difference against direct-control values.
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
                    // A non-finite torque fails before anything is added to torqueOut, and nothing
                    // is committed.
                    if (!torque.isFinite()) return NavigationPortResult.failed();
                    // Torque is added rather than assigned, because torqueOut may already hold
                    // other contributors' output. forceOut is left untouched.
                    torqueOut[0] += torque.x;
                    torqueOut[1] += torque.y;
                    torqueOut[2] += torque.z;
                }
                FlightState committed = next;
                // Diagnostics staged during computation run only on commit. They are cleared
                // before running, so each runs at most once.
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
     * gameTime is not used, which is why the execution key above can pass 0. A null facing falls
     * back to NORTH.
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
            int controllerIndex = 0;
            // If the computer block entity is missing or of another type, the index stays 0 and
            // the unindexed text is used.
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
            // Shown only while mouse control is on. Free view reads "on" when the view lock is
            // off.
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
}
