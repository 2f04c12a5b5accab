package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;
import org.joml.Vector3d;

/**
 * Follows a waypoint route for the vehicle. The route in use is re-resolved from the input route
 * through the entry origins every time the waypoint index advances. Takeoff, orbit, landing and
 * ground-roll state live in the fields below and are reset by the step that hands over between
 * phases.
 */
public final class NavigationRouteFollower {
    private final NavigationProfileDefinition.WaypointRoute inputRoute;
    private NavigationProfileDefinition.WaypointRoute route;
    private final NavigationPathEntryOrigins entryOrigins;
    private final Constants constants;

    private int waypointIndex;
    private Vector3d segmentStart;
    private Vector3d lastDirectionWorld;
    private boolean brakingActive;
    private Vector3d brakingTargetWorld = new Vector3d();
    private double minimumBrakingDistance = -1.0;
    private double brakingTargetSpeedLimit = -1.0;
    private int arrivalDwellTicks;
    private OrbitTelemetry orbitTelemetry;
    private boolean manualSelectionPending;
    private boolean fixedWingCruiseEntered;

    public record FlightEvents(boolean takeoffComplete, boolean approachStarted, boolean landed) {}

    private FlightEvents flightEvents = new FlightEvents(false, false, false);
    private boolean fixedWingSpeedRecovering;
    private FixedWingOrbitTransition fixedWingOrbitTransition;
    private FixedWingOrbitEntry fixedWingOrbitEntry;
    private FixedWingOrbitSpeed fixedWingOrbitSpeed;
    private FixedWingGroundRoll fixedWingGroundRoll;
    private FixedWingLandingApproach fixedWingLanding;
    private Vector3d fixedWingDepartureOrigin;
    private Vector3d fixedWingInitialForward;
    private boolean fixedWingTakeoffClimbing;
    private FixedWingSpeedReference fixedWingTakeoffSpeed = new FixedWingSpeedReference();
    private FixedWingTakeoffTransition fixedWingTakeoffTransition = new FixedWingTakeoffTransition();
    private Vector3d fixedWingLaunchHeading;
    private final BodyForwardFacing bodyForward;
    private final NavigationControllerSettings.BodyVelocity linearSettings;

    public record OrbitTelemetry(double radius, double actualRadius, double circleError,
                                 double requestedSpeed, double angularSpeedLimit,
                                 double feasibleSpeed, double trackingLimit,
                                 double actualTangentSpeed, double targetTangentSpeed,
                                 String thrustState, double thrustSpeedLimit,
                                 double centripetalAcceleration, double predictedError,
                                 boolean slowing, boolean geometricDamping,
                                 double radialTrackingSpeed, double planeTrackingSpeed,
                                 boolean entering, double effectiveRadius) {}

    /**
     * Body-frame velocity projected on the forward axis; it is negative when moving backwards.
     */
    private double fixedWingForwardSpeed(NavigationVehicleStateSnapshot vehicle) {
        return vehicle.worldToBody(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ())
                .dot(forwardVector(bodyForward));
    }

