/*
 * Estimates how much of the requested angular acceleration the flaps deliver on each body axis,
 * and hands that estimate to code running inside a scope. observe turns target and actual torque
 * into angular accelerations through the inverse inertia, then smooths each axis's
 * achieved-to-demanded ratio into a Snapshot, which clamps its values and copies its vectors.
 * begin installs a snapshot with a feedback classification in a thread-local slot for one body.
 * current and inputFeedback read it back only for that same body object, and closing the Scope
 * restores the entry that was there before.
 */
package ace.flight.physics;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Separates quasi-static flap availability from dynamic maneuver authority.
 */
public final class FlapControlAuthority {
    /**
     * Maximum age of an observation for input feedback to count as fresh.
     */
    public static final long MAX_INPUT_AGE_NANOS = 250_000_000L;

    private FlapControlAuthority() {
    }

    public record Snapshot(
            boolean available,
            /** The weakest axis scale. */
            double maneuverScale,
            double accelerationError,
            Vector3d requestedAcceleration,
            Vector3d executedAcceleration,
            double followingDelaySeconds,
            Vector3d axisManeuverScale
    ) {
        /**
         * No acceleration measurements and zero following delay.
         */
        public Snapshot(boolean available, double maneuverScale, double accelerationError) {
            this(available, maneuverScale, accelerationError, null, null, 0.0);
        }

        public Snapshot(
                boolean available,
                double maneuverScale,
                double accelerationError,
                Vector3d requestedAcceleration,
                Vector3d executedAcceleration,
                double followingDelaySeconds
        ) {
            // Every axis starts at the single scale given, before the canonical constructor clamps
            // it.
            this(
                    available, maneuverScale, accelerationError,
                    requestedAcceleration, executedAcceleration, followingDelaySeconds,
                    new Vector3d(maneuverScale)
            );
        }

        public Snapshot {
            // Vectors are copied in here and copied again by the accessors, so callers cannot
            // change a Snapshot's vectors.
            requestedAcceleration = requestedAcceleration == null ? null : new Vector3d(requestedAcceleration);
            executedAcceleration = executedAcceleration == null ? null : new Vector3d(executedAcceleration);
            axisManeuverScale = axisManeuverScale == null
                    ? new Vector3d(maneuverScale) : new Vector3d(axisManeuverScale);
            // When available, each finite axis scale is clamped to 0.15–1; otherwise it becomes 1,
            // so an unavailable snapshot never limits authority. Scales (0.5, 2.0, NaN) become
            // (0.5, 1, 1).
            for (int axis = 0; axis < 3; axis++) {
                double scale = axisManeuverScale.get(axis);
                axisManeuverScale.setComponent(axis,
                        available && Double.isFinite(scale) ? Math.max(0.15, Math.min(1.0, scale)) : 1.0);
            }
            // The maneuverScale argument is replaced by the weakest axis, which is 0.5 in the
            // example above.
            maneuverScale = Math.min(axisManeuverScale.x, Math.min(axisManeuverScale.y, axisManeuverScale.z));
            // Following delay is clamped to 0–0.5, and a non-finite delay takes the 0.5 maximum.
            followingDelaySeconds = Double.isFinite(followingDelaySeconds)
                    ? Math.max(0.0, Math.min(0.5, followingDelaySeconds)) : 0.5;
        }

        public Vector3d requestedAcceleration() {
            return requestedAcceleration == null ? null : new Vector3d(requestedAcceleration);
        }

        public Vector3d executedAcceleration() {
            return executedAcceleration == null ? null : new Vector3d(executedAcceleration);
        }

        public Vector3d axisManeuverScale() {
            return new Vector3d(axisManeuverScale);
        }

        public static Snapshot unavailable() {
            // Because available is false, all axis scales and maneuverScale come out as 1.
            return new Snapshot(false, 1.0, 0.0);
        }

        /** Turn-rate authority scales with the square root of angular-acceleration authority. */
        public double turnRateScale() {
            // A maneuverScale of 0.25 gives a turn-rate scale of 0.5.
            return Math.sqrt(maneuverScale);
        }

        /**
         * Axis authority along the given direction, weighted by its squared components. Returns 1 when
         * unavailable or when the direction is missing, non-finite or zero.
         */
        public double maneuverScale(Vector3dc axis) {
            if (!available || axis == null || !axis.isFinite()) {
                return 1.0;
            }
            double lengthSquared = axis.lengthSquared();
            if (!Double.isFinite(lengthSquared) || lengthSquared < 1.0e-12) {
                return 1.0;
            }
            // Direction (1, 1, 0) with axis scales (0.5, 1, z) gives (0.5 + 1) / 2 = 0.75;
            // dividing by the squared length makes the direction's magnitude irrelevant.
            double scale = (axis.x() * axis.x() * axisManeuverScale.x
                    + axis.y() * axis.y() * axisManeuverScale.y
                    + axis.z() * axis.z() * axisManeuverScale.z) / lengthSquared;
            return Math.max(0.15, Math.min(1.0, scale));
        }

        /**
         * Executed acceleration along the axis against the motion direction.
         *
         * <p>Returns {@link Double#NaN} when no measurement is available, the motion sign is
         * zero, or the requested acceleration does not oppose the motion.</p>
         */
        public double brakingAcceleration(Vector3dc axis, double motionSign) {
            if (!available || requestedAcceleration == null || executedAcceleration == null
                    || !requestedAcceleration.isFinite() || !executedAcceleration.isFinite()
                    || Math.abs(motionSign) < 1.0e-9) {
                return Double.NaN;
            }
            double sign = Math.signum(motionSign);
            // Requested acceleration along the axis must oppose the motion by more than 0.03. With
            // motionSign +2, an executed component of −0.4 reports 0.4, and +0.1, which still
            // pushes with the motion, reports 0.
            if (sign * requestedAcceleration.dot(axis) >= -0.03) {
                return Double.NaN;
            }
            return Math.max(0.0, -sign * executedAcceleration.dot(axis));
        }
    }

