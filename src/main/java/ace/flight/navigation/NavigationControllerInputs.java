/*
 * Sealed family of inputs a controller reports with its snapshot. At present only the powered
 * state is reported.
 */
package ace.flight.navigation;

/** Inputs a controller reports with its navigation snapshot. */
public sealed interface NavigationControllerInputs permits NavigationControllerInputs.ControllerPower {
    /**
     * Whether the controller reports being powered at sampling time.
     */
    record ControllerPower(boolean powered) implements NavigationControllerInputs {
    }
}
