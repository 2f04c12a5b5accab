/*
 * Holds, for each live lease, its last published commands together with its token, revision and
 * expiry, and merges them into one map from domain to command. The list and each command map are
 * copied when built, so later changes to the caller's collections do not show here.
 */
package ace.flight.navigation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Commands in force after lease arbitration: the latest publication of every live lease. */
public record NavigationEffectiveCommandFrame(List<Publication> publications) {
    public static final NavigationEffectiveCommandFrame EMPTY = new NavigationEffectiveCommandFrame(List.of());

    public NavigationEffectiveCommandFrame {
        publications = List.copyOf(publications);
    }

    /** Leases never share a domain, so every domain has at most one command. */
    public Map<NavigationControlDomain, NavigationControlCommand> commands() {
        HashMap<NavigationControlDomain, NavigationControlCommand> commands = new HashMap<>();
        // If two publications did name the same domain, the later one in list order would win the
        // putAll.
        for (Publication publication : publications) commands.putAll(publication.commands());
        return Map.copyOf(commands);
    }

    public record Publication(NavigationLeaseIdentity identity, NavigationLeaseBroker.LeaseToken token, long revision,
            long expiresAtNanos, Map<NavigationControlDomain, NavigationControlCommand> commands) {
        public Publication {
            commands = Map.copyOf(commands);
        }

        public boolean liveAt(long nowNanos) {
            // Comparing the difference with zero rather than the two values keeps the test right
            // across System.nanoTime wraparound; a publication is live strictly before its expiry.
            return nowNanos - expiresAtNanos < 0;
        }
    }
}
