package ace.flight.navigation;

import java.util.Objects;
import org.joml.Vector3d;

public final class NavigationRouteFollower {
    private int waypointIndex;
    private Vector3d segmentStart;
    private Vector3d lastDirectionWorld;
    private boolean brakingActive;
    /**
     * Starts as a zero vector rather than null, so it always holds finite components.
     */
    private Vector3d brakingTargetWorld = new Vector3d();
    /**
     * -1.0 in both braking limits is the unset state. Progress only accepts it while brakingActive
     * is false.
     */
    private double minimumBrakingDistance = -1.0;
    private double brakingTargetSpeedLimit = -1.0;
    private int arrivalDwellTicks;
    private boolean holding;
    private OrbitProgress orbitProgress;
    private boolean manualSelectionPending;

    /**
     * The result is a new vector built from the components, so changing it does not touch the path
     * entry.
     */
    private static Vector3d waypoint(NavigationProfileDefinition.PathEntry path) {
        return new Vector3d(path.waypoint().x(), path.waypoint().y(), path.waypoint().z());
    }

    /**
     * The label names the axis both in the null-check message and in the "unusable_<label>_limits"
     * error. Both limits must be finite and strictly positive, since zero or negative limits are
     * rejected.
     */
    private static void requireUsableLimits(NavigationControllerSettings.AxisPd axis, String label) {
        Objects.requireNonNull(axis, label);
        if (!Double.isFinite(axis.positiveLimit()) || !Double.isFinite(axis.negativeLimit())
                || axis.positiveLimit() <= 0.0 || axis.negativeLimit() <= 0.0) {
            throw new IllegalArgumentException("unusable_" + label + "_limits");
        }
    }

    /**
     * If min is greater than max, this returns min.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public record Constants(
            double captureRadius,
            double arrivalPositionTolerance,
            double arrivalSpeedTolerance,
            double velocityDirectionMinimumSpeed,
            double arrivalStopAngularSpeedTolerance,
            double fixedRateTrackingTolerance,
            double attitudeToleranceRadians,
            double maximumBrakingDeceleration,
            int dwellTicks,
            double attitudeRateGain) {
        /**
         * Every tolerance, rate and deceleration must be finite and strictly positive, and
         * dwellTicks must be at least 1. Zero is rejected as well as negative values.
         */
        public Constants {
            if (!positiveFinite(captureRadius) || !positiveFinite(arrivalPositionTolerance)
                    || !positiveFinite(arrivalSpeedTolerance) || !positiveFinite(velocityDirectionMinimumSpeed)
                    || !positiveFinite(arrivalStopAngularSpeedTolerance)
                    || !positiveFinite(fixedRateTrackingTolerance) || !positiveFinite(attitudeToleranceRadians)
                    || !positiveFinite(maximumBrakingDeceleration) || dwellTicks <= 0
                    || !positiveFinite(attitudeRateGain))
                throw new IllegalArgumentException("invalid route follower constants");
        }

