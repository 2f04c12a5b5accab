package ace.flight.block;

import ace.flight.api.WrenchContributor;
import ace.flight.compat.afn.AfnVariableBatchRequest;
import ace.flight.compat.afn.AfnVariableRemoteState;
import ace.flight.compat.afn.AfnVariableRemoteStatus;
import ace.flight.compat.firecontrol.FireControlMapCompat;
import ace.flight.navigation.NavigationAfnRouteResolver;
import ace.flight.navigation.NavigationAfnStartupPolicy;
import ace.flight.navigation.NavigationComputer;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControlNetworkSnapshot;
import ace.flight.navigation.NavigationDirectFlyToPlanner;
import ace.flight.navigation.NavigationFcMapRouteResolver;
import ace.flight.navigation.NavigationPlanBinding;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileFingerprint;
import ace.flight.navigation.NavigationProfileSlotSnapshot;
import ace.flight.navigation.NavigationRouteBinding;
import ace.flight.navigation.NavigationRouteCommandFactory;
import ace.flight.navigation.NavigationRouteFollower;
import ace.flight.navigation.NavigationRouteRequirements;
import ace.flight.navigation.NavigationRouteSelection;
import ace.flight.navigation.NavigationSelfRouteResolver;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.navigation.NavigationTaskPhase;
import ace.flight.navigation.NavigationTaskSnapshot;
import ace.flight.navigation.NavigationTerminalDiagnostics;
import ace.flight.navigation.NavigationTerminalProfileCompatibility;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.observation.ObservableSource;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.PhysicsStructureIdentity;
import ace.flight.redstone.RedstoneControllable;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class NavigationTerminalBlockEntity extends NavigationProfileHolderBlockEntity
        implements WrenchContributor, MenuProvider, RedstoneControllable, IHaveGoggleInformation, ObservableSource {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * 750 ms expressed in nanoseconds (750_000_000) to match System.nanoTime.
     */
    private static final long VEHICLE_STATE_MAX_AGE_NANOS = TimeUnit.MILLISECONDS.toNanos(750L);

    private final NavigationAfnRouteResolver afnRouteResolver = new NavigationAfnRouteResolver();
    private final Set<UUID> infiniteRangeChannels = new HashSet<>();
    /**
     * Each new instance gets a fresh random device id.
     */
    private UUID afnRemoteDeviceId = UUID.randomUUID();
    private UUID afnRemoteOwnerGeneration = AfnVariableBatchRequest.NIL_UUID;
    private AfnVariableRemoteStatus afnRemoteStatus = AfnVariableRemoteStatus.LOCAL_ONLY;
    private String afnRemoteDetail = "local_only";
    private long configRevision;
    private volatile NavigationControlNetworkSnapshot controlNetworkSnapshot =
            NavigationControlNetworkSnapshot.unavailable(
                    NavigationControlNetworkSnapshot.Status.UNLINKED, 0L);
    /**
     * Until a profile binds, the task reports blocked with NO_PROFILE.
     */
    private volatile NavigationTaskSnapshot taskSnapshot =
            NavigationTaskSnapshot.blocked(
                    NavigationTaskBlockReason.NO_PROFILE, "no_profile", 0L, Long.MIN_VALUE);
    private long boundSlotGeneration = -1L;
    /**
     * Long.MIN_VALUE means no AFN startup wait is in progress.
     */
    private long afnStartupWaitStartGameTime = Long.MIN_VALUE;
    @Nullable private NavigationProfileFingerprint boundFingerprint;
    private final NavigationRouteSelection routeSelection = new NavigationRouteSelection();

    /**
     * Logs only on the server and only with diagnostics on. Logging failures are swallowed.
     */
    private void debugRouteSelectionApplied(int from, int to) {
        if (!NavigationTerminalDiagnostics.isEnabled() || level == null || level.isClientSide) {
            return;
        }
        try {
            LOGGER.info("[NavigationTerminal] event=route_selection_applied"
                            + " gameTime={} dimension={} terminal={}"
                            + " taskId={} phase={} from={} to={} pending={} slotGeneration={}",
                    level.getGameTime(),
                    level.dimension().location(),
                    worldPosition,
                    taskSnapshot.taskId(),
                    taskSnapshot.phase(),
                    from,
                    to,
                    routeSelection.pending(),
                    boundSlotGeneration);
        } catch (Throwable ignored) {
            // 诊断日志的异常不能打断调用方。
        }
    }

    private void blockRouteRequirements(NavigationRouteRequirements.Result requirements) {
        // Any status other than the two listed is reported as unavailable control ports.
        NavigationTaskBlockReason reason = switch (requirements.status()) {
            case LOCAL_AUTHORITY_CONFLICT -> NavigationTaskBlockReason.AUTHORITY_CONFLICT;
            case AMBIGUOUS_PRIMARY -> NavigationTaskBlockReason.CONTROL_PORT_AMBIGUOUS;
            default -> NavigationTaskBlockReason.CONTROL_PORTS_UNAVAILABLE;
        };
        blockAndRelease(reason, requirements.reason());
    }

    private static boolean isExecutableWaypointRoute(NavigationProfileDefinition definition) {
        return definition.isWaypointRoute()
                && NavigationTerminalProfileCompatibility.isExecutable(definition);
    }

    @Nullable
    private NavigationProfileDefinition.WaypointRoute resolveRouteInputs(
            NavigationProfileDefinition.WaypointRoute route, NavigationVehicleStateSnapshot vehicle) {
        return resolveRouteInputs(route, vehicle, false);
    }

    /**
     * With observeOnly set, every failure returns null without blocking the task or releasing
     * control.
     */
    @Nullable
    private NavigationProfileDefinition.WaypointRoute resolveRouteInputs(
            NavigationProfileDefinition.WaypointRoute route, NavigationVehicleStateSnapshot vehicle,
            boolean observeOnly) {
        // Route inputs can be resolved only on a server level.
        if (!(level instanceof ServerLevel serverLevel)) {
            if (!observeOnly) {
                blockAndRelease(
                        NavigationTaskBlockReason.AFN_INPUT_UNAVAILABLE,
                        "afn_server_level_unavailable");
            }
            return null;
        }
        try {
            // Self frames are resolved before AFN and map inputs. Full self resolution runs only
            // after both have produced a route.
            if (NavigationSelfRouteResolver.usesSelf(route)) {
                UUID terminalStructureId = PhysicsStructureIdentity.getUuid(
                        AttitudeTargetUtil.getContainingSubLevel(level, worldPosition, this));
                route = NavigationSelfRouteResolver.resolveFrames(
                        route, vehicle, terminalStructureId);
            }
        } catch (Exception invalidSelf) {
            if (!observeOnly) {
                blockAndRelease(
                        NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE,
                        "self_resolution_failed:" + invalidSelf.getMessage());
            }
            return null;
        }
        NavigationAfnRouteResolver.Result resolved = afnRouteResolver.resolve(
                serverLevel, worldPosition, route, afnRemoteDeviceId, afnRemoteOwnerGeneration,
                Set.copyOf(infiniteRangeChannels));
        // Remote status is recorded even when the route is not ready, so the displayed state
        // follows every resolve attempt.
        applyAfnRemoteState(resolved.remoteState());
        if (!resolved.ready()) {
            // 启动阶段仍在宽限期内等待 AFN payload 时，不阻塞任务。
            if (!observeOnly && resolved.waitingForPayload()
                    && keepWaitingForAfnStartupPayload(serverLevel.getGameTime(), resolved.reason())) {
                return null;
            }
            if (!observeOnly) {
                blockAndRelease(
                        NavigationTaskBlockReason.AFN_INPUT_UNAVAILABLE, resolved.reason());
            }
            return null;
        }
        // A ready result ends any startup wait, so a later payload gap gets a fresh grace window.
        afnStartupWaitStartGameTime = Long.MIN_VALUE;
        NavigationProfileDefinition.WaypointRoute mapResolved;
        try {
            // A sampling failure without a message is reported as fcmap_source_unavailable.
            mapResolved = NavigationFcMapRouteResolver.resolve(
                    resolved.route(), source -> FireControlMapCompat.sample(serverLevel, source));
        } catch (RuntimeException unavailable) {
            if (!observeOnly) {
                blockAndRelease(
                        NavigationTaskBlockReason.FCMAP_INPUT_UNAVAILABLE,
                        Objects.requireNonNullElse(unavailable.getMessage(), "fcmap_source_unavailable"));
            }
            return null;
        }
        // A route that no longer uses self after map resolution is returned unchanged.
        if (!NavigationSelfRouteResolver.usesSelf(mapResolved)) {
            return mapResolved;
        }
        try {
            UUID terminalStructureId = PhysicsStructureIdentity.getUuid(
                    AttitudeTargetUtil.getContainingSubLevel(level, worldPosition, this));
            return NavigationSelfRouteResolver.resolve(
                    mapResolved, vehicle, terminalStructureId);
        } catch (Exception invalidSelf) {
            if (!observeOnly) {
                blockAndRelease(
                        NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE,
                        "self_resolution_failed:" + invalidSelf.getMessage());
            }
            return null;
        }
    }

    private void applyAfnRemoteState(AfnVariableRemoteState state) {
        boolean changed = afnRemoteStatus != state.status()
                || !Objects.equals(afnRemoteDetail, state.detail());
        afnRemoteStatus = state.status();
        afnRemoteDetail = state.detail();
        // A cleared configuration drops the infinite-range channels and the owner generation
        // together. It bumps the revision only when channels were actually present.
        if (state.configurationCleared()) {
            if (!infiniteRangeChannels.isEmpty()) {
                infiniteRangeChannels.clear();
                afnRemoteOwnerGeneration = AfnVariableBatchRequest.NIL_UUID;
                // The revision never wraps: at Long.MAX_VALUE it throws instead of reusing an old
                // value.
                if (configRevision == Long.MAX_VALUE) {
                    throw new IllegalStateException("navigation terminal config revision exhausted");
                }
                configRevision++;
                changed = true;
            }
        } else if (!AfnVariableBatchRequest.NIL_UUID.equals(state.ownerGeneration())
                && !state.ownerGeneration().equals(afnRemoteOwnerGeneration)) {
            // 记录远端报告的新 owner 代际。
            afnRemoteOwnerGeneration = state.ownerGeneration();
            changed = true;
        }
        // Marking dirty and syncing happen only when status, detail, channels or owner generation
        // changed, so repeated identical states cost nothing.
        if (changed) {
            setChanged();
            sendData();
        }
    }

    private boolean keepWaitingForAfnStartupPayload(long gameTime, String detail) {
        if (taskSnapshot.phase() != NavigationTaskPhase.STARTING) {
            return false;
        }
        // The wait start is reset when no wait is running (Long.MIN_VALUE) or game time has moved
        // backwards, so the grace window never begins in the future. STARTING is published again
        // only when the window is reset, not on every waiting tick.
        if (afnStartupWaitStartGameTime == Long.MIN_VALUE
                || gameTime < afnStartupWaitStartGameTime) {
            afnStartupWaitStartGameTime = gameTime;
            publishTaskState(NavigationTaskPhase.STARTING, NavigationTaskBlockReason.NONE,
                    detail, boundFingerprint, taskSnapshot.taskId(), -1L);
        }
        return NavigationAfnStartupPolicy.withinGrace(afnStartupWaitStartGameTime, gameTime);
    }

    private static String holdingTaskMessage(NavigationProfileDefinition.WaypointRoute route,
            NavigationRouteFollower.Output output) {
        // The hover message needs both a hovering follower and a HOVER end behavior. Otherwise the
        // task is holding the last target.
        return output.hovering() && route.endBehavior() == NavigationProfileDefinition.EndBehavior.HOVER
                ? "hovering_at_route_target" : "holding_last_route_target";
    }

    @Nullable
    private ExecutionContext resolveExecutionContext() {
        NavigationProfileSlotSnapshot slot = getProfileSlotSnapshot();
        // Binding is checked first, and orElseThrow relies on a matching binding carrying a
        // definition.
        if (!profileBindingMatches(slot)) {
            blockAndRelease(NavigationTaskBlockReason.PROFILE_CHANGED, "profile_binding_changed");
            return null;
        }
        NavigationProfileDefinition definition = slot.definition().orElseThrow();
        NavigationTaskBlockReason schemaReason =
                NavigationTerminalProfileCompatibility.blockReason(definition);
        if (schemaReason != NavigationTaskBlockReason.NONE) {
            blockAndRelease(schemaReason, "unsupported_profile_schema:"
                    + definition.schemaVersion());
            return null;
        }
        // When this wait is active, the method returns without a block reason of its own here.
        if (waitForAutomaticAfnAuthorization()) {
            return null;
        }
        // The volatile snapshot is read once so all network checks below see the same state.
        NavigationControlNetworkSnapshot network = controlNetworkSnapshot;
        // No default branch: adding a status constant breaks compilation until it is mapped here.
        NavigationTaskBlockReason networkReason = switch (network.status()) {
            case UNLINKED -> NavigationTaskBlockReason.UNLINKED;
            case COMPUTER_UNAVAILABLE -> NavigationTaskBlockReason.COMPUTER_UNAVAILABLE;
            case LINK_MISMATCH -> NavigationTaskBlockReason.LINK_MISMATCH;
            case AVAILABLE -> NavigationTaskBlockReason.NONE;
        };
        if (networkReason != NavigationTaskBlockReason.NONE) {
            blockAndRelease(networkReason, "network:" + network.status());
            return null;
        }
        if (!network.computerWorking()) {
            blockAndRelease(
                    NavigationTaskBlockReason.COMPUTER_NOT_WORKING, "computer_not_working");
            return null;
        }
        // 模式 0 为工作模式。
        if (network.computerMode() != 0) {
            blockAndRelease(
                    NavigationTaskBlockReason.WRONG_COMPUTER_MODE,
                    "computer_not_in_work_mode");
            return null;
        }
        String profileDimension = definition.isWaypointRoute()
                ? definition.waypointRoute().dimension().toString()
                : definition.target().dimension().toString();
        // A network without a dimension counts as a mismatch.
        if (network.dimensionId() == null || !profileDimension.equals(network.dimensionId())) {
            blockAndRelease(
                    NavigationTaskBlockReason.WRONG_DIMENSION, "target_dimension_mismatch");
            return null;
        }
        NavigationComputer computer = linkedComputer();
        if (computer == null) {
            blockAndRelease(NavigationTaskBlockReason.COMPUTER_UNAVAILABLE, "linked_computer_unavailable");
            return null;
        }
        NavigationVehicleStateSnapshot vehicle = computer.getNavigationVehicleStateSnapshot();
        if (!vehicle.available()) {
            blockAndRelease(NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE, vehicle.reason());
            return null;
        }
        // Freshness uses wall-clock nanoTime with a 750 ms limit, independent of game ticks.
        if (!vehicle.isFreshAt(System.nanoTime(), VEHICLE_STATE_MAX_AGE_NANOS)) {
            blockAndRelease(NavigationTaskBlockReason.VEHICLE_STATE_STALE, "vehicle_state_stale");
            return null;
        }
        // The network dimension is already known to be non-null here, so a vehicle without a
        // dimension fails this check.
        if (!Objects.equals(network.dimensionId(), vehicle.dimensionId())) {
            blockAndRelease(
                    NavigationTaskBlockReason.WRONG_DIMENSION, "vehicle_dimension_mismatch");
            return null;
        }
        return new ExecutionContext(definition, network, computer, vehicle);
    }

    private Map<NavigationControlDomain, NavigationControlCommand> createCommands(
            NavigationPlanBinding binding, NavigationDirectFlyToPlanner.Output output) {
        Map<NavigationControlDomain, NavigationControlCommand> commands = new HashMap<>();
        NavigationControlDomain velocityY = NavigationControlDomain.axis(
                binding.velocityControllerIndex(), binding.velocityNodeIncarnation(),
                NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y);
        // The vertical body velocity axis is suppressed only when it is bound. The altitude axis
        // drives height instead.
        if (binding.domains().contains(velocityY)) {
            commands.put(velocityY, NavigationControlCommand.Axis.SUPPRESS);
        }
        commands.put(NavigationControlDomain.participation(
                        binding.velocityControllerIndex(), binding.velocityNodeIncarnation()),
                NavigationControlCommand.Participation.REQUEST_ON);
        commands.put(NavigationControlDomain.axis(
                binding.velocityControllerIndex(), binding.velocityNodeIncarnation(),
                        NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X),
                NavigationControlCommand.Axis.track(output.desiredBodyVelocityX()));
        commands.put(NavigationControlDomain.axis(
                binding.velocityControllerIndex(), binding.velocityNodeIncarnation(),
                        NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z),
                NavigationControlCommand.Axis.track(output.desiredBodyVelocityZ()));
        commands.put(NavigationControlDomain.participation(
                        binding.altitudeControllerIndex(), binding.altitudeNodeIncarnation()),
                NavigationControlCommand.Participation.REQUEST_ON);
        commands.put(NavigationControlDomain.axis(
                        binding.altitudeControllerIndex(), binding.altitudeNodeIncarnation(),
                        NavigationControlDomain.SemanticAxis.ALTITUDE),
                NavigationControlCommand.Axis.track(output.altitudeTarget()));
        if (binding.usesAttitudeHold()) {
            commands.put(NavigationControlDomain.participation(
                            binding.attitudeControllerIndex(), binding.attitudeNodeIncarnation()),
                    NavigationControlCommand.Participation.REQUEST_ON);
        }
        // Every bound participation domain not requested above is explicitly switched off, so no
        // bound controller is left in an unspecified state.
        for (NavigationControlDomain domain : binding.domains()) {
            if (domain instanceof NavigationControlDomain.Participation && !commands.containsKey(domain)) {
                commands.put(domain, NavigationControlCommand.Participation.REQUEST_OFF);
            }
        }
        // The bundle must cover exactly the bound domains. A velocity or altitude axis that the
        // binding lacks makes this throw rather than send an unbound command.
        if (!commands.keySet().equals(binding.domains())) {
            throw new IllegalStateException("navigation command bundle is incomplete");
        }
        // The returned map is immutable.
        return Map.copyOf(commands);
    }

    private Map<NavigationControlDomain, NavigationControlCommand> createRouteCommands(
            NavigationRouteBinding binding, NavigationRouteFollower.Output output) {
        return NavigationRouteCommandFactory.create(binding, output);
    }

    private record ExecutionContext(NavigationProfileDefinition definition,
                                    NavigationControlNetworkSnapshot network,
                                    NavigationComputer computer,
                                    NavigationVehicleStateSnapshot vehicle) {
    }
}
