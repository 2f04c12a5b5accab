/*
 * Keeps the leases in a map from lease id, in insertion order, along with a topology epoch. A
 * holder acquires a set of domains to get a token, then publishes command revisions against it. It
 * must renew the lease before the lifetime runs out. effectiveFrame collects the latest
 * publications for the command side. Acquire, renew, publish and advanceTopology first drop the
 * leases already expired at the given time, so a stale token then answers NOT_HELD.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Arbitrates command authority over control domains between lease holders. A lease covers a set of
 * domains; no two live leases share a domain, so the first holder keeps it until it releases, is
 * preempted or revoked, or fails to renew within the lifetime. A holder acquiring again replaces
 * its own previous lease. Times are System.nanoTime values.
 */
public final class NavigationLeaseBroker {
    /**
     * Lifetime added to the current time at acquire and at every renew; the constructor keeps it
     * positive.
     */
    private final long ttlNanos;
    private long topologyEpoch;
    /**
     * Ids start at 1 and only grow, so the token of a released or expired lease cannot match a
     * later lease.
     */
    private long nextLeaseId = 1;
    /**
     * Insertion order is the order in which effectiveFrame lists the publications.
     */
    private final LinkedHashMap<Long, Lease> leases = new LinkedHashMap<>();

    public NavigationLeaseBroker(long topologyEpoch, long ttlNanos) {
        if (ttlNanos <= 0) throw new IllegalArgumentException("lease ttl must be positive");
        this.topologyEpoch = topologyEpoch;
        this.ttlNanos = ttlNanos;
    }

    public enum Status {
        ACQUIRED, RENEWED, PUBLISHED, RELEASED,
        COMPUTER_INACTIVE, INVALID_IDENTITY, INVALID_DOMAIN, INVALID_COMMAND,
        CONFLICT, TOPOLOGY_MISMATCH, NOT_HELD, STALE_REVISION
    }

    /** The id doubles as the command source generation; it is never 0. */
    public record LeaseToken(long id, long topologyEpoch) {
    }

    public record BundleResult(Status status, LeaseToken token, Set<NavigationControlDomain> conflicts) {
        public BundleResult {
            Objects.requireNonNull(status, "status");
            conflicts = Set.copyOf(conflicts);
        }

        public boolean succeeded() {
            return status == Status.ACQUIRED;
        }
    }

    private static final class Lease {
        final NavigationLeaseIdentity identity;
        final LeaseToken token;
        final Set<NavigationControlDomain> domains;
        long expiresAt;
        /**
         * -1 until the first publish, so a first revision of 0 or more is accepted. commands stays
         * null until then, which keeps the lease out of effectiveFrame and makes isPublished
         * false.
         */
        long revision = -1;
        Map<NavigationControlDomain, NavigationControlCommand> commands;

