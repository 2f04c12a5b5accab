package ace.flight.navigation;

import java.util.Locale;
import org.joml.Vector3d;

/** Two-arc intercept path that joins the runway course at a goal point. */
final class FixedWingRunwayIntercept {
    /**
     * convergence defaults to 1.0 when only direction and turn are given.
     */
    record Output(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn, double convergence) {
        Output(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn) {
            this(direction, turn, 1.0);
        }
    }

    record Station(Vector3d touchdown, FixedWingLandingSpeed.Plan runway, double tolerance, double acceleration,
                   double braking, double stepSeconds) {
        /**
         * Copies touchdown so later changes to the caller's vector do not move the station.
         */
        Station {
            touchdown = new Vector3d(touchdown);
        }

        Station(Vector3d touchdown, FixedWingLandingSpeed.Plan runway, double tolerance, double acceleration,
                double braking) {
            // The prediction step defaults to 0.05 s.
            this(touchdown, runway, tolerance, acceleration, braking, 0.05);
        }
    }

    private record Plan(Vector3d firstCenter, Vector3d lastCenter, Vector3d tangentStart, Vector3d tangentEnd,
                        Vector3d goal, Vector3d direction, double radius,
                        double lastRadius, int firstSense, int lastSense,
                        double firstArc, double lastArc) {
        /**
         * Arc lengths are radius × angle, so angles are radians. For example, 200·(π/2) + 150·1.0
         * + 400 ≈ 864.
         */
        double length() {
            return radius * firstArc + lastRadius * lastArc + tangentStart.distance(tangentEnd);
        }

        /**
         * Every vector is copied, so changing one copy never moves the other.
         */
        Plan copy() {
            return new Plan(new Vector3d(firstCenter), new Vector3d(lastCenter),
                    new Vector3d(tangentStart), new Vector3d(tangentEnd), new Vector3d(goal),
                    new Vector3d(direction), radius, lastRadius, firstSense, lastSense, firstArc, lastArc);
        }
    }

    private Plan plan;
    private String revisionReason = "initial";
    private String failureReason = "none";
    private int adaptations;
    private Vector3d previousRadial;
    private double progress;
    private int segment;
    private int replans;
    private double lastSegmentRemaining;
    private double elapsed;
    private double segmentElapsed;
    private double lineExitTime;
    private double plannedRollDistance;
    private double exitConvergence;
    private double exitRollDistance;
    private boolean geometryPending;
    private boolean speedGeometryPending;
    private double nextSpeedReview;
    private boolean decelerating;
    private double decelerationSeconds;
    private double decelerationDeadline;
    private double brakingUnavailableSeconds;
    private String reviewReason = "not_on_straight";
    private String reviewCandidateReason = "not_evaluated";
    private String quietBlock = "none";
    private double reviewRemaining;
    private double reviewMinimumRemaining;
    private double reviewRelease;
    private double reviewMinimumRelease;
    private double reviewHeightRelease;
    /**
     * NaN means not evaluated yet, and details() prints it as NaN.
     */
    private double reviewSaving = Double.NaN;
    private double reviewRequiredSaving = Double.NaN;
    private double reviewCandidateLength = Double.NaN;
    private String transitionReason = "none";
    private double transitionOldRadius;
    private double transitionRequiredRadius;
    private double transitionRadius;
    private double transitionResponse;
    private double transitionSaving;
    private boolean brakingTurn;
    /**
     * Infinity means no turn speed limit applies.
     */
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
    private double optimizationStable;
    private String stationReason = "not_reviewed";
    private double stationSaving;
    private double stationRequired;
    private double stationExit;
    private double observedBrakingSeconds;
    private double previousStraightSpeed = Double.NaN;
    private double predictionStepSeconds = 0.05;
    private boolean stationWindowPending;
    private boolean leaseResumed;
    private double stationPreviewSaving;
    private double stationInitialExit;
    private double nextStationReview;
    private Vector3d stationTouchdown;
    private Vector3d stationCourse;
    private String speedReviewReason = "not_reviewed";
    private double speedReviewPreviousCost = Double.NaN;
    private double speedReviewCandidateCost = Double.NaN;
    private double landingProbeApplied = Double.NaN;
    private Plan loadedLandingProbePlan;
    private ReturnConnectorSnapshot interruptedReturnConnector;
    private String landingProbeReason = "not_reviewed";
    private double landingProbeRequired = Double.NaN;
    private double landingProbeStation = Double.NaN;
    private double landingProbeExcess = Double.NaN;
    private double landingProbeSlip = Double.NaN;
    private boolean returnStraightUnjoinable;
    private boolean returnRecoveryTurn;
    private double returnStraightSeconds;
    /**
     * Matches the value restored by resetReturnStraightReview.
     */
    private double nextReturnReview = 1.0;
    private String returnReviewReason = "not_on_straight";
    private double returnMinimumRadius = Double.NaN;
    private double returnReservedRadius = Double.NaN;

