package ace.flight.navigation;
import org.joml.Vector3d;

final class FixedWingRunwayIntercept {

    record Reference(
            Vector3d path, double bank, double bankRate, double bankAcceleration, double stepSeconds) {
        Reference(Vector3d path, double bank, double bankRate) {
            // Without a bank acceleration the field is NaN; the step defaults to 0.05 s.
            this(path, bank, bankRate, Double.NaN, 0.05);
        }

        Reference(Vector3d path, double bank, double bankRate, double bankAcceleration) {
            this(path, bank, bankRate, bankAcceleration, 0.05);
        }
    }

    record Station(
            Vector3d touchdown,
            FixedWingLandingSpeed.Plan runway,
            double tolerance,
            double acceleration,
            double braking,
            double stepSeconds) {
        /**
         * The touchdown is copied so a caller changing its own vector later cannot move the
         * station. Code here also copies it again before sub or fma for the same reason.
         */
        Station {
            touchdown = new Vector3d(touchdown);
        }

        Station(
                Vector3d touchdown,
                FixedWingLandingSpeed.Plan runway,
                double tolerance,
                double acceleration,
                double braking) {
            this(touchdown, runway, tolerance, acceleration, braking, 0.05);
        }
    }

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
         * Both arc lengths plus the straight between tangent points. For example, radius 100 with
         * firstArc π/2 gives 157.1, lastRadius 80 with lastArc π gives 251.3, and a 300 m straight
         * brings the total to 708.4.
         */
        double length() {
            return radius * firstArc + lastRadius * lastArc
                    + tangentStart.distance(tangentEnd);
        }

        /**
         * Vector3d is mutable, so every vector is copied and the copy shares no state with this
         * plan.
         */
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

    private Plan plan;
    private int segment;
    private double progress;
    private double elapsed;
    private double segmentElapsed;
    private double plannedRollDistance;
    private double lineExitTime;
    private double optimizationStable;
    private double exitConvergence;
    private double exitRollDistance;
    private double plannedHeightError;
    private double nextReview;
    private double nextSpeedReview;
    private Vector3d previousRadial;
    private String stationReason = "not_reviewed";
    private double stationSaving;
    private double stationInitialExit;

    private double stationExit;

    private String revisionReason = "initial";

    private int adaptations;

    private String reviewReason = "not_on_straight";
    private String reviewCandidateReason = "not_evaluated";
    private double reviewRemaining;
    private double reviewMinimumRemaining;
    private double reviewSaving = Double.NaN;
    private double reviewRequiredSaving = Double.NaN;
    private double reviewCandidateLength = Double.NaN;

    private boolean geometryPending;
    private boolean speedGeometryPending;
    private String landingProbeReason = "not_reviewed";
    private double landingProbeRequired = Double.NaN;
    private double landingProbeStation = Double.NaN;
    private double landingProbeExcess = Double.NaN;
    private double landingProbeSlip = Double.NaN;

    private boolean returnStraightUnjoinable;
    private boolean returnRecoveryTurn;
    private double returnStraightSeconds;
    private double nextReturnReview = 1.0;
    private String returnReviewReason = "not_on_straight";
    private double returnMinimumRadius = Double.NaN;
    private double returnReservedRadius = Double.NaN;

