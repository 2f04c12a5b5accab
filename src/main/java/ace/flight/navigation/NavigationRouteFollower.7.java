package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;
import org.joml.Vector3d;

public final class NavigationRouteFollower {
    private NavigationProfileDefinition.WaypointRoute route;
    private final BodyForwardFacing bodyForward;
    private final NavigationControllerSettings.BodyVelocity linearSettings;
    private final NavigationControllerSettings.BodyAngularVelocity angularSettings;
    private final Constants constants;
    private int waypointIndex;
    private Vector3d segmentStart;
    private Vector3d lastDirectionWorld;
    private boolean brakingActive;
    /**
     * The value -1 marks an inactive envelope; stabilizing with it throws.
     */
    private Vector3d brakingTargetWorld = new Vector3d();
    private double minimumBrakingDistance = -1.0;
    private double brakingTargetSpeedLimit = -1.0;
    private int arrivalDwellTicks;
    private boolean holding;
    private OrbitProgress orbitProgress;
    private OrbitTelemetry orbitTelemetry;
    private Vector3d fixedWingCaptureStart;

    private record LinearGuidance(
        Vector3d bodyVelocity,
        double approachSpeed,
        double availableBrakingDeceleration,
        double responseDistance,
        double stoppingDistance,
        double targetSpeed
    ) {
        private static LinearGuidance stopped() {
            return new LinearGuidance(new Vector3d(), 0.0, 0.0, 0.0, 0.0, 0.0);
        }

        /**
         * This keeps the diagnostic distances but commands zero velocity and a zero target speed.
         */
        private LinearGuidance captured() {
            return new LinearGuidance(
                new Vector3d(),
                approachSpeed,
                availableBrakingDeceleration,
                responseDistance,
                stoppingDistance,
                0.0
            );
        }
    }

    private record AttitudeGuidance(Vector3d bodyAngularVelocity, boolean settled) {
    }

    public record OrbitTelemetry(
        double radius,
        double actualRadius,
        double circleError,
        double requestedSpeed,
        double angularSpeedLimit,
        double feasibleSpeed,
        double trackingLimit,
        double actualTangentSpeed,
        double targetTangentSpeed,
        String thrustState,
        double thrustSpeedLimit,
        double centripetalAcceleration,
        double predictedError,
        boolean slowing,
        boolean geometricDamping,
        double radialTrackingSpeed,
        double planeTrackingSpeed,
        boolean entering,
        double effectiveRadius
    ) {
    }

