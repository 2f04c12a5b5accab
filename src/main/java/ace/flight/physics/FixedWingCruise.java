/*
 * Holds small cruise helpers for fixed-wing trim: a check on the cruise height and a record for
 * the force an engine already gives.
 */
package ace.flight.physics;

import org.joml.Vector3d;

/** Cruise pieces of the fixed-wing trim. */
public final class FixedWingCruise {
    private FixedWingCruise() {}

    /** Cruise height above the departure point, in whole metres, within the flight-height range. */
    public static boolean validHeight(int meters) {
        // The allowed range lives in FixedWingFlightHeights, so this check moves with it.
        return ace.flight.navigation.FixedWingFlightHeights.valid(meters);
    }

    /**
     * Force and torque an engine (by linked index) already gives and keeps giving; the trim only
     * allocates what is left.
     */
    public record EngineBaseline(int linkedIndex, Vector3d force, Vector3d torque) {}
}
