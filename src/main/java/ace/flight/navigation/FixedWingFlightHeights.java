/*
 * Bounds the takeoff and approach heights the settings accept: whole metres from 0 to 320.
 */
package ace.flight.navigation;

/** Takeoff and approach heights above the departure or runway point, in whole metres; 0 means none. */
public final class FixedWingFlightHeights {
    public static final int MAXIMUM = 320;

    private FixedWingFlightHeights() {
    }

    public static boolean valid(int meters) {
        return meters >= 0 && meters <= MAXIMUM;
    }
}
