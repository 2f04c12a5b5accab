/*
 * Marks a thruster the flight computer may reverse. Implementers override the default method to
 * switch direction without waiting for the reversal threshold.
 */
package ace.flight.neoforge.compat;

/**
 * A propeller-type thruster the flight computer drives, such as an Aero Engineering engine fan.
 * Such thrusters switch between forward and reverse thrust at the computer's demand.
 */
public interface AeronauticsPropellerFCCThruster {
    /**
     * True when the thruster may switch direction at any demand. Others switch only once the
     * demand in the new direction passes the computer's reversal threshold.
     */
    default boolean bypassesFCCReversalSwitchThreshold() {
        return false;
    }
}
