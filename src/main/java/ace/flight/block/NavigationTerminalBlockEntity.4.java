package ace.flight.block;

import ace.flight.api.WrenchContributor;
import ace.flight.compat.afn.AfnVariableRemoteStatus;
import ace.flight.navigation.NavigationAttitudeStatus;
import ace.flight.navigation.NavigationCompletionCheckpoint;
import ace.flight.navigation.NavigationComputer;
import ace.flight.navigation.NavigationControlNetworkSnapshot;
import ace.flight.navigation.NavigationDirectFlyToPlanner;
import ace.flight.navigation.NavigationGoggleTelemetry;
import ace.flight.navigation.NavigationLandingResume;
import ace.flight.navigation.NavigationLeaseBroker;
import ace.flight.navigation.NavigationLeaseIdentity;
import ace.flight.navigation.NavigationOrbitResume;
import ace.flight.navigation.NavigationPlanBinding;
import ace.flight.navigation.NavigationPlanRequirements;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileFingerprint;
import ace.flight.navigation.NavigationProfileSlotSnapshot;
import ace.flight.navigation.NavigationRouteBinding;
import ace.flight.navigation.NavigationRouteFollower;
import ace.flight.navigation.NavigationRouteSelection;
import ace.flight.navigation.NavigationTaskAction;
import ace.flight.navigation.NavigationTaskActionResult;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.navigation.NavigationTaskPhase;
import ace.flight.navigation.NavigationTaskSnapshot;
import ace.flight.navigation.NavigationTerminalProfileCompatibility;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.navigation.redstone.NavigationRedstoneOutput;
import ace.flight.observation.ObservableSource;
import ace.flight.redstone.RedstoneControllable;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Block entity that runs one navigation task, either a direct fly-to or a waypoint route. Its
 * state is published as a volatile snapshot, but actions are only accepted on the server thread.
 */
