/*
 * Checks the navigation rules for AFN channels: the startup grace window, when auto-enable needs
 * authorization, how a refused registration falls back, and how the route resolver behaves without
 * AFN. The helpers build a channel whose address uses the same part on both sides and differs only
 * by the authenticated flag. They also build a path whose x and z may read named AFN variables, a
 * route that declares channels, and a profile with a fresh random ID.
 */
package ace.flight.navigation;

import static ace.flight.navigation.NavigationTerminalAfnAutoEnablePolicy.requiresAuthorization;
import static ace.flight.navigation.NavigationTerminalAfnAutoEnablePolicy.selectSdkAuthenticatedReferencedChannels;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.compat.afn.AfnVariableBatchRequest;
import ace.flight.compat.afn.AfnVariableRemoteStatus;
import ace.flight.navigation.NavigationProfileDefinition.AfnChannel;
import ace.flight.navigation.NavigationProfileDefinition.AfnValueKind;
import ace.flight.navigation.NavigationProfileDefinition.AfnVariableReference;
import ace.flight.navigation.NavigationProfileDefinition.PathEntry;
import ace.flight.navigation.NavigationProfileDefinition.VariableReference;
import ace.flight.navigation.NavigationProfileDefinition.Waypoint;
import ace.flight.navigation.NavigationProfileDefinition.WaypointRoute;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

class NavigationAfnRulesTest {
    private static final BlockPos ORIGIN = new BlockPos(0, 0, 0);

    /**
     * Both sides of the address share one Part, so name, kind and the authenticated flag are the
     * only things that vary between channels.
     */
    private static AfnChannel channel(String name, AfnValueKind kind, boolean authenticated) {
        AfnFrequencyAddress.Part side = new AfnFrequencyAddress.Part("minecraft:stone", CustomData.EMPTY,
                authenticated, Optional.empty());
        return new AfnChannel(name, kind, new AfnFrequencyAddress(side, side));
    }

    private static Optional<VariableReference> afn(String name) {
        return Optional.of(new AfnVariableReference(name));
    }

    /**
     * Only x and z can reference variables; y is always empty.
     */
    private static PathEntry path(Optional<VariableReference> x, Optional<VariableReference> z) {
        NavigationProfileDefinition.FixedAngle level = new NavigationProfileDefinition.FixedAngle(0.0);
        return new PathEntry(new Waypoint(1.0, 2.0, 3.0), level, level, level, 15, 15, x, Optional.empty(), z,
                NavigationProfileDefinition.DirectFlightPreset.INSTANCE, Optional.empty(),
                NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL);
    }

    private static WaypointRoute route(List<PathEntry> paths, AfnChannel... channels) {
        return new WaypointRoute(paths, ResourceLocation.withDefaultNamespace("overworld"),
                NavigationProfileDefinition.EndBehavior.RELEASE_CONTROL, false, Optional.empty(), List.of(channels));
    }

    /**
     * Each call draws a new UUID, so two profiles built from the same route are still different
     * profiles.
     */
    private static NavigationProfileDefinition profile(WaypointRoute route) {
        return new NavigationProfileDefinition(NavigationProfileDefinition.WAYPOINT_ROUTE_V2, UUID.randomUUID(), 1L,
                null, NavigationProfileDefinition.DirectFlyTo.DEFAULT, route);
    }

    @Test
    void startupGraceRunsOneHundredTicksFromTheStartAndNeverBeforeIt() {
        // The window is [start, start + 100): ticks 1000 to 1099 are inside, while 1100 and 999
        // are outside.
        assertTrue(NavigationAfnStartupPolicy.withinGrace(1000L, 1000L));
        assertTrue(NavigationAfnStartupPolicy.withinGrace(1000L, 1099L));
        assertFalse(NavigationAfnStartupPolicy.withinGrace(1000L, 1100L));
        assertFalse(NavigationAfnStartupPolicy.withinGrace(1000L, 999L));
    }

