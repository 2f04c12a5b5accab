/*
 * Makes a waypoint route concrete by reading each AFN channel the route references and writing the
 * channel's values into the waypoint coordinates that point at it. It also reports whether
 * long-range registration is live and forwards registration batches to AFN. Both resolve and
 * configureLongSignal first ask PlatformHooks whether AFN is installed and operational, and they
 * stop early when it is not. AFN itself is reached through the Variables adapter. The public
 * constructor always binds ABSENT, so reads come back empty and registrations are refused.
 */
package ace.flight.navigation;

import ace.flight.compat.afn.AfnVariableBatchRequest;
import ace.flight.compat.afn.AfnVariableRemoteState;
import ace.flight.compat.afn.AfnVariableRemoteStatus;
import ace.flight.platform.PlatformHooks;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Reads a route's AFN channels and writes their values into the waypoints that reference them.
 * AFN is reached only when it is installed and its adapter is bound (PlatformHooks); otherwise
 * every route that reads a channel is reported unavailable and long range is refused.
 */
public final class NavigationAfnRouteResolver implements AutoCloseable {
    /** AFN's variable API as the resolver uses it; asked only while AFN is operational. */
    interface Variables {
        /** A channel's latest value; empty while AFN has sent no payload for it. */
        Optional<Vec3> read(ServerLevel level, BlockPos pos, NavigationProfileDefinition.AfnChannel channel,
                UUID deviceId, boolean infiniteRange);

        /** Replaces the device's registration with the batch; false when AFN refuses it. */
        boolean register(@Nullable ServerPlayer player, ServerLevel level, BlockPos pos,
                AfnVariableBatchRequest request);
    }

    /** No adapter hands over AFN's API in this build: nothing arrives and nothing registers. */
    private static final Variables ABSENT = new Variables() {
        @Override
        public Optional<Vec3> read(ServerLevel level, BlockPos pos, NavigationProfileDefinition.AfnChannel channel,
                UUID deviceId, boolean infiniteRange) {
            return Optional.empty();
        }

        @Override
        public boolean register(@Nullable ServerPlayer player, ServerLevel level, BlockPos pos,
                AfnVariableBatchRequest request) {
            return false;
        }
    };

    /**
     * Always ABSENT when built by the public constructor.
     */
    private final Variables variables;

    public NavigationAfnRouteResolver() {
        this.variables = ABSENT;
    }

