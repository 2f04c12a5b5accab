/*
 * Mutable per-approach tracker. advance records the latest speeds and remaining distance each step
 * and counts how long the capture has stayed complete. settleDescent, speedAdmissible and accept
 * add to or clear the time the descent has been allowed. beginDescent latches the descent and
 * fixes the curve speed at no less than its current value. stable, descentStable and
 * stabilitySeconds read these counters. interrupt clears only the capture and settle evidence,
 * restartAction only the curve and settle time, and reset everything. The copy constructor gives
 * an independent snapshot, since all state is primitive.
 */
package ace.flight.navigation;

import java.util.Locale;

/**
 * What the approach still owes before and during the descent: a completed capture held for the
 * stability time, a descent allowed for the same time at an admissible speed, and the speed of the
 * descent curve being flown, which never shrinks once the descent has begun.
 */
final class FixedWingApproachBudget {
    /** A completed capture, and an allowed descent, must each hold this long. */
    static final double STABILITY_SECONDS = 1.0;

    /**
     * Set by beginDescent and cleared only by reset.
     */
    private boolean descending;
    private boolean captureComplete;
    /**
     * Time the capture has been complete on consecutive steps.
     */
    private double captureSeconds;
    /**
     * Time the descent has been allowed on consecutive steps.
     */
    private double settleSeconds;
    private boolean speedAdmissible = true;
    /**
     * NaN means no value yet; telemetry prints it as NaN.
     */
    private double acceptedSpeed = Double.NaN;
    private double executedCurve = Double.NaN;
    private double remaining = Double.NaN;
    private double actualSpeed = Double.NaN;
    private double commandedSpeed = Double.NaN;

    FixedWingApproachBudget() {
    }

    FixedWingApproachBudget(FixedWingApproachBudget source) {
        descending = source.descending;
        captureComplete = source.captureComplete;
        captureSeconds = source.captureSeconds;
        settleSeconds = source.settleSeconds;
        speedAdmissible = source.speedAdmissible;
        acceptedSpeed = source.acceptedSpeed;
        executedCurve = source.executedCurve;
        remaining = source.remaining;
        actualSpeed = source.actualSpeed;
        commandedSpeed = source.commandedSpeed;
    }

    void reset() {
        descending = false;
        speedAdmissible = true;
        acceptedSpeed = Double.NaN;
        executedCurve = Double.NaN;
        remaining = Double.NaN;
        actualSpeed = Double.NaN;
        commandedSpeed = Double.NaN;
        // reset also clears the capture and settle evidence through interrupt.
        interrupt();
    }

    /**
     * Drops the capture and settling evidence; commitments (speed, descent) stay.
     */
    void interrupt() {
        captureComplete = false;
        captureSeconds = 0.0;
        settleSeconds = 0.0;
    }

    /**
     * After a resume the curve is planned again from the resumed speed and the descent must settle
     * again before it may start.
     */
    void restartAction() {
        executedCurve = Double.NaN;
        settleSeconds = 0.0;
    }

    /**
     * Commits the landing speed. A change beyond max(0.05, 0.5%) before the descent makes the
     * descent settle again.
     */
    void accept(double speed) {
        // Reached only before the descent and after an earlier speed exists. Example: with 40
        // accepted the threshold is max(0.05, 0.2) = 0.2, so 40.3 restarts settling and 40.1 does
        // not.
        if (!descending && Double.isFinite(acceptedSpeed)
                && Math.abs(speed - acceptedSpeed) > Math.max(0.05, acceptedSpeed * 0.005)) {
            settleSeconds = 0.0;
        }
        acceptedSpeed = speed;
    }

    void beginDescent(double speed) {
        if (!descending) {
            descending = true;
            // executedCurve(double) may already have set a curve, so the larger value is kept and
            // the curve never shrinks at the start of the descent.
            executedCurve = Double.isFinite(executedCurve) ? Math.max(executedCurve, speed) : speed;
        }
    }

