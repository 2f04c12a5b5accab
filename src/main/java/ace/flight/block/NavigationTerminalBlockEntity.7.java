package ace.flight.block;

import ace.flight.api.WrenchContributor;
import ace.flight.navigation.NavigationComputer;
import ace.flight.navigation.NavigationControlNetworkSnapshot;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.navigation.NavigationDirectFlyToPlanner;
import ace.flight.navigation.NavigationForwardReferenceSnapshot;
import ace.flight.navigation.NavigationPlanBinding;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationRouteBinding;
import ace.flight.navigation.NavigationRouteFollower;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.navigation.NavigationTaskSnapshot;
import ace.flight.navigation.NavigationTerminalDiagnostics;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.observation.ObservableSource;
import ace.flight.redstone.RedstoneControllable;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.UUID;
import net.minecraft.world.MenuProvider;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Block entity for a navigation terminal that holds a profile; this part only writes diagnostic
 * log lines about the control it publishes. Each event kind is keyed by task id, so a new task
 * logs its first state again.
 */
public final class NavigationTerminalBlockEntity extends NavigationProfileHolderBlockEntity implements WrenchContributor,
        MenuProvider,
        RedstoneControllable,
        IHaveGoggleInformation,
        ObservableSource {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Starts blocked with NO_PROFILE until a real task snapshot replaces it. Volatile so a read
     * always sees a whole published snapshot.
     */
    private volatile NavigationTaskSnapshot taskSnapshot = NavigationTaskSnapshot.blocked(
            NavigationTaskBlockReason.NO_PROFILE, "no_profile", 0L, Long.MIN_VALUE);

    /**
     * Starts at -1 and is logged as slotGeneration in every control sample.
     */
    private long boundSlotGeneration = -1L;

    /**
     * Logged as the current dwell count against the profile's configured dwellTicks.
     */
    private int arrivalDwellTicks;

    /**
     * Last logged landing-plan key, as "taskId:state". A line is written only when this changes.
     */
    private String lastLandingEventKey;

    private String lastLandingSafetyKey;

    private String lastLandingReturnArcKey;

    private String lastLandingCandidateKey;

    /**
     * Long.MIN_VALUE means no candidate sample has been logged yet. It is passed as the last tick
     * to shouldSampleRouteSignal.
     */
    private long lastLandingCandidateTick = Long.MIN_VALUE;

    /**
     * Limits orbit-budget lines by physics time and key. It is reset whenever diagnostics are off
     * or there is no route follower.
     */
    private final NavigationTerminalDiagnostics.ManeuverSampler orbitBudgetSampler =
            new NavigationTerminalDiagnostics.ManeuverSampler();

    /**
     * Null when no route is followed. The landing and orbit events are then skipped, and route
     * samples log null or "none" for follower fields.
     */
    @Nullable
    private NavigationRouteFollower routeFollower;

    /**
     * One tick's profile, network, computer and vehicle snapshots, passed together so a log line
     * reads from a single consistent set.
     */
    private record ExecutionContext(
            NavigationProfileDefinition definition,
            NavigationControlNetworkSnapshot network,
            NavigationComputer computer,
            NavigationVehicleStateSnapshot vehicle) {
    }

    /**
     * Logs one direct fly-to control sample. The waypoint index is -1 and capture is false because
     * this plan has no waypoints. Any Throwable is swallowed so logging can never break the
     * control tick.
     */
    private void debugLegacyControlSample(ExecutionContext context, NavigationPlanBinding binding,
            NavigationDirectFlyToPlanner.Output output, long commandRevision, String publishStatus, boolean force) {
        UUID taskId = taskSnapshot.taskId();
        if (!shouldLogControlSample(taskId, -1, output.arrived(), false, force)) {
            return;
        }
        try {
            NavigationVehicleStateSnapshot vehicle = context.vehicle();
            NavigationProfileDefinition definition = context.definition();
            NavigationProfileDefinition.Target target = definition.target();
            // Velocity error is desired minus measured in body axes. For example, desired 5.0 and
            // measured 3.5 log 1.5.
            double errorBodyX = output.desiredBodyVelocityX() - vehicle.bodyVelocityX();
            double errorBodyZ = output.desiredBodyVelocityZ() - vehicle.bodyVelocityZ();
            // SLF4J fills the {} placeholders in array order, so a missing or extra entry shifts
            // every later field.
            LOGGER.info("[NavigationTerminal] event=control_sample plan=direct_fly_to gameTime={} dimension={} terminal={} " +
                            "computer={} structureUuid={} taskId={} phase={} profileSchema={} " +
                            "profileDocumentId={} profileDefinitionRevision={} profileHash={} slotGeneration={} " +
                            "topologyEpoch={} networkRevision={} commandRevision={} publishStatus={} " +
                            "vehicleSampleAgeMs={} targetWorld=({},{},{}) horizontalDistance={} verticalError={} " +
                            "positionReached={} speedReached={} arrived={} dwell={}/{} inputPositionWorld=({},{},{}) " +
                            "inputOrientationQuaternion=({},{},{},{}) inputVelocityWorld=({},{},{}) " +
                            "inputVelocityBody=({},{},{}) publishedTargetVelocityBodyXZ=({},{}) " +
                            "velocityErrorBodyXZ=({},{}) publishedAltitudeTarget={} controllers=(velocity={},altitude={},attitude={})",
                    new Object[]{
                            level.getGameTime(), context.network().dimensionId(), worldPosition,
                            context.network().computerPosition(), vehicle.structureId(), taskId,
                            taskSnapshot.phase(), definition.schemaVersion(),
                            definition.documentId(), definition.definitionRevision(),
                            shortProfileHash(definition.canonicalHash()), boundSlotGeneration,
                            context.network().topologyEpoch(),
                            context.network().revision(), commandRevision, publishStatus,
                            vehicleSampleAgeMillis(vehicle), target.x(), target.y(), target.z(),
                            output.horizontalDistance(), output.verticalError(),
                            output.positionReached(), output.speedReached(), output.arrived(),
                            arrivalDwellTicks, definition.directFlyTo().dwellTicks(),
                            vehicle.positionX(), vehicle.positionY(), vehicle.positionZ(),
                            vehicle.quaternionX(), vehicle.quaternionY(), vehicle.quaternionZ(),
                            vehicle.quaternionW(), vehicle.worldVelocityX(), vehicle.worldVelocityY(),
                            vehicle.worldVelocityZ(), vehicle.bodyVelocityX(), vehicle.bodyVelocityY(),
                            vehicle.bodyVelocityZ(), output.desiredBodyVelocityX(),
                            output.desiredBodyVelocityZ(), errorBodyX, errorBodyZ, output.altitudeTarget(),
                            binding.velocityControllerIndex(), binding.altitudeControllerIndex(),
                            binding.attitudeControllerIndex()
                    });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Updates and logs the landing, safety, return-arc, orbit and candidate events first, then the
     * rate-limited control sample. The events are logged even when the control sample is skipped.
     */
    private void debugRouteControlSample(ExecutionContext context, NavigationRouteBinding binding,
            NavigationProfileDefinition.WaypointRoute resolvedRoute, NavigationRouteFollower.Output output,
            int waypointFrom, long commandRevision, String publishStatus, boolean force) {
        UUID taskId = taskSnapshot.taskId();
        // With diagnostics off, this clears the landing-event, safety and candidate keys and the
        // candidate tick. Once diagnostics are turned back on, the current state is logged again.
        if (!NavigationTerminalDiagnostics.isEnabled()) {
            lastLandingCandidateKey = null;
            lastLandingEventKey = null;
            lastLandingCandidateTick = Long.MIN_VALUE;
            lastLandingSafetyKey = null;
        } else if (routeFollower != null) {
            // Prefixing the task id makes an identical follower state in a new task count as a
            // change.
            String key = taskId + ":" + routeFollower.fixedWingEventKey();
            if (!key.equals(lastLandingEventKey)) {
                lastLandingEventKey = key;
                try {
                    LOGGER.info("[NavigationTerminal] event=landing_plan_change " +
                                    "taskId={} commandRevision={} vehicle={} state={} detail={} output={}",
                            taskId, commandRevision, context.vehicle(), key,
                            routeFollower.fixedWingLandingTelemetry(), output);
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (NavigationTerminalDiagnostics.isEnabled() && routeFollower != null) {
            String safetyKey = taskId + ":" + routeFollower.fixedWingLandingSafetyKey();
            // A "none" safety key is neither logged nor stored. So the sequence A, none, A logs A
            // only once.
            if (!"none".equals(routeFollower.fixedWingLandingSafetyKey()) &&
                    !safetyKey.equals(lastLandingSafetyKey)) {
                lastLandingSafetyKey = safetyKey;
                try {
                    LOGGER.info("[NavigationTerminal] event=landing_safety_transition taskId={} " +
                                    "commandRevision={} publishStatus={} vehicle={} detail={}",
                            taskId, commandRevision, publishStatus, context.vehicle(),
                            routeFollower.fixedWingLandingSafetyTelemetry());
                } catch (RuntimeException ignored) {
                }
            }
            String returnArc = routeFollower.fixedWingReturnConnectorDiagnosticKey();
            // Null means no return connector. The last return-arc key is then kept unchanged.
            if (returnArc != null) {
                String returnArcKey = taskId + ":" + returnArc;
                if (!returnArcKey.equals(lastLandingReturnArcKey)) {
                    lastLandingReturnArcKey = returnArcKey;
                    NavigationVehicleStateSnapshot vehicle = context.vehicle();
                    try {
                        LOGGER.info("[NavigationTerminal] event=landing_return_arc_transition " +
                                        "structureUuid={} terminal={} taskId={} commandRevision={} " +
                                        "publishStatus={} physicsTime={} " +
                                        "sampledNanos={} {}",
                                vehicle.structureId(), worldPosition, taskId, commandRevision,
                                publishStatus, vehicle.physicsTimeSeconds(), vehicle.sampledNanos(),
                                routeFollower.fixedWingReturnConnectorDiagnostic());
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            // Orbit key "none" is never sampled. Otherwise the sampler decides from physics time
            // and the task-prefixed key whether a line is due. A failure only drops this line.
            try {
                String orbitKey = routeFollower.fixedWingOrbitBudgetKey();
                if (!"none".equals(orbitKey) && orbitBudgetSampler.sample(
                        context.vehicle().physicsTimeSeconds(), taskId + ":" + orbitKey)) {
                    LOGGER.info("[NavigationTerminal] event=orbit_budget structureUuid={} terminal={} " +
                                    "taskId={} physicsTime={} sampledNanos={} commandRevision={} publishStatus={} orbit={} " +
                                    "detail={} meaning=planning_budget_not_maximum_speed",
                            context.vehicle().structureId(), worldPosition, taskId,
                            context.vehicle().physicsTimeSeconds(), context.vehicle().sampledNanos(),
                            commandRevision, publishStatus, routeFollower.orbitTelemetry(),
                            routeFollower.fixedWingOrbitBudgetTelemetry());
                }
            } catch (RuntimeException ignored) {
            }
        } else {
            // Reset here so the first orbit sample after diagnostics return, or after a follower
            // appears, starts fresh.
            orbitBudgetSampler.reset();
        }
        // Server side only, and level must be present because the sample uses game time.
        if (NavigationTerminalDiagnostics.isEnabled() && routeFollower != null && level != null && !level.isClientSide) {
            String candidateKey = taskId + ":" + routeFollower.fixedWingLandingCandidateKey();
            long now = level.getGameTime();
            // A changed candidate key is passed as a flag to the sampler together with the last
            // sampled tick. The tick and key are stored only when a line is actually written.
            if (!"none".equals(routeFollower.fixedWingLandingCandidateKey()) &&
                    NavigationTerminalDiagnostics.shouldSampleRouteSignal(
                            now, lastLandingCandidateTick, !candidateKey.equals(lastLandingCandidateKey))) {
                // Updated only on a logged sample, so the next rate check measures from the last
                // written line.
                lastLandingCandidateTick = now;
                lastLandingCandidateKey = candidateKey;
                try {
                    LOGGER.info("[NavigationTerminal] event=landing_candidate_sample taskId={} " +
                                    "commandRevision={} vehicle={} detail={}",
                            taskId, commandRevision, context.vehicle(),
                            routeFollower.fixedWingLandingCandidateTelemetry());
                } catch (RuntimeException ignored) {
                }
            }
        }
        // Gates only the control sample below; the event lines above have already run.
        if (!shouldLogControlSample(taskId, output.waypointIndex(), output.arrived(),
                output.captureActive(), force)) {
            return;
        }
        try {
            NavigationVehicleStateSnapshot vehicle = context.vehicle();
            NavigationProfileDefinition definition = context.definition();
            NavigationProfileDefinition.WaypointRoute route = definition.waypointRoute();
            // The authored route and the resolved route are indexed with the same waypoint index.
            // A list that is too short throws, and the catch below drops the whole sample.
            NavigationProfileDefinition.PathEntry profilePath =
                    route.paths().get(output.waypointIndex());
            NavigationProfileDefinition.PathEntry path = resolvedRoute.paths().get(output.waypointIndex());
            // Both targets are logged so the authored waypoint can be compared with the one
            // actually flown.
            NavigationProfileDefinition.Waypoint profileTarget = profilePath.waypoint();
            NavigationProfileDefinition.Waypoint target = path.waypoint();
            NavigationProfileDefinition.AxisSetting effectivePitch = path.pitch();
            NavigationProfileDefinition.AxisSetting effectiveRoll = path.roll();
            NavigationProfileDefinition.AxisSetting effectiveYaw = path.yaw();
            // While hovering, the logged axes are the route's hover attitude as fixed angles
            // instead of the path's settings. A missing hover attitude throws and drops the
            // sample.
            if (output.hovering()) {
                NavigationProfileDefinition.HoverAttitude hover = route.hoverAttitude().orElseThrow();
                effectivePitch = new NavigationProfileDefinition.FixedAngle(hover.pitchDegrees());
                effectiveRoll = new NavigationProfileDefinition.FixedAngle(hover.rollDegrees());
                effectiveYaw = new NavigationProfileDefinition.FixedAngle(hover.yawDegrees());
            }
            NavigationControllerSettings.BodyVelocity linear = binding.velocitySettings();
            NavigationControllerSettings.BodyAngularVelocity angular =
                    binding.angularVelocitySettings();
            NavigationForwardReferenceSnapshot forward = binding.forwardReference();
            // Per-axis error is desired minus measured body velocity. For example, desired Y 0.0
            // and measured -0.8 log 0.8.
            double errorVelocityX = output.desiredBodyVelocityX() - vehicle.bodyVelocityX();
            double errorVelocityY = output.desiredBodyVelocityY() - vehicle.bodyVelocityY();
            double errorVelocityZ = output.desiredBodyVelocityZ() - vehicle.bodyVelocityZ();
            double errorAngularVelocityX = output.desiredBodyAngularVelocityX() - vehicle.bodyAngularVelocityX();
            double errorAngularVelocityY = output.desiredBodyAngularVelocityY() - vehicle.bodyAngularVelocityY();
            double errorAngularVelocityZ = output.desiredBodyAngularVelocityZ() - vehicle.bodyAngularVelocityZ();
            // The logged controller is the flight controller while the flight direction is
            // tracking, otherwise the angular-velocity controller.
            LOGGER.info("[NavigationTerminal] event=attitude_sample mode={} controller={} suppressed={} direction={}",
                    path.attitudeControl().serializedName(), output.flightDirection().tracking()
                            ? binding.flightController().index() : binding.angularVelocityController().index(),
                    controllerIndexes(binding.suppressors()), output.flightDirection());

            // A missing angular-velocity controller logs index 0 with a null incarnation. Missing
            // angular settings log null for each axis.
            LOGGER.info("[NavigationTerminal] event=control_sample plan=waypoint_route gameTime={} dimension={} " +
                            "terminal={} computer={} structureUuid={} taskId={} phase={} " +
                            "profileSchema={} profileName={} profileDocumentId={} profileDefinitionRevision={} " +
                            "profileHash={} slotGeneration={} topologyEpoch={} networkRevision={} commandRevision={} " +
                            "publishStatus={} vehicleSampleAgeMs={} waypointFrom={} waypointTo={} waypointCount={} " +
                            "profileTarget=({},{},{}) targetWorld=({},{},{}) " +
                            "distance={} flightPreset={} orbit={} follow={} smooth={} fixedWingStage={} landing={} braking=(active={},approachSpeed={},availableDeceleration={},responseDistance={},estimatedStoppingDistance={},targetSpeed={}) " +
                            "endBehavior={} final={} advanced={} arrival=(positionReached={},speedReached={},attitudeSettled={},captureActive={}) arrived={} routeComplete={} holding={} hovering={} " +
                            "dwell={} profileThrottle=(linear={},angular={}) profileAxes=(pitch={},roll={},yaw={}) " +
                            "inputPositionWorld=({},{},{}) inputOrientationQuaternion=({},{},{},{}) " +
                            "inputVelocityWorld=({},{},{}) inputVelocityBody=({},{},{}) inputAngularVelocityBody=({},{},{}) " +
                            "publishedTargetVelocityBody=({},{},{}) velocityErrorBody=({},{},{}) " +
                            "publishedTargetAngularVelocityBody=({},{},{}) angularVelocityErrorBody=({},{},{}) " +
                            "controllers=(velocity={}:{},angular={}:{}) " +
                            "suppressors=(altitude={},attitude={}) " +
                            "forward=(status={},facing={},source={},revision={}) " +
                            "linearAxisConfig=(x={},y={},z={}) angularAxisConfig=(x={},y={},z={})",
                    new Object[]{
                            level.getGameTime(), context.network().dimensionId(), worldPosition,
                            context.network().computerPosition(), vehicle.structureId(), taskId,
                            taskSnapshot.phase(), definition.schemaVersion(), route.profileName(),
                            definition.documentId(), definition.definitionRevision(),
                            shortProfileHash(definition.canonicalHash()), boundSlotGeneration,
                            context.network().topologyEpoch(), context.network().revision(),
                            commandRevision, publishStatus, vehicleSampleAgeMillis(vehicle),
                            waypointFrom, output.waypointIndex(), route.paths().size(),
                            profileTarget.x(), profileTarget.y(), profileTarget.z(),
                            target.x(), target.y(), target.z(),
                            output.distanceToWaypoint(), path.flightPreset(),
                            routeFollower == null ? null : routeFollower.orbitTelemetry(),
                            routeFollower == null ? null : routeFollower.followTelemetry(),
                            routeFollower == null ? null : routeFollower.smoothTelemetry(),
                            routeFollower == null ? "none" : routeFollower.fixedWingStage(),
                            routeFollower == null ? "none" : routeFollower.fixedWingLandingTelemetry(),
                            output.brakingActive(), output.approachSpeed(),
                            output.availableBrakingDeceleration(),
                            output.brakingResponseDistance(),
                            output.estimatedStoppingDistance(),
                            output.brakingTargetSpeed(),
                            route.endBehavior(),
                            output.finalWaypoint(), output.advancedWaypoint(), output.positionReached(),
                            output.speedReached(), output.attitudeSettled(), output.captureActive(),
                            output.arrived(), output.routeComplete(), output.holding(), output.hovering(),
                            output.arrivalDwellTicks(), path.linearVelocityThrottle(), path.angularVelocityThrottle(),
                            effectivePitch, effectiveRoll, effectiveYaw,
                            vehicle.positionX(), vehicle.positionY(), vehicle.positionZ(),
                            vehicle.quaternionX(), vehicle.quaternionY(), vehicle.quaternionZ(),
                            vehicle.quaternionW(), vehicle.worldVelocityX(), vehicle.worldVelocityY(),
                            vehicle.worldVelocityZ(), vehicle.bodyVelocityX(), vehicle.bodyVelocityY(),
                            vehicle.bodyVelocityZ(), vehicle.bodyAngularVelocityX(),
                            vehicle.bodyAngularVelocityY(), vehicle.bodyAngularVelocityZ(),
                            output.desiredBodyVelocityX(), output.desiredBodyVelocityY(),
                            output.desiredBodyVelocityZ(), errorVelocityX, errorVelocityY, errorVelocityZ,
                            output.desiredBodyAngularVelocityX(), output.desiredBodyAngularVelocityY(),
                            output.desiredBodyAngularVelocityZ(), errorAngularVelocityX,
                            errorAngularVelocityY, errorAngularVelocityZ,
                            binding.velocityController().index(), binding.velocityController().nodeIncarnation(),
                            binding.angularVelocityController() == null ? 0 : binding.angularVelocityController().index(),
                            binding.angularVelocityController() == null
                                    ? null
                                    : binding.angularVelocityController().nodeIncarnation(),
                            controllerIndexes(binding.altitudeSuppressors()),
                            controllerIndexes(binding.attitudeSuppressors()),
                            forward.status(), forward.facing(), forward.sourcePos(), forward.revision(),
                            linear.x(), linear.y(), linear.z(),
                            angular == null ? null : angular.x(),
                            angular == null ? null : angular.y(),
                            angular == null ? null : angular.z()
                    });
        } catch (Throwable ignored) {
        }
    }
}
