package ace.flight.block;

import ace.flight.api.WrenchContributor;
import ace.flight.navigation.FixedWingReferenceUnavailableException;
import ace.flight.navigation.NavigationComputer;
import ace.flight.navigation.NavigationControlNetworkSnapshot;
import ace.flight.navigation.NavigationGoggleTelemetry;
import ace.flight.navigation.NavigationLandingResume;
import ace.flight.navigation.NavigationLeaseBroker;
import ace.flight.navigation.NavigationLeaseIdentity;
import ace.flight.navigation.NavigationOrbitResume;
import ace.flight.navigation.NavigationPlanBinding;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileFingerprint;
import ace.flight.navigation.NavigationRouteBinding;
import ace.flight.navigation.NavigationRouteFollower;
import ace.flight.navigation.NavigationRouteRequirements;
import ace.flight.navigation.NavigationRouteSelection;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.navigation.NavigationTaskPhase;
import ace.flight.navigation.NavigationTaskSnapshot;
import ace.flight.navigation.NavigationTerminalDiagnostics;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.observation.ObservableSource;
import ace.flight.redstone.RedstoneControllable;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.slf4j.Logger;

public final class NavigationTerminalBlockEntity extends NavigationProfileHolderBlockEntity implements WrenchContributor,
        MenuProvider,
        RedstoneControllable,
        IHaveGoggleInformation,
        ObservableSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final double ROUTE_CAPTURE_RADIUS_METERS = 2.0;
    private static final double ROUTE_STOP_RADIUS_METERS = 0.75;
    private static final double ROUTE_STOP_SPEED_MPS = 0.25;
    private static final double ROUTE_TARGET_SPEED_MPS = 0.25;
    private static final double ROUTE_TARGET_ALTITUDE_MPS = 0.15;
    private static final double ROUTE_TARGET_ROLL_RATE_RPS = 0.02;
    private static final double ROUTE_TARGET_ROLL_RADIANS = Math.toRadians(2.0);
    private static final double ROUTE_DWELL_SECONDS = 2.0;
    private static final int ROUTE_PLANNED_SEGMENT_SAMPLES = 10;
    private static final double ROUTE_ALTITUDE_LIMIT_TOLERANCE_METERS = 1.5;
    /**
     * Argument order must match the Constants constructor. All but the sample count are doubles,
     * so swapping two of them still compiles and silently changes the route tuning.
     */
    private static final NavigationRouteFollower.Constants ROUTE_CONSTANTS =
            new NavigationRouteFollower.Constants(
                    ROUTE_CAPTURE_RADIUS_METERS,
                    ROUTE_STOP_RADIUS_METERS,
                    ROUTE_STOP_SPEED_MPS,
                    ROUTE_TARGET_SPEED_MPS,
                    ROUTE_TARGET_ALTITUDE_MPS,
                    ROUTE_TARGET_ROLL_RATE_RPS,
                    ROUTE_TARGET_ROLL_RADIANS,
                    ROUTE_DWELL_SECONDS,
                    ROUTE_PLANNED_SEGMENT_SAMPLES,
                    ROUTE_ALTITUDE_LIMIT_TOLERANCE_METERS
            );

    private final NavigationGoggleTelemetry.Progress goggleProgress = new NavigationGoggleTelemetry.Progress();
    private boolean resumeHoldingAfterLoad;
    /**
     * Route reference or current waypoint position shown as the visual target.
     */
    @Nullable
    private Vector3d visualTargetWorld;
    /**
     * Volatile so a thread reading the snapshot sees the latest published reference.
     */
    private volatile NavigationTaskSnapshot taskSnapshot = NavigationTaskSnapshot.blocked(
            NavigationTaskBlockReason.NO_PROFILE,
            "no_profile",
            0L,
            Long.MIN_VALUE
    );
    /**
     * -1 until a lease is acquired.
     */
    private long nextCommandRevision = -1L;
    private long boundSlotGeneration = -1L;
    private long boundTopologyEpoch = -1L;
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
    /**
     * Checkpoint of the last accepted route publication.
     */
    private NavigationLandingResume lastRoutePublication;
    private NavigationLandingResume landingResume;
    private NavigationOrbitResume orbitResume;
    private long lastRouteRenewNanos;
    private long landingLeaseLostNanos;
    @Nullable
    private NavigationRouteFollower routeFollower;
    @Nullable
    private ReferenceWait referenceWait;

    /**
     * Route tasks publish with a null legacy definition.
     */
    private record DisplayPublication(
            NavigationComputer computer,
            NavigationVehicleStateSnapshot vehicle,
            NavigationProfileDefinition legacy,
            long commandRevision
    ) {
    }

    /**
     * Pending operator waypoint selection.
     */
    private final NavigationRouteSelection routeSelection = new NavigationRouteSelection();
    @Nullable
    private BlockPos activeComputerPos;

    /**
     * Holds what the wait began with; validateReferenceWait compares it against the current
     * context.
     */
    private record ReferenceWait(
            NavigationRouteBinding binding,
            BlockPos computerPosition,
            UUID structureId,
            String dimensionId
    ) {
    }

    private record ExecutionContext(
            NavigationProfileDefinition definition,
            NavigationControlNetworkSnapshot network,
            NavigationComputer computer,
            NavigationVehicleStateSnapshot vehicle
    ) {
    }

    private void startRouteTask(ExecutionContext context) {
        // Approach landing is only possible with fixed-wing settings. The check runs before any
        // lease is requested.
        if (context.definition().waypointRoute().endBehavior()
                == NavigationProfileDefinition.EndBehavior.APPROACH_LANDING
                && context.computer().getFixedWingNavigationSettings() == null) {
            blockAndRelease(
                    NavigationTaskBlockReason.INVALID_PROFILE,
                    "approach_landing_requires_fixed_wing"
            );
            return;
        }
        NavigationRouteRequirements.Result requirements =
                NavigationRouteRequirements.resolve(
                        context.network(),
                        Objects.requireNonNull(boundFingerprint, "boundFingerprint"),
                        boundSlotGeneration,
                        context.definition().waypointRoute()
                );
        if (!requirements.ready()) {
            blockRouteRequirements(requirements);
            return;
        }
        // The task, structure and dimension ids all go into the lease identity, so the route
        // cannot start without them.
        UUID taskId = taskSnapshot.taskId();
        if (taskId == null
                || context.vehicle().structureId() == null
                || context.network().dimensionId() == null) {
            blockAndRelease(
                    NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE,
                    "missing_task_or_vehicle_identity"
            );
            return;
        }
        NavigationRouteBinding binding = requirements.binding();
        ReferenceWait previousWait = this.referenceWait;
        if (previousWait != null && !validateReferenceWait(context, binding, previousWait)) {
            return;
        }
        NavigationProfileDefinition.WaypointRoute routeDefinition =
                resolveRouteInputs(context.definition().waypointRoute(), context.vehicle());
        // A null route ends this tick without acquiring a lease.
        if (routeDefinition == null) {
            return;
        }
        // Defaults to the task id unless a resumed checkpoint carries its own session.
        UUID sessionId = taskId;
        NavigationRouteFollower nextFollower;
        try {
            // Three ways in. With no follower, build one. After a reference wait, keep the
            // follower's state and reapply controller settings only if the binding changed.
            // Otherwise this is a re-acquire after losing the lease, where a landing or orbit
            // checkpoint may let the follower resume.
            if (routeFollower == null) {
                nextFollower = new NavigationRouteFollower(
                        routeDefinition,
                        binding.bodyForward(),
                        binding.velocitySettings(),
                        binding.angularVelocitySettings(),
                        ROUTE_CONSTANTS,
                        context.vehicle()
                );
            } else if (previousWait != null) {
                nextFollower = routeFollower.withResolvedRoute(
                        routeDefinition,
                        context.vehicle()
                );
                if (!previousWait.binding().equals(binding)) {
                    nextFollower = nextFollower.withControllerSettings(
                            binding.velocitySettings(),
                            binding.angularVelocitySettings(),
                            context.vehicle()
                    );
                }
            } else {
                boolean orbitReturn = routeFollower.hasOrbitResumeState();
                // Nested ternary. On an orbit return this is "no_checkpoint" without an orbit
                // checkpoint, else the checkpoint's verdict. Otherwise it is "not_landing" when
                // there is no landing state, "no_checkpoint" without a landing checkpoint, else
                // that checkpoint's verdict. "none" means the checkpoint accepts the resume.
                String leaseRejection = orbitReturn
                        ? orbitResume == null ? "no_checkpoint" : orbitResume.rejection(
                        binding,
                        context.vehicle(),
                        context.computer().getBlockPos().asLong(),
                        System.nanoTime(),
                        NavigationLandingResume.configuration(
                                context.computer().getFixedWingNavigationSettings()
                        ),
                        context.computer(),
                        context.computer().navigationBodyIdentity()
                )
                        : !routeFollower.hasLandingResumeState() ? "not_landing"
                        : landingResume == null
                        ? "no_checkpoint"
                        : landingResume.rejection(
                        binding,
                        context.vehicle(),
                        context.computer().getBlockPos().asLong(),
                        System.nanoTime(),
                        NavigationLandingResume.configuration(
                                context.computer().getFixedWingNavigationSettings()
                        ),
                        context.computer()
                );
                nextFollower = routeFollower.withResolvedRoute(
                        routeDefinition,
                        context.vehicle()
                );
                boolean sameTarget = routeFollower.resolvedRoute().equals(
                        nextFollower.resolvedRoute()
                );
                // Resume only when the checkpoint accepts and the re-resolved route is unchanged.
                // Any other case rebinds the follower to the current binding.
                if ("none".equals(leaseRejection) && sameTarget) {
                    nextFollower = orbitReturn
                            ? nextFollower.resumeOrbit(context.vehicle())
                            : nextFollower.resumeLanding(context.vehicle());
                    // Non-null here: a missing checkpoint yields "no_checkpoint", never "none".
                    NavigationLandingResume resumedCheckpoint = orbitReturn
                            ? orbitResume.publication()
                            : landingResume;
                    // Reusing the checkpoint's planning session makes the new lease identity
                    // continue the earlier session instead of starting a fresh one under the task
                    // id.
                    if (resumedCheckpoint.planningSession() != null) {
                        sessionId = resumedCheckpoint.planningSession();
                    }
                } else {
                    nextFollower = nextFollower.rebind(
                            binding.bodyForward(),
                            binding.velocitySettings(),
                            binding.angularVelocitySettings(),
                            context.vehicle()
                    );
                }
                // Prefers the orbit checkpoint on an orbit return and falls back to the landing
                // checkpoint. Ages are nanoseconds divided by 1,000,000.0; for example, 1,500,000
                // ns logs as 1.5 ms.
                NavigationLandingResume diagnostic = orbitReturn && orbitResume != null
                        ? orbitResume.publication() : landingResume;
                if (diagnostic != null
                        && NavigationTerminalDiagnostics.isEnabled()) {
                    LOGGER.info(
                            "[NavigationTerminal] event={} retained={} reason={} publicationAgeMs={} leaseLostAgeMs={} lastRenewAgeMs={} physicalGap={} terminal={}",
                            orbitReturn ? "orbit_lease_resume" : "landing_lease_resume",
                            "none".equals(leaseRejection) && sameTarget,
                            sameTarget ? leaseRejection : "target_changed",
                            (System.nanoTime() - diagnostic.publishedNanos()) / 1_000_000.0,
                            (System.nanoTime() - landingLeaseLostNanos) / 1_000_000.0,
                            (System.nanoTime() - lastRouteRenewNanos) / 1_000_000.0,
                            context.vehicle().physicsTimeSeconds()
                                    - diagnostic.vehicle().physicsTimeSeconds(),
                            worldPosition
                    );
                }
            }
        } catch (RuntimeException exception) {
            debugDirectionFailure(exception, context.vehicle());
            blockAndRelease(
                    NavigationTaskBlockReason.INVALID_PROFILE,
                    "route_follower_init_failed:" + exception.getMessage()
            );
            return;
        }
        // Captured before selection and update, so the debug sample can compare the waypoint
        // before and after this tick.
        int previousDirectionTerminal = nextFollower.waypointIndex();
        NavigationRouteFollower.Output output;
        try {
            applyRouteSelection(nextFollower, context.vehicle());
            // Consumed once. If resumeFinalHold throws, the flag stays set and is retried on the
            // next start.
            if (resumeHoldingAfterLoad) {
                nextFollower.resumeFinalHold(context.vehicle());
                resumeHoldingAfterLoad = false;
            }
            // Game ticks to seconds at 20 ticks per second, so game time 200 gives 10.0.
            output = nextFollower.withFlightTerminalSettings(binding.flightSettings())
                    .withObservationTime(level.getGameTime() / 20.0)
                    .updateFromComputer(
                    context.vehicle(),
                    context.computer(),
                    binding.velocityController().index()
            );
            routeDefinition = nextFollower.resolvedRoute();
        } catch (FixedWingReferenceUnavailableException exception) {
            if (routeFollower == null) {
                routeFollower = nextFollower;
            }
            waitForReference(context, binding);
            return;
        } catch (RuntimeException exception) {
            debugDirectionFailure(exception, context.vehicle());
            blockAndRelease(
                    NavigationTaskBlockReason.INVALID_PROFILE,
                    "route_guidance_failed:" + exception.getMessage()
            );
            return;
        }
        NavigationLeaseIdentity identity = new NavigationLeaseIdentity(
                context.network().dimensionId(),
                context.vehicle().structureId(),
                worldPosition.asLong(),
                taskId,
                sessionId
        );
        // The bundle published with the acquire is revision 0. runRouteTask pre-increments, so
        // later publishes use 1, 2, and so on.
        nextCommandRevision = 0L;
        NavigationLeaseBroker.BundleResult result = context.computer()
                .tryAcquireAndPublishNavigationLease(
                        identity,
                        context.network().topologyEpoch(),
                        binding.domains(),
                        nextCommandRevision,
                        createRouteCommands(binding, output)
                );
        // A missing token is treated as failure even when the status reports success.
        if (!result.succeeded() || result.token() == null) {
            NavigationTaskBlockReason reason = switch (result.status()) {
                case CONFLICT -> NavigationTaskBlockReason.AUTHORITY_CONFLICT;
                case TOPOLOGY_MISMATCH -> NavigationTaskBlockReason.TOPOLOGY_CHANGED;
                case COMPUTER_INACTIVE -> NavigationTaskBlockReason.COMPUTER_NOT_WORKING;
                default -> NavigationTaskBlockReason.CONTROL_PORTS_UNAVAILABLE;
            };
            blockAndRelease(reason, "route_lease_acquire:" + result.status());
            return;
        }
        // Task state is committed only after the lease is held. Every earlier return leaves the
        // previous follower, checkpoints and binding untouched, except the reference-wait path
        // above.
        activeIdentity = identity;
        routeFollower = nextFollower;
        routeSelection.acknowledge(output.waypointIndex());
        // The checkpoints have been consumed or rejected, so they are cleared and a later
        // re-acquire cannot resume from them again.
        landingResume = null;
        orbitResume = null;
        lastRouteRenewNanos = System.nanoTime();
        // Records this publication as the checkpoint a later re-acquire can resume from.
        lastRoutePublication = new NavigationLandingResume(
                binding,
                context.vehicle(),
                context.computer().getBlockPos().asLong(),
                lastRouteRenewNanos,
                NavigationLandingResume.configuration(
                        context.computer().getFixedWingNavigationSettings()
                ),
                context.computer(),
                identity.planningSession()
        );
        rememberOrbitPublication(context.computer());
        referenceWait = null;
        activeLeaseToken = result.token();
        activeRouteBinding = binding;
        // Route tasks hold their binding in activeRouteBinding. activeBinding is cleared so both
        // are never set at once.
        activeBinding = null;
        activeComputerPos = context.computer().getBlockPos();
        boundTopologyEpoch = context.network().topologyEpoch();
        displayPublication = new DisplayPublication(
                context.computer(),
                context.vehicle(),
                null,
                nextCommandRevision
        );
        sampleRouteGoggleProgress(output);
        NavigationProfileDefinition.Waypoint target =
                routeFollower.resolvedRoute().paths().get(output.waypointIndex()).waypoint();
        // A follow reference, when present, overrides the waypoint as the visual target.
        visualTargetWorld = routeFollower.followReference() != null
                ? routeFollower.followReference()
                : new Vector3d(target.x(), target.y(), target.z());
        NavigationTaskPhase phase = output.holding()
                ? NavigationTaskPhase.HOLDING
                : NavigationTaskPhase.RUNNING;
        publishTaskState(
                phase,
                NavigationTaskBlockReason.NONE,
                output.holding() ? holdingTaskMessage(context.definition().waypointRoute(), output)
                        : "running_route:waypoint=" + output.waypointIndex(),
                boundFingerprint,
                taskId,
                nextCommandRevision
        );
        debugRouteControlSample(
                context,
                binding,
                routeDefinition,
                output,
                previousDirectionTerminal,
                nextCommandRevision,
                result.status().name(),
                true
        );
        // Completion ends the task only for end behaviours that release control. Otherwise the
        // route keeps publishing.
        if (output.routeComplete()
                && context.definition().waypointRoute().endBehavior().releasesControl()) {
            // Captured before releasing, so the COMPLETED snapshot reports the revision that was
            // actually published.
            long completedRevision = nextCommandRevision;
            // The context is passed only while the flight direction is tracking.
            releaseActiveLease(
                    true,
                    output.flightDirection().tracking() ? context : null
            );
            publishTaskState(
                    NavigationTaskPhase.COMPLETED,
                    NavigationTaskBlockReason.NONE,
                    "completed_route",
                    boundFingerprint,
                    taskId,
                    completedRevision
            );
        }
    }

    private void runRouteTask(ExecutionContext context) {
        // Checked before anything else: commands bound to the old topology epoch must not be
        // renewed or published.
        if (context.network().topologyEpoch() != boundTopologyEpoch) {
            blockAndRelease(NavigationTaskBlockReason.TOPOLOGY_CHANGED, "controller_topology_changed");
            return;
        }
        if (activeIdentity == null
                || activeLeaseToken == null
                || activeRouteBinding == null
                || routeFollower == null) {
            markPreempted("route_lease_runtime_missing");
            return;
        }
        NavigationRouteRequirements.Result requirements =
                NavigationRouteRequirements.resolve(
                        context.network(),
                        Objects.requireNonNull(boundFingerprint, "boundFingerprint"),
                        boundSlotGeneration,
                        context.definition().waypointRoute()
                );
        if (!requirements.ready()) {
            blockRouteRequirements(requirements);
            return;
        }
        NavigationRouteBinding binding = requirements.binding();
        // Only a change in the lease contract ends the task. Other binding differences are
        // absorbed by withControllerSettings below.
        if (!activeRouteBinding.sameLeaseContractAs(binding)) {
            blockAndRelease(
                    NavigationTaskBlockReason.CONTROL_CONFIGURATION_CHANGED,
                    "route_binding_changed"
            );
            return;
        }
        NavigationProfileDefinition.WaypointRoute routeDefinition =
                resolveRouteInputs(context.definition().waypointRoute(), context.vehicle());
        if (routeDefinition == null) {
            return;
        }
        NavigationLeaseBroker.Status renewStatus = context.computer()
                .renewNavigationLease(activeIdentity, activeLeaseToken);
        // Only an inactive computer counts as a block. Every other non-renewed status is treated
        // as losing the lease to something else.
        if (renewStatus != NavigationLeaseBroker.Status.RENEWED) {
            if (renewStatus == NavigationLeaseBroker.Status.COMPUTER_INACTIVE) {
                blockAndRelease(
                        NavigationTaskBlockReason.COMPUTER_NOT_WORKING,
                        "route_lease_renew:" + renewStatus
                );
            } else {
                markPreempted("route_lease_renew:" + renewStatus);
            }
            return;
        }
        int previousDirectionTerminal = routeFollower.waypointIndex();
        // Updated only after a successful renew, so the log's lastRenewAgeMs measures time since
        // the last renew that actually succeeded.
        lastRouteRenewNanos = System.nanoTime();
        NavigationRouteFollower nextFollower;
        NavigationRouteFollower.Output output;
        try {
            nextFollower = routeFollower.withResolvedRoute(
                    routeDefinition,
                    context.vehicle()
            );
            if (!activeRouteBinding.equals(binding)) {
                nextFollower = nextFollower.withControllerSettings(
                        binding.velocitySettings(),
                        binding.angularVelocitySettings(),
                        context.vehicle()
                );
            }
            applyRouteSelection(nextFollower, context.vehicle());
            output = nextFollower.withFlightTerminalSettings(binding.flightSettings())
                    .withObservationTime(level.getGameTime() / 20.0)
                    .updateFromComputer(
                    context.vehicle(),
                    context.computer(),
                    binding.velocityController().index()
            );
            routeDefinition = nextFollower.resolvedRoute();
        } catch (FixedWingReferenceUnavailableException exception) {
            waitForReference(context, activeRouteBinding);
            return;
        } catch (RuntimeException exception) {
            debugDirectionFailure(exception, context.vehicle());
            blockAndRelease(
                    NavigationTaskBlockReason.INVALID_PROFILE,
                    "route_guidance_failed:" + exception.getMessage()
            );
            return;
        }
        // Stops before ++ would wrap Long.MAX_VALUE to Long.MIN_VALUE and publish a revision lower
        // than the last one.
        if (nextCommandRevision == Long.MAX_VALUE) {
            blockAndRelease(NavigationTaskBlockReason.PUBLISH_REJECTED, "command_revision_exhausted");
            return;
        }
        // The counter advances even if the publish is refused. Revisions are therefore never
        // reused, but they may skip.
        long revision = ++nextCommandRevision;
        NavigationLeaseBroker.Status publishStatus =
                context.computer().publishNavigationCommands(
                        activeIdentity,
                        activeLeaseToken,
                        revision,
                        createRouteCommands(binding, output)
                );
        if (publishStatus != NavigationLeaseBroker.Status.PUBLISHED) {
            markPreempted("route_command_publish:" + publishStatus);
            return;
        }
        // The follower and binding are committed only after a successful publish. On failure this
        // tick's guidance is dropped with the preemption.
        routeFollower = nextFollower;
        activeRouteBinding = binding;
        displayPublication = new DisplayPublication(context.computer(), context.vehicle(), null, revision);
        // Keeps the selection in step with the follower's own progress. Without it, the next
        // applyRouteSelection would see an index mismatch and pull the follower back to the old
        // selection.
        routeSelection.acknowledge(output.waypointIndex());
        lastRoutePublication = new NavigationLandingResume(
                binding,
                context.vehicle(),
                context.computer().getBlockPos().asLong(),
                System.nanoTime(),
                NavigationLandingResume.configuration(
                        context.computer().getFixedWingNavigationSettings()
                ),
                context.computer(),
                activeIdentity.planningSession()
        );
        rememberOrbitPublication(context.computer());
        // Compared against the phase published on the previous tick, so this is true only on the
        // tick holding begins.
        boolean holdingEntered = output.holding()
                && taskSnapshot.phase() != NavigationTaskPhase.HOLDING;
        sampleRouteGoggleProgress(output);
        NavigationProfileDefinition.Waypoint target =
                routeFollower.resolvedRoute().paths().get(output.waypointIndex()).waypoint();
        visualTargetWorld = routeFollower.followReference() != null
                ? routeFollower.followReference()
                : new Vector3d(target.x(), target.y(), target.z());
        // && binds tighter than ||. A sample is logged on a waypoint advance, on completion while
        // not already holding, or on entering a hold.
        debugRouteControlSample(
                context,
                activeRouteBinding,
                routeDefinition,
                output,
                previousDirectionTerminal,
                revision,
                publishStatus.name(),
                output.advancedWaypoint()
                        || output.routeComplete()
                        && taskSnapshot.phase() != NavigationTaskPhase.HOLDING
                        || holdingEntered
        );
        if (output.routeComplete()
                && context.definition().waypointRoute().endBehavior().releasesControl()) {
            // Captured before releasing, so COMPLETED is published under the task that finished.
            UUID completedTaskId = taskSnapshot.taskId();
            releaseActiveLease(
                    true,
                    output.flightDirection().tracking() ? context : null
            );
            publishTaskState(
                    NavigationTaskPhase.COMPLETED,
                    NavigationTaskBlockReason.NONE,
                    "completed_route",
                    boundFingerprint,
                    completedTaskId,
                    revision
            );
            return;
        }
        if (holdingEntered) {
            publishTaskState(
                    NavigationTaskPhase.HOLDING,
                    NavigationTaskBlockReason.NONE,
                    holdingTaskMessage(context.definition().waypointRoute(), output),
                    boundFingerprint,
                    taskSnapshot.taskId(),
                    revision
            );
            return;
        }
        // Only the running snapshot is refreshed while nothing changed, that is, still holding or
        // still running. Falling through publishes RUNNING, either after an advance or when a hold
        // ends.
        if (!output.advancedWaypoint()
                && (output.holding()
                || taskSnapshot.phase() != NavigationTaskPhase.HOLDING)) {
            refreshRunningSnapshot(revision);
            return;
        }
        publishTaskState(
                NavigationTaskPhase.RUNNING,
                NavigationTaskBlockReason.NONE,
                "running_route:waypoint=" + output.waypointIndex(),
                boundFingerprint,
                taskSnapshot.taskId(),
                revision
        );
    }
    /**
     * Applies the operator's choice when a selection is pending or the follower's index has
     * drifted from it. The follower is changed in place, so when the caller later discards it, the
     * selection is discarded with it.
     */
    private void applyRouteSelection(
            NavigationRouteFollower follower,
            NavigationVehicleStateSnapshot vehicle
    ) {
        if (routeSelection.pending()
                || follower.waypointIndex() != routeSelection.waypointIndex()) {
            int previous = follower.waypointIndex();
            goggleProgress.reset();
            follower.selectWaypoint(routeSelection.waypointIndex(), vehicle);
            debugRouteSelectionApplied(previous, follower.waypointIndex());
        }
    }

}
