/*
 * Tracks a waypoint index that the operator steps with redstone pulses, and whether that step
 * still waits for the route follower. pulse moves the index within [0, pathCount) and marks it
 * pending. acknowledge overwrites the index with the follower's own index and clears pending, so
 * whatever the follower reports wins. reset returns to path 0.
 */
package ace.flight.navigation;

/**
 * The operator's path choice on a waypoint route, stepped by next/previous redstone pulses. A
 * stepped choice stays pending until the route follower has taken it and the terminal
 * acknowledges the follower's index.
 */
public final class NavigationRouteSelection {
    private int waypointIndex;
    private boolean pending;

    public int waypointIndex() {
        return waypointIndex;
    }

    public boolean pending() {
        return pending;
    }

    /** The follower now flies this index; the selection follows it and nothing is pending. */
    public void acknowledge(int index) {
        waypointIndex = index;
        pending = false;
    }

    public void reset() {
        waypointIndex = 0;
        pending = false;
    }

    /**
     * Steps by direction (+1 next, -1 previous) on a high rising edge only. The first and last
     * paths are bounds, not wrap points. Returns whether the selection moved.
     */
    public boolean pulse(int direction, int pathCount, boolean high, boolean rising) {
        if (!high || !rising || direction == 0) {
            return false;
        }
        // signum limits any direction to a single step: a direction of 5 at index 2 gives 3.
        int next = waypointIndex + Integer.signum(direction);
        // With pathCount 0 every step is refused. At index 0 a previous pulse gives -1 and is
        // refused instead of wrapping.
        if (next < 0 || next >= pathCount) {
            return false;
        }
        waypointIndex = next;
        pending = true;
        return true;
    }
}
