/*
 * Holds stateless functions; the follower owns the tracking state and passes it in each tick, then
 * keeps the returned state and limit for the next call. solve derives the circle error and a
 * predicted error half a second ahead, and runs the slowing hysteresis. It caps the tangent speed
 * by cruise speed, the control-lag bound and a thrust bound. It adds a centripetal lead, a pull
 * toward the nearest circle point and transverse damping, and clips the body command to the
 * throttled limits.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

/**
 * Velocity guidance for a thrust-driven (non fixed-wing) orbit. The command is the tangent speed
 * the craft can hold on the circle plus a damped correction toward the nearest circle point.
 * Falling off the circle starts a slowing phase that caps the speed until the circle is held again.
 */
final class NavigationOrbitGuidance {
    /** Largest lag angle of the velocity controller on the circle, v / (R·kp), in radians. */
    private static final double MAXIMUM_LAG = 0.35;
    /** Gain from circle offset to correction speed, 1/s. */
    private static final double POSITION_GAIN = 0.5;
    /** Share of the transverse (radial and out-of-plane) velocity that is damped. */
    private static final double DAMPING = 0.3;
    /** Each guidance step is one game tick. */
    private static final double TICK_SECONDS = 0.05;
    /** Error over this many tolerances starts slowing. */
    private static final double SLOWING_ERROR = 2.0;
    /**
     * One second within tolerance, that is 20 ticks of TICK_SECONDS, before the slowed limit
     * begins to recover.
     */
    private static final double SETTLE_SECONDS = 1.0;
    /** The slowed limit recovers by this much per tick once settled. */
    private static final double RECOVERY_STEP = 0.5;
    /**
     * Floor of the slowed limit, so slowing never commands less than this speed.
     */
    private static final double MINIMUM_TRACKING_SPEED = 1.0;

    private NavigationOrbitGuidance() {
    }

    record TrackingUpdate(double speedLimit, NavigationRouteFollower.OrbitTrackingState state) {
    }

    record Result(Vector3d command, Vector3d geometricDirectionBody, double trackingLimit,
            NavigationRouteFollower.OrbitTrackingState trackingState, double actualTangentSpeed,
            double circleError, double feasibleSpeed, double targetTangentSpeed, String thrustState,
            double thrustSpeedLimit, double centripetalAcceleration, double predictedError) {
    }

    /** Distance from the circle that still counts as on it: the position tolerance, or 5% of the radius. */
    static double trackingTolerance(double positionTolerance, double radius) {
        // For example, a tolerance of 2 with a radius of 100 gives 5, and with a radius of 20 it
        // gives 2.
        return Math.max(positionTolerance, radius * 0.05);
    }

    /**
     * Hysteresis on the circle error. An error over twice the tolerance starts slowing at half the
     * current world speed; while slowing the limit shrinks with the peak error, and after one
     * settled second within tolerance it recovers step by step until it passes the speed slowing
     * began at, where the limit is released (Double.MAX_VALUE).
     */
    static TrackingUpdate updateTracking(NavigationRouteFollower.OrbitTrackingState state, double speedLimit,
            double previousSpeedLimit, double worldSpeed, double circleDistance, double tolerance) {
        if (!state.slowing()) {
            // With a tolerance of 5, an error of 12 exceeds 10 and starts slowing. At a world
            // speed of 16 the limit becomes min(speedLimit, 8), and at a speed of 1 it is floored
            // to 1.
            if (circleDistance <= tolerance * SLOWING_ERROR) {
                return new TrackingUpdate(speedLimit, state);
            }
            double reference = Math.max(0.0, worldSpeed);
            return new TrackingUpdate(
                    Math.min(speedLimit, Math.max(MINIMUM_TRACKING_SPEED, reference * 0.5)),
                    new NavigationRouteFollower.OrbitTrackingState(true, reference, circleDistance, 0.0));
        }
        double peak = Math.max(state.peakError(), circleDistance);
        // Leaving the tolerance resets the settle timer to zero, so recovery needs an unbroken
        // second on the circle.
        double settled = circleDistance <= tolerance ? state.settledSeconds() + TICK_SECONDS : 0.0;
        double limit;
        if (settled >= SETTLE_SECONDS) {
            // Recovery builds on the previous limit, not the current one. With a reference of 10
            // and a previous limit of 8, the steps give 8.5, 9 and 9.5, then 10 ≥ 10 releases the
            // limit and resets the state.
            limit = previousSpeedLimit + RECOVERY_STEP;
            if (limit >= state.referenceSpeed()) {
                return new TrackingUpdate(Double.MAX_VALUE, NavigationRouteFollower.OrbitTrackingState.initial());
            }
        } else {
            // The limit falls with the error grown since slowing began, never below walking pace.
            double scale = Math.max(0.25, Math.min(1.0, tolerance * SLOWING_ERROR / Math.max(peak, 1.0e-9)));
            // With a tolerance of 5 (threshold 10) and a peak of 40, scale is max(0.25, 10/40) =
            // 0.25, so a reference of 16 gives 16 × 0.5 × 0.25 = 2. Taking the minimum with the
            // previous limit means it only falls until settled.
            limit = Math.min(previousSpeedLimit,
                    Math.max(MINIMUM_TRACKING_SPEED, state.referenceSpeed() * 0.5 * scale));
        }
        // The result never exceeds the caller's limit and never goes below zero.
        return new TrackingUpdate(Math.max(0.0, Math.min(speedLimit, limit)),
                new NavigationRouteFollower.OrbitTrackingState(true, state.referenceSpeed(), peak, settled));
    }

