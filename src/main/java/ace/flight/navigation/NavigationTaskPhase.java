/*
 * The nine phases a terminal task can report, from READY through COMPLETED.
 */
package ace.flight.navigation;

/** Phase of a navigation terminal's task; sent to the client in the terminal snapshot. */
public enum NavigationTaskPhase {
    READY,
    STARTING,
    RUNNING,
    WAITING_REFERENCE,
    HOLDING,
    PAUSED,
    PREEMPTED,
    BLOCKED,
    COMPLETED
}
