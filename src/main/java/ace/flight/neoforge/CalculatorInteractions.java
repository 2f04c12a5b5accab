package ace.flight.neoforge;

/** Clicks with the calculator. */
final class CalculatorInteractions {
    private CalculatorInteractions() {
    }

    static void register() {
        // The click listeners come with the calculator feature.
    }
}
