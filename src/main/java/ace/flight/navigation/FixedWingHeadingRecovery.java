/*
 * Decides tick by tick whether a nose correction on short final may continue. It keeps the running
 * time and the last needed and remaining times for telemetry. allow must be called every tick with
 * that tick's dt, since time accumulates only over consecutive active ticks; reset clears
 * everything between approaches.
 */
package ace.flight.navigation;

import java.util.Locale;

/**
 * Gate for correcting a small nose offset in place on short final. The correction may run while
 * the nose closes onto the alignment tolerance before touchdown, or, for a short start window,
 * before it has begun to close. The caller holds height while it is active.
 */
final class FixedWingHeadingRecovery {
    private static final double ALIGNED = Math.toRadians(5.0);
    private static final double TRACK_LIMIT = Math.toRadians(3.0);
    /** Time a correction may take to start closing. */
    private static final double START_SECONDS = 0.5;
    /** Longest correction in place. */
    private static final double MAXIMUM_SECONDS = 1.5;

    private boolean active;
    private double activeSeconds;
    private double neededSeconds = Double.NaN;
    private double leftSeconds = Double.NaN;

    FixedWingHeadingRecovery() {
    }

    FixedWingHeadingRecovery(FixedWingHeadingRecovery source) {
        active = source.active;
        activeSeconds = source.activeSeconds;
        neededSeconds = source.neededSeconds;
        leftSeconds = source.leftSeconds;
    }

    void reset() {
        active = false;
        activeSeconds = 0.0;
        neededSeconds = Double.NaN;
        leftSeconds = Double.NaN;
    }

    boolean active() {
        return active;
    }

    /**
     * divergence is the heading rate signed like the nose error: negative while closing. The time
     * left is the smaller of along-course time to touchdown at the given speed and, when sinking,
     * time to the ground. Track and cross error must stay inside the corridor throughout.
     */
    boolean allow(
            double dt,
            double noseError,
            double divergence,
            double trackError,
            double cross,
            double tolerance,
            double remaining,
            double speed,
            double height,
            double verticalSpeed
    ) {
        // Time counts only when the previous tick was active, so the first allowed tick starts at
        // zero inside the start window.
        activeSeconds = active ? activeSeconds + Math.max(0.0, dt) : 0.0;
        // Speed is floored at 1 m/s so the time stays finite.
        leftSeconds = Math.max(0.0, remaining) / Math.max(1.0, speed);
        // Only a sink faster than 0.1 m/s limits the time by height.
        if (verticalSpeed < -0.1) {
            leftSeconds = Math.min(leftSeconds, Math.max(0.0, height) / -verticalSpeed);
        }
        double closing = -divergence;
        // A nose error of 0.2 rad closing at 0.1 rad/s needs (0.2 − 0.087)/0.1 ≈ 1.13 s. With 60 m
        // at 40 m/s left (1.5 s), that is in time. A non-closing nose needs infinity.
        neededSeconds = closing > 1.0e-6
                ? Math.max(0.0, noseError - ALIGNED) / closing
                : Double.POSITIVE_INFINITY;
        // For its first 0.5 s a correction need not be closing yet, provided at least 0.5 s
        // remain.
        boolean closingInTime = neededSeconds <= leftSeconds
                || activeSeconds < START_SECONDS && START_SECONDS <= leftSeconds;
        active = closingInTime
                && activeSeconds <= MAXIMUM_SECONDS
                && trackError <= TRACK_LIMIT
                && cross <= tolerance;
        if (!active) {
            activeSeconds = 0.0;
        }
        return active;
    }

    String telemetry() {
        return String.format(
                Locale.ROOT,
                "headingRecovery=(active=%s,seconds=%.2f,needed=%.2f,left=%.2f)",
                active,
                activeSeconds,
                neededSeconds,
                leftSeconds
        );
    }
}