    /** Stable for a channel's name, value kind and frequency; any change makes it another channel. */
    public static UUID channelConfigurationId(NavigationProfileDefinition.AfnChannel channel) {
        // The newline separators keep the three fields apart in the hashed key. nameUUIDFromBytes
        // is deterministic, so the same configuration always maps to the same id, while any change
        // to name, kind or frequency gives a different id.
        String key = channel.name() + '\n' + channel.valueKind().name() + '\n' + channel.frequency().toTag();
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A ready result carries the route with every AFN axis set to its channel's value and its
     * reference dropped: a scalar channel gives any axis its value, a vector channel the matching
     * component. waitingForPayload marks the one failure that may clear up by itself.
     */
    public Result resolve(ServerLevel level, BlockPos pos, NavigationProfileDefinition.WaypointRoute route,
            UUID deviceId, UUID ownerGeneration, Set<UUID> infiniteRangeChannels) {
        // Computed once so that the remote state and the early return below use the same answer.
        String unavailable = unavailableReason();
        // With no infinite-range channels the state is LOCAL_ONLY whatever AFN's status. Otherwise
        // it is a failed registration carrying the unavailable reason, or a registered state
        // carrying ownerGeneration.
        AfnVariableRemoteState remote = infiniteRangeChannels.isEmpty() ? AfnVariableRemoteState.LOCAL_ONLY
                : unavailable != null
                        ? new AfnVariableRemoteState(AfnVariableRemoteStatus.REGISTRATION_FAILED,
                                AfnVariableBatchRequest.NIL_UUID, false, unavailable)
                        : new AfnVariableRemoteState(AfnVariableRemoteStatus.REGISTERED, ownerGeneration, false,
                                "registered");
        Set<String> referenced = route.referencedAfnChannelNames();
        // A route with no AFN references is returned unchanged and ready, even when AFN is
        // missing.
        if (referenced.isEmpty()) {
            return new Result(true, route, remote, "", false);
        }
        if (unavailable != null) {
            return new Result(false, null, remote, unavailable, false);
        }
        Map<String, Vec3> values = new HashMap<>();
        // Returns on the first failing name, so only one reason is reported. Which name that is
        // depends on the set's iteration order.
        for (String name : referenced) {
            // Looks the channel up by name, and the first match wins when names repeat. A name
            // with no matching channel fails the whole route.
            NavigationProfileDefinition.AfnChannel channel = route.afnChannels().stream()
                    .filter(candidate -> candidate.name().equals(name)).findFirst().orElse(null);
            if (channel == null) {
                return new Result(false, null, remote, "afn_channel_missing:" + name, false);
            }
            // Long range is asked for only when this channel's configuration id is in
            // infiniteRangeChannels.
            Optional<Vec3> value = variables.read(level, pos, channel, deviceId,
                    infiniteRangeChannels.contains(channelConfigurationId(channel)));
            if (value.isEmpty()) {
                // The only failure marked waitingForPayload, because a payload may still arrive.
                // NavigationAfnStartupPolicy bounds how long a starting task waits for it.
                return new Result(false, null, remote, "afn_waiting_for_payload:" + name, true);
            }
            Vec3 v = value.orElseThrow();
            if (channel.valueKind() == NavigationProfileDefinition.AfnValueKind.SCALAR) {
                // A scalar's x is copied into all three slots, so any axis can take its component
                // below. For example, a scalar 5 becomes (5,5,5), and a y reference resolves to 5.
                v = new Vec3(v.x, v.x, v.x);
            }
            // Checked after the scalar copy, so for a scalar only its x value matters.
            if (!Double.isFinite(v.x) || !Double.isFinite(v.y) || !Double.isFinite(v.z)) {
                return new Result(false, null, remote, "afn_value_not_finite:" + name, false);
            }
            values.put(name, v);
        }
        List<NavigationProfileDefinition.PathEntry> paths = new ArrayList<>();
        for (NavigationProfileDefinition.PathEntry path : route.paths()) {
            NavigationProfileDefinition.Waypoint w = path.waypoint();
            // A null result means the reference is absent or is not an AFN reference, and that
            // axis keeps its coordinate and its reference.
            Vec3 x = value(path.xReference(), values);
            Vec3 y = value(path.yReference(), values);
            Vec3 z = value(path.zReference(), values);
            // Each resolved axis takes its own component: a vector channel (1,2,3) used for z
            // gives z=3. The reference is cleared so the result holds no AFN references. All other
            // path fields are copied unchanged.
            paths.add(new NavigationProfileDefinition.PathEntry(
                    new NavigationProfileDefinition.Waypoint(x == null ? w.x() : x.x, y == null ? w.y() : y.y,
                            z == null ? w.z() : z.z),
                    path.pitch(), path.roll(), path.yaw(), path.linearVelocityThrottle(),
                    path.angularVelocityThrottle(), x == null ? path.xReference() : Optional.empty(),
                    y == null ? path.yReference() : Optional.empty(), z == null ? path.zReference() : Optional.empty(),
                    path.flightPreset(), path.label(), path.attitudeControl()));
        }
        return new Result(true, route.withPaths(paths), remote, "", false);
    }

    /**
     * Sends the batch to AFN as the device's whole registration. Refused while AFN is not
     * installed or not bound, since nothing could take the registration.
     */
    public boolean configureLongSignal(@Nullable ServerPlayer player, ServerLevel level, BlockPos pos,
            AfnVariableBatchRequest request) {
        // The short-circuit means register is never called while AFN is unavailable.
        return unavailableReason() == null && variables.register(player, level, pos, request);
    }

    /**
     * True when the last refusal came from AFN finding the device id taken by a copy of this
     * block. Only AFN can say so; without it no fresh identity would help.
     */
    public boolean requiresNewDeviceIdentity() {
        // Always false with the ABSENT adapter, since no refusal can come from AFN.
        return false;
    }

    /** Releases what is held open with AFN for this device; nothing is held without it. */
    @Override
    public void close() {
    }

    @Nullable
    private static String unavailableReason() {
        // Installation is checked before operation, so a missing AFN always reports
        // afn_not_installed.
        if (!PlatformHooks.isAfnInstalled()) {
            return "afn_not_installed";
        }
        return PlatformHooks.isAfnOperational() ? null : "afn_not_operational";
    }

    @Nullable
    private static Vec3 value(Optional<NavigationProfileDefinition.VariableReference> reference,
            Map<String, Vec3> values) {
        // values is filled only for referenced channel names, and a lookup for any other name
        // returns null.
        return reference.orElse(null) instanceof NavigationProfileDefinition.AfnVariableReference afn
                ? values.get(afn.channelName()) : null;
    }

    /** reason is empty when ready; route is null when not. */
    public record Result(boolean ready, @Nullable NavigationProfileDefinition.WaypointRoute route,
            AfnVariableRemoteState remoteState, String reason, boolean waitingForPayload) {
    }
}
