package ace.flight.neoforge.compat;

import ace.flight.control.ActuatorControlMode;

/**
 * Hook contract injected by a mixin onto axis flap blocks for analog control input.
 */
public interface AnalogFlapControl {
    /**
     * The cfc$ prefix keeps these names apart from the flap block's own members.
     */
    ActuatorControlMode cfc$getAnalogControlMode();

    void cfc$applyAnalogControlMode(ActuatorControlMode mode);

    boolean cfc$hasAnalogPlayerInput();

    void cfc$analogInputsChanged(int leftSignal, int rightSignal);
}
