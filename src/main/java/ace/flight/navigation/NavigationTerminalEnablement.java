/*
 * Either input being true enables the terminal, so the master switch can only turn on a terminal
 * whose default is off.
 */
package ace.flight.navigation;

/** Whether a navigation terminal runs: enabled by default, or while its master switch is high. */
public final class NavigationTerminalEnablement {
    private NavigationTerminalEnablement() {
    }

    public static boolean effectiveEnabled(boolean defaultEnabled, boolean masterSwitchHigh) {
        return defaultEnabled || masterSwitchHigh;
    }
}