    private static double remainingCost(FixedWingGuidance.Settings settings, Plan route,
                                        Vector3d position, Vector3d forward, Vector3d velocity,
                                        Vector3d course, double cruise, double turnSpeed, double commanded,
                                        double headingRate,
                                        Station station) {
        // Returns positive infinity for any route that cannot be flown to touchdown. That covers
        // non-finite inputs, a goal past touchdown along the course, a non-positive turn speed,
        // vertical speed of 1.5 or more, a straight too short for the speed change plus response,
        // and a final leg shorter than the admission entry distance.
        double actual = Math.hypot(velocity.x, velocity.z);
        double envelope = Math.max(commanded, actual);
        // The distance left to the tangent end along the straight is clamped at zero once it is
        // passed.
        double straight = Math.max(0.0,
                new Vector3d(route.tangentEnd).sub(position).dot(route.direction));
        // A negative value means the goal lies beyond touchdown along the course.
        double finalDistance = new Vector3d(station.touchdown())
                .sub(route.goal).dot(course);
        // One sum catches a NaN or infinity in any of the four terms.
        if (!Double.isFinite(straight + finalDistance + actual + turnSpeed)
                || finalDistance < 0.0
                || turnSpeed <= 0.0
                || Math.abs(velocity.y) >= 1.5) {
            return Double.POSITIVE_INFINITY;
        }
        FixedWingSegmentSpeed.EntryPlan entry = FixedWingSegmentSpeed.entryPlan(cruise,
                turnSpeed, station.runway().minimum(), actual, commanded, station.acceleration(),
                station.braking(), FixedWingGuidance.rollSeconds(settings, turnSpeed, 0.0,
                        FixedWingGuidance.bankLimitRadians(settings, turnSpeed))
                        + FixedWingSegmentSpeed.responseSeconds(settings), true);
        // The speed change is sized from both the measured speed and the envelope, and the longer
        // distance wins.
        double change = Math.max(FixedWingSegmentSpeed.changeDistance(actual, turnSpeed,
                station.acceleration(), station.braking()), FixedWingSegmentSpeed.changeDistance(envelope,
                turnSpeed, station.acceleration(), station.braking()));
        // Response distance uses the faster of envelope and turn speed, plus 0.5 s of margin. For
        // example, 40 × (2 + 1.5 + 0.5) = 160.
        double response = Math.max(envelope, turnSpeed)
                * (entry.turnSeconds() + entry.trackingSeconds() + 0.5);
        if (!Double.isFinite(change + response)
                || straight + 1e-06 < change + response) {
            return Double.POSITIVE_INFINITY;
        }
        double exitDistance = straight + route.lastRadius * route.lastArc;
        // Slip and yaw-rate residuals decay over the straight plus the last arc, the distance left
        // before the runway course.
        double decay = exitResidualDecay(settings, turnSpeed, exitDistance);
        FixedWingRunwayHandoff handoff = FixedWingRunwayHandoff.arcEntry(settings,
                course, turnSpeed, route.lastRadius, route.lastSense, 0.0,
                FixedWingGuidance.headingError(forward, velocity) * decay,
                headingRate * decay, station.stepSeconds());
        FixedWingLandingAdmission.Plan admission = FixedWingLandingAdmission.afterTurn(settings,
                station.runway(), course, handoff, station.tolerance(), station.acceleration(),
                station.braking());
        if (!Double.isFinite(admission.entryDistance())
                || finalDistance + 1e-06 < admission.entryDistance()) {
            return Double.POSITIVE_INFINITY;
        }
        double tail = FixedWingLandingAdmission.completionSeconds(settings, admission,
                turnSpeed, finalDistance, station.acceleration(), station.braking());
        // Time is the entry plan's straight time, the last arc at turn speed, and the admission
        // tail.
        double seconds = entry.straightSeconds(straight, actual)
                + route.lastRadius * route.lastArc / turnSpeed + tail;
        double distance = straight + route.lastRadius * route.lastArc + finalDistance;
        return FixedWingInterceptSpeed.routeCost(seconds, distance, cruise, settings);
    }

