/*
 * Converts navigation profiles to and from NBT. encode writes the fields directly. decode reads
 * them through require helpers that throw the private Invalid exception, which decode catches and
 * turns into an empty Result carrying the reason. A profile holds either a direct target with its
 * fly-to settings or a waypoint route, never both. Route decoding reads channels before paths so
 * every AFN reference on a path can be checked against the declared channel names, and path
 * failures are suffixed with the entry's index.
 */
package ace.flight.navigation;

import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.navigation.NavigationProfileDefinition.AfnChannel;
import ace.flight.navigation.NavigationProfileDefinition.AfnValueKind;
import ace.flight.navigation.NavigationProfileDefinition.AfnVariableReference;
import ace.flight.navigation.NavigationProfileDefinition.AttitudeControl;
import ace.flight.navigation.NavigationProfileDefinition.AxisSetting;
import ace.flight.navigation.NavigationProfileDefinition.DirectFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.DirectFlyTo;
import ace.flight.navigation.NavigationProfileDefinition.EndBehavior;
import ace.flight.navigation.NavigationProfileDefinition.FixedAngle;
import ace.flight.navigation.NavigationProfileDefinition.FixedAngularVelocity;
import ace.flight.navigation.NavigationProfileDefinition.FlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.FollowFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.HoverAttitude;
import ace.flight.navigation.NavigationProfileDefinition.OrbitDirection;
import ace.flight.navigation.NavigationProfileDefinition.OrbitFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.PathEntry;
import ace.flight.navigation.NavigationProfileDefinition.SelfStaticVariableReference;
import ace.flight.navigation.NavigationProfileDefinition.SmoothDirectFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.Target;
import ace.flight.navigation.NavigationProfileDefinition.VariableReference;
import ace.flight.navigation.NavigationProfileDefinition.VelocityDirection;
import ace.flight.navigation.NavigationProfileDefinition.Waypoint;
import ace.flight.navigation.NavigationProfileDefinition.WaypointRoute;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * NBT form of a navigation profile. Decoding checks every field and refuses the whole profile on
 * the first missing, mistyped or out-of-range one, with a reason naming it.
 */
public final class NavigationProfileCodec {
    static final String DOCUMENT_ID = "documentId";
    static final String REVISION = "definitionRevision";
    /**
     * Upper bound for both throttle fields of a path entry; decode accepts 0 to 15 inclusive.
     */
    private static final int MAX_THROTTLE = 15;

    private NavigationProfileCodec() {
    }

    /** The decoded profile, or empty with the reason it was refused. */
    public record Result(Optional<NavigationProfileDefinition> definition, String reason) {
    }

    public static CompoundTag encode(NavigationProfileDefinition definition) {
        CompoundTag tag = new CompoundTag();
        // decode checks only that schemaVersion is at least 1, not that it is a particular value.
        tag.putInt("schemaVersion", definition.schemaVersion());
        tag.putUUID(DOCUMENT_ID, definition.documentId());
        tag.putLong(REVISION, definition.definitionRevision());
        // directFlyTo is read without a null check here, so it must be set whenever a target is.
        if (definition.target() != null) {
            Target target = definition.target();
            CompoundTag targetTag = new CompoundTag();
            targetTag.putString("dimension", target.dimension().toString());
            putPoint(targetTag, target.x(), target.y(), target.z());
            tag.put("target", targetTag);
            DirectFlyTo direct = definition.directFlyTo();
            CompoundTag directTag = new CompoundTag();
            directTag.putDouble("horizontalTolerance", direct.horizontalTolerance());
            directTag.putDouble("verticalTolerance", direct.verticalTolerance());
            directTag.putInt("dwellTicks", direct.dwellTicks());
            directTag.putBoolean("requestAttitudeHold", direct.requestAttitudeHold());
            tag.put("directFlyTo", directTag);
        }
        // When a definition holds both a target and a route, both branches run, and decode refuses
        // the result as ambiguous_profile.
        if (definition.waypointRoute() != null) {
            tag.put("route", encodeRoute(definition.waypointRoute()));
        }
        return tag;
    }

