package ace.flight.navigation;

import org.joml.Vector3d;

final class FixedWingRunwayIntercept {
    private Plan plan;
    private int segment;
    private double plannedRollDistance;
    private double exitConvergence;
    private double optimizationStable;
    private double plannedHeightError;
    private int adaptations;

    /**
     * Step reference. bankAcceleration is NaN when not supplied, and the step defaults to 0.05 s.
     */
    record Reference(Vector3d path, double bank, double bankRate, double bankAcceleration, double stepSeconds) {
        Reference(Vector3d path, double bank, double bankRate) {
            this(path, bank, bankRate, Double.NaN, 0.05);
        }

        Reference(Vector3d path, double bank, double bankRate, double acceleration) {
            this(path, bank, bankRate, acceleration, 0.05);
        }
    }

    record Output(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn, double convergence) {
        Output(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn) {
            this(direction, turn, 1.0);
        }
    }

    record Station(Vector3d touchdown,
                   FixedWingLandingSpeed.Plan runway,
                   double tolerance,
                   double acceleration,
                   double braking,
                   double stepSeconds) {
        /**
         * Touchdown is copied so later edits to the caller's vector do not move the station.
         */
        Station {
            touchdown = new Vector3d(touchdown);
        }

        Station(Vector3d touchdown,
                FixedWingLandingSpeed.Plan runway,
                double tolerance,
                double acceleration,
                double braking) {
            this(touchdown, runway, tolerance, acceleration, braking, 0.05);
        }
    }