    /**
     * Off the straight the higher of measured and commanded speed is kept. On the straight braking
     * is predicted over the remaining segment.
     */
    double arrivalSpeed(FixedWingGuidance.Settings settings, Vector3d position,
                        double turnSpeed, double measured, double commanded, double braking) {
        double attained = Math.max(measured, commanded);
        if (!onStraight()) {
            return Math.max(turnSpeed, attained);
        }
        return Math.max(turnSpeed, predictedTurnSpeed(settings, turnSpeed, measured,
                commanded, braking, segmentRemaining(position)));
    }

    /**
     * Uses v² = u² − 2·a·s over the space left after the response delay. For example, attained 40,
     * braking 2, delay 3 s: 320 remaining leaves 200, giving √(1600 − 800) ≈ 28.3. The result is
     * never below the entry command speed.
     */
    private double predictedTurnSpeed(FixedWingGuidance.Settings settings, double speed, double measured,
                                      double commanded, double braking, double remaining) {
        double attained = Math.max(measured, commanded);
        // Braking time already observed shortens the response delay, unless the command is not below the measured speed.
        double paid = Math.min(observedBrakingSeconds, FixedWingSegmentSpeed.responseSeconds(settings));
        // A command within 0.25 below the measured speed counts as not braking, so no observed
        // braking time is credited.
        if (commanded >= measured - 0.25) {
            paid = 0.0;
        }
        FixedWingSegmentSpeed.EntryPlan entry = FixedWingSegmentSpeed.turnEntry(settings,
                speed, speed, measured, commanded, braking);
        // With no braking authority, speed is assumed to stay at the attained value.
        if (braking <= 0.0) {
            return attained;
        }
        double delay = Math.max(0.0, FixedWingSegmentSpeed.responseSeconds(settings) - paid)
                + entry.trackingSeconds();
        // Clamped at zero so a short remaining distance gives the attained speed, not a negative
        // space.
        double space = Math.max(0.0, remaining - attained * delay);
        return Math.max(entry.commandSpeed(), Math.sqrt(Math.max(0.0,
                attained * attained - 2.0 * braking * space)));
    }

    /**
     * Capture waits until no settling, braking turn or deceleration is active, and either no plan
     * exists or segment 3 is reached.
     */
    boolean captureAvailable() {
        return !entrySettling && !brakingTurn && !decelerating
                && (plan == null || segment == 3);
    }

    /**
     * Segments as used here: 0 is the first arc, 1 the tangent straight, 2 the last arc, and 3
     * past the goal along the course.
     */
    FixedWingRunwayHandoff handoff(FixedWingGuidance.Settings settings, Vector3d position,
                                   Vector3d forward, Vector3d velocity, Vector3d course,
                                   double speed, double radius, double headingRate) {
        // With no plan, sense 1 and zero offset are assumed.
        if (plan == null) {
            return FixedWingRunwayHandoff.arcEntry(settings, course, speed, radius, 1, 0.0,
                    FixedWingGuidance.headingError(forward, velocity), headingRate, predictionStepSeconds);
        }
        if (segment == 3) {
            Vector3d cross = new Vector3d(position).sub(plan.goal);
            cross.y = 0.0;
            // This strips the along-course part only when course has unit length, leaving the
            // horizontal cross-track offset from the goal.
            cross.fma(-cross.dot(course), course);
            return new FixedWingRunwayHandoff(cross, new Vector3d(velocity), headingRate);
        }
        // Slip and excess yaw rate decay over the path still left before the runway turn.
        double response = FixedWingRunwayCapture.responseSeconds(settings, speed);
        // For example, 300 remaining at 30 with a 5 s response gives exp(−2) ≈ 0.135. The floor of
        // 1.0 keeps a zero speed from dividing by zero.
        double decay = Math.exp(-remainingLength(position)
                / Math.max(1.0, speed * response));
        // The radial offset matters only on the last arc.
        double offset = segment == 2 ? Math.abs(position.distance(new Vector3d(
                plan.lastCenter.x, position.y, plan.lastCenter.z)) - plan.lastRadius) : 0.0;
        // The expected yaw rate is zero on the straight, and minus sense × ground speed / radius
        // on either arc.
        double expected = segment == 1 ? 0.0 : -(segment == 0
                ? plan.firstSense : plan.lastSense) * Math.hypot(velocity.x, velocity.z) / radius();
        double slip = FixedWingGuidance.headingError(forward, velocity) * decay;
        double excess = FixedWingRunwayHandoff.excessRate(headingRate, expected) * decay;
        return FixedWingRunwayHandoff.arcEntry(settings, course, speed, plan.lastRadius,
                plan.lastSense, offset, slip, excess, predictionStepSeconds);
    }