    public static Result decode(CompoundTag tag) {
        // Every helper throws Invalid on a bad field, so the first failure aborts the whole
        // decode, and the order of the checks below decides which reason is reported.
        try {
            int schemaVersion = requireInt(tag, "schemaVersion", 1, Integer.MAX_VALUE);
            // The document id is only checked here; it is read when the Result is built.
            if (!tag.hasUUID(DOCUMENT_ID)) {
                throw new Invalid("missing:" + DOCUMENT_ID);
            }
            // require returns the same tag, so the chained getLong reads a value already known to
            // be a long; a negative revision is refused just after.
            long revision = require(tag, REVISION, Tag.TAG_LONG).getLong(REVISION);
            if (revision < 0L) {
                throw new Invalid("out_of_range:" + REVISION);
            }
            boolean direct = tag.contains("target", Tag.TAG_COMPOUND);
            boolean route = tag.contains("route", Tag.TAG_COMPOUND);
            // Exactly one of target or route must be present: both give ambiguous_profile, and
            // neither gives missing:target_or_route.
            if (direct == route) {
                throw new Invalid(direct ? "ambiguous_profile" : "missing:target_or_route");
            }
            Target target = null;
            DirectFlyTo directFlyTo = null;
            if (direct) {
                CompoundTag targetTag = tag.getCompound("target");
                target = new Target(dimension(targetTag), requireFinite(targetTag, "x"),
                        requireFinite(targetTag, "y"), requireFinite(targetTag, "z"));
                // Once a target exists, the fly-to block is mandatory. Tolerances must be finite
                // and not negative, and dwellTicks must be at least 0.
                CompoundTag directTag = require(tag, "directFlyTo", Tag.TAG_COMPOUND).getCompound("directFlyTo");
                directFlyTo = new DirectFlyTo(requireNonNegative(directTag, "horizontalTolerance"),
                        requireNonNegative(directTag, "verticalTolerance"),
                        requireInt(directTag, "dwellTicks", 0, Integer.MAX_VALUE),
                        require(directTag, "requestAttitudeHold", Tag.TAG_BYTE).getBoolean("requestAttitudeHold"));
            }
            // The route, if any, is decoded inside the try, so its Invalid reasons are caught here
            // too.
            return new Result(Optional.of(new NavigationProfileDefinition(schemaVersion, tag.getUUID(DOCUMENT_ID),
                    revision, target, directFlyTo, route ? decodeRoute(tag.getCompound("route")) : null)), "");
        } catch (Invalid invalid) {
            return new Result(Optional.empty(), invalid.getMessage());
        }
    }

    private static CompoundTag encodeRoute(WaypointRoute route) {
        CompoundTag tag = new CompoundTag();
        tag.putString("dimension", route.dimension().toString());
        // Enums are stored as lower-case constant names, which requireEnum matches exactly on
        // decode.
        tag.putString("endBehavior", lowerName(route.endBehavior()));
        tag.putBoolean("flyThroughFinalWaypoint", route.flyThroughFinalWaypoint());
        tag.putString("profileName", route.profileName());
        // The hover attitude is written only when present; decode requires it for the HOVER end
        // behavior.
        route.hoverAttitude().ifPresent(hover -> {
            CompoundTag hoverTag = new CompoundTag();
            hoverTag.putDouble("pitch", hover.pitchDegrees());
            hoverTag.putDouble("roll", hover.rollDegrees());
            hoverTag.putDouble("yaw", hover.yawDegrees());
            tag.put("hoverAttitude", hoverTag);
        });
        ListTag paths = new ListTag();
        route.paths().forEach(path -> paths.add(encodePath(path)));
        tag.put("paths", paths);
        ListTag channels = new ListTag();
        for (AfnChannel channel : route.afnChannels()) {
            CompoundTag channelTag = new CompoundTag();
            channelTag.putString("name", channel.name());
            channelTag.putString("valueKind", lowerName(channel.valueKind()));
            // The address writes its own compound, which AfnFrequencyAddress.fromTag reads back on
            // decode.
            channelTag.put("frequency", channel.frequency().toTag());
            channels.add(channelTag);
        }
        tag.put("afnChannels", channels);
        return tag;
    }

