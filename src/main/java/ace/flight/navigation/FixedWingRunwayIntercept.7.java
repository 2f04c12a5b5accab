package ace.flight.navigation;
import org.joml.Vector3d;

/** Plans and follows a turn, straight, turn path onto the runway course. */
final class FixedWingRunwayIntercept {
    /**
     * Deep copies are needed because the Vector3d fields can be changed in place; the record alone
     * only fixes the references.
     */
    private Plan plan;
    private int segment;
    private double progress;
    private double plannedRollDistance;
    private int adaptations;

    record Reference(
            Vector3d path,
            double bank,
            double bankRate,
            double bankAcceleration,
            double stepSeconds) {
        Reference(Vector3d path, double bank, double bankRate) {
            this(path, bank, bankRate, Double.NaN, 0.05);
        }

        Reference(Vector3d path, double bank, double bankRate, double acceleration) {
            this(path, bank, bankRate, acceleration, 0.05);
        }
    }

    record Output(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn,
                  double convergence) {
        Output(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn) {
            this(direction, turn, 1.0);
        }
    }

    /**
     * Touchdown is copied on construction, so later changes to the caller's vector do not move the
     * station.
     */
    record Station(
            Vector3d touchdown,
            FixedWingLandingSpeed.Plan runway,
            double tolerance,
            double acceleration,
            double braking,
            double stepSeconds) {
        Station {
            touchdown = new Vector3d(touchdown);
        }

        Station(Vector3d touchdown, FixedWingLandingSpeed.Plan runway, double tolerance,
                double acceleration, double braking) {
            this(touchdown, runway, tolerance, acceleration, braking, 0.05);
        }
    }

    /**
     * Turn, straight, turn path: the first turn leaves the current heading, the straight runs from
     * tangentStart to tangentEnd, and the last turn ends at goal on the course. A sense of 1 or -1
     * gives the turn direction, and firstArc and lastArc are in radians, from 0 up to just under
     * 2π.
     */
    private record Plan(
            Vector3d firstCenter,
            Vector3d lastCenter,
            Vector3d tangentStart,
            Vector3d tangentEnd,
            Vector3d goal,
            Vector3d direction,
            double radius,
            double lastRadius,
            int firstSense,
            int lastSense,
            double firstArc,
            double lastArc) {
        /**
         * This covers the two arcs and the straight only; the leg from goal to the gate is not
         * included.
         */
        double length() {
            return radius * firstArc
                    + lastRadius * lastArc
                    + tangentStart.distance(tangentEnd);
        }

        Plan copy() {
            return new Plan(
                    new Vector3d(firstCenter),
                    new Vector3d(lastCenter),
                    new Vector3d(tangentStart),
                    new Vector3d(tangentEnd),
                    new Vector3d(goal),
                    new Vector3d(direction),
                    radius,
                    lastRadius,
                    firstSense,
                    lastSense,
                    firstArc,
                    lastArc);
        }
    }