    /**
     * Returns zero unless on the straight and aligned with it, and also while the return straight
     * is unjoinable.
     */
    double straightRemaining(FixedWingGuidance.Settings settings,
                             Vector3d position, Vector3d forward,
                             Vector3d velocity) {
        if (onStraight() && FixedWingTurnGuidance.straightAligned(settings, forward, velocity,
                plan.direction, true)) {
            if (returnStraightUnjoinable) {
                return 0.0;
            }
            // While a station window is pending, the straight is reported only after
            // optimizationStable reaches 1.0 (shown as stableSeconds).
            if (stationWindowPending && optimizationStable + 1e-09 < 1.0) {
                return 0.0;
            }
            return Math.max(0.0, new Vector3d(plan.tangentEnd)
                    .sub(position).dot(plan.direction));
        }
        return 0.0;
    }

    String details() {
        // Recomputed from the current goal when plan and touchdown exist. Otherwise the last
        // stored value is shown.
        double currentStationExit = plan != null && stationTouchdown != null
                ? new Vector3d(stationTouchdown).sub(plan.goal).dot(stationCourse) : stationExit;
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is.
        return String.format(Locale.ROOT,
                "interceptAdaptations=%d,interceptReason=%s,interceptFailureReason=%s,"
                        + "segmentRemaining=%.2f,goal=(%.2f;%.2f;%.2f),segmentElapsed=%.2f,"
                        + "runwayRadius=%.2f,rollReserve=%.2f",
                adaptations, revisionReason, failureReason, lastSegmentRemaining,
                plan == null ? 0.0 : plan.goal.x, plan == null ? 0.0 : plan.goal.y,
                plan == null ? 0.0 : plan.goal.z, segmentElapsed,
                plan == null ? 0.0 : plan.lastRadius,
                plannedRollDistance)
                + String.format(Locale.ROOT,
                ",station=(reason=%s,saving=%.2f,required=%.2f,exitRemaining=%.2f,"
                        + "initialExit=%.2f,windowPending=%s,previewSaving=%.2f)",
                stationReason, stationSaving, stationRequired, currentStationExit,
                stationInitialExit, stationWindowPending, stationPreviewSaving)
                + String.format(Locale.ROOT,
                ",entryDeceleration=(seconds=%.2f,deadline=%.2f,unavailable=%.2f)",
                decelerationSeconds, decelerationDeadline, brakingUnavailableSeconds)
                + String.format(Locale.ROOT,
                ",interceptReview=(reason=%s,quietBlock=%s,stableSeconds=%.2f,"
                        + "remaining=%.2f,minimumRemaining=%.2f,gateRelease=%.2f,"
                        + "minimumRelease=%.2f,heightRelease=%.2f,candidateReason=%s,"
                        + "candidateSaving=%.2f,requiredSaving=%.2f,candidateLength=%.2f)",
                reviewReason, quietBlock, optimizationStable, reviewRemaining,
                reviewMinimumRemaining, reviewRelease, reviewMinimumRelease,
                reviewHeightRelease, reviewCandidateReason, reviewSaving,
                reviewRequiredSaving, reviewCandidateLength)
                + String.format(Locale.ROOT,
                ",interceptTransition=(reason=%s,oldRadius=%.2f,requiredRadius=%.2f,"
                        + "radius=%.2f,responseDistance=%.2f,saving=%.2f)",
                transitionReason, transitionOldRadius, transitionRequiredRadius, transitionRadius,
                transitionResponse, transitionSaving)
                + String.format(Locale.ROOT,
                ",brakingTurn=(active=%s,limit=%.2f,seconds=%.2f,deadline=%.2f,"
                        + "unloading=%s,quietSeconds=%.2f,unloadSeconds=%.2f)",
                brakingTurn, turnSpeedLimit, brakingTurnSeconds, brakingTurnDeadline,
                loadedBrakingTurn, loadedQuietSeconds, loadedUnloadSeconds)
                + String.format(Locale.ROOT,
                ",entrySettling=(active=%s,seconds=%.2f,quietSeconds=%.2f,deadline=%.2f)",
                entrySettling, entrySettlingSeconds, entrySettlingQuiet,
                entrySettlingDeadline)
                + String.format(Locale.ROOT,
                ",interceptSpeedReview=(reason=%s,previousCost=%.3f,candidateCost=%.3f)",
                speedReviewReason, speedReviewPreviousCost, speedReviewCandidateCost)
                + String.format(Locale.ROOT,
                ",landingTurnProbe=(reason=%s,appliedScale=%.3f,required=%.2f,"
                        + "station=%.2f,excessRateDeg=%.3f,slipDeg=%.3f)",
                landingProbeReason, landingProbeApplied, landingProbeRequired,
                landingProbeStation, Math.toDegrees(landingProbeExcess),
                Math.toDegrees(landingProbeSlip))
                + String.format(Locale.ROOT,
                ",returnTurnReview=(reason=%s,minimumRadius=%.2f,reservedRadius=%.2f,"
                        + "stableSeconds=%.2f)",
                returnReviewReason, returnMinimumRadius, returnReservedRadius,
                returnStraightSeconds);
    }

