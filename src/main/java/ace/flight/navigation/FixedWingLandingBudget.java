/*
 * Turns the bank limit at a given speed into the vertical acceleration that spare lift can give,
 * paired with the attitude response time at that speed. plan builds one budget for one speed.
 * restrict merges two budgets into the more conservative one, so a caller can keep the worst case
 * across several speeds.
 */
package ace.flight.navigation;

/** Vertical (flight-path) acceleration a fixed wing can command at a speed, and how fast it acts. */
final class FixedWingLandingBudget {
    /** Floor so a slow approach can still flare. */
    private static final double MINIMUM_ACCELERATION = 0.5;
    /** Spare load factor used at most, in g. */
    private static final double MAXIMUM_LOAD = 0.5;

    private final double acceleration;
    private final double responseSeconds;

    private FixedWingLandingBudget(double acceleration, double responseSeconds) {
        this.acceleration = acceleration;
        this.responseSeconds = responseSeconds;
    }

    /**
     * The spare lift at the bank limit, g·(1/cos(bank) − 1)·efficiency, up to half a g; the
     * response is the attitude response at that speed.
     */
    static FixedWingLandingBudget plan(FixedWingGuidance.Settings settings, double speed) {
        // Speeds below 1 m/s are raised to 1, so the bank and response lookups never see a zero or
        // negative speed.
        double v = Math.max(1.0, speed);
        double bank = FixedWingGuidance.bankLimitRadians(settings, v);
        // Example: a 60° bank gives 1/cos − 1 = 1, capped to 0.5; with gravity 9.81 and efficiency
        // 1 that is 4.905 m/s².
        double spare = Math.min(MAXIMUM_LOAD, 1.0 / Math.cos(bank) - 1.0);
        double acceleration = Math.max(MINIMUM_ACCELERATION,
                Math.max(0.0, settings.gravity()) * spare * settings.maneuver().efficiency());
        return new FixedWingLandingBudget(acceleration, FixedWingTurnGuidance.responseSeconds(settings, v));
    }

    double acceleration() {
        return acceleration;
    }

    double responseSeconds() {
        return responseSeconds;
    }

    /** The tighter of the two: the smaller acceleration and the slower response. */
    FixedWingLandingBudget restrict(FixedWingLandingBudget other) {
        return new FixedWingLandingBudget(Math.min(acceleration, other.acceleration),
                Math.max(responseSeconds, other.responseSeconds));
    }
}
