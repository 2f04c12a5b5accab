/*
 * Filters the network to loaded, computer-linked controllers and requires exactly one velocity and
 * one altitude controller, plus an attitude hold when one is requested. It then gathers the
 * participation and axis domains the plan must hold into a binding. Checks run in a fixed order:
 * missing or ambiguous controllers first, then local-authority claims over the gathered domains,
 * then domains a controller does not support. The first failure becomes the Result, with no
 * binding.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves which controllers of the control network a direct fly-to plan drives. It needs exactly
 * one body velocity controller (participation, X and Z; Y is bound when offered so it can be
 * suppressed), one altitude hold and, when requested, one attitude hold. Every other usable
 * controller is bound by its participation so the plan can switch it off. A domain held locally (a
 * pilot, redstone-only operation) refuses the plan.
 */
public final class NavigationPlanRequirements {
    private NavigationPlanRequirements() {
    }

    public enum Status {READY, MISSING_CONTROLLER, AMBIGUOUS_CONTROLLER, UNSUPPORTED_DOMAIN, LOCAL_AUTHORITY_CONFLICT}

    /**
     * binding is non-null only for READY; every refusal path builds its Result with null.
     */
    public record Result(Status status, String reason, @Nullable NavigationPlanBinding binding) {
        public boolean ready() {
            return status == Status.READY;
        }
    }

    /**
     * requestAttitudeHold only decides whether a missing or ambiguous attitude hold refuses the
     * plan, and it is stored in the binding as usesAttitudeHold.
     */
    public static Result resolve(NavigationControlNetworkSnapshot network, boolean requestAttitudeHold) {
        List<NavigationControllerSnapshot> usable = usable(network);
        List<NavigationControllerSnapshot> velocity = ofKind(usable, NavigationControllerKind.BODY_VELOCITY);
        List<NavigationControllerSnapshot> altitude = ofKind(usable, NavigationControllerKind.ALTITUDE_HOLD);
        List<NavigationControllerSnapshot> attitude = ofKind(usable, NavigationControllerKind.ATTITUDE_HOLD);
        // The order fixes which reason wins when several roles fail. With no velocity controller
        // and two altitude holds, the result is missing_velocity_controller.
        Result refused = requireOne(velocity, "velocity_controller");
        if (refused == null) refused = requireOne(altitude, "altitude_controller");
        if (refused == null && requestAttitudeHold) refused = requireOne(attitude, "attitude_hold");
        if (refused != null) return refused;
        // Both lists hold exactly one node here, because requireOne passed for each.
        NavigationControllerSnapshot v = velocity.getFirst();
        NavigationControllerSnapshot a = altitude.getFirst();
        // An attitude hold that is not requested is still named when there is only one; it is
        // switched off like every other controller.
        NavigationControllerSnapshot h = attitude.size() == 1 ? attitude.getFirst() : null;
        LinkedHashSet<NavigationControlDomain> domains = new LinkedHashSet<>();
        List<String> unsupported = new ArrayList<>();
        bind(domains, unsupported, v, NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X,
                NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z);
        // Y is added only when the controller lists it among its axes, so a controller without Y
        // is not reported as unsupported.
        if (v.capabilities().axes().contains(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y))
            bind(domains, unsupported, v, NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y);
        bind(domains, unsupported, a, NavigationControlDomain.SemanticAxis.ALTITUDE);
        // Comparing by reference is enough because v and a are elements of this same list. The
        // attitude hold, if any, is bound here by participation only.
        for (NavigationControllerSnapshot node : usable) {
            if (node != v && node != a) bind(domains, unsupported, node);
        }
        Result failure = refuse(usable, domains, unsupported);
        if (failure != null) return failure;
        // An absent attitude hold is recorded as index 0 with a null incarnation. When the hold
        // was requested, h is never null here, since requireOne would have refused.
        return new Result(Status.READY, "ready", new NavigationPlanBinding(v.index(), v.nodeIncarnation(), a.index(),
                a.nodeIncarnation(), h == null ? 0 : h.index(), h == null ? null : h.nodeIncarnation(),
                requestAttitudeHold, domains));
    }

    /** Loaded controllers linked to the computer: the ones with a port. */
    static List<NavigationControllerSnapshot> usable(NavigationControlNetworkSnapshot network) {
        return network.controllers().stream().filter(node -> node.loaded() && node.linkedToComputer()).toList();
    }

    static List<NavigationControllerSnapshot> ofKind(List<NavigationControllerSnapshot> nodes,
            NavigationControllerKind kind) {
        return nodes.stream().filter(node -> node.kind() == kind).toList();
    }

    @Nullable
    private static Result requireOne(List<NavigationControllerSnapshot> nodes, String role) {
        // An empty list means missing, more than one means ambiguous, and null means exactly one.
        // Example: two altitude holds give AMBIGUOUS_CONTROLLER with reason
        // ambiguous_altitude_controller.
        if (nodes.isEmpty()) return new Result(Status.MISSING_CONTROLLER, "missing_" + role, null);
        if (nodes.size() > 1) return new Result(Status.AMBIGUOUS_CONTROLLER, "ambiguous_" + role, null);
        return null;
    }

    /** Adds the node's participation and the given axes; names each one the node does not offer. */
    static void bind(Set<NavigationControlDomain> domains, List<String> unsupported, NavigationControllerSnapshot node,
            NavigationControlDomain.SemanticAxis... axes) {
        List<NavigationControlDomain> wanted = new ArrayList<>();
        // Participation always goes in first, so a node lacking it is reported before any of its
        // axes.
        wanted.add(NavigationControlDomain.participation(node.index(), node.nodeIncarnation()));
        for (NavigationControlDomain.SemanticAxis axis : axes)
            wanted.add(NavigationControlDomain.axis(node.index(), node.nodeIncarnation(), axis));
        for (NavigationControlDomain domain : wanted) {
            // Supported domains go into a set, so binding the same domain twice keeps one copy;
            // unsupported ones are only named and never enter the binding.
            if (node.capabilities().supports(domain)) domains.add(domain);
            else unsupported.add("unsupported_domain:" + describe(domain));
        }
    }

    /**
     * Local claims are checked before support, as the lease broker does; the result carries a
     * plan status whose name the route statuses share.
     */
    @Nullable
    static Result refuse(List<NavigationControllerSnapshot> usable, Set<NavigationControlDomain> domains,
            List<String> unsupported) {
        // A node counts only when both its index and its incarnation match the domain. Only the
        // first claimed domain in the set's iteration order is reported.
        for (NavigationControlDomain domain : domains) {
            for (NavigationControllerSnapshot node : usable) {
                if (node.index() == domain.controllerIndex() && node.nodeIncarnation().equals(domain.nodeIncarnation())
                        && node.localAuthority().claims(domain))
                    return new Result(Status.LOCAL_AUTHORITY_CONFLICT,
                            "local_authority_conflict:" + describe(domain), null);
            }
        }
        // Only the first unsupported domain is named. Example: controller 3 lacking X velocity
        // gives unsupported_domain:3:body_velocity_x.
        return unsupported.isEmpty() ? null : new Result(Status.UNSUPPORTED_DOMAIN, unsupported.getFirst(), null);
    }

    private static String describe(NavigationControlDomain domain) {
        // Axis domains print their semantic axis name in lower case; any other kind of domain
        // prints as participation.
        return domain.controllerIndex() + ":" + (domain instanceof NavigationControlDomain.Axis axis
                ? axis.semanticAxis().name().toLowerCase(Locale.ROOT) : "participation");
    }
}