    /**
     * One guidance step. radial, tangent and toNearest are world vectors; the command returned is
     * in body axes and bounded by the throttled linear limits. trackingVelocity is the measured
     * transverse velocity when it could be differentiated, else the projection is taken.
     */
    static Result solve(NavigationVehicleStateSnapshot vehicle,
            NavigationControllerSettings.BodyVelocity linearSettings,
            int linearThrottle, double cruiseSpeed, double radius, double actualRadius, Vector3d radial,
            Vector3d tangent, Vector3d toNearest, double positionTolerance, double speedLimit,
            NavigationThrustSnapshot thrust, int velocityController,
            NavigationRouteFollower.OrbitTrackingState trackingState, Vector3d trackingVelocity, boolean entering) {
        Vector3d velocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        double actualTangent = velocity.dot(tangent);
        // Removing the tangent component of the measured velocity leaves the radial and
        // out-of-plane parts.
        Vector3d transverse = trackingVelocity != null
                ? new Vector3d(trackingVelocity)
                : new Vector3d(velocity).fma(-actualTangent, tangent);
        double circleError = toNearest.length();
        // This is where the craft would be relative to the circle half a second ahead at its
        // current transverse velocity. Because hysteresis uses the larger of the two errors,
        // slowing can start before the offset itself grows.
        double predictedError = new Vector3d(toNearest).sub(new Vector3d(transverse).mul(0.5)).length();
        double tolerance = trackingTolerance(positionTolerance, radius);
        // The slowing hysteresis runs only on the circle; an entry keeps the state it has.
        TrackingUpdate tracking = entering ? new TrackingUpdate(speedLimit, trackingState)
                : updateTracking(trackingState, speedLimit, speedLimit, vehicle.worldSpeed(),
                Math.max(circleError, predictedError), tolerance);

        // Centripetal demand v²/R through a proportional velocity loop lags by v/(R·kp); keeping the
        // lag under MAXIMUM_LAG bounds the speed. Toward the center is -radial.
        Vector3d inwardBody = vehicle.worldToBody(-radial.x, -radial.y, -radial.z);
        // The gain is taken along the inward direction. For example, kp 2 with a radius of 30
        // gives lagSpeed = 0.35 × 2 × 30 = 21; a kp of zero gives 0 and so no tangent speed at
        // all.
        double kp = NavigationRouteFollower.directionalProportionalGain(
                inwardBody, linearSettings.x(), linearSettings.y(), linearSettings.z());
        double lagSpeed = kp > 1.0e-9 ? MAXIMUM_LAG * kp * Math.max(radius, actualRadius) : 0.0;
        double thrustLimit = Double.MAX_VALUE;
        String thrustState;
        // A thrust snapshot of another vehicle sample, compared by reference, counts as unknown,
        // which leaves the thrust bound open.
        if (thrust == null || !thrust.available() || thrust.vehicle() != vehicle) {
            thrustState = "thrust_unknown";
        } else if (inwardCapacity(thrust, inwardBody) <= 1.0e-9) {
            // Nothing pushes toward the center: over the correction time 1/POSITION_GAIN the craft
            // drifts out by v²/(2R·POSITION_GAIN²), which must stay within the tolerance.
            thrustState = "no_inward_thrust";
            // For example, a radius of 50 with a tolerance of 2.5 gives sqrt(250) × 0.5 ≈ 7.9.
            thrustLimit = Math.sqrt(2.0 * Math.max(radius, actualRadius) * tolerance) * POSITION_GAIN;
        } else {
            thrustState = "inward_thrust";
        }
        // For example, cruise 12, lag 21 and a thrust limit of 7.9 give 7.9.
        double feasible = Math.max(0.0, Math.min(Math.min(cruiseSpeed, lagSpeed), thrustLimit));
        double targetTangent = Math.min(feasible, tracking.speedLimit());
        // While entering, the tangent speed grows as the offset closes, so the craft first closes on
        // the circle and then runs along it.
        if (entering) {
            // For example, a radius of 40 with an error of 10 keeps 0.75 of the target speed, and
            // an error at or beyond the radius gives 0.
            targetTangent *= Math.max(0.0, Math.min(1.0, 1.0 - circleError / Math.max(radius, tolerance)));
        }
        // The velocity loop turns the velocity only after a lag of 1/kp, so the command leads it
        // toward the center by the velocity error the centripetal acceleration needs, v²/(R·kp).
        double lead = kp > 1.0e-9 ? targetTangent * targetTangent / (Math.max(radius, 1.0e-9) * kp) : 0.0;
        // For example, a target of 8 with a radius of 40 and kp 2 gives a lead of 64 / 80 = 0.8
        // toward the center.
        Vector3d commandWorld = new Vector3d(tangent).mul(targetTangent)
                .fma(-lead, radial)
                .fma(POSITION_GAIN, toNearest)
                .fma(-DAMPING, transverse);
        Vector3d commandBody = vehicle.worldToBody(commandWorld.x, commandWorld.y, commandWorld.z);
        // The cap is the length of the throttled target in the command's own direction, so the
        // whole vector is scaled and its direction is kept.
        double cap = NavigationRouteFollower.directionPreservingTarget(commandBody, linearSettings.x(),
                linearSettings.y(), linearSettings.z(), linearThrottle, 1.0).length();
        if (commandBody.length() > cap) {
            // When the cap vanishes there is no direction to keep, so the command becomes zero.
            commandBody = cap > 1.0e-12 ? commandBody.normalize().mul(cap) : new Vector3d();
        }
        // While entering, the reported direction is the actual command direction; on the circle it
        // is the tangent.
        Vector3d geometric = entering && commandWorld.lengthSquared() > 1.0e-18
                ? new Vector3d(commandWorld).normalize() : new Vector3d(tangent);
        return new Result(commandBody, vehicle.worldToBody(geometric.x, geometric.y, geometric.z),
                tracking.speedLimit(), tracking.state(), actualTangent, circleError, feasible, targetTangent,
                thrustState, thrustLimit, targetTangent * targetTangent / Math.max(radius, 1.0e-9), predictedError);
    }

    /** Force the thrusters can put toward the center; a reverse slot is listed with its own direction. */
    private static double inwardCapacity(NavigationThrustSnapshot thrust, Vector3d inwardBody) {
        double capacity = 0.0;
        for (NavigationThrustSnapshot.Thruster thruster : thrust.thrusters()) {
            double along = thruster.directionX() * inwardBody.x + thruster.directionY() * inwardBody.y
                    + thruster.directionZ() * inwardBody.z;
            // A thruster pointing away from the center, or with a negative maximum, adds nothing.
            capacity += Math.max(0.0, along) * Math.max(0.0, thruster.maximum());
        }
        return capacity;
    }
}
