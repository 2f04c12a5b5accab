/*
 * Holds a navigation profile as immutable records: either a schema-1 direct fly-to (a target plus
 * arrival tolerances) or a waypoint route (path entries, each with a waypoint, per-axis attitude,
 * throttles, coordinate references and a flight preset). Callers tell the two apart with
 * isDirectFlyToV1 and isWaypointRoute. canonicalHash hands the whole record to
 * NavigationProfileFingerprint, which encodes it through NavigationProfileCodec, so whatever that
 * codec writes feeds the hash. The nested sealed interfaces close the choices for coordinate
 * references, axis settings and flight presets, so switches over them can be exhaustive.
 */
package ace.flight.navigation;

import ace.flight.compat.afn.AfnFrequencyAddress;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

/**
 * A saved navigation profile document: its schema version, identity (document id and revision)
 * and either a direct fly-to target with its arrival settings or a waypoint route. The canonical
 * hash covers the content, so two revisions with the same id can still be told apart.
 */
public record NavigationProfileDefinition(
        int schemaVersion,
        UUID documentId,
        long definitionRevision,
        Target target,
        DirectFlyTo directFlyTo,
        WaypointRoute waypointRoute) {
    /**
     * isDirectFlyToV1 tests against DIRECT_FLY_TO_V1; a route is recognised by a non-null
     * waypointRoute, not by its version number.
     */
    public static final int DIRECT_FLY_TO_V1 = 1;
    public static final int WAYPOINT_ROUTE_V2 = 2;
    /**
     * Document id given by the two-argument constructor; the content hash leaves the id out, so it
     * never affects canonicalHash.
     */
    private static final UUID NO_DOCUMENT = new UUID(0L, 0L);

    /** A direct fly-to profile with the default arrival settings and no document identity. */
    public NavigationProfileDefinition(int schemaVersion, Target target) {
        // Revision 0 with no route, so isWaypointRoute is false, and isDirectFlyToV1 holds
        // whenever schemaVersion is 1 and target is non-null.
        this(schemaVersion, NO_DOCUMENT, 0L, target, DirectFlyTo.DEFAULT, null);
    }

    /** A direct fly-to profile in the first schema: a target to fly to. */
    public boolean isDirectFlyToV1() {
        // A schema-1 record with a null target does not count as a fly-to.
        return schemaVersion == DIRECT_FLY_TO_V1 && target != null;
    }

    /**
     * Decided by the route field alone; schemaVersion is not consulted here.
     */
    public boolean isWaypointRoute() {
        return waypointRoute != null;
    }

    /** Hex SHA-256 of the canonical encoding of the content (identity left out). */
    public String canonicalHash() {
        // Recomputed on every call (encode, write NBT bytes, digest), so a caller that needs it
        // repeatedly should keep the result, as a fingerprint does.
        return NavigationProfileFingerprint.canonicalHash(this);
    }

    /** A point in a dimension. */
    public record Target(ResourceLocation dimension, double x, double y, double z) {
    }

    /** How close a direct fly-to must get, for how long, and whether it asks for attitude hold. */
    public record DirectFlyTo(double horizontalTolerance, double verticalTolerance, int dwellTicks,
            boolean requestAttitudeHold) {
        /**
         * Within 1.0 horizontally and 1.0 vertically, held for 20 ticks, with no attitude hold;
         * NavigationProgressObservation.direct compares against the two tolerances.
         */
        public static final DirectFlyTo DEFAULT = new DirectFlyTo(1.0, 1.0, 20, false);
    }

    /** An ordered list of path entries in one dimension, with what happens after the last one. */
    public record WaypointRoute(List<PathEntry> paths, ResourceLocation dimension, EndBehavior endBehavior,
            boolean flyThroughFinalWaypoint, Optional<HoverAttitude> hoverAttitude, List<AfnChannel> afnChannels,
            String profileName) {
        /**
         * Both lists are copied into unmodifiable ones, so later changes to the caller's lists
         * never reach the route; List.copyOf also throws NullPointerException on a null list or a
         * null element.
         */
        public WaypointRoute {
            paths = List.copyOf(paths);
            afnChannels = List.copyOf(afnChannels);
        }

        /** A route whose profile carries no name. */
        public WaypointRoute(List<PathEntry> paths, ResourceLocation dimension, EndBehavior endBehavior,
                boolean flyThroughFinalWaypoint, Optional<HoverAttitude> hoverAttitude, List<AfnChannel> afnChannels) {
            // Delegates to the canonical constructor, filling profileName with a fixed default.
            this(paths, dimension, endBehavior, flyThroughFinalWaypoint, hoverAttitude, afnChannels, "");
        }

        /**
         * Every other component is kept; the new list goes through the compact constructor and is
         * copied again.
         */
        public WaypointRoute withPaths(List<PathEntry> paths) {
            return new WaypointRoute(paths, dimension, endBehavior, flyThroughFinalWaypoint, hoverAttitude, afnChannels,
                    profileName);
        }

        /** Names of the AFN channels some waypoint axis reads, in path order. */
        public Set<String> referencedAfnChannelNames() {
            // LinkedHashSet keeps first-seen order and drops repeats: a channel read by path 0's x
            // axis and path 3's z axis appears once, in its path-0 position.
            Set<String> names = new LinkedHashSet<>();
            for (PathEntry path : paths) {
                // Axes are visited x, y, z within each path; self-static references are skipped by
                // the instanceof test below.
                for (Optional<VariableReference> reference : List.of(path.xReference(), path.yReference(),
                        path.zReference())) {
                    // orElse(null) turns an empty Optional into null, and instanceof is false for
                    // null, so absent references need no separate check.
                    if (reference.orElse(null) instanceof AfnVariableReference afn) {
                        names.add(afn.channelName());
                    }
                }
            }
            return names;
        }
    }

    /**
     * One leg of a route. Throttles are 0..15 like a redstone signal. A coordinate with a
     * reference is taken from it (self-static: the craft's own coordinate at entry plus the
     * authored value; AFN: the channel's value).
     */
    public record PathEntry(Waypoint waypoint, AxisSetting pitch, AxisSetting roll, AxisSetting yaw,
            int linearVelocityThrottle, int angularVelocityThrottle,
            Optional<VariableReference> xReference, Optional<VariableReference> yReference,
            Optional<VariableReference> zReference, FlightPreset flightPreset, Optional<String> label,
            AttitudeControl attitudeControl) {
        /**
         * Only the waypoint changes; the leg's attitude, throttles, references, preset, label and
         * control mode are kept.
         */
        public PathEntry withWaypoint(Waypoint waypoint) {
            return new PathEntry(waypoint, pitch, roll, yaw, linearVelocityThrottle, angularVelocityThrottle,
                    xReference, yReference, zReference, flightPreset, label, attitudeControl);
        }
    }

    public record Waypoint(double x, double y, double z) {
    }

    /** Where a waypoint coordinate comes from when it is not the authored value alone. */
    public sealed interface VariableReference permits SelfStaticVariableReference, AfnVariableReference {
    }

    /** The craft's own coordinate, frozen when the path entry is entered. */
    public record SelfStaticVariableReference() implements VariableReference {
    }

    /** The value of a route AFN channel, by name. */
    public record AfnVariableReference(String channelName) implements VariableReference {
        /**
         * Rejecting null here means referencedAfnChannelNames never adds null to its set.
         */
        public AfnVariableReference {
            Objects.requireNonNull(channelName);
        }
    }

    /** A named AFN input of the route, read through a two-item frequency. */
    public record AfnChannel(String name, AfnValueKind valueKind, AfnFrequencyAddress frequency) {
    }

    public enum AfnValueKind {
        SCALAR,
        VECTOR
    }

    /** Per-axis attitude: a fixed angle, a fixed turn rate, or the direction of travel. */
    public sealed interface AxisSetting permits FixedAngle, FixedAngularVelocity, VelocityDirection {
    }

    public record FixedAngle(double degrees) implements AxisSetting {
    }

    public record FixedAngularVelocity(double radiansPerSecond) implements AxisSetting {
    }

    public enum VelocityDirection implements AxisSetting {
        INSTANCE
    }

    /** How a leg is flown. An indefinite leg never completes by itself. */
    public sealed interface FlightPreset
            permits DirectFlightPreset, SmoothDirectFlightPreset, OrbitFlightPreset, FollowFlightPreset {
        /**
         * Orbit and follow presets answer true; direct and smooth-direct presets answer false.
         */
        boolean indefinite();
    }

    /** Straight to the waypoint. */
    public enum DirectFlightPreset implements FlightPreset {
        INSTANCE;

        @Override
        public boolean indefinite() {
            return false;
        }
    }

    /** A smoothed path to the waypoint, optionally at a cruise altitude. */
    public record SmoothDirectFlightPreset(Optional<Double> cruiseAltitude) implements FlightPreset {
        @Override
        public boolean indefinite() {
            return false;
        }
    }

    /** Circles the waypoint in the plane of the normal; it never completes. */
    public record OrbitFlightPreset(double radius, OrbitDirection direction, double normalX, double normalY,
            double normalZ) implements FlightPreset {
        @Override
        public boolean indefinite() {
            return true;
        }
    }

    /** Keeps following the (moving) waypoint; it never completes. */
    public record FollowFlightPreset() implements FlightPreset {
        @Override
        public boolean indefinite() {
            return true;
        }
    }

    public enum OrbitDirection {
        CLOCKWISE,
        COUNTERCLOCKWISE
    }

    /** Who steers the attitude on a leg: the flight terminal's own steering or the path's axis settings. */
    public enum AttitudeControl {
        FOLLOW_FLIGHT_TERMINAL,
        CUSTOM;

        /**
         * Lower-cased constant name, e.g. FOLLOW_FLIGHT_TERMINAL gives follow_flight_terminal;
         * Locale.ROOT keeps the result the same under any default locale.
         */
        public String serializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum EndBehavior {
        APPROACH_LANDING,
        HOVER,
        RELEASE_CONTROL;

        /**
         * APPROACH_LANDING and HOVER both answer false.
         */
        public boolean releasesControl() {
            return this == RELEASE_CONTROL;
        }
    }

    /** The fixed attitude held while hovering at the end of a HOVER route. */
    public record HoverAttitude(double pitchDegrees, double rollDegrees, double yawDegrees) {
    }
}
