package ace.flight.block;

import ace.flight.api.WrenchContributor;
import ace.flight.navigation.NavigationAfnRouteResolver;
import ace.flight.navigation.NavigationCompletionCheckpoint;
import ace.flight.navigation.NavigationComputer;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControlNetworkSnapshot;
import ace.flight.navigation.NavigationControllerSnapshot;
import ace.flight.navigation.NavigationGoggleTelemetry;
import ace.flight.navigation.NavigationLandingResume;
import ace.flight.navigation.NavigationLeaseBroker;
import ace.flight.navigation.NavigationLeaseIdentity;
import ace.flight.navigation.NavigationOrbitResume;
import ace.flight.navigation.NavigationPlanBinding;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileFingerprint;
import ace.flight.navigation.NavigationProfileSlotSnapshot;
import ace.flight.navigation.NavigationRouteBinding;
import ace.flight.navigation.NavigationRouteFollower;
import ace.flight.navigation.NavigationRouteSelection;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.navigation.NavigationTaskPhase;
import ace.flight.navigation.NavigationTaskSnapshot;
import ace.flight.navigation.NavigationTerminalDiagnostics;
import ace.flight.navigation.NavigationTerminalProfileCompatibility;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.navigation.redstone.NavigationRedstoneOutput;
import ace.flight.observation.ObservableSource;
import ace.flight.redstone.RedstoneControllable;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class NavigationTerminalBlockEntity extends NavigationProfileHolderBlockEntity
        implements WrenchContributor, MenuProvider, RedstoneControllable, IHaveGoggleInformation, ObservableSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final NavigationRedstoneOutput redstoneOutput = new NavigationRedstoneOutput();
    private boolean redstoneProgressAvailable;
    private boolean redstoneRouteComplete;

    private final NavigationGoggleTelemetry.Progress goggleProgress = new NavigationGoggleTelemetry.Progress();
    private NavigationCompletionCheckpoint completionCheckpoint;
    private boolean restoreCompletionPending;
    private boolean resumeHoldingAfterLoad;
    private final NavigationAfnRouteResolver afnRouteResolver = new NavigationAfnRouteResolver();
    /**
     * Volatile so other threads reading the network snapshot see the latest assignment.
     */
    private volatile NavigationControlNetworkSnapshot controlNetworkSnapshot = NavigationControlNetworkSnapshot.unavailable(
            NavigationControlNetworkSnapshot.Status.UNLINKED, 0L);
    private volatile NavigationTaskSnapshot taskSnapshot = NavigationTaskSnapshot.blocked(
            NavigationTaskBlockReason.NO_PROFILE, "no_profile", 0L, Long.MIN_VALUE);
    private long nextTaskRevision;
    /**
     * -1 marks "no lease bound". releaseActiveLease restores these sentinels together with the
     * epoch.
     */
    private long nextCommandRevision = -1L;
    private long boundSlotGeneration = -1L;
    private long boundTopologyEpoch = -1L;
    private int arrivalDwellTicks;
    /**
     * Long.MIN_VALUE means no startup wait is running.
     */
    private long afnStartupWaitStartGameTime = Long.MIN_VALUE;
    private long lastDebugControlLogGameTime = Long.MIN_VALUE;
    private boolean debugControlLoggingActive;
    private boolean lastDebugArrived;
    private boolean lastDebugCaptureActive;
    private int lastDebugWaypointIndex = -1;
    @Nullable
    private UUID lastDebugTaskId;
    @Nullable
    private NavigationProfileFingerprint boundFingerprint;
    @Nullable
    private NavigationLeaseIdentity activeIdentity;
    @Nullable
    private DisplayPublication displayPublication;
    @Nullable
    private NavigationLeaseBroker.LeaseToken activeLeaseToken;
    @Nullable
    private NavigationPlanBinding activeBinding;
    @Nullable
    private NavigationRouteBinding activeRouteBinding;
    private NavigationLandingResume lastRoutePublication;
    private NavigationLandingResume landingResume;
    private NavigationOrbitResume lastOrbitPublication;
    private NavigationOrbitResume orbitResume;
    private long landingLeaseLostNanos;
    @Nullable
    private NavigationRouteFollower routeFollower;
    @Nullable
    private ReferenceWait referenceWait;

    private final NavigationRouteSelection routeSelection = new NavigationRouteSelection();
    @Nullable
    private BlockPos activeComputerPos;

    /**
     * One tick's view of profile, network, computer and vehicle, passed around together so the
     * checks use a consistent set.
     */
    private record ExecutionContext(
            NavigationProfileDefinition definition,
            NavigationControlNetworkSnapshot network,
            NavigationComputer computer,
            NavigationVehicleStateSnapshot vehicle
    ) {
    }

    private boolean shouldLogControlSample(@Nullable UUID taskId, int waypointIndex, boolean arrived,
            boolean captureActive, boolean force) {
        // Turning diagnostics off resets the tracking, so the first sample after turning them back
        // on is logged.
        if (!NavigationTerminalDiagnostics.isEnabled()) {
            resetDebugControlState();
            return false;
        }
        if (level == null || level.isClientSide) {
            return false;
        }
        long gameTime = level.getGameTime();
        // A new task id, or logging that was just switched on, always counts as a first sample.
        boolean firstSample = !debugControlLoggingActive || !Objects.equals(lastDebugTaskId, taskId);
        // Negative waypoint indexes never count as a waypoint change.
        boolean waypointChanged = waypointIndex >= 0 && waypointIndex != lastDebugWaypointIndex;
        boolean arrivalChanged = arrived != lastDebugArrived;
        boolean captureChanged = captureActive != lastDebugCaptureActive;
        // Tracking state is updated before the throttle check, so suppressed samples still set the
        // baseline for the next comparison.
        debugControlLoggingActive = true;
        lastDebugTaskId = taskId;
        lastDebugWaypointIndex = waypointIndex;
        lastDebugArrived = arrived;
        lastDebugCaptureActive = captureActive;
        // Unchanged samples are logged at most once every 20 ticks.
        if (!firstSample && !waypointChanged && !arrivalChanged && !captureChanged && !force
                && lastDebugControlLogGameTime != Long.MIN_VALUE
                && gameTime - lastDebugControlLogGameTime < 20L) {
            return false;
        }
        lastDebugControlLogGameTime = gameTime;
        return true;
    }

    private void resetDebugControlState() {
        lastDebugControlLogGameTime = Long.MIN_VALUE;
        debugControlLoggingActive = false;
        lastDebugArrived = false;
        lastDebugCaptureActive = false;
        lastDebugWaypointIndex = -1;
        lastDebugTaskId = null;
    }

    private void debugTaskStateTransition(NavigationTaskSnapshot previous, NavigationTaskSnapshot current) {
        if (!NavigationTerminalDiagnostics.isEnabled() || level == null || level.isClientSide) {
            return;
        }
        // Diagnostics must never interrupt a state transition, so every failure, including errors,
        // is swallowed.
        try {
            NavigationControlNetworkSnapshot network = controlNetworkSnapshot;
            NavigationProfileFingerprint fingerprint = current.profileFingerprint() != null
                    ? current.profileFingerprint() : previous.profileFingerprint();
            NavigationProfileDefinition definition = getProfileSlotSnapshot().definition().orElse(null);
            UUID structureId = activeIdentity == null ? debugStructureId() : activeIdentity.structureId();
            LOGGER.info(
                    "[NavigationTerminal] event=task_state gameTime={} dimension={} terminal={} computer={} "
                            + "structureUuid={} taskId={} previousTaskId={} phase={}=>{} blockReason={} detail={} "
                            + "taskRevision={} slotGeneration={} commandRevision={} profileSchema={} "
                            + "profileDocumentId={} profileDefinitionRevision={} profileHash={} networkStatus={} "
                            + "topologyEpoch={} networkRevision={} leaseActive={}",
                    level.getGameTime(), network.dimensionId(), worldPosition,
                    network.computerPosition(), structureId, current.taskId(),
                    previous.taskId(), previous.phase(), current.phase(),
                    current.blockReason(), current.detail(), current.revision(), current.slotGeneration(),
                    current.commandRevision(),
                    definition == null ? null : definition.schemaVersion(),
                    fingerprint == null ? null : fingerprint.documentId(),
                    fingerprint == null ? null : fingerprint.definitionRevision(),
                    fingerprint == null ? null : shortProfileHash(fingerprint.canonicalHash()),
                    network.status(), network.topologyEpoch(), network.revision(),
                    activeIdentity != null && activeLeaseToken != null);
        } catch (Throwable ignored) {
            // Diagnostic failures are ignored.
        }
    }

    private @Nullable UUID debugStructureId() {
        NavigationComputer computer = linkedComputer();
        if (computer == null) {
            return null;
        }
        return computer.getNavigationVehicleStateSnapshot().structureId();
    }

    /**
     * Clamped at zero so a sample stamped after this read never gives a negative age. For example,
     * 2,500,000 ns gives 2.5 ms.
     */
    private static double vehicleSampleAgeMillis(NavigationVehicleStateSnapshot vehicle) {
        long ageNanos = System.nanoTime() - vehicle.sampledNanos();
        return Math.max(0L, ageNanos) / 1_000_000.0D;
    }

    /**
     * Keeps at most the first 12 characters. Shorter hashes are returned whole.
     */
    private static String shortProfileHash(String canonicalHash) {
        return canonicalHash.substring(0, Math.min(12, canonicalHash.length()));
    }

    private static List<Integer> controllerIndexes(List<NavigationRouteBinding.Controller> controllers) {
        return controllers.stream().map(NavigationRouteBinding.Controller::index).toList();
    }

    /**
     * Only a computer that also lists this terminal at its position counts as linked. A one-sided
     * link yields null.
     */
    private @Nullable NavigationComputer linkedComputer() {
        if (level == null) {
            return null;
        }
        BlockPos computerPos = getLinkedComputerPos();
        if (computerPos != null && level.getBlockEntity(computerPos) instanceof NavigationComputer computer
                && computer.hasReciprocalControllerAt(worldPosition)) {
            return computer;
        }
        return null;
    }

    /**
     * Requires a valid definition from the same slot generation with an equal fingerprint. A null
     * bound fingerprint matches only a slot without one.
     */
    private boolean profileBindingMatches(NavigationProfileSlotSnapshot slot) {
        return slot.hasValidDefinition()
                && slot.slotGeneration() == boundSlotGeneration
                && Objects.equals(slot.fingerprint().orElse(null), boundFingerprint);
    }

    private void waitForReference(ExecutionContext context, NavigationRouteBinding binding) {
        // Already waiting and already published as WAITING_REFERENCE makes this a no-op. A wait
        // whose phase was overwritten is republished without building a new one.
        if (referenceWait != null) {
            if (taskSnapshot.phase() == NavigationTaskPhase.WAITING_REFERENCE) {
                return;
            }
        }
        UUID taskId = taskSnapshot.taskId();
        if (referenceWait == null) {
            ReferenceWait waiting = new ReferenceWait(binding, context.computer().getBlockPos(),
                    context.vehicle().structureId(), context.vehicle().dimensionId());
            releaseActiveLease(true);
            // Assigned after the release because releaseActiveLease clears referenceWait.
            // Assigning first would lose the wait that was just built.
            referenceWait = waiting;
        }
        publishTaskState(NavigationTaskPhase.WAITING_REFERENCE, NavigationTaskBlockReason.NONE,
                "waiting_for_fixed_wing_reference", boundFingerprint, taskId, -1L);
    }

    private boolean validateReferenceWait(
            ExecutionContext context,
            NavigationRouteBinding binding,
            ReferenceWait waiting) {
        // Any change of computer position, structure or dimension during the wait blocks the task
        // and releases it. Topology and lease contract are checked afterwards, each with its own
        // block reason.
        if (!waiting.computerPosition().equals(context.computer().getBlockPos())
                || !Objects.equals(waiting.structureId(), context.vehicle().structureId())
                || !Objects.equals(waiting.dimensionId(), context.vehicle().dimensionId())) {
            blockAndRelease(NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE,
                    "reference_wait_vehicle_changed");
            return false;
        }
        if (waiting.binding().topologyEpoch() != context.network().topologyEpoch()) {
            blockAndRelease(NavigationTaskBlockReason.TOPOLOGY_CHANGED,
                    "reference_wait_topology_changed");
            return false;
        }
        if (!waiting.binding().sameLeaseContractAs(binding)) {
            blockAndRelease(NavigationTaskBlockReason.CONTROL_CONFIGURATION_CHANGED,
                    "reference_wait_binding_changed");
            return false;
        }
        return true;
    }

    /**
     * Records the computer, structure and dimension at the start of the wait, so validation can
     * tell whether the vehicle changed meanwhile.
     */
    private record ReferenceWait(
            NavigationRouteBinding binding,
            BlockPos computerPosition,
            UUID structureId,
            String dimensionId
    ) {
    }

    private void debugDirectionFailure(
            RuntimeException failure,
            NavigationVehicleStateSnapshot vehicle) {
        // A null detail means this failure is not logged.
        String detail = NavigationTerminalDiagnostics.directionFailureDetails(failure);
        if (detail == null) {
            return;
        }
        try {
            LOGGER.info(
                    "[NavigationTerminal] event=invalid_direction terminal={} task={} commandRevision={} "
                            + "physicsTime={} vehicle={} previousStage={} previousLanding={} {}",
                    worldPosition, taskSnapshot.taskId(), nextCommandRevision, vehicle.physicsTimeSeconds(),
                    vehicle, routeFollower == null ? "none" : routeFollower.fixedWingStage(),
                    routeFollower == null ? "none" : routeFollower.fixedWingLandingTelemetry(), detail);
        } catch (RuntimeException ignored) {
            // Logging failures are ignored.
        }
    }

    /**
     * Null when the follower has no orbit resume state or the computer reports no body. Otherwise
     * the last route publication is paired with the body.
     */
    private void rememberOrbitPublication(NavigationComputer computer) {
        Object body = routeFollower != null && routeFollower.hasOrbitResumeState()
                ? computer.navigationBodyIdentity() : null;
        lastOrbitPublication = body == null ? null : new NavigationOrbitResume(lastRoutePublication, body);
    }

    private void blockAndRelease(NavigationTaskBlockReason reason, String detail) {
        // Stale or missing vehicle samples are treated as transient: a remembered orbit
        // publication becomes the resume point. A transient sample with no orbit state leaves
        // orbitResume unchanged, and any other reason drops it.
        boolean transientSample = reason == NavigationTaskBlockReason.VEHICLE_STATE_STALE
                || reason == NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE;
        if (transientSample && lastOrbitPublication != null && routeFollower != null
                && routeFollower.hasOrbitResumeState()) {
            orbitResume = lastOrbitPublication;
            landingLeaseLostNanos = System.nanoTime();
        } else if (!transientSample) {
            orbitResume = null;
        }
        lastOrbitPublication = null;
        lastRoutePublication = null;
        landingResume = null;
        // The task id is read before the release so the BLOCKED state still names the task that
        // stopped.
        UUID taskId = taskSnapshot.taskId();
        releaseActiveLease();
        publishTaskState(NavigationTaskPhase.BLOCKED, reason, detail,
                boundFingerprint, taskId, -1L);
    }

    private void markPreempted(String detail) {
        UUID taskId = taskSnapshot.taskId();
        landingLeaseLostNanos = System.nanoTime();
        // Landing resume survives only a stale-token preemption during renew or publish. Orbit
        // resume is kept only together with a kept landing resume.
        landingResume = detail.equals("route_lease_renew:STALE_TOKEN")
                || detail.equals("route_command_publish:STALE_TOKEN")
                ? lastRoutePublication : null;
        orbitResume = landingResume == null ? null : lastOrbitPublication;
        lastOrbitPublication = null;
        lastRoutePublication = null;
        releaseActiveLease();
        publishTaskState(NavigationTaskPhase.PREEMPTED, NavigationTaskBlockReason.LEASE_LOST, detail,
                boundFingerprint, taskId, -1L);
    }

    private void releaseActiveLease() {
        releaseActiveLease(false);
    }

    private void releaseActiveLease(boolean keepProgressObservation) {
        releaseActiveLease(keepProgressObservation, null);
    }

    /**
     * Clears all lease state even when the computer is gone or refuses the release, so the
     * terminal never keeps a lease it cannot reach. The whole release runs inside the commit
     * fence's write scope. The completion direction is captured only when the release returned
     * RELEASED and a completion context was given.
     */
    private void releaseActiveLease(boolean keepProgressObservation, ExecutionContext completionContext) {
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            if (activeIdentity != null && activeLeaseToken != null && activeComputerPos != null
                    && level != null
                    && level.getBlockEntity(activeComputerPos) instanceof NavigationComputer computer) {
                NavigationLeaseBroker.Status released =
                        computer.releaseNavigationLease(activeIdentity, activeLeaseToken);
                if (released == NavigationLeaseBroker.Status.RELEASED && completionContext != null
                        && activeRouteBinding != null && activeRouteBinding.flightController() != null) {
                    NavigationRouteBinding.Controller binding = activeRouteBinding.flightController();
                    NavigationControllerSnapshot matchedNode = completionContext.network().controllers().stream()
                            .filter(node -> node.index() == binding.index()
                                    && binding.nodeIncarnation().equals(node.nodeIncarnation()))
                            .findFirst()
                            .orElse(null);
                    if (matchedNode != null) {
                        MouseFlightControllerBlockEntity terminal =
                                MouseFlightControllerBlockEntity.resolve(level.getBlockEntity(matchedNode.position()));
                        // The controller must still match the bound incarnation and local
                        // authority revision and be linked to this lease's computer. Otherwise a
                        // replaced or relinked controller would receive a completion direction
                        // meant for another binding.
                        if (terminal != null
                                && binding.nodeIncarnation().equals(terminal.navigationNodeIncarnation())
                                && binding.localAuthorityRevision() == terminal.navigationLocalAuthorityRevision()
                                && terminal.isLinkedTo(activeComputerPos)) {
                            terminal.captureNavigationCompletionDirection(completionContext.vehicle());
                        }
                    }
                }
            }
            activeIdentity = null;
            displayPublication = null;
            referenceWait = null;
            activeLeaseToken = null;
            activeBinding = null;
            activeRouteBinding = null;
            activeComputerPos = null;
            boundTopologyEpoch = -1L;
            nextCommandRevision = -1L;
            arrivalDwellTicks = 0;
            afnStartupWaitStartGameTime = Long.MIN_VALUE;
            // Passing true keeps the route resolver's progress observation open across the
            // release, as the reference wait does. Every other release closes it.
            if (!keepProgressObservation) {
                afnRouteResolver.close();
            }
        }
    }

    private void clearProfileBinding() {
        lastRoutePublication = null;
        landingResume = null;
        lastOrbitPublication = null;
        orbitResume = null;
        redstoneOutput.reset();
        redstoneProgressAvailable = false;
        redstoneRouteComplete = false;
        // A checkpoint still waiting to be restored after load is kept. Clearing it here would
        // lose the completion state before it is applied.
        if (!restoreCompletionPending && completionCheckpoint != null) {
            completionCheckpoint = null;
            setChanged();
        }
        resumeHoldingAfterLoad = false;
        goggleProgress.reset();
        boundSlotGeneration = -1L;
        boundFingerprint = null;
        routeFollower = null;
        routeSelection.reset();
    }

    /**
     * Idle states never carry a task id. A valid profile whose schema is not supported is
     * published as BLOCKED rather than READY. Statuses not listed leave the previous snapshot in
     * place.
     */
    private void publishIdleState(NavigationProfileSlotSnapshot slot, String detail) {
        switch (slot.status()) {
            case VALID -> {
                NavigationProfileDefinition definition = slot.definition().orElseThrow();
                NavigationTaskBlockReason schemaReason =
                        NavigationTerminalProfileCompatibility.blockReason(definition);
                if (schemaReason != NavigationTaskBlockReason.NONE) {
                    publishTaskState(NavigationTaskPhase.BLOCKED, schemaReason,
                            "unsupported_profile_schema:" + definition.schemaVersion(),
                            slot.fingerprint().orElseThrow(), null, -1L);
                } else {
                    publishTaskState(NavigationTaskPhase.READY, NavigationTaskBlockReason.NONE,
                            detail, slot.fingerprint().orElseThrow(), null, -1L);
                }
            }
            case EMPTY -> publishTaskState(NavigationTaskPhase.BLOCKED,
                    NavigationTaskBlockReason.NO_PROFILE, "no_profile", null, null, -1L);
            case UNCONFIGURED -> publishTaskState(NavigationTaskPhase.BLOCKED,
                    NavigationTaskBlockReason.UNCONFIGURED_PROFILE, slot.reason(), null, null, -1L);
            case INVALID -> publishTaskState(NavigationTaskPhase.BLOCKED,
                    NavigationTaskBlockReason.INVALID_PROFILE, slot.reason(), null, null, -1L);
            case TRANSITIONING -> publishTaskState(NavigationTaskPhase.BLOCKED,
                    NavigationTaskBlockReason.PROFILE_CHANGED, slot.reason(), null, null, -1L);
            default -> {
            }
        }
    }

    private void publishTaskState(
            NavigationTaskPhase phase,
            NavigationTaskBlockReason reason,
            String detail,
            @Nullable NavigationProfileFingerprint fingerprint,
            @Nullable UUID taskId,
            long commandRevision) {
        NavigationTaskSnapshot previous = taskSnapshot;
        // Fails instead of wrapping to Long.MIN_VALUE, so task revisions stay strictly increasing
        // for observers.
        if (nextTaskRevision == Long.MAX_VALUE) {
            throw new IllegalStateException("navigation task revision exhausted");
        }
        nextTaskRevision++;
        taskSnapshot = new NavigationTaskSnapshot(phase, reason, detail == null ? "" : detail,
                nextTaskRevision, getSlotGeneration(), fingerprint, taskId, commandRevision,
                level == null ? Long.MIN_VALUE : level.getGameTime());
        debugTaskStateTransition(previous, taskSnapshot);
        // A checkpoint is recorded only for COMPLETED or HOLDING with a known fingerprint.
        // Non-waypoint profiles record RELEASE_CONTROL as their end behavior.
        if (fingerprint != null
                && (phase == NavigationTaskPhase.COMPLETED || phase == NavigationTaskPhase.HOLDING)) {
            NavigationProfileDefinition definition = getProfileSlotSnapshot().definition().orElse(null);
            if (definition != null) {
                NavigationCompletionCheckpoint checkpoint = new NavigationCompletionCheckpoint(fingerprint,
                        definition.isWaypointRoute()
                                ? definition.waypointRoute().endBehavior()
                                : NavigationProfileDefinition.EndBehavior.RELEASE_CONTROL);
                // Marks the block dirty only when the checkpoint actually changes, not on every
                // publish.
                if (!checkpoint.equals(completionCheckpoint)) {
                    completionCheckpoint = checkpoint;
                    setChanged();
                }
            }
        }
        refreshGoggleTelemetry(true);
    }

    /**
     * Updates only the command revision, slot generation and game time. The task revision stays
     * the same, and no transition log or goggle refresh happens, so frequent running updates are
     * not reported as state changes.
     */
    private void refreshRunningSnapshot(long commandRevision) {
        NavigationTaskSnapshot previous = taskSnapshot;
        taskSnapshot = new NavigationTaskSnapshot(previous.phase(), previous.blockReason(),
                previous.detail(), previous.revision(), getSlotGeneration(),
                previous.profileFingerprint(), previous.taskId(), commandRevision,
                level == null ? Long.MIN_VALUE : level.getGameTime());
    }
}