    private static WaypointRoute decodeRoute(CompoundTag tag) {
        ResourceLocation dimension = dimension(tag);
        EndBehavior endBehavior = requireEnum(tag, "endBehavior", EndBehavior.values());
        boolean flyThrough = require(tag, "flyThroughFinalWaypoint", Tag.TAG_BYTE)
                .getBoolean("flyThroughFinalWaypoint");
        Optional<HoverAttitude> hover = Optional.empty();
        // A hover attitude stored alongside any other end behavior is still decoded and kept.
        if (tag.contains("hoverAttitude", Tag.TAG_COMPOUND)) {
            CompoundTag hoverTag = tag.getCompound("hoverAttitude");
            hover = Optional.of(new HoverAttitude(requireFinite(hoverTag, "pitch"), requireFinite(hoverTag, "roll"),
                    requireFinite(hoverTag, "yaw")));
        } else if (endBehavior == EndBehavior.HOVER) {
            throw new Invalid("missing:hoverAttitude");
        }
        List<AfnChannel> channels = new ArrayList<>();
        Set<String> names = new HashSet<>();
        // Channels are decoded before paths because decodePath needs the complete name set to
        // validate AFN references.
        ListTag channelList = requireList(tag, "afnChannels");
        for (int i = 0; i < channelList.size(); i++) {
            CompoundTag channelTag = channelList.getCompound(i);
            String name = require(channelTag, "name", Tag.TAG_STRING).getString("name");
            // Set.add returns false for a repeated name, so blank and duplicate names share one
            // reason. Example: two channels named alt fail at the second as
            // duplicate_or_blank:afnChannels[1].name.
            if (name.isBlank() || !names.add(name)) {
                throw new Invalid("duplicate_or_blank:afnChannels[" + i + "].name");
            }
            CompoundTag frequency = require(channelTag, "frequency", Tag.TAG_COMPOUND).getCompound("frequency");
            AfnFrequencyAddress address;
            // Any runtime failure inside fromTag becomes an Invalid reason instead of escaping
            // decode.
            try {
                address = AfnFrequencyAddress.fromTag(frequency);
            } catch (RuntimeException e) {
                throw new Invalid("invalid:afnChannels[" + i + "].frequency");
            }
            // valueKind is checked only after the frequency, so a channel bad in both reports the
            // frequency.
            channels.add(new AfnChannel(name, requireEnum(channelTag, "valueKind", AfnValueKind.values()), address));
        }
        ListTag pathList = requireList(tag, "paths");
        // This also refuses a paths list whose elements are not compounds, since requireList reads
        // such a list as empty.
        if (pathList.size() == 0) {
            throw new Invalid("empty:paths");
        }
        List<PathEntry> paths = new ArrayList<>();
        for (int i = 0; i < pathList.size(); i++) {
            try {
                paths.add(decodePath(pathList.getCompound(i), names));
            } catch (Invalid invalid) {
                // The failing entry's index is appended to the inner reason. Example: a throttle
                // of 16 in the third entry gives out_of_range:linearVelocityThrottle@paths[2].
                throw new Invalid(invalid.getMessage() + "@paths[" + i + "]");
            }
        }
        return new WaypointRoute(paths, dimension, endBehavior, flyThrough, hover, channels,
                tag.getString("profileName"));
    }

    private static CompoundTag encodePath(PathEntry path) {
        CompoundTag tag = new CompoundTag();
        putPoint(tag, path.waypoint().x(), path.waypoint().y(), path.waypoint().z());
        tag.put("pitch", encodeAxis(path.pitch()));
        tag.put("roll", encodeAxis(path.roll()));
        tag.put("yaw", encodeAxis(path.yaw()));
        tag.putInt("linearVelocityThrottle", path.linearVelocityThrottle());
        tag.putInt("angularVelocityThrottle", path.angularVelocityThrottle());
        // References are written only when present, and decodeReference treats a missing key as
        // unbound.
        path.xReference().ifPresent(reference -> tag.put("xReference", encodeReference(reference)));
        path.yReference().ifPresent(reference -> tag.put("yReference", encodeReference(reference)));
        path.zReference().ifPresent(reference -> tag.put("zReference", encodeReference(reference)));
        tag.put("flightPreset", encodePreset(path.flightPreset()));
        path.label().ifPresent(label -> tag.putString("label", label));
        tag.putString("attitudeControl", path.attitudeControl().serializedName());
        return tag;
    }

    private static PathEntry decodePath(CompoundTag tag, Set<String> channelNames) {
        // Fields are read in constructor-argument order, so within one entry the first failing
        // field in that order is the one reported.
        return new PathEntry(
                new Waypoint(requireFinite(tag, "x"), requireFinite(tag, "y"), requireFinite(tag, "z")),
                decodeAxis(tag, "pitch"), decodeAxis(tag, "roll"), decodeAxis(tag, "yaw"),
                requireInt(tag, "linearVelocityThrottle", 0, MAX_THROTTLE),
                requireInt(tag, "angularVelocityThrottle", 0, MAX_THROTTLE),
                decodeReference(tag, "xReference", channelNames),
                decodeReference(tag, "yReference", channelNames),
                decodeReference(tag, "zReference", channelNames),
                decodePreset(require(tag, "flightPreset", Tag.TAG_COMPOUND).getCompound("flightPreset")),
                tag.contains("label", Tag.TAG_STRING) ? Optional.of(tag.getString("label")) : Optional.empty(),
                requireEnum(tag, "attitudeControl", AttitudeControl.values()));
    }

