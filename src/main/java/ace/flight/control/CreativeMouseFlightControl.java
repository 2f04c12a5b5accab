/*
 * Computes creative-mode rotational control for each body axis and caches a mass model. aimAxis
 * turns an angle error and the current rate into a target rate, planned by MouseFlightAimControl's
 * stopping envelope, and into a requested acceleration toward that rate. limitBodyAcceleration
 * then bounds a three-axis request axis by axis. update rebuilds the Model only when one of its
 * inputs changes, raising its revision each time.
 */
package ace.flight.control;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class CreativeMouseFlightControl {
    private CreativeMouseFlightControl() {}

    public record Axis(double maxRate, double kp, double kd, double acceleration) {}
    public record Parameters(Axis pitch, Axis yaw, Axis roll) {}
    public record AxisCommand(double targetRate, double requestedAcceleration) {}

    public static AxisCommand aimAxis(
        double error,
        double rate,
        Axis limits,
        double weight,
        double trim,
        double dt
    ) {
        // Full scale, NaN braking (so the configured braking is used) and zero command age.
        return aimAxis(error, rate, limits, weight, trim, dt, 1.0D, Double.NaN, 0.0D);
    }

    public static AxisCommand aimAxis(
        double error,
        double rate,
        Axis limits,
        double weight,
        double trim,
        double dt,
        double maneuverScale,
        double measuredBrakeAcceleration,
        double commandAge
    ) {
        final double target;
        final double requested;
        // The envelope path needs all four limits to be positive. Otherwise a plain PD law with a
        // zero target rate is used.
        if (limits.kp > 1.0e-9D
            && limits.kd > 1.0e-9D
            && limits.maxRate > 1.0e-9D
            && limits.acceleration > 1.0e-9D) {
            double scale = Math.max(0.0D, Math.min(1.0D, maneuverScale));
            // Rate scales with the square root of scale and acceleration scales linearly, so
            // rate²/accel stays constant. At scale 0.25 the rate halves and the acceleration
            // quarters.
            double maximumRate = limits.maxRate * Math.sqrt(scale);
            double configuredAcceleration = scale * limits.acceleration;
            double configuredBrake = Math.min(configuredAcceleration, limits.kd * maximumRate);
            // A finite measurement can only lower braking, and negative readings count as zero.
            double braking = Double.isFinite(measuredBrakeAcceleration)
                ? Math.min(configuredBrake, Math.max(0.0D, measuredBrakeAcceleration))
                : configuredBrake;
            YawStoppingEnvelope.Profile profile = MouseFlightAimControl.plan(
                error,
                maximumRate,
                configuredAcceleration,
                limits.kp,
                limits.kd,
                weight,
                braking,
                commandAge,
                dt
            );
            target = profile.targetVelocity();
            // If braking is below a quarter of configuredBrake, the raw kd is used. Otherwise kd
            // is replaced by -expm1(-kd·dt)/dt; for example, kd 4 and dt 0.05 give about 3.63.
            requested = MouseFlightAimControl.rateFeedbackGain(
                limits.kd,
                dt,
                braking,
                configuredBrake
            ) * (target - rate);
        } else {
            target = 0.0D;
            requested = limits.kp * error * weight - limits.kd * rate;
        }
        // In both paths, trim is added after the gain, so it shifts the requested acceleration
        // rather than the target rate.
        return new AxisCommand(target, requested + trim);
    }

    /**
     * Immutable snapshot: center and inertia are copied in, and inertia() returns a copy.
     */
    public static final class Model {
        private final Object body;
        private final double mass;
        private final Vector3d center;
        private final Matrix3d inertia;
        private final Parameters parameters;
        private final long revision;

        private Model(
            Object body,
            double mass,
            Vector3dc center,
            Matrix3dc inertia,
            Parameters parameters,
            long revision
        ) {
            this.body = body;
            this.mass = mass;
            this.center = new Vector3d(center);
            this.inertia = new Matrix3d(inertia);
            this.parameters = parameters;
            this.revision = revision;
        }

        public double mass() {
            return this.mass;
        }

        public long revision() {
            return this.revision;
        }

        public Parameters parameters() {
            return this.parameters;
        }

        public Matrix3d inertia() {
            return new Matrix3d(this.inertia);
        }

        public Vector3d torque(Vector3dc angularAcceleration) {
            return this.inertia.transform(new Vector3d(angularAcceleration));
        }
    }

    /**
     * Returns null for invalid input and the same instance when nothing has changed. Otherwise it
     * returns a new model with the revision one higher, or 1 when there is no previous model.
     */
    public static Model update(
        Model previous,
        Object body,
        double mass,
        Vector3dc localCenter,
        Matrix3dc inertia,
        Parameters parameters
    ) {
        if (body == null
            || !Double.isFinite(mass)
            || mass <= 0.0D
            || localCenter == null
            || !localCenter.isFinite()
            || !validInertia(inertia)) {
            return null;
        }
        if (previous != null
            && previous.body == body
            && previous.mass == mass
            && previous.center.equals(localCenter)
            && previous.inertia.equals(inertia)
            && previous.parameters.equals(parameters)) {
            return previous;
        }
        return new Model(
                body,
                mass,
                localCenter,
                inertia,
                parameters,
                previous == null ? 1L : previous.revision + 1L
            );
    }

    private static boolean validInertia(Matrix3dc inertia) {
        if (inertia == null || !new Matrix3d(inertia).isFinite()) {
            return false;
        }
        double scale = Math.max(inertia.m00(), Math.max(inertia.m11(), inertia.m22()));
        if (scale <= 0.0D) {
            return false;
        }
        double symmetryTolerance = scale * 1.0e-8D;
        if (Math.abs(inertia.m01() - inertia.m10()) > symmetryTolerance
            || Math.abs(inertia.m02() - inertia.m20()) > symmetryTolerance
            || Math.abs(inertia.m12() - inertia.m21()) > symmetryTolerance) {
            return false;
        }
        // Normalising so the largest diagonal entry is 1 keeps the cubic determinant in a moderate
        // range. Requiring all three leading minors to be positive proves the symmetric matrix is
        // positive definite.
        Matrix3d scaled = new Matrix3d(inertia).scale(1.0D / scale);
        double minor = scaled.m00 * scaled.m11 - scaled.m01 * scaled.m10;
        return scaled.m00 > 0.0D && minor > 0.0D && scaled.determinant() > 0.0D;
    }

    public static Vector3d limitBodyAcceleration(
        Vector3dc requested,
        Vector3dc currentRate,
        Parameters parameters,
        double dt
    ) {
        // x, y and z map to pitch, yaw and roll.
        return new Vector3d(
            limit(requested.x(), currentRate.x(), parameters.pitch, dt),
            limit(requested.y(), currentRate.y(), parameters.yaw, dt),
            limit(requested.z(), currentRate.z(), parameters.roll, dt)
        );
    }

    private static double limit(
        double requested,
        double rate,
        Axis limits,
        double dt
    ) {
        // The value is clamped both before and after limitAngularVelocity, so the result stays
        // within ±acceleration whatever that call returns.
        double bounded = Math.max(
            -limits.acceleration,
            Math.min(limits.acceleration, requested)
        );
        return Math.max(
            -limits.acceleration,
            Math.min(
                limits.acceleration,
                MouseFlightControlMath.limitAngularVelocity(
                    bounded,
                    rate,
                    limits.maxRate,
                    dt
                )
            )
        );
    }
}
