/*
 * Each update derives, from the vertical budget, the height and the nose misalignment, the fastest
 * sink that can still be arrested by touchdown. It clamps the commanded sink to that value and
 * latches flaring once the command or the measured sink exceeds it. State persists between updates
 * and is duplicated by the copy constructor. reset restores the initial state, and
 * pauseObservation turns the next update into a warm-up that cannot latch.
 */
package ace.flight.navigation;

import java.util.Locale;

/**
 * Sink-rate reserve on final and in the flare. The commanded sink is limited to what the vertical
 * budget can still arrest to the touchdown sink above the ground, less the height a misaligned
 * nose needs while it realigns. The flare starts once that limit binds.
 */
final class FixedWingLandingDescent {
    private static final double ALIGNED = Math.toRadians(5.0);
    /** Slowest nose closure credited while realigning, and the longest realignment counted. */
    private static final double MINIMUM_CLOSING = Math.toRadians(0.5);
    private static final double MAXIMUM_ALIGNMENT_SECONDS = 3.0;

    private boolean flaring;
    private boolean observing;
    private double allowedSink = Double.NaN;
    private double reserveHeight;

    FixedWingLandingDescent() {
    }

    FixedWingLandingDescent(FixedWingLandingDescent source) {
        flaring = source.flaring;
        observing = source.observing;
        allowedSink = source.allowedSink;
        reserveHeight = source.reserveHeight;
    }

    void reset() {
        flaring = false;
        observing = false;
        allowedSink = Double.NaN;
        reserveHeight = 0.0;
    }

    boolean flaring() {
        return flaring;
    }

    /**
     * A level hold interrupts the descent: the next update only re-arms observation, so the
     * vertical speed left by the hold cannot start the flare.
     */
    void pauseObservation() {
        observing = false;
    }

    /**
     * sink and the result are vertical speeds, negative downwards. With acceleration a, response τ
     * and touchdown sink s₀, a sink s still stops in time over height h when
     * s·τ + (s² − s₀²)/(2a) ≤ h, so s = −a·τ + √((a·τ)² + 2·a·h + s₀²). Example: a 1, τ 1, h 12,
     * s₀ 0 gives 4 m/s. divergence is the heading rate signed like the nose error.
     */
    double update(
            double dt,
            FixedWingLandingBudget vertical,
            double height,
            double verticalSpeed,
            double noseError,
            double divergence,
            double sink,
            double touchdownSink
    ) {
        double acceleration = Math.max(1.0e-3, vertical.acceleration());
        double response = Math.max(0.0, vertical.responseSeconds());
        double contact = Math.max(0.0, touchdownSink);
        double measuredSink = Math.max(0.0, -verticalSpeed);
        // Nose error beyond 5° must close before the sink can be trusted; the time is the excess
        // divided by the closing rate, where a negative divergence means closing. Example: a 15°
        // error closing at 5°/s gives 2 s, and with 3 m/s of measured sink the reserve is 6 m.
        double alignmentSeconds = noseError > ALIGNED
                ? Math.min(MAXIMUM_ALIGNMENT_SECONDS,
                (noseError - ALIGNED) / Math.max(MINIMUM_CLOSING, -divergence))
                : 0.0;
        reserveHeight = measuredSink * alignmentSeconds;
        double available = Math.max(0.0, height - reserveHeight);
        double ar = acceleration * response;
        // Never below the touchdown sink, so a craft with no height left can still descend at the
        // contact rate.
        allowedSink = Math.max(contact, -ar + Math.sqrt(ar * ar + 2.0 * acceleration * available + contact * contact));
        boolean binding = sink < -allowedSink || measuredSink > allowedSink;
        // Only an update that follows an earlier observed one, with a positive dt, can latch; once
        // set, flaring stays true until reset.
        if (observing && dt > 0.0 && binding) {
            flaring = true;
        }
        observing = true;
        return Math.max(sink, -allowedSink);
    }

    String telemetry() {
        return String.format(
                Locale.ROOT,
                "descentReserve=(flaring=%s,allowedSink=%.3f,reserveHeight=%.2f)",
                flaring,
                allowedSink,
                reserveHeight
        );
    }
}
