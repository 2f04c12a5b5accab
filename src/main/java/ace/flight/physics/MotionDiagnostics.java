package ace.flight.physics;

/** Client switch for the flight computer's motion debug overlay, set by the server. */
public final class MotionDiagnostics {
    /**
     * Volatile so that the render thread sees a toggle made on the network thread.
     */
    private static volatile boolean clientEnabled;

    private MotionDiagnostics() {
    }

    public static boolean isClientEnabled() {
        return clientEnabled;
    }

    public static void setClientEnabled(boolean enabled) {
        clientEnabled = enabled;
    }
}
