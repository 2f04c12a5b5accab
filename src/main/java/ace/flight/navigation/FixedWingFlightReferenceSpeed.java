/*
 * Decides, from the controller command views in resolved bundles, whether a takeoff roll is being
 * commanded to accelerate and what forward speed planning should use. A takeoff counts as
 * accelerating only with a positive, finite measured speed, vertical speed within 0.75, an active
 * level departure view, and a body-velocity-tracking view whose target projected on the forward
 * axis exceeds the measured speed. select() raises the measured speed to the largest such
 * projection, but only from bundles that airborne() accepts, and airborneRecovery() reports
 * whether any bundle is accepted.
 */
package ace.flight.navigation;

import java.util.List;

import org.joml.Vector3d;

/** Resolves the flight-reference speed from tracked body-velocity axes. */
public final class FixedWingFlightReferenceSpeed {
    /**
     * Larger vertical speeds mean the vehicle is no longer rolling along the surface.
     */
    private static final double TAKEOFF_ROLL_VERTICAL_SPEED_LIMIT = 0.75;
    private FixedWingFlightReferenceSpeed() {}

    public static boolean takeoffAcceleration(double measuredForwardSpeed, double verticalSpeed,
            Vector3d rawForward, List<NavigationPortTopologySnapshot.ResolvedBundle> bundles) {
        if (!Double.isFinite(measuredForwardSpeed) || measuredForwardSpeed <= 0.0 ||
            Math.abs(verticalSpeed) > TAKEOFF_ROLL_VERTICAL_SPEED_LIMIT) return false;
        for (NavigationPortTopologySnapshot.ResolvedBundle bundle : bundles) {
            // At least one view in the bundle must be an active level departure before any
            // velocity target is considered.
            boolean surfaceDeparture = bundle.views().values().stream()
                    .anyMatch(view -> view.participation() != NavigationControlCommand.Participation.REQUEST_OFF &&
                            view.direction().level() &&
                            view.direction().maneuverRecovery() == NavigationControlCommand.ManeuverRecovery.DEPARTURE);
            if (!surfaceDeparture) continue;
            for (NavigationControllerCommandView view : bundle.views().values()) {
                if (!tracksBodyVelocity(view)) continue;
                // Projection of the commanded body velocity onto rawForward.
                double longitudinal = view.target(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X).target()
                        * rawForward.x +
                        view.target(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y).target()
                                * rawForward.y +
                        view.target(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z).target()
                                * rawForward.z;
                // The 1e-6 margin stops an equal target from counting as acceleration.
                if (longitudinal > measuredForwardSpeed + 1.0e-6) return true;
            }
        }
        return false;
    }

    public static boolean airborneRecovery(List<NavigationPortTopologySnapshot.ResolvedBundle> bundles) {
        return bundles.stream().anyMatch(FixedWingFlightReferenceSpeed::airborne);
    }

    private static boolean airborne(NavigationPortTopologySnapshot.ResolvedBundle bundle) {
        // The flight-direction view and the view tracking body velocity may be different views of
        // the same bundle.
        boolean extracted = bundle.views().values().stream().anyMatch(view -> {
            var direction = view.direction();
            return direction.tracking() && !direction.level() && !direction.groundRoll() &&
                    !direction.landingApproach() &&
                    view.participation() != NavigationControlCommand.Participation.REQUEST_OFF;
        });
        return extracted && bundle.views().values().stream().anyMatch(FixedWingFlightReferenceSpeed::tracksBodyVelocity);
    }

    private static boolean tracksBodyVelocity(NavigationControllerCommandView view) {
        // All three body-velocity axes must be in TRACK, so a partial target is ignored.
        return view.participation() != NavigationControlCommand.Participation.REQUEST_OFF &&
                view.target(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X).mode() ==
                NavigationControlCommand.Axis.Mode.TRACK &&
                view.target(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y).mode() ==
                NavigationControlCommand.Axis.Mode.TRACK &&
                view.target(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z).mode() ==
                NavigationControlCommand.Axis.Mode.TRACK;
    }

    /** Only an airborne request may raise planning speed; otherwise reference and physical motion agree. */
    public static double select(double measuredForwardSpeed, Vector3d rawForward,
            List<NavigationPortTopologySnapshot.ResolvedBundle> bundles) {
        // NaN input gives NaN. With no qualifying bundle the measured speed comes back unchanged.
        if (!Double.isFinite(measuredForwardSpeed)) return Double.NaN;
        double selected = measuredForwardSpeed;
        for (NavigationPortTopologySnapshot.ResolvedBundle bundle : bundles) {
            if (!airborne(bundle)) continue;
            for (NavigationControllerCommandView view : bundle.views().values()) {
                if (!tracksBodyVelocity(view)) continue;
                var x = view.target(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X);
                var y = view.target(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y);
                var z = view.target(NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z);
                // Example: targets (20, 0, 5) with forward (1, 0, 0) project to 20, which raises a
                // measured 18 to 20.
                selected = Math.max(selected, new Vector3d(x.target(), y.target(), z.target()).dot(rawForward));
            }
        }
        return selected;
    }
}
