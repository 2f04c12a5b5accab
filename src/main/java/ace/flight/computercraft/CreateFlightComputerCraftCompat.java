package ace.flight.computercraft;

/** ComputerCraft peripherals; registered only when ComputerCraft is loaded. */
public final class CreateFlightComputerCraftCompat {
    private CreateFlightComputerCraftCompat() {
    }

    public static void register() {
        // The ComputerCraft feature registers its peripherals here.
    }
}
