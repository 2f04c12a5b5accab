/*
 * Produces a rate-limited heading command for a craft steered by its nose. Limits derives per-axis
 * turn rates from the terminal's maximum velocities and throttle, then combines them for any world
 * axis; rotation gives the axis-angle between two directions. updateRecovering keeps a commanded
 * heading and a scalar turn rate across calls, advances the heading toward the desired direction
 * each step, and returns rate and acceleration for feed-forward. After reset, or on a fresh
 * instance, the next update starts at the nose; the copy constructor duplicates the state so the
 * two copies advance independently.
 */
package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Turns a commanded heading toward a desired direction no faster than the flight terminal can
 * point the nose: the turn rate ramps up and down with the angular acceleration limit, so the
 * heading stops on the target without overshoot. Carries state between updates.
 */
public final class FollowHeadingGuidance {
    /** A commanded heading further than this from the nose is given up and restarted at the nose. */
    private static final double RECOVERY_ANGLE = Math.PI / 4;
    private static final double EPSILON = 1.0e-9;

    /**
     * Commanded unit direction; null until the first update or after reset.
     */
    private Vector3d heading;
    /**
     * Magnitude of the current turn rate in rad/s, applied about whatever axis the next step turns
     * about.
     */
    private double rate;

    public FollowHeadingGuidance() {}

    public FollowHeadingGuidance(FollowHeadingGuidance previous) {
        heading = previous.heading == null ? null : new Vector3d(previous.heading);
        rate = previous.rate;
    }

    public void reset() {
        heading = null;
        rate = 0;
    }

    /** World angular rate and acceleration of a turned heading (feed-forward for the attitude controller). */
    public record Motion(double rateX, double rateY, double rateZ,
            double accelerationX, double accelerationY, double accelerationZ) {
        public static final Motion ZERO = new Motion(0, 0, 0, 0, 0, 0);

        public Vector3d rate() { return new Vector3d(rateX, rateY, rateZ); }

        public Vector3d acceleration() { return new Vector3d(accelerationX, accelerationY, accelerationZ); }
    }

    public record Output(Vector3d direction, Motion motion) {
    }

    /**
     * Turn limits of the flight terminal at the current attitude. Rates are the terminal's maximum
     * angular velocities scaled by throttle (0..1); angularVelocity is the current world rate.
     */
    public record Limits(NavigationControllerSettings.MouseFlight mouseFlight, Quaterniond orientation,
            double throttle, Vector3d angularVelocity) {
        public Limits(NavigationControllerSettings.MouseFlight mouseFlight, Quaterniond orientation, double throttle) {
            this(mouseFlight, orientation, throttle, new Vector3d());
        }

        public Vector3d forward() {
            // The body-forward axis chosen by the settings, rotated into world space.
            return orientation.transform(bodyForward(mouseFlight.bodyForward()));
        }

        /** Slower of pitch and yaw: the rate at which the nose can be pointed anywhere. */
        public double minimumPointingRate() {
            return Math.min(pitchRate(), yawRate());
        }

        /**
         * Largest rate about a world axis that keeps every body component (pitch, yaw, roll)
         * within its limit. A zero axis gives the pointing rate.
         */
        public double rateAlong(Vector3d axisWorld) {
            if (axisWorld.lengthSquared() < EPSILON * EPSILON) return minimumPointingRate();
            // The axis in body coordinates. With y as body up, its component along right is pitch,
            // along y is yaw and along forward is roll.
            Vector3d body = orientation.transformInverse(new Vector3d(axisWorld)).normalize();
            Vector3d forward = bodyForward(mouseFlight.bodyForward());
            // right is forward crossed with world up in body space, so pitch is rotation about the
            // lateral axis.
            Vector3d right = new Vector3d(forward).cross(0, 1, 0);
            double limit = Double.MAX_VALUE;
            // Each body axis caps the total at rate/share. Example: pitch rate 1 and yaw rate 2
            // about an axis with shares of 0.707 each give 1.41 and 2.83, so the result is 1.41
            // rad/s.
            limit = bounded(limit, Math.abs(body.dot(right)), pitchRate());
            limit = bounded(limit, Math.abs(body.y), yawRate());
            limit = bounded(limit, Math.abs(body.dot(forward)), rollRate());
            return limit;
        }

        /** Radius of the tightest turn at this speed; the rate is floored at 0.1 rad/s as elsewhere. */
        public double planningRadius(double speed) {
            // Example: 30 m/s with a 0.5 rad/s pointing rate gives 60 m; a zero rate is treated as
            // 0.1 rad/s, which gives 300 m.
            return Math.max(0, speed) / Math.max(0.1, minimumPointingRate());
        }

        /**
         * Time to reach the pointing rate from the current rotation at the acceleration limits,
         * the worst of pitch and yaw.
         */
        public double responseTime() {
            Vector3d body = orientation.transformInverse(new Vector3d(angularVelocity));
            Vector3d forward = bodyForward(mouseFlight.bodyForward());
            Vector3d right = new Vector3d(forward).cross(0, 1, 0);
            // Time to go from the current rate in one sense to the full rate in the other, which
            // is the worst case. Example: a current pitch rate of 0.5 rad/s, a 1 rad/s limit and 2
            // rad/s² give 0.75 s.
            double pitch = (Math.abs(body.dot(right)) + pitchRate())
                    / Math.max(EPSILON, mouseFlight.maxPitchAcceleration());
            double yaw = (Math.abs(body.y) + yawRate()) / Math.max(EPSILON, mouseFlight.maxYawAcceleration());
            return Math.max(pitch, yaw);
        }

        private double acceleration() {
            // The slower of the two accelerations is used whatever the turn axis.
            return Math.min(mouseFlight.maxPitchAcceleration(), mouseFlight.maxYawAcceleration());
        }

        private double pitchRate() { return Math.max(0, mouseFlight.maxPitchVelocity() * throttle); }

        private double yawRate() { return Math.max(0, mouseFlight.maxYawVelocity() * throttle); }

        private double rollRate() { return Math.max(0, mouseFlight.maxRollVelocity() * throttle); }

        private static double bounded(double limit, double share, double rate) {
            // An axis with no share in the turn places no limit on it.
            return share > EPSILON ? Math.min(limit, rate / share) : limit;
        }
    }