    /**
     * Ground acceleration phase. It holds a level launch heading at zero pitch until the climb
     * takes over.
     */
    private Output accelerateFixedWing(
            NavigationVehicleStateSnapshot vehicle, NavigationProfileDefinition.PathEntry path,
            FixedWingGuidance.Settings settings, double previousDesiredSpeed, double currentSpeed) {
        // Computed once and kept until the ground-roll setup clears it.
        if (fixedWingLaunchHeading == null) {
            // Level launch heading from the initial nose direction, falling back to -Z when it points straight up or down
            fixedWingLaunchHeading = new Vector3d(fixedWingInitialForward);
            fixedWingLaunchHeading.y = 0.0;
            if (fixedWingLaunchHeading.lengthSquared() < 1.0e-9) {
                fixedWingLaunchHeading.set(0.0, 0.0, -1.0);
            } else {
                fixedWingLaunchHeading.normalize();
            }
        }
        // Both pitch filters are driven to zero, so the later climb starts its transition from
        // level.
        fixedWingTakeoffClimbing = false;
        fixedWingTakeoffTransition.pitch(0.0, vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
        fixedWingTakeoffTransition.pathPitch(0.0, vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
        NavigationControlCommand.Direction direction = new NavigationControlCommand.Direction(
                true, fixedWingLaunchHeading.x, 0.0, fixedWingLaunchHeading.z,
                path.angularVelocityThrottle() / 15.0,
                true, 0.0).withDepartureBudget(settings.demand() != null && settings.directOrbit() == null);
        double desiredSpeed = fixedWingTakeoffSpeed.update(
                settings, currentSpeed, previousDesiredSpeed, vehicle.physicsTimeSeconds());
        Vector3d target = takeoffVelocityTarget(vehicle, fixedWingLaunchHeading, desiredSpeed);
        resetBrakingEnvelope();
        orbitTelemetry = null;
        if (path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset orbit) {
            Vector3d relative = position(vehicle).sub(waypoint(path));
            double actualRadius = Math.hypot(relative.x, relative.z);
            // Combines the horizontal radius error with the height difference. Example: radius
            // 100, 110 away horizontally and 10 above gives about 14.1.
            double circleError = Math.hypot(actualRadius - orbit.radius(), relative.y);
            orbitTelemetry = new OrbitTelemetry(
                    orbit.radius(), actualRadius, circleError, desiredSpeed,
                    Double.MAX_VALUE, desiredSpeed, desiredSpeed, 0.0, 0.0,
                    "fixed_wing_accelerating", desiredSpeed, 0.0, circleError,
                    false, false, 0.0, 0.0, true, orbit.radius());
        }
        return new Output(
                target.x, target.y, target.z, 0.0, 0.0, 0.0,
                waypointIndex, waypointIndex == route.paths().size() - 1,
                false, false, false, false, false, false, false,
                flightAttitude(vehicle, direction).settled(), false,
                position(vehicle).distance(waypoint(path)), Math.max(0.0, currentSpeed),
                constants.maximumBrakingDeceleration(), 0.0, 0.0, false, desiredSpeed, 0, direction);
    }

    private Output climbFixedWing(
            NavigationVehicleStateSnapshot vehicle, NavigationProfileDefinition.PathEntry path,
            FixedWingGuidance.Settings settings, double previousDesiredSpeed, double currentSpeed) {
        fixedWingTakeoffClimbing = true;
        Vector3d vehiclePosition = position(vehicle);
        Vector3d facing = orientation(vehicle).transform(forwardVector(bodyForward));
        // Horizontal offset from the launch line, used to steer back onto it
        Vector3d lateralError = new Vector3d(vehiclePosition).sub(fixedWingDepartureOrigin);
        lateralError.y = 0.0;
        lateralError.fma(-lateralError.dot(fixedWingLaunchHeading), fixedWingLaunchHeading);
        // Aims at a point max(10, 3·speed) ahead on the launch line, shifted back across the
        // lateral error. The turn from the current facing is limited to 30 degrees. Example: at 20
        // m/s the aim point is 60 ahead.
        Vector3d desiredHorizontal = FixedWingGuidance.steer(facing, new Vector3d(fixedWingLaunchHeading)
                .mul(Math.max(10.0, currentSpeed * 3.0)).sub(lateralError),
                Math.toRadians(30.0));
        // Positive while the vehicle is below takeoffHeight above the departure origin.
        double verticalError = fixedWingDepartureOrigin.y + settings.takeoffHeight() - vehiclePosition.y;
        Vector3d worldVelocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        boolean demand = settings.demand() != null && settings.directOrbit() == null;
        Vector3d angularVelocity = orientation(vehicle).transform(new Vector3d(vehicle.bodyAngularVelocityX(),
                vehicle.bodyAngularVelocityY(), vehicle.bodyAngularVelocityZ()));
        // Pitch rate is the vertical part of angular velocity × facing, divided by the horizontal
        // length of facing. That length is floored at 0.1 so the rate stays finite when the nose
        // is near vertical.
        double pitchRate = angularVelocity.cross(facing).y / Math.max(0.1, Math.hypot(facing.x, facing.z));
        double targetPathPitch = FixedWingTakeoffTransition.targetPathPitch(
                settings, currentSpeed, Math.hypot(worldVelocity.x, worldVelocity.z), verticalError,
                demand ? worldVelocity.y : 0.0, demand ? pitchRate : 0.0);
        fixedWingTakeoffTransition.pathPitch(
                targetPathPitch, vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
        double takeoffLimit = FixedWingGuidance.takeoffClimbLimitRadians(settings, currentSpeed);
        double pathPitch = fixedWingTakeoffTransition.limitPathPitch(takeoffLimit);
        // Rebuilds the path from the steered heading and the limited pitch.
        Vector3d flightPath = new Vector3d(desiredHorizontal).mul(Math.cos(pathPitch));
        flightPath.y = Math.sin(pathPitch);
        double desiredSpeed = fixedWingTakeoffSpeed.update(
                settings, currentSpeed, previousDesiredSpeed, vehicle.physicsTimeSeconds());
        Vector3d target = takeoffVelocityTarget(vehicle, flightPath, desiredSpeed);
        double desiredBodyY = orientation(vehicle).transform(new Vector3d(target)).y;
        // Resisting the takeoff push applies only in demand mode, at or above VR, while the target
        // path pitch is still below the configured climb angle. The 1e-6 margin makes a speed
        // exactly equal to VR count.
        boolean resistTakeoffPush = demand && currentSpeed + 1.0e-6 >= settings.performance().vr()
                && targetPathPitch < Math.toRadians(settings.climbDegrees()) - 1.0e-9;
        // Climb involvement stops only once the vehicle is above the departure height plus the
        // arrival tolerance. It must also be rising faster than the commanded body Y velocity,
        // taken as no less than zero.
        boolean stopClimbInvolvement = resistTakeoffPush
                && vehiclePosition.y > fixedWingDepartureOrigin.y + constants.arrivalPositionTolerance()
                && worldVelocity.y > Math.max(0.0, desiredBodyY) + 1.0e-6;
        Vector3d direction = FixedWingGuidance.takeoffFlightPathFeedback(
                settings, flightPath, facing, worldVelocity, currentSpeed,
                resistTakeoffPush, stopClimbInvolvement);
        // Clamped before asin because rounding can push y just outside [-1, 1], and asin would
        // then return NaN.
        double attitudePitch = Math.asin(Math.max(-1.0, Math.min(1.0, direction.y)));
        attitudePitch = fixedWingTakeoffTransition.pitch(
                attitudePitch, vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
        // Allow extra nose-up pitch progressively between V1 and VR
        double rotationProgress = Math.max(0.0, Math.min(1.0, (currentSpeed - settings.performance().v1())
                / Math.max(0.1, settings.performance().vr() - settings.performance().v1())));
        attitudePitch = Math.min(attitudePitch, takeoffLimit + Math.toRadians(8.0) * rotationProgress);
        fixedWingTakeoffTransition.limitPitch(attitudePitch);
        // Keeps the heading of the feedback direction and replaces its pitch with the limited
        // attitude pitch.
        direction.y = 0.0;
        direction.normalize().mul(Math.cos(attitudePitch));
        direction.y = Math.sin(attitudePitch);
        NavigationControlCommand.Direction directionCommand = new NavigationControlCommand.Direction(
                true, direction.x, direction.y, direction.z,
                path.angularVelocityThrottle() / 15.0,
                false, Math.toDegrees(FixedWingGuidance.bankLimitRadians(settings, currentSpeed)))
                .withDepartureBudget(settings.demand() != null && settings.directOrbit() == null);
        lastDirectionWorld.set(direction);
        resetBrakingEnvelope();
        orbitTelemetry = null;
        return new Output(
                target.x, target.y, target.z, 0.0, 0.0, 0.0,
                waypointIndex, waypointIndex == route.paths().size() - 1,
                false, false, false, false, false, false, false,
                flightAttitude(vehicle, directionCommand).settled(), false,
                vehiclePosition.distance(waypoint(path)), Math.max(0.0, currentSpeed),
                constants.maximumBrakingDeceleration(), 0.0, 0.0, false, desiredSpeed, 0,
                directionCommand);
    }

    /**
     * Scales the world direction by the speed and converts it to the body frame. The bounded
     * version is used only when it is shorter, so bounding can shrink the command but never
     * lengthen it.
     */
    private Vector3d takeoffVelocityTarget(NavigationVehicleStateSnapshot vehicle,
                                           Vector3d worldDirection, double speed) {
        Vector3d worldTarget = new Vector3d(worldDirection).mul(speed);
        Vector3d command = vehicle.worldToBody(worldTarget.x, worldTarget.y, worldTarget.z);
        Vector3d bounded = directionPreservingTarget(command, linearSettings.x(), linearSettings.y(),
                linearSettings.z(), 15, 1.0);
        return bounded.lengthSquared() < command.lengthSquared() ? bounded : command;
    }

    /**
     * Landing is automatic only on the second-to-last path, with approach-landing end behaviour
     * and a non-orbit current path. The final path must also not be indefinite. Requiring at least
     * two paths keeps index size-2 valid.
     */
    private boolean automaticLandingPath(FixedWingGuidance.Settings settings,
                                         NavigationProfileDefinition.PathEntry path) {
        return settings.approachHeight() > 0
                && route.endBehavior() == NavigationProfileDefinition.EndBehavior.APPROACH_LANDING
                && route.paths().size() >= 2
                && waypointIndex == route.paths().size() - 2
                && !(path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset)
                && !route.paths().getLast().flightPreset().indefinite();
    }

    private Output landingFixedWing(
            NavigationVehicleStateSnapshot vehicle, NavigationProfileDefinition.PathEntry path,
            boolean crossedWaypoint, FixedWingGuidance.Settings settings) {
        // Approach state is dropped off the landing path, so a later approach starts fresh.
        if (!automaticLandingPath(settings, path)) {
            fixedWingLanding = null;
            return null;
        }
        double cruiseSpeed = fixedWingCruiseSpeed(path, settings);
        // Caps cruise at the higher of 1.05·VR and the maneuver speed limit. Example: with VR 40
        // and a lower limit, the cap is 42.
        cruiseSpeed = Math.min(cruiseSpeed, Math.max(settings.performance().vr() * 1.05,
                settings.maneuver().speedLimit()));
        if (fixedWingLanding == null) {
            fixedWingLanding = new FixedWingLandingApproach();
        }
        Vector3d currentPosition = position(vehicle);
        Vector3d currentForward = orientation(vehicle).transform(forwardVector(bodyForward));
        Vector3d touchdown = waypoint(path);
        Vector3d groundStop = waypoint(route.paths().getLast());
        FixedWingLandingApproach.Output output = fixedWingLanding.update(
                settings, vehicle, currentForward, touchdown, groundStop, cruiseSpeed,
                constants.captureRadius(), constants.maximumBrakingDeceleration());
        // The takeoff flag is carried over unchanged, while landed follows this tick's touchdown.
        flightEvents = new FlightEvents(
                flightEvents.takeoffComplete(), fixedWingLanding.approachStarted(), output.touchdown());
        // On touchdown the index advances and the entry is recorded before the route is
        // re-resolved. The ground roll then starts from the approach velocity, and its target is
        // returned in the same tick.
        if (output.touchdown()) {
            segmentStart = touchdown;
            waypointIndex++;
            entryOrigins.enter(waypointIndex, vehicle);
            route = entryOrigins.resolve(inputRoute, vehicle);
            fixedWingGroundRoll = new FixedWingGroundRoll(
                    touchdown, groundStop, currentForward,
                    new Vector3d(output.path()).mul(output.speed()),
                    vehicle.physicsTimeSeconds() >= 0.0
                            ? vehicle.physicsTimeSeconds() : vehicle.sampledNanos() * 1.0e-9);
            manualSelectionPending = false;
            resetBrakingEnvelope();
            arrivalDwellTicks = 0;
            return groundRollTarget(vehicle, route.paths().get(waypointIndex), true, settings);
        }
        Vector3d direction = output.nose();
        FixedWingGuidance.OrbitFeedForward feedForward = output.turn();
        NavigationControlCommand.Direction directionCommand;
        try {
            directionCommand = new NavigationControlCommand.Direction(
                    true, direction.x, direction.y, direction.z,
                    path.angularVelocityThrottle() / 15.0,
                    output.groundRoll(), output.bank(), feedForward.turnRateWorldY(),
                    feedForward.bankRadians(), output.groundRoll(),
                    fixedWingLanding.protectLandingAttitude());
            if (settings.demand() != null && settings.directOrbit() == null) {
                directionCommand = directionCommand.withManeuverRecovery(false);
                boolean returnConnector = fixedWingLanding.landingReturnConnectorActive();
                directionCommand = returnConnector || fixedWingLanding.returnTurnBankRecoveryAllowed()
                        ? directionCommand.withLandingReturnBudget(returnConnector)
                        : directionCommand.withLandingTurnBudget(fixedWingLanding.turnBudgetRecoveryAllowed());
            }
        } catch (InvalidFlightDirectionException e) {
            // Adds landing context to the failure and rethrows it.
            throw e.at("source=landingFixedWing waypoint=" + waypointIndex
                    + " touchdown=" + touchdown + " parking=" + groundStop
                    + " settings=" + settings + " proposed=" + output
                    + " previousDirection=" + lastDirectionWorld + " vehicle=" + vehicle
                    + " landing=" + fixedWingLanding.telemetry());
        }
        boolean approachDriverTarget = fixedWingLanding.usesWorldVelocityTarget();
        Vector3d desiredVelocity = new Vector3d(output.path()).mul(output.speed());
        // Uses the world path velocity in the body frame when the approach drives the velocity;
        // otherwise it uses the forward axis scaled by speed.
        Vector3d target = approachDriverTarget
                ? vehicle.worldToBody(desiredVelocity.x, desiredVelocity.y, desiredVelocity.z)
                : forwardVector(bodyForward).mul(output.speed());
        lastDirectionWorld.set(direction);
        resetBrakingEnvelope();
        orbitTelemetry = null;
        // A pending manual selection is reported once as a crossing and then cleared.
        crossedWaypoint |= manualSelectionPending;
        manualSelectionPending = false;
        return new Output(
                target.x, target.y, target.z, 0.0, 0.0, 0.0,
                waypointIndex, false, crossedWaypoint,
                false, false, false, false, false, false,
                flightAttitude(vehicle, directionCommand).settled(), false,
                currentPosition.distance(touchdown), Math.max(0.0, fixedWingForwardSpeed(vehicle)),
                constants.maximumBrakingDeceleration(), 0.0, 0.0, false, output.speed(), 0,
                directionCommand);
    }

    /**
     * Final ground stop after an approach landing. It returns null to leave guidance to other
     * logic.
     */
    private Output groundRollTarget(
            NavigationVehicleStateSnapshot vehicle, NavigationProfileDefinition.PathEntry path,
            boolean crossedWaypoint, FixedWingGuidance.Settings settings) {
        boolean finalGroundStop = waypointIndex == route.paths().size() - 1
                && route.endBehavior() == NavigationProfileDefinition.EndBehavior.APPROACH_LANDING
                && !(path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset);
        // Roll state is cleared only when this is not the final ground stop. The not-ready case
        // below returns without clearing it.
        if (!finalGroundStop) {
            fixedWingGroundRoll = null;
            return null;
        }
        if (!settings.performance().ready()
                || path.attitudeControl() != NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL) {
            return null;
        }
        // Cruise speed is the forward axis bounded by the linear limits at this path's throttle.
        double cruiseSpeed = directionPreservingTarget(forwardVector(bodyForward), linearSettings.x(),
                linearSettings.y(), linearSettings.z(), path.linearVelocityThrottle(), 1.0).length();
        Vector3d currentPosition = position(vehicle);
        Vector3d finalPosition = waypoint(path);
        Vector3d currentVelocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        Vector3d currentForward = orientation(vehicle).transform(forwardVector(bodyForward));
        // A roll that can no longer continue is dropped. With an approach height and a previous
        // waypoint this becomes landing recovery; otherwise a new roll may start below.
        if (fixedWingGroundRoll != null && !fixedWingGroundRoll.canContinue(vehicle, constants.captureRadius(), currentForward)) {
            Vector3d failedTarget = fixedWingGroundRoll.worldTarget();
            String failedReason = fixedWingGroundRoll.continuationFailure();
            fixedWingGroundRoll = null;
            resetBrakingEnvelope();
            if (settings.approachHeight() > 0 && waypointIndex > 0) {
                return recoverLandingRoll(vehicle, settings,
                        failedTarget == null ? currentVelocity : failedTarget, currentForward, failedReason);
            }
        }
        if (fixedWingGroundRoll == null) {
            Vector3d startPosition = waypointIndex > 0
                    ? waypoint(route.paths().get(waypointIndex - 1))
                    : currentPosition;
            // Parked means within 10 of the final point, within the capture radius in height of
            // the start, and at or below the arrival speed tolerance.
            boolean parked = currentPosition.distance(finalPosition) <= 10.0
                    && Math.abs(currentPosition.y - startPosition.y) <= constants.captureRadius()
                    && vehicle.worldSpeed() <= constants.arrivalSpeedTolerance();
            boolean rollInputValid = waypointIndex > 0
                    && FixedWingGroundRoll.canEnter(startPosition, finalPosition, currentPosition,
                    currentForward, currentVelocity, constants.captureRadius());
            Vector3d vehicleUp = orientation(vehicle).transform(new Vector3d(0.0, 1.0, 0.0));
            // A ground roll needs the vehicle parked or aligned with the runway, and no more than 20 degrees off upright
            if ((parked || rollInputValid) && vehicleUp.y >= Math.cos(Math.toRadians(20.0))) {
                // With an approach height, the roll starts at the current forward speed, but no
                // lower than min(2, cruise).
                fixedWingGroundRoll = settings.approachHeight() > 0
                        ? new FixedWingGroundRoll(startPosition, finalPosition, currentForward,
                        Math.max(Math.max(0.0, currentVelocity.dot(currentForward)), Math.min(2.0, cruiseSpeed)))
                        : new FixedWingGroundRoll(startPosition, finalPosition, currentForward);
            } else if (settings.approachHeight() > 0 && waypointIndex > 0
                    && (Math.abs(currentPosition.y - startPosition.y) > 0.75 || Math.abs(currentVelocity.y) > 2.0)) {
                return recoverLandingRoll(vehicle, settings, currentVelocity, currentForward);
            } else {
                return null;
            }
        }
        // Entering the roll clears takeoff and orbit state. Landing state is kept only when an
        // approach height is set.
        fixedWingCruiseEntered = true;
        fixedWingTakeoffClimbing = false;
        if (settings.approachHeight() <= 0) {
            fixedWingLanding = null;
        }
        fixedWingLaunchHeading = null;
        fixedWingSpeedRecovering = false;
        fixedWingOrbitEntry = null;
        fixedWingOrbitSpeed = null;
        fixedWingOrbitTransition = null;
        orbitTelemetry = null;
        Vector3d loadedCourse = waypointIndex > 0
                ? new Vector3d(finalPosition).sub(waypoint(route.paths().get(waypointIndex - 1)))
                : new Vector3d(currentForward);
        loadedCourse.y = 0.0;
        if (loadedCourse.lengthSquared() < 1.0e-9) {
            loadedCourse.set(currentForward.x, 0.0, currentForward.z);
        }
        if (loadedCourse.lengthSquared() < 1.0e-9) {
            loadedCourse.set(0.0, 0.0, -1.0);
        }
        loadedCourse.normalize();
        // A first direction command only supplies the settled flag for the plan. The command
        // actually sent is rebuilt from the plan's direction.
        Vector3d autonomousDirection = fixedWingGroundRoll.direction(vehicle, constants);
        NavigationControlCommand.Direction directionCommand = landingRollDirection(
                fixedWingGroundRoll, autonomousDirection, path, settings, vehicle);
        double forwardKp = directionalProportionalGain(
                forwardVector(bodyForward), linearSettings.x(), linearSettings.y(), linearSettings.z());
        FixedWingGroundRoll.Plan plan = fixedWingGroundRoll.update(
                vehicle, cruiseSpeed, forwardKp, constants,
                flightAttitude(vehicle, directionCommand).settled(), settings, currentForward);
        String recoveredFailure = fixedWingGroundRoll.continuationFailure();
        // "none" marks a roll that is still valid after the update.
        if (!"none".equals(recoveredFailure)) {
            Vector3d failedTarget = fixedWingGroundRoll.worldTarget();
            fixedWingGroundRoll = null;
            return recoverLandingRoll(vehicle, settings,
                    failedTarget == null ? currentVelocity : failedTarget, currentForward, recoveredFailure);
        }
        Vector3d direction = plan.direction();
        directionCommand = landingRollDirection(fixedWingGroundRoll, direction, path, settings, vehicle)
                .withGroundLowSpeed(fixedWingGroundRoll.lowSpeed())
                .withGroundContact(fixedWingGroundRoll.contactSupported(), plan.speed() <= 1.0e-9);
        Vector3d target = vehicle.worldToBody(plan.worldVelocity().x, plan.worldVelocity().y, plan.worldVelocity().z);
        lastDirectionWorld.set(
                directionCommand.x(), directionCommand.y(), directionCommand.z());
        // The braking envelope mirrors the plan, and is cleared when the plan is not braking.
        if (plan.braking()) {
            brakingActive = true;
            brakingTargetWorld.set(finalPosition);
            minimumBrakingDistance = plan.distance();
            brakingTargetSpeedLimit = plan.speed();
        } else {
            resetBrakingEnvelope();
        }
        arrivalDwellTicks = plan.dwellTicks();
        crossedWaypoint |= manualSelectionPending;
        manualSelectionPending = false;
        // Always reported as the last waypoint; done requires position, speed and attitude to be
        // settled together.
        return new Output(
                target.x, target.y, target.z, 0.0, 0.0, 0.0,
                waypointIndex, true, crossedWaypoint,
                plan.positionReached() && plan.speedReached() && plan.settled(),
                plan.complete(), false, false, plan.positionReached(),
                plan.speedReached(), plan.settled(), plan.positionReached() && plan.speedReached(),
                plan.distance(), plan.approachSpeed(), plan.deceleration(),
                plan.responseDistance(), plan.stoppingDistance(), plan.braking(),
                plan.speed(), plan.dwellTicks(), directionCommand);
    }
}
