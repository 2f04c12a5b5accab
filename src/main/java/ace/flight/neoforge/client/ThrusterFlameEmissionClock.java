package ace.flight.neoforge.client;

/**
 * Maps a wall-clock frame interval to a particle emission budget.
 *
 * The rate is scaled so that a 60 FPS frame interval emits exactly
 * {@code referenceFrameCount} particles. Intervals are capped at 50 ms, and
 * fractional particles carry over to the next call.
 */
final class ThrusterFlameEmissionClock {
    private static final long REFERENCE_FRAMES_PER_SECOND = 60L;
    private static final long EMISSION_UNITS_PER_PARTICLE = 1_000L;
    private static final long MAX_CATCH_UP_MS = 50L;

    private boolean initialized;
    private long previousMs;
    private long remainder;
    private long windowMs;

    /**
     * With referenceFrameCount 3 and 16 ms, 16 × 3 × 60 = 2880 units gives 2 particles and carries
     * 880. A following 17 ms gives 880 + 3060 = 3940, so 3 particles carry 940.
     */
    int emit(long nowMs, int referenceFrameCount) {
        // A non-positive count resets, so the next positive call starts fresh.
        if (referenceFrameCount <= 0) {
            reset();
            return 0;
        }
        // On the first call, or if the clock goes backwards, this restarts and emits one frame's
        // worth at once.
        if (!initialized || nowMs < previousMs) {
            initialized = true;
            previousMs = nowMs;
            remainder = 0L;
            windowMs = 0L;
            return referenceFrameCount;
        }
        long elapsedMs = nowMs - previousMs;
        previousMs = nowMs;
        // Cap the interval so a long stall does not produce a burst of particles.
        windowMs = elapsedMs < 0L ? MAX_CATCH_UP_MS : Math.min(elapsedMs, MAX_CATCH_UP_MS);
        long emissionUnits = remainder
                + windowMs * referenceFrameCount * REFERENCE_FRAMES_PER_SECOND;
        remainder = emissionUnits % EMISSION_UNITS_PER_PARTICLE;
        long particles = emissionUnits / EMISSION_UNITS_PER_PARTICLE;
        // Clamped so the result fits in an int.
        return (int) Math.min(Integer.MAX_VALUE, particles);
    }

    /**
     * The capped interval used by the last call, or 0 after a restart or reset.
     */
    long windowMs() {
        return windowMs;
    }

    void reset() {
        initialized = false;
        previousMs = 0L;
        remainder = 0L;
        windowMs = 0L;
    }
}
