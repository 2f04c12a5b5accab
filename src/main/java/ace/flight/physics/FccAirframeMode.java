/*
 * Chooses how the flight computer splits its demanded force and torque, and maps a stored integer
 * id to a mode by its ordinal.
 */
package ace.flight.physics;

/**
 * How the flight computer flies its body: VTOL allocates the whole demanded wrench to the
 * thrusters; FIXED_WING keeps the lift (support) axis apart and turns on the fixed-wing page.
 */
public enum FccAirframeMode {
    VTOL,
    FIXED_WING;

    /** Unknown ids fall back to VTOL. */
    public static FccAirframeMode fromId(int id) {
        FccAirframeMode[] values = values();
        // Ids index the declaration order, so 0 is VTOL and 1 is FIXED_WING; reordering the
        // constants changes what saved ids mean.
        return id >= 0 && id < values.length ? values[id] : VTOL;
    }
}
