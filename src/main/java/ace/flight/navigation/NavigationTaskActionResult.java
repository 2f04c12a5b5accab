/*
 * Pairs an action's status, one of three values, with the task snapshot that follows it.
 */
package ace.flight.navigation;

/** Outcome of a task action, with the task snapshot after it. */
public record NavigationTaskActionResult(Status status, NavigationTaskSnapshot snapshot) {
    public enum Status {ACCEPTED, INVALID_TRANSITION, STALE_VIEW}
}