    private Output updateOrbit(
        NavigationVehicleStateSnapshot vehicle,
        NavigationProfileDefinition.PathEntry path,
        NavigationProfileDefinition.OrbitFlightPreset orbit,
        boolean advanced,
        NavigationThrustSnapshot thrust,
        int velocityController,
        ace.flight.navigation.CreativeOrbitGuidance.Limits directLimits
    ) {
        // Orbiting never holds or dwells, so both are cleared on every tick.
        holding = false;
        arrivalDwellTicks = 0;
        Vector3d center = waypoint(path);
        Vector3d currentPosition = position(vehicle);
        Vector3d normal = new Vector3d(orbit.normalX(), orbit.normalY(), orbit.normalZ()).normalize();
        Vector3d radial = projectPerpendicular(new Vector3d(currentPosition).sub(center), normal);
        // At the exact center there is no nearest point: reuse the stored entry radial, or pick
        // any unit vector perpendicular to the normal on first entry.
        if (radial.lengthSquared() <= 1.0E-18) {
            radial = orbitProgress == null ? perpendicularUnit(normal) : orbitProgress.entryRadial();
        } else {
            radial.normalize();
        }
        Vector3d nearest = new Vector3d(radial).mul(orbit.radius()).add(center);
        double circleDistance = nearest.distance(currentPosition);
        // The capture radius is the configured value, shrunk to a tenth of the orbit radius for
        // small orbits; the recapture radius is the larger of four capture radii and half the
        // orbit radius. For example, a configured 3 and a radius of 20 give 2 and 10.
        double captureRadius = Math.min(constants.captureRadius(), orbit.radius() * 0.1);
        double recaptureRadius = Math.max(captureRadius * 4.0, orbit.radius() * 0.5);
        if (orbitProgress == null) {
            orbitProgress = new OrbitProgress(false, radial.x, radial.y, radial.z);
            resetBrakingEnvelope();
        } else if (orbitProgress.orbiting() && circleDistance > recaptureRadius) {
            NavigationOrbitGuidance.TrackingUpdate tracking = NavigationOrbitGuidance.updateTracking(
                orbitProgress.trackingState(),
                orbitProgress.speedLimit(),
                orbitProgress.speedLimit(),
                vehicle.worldSpeed(),
                circleDistance,
                NavigationOrbitGuidance.trackingTolerance(
                    constants.arrivalPositionTolerance(),
                    orbit.radius()
                )
            );
            orbitProgress = new OrbitProgress(
                false,
                radial.x,
                radial.y,
                radial.z,
                tracking.speedLimit(),
                tracking.state(),
                orbitProgress.geometrySample()
            );
        }
        // Orbits never use the braking envelope, so it is cleared on every tick and the output
        // reports braking as inactive.
        resetBrakingEnvelope();
        // radial × normal gives the clockwise tangent; counterclockwise orbits flip it.
        Vector3d tangent = radial.cross(normal, new Vector3d());
        if (orbit.direction() == NavigationProfileDefinition.OrbitDirection.COUNTERCLOCKWISE) {
            tangent.negate();
        }
        Vector3d speedBasis = vehicle.worldToBody(tangent.x, tangent.y, tangent.z);
        double cruiseSpeed = directionPreservingTarget(
            speedBasis,
            linearSettings.x(),
            linearSettings.y(),
            linearSettings.z(),
            path.linearVelocityThrottle(),
            1.0
        ).length();
        double turnSign = orbit.direction() == NavigationProfileDefinition.OrbitDirection.CLOCKWISE
            ? -1.0
            : 1.0;
        // The turn rate per unit tangential speed is 1/radius about the normal. For example, a
        // radius of 20 gives 0.05.
        Vector3d turnPerSpeed = new Vector3d(normal).mul(turnSign / orbit.radius());
        Vector3d followedTurnBody = velocityDirectionRateBody(vehicle, path, turnPerSpeed, tangent);
        // MAX_VALUE means no angular cap, so the minimum passed to solve falls back to the cruise
        // speed.
        double angularSpeedLimit = Double.MAX_VALUE;

        // This is the linear speed at which the orbit turn would use the whole allowed angular
        // rate. It is the allowed rate along the followed-turn axis divided by that axis's rate.
        // For example, 0.5 rad/s over 0.05 per unit speed gives 10.
        if (path.attitudeControl() == NavigationProfileDefinition.AttitudeControl.CUSTOM
            && followedTurnBody.lengthSquared() > 1.0E-18) {
            angularSpeedLimit = directionPreservingTarget(
                followedTurnBody,
                angularSettings.x(),
                angularSettings.y(),
                angularSettings.z(),
                path.angularVelocityThrottle(),
                1.0
            ).length() / followedTurnBody.length();
        }
        // Direct force applies only to a thrust snapshot taken from this same vehicle object. A
        // follow-terminal path reaches this branch only with non-null direct limits, because
        // otherwise the guard requires CUSTOM attitude.
        if (thrust != null && thrust.available()
            && thrust.directForce() && thrust.vehicle() == vehicle
            && (path.attitudeControl() == NavigationProfileDefinition.AttitudeControl.CUSTOM
                || directLimits != null)) {
            boolean follow = path.attitudeControl()
                == NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL;
            boolean turning = follow || followedTurnBody.lengthSquared() > 1.0E-18;
            ace.flight.navigation.CreativeOrbitGuidance.Limits limits = follow
                ? directLimits
                : new ace.flight.navigation.CreativeOrbitGuidance.Limits(
                    turning
                        ? angularSpeedLimit / orbit.radius()
                            / (path.angularVelocityThrottle() / 15.0)
                        : 0.0,
                    Double.MAX_VALUE
                );
            var command = new ace.flight.navigation.CreativeOrbitGuidance.Command(
                center.x, center.y, center.z, orbit.radius(),
                orbit.direction() == NavigationProfileDefinition.OrbitDirection.CLOCKWISE,
                cruiseSpeed, path.angularVelocityThrottle() / 15.0, limits,
                normal.x, normal.y, normal.z,
                follow
                    ? ace.flight.navigation.CreativeOrbitGuidance.Mode.FOLLOW_TERMINAL
                    : ace.flight.navigation.CreativeOrbitGuidance.Mode.CUSTOM,
                turning
            );
            if (!follow) {
                command = command.withAutomaticAxes(
                    new ace.flight.navigation.CreativeOrbitGuidance.AutomaticAxes(
                        path.pitch() == NavigationProfileDefinition.VelocityDirection.INSTANCE,
                        path.yaw() == NavigationProfileDefinition.VelocityDirection.INSTANCE,
                        path.yaw() instanceof NavigationProfileDefinition.FixedAngle fixed
                            ? Double.valueOf(Math.toRadians(fixed.degrees())) : null
                    )
                );
            }
            Vector3d turnWorld = orientation(vehicle).transform(new Vector3d(followedTurnBody));
            command = command.withGeneralLimits(
                path.linearVelocityThrottle() / 15.0,
                new ace.flight.navigation.CreativeOrbitGuidance.TurnDemand(
                    turnWorld.x, turnWorld.y, turnWorld.z
                )
            );
            // Bound the commanded velocity by the per-axis linear limits of the motion profile.
            command = ace.flight.navigation.CreativeOrbitGuidance.limitVelocity(
                command,
                vehicle,
                new Vector3d(
                    linearSettings.x().positiveLimit(),
                    linearSettings.y().positiveLimit(),
                    linearSettings.z().positiveLimit()
                ),
                new Vector3d(
                    linearSettings.x().negativeLimit(),
                    linearSettings.y().negativeLimit(),
                    linearSettings.z().negativeLimit()
                )
            );
            var sample = ace.flight.navigation.CreativeOrbitGuidance.sample(command, vehicle);
            double planeError = new Vector3d(currentPosition).sub(center).dot(normal);
            // The error combines the in-plane radius error with the signed out-of-plane offset.
            // For example, a distance of 22 on a radius of 20 with a plane offset of 1.5 gives
            // hypot(2, 1.5) = 2.5.
            double error = Math.hypot(sample.distance() - orbit.radius(), planeError);
            double actualTangent = new Vector3d(
                vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ()
            ).dot(tangent);
            // In the direct-force branch the orbiting flag follows the combined error on every
            // tick, with no recapture hysteresis.
            boolean entering = error > captureRadius;
            orbitProgress = new OrbitProgress(!entering, radial.x, radial.y, radial.z);
            lastDirectionWorld.set(tangent);
            NavigationControlCommand.Direction flight = sample.direction();
            AttitudeGuidance attitude = follow
                ? flightAttitude(vehicle, flight)
                : attitudeTarget(
                    vehicle,
                    path,
                    velocityDirectionWorld(vehicle, lastDirectionWorld),
                    new Vector3d(normal).mul(
                        turnSign * actualTangent / Math.max(sample.distance(), orbit.radius() * 0.1)
                    )
                );
            Vector3d velocity = vehicle.worldToBody(
                sample.velocity().x, sample.velocity().y, sample.velocity().z
            );
            Vector3d angular = attitude.bodyAngularVelocity();
            orbitTelemetry = new OrbitTelemetry(
                orbit.radius(), sample.distance(), error, cruiseSpeed,
                Double.MAX_VALUE, command.feasibleSpeed(), command.feasibleSpeed(),
                actualTangent, command.feasibleSpeed(), "creative_direct_force",
                command.feasibleSpeed(), -sample.acceleration().dot(sample.radial()),
                error, command.feasibleSpeed() < cruiseSpeed, false, 0.0, 0.0,
                entering, orbit.radius()
            );
            return new Output(
                velocity.x, velocity.y, velocity.z, angular.x, angular.y, angular.z,
                waypointIndex, waypointIndex == route.paths().size() - 1, advanced, false,
                false, false, false, false, false, attitude.settled(), false,
                currentPosition.distance(center), 0.0, constants.maximumBrakingDeceleration(),
                0.0, 0.0, false, sample.velocity().length(), 0, flight, command
            );
        }
        // Only the in-plane distance counts as the actual radius; the offset along the normal is
        // excluded.
        double actualRadius = projectPerpendicular(new Vector3d(currentPosition).sub(center), normal).length();
        OrbitGeometrySample geometry = OrbitGeometrySample.sample(
            vehicle,
            center,
            normal,
            radial,
            actualRadius,
            orbitProgress.geometrySample()
        );
        Vector3d trackingVelocity = geometry.transverseVelocity(radial, normal);
        // The predicted error is the offset to the nearest circle point after moving for half a
        // time unit at the transverse velocity. For example, a 2 m offset closing at 2 m per unit
        // predicts 1 m.
        double predictedError = new Vector3d(nearest)
            .sub(currentPosition)
            .sub(new Vector3d(trackingVelocity).mul(0.5))
            .length();
        double signedTangentSpeed = new Vector3d(
            vehicle.worldVelocityX(),
            vehicle.worldVelocityY(),
            vehicle.worldVelocityZ()
        ).dot(tangent);
        // Entry ends when both the current and the predicted distance are inside the capture
        // radius and the vehicle is not moving backwards along the tangent faster than the minimum
        // direction speed. Once orbiting, this stays false until the recapture check above resets
        // the progress.
        boolean entering = !orbitProgress.orbiting()
            && (Math.max(circleDistance, predictedError) > captureRadius
                || signedTangentSpeed < -constants.velocityDirectionMinimumSpeed());
        NavigationOrbitGuidance.Result guidance = NavigationOrbitGuidance.solve(
            vehicle,
            linearSettings,
            path.linearVelocityThrottle(),
            Math.min(cruiseSpeed, angularSpeedLimit),
            orbit.radius(),
            actualRadius,
            radial,
            tangent,
            new Vector3d(nearest).sub(currentPosition),
            constants.arrivalPositionTolerance(),
            orbitProgress.speedLimit(),
            thrust,
            velocityController,
            orbitProgress.trackingState(),
            geometry.differentiated() ? trackingVelocity : null,
            entering
        );
        orbitProgress = new OrbitProgress(
            !entering,
            radial.x,
            radial.y,
            radial.z,
            guidance.trackingLimit(),
            guidance.trackingState(),
            geometry
        );
        Vector3d orbitAngularFeedForward = new Vector3d(normal).mul(
            turnSign * guidance.actualTangentSpeed()
                / (entering ? Math.max(orbit.radius(), actualRadius) : Math.max(actualRadius, 1.0E-9))
        );
        orbitTelemetry = new OrbitTelemetry(
            orbit.radius(),
            actualRadius,
            guidance.circleError(),
            cruiseSpeed,
            angularSpeedLimit,
            guidance.feasibleSpeed(),
            guidance.trackingLimit(),
            guidance.actualTangentSpeed(),
            guidance.targetTangentSpeed(),
            guidance.thrustState(),
            guidance.thrustSpeedLimit(),
            guidance.centripetalAcceleration(),
            guidance.predictedError(),
            guidance.trackingState().slowing(),
            geometry.differentiated(),
            geometry.radialSpeed(),
            geometry.planeSpeed(),
            entering,
            orbit.radius()
        );
        Vector3d limited = guidance.command();
        lastDirectionWorld.set(tangent);
        // Orbit output carries no approach or stopping distances; the commanded speed is reported
        // as the target speed.
        LinearGuidance linear = new LinearGuidance(
            limited,
            0.0,
            constants.maximumBrakingDeceleration(),
            0.0,
            0.0,
            limited.length()
        );
        NavigationControlCommand.Direction flightTarget = flightDirection(
            vehicle,
            path,
            guidance.geometricDirectionBody(),
            false,
            false
        );
        AttitudeGuidance attitude = flightTarget.tracking()
            ? flightAttitude(vehicle, flightTarget)
            : attitudeTarget(
                vehicle,
                path,
                velocityDirectionWorld(vehicle, lastDirectionWorld),
                orbitAngularFeedForward
            );
        Vector3d velocity = linear.bodyVelocity();
        Vector3d angular = attitude.bodyAngularVelocity();
        return new Output(
            velocity.x, velocity.y, velocity.z, angular.x, angular.y, angular.z,
            waypointIndex, waypointIndex == route.paths().size() - 1, advanced, false, false,
            false, false, false,
            vehicle.worldSpeed() <= constants.arrivalSpeedTolerance(), attitude.settled(),
            false, currentPosition.distance(center), linear.approachSpeed(),
            linear.availableBrakingDeceleration(), linear.responseDistance(),
            linear.stoppingDistance(), brakingActive,
            linear.targetSpeed(),
            0,
            flightTarget
        );
    }

