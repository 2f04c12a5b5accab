/*
 * Flattens a navigation terminal's current state into a State record that scripts can read.
 * capture builds that State from the task snapshot, the profile slot and flags supplied by the
 * caller, turning enums into lower-case names and working out the waypoint count. SCHEMA then maps
 * each State component to a published name, so SCHEMA.sample(capture(...)) produces the values in
 * the order listed.
 */
package ace.flight.observation;

import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileSlotSnapshot;
import ace.flight.navigation.NavigationTaskSnapshot;

import java.util.Locale;

/** What a navigation terminal publishes to scripts: its task, enablement, profile and waypoint. */
public final class NavigationTerminalObservations {
    /**
     * These strings are the names scripts read, and their order here is the order of the sampled
     * map. Renaming one changes what scripts see.
     */
    public static final ObservableSchema<State> SCHEMA = new ObservableSchema<>(
            ObservableSchema.field("enabled", State::enabled),
            ObservableSchema.field("has_profile", State::hasProfile),
            ObservableSchema.field("profile_status", State::profileStatus),
            ObservableSchema.field("phase", State::phase),
            ObservableSchema.field("block_reason", State::blockReason),
            ObservableSchema.field("detail", State::detail),
            ObservableSchema.field("task_id", State::taskId),
            ObservableSchema.field("task_revision", State::taskRevision),
            ObservableSchema.field("waypoint", State::waypoint),
            ObservableSchema.field("waypoint_count", State::waypointCount),
            ObservableSchema.field("lease_live", State::leaseLive));

    /**
     * The private constructor prevents instances; the class only holds SCHEMA and capture.
     */
    private NavigationTerminalObservations() {
    }

    /**
     * Names are lower case; a missing task id is an empty string. The waypoint is the 0-based
     * index being flown, -1 when nothing is; the count is 0 without a valid profile and 1 for a
     * direct fly-to.
     */
    public record State(boolean enabled, boolean hasProfile, String profileStatus, String phase, String blockReason,
            String detail, String taskId, long taskRevision, int waypoint, int waypointCount, boolean leaseLive) {
    }

    public static State capture(NavigationTaskSnapshot task, boolean enabled, boolean hasProfile,
            NavigationProfileSlotSnapshot slot, int waypoint, boolean leaseLive) {
        // The definition is used only when the slot reports it valid, so orElseThrow relies on the
        // slot keeping validity and presence in step.
        NavigationProfileDefinition definition = slot.hasValidDefinition() ? slot.definition().orElseThrow() : null;
        // For a valid route with 3 paths the count is 3. A valid definition that is not a route
        // gives 1, and no valid definition gives 0.
        int count = definition == null ? 0
                : definition.isWaypointRoute() ? definition.waypointRoute().paths().size() : 1;
        return new State(enabled, hasProfile, lower(slot.status()), lower(task.phase()), lower(task.blockReason()),
                task.detail(), task.taskId() == null ? "" : task.taskId().toString(), task.revision(), waypoint, count,
                leaseLive);
    }

    private static String lower(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
