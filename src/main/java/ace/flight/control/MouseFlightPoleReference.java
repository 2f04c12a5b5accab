package ace.flight.control;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Roll reference that is carried along with the nose direction and eased back toward level. */
public final class MouseFlightPoleReference {
    private MouseFlightPoleReference() {}

    public record State(double fx, double fy, double fz, double ux, double uy, double uz, double rate, double acceleration, double turnSide, boolean active) {
        Vector3d forward() { return new Vector3d(fx, fy, fz); }
        Vector3d up() { return new Vector3d(ux, uy, uz); }
    }

    /** Result of one step: the new state together with the reference spin rate and acceleration. */
    public record Sample(State state, double spinRate, double spinAcceleration) {
        public Vector3d up() { return state.up(); }
        public boolean active() { return state.active(); }
    }

    /**
     * Advances the reference by one step. The previous reference up is rotated along with the nose; while
     * active it is rolled toward level within the given limits, otherwise it follows level directly.
     * @param maxRate  roll rate limit, radians per second.
     * @param maxAcceleration  roll acceleration limit, radians per second squared.
     * @param dt  step length in seconds.
     */
    public static Sample step(
            State previous,
            Vector3dc nose,
            Vector3dc actualUp,
            double maxRate,
            double maxAcceleration,
            double dt
    ) {
        // The nose is normalized once, and both the level reference and the stored state use this
        // unit forward.
        Vector3d forward = new Vector3d(nose).normalize();
        double horizontal = Math.hypot(forward.x, forward.z);
        double confidence = MouseFlightControlMath.horizontalHeadingConfidence(horizontal);
        // World up minus its part along forward gives level up in the plane across the nose. It
        // has zero length when the nose points straight up or down.
        Vector3d levelUp = new Vector3d(0.0, 1.0, 0.0).fma(-forward.y, forward);
        // The previous state carries over only for steps of at most 0.1 s where the nose turned
        // less than 90 degrees. Anything else starts over.
        boolean usable = previous != null
                && Double.isFinite(dt) && dt > 1.0e-6 && dt <= 0.1
                && previous.forward().dot(forward) > 0.0;

        Vector3d up;
        if (usable) {
            // Rotating the old up by the shortest arc from the old nose to the new one makes the
            // roll reference travel with the nose.
            up = new Quaterniond().rotationTo(previous.forward(), forward)
                    .transform(previous.up());
        } else {
            up = confidence > 0.0 ? new Vector3d(levelUp) : new Vector3d(actualUp);
        }
        // Removing the part along forward keeps up perpendicular to the nose.
        up.fma(-up.dot(forward), forward);
        if (up.lengthSquared() < 1.0e-12) {
            // If up was parallel to the nose, fall back to the x axis, or to z when the nose lies
            // close to x.
            up.set(Math.abs(forward.x) < 0.9 ? new Vector3d(1.0, 0.0, 0.0) : new Vector3d(0.0, 0.0, 1.0));
            up.fma(-up.dot(forward), forward);
        }
        up.normalize();

        boolean active = confidence < 1.0 || usable && previous.active();
        double rate = 0.0;
        double acceleration = 0.0;
        // Without a usable previous state the remembered side defaults to positive.
        double turnSide = usable ? previous.turnSide() : 1.0;
        if (active && usable) {
            double error = 0.0;
            if (levelUp.lengthSquared() > 1.0e-12) {
                levelUp.normalize();
                // This is the signed angle from up to level about the nose axis, in (-pi, pi].
                // Positive means a right-handed rotation about forward.
                error = Math.atan2(forward.dot(up.cross(levelUp, new Vector3d())), up.dot(levelUp));
            }
            // Close to upside down, keep rolling toward the side chosen earlier.
            if (Math.abs(error) > Math.toRadians(170.0)) {
                error = Math.copySign(Math.abs(error), turnSide);
            } else if (Math.abs(error) > 1.0e-8) {
                // The side is learned only from clear errors, so a zero error keeps the earlier
                // choice.
                turnSide = Math.signum(error);
            }
            // The trajectory starts at angle 0 from the current up and keeps the last rate and
            // acceleration. Below full confidence the target is 0. Negative limits act as 0.
            BoundedBankTrajectory.State next = BoundedBankTrajectory.step(
                    new BoundedBankTrajectory.State(0.0, previous.rate(), previous.acceleration()),
                    confidence < 1.0 ? 0.0 : error, 0.0,
                    Math.max(0.0, maxRate), Math.max(0.0, maxAcceleration), Math.PI, dt);
            up.rotateAxis(next.angle(), forward.x, forward.y, forward.z);
            rate = next.rate();
            acceleration = next.acceleration();
            // The reference stays active while error or residual rate remains, so the roll
            // completes before snapping.
            active = confidence < 1.0 || Math.abs(error) > 1.0e-8 || Math.abs(rate) > 1.0e-6;
        }

        if (!active) {
            levelUp.normalize();
            if (usable) {
                // The snap to level is reported as a rate. For example, 0.02 rad over 0.05 s gives
                // 0.4 rad/s, clamped to maxRate.
                double observedAngle = Math.atan2(forward.dot(up.cross(levelUp, new Vector3d())), up.dot(levelUp));
                double observedRate = observedAngle / dt;
                rate = Math.max(-maxRate, Math.min(maxRate, observedRate));
                acceleration = Math.max(-maxAcceleration, Math.min(maxAcceleration, (rate - previous.rate()) / dt));
            }
            up.set(levelUp);
        }
        return new Sample(new State(
                forward.x, forward.y, forward.z,
                up.x, up.y, up.z,
                rate, acceleration, turnSide, active), rate, acceleration);
    }
}
