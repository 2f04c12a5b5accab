/*
 * Builds the target motion for a direct-force orbit from a Command and a vehicle snapshot.
 * limitVelocity returns a copy of the Command with its velocityLimit tightened by the body-axis
 * limits along the current tangent. So calling it before sample lets that cap reach feasibleSpeed.
 * Both methods take the radial unit vector from the vehicle's position projected into the orbit
 * plane, and the tangent from radial × normal, so they agree on the flight direction. sample uses
 * the one feasible speed for the tangential velocity, the correction cap, the centripetal
 * acceleration and the turn rate.
 */
package ace.flight.navigation;

import java.util.Objects;

import org.joml.Vector3d;

/**
 * Orbit motion for direct-force (creative) control: at the vehicle's position it gives the
 * velocity that flies the circle at the feasible speed and steers back onto it, the centripetal
 * acceleration of that motion and the flight direction along the circle.
 */
public final class CreativeOrbitGuidance {
    /** Time in which radial and out-of-plane errors are corrected. */
    private static final double CORRECTION_TIME = 1.0;
    /** The correction may always reach this speed, even on a slow orbit. */
    private static final double MINIMUM_CORRECTION_SPEED = 1.0;
    /**
     * Serves three purposes: the smallest normal length accepted, the smallest in-plane offset
     * that still defines a radial direction, and the smallest body-axis share that counts toward a
     * velocity cap.
     */
    private static final double EPSILON = 1.0e-9;

    private CreativeOrbitGuidance() {}

    public enum Mode {FOLLOW_TERMINAL, CUSTOM}

    /**
     * Full-throttle limits: angularSpeedLimit caps the orbit's angular speed (speed / radius, rad/s),
     * linearLimit the speed. Double.MAX_VALUE means no limit.
     */
    public record Limits(double angularSpeedLimit, double linearLimit) {
    }

    /** Attitude axes the direct-force controller steers itself: pitch/yaw follow the velocity, or a fixed yaw (rad). */
    public record AutomaticAxes(boolean pitch, boolean yaw, Double fixedYaw) {
    }

    /** World angular rate, per unit of orbit speed, the attitude must follow. */
    public record TurnDemand(double x, double y, double z) {
    }

    /** What sample() gives at the vehicle: in-plane distance to the centre, the flight direction, desired motion. */
    public record OrbitReference(double distance, NavigationControlCommand.Direction direction, Vector3d velocity,
            Vector3d acceleration, Vector3d radial) {
    }

