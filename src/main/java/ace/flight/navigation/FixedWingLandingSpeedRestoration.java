/*
 * After a speed reduction is committed, this class watches whether acceleration recovers enough to
 * raise the landing speed again. arm records the acceleration at the commit. Each observe either
 * breaks the window or folds the sample into running minima; it breaks when not armed, not
 * eligible, not steady, out of time order or given non-finite input. It reports an available
 * budget once the window spans a second with acceleration above the commit and positive braking.
 * reviewed and interrupt clear the window but keep the commit, so every step needs a fresh second
 * of evidence.
 */
package ace.flight.navigation;

import java.util.Locale;

/**
 * After a lower landing speed was committed because acceleration fell, watches whether the
 * acceleration comes back. Once it has stayed above the value at the commit for a full window, with
 * the recovered speed flown steadily, a restoration budget is offered: the lowest acceleration and
 * braking seen in that window. Each review starts a new window.
 */
final class FixedWingLandingSpeedRestoration {
    private static final double WINDOW_SECONDS = 1.0;
    /** One restoration step: at least 2 m/s or 10% of the speed. */
    private static final double STEP = 2.0;
    private static final double STEP_FRACTION = 0.10;

    record Budget(boolean available, double acceleration, double braking) {
        /**
         * Returned whenever the window breaks; its zeros are not a measured budget.
         */
        static final Budget UNAVAILABLE = new Budget(false, 0.0, 0.0);
    }

    private boolean armed;
    private double armedAcceleration = Double.NaN;
    private double armedTime = Double.NaN;
    private double windowStart = Double.NaN;
    /**
     * Time of the previous observe call, kept even when the window breaks, so ordering can be
     * checked on the next call.
     */
    private double lastTime = Double.NaN;
    private double lowestAcceleration = Double.NaN;
    private double lowestBraking = Double.NaN;
    private int reviews;
    private int restorations;

    FixedWingLandingSpeedRestoration() {
    }

    FixedWingLandingSpeedRestoration(FixedWingLandingSpeedRestoration source) {
        armed = source.armed;
        armedAcceleration = source.armedAcceleration;
        armedTime = source.armedTime;
        windowStart = source.windowStart;
        lastTime = source.lastTime;
        lowestAcceleration = source.lowestAcceleration;
        lowestBraking = source.lowestBraking;
        reviews = source.reviews;
        restorations = source.restorations;
    }

    void reset() {
        armed = false;
        armedAcceleration = Double.NaN;
        armedTime = Double.NaN;
        reviews = 0;
        restorations = 0;
        // interrupt clears only the window; the commit and the counters are cleared above it.
        interrupt();
    }

    /**
     * Drops the window so that nothing observed before a gap counts; the commit stays armed.
     */
    void interrupt() {
        windowStart = Double.NaN;
        lastTime = Double.NaN;
        lowestAcceleration = Double.NaN;
        lowestBraking = Double.NaN;
    }

    /**
     * Called when the lower speed is committed, with the acceleration that funded it.
     */
    void arm(double acceleration, double time) {
        armed = true;
        armedAcceleration = acceleration;
        armedTime = time;
        interrupt();
    }

    /**
     * A reviewed budget is spent either way; the next step needs a new window above the same
     * commit level.
     */
    void reviewed(boolean accepted) {
        reviews++;
        if (accepted) {
            restorations++;
        }
        interrupt();
    }

    /**
     * The recovered speed counts as flown steadily when the measured and commanded speeds are both
     * within the landing speed tolerance of it. A step back in time restarts the window.
     */
    Budget observe(
            double time,
            boolean eligible,
            double acceleration,
            double braking,
            double landingSpeed,
            double actualSpeed,
            double commandedSpeed
    ) {
        double tolerance = FixedWingLandingSpeed.speedTolerance(landingSpeed);
        boolean steady = Math.abs(actualSpeed - landingSpeed) <= tolerance
                && Double.isFinite(commandedSpeed)
                && Math.abs(commandedSpeed - landingSpeed) <= tolerance;
        // The first call after an interrupt has no lastTime and is in order whenever its time is
        // finite.
        boolean ordered = Double.isFinite(time) && (!Double.isFinite(lastTime) || time >= lastTime);
        if (!armed || !eligible || !steady || !ordered || !Double.isFinite(acceleration + braking)) {
            interrupt();
            lastTime = time;
            return Budget.UNAVAILABLE;
        }
        // The window restarts when none is open or when its lowest acceleration has sunk to the
        // commit level. A dip therefore restarts the timing from this sample rather than ending
        // the cycle.
        if (!Double.isFinite(windowStart) || !aboveCommit(lowestAcceleration)) {
            windowStart = time;
            lowestAcceleration = acceleration;
            lowestBraking = braking;
        } else {
            lowestAcceleration = Math.min(lowestAcceleration, acceleration);
            lowestBraking = Math.min(lowestBraking, braking);
        }
        lastTime = time;
        return new Budget(
                time - windowStart + 1.0e-9 >= WINDOW_SECONDS && aboveCommit(lowestAcceleration)
                        && lowestBraking > 0.0,
                lowestAcceleration,
                lowestBraking
        );
    }

    /** Recovered means more than 0.5% above the commit level, the margin the commit used. */
    private boolean aboveCommit(double acceleration) {
        return !Double.isFinite(armedAcceleration)
                || acceleration > armedAcceleration + Math.max(1.0e-9, armedAcceleration * 0.005);
    }

    /**
     * The highest speed one restoration step may select: the larger of 2 m/s and 10% above the
     * current speed, never above the runway selection nor below the current speed. Example: 30
     * toward 40 gives 33.
     */
    static double maximum(double current, double selected) {
        // Example: a current speed of 50 gives a step of 5, so toward 60 the result is 55. A
        // selection below the current speed leaves the current speed.
        return Math.max(current, Math.min(selected, current + Math.max(STEP, current * STEP_FRACTION)));
    }

    /**
     * Distance kept back from the remaining approach: the given seconds of travel, at most the
     * remaining distance.
     */
    static double reserve(double remaining, double speed, double seconds) {
        // Example: 200 m remaining at 30 m/s for 2 s reserves 60 m; with 40 m remaining the
        // reserve is 40 m.
        return Math.min(Math.max(0.0, remaining), Math.max(0.0, speed) * Math.max(0.0, seconds));
    }

    String telemetry() {
        return String.format(
                Locale.ROOT,
                "(armed=%s,armedAcceleration=%.3f,armedTime=%.2f,windowStart=%.2f,lowestAcceleration=%.3f,"
                        + "lowestBraking=%.3f,reviews=%d,restorations=%d)",
                armed,
                armedAcceleration,
                armedTime,
                windowStart,
                lowestAcceleration,
                lowestBraking,
                reviews,
                restorations
        );
    }
}
