package ace.flight.neoforge;

/** Keeps actuator links to their flight computers valid as chunks and levels come and go. */
final class ActuatorLinkMaintenance {
    private ActuatorLinkMaintenance() {
    }

    static void register() {
        // The maintenance listeners come with the flight computer and its actuator links.
    }
}
