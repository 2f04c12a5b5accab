/*
 * Immutable result of NavigationRouteRequirements.resolve. NavigationRouteCommandFactory reads it
 * to build per-domain commands, and sameLeaseContractAs compares two of them to decide whether a
 * lease may go on. The fingerprint, slot generation and topology epoch tie it to the exact profile
 * version and network state it was resolved against.
 */
package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Controllers a waypoint route drives, resolved for one profile binding and topology epoch: the
 * body velocity controller, the angular velocity controller and the flight controller (each bound
 * whenever present, and driven when the route's attitude modes need it), and the altitude and
 * attitude holds the route switches off. Settings are null for a controller the route does not
 * drive.
 */
public record NavigationRouteBinding(NavigationProfileFingerprint profileFingerprint, long slotGeneration,
        long topologyEpoch, NavigationForwardReferenceSnapshot forwardReference, Controller velocityController,
        @Nullable Controller angularVelocityController, @Nullable Controller flightController,
        List<Controller> altitudeSuppressors, List<Controller> attitudeSuppressors,
        NavigationControllerSettings.BodyVelocity velocitySettings,
        NavigationControllerSettings.@Nullable BodyAngularVelocity angularVelocitySettings,
        NavigationControllerSettings.@Nullable MouseFlight flightSettings, Set<NavigationControlDomain> domains) {
    public NavigationRouteBinding {
        // Only the velocity controller is mandatory; the angular and flight controllers and their
        // settings may be null. The copies make the lists and domain set unmodifiable and reject
        // null elements.
        Objects.requireNonNull(velocityController, "velocityController");
        altitudeSuppressors = List.copyOf(altitudeSuppressors);
        attitudeSuppressors = List.copyOf(attitudeSuppressors);
        domains = Set.copyOf(domains);
    }

    /** One bound controller node, as resolved against its local authority revision. */
    public record Controller(int index, NavigationControllerKind kind, UUID nodeIncarnation,
            long localAuthorityRevision) {
        /**
         * Keeps the node's identity and authority revision only; its settings are held separately
         * in the binding.
         */
        static Controller of(NavigationControllerSnapshot node) {
            return new Controller(node.index(), node.kind(), node.nodeIncarnation(), node.localAuthorityRevision());
        }
    }

    public BodyForwardFacing bodyForward() {
        return forwardReference.facing();
    }

    /** Altitude suppressors first, then attitude suppressors. */
    public List<Controller> suppressors() {
        // Builds a new unmodifiable list on each call; nothing is deduplicated.
        List<Controller> all = new ArrayList<>(altitudeSuppressors);
        all.addAll(attitudeSuppressors);
        return List.copyOf(all);
    }

    /**
     * The same lease may go on only for the same profile binding, epoch, domains and body forward
     * (a follower keeps its body forward). Settings and authority revisions may change under it.
     */
    public boolean sameLeaseContractAs(NavigationRouteBinding other) {
        // The fingerprint is compared with equals, so id, revision and content hash must all
        // match; domains are compared as sets, so their order does not matter.
        return other != null && Objects.equals(profileFingerprint, other.profileFingerprint)
                && slotGeneration == other.slotGeneration && topologyEpoch == other.topologyEpoch
                && domains.equals(other.domains) && bodyForward() == other.bodyForward();
    }
}