    private static CompoundTag encodeAxis(AxisSetting setting) {
        CompoundTag tag = new CompoundTag();
        // Each setting writes a type string that decodeAxis switches on, so a new setting type
        // needs a case in both methods.
        switch (setting) {
            case FixedAngle fixed -> {
                tag.putString("type", "fixed_angle");
                tag.putDouble("degrees", fixed.degrees());
            }
            case FixedAngularVelocity rate -> {
                tag.putString("type", "fixed_angular_velocity");
                tag.putDouble("radiansPerSecond", rate.radiansPerSecond());
            }
            case VelocityDirection direction -> tag.putString("type", "velocity_direction");
        }
        return tag;
    }

    private static AxisSetting decodeAxis(CompoundTag parent, String key) {
        CompoundTag tag = require(parent, key, Tag.TAG_COMPOUND).getCompound(key);
        // An unrecognised type string gives unknown:<key>.type, for example unknown:pitch.type.
        return switch (require(tag, "type", Tag.TAG_STRING).getString("type")) {
            case "fixed_angle" -> new FixedAngle(requireFinite(tag, "degrees"));
            case "fixed_angular_velocity" -> new FixedAngularVelocity(requireFinite(tag, "radiansPerSecond"));
            // velocity_direction carries no fields, so the shared instance is reused.
            case "velocity_direction" -> VelocityDirection.INSTANCE;
            default -> throw new Invalid("unknown:" + key + ".type");
        };
    }

    private static CompoundTag encodeReference(VariableReference reference) {
        CompoundTag tag = new CompoundTag();
        switch (reference) {
            case SelfStaticVariableReference self -> tag.putString("type", "self_static");
            case AfnVariableReference afn -> {
                tag.putString("type", "afn");
                tag.putString("channel", afn.channelName());
            }
        }
        return tag;
    }

    /** An AFN reference must name one of the route's channels. */
    private static Optional<VariableReference> decodeReference(CompoundTag parent, String key,
            Set<String> channelNames) {
        // A missing reference, or one stored as a tag that is not a compound, leaves the axis
        // unbound instead of failing.
        if (!parent.contains(key, Tag.TAG_COMPOUND)) {
            return Optional.empty();
        }
        CompoundTag tag = parent.getCompound(key);
        return Optional.of(switch (require(tag, "type", Tag.TAG_STRING).getString("type")) {
            case "self_static" -> new SelfStaticVariableReference();
            case "afn" -> {
                String channel = require(tag, "channel", Tag.TAG_STRING).getString("channel");
                // An AFN reference must name a channel declared on this route. Example: yReference
                // pointing at an undeclared channel fails as unknown_afn_channel:yReference.
                if (!channelNames.contains(channel)) {
                    throw new Invalid("unknown_afn_channel:" + key);
                }
                yield new AfnVariableReference(channel);
            }
            default -> throw new Invalid("unknown:" + key + ".type");
        });
    }

    private static CompoundTag encodePreset(FlightPreset preset) {
        CompoundTag tag = new CompoundTag();
        switch (preset) {
            case DirectFlightPreset direct -> tag.putString("type", "direct");
            case SmoothDirectFlightPreset smooth -> {
                tag.putString("type", "smooth_direct");
                // The cruise altitude is written only when present.
                smooth.cruiseAltitude().ifPresent(altitude -> tag.putDouble("cruiseAltitude", altitude));
            }
            case OrbitFlightPreset orbit -> {
                tag.putString("type", "orbit");
                tag.putDouble("radius", orbit.radius());
                tag.putString("direction", lowerName(orbit.direction()));
                tag.putDouble("normalX", orbit.normalX());
                tag.putDouble("normalY", orbit.normalY());
                tag.putDouble("normalZ", orbit.normalZ());
            }
            case FollowFlightPreset follow -> tag.putString("type", "follow");
        }
        return tag;
    }

