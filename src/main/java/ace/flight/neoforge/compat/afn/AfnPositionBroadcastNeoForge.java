/*
 * Holds AFN's start hook for position broadcasts. install never returns normally, so whichever
 * start code calls it has to expect an IllegalStateException every time.
 */
package ace.flight.neoforge.compat.afn;

/** Adapter that publishes flight computer positions to AFN; started only when AFN is loaded. */
public final class AfnPositionBroadcastNeoForge {
    private AfnPositionBroadcastNeoForge() {
    }

    /**
     * Binds AFN's API; only once it is bound would PlatformHooks report AFN operational. This build
     * names none of AFN's classes, so there is nothing to bind: the failure is thrown to the start,
     * which logs it, and AFN stays installed but not operational
     * (the computers keep their broadcast settings, routes that read AFN channels are refused).
     */
    public static void install() {
        throw new IllegalStateException("This build carries no binding to AFN's API");
    }
}
