package ace.flight.neoforge;

/** Clicks with the flight control tool gun. */
final class FlightControlToolGunInteractionHandler {
    private FlightControlToolGunInteractionHandler() {
    }

    static void register() {
        // The click listeners come with the tool gun feature.
    }
}
