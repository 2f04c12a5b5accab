/*
 * Holds the pilot's axial acceleration and braking request; the constructor refuses any value that
 * is non-finite, zero or negative.
 */
package ace.flight.navigation;

/**
 * Axial acceleration and braking the pilot asks the fixed wing to attempt, in m/s². The menu
 * sends them in hundredths (centi), checked by {@link #valid(int)}.
 */
public record FixedWingAxialDemand(double acceleration, double braking) {
    public static final int MAXIMUM_CENTI = 2000;

    public FixedWingAxialDemand {
        if (!Double.isFinite(acceleration) || acceleration <= 0.0
                || !Double.isFinite(braking) || braking <= 0.0) {
            throw new IllegalArgumentException("invalid_fixed_wing_axial_demand");
        }
    }

    /**
     * Accepts 1 to 2000 hundredths, that is 0.01 to 20 m/s². Zero is refused, as the constructor
     * refuses it.
     */
    public static boolean valid(int centi) {
        return centi > 0 && centi <= MAXIMUM_CENTI;
    }
}