    /**
     * An orbit about the centre in the plane of the normal; clockwise as seen looking along the
     * normal's opposite. angularThrottle and linearThrottle scale the limits (0..1); velocityLimit
     * is a further speed cap from the body axes' limits.
     */
    public record Command(double centerX, double centerY, double centerZ, double radius, boolean clockwise,
            double speed, double angularThrottle, Limits limits, double normalX, double normalY, double normalZ,
            Mode mode, boolean turning, AutomaticAxes automaticAxes, double linearThrottle, TurnDemand turnDemand,
            double velocityLimit) {
        /**
         * Rejects a non-finite centre or normal, a radius that is not positive and finite, and a
         * negative or NaN speed, throttle or velocity limit (NaN fails every !(x >= 0) test). The
         * normal's length must exceed EPSILON so that normal() can always normalize it.
         */
        public Command {
            Objects.requireNonNull(limits, "limits");
            Objects.requireNonNull(mode, "mode");
            if (!Double.isFinite(centerX) || !Double.isFinite(centerY) || !Double.isFinite(centerZ)
                    || !(radius > 0) || !Double.isFinite(radius) || !(speed >= 0) || !Double.isFinite(speed)
                    || !(angularThrottle >= 0) || !(linearThrottle >= 0) || !(velocityLimit >= 0)
                    || !(Math.hypot(Math.hypot(normalX, normalY), normalZ) > EPSILON)
                    || !Double.isFinite(normalX) || !Double.isFinite(normalY) || !Double.isFinite(normalZ))
                throw new IllegalArgumentException("invalid_creative_orbit");
        }

        /**
         * Short form: no automatic axes, linear throttle 1, no turn demand and no velocity cap
         * (Double.MAX_VALUE).
         */
        public Command(double centerX, double centerY, double centerZ, double radius, boolean clockwise,
                double speed, double angularThrottle, Limits limits, double normalX, double normalY, double normalZ,
                Mode mode, boolean turning) {
            this(centerX, centerY, centerZ, radius, clockwise, speed, angularThrottle, limits, normalX, normalY,
                    normalZ, mode, turning, null, 1.0, null, Double.MAX_VALUE);
        }

        public Command withAutomaticAxes(AutomaticAxes axes) {
            return new Command(centerX, centerY, centerZ, radius, clockwise, speed, angularThrottle, limits, normalX,
                    normalY, normalZ, mode, turning, axes, linearThrottle, turnDemand, velocityLimit);
        }

        public Command withGeneralLimits(double linearThrottle, TurnDemand turn) {
            return new Command(centerX, centerY, centerZ, radius, clockwise, speed, angularThrottle, limits, normalX,
                    normalY, normalZ, mode, turning, automaticAxes, linearThrottle, turn, velocityLimit);
        }

        /**
         * The requested speed within the throttled linear limit, the velocity cap and, for a turning
         * orbit, the throttled angular limit times the radius.
         */
        public double feasibleSpeed() {
            // Example: speed 20, no velocity cap, linear limit 15 at throttle 0.5 gives 7.5. A
            // turning orbit with angular limit 0.5 rad/s at throttle 1 and radius 10 gives 5, so
            // the result is 5.
            double feasible = Math.min(speed, velocityLimit);
            // An unlimited linear limit is skipped rather than scaled, so it never enters the
            // minimum.
            if (limits.linearLimit() < Double.MAX_VALUE)
                feasible = Math.min(feasible, limits.linearLimit() * linearThrottle);
            double angular = limits.angularSpeedLimit() * angularThrottle * radius;
            // A NaN product is ignored, because Math.min would otherwise return NaN and poison the
            // speed. A non-turning orbit ignores the angular limit altogether.
            if (turning && !Double.isNaN(angular)) feasible = Math.min(feasible, angular);
            return Math.max(0, feasible);
        }

        Vector3d center() { return new Vector3d(centerX, centerY, centerZ); }

        /**
         * A new unit vector on every call; the constructor's length check makes the normalization
         * well defined.
         */
        Vector3d normal() { return new Vector3d(normalX, normalY, normalZ).normalize(); }
    }

    /**
     * Caps the orbit speed so the velocity along the circle at the vehicle stays inside the body
     * axes' limits (positive and negative magnitudes per axis), scaled by the linear throttle.
     */
    public static Command limitVelocity(Command command, NavigationVehicleStateSnapshot vehicle,
            Vector3d positiveLimit, Vector3d negativeLimit) {
        // The tangent is taken at the vehicle's current position and expressed in body axes. Each
        // body component is then the share of orbit speed that lands on that axis.
        Vector3d tangent = tangent(command, radial(command, vehicle));
        Vector3d body = vehicle.worldToBody(tangent.x, tangent.y, tangent.z);
        double cap = Double.MAX_VALUE;
        // Example: a body tangent (0.6, 0, −0.8) with positive x limit 12 and negative z limit 4
        // gives caps 20 and 5, so the cap is 5.
        cap = axisCap(cap, body.x, positiveLimit.x, negativeLimit.x);
        cap = axisCap(cap, body.y, positiveLimit.y, negativeLimit.y);
        cap = axisCap(cap, body.z, positiveLimit.z, negativeLimit.z);
        // The throttle scales only a real cap; if no axis constrains the tangent, the cap stays
        // unlimited.
        if (cap < Double.MAX_VALUE) cap = Math.max(0, cap * command.linearThrottle());
        // Keeps the smaller of the existing cap and the new one, so repeated calls can only
        // tighten velocityLimit.
        return new Command(command.centerX(), command.centerY(), command.centerZ(), command.radius(),
                command.clockwise(), command.speed(), command.angularThrottle(), command.limits(), command.normalX(),
                command.normalY(), command.normalZ(), command.mode(), command.turning(), command.automaticAxes(),
                command.linearThrottle(), command.turnDemand(), Math.min(command.velocityLimit(), cap));
    }