    private AttitudeGuidance flightAttitude(
        NavigationVehicleStateSnapshot vehicle,
        NavigationControlCommand.Direction target
    ) {
        // The terminal does the steering, so no body rate is commanded. The attitude is settled
        // once forward is within the attitude tolerance and the total body rate is below the stop
        // tolerance.
        Vector3d forward = orientation(vehicle).transform(forwardVector(bodyForward));
        double dot = forward.dot(target.x(), target.y(), target.z());
        // The nested hypot is the magnitude of the three-axis body angular velocity.
        double rate = Math.hypot(
            Math.hypot(vehicle.bodyAngularVelocityX(), vehicle.bodyAngularVelocityY()),
            vehicle.bodyAngularVelocityZ()
        );
        return new AttitudeGuidance(
            new Vector3d(),
            dot >= Math.cos(constants.attitudeToleranceRadians())
                && rate <= constants.arrivalStopAngularSpeedTolerance()
        );
    }

    /** Builds the flight-terminal direction command; inherits unless the path follows a flight terminal. */
    private NavigationControlCommand.Direction flightDirection(
        NavigationVehicleStateSnapshot vehicle,
        NavigationProfileDefinition.PathEntry path,
        Vector3d desiredBodyVelocity,
        boolean hovering,
        boolean captured
    ) {
        if (path.attitudeControl()
            != NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL) {
            return NavigationControlCommand.Direction.INHERIT;
        }
        Vector3d direction = new Vector3d(lastDirectionWorld);
        // A captured endpoint keeps its last heading instead of following the desired velocity.
        if (!captured && desiredBodyVelocity.lengthSquared() > 1.0E-18) {
            direction = orientation(vehicle)
                .transform(new Vector3d(desiredBodyVelocity))
                .normalize();
            lastDirectionWorld.set(direction);
        }
        // This applies when there is no stored heading and no usable desired velocity.
        if (direction.lengthSquared() <= 1.0E-18) {
            direction = orientation(vehicle).transform(forwardVector(bodyForward));
        }
        // While hovering, keep only the horizontal heading, falling back to body forward and then -Z.
        if (hovering) {
            direction.y = 0.0;
            if (direction.lengthSquared() <= 1.0E-18) {
                direction = orientation(vehicle).transform(forwardVector(bodyForward));
                direction.y = 0.0;
                if (direction.lengthSquared() <= 1.0E-18) {
                    direction.set(0.0, 0.0, -1.0);
                }
            }
        }
        direction.normalize();
        return new NavigationControlCommand.Direction(
            true,
            direction.x,
            direction.y,
            direction.z,
            path.angularVelocityThrottle() / 15.0,
            hovering
        );
    }