        Lease(NavigationLeaseIdentity identity, LeaseToken token, Set<NavigationControlDomain> domains,
                long expiresAt) {
            this.identity = identity;
            this.token = token;
            this.domains = domains;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Drops the holder's previous lease, then grants the domains if the topology is current and no
     * other lease holds any of them. An empty set only drops the previous lease.
     */
    public BundleResult tryAcquire(NavigationLeaseIdentity identity, long requestedTopology,
            Set<NavigationControlDomain> domains, long now) {
        // The holder's previous lease is removed before any check, so even a refused request
        // leaves that holder with no lease. For example, asking again with a stale epoch ends with
        // TOPOLOGY_MISMATCH and nothing held.
        expireLeases(now);
        leases.values().removeIf(lease -> lease.identity.sameHolder(identity));
        if (requestedTopology != topologyEpoch) return failure(Status.TOPOLOGY_MISMATCH);
        if (domains.isEmpty()) return failure(Status.INVALID_DOMAIN);
        LinkedHashSet<NavigationControlDomain> conflicts = new LinkedHashSet<>();
        for (Lease lease : leases.values()) {
            // Every clashing domain is collected, not just the first, so the CONFLICT result lists
            // all of them.
            for (NavigationControlDomain domain : domains) if (lease.domains.contains(domain)) conflicts.add(domain);
        }
        if (!conflicts.isEmpty()) return new BundleResult(Status.CONFLICT, null, conflicts);
        LeaseToken token = new LeaseToken(nextLeaseId++, topologyEpoch);
        // Set.copyOf stores the domains separately from the caller's set, so later changes to that
        // set do not alter the lease.
        leases.put(token.id(), new Lease(identity, token, Set.copyOf(domains), now + ttlNanos));
        return new BundleResult(Status.ACQUIRED, token, Set.of());
    }

    /** Acquires and publishes the first bundle at once; a refused publish gives the lease back. */
    public BundleResult tryAcquireAndPublish(NavigationLeaseIdentity identity, long requestedTopology,
            Set<NavigationControlDomain> domains, long revision,
            Map<NavigationControlDomain, NavigationControlCommand> commands, long now) {
        BundleResult acquired = tryAcquire(identity, requestedTopology, domains, now);
        if (!acquired.succeeded()) return acquired;
        Status published = publish(identity, acquired.token(), revision, commands, now);
        if (published == Status.PUBLISHED) return acquired;
        // Removing by id undoes only the new grant; the holder's earlier lease was already dropped
        // by tryAcquire and is not restored.
        leases.remove(acquired.token().id());
        return failure(published);
    }

    public Status renew(NavigationLeaseIdentity identity, LeaseToken token, long now) {
        expireLeases(now);
        Lease lease = lease(token);
        if (lease == null) return Status.NOT_HELD;
        // The identity must match in full, task and planning session included, unlike the looser
        // sameHolder test used at acquire.
        if (!lease.identity.equals(identity)) return Status.INVALID_IDENTITY;
        lease.expiresAt = now + ttlNanos;
        return Status.RENEWED;
    }

    /**
     * Replaces the lease's commands. Every command must be of the kind its domain takes, on a
     * domain the lease holds, and the revision must be newer than the last one published.
     */
    public Status publish(NavigationLeaseIdentity identity, LeaseToken token, long revision,
            Map<NavigationControlDomain, NavigationControlCommand> commands, long now) {
        expireLeases(now);
        Lease lease = lease(token);
        if (lease == null) return Status.NOT_HELD;
        if (!lease.identity.equals(identity)) return Status.INVALID_IDENTITY;
        // Domain and kind checks run before the revision test, so a bad command reports
        // INVALID_DOMAIN or INVALID_COMMAND even with a stale revision. Any failure leaves the
        // earlier commands and revision in place. An empty map passes these checks and still
        // advances the revision.
        for (var entry : commands.entrySet()) {
            if (!lease.domains.contains(entry.getKey())) return Status.INVALID_DOMAIN;
            if (entry.getValue() == null || !NavigationControlCommand.matches(entry.getKey(), entry.getValue()))
                return Status.INVALID_COMMAND;
        }
        if (revision <= lease.revision) return Status.STALE_REVISION;
        lease.revision = revision;
        lease.commands = Map.copyOf(commands);
        return Status.PUBLISHED;
    }

    public Status release(NavigationLeaseIdentity identity, LeaseToken token, long now) {
        // Unlike the other calls, this does not expire leases first, so a lease past its expiry
        // but not yet swept can still be released.
        Lease lease = lease(token);
        if (lease == null) return Status.NOT_HELD;
        if (!lease.identity.equals(identity)) return Status.INVALID_IDENTITY;
        leases.remove(token.id());
        return Status.RELEASED;
    }

    /** True while the lease is live and its latest publication is this revision. */
    public boolean isPublished(LeaseToken token, long revision, long nowNanos) {
        Lease lease = lease(token);
        // No sweep runs here, so expiry is tested directly; the revision must be equal to the
        // latest one, not merely older or newer.
        return lease != null && lease.commands != null && lease.revision == revision && nowNanos - lease.expiresAt < 0;
    }

    public void revokeAll(long now) {
        leases.clear();
    }

    /** Later epochs only; leases live on, but new ones must name the new epoch. */
    public void advanceTopology(long epoch, long now) {
        // An epoch that is equal or lower is ignored, so the epoch never moves backwards; existing
        // tokens stay usable because lease lookup does not compare them with it.
        if (epoch > topologyEpoch) topologyEpoch = epoch;
        expireLeases(now);
    }

    /** Revokes every lease holding any of the domains; a bundle stands or falls as a whole. */
    public void preemptDomains(Set<NavigationControlDomain> domains, long now) {
        if (domains.isEmpty()) return;
        // A lease that loses one domain loses all of them; a lease on A and B is revoked when only
        // B is preempted.
        leases.values().removeIf(lease -> lease.domains.stream().anyMatch(domains::contains));
    }

    /** Paused time does not count toward any lease's age. */
    public void compensateForSimulationPause(long elapsedNanos) {
        if (elapsedNanos <= 0) return;
        // Shifting every expiry by the pause keeps the remaining lifetime: 300 ms left before a 5
        // s pause is still 300 ms afterwards.
        for (Lease lease : leases.values()) lease.expiresAt += elapsedNanos;
    }

    public void expireLeases(long now) {
        // A lease expires exactly at expiresAt, the same boundary that Publication.liveAt and
        // isPublished use.
        leases.values().removeIf(lease -> now - lease.expiresAt >= 0);
    }

    /**
     * This does not expire leases first; each publication carries its expiry, so a reader can test
     * liveAt itself.
     */
    public NavigationEffectiveCommandFrame effectiveFrame() {
        ArrayList<NavigationEffectiveCommandFrame.Publication> publications = new ArrayList<>();
        for (Lease lease : leases.values()) {
            if (lease.commands != null) publications.add(new NavigationEffectiveCommandFrame.Publication(
                    lease.identity, lease.token, lease.revision, lease.expiresAt, lease.commands));
        }
        return new NavigationEffectiveCommandFrame(publications);
    }

    private Lease lease(LeaseToken token) {
        Lease lease = token == null ? null : leases.get(token.id());
        // A token with a known id but a different epoch or id pairing is treated as not held.
        return lease != null && lease.token.equals(token) ? lease : null;
    }

    private static BundleResult failure(Status status) {
        return new BundleResult(status, null, Set.of());
    }
}
