/*
 * Checks that NavigationProfileCodec turns profiles into a CompoundTag and back without loss. It
 * also checks that decoding a damaged tag yields no definition and an exact reason string. route()
 * builds one waypoint route that uses every flight preset, several angle sources, variable
 * references and both attitude modes. That route is decoded whole for the round trip and is also
 * the undamaged base for every refusal case. A direct fly-to profile covers the other top-level
 * shape, and fingerprints and canonical hashes are compared to show they depend on route content.
 */
package ace.flight.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.navigation.NavigationProfileDefinition.AfnChannel;
import ace.flight.navigation.NavigationProfileDefinition.AfnValueKind;
import ace.flight.navigation.NavigationProfileDefinition.AfnVariableReference;
import ace.flight.navigation.NavigationProfileDefinition.AttitudeControl;
import ace.flight.navigation.NavigationProfileDefinition.DirectFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.DirectFlyTo;
import ace.flight.navigation.NavigationProfileDefinition.EndBehavior;
import ace.flight.navigation.NavigationProfileDefinition.FixedAngle;
import ace.flight.navigation.NavigationProfileDefinition.FixedAngularVelocity;
import ace.flight.navigation.NavigationProfileDefinition.FollowFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.HoverAttitude;
import ace.flight.navigation.NavigationProfileDefinition.OrbitDirection;
import ace.flight.navigation.NavigationProfileDefinition.OrbitFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.PathEntry;
import ace.flight.navigation.NavigationProfileDefinition.SelfStaticVariableReference;
import ace.flight.navigation.NavigationProfileDefinition.SmoothDirectFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.Target;
import ace.flight.navigation.NavigationProfileDefinition.VelocityDirection;
import ace.flight.navigation.NavigationProfileDefinition.Waypoint;
import ace.flight.navigation.NavigationProfileDefinition.WaypointRoute;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class NavigationProfileCodecTest {
    private static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");
    private static final UUID DOCUMENT = UUID.fromString("6f1c2a44-0b1e-4d7a-9a55-3c2d8e1f0a01");

    /**
     * Builds four legs, one per preset: smooth direct, direct, orbit and follow. Their waypoint
     * values, angle sources and optional references are mixed, so the encoded tag carries many
     * field kinds at once.
     */
    private static NavigationProfileDefinition route() {
        PathEntry smooth = new PathEntry(new Waypoint(10.5, 80.0, -3.25), VelocityDirection.INSTANCE,
                new FixedAngle(5.0), new FixedAngularVelocity(0.25), 15, 7,
                Optional.of(new SelfStaticVariableReference()),
                Optional.of(new AfnVariableReference("altitude")), Optional.of(new SelfStaticVariableReference()),
                new SmoothDirectFlightPreset(Optional.of(120.0)), Optional.of("climb"), AttitudeControl.CUSTOM);
        PathEntry direct = new PathEntry(new Waypoint(0, 64, 0), new FixedAngle(0), new FixedAngle(0),
                VelocityDirection.INSTANCE, 8, 8, Optional.empty(), Optional.empty(), Optional.empty(),
                DirectFlightPreset.INSTANCE, Optional.empty(), AttitudeControl.FOLLOW_FLIGHT_TERMINAL);
        // orbit starts as a copy of direct at a new waypoint, then is rebuilt with direct's
        // angles, new integer settings and an orbit preset.
        PathEntry orbit = direct.withWaypoint(new Waypoint(40, 90, 40));
        orbit = new PathEntry(orbit.waypoint(), orbit.pitch(), orbit.roll(), orbit.yaw(), 3, 0, Optional.empty(),
                Optional.empty(), Optional.empty(),
                new OrbitFlightPreset(30.0, OrbitDirection.COUNTERCLOCKWISE, 0, 1, 0),
                Optional.empty(), AttitudeControl.FOLLOW_FLIGHT_TERMINAL);
        PathEntry follow = new PathEntry(new Waypoint(1, 2, 3), new FixedAngle(0), new FixedAngle(0),
                new FixedAngle(90), 0, 15, Optional.empty(), Optional.empty(), Optional.empty(),
                new FollowFlightPreset(), Optional.empty(), AttitudeControl.CUSTOM);
        // Target and fly-to are null because this profile holds only a route. The single declared
        // AFN channel, "altitude", is the one path 0's AFN reference names, so the unknown-channel
        // case below differs only by name.
        return new NavigationProfileDefinition(2, DOCUMENT, 4L, null, null, new WaypointRoute(
                List.of(smooth, direct, orbit, follow), OVERWORLD, EndBehavior.HOVER, true,
                Optional.of(new HoverAttitude(1.0, -2.0, 180.0)),
                List.of(new AfnChannel("altitude", AfnValueKind.SCALAR,
                        AfnFrequencyAddress.fromStacks(ItemStack.EMPTY, ItemStack.EMPTY)))));
    }

    @Test
    void profilesRoundTripThroughTheirTagAndKeepTheirFingerprint() {
        // This profile has a Target and a DirectFlyTo and a null route, so both top-level shapes
        // are round-tripped.
        NavigationProfileDefinition direct = new NavigationProfileDefinition(1, DOCUMENT, 9L,
                new Target(OVERWORLD, 1.0, 70.0, -5.0), new DirectFlyTo(2.0, 0.5, 10, true), null);
        for (NavigationProfileDefinition profile : List.of(route(), direct)) {
            NavigationProfileDefinition decoded = NavigationProfileCodec.decode(NavigationProfileCodec.encode(profile))
                    .definition().orElseThrow();
            assertEquals(profile, decoded);
            // Equal fingerprints before and after the round trip show encoding keeps everything
            // the fingerprint reads.
            assertEquals(NavigationProfileFingerprint.of(profile), NavigationProfileFingerprint.of(decoded));
        }
        // The hash follows the content, not the document identity.
        NavigationProfileDefinition profile = route();
        // Only the revision changes, from 4 to 5, and the hash is unchanged. subList(1, 4) keeps
        // three of the four legs, dropping the smooth one, and the hash changes.
        NavigationProfileDefinition nextRevision = new NavigationProfileDefinition(2, DOCUMENT, 5L, null, null,
                profile.waypointRoute());
        NavigationProfileDefinition edited = new NavigationProfileDefinition(2, DOCUMENT, 4L, null, null,
                profile.waypointRoute().withPaths(profile.waypointRoute().paths().subList(1, 4)));
        assertEquals(profile.canonicalHash(), nextRevision.canonicalHash());
        assertNotEquals(profile.canonicalHash(), edited.canonicalHash());
    }

    @Test
    void malformedProfilesAreRefusedWithAReason() {
        // Each case encodes a fresh route(), breaks one field and expects the exact reason.
        // Reasons read kind:field, and path fields add @paths[i] with the leg index.
        assertRefused("missing:schemaVersion", tag -> tag.remove("schemaVersion"));
        assertRefused("out_of_range:schemaVersion", tag -> tag.putInt("schemaVersion", 0));
        // A target added beside the existing route makes the profile ambiguous, while removing the
        // route leaves neither.
        assertRefused("ambiguous_profile", tag -> tag.put("target", new CompoundTag()));
        assertRefused("missing:target_or_route", tag -> tag.remove("route"));
        assertRefused("missing:hoverAttitude", tag -> tag.getCompound("route").remove("hoverAttitude"));
        assertRefused("unknown:endBehavior", tag -> tag.getCompound("route").putString("endBehavior", "land"));
        // Every leg in route() uses integer settings from 0 to 15, so 16 on path 1 is just past
        // that range and must be refused.
        assertRefused("out_of_range:linearVelocityThrottle@paths[1]",
                tag -> path(tag, 1).putInt("linearVelocityThrottle", 16));
        // Path 2 is the orbit leg. A zero radius is reported against the whole flightPreset.orbit,
        // not the radius key.
        assertRefused("out_of_range:flightPreset.orbit@paths[2]",
                tag -> path(tag, 2).getCompound("flightPreset").putDouble("radius", 0.0));
        // A NaN coordinate counts as out of range, not as missing.
        assertRefused("out_of_range:x@paths[0]", tag -> path(tag, 0).putDouble("x", Double.NaN));
        // Path 3 is the follow leg, whose pitch is a fixed angle; with the key removed it is
        // refused as missing.
        assertRefused("missing:pitch@paths[3]", tag -> path(tag, 3).remove("pitch"));
        // The reference is well formed but names "speed", a channel the route never declares; only
        // "altitude" is declared.
        assertRefused("unknown_afn_channel:yReference@paths[0]", tag -> {
            CompoundTag reference = new CompoundTag();
            reference.putString("type", "afn");
            reference.putString("channel", "speed");
            path(tag, 0).put("yReference", reference);
        });
    }

    /**
     * Returns the compound of one leg from the route's paths list. It is the compound held inside
     * the tag, so the damage lambdas edit the tag in place.
     */
    private static CompoundTag path(CompoundTag profile, int index) {
        return profile.getCompound("route").getList("paths", 10).getCompound(index);
    }

    /**
     * Both checks are needed: the definition must be empty and the reason must match exactly. The
     * expected reason doubles as the failure message.
     */
    private static void assertRefused(String reason, Consumer<CompoundTag> damage) {
        CompoundTag tag = NavigationProfileCodec.encode(route());
        damage.accept(tag);
        NavigationProfileCodec.Result result = NavigationProfileCodec.decode(tag);
        assertTrue(result.definition().isEmpty(), reason);
        assertEquals(reason, result.reason());
    }
}