public final class NavigationTerminalBlockEntity extends NavigationProfileHolderBlockEntity implements WrenchContributor,
        MenuProvider, RedstoneControllable, IHaveGoggleInformation, ObservableSource {
    private final NavigationRedstoneOutput redstoneOutput = new NavigationRedstoneOutput();
    private boolean redstoneProgressAvailable;
    private boolean redstoneRouteComplete;
    private final NavigationGoggleTelemetry.Progress goggleProgress = new NavigationGoggleTelemetry.Progress();
    private final NavigationRouteSelection routeSelection = new NavigationRouteSelection();
    private NavigationCompletionCheckpoint completionCheckpoint;
    private boolean resumeHoldingAfterLoad;
    @Nullable
    private Vector3d visualTargetWorld;
    /**
     * The initial state is BLOCKED with NO_PROFILE, so START is accepted (BLOCKED is a start
     * phase) but then fails the profile check.
     */
    private volatile NavigationTaskSnapshot taskSnapshot = NavigationTaskSnapshot.blocked(
            NavigationTaskBlockReason.NO_PROFILE,
            "no_profile",
            0L,
            Long.MIN_VALUE);
    /**
     * -1 means no lease has been acquired yet. startTask sets it to 0 and runTask pre-increments
     * it for each publish.
     */
    private long nextCommandRevision = -1L;
    private long boundSlotGeneration = -1L;
    private long boundTopologyEpoch = -1L;
    /**
     * Counts consecutive ticks with output.arrived(). It saturates at Integer.MAX_VALUE and resets
     * to 0 on any tick that has not arrived.
     */
    private int arrivalDwellTicks;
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
    private NavigationRouteFollower routeFollower;
    @Nullable
    private ReferenceWait referenceWait;
    @Nullable
    private BlockPos activeComputerPos;
    private NavigationLandingResume lastRoutePublication;
    private NavigationLandingResume landingResume;
    private NavigationOrbitResume lastOrbitPublication;
    private NavigationOrbitResume orbitResume;

    public record AfnChannelView(
            UUID id,
            String name,
            NavigationProfileDefinition.AfnValueKind valueKind,
            boolean referenced,
            boolean infiniteRange,
            boolean authenticationReady) {
    }

    private record ReferenceWait(
            NavigationRouteBinding binding,
            BlockPos computerPosition,
            UUID structureId,
            String dimensionId) {
    }

    private record ExecutionContext(
            NavigationProfileDefinition definition,
            NavigationControlNetworkSnapshot network,
            NavigationComputer computer,
            NavigationVehicleStateSnapshot vehicle) {
    }

    private record DisplayPublication(
            NavigationComputer computer,
            NavigationVehicleStateSnapshot vehicle,
            NavigationProfileDefinition legacy,
            long commandRevision) {
    }

    public record EditorSnapshot(
            long configRevision,
            boolean defaultEnabled,
            boolean effectiveEnabled,
            boolean autoAfnInfiniteRange,
            NavigationProfileSlotSnapshot.Status profileStatus,
            NavigationTaskPhase taskPhase,
            NavigationTaskBlockReason blockReason,
            String taskDetail,
            boolean afnInstalled,
            boolean afnOperational,
            AfnVariableRemoteStatus remoteStatus,
            String remoteDetail,
            List<AfnChannelView> afnChannels,
            NavigationAttitudeStatus attitudeStatus) {
        public EditorSnapshot {
            // The channel list is copied, and a null remoteDetail becomes "" so readers never see
            // null.
            afnChannels = List.copyOf(afnChannels);
            remoteDetail = remoteDetail == null ? "" : remoteDetail;
        }
    }

    public record ConfigResult(ConfigResult.Status status, String reason, EditorSnapshot snapshot) {
        public static ConfigResult applied(EditorSnapshot snapshot) {
            return new ConfigResult(Status.APPLIED, "applied", snapshot);
        }

        public static ConfigResult stale(EditorSnapshot snapshot) {
            return new ConfigResult(Status.STALE, "stale", snapshot);
        }

        public static ConfigResult rejected(String reason, EditorSnapshot snapshot) {
            return new ConfigResult(Status.REJECTED, reason, snapshot);
        }

        public static ConfigResult notReady(EditorSnapshot snapshot) {
            return new ConfigResult(Status.NOT_READY, "not_ready", snapshot);
        }

        public enum Status {
            APPLIED,
            STALE,
            REJECTED,
            NOT_READY
        }
    }

    /**
     * Checks against the snapshot just read, so this overload is only stale if the snapshot
     * changes between the two reads.
     */
    public NavigationTaskActionResult requestAction(NavigationTaskAction action) {
        NavigationTaskSnapshot current = taskSnapshot;
        return requestAction(
                action,
                current.revision(),
                current.slotGeneration(),
                current.profileFingerprint());
    }

    public NavigationTaskActionResult requestAction(
            NavigationTaskAction action,
            long expectedTaskRevision,
            long expectedSlotGeneration,
            @Nullable NavigationProfileFingerprint expectedFingerprint) {
        Objects.requireNonNull(action, "action");
        NavigationTaskSnapshot current = taskSnapshot;
        // Off the server thread, or with no ServerLevel, nothing changes and the current snapshot
        // is returned as INVALID_TRANSITION.
        if (!(level instanceof ServerLevel serverLevel) || !serverLevel.getServer().isSameThread()) {
            return new NavigationTaskActionResult(NavigationTaskActionResult.Status.INVALID_TRANSITION, current);
        }
        // The caller's view must match revision, slot generation and fingerprint. Any mismatch
        // returns STALE_VIEW without acting.
        if (current.revision() != expectedTaskRevision ||
                current.slotGeneration() != expectedSlotGeneration ||
                !Objects.equals(current.profileFingerprint(), expectedFingerprint)) {
            return new NavigationTaskActionResult(NavigationTaskActionResult.Status.STALE_VIEW, current);
        }
        boolean accepted = switch (action) {
            case START -> requestStart();
            case PAUSE -> requestPause();
            case RESUME -> requestResume();
            // CANCEL is accepted from any phase. It drops the lease and the profile binding.
            case CANCEL -> {
                releaseActiveLease();
                clearProfileBinding();
                publishIdleState(getProfileSlotSnapshot(), "cancelled");
                yield true;
            }
        };
        return new NavigationTaskActionResult(
                accepted ? NavigationTaskActionResult.Status.ACCEPTED : NavigationTaskActionResult.Status.INVALID_TRANSITION,
                taskSnapshot);
    }

    private boolean requestStart() {
        return requestStart(false);
    }

    private boolean requestStart(boolean automatic) {
        NavigationTaskPhase phase = taskSnapshot.phase();
        // START is only valid from READY, COMPLETED or BLOCKED. Running, paused or waiting tasks
        // must be cancelled first.
        if (phase != NavigationTaskPhase.READY && phase != NavigationTaskPhase.COMPLETED &&
                phase != NavigationTaskPhase.BLOCKED) {
            return false;
        }
        NavigationProfileSlotSnapshot slot = getProfileSlotSnapshot();
        if (!slot.hasValidDefinition()) {
            publishIdleState(slot, "start_without_valid_profile");
            return false;
        }
        NavigationTaskBlockReason schemaReason = NavigationTerminalProfileCompatibility.blockReason(
                slot.definition().orElseThrow());
        if (schemaReason != NavigationTaskBlockReason.NONE) {
            publishIdleState(slot, "start_unsupported_profile_schema");
            return false;
        }
        // While automatic AFN authorization is pending, START is refused before any lease or
        // progress state is touched.
        if (waitForAutomaticAfnAuthorization()) {
            return false;
        }
        releaseActiveLease();
        // Holding is only resumed on an automatic start whose checkpoint matches this slot and
        // whose end behaviour keeps control. In that case the last path is acknowledged, e.g. 3
        // paths gives index 2.
        resumeHoldingAfterLoad = automatic &&
                completionCheckpoint != null &&
                completionCheckpoint.matches(slot) &&
                !completionCheckpoint.endBehavior().releasesControl();
        if (resumeHoldingAfterLoad) {
            routeSelection.acknowledge(slot.definition().orElseThrow().waypointRoute().paths().size() - 1);
        } else {
            // Any other start discards the checkpoint, so a later automatic start cannot resume
            // holding from it.
            completionCheckpoint = null;
        }
        setChanged();
        redstoneOutput.reset();
        redstoneProgressAvailable = false;
        redstoneRouteComplete = false;
        goggleProgress.reset();
        // The route follower and orbit resume survive only an automatic retry out of BLOCKED, with
        // the same binding and no pending route selection. Otherwise the orbit restarts from
        // scratch.
        boolean orbitRetry = automatic &&
                phase == NavigationTaskPhase.BLOCKED &&
                orbitResume != null &&
                routeFollower != null &&
                profileBindingMatches(slot) &&
                !routeSelection.pending();
        if (!orbitRetry) {
            routeFollower = null;
            orbitResume = null;
        }
        lastOrbitPublication = null;
        landingResume = null;
        lastRoutePublication = null;
        // A finished selection is reset unless the user has already queued a new one.
        if (phase == NavigationTaskPhase.COMPLETED && !routeSelection.pending()) {
            routeSelection.reset();
        }
        boundSlotGeneration = slot.slotGeneration();
        boundFingerprint = slot.fingerprint().orElseThrow();
        // The topology epoch and command revision stay -1 until startTask acquires a lease.
        boundTopologyEpoch = -1L;
        nextCommandRevision = -1L;
        arrivalDwellTicks = 0;
        // Each start gets a new task id, so the lease identity differs from any earlier task. -1
        // means no commands have been published yet.
        publishTaskState(
                NavigationTaskPhase.STARTING,
                NavigationTaskBlockReason.NONE,
                "starting",
                boundFingerprint,
                UUID.randomUUID(),
                -1L);
        return true;
    }

    private boolean requestPause() {
        // These publications are cleared even when the phase check below rejects the pause.
        lastRoutePublication = null;
        landingResume = null;
        lastOrbitPublication = null;
        orbitResume = null;
        NavigationTaskPhase phase = taskSnapshot.phase();
        // Only active phases can pause. PAUSED and PREEMPTED are left to RESUME.
        if (phase != NavigationTaskPhase.STARTING && phase != NavigationTaskPhase.WAITING_REFERENCE &&
                phase != NavigationTaskPhase.RUNNING && phase != NavigationTaskPhase.HOLDING) {
            return false;
        }
        UUID taskId = taskSnapshot.taskId();
        // referenceWait is restored after releasing the lease, so a task paused while waiting on a
        // reference keeps that wait.
        ReferenceWait waiting = referenceWait;
        releaseActiveLease();
        referenceWait = waiting;
        // The task id is kept, so resume can reuse it while a reference wait is pending.
        publishTaskState(
                NavigationTaskPhase.PAUSED,
                NavigationTaskBlockReason.NONE,
                "paused",
                boundFingerprint,
                taskId,
                -1L);
        return true;
    }

    private boolean requestResume() {
        NavigationTaskPhase phase = taskSnapshot.phase();
        if (phase != NavigationTaskPhase.PAUSED && phase != NavigationTaskPhase.PREEMPTED) {
            return false;
        }
        NavigationProfileSlotSnapshot slot = getProfileSlotSnapshot();
        // Resume requires the same slot generation and fingerprint as at start. Otherwise the task
        // is dropped to idle.
        if (!profileBindingMatches(slot)) {
            releaseActiveLease();
            clearProfileBinding();
            publishIdleState(slot, "resume_profile_changed");
            return false;
        }
        ReferenceWait waiting = referenceWait;
        UUID taskId = taskSnapshot.taskId();
        releaseActiveLease();
        referenceWait = waiting;
        publishTaskState(
                NavigationTaskPhase.STARTING,
                NavigationTaskBlockReason.NONE,
                "resuming",
                boundFingerprint,
                waiting == null ? UUID.randomUUID() : taskId,
                -1L);
        return true;
    }

    private void tickNavigationTask() {
        switch (taskSnapshot.phase()) {
            // Both phases retry startTask each tick until it reaches RUNNING or blocks. All other
            // phases do nothing per tick.
            case STARTING, WAITING_REFERENCE -> startTask();
            case RUNNING, HOLDING -> runTask();
            default -> {
            }
        }
    }

    private void startTask() {
        ExecutionContext context = resolveExecutionContext();
        if (context == null) {
            return;
        }
        if (isExecutableWaypointRoute(context.definition())) {
            startRouteTask(context);
            return;
        }
        // Fixed-wing computers are only driven through waypoint routes. A direct fly-to is
        // blocked.
        if (context.computer().getFixedWingNavigationSettings() != null) {
            blockAndRelease(NavigationTaskBlockReason.INVALID_PROFILE, "fixed_wing_requires_waypoint_route");
            return;
        }
        NavigationPlanRequirements.Result requirements = NavigationPlanRequirements.resolve(
                context.network(),
                context.definition().directFlyTo().requestAttitudeHold());
        if (!requirements.ready()) {
            NavigationTaskBlockReason reason = requirements.status() == NavigationPlanRequirements.Status.LOCAL_AUTHORITY_CONFLICT
                    ? NavigationTaskBlockReason.AUTHORITY_CONFLICT
                    : NavigationTaskBlockReason.CONTROL_PORTS_UNAVAILABLE;
            blockAndRelease(reason, requirements.reason());
            return;
        }
        UUID taskId = taskSnapshot.taskId();
        // The lease identity needs the task id, structure id and dimension. Any one missing blocks
        // the task.
        if (taskId == null || context.vehicle().structureId() == null || context.network().dimensionId() == null) {
            blockAndRelease(NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE, "missing_task_or_vehicle_identity");
            return;
        }
        NavigationLeaseIdentity identity = new NavigationLeaseIdentity(
                context.network().dimensionId(),
                context.vehicle().structureId(),
                worldPosition.asLong(),
                taskId);
        NavigationPlanBinding binding = requirements.binding();
        NavigationDirectFlyToPlanner.Output output;
        try {
            output = NavigationDirectFlyToPlanner.compute(context.definition(), context.vehicle());
        } catch (RuntimeException invalidGuidance) {
            debugDirectionFailure(invalidGuidance, context.vehicle());
            blockAndRelease(NavigationTaskBlockReason.INVALID_PROFILE, "guidance_failed:" + invalidGuidance.getMessage());
            return;
        }
        // Acquisition publishes revision 0, so the first command from runTask carries revision 1.
        nextCommandRevision = 0L;
        NavigationLeaseBroker.BundleResult acquired = context.computer().tryAcquireAndPublishNavigationLease(
                identity,
                context.network().topologyEpoch(),
                binding.domains(),
                nextCommandRevision,
                createCommands(binding, output));
        // A success status without a token is treated as a failure. Unmapped statuses report
        // CONTROL_PORTS_UNAVAILABLE.
        if (!acquired.succeeded() || acquired.token() == null) {
            NavigationTaskBlockReason reason = switch (acquired.status()) {
                case CONFLICT -> NavigationTaskBlockReason.AUTHORITY_CONFLICT;
                case TOPOLOGY_MISMATCH -> NavigationTaskBlockReason.TOPOLOGY_CHANGED;
                case COMPUTER_INACTIVE -> NavigationTaskBlockReason.COMPUTER_NOT_WORKING;
                default -> NavigationTaskBlockReason.CONTROL_PORTS_UNAVAILABLE;
            };
            blockAndRelease(reason, "lease_acquire:" + acquired.status());
            return;
        }
        activeIdentity = identity;
        activeLeaseToken = acquired.token();
        activeBinding = binding;
        activeComputerPos = context.computer().getBlockPos();
        // Recorded so runTask can block as soon as the controller topology changes under the
        // lease.
        boundTopologyEpoch = context.network().topologyEpoch();
        displayPublication = new DisplayPublication(
                context.computer(),
                context.vehicle(),
                context.definition(),
                nextCommandRevision);
        redstoneProgressAvailable = true;
        // The progress distance is the straight-line error, e.g. horizontal 3 and vertical 4 give
        // 5. It only counts as within tolerance when both axes are inside their own tolerances.
        goggleProgress.sample(0, Math.hypot(output.horizontalDistance(), output.verticalError()), output.horizontalDistance() <= context.definition().directFlyTo().horizontalTolerance() && Math.abs(output.verticalError()) <= context.definition().directFlyTo().verticalTolerance());
        visualTargetWorld = new Vector3d(context.definition().target().x(), context.definition().target().y(), context.definition().target().z());
        publishTaskState(
                NavigationTaskPhase.RUNNING,
                NavigationTaskBlockReason.NONE,
                "running",
                boundFingerprint,
                taskId,
                nextCommandRevision);
        debugLegacyControlSample(context, binding, output, nextCommandRevision, acquired.status().name(), true);
    }

    private void runTask() {
        ExecutionContext context = resolveExecutionContext();
        if (context == null) {
            return;
        }
        if (isExecutableWaypointRoute(context.definition())) {
            runRouteTask(context);
            return;
        }
        if (context.computer().getFixedWingNavigationSettings() != null) {
            blockAndRelease(NavigationTaskBlockReason.INVALID_PROFILE, "fixed_wing_requires_waypoint_route");
            return;
        }
        // A topology change blocks and releases the lease instead of preempting, so the task does
        // not resume automatically through RESUME.
        if (context.network().topologyEpoch() != boundTopologyEpoch) {
            blockAndRelease(NavigationTaskBlockReason.TOPOLOGY_CHANGED, "controller_topology_changed");
            return;
        }
        // Missing lease state is treated like losing the lease: the task is preempted and can be
        // resumed.
        if (activeIdentity == null || activeLeaseToken == null || activeBinding == null) {
            markPreempted("lease_runtime_missing");
            return;
        }
        NavigationLeaseBroker.Status renewed = context.computer().renewNavigationLease(activeIdentity, activeLeaseToken);
        // Only an inactive computer blocks the task. Every other renew failure is a preemption.
        if (renewed != NavigationLeaseBroker.Status.RENEWED) {
            if (renewed == NavigationLeaseBroker.Status.COMPUTER_INACTIVE) {
                blockAndRelease(NavigationTaskBlockReason.COMPUTER_NOT_WORKING, "lease_renew:" + renewed);
            } else {
                markPreempted("lease_renew:" + renewed);
            }
            return;
        }
        NavigationDirectFlyToPlanner.Output output;
        try {
            output = NavigationDirectFlyToPlanner.compute(context.definition(), context.vehicle());
        } catch (RuntimeException invalidGuidance) {
            debugDirectionFailure(invalidGuidance, context.vehicle());
            blockAndRelease(NavigationTaskBlockReason.INVALID_PROFILE, "guidance_failed:" + invalidGuidance.getMessage());
            return;
        }
        // Checked before the increment so the revision never wraps to a negative value.
        if (nextCommandRevision == Long.MAX_VALUE) {
            blockAndRelease(NavigationTaskBlockReason.PUBLISH_REJECTED, "command_revision_exhausted");
            return;
        }
        long publishedRevision = ++nextCommandRevision;
        NavigationLeaseBroker.Status published = context.computer().publishNavigationCommands(
                activeIdentity,
                activeLeaseToken,
                publishedRevision,
                createCommands(activeBinding, output));
        if (published != NavigationLeaseBroker.Status.PUBLISHED) {
            markPreempted("command_publish:" + published);
            return;
        }
        displayPublication = new DisplayPublication(
                context.computer(),
                context.vehicle(),
                context.definition(),
                publishedRevision);
        if (output.arrived()) {
            if (arrivalDwellTicks < Integer.MAX_VALUE) {
                arrivalDwellTicks++;
            }
        } else {
            arrivalDwellTicks = 0;
        }
        // Completion needs dwellTicks consecutive arrived ticks, e.g. 20 means 20 in a row. A
        // dwell of 0 or 1 completes on the first arrived tick.
        boolean completed = output.arrived() &&
                arrivalDwellTicks >= context.definition().directFlyTo().dwellTicks();
        redstoneProgressAvailable = true;
        goggleProgress.sample(0, Math.hypot(output.horizontalDistance(), output.verticalError()), output.horizontalDistance() <= context.definition().directFlyTo().horizontalTolerance() && Math.abs(output.verticalError()) <= context.definition().directFlyTo().verticalTolerance());
        visualTargetWorld = new Vector3d(context.definition().target().x(), context.definition().target().y(), context.definition().target().z());
        debugLegacyControlSample(context, activeBinding, output, publishedRevision, published.name(), completed);
        if (completed) {
            // The id is read before releasing the lease, so COMPLETED carries the id of the task
            // that finished.
            UUID completedTask = taskSnapshot.taskId();
            releaseActiveLease(true);
            publishTaskState(
                    NavigationTaskPhase.COMPLETED,
                    NavigationTaskBlockReason.NONE,
                    "completed",
                    boundFingerprint,
                    completedTask,
                    publishedRevision);
            return;
        }
        refreshRunningSnapshot(publishedRevision);
    }

}