    /**
     * A speed reduction marks both speed geometry and path geometry for revision. An envelope
     * expansion marks only the path.
     */
    void geometryReduced(boolean settled) {
        speedGeometryPending = true;
        geometryPending = true;
        adaptations++;
        revisionReason = settled ? "speed_settled" : "speed_envelope_reduced";
    }

    void envelopeExpanded() {
        geometryPending = true;
        adaptations++;
        revisionReason = "maneuver_envelope_expanded";
    }

    void pauseReference() {
        // NaN marks an unknown gap.
        pauseReference(Double.NaN);
    }

    void pauseReference(double gap) {
        // The return connector is captured only while diagnostics are enabled, and before the
        // reset below clears the state it reads.
        if (NavigationTerminalDiagnostics.isEnabled() && landingReturnConnectorActive()) {
            interruptedReturnConnector = returnConnectorSnapshot(gap);
        }
        optimizationStable = 0.0;
        loadedLandingProbePlan = null;
        // Rate estimates restart after a sample gap.
        observedBrakingSeconds = 0.0;
        previousStraightSpeed = Double.NaN;
        resetReturnStraightReview();
        // Quiet time has to be observed again after a gap.
        if (entrySettling) {
            // Quiet time has to be observed again after a gap.
            entrySettlingQuiet = 0.0;
            entrySettlingYawRate = Double.NaN;
        }
        // Replanning drops the plan, so the next update has to build a new one.
        if (brakingTurn) {
            // A braking turn cannot continue without fresh samples.
            transitionReason = "braking_sample_gap";
            replan("turn_radius_unreachable");
        }
    }

    /**
     * Below 1.0 ground speed the heading checks are skipped. Because && binds before ||, the 30°
     * slip check applies even when expected is null.
     */
    void resume(Vector3d position, Vector3d velocity, Vector3d forward, double gap) {
        leaseResumed = true;
        if (plan != null && Math.hypot(velocity.x, velocity.z) >= 1.0) {
            Vector3d expected = segment == 0 || segment == 2
                    ? perpendicular(radial(position, segment == 0 ? plan.firstCenter : plan.lastCenter))
                    .mul(segment == 0 ? plan.firstSense : plan.lastSense)
                    : segment == 1 ? plan.direction : stationCourse;
            if (expected != null && Math.abs(FixedWingGuidance.headingError(velocity, expected))
                    > Math.toRadians(25.0)
                    || Math.abs(FixedWingGuidance.headingError(forward, velocity)) > Math.toRadians(30.0)) {
                replan("resume_heading_drift");
                return;
            }
        }
        resume(position, Math.hypot(velocity.x, velocity.z), gap);
    }

    void resume(Vector3d position, double speed, double gap) {
        leaseResumed = true;
        // Runs before the corridor checks, so a rejected resume still clears the rate estimates
        // and quiet timers.
        pauseReference(gap);
        if (plan == null) {
            return;
        }
        if (segment == 0 || segment == 2) {
            Vector3d center = segment == 0 ? plan.firstCenter : plan.lastCenter;
            double radius = segment == 0 ? plan.radius : plan.lastRadius;
            Vector3d radial = radial(position, center);
            double delta = previousRadial == null ? 0.0
                    : (segment == 0 ? plan.firstSense : plan.lastSense)
                    * signedAngle(previousRadial, radial);
            double offset = Math.abs(Math.hypot(position.x - center.x, position.z - center.z) - radius);
            // Resuming on an arc requires a gap of 0 to 2, a radial offset within max(10, 10% of
            // radius), and travel within max(10, 1.5 × speed × gap). For example, radius 200
            // allows an offset of 20, and speed 30 with gap 1 allows 45 along the arc.
            if (gap < 0.0 || gap > 2.0
                    || offset > Math.max(10.0, radius * 0.1)
                    || Math.abs(delta) * radius > Math.max(10.0, speed * Math.max(0.0, gap) * 1.5)) {
                replan("resume_outside_corridor");
                return;
            }
            // progress accumulates turned angle in the arc's own sense. The straight and segment 3
            // are resumed without a check.
            progress += delta;
            previousRadial = radial;
        }
        revisionReason = "lease_plan_resumed";
    }

