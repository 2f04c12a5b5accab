/*
 * Keeps one immutable Configuration (enabled flag, controller snapshots, port topology and
 * accepted terminal positions) and rebuilds it in publish when the forward revision, terminal
 * links, enabled flag or controllers change. Terminal calls (acquire, renew, publishCommands,
 * release) are checked against that configuration and then handed to a NavigationLeaseBroker.
 * observeMain and observePhysics feed a pause tracker, so time spent paused is credited back to
 * leases, and observeMain also expires old leases. resolve pairs the configuration with the
 * broker's effective commands in a Frame, and canCommit later confirms that the frame still
 * matches. Every method that changes state is synchronized; configuration() reads the volatile
 * field without the lock.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/** Publishes controller ports and brokers command leases between flight terminals and controllers. */
public final class CreativeNavigationBridge {
    /**
     * nodeId(index) reads the node list at index minus one, so the five values 1 to 5 each map to
     * one of the five ids generated per instance.
     */
    public static final int ATTITUDE = 1;
    public static final int ALTITUDE = 2;
    public static final int VELOCITY = 3;
    public static final int ANGULAR = 4;
    public static final int FLIGHT_TERMINAL = 5;
    /**
     * One TTL serves both the lease broker and the pause tracker.
     */
    public static final long TTL_NANOS = 750_000_000L;

    public boolean isPublished(NavigationLeaseBroker.LeaseToken token, long revision, long nowNanos) { return broker.isPublished(token, revision, nowNanos); }

    /**
     * Random per bridge instance and passed into every bundle resolution.
     */
    private final UUID bootNonce = UUID.randomUUID();
    private final List<UUID> nodes = List.of(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID());
    private final NavigationLeaseBroker broker = new NavigationLeaseBroker(0, TTL_NANOS);
    private final NavigationSimulationPauseTracker pause = new NavigationSimulationPauseTracker();
    /**
     * Starts disabled, with revision 0 and an empty epoch-0 topology, so acquire and renew fail
     * until a publish enables it.
     */
    private volatile Configuration configuration = new Configuration(false, 0, 0, NavigationPortTopologySnapshot.empty(0), List.of(), Set.of());
    /**
     * -1 makes the first publish count as a basis change unless forwardRevision is itself -1.
     */
    private long basisRevision = -1;

    public UUID nodeId(int index) { return nodes.get(index - 1); }
    public Configuration configuration() { return configuration; }

    public synchronized void publish(
            boolean enabled, List<NavigationControllerSnapshot> requested, Set<Long> reciprocalTerminals,
            long forwardRevision, long now
    ) {
        Configuration before = configuration;
        ArrayList<NavigationControllerSnapshot> revised = new ArrayList<>();
        for (NavigationControllerSnapshot node : requested) {
            // Matched by index; a controller with no earlier snapshot starts at authority revision
            // 0.
            NavigationControllerSnapshot previous = before.controllers().stream().filter(n -> n.index() == node.index()).findFirst().orElse(null);
            // Any change of participation claim, claimed axes or redstone mode bumps the authority revision.
            NavigationLocalAuthoritySnapshot authority = node.localAuthority();
            // Example: a previous revision of 3 with participation toggled becomes 4; unchanged
            // claims keep 3.
            long authorityRevision = previous == null ? 0 : previous.localAuthorityRevision();
            if (previous != null && (previous.localAuthority().participationClaimed() != authority.participationClaimed()
                    || !previous.localAuthority().claimedTargetAxes().equals(authority.claimedTargetAxes())
                    || previous.localAuthority().redstoneOnly() != authority.redstoneOnly())) authorityRevision++;
            // Mouse-flight controllers supply their own authority revision.
            if (node.kind() == NavigationControllerKind.MOUSE_FLIGHT) authorityRevision = authority.revision();
            authority = new NavigationLocalAuthoritySnapshot(
                    authorityRevision, authority.participationClaimed(), authority.claimedTargetAxes(), authority.redstoneOnly());
            revised.add(new NavigationControllerSnapshot(node.index(), node.position(), node.blockDescriptionId(), node.loaded(),
                    node.linkedToComputer(), node.contributing(), node.kind(), node.settings(), node.inputs(),
                    node.nodeIncarnation(), node.capabilities(), authorityRevision, authority));
        }
        // List.copyOf throws on null elements, so a null snapshot fails here before anything is
        // published.
        revised = new ArrayList<>(List.copyOf(revised));
        boolean basisChanged = basisRevision != forwardRevision;
        boolean linksChanged = !before.terminals().equals(reciprocalTerminals);
        // Compares only identity fields (incarnation, kind, capabilities, loaded, linked);
        // settings and authority changes alone do not move the epoch.
        boolean topologyChanged = before.controllers().size() != revised.size()
                || revised.stream().anyMatch(node -> before.controllers().stream().noneMatch(old ->
                        old.index() == node.index() && old.nodeIncarnation().equals(node.nodeIncarnation())
                                && old.kind() == node.kind() && old.capabilities().equals(node.capabilities())
                                && old.loaded() == node.loaded() && old.linkedToComputer() == node.linkedToComputer()));
        // With nothing changed, neither revision advances, but a disabled bridge still revokes all
        // leases on every call.
        if (!basisChanged && !linksChanged && before.enabled() == enabled && before.controllers().equals(revised)) {
            if (!enabled) broker.revokeAll(now);
            return;
        }

        // Only basis, link or controller identity changes advance the topology epoch.
        long epoch = before.topology().topologyEpoch();
        // The broker learns of the new epoch before ports are rebuilt or commands preempted.
        if (basisChanged || linksChanged || topologyChanged) {
            epoch++;
            broker.advanceTopology(epoch, now);
        }
        basisRevision = forwardRevision;
        // Ports are keyed by controller index, so a later snapshot with the same index replaces an
        // earlier one.
        HashMap<Integer, NavigationPortTopologySnapshot.Port> ports = new HashMap<>();
        for (NavigationControllerSnapshot node : revised) {
            // Only loaded nodes linked to the computer get a port.
            if (node.loaded() && node.linkedToComputer())
                ports.put(node.index(), new NavigationPortTopologySnapshot.Port(
                        node.index(), node.nodeIncarnation(), node.capabilities(), node.localAuthorityRevision(), forwardRevision, node.localAuthority()));
        }
        NavigationPortTopologySnapshot topology = new NavigationPortTopologySnapshot(epoch, ports);

        // Preempt commands for domains the new topology no longer supports before publishing it.
        Set<NavigationControlDomain> invalid = broker.effectiveFrame().commands().keySet().stream()
                .filter(domain -> !topology.supports(domain)).collect(Collectors.toSet());
        broker.preemptDomains(invalid, now);
        // Disabling revokes leases after preemption, and the configuration is still republished
        // with the new revision.
        if (!enabled) broker.revokeAll(now);
        // A controller with no old entry at its index, or one whose tuning differs, counts as a
        // change; controlRevision rises by at most one per publish.
        boolean tuningChanged = revised.stream().anyMatch(node -> before.controllers().stream().noneMatch(old ->
                old.index() == node.index() && sameTuning(old.settings(), node.settings())));
        configuration = new Configuration(enabled, before.revision() + 1, before.controlRevision() + (tuningChanged ? 1 : 0),
                topology, revised, reciprocalTerminals);
    }

