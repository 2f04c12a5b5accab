package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;
import ace.flight.physics.AttitudeTargetUtil;
import java.util.Optional;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class NavigationRouteFollower {
    private static final double REFERENCE_UP_RECOVERY_RATE = Math.toRadians(60.0);

    private NavigationProfileDefinition.WaypointRoute route;
    private final BodyForwardFacing bodyForward;
    private final NavigationControllerSettings.BodyAngularVelocity angularSettings;
    private final Constants constants;

    private Vector3d lastAttitudeForwardWorld;
    private Vector3d lastAttitudeReferenceUpWorld;
    private double lastAttitudePhysicsTime;
    private long lastAttitudeSampleNanos;
    private double referenceRecoveryDirection;

    /**
     * Turns the angular velocity of the followed direction into pitch and yaw angle rates for the
     * axes that follow velocity. The result is in body frame. Axes set to a fixed angular rate are
     * removed so they do not fight their commanded rate.
     */
    private Vector3d velocityDirectionRateBody(
        final NavigationVehicleStateSnapshot vehicle,
        final NavigationProfileDefinition.PathEntry path,
        final Vector3d angularWorld,
        final Vector3d directionWorld) {
        final boolean followPitch = path.pitch()
            == NavigationProfileDefinition.VelocityDirection.INSTANCE;
        final boolean followYaw = path.yaw()
            == NavigationProfileDefinition.VelocityDirection.INSTANCE;
        if ((!followPitch && !followYaw) || directionWorld.lengthSquared() <= 1.0e-18) {
            return new Vector3d();
        }
        final Vector3d direction = new Vector3d(directionWorld).normalize();
        // ω × d is the time derivative of the unit direction d.
        final Vector3d derivative = angularWorld.cross(direction, new Vector3d());
        final double horizontal = Math.hypot(direction.x, direction.z);
        final Vector3d followedWorld = new Vector3d();
        if (horizontal > 1.0e-6) {
            if (followYaw) {
                // Derivative of yaw = atan2(x, -z). A growing yaw angle is a negative rotation
                // about +Y, so the sign is inverted.
                followedWorld.y = (direction.z * derivative.x - direction.x * derivative.z)
                    / (horizontal * horizontal);
            }
            if (followPitch) {
                final double yaw = followYaw
                    ? Math.atan2(direction.x, -direction.z)
                    : path.yaw() instanceof NavigationProfileDefinition.FixedAngle fixed
                    ? Math.toRadians(fixed.degrees())
                    : orientationAngles(vehicle, bodyForward).yawRadians();
                // Since d.y = sin(pitch) and horizontal = cos(pitch), the pitch rate is
                // derivative.y / horizontal. It acts about (cos yaw, 0, sin yaw), the horizontal
                // axis perpendicular to the heading, where positive rotation raises the nose.
                followedWorld.add(new Vector3d(Math.cos(yaw), 0.0, Math.sin(yaw))
                    .mul(derivative.y / horizontal));
            }
        } else if (followPitch && followYaw) {
            followedWorld.set(angularWorld);
        }
        final Vector3d followed = vehicle.worldToBody(followedWorld.x, followedWorld.y, followedWorld.z);
        final ControlAxes axes = controlAxes(bodyForward);
        if (path.pitch() instanceof NavigationProfileDefinition.FixedAngularVelocity) {
            removeAxisComponent(followed, axes.pitch());
        }
        if (path.yaw() instanceof NavigationProfileDefinition.FixedAngularVelocity) {
            removeAxisComponent(followed, axes.yaw());
        }
        if (path.roll() instanceof NavigationProfileDefinition.FixedAngularVelocity) {
            removeAxisComponent(followed, axes.roll());
        }
        return followed;
    }

    /**
     * Builds the target orientation from the per-axis settings and commands a body rate of gain ×
     * rotation error. Fixed-rate axes get their own rate instead, and velocity feed-forward is
     * added before per-axis capping.
     */
    private AttitudeGuidance attitudeTarget(
        final NavigationVehicleStateSnapshot vehicle,
        final NavigationProfileDefinition.PathEntry path,
        final Vector3d directionWorld,
        final Vector3d angularFeedForwardWorld) {
        final OrientationAngles angles = orientationAngles(vehicle, bodyForward);
        final DirectionAngles direction = directionAngles(directionWorld, angles);
        final ControlAxes axes = controlAxes(bodyForward);
        final Quaterniond currentOrientation = orientation(vehicle);
        final Vector3d currentForwardWorld = currentOrientation
            .transform(forwardVector(bodyForward), new Vector3d())
            .normalize();
        final Vector3d currentUpWorld = currentOrientation
            .transform(new Vector3d(0.0, 1.0, 0.0), new Vector3d())
            .normalize();
        final Vector3d actualBodyAngularVelocity = new Vector3d(
            vehicle.bodyAngularVelocityX(),
            vehicle.bodyAngularVelocityY(),
            vehicle.bodyAngularVelocityZ());
        final double actualPitchRate = actualBodyAngularVelocity.dot(axes.pitch());
        final double actualYawRate = actualBodyAngularVelocity.dot(axes.yaw());
        final double actualRollRate = actualBodyAngularVelocity.dot(axes.roll());
        final AxisGuidance pitch = axisGuidance(path.pitch(), angles.pitchRadians(), direction.pitchRadians());
        final AxisGuidance yaw = axisGuidance(path.yaw(), angles.yawRadians(), direction.yawRadians());
        // Roll has no velocity-derived angle, so a VelocityDirection roll setting targets the
        // current roll.
        final AxisGuidance roll = axisGuidance(path.roll(), angles.rollRadians(), angles.rollRadians());
        // Fixed-rate axes keep their current angle, so the target orientation adds no error on
        // them.
        final Vector3d desiredForwardWorld = forwardVector(
            pitch.fixedRate() ? angles.pitchRadians() : pitch.targetAngle(),
            yaw.fixedRate() ? angles.yawRadians() : yaw.targetAngle()).normalize();
        final Vector3d referenceUpWorld = stableReferenceUpWorld(desiredForwardWorld, vehicle);
        // A fixed roll rate carries the current up vector to the new forward, leaving roll to the
        // rate. Otherwise the stable reference is turned by the target roll. The minus sign
        // matches the sign convention of rollRadians.
        final Vector3d desiredUpWorld = roll.fixedRate()
            ? transportReference(currentForwardWorld, currentUpWorld, desiredForwardWorld)
            : rotateAroundAxis(referenceUpWorld, desiredForwardWorld, -roll.targetAngle());
        final Quaterniond targetOrientation = targetOrientation(
            desiredForwardWorld,
            desiredUpWorld,
            bodyForward);
        final Vector3d rotationErrorWorld = AttitudeTargetUtil.rotationErrorWorld(
            currentOrientation,
            targetOrientation);
        final Vector3d rotationErrorBody = vehicle.worldToBody(
            rotationErrorWorld.x,
            rotationErrorWorld.y,
            rotationErrorWorld.z);
        final Vector3d requestedBody = new Vector3d(rotationErrorBody)
            .mul(constants.attitudeRateGain());
        // Error-driven components on fixed-rate axes are cleared before the commanded rates are
        // added. The control axes are orthonormal, so each axis ends up with exactly its target
        // rate.
        if (pitch.fixedRate()) {
            removeAxisComponent(requestedBody, axes.pitch());
        }
        if (yaw.fixedRate()) {
            removeAxisComponent(requestedBody, axes.yaw());
        }
        if (roll.fixedRate()) {
            removeAxisComponent(requestedBody, axes.roll());
        }
        if (pitch.fixedRate()) {
            requestedBody.add(new Vector3d(axes.pitch()).mul(pitch.targetRate()));
        }
        if (yaw.fixedRate()) {
            requestedBody.add(new Vector3d(axes.yaw()).mul(yaw.targetRate()));
        }
        if (roll.fixedRate()) {
            requestedBody.add(new Vector3d(axes.roll()).mul(roll.targetRate()));
        }
        requestedBody.add(velocityDirectionRateBody(
            vehicle,
            path,
            angularFeedForwardWorld,
            directionWorld));
        final Vector3d limitedBody = capPerAxis(
            requestedBody,
            angularSettings.x(),
            angularSettings.y(),
            angularSettings.z(),
            path.angularVelocityThrottle());
        // Settled only when every axis is settled. Unless roll is rate-driven, the roll reference
        // must also have caught up to world up.
        return new AttitudeGuidance(
            limitedBody,
            (roll.fixedRate() || zeroRollReferenceSettled(desiredForwardWorld, referenceUpWorld))
                && axisSettled(pitch, actualPitchRate, limitedBody.dot(axes.pitch()), rotationErrorBody.dot(axes.pitch()))
                && axisSettled(yaw, actualYawRate, limitedBody.dot(axes.yaw()), rotationErrorBody.dot(axes.yaw()))
                && axisSettled(roll, actualRollRate, limitedBody.dot(axes.roll()), rotationErrorBody.dot(axes.roll())));
    }

    /**
     * Requires the route to have a hover attitude, otherwise it throws. It keeps the final
     * waypoint and throttles, and pins all three axes to fixed angles.
     */
    private NavigationProfileDefinition.PathEntry hoverAttitudePath(
        final NavigationProfileDefinition.PathEntry finalPath) {
        final NavigationProfileDefinition.HoverAttitude hover = route.hoverAttitude()
            .orElseThrow();
        return new NavigationProfileDefinition.PathEntry(
            finalPath.waypoint(),
            new NavigationProfileDefinition.FixedAngle(hover.pitchDegrees()),
            new NavigationProfileDefinition.FixedAngle(hover.rollDegrees()),
            new NavigationProfileDefinition.FixedAngle(hover.yawDegrees()),
            finalPath.linearVelocityThrottle(),
            finalPath.angularVelocityThrottle(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            finalPath.flightPreset(),
            Optional.empty(),
            finalPath.attitudeControl());
    }

    /**
     * The setting must be a FixedAngularVelocity, the VelocityDirection instance, or a FixedAngle.
     * Any other type fails the cast.
     */
    private AxisGuidance axisGuidance(
        final NavigationProfileDefinition.AxisSetting setting,
        final double currentAngle,
        final double velocityDirectionAngle) {
        if (setting instanceof NavigationProfileDefinition.FixedAngularVelocity fixed) {
            final double targetRate = fixed.radiansPerSecond();
            return new AxisGuidance(currentAngle, targetRate, true);
        }
        final double targetAngle = setting
            == NavigationProfileDefinition.VelocityDirection.INSTANCE
            ? velocityDirectionAngle
            : Math.toRadians(((NavigationProfileDefinition.FixedAngle) setting).degrees());
        return new AxisGuidance(targetAngle, 0.0, false);
    }

    /**
     * Speed is compared squared to avoid a square root. Below the minimum speed a copy of the
     * fallback is returned, so callers may mutate it.
     */
    private Vector3d velocityDirectionWorld(final NavigationVehicleStateSnapshot vehicle,
                                            final Vector3d lowSpeedFallback) {
        final Vector3d velocity = new Vector3d(
            vehicle.worldVelocityX(),
            vehicle.worldVelocityY(),
            vehicle.worldVelocityZ());
        final double minimumSpeed = constants.velocityDirectionMinimumSpeed();
        if (velocity.lengthSquared() >= minimumSpeed * minimumSpeed) {
            return velocity.normalize();
        }
        return new Vector3d(lowSpeedFallback);
    }

    private boolean axisSettled(final AxisGuidance guidance,
                                final double actualRate,
                                final double effectiveTargetRate,
                                final double rotationError) {
        // Fixed-rate axes compare against the capped rate, so a target above the limit can still
        // settle. Angle axes need both a small error and a near-zero rate.
        return guidance.fixedRate()
            ? Math.abs(actualRate - effectiveTargetRate) <= constants.fixedRateTrackingTolerance()
            : Math.abs(rotationError) <= constants.attitudeToleranceRadians()
            && Math.abs(actualRate) <= constants.arrivalStopAngularSpeedTolerance();
    }

    /**
     * Keeps the roll reference up continuous from call to call. The previous reference is carried
     * along with the forward change, then turned toward world up at no more than
     * REFERENCE_UP_RECOVERY_RATE times elapsed time. A recoveryDirection of 0 means the reference
     * sits exactly on world up. A nonzero value means recovery is in progress, with its sign
     * giving the turn direction. The last-attitude vectors are overwritten in place, so they must
     * be non-null.
     */
    private Vector3d stableReferenceUpWorld(final Vector3d desiredForwardWorld,
                                            final NavigationVehicleStateSnapshot vehicle) {
        final double elapsed = referenceRecoverySeconds(vehicle);
        final Vector3d forward = new Vector3d(desiredForwardWorld).normalize();
        Vector3d transported = transportReference(
            lastAttitudeForwardWorld,
            lastAttitudeReferenceUpWorld,
            forward);
        final Vector3d worldUp = projectPerpendicular(new Vector3d(0.0, 1.0, 0.0), forward);
        final double horizontal = Math.hypot(forward.x, forward.z);
        // Within about 14.5° of vertical (horizontal < 0.25), world up is poorly defined. Recovery
        // is forced on so the reference is rotated gradually instead of snapped.
        if (horizontal < 0.25 && referenceRecoveryDirection == 0.0) {
            referenceRecoveryDirection = 1.0;
        }
        if (worldUp.lengthSquared() > 1.0e-18) {
            worldUp.normalize();
            final double cosine = clamp(worldUp.dot(transported), -1.0, 1.0);
            // A transported reference more than 90° from world up would flip the vehicle if
            // snapped, so it is rotated back instead.
            if (cosine < 0.0 && referenceRecoveryDirection == 0.0) {
                referenceRecoveryDirection = 1.0;
            }
            if (referenceRecoveryDirection == 0.0) {
                transported.set(worldUp);
            } else {
                // The step fades to zero near vertical. At horizontal 0.15, t = 0.5 and blend =
                // 0.5. At 0.05 or below, blend is 0 and the reference only follows transport.
                final double blend = smoothStep(0.05, 0.25, horizontal);
                final double sine = forward.dot(transported.cross(worldUp, new Vector3d()));
                double angle = Math.atan2(sine, cosine);
                // Near 180° the sign of atan2 flips with tiny noise. Holding the previously chosen
                // direction stops the reference from reversing its turn on each call.
                if (Math.abs(angle) > Math.toRadians(175.0)) {
                    angle = Math.copySign(Math.abs(angle), referenceRecoveryDirection);
                } else if (Math.abs(angle) > 1.0e-9) {
                    referenceRecoveryDirection = Math.signum(angle);
                }
                // With elapsed 0.05 s and blend 1, maxStep is 60° × 0.05 = 3°.
                final double maxStep = REFERENCE_UP_RECOVERY_RATE * elapsed * blend;
                if (blend > 0.0 && Math.abs(angle) <= maxStep + 1.0e-9) {
                    transported.set(worldUp);
                    // Recovery is left only after catching up while clear of the near-vertical
                    // band. Otherwise it would immediately re-arm on the next call.
                    if (horizontal >= 0.25) {
                        referenceRecoveryDirection = 0.0;
                    }
                } else if (maxStep > 0.0) {
                    transported = rotateAroundAxis(transported, forward, clamp(angle, -maxStep, maxStep));
                }
            }
        }
        lastAttitudeForwardWorld.set(forward);
        lastAttitudeReferenceUpWorld.set(transported);
        return new Vector3d(transported);
    }

    /**
     * Prefers physics time when both samples have it, and falls back to sample nanos when neither
     * does. A mix of the two gives 0. Non-positive gaps and gaps over 0.25 s also give 0, so a
     * stall or reset causes no sudden reference jump.
     */
    private double referenceRecoverySeconds(final NavigationVehicleStateSnapshot vehicle) {
        final double physical = vehicle.physicsTimeSeconds();
        final double elapsed = physical >= 0.0 && lastAttitudePhysicsTime >= 0.0
            ? physical - lastAttitudePhysicsTime
            : physical < 0.0 && lastAttitudePhysicsTime < 0.0
            ? (vehicle.sampledNanos() - lastAttitudeSampleNanos) * 1.0e-9
            : 0.0;
        lastAttitudePhysicsTime = physical;
        lastAttitudeSampleNanos = vehicle.sampledNanos();
        return elapsed > 0.0 && elapsed <= 0.25 ? elapsed : 0.0;
    }

    /**
     * With the forward within about 3° of vertical (horizontal ≤ 0.05), world-up roll is
     * undefined, so it counts as settled.
     */
    private boolean zeroRollReferenceSettled(final Vector3d forward, final Vector3d referenceUp) {
        if (Math.hypot(forward.x, forward.z) <= 0.05) {
            return true;
        }
        final Vector3d worldUp = projectPerpendicular(new Vector3d(0.0, 1.0, 0.0), forward).normalize();
        return referenceUp.dot(worldUp) >= Math.cos(constants.attitudeToleranceRadians());
    }

    /**
     * Rotates the reference by the shortest rotation taking fromForward onto toForward, then
     * reprojects it to be perpendicular. For antiparallel forwards no rotation is applied, and the
     * reference is already perpendicular to both. Degenerate inputs fall back to
     * perpendicularUnit.
     */
    private static Vector3d transportReference(final Vector3d fromForward,
                                               final Vector3d fromReference,
                                               final Vector3d toForward) {
        final Vector3d from = new Vector3d(fromForward);
        final Vector3d to = new Vector3d(toForward);
        if (from.lengthSquared() <= 1.0e-18 || to.lengthSquared() <= 1.0e-18) {
            return perpendicularUnit(to);
        }
        from.normalize();
        to.normalize();
        Vector3d reference = projectPerpendicular(fromReference, from);
        if (reference.lengthSquared() <= 1.0e-18) {
            reference = perpendicularUnit(from);
        } else {
            reference.normalize();
        }
        final Vector3d rotationAxis = from.cross(to, new Vector3d());
        final double sin = rotationAxis.length();
        final double dot = clamp(from.dot(to), -1.0, 1.0);
        if (sin > 1.0e-9) {
            rotationAxis.div(sin);
            new Quaterniond()
                .rotateAxis(Math.atan2(sin, dot), rotationAxis.x, rotationAxis.y, rotationAxis.z)
                .transform(reference);
        }
        reference = projectPerpendicular(reference, to);
        if (reference.lengthSquared() <= 1.0e-18) {
            return perpendicularUnit(to);
        }
        return reference.normalize();
    }

    /**
     * Matrix3d takes its arguments column by column, so the columns are the body axes expressed in
     * world space. Both branches give a right-handed basis. For example, a NORTH-facing body
     * (bodyForward.z = -1) gets local Z = -forward.
     */
    private static Quaterniond targetOrientation(final Vector3d desiredForwardWorld,
                                                 final Vector3d desiredUpWorld,
                                                 final BodyForwardFacing facing) {
        final Vector3d forward = new Vector3d(desiredForwardWorld).normalize();
        Vector3d localYWorld = projectPerpendicular(desiredUpWorld, forward);
        if (localYWorld.lengthSquared() <= 1.0e-18) {
            localYWorld = perpendicularUnit(forward);
        } else {
            localYWorld.normalize();
        }
        final Vector3d bodyForward = forwardVector(facing);
        final Vector3d localXWorld;
        final Vector3d localZWorld;
        if (Math.abs(bodyForward.x) > 0.5) {
            localXWorld = new Vector3d(forward).mul(bodyForward.x);
            localZWorld = new Vector3d(localXWorld).cross(localYWorld, new Vector3d()).normalize();
        } else {
            localZWorld = new Vector3d(forward).mul(bodyForward.z);
            localXWorld = new Vector3d(localYWorld).cross(localZWorld, new Vector3d()).normalize();
        }
        final Matrix3d matrix = new Matrix3d(
            localXWorld.x,
            localXWorld.y,
            localXWorld.z,
            localYWorld.x,
            localYWorld.y,
            localYWorld.z,
            localZWorld.x,
            localZWorld.y,
            localZWorld.z);
        return matrix.getNormalizedRotation(new Quaterniond()).normalize();
    }

    private static Vector3d rotateAroundAxis(final Vector3d vector,
                                             final Vector3d axis,
                                             final double angle) {
        final Vector3d normalizedAxis = new Vector3d(axis).normalize();
        return new Quaterniond()
            .rotateAxis(angle, normalizedAxis.x, normalizedAxis.y, normalizedAxis.z)
            .transform(new Vector3d(vector))
            .normalize();
    }

    private static Vector3d projectPerpendicular(final Vector3d vector, final Vector3d normal) {
        return new Vector3d(vector).sub(new Vector3d(normal).mul(vector.dot(normal)));
    }

    /**
     * World up is used as the seed unless the normal is within about 26° of it, where X is used to
     * avoid a near-zero projection.
     */
    private static Vector3d perpendicularUnit(final Vector3d normal) {
        final Vector3d unit = new Vector3d(normal);
        if (unit.lengthSquared() <= 1.0e-18) {
            return new Vector3d(0.0, 1.0, 0.0);
        }
        unit.normalize();
        final Vector3d seed = Math.abs(unit.y) < 0.9
            ? new Vector3d(0.0, 1.0, 0.0)
            : new Vector3d(1.0, 0.0, 0.0);
        return projectPerpendicular(seed, unit).normalize();
    }

    private static void removeAxisComponent(final Vector3d vector, final Vector3d axis) {
        vector.sub(new Vector3d(axis).mul(vector.dot(axis)));
    }

    /**
     * Requires edge0 < edge1. Gives 0 below edge0, 1 above edge1, and a cubic ease between them.
     */
    private static double smoothStep(final double edge0, final double edge1, final double value) {
        final double t = clamp((value - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Scales the unit direction to the largest length at which no axis exceeds its signed limit ×
     * throttle / 15. Throttle is not clamped here. Example: unit (0.6, 0.8, 0), +x limit 10, +y
     * limit 20, throttle 15 gives min(16.67, 25), which yields (10, 13.33, 0). Scale is clamped to
     * 0..1.
     */
    static Vector3d directionPreservingTarget(
        final Vector3d direction,
        final NavigationControllerSettings.AxisPd x,
        final NavigationControllerSettings.AxisPd y,
        final NavigationControllerSettings.AxisPd z,
        final int throttle,
        final double scale
    ) {
        if (direction.lengthSquared() <= 1.0e-18 || scale <= 0.0) {
            return new Vector3d();
        }
        final Vector3d unit = new Vector3d(direction).normalize();
        final NavigationControllerSettings.AxisPd[] limits = {x, y, z};
        final double[] components = {unit.x, unit.y, unit.z};
        double magnitude = Double.POSITIVE_INFINITY;
        for (int axis = 0; axis < components.length; axis++) {
            final double component = components[axis];
            if (Math.abs(component) <= 1.0e-9) {
                continue;
            }
            final double directionalLimit = component >= 0.0
                ? limits[axis].positiveLimit()
                : limits[axis].negativeLimit();
            magnitude = Math.min(
                magnitude,
                directionalLimit * throttle / (15.0 * Math.abs(component)));
        }
        // Occurs only when every component is near zero, which a unit vector cannot reach in
        // practice.
        if (!Double.isFinite(magnitude)) {
            return new Vector3d();
        }
        return unit.mul(magnitude * clamp(scale, 0.0, 1.0));
    }

    /**
     * Throttle 15 is full limit; throttle 5 allows one third. Values outside 0..15 are clamped.
     */
    static Vector3d capPerAxis(
        final Vector3d requested,
        final NavigationControllerSettings.AxisPd x,
        final NavigationControllerSettings.AxisPd y,
        final NavigationControllerSettings.AxisPd z,
        final int throttle
    ) {
        final double throttleScale = clamp(throttle / 15.0, 0.0, 1.0);
        return new Vector3d(
            capAxis(requested.x, x, throttleScale),
            capAxis(requested.y, y, throttleScale),
            capAxis(requested.z, z, throttleScale));
    }

    private static double capAxis(final double requested,
                                  final NavigationControllerSettings.AxisPd limits,
                                  final double throttleScale) {
        // negativeLimit is a magnitude, so it is negated to form the lower bound.
        return clamp(
            requested,
            -limits.negativeLimit() * throttleScale,
            limits.positiveLimit() * throttleScale);
    }

    private static Quaterniond orientation(final NavigationVehicleStateSnapshot vehicle) {
        return new Quaterniond(
            vehicle.quaternionX(),
            vehicle.quaternionY(),
            vehicle.quaternionZ(),
            vehicle.quaternionW()).normalize();
    }

    /**
     * Yaw 0 faces -Z and positive yaw turns toward +X. Pitch is positive with the nose up.
     */
    private static OrientationAngles orientationAngles(final NavigationVehicleStateSnapshot vehicle,
                                                       final BodyForwardFacing facing) {
        final Quaterniond orientation = orientation(vehicle);
        final Vector3d forward = orientation.transform(forwardVector(facing));
        final Vector3d up = orientation.transform(new Vector3d(0.0, 1.0, 0.0));
        final double pitch = Math.asin(clamp(forward.y, -1.0, 1.0));
        final double yaw = Math.atan2(forward.x, -forward.z);
        final double roll = rollRadians(forward, up);
        return new OrientationAngles(pitch, yaw, roll);
    }

    /**
     * A zero direction keeps the current angles. A vertical direction keeps the current yaw.
     */
    private static DirectionAngles directionAngles(
        final Vector3d directionWorld,
        final OrientationAngles fallback) {
        if (directionWorld.lengthSquared() <= 1.0e-18) {
            return new DirectionAngles(fallback.pitchRadians(), fallback.yawRadians());
        }
        final Vector3d unit = new Vector3d(directionWorld).normalize();
        final double horizontalSquared = unit.x * unit.x + unit.z * unit.z;
        return new DirectionAngles(
            Math.asin(clamp(unit.y, -1.0, 1.0)),
            horizontalSquared <= 1.0e-12 ? fallback.yawRadians() : Math.atan2(unit.x, -unit.z));
    }

    /**
     * Roll is measured between the actual up and world up projected off the forward. Near vertical
     * it falls back to the tilt of up in the X-Y plane.
     */
    private static double rollRadians(final Vector3d forward, final Vector3d up) {
        final Vector3d normalizedForward = new Vector3d(forward);
        if (normalizedForward.lengthSquared() <= 1.0e-18) {
            return 0.0;
        }
        normalizedForward.normalize();
        final Vector3d referenceUp = new Vector3d(0.0, 1.0, 0.0)
            .sub(new Vector3d(normalizedForward).mul(normalizedForward.y));
        final Vector3d actualUp = new Vector3d(up)
            .sub(new Vector3d(normalizedForward).mul(up.dot(normalizedForward)));
        if (referenceUp.lengthSquared() <= 1.0e-18 || actualUp.lengthSquared() <= 1.0e-18) {
            return Math.atan2(-up.x, up.y);
        }
        referenceUp.normalize();
        actualUp.normalize();
        final double sin = normalizedForward.dot(referenceUp.cross(actualUp, new Vector3d()));
        final double cos = clamp(referenceUp.dot(actualUp), -1.0, 1.0);
        return -Math.atan2(sin, cos);
    }

    /**
     * Pitch is forward × world up. The yaw axis is body Y for every facing.
     */
    private static ControlAxes controlAxes(final BodyForwardFacing facing) {
        final Vector3d roll = forwardVector(facing);
        final Vector3d yaw = new Vector3d(0.0, 1.0, 0.0);
        final Vector3d pitch = new Vector3d(roll).cross(yaw).normalize();
        return new ControlAxes(pitch, yaw, roll);
    }

    private static Vector3d forwardVector(final BodyForwardFacing facing) {
        return switch (facing) {
            case SOUTH -> new Vector3d(0.0, 0.0, 1.0);
            case NORTH -> new Vector3d(0.0, 0.0, -1.0);
            case EAST -> new Vector3d(1.0, 0.0, 0.0);
            case WEST -> new Vector3d(-1.0, 0.0, 0.0);
        };
    }

    /**
     * Inverse of orientationAngles. Pitch 0 with yaw 90° gives (1, 0, 0).
     */
    private static Vector3d forwardVector(final double pitch, final double yaw) {
        final double horizontal = Math.cos(pitch);
        return new Vector3d(
            horizontal * Math.sin(yaw),
            Math.sin(pitch),
            -horizontal * Math.cos(yaw));
    }

    private static Vector3d position(final NavigationVehicleStateSnapshot vehicle) {
        return new Vector3d(vehicle.positionX(), vehicle.positionY(), vehicle.positionZ());
    }

    private record AttitudeGuidance(Vector3d bodyAngularVelocity, boolean settled) {
    }

    private record DirectionAngles(double pitchRadians, double yawRadians) {
    }

    private record AxisGuidance(double targetAngle, double targetRate, boolean fixedRate) {
    }

    private record ControlAxes(Vector3d pitch, Vector3d yaw, Vector3d roll) {
    }

    private record OrientationAngles(double pitchRadians, double yawRadians, double rollRadians) {
    }
}