    @Test
    void autoModeNeedsAuthorizationUntilEveryAuthenticatedReferencedChannelIsRegisteredForThisProfile() {
        // read is authenticated and referenced, unread is authenticated but never referenced, and
        // plain is referenced but not authenticated, so only read should be selected.
        AfnChannel read = channel("read", AfnValueKind.SCALAR, true);
        AfnChannel unread = channel("unread", AfnValueKind.SCALAR, true);
        AfnChannel plain = channel("plain", AfnValueKind.SCALAR, false);
        NavigationProfileDefinition profile =
                profile(route(List.of(path(afn("read"), afn("plain"))), read, unread, plain));
        UUID readId = NavigationAfnRouteResolver.channelConfigurationId(read);

        assertEquals(Set.of(readId), selectSdkAuthenticatedReferencedChannels(profile));
        // With the first flag false, authorization is never required. With it true and no
        // registration, it is required. The same profile with readId registered passes, but a
        // second profile over the same route still requires it, so registration counts only for
        // the profile it was made for.
        assertFalse(requiresAuthorization(false, profile, null, Set.of()));
        assertTrue(requiresAuthorization(true, profile, null, Set.of()));
        assertFalse(requiresAuthorization(true, profile, profile, Set.of(readId)));
        assertTrue(requiresAuthorization(true, profile,
                profile(profile.waypointRoute()), Set.of(readId)));
        NavigationProfileDefinition unauthenticated =
                profile(route(List.of(path(afn("plain"), Optional.empty())), plain));
        // A profile that references only unauthenticated channels needs no authorization.
        assertFalse(requiresAuthorization(true, unauthenticated, null, Set.of()));
    }

    @Test
    void refusedFullSelectionFallsBackToTheChannelsAfnAccepts() {
        UUID kept = UUID.randomUUID();
        UUID accepted = UUID.randomUUID();
        UUID refused = UUID.randomUUID();
        List<Set<UUID>> asked = new ArrayList<>();
        // The callback accepts any selection without refused and records every selection it is
        // asked about. The first request is the full set, and the result falls back to kept plus
        // accepted.
        Set<UUID> registered = NavigationTerminalAfnAutoEnablePolicy.registerAvailableChannels(
                Set.of(kept, accepted, refused), Set.of(kept), selection -> {
                    asked.add(selection);
                    return !selection.contains(refused);
                });
        assertEquals(Set.of(kept, accepted), registered);
        assertEquals(Set.of(kept, accepted, refused), asked.getFirst());
    }

    @Test
    void withoutAfnRoutesThatReadAChannelAreUnavailableAndLongRangeIsRefused() {
        NavigationAfnRouteResolver resolver = new NavigationAfnRouteResolver();
        WaypointRoute reads = route(List.of(path(afn("a"), Optional.empty())), channel("a", AfnValueKind.SCALAR, true));
        // With a null first argument the route reads channel a, so it is neither ready nor waiting
        // for a payload. It reports afn_not_installed and a REGISTRATION_FAILED remote status.
        NavigationAfnRouteResolver.Result result = resolver.resolve(null, ORIGIN, reads, UUID.randomUUID(),
                AfnVariableBatchRequest.NIL_UUID, Set.of(UUID.randomUUID()));
        assertFalse(result.ready());
        assertFalse(result.waitingForPayload());
        assertEquals("afn_not_installed", result.reason());
        assertEquals(AfnVariableRemoteStatus.REGISTRATION_FAILED, result.remoteState().status());

        // A route that reads no channel resolves locally: it is ready, returns the same route and
        // reports LOCAL_ONLY.
        WaypointRoute plain = route(List.of(path(Optional.empty(), Optional.empty())));
        NavigationAfnRouteResolver.Result local = resolver.resolve(null, ORIGIN, plain, UUID.randomUUID(),
                AfnVariableBatchRequest.NIL_UUID, Set.of());
        assertTrue(local.ready());
        assertEquals(plain, local.route());
        assertEquals(AfnVariableRemoteStatus.LOCAL_ONLY, local.remoteState().status());
        // Long-range configuration is refused in the same setup.
        assertFalse(resolver.configureLongSignal(null, null, ORIGIN,
                new AfnVariableBatchRequest(UUID.randomUUID(), AfnVariableBatchRequest.NIL_UUID, List.of())));
    }
}
