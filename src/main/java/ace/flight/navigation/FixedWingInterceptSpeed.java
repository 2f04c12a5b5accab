/*
 * Picks the intercept speed by costing six evenly spaced candidates. For each, the approach
 * geometry places the gate behind touchdown, the intercept preview gives the route there, and an
 * optional capture reserve extends it. The speed change from the current speed must fit on the
 * route's first and straight legs. routeCost turns time and length into one figure, and the lowest
 * wins.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

/**
 * Chooses the speed to fly the runway intercept at. A slower speed tightens the turns and
 * shortens the route but takes longer per metre and must first be braked to; each candidate
 * between the floor and the requested speed is costed through the intercept preview and the
 * cheapest wins.
 */
final class FixedWingInterceptSpeed {
    /** Candidate speeds tried between the floor and the requested speed, both included. */
    private static final int CANDIDATES = 6;
    /** Share of the cruise time of the distance added to a route's time, so shorter routes win ties. */
    private static final double DISTANCE_WEIGHT = 0.1;

    private FixedWingInterceptSpeed() {
    }

    record Plan(double speed) {
    }

    /**
     * Cost of a route in seconds: its flight time plus a tenth of the time its length takes at
     * cruise speed (cruise floored at the landing minimum). Non-finite routes cost infinity.
     */
    static double routeCost(double seconds, double distance, double cruise, FixedWingGuidance.Settings settings) {
        // Example: 100 s over 3000 m with a 50 m/s cruise costs 100 + 0.1·3000/50 = 106.
        double cost = seconds + DISTANCE_WEIGHT * distance
                / Math.max(cruise, FixedWingLandingSpeed.minimum(settings));
        // Negative time or distance, or a non-finite sum, makes the route unselectable.
        return Double.isFinite(cost) && seconds >= 0.0 && distance >= 0.0 ? cost : Double.POSITIVE_INFINITY;
    }

    /** Without a capture tolerance no capture reserve is added. */
    static Plan choose(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward, Vector3d velocity,
            Vector3d touchdown, Vector3d course, double requested, double braking, double touchdownLimit) {
        return choose(settings, position, forward, velocity, touchdown, course, requested, braking, touchdownLimit,
                Double.NaN);
    }

    /**
     * The floor is the slower of the requested speed and the landing speed (never under the
     * landing minimum). For each candidate: the approach geometry at that speed places the gate,
     * the intercept preview gives the route to it, and the runway capture's reserve beyond the
     * stabilisation leg is added. The speed change from the current speed must fit before the last
     * turn. Time is the speed change, the rest of the route at the candidate, and the final leg
     * at the mean of candidate and landing speed. With nothing feasible the current speed is kept
     * within [floor, requested].
     */
    static Plan choose(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward, Vector3d velocity,
            Vector3d touchdown, Vector3d course, double requested, double braking, double touchdownLimit,
            double tolerance) {
        // The floor is the requested speed when that is slower than landing. Requested 50 with
        // landing 30 gives candidates 30, 34, 38, 42, 46 and 50.
        double landing = Math.max(FixedWingLandingSpeed.minimum(settings), touchdownLimit);
        double floor = Math.min(requested, landing);
        double current = Math.hypot(velocity.x, velocity.z);
        // The fallback when nothing is feasible is the current horizontal speed, clamped to
        // [floor, requested].
        double best = Math.max(floor, Math.min(requested, current)), bestCost = Double.POSITIVE_INFINITY;
        for (int i = 0; i < CANDIDATES; i++) {
            double speed = floor + (requested - floor) * i / (CANDIDATES - 1.0);
            // Zero, negative or NaN candidates are skipped, since time is later divided by the
            // speed.
            if (!(speed > 0.0)) {
                continue;
            }
            FixedWingApproachGeometry geometry = FixedWingApproachGeometry.plan(settings, speed, touchdownLimit,
                    braking);
            // The gate lies gateDistance back along the course from touchdown, raised by the
            // approach height.
            Vector3d gate = new Vector3d(touchdown).fma(-geometry.gateDistance(), course);
            gate.y += settings.approachHeight();
            FixedWingRunwayIntercept.Preview route = FixedWingRunwayIntercept.preview(settings, position, forward,
                    gate, course, geometry.radius(), speed);
            double capture = 0.0;
            if (Double.isFinite(tolerance)) {
                // Only the part of the capture reserve longer than the stabilisation leg adds
                // route, and it is never negative.
                capture = Math.max(0.0, FixedWingRunwayHandoff.arcEntry(settings, course, speed, geometry.radius(),
                        1, 0.0, 0.0, 0.0, 0.05).reserve(settings, course, tolerance, speed)
                        - geometry.stabilizationLength());
            }
            // Slowing uses the braking rate; speeding up uses the segment acceleration for the
            // current speed.
            double rate = speed < current ? braking
                    : FixedWingSegmentSpeed.acceleration(settings, current, braking);
            // A needed change with no rate becomes infinite, so the candidate is dropped below.
            double changeSeconds = Math.abs(current - speed) < 1.0e-9 ? 0.0
                    : rate > 0.0 ? Math.abs(current - speed) / rate : Double.POSITIVE_INFINITY;
            double changeDistance = changeSeconds * (current + speed) / 2.0;
            // The change must end before the last turn, so its distance, flown at the mean of both
            // speeds, must fit the first and straight legs.
            if (!Double.isFinite(route.length() + capture + changeSeconds)
                    || changeDistance > route.firstLength() + route.straightLength()) {
                continue;
            }
            double distance = route.length() + capture + geometry.gateDistance();
            // The change time covers its own distance. The rest of the route and capture is flown
            // at the candidate, and the gate leg at the mean of the candidate and min(candidate,
            // landing).
            double seconds = changeSeconds + (route.length() + capture - changeDistance) / speed
                    + geometry.gateDistance() / ((speed + Math.min(speed, landing)) / 2.0);
            // The requested speed serves as cruise, so every candidate's distance is weighed
            // alike.
            double cost = routeCost(seconds, distance, requested, settings);
            if (cost < bestCost) {
                best = speed;
                bestCost = cost;
            }
        }
        return new Plan(best);
    }
}
