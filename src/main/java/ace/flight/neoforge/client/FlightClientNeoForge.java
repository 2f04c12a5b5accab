package ace.flight.neoforge.client;

/** Client wiring: screens, renderers, client payload handlers and client ticks. */
public final class FlightClientNeoForge {
    private FlightClientNeoForge() {
    }

    public static void init() {
        // Each client feature adds its screens, renderers and payload handlers here as it comes in.
    }
}