    /**
     * Velocity: the feasible speed along the circle plus a correction of the radial and plane
     * errors over CORRECTION_TIME, capped at the larger of that speed and MINIMUM_CORRECTION_SPEED.
     * Acceleration: the centripetal v²/r toward the centre. The direction follows the circle and
     * carries the orbit's turn rate as motion.
     */
    public static OrbitReference sample(Command command, NavigationVehicleStateSnapshot vehicle) {
        Vector3d normal = command.normal();
        Vector3d offset = new Vector3d(vehicle.positionX(), vehicle.positionY(), vehicle.positionZ())
                .sub(command.center());
        // Signed distance of the vehicle off the orbit plane along the unit normal.
        double plane = offset.dot(normal);
        // Removing the out-of-plane part leaves the in-plane distance from the centre.
        double distance = new Vector3d(offset).fma(-plane, normal).length();
        Vector3d radial = radial(command, vehicle);
        Vector3d tangent = tangent(command, radial);
        double speed = command.feasibleSpeed();
        // (radius − distance) along the radial pushes outward when inside the circle and inward
        // when outside. Subtracting plane × normal pulls the vehicle back into the plane. Example:
        // radius 10, distance 12, plane 3 gives −2·radial − 3·normal, of length about 3.61.
        Vector3d correction = new Vector3d(radial).mul(command.radius() - distance).fma(-plane, normal)
                .div(CORRECTION_TIME);
        // The correction may use at least 1 m/s even when the orbit speed is 0. Example: at speed
        // 2 the 3.61 correction above is scaled down to length 2.
        double maximumCorrection = Math.max(speed, MINIMUM_CORRECTION_SPEED);
        if (correction.length() > maximumCorrection) correction.normalize(maximumCorrection);
        Vector3d velocity = new Vector3d(tangent).mul(speed).add(correction);
        // Magnitude v²/r toward the centre, built from the feasible speed rather than the
        // vehicle's measured velocity.
        Vector3d acceleration = new Vector3d(radial).mul(-speed * speed / command.radius());
        // Clockwise orbits turn negatively about the normal; the whole turn rides in the motion.
        Vector3d turn = new Vector3d(normal).mul((command.clockwise() ? -1.0 : 1.0) * speed / command.radius());
        FollowHeadingGuidance.Motion motion = new FollowHeadingGuidance.Motion(turn.x, turn.y, turn.z, 0, 0, 0);
        NavigationControlCommand.Direction direction = new NavigationControlCommand.Direction(true,
                tangent.x, tangent.y, tangent.z, command.angularThrottle(), false, 90.0,
                0.0, 0.0, false, false, command, motion);
        // distance is the in-plane distance from the centre, not the radial error.
        return new OrbitReference(distance, direction, velocity, acceleration, radial);
    }

    /** Unit vector from the centre toward the vehicle in the orbit plane; at the centre, any in-plane unit. */
    private static Vector3d radial(Command command, NavigationVehicleStateSnapshot vehicle) {
        Vector3d normal = command.normal();
        Vector3d offset = new Vector3d(vehicle.positionX(), vehicle.positionY(), vehicle.positionZ())
                .sub(command.center());
        // fma modifies offset in place, leaving only its in-plane part.
        Vector3d radial = offset.fma(-offset.dot(normal), normal);
        if (radial.lengthSquared() > EPSILON * EPSILON) return radial.normalize();
        // The 0.9 threshold keeps the chosen axis far from the normal. If |nx| < 0.9, the x axis
        // projects to length above √0.19 ≈ 0.44. Otherwise nz² ≤ 0.19, so the z axis projects to
        // length at least 0.9.
        Vector3d any = Math.abs(normal.x) < 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 0, 1);
        return any.fma(-any.dot(normal), normal).normalize();
    }

    /** radial × normal is the clockwise tangent; counterclockwise flips it. */
    private static Vector3d tangent(Command command, Vector3d radial) {
        // radial is a unit vector in the plane and the normal is a unit vector, so the cross
        // product is already a unit tangent.
        Vector3d tangent = new Vector3d(radial).cross(command.normal());
        return command.clockwise() ? tangent : tangent.negate();
    }

    /**
     * A positive body share is limited by the positive magnitude and a negative one by the
     * negative magnitude. Shares at or below EPSILON are skipped because dividing by them would
     * give a huge or infinite cap.
     */
    private static double axisCap(double cap, double share, double positive, double negative) {
        if (Math.abs(share) <= EPSILON) return cap;
        return Math.min(cap, (share > 0 ? positive : negative) / Math.abs(share));
    }
}