    private void reviewUnjoinableStraight(
            FixedWingGuidance.Settings settings,
            Vector3d position,
            Vector3d forward,
            Vector3d velocity,
            Vector3d gate,
            Vector3d course,
            Vector3d track,
            double radius,
            double speed,
            double measured,
            double commanded,
            double headingRate,
            double dt,
            double remaining,
            Reference reference,
            Station station) {
        // Set on every call, including calls that end up blocked.
        returnStraightUnjoinable = true;
        // The reserve is at least 3 s of travel, e.g. 120 m at 40 m/s, or the response distance at
        // the higher of planned and measured speed if that is longer.
        double reserve = Math.max(speed * 3.0, responseDistance(settings, Math.max(speed, measured)));
        // Each test is written as !(a > b), so a NaN speed, braking or reserve blocks the review
        // instead of passing it. Tests run in order and only the first failing reason is kept.
        String blocked =
                !(remaining > reserve)
                        ? "response_distance_missing"
                        : !(station.braking() > 0.0)
                                ? "braking_unavailable"
                                : !(Math.abs(velocity.y) < 1.5)
                                        ? "vertical_motion"
                                        : optimizationBlock(
                                                settings, reference, track, speed, commanded, measured);
        if ("none".equals(blocked)) {
            if (!(commanded <= speed + 0.05)) {
                blocked = "entry_speed_not_commanded";
            } else if (Math.abs(reference.bank()) <= Math.toRadians(3.0)
                    && Math.abs(settings.execution().measuredBank()) <= Math.toRadians(5.0)) {
                if (!(Math.abs(headingRate) <= Math.toRadians(2.0))) {
                    blocked = "yaw_not_settled";
                } else if (!FixedWingTurnGuidance.straightAligned(
                        settings, forward, velocity, plan.direction, true)) {
                    blocked = "straight_not_aligned";
                }
            } else {
                blocked = "bank_not_unloaded";
            }
        }
        // Any blocker restarts the quiet window: the straight must again hold unblocked for a full
        // second before a replacement is tried.
        if (!"none".equals(blocked)) {
            returnReviewReason = blocked;
            returnStraightSeconds = 0.0;
            nextReturnReview = 1.0;
            return;
        }
        returnStraightSeconds += dt;
        returnReviewReason = nextReturnReview <= 1.0 ? "quiet_window" : "recheck_cadence";
        // The 1e-9 slack lets dt steps that add up to just under the deadline still count, since
        // twenty 0.05 s steps can sum slightly below 1.0 in floating point.
        if (returnStraightSeconds + 1.0e-9 < nextReturnReview) {
            return;
        }
        // After the first attempt, replacements are retried once per second of unblocked straight
        // flight.
        nextReturnReview = returnStraightSeconds + 1.0;
        Plan next = initialStation(
                settings,
                position,
                track,
                forward,
                velocity,
                course,
                radius,
                speed,
                headingRate,
                station,
                create(settings, position, track, gate, course, radius, speed),
                true);
        if (next == null) {
            returnReviewReason = "no_funded_replacement";
            return;
        }
        // These three values are captured before replan and startPlan and written back afterwards,
        // so the figures from initialStation are what remain whatever those calls do to them.
        double saving = stationSaving;
        double minimum = returnMinimumRadius;
        double reserved = returnReservedRadius;
        replan("turn_entry_geometry_unavailable");
        startPlan(next, settings, position, gate, speed);
        returnReviewReason = "early_replacement_funded";
        returnMinimumRadius = minimum;
        returnReservedRadius = reserved;
        stationReason = "early_replacement_funded";
        stationSaving = saving;
        // Along-course distance from the new goal to touchdown, positive when touchdown lies ahead
        // of the goal. The touchdown is copied first so the station's vector is not changed by
        // sub.
        stationInitialExit =
                stationExit =
                        new Vector3d(station.touchdown)
                                .sub(next.goal)
                                .dot(course);
        returnRecoveryTurn = true;
    }

    private void startPlan(
            Plan next,
            FixedWingGuidance.Settings settings,
            Vector3d position,
            Vector3d gate,
            double speed) {
        plan = next;
        segment = 0;
        optimizationStable = 0.0;
        exitRollDistance = 0.0;
        exitConvergence = 0.0;
        lineExitTime = 0.0;
        segmentElapsed = 0.0;
        elapsed = 0.0;
        progress = 0.0;
        plannedRollDistance = responseDistance(settings, speed);
        speedGeometryPending = false;
        geometryPending = false;
        previousRadial = radial(position, plan.firstCenter);
        plannedHeightError = Math.abs(position.y - gate.y);
        nextReview = 1.0;
    }

    private static FixedWingGuidance.Settings verifiedPlanningSettings(
            FixedWingGuidance.Settings settings) {
        FixedWingExecutionBudget.Limits execution = settings.execution();
        FixedWingExecutionBudget.Recovery recovery = execution.recovery();
        // Bank goal is lowered to the verified scale only while probing or holding the return
        // connector and only when that scale is below the current one. A NaN verifiedScale fails
        // the comparison and leaves the settings unchanged.
        return (!recovery.probing() && !recovery.returnConnectorHeld())
                        || !(recovery.verifiedScale() < execution.bankScale())
                ? settings
                : settings.withExecution(
                        execution.withBankGoal(recovery.verifiedScale()));
    }

