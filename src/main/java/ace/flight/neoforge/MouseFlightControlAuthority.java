package ace.flight.neoforge;

/** Which player steers each mouse flight controller. */
final class MouseFlightControlAuthority {
    private MouseFlightControlAuthority() {
    }

    static void register() {
        // The lease listeners come with the mouse flight controller.
    }
}