    private record Plan(Vector3d firstCenter,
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
        double length() {
            // Two arcs (radius times angle in radians) plus the straight between tangent points.
            return radius * firstArc + lastRadius * lastArc + tangentStart.distance(tangentEnd);
        }

        /**
         * Vector3d is mutable, so every vector is copied to keep edits to one plan out of the
         * other.
         */
        Plan copy() {
            return new Plan(new Vector3d(firstCenter),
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
    private String failureReason = "none";
    private boolean geometryPending;
    private boolean speedGeometryPending;
    private String reviewReason = "not_on_straight";
    private String reviewCandidateReason = "not_evaluated";
    private String transitionReason = "none";
    private double transitionOldRadius;
    private double transitionRequiredRadius;
    private double transitionRadius;
    private double transitionResponse;
    private double transitionSaving;
    private boolean brakingTurn;
    private double turnSpeedLimit = Double.POSITIVE_INFINITY;
    private double brakingTurnRadius;
    private double brakingTurnSeconds;
    private double brakingTurnDeadline;
    private boolean loadedBrakingTurn;
    private double loadedQuietSeconds;
    private double loadedUnloadSeconds;
    private boolean entrySettling;
    private double entrySettlingSeconds;
    private double entrySettlingQuiet;
    private double entrySettlingDeadline;
    private double entrySettlingYawRate = Double.NaN;
    private String stationReason = "not_reviewed";
    private double stationSaving;
    private double stationRequired;
    private double stationExit;
    private boolean stationWindowPending;
    private double stationPreviewSaving;

    private String brakingTurnRejection = "none";

    private record Unload(double seconds, double peak) {}

    private boolean recoverStation(FixedWingGuidance.Settings settings,
                                   Vector3d position,
                                   Vector3d forward,
                                   Vector3d velocity,
                                   Vector3d course,
                                   double minimumRadius,
                                   double speed,
                                   double commanded,
                                   double measured,
                                   double headingRate,
                                   Station station,
                                   Reference reference,
                                   boolean commit) {
        stationReason = "quiet_guard";
        // Committing replaces the route in flight, so it is only allowed on an aligned,
        // wings-level straight. That means reference bank ≤3°, bank rate ≤1°, measured bank ≤5°,
        // heading rate ≤2°, vertical speed under 1.5, and path within 3° of the straight.
        if (commit
                && (reference == null
                || !FixedWingTurnGuidance.straightAligned(settings, forward, velocity, plan.direction, true)
                || Math.abs(reference.bank()) > Math.toRadians(3.0)
                || Math.abs(reference.bankRate()) > Math.toRadians(1.0)
                || Math.abs(settings.execution().measuredBank()) > Math.toRadians(5.0)
                || Math.abs(headingRate) > Math.toRadians(2.0)
                || Math.abs(velocity.y) >= 1.5
                || Math.abs(FixedWingGuidance.headingError(reference.path(), plan.direction)) > Math.toRadians(3.0))) {
            return false;
        }
        Vector3d normal = perpendicular(plan.direction);
        double denominator = course.dot(normal);
        // A course nearly parallel to the straight never crosses it, and the division for along
        // would blow up.
        if (Math.abs(denominator) < 1.0e-6) {
            stationReason = "parallel_tangent";
            return false;
        }
        // Baseline cost when committing is the whole remaining route. In preview it is only the
        // straight left to the tangent end, clamped at zero once passed, plus the final arc.
        double old = commit ? remainingLength(position)
                : Math.max(0.0, new Vector3d(plan.tangentEnd).sub(position).dot(plan.direction))
                + plan.lastRadius * plan.lastArc;
        old = stationCost(plan, station.touchdown(), course, old);
        double cost = old;
        // The sweep starts at the larger of the hard minimum and five seconds of travel. Example:
        // speed 40 and minimumRadius 150 give 200, and a last radius of 250 then gives a maximum
        // of 1000.
        double minimum = Math.max(minimumRadius, speed * 5.0);
        double maximum = Math.max(minimum, plan.lastRadius) * 4.0;
        double attained = Math.max(measured, commanded);
        double slip = FixedWingGuidance.headingError(forward, velocity);
        Plan best = null;
        double paid = 0.0;
        FixedWingSegmentSpeed.EntryPlan arrival = FixedWingSegmentSpeed.turnEntry(settings,
                speed,
                speed,
                measured,
                commanded,
                station.braking());
        // The loop bound is inclusive, so 33 radii are tried when committing and 9 in preview.
        int samples = commit ? 32 : 8;
        for (int i = 0; i <= samples; i++) {
            double radius = commit ? stationRadius(minimum, maximum, i, samples)
                    : stationPreviewRadius(minimum, plan.lastRadius, i);
            // Vector from goal to the point where the new arc starts, signed by turn sense. It
            // makes the arc tangent to both the current straight and the course.
            Vector3d offset = new Vector3d(perpendicular(course)).sub(normal).mul(plan.lastSense * radius);
            // along is the signed distance from touchdown to the new goal along course. It is
            // chosen so the arc start lands on the line through position along the current
            // straight. Negative values put the goal before touchdown.
            double along = new Vector3d(position).sub(station.touchdown()).sub(offset).dot(normal) / denominator;
            Vector3d goal = new Vector3d(station.touchdown()).fma(along, course);
            // Only the goal's horizontal position moves; it keeps the old goal height.
            goal.y = plan.goal.y;
            double required = stationDistance(settings,
                    course,
                    speed,
                    radius,
                    plan.lastSense,
                    slip,
                    headingRate,
                    station);
            // The goal must lie at least the required stopping distance before touchdown (-along ≥
            // required). A non-finite requirement drops the radius.
            if (!Double.isFinite(required) || -along + 1.0e-6 < required) {
                continue;
            }
            Vector3d center = new Vector3d(goal).fma(plan.lastSense * radius, perpendicular(course));
            Vector3d end = new Vector3d(center).fma(-plan.lastSense * radius, normal);
            double straight = new Vector3d(end).sub(position).dot(plan.direction);
            // The straight before the new arc must cover the response distance. When committing
            // that is the larger of three seconds of travel and the planned roll distance; in
            // preview it is the window distance.
            double response = commit ? Math.max(speed * 3.0, plannedRollDistance)
                    : stationWindowDistance(settings, speed, plan.radius, radius, plan.firstSense, plan.lastSense);
            if (straight < response) {
                continue;
            }
            // The speed predicted at arc entry, after braking along the straight, must itself be
            // able to fly this radius.
            double predicted = arrival.predictedSpeed(attained, straight);
            if (FixedWingGuidance.turnRadius(settings, predicted) > radius + 1.0e-6) {
                continue;
            }
            double arc = positiveArc(radial(end, center), radial(goal, center), plan.lastSense);
            // The new arc may not turn further than the arc it replaces.
            if (arc > plan.lastArc + 1.0e-6) {
                continue;
            }
            // Only the final turn changes; the first turn and the start of the straight are kept.
            Plan candidate = new Plan(plan.firstCenter,
                    center,
                    plan.tangentStart,
                    end,
                    goal,
                    plan.direction,
                    plan.radius,
                    radius,
                    plan.firstSense,
                    plan.lastSense,
                    plan.firstArc,
                    arc);
            double total = stationCost(candidate,
                    station.touchdown(),
                    course,
                    straight + radius * arc);
            // The comparison is strict, so a candidate that only matches the current cost is never
            // taken.
            if (total < cost) {
                best = candidate;
                cost = total;
                paid = required;
            }
        }
        stationSaving = old - cost;
        stationRequired = paid;
        if (!commit) {
            stationPreviewSaving = stationSaving;
            // Preview never changes the plan. It only flags that a commit is worth trying when the
            // saving exceeds 40.
            stationWindowPending = best != null && stationSaving > 40.0;
            stationReason = stationWindowPending ? "station_prepared" : "station_preview_no_saving";
            return false;
        }
        if (best == null || stationSaving <= 40.0) {
            stationReason = "station_saving_below_threshold";
            return false;
        }
        plan = best;
        // The new plan already reflects the station geometry, so pending geometry refreshes are
        // dropped.
        speedGeometryPending = false;
        geometryPending = false;
        plannedHeightError = Math.abs(position.y - plan.goal.y);
        stationWindowPending = false;
        stationExit = new Vector3d(station.touchdown()).sub(plan.goal).dot(course);
        stationReason = "station_recovered";
        adaptations++;
        revisionReason = "station_route_shortened";
        reviewCandidateReason = "station_recovered";
        reviewReason = "station_recovered";
        return true;
    }

    // Linear sweep over the first half of the samples, then a quadratic sweep for the rest.
    private static double stationRadius(double minimum, double maximum, int index, int samples) {
        // With 32 samples, indices 0 to 16 run linearly from minimum to maximum. Index 17 restarts
        // at (1/17)² ≈ 0.0035 of the span and index 32 ends at (16/17)² ≈ 0.886, so the second
        // half resamples densely near the minimum.
        int half = samples / 2;
        double fraction = index <= half ? (double) index / half
                : Math.pow((double) (index - half) / (half + 1), 2.0);
        return minimum + (maximum - minimum) * fraction;
    }

    private static double stationPreviewRadius(double minimum, double retained, int index) {
        double maximum = Math.max(minimum, retained);
        // Indices 0 to 4 step linearly up to the retained radius, which is never below minimum.
        // Indices 5 to 8 scale it by 1.25, 1.5, 2 and 4, so index 8 equals the commit sweep's
        // maximum.
        return index <= 4 ? minimum + (maximum - minimum) * index / 4.0
                : maximum * switch (index) {
            case 5 -> 1.25;
            case 6 -> 1.5;
            case 7 -> 2.0;
            default -> 4.0;
        };
    }

    private Output settleEntry(FixedWingGuidance.Settings settings,
                               Vector3d position,
                               Vector3d forward,
                               Vector3d velocity,
                               Vector3d gate,
                               double speed,
                               double actualSpeed,
                               double commandedSpeed,
                               double measured,
                               double headingRate,
                               double deceleration,
                               double dt,
                               Reference reference,
                               boolean sampleGap) {
        // The first call of a settling episode resets its state. turnSpeedLimit can only be
        // lowered here, and the new cap is floored at the larger of 1.05·vr and 1.20·v1.
        if (!entrySettling) {
            entrySettling = true;
            entrySettlingQuiet = 0.0;
            entrySettlingSeconds = 0.0;
            entrySettlingYawRate = Double.NaN;
            double minimum = Math.max(1.05 * settings.performance().vr(),
                    1.20 * settings.performance().v1());
            double measuredLimit = Double.isFinite(commandedSpeed) ? Math.min(measured, commandedSpeed) : measured;
            turnSpeedLimit = Math.min(turnSpeedLimit,
                    Math.max(minimum, Math.min(speed, measuredLimit)));
            double yaw = settings.execution().headingStopping().stopSeconds(headingRate);
            double roll = FixedWingGuidance.rollSeconds(settings,
                    Math.max(1.0, measured),
                    settings.execution().measuredBank(),
                    0.0);
            // The deadline is twice the yaw-stop plus roll-out time plus 3 s, never under 10 s.
            // Example: 4 s yaw and 2 s roll give 15 s; 2 s and 1.5 s give 10 s.
            entrySettlingDeadline = Double.isFinite(yaw + roll)
                    ? Math.max(10.0, 2.0 * (yaw + roll) + 3.0)
                    : 10.0;
        }
        entrySettlingSeconds += dt;
        boolean quietHeading = Math.abs(headingRate) <= Math.toRadians(2.0);
        boolean inputsUnavailable = settings.execution().headingStopping().available()
                && !Double.isFinite(settings.execution().headingStopping().stopSeconds(headingRate));
        // Without a finite stopping estimate, the heading rate must not have grown since the last
        // clean sample.
        boolean controlledRate = Double.isFinite(entrySettlingYawRate)
                && Math.abs(headingRate) <= Math.abs(entrySettlingYawRate) + 1.0e-9;
        boolean brakingUnavailable = !Double.isFinite(deceleration + headingRate
                + settings.execution().measuredBank())
                || deceleration <= 0.0
                || !Double.isFinite(settings.execution().rollRate()
                + settings.execution().rollAcceleration())
                || settings.execution().rollRate() <= 0.0
                || settings.execution().rollAcceleration() <= 0.0
                || inputsUnavailable && !quietHeading;
        boolean quiet = !sampleGap
                && reference != null
                && reference.path() != null
                && reference.path().isFinite()
                && Math.abs(reference.bank()) <= Math.toRadians(3.0)
                && Math.abs(reference.bankRate()) <= Math.toRadians(1.0)
                && Math.abs(settings.execution().measuredBank()) <= Math.toRadians(5.0)
                && quietHeading
                && (!inputsUnavailable || controlledRate)
                && Math.max(measured, commandedSpeed) <= turnSpeedLimit + 0.25;
        // Quiet time must be continuous; any noisy or gap sample restarts it from zero.
        entrySettlingQuiet = quiet && !brakingUnavailable
                ? entrySettlingQuiet + dt
                : 0.0;
        // Gap samples leave the remembered yaw rate alone, so the next comparison is against the
        // last clean sample.
        if (dt > 0.0 && !sampleGap) {
            entrySettlingYawRate = Double.isFinite(headingRate) ? headingRate : Double.NaN;
        }
        failureReason = brakingUnavailable ? "entry_braking_unavailable"
                : entrySettlingSeconds > entrySettlingDeadline ? "entry_braking_timeout" : "none";
        revisionReason = "loaded_entry_settling";
        // Settling ends after 0.25 s of continuous quiet with no failure; null signals that
        // settling is over.
        if (dt > 0.0 && entrySettlingQuiet + 1.0e-9 >= 0.25 && failureReason.equals("none")) {
            entrySettling = false;
            revisionReason = "loaded_entry_settled";
            return null;
        }
        // Velocity gives the track only when moving; below 1 the nose direction is used instead.
        Vector3d tangent = measured >= 1.0 ? horizontal(velocity) : horizontal(forward);
        // Hold a straight line at gate height along the current track, no faster than the turn
        // cap.
        Output straight = line(settings,
                position,
                forward,
                new Vector3d(position.x, gate.y, position.z),
                tangent,
                Math.max(1.0, Math.min(speed, turnSpeedLimit)),
                actualSpeed);
        return new Output(straight.direction(), FixedWingGuidance.OrbitFeedForward.NONE, 1.0);
    }

    private boolean beginBrakingTurn(FixedWingGuidance.Settings settings,
                                     Vector3d position,
                                     Vector3d forward,
                                     Vector3d velocity,
                                     double minimumRadius,
                                     double commandedSpeed,
                                     double measured,
                                     double hardRadius,
                                     double deceleration,
                                     double headingRate,
                                     double dt,
                                     Reference reference) {
        // With no positive step there is no sample to judge braking from.
        if (dt <= 0.0) {
            return rejectBrakingTurn("sample_unavailable");
        }
        if (settings.demand() == null
                || !settings.execution().available()
                || settings.directOrbit() != null
                || reference == null
                || reference.path() == null
                || !reference.path().isFinite()
                || Math.hypot(reference.path().x, reference.path().z) < 0.5
                || !Double.isFinite(reference.bank() + reference.bankRate() + headingRate)) {
            return rejectBrakingTurn("reference_unavailable");
        }
        if (!Double.isFinite(deceleration) || deceleration <= 0.0) {
            return rejectBrakingTurn("braking_unavailable");
        }
        if (measured < 1.0 || exitConvergence > 0.0) {
            return rejectBrakingTurn("arc_unavailable");
        }
        double desired = plannedRadius();
        double current = Math.max(commandedSpeed, measured);
        double expanded = Math.max(hardRadius, minimumRadius);
        int sense = segment == 0 ? plan.firstSense : plan.lastSense;
        // A turn counts as loaded while still banked or turning, or while banked or yawing against
        // the planned turn sense. It must be unloaded before braking.
        boolean loaded = Math.abs(reference.bank()) > Math.toRadians(10.0)
                || Math.abs(settings.execution().measuredBank()) > Math.toRadians(10.0)
                || reference.bank() * sense < -Math.toRadians(3.0)
                || headingRate * sense > Math.toRadians(2.0);
        // Only radius growth up to twice the planned radius is treated as a local change.
        if (!Double.isFinite(expanded) || expanded > 2.0 * desired) {
            return rejectBrakingTurn("radius_change_not_local");
        }
        if (Math.abs(FixedWingGuidance.headingError(reference.path(), velocity))
                > Math.toRadians(loaded ? 10.0 : 3.0)) {
            return rejectBrakingTurn("moving_tangent_mismatch");
        }
        double rollAcceleration = settings.execution().rollAcceleration();
        if (rollAcceleration <= 0.0
                || !Double.isFinite(rollAcceleration + settings.execution().rollRate())
                || settings.execution().rollRate() <= 0.0) {
            return rejectBrakingTurn("roll_control_unavailable");
        }
        double safeBank = FixedWingGuidance.referenceBankLimitRadians(settings, current);
        Unload referenceStop = unload(reference.bank(),
                reference.bankRate(),
                reference.bankAcceleration(),
                settings.execution().rollRate(),
                rollAcceleration);
        if (referenceStop.peak() > safeBank + 1.0e-9
                || !Double.isFinite(referenceStop.seconds())) {
            return rejectBrakingTurn("reference_roll_stopping_unfunded");
        }
        double loadedStop = 0.0;
        if (loaded) {
            if (!settings.execution().headingStopping().available()) {
                return rejectBrakingTurn("yaw_stopping_unavailable");
            }
            Unload proof = loadedUnload(settings,
                    reference,
                    physicalBankRate(settings, forward));
            if (proof.peak() > safeBank + 1.0e-9 || !Double.isFinite(proof.seconds())) {
                return rejectBrakingTurn("physical_roll_stopping_unfunded");
            }
            loadedStop = Math.max(proof.seconds(),
                    Math.max(FixedWingGuidance.rollSeconds(settings, current, reference.bank(), 0.0),
                            FixedWingGuidance.rollSeconds(settings,
                                    current,
                                    settings.execution().measuredBank(),
                                    0.0)));
        }
        // Scales the turn radius by how far minimumRadius exceeds hardRadius, never below 1.
        // hardRadius is kept off zero.
        double spacing = Math.max(1.0, minimumRadius / Math.max(0.01, hardRadius));
        double floor = Math.max(1.05 * settings.performance().vr(),
                1.20 * settings.performance().v1());
        double target = Double.NaN;
        double feasible = current;
        // Coarse scan from current speed down to the floor in hundredths. It stops at the first
        // speed where five seconds of travel and the scaled turn radius both fit the planned
        // radius; feasible holds the last speed that did not fit.
        for (int i = 1; i <= 100; i++) {
            double value = current - (current - floor) * i / 100.0;
            if (Math.max(5.0 * value,
                    spacing * FixedWingGuidance.turnRadius(settings, value)) <= desired) {
                target = value;
                break;
            }
            feasible = value;
        }
        // The target must exist, be at least 0.5 below current speed, and stay above the floor.
        if (!Double.isFinite(target) || target >= current - 0.5 || target <= floor) {
            return rejectBrakingTurn("no_funded_lower_speed");
        }
        double searchLowerBound = target;
        double searchUpperBound = feasible;
        // Bisection between the passing target and the failing speed above it converges on the
        // highest passing speed. 24 halvings shrink the 1% step about 1.7e7 times.
        for (int i = 0; i < 24; i++) {
            double value = (searchLowerBound + searchUpperBound) * 0.5;
            if (Math.max(5.0 * value,
                    spacing * FixedWingGuidance.turnRadius(settings, value)) <= desired) {
                searchLowerBound = value;
            } else {
                searchUpperBound = value;
            }
        }
        // The target keeps a 1% margin below the bisected speed but never drops under the floor.
        target = Math.max(floor, searchLowerBound * 0.99);
        double turnResponse = brakingYawResponse(settings, current, headingRate, sense, expanded);
        if (loaded) {
            FixedWingExecutionBudget.HeadingStopping stopping =
                    settings.execution().headingStopping();
            // The coordinated-turn yaw rate g·tan(bank)/V is taken for both commanded and executed
            // bank; the yaw stop must cover both.
            double commandedBankYaw = -settings.gravity() * Math.tan(reference.bank()) / current;
            double executedBankYaw = -settings.gravity()
                    * Math.tan(settings.execution().measuredBank())
                    / current;
            turnResponse = Math.max(turnResponse,
                    Math.max(stopping.stopSeconds(commandedBankYaw),
                            stopping.stopSeconds(executedBankYaw)));
        }
        double response = Math.max(
                FixedWingTurnGuidance.responseSeconds(settings, current),
                Math.max(FixedWingSegmentSpeed.responseSeconds(settings), loadedStop + turnResponse));
        double brakingTime = (current - target) / deceleration;
        // The distance covers response, braking and one spare second at current speed. Example:
        // speed 60 with a 4 s response, braking to 50 at 2 takes 5 s, giving 600.
        double distance = current * (response + brakingTime + 1.0);
        if (!Double.isFinite(distance) || segmentRemaining(position) <= distance) {
            return rejectBrakingTurn("response_distance_unfunded");
        }
        brakingTurn = true;
        brakingTurnRadius = expanded;
        turnSpeedLimit = Math.min(turnSpeedLimit, target);
        loadedBrakingTurn = loaded;
        loadedQuietSeconds = 0.0;
        loadedUnloadSeconds = loadedStop;
        brakingTurnSeconds = 0.0;
        // Same example: max(3, 2·(4+5)+1) gives a 19 s deadline.
        brakingTurnDeadline = Math.max(3.0, 2.0 * (response + brakingTime) + 1.0);
        transitionOldRadius = desired;
        transitionRequiredRadius = hardRadius;
        transitionRadius = expanded;
        transitionResponse = distance;
        transitionSaving = 0.0;
        transitionReason = loaded ? "loaded_unloading" : "braking";
        revisionReason = loaded ? "hard_radius_loaded_braking_turn" : "hard_radius_braking_turn";
        failureReason = "none";
        optimizationStable = 0.0;
        return true;
    }

    /**
     * Records why the last attempt was refused; always returns false.
     */
    private boolean rejectBrakingTurn(String reason) {
        brakingTurnRejection = reason;
        return false;
    }
}