    private boolean shortenRemainingRoute(
            FixedWingGuidance.Settings settings,
            Vector3d position,
            Vector3d forward,
            Vector3d velocity,
            Vector3d gate,
            Vector3d course,
            double minimumRadius,
            double speed,
            double commandedSpeed,
            double measured,
            double headingRate,
            double hardRadius,
            Reference reference) {
        // Diagnostics are cleared first so that a rejection never leaves figures from an earlier
        // review.
        reviewCandidateLength = Double.NaN;
        reviewRequiredSaving = Double.NaN;
        reviewSaving = Double.NaN;
        if (reference == null) {
            return rejectReview("reference_missing");
        }
        if (Math.abs(velocity.y) >= 1.5) {
            return rejectReview("vertical_motion");
        }
        if (Math.abs(reference.bank()) > Math.toRadians(3.0)) {
            return rejectReview("reference_bank_loaded");
        }
        if (Math.abs(settings.execution().measuredBank()) > Math.toRadians(5.0)) {
            return rejectReview("measured_bank_loaded");
        }
        if (Math.abs(headingRate) > Math.toRadians(2.0)) {
            return rejectReview("yaw_not_settled");
        }
        if (!FixedWingTurnGuidance.straightAligned(
                settings, forward, velocity, plan.direction, true)) {
            return rejectReview("straight_not_aligned");
        }
        if (Math.abs(FixedWingGuidance.headingError(reference.path(), plan.direction))
                > Math.toRadians(3.0)) {
            return rejectReview("reference_tangent_mismatch");
        }
        double currentSpeed = Math.max(speed, Math.max(commandedSpeed, measured));
        double reserve = responseDistance(settings, currentSpeed);
        if (!Double.isFinite(reserve)) {
            return rejectReview("response_unavailable");
        }
        if (reviewRemaining <= reviewMinimumRemaining) {
            return rejectReview("remaining_below_response");
        }
        double heightError = Math.abs(position.y - gate.y);
        // The new radius is never below the hard or minimum radius, nor below 5 s of travel, e.g.
        // 200 m at 40 m/s.
        double smaller = Math.max(hardRadius, Math.max(minimumRadius, currentSpeed * 5.0));
        Vector3d desired = reservedGoal(settings, gate, course, currentSpeed);
        // Shortening is only tried when something changed since planning. Either the reserved goal
        // has moved more than max(20 m, speed) along course, the height error has shrunk by more
        // than max(2 m, 25 %), or the radius could fall below 85 % of the last radius.
        boolean roomReleased =
                new Vector3d(desired).sub(plan.goal).dot(course)
                                > Math.max(20.0, currentSpeed)
                        || plannedHeightError - heightError
                                > Math.max(2.0, plannedHeightError * 0.25)
                        || smaller < plan.lastRadius * 0.85;
        if (!roomReleased) {
            return rejectReview("no_room_released");
        }
        double oldLength = remainingLength(position) + plan.goal.distance(gate);
        double bestLength = Double.POSITIVE_INFINITY;
        // The saving must beat 40 m, 10 % of the old length and 3 s of travel. With 1500 m left at
        // 40 m/s that is max(40, 150, 120) = 150 m.
        reviewRequiredSaving =
                Math.max(40.0, Math.max(oldLength * 0.10, currentSpeed * 3.0));
        Plan best = null;
        double bestResponse = 0.0;
        Vector3d tangent = horizontal(reference.path());
        for (int sense : new int[] {1, -1}) {
            // Level-turn bank for this radius, atan(v² / g r). At 40 m/s, g 9.81 and r 200 this is
            // about 39°.
            double bank = sense
                    * Math.atan2(
                            currentSpeed * currentSpeed,
                            settings.gravity() * smaller);
            double response =
                    currentSpeed
                            * FixedWingTurnGuidance.incrementResponseSeconds(
                                    settings, currentSpeed, reference.bank(), bank, false);
            if (!Double.isFinite(response)) {
                continue;
            }
            Plan candidate =
                    create(
                            settings,
                            position,
                            tangent,
                            new Vector3d(gate).fma(-response, course),
                            course,
                            smaller,
                            currentSpeed,
                            sense,
                            plan.lastSense,
                            Math.PI / 3.0);
            // Candidates are rejected if their final arc turns more than 60° beyond the current
            // plan's final arc.
            if (candidate == null
                    || candidate.lastArc > plan.lastArc + Math.PI / 3.0 + 1.0e-6) {
                continue;
            }
            double length = candidate.length() + candidate.goal.distance(gate);
            if (length < bestLength) {
                best = candidate;
                bestLength = length;
                bestResponse = response;
            }
        }
        reviewCandidateLength = best == null ? Double.NaN : bestLength;
        reviewSaving = best == null ? Double.NaN : oldLength - bestLength;
        if (best == null) {
            return rejectReview("no_short_connector");
        }
        if (reviewSaving <= reviewRequiredSaving) {
            return rejectReview("saving_below_threshold");
        }
        plan = best;
        segment = 0;
        optimizationStable = 0.0;
        exitRollDistance = 0.0;
        exitConvergence = 0.0;
        lineExitTime = 0.0;
        segmentElapsed = 0.0;
        elapsed = 0.0;
        progress = 0.0;
        previousRadial = radial(position, plan.firstCenter);
        plannedHeightError = heightError;
        nextSpeedReview = 1.0;
        nextReview = 1.0;
        // The roll allowance covers both the speed-based reserve and the roll-in response just
        // used.
        plannedRollDistance = Math.max(reserve, bestResponse);
        speedGeometryPending = false;
        geometryPending = false;
        adaptations++;
        revisionReason = "reserve_route_shortened";
        reviewCandidateReason = "shortened";
        reviewReason = "shortened";
        return true;
    }

