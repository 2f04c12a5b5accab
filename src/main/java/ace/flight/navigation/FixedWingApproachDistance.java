/*
 * Bounds check for the stabilisation distance: valid accepts 0 to MAXIMUM inclusive.
 */
package ace.flight.navigation;

/** Stabilization distance before the runway, in whole metres; 0 turns the straight-in leg off. */
public final class FixedWingApproachDistance {
    public static final int MAXIMUM = 1000;

    private FixedWingApproachDistance() {
    }

    public static boolean valid(int meters) {
        return meters >= 0 && meters <= MAXIMUM;
    }
}
