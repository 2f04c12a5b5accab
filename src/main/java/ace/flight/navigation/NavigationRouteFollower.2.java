package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;
import java.util.Locale;
import java.util.Objects;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class NavigationRouteFollower {
    private final NavigationProfileDefinition.WaypointRoute inputRoute;
    private NavigationProfileDefinition.WaypointRoute route;
    private final NavigationPathEntryOrigins entryOrigins;
    private final BodyForwardFacing bodyForward;
    private final NavigationControllerSettings.BodyVelocity linearSettings;
    private final NavigationControllerSettings.BodyAngularVelocity angularSettings;
    private final Constants constants;
    private int waypointIndex;
    private Vector3d segmentStart;
    private Vector3d lastDirectionWorld;
    private Vector3d lastAttitudeForwardWorld;
    private Vector3d lastAttitudeReferenceUpWorld;
    private double lastAttitudePhysicsTime;
    private long lastAttitudeSampleNanos;
    private double referenceRecoveryDirection;
    private boolean brakingActive;
    private Vector3d brakingTargetWorld = new Vector3d();
    private double minimumBrakingDistance = -1.0;
    private double brakingTargetSpeedLimit = -1.0;
    private int arrivalDwellTicks;
    private boolean holding;
    private OrbitProgress orbitProgress;
    private OrbitTelemetry orbitTelemetry;
    private boolean manualSelectionPending;
    private NavigationControllerSettings.MouseFlight flightTerminalSettings;
    private SmoothDirectGuidance smoothGuidance;
    private FollowTrajectoryGuidance followGuidance;
    private FixedWingFollowWait fixedWingFollowWait;
    private FixedWingFollowWait.Plan fixedWingFollowPlan;
    private FixedWingOrbitTransition fixedWingFollowTransition;

    private FixedWingSpeedReference fixedWingFollowSpeed = new FixedWingSpeedReference();
    private double targetObservationTime = Double.NaN;
    private Vector3d fixedWingExitPoint;

    private int fixedWingExitWaypoint = -1;
    private boolean fixedWingCruiseEntered;
    private FixedWingApproach fixedWingApproach;
    private boolean fixedWingSpeedRecovering;
    private FixedWingOrbitTransition fixedWingOrbitTransition;
    private FixedWingOrbitEntry fixedWingOrbitEntry;
    private FixedWingOrbitSpeed fixedWingOrbitSpeed;
    private FixedWingGroundRoll fixedWingGroundRoll;
    private FixedWingLandingApproach fixedWingLanding;

    private FixedWingManeuverEnvelope fixedWingManeuver = new FixedWingManeuverEnvelope();
    private Vector3d fixedWingDepartureOrigin;
    private Vector3d fixedWingInitialForward;
    private boolean fixedWingTakeoffClimbing;
    private boolean fixedWingAdmitted;
    private boolean fixedWingAirspeedLimited;
    private FixedWingSpeedReference fixedWingTakeoffSpeed = new FixedWingSpeedReference();
    private FixedWingSpeedReference fixedWingCreativeOrbitSpeed = new FixedWingSpeedReference();
    private FixedWingPitchTrim fixedWingPitchTrim = new FixedWingPitchTrim();
    private double fixedWingPreviousPathPitch = Double.NaN;
    private double fixedWingPreviousBank;
    private FixedWingTakeoffTransition fixedWingTakeoffTransition = new FixedWingTakeoffTransition();
    private int fixedWingApproachWaypoint = -1;
    private Vector3d fixedWingPreviousPosition;
    private Vector3d fixedWingLaunchHeading;

    /**
     * The attitude reference is kept as scalars, so it can pass across rebuilds without sharing
     * vectors.
     */
    private record AttitudeFrame(
            double forwardWorldX,
            double forwardWorldY,
            double forwardWorldZ,
            double referenceUpWorldX,
            double referenceUpWorldY,
            double referenceUpWorldZ,
            double physicsTimeSeconds,
            long sampledNanos,
            double recoveryDirection
    ) {
        private Vector3d forwardWorld() {
            return new Vector3d(forwardWorldX, forwardWorldY, forwardWorldZ);
        }

        private Vector3d referenceUpWorld() {
            return new Vector3d(referenceUpWorldX, referenceUpWorldY, referenceUpWorldZ);
        }
    }

    /**
     * The order sets precedence. Ground roll comes first, then takeoff climb, acceleration and
     * landing. Speed recovery, follow and orbit come next, and the approach phase is last.
     */
    public String fixedWingStage() {
        if (fixedWingGroundRoll != null) {
            return fixedWingGroundRoll.stage();
        }
        if (fixedWingTakeoffClimbing) {
            return fixedWingAirspeedLimited ? "takeoff_speed_recovery" : "takeoff_climb";
        }
        if (fixedWingAccelerating()) {
            return "accelerating";
        }
        if (fixedWingLanding != null) {
            return fixedWingLanding.stage();
        }
        if (fixedWingSpeedRecovering) {
            return "speed_recovery";
        }
        if (fixedWingCruiseEntered && fixedWingFollowPlan != null) {
            return fixedWingFollowPlan.waiting() ? "follow_waiting" : "follow_tracking";
        }
        if (fixedWingCruiseEntered && orbitTelemetry != null) {
            return fixedWingOrbitEntry == null ? "orbit" : fixedWingOrbitEntry.stage();
        }
        return fixedWingApproach == null ? "none" : fixedWingApproach.phase().name().toLowerCase(Locale.ROOT);
    }

    /**
     * Accelerating means a launch heading exists but neither takeoff climb nor cruise has started.
     */
    public boolean fixedWingAccelerating() {
        return fixedWingLaunchHeading != null && !fixedWingCruiseEntered && !fixedWingTakeoffClimbing;
    }

    public NavigationRouteFollower(
            NavigationProfileDefinition.WaypointRoute route,
            BodyForwardFacing bodyForward,
            NavigationControllerSettings.BodyVelocity linearSettings,
            NavigationControllerSettings.BodyAngularVelocity angularSettings,
            Constants constants,
            NavigationVehicleStateSnapshot initialVehicle
    ) {
        this(route, bodyForward, linearSettings, angularSettings, constants, initialVehicle, null, null, null);
    }

    private NavigationRouteFollower(
            NavigationProfileDefinition.WaypointRoute route,
            BodyForwardFacing bodyForward,
            NavigationControllerSettings.BodyVelocity linearSettings,
            NavigationControllerSettings.BodyAngularVelocity angularSettings,
            Constants constants,
            NavigationVehicleStateSnapshot initialVehicle,
            Progress progress,
            AttitudeFrame attitudeFrame,
            NavigationPathEntryOrigins previousOrigins
    ) {
        inputRoute = Objects.requireNonNull(route, "route");
        // The origins are copied rather than shared, so a rebuilt follower can record entries
        // without changing the instance it came from.
        entryOrigins = previousOrigins == null
                ? new NavigationPathEntryOrigins()
                : new NavigationPathEntryOrigins(previousOrigins);
        // Only a fresh follower records an entry, at the resumed index or waypoint 0. A rebuilt
        // follower keeps the origins it inherited instead of re-entering at the current vehicle
        // position.
        if (previousOrigins == null) {
            entryOrigins.enter(progress == null ? 0 : progress.waypointIndex(), initialVehicle);
        }
        // Resolve against the entry origins first and reassign the parameter, so every later check
        // in this constructor sees the resolved route. The unresolved route stays in inputRoute so
        // that each rebuild resolves it again.
        this.route = entryOrigins.resolve(route, initialVehicle);
        route = this.route;
        this.bodyForward = Objects.requireNonNull(bodyForward, "bodyForward");
        this.linearSettings = Objects.requireNonNull(linearSettings, "linearSettings");
        this.angularSettings = angularSettings;
        // CUSTOM attitude on any path needs angular settings. Without them construction fails
        // rather than the follower running with no angular limits.
        if (angularSettings == null
                && route.paths().stream().anyMatch(p ->
                        p.attitudeControl() == NavigationProfileDefinition.AttitudeControl.CUSTOM)) {
            throw new IllegalArgumentException("custom_attitude_requires_angular_coupler");
        }
        this.constants = Objects.requireNonNull(constants, "constants");
        Objects.requireNonNull(initialVehicle, "initialVehicle");
        if (!initialVehicle.available()) {
            throw new IllegalArgumentException("initial vehicle state is unavailable");
        }

        fixedWingDepartureOrigin = position(initialVehicle);
        fixedWingInitialForward = orientation(initialVehicle).transform(forwardVector(bodyForward));
        requireUsableLimits(linearSettings.x(), "linear_x");
        requireUsableLimits(linearSettings.y(), "linear_y");
        requireUsableLimits(linearSettings.z(), "linear_z");
        if (angularSettings != null) {
            requireUsableLimits(angularSettings.x(), "angular_x");
            requireUsableLimits(angularSettings.y(), "angular_y");
            requireUsableLimits(angularSettings.z(), "angular_z");
        }
        if (progress == null) {
            segmentStart = position(initialVehicle);
            lastDirectionWorld = waypoint(route.paths().getFirst()).sub(segmentStart, new Vector3d());
            // When the vehicle starts on the first waypoint (length at most 1e-9), the zero vector
            // is left as is, because normalizing it would produce NaN components.
            if (lastDirectionWorld.lengthSquared() > 1.0e-18) {
                lastDirectionWorld.normalize();
            }
        } else {
            // Restored progress must point inside the resolved route. A holding state is only
            // valid on the last waypoint.
            if (progress.waypointIndex() >= route.paths().size()) {
                throw new IllegalArgumentException("route progress waypoint is out of range");
            }

            if (progress.holding()
                    && progress.waypointIndex() != route.paths().size() - 1) {
                throw new IllegalArgumentException("route holding progress must be final");
            }

            waypointIndex = progress.waypointIndex();
            segmentStart = progress.segmentStart();
            lastDirectionWorld = progress.lastDirectionWorld();
            brakingActive = progress.brakingActive();
            brakingTargetWorld = progress.brakingTargetWorld();
            minimumBrakingDistance = progress.minimumBrakingDistance();
            brakingTargetSpeedLimit = progress.brakingTargetSpeedLimit();
            arrivalDwellTicks = progress.arrivalDwellTicks();
            holding = progress.holding();
            orbitProgress = progress.orbitProgress();
            manualSelectionPending = progress.manualSelectionPending();
        }
        if (attitudeFrame == null) {
            Quaterniond orientation = orientation(initialVehicle);
            lastAttitudeForwardWorld = orientation.transform(forwardVector(bodyForward), new Vector3d()).normalize();
            lastAttitudeReferenceUpWorld = orientation.transform(new Vector3d(0.0, 1.0, 0.0), new Vector3d()).normalize();
            // Use world up as the reference unless the forward axis is close to vertical.
            if (Math.hypot(lastAttitudeForwardWorld.x, lastAttitudeForwardWorld.z) >= 0.25) {
                // A horizontal part of 0.25 on a unit vector means forward is about 14.5 degrees
                // from vertical. Closer to vertical than that, the projection of world up would be
                // near zero, so the body up axis is kept instead.
                lastAttitudeReferenceUpWorld = projectPerpendicular(new Vector3d(0.0, 1.0, 0.0), lastAttitudeForwardWorld)
                        .normalize();
            }
            lastAttitudePhysicsTime = initialVehicle.physicsTimeSeconds();
            lastAttitudeSampleNanos = initialVehicle.sampledNanos();
        } else {
            lastAttitudeForwardWorld = attitudeFrame.forwardWorld();
            lastAttitudeReferenceUpWorld = attitudeFrame.referenceUpWorld();
            lastAttitudePhysicsTime = attitudeFrame.physicsTimeSeconds();
            lastAttitudeSampleNanos = attitudeFrame.sampledNanos();
            referenceRecoveryDirection = attitudeFrame.recoveryDirection();
        }
    }

    public NavigationRouteFollower rebind(
            BodyForwardFacing nextBodyForward,
            NavigationControllerSettings.BodyVelocity nextLinearSettings,
            NavigationControllerSettings.BodyAngularVelocity nextAngularSettings,
            NavigationVehicleStateSnapshot currentVehicle
    ) {
        // Every rebind drops the braking envelope and the orbit entry. Dwell ticks survive only
        // while holding, so a final hold is not restarted.
        var resumed = progress().withBrakingEnvelopeReset().withOrbitEntryReset();
        if (!resumed.holding()) {
            resumed = resumed.withArrivalDwellTicks(0);
        }

        return new NavigationRouteFollower(
                inputRoute,
                nextBodyForward,
                nextLinearSettings,
                nextAngularSettings,
                constants,
                currentVehicle,
                resumed,
                attitudeFrame(),
                entryOrigins
        ).copyDepartureFrom(this);
    }

    public boolean hasLandingResumeState() {
        return fixedWingLanding != null;
    }

    /**
     * Orbit can resume only after cruise entry, with an orbit entry and a positive selected orbit
     * speed. There must be no landing in progress, and the current waypoint must use an orbit
     * preset.
     */
    public boolean hasOrbitResumeState() {
        return fixedWingCruiseEntered
                && fixedWingOrbitEntry != null
                && fixedWingOrbitSpeed != null
                && fixedWingOrbitSpeed.selected() > 0.0
                && fixedWingLanding == null
                && route.paths().get(waypointIndex).flightPreset()
                        instanceof NavigationProfileDefinition.OrbitFlightPreset;
    }

    public NavigationRouteFollower resumeOrbit(NavigationVehicleStateSnapshot vehicle) {
        if (!hasOrbitResumeState()) {
            throw new IllegalStateException("no_orbit_resume_state");
        }
        // Rebind resets the orbit entry in progress. The non-reset copy then brings the fixed-wing
        // orbit objects back so they can be re-seeded from the live vehicle.
        var next = rebind(bodyForward, linearSettings, angularSettings, vehicle)
                .copyFixedWingEntryFrom(this, false);
        Vector3d body = forwardVector(bodyForward);
        Vector3d forward = orientation(vehicle).transform(new Vector3d(body));
        Vector3d up = orientation(vehicle).transform(new Vector3d(0.0, 1.0, 0.0));
        // Bank is the negated roll of the current forward and up axes.
        double bank = -rollRadians(forward, up);
        Vector3d omega = new Vector3d(
                vehicle.bodyAngularVelocityX(),
                vehicle.bodyAngularVelocityY(),
                vehicle.bodyAngularVelocityZ()
        );
        // Roll rate is the body angular velocity along the body forward axis. Yaw is the vertical
        // component of that velocity after rotating it into world space.
        double rollRate = omega.dot(body);
        double yaw = orientation(vehicle).transform(new Vector3d(omega)).y;
        Vector3d velocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        next.fixedWingOrbitEntry.resume(
                position(vehicle),
                forward,
                velocity,
                bank,
                yaw,
                vehicle.physicsTimeSeconds(),
                vehicle.sampledNanos()
        );
        next.fixedWingOrbitSpeed.resume(
                Math.max(0.0, next.fixedWingForwardSpeed(vehicle)),
                vehicle.physicsTimeSeconds(),
                vehicle.sampledNanos()
        );
        // The transition is created when missing and advanced to the current waypoint before
        // resume seeds it with the measured attitude and rates.
        if (next.fixedWingOrbitTransition == null) {
            next.fixedWingOrbitTransition = new FixedWingOrbitTransition();
        }
        next.fixedWingOrbitTransition.advance(
                vehicle.physicsTimeSeconds(),
                vehicle.sampledNanos(),
                waypoint(next.route.paths().get(waypointIndex)),
                waypointIndex,
                constants.arrivalPositionTolerance()
        );
        next.fixedWingOrbitTransition.resume(
                forward,
                bank,
                rollRate,
                yaw,
                vehicle.physicsTimeSeconds(),
                vehicle.sampledNanos()
        );
        // The maneuver envelope is copied from the previous follower and then interrupted, so it
        // does not continue as though no pause had happened.
        next.fixedWingManeuver.interrupt();
        // The position and attitude samples move to this vehicle snapshot, so the next step
        // measures from the resume point and not from the older sample.
        next.fixedWingPreviousPosition = position(vehicle);
        next.lastAttitudeForwardWorld = new Vector3d(forward);
        next.lastAttitudePhysicsTime = vehicle.physicsTimeSeconds();
        next.lastAttitudeSampleNanos = vehicle.sampledNanos();
        return next;
    }

    /**
     * Without a landing in progress this is a plain rebind.
     */
    public NavigationRouteFollower resumeLanding(NavigationVehicleStateSnapshot vehicle) {
        var next = rebind(bodyForward, linearSettings, angularSettings, vehicle);
        if (fixedWingLanding != null) {
            next.copyFixedWingEntryFrom(this, false);
            // The landing approach is resumed with the current world forward axis. The previous
            // position and attitude times are then moved to this snapshot.
            next.fixedWingLanding.resume(vehicle, orientation(vehicle).transform(forwardVector(bodyForward)));
            next.fixedWingPreviousPosition = position(vehicle);
            next.lastAttitudePhysicsTime = vehicle.physicsTimeSeconds();
            next.lastAttitudeSampleNanos = vehicle.sampledNanos();
        }
        return next;
    }

    /**
     * Unlike rebind, this keeps orbit entry and dwell ticks and copies all fixed-wing entry state.
     * Only the braking envelope is reset.
     */
    public NavigationRouteFollower withControllerSettings(
            NavigationControllerSettings.BodyVelocity nextLinearSettings,
            NavigationControllerSettings.BodyAngularVelocity nextAngularSettings,
            NavigationVehicleStateSnapshot currentVehicle
    ) {
        return new NavigationRouteFollower(
                inputRoute,
                bodyForward,
                nextLinearSettings,
                nextAngularSettings,
                constants,
                currentVehicle,
                progress().withBrakingEnvelopeReset(),
                attitudeFrame(),
                entryOrigins
        ).copyFixedWingEntryFrom(this, false);
    }

    public NavigationRouteFollower withResolvedRoute(
            NavigationProfileDefinition.WaypointRoute resolvedRoute,
            NavigationVehicleStateSnapshot currentVehicle
    ) {
        Objects.requireNonNull(resolvedRoute, "resolvedRoute");
        var nextInputRoute = resolvedRoute;
        resolvedRoute = entryOrigins.resolve(resolvedRoute, currentVehicle);
        // Both routes here are resolved through the same origins. The waypoint count, end behavior
        // and the preset at the current waypoint must not change.
        if (resolvedRoute.paths().size() != route.paths().size()
                || resolvedRoute.endBehavior() != route.endBehavior()) {
            throw new IllegalArgumentException("resolved_route_shape_changed");
        }
        var resumed = progress();
        if (!resolvedRoute.paths().get(waypointIndex).flightPreset()
                .equals(route.paths().get(waypointIndex).flightPreset())) {
            throw new IllegalArgumentException("resolved_route_preset_changed");
        }
        var arrivalTolerance = constants.arrivalPositionTolerance();
        var previousTarget = waypoint(route.paths().get(waypointIndex));
        var nextTarget = waypoint(resolvedRoute.paths().get(waypointIndex));
        // When orbiting, a target that moved farther than the arrival tolerance restarts the orbit
        // entry.
        if (orbitProgress != null
                && nextTarget.distanceSquared(previousTarget) > arrivalTolerance * arrivalTolerance) {
            resumed = resumed.withOrbitEntryReset();
        }
        if (resumed.brakingActive()) {
            var target = waypoint(resolvedRoute.paths().get(resumed.waypointIndex()));
            double reset = arrivalTolerance;
            // While orbiting, the braking comparison uses the old waypoint instead of the stored
            // braking target.
            var previousBrakingTarget = orbitProgress == null
                    ? resumed.brakingTargetWorld()
                    : previousTarget;
            if (target.distanceSquared(previousBrakingTarget) > reset * reset) {
                resumed = resumed.withBrakingEnvelopeReset();
            }
        }

        // The same tolerance decides whether fixed-wing entry objects are rebuilt. Moving a target
        // by exactly the tolerance keeps them.
        boolean rebuildTransition = nextTarget.distanceSquared(previousTarget) > arrivalTolerance * arrivalTolerance;
        return new NavigationRouteFollower(
                nextInputRoute,
                bodyForward,
                linearSettings,
                angularSettings,
                constants,
                currentVehicle,
                resumed,
                attitudeFrame(),
                entryOrigins
        ).copyFixedWingEntryFrom(this, rebuildTransition);
    }

    /**
     * Departure state is copied into new objects, so the old and new followers never advance the
     * same envelope, trims or speed references. The departure origin and initial forward replace
     * the values the constructor took from the current vehicle.
     */
    private NavigationRouteFollower copyDepartureFrom(NavigationRouteFollower previous) {
        fixedWingManeuver = new FixedWingManeuverEnvelope(previous.fixedWingManeuver);
        fixedWingDepartureOrigin = new Vector3d(previous.fixedWingDepartureOrigin);
        fixedWingInitialForward = new Vector3d(previous.fixedWingInitialForward);
        fixedWingCruiseEntered = previous.fixedWingCruiseEntered;
        fixedWingTakeoffClimbing = previous.fixedWingTakeoffClimbing;
        fixedWingAdmitted = previous.fixedWingAdmitted;
        fixedWingAirspeedLimited = previous.fixedWingAirspeedLimited;
        fixedWingTakeoffTransition = new FixedWingTakeoffTransition(previous.fixedWingTakeoffTransition);
        fixedWingTakeoffSpeed = new FixedWingSpeedReference(previous.fixedWingTakeoffSpeed);
        fixedWingCreativeOrbitSpeed = new FixedWingSpeedReference(previous.fixedWingCreativeOrbitSpeed);
        fixedWingPitchTrim = new FixedWingPitchTrim(previous.fixedWingPitchTrim);
        fixedWingPreviousPathPitch = previous.fixedWingPreviousPathPitch;
        fixedWingPreviousBank = previous.fixedWingPreviousBank;
        fixedWingLaunchHeading = previous.fixedWingLaunchHeading == null ? null : new Vector3d(previous.fixedWingLaunchHeading);
        return this;
    }

    private NavigationRouteFollower copyFixedWingEntryFrom(NavigationRouteFollower previous, boolean reset) {
        copyDepartureFrom(previous);
        smoothGuidance = previous.smoothGuidance == null ? null : new SmoothDirectGuidance(previous.smoothGuidance);
        followGuidance = previous.followGuidance == null ? null : new FollowTrajectoryGuidance(previous.followGuidance);
        fixedWingFollowWait = previous.fixedWingFollowWait == null ? null : new FixedWingFollowWait(previous.fixedWingFollowWait);
        fixedWingFollowPlan = previous.fixedWingFollowPlan;
        fixedWingFollowTransition = previous.fixedWingFollowTransition == null ? null : new FixedWingOrbitTransition(previous.fixedWingFollowTransition);
        fixedWingFollowSpeed = new FixedWingSpeedReference(previous.fixedWingFollowSpeed);
        targetObservationTime = previous.targetObservationTime;
        flightTerminalSettings = previous.flightTerminalSettings;
        fixedWingCruiseEntered = previous.fixedWingCruiseEntered;
        fixedWingSpeedRecovering = previous.fixedWingSpeedRecovering;
        fixedWingLaunchHeading = previous.fixedWingLaunchHeading == null ? null : new Vector3d(previous.fixedWingLaunchHeading);
        // A reset for a non-follow preset leaves landing, ground roll, orbit, approach and exit
        // state null so they are built again for the moved target.
        if (!reset || route.paths().get(waypointIndex).flightPreset()
                instanceof NavigationProfileDefinition.FollowFlightPreset) {
            fixedWingLanding = previous.fixedWingLanding == null ? null : new FixedWingLandingApproach(previous.fixedWingLanding);
            // Ground roll is kept only when the previous waypoint stayed within the arrival
            // tolerance. At waypoint 0 there is no previous waypoint, so it counts as unchanged.
            boolean sameTouchdown = waypointIndex == 0 || waypoint(route.paths().get(waypointIndex - 1))
                    .distanceSquared(waypoint(previous.route.paths().get(waypointIndex - 1)))
                    <= constants.arrivalPositionTolerance() * constants.arrivalPositionTolerance();
            if (sameTouchdown && previous.fixedWingGroundRoll != null) {
                fixedWingGroundRoll = new FixedWingGroundRoll(previous.fixedWingGroundRoll);
            }
            fixedWingOrbitEntry = previous.fixedWingOrbitEntry == null ? null : new FixedWingOrbitEntry(previous.fixedWingOrbitEntry);
            fixedWingOrbitSpeed = previous.fixedWingOrbitSpeed == null ? null : new FixedWingOrbitSpeed(previous.fixedWingOrbitSpeed);
            fixedWingOrbitTransition = previous.fixedWingOrbitTransition == null ? null : new FixedWingOrbitTransition(previous.fixedWingOrbitTransition);
            fixedWingApproach = previous.fixedWingApproach == null ? null : new FixedWingApproach(previous.fixedWingApproach);
            fixedWingApproachWaypoint = previous.fixedWingApproachWaypoint;
            fixedWingPreviousPosition = previous.fixedWingPreviousPosition == null ? null : new Vector3d(previous.fixedWingPreviousPosition);
            fixedWingExitWaypoint = previous.fixedWingExitWaypoint;
            fixedWingExitPoint = previous.fixedWingExitPoint == null ? null : new Vector3d(previous.fixedWingExitPoint);
        }
        return this;
    }

    /**
     * Progress holds plain coordinates, so later changes to this follower's vectors do not reach a
     * snapshot already taken.
     */
    public Progress progress() {
        return new Progress(
                waypointIndex,
                segmentStart.x,
                segmentStart.y,
                segmentStart.z,
                lastDirectionWorld.x,
                lastDirectionWorld.y,
                lastDirectionWorld.z,
                brakingActive,
                brakingTargetWorld.x,
                brakingTargetWorld.y,
                brakingTargetWorld.z,
                minimumBrakingDistance,
                brakingTargetSpeedLimit,
                arrivalDwellTicks,
                holding,
                orbitProgress,
                manualSelectionPending
        );
    }
}