    /** Rotation vector (axis times angle) that turns direction a onto direction b. */
    public static Vector3d rotation(Vector3d a, Vector3d b) {
        if (a.lengthSquared() < EPSILON * EPSILON || b.lengthSquared() < EPSILON * EPSILON) return new Vector3d();
        Vector3d from = new Vector3d(a).normalize();
        Vector3d to = new Vector3d(b).normalize();
        Vector3d axis = from.cross(to, new Vector3d());
        // atan2 of sine and cosine stays accurate near 0 and π, where acos would lose precision.
        double angle = Math.atan2(axis.length(), from.dot(to));
        if (axis.lengthSquared() < EPSILON * EPSILON) {
            // Parallel vectors at a small angle are already aligned.
            if (angle < Math.PI / 2) return new Vector3d();
            // Opposite directions: turn about any axis perpendicular to them, preferring world up.
            axis = Math.abs(from.y) < 0.9 ? from.cross(0, 1, 0, new Vector3d()) : from.cross(1, 0, 0, new Vector3d());
        }
        // The result's length is the angle in radians, from 0 to π.
        return axis.normalize().mul(angle);
    }

    /**
     * Steps the commanded heading toward desired over dt seconds. The turn rate accelerates at the
     * pointing acceleration, never exceeds the rate along the turn axis, and is held to the rate
     * from which it can still stop on the target. The heading restarts at the nose on the first
     * update and whenever the nose has fallen too far behind it.
     */
    public Output updateRecovering(Vector3d desired, Limits limits, double dt) {
        Vector3d forward = limits.forward();
        // The heading also restarts when the nose has fallen more than 45° behind the command, so
        // the command cannot run far ahead of an attitude the craft is not following.
        if (heading == null || rotation(forward, heading).length() > RECOVERY_ANGLE) {
            heading = new Vector3d(forward);
            rate = 0;
        }
        Vector3d turn = rotation(heading, desired);
        double angle = turn.length();
        double step = Math.max(0, dt);
        // With no time step the heading stays where it is. Once aligned, it snaps exactly onto
        // desired and the rate clears; a zero desired vector gives angle 0 and keeps the heading.
        if (angle < EPSILON || step == 0) {
            if (angle < EPSILON) {
                rate = 0;
                heading = desired.lengthSquared() > EPSILON * EPSILON ? new Vector3d(desired).normalize() : heading;
            }
            return new Output(new Vector3d(heading), Motion.ZERO);
        }
        double acceleration = Math.max(EPSILON, limits.acceleration());
        // The highest rate from which decelerating at the limit stops exactly on the target, from
        // ω² = 2aθ. Example: 2 rad/s² and 0.25 rad give 1 rad/s.
        double stopping = Math.sqrt(2 * acceleration * angle);
        double previous = rate;
        // The rate is a scalar carried between calls, so when the desired direction swings to a
        // new axis the turn keeps its speed instead of restarting from zero.
        rate = Math.min(Math.min(rate + acceleration * step, limits.rateAlong(turn)), stopping);
        double turned = Math.min(angle, rate * step);
        Vector3d axis = new Vector3d(turn).div(angle);
        heading = new Quaterniond().fromAxisAngleRad(axis, turned).transform(heading).normalize();
        // Reaching the target ends the turn, so the reported change includes the stop.
        if (turned >= angle) rate = 0;
        // The rate's finite difference over this step is the angular acceleration fed forward.
        double change = (rate - previous) / step;
        return new Output(new Vector3d(heading), new Motion(axis.x * rate, axis.y * rate, axis.z * rate,
                axis.x * change, axis.y * change, axis.z * change));
    }

    private static Vector3d bodyForward(BodyForwardFacing facing) {
        // Unit body axis for each facing, with north as −z and east as +x.
        return switch (facing) {
            case SOUTH -> new Vector3d(0, 0, 1);
            case NORTH -> new Vector3d(0, 0, -1);
            case EAST -> new Vector3d(1, 0, 0);
            case WEST -> new Vector3d(-1, 0, 0);
        };
    }
}