    private String revisionReason = "initial";

/**
 * Searches connector plans whose goal is set back from touchdown far enough to meet the station distance. */
    private Plan compactRadiusConnector(
            FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward,
            Vector3d velocity, Vector3d tangent, Vector3d gate, Vector3d course,
            double radius, double speed, int firstSense, double maximumFirst,
            double response, double headingRate, double referenceBank,
            Station station, double maximumLast, double fallbackLength
    ) {
        // The time to reverse the bank is the roll time plus 1 s, but never less than 3 s.
        double reverse = Math.max(3.0, FixedWingGuidance.rollSeconds(settings, speed, 0.0,
                FixedWingGuidance.bankLimitRadians(settings, speed)) + 1.0);
        double slip = FixedWingGuidance.headingError(forward, velocity);
        double excess = FixedWingRunwayHandoff.excessRate(headingRate,
                -settings.gravity() * Math.tan(referenceBank) / speed);
        Vector3d paidGoal = reservedGoal(settings, new Vector3d(gate).fma(-response, course),
                course, speed);
        // The goal never moves forward of where either the reserved goal or the current plan put
        // it, measured back from touchdown along the course. This reads the field plan, so a plan
        // must already exist.
        double paidDistance = Math.max(new Vector3d(station.touchdown()).sub(paidGoal).dot(course),
                new Vector3d(station.touchdown()).sub(plan.goal).dot(course));
        Plan best = null;
        double bestLength = fallbackLength;
        // The last turn is tried first in the same sense as the first turn, then in the opposite
        // sense.
        for (int lastSense : new int[]{firstSense, -firstSense}) {
            double required = stationDistance(settings, course, speed, radius, lastSense, slip,
                    excess, station) + response;
            double straight = stationWindowDistance(settings, speed, radius, radius,
                    firstSense, lastSense);
            if (!Double.isFinite(required + straight)) {
                continue;
            }
            // The goal is pushed back in steps of a quarter radius up to four radii. For example,
            // with a 200 m radius the steps are 0, 50, 100 and so on up to 800 m.
            for (double extension : new double[]
                    {0.0, .25, .5, .75, 1, 1.5, 2, 2.5, 3, 3.5, 4}) {
                double after = Math.max(paidDistance, required) + extension * radius;
                Vector3d goal = new Vector3d(station.touchdown()).fma(-after, course);
                goal.y = gate.y;
                Plan candidate = choose(position, tangent, goal, course, radius, speed,
                        reverse, firstSense, lastSense, maximumFirst);
                // A candidate is rejected if its last turn is over the cap, its straight is too
                // short for the station window, or its length is below the height rule used in
                // create.
                if (candidate == null || candidate.lastArc > maximumLast + 1.0e-9
                        || candidate.tangentStart.distance(candidate.tangentEnd) < straight
                        || candidate.length() < Math.abs(position.y - goal.y) * speed) {
                    continue;
                }
                double length = stationCost(candidate, station.touchdown(), course,
                        candidate.length());
                // A candidate whose last turn is at most half a circle always replaces a best
                // whose last turn is longer, even if it costs more.
                boolean shorterTurn = candidate.lastArc <= Math.PI + 1.0e-9 && best != null
                        && best.lastArc > Math.PI + 1.0e-9;
                if (length < fallbackLength && (shorterTurn || length < bestLength)
                        && Double.isFinite(turnRemainingCost(settings, candidate,
                        candidate.length(), after, speed, forward, velocity, course,
                        excess, station))) {
                    best = candidate;
                    bestLength = length;
                    // Once a turn of at most half a circle is found, the cap stops any later
                    // candidate from turning further.
                    if (best.lastArc <= Math.PI + 1.0e-9) {
                        maximumLast = Math.PI;
                    }
                }
            }
        }
        // This is null when nothing beats fallbackLength.
        return best;
    }

    private static String optimizationBlock(FixedWingGuidance.Settings settings,
                                            Reference reference, Vector3d track,
                                            double targetSpeed, double commandedSpeed,
                                            double measuredSpeed) {
        // The checks run in a fixed order and the first failure is the reason returned.
        if (!settings.execution().available() || settings.directOrbit() != null
                || settings.demand() == null) {
            return "none";
        }
        // Adding the two values makes one finiteness check catch NaN or infinity in either of
        // them.
        if (reference == null || reference.path() == null || !reference.path().isFinite()
                || !Double.isFinite(reference.bank() + reference.bankRate())) {
            return "reference_missing";
        }
        // The speed band is 5% of the target, but never under 0.5. For example, a target of 20
        // gives ±1.0 and a target of 6 gives ±0.5.
        double tolerance = Math.max(0.5, targetSpeed * 0.05);
        if (Math.abs(commandedSpeed - targetSpeed) > tolerance
                || Math.abs(measuredSpeed - targetSpeed) > tolerance) {
            return "speed_not_settled";
        }
        if (Math.abs(reference.bankRate()) > Math.toRadians(1.0)) {
            return "reference_bank_moving";
        }
        if (Math.abs(reference.bank()
                - settings.execution().measuredBank()) > Math.toRadians(2.0)) {
            return "bank_tracking_error";
        }
        if (Math.abs(FixedWingGuidance.headingError(reference.path(), track))
                > Math.toRadians(3.0)) {
            return "reference_track_mismatch";
        }
        return "none";
    }

    static Output finishTurn(
            Vector3d direction, FixedWingGuidance.OrbitFeedForward turn,
            Vector3d straight, double gravity, double speed, double blend
    ) {
        FixedWingTurnGuidance.Exit exit = FixedWingTurnGuidance.blendExit(
                direction, turn, straight, gravity, speed, blend);
        return new Output(exit.direction(), exit.turn(), blend);
    }

