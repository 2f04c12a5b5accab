package ace.flight.navigation;

import org.joml.Vector3d;

// Plans and flies a fixed-wing runway intercept: a first turn, a straight, a last turn onto the course,
// then the runway line.
final class FixedWingRunwayIntercept {
    /**
     * Shorter constructors default to a 0.05 s step; the three-argument form leaves acceleration
     * as NaN.
     */
    record Reference(Vector3d path, double bank, double bankRate, double bankAcceleration, double stepSeconds) {
        Reference(Vector3d path, double bank, double bankRate) { this(path, bank, bankRate, Double.NaN, 0.05); }
        Reference(Vector3d path, double bank, double bankRate, double acceleration) {
            this(path, bank, bankRate, acceleration, 0.05);
        }
    }
    record Output(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn, double convergence) {
        /**
         * Without an explicit value, convergence is full (1.0).
         */
        Output(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn) { this(direction, turn, 1.0); }
    }
    record Station(Vector3d touchdown, FixedWingLandingSpeed.Plan runway, double tolerance,
            double acceleration, double braking, double stepSeconds) {
        Station(Vector3d touchdown, FixedWingLandingSpeed.Plan runway, double tolerance,
                double acceleration, double braking) {
            this(touchdown, runway, tolerance, acceleration, braking, 0.05);
        }
        Station {
            // The touchdown is copied so later changes to the caller's vector do not move the
            // station.
            touchdown = new Vector3d(touchdown);
        }
    }
    private record Plan(Vector3d firstCenter, Vector3d lastCenter, Vector3d tangentStart, Vector3d tangentEnd,
            Vector3d goal, Vector3d direction, double radius, double lastRadius,
            int firstSense, int lastSense, double firstArc, double lastArc) {
        /**
         * Arc lengths are radius times swept angle, plus the straight between tangent points.
         */
        double length() { return radius * firstArc + lastRadius * lastArc + tangentStart.distance(tangentEnd); }
        /**
         * Copies every vector so the copy shares no mutable state with this plan.
         */
        Plan copy() {
            return new Plan(new Vector3d(firstCenter), new Vector3d(lastCenter), new Vector3d(tangentStart),
                    new Vector3d(tangentEnd), new Vector3d(goal), new Vector3d(direction), radius, lastRadius,
                    firstSense, lastSense, firstArc, lastArc);
        }
    }

    private Plan plan;
    private Vector3d previousRadial;
    private int segment;
    private int replans;
    private double progress;
    private double elapsed;
    private double segmentElapsed;
    private double lineExitTime;
    private double plannedRollDistance;
    private double exitConvergence;
    private double exitRollDistance;
    private double optimizationStable;
    private double plannedHeightError;
    private double nextReview;
    private double lastSegmentRemaining;
    private int adaptations;
    private String revisionReason = "initial";
    private String failureReason = "none";
    private boolean geometryPending;
    private boolean speedGeometryPending;
    private double nextSpeedReview;
    private boolean decelerating;
    private double decelerationSeconds;
    private double decelerationDeadline;
    private double brakingUnavailableSeconds;
    private String reviewReason = "not_on_straight";
    private String quietBlock = "none";
    private double reviewRemaining;
    private double reviewMinimumRemaining;
    private double reviewRelease;
    private double reviewMinimumRelease;
    private double reviewHeightRelease;
    private String transitionReason = "none";
    private double transitionRadius;
    private boolean brakingTurn;
    private boolean entrySettling;
    private double stationExit;
    private double observedBrakingSeconds;
    private double previousStraightSpeed = Double.NaN;
    private double predictionStepSeconds = 0.05;
    private boolean stationWindowPending;
    private boolean leaseResumed;
    private double nextStationReview;
    private Vector3d stationTouchdown;
    private Vector3d stationCourse;
    private double landingProbeApplied = Double.NaN;
    private Plan loadedLandingProbePlan;
    private ReturnConnectorSnapshot interruptedReturnConnector;
    private record ReturnConnectorSnapshot(
            double radius, double remainingRadians, double adoptedScale, double gapSeconds) {}
    private String brakingTurnRejection = "none";
    private double landingProbeReviewRemaining;
    private boolean returnStraightUnjoinable;
    private boolean returnRecoveryTurn;
    private String returnReviewReason = "not_on_straight";
    private double returnMinimumRadius = Double.NaN;
    private double returnReservedRadius = Double.NaN;

    Output update(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward, Vector3d velocity,
            Vector3d gate, Vector3d course, double minimumRadius, double speed, double actualSpeed, double dt,
            double headingRate, double commandedSpeed, double deceleration, Reference reference) {
        return update(settings, position, forward, velocity, gate, course, minimumRadius, speed, actualSpeed, dt,
                headingRate, commandedSpeed, deceleration, reference, null);
    }