    public static Snapshot observe(Snapshot previous, AllocationResult result, Matrix3dc inertia, Vector3d omega, double dt) {
        // Zero following delay.
        return observe(previous, result, inertia, omega, dt, 0.0);
    }

    public static Snapshot observe(
            Snapshot previous, AllocationResult result, Matrix3dc inertia,
            Vector3d omega, double dt, double followingDelaySeconds
    ) {
        // Any unusable input, including a near-singular inertia or a time step longer than 0.25,
        // yields an unavailable snapshot instead of an estimate.
        if (result == null || inertia == null || !new Matrix3d(inertia).isFinite()
                || inertia.determinant() <= 1.0e-9 || omega == null || !omega.isFinite()
                || !Double.isFinite(dt) || dt <= 0.0 || dt > 0.25) {
            return Snapshot.unavailable();
        }
        Matrix3d inverse = new Matrix3d(inertia).invert();
        // Demanded and achieved angular acceleration, from target and actual torque respectively.
        Vector3d desired = inverse.transform(new Vector3d(result.targetTorque()));
        Vector3d achieved = inverse.transform(new Vector3d(result.actualTorque()));
        if (!desired.isFinite() || !achieved.isFinite()) return Snapshot.unavailable();
        // An unavailable previous snapshot restarts every axis at full authority.
        Vector3d scales = previous.available() ? previous.axisManeuverScale() : new Vector3d(1.0);
        for (int axis = 0; axis < 3; axis++) {
            double demand = desired.get(axis);
            double old = scales.get(axis);
            double target;
            if (Math.abs(demand) > 0.12) {
                // Achieved over demanded, clamped; achieving the opposite sign of the demand hits
                // the 0.15 floor, and overshooting gives 1.
                target = Math.max(0.15, Math.min(1.0, achieved.get(axis) / demand));
            } else {
                // With little demand, recover fully only when the axis is nearly at rest
                // and on target; otherwise keep the previous scale.
                target = Math.abs(omega.get(axis)) < 0.1 && Math.abs(demand - achieved.get(axis)) < 0.12 ? 1.0 : old;
            }
            // Lose authority quickly and recover it slowly.
            double tau = target < old ? 0.10 : 4.0;
            // First-order lag with factor 1 − e^(−dt/τ). At dt 0.05, a drop from 1 toward 0.5
            // reaches about 0.80 in one step, while recovery closes only about 1.2% of the gap.
            scales.setComponent(axis, old + (target - old) * (1.0 - Math.exp(-dt / tau)));
        }
        // Error is the distance between the demanded and achieved acceleration vectors.
        double error = desired.distance(achieved);
        // The 1.0 passed here is overwritten by the constructor with the smallest axis scale.
        return new Snapshot(true, 1.0, error, desired, achieved, followingDelaySeconds, scales);
    }

