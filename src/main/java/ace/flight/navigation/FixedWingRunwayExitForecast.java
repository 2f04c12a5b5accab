/*
 * Forecasts how long the runway-line capture takes after the intercept hands over, and how far the
 * craft travels meanwhile. executionSeconds combines a delay with the settling time from
 * FixedWingRunwaySettling. The delay is the longer of rolling out the bank plus removing slip, or
 * stopping the heading rate. captureExecution runs that forecast at the current speed and at the
 * low speed, keeps the longer time, and integrates a hold-then-brake speed profile over it.
 * stoppingSeconds is a lower bound that ignores the offset. All methods are stateless.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

/**
 * Forecasts how long the runway-line capture takes once the intercept hands over: rolling out the
 * accepted bank and stopping the heading rate, then settling the lateral offset.
 */
final class FixedWingRunwayExitForecast {
    private FixedWingRunwayExitForecast() {
    }

    /**
     * Callers without a measured nose pass this forward: null, so no slip is forecast.
     */
    static Vector3d legacyForward(FixedWingGuidance.Settings settings) {
        // Always null, whatever the settings, so executionSeconds forecasts zero slip for these
        // callers.
        return null;
    }

    /**
     * Seconds until the capture settles inside the tolerance. Infinite without execution evidence,
     * with an unstoppable heading rate, or for non-finite inputs. Without an accepted reference the
     * measured bank is rolled out.
     */
    static double executionSeconds(
            FixedWingGuidance.Settings settings,
            Vector3d course,
            double speed,
            double signedCross,
            Vector3d velocity,
            double headingRate,
            double tolerance,
            FixedWingRunwayIntercept.Reference accepted,
            Vector3d forward
    ) {
        FixedWingExecutionBudget.Limits execution = settings.execution();
        FixedWingExecutionBudget.HeadingStopping stopping = execution.headingStopping();
        // Summing the four inputs flags any NaN or infinity at once. A heading rate above 1e-9
        // with no stopping model cannot be forecast.
        if (!execution.available()
                || !Double.isFinite(speed + signedCross + headingRate + tolerance)
                || !stopping.available() && Math.abs(headingRate) > 1.0e-9) {
            return Double.POSITIVE_INFINITY;
        }
        double v = Math.max(1.0, speed);
        // The left perpendicular of the course: the dot product of velocity with it is the lateral
        // speed toward or away from the line.
        Vector3d side = new Vector3d(-course.z, 0.0, course.x);
        // A missing accepted reference, or one whose bank is not finite, falls back to the
        // measured bank.
        double bank = accepted == null || !Double.isFinite(accepted.bank())
                ? execution.measuredBank() : accepted.bank();
        // Slip between nose and track is taken out at the coordinated turn rate.
        double slip = forward == null || Math.hypot(velocity.x, velocity.z) < 1.0
                ? 0.0 : Math.abs(FixedWingGuidance.headingError(velocity, forward));
        double slipSeconds = slip / Math.max(1.0e-3, FixedWingTurnGuidance.rateLimit(settings, v));
        // Rolling out and stopping the rate overlap, so the longer one sets the delay. For
        // example, a 1.5 s roll plus 0.5 s of slip against a 1.2 s stop gives 2.0 s.
        double delay = Math.max(execution.rollSeconds(bank) + slipSeconds, stopping.stopSeconds(headingRate));
        double captureSeconds = FixedWingTurnGuidance.captureSeconds(settings, v, headingRate);
        // The lateral speed while intercepting is bounded by v·sin of the intercept angle, and the
        // lateral tolerance grows with the along-course speed, taken as at least 0.
        return FixedWingRunwaySettling.secondsIncludingDwell(
                signedCross,
                velocity.dot(side),
                delay,
                captureSeconds,
                FixedWingTurnGuidance.lateralDamping(settings, v, captureSeconds),
                FixedWingRunwayCapture.lateralLimit(settings, v),
                v * Math.sin(FixedWingTurnGuidance.INTERCEPT_ANGLE),
                tolerance,
                FixedWingRunwayCapture.lateralTolerance(tolerance, Math.max(0.0, velocity.dot(course))),
                0.0);
    }

    /**
     * The capture flown while braking from actual to the capture request low: speed holds for the
     * axial response, then falls at the braking rate. The kinetic distance is what the speed above
     * low adds over the execution time. For example, 40 to 30 at 2 m/s² after 1 s, over 6 s:
     * 10 + (10·5 − 25) = 35.
     */
    static FixedWingCapturePlan.Forecast captureExecution(
            FixedWingGuidance.Settings settings,
            Vector3d course,
            double actual,
            double signedCross,
            Vector3d velocity,
            double headingRate,
            double tolerance,
            FixedWingRunwayIntercept.Reference accepted,
            double low,
            double braking,
            Vector3d forward
    ) {
        // Settling time depends on speed, so both ends of the braking range are tried and the
        // slower one is kept.
        double seconds = Math.max(
                executionSeconds(settings, course, actual, signedCross, velocity, headingRate,
                        tolerance, accepted, forward),
                executionSeconds(settings, course, low, signedCross, velocity, headingRate,
                        tolerance, accepted, forward));
        // An infinite forecast or a non-finite speed returns UNAVAILABLE instead of an infinite
        // distance.
        if (!Double.isFinite(seconds + actual + low)) {
            return FixedWingCapturePlan.Forecast.UNAVAILABLE;
        }
        double excess = Math.max(0.0, actual - low);
        // The hold can never exceed the whole capture, so a short capture is flown entirely at the
        // actual speed.
        double held = Math.min(seconds, FixedWingSegmentSpeed.responseSeconds(settings));
        double kinetic = excess * held;
        double rest = seconds - held;
        if (braking > 1.0e-9) {
            // If braking cannot shed the excess within the rest, slowing stops at the rest, and
            // the excess left is counted only up to the end.
            double slowing = Math.min(rest, excess / braking);
            kinetic += excess * slowing - 0.5 * braking * slowing * slowing;
        } else {
            kinetic += excess * rest;
        }
        // The total adds the low speed held throughout. With the example above and low 30 over 6
        // s, it is 180 + 35 = 215, of which 35 is kinetic.
        return new FixedWingCapturePlan.Forecast(Math.max(0.0, low) * seconds + kinetic, kinetic);
    }

    /**
     * Floor for a capture: the response, then braking the lateral speed into its tolerance, or
     * stopping the heading rate, whichever is longer. The offset itself does not lengthen it.
     */
    static double stoppingSeconds(
            FixedWingGuidance.Settings settings,
            double speed,
            double signedCross,
            double lateral,
            double headingRate,
            double tolerance
    ) {
        double v = Math.max(1.0, speed);
        double acceleration = FixedWingRunwayCapture.lateralLimit(settings, v);
        // Only the lateral speed beyond the lateral tolerance at this speed has to be braked.
        double excess = Math.max(0.0, Math.abs(lateral) - FixedWingRunwayCapture.lateralTolerance(tolerance, v));
        // Excess lateral speed with no lateral acceleration can never be braked, so the floor
        // becomes infinite.
        double braking = excess <= 0.0 ? 0.0
                : acceleration > 1.0e-9 ? excess / acceleration : Double.POSITIVE_INFINITY;
        return Math.max(
                FixedWingRunwayCapture.responseSeconds(settings, v) + braking,
                settings.execution().headingStopping().stopSeconds(headingRate));
    }
}