    /**
     * Records the same reason in both fields and returns false, so gates can end with return
     * rejectReview(...).
     */
    private boolean rejectReview(String reason) {
        reviewCandidateReason = reason;
        reviewReason = reason;
        return false;
    }

    private boolean applyLandingTurnProbe(
            FixedWingGuidance.Settings settings,
            Vector3d position,
            Vector3d forward,
            Vector3d velocity,
            Vector3d course,
            double speed,
            double commanded,
            double measured,
            double headingRate,
            Reference reference,
            Station station) {
        FixedWingExecutionBudget.Recovery recovery =
                settings.execution().recovery();
        // Probe diagnostics are cleared on every call so a rejection never shows values from an
        // earlier probe.
        landingProbeSlip = Double.NaN;
        landingProbeExcess = Double.NaN;
        landingProbeStation = Double.NaN;
        landingProbeRequired = Double.NaN;
        if (returnTurnBankRecoveryAllowed()) {
            return applyReturnTurnProbe(
                    settings,
                    position,
                    forward,
                    velocity,
                    course,
                    speed,
                    commanded,
                    measured,
                    headingRate,
                    reference,
                    station);
        }
        // The probe needs a steady, coordinated turn: at least 3° of bank, under 1°/s of bank
        // rate, the commanded bank within 2° of the measured bank, and the path within 3° of the
        // velocity. Summing the three rates is a single test that catches a NaN or infinity in any
        // of them.
        if (reference == null
                || reference.path() == null
                || !reference.path().isFinite()
                || !Double.isFinite(
                        reference.bank() + reference.bankRate() + headingRate)
                || Math.abs(reference.bankRate()) > Math.toRadians(1.0)
                || Math.abs(reference.bank()) < Math.toRadians(3.0)
                || Math.abs(reference.bank()
                                - settings.execution().measuredBank())
                        > Math.toRadians(2.0)
                || Math.abs(FixedWingGuidance.headingError(
                                reference.path(), velocity))
                        > Math.toRadians(3.0)
                || Math.abs(velocity.y) >= 1.5
                || station.acceleration() <= 0.0
                || station.braking() <= 0.0) {
            return rejectLandingProbe("tracking_not_settled");
        }
        // Segment 0 is the first arc; any later segment uses the last arc's turn sense.
        int sense = segment == 0 ? plan.firstSense : plan.lastSense;
        if (reference.bank() * sense <= 0.0
                || settings.execution().measuredBank() * sense <= 0.0) {
            return rejectLandingProbe("turn_direction_mismatch");
        }
        double current = Math.max(speed, Math.max(commanded, measured));
        if (Math.abs(commanded - speed) > Math.max(0.5, 0.05 * speed)
                || Math.abs(measured - speed) > Math.max(0.5, 0.05 * speed)) {
            return rejectLandingProbe("speed_not_settled");
        }
        // Half the scale gap times the bank limit, clamped to 0.25°..1°. With 30°, trial 0.8 and
        // verified 0.7 this gives 1.5°, which is clamped to 1°.
        double rise =
                Math.max(
                        Math.toRadians(0.25),
                        Math.min(
                                Math.toRadians(1.0),
                                0.5
                                        * Math.toRadians(settings.bankDegrees())
                                        * (recovery.trialScale()
                                                - recovery.verifiedScale())));
        double targetBank =
                Math.max(
                        Math.abs(reference.bank()),
                        Math.abs(settings.execution().measuredBank()))
                        + 2.0 * rise;
        double bank =
                Math.min(
                        FixedWingGuidance.maneuverBankRadians(settings, current),
                        targetBank);
        // If the manoeuvre bank cap removes more than half the planned increase, the probe is not
        // attempted.
        if (bank < Math.abs(reference.bank()) + rise) {
            return rejectLandingProbe("increment_not_funded");
        }
        // The tangent of the bank is floored at 0.01 in the denominator so a near-zero bank cannot
        // divide by zero.
        double radius =
                Math.max(
                        FixedWingGuidance.turnRadius(settings, current),
                        Math.max(
                                5.0 * current,
                                current * current
                                        / Math.max(
                                                0.01,
                                                settings.gravity()
                                                        * Math.tan(bank)
                                                        * settings.maneuver()
                                                                .efficiency())));
        if (radius >= plannedRadius() - 1.0e-6) {
            return rejectLandingProbe("radius_not_reduced");
        }
        // Arc left on the current segment; while on the first arc the whole last arc is also still
        // ahead.
        double unflown = (segment == 0 ? plan.firstArc : plan.lastArc) - progress;
        double remainingAngle = unflown + (segment == 0 ? plan.lastArc : 0.0);
        double response =
                current
                        * FixedWingTurnGuidance.incrementResponseSeconds(
                                settings, current, reference.bank(), sense * bank, false);
        // The current arc must leave room for max(3 s of travel, response plus 1 s of travel)
        // before its end.
        if (!Double.isFinite(response)
                || unflown * plannedRadius()
                        < Math.max(current * 3.0, response + current)) {
            return rejectLandingProbe("response_window_missing");
        }
        double excess =
                FixedWingRunwayHandoff.excessRate(
                        headingRate,
                        -settings.gravity()
                                * Math.tan(reference.bank())
                                / current);
        landingProbeExcess = excess;
        landingProbeSlip = FixedWingGuidance.headingError(forward, velocity);
        double decay = exitResidualDecay(settings, current, remainingLength(position));
        double required =
                stationDistance(
                        settings,
                        course,
                        current,
                        plan.lastRadius,
                        plan.lastSense,
                        FixedWingGuidance.headingError(forward, velocity) * decay,
                        excess * decay,
                        station);
        double oldStation = new Vector3d(station.touchdown).sub(plan.goal).dot(course);
        landingProbeRequired = required;
        landingProbeStation = oldStation;
        if (!Double.isFinite(required) || oldStation + 1.0e-6 < required) {
            return rejectLandingProbe("station_not_funded");
        }
        double oldLength = remainingLength(position) + oldStation;
        double oldCost =
                turnRemainingCost(
                        settings,
                        plan,
                        remainingLength(position),
                        oldStation,
                        current,
                        forward,
                        velocity,
                        course,
                        excess,
                        station);
        double bestCost = oldCost;
        if (!Double.isFinite(oldCost)) {
            return rejectLandingProbe("retained_tail_not_funded");
        }
        Plan best = null;
        // Reversal allowance is the roll time from wings level to the bank limit plus 1 s, and
        // never below 3 s.
        double reverse =
                Math.max(
                        3.0,
                        FixedWingGuidance.rollSeconds(
                                        settings,
                                        current,
                                        0.0,
                                        FixedWingGuidance.bankLimitRadians(
                                                settings, current))
                                + 1.0);
        for (double extension : new double[] {0.0, 0.25, 0.50, 1.0}) {
            // The goal is never moved closer to touchdown than the current goal. Each extension
            // pushes it further back by a fraction of the new radius.
            Vector3d goal =
                    new Vector3d(station.touchdown)
                            .fma(-Math.max(
                                    oldStation,
                                    required + response + extension * radius),
                                    course);
            // Only the horizontal goal moves; its height stays that of the current plan.
            goal.y = plan.goal.y;
            Plan candidate =
                    choose(
                            position,
                            horizontal(reference.path()),
                            goal,
                            course,
                            radius,
                            plan.lastRadius,
                            current,
                            reverse,
                            sense,
                            plan.lastSense,
                            Math.min(Math.PI, unflown));
            if (candidate == null
                    || candidate.firstArc + candidate.lastArc > remainingAngle + 1.0e-6
                    || candidate.firstArc * radius
                            < Math.max(current * 3.0, response + current)) {
                continue;
            }
            double length = stationCost(candidate, station.touchdown, course, candidate.length());
            double after =
                    new Vector3d(station.touchdown).sub(candidate.goal).dot(course);
            double cost =
                    turnRemainingCost(
                            settings,
                            candidate,
                            candidate.length(),
                            after,
                            current,
                            forward,
                            velocity,
                            course,
                            excess,
                            station);
            if (!Double.isFinite(cost)) {
                continue;
            }
            // A candidate is taken only if it lowers the cost by more than 0.5, is shorter than
            // the retained route, and beats the best cost so far. The best cost starts at the
            // retained plan's cost.
            if (oldCost - cost <= 0.50 || !(length < oldLength) || cost >= bestCost) {
                continue;
            }
            best = candidate;
            bestCost = cost;
        }
        if (best == null) {
            return rejectLandingProbe("no_short_connector");
        }
        adoptLandingProbe(best, settings, position, current, response, recovery.trialScale());
        landingProbeReason = "connected";
        return true;
    }

}
