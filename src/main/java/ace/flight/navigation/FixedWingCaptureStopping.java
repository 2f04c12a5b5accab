/*
 * Computes the heading rate to command during a runway capture. It builds the capture direction
 * from the lateral target speed and takes the heading error left after the stopping delay. The
 * rate is then capped by what stopping braking can still arrest, by the capture rate and by the
 * lateral-acceleration limit.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

/**
 * Heading rate for the runway capture that the heading-stopping authority can still arrest exactly
 * on the capture direction.
 */
final class FixedWingCaptureStopping {
    private FixedWingCaptureStopping() {
    }

    /**
     * rate is the signed world-Y heading rate (rotateY sense) to turn the path at now; error is the
     * heading left to the capture direction after the stopping delay.
     */
    record Plan(double rate, double error) {
    }

    /**
     * The capture direction carries the lateral target speed. The current rate keeps running through
     * the stopping delay d; of the error e left then, a rate r stops in time when r·d + r²/(2b) ≤ e,
     * so r = −b·d + √((b·d)² + 2·b·e). Example: b 0.2 rad/s², no delay, 0.1 rad left gives 0.2
     * rad/s. The capture rate and the lateral acceleration limit a/v cap it as well.
     */
    static Plan plan(
            FixedWingGuidance.Settings settings,
            double speed,
            Vector3d course,
            Vector3d cross,
            Vector3d velocity,
            double headingRate,
            Vector3d path
    ) {
        Vector3d side = new Vector3d(-course.z, 0.0, course.x);
        double lateralTarget = FixedWingTurnGuidance.lateralTarget(settings, speed, course, cross, velocity);
        // The horizontal target velocity has length speed: √(speed² − lat²) along the course plus
        // lat along the side. When |lat| exceeds speed, the along-course part is zero.
        Vector3d target = new Vector3d(course)
                .mul(Math.sqrt(Math.max(0.0, speed * speed - lateralTarget * lateralTarget)))
                .fma(lateralTarget, side);
        if (target.lengthSquared() < 1.0e-12) {
            target.set(course);
        }
        FixedWingExecutionBudget.HeadingStopping stopping = settings.execution().headingStopping();
        double rate = Double.isFinite(headingRate) ? headingRate : 0.0;
        // A non-finite heading rate counts as zero. Subtracting rate·delay removes the heading
        // still turned before braking begins.
        double error = FixedWingGuidance.headingError(path, target) - rate * stopping.delaySeconds();
        double brake = stopping.braking(error);
        // With a delay: b 0.2, d 0.5 s and e 0.1 rad give −0.1 + √(0.01 + 0.04) ≈ 0.124 rad/s.
        // Without braking authority no rate is allowed.
        double reachable = brake > 1.0e-9
                ? -brake * stopping.delaySeconds() + Math.sqrt(
                        Math.pow(brake * stopping.delaySeconds(), 2.0) + 2.0 * brake * Math.abs(error))
                : 0.0;
        // The horizontal speed is floored at 1 m/s so the lateral-limit quotient stays finite.
        double actual = Math.max(1.0, Math.hypot(velocity.x, velocity.z));
        double limit = Math.min(FixedWingTurnGuidance.CAPTURE_RATE,
                FixedWingRunwayCapture.lateralLimit(settings, actual) / actual);
        // The magnitude is never negative, and the sign follows the remaining error so the turn
        // heads toward the target.
        return new Plan(Math.copySign(Math.max(0.0, Math.min(limit, reachable)), error), error);
    }
}
