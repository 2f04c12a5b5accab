package ace.flight.navigation;
import ace.flight.navigation.trajectory.NavigationTrajectoryInput;

import java.util.Locale;
import org.joml.Vector3d;

final class FixedWingRunwayIntercept
{
    private static final double RETURN_TURN_RADIUS_RESERVE = 1.02;

    /**
     * Shorter constructors default bankAcceleration to NaN and the step to 0.05 seconds.
     */
    record Reference(Vector3d path, double bank, double bankRate,
                     double bankAcceleration, double stepSeconds)
    {
        Reference(Vector3d path, double bank, double bankRate)
        {
            this(path, bank, bankRate, Double.NaN, 0.05);
        }

        Reference(Vector3d path, double bank, double bankRate, double acceleration)
        {
            this(path, bank, bankRate, acceleration, 0.05);
        }
    }

    /**
     * Convergence defaults to 1.0 when it is not given.
     */
    record Output(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn,
                  double convergence)
    {
        Output(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn)
        {
            this(direction, turn, 1.0);
        }
    }

    record Station(Vector3d touchdown, FixedWingLandingSpeed.Plan runway,
                   double tolerance, double acceleration, double braking,
                   double stepSeconds)
    {
        /**
         * Copies the touchdown so later changes to the caller's vector cannot move the station.
         */
        Station
        {
            touchdown = new Vector3d(touchdown);
        }

        Station(Vector3d touchdown, FixedWingLandingSpeed.Plan runway,
                double tolerance, double acceleration, double braking)
        {
            this(touchdown, runway, tolerance, acceleration, braking, 0.05);
        }
    }

