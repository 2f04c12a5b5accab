/*
 * Works out how fast the fixed wing may regain speed after a runway capture, and when to ease off
 * braking during it. restoration asks the runway exit forecast for the capture time and folds the
 * distance spent holding speed into one equivalent constant rate. measuredAcceleration turns two
 * state snapshots into the speed trend that brakingTarget uses to predict the speed one response
 * later.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

/**
 * Restoring speed after a runway capture: the capture holds its speed until the line is settled,
 * so a speed increase only starts once the capture execution is over.
 */
final class FixedWingCaptureAcceleration {
    private FixedWingCaptureAcceleration() {
    }

    /**
     * acceleration is the equivalent constant rate that reaches the target over the same distance
     * as holding attainedSpeed through the capture and then accelerating at the full pool.
     */
    record Restoration(double acceleration, double attainedSpeed) {
    }

    /**
     * Rate of change of the measured speed between two samples, m/s². Zero without a previous
     * sample or a positive step.
     */
    static double measuredAcceleration(
            NavigationVehicleStateSnapshot previous,
            NavigationVehicleStateSnapshot current,
            double dt
    ) {
        // A missing snapshot, or a zero, negative or NaN step, yields no trend instead of a
        // division by zero.
        if (previous == null || current == null || !(dt > 0.0)) {
            return 0.0;
        }
        double change = (current.worldSpeed() - previous.worldSpeed()) / dt;
        return Double.isFinite(change) ? change : 0.0;
    }

    /**
     * The attained speed is the faster of the current command and the measured speed, up to the
     * target. Holding it for the capture time T costs attained·T of distance, so the equivalent rate
     * is (target² − attained²) / ((target² − attained²)/a + 2·attained·T). Example: 30 to 40 at 1
     * m/s² with T 5 s gives 700 / (700 + 300) = 0.7 m/s². An endless capture gives zero.
     */
    static Restoration restoration(
            FixedWingGuidance.Settings settings,
            Vector3d course,
            Vector3d cross,
            Vector3d velocity,
            Vector3d forward,
            Vector3d previousTarget,
            double headingRate,
            double currentSpeed,
            double targetSpeed,
            double tolerance,
            double fullPoolAcceleration
    ) {
        // velocity.length() includes vertical speed, and the result is capped at the target.
        // Commanded 30, measured 32 and target 40 give 32.
        double attained = Math.min(targetSpeed, Math.max(currentSpeed, velocity.length()));
        double pool = Math.max(0.0, fullPoolAcceleration);
        // When the target is already reached, or no acceleration is available, the full pool comes
        // back unchanged. A NaN attained speed also lands here and falls back to currentSpeed.
        if (!(targetSpeed > attained + 1.0e-9) || pool <= 0.0) {
            return new Restoration(pool, Double.isFinite(attained) ? attained : currentSpeed);
        }
        FixedWingRunwayIntercept.Reference reference = previousTarget == null
                ? null
                : new FixedWingRunwayIntercept.Reference(previousTarget, Double.NaN, 0.0);
        // The forecast gets the horizontal speed when that is larger, and the lateral offset as
        // cross projected onto the course's horizontal perpendicular (−z, 0, x).
        double capture = FixedWingRunwayExitForecast.executionSeconds(
                settings,
                course,
                Math.max(attained, Math.hypot(velocity.x, velocity.z)),
                cross.dot(new Vector3d(-course.z, 0.0, course.x)),
                velocity,
                headingRate,
                tolerance,
                reference,
                forward);
        // An infinite or NaN capture time means speed is held indefinitely, so no restoring rate
        // is offered.
        if (!Double.isFinite(capture)) {
            return new Restoration(0.0, attained);
        }
        // kinetic/pool is twice the full-pool acceleration distance. Adding twice the held
        // distance keeps the same factor, so the quotient averages over both stretches.
        double kinetic = targetSpeed * targetSpeed - attained * attained;
        return new Restoration(kinetic / (kinetic / pool + 2.0 * attained * capture), attained);
    }

    /**
     * Braking target while the capture still holds its request: the speed keeps falling for one
     * response after the command moves, so braking is released early enough to settle on the
     * floor instead of below it. The result stays within the ceiling.
     */
    static double brakingTarget(
            double commanded,
            double desired,
            double measuredSpeed,
            double measuredAcceleration,
            double floor,
            double responseSeconds,
            double ceiling
    ) {
        // Early release matters only for a braking request while the speed is already falling;
        // otherwise the desired target stands.
        if (!(desired < commanded) || !(measuredAcceleration < 0.0)) {
            return desired;
        }
        double settling = measuredSpeed + measuredAcceleration * responseSeconds;
        if (settling >= floor) {
            return desired;
        }
        // Example: measured 35, acceleration −2, response 1 s and floor 34 predict 33. That gives
        // release = min(35, 36) = 35, which is returned if the ceiling allows and never falls
        // below desired.
        double release = Math.min(measuredSpeed, floor - measuredAcceleration * responseSeconds);
        return Math.max(desired, Math.min(ceiling, release));
    }
}