    void replan() {
        replan("window_or_timeout");
    }

    /**
     * Clears all per-plan state. replans and adaptations keep counting, and failureReason and
     * revisionReason both record why.
     */
    private void replan(String why) {
        plan = null;
        previousRadial = null;
        segment = 0;
        optimizationStable = 0.0;
        exitRollDistance = 0.0;
        exitConvergence = 0.0;
        nextSpeedReview = 0.0;
        lineExitTime = 0.0;
        segmentElapsed = 0.0;
        elapsed = 0.0;
        progress = 0.0;
        replans++;
        failureReason = why;
        revisionReason = why;
        speedGeometryPending = false;
        geometryPending = false;
        decelerating = false;
        brakingUnavailableSeconds = 0.0;
        decelerationDeadline = 0.0;
        decelerationSeconds = 0.0;
        brakingTurn = false;
        turnSpeedLimit = Double.POSITIVE_INFINITY;
        brakingTurnDeadline = 0.0;
        brakingTurnSeconds = 0.0;
        brakingTurnRadius = 0.0;
        loadedBrakingTurn = false;
        loadedUnloadSeconds = 0.0;
        loadedQuietSeconds = 0.0;
        entrySettling = false;
        entrySettlingDeadline = 0.0;
        entrySettlingQuiet = 0.0;
        entrySettlingSeconds = 0.0;
        entrySettlingYawRate = Double.NaN;
        stationReason = "reset";
        stationExit = 0.0;
        stationRequired = 0.0;
        stationSaving = 0.0;
        stationWindowPending = false;
        nextStationReview = 0.0;
        stationPreviewSaving = 0.0;
        observedBrakingSeconds = 0.0;
        previousStraightSpeed = Double.NaN;
        resetReturnStraightReview();
        returnReviewReason = "not_on_straight";
        returnReservedRadius = Double.NaN;
        returnMinimumRadius = Double.NaN;
        returnRecoveryTurn = false;
        loadedLandingProbePlan = null;
    }

    private void resetReturnStraightReview() {
        returnStraightUnjoinable = false;
        returnStraightSeconds = 0.0;
        nextReturnReview = 1.0;
    }

    Output update(FixedWingGuidance.Settings settings,
                  Vector3d position, Vector3d forward, Vector3d velocity,
                  Vector3d gate, Vector3d course,
                  double minimumRadius, double speed, double actualSpeed,
                  double dt) {
        // Defaults: heading rate 0.0, commanded speed equal to speed, deceleration 1.0, and a
        // final null argument.
        return update(settings, position, forward, velocity, gate, course, minimumRadius,
                speed, actualSpeed, dt, 0.0);
    }

    Output update(FixedWingGuidance.Settings settings,
                  Vector3d position, Vector3d forward, Vector3d velocity,
                  Vector3d gate, Vector3d course,
                  double minimumRadius, double speed, double actualSpeed,
                  double dt, double headingRate) {
        return update(settings, position, forward, velocity, gate, course, minimumRadius,
                speed, actualSpeed, dt, headingRate, speed);
    }

    Output update(FixedWingGuidance.Settings settings,
                  Vector3d position, Vector3d forward, Vector3d velocity,
                  Vector3d gate, Vector3d course,
                  double minimumRadius, double speed, double actualSpeed,
                  double dt, double headingRate, double commandedSpeed) {
        return update(settings, position, forward, velocity, gate, course, minimumRadius,
                speed, actualSpeed, dt, headingRate, commandedSpeed, 1.0);
    }

    Output update(FixedWingGuidance.Settings settings,
                  Vector3d position, Vector3d forward, Vector3d velocity,
                  Vector3d gate, Vector3d course,
                  double minimumRadius, double speed, double actualSpeed,
                  double dt, double headingRate, double commandedSpeed,
                  double deceleration) {
        return update(settings, position, forward, velocity, gate, course, minimumRadius,
                speed, actualSpeed, dt, headingRate, commandedSpeed, deceleration, null);
    }

}
