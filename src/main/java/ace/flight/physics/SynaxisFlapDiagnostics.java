/*
 * Global on/off flag for the flap diagnostics log, plus a per-flap Gate that holds back repeats of
 * the same state within REPEAT_INTERVAL_TICKS.
 */
package ace.flight.physics;

/** Server switch for the Synaxis flap diagnostics log, and the gate that limits its rate. */
public final class SynaxisFlapDiagnostics {
    /** A state that does not change is logged again at most once per this many ticks. */
    public static final long REPEAT_INTERVAL_TICKS = 100L;

    private static volatile boolean enabled;

    private SynaxisFlapDiagnostics() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /** One flap's gate: a new key logs at once, the same key again only after the interval. */
    public static final class Gate {
        private String lastKey;
        private long lastTick;

        /**
         * synchronized so that the check and the update of both fields happen as one step.
         */
        public synchronized boolean shouldLog(long tick, String key) {
            // Example: key A logged at tick 50 is held back at ticks 50 through 149 and logged
            // again at 150. A tick earlier than lastTick fails tick >= lastTick and logs at once.
            if (key.equals(lastKey) && tick >= lastTick && tick - lastTick < REPEAT_INTERVAL_TICKS) {
                return false;
            }
            lastKey = key;
            lastTick = tick;
            return true;
        }
    }
}
