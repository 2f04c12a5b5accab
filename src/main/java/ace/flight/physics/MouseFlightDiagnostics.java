/*
 * Global flag read through isEnabled. It is volatile, so reads on any thread see the latest write.
 */
package ace.flight.physics;

/** Server switch for the mouse-flight controller's debug log. */
public final class MouseFlightDiagnostics {
    private static volatile boolean enabled;

    private MouseFlightDiagnostics() {
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
