/*
 * Builds a small display record from the profile slot, the task phase and a per-waypoint progress
 * tracker. It writes that record to and reads it from a CompoundTag by enum names, and turns it
 * into tooltip lines. Progress is the mutable part: it takes distance samples and orbit phases for
 * the waypoint being flown. capture then reads it through fraction and orbit for the selected
 * index only. sameContext compares two captures while ignoring the percent.
 */
package ace.flight.navigation;

import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * What the terminal shows through Engineer's Goggles: enablement, profile state, task phase, the
 * selected waypoint (1-based, of the route's path count) and the progress along the route.
 * Captured on the server and synced to clients in the block entity's update tag.
 */
public record NavigationGoggleTelemetry(boolean enabled, NavigationProfileSlotSnapshot.Status profileStatus,
        NavigationTaskPhase phase, int waypointNumber, int waypointCount, int percent, Orbit orbit) {
    /**
     * Translation key prefix; each tooltip line appends a suffix such as "enabled", or "phase."
     * followed by the lowercased enum name.
     */
    private static final String KEY = "goggle.create_flight_control.navigation_terminal.";

    /** Orbit state of the current waypoint, when it is an orbit. */
    public enum Orbit {
        NONE,
        ENTERING,
        ORBITING
    }

    /**
     * Disabled, empty profile and zero counts; fromTag falls back to this whenever a tag is empty
     * or names an unknown constant.
     */
    public static NavigationGoggleTelemetry empty() {
        return new NavigationGoggleTelemetry(false, NavigationProfileSlotSnapshot.Status.EMPTY,
                NavigationTaskPhase.BLOCKED, 0, 0, 0, Orbit.NONE);
    }

    /**
     * Paths before the selected one count as done and the selected one by the share of its
     * distance already flown, e.g. waypoint 2 of 4 half way gives 37%. A direct fly-to counts as
     * one path. Without a valid profile there is no waypoint and no progress.
     */
    public static NavigationGoggleTelemetry capture(boolean enabled, NavigationProfileSlotSnapshot slot,
            NavigationTaskPhase phase, int waypoint, Progress progress) {
        NavigationProfileDefinition definition = slot.hasValidDefinition() ? slot.definition().orElseThrow() : null;
        // A waypoint route with no paths also gives 0 here, and so shows no waypoint and no
        // progress, just like a slot without a valid definition.
        int count = definition == null ? 0
                : definition.isWaypointRoute() ? definition.waypointRoute().paths().size() : 1;
        if (count == 0) {
            return new NavigationGoggleTelemetry(enabled, slot.status(), phase, 0, 0, 0, Orbit.NONE);
        }
        // Clamping keeps the index in the path range, so an index past the end shows the last path
        // and a negative one shows the first.
        int index = Math.clamp(waypoint, 0, count - 1);
        // Other cases: a single fly-to (count 1) at fraction 0.25 gives 25%, and the last of 4
        // waypoints once reached gives 100 × (3 + 1) / 4 = 100%.
        int percent = (int) Math.floor(100.0 * (index + progress.fraction(index)) / count);
        return new NavigationGoggleTelemetry(enabled, slot.status(), phase, index + 1, count, percent,
                progress.orbit(index));
    }

    /** A missing or unreadable tag gives the empty telemetry. */
    public static NavigationGoggleTelemetry fromTag(CompoundTag tag) {
        if (tag.isEmpty()) {
            return empty();
        }
        // valueOf throws IllegalArgumentException for a stored name the enum does not have, which
        // the catch turns into empty(). The numbers are clamped, so a bad tag cannot show negative
        // counts or a percent outside 0..100.
        try {
            return new NavigationGoggleTelemetry(tag.getBoolean("enabled"),
                    NavigationProfileSlotSnapshot.Status.valueOf(tag.getString("profile")),
                    NavigationTaskPhase.valueOf(tag.getString("phase")),
                    Math.max(0, tag.getInt("waypoint")), Math.max(0, tag.getInt("count")),
                    Math.clamp(tag.getInt("percent"), 0, 100), Orbit.valueOf(tag.getString("orbit")));
        } catch (IllegalArgumentException unknown) {
            return empty();
        }
    }

    /**
     * The keys written here must stay the same as the ones fromTag reads, or a client would fall
     * back to the empty telemetry.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("enabled", enabled);
        tag.putString("profile", profileStatus.name());
        tag.putString("phase", phase.name());
        tag.putInt("waypoint", waypointNumber);
        tag.putInt("count", waypointCount);
        tag.putInt("percent", percent);
        tag.putString("orbit", orbit.name());
        return tag;
    }

    /** Equal in everything but the progress percentage, so a percent-only change can wait. */
    public boolean sameContext(@Nullable NavigationGoggleTelemetry other) {
        return other != null && enabled == other.enabled && profileStatus == other.profileStatus
                && phase == other.phase && waypointNumber == other.waypointNumber
                && waypointCount == other.waypointCount && orbit == other.orbit;
    }

    public void appendTooltip(List<Component> tooltip) {
        tooltip.add(Component.translatable("block.create_flight_control.navigation_terminal"));
        tooltip.add(Component.translatable(KEY + (enabled ? "enabled" : "disabled")));
        tooltip.add(Component.translatable(KEY + "profile." + lower(profileStatus)));
        // With no waypoint count only the title, enablement and profile lines appear; phase,
        // waypoint and progress need a profile with at least one path.
        if (waypointCount == 0) {
            return;
        }
        tooltip.add(Component.translatable(KEY + "phase." + lower(phase)));
        tooltip.add(Component.translatable(KEY + "waypoint", waypointNumber, waypointCount));
        tooltip.add(Component.translatable(KEY + "progress", percent));
        if (orbit != Orbit.NONE) {
            tooltip.add(Component.translatable(KEY + "orbit." + lower(orbit)));
        }
    }

    /**
     * Locale.ROOT keeps the generated translation keys from changing with the default locale.
     */
    private static String lower(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    /**
     * The latest distance sample of one waypoint. The first sample of a waypoint sets the distance
     * its progress is measured from; moving further away moves that start out with it.
     */
    public static final class Progress {
        /**
         * -1 means no waypoint yet, so the first sample always counts as a new waypoint and sets
         * the start distance.
         */
        private int waypointIndex = -1;
        private double startDistance;
        private double distance;
        private boolean reached;
        private Orbit orbit = Orbit.NONE;

        public void reset() {
            waypointIndex = -1;
            startDistance = 0.0;
            distance = 0.0;
            reached = false;
            orbit = Orbit.NONE;
        }

        /** A non-finite distance counts as no progress on the waypoint. */
        public void sample(int waypointIndex, double distance, boolean reached) {
            // Negative distances are raised to 0, and an infinite or NaN distance becomes NaN,
            // which fraction treats as no progress.
            double finite = Double.isFinite(distance) ? Math.max(0.0, distance) : Double.NaN;
            if (waypointIndex != this.waypointIndex) {
                this.waypointIndex = waypointIndex;
                startDistance = finite;
                orbit = Orbit.NONE;
            } else if (!(startDistance >= finite)) {
                startDistance = finite;
            }
            this.distance = finite;
            this.reached = reached;
        }

        /**
         * A phase for any index other than the one last sampled is ignored, so an orbit phase
         * cannot attach to a waypoint before its first distance sample.
         */
        public void sampleOrbitPhase(int waypointIndex, boolean entering) {
            if (waypointIndex == this.waypointIndex) {
                orbit = entering ? Orbit.ENTERING : Orbit.ORBITING;
            }
        }

        /** Share of the waypoint's leg flown, 0..1; 1 once reached, 0 for another waypoint. */
        double fraction(int index) {
            if (index != waypointIndex) {
                return 0.0;
            }
            if (reached) {
                return 1.0;
            }
            // A start of 0 or NaN, or a NaN current distance, yields 0 instead of dividing by
            // zero. Otherwise, for example, a start of 20 and a distance of 5 give 1 − 5/20 =
            // 0.75.
            if (!(startDistance > 0.0) || Double.isNaN(distance)) {
                return 0.0;
            }
            return Math.clamp(1.0 - distance / startDistance, 0.0, 1.0);
        }

        Orbit orbit(int index) {
            return index == waypointIndex ? orbit : Orbit.NONE;
        }
    }
}