    /**
     * The pause tracker reports paused time; crediting it before expiry keeps leases from lapsing
     * across a pause.
     */
    public synchronized void observeMain(long now, boolean paused) {
        long elapsed = pause.observeMain(now, TTL_NANOS);
        // Time spent paused is credited back to the leases so it does not count toward their age.
        if (elapsed > 0) broker.compensateForSimulationPause(elapsed);
        broker.expireLeases(now);
    }
    /**
     * Credits paused time but never expires leases; expiry happens only in observeMain.
     */
    public synchronized void observePhysics(long now, boolean paused) {
        long elapsed = pause.observePhysics(now, TTL_NANOS, paused);
        if (elapsed > 0) broker.compensateForSimulationPause(elapsed);
    }

    public synchronized NavigationLeaseBroker.BundleResult acquire(
            NavigationLeaseIdentity identity, long requestedTopology, Set<NavigationControlDomain> domains, long revision,
            Map<NavigationControlDomain, NavigationControlCommand> commands, long now
    ) {
        // Checks run in order: bridge enabled, terminal known, no locally claimed domains, all
        // domains supported.
        if (!configuration.enabled()) return failure(NavigationLeaseBroker.Status.COMPUTER_INACTIVE);
        if (!configuration.terminals().contains(identity.terminalPosition()))
            return failure(NavigationLeaseBroker.Status.INVALID_IDENTITY);
        // The broker still receives a request with no domains before the conflict is returned, and
        // the result lists the claimed domains.
        if (!configuration.topology().locallyClaimedDomains(domains).isEmpty()) {
            broker.tryAcquire(identity, requestedTopology, Set.of(), now);
            return new NavigationLeaseBroker.BundleResult(NavigationLeaseBroker.Status.CONFLICT, null,
                    configuration.topology().locallyClaimedDomains(domains));
        }
        if (domains.stream().anyMatch(d -> !configuration.topology().supports(d))) {
            broker.tryAcquire(identity, requestedTopology, Set.of(), now);
            return failure(NavigationLeaseBroker.Status.INVALID_DOMAIN);
        }
        // Only after every local check passes are the lease taken and the commands published
        // together.
        return broker.tryAcquireAndPublish(identity, requestedTopology, domains, revision, commands, now);
    }
    /**
     * Same enabled and terminal checks as acquire, with no domain checks.
     */
    public synchronized NavigationLeaseBroker.Status renew(NavigationLeaseIdentity identity, NavigationLeaseBroker.LeaseToken token, long now) {
        if (!configuration.enabled()) return NavigationLeaseBroker.Status.COMPUTER_INACTIVE;
        if (!configuration.terminals().contains(identity.terminalPosition())) return NavigationLeaseBroker.Status.INVALID_IDENTITY;
        return broker.renew(identity, token, now);
    }
    public synchronized NavigationLeaseBroker.Status publishCommands(
            NavigationLeaseIdentity identity, NavigationLeaseBroker.LeaseToken token, long revision,
            Map<NavigationControlDomain, NavigationControlCommand> commands, long now
    ) {
        if (!configuration.enabled()) return NavigationLeaseBroker.Status.COMPUTER_INACTIVE;
        if (!configuration.terminals().contains(identity.terminalPosition())) return NavigationLeaseBroker.Status.INVALID_IDENTITY;
        // Any unsupported domain releases the whole lease rather than dropping only that command.
        if (commands.keySet().stream().anyMatch(d -> !configuration.topology().supports(d))) {
            broker.release(identity, token, now);
            return NavigationLeaseBroker.Status.INVALID_DOMAIN;
        }
        return broker.publish(identity, token, revision, commands, now);
    }
    /**
     * Release skips the enabled and terminal checks, so a terminal can give up its lease after
     * being disabled or unlinked.
     */
    public synchronized NavigationLeaseBroker.Status release(NavigationLeaseIdentity identity, NavigationLeaseBroker.LeaseToken token, long now) {
        return broker.release(identity, token, now);
    }
    /**
     * Disables the bridge and clears terminals but keeps topology and controllers; the new
     * Configuration object makes every earlier Frame fail canCommit.
     */
    public synchronized void invalidate(long now) {
        broker.revokeAll(now);
        Configuration c = configuration;
        configuration = new Configuration(false, c.revision() + 1, c.controlRevision(), c.topology(), c.controllers(), Set.of());
    }

