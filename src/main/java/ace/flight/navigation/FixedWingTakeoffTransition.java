/*
 * Guides a fixed wing from the takeoff climb to level flight at the takeoff height.
 * targetPathPitch is a stateless calculation from the height still to gain. An instance smooths
 * the resulting commands over time: pathPitch and pitch are fed each tick, and the limit methods
 * let a caller cut a filter's value so the next step starts from the cut. levelled reports when
 * the filtered path pitch is back near zero, and the copy constructor duplicates the state of both
 * filters.
 */
package ace.flight.navigation;

import java.util.Locale;

/**
 * Takeoff climb and level-off: the target path pitch captures the takeoff height exponentially,
 * and two slew-limited filters carry the path pitch and the attitude pitch between ticks.
 */
final class FixedWingTakeoffTransition {
    /** Time constant of the height capture, in seconds. */
    private static final double CAPTURE_SECONDS = 3.0;
    /** Delay before a pitch command changes the climb, in seconds. */
    private static final double LEAD_SECONDS = 0.5;
    /**
     * The path pitch slews at most 10°/s and the attitude pitch at most 15°/s: 1° and 1.5° in a
     * 0.1 s tick.
     */
    private static final double PATH_RATE = Math.toRadians(10.0);
    private static final double PITCH_RATE = Math.toRadians(15.0);
    private static final double LEVEL = Math.toRadians(1.0);

    private final Filter pitch;
    private final Filter path;

    FixedWingTakeoffTransition() {
        pitch = new Filter();
        path = new Filter();
    }

    FixedWingTakeoffTransition(FixedWingTakeoffTransition source) {
        pitch = new Filter(source.pitch);
        path = new Filter(source.path);
    }

    static double targetPathPitch(FixedWingGuidance.Settings settings, double forwardSpeed,
            double horizontalSpeed, double heightRemaining) {
        // With zero vertical speed and pitch rate, no lead is taken off the height.
        return targetPathPitch(settings, forwardSpeed, horizontalSpeed, heightRemaining, 0.0, 0.0);
    }

    /**
     * Path pitch that makes the vertical speed heightRemaining / 3 s, after taking off the rise that
     * the current vertical speed and pitch rate still add within the 0.5 s lead. It lies between
     * minus the climb angle and the takeoff climb limit at forwardSpeed. Example: 30 m/s level,
     * 20 m to go gives atan(20 / 90) ≈ 12.5 degrees.
     */
    static double targetPathPitch(FixedWingGuidance.Settings settings, double forwardSpeed,
            double horizontalSpeed, double heightRemaining, double verticalSpeed, double pitchRate) {
        double v = Math.max(1.0, horizontalSpeed);
        // The lead is the rise from the vertical speed over 0.5 s plus ½·v·q·t² from a positive
        // pitch rate only. Example: 30 m/s and 0.1 rad/s add 0.375 m.
        double lead = verticalSpeed * LEAD_SECONDS
                + 0.5 * v * Math.max(0.0, pitchRate) * LEAD_SECONDS * LEAD_SECONDS;
        // Example: 30 m/s, 20 m to go and 4 m/s of climb give a 2 m lead and atan(18 / 90) ≈
        // 11.3°. A lead larger than the remaining height gives a negative pitch.
        double pitch = Math.atan2(heightRemaining - lead, v * CAPTURE_SECONDS);
        double climb = Math.toRadians(settings.climbDegrees());
        // The same climb angle bounds descents back to the height from below.
        return Math.max(-climb, Math.min(FixedWingGuidance.takeoffClimbLimitRadians(settings, forwardSpeed), pitch));
    }

    /** Filters the attitude pitch toward target and returns it. */
    double pitch(double target, double seconds, long nanos) {
        return pitch.step(target, seconds, nanos, PITCH_RATE);
    }

    void pathPitch(double target, double seconds, long nanos) {
        path.step(target, seconds, nanos, PATH_RATE);
    }

    /** Caps the filtered path pitch and returns it. */
    double limitPathPitch(double limit) {
        path.value = Math.min(path.value, limit);
        return path.value;
    }

    /** Carries a pitch cut by the caller into the filter, so it continues from there. */
    void limitPitch(double limit) {
        pitch.value = Math.min(pitch.value, limit);
    }

    /** The path pitch has come back within one degree of level. */
    boolean levelled() {
        // Requiring a sample keeps an unfed filter, whose value starts at 0, from reading as
        // level.
        return path.sampled && Math.abs(path.value) <= LEVEL;
    }

    String telemetry() {
        // Values are stored in radians and reported in degrees.
        return String.format(Locale.ROOT, "(pitch=%.2f,pathPitch=%.2f,levelled=%s)",
                Math.toDegrees(pitch.value), Math.toDegrees(path.value), levelled());
    }

    /**
     * Rate limiter for one pitch angle that keeps its own last physics time and last nanos.
     */
    private static final class Filter {
        private double value;
        private boolean sampled;
        /**
         * NaN makes the first seconds >= 0 test fail, so the first step falls back to nanos.
         */
        private double seconds = Double.NaN;
        private long nanos;

        Filter() {
        }

        Filter(Filter source) {
            value = source.value;
            sampled = source.sampled;
            seconds = source.seconds;
            nanos = source.nanos;
        }

        /**
         * The first sample takes the target. The physics clock is used when both samples have
         * one, else the sampled nanos; a step back or a gap over 0.25 s holds the value for a tick.
         */
        double step(double target, double time, long sampleNanos, double rate) {
            if (!sampled) {
                value = target;
                sampled = true;
            } else {
                // A negative current or stored physics time means no clock, so the nanos
                // difference is used instead.
                double dt = time >= 0.0 && seconds >= 0.0 ? time - seconds
                        : (sampleNanos - nanos) * 1.0e-9;
                // A zero, negative or over-0.25 s dt leaves the value unchanged, but the
                // timestamps below still advance, so the next tick resumes normally.
                if (dt > 0.0 && dt <= 0.25) {
                    value += Math.max(-rate * dt, Math.min(rate * dt, target - value));
                }
            }
            seconds = time;
            nanos = sampleNanos;
            return value;
        }
    }
}
