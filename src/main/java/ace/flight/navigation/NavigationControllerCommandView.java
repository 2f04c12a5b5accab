/*
 * The commands one controller receives from one lease, stamped with the incarnation and authority
 * revision they were resolved against. A controller calls matches with its current incarnation and
 * revision before acting. target() fills in INHERIT for any axis without an explicit command.
 */
package ace.flight.navigation;

import java.util.Map;
import java.util.UUID;

/**
 * The commands one controller sees from one lease: participation, flight direction and axis
 * targets, stamped with the port state they were resolved against and their source. A source
 * generation of 0 means no lease.
 */
public record NavigationControllerCommandView(UUID nodeIncarnation, long localAuthorityRevision,
        NavigationControlCommand.Participation participation, NavigationControlCommand.Direction direction,
        Map<NavigationControlDomain.SemanticAxis, NavigationControlCommand.Axis> targets,
        long effectiveSourceGeneration, UUID effectiveSourceBootNonce, UUID planningContext) {
    public static final UUID NO_SOURCE_BOOT_NONCE = new UUID(0L, 0L);

    public NavigationControllerCommandView {
        // Unmodifiable copy. Map.copyOf rejects null keys and null values.
        targets = Map.copyOf(targets);
    }

    /** Absent axes inherit. */
    public NavigationControlCommand.Axis target(NavigationControlDomain.SemanticAxis axis) {
        // An axis with no entry gives INHERIT, never null.
        return targets.getOrDefault(axis, NavigationControlCommand.Axis.INHERIT);
    }

    /** True while the controller is still the incarnation, with the authority revision, resolved against. */
    public boolean matches(UUID incarnation, long authorityRevision) {
        // A replaced controller gets a new incarnation, and a changed authority advances the
        // revision. Either one makes the view stale.
        return nodeIncarnation.equals(incarnation) && localAuthorityRevision == authorityRevision;
    }
}