    /**
     * Capture also counts when the target lies near the straight path swept since the capture
     * start. That catches a target passed between two ticks.
     */
    private boolean fixedWingCaptured(Vector3d position, Vector3d target) {
        if (position.distance(target) <= constants.captureRadius()) {
            return true;
        }
        if (fixedWingCaptureStart == null) {
            return false;
        }
        Vector3d step = new Vector3d(position).sub(fixedWingCaptureStart);
        double length = step.lengthSquared();
        // Without movement since the start there is no swept path to test.
        if (length < 1.0E-12) {
            return false;
        }
        // This is the parameter of the point on the swept path closest to the target, clamped to
        // the path. For example, moving from (0,0,0) to (10,0,0) with the target at (4,1,0) gives
        // 0.4 and a miss distance of 1.
        double fraction = clamp(
            new Vector3d(target).sub(fixedWingCaptureStart).dot(step) / length,
            0.0,
            1.0
        );
        return new Vector3d(fixedWingCaptureStart)
            .fma(fraction, step)
            .distance(target) <= constants.captureRadius();
    }

    private boolean capturedOrPassed(Vector3d currentPosition, Vector3d target) {
        if (currentPosition.distance(target) <= constants.captureRadius()) {
            return true;
        }
        Vector3d segment = new Vector3d(target).sub(segmentStart);
        double segmentLengthSquared = segment.lengthSquared();
        // A zero-length segment counts as captured, so the route cannot stall on a repeated
        // waypoint.
        if (segmentLengthSquared <= 1.0E-18) {
            return true;
        }
        // Past the segment end, the target counts as passed only within the capture corridor.
        Vector3d fromStart = new Vector3d(currentPosition).sub(segmentStart);
        double along = fromStart.dot(segment) / segmentLengthSquared;
        if (along < 1.0) {
            return false;
        }
        // The cross-track part is the offset perpendicular to the segment line.
        Vector3d crossTrack = fromStart.sub(new Vector3d(segment).mul(along));
        double corridor = constants.captureRadius();
        return crossTrack.lengthSquared() <= corridor * corridor;
    }

