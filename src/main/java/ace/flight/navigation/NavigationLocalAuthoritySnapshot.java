/*
 * Answers whether a controller's local authority covers a domain. A redstone-only controller
 * covers everything. Otherwise an axis domain is covered through the claimed axis set and every
 * other domain through the single participation flag. The axis set is copied when the record is
 * built.
 */
package ace.flight.navigation;

import java.util.Set;

/**
 * Domains a controller holds locally (a pilot's manual input, or redstone-only operation), which
 * navigation may not lease. A redstone-only controller holds all of its domains.
 */
public record NavigationLocalAuthoritySnapshot(long revision, boolean participationClaimed,
        Set<NavigationControlDomain.SemanticAxis> claimedTargetAxes, boolean redstoneOnly) {
    public NavigationLocalAuthoritySnapshot {
        claimedTargetAxes = Set.copyOf(claimedTargetAxes);
    }

    public NavigationLocalAuthoritySnapshot(long revision, boolean participationClaimed,
            Set<NavigationControlDomain.SemanticAxis> claimedTargetAxes) {
        // The three-argument form never marks the controller as redstone-only.
        this(revision, participationClaimed, claimedTargetAxes, false);
    }

    public boolean claims(NavigationControlDomain domain) {
        if (redstoneOnly) return true;
        return domain instanceof NavigationControlDomain.Axis axis
                ? claimedTargetAxes.contains(axis.semanticAxis()) : participationClaimed;
    }
}
