/*
 * Maps one sampled tick of the navigation task to a 0..15 strength for each output, and the enum's
 * order decides which outputs are pulsed events. completedFlyThrough derives the sample's
 * fly-through flag from the task phase, the profile slot and the completion checkpoint.
 */
package ace.flight.navigation.redstone;

import ace.flight.navigation.NavigationCompletionCheckpoint;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileSlotSnapshot;
import ace.flight.navigation.NavigationTaskPhase;

import org.jetbrains.annotations.Nullable;

/** The terminal's redstone outputs and the strength each one has for a sample of the task. */
public final class NavigationRedstoneSignals {
    private NavigationRedstoneSignals() {
    }

    /**
     * One tick of the task as the outputs see it. The waypoint is 1-based (0 for none), the count
     * is the route's path count and the percent is the route progress, 0..100.
     */
    public record Sample(boolean hasProfile, boolean wing, boolean progressAvailable, int waypoint, int count,
            int percent, boolean complete, boolean flyThrough) {
    }

    /** The outputs. The last three are fixed-wing events and are sent as short pulses. */
    public enum Signal {
        EXECUTING,
        FIXED_WING,
        PROGRESS_AVAILABLE,
        WAYPOINT,
        WAYPOINT_COUNT,
        PERCENT,
        ROUTE_COMPLETE,
        FLY_THROUGH_COMPLETE,
        TAKEOFF_COMPLETE,
        APPROACH_STARTED,
        LANDED;

        public boolean event() {
            // Relies on declaration order: every constant from TAKEOFF_COMPLETE on counts as an
            // event, so a new level output must be declared before it.
            return ordinal() >= TAKEOFF_COMPLETE.ordinal();
        }
    }

    /**
     * Strength 0..15 of a level output: flags give 15, the waypoint and count give their number
     * (capped at 15), the percent is scaled so only 100% gives 15 and reads 0 while no progress is
     * available. Events read 0 here; their pulses are timed by the output.
     */
    public static int strength(Signal signal, Sample sample) {
        return switch (signal) {
            case EXECUTING -> full(sample.hasProfile());
            case FIXED_WING -> full(sample.wing());
            case PROGRESS_AVAILABLE -> full(sample.progressAvailable());
            // A waypoint of 20 reads 15, and a negative value reads 0.
            case WAYPOINT -> Math.clamp(sample.waypoint(), 0, 15);
            case WAYPOINT_COUNT -> Math.clamp(sample.count(), 0, 15);
            // Integer division rounds down: 100% gives 15, 99% gives 1485/100 = 14 and 6% gives
            // 90/100 = 0.
            case PERCENT -> sample.progressAvailable() ? Math.clamp(sample.percent(), 0, 100) * 15 / 100 : 0;
            case ROUTE_COMPLETE -> full(sample.complete());
            case FLY_THROUGH_COMPLETE -> full(sample.flyThrough());
            case TAKEOFF_COMPLETE, APPROACH_STARTED, LANDED -> 0;
        };
    }

    /**
     * True once a route that flies through its final waypoint has completed, for the profile the
     * completion was recorded for.
     */
    public static boolean completedFlyThrough(NavigationProfileSlotSnapshot slot, NavigationTaskPhase phase,
            @Nullable NavigationCompletionCheckpoint checkpoint) {
        // A missing checkpoint, a completion recorded for another profile or any phase other than
        // COMPLETED all read false.
        if (phase != NavigationTaskPhase.COMPLETED || checkpoint == null || !checkpoint.matches(slot)) {
            return false;
        }
        // orElseThrow throws if the slot has no definition even though the checkpoint matched.
        NavigationProfileDefinition definition = slot.definition().orElseThrow();
        return definition.isWaypointRoute() && definition.waypointRoute().flyThroughFinalWaypoint();
    }

    private static int full(boolean high) {
        return high ? 15 : 0;
    }
}