    private LinearGuidance linearTarget(
        NavigationVehicleStateSnapshot vehicle,
        Vector3d targetWorld,
        Vector3d deltaWorld,
        int throttle,
        boolean finalWaypoint
    ) {
        // At the target exactly there is no direction to fly, so the vehicle stops and braking is
        // cleared.
        if (deltaWorld.lengthSquared() <= 1.0E-18) {
            resetBrakingEnvelope();
            return LinearGuidance.stopped();
        }
        Vector3d directionWorld = new Vector3d(deltaWorld).normalize();
        Vector3d directionBody = vehicle.worldToBody(deltaWorld.x, deltaWorld.y, deltaWorld.z)
            .normalize();
        Vector3d cruiseTarget = directionPreservingTarget(
            directionBody,
            linearSettings.x(),
            linearSettings.y(),
            linearSettings.z(),
            throttle,
            1.0
        );
        double cruiseSpeed = cruiseTarget.length();
        double approachSpeed = approachSpeed(vehicle, directionWorld);
        // Intermediate waypoints are flown at cruise speed with no braking; only the final one
        // brakes.
        if (!finalWaypoint || cruiseSpeed <= 1.0E-9) {
            resetBrakingEnvelope();
            return new LinearGuidance(
                cruiseTarget,
                approachSpeed,
                0.0,
                0.0,
                0.0,
                cruiseSpeed
            );
        }

        double directionalKp = directionalProportionalGain(
            directionBody,
            linearSettings.x(),
            linearSettings.y(),
            linearSettings.z()
        );
        double availableDeceleration = availableBrakingDeceleration(
            cruiseSpeed,
            directionalKp,
            constants.maximumBrakingDeceleration()
        );
        // Without braking authority or gain, the vehicle is commanded to stop and the stopping
        // distance is reported as infinite.
        if (availableDeceleration <= 1.0E-9 || directionalKp <= 1.0E-9) {
            resetBrakingEnvelope();
            return new LinearGuidance(
                new Vector3d(),
                approachSpeed,
                availableDeceleration,
                0.0,
                Double.POSITIVE_INFINITY,
                0.0
            );
        }
        double remainingDistance = deltaWorld.length();
        // Stopping distance is the proportional response lag plus v²/(2a). For example, an
        // approach of 10, a gain of 2 and a deceleration of 4 give 5 + 100/8 = 17.5.
        double responseDistance = approachSpeed / directionalKp;
        double stoppingDistance = responseDistance
            + approachSpeed * approachSpeed / (2.0 * availableDeceleration);
        // Braking is abandoned when the vehicle has moved away beyond its closest point plus the
        // tolerance. It is also abandoned when the held limit has reached zero short of the
        // tolerance and the vehicle can now stop in time. Either way, it can then cruise again.
        if (brakingActive
            && (
                remainingDistance > minimumBrakingDistance + constants.arrivalPositionTolerance()
                    || brakingTargetSpeedLimit <= 1.0E-9
                        && remainingDistance > constants.arrivalPositionTolerance()
                        && stoppingDistance < remainingDistance
            )) {
            resetBrakingEnvelope();
        }
        // Cruise while the vehicle can still stop within the remaining distance; otherwise brake
        // with the speed whose kinematic stopping distance matches what is left after the response.
        if (!brakingActive && stoppingDistance < remainingDistance) {
            return new LinearGuidance(
                cruiseTarget,
                approachSpeed,
                availableDeceleration,
                responseDistance,
                stoppingDistance,
                cruiseSpeed
            );
        }
        double kinematicDistance = Math.max(0.0, remainingDistance - responseDistance);
        // This inverts the kinematic term. For example, 17.5 remaining minus a response of 5 with
        // a deceleration of 4 gives sqrt(2·4·12.5) = 10.
        double brakingSpeed = Math.sqrt(2.0 * availableDeceleration * kinematicDistance);
        double rawTargetSpeed = Math.min(cruiseSpeed, brakingSpeed);
        double targetSpeed = brakingActive
            ? stabilizeBrakingTargetSpeed(remainingDistance, rawTargetSpeed)
            : activateBraking(targetWorld, remainingDistance, rawTargetSpeed);
        return new LinearGuidance(
            directionBody.mul(targetSpeed),
            approachSpeed,
            availableDeceleration,
            responseDistance,
            stoppingDistance,
            targetSpeed
        );
    }

