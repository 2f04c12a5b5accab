/*
 * Estimates the time a lateral runway-line capture needs to settle, as one stateless calculation.
 * The estimate adds up phases in the order the craft flies them. First the craft drifts through
 * the response delay. It then brakes the lateral speed at the given acceleration, closes any
 * offset beyond the linear region at the saturated intercept speed, and finally decays
 * exponentially into the tolerance band.
 */
package ace.flight.navigation;

/**
 * Time for a lateral runway-line capture to settle: the response delay, braking any lateral speed,
 * closing the offset at the intercept speed, then the linear second-order tail into the tolerance,
 * plus a dwell.
 */
final class FixedWingRunwaySettling {
    private FixedWingRunwaySettling() {
    }

    /**
     * Offsets and speeds are signed along the same side axis. Damping and captureSeconds shape the
     * linear tail, as in FixedWingTurnGuidance.lateralDamping. Without lateral authority only an
     * already settled state settles (after the dwell); anything else, or a non-finite input, gives
     * infinity.
     */
    static double secondsIncludingDwell(
            double crossOffset,
            double lateralVelocity,
            double response,
            double captureSeconds,
            double damping,
            double acceleration,
            double interceptSpeed,
            double tolerance,
            double lateralTolerance,
            double dwell
    ) {
        double dwellSeconds = Math.max(0.0, dwell);
        // Adding the inputs lets one isFinite test catch any NaN or infinity, including opposite
        // infinities that sum to NaN. A finite sum that overflows also gives infinity.
        if (!Double.isFinite(crossOffset + lateralVelocity + response + captureSeconds + damping
                + acceleration + interceptSpeed + tolerance + lateralTolerance + dwellSeconds)) {
            return Double.POSITIVE_INFINITY;
        }
        // The 1 mm floor keeps the tail's logarithm finite when the tolerance is zero or negative.
        double band = Math.max(1.0e-3, tolerance);
        if (acceleration <= 1.0e-9) {
            return Math.abs(lateralVelocity) <= lateralTolerance && Math.abs(crossOffset) <= band
                    ? dwellSeconds : Double.POSITIVE_INFINITY;
        }
        double delay = Math.max(0.0, response);
        // Drift through the response, then brake the lateral speed: v²/(2a) further along its
        // sign. Example: 2 m/s, 1 s response and 1 m/s² move 3 + 2 = 5 from the offset.
        double stopped = crossOffset + lateralVelocity * delay
                + Math.copySign(lateralVelocity * lateralVelocity / (2.0 * acceleration), lateralVelocity);
        // Only the speed above lateralTolerance needs braking: 2 m/s with a 0.5 m/s tolerance at 1
        // m/s² takes 1.5 s.
        double braking = Math.max(0.0, Math.abs(lateralVelocity) - lateralTolerance) / acceleration;
        // The linear loop τ·ë + ė + e/T = 0 with T = captureSeconds and ζ = ½·√(T/τ) has
        // ω = 2ζ/T. Its slowest decay is ζω when underdamped, the slow pole otherwise.
        double period = Math.max(1.0e-3, captureSeconds);
        double zeta = Math.max(0.05, damping);
        double frequency = 2.0 * zeta / period;
        // The 0.05 floor keeps the decay positive. Example: ζ = 0.5 and T = 4 s give ω = 0.25 and
        // an underdamped decay of 0.125 per second.
        double decay = zeta < 1.0 ? zeta * frequency : frequency * (zeta - Math.sqrt(zeta * zeta - 1.0));
        // The linear target e/T saturates at the intercept speed; beyond that offset it closes at
        // that speed.
        double closing = Math.max(0.1, interceptSpeed);
        // The linear region is the offset at which e/T reaches the closing speed, and never less
        // than the band: 5 m/s over 4 s gives 20 m.
        double linear = Math.max(band, closing * period);
        double distance = Math.abs(stopped);
        // Example: a stopped offset of 50 m with a 20 m linear region at 5 m/s spends 6 s
        // saturated.
        double saturated = Math.max(0.0, distance - linear) / closing;
        double amplitude = Math.min(distance, linear);
        // Continuing the example, the 20 m amplitude decays to a 1 m band at 0.125 per second in
        // ln(20)/0.125 ≈ 24 s. An amplitude already inside the band needs no tail.
        double tail = amplitude > band ? Math.log(amplitude / band) / decay : 0.0;
        return delay + braking + saturated + tail + dwellSeconds;
    }
}
