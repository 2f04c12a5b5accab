/*
 * Holds one flag written through setClientEnabled. The flag is volatile, so a write on one thread
 * is seen by reads on other threads.
 */
package ace.flight.physics;

/** Client switch for the flight computer's motion debug overlay, set by the server. */
public final class MotionDiagnostics {
    private static volatile boolean clientEnabled;

    private MotionDiagnostics() {
    }

    public static void setClientEnabled(boolean enabled) {
        clientEnabled = enabled;
    }
}
