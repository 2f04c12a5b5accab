/*
 * Decides how long a starting navigation task keeps waiting for AFN's first channel payloads. It
 * is a stateless helper holding one constant and one time-window test.
 */
package ace.flight.navigation;

/**
 * How long a starting task waits for AFN's first channel payloads before it counts the inputs as
 * unavailable. AFN delivers channel values a few ticks after the terminal asks for them.
 */
public final class NavigationAfnStartupPolicy {
    /** Five seconds of game time. */
    public static final long GRACE_TICKS = 100L;

    private NavigationAfnStartupPolicy() {
    }

    /** True from the start of the wait until GRACE_TICKS have passed; never for a time before the start. */
    public static boolean withinGrace(long startGameTime, long now) {
        // The window is half-open. With start 1000, now 1099 gives true and 1100 gives false, and
        // now 999 gives false because it is before the start.
        return now >= startGameTime && now - startGameTime < GRACE_TICKS;
    }
}
