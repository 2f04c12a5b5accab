/*
 * Immutable result of a successful NavigationPlanRequirements.resolve. It names the velocity,
 * altitude and optional attitude controllers by index and node incarnation, together with the
 * domains the plan's lease must hold.
 */
package ace.flight.navigation;

import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Controllers a direct fly-to plan drives: body velocity (X/Z), altitude hold and, when the profile
 * asks for it, attitude hold. Domains are everything the lease covers, including the participation
 * of every other controller, which the plan switches off. An absent attitude hold has index 0.
 */
public record NavigationPlanBinding(int velocityControllerIndex, UUID velocityNodeIncarnation,
        int altitudeControllerIndex, UUID altitudeNodeIncarnation, int attitudeControllerIndex,
        @Nullable UUID attitudeNodeIncarnation, boolean usesAttitudeHold, Set<NavigationControlDomain> domains) {
    public NavigationPlanBinding {
        // Set.copyOf yields an unmodifiable set, rejects nulls and does not keep the caller's
        // insertion order.
        domains = Set.copyOf(domains);
    }
}
