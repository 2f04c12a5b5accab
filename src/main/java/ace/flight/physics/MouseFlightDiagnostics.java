package ace.flight.physics;

/** Server switch for the mouse-flight controller's debug log. */
public final class MouseFlightDiagnostics {
    /**
     * Volatile so that a toggle from one thread is seen by the physics thread.
     */
    private static volatile boolean enabled;

    private MouseFlightDiagnostics() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        MouseFlightDiagnostics.enabled = enabled;
    }
}