    boolean descending() {
        return descending;
    }

    /**
     * capturing tells whether the phase is a capture or later one; the capture counts as complete
     * while it is coasting complete or continuously complete.
     */
    void advance(
            double dt,
            boolean coastComplete,
            double remaining,
            double actualSpeed,
            double commandedSpeed,
            boolean capturing,
            boolean continuousComplete
    ) {
        this.remaining = remaining;
        this.actualSpeed = actualSpeed;
        this.commandedSpeed = commandedSpeed;
        // A step that is not a capture phase never counts as complete, whatever the coast and
        // continuous flags say.
        boolean complete = capturing && (coastComplete || continuousComplete);
        // Time accrues only when both this step and the previous step are complete, so the first
        // complete step leaves the count at 0. Example: complete steps of dt 0.5 give 0, 0.5, then
        // 1.0, and stable() first holds on the third step.
        captureSeconds = complete && captureComplete ? captureSeconds + Math.max(0.0, dt) : 0.0;
        captureComplete = complete;
    }

    boolean captureComplete() {
        return captureComplete;
    }

    /** The capture has stayed complete for the stability time. */
    boolean stable() {
        // The 1e-9 slack lets summed steps such as ten of 0.1 reach the one-second stability time
        // despite rounding.
        return captureComplete && captureSeconds + 1.0e-9 >= STABILITY_SECONDS;
    }

    /**
     * Counts the time the descent has been allowed; a blocked step starts it over.
     */
    void settleDescent(double dt, boolean allowed) {
        // A negative dt adds nothing.
        settleSeconds = allowed ? settleSeconds + Math.max(0.0, dt) : 0.0;
    }

    void speedAdmissible(boolean admissible) {
        speedAdmissible = admissible;
        if (!admissible) {
            settleSeconds = 0.0;
        }
    }

    boolean descentStable() {
        // && binds tighter than ||. Once the descent has begun this is always true; before it, the
        // speed must be admissible and the descent allowed for the stability time.
        return descending || speedAdmissible && settleSeconds + 1.0e-9 >= STABILITY_SECONDS;
    }

    /** Settling time still needed before the descent may start; zero once descending. */
    double stabilitySeconds() {
        return descending ? 0.0 : Math.max(0.0, STABILITY_SECONDS - settleSeconds);
    }

    /**
     * The slower of the axial speed response and the vertical response at the faster of the given
     * and the accepted speed.
     */
    double responseSeconds(FixedWingGuidance.Settings settings, double speed) {
        // A committed landing speed above the given speed raises the speed the vertical response
        // is sized for.
        double v = Double.isFinite(acceptedSpeed) ? Math.max(speed, acceptedSpeed) : speed;
        return Math.max(
                FixedWingSegmentSpeed.responseSeconds(settings),
                FixedWingLandingBudget.plan(settings, v).responseSeconds()
        );
    }

    /**
     * Curve speed: the faster of the plant and landing speeds; once descending, never below the
     * curve already flown.
     */
    double curveSpeed(double plantSpeed, double landingSpeed) {
        double speed = Math.max(plantSpeed, landingSpeed);
        // The floor applies only while descending and once a curve has been recorded.
        return descending && Double.isFinite(executedCurve) ? Math.max(executedCurve, speed) : speed;
    }

    void executedCurve(double speed) {
        executedCurve = speed;
    }

    String telemetry() {
        return String.format(
                Locale.ROOT,
                "(descending=%s,captureComplete=%s,captureSeconds=%.2f,settleSeconds=%.2f,admissible=%s,"
                        + "accepted=%.2f,curve=%.2f,remaining=%.2f,actual=%.2f,commanded=%.2f)",
                descending,
                captureComplete,
                captureSeconds,
                settleSeconds,
                speedAdmissible,
                acceptedSpeed,
                executedCurve,
                remaining,
                actualSpeed,
                commandedSpeed
        );
    }
}