    private static FlightPreset decodePreset(CompoundTag tag) {
        return switch (require(tag, "type", Tag.TAG_STRING).getString("type")) {
            case "direct" -> DirectFlightPreset.INSTANCE;
            // cruiseAltitude is optional: a missing or non-double value means none, but a double
            // that is not finite is refused.
            case "smooth_direct" -> new SmoothDirectFlightPreset(tag.contains("cruiseAltitude", Tag.TAG_DOUBLE)
                    ? Optional.of(requireFinite(tag, "cruiseAltitude")) : Optional.empty());
            case "orbit" -> {
                double radius = requireFinite(tag, "radius");
                double nx = requireFinite(tag, "normalX");
                double ny = requireFinite(tag, "normalY");
                double nz = requireFinite(tag, "normalZ");
                // The orbit plane needs a usable normal and a real circle.
                if (!(radius > 0.0) || nx * nx + ny * ny + nz * nz < 1.0e-12) {
                    throw new Invalid("out_of_range:flightPreset.orbit");
                }
                // The normal is stored as given, without normalising. Example: (0, 1e-6, 0) has a
                // squared length of exactly 1e-12 and passes, while a radius of 0 or below is
                // refused. direction is read only after the geometry passes, so a bad radius is
                // reported before a bad direction.
                yield new OrbitFlightPreset(radius, requireEnum(tag, "direction", OrbitDirection.values()), nx, ny, nz);
            }
            case "follow" -> new FollowFlightPreset();
            default -> throw new Invalid("unknown:flightPreset.type");
        };
    }

    private static void putPoint(CompoundTag tag, double x, double y, double z) {
        tag.putDouble("x", x);
        tag.putDouble("y", y);
        tag.putDouble("z", z);
    }

    private static ResourceLocation dimension(CompoundTag tag) {
        String id = require(tag, "dimension", Tag.TAG_STRING).getString("dimension");
        try {
            // A malformed id makes ResourceLocation.parse throw, which becomes invalid:dimension.
            return ResourceLocation.parse(id);
        } catch (RuntimeException e) {
            throw new Invalid("invalid:dimension");
        }
    }

    private static String lowerName(Enum<?> value) {
        return value.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matching is exact and case-sensitive against lower-case constant names, so an upper-case
     * HOVER is refused as unknown:endBehavior.
     */
    private static <E extends Enum<E>> E requireEnum(CompoundTag tag, String key, E[] values) {
        String name = require(tag, key, Tag.TAG_STRING).getString(key);
        for (E value : values) {
            if (lowerName(value).equals(name)) {
                return value;
            }
        }
        throw new Invalid("unknown:" + key);
    }

    /**
     * Checks presence with the expected NBT type and returns the same tag so a typed getter can be
     * chained; a value stored with another type is reported as missing.
     */
    private static CompoundTag require(CompoundTag tag, String key, int type) {
        if (!tag.contains(key, type)) {
            throw new Invalid("missing:" + key);
        }
        return tag;
    }

    private static ListTag requireList(CompoundTag tag, String key) {
        if (!tag.contains(key, Tag.TAG_LIST)) {
            throw new Invalid("missing:" + key);
        }
        // A list of anything but compounds reads as empty.
        return tag.getList(key, Tag.TAG_COMPOUND);
    }

    private static int requireInt(CompoundTag tag, String key, int min, int max) {
        int value = require(tag, key, Tag.TAG_INT).getInt(key);
        // Both bounds are inclusive: with 0 and 15, a value of 15 passes and 16 gives
        // out_of_range.
        if (value < min || value > max) {
            throw new Invalid("out_of_range:" + key);
        }
        return value;
    }

    private static double requireFinite(CompoundTag tag, String key) {
        double value = require(tag, key, Tag.TAG_DOUBLE).getDouble(key);
        // NaN and both infinities are refused; every coordinate, angle, rate and tolerance goes
        // through this check.
        if (!Double.isFinite(value)) {
            throw new Invalid("out_of_range:" + key);
        }
        return value;
    }

    private static double requireNonNegative(CompoundTag tag, String key) {
        double value = requireFinite(tag, key);
        // -0.0 passes, because it is not less than 0.0.
        if (value < 0.0) {
            throw new Invalid("out_of_range:" + key);
        }
        return value;
    }

    /** A refused field; the message is the reason handed back. */
    private static final class Invalid extends RuntimeException {
        Invalid(String reason) {
            // Suppression and stack traces are turned off; the exception only carries a reason
            // from the throw to decode's catch.
            super(reason, null, false, false);
        }
    }
}