    // Enters braking and records the target together with the initial envelope.
    private double activateBraking(
        Vector3d targetWorld,
        double remainingDistance,
        double rawTargetSpeed
    ) {
        brakingActive = true;
        brakingTargetWorld.set(targetWorld);
        minimumBrakingDistance = remainingDistance;
        brakingTargetSpeedLimit = rawTargetSpeed;
        return rawTargetSpeed;
    }

    // Keeps the braking envelope monotonic: distance and speed limit only decrease.
    private double stabilizeBrakingTargetSpeed(
        double remainingDistance,
        double rawTargetSpeed
    ) {
        // This may be called only after activateBraking and before the next reset.
        if (!brakingActive || minimumBrakingDistance < 0.0 || brakingTargetSpeedLimit < 0.0) {
            throw new IllegalStateException("braking envelope is not active");
        }
        minimumBrakingDistance = Math.min(minimumBrakingDistance, remainingDistance);
        brakingTargetSpeedLimit = Math.min(brakingTargetSpeedLimit, rawTargetSpeed);
        return brakingTargetSpeedLimit;
    }

    private void resetBrakingEnvelope() {
        brakingActive = false;
        brakingTargetWorld.zero();
        minimumBrakingDistance = -1.0;
        brakingTargetSpeedLimit = -1.0;
    }

