package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;
import java.util.Optional;
import org.joml.Vector3d;

public final class NavigationRouteFollower {

    private NavigationProfileDefinition.WaypointRoute route;
    private final BodyForwardFacing bodyForward;
    private final NavigationControllerSettings.BodyVelocity linearSettings;
    private final Constants constants;

    private int waypointIndex;
    // 上一次有效方向：新方向接近零时继续沿用它。
    private Vector3d lastDirectionWorld;
    private int arrivalDwellTicks;
    private boolean holding;
    private OrbitProgress orbitProgress;
    private OrbitTelemetry orbitTelemetry;
    private NavigationControllerSettings.MouseFlight flightTerminalSettings;
    private SmoothDirectGuidance smoothGuidance;
    private SmoothDirectGuidance.Output smoothOutput;
    private FollowTrajectoryGuidance followGuidance;
    private FollowTrajectoryGuidance.Output followOutput;
    private FixedWingFollowWait fixedWingFollowWait;
    private FixedWingFollowWait.Plan fixedWingFollowPlan;
    private FixedWingOrbitTransition fixedWingFollowTransition;

    private FixedWingSpeedReference fixedWingFollowSpeed = new FixedWingSpeedReference();
    private double targetObservationTime = Double.NaN;
    private Vector3d fixedWingExitPoint;


    private int fixedWingExitWaypoint = -1;
    private FixedWingApproach fixedWingApproach;
    private boolean fixedWingSpeedRecovering;
    private FixedWingOrbitTransition fixedWingOrbitTransition;
    private FixedWingOrbitEntry fixedWingOrbitEntry;
    private FixedWingOrbitSpeed fixedWingOrbitSpeed;
    private Vector3d fixedWingDepartureOrigin;
    private boolean fixedWingAirspeedLimited;

    private record AttitudeGuidance(Vector3d bodyAngularVelocity, boolean settled) { }

    /**
     * Valid only for routes that keep control at the end and whose last preset is not indefinite.
     * Anything else throws.
     */
    public void resumeFinalHold(NavigationVehicleStateSnapshot vehicle) {
        if (route.endBehavior().releasesControl()
                || route.paths().getLast().flightPreset().indefinite()) {
            throw new IllegalArgumentException("not_a_completed_hold_route");
        }
        selectWaypoint(route.paths().size() - 1, vehicle);
        holding = true;
        // The dwell counter is set to its full value, as after a completed arrival dwell.
        arrivalDwellTicks = constants.dwellTicks();
    }