    /** Classification of the feedback an input was produced against. */
    public enum FeedbackSource {
        FRESH,
        STALE,
        ABSENT,
        BODY_CHANGED,
        TOPOLOGY_CHANGED,
        SESSION_CHANGED,
        CONTROL_INACTIVE,
        OUT_OF_SCOPE
    }

    /**
     * Immutable feedback envelope for one caller invocation.
     */
    public record InputFeedback(FeedbackSource source, long ageNanos, boolean previousAvailable) {
    }

    /**
     * Returned when no scope is open for the requested body; an age of −1 marks that no age was
     * measured.
     */
    private static final InputFeedback OUT_OF_SCOPE = new InputFeedback(FeedbackSource.OUT_OF_SCOPE, -1L, false);

    /**
     * Checks run in a fixed priority and the first failure decides, so a stale observation from
     * another body reports BODY_CHANGED, and staleness outranks an inactive control. An age
     * exactly at the limit still counts as fresh.
     */
    public static FeedbackSource classifyInput(
            boolean previousAvailable,
            boolean bodyMatches,
            boolean topologyMatches,
            boolean sessionMatches,
            long ageNanos,
            boolean controlActive
    ) {
        if (!previousAvailable) return FeedbackSource.ABSENT;
        if (!bodyMatches) return FeedbackSource.BODY_CHANGED;
        if (!topologyMatches) return FeedbackSource.TOPOLOGY_CHANGED;
        if (!sessionMatches) return FeedbackSource.SESSION_CHANGED;
        if (ageNanos > MAX_INPUT_AGE_NANOS) return FeedbackSource.STALE;
        if (!controlActive) return FeedbackSource.CONTROL_INACTIVE;
        return FeedbackSource.FRESH;
    }

    /**
     * Everything that begin installs for one body.
     */
    private record Entry(
            Object body,
            Snapshot snapshot,
            FeedbackSource source,
            long ageNanos,
            boolean previousAvailable
    ) {
    }
    /**
     * One entry per thread, so scopes opened on different threads do not see each other.
     */
    private static final ThreadLocal<Entry> CURRENT = new ThreadLocal<>();

    public static Snapshot current(Object body) {
        var entry = CURRENT.get();
        // Matches by object identity, not equals; any other body gets an unavailable snapshot.
        return entry != null && entry.body() == body ? entry.snapshot() : Snapshot.unavailable();
    }

    public static InputFeedback inputFeedback(Object body) {
        var entry = CURRENT.get();
        return entry != null && entry.body() == body
                ? new InputFeedback(entry.source(), entry.ageNanos(), entry.previousAvailable())
                : OUT_OF_SCOPE;
    }

    public static Scope begin(Object body, Snapshot snapshot) {
        // The source follows availability alone, with age −1 because no age is supplied.
        return begin(
                body,
                snapshot,
                snapshot.available() ? FeedbackSource.FRESH : FeedbackSource.ABSENT,
                -1L,
                snapshot.available()
        );
    }

    public static Scope begin(
            Object body,
            Snapshot snapshot,
            FeedbackSource source,
            long ageNanos,
            boolean previousAvailable
    ) {
        return new Scope(new Entry(body, snapshot, source, ageNanos, previousAvailable));
    }

    public static final class Scope implements AutoCloseable {
        /**
         * Field initializers run before the constructor body, so this captures the enclosing
         * scope's entry before the new one is installed.
         */
        private final Entry previous = CURRENT.get();

        private Scope(Entry entry) {
            CURRENT.set(entry);
        }

        @Override
        public void close() {
            // Restoring the captured entry lets scopes nest, which only holds when they close in
            // reverse order of opening, as try-with-resources does.
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }
}
