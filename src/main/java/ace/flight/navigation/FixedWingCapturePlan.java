/*
 * Answers two capture-plan questions. A Forecast pairs a capture's along-course distance with the
 * share owed to excess speed, and unloaded tells when slowing no longer competes with the turn.
 */
package ace.flight.navigation;

/** Load and distance questions a runway capture plan asks. */
final class FixedWingCapturePlan {
    /** Bank and roll rate below which the wings count as unloaded, as in a completed capture. */
    private static final double UNLOADED_BANK = Math.toRadians(3.0);
    private static final double UNLOADED_BANK_RATE = Math.toRadians(1.0);

    private FixedWingCapturePlan() {
    }

    /**
     * Along-course distance a capture execution covers, and the part of it owed to speed above the
     * capture request (counted by the speed change instead).
     */
    record Forecast(double distance, double kineticDistance) {
        /**
         * Infinite distance with no kinetic share, for a capture that cannot be forecast.
         */
        static final Forecast UNAVAILABLE = new Forecast(Double.POSITIVE_INFINITY, 0.0);
    }

    /**
     * True once the turn has settled and the wings are near level and still, so slowing down no
     * longer competes with the turn for lift.
     */
    static boolean unloaded(FixedWingGuidance.Settings settings, double headingRate, double bank, double bankRate) {
        // Absolute values make the test the same for left and right bank; all three conditions
        // must hold at once.
        return FixedWingTurnGuidance.straightSettled(settings, headingRate)
                && Math.abs(bank) <= UNLOADED_BANK
                && Math.abs(bankRate) <= UNLOADED_BANK_RATE;
    }
}