    /** Resolves the current configuration and effective commands into one frame. */
    public synchronized Frame resolve(NavigationVehicleStateSnapshot vehicle, long now) {
        // Reads the configuration once so that bundles, filtering and the Frame all use the same
        // snapshot.
        Configuration c = configuration;
        NavigationEffectiveCommandFrame frame = broker.effectiveFrame();
        // Empty when disabled or the vehicle is unavailable; bundles from terminals no longer
        // linked are dropped.
        List<NavigationPortTopologySnapshot.ResolvedBundle> bundles = c.enabled() && vehicle.available()
                ? c.topology().resolveBundles(frame, now, vehicle.dimensionId(), vehicle.structureId(), bootNonce).stream()
                .filter(b -> c.terminals().contains(b.identity().terminalPosition())).toList() : List.of();
        HashMap<Integer, NavigationControllerCommandView> views = new HashMap<>();
        // If two bundles share a controller index, the later bundle's view wins through putAll.
        for (NavigationPortTopologySnapshot.ResolvedBundle bundle : bundles) views.putAll(bundle.views());
        return new Frame(c, bundles, views);
    }
    /** Checks that the frame's configuration and bundles are still current. */
    public synchronized boolean canCommit(Frame frame, long now) {
        // Reference comparison: any publish past the early return, or invalidate, replaces the
        // configuration and fails older frames.
        return frame.configuration() == configuration && frame.bundles().stream().allMatch(b -> b.isCurrentIn(broker.effectiveFrame(), now)
                && configuration.terminals().contains(b.identity().terminalPosition()));
    }

    /**
     * A failure carries no token and no conflicting domains.
     */
    public static NavigationLeaseBroker.BundleResult failure(NavigationLeaseBroker.Status status) { return new NavigationLeaseBroker.BundleResult(status, null, Set.of()); }

    /**
     * For attitude and altitude holds only the listed gains (and body forward) count as tuning;
     * other settings types compare with equals.
     */
    private static boolean sameTuning(NavigationControllerSettings a, NavigationControllerSettings b) {
        if (a instanceof NavigationControllerSettings.AttitudeHold x && b instanceof NavigationControllerSettings.AttitudeHold y)
            return x.kp() == y.kp() && x.kd() == y.kd() && x.bodyForward() == y.bodyForward();
        if (a instanceof NavigationControllerSettings.AltitudeHold x && b instanceof NavigationControllerSettings.AltitudeHold y)
            return x.kp() == y.kp() && x.kd() == y.kd();
        return a.equals(b);
    }

    public record Configuration(boolean enabled, long revision, long controlRevision, NavigationPortTopologySnapshot topology,
                                List<NavigationControllerSnapshot> controllers, Set<Long> terminals) {
        /**
         * Copies keep the record immutable; List.copyOf and Set.copyOf also reject null elements.
         */
        public Configuration { controllers = List.copyOf(controllers); terminals = Set.copyOf(terminals); }
    }
    public record Frame(Configuration configuration, List<NavigationPortTopologySnapshot.ResolvedBundle> bundles,
                        Map<Integer, NavigationControllerCommandView> views) {
        /**
         * Copied so that callers cannot change a frame after resolve has returned it.
         */
        public Frame { bundles = List.copyOf(bundles); views = Map.copyOf(views); }
    }
}
