/*
 * Value record that reports the current path's attitude mode, its leading controller index and the
 * indices it holds back. EMPTY stands for a terminal that has no waypoint route.
 */
package ace.flight.navigation;

import java.util.List;

/**
 * Attitude report of the terminal's current path: the path's attitude mode, the index of the
 * controller that steers attitude, and the indices of the controllers held back meanwhile.
 */
public record NavigationAttitudeStatus(String mode, int primaryIndex, List<Integer> suppressed) {
    /** No waypoint route, so no attitude mode. */
    public static final NavigationAttitudeStatus EMPTY = new NavigationAttitudeStatus("", 0, List.of());

    public NavigationAttitudeStatus {
        // List.copyOf makes the list unmodifiable and rejects a null list or null elements.
        suppressed = List.copyOf(suppressed);
    }
}