    private static double approachSpeed(
        NavigationVehicleStateSnapshot vehicle,
        Vector3d directionWorld
    ) {
        // Only the closing component counts; receding or crossing motion gives 0.
        return Math.max(
            0.0,
            directionWorld.dot(new Vector3d(
                vehicle.worldVelocityX(),
                vehicle.worldVelocityY(),
                vehicle.worldVelocityZ()
            ))
        );
    }

    /** Blends the per-axis proportional gains along the given direction. */
    static double directionalProportionalGain(
        Vector3d direction,
        NavigationControllerSettings.AxisPd x,
        NavigationControllerSettings.AxisPd y,
        NavigationControllerSettings.AxisPd z
    ) {
        if (direction.lengthSquared() <= 1.0E-18) {
            return 0.0;
        }
        Vector3d unit = new Vector3d(direction).normalize();
        // Each axis gain is weighted by the squared direction component, and negative or
        // non-finite gains count as 0. For example, the unit (0.6, 0.8, 0) with x kp 2 and y kp 1
        // gives 0.72 + 0.64 = 1.36.
        double gain = unit.x * unit.x * nonNegativeFinite(x.kp())
            + unit.y * unit.y * nonNegativeFinite(y.kp())
            + unit.z * unit.z * nonNegativeFinite(z.kp());
        return Double.isFinite(gain) ? gain : 0.0;
    }

    /** Returns the braking deceleration capped by the maximum, or zero for invalid input. */
    static double availableBrakingDeceleration(
        double cruiseSpeed,
        double directionalKp,
        double maximumBrakingDeceleration
    ) {
        if (!Double.isFinite(cruiseSpeed)
            || !Double.isFinite(directionalKp)
            || !Double.isFinite(maximumBrakingDeceleration)
            || cruiseSpeed <= 0.0
            || directionalKp <= 0.0
            || maximumBrakingDeceleration <= 0.0) {
            return 0.0;
        }
        // For example, cruise 10 with kp 1.36 allows 13.6 unless the maximum is lower.
        return Math.min(maximumBrakingDeceleration, cruiseSpeed * directionalKp);
    }

    private static double nonNegativeFinite(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    private AttitudeGuidance attitudeTarget(
        NavigationVehicleStateSnapshot vehicle,
        NavigationProfileDefinition.PathEntry path,
        Vector3d directionWorld
    ) {
        return attitudeTarget(vehicle, path, directionWorld, new Vector3d());
    }

}
