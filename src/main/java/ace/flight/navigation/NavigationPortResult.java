/*
 * Outcome of one controller port handling a navigation wrench request. Blocked and failed results
 * are shared constants with a do-nothing commit, while an accepted one carries the caller's commit
 * action and whether the controller is active.
 */
package ace.flight.navigation;

import java.util.Objects;

/**
 * What a controller port did with one navigation wrench request. An accepted result carries the
 * action that publishes the controller's new state; it is meant to run only when the navigation
 * step commits, so a step that is thrown away leaves the controller untouched.
 */
public record NavigationPortResult(Status status, boolean active, Runnable commit) {
    /**
     * A shared no-op lets every non-accepted result satisfy the non-null commit rule, so callers
     * can run commit without checking the status.
     */
    private static final Runnable NOTHING = () -> {
    };
    private static final NavigationPortResult BLOCKED = new NavigationPortResult(Status.BLOCKED, false, NOTHING);
    private static final NavigationPortResult FAILED = new NavigationPortResult(Status.FAILED, false, NOTHING);

    public enum Status { ACCEPTED, BLOCKED, FAILED }

    public NavigationPortResult {
        Objects.requireNonNull(status, "status");
        // commit is required even for refusals, so callers never need a null check before running
        // it.
        Objects.requireNonNull(commit, "commit");
    }

    /** active is false when the controller took part but was asked to stay off. */
    public static NavigationPortResult accepted(boolean active, Runnable commit) {
        return new NavigationPortResult(Status.ACCEPTED, active, commit);
    }

    public static NavigationPortResult blocked() {
        return BLOCKED;
    }

    public static NavigationPortResult failed() {
        return FAILED;
    }
}
