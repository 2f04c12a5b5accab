/*
 * Contract between a navigation terminal and the computer it links to. The computer supplies
 * samples of the craft, thrusters and controllers, plus the settings and limits that guidance
 * needs. It also stands in for the lease broker that governs command publication: the terminal
 * acquires a lease on a set of control domains with its first commands, then renews it or
 * publishes newer command revisions under the returned lease, and finally releases it.
 * isNavigationDisplayPublicationLive lets the display check that a given revision is still in
 * force.
 */
package ace.flight.navigation;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * The computer a navigation terminal links to: it samples the craft and publishes the guidance
 * the route follower needs. Implemented by the flight control computer's block entity and by the
 * creative one (through its navigation bridge).
 */
public interface NavigationComputer {
    /** Thrusters as seen for the given vehicle sample; null when none can be read. */
    NavigationThrustSnapshot getNavigationThrustSnapshot(NavigationVehicleStateSnapshot vehicle);

    /** Fixed-wing guidance settings, or null when the craft is not flown as a fixed wing. */
    FixedWingGuidance.Settings getFixedWingNavigationSettings();

    /** Turn and speed limits for direct-force (creative) orbits. */
    CreativeOrbitGuidance.Limits getDirectOrbitLimits();

    /** The computer block's position. */
    BlockPos getBlockPos();

    /** Whether the computer lists a controller at the given position (the terminal's link is mutual). */
    boolean hasReciprocalControllerAt(BlockPos controllerPos);

    /** Drops the controller at the given position from the computer's links. */
    void removeControllerAt(BlockPos controllerPos);

    /** The latest sample of the craft; never null, but possibly stale. */
    NavigationVehicleStateSnapshot getNavigationVehicleStateSnapshot();

    /** Identity of the physics body the computer drives, or null when it has none. */
    @Nullable
    Object navigationBodyIdentity();

    /** The controllers the terminal may drive through this computer, sampled at the given game time. */
    NavigationControlNetworkSnapshot snapshotControlNetwork(BlockPos terminalPos, long gameTime);

    /** Takes the lease on the given domains and publishes its first commands at the given revision. */
    NavigationLeaseBroker.BundleResult tryAcquireAndPublishNavigationLease(NavigationLeaseIdentity identity,
            long topologyEpoch, Set<NavigationControlDomain> domains, long commandRevision,
            Map<NavigationControlDomain, NavigationControlCommand> commands);

    /**
     * Keeps an existing lease alive for the given identity and token, and the returned Status
     * reports whether it still holds.
     */
    NavigationLeaseBroker.Status renewNavigationLease(NavigationLeaseIdentity identity,
            NavigationLeaseBroker.LeaseToken token);

    /**
     * Replaces the commands under a lease with those of commandRevision, keyed by control domain.
     */
    NavigationLeaseBroker.Status publishNavigationCommands(NavigationLeaseIdentity identity,
            NavigationLeaseBroker.LeaseToken token, long commandRevision,
            Map<NavigationControlDomain, NavigationControlCommand> commands);

    /**
     * Gives up the lease named by the token. The Status reports how the broker handled the
     * release.
     */
    NavigationLeaseBroker.Status releaseNavigationLease(NavigationLeaseIdentity identity,
            NavigationLeaseBroker.LeaseToken token);

    /** Whether the lease still holds and the commands of the given revision are still being applied. */
    boolean isNavigationDisplayPublicationLive(NavigationLeaseBroker.LeaseToken token, long commandRevision,
            long nowNanos);
}
