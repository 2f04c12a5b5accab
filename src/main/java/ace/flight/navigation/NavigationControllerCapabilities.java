/*
 * States which command domains a controller accepts. supports() maps any domain onto either the
 * participation flag or the set of axes.
 */
package ace.flight.navigation;

import java.util.EnumSet;
import java.util.Set;

/** What a controller offers to navigation: an on/off participation switch and target axes. */
public record NavigationControllerCapabilities(boolean participation, Set<NavigationControlDomain.SemanticAxis> axes) {
    public NavigationControllerCapabilities {
        // Set.copyOf makes the stored set unmodifiable, whatever set the caller passed.
        axes = Set.copyOf(axes);
    }

    public static NavigationControllerCapabilities of(boolean participation,
            NavigationControlDomain.SemanticAxis... axes) {
        // Repeated axes in the varargs collapse into one entry.
        EnumSet<NavigationControlDomain.SemanticAxis> set = EnumSet.noneOf(NavigationControlDomain.SemanticAxis.class);
        for (NavigationControlDomain.SemanticAxis axis : axes) set.add(axis);
        return new NavigationControllerCapabilities(participation, set);
    }

    public boolean supports(NavigationControlDomain domain) {
        // The domain interface is sealed to Participation and Axis, so any domain that is not an
        // Axis is a Participation and is answered by the participation flag.
        return domain instanceof NavigationControlDomain.Axis axis ? axes.contains(axis.semanticAxis()) : participation;
    }
}