    private void updateSmooth(
            NavigationVehicleStateSnapshot vehicle,
            NavigationProfileDefinition.PathEntry path,
            NavigationProfileDefinition.SmoothDirectFlightPreset preset
    ) {
        if (smoothGuidance == null) smoothGuidance = new SmoothDirectGuidance();
        // Time source priority: the target observation time if finite, then non-negative physics
        // time, then sampled nanoseconds converted to seconds.
        double time = Double.isFinite(targetObservationTime)
                ? targetObservationTime
                : vehicle.physicsTimeSeconds() >= 0.0 ? vehicle.physicsTimeSeconds() : vehicle.sampledNanos() * 1.0E-9;
        // The speed limit is the Euclidean norm of the larger per-axis limit, scaled by
        // throttle/15. For example, limits 3, 4 and 0 at throttle 7.5 give 2.5.
        double maximum = Math.sqrt(
                Math.pow(Math.max(linearSettings.x().positiveLimit(), linearSettings.x().negativeLimit()), 2)
                        + Math.pow(Math.max(linearSettings.y().positiveLimit(), linearSettings.y().negativeLimit()), 2)
                        + Math.pow(Math.max(linearSettings.z().positiveLimit(), linearSettings.z().negativeLimit()), 2)
        ) * path.linearVelocityThrottle() / 15.0;
        // Turn limits apply only when flight-terminal settings exist and the path uses
        // FOLLOW_FLIGHT_TERMINAL. Otherwise they are null.
        FollowHeadingGuidance.Limits limits = flightTerminalSettings == null
                || path.attitudeControl() != NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL
                ? null
                : new FollowHeadingGuidance.Limits(
                        flightTerminalSettings,
                        orientation(vehicle),
                        path.angularVelocityThrottle() / 15.0,
                        orientation(vehicle).transform(new Vector3d(
                                vehicle.bodyAngularVelocityX(),
                                vehicle.bodyAngularVelocityY(),
                                vehicle.bodyAngularVelocityZ()
                        ))
                );
        smoothOutput = smoothGuidance.update(
                waypoint(path),
                preset.cruiseAltitude(),
                position(vehicle),
                new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ()),
                orientation(vehicle).transform(forwardVector(bodyForward)),
                time,
                maximum,
                directionPreservingTarget(
                        forwardVector(bodyForward), linearSettings.x(), linearSettings.y(),
                        linearSettings.z(), path.linearVelocityThrottle(), 1.0
                ).length(),
                constants.captureRadius(),
                limits
        );
    }

    private NavigationRouteFollower.Output updateFollow(
            NavigationVehicleStateSnapshot vehicle,
            NavigationProfileDefinition.PathEntry path,
            boolean advanced
    ) {
        // Follow mode ends any hold, dwell or orbit progress carried from the previous mode.
        resetBrakingEnvelope();
        holding = false;
        arrivalDwellTicks = 0;
        orbitProgress = null;
        orbitTelemetry = null;
        if (followGuidance == null) followGuidance = new FollowTrajectoryGuidance();
        double time = Double.isFinite(targetObservationTime)
                ? targetObservationTime
                : vehicle.physicsTimeSeconds() >= 0.0
                ? vehicle.physicsTimeSeconds()
                : vehicle.sampledNanos() * 1.0E-9;
        double maximum = Math.sqrt(Math.pow(
                Math.max(linearSettings.x().positiveLimit(), linearSettings.x().negativeLimit()), 2)
                + Math.pow(Math.max(linearSettings.y().positiveLimit(), linearSettings.y().negativeLimit()), 2)
                + Math.pow(Math.max(linearSettings.z().positiveLimit(), linearSettings.z().negativeLimit()), 2))
                * path.linearVelocityThrottle() / 15.0;
        FollowHeadingGuidance.Limits turnLimits = flightTerminalSettings == null
                || path.attitudeControl()
                != NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL
                ? null
                : new FollowHeadingGuidance.Limits(
                        flightTerminalSettings,
                        orientation(vehicle),
                        path.angularVelocityThrottle() / 15.0,
                        orientation(vehicle).transform(new Vector3d(
                                vehicle.bodyAngularVelocityX(),
                                vehicle.bodyAngularVelocityY(),
                                vehicle.bodyAngularVelocityZ()
                        ))
                );
        followOutput = followGuidance.update(
                waypoint(path),
                position(vehicle),
                new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ()),
                time,
                maximum,
                world -> {
                    Vector3d body = vehicle.worldToBody(world.x, world.y, world.z);
                    // Scale the commanded body velocity down to the per-axis cap while keeping its
                    // direction. The 1e-9 check avoids dividing by a zero length.
                    Vector3d cap = directionPreservingTarget(
                            body, linearSettings.x(), linearSettings.y(),
                            linearSettings.z(), path.linearVelocityThrottle(), 1.0);
                    if (body.lengthSquared() > cap.lengthSquared() && body.lengthSquared() > 1.0E-9) {
                        body.mul(cap.length() / body.length());
                    }
                    return orientation(vehicle).transform(body);
                },
                world -> directionalProportionalGain(
                        vehicle.worldToBody(world.x, world.y, world.z),
                        linearSettings.x(), linearSettings.y(), linearSettings.z()
                ),
                turnLimits
        );
        Vector3d velocity = vehicle.worldToBody(
                followOutput.velocity().x,
                followOutput.velocity().y,
                followOutput.velocity().z
        );
        Vector3d direction = followOutput.direction();
        // lastDirectionWorld must already be non-null here, because it is updated in place.
        if (direction.lengthSquared() > 1.0E-9) lastDirectionWorld.set(direction);
        Vector3d directionBody = vehicle.worldToBody(
                lastDirectionWorld.x, lastDirectionWorld.y, lastDirectionWorld.z);
        NavigationControlCommand.Direction flightTarget =
                flightDirection(vehicle, path, directionBody, false, false);
        // Turn motion is attached only when the target tracks and turn limits were built.
        if (flightTarget.tracking() && turnLimits != null) {
            flightTarget = flightTarget.withTurnMotion(followOutput.turnMotion());
        }
        AttitudeGuidance attitude = flightTarget.tracking()
                ? flightAttitude(vehicle, flightTarget)
                : attitudeTarget(vehicle, path, lastDirectionWorld);
        Vector3d angular = attitude.bodyAngularVelocity();
        return new NavigationRouteFollower.Output(
                velocity.x, velocity.y, velocity.z, angular.x, angular.y, angular.z,
                waypointIndex, waypointIndex == route.paths().size() - 1, advanced,
                false, false, false, false, false,
                vehicle.worldSpeed() <= constants.arrivalSpeedTolerance(),
                attitude.settled(), false, followOutput.telemetry().trackingError(),
                0.0, 0.0, 0.0, 0.0, false, velocity.length(), 0, flightTarget
        );
    }

    /**
     * Nulling the wait makes the next fixed-wing follow call rebuild both the wait and the follow
     * guidance.
     */
    private void clearFixedWingFollow() {
        fixedWingFollowWait = null;
        fixedWingFollowPlan = null;
        fixedWingFollowTransition = null;
        fixedWingFollowSpeed = new FixedWingSpeedReference();
    }

    private NavigationRouteFollower.Output updateFixedWingFollow(
            NavigationVehicleStateSnapshot vehicle,
            NavigationProfileDefinition.PathEntry path,
            boolean advanced,
            FixedWingGuidance.Settings settings
    ) {
        holding = false;
        arrivalDwellTicks = 0;
        orbitProgress = null;
        double cruise = fixedWingCruiseSpeed(path, settings);
        // The minimum is 5% above vr. The floor takes the lower of this and cruise, so the clamps
        // below never invert. For example, vr = 20 gives 21, and a cruise of 18 makes the floor
        // 18.
        double minimum = settings.performance().vr() * 1.05;
        double speedFloor = Math.min(cruise, minimum);
        Vector3d position = position(vehicle);
        Vector3d forward = orientation(vehicle).transform(forwardVector(bodyForward));
        Vector3d worldVelocity = new Vector3d(
                vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        double actual = Math.max(0.0, fixedWingForwardSpeed(vehicle));
        // Replacing the follow guidance is tied to the wait being absent, so clearFixedWingFollow
        // also restarts the trajectory guidance on the next call.
        if (fixedWingFollowWait == null) {
            followGuidance = new FollowTrajectoryGuidance();
            fixedWingFollowWait = new FixedWingFollowWait();
        }
        double time = Double.isFinite(targetObservationTime)
                ? targetObservationTime
                : vehicle.physicsTimeSeconds() >= 0.0
                ? vehicle.physicsTimeSeconds()
                : vehicle.sampledNanos() * 1.0E-9;
        // Look-ahead spans at least 2 s of travel, or the turn response time if that is longer. A
        // non-finite response falls back to 2 s, and the result is never below the capture radius.
        // For example, 30 m/s with a 1.5 s response gives 60 m.
        double response = FixedWingTurnGuidance.responseSeconds(settings, Math.max(minimum, actual));
        double lookAhead = Math.max(
                constants.captureRadius(),
                Math.max(minimum, actual) * (Double.isFinite(response) ? Math.max(2.0, response) : 2.0)
        );
        followOutput = followGuidance.updateFixedWing(
                waypoint(path), position, worldVelocity, time, cruise, lookAhead,
                constants.captureRadius()
        );
        // Bank is capped at 75° so that cos and tan stay finite. The wait radius is 1.2·v²/(g·tan
        // bank), with the denominator floored at 0.01. For example, v = 20 at 45° with g = 9.81
        // gives about 48.9 m.
        double bank = Math.min(Math.toRadians(75.0), Math.toRadians(settings.bankDegrees()));
        // Circle speed is v1·sqrt(1.2/cos bank), raised to the minimum and capped at cruise. For
        // example, v1 = 15 at 60° bank gives about 23.2.
        double circleSpeed = Math.min(
                cruise,
                Math.max(minimum, settings.performance().v1() * Math.sqrt(1.2 / Math.cos(bank)))
        );
        double radius = Math.max(
                constants.captureRadius(),
                1.2 * circleSpeed * circleSpeed / Math.max(0.01, settings.gravity() * Math.tan(bank))
        );
        // The previous plan is kept so that the first waiting tick and the first tick after
        // waiting can be detected.
        FixedWingFollowWait.Plan previous = fixedWingFollowPlan;
        fixedWingFollowPlan = fixedWingFollowWait.update(
                waypoint(path), position, forward, time, minimum, radius,
                followGuidance.horizontalTargetSpeed(), followOutput.telemetry().sampleInterval(),
                followOutput.telemetry().resets(), constants.captureRadius()
        );
        boolean wasWaiting = previous != null && previous.waiting();
        // While the plan waits, the output comes from orbit guidance around the plan's circle, not
        // from trajectory following.
        if (fixedWingFollowPlan.waiting()) {
            if (!wasWaiting) {
                // Entering the wait: drop the orbit state and seed a fresh transition from the follow turn.
                fixedWingOrbitEntry = null;
                fixedWingOrbitSpeed = null;
                fixedWingExitPoint = null;
                fixedWingExitWaypoint = -1;
                fixedWingOrbitTransition = new FixedWingOrbitTransition();
                fixedWingOrbitTransition.advance(
                        vehicle.physicsTimeSeconds(), vehicle.sampledNanos(),
                        fixedWingFollowPlan.center(), waypointIndex,
                        constants.arrivalPositionTolerance()
                );
                seedFollowTransition(fixedWingOrbitTransition, fixedWingFollowTransition, vehicle, forward);
            }
            // Fly the wait circle through the regular fixed-wing path, centred on the plan's circle.
            Vector3d center = fixedWingFollowPlan.center();
            NavigationProfileDefinition.OrbitFlightPreset orbit = new NavigationProfileDefinition.OrbitFlightPreset(
                    fixedWingFollowPlan.radius(),
                    fixedWingFollowPlan.clockwise()
                            ? NavigationProfileDefinition.OrbitDirection.CLOCKWISE
                            : NavigationProfileDefinition.OrbitDirection.COUNTERCLOCKWISE,
                    0.0, 1.0, 0.0
            );
            NavigationProfileDefinition.PathEntry waitingPath = new NavigationProfileDefinition.PathEntry(
                    new NavigationProfileDefinition.Waypoint(center.x, center.y, center.z),
                    path.pitch(), path.roll(), path.yaw(), path.linearVelocityThrottle(),
                    path.angularVelocityThrottle(), Optional.empty(), Optional.empty(),
                    Optional.empty(), orbit, Optional.empty(), path.attitudeControl()
            );
            return updateFixedWing(vehicle, waitingPath, advanced, settings);
        }
        // A fresh transition is built on the first call and right after a wait ends. After a wait
        // it is seeded from the orbit transition's accepted reference so the nose, bank and turn
        // rate continue without a jump.
        if (fixedWingFollowTransition == null || wasWaiting) {
            fixedWingFollowTransition = new FixedWingOrbitTransition();
            fixedWingFollowTransition.advance(
                    vehicle.physicsTimeSeconds(), vehicle.sampledNanos(), fixedWingDepartureOrigin,
                    waypointIndex, constants.arrivalPositionTolerance()
            );
            seedFollowTransition(
                    fixedWingFollowTransition,
                    wasWaiting ? fixedWingOrbitTransition : null,
                    vehicle,
                    forward
            );
        }
        // Outside the wait, all orbit state is cleared every tick. A later wait therefore always
        // starts from the entry branch above.
        fixedWingOrbitTransition = null;
        fixedWingOrbitEntry = null;
        fixedWingOrbitSpeed = null;
        fixedWingExitPoint = null;
        fixedWingExitWaypoint = -1;
        fixedWingApproach = null;
        orbitTelemetry = null;

        double speed = Math.max(
                speedFloor,
                Math.min(cruise, followOutput.telemetry().requestedSpeed())
        );
        double angle = Math.abs(FixedWingGuidance.headingError(forward, followOutput.direction()));
        // Pure-pursuit arc curvature 2·sin(angle)/L, with the angle capped at 90° and L floored at
        // 1. For example, 30° over a 100 m look-ahead gives 0.01, a 100 m turn radius, which then
        // caps the speed.
        double curvature = 2.0 * Math.sin(Math.min(Math.PI / 2.0, angle)) / Math.max(1.0, lookAhead);
        if (curvature > 1.0E-6) {
            speed = Math.max(speedFloor, Math.min(
                    speed,
                    FixedWingOrbitSpeed.choose(settings, 1.0 / curvature, cruise)
            ));
        }
        // The smoothed speed is clamped back into [speedFloor, cruise].
        speed = Math.min(cruise, Math.max(
                speedFloor,
                fixedWingFollowSpeed.update(
                        settings, actual, speed,
                        vehicle.physicsTimeSeconds() >= 0.0
                                ? vehicle.physicsTimeSeconds()
                                : vehicle.sampledNanos() * 1.0E-9
                )
        ));
        // Hysteresis on recovery: it starts below 0.95 × vr and, once on, holds until the speed
        // passes 0.99 × vr. It is also forced whenever fixedWingAirspeedLimited is set. For
        // example, with vr = 20 it starts below 19 and ends at 19.8.
        fixedWingSpeedRecovering = fixedWingAirspeedLimited
                || actual < settings.performance().vr()
                * (fixedWingSpeedRecovering ? 0.99 : 0.95);
        // The bank limit uses the lower of the commanded and actual speeds.
        double bankLimit = Math.toDegrees(FixedWingGuidance.bankLimitRadians(
                settings, Math.min(speed, actual)));
        settings = settings.withLimits(bankLimit, settings.climbDegrees());
        Vector3d aim = new Vector3d(position).fma(lookAhead, followOutput.direction());
        // Recovery ignores the track and aims level along the horizontal forward direction, 3 ×
        // speed ahead, never above the current height or the waypoint. A vertical nose falls back
        // to +X.
        if (fixedWingSpeedRecovering) {
            aim.set(forward.x, 0.0, forward.z);
            if (aim.lengthSquared() < 1.0E-9) aim.set(1.0, 0.0, 0.0);
            aim.normalize().mul(speed * 3.0).add(position);
            aim.y = Math.min(position.y, waypoint(path).y);
        }
        FixedWingGuidance.Target guidance = FixedWingGuidance.toward(
                settings, position, forward, aim, speed, actual);
        Vector3d nose = fixedWingSpeedRecovering
                ? guidance.direction()
                : FixedWingGuidance.bodyForwardFlightPathFeedback(
                        settings, guidance.direction(), forward, worldVelocity, actual);
        double rateLimit = FixedWingTurnGuidance.rateLimit(settings, Math.max(speed, actual));
        // The heading error divided by the response time gives the turn rate, clamped to
        // ±rateLimit.
        double rate = Math.max(
                -rateLimit,
                Math.min(
                        rateLimit,
                        FixedWingGuidance.headingError(forward, nose)
                                / FixedWingTurnGuidance.responseSeconds(settings, Math.max(speed, actual))
                )
        );
        // Coordinated-turn bank is -atan2(v·rate, g). For example, v = 30 and rate = 0.2 rad/s
        // with g = 9.81 gives about -31.5°.
        FixedWingGuidance.OrbitFeedForward turn = new FixedWingGuidance.OrbitFeedForward(
                rate,
                -Math.atan2(Math.max(speed, actual) * rate, settings.gravity())
        );
        fixedWingFollowTransition.advance(
                vehicle.physicsTimeSeconds(), vehicle.sampledNanos(), fixedWingDepartureOrigin,
                waypointIndex, constants.arrivalPositionTolerance()
        );
        // During recovery the transition's turn memory and the turn feed-forward are dropped, so
        // the nose comes straight from the guidance.
        if (fixedWingSpeedRecovering) {
            fixedWingFollowTransition.resetTurn();
            turn = FixedWingGuidance.OrbitFeedForward.NONE;
        } else {
            FixedWingOrbitTransition.Reference reference =
                    fixedWingFollowTransition.reference(settings, forward, nose, Math.max(speed, actual), turn, false);
            nose = reference.nose();
            turn = reference.turn();
        }
        // The final nose is stored as the fallback direction for the non-fixed-wing follow path.
        lastDirectionWorld.set(nose);
        NavigationControlCommand.Direction target = new NavigationControlCommand.Direction(
                true, nose.x, nose.y, nose.z,
                path.angularVelocityThrottle() / 15.0, false, bankLimit,
                turn.turnRateWorldY(), turn.bankRadians()
        ).withManeuverRecovery(settings.directOrbit() == null);
        // Only forward speed along the body axis is commanded. Angular output stays zero and
        // attitude is carried by the direction target.
        Vector3d velocity = forwardVector(bodyForward).mul(speed);
        resetBrakingEnvelope();
        return new NavigationRouteFollower.Output(
                velocity.x, velocity.y, velocity.z, 0.0, 0.0, 0.0,
                waypointIndex, waypointIndex == route.paths().size() - 1, advanced,
                false, false, false, false, false, false,
                flightAttitude(vehicle, target).settled(), false,
                position.distance(waypoint(path)), actual,
                constants.maximumBrakingDeceleration(), 0.0, 0.0, false,
                speed, 0, target);
    }

    private void seedFollowTransition(
            FixedWingOrbitTransition next,
            FixedWingOrbitTransition previous,
            NavigationVehicleStateSnapshot vehicle,
            Vector3d forward
    ) {
        FixedWingOrbitTransition.Reference accepted =
                previous == null ? null : previous.acceptedReference();
        // Bank is the negated roll of the body up-vector about the world forward.
        double bank = -rollRadians(forward, orientation(vehicle).transform(new Vector3d(0.0, 1.0, 0.0)));
        Vector3d omega = new Vector3d(
                vehicle.bodyAngularVelocityX(),
                vehicle.bodyAngularVelocityY(),
                vehicle.bodyAngularVelocityZ()
        );
        // The world yaw rate is the vertical component of the angular velocity after it is
        // transformed by the orientation.
        double rate = orientation(vehicle).transform(new Vector3d(omega)).y;
        // The accepted reference of the previous transition overrides the measured nose, bank and
        // yaw rate. The roll rate about the body forward is always the measured one.
        next.resume(
                accepted == null ? forward : accepted.nose(),
                accepted == null ? bank : accepted.turn().bankRadians(),
                omega.dot(forwardVector(bodyForward)),
                accepted == null ? rate : accepted.turn().turnRateWorldY(),
                vehicle.physicsTimeSeconds(),
                vehicle.sampledNanos()
        );
    }

}