    Output update(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward, Vector3d velocity,
            Vector3d gate, Vector3d course, double minimumRadius, double speed, double actualSpeed, double dt,
            double headingRate, double commandedSpeed, double deceleration, Reference reference, Station station) {
        // Copies keep the stored touchdown and course from changing with the caller's vectors.
        if (station != null) {
            stationTouchdown = new Vector3d(station.touchdown());
            stationCourse = new Vector3d(course);
        }
        // Keeps the caller's settings for reports even after settings is replaced by verified
        // values.
        FixedWingGuidance.Settings publishedSettings = settings;
        double sampleDelta = dt;
        // Recorded before planning so the settling check below can tell a fresh entry from a plan
        // made this call.
        boolean unplannedEntry = plan == null;
        boolean loadedConnectorAtStart = landingReturnConnectorActive();
        // A sample with a non-finite, negative or over 0.25 s step is a gap: the reference is
        // paused with the raw step, then dt becomes 0 so no timer, braking counter or review below
        // advances on it.
        boolean sampleGap = !Double.isFinite(dt) || dt < 0.0 || dt > 0.25;
        if (sampleGap) {
            pauseReference(dt);
            dt = 0.0;
        }
        // The interrupted-connector snapshot is consumed on every call, so it is reported at most
        // once: by the hard-radius branch, or else as "reference_interrupted" further down.
        ReturnConnectorSnapshot interruptedConnector = interruptedReturnConnector;
        interruptedReturnConnector = null;
        // A gap or repeated sample leaves the last positive step as the prediction step.
        if (dt > 0.0) predictionStepSeconds = dt;
        boolean continuous = settings.execution().available() && settings.directOrbit() == null
                && settings.demand() != null;
        // Without continuous execution the bank reference is ignored throughout.
        if (!continuous) reference = null;
        // The connector was loaded at the start of this call or is held by recovery, but is no
        // longer active, so planning must use verified settings instead of the loaded ones.
        boolean staleConnector = (loadedConnectorAtStart
                || settings.execution().recovery().returnConnectorHeld())
                && !landingReturnConnectorActive();
        FixedWingGuidance.Settings verified = continuous && station != null && onStraight()
                || staleConnector ? verifiedPlanningSettings(settings) : settings;
        if (verified != settings) {
            settings = verified;
            if (station != null) minimumRadius = Math.max(minimumRadius,
                    FixedWingApproachGeometry.plan(settings, speed, station.runway().selected(),
                    deceleration).radius());
        }
        // Only without execution does the radius grow per replan, by 25% each up to four; two
        // replans give 1.5, and the cap is 2.0.
        double retryMargin = settings.execution().available() ? 1.0 : 1.0 + 0.25 * Math.min(replans, 4);
        // The radius floor is five seconds of travel: 40 m/s gives at least 200 m.
        double radius = Math.max(minimumRadius, speed * 5.0) * retryMargin;
        // Horizontal ground speed; y is vertical.
        double measured = Math.hypot(velocity.x, velocity.z);
        if (onStraight() && dt > 0.0) {
            // Braking is only counted when the command is 0.25 below measured speed and speed
            // actually fell by at least min(0.1, decel*0.1)*dt; with decel 2 and dt 0.05 that is
            // 0.005.
            boolean braking = deceleration > 0.0 && commandedSpeed < measured - 0.25
                    && Double.isFinite(previousStraightSpeed)
                    && previousStraightSpeed - measured >= Math.min(0.1, deceleration * 0.1) * dt;
            observedBrakingSeconds = braking ? observedBrakingSeconds + dt : 0.0;
            previousStraightSpeed = measured;
        } else if (!onStraight()) {
            observedBrakingSeconds = 0.0;
            previousStraightSpeed = Double.NaN;
        }
        // Below 1 m/s the velocity direction is not used and the nose direction stands in for
        // track.
        Vector3d track = measured >= 1.0 ? horizontal(velocity) : horizontal(forward);
        double hardRadius = FixedWingGuidance.turnRadius(settings, Math.max(commandedSpeed, measured));
        if (continuous && plan == null && entrySettling) {
            Output settling = settleEntry(settings, position, forward, velocity, gate, speed, actualSpeed,
                    commandedSpeed, measured, headingRate, deceleration, dt, reference, sampleGap);
            if (settling != null) return settling;
        }
        if (brakingTurn) {
            Output braking = continueBrakingTurn(settings, position, forward, velocity, gate, course, minimumRadius,
                    speed, actualSpeed, commandedSpeed, measured, hardRadius, deceleration, headingRate, dt,
                    reference, sampleGap);
            if (braking != null) return braking;
        }
        if (plan != null && segment == 1) {
            double remaining = segmentRemaining(position);
            double predicted = predictedTurnSpeed(settings, speed, measured, commandedSpeed, deceleration,
                    remaining);
            double arrivalRadius = FixedWingGuidance.turnRadius(settings, predicted);
            // The 1e-6 margin keeps rounding from flagging a last turn whose radius equals the
            // arrival radius.
            boolean unavailable = arrivalRadius > plan.lastRadius + 1e-6;
            boolean managedReturn = continuous && station != null;
            double reservedRadius = 0.0;
            if (managedReturn) {
                double entrySpeed = FixedWingSegmentSpeed.turnEntry(
                        settings, speed, speed, speed, speed, deceleration).commandSpeed();
                returnMinimumRadius = FixedWingGuidance.turnRadius(settings, entrySpeed);
                // The reserved radius is 2% above the radius at the managed entry speed.
                reservedRadius = returnReservedRadius = returnMinimumRadius * 1.02;
            }
            boolean reserveShort = managedReturn && reservedRadius > plan.lastRadius + 1e-6;
            double nextRadius = Math.max(reservedRadius, !geometryPending && !unavailable
                    ? arrivalRadius : Math.max(radius, arrivalRadius));
            // The last turn is only reshaped while more than three seconds of straight remain.
            boolean adapted = (geometryPending || unavailable || reserveShort) && remaining > speed * 3
                    && adaptLastTurn(settings, position, gate, course, nextRadius, speed, managedReturn,
                    reservedRadius);
            if (adapted) speedGeometryPending = geometryPending = false;
            if (dt > 0.0) {
                if (managedReturn && reservedRadius > plan.lastRadius + 1e-6) {
                    reviewUnjoinableStraight(settings, position, forward, velocity, gate, course, track,
                            Math.max(Math.max(radius, hardRadius),
                                    FixedWingGuidance.turnRadius(settings, speed) * 1.02), speed,
                            measured, commandedSpeed, headingRate, dt, remaining, reference, station);
                } else {
                    resetReturnStraightReview();
                    returnReviewReason = !managedReturn ? "inactive"
                            : reserveShort ? "tangent_adjusted" : "radius_funded";
                }
            }
            // Still unflyable within half a second, or one sample's travel, of the straight's end:
            // replan instead of entering the turn too fast.
            if (unavailable && segment == 1 && segmentRemaining(position) <= Math.max(speed * 0.5,
                    measured * dt) && plan.lastRadius + 1e-6 < arrivalRadius) {
                replan("turn_entry_overspeed");
            }
        } else if (plan != null && (segment == 0 || segment == 2) && hardRadius > radius() + 1e-6) {
            ReturnConnectorSnapshot connector = interruptedConnector;
            if (connector == null && NavigationTerminalDiagnostics.isEnabled()
                    && landingReturnConnectorActive()) {
                connector = returnConnectorSnapshot(Double.NaN);
            }
            if (landingReturnConnectorActive()) {
                settings = verifiedPlanningSettings(settings);
                hardRadius = FixedWingGuidance.turnRadius(settings, Math.max(commandedSpeed, measured));
                if (station != null) minimumRadius = Math.max(minimumRadius,
                        FixedWingApproachGeometry.plan(settings, speed, station.runway().selected(),
                        deceleration).radius());
            }
            loadedLandingProbePlan = null;
            if (beginBrakingTurn(settings, position, forward, velocity, minimumRadius, commandedSpeed, measured,
                    hardRadius, deceleration, headingRate, dt, reference)) {
                if (connector != null) {
                    recordReturnConnector(connector, "hard_radius", transitionReason, publishedSettings,
                            settings, measured, commandedSpeed, sampleDelta, hardRadius, "accepted",
                            "not_evaluated", transitionRadius);
                }
                return continueBrakingTurn(settings, position, forward, velocity, gate, course, minimumRadius,
                        speed, actualSpeed, commandedSpeed, measured, hardRadius, deceleration, headingRate, dt,
                        reference, false);
            }
            boolean connected = reconnectHardRadius(settings, position, forward, velocity, gate, course,
                    minimumRadius, speed, commandedSpeed, measured, hardRadius, headingRate, dt, reference,
                    station);
            if (connector != null) {
                recordReturnConnector(connector, "hard_radius", connected ? "reconnected" : "replan",
                        publishedSettings, settings, measured, commandedSpeed, sampleDelta, hardRadius,
                        brakingTurnRejection, transitionReason, transitionRadius);
            }
            // Cleared so the catch-all report below does not log the same connector again.
            interruptedConnector = null;
            if (!connected) replan("turn_radius_unreachable");
        }
        if (interruptedConnector != null) {
            recordReturnConnector(interruptedConnector, "reference_interrupted", "allowance_cleared",
                    publishedSettings, settings, measured, commandedSpeed, sampleDelta, hardRadius,
                    "not_evaluated", "not_evaluated", Double.NaN);
        }

        // Route timeout is twice the nominal flight time plus 15 s, never under 20 s: 2000 m at 50
        // m/s gives 95 s.
        if (plan != null && elapsed > Math.max(20.0, 2.0 * plan.length() / Math.max(1.0, speed) + 15.0)) {
            replan("route_timeout");
        }
        if (plan != null && segment == 3 && lineExitTime > 3.0) {
            replan("runway_capture_timeout");
        }
        // Before any plan exists, entries faster than max(0.5, 5%) above target speed, or with a
        // command above target, hold the current track until slowed and settled.
        if (continuous && plan == null && (decelerating || measured > speed + Math.max(0.5, speed * 0.05)
                || commandedSpeed > speed + 0.05)) {
            if (!decelerating) {
                decelerating = true;
                brakingUnavailableSeconds = decelerationSeconds = 0.0;
                double response = FixedWingTurnGuidance.responseSeconds(settings, Math.max(1.0, measured));
                // Example: 60 to 50 m/s at 2 m/s^2 with a 3 s response gives 2*10/2+6+5 = 21 s. A
                // non-finite response makes the deadline 0, so any time spent reports a timeout.
                decelerationDeadline = Double.isFinite(response)
                        ? Math.max(10.0, 2.0 * Math.max(0.0, measured - speed)
                        / Math.max(0.1, Double.isFinite(deceleration) ? deceleration : 0.0)
                        + 2.0 * response + 5.0) : 0.0;
            }
            decelerationSeconds += dt;
            // Counts only while no positive deceleration is supplied; one second of that reports
            // braking as unavailable.
            brakingUnavailableSeconds = Double.isFinite(deceleration) && deceleration > 0.0
                    ? 0.0 : brakingUnavailableSeconds + dt;
            boolean slow = measured <= speed + Math.max(0.5, speed * 0.05)
                    && commandedSpeed <= speed + 0.05;
            if (!slow || !FixedWingTurnGuidance.straightSettled(settings, headingRate)) {
                revisionReason = "entry_deceleration";
                failureReason = brakingUnavailableSeconds >= 1.0 ? "entry_braking_unavailable"
                        : decelerationSeconds > decelerationDeadline ? "entry_braking_timeout" : "none";
                return new Output(track, FixedWingGuidance.OrbitFeedForward.NONE, 1.0);
            }
            decelerating = false;
            revisionReason = "entry_speed_reached";
            failureReason = "none";
        }
        // Operator precedence matters here: heading rate above 2 degrees only counts with a
        // reference or an execution source, while measured bank above 5 degrees, or reference bank
        // above 3 degrees or bank rate above 1 degree/s, blocks entry on its own.
        if (continuous && unplannedEntry && plan == null && (Math.abs(settings.execution().measuredBank())
                > Math.toRadians(5.0) || Math.abs(headingRate) > Math.toRadians(2.0)
                && (reference != null || settings.execution().source() != null)
                || reference != null && (Math.abs(reference.bank()) > Math.toRadians(3.0)
                || Math.abs(reference.bankRate()) > Math.toRadians(1.0)))) {
            Output settling = settleEntry(settings, position, forward, velocity, gate, speed, actualSpeed,
                    commandedSpeed, measured, headingRate, deceleration, dt, reference, sampleGap);
            if (settling != null) return settling;
        }
        if (plan == null) {
            if (loadedConnectorAtStart || settings.execution().recovery().returnConnectorHeld()) {
                settings = verifiedPlanningSettings(settings);
                hardRadius = FixedWingGuidance.turnRadius(settings, Math.max(commandedSpeed, measured));
                if (station != null) minimumRadius = Math.max(minimumRadius,
                        FixedWingApproachGeometry.plan(settings, speed, station.runway().selected(),
                        deceleration).radius());
            }
            // The new plan's radius is never below what the aircraft can fly at its current or
            // commanded speed.
            radius = Math.max(hardRadius, Math.max(minimumRadius, speed * 5.0)) * retryMargin;
            Plan next = create(settings, position, track, gate, course, radius, speed);
            if (continuous && station != null) next = initialStation(settings, position, track, forward, velocity,
                    course, radius, speed, headingRate, station, next, false);
            // Planning without a finite intercept is treated as a fault, not as a quiet return.
            if (next == null) throw new IllegalStateException("no_finite_runway_intercept");
            startPlan(next, settings, position, gate, speed);
        }
        FixedWingExecutionBudget.Recovery recovery = settings.execution().recovery();
        if (recovery.probing() && "landing_turn_probe".equals(recovery.reason())) {
            if (continuous && dt > 0.0 && station != null && turnBudgetRecoveryAllowed()
                    && !landingReturnConnectorActive()
                    && landingProbeApplied != recovery.trialScale()) {
                landingProbeReviewRemaining = Math.max(0.0, landingProbeReviewRemaining - dt);
                if (landingProbeReviewRemaining <= 0.0) {
                    double reviewInterval = returnTurnBankRecoveryAllowed() ? 0.25 : 1.0;
                    applyLandingTurnProbe(settings, position, forward, velocity, course, speed, commandedSpeed,
                            measured, headingRate, reference, station);
                    landingProbeReviewRemaining = reviewInterval;
                }
            }
        } else {
            landingProbeApplied = Double.NaN;
            landingProbeReviewRemaining = 0.0;
        }
        elapsed += dt;
        segmentElapsed += dt;
        // Precedence: the straight always opens the window; the first turn does so only when
        // resumed or within its roll distance (at least three seconds of travel) plus 1.25 s of
        // its end.
        boolean prepareWindow = segment == 1 || segment == 0
                && (leaseResumed || segmentRemaining(position) <= Math.max(plannedRollDistance, speed * 3.0)
                        + speed * 1.25);
        if (continuous && station != null && dt > 0.0 && prepareWindow
                && optimizationStable < 1.0 && elapsed >= nextStationReview) {
            // During the first turn the station review previews from the tangent start, flying the
            // straight's direction at target speed.
            Vector3d previewPosition = segment == 0 ? new Vector3d(plan.tangentStart) : position;
            recoverStation(settings, previewPosition, plan.direction, new Vector3d(plan.direction).mul(speed),
                    course, minimumRadius, speed, commandedSpeed, measured, headingRate, station,
                    reference, false);
            nextStationReview = elapsed + 1.0;
        }
        // Along-course distance from the plan's goal to touchdown; positive when touchdown lies
        // ahead of the goal.
        if (station != null) stationExit = new Vector3d(station.touchdown()).sub(plan.goal).dot(course);
        quietBlock = optimizationBlock(settings, reference, track,
                segment == 1 ? Math.max(commandedSpeed, measured) : speed, commandedSpeed, measured);
        if (segment == 1 && stationWindowPending && "none".equals(quietBlock)) {
            if (reference != null && !(Math.abs(reference.bank()) > Math.toRadians(3.0))) {
                if (Math.abs(settings.execution().measuredBank()) > Math.toRadians(5.0)) quietBlock = "station_measured_loaded";
                else if (Math.abs(headingRate) > Math.toRadians(2.0)) quietBlock = "station_yaw_moving";
                else if (Math.abs(velocity.y) >= 1.5) quietBlock = "station_vertical_motion";
                else if (!FixedWingTurnGuidance.straightAligned(settings, forward, velocity, plan.direction, true))
                    quietBlock = "station_not_aligned";
            } else {
                quietBlock = "station_reference_loaded";
            }
        }
        boolean ready = quietBlock.equals("none");
        // Seconds of uninterrupted quiet flight; any block resets it, and reviews below wait for
        // one full second.
        optimizationStable = ready ? optimizationStable + dt : 0.0;
        reviewReason = segment != 1 ? "not_on_straight" : sampleGap ? "sample_gap"
                : dt <= 0.0 ? "duplicate_sample" : !ready ? quietBlock
                : optimizationStable + 1e-9 < 1.0 ? "quiet_window" : "review_cadence";
        if (segment == 1) {
            double reviewSpeed = Math.max(speed, Math.max(commandedSpeed, measured));
            reviewRemaining = segmentRemaining(position);
            reviewMinimumRemaining = Math.max(reviewSpeed * 3.0, responseDistance(settings, reviewSpeed));
            reviewRelease = new Vector3d(reservedGoal(settings, gate, course, reviewSpeed)).sub(plan.goal)
                    .dot(course);
            reviewMinimumRelease = Math.max(20.0, reviewSpeed);
            // Positive when the aircraft is now closer to gate height than when the plan was made.
            reviewHeightRelease = plannedHeightError - Math.abs(position.y - gate.y);
        } else {
            reviewRelease = reviewMinimumRemaining = reviewRemaining = reviewMinimumRelease =
                    reviewHeightRelease = Double.NaN;
        }
        // Speed-driven shortening only runs on turns, once per second, after at least one response
        // time in the segment, with more than a response distance left and no exit blend started.
        if (speedGeometryPending && !landingReturnConnectorActive()
                && (segment == 0 || segment == 2) && dt > 0.0 && elapsed >= nextSpeedReview
                && segmentElapsed >= responseDistance(settings, speed) / Math.max(1.0, speed)
                && segmentRemaining(position) > responseDistance(settings, speed) && exitConvergence == 0.0
                && (!continuous || optimizationStable + 1e-9 >= 1.0)) {
            nextSpeedReview = elapsed + 1.0;
            double planningSpeed = Math.max(speed, Math.max(commandedSpeed, measured));
            double smaller = Math.max(minimumRadius, Math.max(hardRadius, planningSpeed * 5.0));
            // Only a radius at least 15% smaller is worth a new route.
            if (smaller < radius() * 0.85) {
                Vector3d tangent = reference == null ? track : horizontal(reference.path());
                double response = reference == null ? 0.0 : planningSpeed
                        * FixedWingTurnGuidance.incrementResponseSeconds(settings, planningSpeed, reference.bank(),
                        (segment == 0 ? plan.firstSense : plan.lastSense) * Math.atan2(
                        planningSpeed * planningSpeed, settings.gravity() * smaller), false);
                double unflown = (segment == 0 ? plan.firstArc : plan.lastArc) - progress;
                // While still in the first turn, the last turn's arc is also ahead.
                double remainingAngle = unflown + (segment == 0 ? plan.lastArc : 0.0);
                double excess = reference == null ? headingRate : FixedWingRunwayHandoff.excessRate(
                        headingRate, -settings.gravity() * Math.tan(reference.bank()) / planningSpeed);
                // The gate moves back along course by the distance flown during the bank response.
                Vector3d candidateGate = new Vector3d(gate).fma(-response, course);
                boolean managedStation = continuous && station != null;
                Plan candidate = Double.isFinite(response) ? managedStation
                        ? create(settings, position, tangent, candidateGate, course, smaller, planningSpeed,
                        segment == 0 ? plan.firstSense : plan.lastSense, plan.lastSense, Math.max(0.0, unflown))
                        : create(settings, position, tangent, candidateGate, course, smaller, planningSpeed,
                        segment == 0 ? plan.firstSense : plan.lastSense) : null;
                if (candidate != null && managedStation) {
                    double decay = exitResidualDecay(settings, planningSpeed, candidate.length());
                    double required = stationDistance(settings, course, planningSpeed, candidate.lastRadius,
                            candidate.lastSense,
                            FixedWingGuidance.headingError(forward, velocity) * decay, excess * decay,
                            station) + response;
                    double after = new Vector3d(station.touchdown()).sub(candidate.goal).dot(course);
                    // A candidate leaving too little runway before touchdown is rebuilt with the
                    // gate moved back by the shortfall.
                    if (!Double.isFinite(required)) candidate = null;
                    else if (after + 1e-6 < required) candidate = create(settings, position, tangent,
                            candidateGate.fma(-(required - after), course), course, smaller, planningSpeed,
                            segment == 0 ? plan.firstSense : plan.lastSense, plan.lastSense,
                            Math.max(0.0, unflown));
                }
                // A candidate that turns more than 15 degrees beyond the remaining planned turn is
                // rejected.
                if (candidate != null && managedStation && candidate.firstArc + candidate.lastArc
                        > remainingAngle + Math.toRadians(15.0)) candidate = null;
                double oldLength = continuous && station != null
                        ? stationCost(plan, station.touchdown(), course, remainingLength(position))
                        : remainingLength(position) + plan.goal.distance(gate);
                double candidateLength = candidate == null ? Double.POSITIVE_INFINITY
                        : continuous && station != null
                        ? stationCost(candidate, station.touchdown(), course, candidate.length())
                        : candidate.length() + candidate.goal.distance(gate);
                boolean cheaper = true;
                if (candidate != null && continuous && station != null) {
                    double oldAfter = new Vector3d(station.touchdown()).sub(plan.goal).dot(course);
                    double after = new Vector3d(station.touchdown()).sub(candidate.goal).dot(course);
                    double oldCost = turnRemainingCost(settings, plan, remainingLength(position), oldAfter,
                            planningSpeed, forward, velocity, course, excess, station);
                    double cost = turnRemainingCost(settings, candidate, candidate.length(), after,
                            planningSpeed, forward, velocity, course, excess, station);
                    // For managed stations, turn cost must also fall by more than max(0.5, 1%).
                    cheaper = Double.isFinite(oldCost + cost)
                            && oldCost - cost > Math.max(0.5, oldCost * 0.01);
                }
                // The shorter route must save more than max(40 m, 15%): an old 1000 m route needs
                // over 150 m.
                if (candidate != null && cheaper && oldLength - candidateLength > Math.max(40.0,
                        oldLength * 0.15)) {
                    plan = candidate;
                    segment = 0;
                    optimizationStable = 0.0;
                    exitRollDistance = exitConvergence = lineExitTime = segmentElapsed =
                            elapsed = progress = 0.0;
                    previousRadial = radial(position, plan.firstCenter);
                    plannedHeightError = Math.abs(position.y - gate.y);
                    // elapsed was reset to 0, so the next reviews fall one second from now.
                    nextSpeedReview = nextReview = 1.0;
                    plannedRollDistance = Math.max(responseDistance(settings, planningSpeed), response);
                    speedGeometryPending = geometryPending = false;
                    adaptations++;
                    revisionReason = "speed_route_shortened";
                }
            }
        }
        // A response distance that outgrew the planned roll by more than one second of travel
        // marks the geometry stale.
        if (plan != null && responseDistance(settings, speed) > plannedRollDistance + speed) {
            plannedRollDistance = responseDistance(settings, speed);
            geometryPending = true;
            if (segment == 1 && segmentRemaining(position) > Math.max(speed * 3.0, plannedRollDistance)
                    && adaptLastTurn(settings, position, gate, course, plan.lastRadius, speed,
                    continuous && station != null)) {
                geometryPending = false;
            }
        }
        if (segment == 1 && continuous && station != null) returnRecoveryTurn = true;
        if (segment == 1 && !returnStraightUnjoinable && dt > 0.0 && elapsed >= nextReview) {
            // Reviews run every 0.1 s after a resumed lease under continuous execution, otherwise
            // every second.
            nextReview = elapsed + (leaseResumed && continuous ? 0.1 : 1.0);
            double heightError = Math.abs(position.y - gate.y);
            if (continuous) {
                if (optimizationStable + 1e-9 >= 1.0 && (station == null || !recoverStation(
                        settings, position, forward, velocity, course, minimumRadius, speed, commandedSpeed,
                        measured, headingRate, station, reference, true))) {
                    shortenRemainingRoute(settings, position, forward, velocity, gate, course, minimumRadius,
                            speed, commandedSpeed, measured, headingRate, hardRadius, reference);
                }
            } else if (Math.abs(velocity.y) < 1.5
                    && plannedHeightError - heightError > Math.max(2.0, plannedHeightError * 0.25)) {
                double currentSpeed = Math.max(speed, Math.max(commandedSpeed, measured));
                Plan candidate = create(settings, position, reference == null ? track
                        : horizontal(reference.path()), gate, course, Math.max(plan.radius, hardRadius),
                        currentSpeed);
                double oldLength = remainingLength(position) + plan.goal.distance(gate);
                if (candidate != null && oldLength - candidate.length() - candidate.goal.distance(gate)
                        > Math.max(40.0, oldLength * 0.1)) {
                    plan = candidate;
                    segment = 0;
                    optimizationStable = 0.0;
                    exitRollDistance = exitConvergence = lineExitTime = segmentElapsed =
                            elapsed = progress = 0.0;
                    previousRadial = radial(position, plan.firstCenter);
                    plannedHeightError = heightError;
                    nextReview = 1.0;
                    plannedRollDistance = responseDistance(settings, currentSpeed);
                    adaptations++;
                    revisionReason = "height_reserve_released";
                }
            }
        }
        // Segments: 0 first turn, 1 straight, 2 last turn, 3 runway line.
        for (int advances = 0; advances < 4; advances++) {
            lastSegmentRemaining = segmentRemaining(position);
            if (segment == 0 || segment == 2) {
                boolean first = segment == 0;
                Vector3d center = first ? plan.firstCenter : plan.lastCenter;
                Vector3d exit = first ? plan.direction : course;
                int sense = first ? plan.firstSense : plan.lastSense;
                double arc = first ? plan.firstArc : plan.lastArc;
                double activeRadius = first ? plan.radius : plan.lastRadius;
                Vector3d radial = radial(position, center);
                // Progress is the signed swept angle times the turn sense, so it grows in the turn
                // direction; a null previous radial at segment start adds nothing on the first
                // sample.
                if (previousRadial != null) progress += sense * signedAngle(previousRadial, radial);
                previousRadial = radial;
                lastSegmentRemaining = segmentRemaining(position);
                double headingError = Math.abs(FixedWingGuidance.headingError(forward, exit));
                boolean exitAvailable = settings.directOrbit() != null || Double.isFinite(
                        FixedWingTurnGuidance.exitDistance(settings, Math.max(1.0, measured), headingRate,
                        sense * Math.max(1.0, measured) / activeRadius));
                failureReason = exitAvailable ? "none" : "yaw_braking_unavailable";
                // Leave the arc when it is negligible, or when less than half a second of travel
                // remains and heading is within 25 degrees of the exit; never while the exit
                // cannot be flown.
                if (exitAvailable && (arc < 1e-6 || (arc - progress) * activeRadius <= speed * 0.5
                        && headingError < Math.toRadians(25.0))) {
                    loadedLandingProbePlan = null;
                    segment++;
                    previousRadial = null;
                    optimizationStable = 0.0;
                    exitRollDistance = exitConvergence = segmentElapsed = progress = 0.0;
                    continue;
                }
                // The exit counts as missed after overshooting by 90 degrees, or after max(10,
                // twice the nominal arc time + 5) s; for example a quarter turn at 300 m and 50
                // m/s allows about 2*471/50+5 = 23.8 s.
                if (progress > arc + Math.PI / 2.0 || segmentElapsed > Math.max(10.0,
                        2.0 * arc * activeRadius / Math.max(1.0, speed) + 5.0)) {
                    if (landingReturnConnectorActive()) {
                        settings = verifiedPlanningSettings(settings);
                        if (station != null) minimumRadius = Math.max(minimumRadius,
                                FixedWingApproachGeometry.plan(settings, speed, station.runway().selected(),
                                deceleration).radius());
                    }
                    replan(progress > arc + Math.PI / 2.0 ? "arc_exit_missed" : "arc_timeout");
                    // Re-enters with dt 0 after the replan so this sample's time is not counted
                    // twice; settings and minimumRadius carry any verified values into the new
                    // pass.
                    return update(settings, position, forward, velocity, gate, course, minimumRadius, speed,
                            actualSpeed, 0.0, headingRate, commandedSpeed, deceleration, reference, station);
                }
                FixedWingGuidance.Target target = FixedWingGuidance.orbit(settings, position, forward, center,
                        activeRadius, sense > 0, commandedSpeed, actualSpeed);
                FixedWingGuidance.OrbitFeedForward turn = FixedWingGuidance.orbitFeedForward(
                        settings, position, forward, velocity, center, target.radius(), sense > 0);
                double reserve = Math.max(plannedRollDistance, exitRollDistance);
                double exitDistance = FixedWingTurnGuidance.exitDistance(
                        settings, Math.max(1.0, measured), headingRate, turn.turnRateWorldY());
                double blend = FixedWingTurnGuidance.exitBlend(settings, Math.max(1.0, measured), headingRate,
                        turn.turnRateWorldY(), lastSegmentRemaining, reserve, forward, velocity, exit);
                if (continuous) {
                    if (dt > 0.0 && blend > 0.0 && Double.isFinite(exitDistance)) {
                        exitRollDistance = Math.max(exitRollDistance, Math.max(plannedRollDistance,
                                exitDistance));
                    }
                    // Convergence never drops below the current blend and decays by dt/response
                    // per sample; with a 2 s response and 0.05 s steps it loses 0.025 per sample.
                    if (dt > 0.0) exitConvergence = Math.max(blend, exitConvergence
                            - dt / FixedWingTurnGuidance.responseSeconds(settings, Math.max(1.0, measured)));
                    blend = exitConvergence;
                }
                Output straight = line(settings, position, forward, first ? plan.tangentStart : plan.goal, exit,
                        commandedSpeed, actualSpeed);
                // Horizontal offset from the exit line with its along-line part removed, leaving
                // only the cross-track error.
                Vector3d cross = new Vector3d(position).sub(first ? plan.tangentStart : plan.goal);
                cross.y = 0.0;
                cross.fma(-cross.dot(exit), exit);
                Vector3d closing = FixedWingTurnGuidance.lineDirection(settings, commandedSpeed, exit, cross,
                        velocity);
                // The closing direction takes its climb from straight-line guidance before
                // normalizing.
                closing.y = straight.direction().y;
                closing.normalize();
                return finishTurn(target.direction(), turn, closing, settings.gravity(), speed, blend);
            }
            if (segment == 1) {
                Vector3d fromStart = new Vector3d(position).sub(plan.tangentStart);
                fromStart.y = 0.0;
                double along = fromStart.dot(plan.direction);
                // Switches to the last turn half a second of travel before the tangent end.
                if (along >= plan.tangentStart.distance(plan.tangentEnd) - speed * 0.5) {
                    resetReturnStraightReview();
                    segment = 2;
                    optimizationStable = 0.0;
                    exitRollDistance = exitConvergence = segmentElapsed = progress = 0.0;
                    // Seeded from the tangent end so progress in the last turn is measured from
                    // where the arc starts.
                    previousRadial = radial(plan.tangentEnd, plan.lastCenter);
                    continue;
                }
                return line(settings, position, forward, plan.tangentStart, plan.direction, commandedSpeed,
                        actualSpeed);
            }
            // Only time spent on the runway line counts toward the capture timeout.
            lineExitTime += dt;
            return line(settings, position, forward, plan.goal, course, speed, actualSpeed);
        }
        return line(settings, position, forward, plan.goal, course, speed, actualSpeed);
    }

}
