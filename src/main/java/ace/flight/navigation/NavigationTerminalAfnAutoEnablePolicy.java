/*
 * Decides which AFN channels of a waypoint-route profile the terminal should hold at infinite
 * range, and how to register them. selectSdkAuthenticatedReferencedChannels yields the wanted
 * configuration ids. registerAvailableChannels pushes them through a predicate supplied by the
 * caller, growing the set one id at a time when the whole set is refused. requiresAuthorization
 * compares the wanted set with what is registered.
 */
package ace.flight.navigation;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * The terminal's automatic long range: every channel the route reads and AFN authenticated (on
 * either side of its frequency) should be registered with infinite range.
 */
public final class NavigationTerminalAfnAutoEnablePolicy {
    private NavigationTerminalAfnAutoEnablePolicy() {
    }

    /** Configuration ids in channel order; empty without a waypoint-route profile. */
    public static Set<UUID> selectSdkAuthenticatedReferencedChannels(@Nullable NavigationProfileDefinition profile) {
        if (profile == null || !profile.isWaypointRoute()) {
            return Set.of();
        }
        NavigationProfileDefinition.WaypointRoute route = profile.waypointRoute();
        Set<String> referenced = route.referencedAfnChannelNames();
        Set<UUID> selected = new LinkedHashSet<>();
        for (NavigationProfileDefinition.AfnChannel channel : route.afnChannels()) {
            // A channel qualifies when the route reads it by name and either side of its frequency
            // is authenticated. A channel that is declared but never read is skipped.
            if (referenced.contains(channel.name())
                    && (channel.frequency().first().authenticated() || channel.frequency().second().authenticated())) {
                // LinkedHashSet keeps the channels' declaration order and drops duplicate
                // configuration ids.
                selected.add(NavigationAfnRouteResolver.channelConfigurationId(channel));
            }
        }
        return Collections.unmodifiableSet(selected);
    }

    /**
     * Registers the desired channels through apply, which replaces the whole selection and says
     * whether it was accepted. When the full set is refused, the desired channels already
     * registered are kept and the others are added one at a time, each kept only if accepted.
     *
     * @return the desired channels that ended up registered
     */
    public static Set<UUID> registerAvailableChannels(Set<UUID> desired, Set<UUID> current,
            Predicate<Set<UUID>> apply) {
        // apply receives an unmodifiable copy each time. On success the caller's desired set
        // itself is returned.
        if (apply.test(Set.copyOf(desired))) {
            return desired;
        }
        Set<UUID> registered = new LinkedHashSet<>(desired);
        // Starts from the desired ids that are already current, in desired order. Ids that are
        // current but no longer desired are dropped.
        registered.retainAll(current);
        for (UUID id : desired) {
            if (registered.contains(id)) {
                continue;
            }
            Set<UUID> candidate = new LinkedHashSet<>(registered);
            candidate.add(id);
            // Each candidate is the accepted set plus one id. Example: desired {A,B,C}, current
            // {A}, and apply refuses any set containing B. Then {A,B} is refused, {A,C} is
            // accepted, and the result is {A,C}.
            if (apply.test(Set.copyOf(candidate))) {
                registered = candidate;
            }
        }
        return registered;
    }

    /**
     * Auto mode still needs a player's authorization while the registered profile is not the
     * current one or a channel it should cover is missing. Nothing is needed when auto mode is
     * off or no channel qualifies.
     */
    public static boolean requiresAuthorization(boolean autoInfiniteRange,
            @Nullable NavigationProfileDefinition profile, @Nullable NavigationProfileDefinition registeredProfile,
            Set<UUID> infiniteRangeChannels) {
        if (!autoInfiniteRange) {
            return false;
        }
        Set<UUID> desired = selectSdkAuthenticatedReferencedChannels(profile);
        // profile can't be null at equals: a null profile yields an empty desired set, which
        // short-circuits first.
        return !desired.isEmpty()
                && (!profile.equals(registeredProfile) || !infiniteRangeChannels.containsAll(desired));
    }
}
