/*
 * Names the four requests that can be made of a terminal's task.
 */
package ace.flight.navigation;

/** Actions a player or the terminal itself may request on a task. */
public enum NavigationTaskAction {
    START,
    PAUSE,
    RESUME,
    CANCEL
}
