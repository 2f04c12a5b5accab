/*
 * Kinds of controller block that can sit behind a navigation port.
 */
package ace.flight.navigation;

/** Kind of controller block behind a navigation port; one per port index of the bridge. */
public enum NavigationControllerKind {
    ATTITUDE_HOLD,
    ALTITUDE_HOLD,
    BODY_VELOCITY,
    BODY_ANGULAR_VELOCITY,
    MOUSE_FLIGHT
}
