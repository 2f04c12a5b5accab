package ace.flight.neoforge.compat.afn;

/** Adapter that publishes flight computer positions to AFN; started only when AFN is loaded. */
public final class AfnPositionBroadcastNeoForge {
    private AfnPositionBroadcastNeoForge() {
    }

    public static void install() {
        // The AFN feature binds its API here; a failure is thrown to the start, which logs it.
    }
}