    /**
     * Smoothstep with the input clamped to 0..1. For example, 0.25 gives 0.15625 and 0.5 gives
     * 0.5.
     */
    private static double smooth(double value) {
        double t = Math.max(0.0, Math.min(1.0, value));
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Segments 0 and 2 are the arcs, where progress is in radians. Segment 1 is the straight, and
     * any later index is the run from the end of the last arc to the goal. Straight runs are
     * measured by projection and reach 0 once the point is passed.
     */
    private double segmentRemaining(Vector3d position) {
        if (plan == null) return 0.0;
        if (segment == 0) {
            return Math.max(0.0, plan.firstArc - progress) * plan.radius;
        }
        if (segment == 2) {
            return Math.max(0.0, plan.lastArc - progress) * plan.lastRadius;
        }
        Vector3d end = segment == 1 ? plan.tangentEnd : plan.goal;
        Vector3d direction = segment == 1 ? plan.direction
                : new Vector3d(plan.goal).sub(plan.lastCenter)
                .cross(new Vector3d(0, 1, 0)).mul(plan.lastSense).normalize();
        return Math.max(0.0, new Vector3d(end).sub(position).dot(direction));
    }

    private double remainingLength(Vector3d position) {
        return segmentRemaining(position)
                + (segment == 0 ? plan.tangentStart.distance(plan.tangentEnd) : 0.0)
                + (segment < 2 ? plan.lastArc * plan.lastRadius : 0.0);
    }

    /**
     * This is the distance flown in the roll time plus 1 s, with at least 2 s. For example, at 30
     * m/s with a 2 s roll it gives 3 s, which is 90 m.
     */
    private static double responseDistance(FixedWingGuidance.Settings settings,
                                           double speed) {
        return speed * Math.max(2.0, FixedWingGuidance.rollSeconds(settings, speed, 0.0,
                FixedWingGuidance.bankLimitRadians(settings, speed)) + 1.0);
    }

    private static Vector3d reservedGoal(
            FixedWingGuidance.Settings settings, Vector3d gate, Vector3d course,
            double speed) {
        return new Vector3d(gate).fma(-responseDistance(settings, speed), course);
    }

/**
 * Re-fits only the final turn; the earlier segments are kept. */
    private boolean adaptLastTurn(FixedWingGuidance.Settings settings, Vector3d position,
                                  Vector3d gate, Vector3d course, double radius,
                                  double speed) {
        return adaptLastTurn(settings, position, gate, course, radius, speed, false);
    }

/**
 * Optionally keeps the goal no further forward than the planned one. */
    private boolean adaptLastTurn(FixedWingGuidance.Settings settings, Vector3d position,
                                  Vector3d gate, Vector3d course, double radius,
                                  double speed, boolean retainStation) {
        return adaptLastTurn(settings, position, gate, course, radius, speed,
                retainStation, 0);
    }

/**
 * Replans the final turn, keeping the plan unchanged if it already fits and its radius is at least the reserved one. */
    private boolean adaptLastTurn(FixedWingGuidance.Settings settings, Vector3d position,
                                  Vector3d gate, Vector3d course, double radius,
                                  double speed, boolean retainStation,
                                  double reservedRadius) {
        Vector3d goal = reservedGoal(settings, gate, course, speed);
        // The existing straight is kept. Only the last circle slides along the course until its
        // tangent point lies on that straight.
        Vector3d normal = perpendicular(plan.direction);
        // The goal is pulled back so it never lies further along the course than the planned goal.
        if (retainStation) {
            double release = new Vector3d(goal).sub(plan.goal).dot(course);
            if (release > 0.0) {
                goal.fma(-release, course);
            }
        }
        Vector3d center = new Vector3d(goal).fma(plan.lastSense * radius,
                perpendicular(course));
        Vector3d end = new Vector3d(center).fma(-plan.lastSense * radius, normal);
        // When the course is almost parallel to the normal of the straight, no shift can bring the
        // tangent point onto it.
        double denominator = course.dot(normal);
        if (Math.abs(denominator) < 1.0e-6) {
            return false;
        }
        double extension = new Vector3d(end).sub(plan.tangentStart).dot(normal)
                / denominator;
        // The shift is limited to the larger of four radii or 30 s of flight. A small negative
        // value is clamped to zero.
        if (extension < -0.01
                || extension > Math.max(4.0 * radius, 30.0 * speed)) {
            return false;
        }
        goal.fma(-Math.max(0.0, extension), course);
        center.fma(-Math.max(0.0, extension), course);
        end.fma(-Math.max(0.0, extension), course);
        // The new start of the turn must stay at least 3 s of flight, or the planned roll
        // distance, ahead of the aircraft.
        if (new Vector3d(end).sub(position).dot(plan.direction)
                < Math.max(speed * 3.0, plannedRollDistance)) {
            return false;
        }
        // If the radius, goal and reserved radius are all close enough, the plan is left as is and
        // no adaptation is counted.
        if (plan.lastRadius + 1.0e-6 >= reservedRadius
                && Math.abs(radius - plan.lastRadius) < 1.0
                && goal.distance(plan.goal) < speed) {
            return true;
        }
        double arc = positiveArc(radial(end, center), radial(goal, center), plan.lastSense);
        plan = new Plan(plan.firstCenter, center, plan.tangentStart, end, goal,
                plan.direction, plan.radius, radius, plan.firstSense, plan.lastSense,
                plan.firstArc, arc);
        adaptations++;
        revisionReason = "downstream_adjusted";
        return true;
    }

record Preview(double length, double turnRadians, double firstLength,
               double straightLength, double lastLength) {}

    static Preview preview(FixedWingGuidance.Settings settings, Vector3d position,
                           Vector3d forward, Vector3d gate, Vector3d course, double radius,
                           double speed) {
        // The radius is never below 5 s of turning flight at this speed.
        Plan plan = create(settings, position, forward, gate, course,
                Math.max(radius, speed * 5.0), speed);
        // With no plan, the preview has infinite length. The goal-to-gate leg is counted in both
        // the total and the last length.
        return plan == null ? new Preview(Double.POSITIVE_INFINITY, 0, 0, 0, 0)
                : new Preview(plan.length() + plan.goal.distance(gate),
                plan.firstArc + plan.lastArc, plan.radius * plan.firstArc,
                plan.tangentStart.distance(plan.tangentEnd), plan.lastRadius * plan.lastArc
                + plan.goal.distance(gate));
    }

    private static Plan create(FixedWingGuidance.Settings settings,
                               Vector3d p, Vector3d velocity, Vector3d gate, Vector3d course,
                               double radius, double speed) {
        return create(settings, p, velocity, gate, course, radius, speed, 0);
    }

    private static Plan create(FixedWingGuidance.Settings settings,
                               Vector3d p, Vector3d velocity, Vector3d gate, Vector3d course,
                               double radius, double speed, int firstSense) {
        return create(settings, p, velocity, gate, course, radius, speed, firstSense, 0,
                Double.POSITIVE_INFINITY);
    }

    private static Plan create(FixedWingGuidance.Settings settings,
                               Vector3d p, Vector3d velocity, Vector3d gate, Vector3d course,
                               double radius, double speed, int firstSense, int lastSense,
                               double maximumFirstArc) {
        Vector3d goal = reservedGoal(settings, gate, course, speed);
        double reverse = Math.max(3.0, FixedWingGuidance.rollSeconds(
                settings, speed, 0, FixedWingGuidance.bankLimitRadians(settings, speed)) + 1.0);
        Plan plan = choose(p, velocity, goal, course, radius, speed, reverse,
                firstSense, lastSense, maximumFirstArc);
        // The path must be at least as long as the height difference times the speed. Otherwise
        // the goal moves back by the shortfall.
        double heightDistance = Math.abs(p.y - gate.y) * speed;
        if (plan != null && heightDistance > plan.length()) {
            goal.fma(-(heightDistance - plan.length()), course);
            plan = choose(p, velocity, goal, course, radius, speed, reverse,
                    firstSense, lastSense, maximumFirstArc);
        }
        // If no tangent exists, the goal is moved four radii further back and the search runs once
        // more.
        if (plan == null) {
            goal.fma(-4.0 * radius, course);
            plan = choose(p, velocity, goal, course, radius, speed, reverse,
                    firstSense, lastSense, maximumFirstArc);
        }
        return plan;
    }

    private static Output line(
            FixedWingGuidance.Settings settings, Vector3d p, Vector3d velocity,
            Vector3d start, Vector3d direction, double speed, double lateral
    ) {
        // This is the horizontal cross-track offset from the line through start.
        Vector3d cross = new Vector3d(p).sub(start);
        cross.y = 0;
        cross.fma(-cross.dot(direction), direction);
        // The aim point is at least 15, or 3 s of travel, ahead along the line, with the offset
        // removed so the aircraft steers back onto it. Height is held at the start's height.
        Vector3d aim = new Vector3d(p).fma(Math.max(15.0, speed * 3.0), direction)
                .sub(cross);
        aim.y = start.y;
        return new Output(FixedWingGuidance.toward(settings, p, velocity, aim, speed, lateral)
                .direction(), FixedWingGuidance.OrbitFeedForward.NONE);
    }

    private static Plan choose(Vector3d p, Vector3d velocity, Vector3d goal, Vector3d course,
                               double radius, double speed, double reverseSeconds,
                               int requiredFirstSense, int requiredLastSense,
                               double maximumFirstArc) {
        return choose(p, velocity, goal, course, radius, radius, speed, reverseSeconds,
                requiredFirstSense, requiredLastSense, maximumFirstArc);
    }

    private static Plan choose(Vector3d p, Vector3d velocity, Vector3d goal, Vector3d course,
                               double radius, double lastRadius, double speed,
                               double reverseSeconds,
                               int requiredFirstSense, int requiredLastSense,
                               double maximumFirstArc) {
        Plan best = null;
        double bestCost = Double.POSITIVE_INFINITY;
        Vector3d heading = horizontal(velocity);
        for (int firstSense : new int[]{1, -1}) for (int lastSense : new int[]{1, -1}) {
            if (requiredFirstSense != 0 && firstSense != requiredFirstSense) continue;
            if (requiredLastSense != 0 && lastSense != requiredLastSense) continue;
            Vector3d first = new Vector3d(p).fma(firstSense * radius,
                    perpendicular(heading));
            first.y = goal.y;
            Vector3d last = new Vector3d(goal).fma(lastSense * lastRadius,
                    perpendicular(course));
            Vector3d separation = new Vector3d(last).sub(first);
            separation.y = 0;
            double distance = separation.length();
            // This is the signed gap between the two circles across the straight. If the centers
            // are no further apart than this, no common tangent exists.
            double offset = lastSense * lastRadius - firstSense * radius;
            if (distance <= Math.abs(offset) + 1.0e-6) continue;
            // Rotating by asin(offset / distance) turns the line between the centers onto the
            // tangent shared by both circles.
            Vector3d direction = separation.div(distance)
                    .rotateY(Math.asin(offset / distance));
            Vector3d normal = perpendicular(direction);
            Vector3d start = new Vector3d(first).fma(-firstSense * radius, normal);
            Vector3d end = new Vector3d(last).fma(-lastSense * lastRadius, normal);
            // Opposite turns need a straight long enough to reverse the bank.
            if (firstSense != lastSense
                    && start.distance(end) < speed * reverseSeconds) {
                continue;
            }
            double firstArc = positiveArc(radial(p, first), radial(start, first), firstSense);
            if (firstArc > maximumFirstArc) {
                continue;
            }
            double lastArc = positiveArc(radial(end, last), radial(goal, last), lastSense);
            Plan plan = new Plan(first, last, start, end, new Vector3d(goal), direction,
                    radius, lastRadius, firstSense, lastSense, firstArc, lastArc);
            // S-shaped paths carry an extra 2 s of flight as a penalty, so at equal length the
            // same-sense path wins.
            double cost = plan.length() + (firstSense != lastSense ? speed * 2.0 : 0.0);
            if (cost < bestCost) {
                best = plan;
                bestCost = cost;
            }
        }
        return best;
    }

    /**
     * This gives the angle turned in the given sense, in [0, 2π). Tiny negative values count as 0,
     * not a full circle.
     */
    private static double positiveArc(Vector3d from, Vector3d to, int sense) {
        double angle = sense * signedAngle(from, to);
        return angle < -1.0e-9 ? angle + Math.PI * 2.0 : Math.max(0.0, angle);
    }

    private static double signedAngle(Vector3d a, Vector3d b) {
        return Math.atan2(a.x * b.z - a.z * b.x, a.dot(b));
    }

    /**
     * The vector is rotated 90° in the horizontal plane and keeps its horizontal length; it is not
     * normalized.
     */
    private static Vector3d perpendicular(Vector3d v) {
        return new Vector3d(-v.z, 0, v.x);
    }

    private static Vector3d radial(Vector3d p, Vector3d center) {
        return horizontal(new Vector3d(p).sub(center));
    }

    /**
     * A near-zero horizontal vector falls back to +x, so callers always get a unit direction.
     */
    private static Vector3d horizontal(Vector3d v) {
        Vector3d result = new Vector3d(v);
        result.y = 0;
        return result.lengthSquared() > 1.0e-12 ? result.normalize()
                : result.set(1, 0, 0);
    }
}