    /**
     * Two arcs joined by a tangent line. The first arc runs about firstCenter and the last about
     * lastCenter, and the arc angles are in radians. Senses give the turn direction of each arc.
     */
    private record Plan(Vector3d firstCenter, Vector3d lastCenter, Vector3d tangentStart,
                        Vector3d tangentEnd, Vector3d goal, Vector3d direction,
                        double radius, double lastRadius, int firstSense,
                        int lastSense, double firstArc, double lastArc)
    {
        /**
         * Path length is radius times firstArc, plus lastRadius times lastArc, plus the tangent
         * length. With 100·π/2, 80·π and a tangent of 300, that is about 157.1 + 251.3 + 300 =
         * 708.4.
         */
        double length()
        {
            return this.radius * this.firstArc + this.lastRadius * this.lastArc
                    + this.tangentStart.distance(this.tangentEnd);
        }

        /**
         * The vectors are mutable, so each one is copied to keep the copy independent of the
         * source plan.
         */
        Plan copy()
        {
            return new Plan(new Vector3d(this.firstCenter),
                    new Vector3d(this.lastCenter), new Vector3d(this.tangentStart),
                    new Vector3d(this.tangentEnd), new Vector3d(this.goal),
                    new Vector3d(this.direction), this.radius, this.lastRadius,
                    this.firstSense, this.lastSense, this.firstArc, this.lastArc);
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
    private String reviewCandidateReason = "not_evaluated";
    private String quietBlock = "none";
    private double reviewRemaining;
    private double reviewMinimumRemaining;
    private double reviewRelease;
    private double reviewMinimumRelease;
    private double reviewHeightRelease;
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

    private record ReturnConnectorSnapshot(double radius, double remainingRadians,
                                           double adoptedScale, double gapSeconds)
    {
    }

    private record ReturnConnectorDiagnostic(long revision, String detail)
    {
    }

    private ReturnConnectorSnapshot interruptedReturnConnector;
    private ReturnConnectorDiagnostic returnConnectorDiagnostic;
    private String brakingTurnRejection = "none";
    private String landingProbeReason = "not_reviewed";
    private double landingProbeReviewRemaining;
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

    FixedWingRunwayIntercept()
    {
    }

    /**
     * The copy constructor deep-copies the plan and every vector field. The snapshot and
     * diagnostic records hold only primitives and strings, so they are shared.
     */
    FixedWingRunwayIntercept(FixedWingRunwayIntercept source)
    {
        this.plan = source.plan == null ? null : source.plan.copy();
        this.previousRadial = source.previousRadial == null
                ? null
                : new Vector3d(source.previousRadial);
        this.segment = source.segment;
        this.replans = source.replans;
        this.progress = source.progress;
        this.elapsed = source.elapsed;
        this.segmentElapsed = source.segmentElapsed;
        this.lineExitTime = source.lineExitTime;
        this.plannedRollDistance = source.plannedRollDistance;
        this.exitConvergence = source.exitConvergence;
        this.exitRollDistance = source.exitRollDistance;
        this.optimizationStable = source.optimizationStable;
        this.plannedHeightError = source.plannedHeightError;
        this.nextReview = source.nextReview;
        this.lastSegmentRemaining = source.lastSegmentRemaining;
        this.adaptations = source.adaptations;
        this.revisionReason = source.revisionReason;
        this.failureReason = source.failureReason;
        this.geometryPending = source.geometryPending;
        this.speedGeometryPending = source.speedGeometryPending;
        this.nextSpeedReview = source.nextSpeedReview;
        this.stationReason = source.stationReason;
        this.stationSaving = source.stationSaving;
        this.stationRequired = source.stationRequired;
        this.stationExit = source.stationExit;
        this.observedBrakingSeconds = source.observedBrakingSeconds;
        this.previousStraightSpeed = source.previousStraightSpeed;
        this.predictionStepSeconds = source.predictionStepSeconds;
        this.stationWindowPending = source.stationWindowPending;
        this.stationPreviewSaving = source.stationPreviewSaving;
        this.stationInitialExit = source.stationInitialExit;
        this.nextStationReview = source.nextStationReview;
        this.leaseResumed = source.leaseResumed;
        this.stationTouchdown = source.stationTouchdown == null
                ? null : new Vector3d(source.stationTouchdown);
        this.stationCourse = source.stationCourse == null
                ? null : new Vector3d(source.stationCourse);
        this.speedReviewReason = source.speedReviewReason;
        this.speedReviewPreviousCost = source.speedReviewPreviousCost;
        this.speedReviewCandidateCost = source.speedReviewCandidateCost;
        this.landingProbeApplied = source.landingProbeApplied;
        // The probe marker is kept only when it referred to the plan that was copied.
        if (source.loadedLandingProbePlan == source.plan)
        {
            // This keeps the reference identity rather than copying again, so the plan ==
            // loadedLandingProbePlan test in landingReturnConnectorActive still holds on the copy.
            this.loadedLandingProbePlan = this.plan;
        }
        this.interruptedReturnConnector = source.interruptedReturnConnector;
        this.returnConnectorDiagnostic = source.returnConnectorDiagnostic;
        this.landingProbeReason = source.landingProbeReason;
        this.landingProbeReviewRemaining = source.landingProbeReviewRemaining;
        this.landingProbeRequired = source.landingProbeRequired;
        this.landingProbeStation = source.landingProbeStation;
        this.landingProbeExcess = source.landingProbeExcess;
        this.landingProbeSlip = source.landingProbeSlip;
        this.decelerating = source.decelerating;
        this.decelerationSeconds = source.decelerationSeconds;
        this.decelerationDeadline = source.decelerationDeadline;
        this.brakingUnavailableSeconds = source.brakingUnavailableSeconds;
        this.reviewReason = source.reviewReason;
        this.reviewCandidateReason = source.reviewCandidateReason;
        this.quietBlock = source.quietBlock;
        this.reviewRemaining = source.reviewRemaining;
        this.reviewMinimumRemaining = source.reviewMinimumRemaining;
        this.reviewRelease = source.reviewRelease;
        this.reviewMinimumRelease = source.reviewMinimumRelease;
        this.reviewHeightRelease = source.reviewHeightRelease;
        this.reviewSaving = source.reviewSaving;
        this.reviewRequiredSaving = source.reviewRequiredSaving;
        this.reviewCandidateLength = source.reviewCandidateLength;
        this.transitionReason = source.transitionReason;
        this.transitionOldRadius = source.transitionOldRadius;
        this.transitionRequiredRadius = source.transitionRequiredRadius;
        this.transitionRadius = source.transitionRadius;
        this.transitionResponse = source.transitionResponse;
        this.transitionSaving = source.transitionSaving;
        this.brakingTurn = source.brakingTurn;
        this.turnSpeedLimit = source.turnSpeedLimit;
        this.brakingTurnRadius = source.brakingTurnRadius;
        this.brakingTurnSeconds = source.brakingTurnSeconds;
        this.brakingTurnDeadline = source.brakingTurnDeadline;
        this.loadedBrakingTurn = source.loadedBrakingTurn;
        this.loadedQuietSeconds = source.loadedQuietSeconds;
        this.loadedUnloadSeconds = source.loadedUnloadSeconds;
        this.entrySettling = source.entrySettling;
        this.entrySettlingSeconds = source.entrySettlingSeconds;
        this.entrySettlingQuiet = source.entrySettlingQuiet;
        this.entrySettlingDeadline = source.entrySettlingDeadline;
        this.entrySettlingYawRate = source.entrySettlingYawRate;
        this.returnStraightUnjoinable = source.returnStraightUnjoinable;
        this.returnRecoveryTurn = source.returnRecoveryTurn;
        this.returnStraightSeconds = source.returnStraightSeconds;
        this.nextReturnReview = source.nextReturnReview;
        this.returnReviewReason = source.returnReviewReason;
        this.returnMinimumRadius = source.returnMinimumRadius;
        this.returnReservedRadius = source.returnReservedRadius;
    }

    /**
     * Order matters: entry settling outranks a loaded braking turn, which outranks a braking turn,
     * then deceleration. Only then is the segment reported, with 3 or above meaning the runway
     * line.
     */
    String stage()
    {
        return this.entrySettling ? "entry_settling"
                : this.loadedBrakingTurn ? "loaded_braking_turn"
                : this.brakingTurn ? "braking_turn"
                : this.decelerating ? "decelerating"
                : this.plan == null ? "plan"
                : switch (this.segment)
        {
            case 0 -> "outbound_turn";
            case 1 -> "intercept_line";
            case 2 -> "runway_turn";
            default -> "runway_line";
        };
    }

    int replans()
    {
        return this.replans;
    }

    static FixedWingRunwayIntercept trajectoryPreview(FixedWingGuidance.Settings settings,
                                                      Vector3d position, Vector3d forward,
                                                      Vector3d touchdown, Vector3d runway,
                                                      double approachRadius, double commandedSpeed)
    {
        FixedWingRunwayIntercept result = new FixedWingRunwayIntercept();
        result.plan = create(settings, position, forward, touchdown, runway,
                approachRadius, commandedSpeed);
        return result;
    }

    /**
     * Appends the part of the plan still ahead of the current segment. Returns false and adds
     * nothing when there is no plan.
     */
    boolean captureTrajectory(NavigationTrajectoryCapture.Builder builder,
                              Vector3d position)
    {
        if (this.plan == null)
        {
            return false;
        }
        var turn = NavigationTrajectoryInput.Phase.INTERCEPT_TURN;
        var line = NavigationTrajectoryInput.Phase.INTERCEPT_STRAIGHT;
        var source = NavigationTrajectoryInput.Source.ADOPTED_PLAN;
        int first = builder.sections.size();
        if (this.segment == 0)
        {
            builder.arcTo(turn, source, this.plan.firstCenter(),
                    this.plan.tangentStart(), this.plan.firstSense(),
                    Math.max(0.0, this.plan.firstArc() - this.progress), Double.NaN);
        }
        if (this.segment <= 1)
        {
            Vector3d start = new Vector3d(this.plan.tangentStart());
            if (this.segment == 1)
            {
                // Projects the position onto the tangent line and clamps it between 0 and the line
                // length. The drawn start therefore never falls behind tangentStart or beyond
                // tangentEnd, even when the aircraft is off to the side.
                start.fma(Math.clamp(new Vector3d(position)
                        .sub(start).dot(this.plan.direction()), 0.0,
                        start.distance(this.plan.tangentEnd())), this.plan.direction());
            }
            builder.line(line, source, start, this.plan.tangentEnd(), Double.NaN);
        }
        if (this.segment <= 2)
        {
            // Progress belongs to the current segment. It is subtracted from the last arc only
            // while flying segment 2, and the remaining sweep is floored at zero.
            builder.arcTo(turn, source, this.plan.lastCenter(), this.plan.goal(),
                    this.plan.lastSense(), Math.max(0.0,
                            this.plan.lastArc() - (this.segment == 2 ? this.progress : 0.0)),
                    Double.NaN);
        }
        // On the final segment the line is drawn from the current position, not from the plan's
        // tangent point.
        if (this.segment >= 3)
        {
            builder.line(line, source, position, this.plan.goal(), Double.NaN);
        }
        // If nothing was appended, a zero-length line at the goal is added so the capture always
        // gains at least one section for this plan.
        if (builder.sections.size() == first)
        {
            builder.line(line, source, this.plan.goal(), this.plan.goal(), Double.NaN);
        }
        return true;
    }

    String failureReason()
    {
        return this.failureReason;
    }

    /**
     * Entry settling reports an infinite radius, meaning no turn, and no plan reports zero. A
     * braking turn never reports less than the planned radius.
     */
    double radius()
    {
        return this.entrySettling ? Double.POSITIVE_INFINITY
                : this.plan == null ? 0.0
                : this.brakingTurn ? Math.max(this.brakingTurnRadius, plannedRadius())
                : plannedRadius();
    }

    /**
     * Segments 2 and beyond fly the last arc's radius, and earlier segments fly the first radius.
     */
    private double plannedRadius()
    {
        return this.segment >= 2 ? this.plan.lastRadius() : this.plan.radius();
    }

    double turnSpeedLimit()
    {
        return this.turnSpeedLimit;
    }

    boolean onStraight()
    {
        return this.plan != null && this.segment == 1;
    }

    /**
     * Recovery is allowed only inside one of the two arcs, and only with no active transition, no
     * exit convergence and no recorded failure.
     */
    boolean turnBudgetRecoveryAllowed()
    {
        return this.plan != null
                && (this.segment == 0 || this.segment == 2)
                && !this.entrySettling
                && !this.decelerating
                && !this.brakingTurn
                && this.exitConvergence <= 1e-9
                && "none".equals(this.failureReason);
    }

    boolean returnTurnBankRecoveryAllowed()
    {
        if (!this.returnRecoveryTurn || !turnBudgetRecoveryAllowed())
        {
            return false;
        }
        return true;
    }

    /**
     * The connector counts as active only while the current plan is the same object that the
     * landing probe loaded, and only during the first arc.
     */
    boolean landingReturnConnectorActive()
    {
        return this.returnRecoveryTurn
                && this.plan != null
                && this.plan == this.loadedLandingProbePlan
                && this.segment == 0
                && !this.entrySettling
                && !this.decelerating
                && !this.brakingTurn
                && "none".equals(this.failureReason);
    }

    long returnConnectorDiagnosticRevision()
    {
        return this.returnConnectorDiagnostic == null ? 0L
                : this.returnConnectorDiagnostic.revision();
    }

    String returnConnectorDiagnostic()
    {
        return this.returnConnectorDiagnostic == null ? ""
                : this.returnConnectorDiagnostic.detail();
    }

    /**
     * The fresh instance keeps the connector diagnostic, so its revision keeps counting up across
     * replans instead of restarting at zero.
     */
    FixedWingRunwayIntercept freshPlan()
    {
        FixedWingRunwayIntercept next = new FixedWingRunwayIntercept();
        next.returnConnectorDiagnostic = this.returnConnectorDiagnostic;
        return next;
    }

    /**
     * The remaining sweep is floored at zero once progress passes the first arc.
     */
    private ReturnConnectorSnapshot returnConnectorSnapshot(double gap)
    {
        return new ReturnConnectorSnapshot(this.plan.radius(),
                Math.max(0.0, this.plan.firstArc() - this.progress),
                this.landingProbeApplied, gap);
    }

    /**
     * Each record replaces the detail and raises the revision by one. Locale.ROOT keeps the
     * decimal point fixed whatever the default locale.
     */
    private void recordReturnConnector(ReturnConnectorSnapshot connector, String trigger,
                                       String action, FixedWingGuidance.Settings published,
                                       FixedWingGuidance.Settings effective, double measured,
                                       double commanded, double sampleDelta, double hardRadius,
                                       String brakingGate, String reconnectGate,
                                       double attemptedRadius)
    {
        FixedWingExecutionBudget.Limits execution = published.execution();
        FixedWingExecutionBudget.Recovery recovery = execution.recovery();
        // Radii are computed at the larger of the measured and commanded speeds.
        double radiusSpeed = Math.max(measured, commanded);
        double publishedRadius = FixedWingGuidance.turnRadius(published, radiusSpeed);
        double verifiedRadius = FixedWingGuidance.turnRadius(
                published.withExecution(execution.withBankGoal(recovery.verifiedScale())),
                radiusSpeed);
        String detail = String.format(Locale.ROOT,
                "trigger=%s,action=%s,savedRadius=%.2f,remainingSweepDeg=%.2f,"
                        + "sampleDt=%.3f,interruptionGap=%.3f,measuredSpeed=%.3f,"
                        + "commandedSpeed=%.3f,publishedScale=%.3f,effectiveScale=%.3f,"
                        + "verifiedScale=%.3f,trialScale=%.3f,adoptedScale=%.3f,"
                        + "safetyScale=%.3f,measuredBankDeg=%.2f,held=%s,recoveryReason=%s,"
                        + "recoveryOutcome=%s,publishedRequiredRadius=%.2f,"
                        + "effectiveRequiredRadius=%.2f,verifiedRequiredRadius=%.2f,"
                        + "brakingGate=%s,reconnectGate=%s,attemptedRadius=%.2f",
                trigger, action, connector.radius(), Math.toDegrees(connector.remainingRadians()),
                sampleDelta, connector.gapSeconds(), measured, commanded,
                execution.bankScale(), effective.execution().bankScale(),
                recovery.verifiedScale(), recovery.trialScale(), connector.adoptedScale(),
                execution.safetyBankScale(), Math.toDegrees(execution.measuredBank()),
                recovery.returnConnectorHeld(), recovery.reason(), recovery.lastOutcome(),
                publishedRadius, hardRadius, verifiedRadius, brakingGate, reconnectGate,
                attemptedRadius);
        this.returnConnectorDiagnostic = new ReturnConnectorDiagnostic(
                returnConnectorDiagnosticRevision() + 1L, detail);
    }

    boolean reviewSpeedIncrease(FixedWingGuidance.Settings settings, Vector3d position,
                                Vector3d forward, Vector3d velocity, Vector3d gate,
                                Vector3d course, double speed, double commanded,
                                double headingError, Reference reference,
                                Station station)
    {
        // Caps the control speed at the current turn speed limit, while the uncapped command is
        // still passed through.
        return reviewSpeedIncrease(settings, position, forward, velocity, gate,
                course, speed, Math.min(commanded, this.turnSpeedLimit), commanded,
                headingError, reference, station);
    }

    /**
     * Each call resets the review reason and both costs first, so the diagnostics always describe
     * this call and never a stale one. It returns true with no plan at all, because a fresh
     * maneuver will be planned anyway.
     */
    boolean reviewSpeedIncrease(FixedWingGuidance.Settings settings, Vector3d position,
                                Vector3d forward, Vector3d velocity, Vector3d gate,
                                Vector3d course, double speed, double controlSpeed,
                                double commanded, double headingError, Reference reference,
                                Station station)
    {
        this.speedReviewReason = "entry_not_settled";
        this.speedReviewCandidateCost = Double.NaN;
        this.speedReviewPreviousCost = Double.NaN;
        if (this.entrySettling || this.decelerating || this.brakingTurn)
        {
            return false;
        }
        if (this.plan == null)
        {
            this.speedReviewReason = "new_maneuver";
            return true;
        }
        this.speedReviewReason = "tangent_not_funded";
        // A speed increase is only reviewed on the intercept straight while nearly wings-level and
        // aligned. The limits are bank within 3 degrees, bank rate within 1 degree, measured bank
        // within 5 degrees, heading error within 2 degrees, vertical speed below 1.5, and the
        // reference path within 3 degrees of the plan direction. The current speed must also
        // exceed the control speed.
        if (!onStraight() || this.returnStraightUnjoinable
                || !settings.execution().available() || station.braking() <= 0.0
                || station.acceleration() <= 0.0 || reference == null
                || reference.path() == null || !reference.path().isFinite()
                || !Double.isFinite(reference.bank() + reference.bankRate()
                + headingError + commanded + speed + controlSpeed)
                || controlSpeed <= 0.0 || speed <= controlSpeed
                || Math.abs(reference.bank()) > Math.toRadians(3.0)
                || Math.abs(reference.bankRate()) > Math.toRadians(1.0)
                || Math.abs(settings.execution().measuredBank()) > Math.toRadians(5.0)
                || Math.abs(headingError) > Math.toRadians(2.0)
                || !FixedWingTurnGuidance.straightAligned(settings, forward, velocity,
                this.plan.direction(), true)
                || Math.abs(velocity.y) >= 1.5 || Math.abs(FixedWingGuidance.headingError(
                reference.path(), this.plan.direction())) > Math.toRadians(3.0))
        {
            return false;
        }
        var attainable = verifiedPlanningSettings(settings);
        // The planning speed is the largest of the scalar speed, the velocity magnitude and the
        // commanded speed.
        double attained = Math.max(speed, Math.max(velocity.length(), commanded));
        double radius = Math.max(this.plan.lastRadius(), FixedWingApproachGeometry.plan(
                attainable, attained, station.runway().selected(),
                station.braking()).radius());
        // The radius is at least five seconds of travel at the current speed. At 40 this gives
        // 200.
        radius = Math.max(radius, speed * 5.0);
        double distance = stationDistance(attainable, course, speed, radius,
                this.plan.lastSense(), FixedWingGuidance.headingError(forward, velocity),
                headingError, station);
        double response = responseDistance(attainable, attained);
        // The remaining straight must exceed both three seconds of travel and the response
        // distance. At speed 40 with a response of 150, more than 150 must remain.
        if (!Double.isFinite(radius + distance + response)
                || segmentRemaining(position) <= Math.max(speed * 3.0, response))
        {
            return false;
        }
        // Moves the gate back from touchdown along the course by the station distance. The gate's
        // own height is kept.
        Vector3d fundedGate = new Vector3d(station.touchdown()).fma(-distance, course);
        fundedGate.y = gate.y;
        // The trial adaptation runs on a copy, so a failed or rejected candidate leaves this
        // instance's plan and counters untouched.
        var preview = new FixedWingRunwayIntercept(this);
        if (!preview.adaptLastTurn(attainable, position, fundedGate, course, radius, speed))
        {
            return false;
        }
        this.speedReviewPreviousCost = remainingCost(attainable, this.plan, position,
                forward, velocity, course, speed, controlSpeed, commanded, headingError,
                station);
        // The candidate is costed with the current speed as its control speed, while the retained
        // plan keeps the capped control speed. The comparison therefore asks whether flying at the
        // present, faster speed pays off.
        this.speedReviewCandidateCost = remainingCost(attainable, preview.plan, position,
                forward, velocity, course, speed, speed, commanded, headingError,
                station);
        this.speedReviewReason = "retained_route_not_better";
        // The candidate is adopted only if it saves more than the larger of 0.5 and 1% of the
        // previous cost. A previous cost of 200 needs a saving above 2.0, and a previous cost of
        // 30 needs a saving above 0.5. Non-finite costs always reject.
        if (!Double.isFinite(this.speedReviewPreviousCost + this.speedReviewCandidateCost)
                || this.speedReviewPreviousCost - this.speedReviewCandidateCost
                <= Math.max(0.5, this.speedReviewPreviousCost * 0.01))
        {
            return false;
        }
        // Adopting the preview clears the turn speed cap and both pending-geometry flags. The
        // planned roll distance never shrinks below the response distance.
        this.plan = preview.plan;
        this.adaptations = preview.adaptations;
        this.turnSpeedLimit = Double.POSITIVE_INFINITY;
        this.speedGeometryPending = false;
        this.geometryPending = false;
        this.plannedRollDistance = Math.max(this.plannedRollDistance,
                response);
        this.revisionReason = "speed_recovery_funded";
        this.speedReviewReason = "retained_route_faster";
        return true;
    }

}
