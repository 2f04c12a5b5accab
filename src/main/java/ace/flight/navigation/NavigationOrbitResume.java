/*
 * Pairs a landing-resume publication with the body it was made on, and decides whether the orbit
 * may resume. It refuses first when there is no publication, then when the body differs, and
 * otherwise passes the question to the publication's own check.
 */
package ace.flight.navigation;

import java.util.Objects;

/**
 * A route publication made while the follower was orbiting, with the physics body it was made
 * for. The orbit resumes only on that same body and when the publication itself may be resumed.
 */
public record NavigationOrbitResume(NavigationLandingResume publication, Object body) {
    public NavigationOrbitResume {
        // Body must be non-null so the equals call in rejection always has a receiver; a null
        // bodyIdentity there simply reads as body_changed.
        Objects.requireNonNull(body, "body");
    }

    /** "none" when the orbit may be resumed, otherwise why not. */
    public String rejection(NavigationRouteBinding binding, NavigationVehicleStateSnapshot vehicle,
            long computerPosition, long nowNanos, NavigationLandingResume.Configuration configuration,
            NavigationComputer computer, Object bodyIdentity) {
        if (publication == null) {
            return "no_checkpoint";
        }
        if (!body.equals(bodyIdentity)) {
            return "body_changed";
        }
        return publication.rejection(binding, vehicle, computerPosition, nowNanos, configuration, computer);
    }
}