        private static boolean positiveFinite(double value) {
            return Double.isFinite(value) && value > 0.0;
        }
    }

    public record Output(
            double desiredBodyVelocityX,
            double desiredBodyVelocityY,
            double desiredBodyVelocityZ,
            double desiredBodyAngularVelocityX,
            double desiredBodyAngularVelocityY,
            double desiredBodyAngularVelocityZ,
            int waypointIndex,
            boolean finalWaypoint,
            boolean advancedWaypoint,
            boolean arrived,
            boolean routeComplete,
            boolean holding,
            boolean hovering,
            boolean positionReached,
            boolean speedReached,
            boolean attitudeSettled,
            boolean captureActive,
            double distanceToWaypoint,
            double approachSpeed,
            double availableBrakingDeceleration,
            double brakingResponseDistance,
            double estimatedStoppingDistance,
            boolean brakingActive,
            double brakingTargetSpeed,
            int arrivalDwellTicks,
            NavigationControlCommand.Direction flightDirection,
            CreativeOrbitGuidance.Command orbitMotion) {
        public Output(
                double desiredBodyVelocityX,
                double desiredBodyVelocityY,
                double desiredBodyVelocityZ,
                double desiredBodyAngularVelocityX,
                double desiredBodyAngularVelocityY,
                double desiredBodyAngularVelocityZ,
                int waypointIndex,
                boolean finalWaypoint,
                boolean advancedWaypoint,
                boolean arrived,
                boolean routeComplete,
                boolean holding,
                boolean hovering,
                boolean positionReached,
                boolean speedReached,
                boolean attitudeSettled,
                boolean captureActive,
                double distanceToWaypoint,
                double approachSpeed,
                double availableBrakingDeceleration,
                double brakingResponseDistance,
                double estimatedStoppingDistance,
                boolean brakingActive,
                double brakingTargetSpeed,
                int arrivalDwellTicks,
                NavigationControlCommand.Direction flightDirection) {
            // The orbit command is derived from the flight direction, so flightDirection must not
            // be null here.
            this(
                    desiredBodyVelocityX, desiredBodyVelocityY, desiredBodyVelocityZ,
                    desiredBodyAngularVelocityX, desiredBodyAngularVelocityY, desiredBodyAngularVelocityZ,
                    waypointIndex, finalWaypoint, advancedWaypoint, arrived, routeComplete, holding,
                    hovering, positionReached, speedReached, attitudeSettled, captureActive,
                    distanceToWaypoint, approachSpeed, availableBrakingDeceleration,
                    brakingResponseDistance, estimatedStoppingDistance, brakingActive,
                    brakingTargetSpeed, arrivalDwellTicks, flightDirection,
                    flightDirection.directOrbit());
        }

        public Output(
                double desiredBodyVelocityX,
                double desiredBodyVelocityY,
                double desiredBodyVelocityZ,
                double desiredBodyAngularVelocityX,
                double desiredBodyAngularVelocityY,
                double desiredBodyAngularVelocityZ,
                int waypointIndex,
                boolean finalWaypoint,
                boolean advancedWaypoint,
                boolean arrived,
                boolean routeComplete,
                boolean holding,
                boolean hovering,
                boolean positionReached,
                boolean speedReached,
                boolean attitudeSettled,
                boolean captureActive,
                double distanceToWaypoint,
                double approachSpeed,
                double availableBrakingDeceleration,
                double brakingResponseDistance,
                double estimatedStoppingDistance,
                boolean brakingActive,
                double brakingTargetSpeed,
                int arrivalDwellTicks) {
            // With no direction given, the output uses INHERIT, and through the constructor above,
            // its direct orbit command.
            this(
                    desiredBodyVelocityX, desiredBodyVelocityY, desiredBodyVelocityZ,
                    desiredBodyAngularVelocityX, desiredBodyAngularVelocityY, desiredBodyAngularVelocityZ,
                    waypointIndex, finalWaypoint, advancedWaypoint, arrived, routeComplete, holding,
                    hovering, positionReached, speedReached, attitudeSettled, captureActive,
                    distanceToWaypoint, approachSpeed, availableBrakingDeceleration,
                    brakingResponseDistance, estimatedStoppingDistance, brakingActive,
                    brakingTargetSpeed, arrivalDwellTicks, NavigationControlCommand.Direction.INHERIT);
        }

        public Output(
                double desiredBodyVelocityX,
                double desiredBodyVelocityY,
                double desiredBodyVelocityZ,
                double desiredBodyAngularVelocityX,
                double desiredBodyAngularVelocityY,
                double desiredBodyAngularVelocityZ,
                int waypointIndex,
                boolean finalWaypoint,
                boolean advancedWaypoint,
                boolean arrived,
                boolean routeComplete,
                boolean holding,
                double distanceToWaypoint,
                int arrivalDwellTicks) {
            // This short form reports every diagnostic flag as false and the speed and braking
            // figures as 0.0. The braking target speed is the magnitude of the desired velocity: a
            // velocity of (3, 4, 0) reports 5.0.
            this(desiredBodyVelocityX, desiredBodyVelocityY, desiredBodyVelocityZ,
                    desiredBodyAngularVelocityX, desiredBodyAngularVelocityY, desiredBodyAngularVelocityZ,
                    waypointIndex, finalWaypoint, advancedWaypoint, arrived, routeComplete, holding,
                    false, false, false, false, false, distanceToWaypoint, 0.0, 0.0, 0.0, 0.0,
                    false,
                    Math.sqrt(desiredBodyVelocityX * desiredBodyVelocityX
                            + desiredBodyVelocityY * desiredBodyVelocityY
                            + desiredBodyVelocityZ * desiredBodyVelocityZ),
                    arrivalDwellTicks);
        }
    }

    private record LinearGuidance(
            Vector3d bodyVelocity,
            double approachSpeed,
            double availableBrakingDeceleration,
            double responseDistance,
            double stoppingDistance,
            double targetSpeed) {
        /**
         * All-zero guidance, used where no linear motion or braking figures apply.
         */
        private static LinearGuidance stopped() {
            return new LinearGuidance(new Vector3d(), 0.0, 0.0, 0.0, 0.0, 0.0);
        }

        /**
         * Zero velocity and zero target speed, but the approach and braking diagnostics of this
         * guidance are kept, so the output can still report them while captured.
         */
        private LinearGuidance captured() {
            return new LinearGuidance(
                    new Vector3d(),
                    approachSpeed,
                    availableBrakingDeceleration,
                    responseDistance,
                    stoppingDistance,
                    0.0);
        }
    }

    private record AttitudeGuidance(Vector3d bodyAngularVelocity, boolean settled) { }
    private record AxisGuidance(double targetAngle, double targetRate, boolean fixedRate) { }
    private record AttitudeFrame(
            double forwardWorldX,
            double forwardWorldY,
            double forwardWorldZ,
            double referenceUpWorldX,
            double referenceUpWorldY,
            double referenceUpWorldZ,
            double physicsTimeSeconds,
            long sampledNanos,
            double recoveryDirection) {
        /**
         * Each call returns a new vector, so callers may mutate it freely.
         */
        private Vector3d forwardWorld() {
            return new Vector3d(forwardWorldX, forwardWorldY, forwardWorldZ);
        }

        private Vector3d referenceUpWorld() {
            return new Vector3d(referenceUpWorldX, referenceUpWorldY, referenceUpWorldZ);
        }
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
            double effectiveRadius) { }
    public record OrbitProgress(
            boolean orbiting,
            double radialX,
            double radialY,
            double radialZ,
            double speedLimit,
            OrbitTrackingState trackingState,
            OrbitGeometrySample geometrySample) {
        public OrbitProgress(
                boolean orbiting,
                double radialX,
                double radialY,
                double radialZ) {
            // Double.MAX_VALUE is finite, so it passes the speed-limit check and acts as no limit.
            this(orbiting, radialX, radialY, radialZ, Double.MAX_VALUE);
        }

        public OrbitProgress(
                boolean orbiting,
                double radialX,
                double radialY,
                double radialZ,
                double speedLimit) {
            this(orbiting, radialX, radialY, radialZ, speedLimit,
                    OrbitTrackingState.initial(), null);
        }

        /**
         * trackingState must be non-null, but geometrySample may be null.
         */
        public OrbitProgress(
                boolean orbiting,
                double radialX,
                double radialY,
                double radialZ,
                double speedLimit,
                OrbitTrackingState trackingState,
                OrbitGeometrySample geometrySample) {
            Objects.requireNonNull(trackingState, "trackingState");
            // Nested hypot gives the length without overflow in the squares. The radial must be a
            // unit vector within 1e-6, so callers must normalize before building progress.
            double radialLength = Math.hypot(Math.hypot(radialX, radialY), radialZ);
            if (!Double.isFinite(radialLength) || Math.abs(radialLength - 1.0) > 1.0e-6)
                throw new IllegalArgumentException("invalid_orbit_progress");
            // Zero is a valid speed limit. Negative, NaN or infinite limits are rejected.
            if (!Double.isFinite(speedLimit) || speedLimit < 0.0)
                throw new IllegalArgumentException("invalid_orbit_speed_limit");
            this.orbiting = orbiting;
            this.radialX = radialX;
            this.radialY = radialY;
            this.radialZ = radialZ;
            this.speedLimit = speedLimit;
            this.trackingState = trackingState;
            this.geometrySample = geometrySample;
        }

        private Vector3d entryRadial() {
            return new Vector3d(radialX, radialY, radialZ);
        }
    }

    public record OrbitTrackingState(
            boolean slowing,
            double referenceSpeed,
            double peakError,
            double settledSeconds) {
        /**
         * All three numeric fields must be finite and non-negative. initial() is the all-zero,
         * not-slowing state.
         */
        public OrbitTrackingState {
            if (!Double.isFinite(referenceSpeed) || referenceSpeed < 0.0
                    || !Double.isFinite(peakError) || peakError < 0.0
                    || !Double.isFinite(settledSeconds) || settledSeconds < 0.0)
                throw new IllegalArgumentException("invalid_orbit_tracking_state");
        }

        static OrbitTrackingState initial() {
            return new OrbitTrackingState(false, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Radial and plane speeds are differentiated from two samples around the same
     * orbit center when the elapsed time is a plausible simulation step; otherwise
     * the velocity projections are used.
     */
    public record OrbitGeometrySample(
            long sampledNanos,
            double physicsTimeSeconds,
            double centerX,
            double centerY,
            double centerZ,
            double radius,
            double height,
            double radialSpeed,
            double planeSpeed,
            boolean differentiated) {
        /**
         * sampledNanos is a long and is not checked. Every double field must be finite.
         */
        public OrbitGeometrySample {
            double[] invariant = {
                    physicsTimeSeconds, centerX, centerY, centerZ,
                    radius, height, radialSpeed, planeSpeed
            };
            for (double value : invariant) {
                if (!Double.isFinite(value))
                    throw new IllegalArgumentException("invalid_orbit_geometry_sample");
            }
        }

        /**
         * Builds the next sample from the previous one. Radial and plane speeds come from velocity
         * projections unless the previous sample shares the exact same center and the step is
         * plausible.
         */
        static OrbitGeometrySample sample(
                NavigationVehicleStateSnapshot vehicle,
                Vector3d center,
                Vector3d normal,
                Vector3d radial,
                double radius,
                OrbitGeometrySample previous) {
            Vector3d relative = position(vehicle).sub(center);
            Vector3d velocity = new Vector3d(
                    vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
            double height = relative.dot(normal);
            double radialSpeed = velocity.dot(radial);
            double planeSpeed = velocity.dot(normal);
            boolean differentiated = false;
            // The center is compared with exact double equality, so any movement of the center,
            // however small, drops back to the projections.
            if (previous != null && previous.centerX == center.x
                    && previous.centerY == center.y && previous.centerZ == center.z) {
                // A repeat of the same vehicle sample, with unchanged geometry, returns the
                // previous record itself. This keeps an already differentiated speed instead of
                // recomputing it over a zero time step.
                if (vehicle.sampledNanos() == previous.sampledNanos
                        && vehicle.physicsTimeSeconds() == previous.physicsTimeSeconds
                        && radius == previous.radius && height == previous.height) {
                    return previous;
                }
                long nanos = vehicle.sampledNanos() - previous.sampledNanos;
                double seconds = vehicle.physicsTimeSeconds() - previous.physicsTimeSeconds;
                // Both physics times must be non-negative, the wall-clock gap must be in (0, 250
                // ms], and the physics gap must be in [0.005 s, 0.25 s]. Otherwise the projected
                // speeds are kept and differentiated stays false.
                if (vehicle.physicsTimeSeconds() >= 0.0
                        && previous.physicsTimeSeconds >= 0.0
                        && nanos > 0L && nanos <= 250_000_000L
                        && seconds >= 0.005 && seconds <= 0.25) {
                    // Example: radius 10.0 then 10.5 over 0.05 s gives a radial speed of (10.5 -
                    // 10.0) / 0.05 = 10 per second.
                    double derivedRadial = (radius - previous.radius) / seconds;
                    double derivedPlane = (height - previous.height) / seconds;
                    // If either derivative is not finite, the projections are kept, so the
                    // constructor's finiteness check cannot fail on them.
                    if (Double.isFinite(derivedRadial) && Double.isFinite(derivedPlane)) {
                        radialSpeed = derivedRadial;
                        planeSpeed = derivedPlane;
                        differentiated = true;
                    }
                }
            }
            return new OrbitGeometrySample(
                    vehicle.sampledNanos(),
                    vehicle.physicsTimeSeconds(),
                    center.x,
                    center.y,
                    center.z,
                    radius,
                    height,
                    radialSpeed,
                    planeSpeed,
                    differentiated);
        }

        /**
         * Returns radial * radialSpeed + normal * planeSpeed as a new vector. The arguments are
         * not modified.
         */
        Vector3d transverseVelocity(Vector3d radial, Vector3d normal) {
            return new Vector3d(radial).mul(radialSpeed).fma(planeSpeed, normal);
        }
    }

    public record Progress(
            int waypointIndex,
            double segmentStartX,
            double segmentStartY,
            double segmentStartZ,
            double lastDirectionWorldX,
            double lastDirectionWorldY,
            double lastDirectionWorldZ,
            boolean brakingActive,
            double brakingTargetWorldX,
            double brakingTargetWorldY,
            double brakingTargetWorldZ,
            double minimumBrakingDistance,
            double brakingTargetSpeedLimit,
            int arrivalDwellTicks,
            boolean holding,
            OrbitProgress orbitProgress,
            boolean manualSelectionPending) {
        /**
         * Besides the counters, the braking fields must agree. Both limits are negative together,
         * and only as exactly -1.0. brakingActive is true exactly when minimumBrakingDistance is
         * zero or more. So an active brake with a -1.0 envelope is rejected, and so is an inactive
         * one with a real envelope.
         */
        public Progress {
            if (waypointIndex < 0 || arrivalDwellTicks < 0)
                throw new IllegalArgumentException("invalid route progress counters");
            // -1.0 in both braking limits marks an unset envelope, which must match an inactive brake
            if (minimumBrakingDistance < -1.0
                    || brakingTargetSpeedLimit < -1.0
                    || (minimumBrakingDistance < 0.0) != (brakingTargetSpeedLimit < 0.0)
                    || brakingActive == (minimumBrakingDistance < 0.0)
                    || (minimumBrakingDistance < 0.0
                    && (minimumBrakingDistance != -1.0 || brakingTargetSpeedLimit != -1.0))) {
                throw new IllegalArgumentException("invalid braking progress");
            }
            // The braking limits are in this list too, so a NaN there also fails here, even though
            // NaN slips through the comparisons above.
            double[] values = {
                    segmentStartX, segmentStartY, segmentStartZ,
                    lastDirectionWorldX, lastDirectionWorldY, lastDirectionWorldZ,
                    brakingTargetWorldX, brakingTargetWorldY, brakingTargetWorldZ,
                    minimumBrakingDistance, brakingTargetSpeedLimit
            };
            for (double value : values) {
                if (!Double.isFinite(value))
                    throw new IllegalArgumentException("route progress must be finite");
            }
        }

        private Vector3d segmentStart() {
            return new Vector3d(segmentStartX, segmentStartY, segmentStartZ);
        }

        private Vector3d lastDirectionWorld() {
            return new Vector3d(lastDirectionWorldX, lastDirectionWorldY, lastDirectionWorldZ);
        }

        private Vector3d brakingTargetWorld() {
            return new Vector3d(brakingTargetWorldX, brakingTargetWorldY, brakingTargetWorldZ);
        }

        private Progress withArrivalDwellTicks(int ticks) {
            return new Progress(
                    waypointIndex, segmentStartX, segmentStartY, segmentStartZ,
                    lastDirectionWorldX, lastDirectionWorldY, lastDirectionWorldZ,
                    brakingActive, brakingTargetWorldX, brakingTargetWorldY, brakingTargetWorldZ,
                    minimumBrakingDistance, brakingTargetSpeedLimit, ticks, holding,
                    orbitProgress, manualSelectionPending);
        }

        /**
         * Writes the exact unset pattern the constructor demands: brake off, zero target and -1.0
         * in both limits. Changing any one of these values alone makes the new Progress throw.
         */
        private Progress withBrakingEnvelopeReset() {
            return new Progress(
                    waypointIndex, segmentStartX, segmentStartY, segmentStartZ,
                    lastDirectionWorldX, lastDirectionWorldY, lastDirectionWorldZ,
                    false, 0.0, 0.0, 0.0, -1.0, -1.0, arrivalDwellTicks, holding,
                    orbitProgress, manualSelectionPending);
        }

        /**
         * Only the orbit entry state is cleared. Braking, dwell and hold state carry over
         * unchanged.
         */
        private Progress withOrbitEntryReset() {
            return new Progress(
                    waypointIndex, segmentStartX, segmentStartY, segmentStartZ,
                    lastDirectionWorldX, lastDirectionWorldY, lastDirectionWorldZ,
                    brakingActive, brakingTargetWorldX, brakingTargetWorldY, brakingTargetWorldZ,
                    minimumBrakingDistance, brakingTargetSpeedLimit, arrivalDwellTicks,
                    holding, null, manualSelectionPending);
        }
    }

    private record OrientationAngles(double pitchRadians, double yawRadians, double rollRadians) { }
    private record DirectionAngles(double pitchRadians, double yawRadians) { }
    private record ControlAxes(Vector3d pitch, Vector3d yaw, Vector3d roll) { }
}
