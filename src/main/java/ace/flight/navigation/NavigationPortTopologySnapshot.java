/*
 * Holds the controller ports of one topology epoch and answers lease questions against them:
 * whether a domain is supported, which domains a local authority claims, and how each live lease
 * publication's commands split into per-port command views. Every lookup goes through port, which
 * matches both the index and the node incarnation, so a domain recorded for an older incarnation
 * finds no port. ResolvedBundle later checks whether the publication it came from is still the
 * current one.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Controller ports (loaded, linked controllers) of one topology epoch, keyed by port index. */
public record NavigationPortTopologySnapshot(long topologyEpoch, Map<Integer, Port> ports) {
    public NavigationPortTopologySnapshot {
        // Map.copyOf makes the map unmodifiable and rejects null keys or values.
        ports = Map.copyOf(ports);
    }

    public static NavigationPortTopologySnapshot empty(long topologyEpoch) {
        return new NavigationPortTopologySnapshot(topologyEpoch, Map.of());
    }

    /** The domain's controller is this port's incarnation and offers the domain. */
    public boolean supports(NavigationControlDomain domain) {
        Port port = port(domain);
        return port != null && port.capabilities().supports(domain);
    }

    public Set<NavigationControlDomain> locallyClaimedDomains(Set<NavigationControlDomain> domains) {
        LinkedHashSet<NavigationControlDomain> claimed = new LinkedHashSet<>();
        for (NavigationControlDomain domain : domains) {
            Port port = port(domain);
            // A domain whose port is absent or has a different incarnation is never reported as
            // claimed.
            if (port != null && port.localAuthority().claims(domain)) claimed.add(domain);
        }
        // Set.copyOf does not keep the insertion order gathered in the LinkedHashSet.
        return Set.copyOf(claimed);
    }

    /**
     * One bundle per live publication of a lease on this structure, with a view for every port
     * the publication commands. Commands for a replaced incarnation are dropped.
     */
    public List<ResolvedBundle> resolveBundles(NavigationEffectiveCommandFrame frame, long now, String dimensionId,
            UUID structureId, UUID bootNonce) {
        ArrayList<ResolvedBundle> bundles = new ArrayList<>();
        for (NavigationEffectiveCommandFrame.Publication publication : frame.publications()) {
            NavigationLeaseIdentity identity = publication.identity();
            // Publications expired at now, or made for another dimension or structure, are skipped
            // before any view is built.
            if (!publication.liveAt(now) || !identity.dimensionId().equals(dimensionId)
                    || !identity.structureId().equals(structureId)) continue;
            Map<Integer, NavigationControllerCommandView> views = new HashMap<>();
            for (Port port : ports.values()) {
                // Participation and direction start as INHERIT, so a port commanded only on an
                // axis still gets a complete view.
                NavigationControlCommand.Participation participation = NavigationControlCommand.Participation.INHERIT;
                NavigationControlCommand.Direction direction = NavigationControlCommand.Direction.INHERIT;
                EnumMap<NavigationControlDomain.SemanticAxis, NavigationControlCommand.Axis> targets =
                        new EnumMap<>(NavigationControlDomain.SemanticAxis.class);
                // A port this publication does not command gets no view. A publication that
                // matches no port still adds a bundle, with an empty view map.
                boolean commanded = false;
                for (var entry : publication.commands().entrySet()) {
                    NavigationControlDomain domain = entry.getKey();
                    if (domain.controllerIndex() != port.index()
                            || !domain.nodeIncarnation().equals(port.nodeIncarnation()))
                        continue;
                    commanded = true;
                    // Any command other than participation or direction is taken as an axis
                    // target, and its domain is read as an Axis to key the target by semantic
                    // axis.
                    if (entry.getValue() instanceof NavigationControlCommand.Participation p) participation = p;
                    else if (entry.getValue() instanceof NavigationControlCommand.Direction d) direction = d;
                    else targets.put(((NavigationControlDomain.Axis) domain).semanticAxis(),
                            (NavigationControlCommand.Axis) entry.getValue());
                }
                // The view records the port's local-authority revision at resolution time,
                // together with the lease token id, boot nonce and planning session.
                if (commanded) views.put(port.index(), new NavigationControllerCommandView(port.nodeIncarnation(),
                        port.localAuthorityRevision(), participation, direction, targets, publication.token().id(),
                        bootNonce, identity.planningSession()));
            }
            bundles.add(new ResolvedBundle(identity, publication.token(), publication.revision(), views));
        }
        return List.copyOf(bundles);
    }

    private Port port(NavigationControlDomain domain) {
        Port port = ports.get(domain.controllerIndex());
        // The index alone is not enough: a port rebuilt under a new incarnation at the same index
        // yields null here.
        return port != null && port.nodeIncarnation().equals(domain.nodeIncarnation()) ? port : null;
    }

    public record Port(int index, UUID nodeIncarnation, NavigationControllerCapabilities capabilities,
            long localAuthorityRevision, long forwardRevision, NavigationLocalAuthoritySnapshot localAuthority) {
    }

    /** The views one lease publication resolved to, keyed by port index. */
    public record ResolvedBundle(NavigationLeaseIdentity identity, NavigationLeaseBroker.LeaseToken token,
            long revision,
            Map<Integer, NavigationControllerCommandView> views) {
        public ResolvedBundle {
            // The views become an unmodifiable copy that rejects null entries.
            views = Map.copyOf(views);
        }

        /** Still current while the frame holds this very publication and its lease has not expired. */
        public boolean isCurrentIn(NavigationEffectiveCommandFrame frame, long now) {
            // Both the token and the revision must match, so a newer revision of the same lease
            // makes this bundle stale, as does expiry at now.
            return frame.publications().stream().anyMatch(p -> p.token().equals(token) && p.revision() == revision
                    && p.liveAt(now));
        }
    }
}
