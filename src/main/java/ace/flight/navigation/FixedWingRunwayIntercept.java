/*
 * Guides a fixed-wing aircraft from its current position and track onto a runway course through a
 * planned turn, straight and turn route, then holds the runway line until capture. Each sample
 * goes through update, which may first settle a loaded entry, shed excess speed or fly a braking
 * turn. It then creates or revises the Plan and walks the segment index from first turn (0)
 * through straight (1) and last turn (2) to the runway line (3), returning a steering direction
 * with turn feed-forward and an exit blend. While flying, reviews on the straight and on the arcs
 * try to swap in a shorter route that still leaves the landing admission distance before
 * touchdown. replan clears everything back to an unplanned state when a window, timeout or
 * geometry check fails. All progress, timers, reasons and diagnostics live in mutable fields of
 * one instance, so calls must come in sample order; the copy constructor gives an independent
 * preview for trying changes.
 */
package ace.flight.navigation;
import ace.flight.control.BoundedBankTrajectory;
import ace.flight.navigation.trajectory.NavigationTrajectoryInput;

import java.util.Locale;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * One instance tracks one intercept attempt across samples. details() reports the reason strings
 * and measurements that the reviews below leave behind, and stage() names the phase that the flags
 * currently select.
 */
final class FixedWingRunwayIntercept
{
    /**
     * Factor on the minimum return-turn radius when reserving the last turn: a 200 m minimum is
     * reserved as 204 m, so a last turn planned at exactly the minimum still counts as short of
     * the reserve.
     */
    private static final double RETURN_TURN_RADIUS_RESERVE = 1.02;

    /**
     * Bank reference the controller is flying, in radians and radians per second. A NaN bank
     * acceleration means it is unknown, and unload then tries both acceleration limits instead of
     * one.
     */
    record Reference(Vector3d path, double bank, double bankRate,
                     double bankAcceleration, double stepSeconds)
    {
        /**
         * Leaves the acceleration unknown and uses a 0.05 s step.
         */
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
     * Steering result: the direction to fly, the orbit feed-forward (NONE on straights) and how
     * far the exit blend has progressed. Straight lines report 1.0 through the short constructor,
     * and a braking-turn orbit reports 0.0.
     */
    record Output(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn,
                  double convergence)
    {
        Output(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn)
        {
            this(direction, turn, 1.0);
        }
    }

    /**
     * Landing station inputs: touchdown point, the runway speed plan, admission tolerance,
     * available acceleration and braking, and the prediction step handed to the runway handoff
     * model.
     */
    record Station(Vector3d touchdown, FixedWingLandingSpeed.Plan runway,
                   double tolerance, double acceleration, double braking,
                   double stepSeconds)
    {
        Station
        {
            // The compact constructor copies touchdown, so the caller may keep editing its own
            // vector after building the record.
            touchdown = new Vector3d(touchdown);
        }

        Station(Vector3d touchdown, FixedWingLandingSpeed.Plan runway,
                double tolerance, double acceleration, double braking)
        {
            this(touchdown, runway, tolerance, acceleration, braking, 0.05);
        }
    }

    /**
     * One route: the first circle beside the current track, a straight between the two tangent
     * points along direction, and the last circle that ends at goal on the runway course. Senses
     * are +1 or -1 and pick the side each center lies on; arcs are positive sweeps in radians.
     * radius belongs to the first circle and lastRadius to the last.
     */
    private record Plan(Vector3d firstCenter, Vector3d lastCenter, Vector3d tangentStart,
                        Vector3d tangentEnd, Vector3d goal, Vector3d direction,
                        double radius, double lastRadius, int firstSense,
                        int lastSense, double firstArc, double lastArc)
    {
        /**
         * Flown length from the start of the first arc to the goal; the leg from goal to gate or
         * touchdown is not included. Example: radius 200 with a quarter turn (314), a 500 straight
         * and lastRadius 250 with a quarter turn (393) give about 1207.
         */
        double length()
        {
            return this.radius * this.firstArc + this.lastRadius * this.lastArc
                    + this.tangentStart.distance(this.tangentEnd);
        }

        /**
         * Deep copy: the record holds mutable Vector3d instances, so sharing them would let edits
         * made through one instance show up in the other.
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

    /**
     * Active route; null means the next update builds one. Reviews assign a new Plan object rather
     * than editing this one, which lets loadedLandingProbePlan be compared by identity.
     */
    private Plan plan;
    /**
     * Horizontal unit vector from the active circle's center to the aircraft at the last sample;
     * progress grows by the signed angle between it and the next radial. Null means the next
     * sample counts no advance.
     */
    private Vector3d previousRadial;
    /**
     * Route phase: 0 first turn, 1 straight, 2 last turn, 3 runway line. Within one plan it only
     * moves forward; a new or shortened plan sets it back to 0.
     */
    private int segment;
    private int replans;
    /**
     * Radians swept on the current arc, signed by the arc's sense so that backward motion reduces
     * it; reset at every segment change.
     */
    private double progress;
    /**
     * Seconds since the current plan was adopted. It feeds route_timeout, and nextReview,
     * nextSpeedReview and nextStationReview are compared against it.
     */
    private double elapsed;
    /**
     * Seconds spent in the current segment; an arc that takes too long fails with arc_timeout.
     */
    private double segmentElapsed;
    /**
     * Seconds on the runway line; more than 3 s there without a capture replans.
     */
    private double lineExitTime;
    /**
     * Distance reserved before the last turn for rolling into it. It starts at the response
     * distance for the planning speed, and update raises it when the response distance grows by
     * more than one second of travel.
     */
    private double plannedRollDistance;
    /**
     * Exit blend toward the straight that follows an arc. In continuous mode it decays rather than
     * drops. While it is above zero, turn budget recovery and new braking turns are refused.
     */
    private double exitConvergence;
    /**
     * Largest roll-out distance seen on this arc, combined with plannedRollDistance as the exit
     * reserve.
     */
    private double exitRollDistance;
    /**
     * Seconds the quiet check has passed without a break; reviews that change the route wait for 1
     * s of it.
     */
    private double optimizationStable;
    /**
     * Height gap to the gate when the plan was made. create lengthens routes to cover such a gap,
     * so a later drop frees room for a shorter route.
     */
    private double plannedHeightError;
    /**
     * Value of elapsed at which the next straight review runs.
     */
    private double nextReview;
    /**
     * Distance left in the current segment, kept only for details().
     */
    private double lastSegmentRemaining;
    /**
     * Count of route revisions, reported by details().
     */
    private int adaptations;
    private String revisionReason = "initial";
    private String failureReason = "none";
    /**
     * Set when geometry changed and the last turn should be re-fitted while on the straight.
     */
    private boolean geometryPending;
    /**
     * Set when a speed reduction may allow a tighter turn; the arc speed review in update checks
     * it.
     */
    private boolean speedGeometryPending;
    private double nextSpeedReview;
    /**
     * Entry deceleration stage: active flag, seconds spent, time allowed before
     * entry_braking_timeout, and how long no usable deceleration value has been seen.
     */
    private boolean decelerating;
    private double decelerationSeconds;
    private double decelerationDeadline;
    private double brakingUnavailableSeconds;
    /**
     * Reason and measurements from the last straight review, published in details().
     */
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
    /**
     * Reason and radii from the last hard-radius transition, either a braking turn or a reconnect.
     */
    private String transitionReason = "none";
    private double transitionOldRadius;
    private double transitionRequiredRadius;
    private double transitionRadius;
    private double transitionResponse;
    private double transitionSaving;
    /**
     * Braking turn state: active flag, the speed cap it imposes, the radius it orbits at, its
     * seconds and its deadline.
     */
    private boolean brakingTurn;
    /**
     * Speed cap handed out by turnSpeedLimit(). Braking turns and entry settling lower it, and
     * replan or a funded speed recovery restore it to infinity.
     */
    private double turnSpeedLimit = Double.POSITIVE_INFINITY;
    private double brakingTurnRadius;
    private double brakingTurnSeconds;
    private double brakingTurnDeadline;
    /**
     * Loaded braking turn: the reference or measured bank was large or against the turn, so the
     * aircraft first flies straight until 0.25 s of quiet. loadedUnloadSeconds holds the unload
     * time proven at the start.
     */
    private boolean loadedBrakingTurn;
    private double loadedQuietSeconds;
    private double loadedUnloadSeconds;
    /**
     * Entry settling holds a straight line before planning while bank or yaw is still loaded.
     * entrySettlingYawRate is the previous sample's heading rate, used to tell whether the rate is
     * still growing.
     */
    private boolean entrySettling;
    private double entrySettlingSeconds;
    private double entrySettlingQuiet;
    private double entrySettlingDeadline;
    private double entrySettlingYawRate = Double.NaN;
    /**
     * Station review results: reason, length saved, admission distance paid, and the along-course
     * exit distance from goal to touchdown.
     */
    private String stationReason = "not_reviewed";
    private double stationSaving;
    private double stationRequired;
    private double stationExit;
    /**
     * Seconds of continuous speed loss seen on the straight while the command is below measured
     * speed; predictedTurnSpeed subtracts it from the response delay.
     */
    private double observedBrakingSeconds;
    /**
     * Measured speed at the previous straight sample; NaN breaks the braking streak.
     */
    private double previousStraightSpeed = Double.NaN;
    /**
     * Last positive sample interval, used as the prediction step for handoffs outside a station.
     */
    private double predictionStepSeconds = 0.05;
    /**
     * Set by a station preview that found a saving over 40. While set, the straight reports no
     * usable length until quiet reaches 1 s, and extra quiet checks apply on the straight.
     */
    private boolean stationWindowPending;
    /**
     * Set by resume. It opens station previews on the first turn and speeds the straight review to
     * every 0.1 s in continuous mode.
     */
    private boolean leaseResumed;
    /**
     * Preview saving and first exit distance for diagnostics; nextStationReview is the elapsed
     * time of the next preview.
     */
    private double stationPreviewSaving;
    private double stationInitialExit;
    private double nextStationReview;
    /**
     * Touchdown and course from the last update that had a station, kept for details() and for the
     * runway-line heading check in resume.
     */
    private Vector3d stationTouchdown;
    private Vector3d stationCourse;
    /**
     * Result of the last speed increase review and the two costs it compared; NaN when no
     * comparison was made.
     */
    private String speedReviewReason = "not_reviewed";
    private double speedReviewPreviousCost = Double.NaN;
    private double speedReviewCandidateCost = Double.NaN;
    /**
     * Trial bank scale of the last adopted landing probe. A probe is not repeated at the same
     * scale, and the value returns to NaN when no probe is running.
     */
    private double landingProbeApplied = Double.NaN;
    /**
     * The plan adopted from a landing probe, compared by identity. It is cleared when the plan
     * leaves its first arc, when the reference pauses, on a hard-radius event or on replan, which
     * ends landingReturnConnectorActive.
     */
    private Plan loadedLandingProbePlan;

    /**
     * Return-connector state saved when the reference pauses: radius, remaining sweep, adopted
     * trial scale and the gap length.
     */
    private record ReturnConnectorSnapshot(double radius, double remainingRadians,
                                           double adoptedScale, double gapSeconds)
    {
    }

    /**
     * Formatted diagnostic with a revision that goes up by one on each record, so readers can tell
     * a new entry from an old one.
     */
    private record ReturnConnectorDiagnostic(long revision, String detail)
    {
    }

    /**
     * Snapshot taken in pauseReference and consumed by the next update, which records it either
     * with the hard-radius outcome or as allowance_cleared.
     */
    private ReturnConnectorSnapshot interruptedReturnConnector;
    private ReturnConnectorDiagnostic returnConnectorDiagnostic;
    /**
     * Reason the last braking turn attempt was refused; passed into the return-connector
     * diagnostic.
     */
    private String brakingTurnRejection = "none";
    /**
     * Landing probe review state: reason, seconds until the next attempt, and the required and
     * available station distances, excess yaw rate and slip it measured.
     */
    private String landingProbeReason = "not_reviewed";
    private double landingProbeReviewRemaining;
    private double landingProbeRequired = Double.NaN;
    private double landingProbeStation = Double.NaN;
    private double landingProbeExcess = Double.NaN;
    private double landingProbeSlip = Double.NaN;
    /**
     * Set while the straight cannot reach a last turn at the reserved radius. It stops straight
     * reviews and makes straightRemaining zero until a replacement is funded or the review resets.
     */
    private boolean returnStraightUnjoinable;
    /**
     * Marks that the plan reached the straight under station management, which routes the landing
     * probe to the return-turn connector.
     */
    private boolean returnRecoveryTurn;
    /**
     * Quiet seconds counted by the unjoinable-straight review; nextReturnReview is the count it
     * must reach for the next attempt, starting at 1 s.
     */
    private double returnStraightSeconds;
    private double nextReturnReview = 1.0;
    private String returnReviewReason = "not_on_straight";
    /**
     * Return-turn radius at the managed entry speed, and the same radius times the reserve factor;
     * NaN until computed.
     */
    private double returnMinimumRadius = Double.NaN;
    private double returnReservedRadius = Double.NaN;

    FixedWingRunwayIntercept()
    {
    }

    /**
     * Copies every state field. The plan and vectors are deep-copied so a preview instance can
     * revise its route without touching this one, while immutable records and strings are shared.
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
     * Names the current phase. The checks run in priority order, so an entry settling or braking
     * stage hides the segment underneath it.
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

    /**
     * Builds a throwaway instance holding only a plan from the given pose, for showing the route
     * before it is flown; segment and progress start at zero.
     */
    static FixedWingRunwayIntercept trajectoryPreview(FixedWingGuidance.Settings settings,
                                                      Vector3d position, Vector3d forward,
                                                      Vector3d gate, Vector3d runway,
                                                      double approachRadius, double commandedSpeed)
    {
        FixedWingRunwayIntercept result = new FixedWingRunwayIntercept();
        result.plan = create(settings, position, forward, gate, runway,
                approachRadius, commandedSpeed);
        return result;
    }

    /**
     * Appends the rest of the route from the current segment onward, and returns false when no
     * plan exists. Later sections are added in full, while the current one is trimmed by progress
     * or by position.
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
        // Section count before appending, to notice whether anything was added.
        int first = builder.sections.size();
        if (this.segment == 0)
        {
            // Only the unflown part of the first arc is emitted; progress past the arc end clamps
            // to zero.
            builder.arcTo(turn, source, this.plan.firstCenter(),
                    this.plan.tangentStart(), this.plan.firstSense(),
                    Math.max(0.0, this.plan.firstArc() - this.progress), Double.NaN);
        }
        if (this.segment <= 1)
        {
            Vector3d start = new Vector3d(this.plan.tangentStart());
            if (this.segment == 1)
            {
                // On the straight the line starts at the aircraft's projection onto it, clamped to
                // the straight's length: with a 500 m straight and the aircraft 120 m along, it
                // starts 120 m from tangentStart.
                start.fma(Math.clamp(new Vector3d(position)
                        .sub(start).dot(this.plan.direction()), 0.0,
                        start.distance(this.plan.tangentEnd())), this.plan.direction());
            }
            builder.line(line, source, start, this.plan.tangentEnd(), Double.NaN);
        }
        if (this.segment <= 2)
        {
            // On segment 2 the last arc is trimmed by progress; from earlier segments it is
            // emitted whole.
            builder.arcTo(turn, source, this.plan.lastCenter(), this.plan.goal(),
                    this.plan.lastSense(), Math.max(0.0,
                            this.plan.lastArc() - (this.segment == 2 ? this.progress : 0.0)),
                    Double.NaN);
        }
        if (this.segment >= 3)
        {
            // On the runway line the section runs from the aircraft to the goal.
            builder.line(line, source, position, this.plan.goal(), Double.NaN);
        }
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
     * Radius the controller should expect: infinite while settling on a straight, zero with no
     * plan, and during a braking turn the larger of the braking radius and the planned one.
     */
    double radius()
    {
        return this.entrySettling ? Double.POSITIVE_INFINITY
                : this.plan == null ? 0.0
                : this.brakingTurn ? Math.max(this.brakingTurnRadius, plannedRadius())
                : plannedRadius();
    }

    /**
     * Radius of the active circle: the last turn's from segment 2 on, otherwise the first turn's,
     * which is also reported on the straight.
     */
    private double plannedRadius()
    {
        return this.segment >= 2 ? this.plan.lastRadius() : this.plan.radius();
    }

    double turnSpeedLimit()
    {
        return this.turnSpeedLimit;
    }

    /**
     * True only on segment 1 of a live plan.
     */
    boolean onStraight()
    {
        return this.plan != null && this.segment == 1;
    }

    /**
     * Bank budget recovery is offered only on an arc with no exit blend started, no speed or
     * braking stage and no failure reason; leftover convergence above 1e-9 blocks it.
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

    /**
     * Narrows turn budget recovery to plans that have reached the straight under station
     * management.
     */
    boolean returnTurnBankRecoveryAllowed()
    {
        if (!this.returnRecoveryTurn || !turnBudgetRecoveryAllowed())
        {
            return false;
        }
        return true;
    }

    /**
     * True while the loaded probe connector is still the live plan, is flying its first arc, and
     * no other stage or failure is active.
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
        // 0 before any diagnostic is recorded; recordReturnConnector counts up from this.
        return this.returnConnectorDiagnostic == null ? 0L
                : this.returnConnectorDiagnostic.revision();
    }

    String returnConnectorDiagnostic()
    {
        return this.returnConnectorDiagnostic == null ? ""
                : this.returnConnectorDiagnostic.detail();
    }

    /**
     * Instance for a fresh plan that keeps only the return-connector diagnostic, so its revision
     * number keeps counting instead of restarting at 1.
     */
    FixedWingRunwayIntercept freshPlan()
    {
        FixedWingRunwayIntercept next = new FixedWingRunwayIntercept();
        next.returnConnectorDiagnostic = this.returnConnectorDiagnostic;
        return next;
    }

    /**
     * Captures the connector's radius and its unflown first-arc sweep, clamped at zero, together
     * with the gap that interrupted it.
     */
    private ReturnConnectorSnapshot returnConnectorSnapshot(double gap)
    {
        return new ReturnConnectorSnapshot(this.plan.radius(),
                Math.max(0.0, this.plan.firstArc() - this.progress),
                this.landingProbeApplied, gap);
    }

    /**
     * Builds one comma-separated key=value line that compares the radius the published, effective
     * and verified bank scales need, the recovery state and both gate outcomes, and stores it
     * under the next revision.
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
        // Radii are taken at the faster of measured and commanded speed, matching the hard radius
        // used in update.
        double radiusSpeed = Math.max(measured, commanded);
        double publishedRadius = FixedWingGuidance.turnRadius(published, radiusSpeed);
        // Radius the published settings give when the bank goal is lowered to the verified scale.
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

    /**
     * Uses the commanded speed capped by turnSpeedLimit as the control speed for the review below.
     */
    boolean reviewSpeedIncrease(FixedWingGuidance.Settings settings, Vector3d position,
                                Vector3d forward, Vector3d velocity, Vector3d gate,
                                Vector3d course, double speed, double commanded,
                                double headingRate, Reference reference,
                                Station station)
    {
        return reviewSpeedIncrease(settings, position, forward, velocity, gate,
                course, speed, Math.min(commanded, this.turnSpeedLimit), commanded,
                headingRate, reference, station);
    }

    /**
     * Tries to keep the current route but re-fit its last turn and station for the present speed,
     * so the aircraft need not keep slowing for the turn. Returns true only when the re-fitted
     * route costs noticeably less, or when there is no plan; every outcome leaves
     * speedReviewReason set.
     */
    boolean reviewSpeedIncrease(FixedWingGuidance.Settings settings, Vector3d position,
                                Vector3d forward, Vector3d velocity, Vector3d gate,
                                Vector3d course, double speed, double controlSpeed,
                                double commanded, double headingRate, Reference reference,
                                Station station)
    {
        // Reasons and costs are reset first so a refusal never shows stale numbers.
        this.speedReviewReason = "entry_not_settled";
        this.speedReviewCandidateCost = Double.NaN;
        this.speedReviewPreviousCost = Double.NaN;
        if (this.entrySettling || this.decelerating || this.brakingTurn)
        {
            return false;
        }
        if (this.plan == null)
        {
            // With no plan there is no route to keep, so the answer is yes with reason
            // new_maneuver.
            this.speedReviewReason = "new_maneuver";
            return true;
        }
        this.speedReviewReason = "tangent_not_funded";
        // A speed increase is only reviewed on the intercept straight while nearly wings-level and
        // aligned. The limits are bank within 3 degrees, bank rate within 1 degree, measured bank
        // within 5 degrees, heading rate within 2 degrees per second, vertical speed below 1.5, and the
        // reference path within 3 degrees of the plan direction. The current speed must also
        // exceed the control speed.
        if (!onStraight() || this.returnStraightUnjoinable
                || !settings.execution().available() || station.braking() <= 0.0
                || station.acceleration() <= 0.0 || reference == null
                || reference.path() == null || !reference.path().isFinite()
                || !Double.isFinite(reference.bank() + reference.bankRate()
                + headingRate + commanded + speed + controlSpeed)
                || controlSpeed <= 0.0 || speed <= controlSpeed
                || Math.abs(reference.bank()) > Math.toRadians(3.0)
                || Math.abs(reference.bankRate()) > Math.toRadians(1.0)
                || Math.abs(settings.execution().measuredBank()) > Math.toRadians(5.0)
                || Math.abs(headingRate) > Math.toRadians(2.0)
                || !FixedWingTurnGuidance.straightAligned(settings, forward, velocity,
                this.plan.direction(), true)
                || Math.abs(velocity.y) >= 1.5 || Math.abs(FixedWingGuidance.headingError(
                reference.path(), this.plan.direction())) > Math.toRadians(3.0))
        {
            return false;
        }
        // Plans at the verified bank scale whenever a probe or held connector is in force, so the
        // re-fit does not depend on unproven bank.
        var attainable = verifiedPlanningSettings(settings);
        // The radius is sized for the highest speed seen or commanded, so it fits whichever turns
        // out to be real.
        double attained = Math.max(speed, Math.max(velocity.length(), commanded));
        // The new last radius never shrinks below the present one and is at least what the
        // approach geometry needs at that speed.
        double radius = Math.max(this.plan.lastRadius(), FixedWingApproachGeometry.plan(
                attainable, attained, station.runway().selected(),
                station.braking()).radius());
        // Radius floor of 5 s of travel: 40 m/s gives at least 200 m.
        radius = Math.max(radius, speed * 5.0);
        // Admission distance the new turn needs before touchdown, using the current slip and
        // heading rate undecayed.
        double distance = stationDistance(attainable, course, speed, radius,
                this.plan.lastSense(), FixedWingGuidance.headingError(forward, velocity),
                headingRate, station);
        double response = responseDistance(attainable, attained);
        // Requires more straight left than 3 s of travel and the response distance, or the
        // re-fitted turn could not be rolled into.
        if (!Double.isFinite(radius + distance + response)
                || segmentRemaining(position) <= Math.max(speed * 3.0, response))
        {
            return false;
        }
        // Gate for the re-fit: touchdown set back along course by the funded distance, at the
        // gate's height. adaptLastTurn then places the goal a further response distance back.
        Vector3d fundedGate = new Vector3d(station.touchdown()).fma(-distance, course);
        fundedGate.y = gate.y;
        // Works on a copy so a failed re-fit leaves this route untouched.
        var preview = new FixedWingRunwayIntercept(this);
        if (!preview.adaptLastTurn(attainable, position, fundedGate, course, radius, speed))
        {
            return false;
        }
        // Cost of the retained route at the present control speed.
        this.speedReviewPreviousCost = remainingCost(attainable, this.plan, position,
                forward, velocity, course, speed, controlSpeed, commanded, headingRate,
                station);
        // Cost of the re-fitted route with the turn flown at the current speed, so no slowdown is
        // assumed.
        this.speedReviewCandidateCost = remainingCost(attainable, preview.plan, position,
                forward, velocity, course, speed, speed, commanded, headingRate,
                station);
        this.speedReviewReason = "retained_route_not_better";
        // The candidate must save more than max(0.5, 1%) of the old cost: an old cost of 120 needs
        // a saving above 1.2.
        if (!Double.isFinite(this.speedReviewPreviousCost + this.speedReviewCandidateCost)
                || this.speedReviewPreviousCost - this.speedReviewCandidateCost
                <= Math.max(0.5, this.speedReviewPreviousCost * 0.01))
        {
            return false;
        }
        // Adopts the copy's plan and count; the speed cap is lifted and the roll reserve is raised
        // to the response distance at the attained speed.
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

    /**
     * Cost of finishing a route from the straight: time and distance over the remaining straight,
     * the last arc at turnSpeed, and the landing admission tail from goal to touchdown. Any part
     * that cannot be funded makes the cost infinite.
     */
    private static double remainingCost(FixedWingGuidance.Settings settings, Plan route,
                                        Vector3d position, Vector3d forward, Vector3d velocity,
                                        Vector3d course, double cruise, double turnSpeed, double commanded,
                                        double headingRate,
                                        Station station) {
        // Horizontal measured speed; the envelope is the faster of it and the command.
        double actual = Math.hypot(velocity.x, velocity.z);
        double envelope = Math.max(commanded, actual);
        // Straight left before the last turn, measured along the route direction and never
        // negative.
        double straight = Math.max(0.0,
                new Vector3d(route.tangentEnd).sub(position).dot(route.direction));
        // Distance from the route goal to touchdown along course; a goal past touchdown is
        // rejected just below.
        double finalDistance = new Vector3d(station.touchdown())
                .sub(route.goal).dot(course);
        if (!Double.isFinite(straight + finalDistance + actual + turnSpeed)
                || finalDistance < 0.0
                || turnSpeed <= 0.0
                || Math.abs(velocity.y) >= 1.5) {
            return Double.POSITIVE_INFINITY;
        }
        // Speed plan for the straight: from cruise down to the turn speed, bounded by the runway
        // minimum, with time to roll to the bank limit plus the speed response as the entry
        // allowance.
        FixedWingSegmentSpeed.EntryPlan entry = FixedWingSegmentSpeed.entryPlan(cruise,
                turnSpeed, station.runway().minimum(), actual, commanded, station.acceleration(),
                station.braking(), FixedWingGuidance.rollSeconds(settings, turnSpeed, 0.0,
                        FixedWingGuidance.bankLimitRadians(settings, turnSpeed))
                        + FixedWingSegmentSpeed.responseSeconds(settings), true);
        // The speed change must fit from both the measured and the envelope speed, so the larger
        // distance counts.
        double change = Math.max(FixedWingSegmentSpeed.changeDistance(actual, turnSpeed,
                station.acceleration(), station.braking()), FixedWingSegmentSpeed.changeDistance(envelope,
                turnSpeed, station.acceleration(), station.braking()));
        // Travel during turn entry, tracking and half a second of margin, at the faster of
        // envelope and turn speed.
        double response = Math.max(envelope, turnSpeed)
                * (entry.turnSeconds() + entry.trackingSeconds() + 0.5);
        // The straight must hold both the speed change and the response; otherwise the route is
        // unfunded.
        if (!Double.isFinite(change + response)
                || straight + 1e-06 < change + response) {
            return Double.POSITIVE_INFINITY;
        }
        // Slip and excess rate fade over the straight plus the last arc before the handoff.
        double exitDistance = straight + route.lastRadius * route.lastArc;
        double decay = exitResidualDecay(settings, turnSpeed, exitDistance);
        FixedWingRunwayHandoff handoff = FixedWingRunwayHandoff.arcEntry(settings,
                course, turnSpeed, route.lastRadius, route.lastSense, 0.0,
                FixedWingGuidance.headingError(forward, velocity) * decay,
                headingRate * decay, station.stepSeconds());
        // Landing admission after the turn must fit within the run from goal to touchdown.
        FixedWingLandingAdmission.Plan admission = FixedWingLandingAdmission.afterTurn(settings,
                station.runway(), course, handoff, station.tolerance(), station.acceleration(),
                station.braking());
        if (!Double.isFinite(admission.entryDistance())
                || finalDistance + 1e-06 < admission.entryDistance()) {
            return Double.POSITIVE_INFINITY;
        }
        double tail = FixedWingLandingAdmission.completionSeconds(settings, admission,
                turnSpeed, finalDistance, station.acceleration(), station.braking());
        // Total time: the straight under the speed plan, the arc at turn speed, then the admission
        // tail.
        double seconds = entry.straightSeconds(straight, actual)
                + route.lastRadius * route.lastArc / turnSpeed + tail;
        double distance = straight + route.lastRadius * route.lastArc + finalDistance;
        return FixedWingInterceptSpeed.routeCost(seconds, distance, cruise, settings);
    }

    /**
     * Speed expected at the start of the last turn. On the straight it is predicted from braking
     * over the remaining straight; elsewhere it is the attained speed. Never below turnSpeed.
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
     * Predicts the speed at the end of the straight. The response delay, less braking already
     * observed, is flown at the attained speed; the rest decelerates by v² = u² − 2as. Example:
     * attained 50, braking 2, remaining 550 and a 3 s delay leave 400 m, giving sqrt(2500 − 1600)
     * = 30. The result never falls below the entry plan's command speed.
     */
    private double predictedTurnSpeed(FixedWingGuidance.Settings settings, double speed, double measured,
                                      double commanded, double braking, double remaining) {
        double attained = Math.max(measured, commanded);
        // Braking time already observed shortens the response delay, unless the command is not below the measured speed.
        double paid = Math.min(observedBrakingSeconds, FixedWingSegmentSpeed.responseSeconds(settings));
        // Unless the command is more than 0.25 below measured speed, no braking has started, so
        // nothing is credited.
        if (commanded >= measured - 0.25) {
            paid = 0.0;
        }
        FixedWingSegmentSpeed.EntryPlan entry = FixedWingSegmentSpeed.turnEntry(settings,
                speed, speed, measured, commanded, braking);
        // With no braking available the attained speed is kept.
        if (braking <= 0.0) {
            return attained;
        }
        double delay = Math.max(0.0, FixedWingSegmentSpeed.responseSeconds(settings) - paid)
                + entry.trackingSeconds();
        // Distance left for braking after the delay is flown; it cannot go negative.
        double space = Math.max(0.0, remaining - attained * delay);
        return Math.max(entry.commandSpeed(), Math.sqrt(Math.max(0.0,
                attained * attained - 2.0 * braking * space)));
    }

    /**
     * Runway capture may take over only with no active stage and either no plan or the runway
     * line.
     */
    boolean captureAvailable() {
        return !entrySettling && !brakingTurn && !decelerating
                && (plan == null || segment == 3);
    }

    /**
     * Predicts the state handed to runway capture. With no plan it assumes an arc entry at the
     * given radius; on the runway line it gives the cross-track offset from the goal line;
     * otherwise slip and excess yaw rate are decayed over the route still left.
     */
    FixedWingRunwayHandoff handoff(FixedWingGuidance.Settings settings, Vector3d position,
                                   Vector3d forward, Vector3d velocity, Vector3d course,
                                   double speed, double radius, double headingRate) {
        if (plan == null) {
            // Sense 1 is assumed here, and slip and rate are passed without decay.
            return FixedWingRunwayHandoff.arcEntry(settings, course, speed, radius, 1, 0.0,
                    FixedWingGuidance.headingError(forward, velocity), headingRate, predictionStepSeconds);
        }
        if (segment == 3) {
            // Removing the along-course part of the horizontal offset from the goal leaves the
            // cross-track error.
            Vector3d cross = new Vector3d(position).sub(plan.goal);
            cross.y = 0.0;
            cross.fma(-cross.dot(course), course);
            return new FixedWingRunwayHandoff(cross, new Vector3d(velocity), headingRate);
        }
        // Slip and excess yaw rate decay over the path still left before the runway turn.
        double response = FixedWingRunwayCapture.responseSeconds(settings, speed);
        double decay = Math.exp(-remainingLength(position)
                / Math.max(1.0, speed * response));
        // On the last turn, the radial distance off the planned circle; zero earlier.
        double offset = segment == 2 ? Math.abs(position.distance(new Vector3d(
                plan.lastCenter.x, position.y, plan.lastCenter.z)) - plan.lastRadius) : 0.0;
        // Heading rate the arc itself explains, −sense · speed / radius: 40 m/s on a 200 m circle
        // is 0.2 rad/s. Zero on the straight.
        double expected = segment == 1 ? 0.0 : -(segment == 0
                ? plan.firstSense : plan.lastSense) * Math.hypot(velocity.x, velocity.z) / radius();
        double slip = FixedWingGuidance.headingError(forward, velocity) * decay;
        double excess = FixedWingRunwayHandoff.excessRate(headingRate, expected) * decay;
        return FixedWingRunwayHandoff.arcEntry(settings, course, speed, plan.lastRadius,
                plan.lastSense, offset, slip, excess, predictionStepSeconds);
    }

    /**
     * Straight length still usable for speed changes: from the aircraft to tangentEnd along the
     * route. It is zero when not aligned, when the straight is unjoinable, or while a prepared
     * station window has not yet had 1 s of quiet.
     */
    double straightRemaining(FixedWingGuidance.Settings settings,
                             Vector3d position, Vector3d forward,
                             Vector3d velocity) {
        if (onStraight() && FixedWingTurnGuidance.straightAligned(settings, forward, velocity,
                plan.direction, true)) {
            if (returnStraightUnjoinable) {
                return 0.0;
            }
            if (stationWindowPending && optimizationStable + 1e-09 < 1.0) {
                return 0.0;
            }
            return Math.max(0.0, new Vector3d(plan.tangentEnd)
                    .sub(position).dot(plan.direction));
        }
        return 0.0;
    }

    String details() {
        // Exit distance recomputed from the live goal once a station was seen; otherwise the
        // stored value.
        double currentStationExit = plan != null && stationTouchdown != null
                ? new Vector3d(stationTouchdown).sub(plan.goal).dot(stationCourse) : stationExit;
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
     * Marks that the speed envelope shrank; both pending flags are set so that the arc speed
     * review and the straight re-fit look again.
     */
    void geometryReduced(boolean settled) {
        speedGeometryPending = true;
        geometryPending = true;
        adaptations++;
        revisionReason = settled ? "speed_settled" : "speed_envelope_reduced";
    }

    /**
     * A larger envelope only asks for a last-turn re-fit.
     */
    void envelopeExpanded() {
        geometryPending = true;
        adaptations++;
        revisionReason = "maneuver_envelope_expanded";
    }

    void pauseReference() {
        pauseReference(Double.NaN);
    }

    /**
     * Handles a break in the sample stream: quiet time, the probe marker, braking estimates and
     * the unjoinable review restart, and a braking turn cannot continue, so it replans. The gap is
     * used only in the connector snapshot.
     */
    void pauseReference(double gap) {
        // The snapshot is taken before the marker is cleared below, since clearing it ends
        // landingReturnConnectorActive.
        if (NavigationTerminalDiagnostics.isEnabled() && landingReturnConnectorActive()) {
            interruptedReturnConnector = returnConnectorSnapshot(gap);
        }
        optimizationStable = 0.0;
        loadedLandingProbePlan = null;
        // Rate estimates restart after a sample gap.
        observedBrakingSeconds = 0.0;
        previousStraightSpeed = Double.NaN;
        resetReturnStraightReview();
        if (entrySettling) {
            entrySettlingQuiet = 0.0;
            entrySettlingYawRate = Double.NaN;
        }
        if (brakingTurn) {
            // A braking turn cannot continue without fresh samples.
            transitionReason = "braking_sample_gap";
            replan("turn_radius_unreachable");
        }
    }

    /**
     * Resumes after a lease break with a velocity check: a track more than 25° off the expected
     * course, or slip over 30°, drops the plan. Below 1 m/s of horizontal speed the check is
     * skipped.
     */
    void resume(Vector3d position, Vector3d velocity, Vector3d forward, double gap) {
        leaseResumed = true;
        if (plan != null && Math.hypot(velocity.x, velocity.z) >= 1.0) {
            // Expected course: the arc tangent (radial turned 90° and signed by sense) on turns,
            // the straight direction, or the stored runway course on the line.
            Vector3d expected = segment == 0 || segment == 2
                    ? perpendicular(radial(position, segment == 0 ? plan.firstCenter : plan.lastCenter))
                    .mul(segment == 0 ? plan.firstSense : plan.lastSense)
                    : segment == 1 ? plan.direction : stationCourse;
            // The heading and slip tests are joined with OR, so slip over 30° replans even when no
            // expected course is known.
            if (expected != null && Math.abs(FixedWingGuidance.headingError(velocity, expected))
                    > Math.toRadians(25.0)
                    || Math.abs(FixedWingGuidance.headingError(forward, velocity)) > Math.toRadians(30.0)) {
                replan("resume_heading_drift");
                return;
            }
        }
        resume(position, Math.hypot(velocity.x, velocity.z), gap);
    }

    /**
     * Resumes after a pause of gap seconds. On an arc, the angle swept during the gap is added to
     * progress while the aircraft is still near the circle; otherwise the route is replanned.
     */
    void resume(Vector3d position, double speed, double gap) {
        leaseResumed = true;
        // Starts like any pause, including the braking-turn replan.
        pauseReference(gap);
        if (plan == null) {
            return;
        }
        if (segment == 0 || segment == 2) {
            Vector3d center = segment == 0 ? plan.firstCenter : plan.lastCenter;
            double radius = segment == 0 ? plan.radius : plan.lastRadius;
            Vector3d radial = radial(position, center);
            // Without a previous radial no advance can be measured, so zero is used.
            double delta = previousRadial == null ? 0.0
                    : (segment == 0 ? plan.firstSense : plan.lastSense)
                    * signedAngle(previousRadial, radial);
            double offset = Math.abs(Math.hypot(position.x - center.x, position.z - center.z) - radius);
            // Rejected when the gap is negative or over 2 s, when the aircraft is off the circle
            // by more than max(10, 10% of radius), or when the arc covered exceeds 1.5× the travel
            // possible in the gap. Example: radius 300 allows 30 m off the circle; 40 m/s over 1 s
            // allows 60 m of arc.
            if (gap < 0.0 || gap > 2.0
                    || offset > Math.max(10.0, radius * 0.1)
                    || Math.abs(delta) * radius > Math.max(10.0, speed * Math.max(0.0, gap) * 1.5)) {
                replan("resume_outside_corridor");
                return;
            }
            progress += delta;
            previousRadial = radial;
        }
        revisionReason = "lease_plan_resumed";
    }

    /**
     * Public replan, recorded as window_or_timeout.
     */
    void replan() {
        replan("window_or_timeout");
    }

    /**
     * Drops the plan and clears every stage, timer, pending flag and station figure, so the next
     * update plans from scratch. replans counts up and feeds the retry margin, and the reason is
     * kept as both failure and revision reason. Touchdown, course, adaptations and the landing
     * probe figures are left as they are.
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

    /**
     * Clears the unjoinable flag and its quiet count; the next attempt again waits for 1 s.
     */
    private void resetReturnStraightReview() {
        returnStraightUnjoinable = false;
        returnStraightSeconds = 0.0;
        nextReturnReview = 1.0;
    }

    /**
     * The shorter overloads fill in a zero heading rate, commanded speed equal to target speed,
     * deceleration 1.0, and no reference or station.
     */
    Output update(FixedWingGuidance.Settings settings,
                  Vector3d position, Vector3d forward, Vector3d velocity,
                  Vector3d gate, Vector3d course,
                  double minimumRadius, double speed, double actualSpeed,
                  double dt) {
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

    Output update(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward, Vector3d velocity,
            Vector3d gate, Vector3d course, double minimumRadius, double speed, double actualSpeed, double dt,
            double headingRate, double commandedSpeed, double deceleration, Reference reference) {
        return update(settings, position, forward, velocity, gate, course, minimumRadius, speed, actualSpeed, dt,
                headingRate, commandedSpeed, deceleration, reference, null);
    }

    /**
     * Runs one guidance sample and returns the steering output. The order matters: sample-gap
     * handling and settings choice come first, then any settling or braking stage, the straight or
     * arc radius checks, timeouts, deceleration, plan creation, probes and reviews, and last the
     * segment walk that produces the output.
     */
    Output update(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward, Vector3d velocity,
            Vector3d gate, Vector3d course, double minimumRadius, double speed, double actualSpeed, double dt,
            double headingRate, double commandedSpeed, double deceleration, Reference reference, Station station) {
        // Stored copies for details() and resume; they persist through later updates that have no
        // station.
        if (station != null) {
            stationTouchdown = new Vector3d(station.touchdown());
            stationCourse = new Vector3d(course);
        }
        // The settings as received, kept for diagnostics because settings may be swapped for
        // verified ones below.
        FixedWingGuidance.Settings publishedSettings = settings;
        double sampleDelta = dt;
        // Whether this sample started without a plan; only such entries may go through
        // loaded-entry settling.
        boolean unplannedEntry = plan == null;
        // Connector state at entry, so a connector that ends during this sample can still be
        // treated as stale.
        boolean loadedConnectorAtStart = landingReturnConnectorActive();
        // A non-finite, negative or longer-than-0.25 s interval is a gap: the reference pauses and
        // dt becomes zero so no timer advances.
        boolean sampleGap = !Double.isFinite(dt) || dt < 0.0 || dt > 0.25;
        if (sampleGap) {
            pauseReference(dt);
            dt = 0.0;
        }
        // The pause snapshot is read once and cleared; it is recorded further down in this call.
        ReturnConnectorSnapshot interruptedConnector = interruptedReturnConnector;
        interruptedReturnConnector = null;
        if (dt > 0.0) predictionStepSeconds = dt;
        // Continuous mode needs an available execution budget, no direct orbit and a demand.
        // Without it the reference is ignored and optimizationBlock reports none.
        boolean continuous = settings.execution().available() && settings.directOrbit() == null
                && settings.demand() != null;
        if (!continuous) reference = null;
        // A connector that was active or held at entry but is no longer active leaves its bank
        // allowance unproven.
        boolean staleConnector = (loadedConnectorAtStart
                || settings.execution().recovery().returnConnectorHeld())
                && !landingReturnConnectorActive();
        // Plans at verified bank on a managed straight or after a stale connector; when the
        // settings change, the station radius is re-derived at the lower bank.
        FixedWingGuidance.Settings verified = continuous && station != null && onStraight()
                || staleConnector ? verifiedPlanningSettings(settings) : settings;
        if (verified != settings) {
            settings = verified;
            if (station != null) minimumRadius = Math.max(minimumRadius,
                    FixedWingApproachGeometry.plan(settings, speed, station.runway().selected(),
                    deceleration).radius());
        }
        // Without an execution budget each replan widens the radius by 25%, counted up to four
        // replans: two replans give 1.5 and the cap is 2.0.
        double retryMargin = settings.execution().available() ? 1.0 : 1.0 + 0.25 * Math.min(replans, 4);
        // Base radius of at least 5 s of travel: 40 m/s gives 200 m before the margin.
        double radius = Math.max(minimumRadius, speed * 5.0) * retryMargin;
        double measured = Math.hypot(velocity.x, velocity.z);
        if (onStraight() && dt > 0.0) {
            // Braking counts only when the command is more than 0.25 below measured speed and
            // speed fell by at least min(0.1, 0.1·deceleration) per second; with deceleration 2
            // and dt 0.05 a drop of 0.005 is enough.
            boolean braking = deceleration > 0.0 && commandedSpeed < measured - 0.25
                    && Double.isFinite(previousStraightSpeed)
                    && previousStraightSpeed - measured >= Math.min(0.1, deceleration * 0.1) * dt;
            observedBrakingSeconds = braking ? observedBrakingSeconds + dt : 0.0;
            previousStraightSpeed = measured;
        } else if (!onStraight()) {
            // Off the straight the braking streak and speed history reset; a zero-dt sample on the
            // straight leaves them alone.
            observedBrakingSeconds = 0.0;
            previousStraightSpeed = Double.NaN;
        }
        // Track is the velocity direction when moving at 1 m/s or more, otherwise the nose
        // direction.
        Vector3d track = measured >= 1.0 ? horizontal(velocity) : horizontal(forward);
        // Smallest radius the settings allow at the faster of commanded and measured speed.
        double hardRadius = FixedWingGuidance.turnRadius(settings, Math.max(commandedSpeed, measured));
        // An entry already settling keeps settling until settleEntry reports null.
        if (continuous && plan == null && entrySettling) {
            Output settling = settleEntry(settings, position, forward, velocity, gate, speed, actualSpeed,
                    commandedSpeed, measured, headingRate, deceleration, dt, reference, sampleGap);
            if (settling != null) return settling;
        }
        // A null from the braking turn means it rejoined or replanned, and the sample carries on.
        if (brakingTurn) {
            Output braking = continueBrakingTurn(settings, position, forward, velocity, gate, course, minimumRadius,
                    speed, actualSpeed, commandedSpeed, measured, hardRadius, deceleration, headingRate, dt,
                    reference, sampleGap);
            if (braking != null) return braking;
        }
        // On the straight, the last turn is re-fitted when geometry changed, when the predicted
        // arrival speed needs a wider radius than planned, or when the managed return reserve is
        // not met.
        if (plan != null && segment == 1) {
            double remaining = segmentRemaining(position);
            double predicted = predictedTurnSpeed(settings, speed, measured, commandedSpeed, deceleration,
                    remaining);
            double arrivalRadius = FixedWingGuidance.turnRadius(settings, predicted);
            boolean unavailable = arrivalRadius > plan.lastRadius + 1e-6;
            boolean managedReturn = continuous && station != null;
            double reservedRadius = 0.0;
            // Managed return: the reserve is the radius at the turn-entry command speed times
            // 1.02, also recorded for details().
            if (managedReturn) {
                double entrySpeed = FixedWingSegmentSpeed.turnEntry(
                        settings, speed, speed, speed, speed, deceleration).commandSpeed();
                returnMinimumRadius = FixedWingGuidance.turnRadius(settings, entrySpeed);
                reservedRadius = returnReservedRadius = returnMinimumRadius * RETURN_TURN_RADIUS_RESERVE;
            }
            boolean reserveShort = managedReturn && reservedRadius > plan.lastRadius + 1e-6;
            // Re-fit radius: never below the reserve; the arrival radius alone when only the
            // reserve asked for a re-fit, otherwise also at least the base radius.
            double nextRadius = Math.max(reservedRadius, !geometryPending && !unavailable
                    ? arrivalRadius : Math.max(radius, arrivalRadius));
            // Re-fits only with more than 3 s of straight left; a failed re-fit keeps the flags
            // pending.
            boolean adapted = (geometryPending || unavailable || reserveShort) && remaining > speed * 3
                    && adaptLastTurn(settings, position, gate, course, nextRadius, speed, managedReturn,
                    reservedRadius);
            if (adapted) speedGeometryPending = geometryPending = false;
            if (dt > 0.0) {
                // If the reserve still exceeds the last radius after the re-fit, the straight is
                // reviewed for replacement; otherwise the review resets and records why it is not
                // needed.
                if (managedReturn && reservedRadius > plan.lastRadius + 1e-6) {
                    reviewUnjoinableStraight(settings, position, forward, velocity, gate, course, track,
                            Math.max(Math.max(radius, hardRadius),
                                    FixedWingGuidance.turnRadius(settings, speed) * RETURN_TURN_RADIUS_RESERVE), speed,
                            measured, commandedSpeed, headingRate, dt, remaining, reference, station);
                } else {
                    resetReturnStraightReview();
                    returnReviewReason = !managedReturn ? "inactive"
                            : reserveShort ? "tangent_adjusted" : "radius_funded";
                }
            }
            // At the end of the straight and still too fast for the planned radius, the route is
            // dropped.
            if (unavailable && segment == 1 && segmentRemaining(position) <= Math.max(speed * 0.5,
                    measured * dt) && plan.lastRadius + 1e-6 < arrivalRadius) {
                replan("turn_entry_overspeed");
            }
        } else if (plan != null && (segment == 0 || segment == 2) && hardRadius > radius() + 1e-6) {
            // On an arc the hard radius has grown past the flown one: a braking turn is tried
            // first, then a reconnect to a new route at the larger radius, and if both fail the
            // route is replanned. A live connector switches to verified bank first.
            ReturnConnectorSnapshot connector = interruptedConnector;
            // With diagnostics enabled, a live connector without a pause snapshot is captured now.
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
            // Any radius event ends the connector marker.
            loadedLandingProbePlan = null;
            if (beginBrakingTurn(settings, position, forward, velocity, minimumRadius, commandedSpeed, measured,
                    hardRadius, deceleration, headingRate, dt, reference)) {
                if (connector != null) {
                    recordReturnConnector(connector, "hard_radius", transitionReason, publishedSettings,
                            settings, measured, commandedSpeed, sampleDelta, hardRadius, "accepted",
                            "not_evaluated", transitionRadius);
                }
                // A braking turn that just started steers from this same sample.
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
            // The snapshot has been recorded with the radius outcome and must not also be logged
            // as allowance_cleared.
            interruptedConnector = null;
            if (!connected) replan("turn_radius_unreachable");
        }
        // A pause snapshot that no radius event used is logged as cleared.
        if (interruptedConnector != null) {
            recordReturnConnector(interruptedConnector, "reference_interrupted", "allowance_cleared",
                    publishedSettings, settings, measured, commandedSpeed, sampleDelta, hardRadius,
                    "not_evaluated", "not_evaluated", Double.NaN);
        }

        // Route timeout after max(20, twice the planned flying time plus 15 s): 2000 m at 40 m/s
        // allows 115 s.
        if (plan != null && elapsed > Math.max(20.0, 2.0 * plan.length() / Math.max(1.0, speed) + 15.0)) {
            replan("route_timeout");
        }
        // More than 3 s on the runway line without a capture.
        if (plan != null && segment == 3 && lineExitTime > 3.0) {
            replan("runway_capture_timeout");
        }
        // Before a plan exists in continuous mode, excess speed is shed first: measured speed
        // above target by max(0.5, 5%), or a command over target by 0.05, holds straight flight
        // along the track.
        if (continuous && plan == null && (decelerating || measured > speed + Math.max(0.5, speed * 0.05)
                || commandedSpeed > speed + 0.05)) {
            if (!decelerating) {
                decelerating = true;
                brakingUnavailableSeconds = decelerationSeconds = 0.0;
                // Deadline of twice the braking time plus twice the turn response plus 5 s, at
                // least 10 s; 60 to 50 m/s at 2 m/s² gives 10 s before responses. A non-finite
                // response gives a zero deadline.
                double response = FixedWingTurnGuidance.responseSeconds(settings, Math.max(1.0, measured));
                decelerationDeadline = Double.isFinite(response)
                        ? Math.max(10.0, 2.0 * Math.max(0.0, measured - speed)
                        / Math.max(0.1, Double.isFinite(deceleration) ? deceleration : 0.0)
                        + 2.0 * response + 5.0) : 0.0;
            }
            decelerationSeconds += dt;
            // Counts seconds without a usable deceleration; one second of it reports
            // entry_braking_unavailable.
            brakingUnavailableSeconds = Double.isFinite(deceleration) && deceleration > 0.0
                    ? 0.0 : brakingUnavailableSeconds + dt;
            boolean slow = measured <= speed + Math.max(0.5, speed * 0.05)
                    && commandedSpeed <= speed + 0.05;
            // The stage ends only when slow enough and the heading rate is settled; until then the
            // track is held.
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
        // A brand-new entry that is banked over 5°, turning over 2°/s with a reference or vehicle
        // source, or whose reference bank or bank rate is loaded, settles before planning.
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
            // A held or just-ended connector plans at verified bank.
            if (loadedConnectorAtStart || settings.execution().recovery().returnConnectorHeld()) {
                settings = verifiedPlanningSettings(settings);
                hardRadius = FixedWingGuidance.turnRadius(settings, Math.max(commandedSpeed, measured));
                if (station != null) minimumRadius = Math.max(minimumRadius,
                        FixedWingApproachGeometry.plan(settings, speed, station.runway().selected(),
                        deceleration).radius());
            }
            // The new route's radius also covers the hard radius.
            radius = Math.max(hardRadius, Math.max(minimumRadius, speed * 5.0)) * retryMargin;
            Plan next = create(settings, position, track, gate, course, radius, speed);
            // Managed entries fund the station before adopting; a first plan falls back to the
            // unfunded candidate.
            if (continuous && station != null) next = initialStation(settings, position, track, forward, velocity,
                    course, radius, speed, headingRate, station, next, false);
            // Neither create nor initialStation produced a route, which is treated as an error.
            if (next == null) throw new IllegalStateException("no_finite_runway_intercept");
            startPlan(next, settings, position, gate, speed);
        }
        FixedWingExecutionBudget.Recovery recovery = settings.execution().recovery();
        // The landing turn probe runs only while the recovery is probing for it, and only once per
        // trial scale; otherwise its memory clears.
        if (recovery.probing() && "landing_turn_probe".equals(recovery.reason())) {
            if (continuous && dt > 0.0 && station != null && turnBudgetRecoveryAllowed()
                    && !landingReturnConnectorActive()
                    && landingProbeApplied != recovery.trialScale()) {
                landingProbeReviewRemaining = Math.max(0.0, landingProbeReviewRemaining - dt);
                if (landingProbeReviewRemaining <= 0.0) {
                    // Reviews every 0.25 s on the return turn and every 1 s elsewhere.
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
        // Timers advance by dt, which is zero after a gap.
        elapsed += dt;
        segmentElapsed += dt;
        // Station preview window: the whole straight, or the first turn once resumed or when
        // within the larger of the roll reserve and 3 s of travel, plus 1.25 s, of its end.
        boolean prepareWindow = segment == 1 || segment == 0
                && (leaseResumed || segmentRemaining(position) <= Math.max(plannedRollDistance, speed * 3.0)
                        + speed * 1.25);
        // Previews at most once a second and only until quiet reaches 1 s.
        if (continuous && station != null && dt > 0.0 && prepareWindow
                && optimizationStable < 1.0 && elapsed >= nextStationReview) {
            // On the first turn the preview is taken from the straight's start with no slip, as if
            // already rolled out.
            Vector3d previewPosition = segment == 0 ? new Vector3d(plan.tangentStart) : position;
            recoverStation(settings, previewPosition, plan.direction, new Vector3d(plan.direction).mul(speed),
                    course, minimumRadius, speed, commandedSpeed, measured, headingRate, station,
                    reference, false);
            nextStationReview = elapsed + 1.0;
        }
        // Live exit distance from goal to touchdown.
        if (station != null) stationExit = new Vector3d(station.touchdown()).sub(plan.goal).dot(course);
        // The quiet check uses the faster of commanded and measured speed on the straight and the
        // target speed elsewhere.
        quietBlock = optimizationBlock(settings, reference, track,
                segment == 1 ? Math.max(commandedSpeed, measured) : speed, commandedSpeed, measured);
        // A prepared station window adds stricter gates on the straight: a reference bank over 3°
        // counts as loaded, then measured bank, yaw, vertical speed and alignment are checked in
        // that order.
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
        // Quiet time accumulates only while no block is reported; a single block resets it.
        optimizationStable = ready ? optimizationStable + dt : 0.0;
        // Review status for details(), in order of precedence.
        reviewReason = segment != 1 ? "not_on_straight" : sampleGap ? "sample_gap"
                : dt <= 0.0 ? "duplicate_sample" : !ready ? quietBlock
                : optimizationStable + 1e-9 < 1.0 ? "quiet_window" : "review_cadence";
        // Straight review figures: distance left, the minimum needed, how far the reserved goal
        // has moved ahead of the planned goal, the minimum such release, and the height gap freed
        // since planning.
        if (segment == 1) {
            double reviewSpeed = Math.max(speed, Math.max(commandedSpeed, measured));
            reviewRemaining = segmentRemaining(position);
            reviewMinimumRemaining = Math.max(reviewSpeed * 3.0, responseDistance(settings, reviewSpeed));
            reviewRelease = new Vector3d(reservedGoal(settings, gate, course, reviewSpeed)).sub(plan.goal)
                    .dot(course);
            reviewMinimumRelease = Math.max(20.0, reviewSpeed);
            reviewHeightRelease = plannedHeightError - Math.abs(position.y - gate.y);
        } else {
            reviewRelease = reviewMinimumRemaining = reviewRemaining = reviewMinimumRelease =
                    reviewHeightRelease = Double.NaN;
        }
        // Arc speed review after a speed reduction: at most once a second, once the arc has been
        // flown for one response time, with more than the response distance left, no exit blend,
        // and (in continuous mode) 1 s of quiet.
        if (speedGeometryPending && !landingReturnConnectorActive()
                && (segment == 0 || segment == 2) && dt > 0.0 && elapsed >= nextSpeedReview
                && segmentElapsed >= responseDistance(settings, speed) / Math.max(1.0, speed)
                && segmentRemaining(position) > responseDistance(settings, speed) && exitConvergence == 0.0
                && (!continuous || optimizationStable + 1e-9 >= 1.0)) {
            nextSpeedReview = elapsed + 1.0;
            double planningSpeed = Math.max(speed, Math.max(commandedSpeed, measured));
            // Radius the present speed allows; only a reduction of at least 15% is tried.
            double smaller = Math.max(minimumRadius, Math.max(hardRadius, planningSpeed * 5.0));
            if (smaller < radius() * 0.85) {
                Vector3d tangent = reference == null ? track : horizontal(reference.path());
                // Distance flown while the bank changes from the reference bank to the new
                // radius's bank; zero without a reference.
                double response = reference == null ? 0.0 : planningSpeed
                        * FixedWingTurnGuidance.incrementResponseSeconds(settings, planningSpeed, reference.bank(),
                        (segment == 0 ? plan.firstSense : plan.lastSense) * Math.atan2(
                        planningSpeed * planningSpeed, settings.gravity() * smaller), false);
                // Turning left on this arc, plus the whole last arc while still on the first.
                double unflown = (segment == 0 ? plan.firstArc : plan.lastArc) - progress;
                double remainingAngle = unflown + (segment == 0 ? plan.lastArc : 0.0);
                // Heading rate beyond what the reference bank explains, or all of it without a
                // reference.
                double excess = reference == null ? headingRate : FixedWingRunwayHandoff.excessRate(
                        headingRate, -settings.gravity() * Math.tan(reference.bank()) / planningSpeed);
                // Gate set back by the response distance so the goal leaves room for the bank
                // change.
                Vector3d candidateGate = new Vector3d(gate).fma(-response, course);
                boolean managedStation = continuous && station != null;
                // Managed stations fix both senses and cap the first arc at what is left of this
                // arc; otherwise only the first sense is fixed.
                Plan candidate = Double.isFinite(response) ? managedStation
                        ? create(settings, position, tangent, candidateGate, course, smaller, planningSpeed,
                        segment == 0 ? plan.firstSense : plan.lastSense, plan.lastSense, Math.max(0.0, unflown))
                        : create(settings, position, tangent, candidateGate, course, smaller, planningSpeed,
                        segment == 0 ? plan.firstSense : plan.lastSense) : null;
                // If the candidate's goal leaves less than the admission distance plus response
                // before touchdown, the gate is pushed back by the shortfall and the route is
                // recreated.
                if (candidate != null && managedStation) {
                    double decay = exitResidualDecay(settings, planningSpeed, candidate.length());
                    double required = stationDistance(settings, course, planningSpeed, candidate.lastRadius,
                            candidate.lastSense,
                            FixedWingGuidance.headingError(forward, velocity) * decay, excess * decay,
                            station) + response;
                    double after = new Vector3d(station.touchdown()).sub(candidate.goal).dot(course);
                    if (!Double.isFinite(required)) candidate = null;
                    else if (after + 1e-6 < required) candidate = create(settings, position, tangent,
                            candidateGate.fma(-(required - after), course), course, smaller, planningSpeed,
                            segment == 0 ? plan.firstSense : plan.lastSense, plan.lastSense,
                            Math.max(0.0, unflown));
                }
                // A candidate turning more than 15° beyond what was left is discarded.
                if (candidate != null && managedStation && candidate.firstArc + candidate.lastArc
                        > remainingAngle + Math.toRadians(15.0)) candidate = null;
                // Lengths are measured to touchdown with a station and to the gate without one.
                double oldLength = continuous && station != null
                        ? stationCost(plan, station.touchdown(), course, remainingLength(position))
                        : remainingLength(position) + plan.goal.distance(gate);
                double candidateLength = candidate == null ? Double.POSITIVE_INFINITY
                        : continuous && station != null
                        ? stationCost(candidate, station.touchdown(), course, candidate.length())
                        : candidate.length() + candidate.goal.distance(gate);
                // With a station the candidate must also cost less by max(0.5, 1%) of the old
                // cost.
                boolean cheaper = true;
                if (candidate != null && continuous && station != null) {
                    double oldAfter = new Vector3d(station.touchdown()).sub(plan.goal).dot(course);
                    double after = new Vector3d(station.touchdown()).sub(candidate.goal).dot(course);
                    double oldCost = turnRemainingCost(settings, plan, remainingLength(position), oldAfter,
                            planningSpeed, forward, velocity, course, excess, station);
                    double cost = turnRemainingCost(settings, candidate, candidate.length(), after,
                            planningSpeed, forward, velocity, course, excess, station);
                    cheaper = Double.isFinite(oldCost + cost)
                            && oldCost - cost > Math.max(0.5, oldCost * 0.01);
                }
                // Adopted only when shorter by max(40, 15%): an old length of 1000 needs more than
                // 150 saved.
                if (candidate != null && cheaper && oldLength - candidateLength > Math.max(40.0,
                        oldLength * 0.15)) {
                    plan = candidate;
                    segment = 0;
                    optimizationStable = 0.0;
                    exitRollDistance = exitConvergence = lineExitTime = segmentElapsed =
                            elapsed = progress = 0.0;
                    // The new plan is flown from its first arc starting here.
                    previousRadial = radial(position, plan.firstCenter);
                    plannedHeightError = Math.abs(position.y - gate.y);
                    nextSpeedReview = nextReview = 1.0;
                    plannedRollDistance = Math.max(responseDistance(settings, planningSpeed), response);
                    speedGeometryPending = geometryPending = false;
                    adaptations++;
                    revisionReason = "speed_route_shortened";
                }
            }
        }
        // If the response distance has grown past the roll reserve by more than one second of
        // travel, the reserve grows and the last turn is re-fitted when the straight allows.
        if (plan != null && responseDistance(settings, speed) > plannedRollDistance + speed) {
            plannedRollDistance = responseDistance(settings, speed);
            geometryPending = true;
            if (segment == 1 && segmentRemaining(position) > Math.max(speed * 3.0, plannedRollDistance)
                    && adaptLastTurn(settings, position, gate, course, plan.lastRadius, speed,
                    continuous && station != null)) {
                geometryPending = false;
            }
        }
        // Reaching the straight under station management sends later landing probes to the
        // return-turn connector until replan.
        if (segment == 1 && continuous && station != null) returnRecoveryTurn = true;
        if (segment == 1 && !returnStraightUnjoinable && dt > 0.0 && elapsed >= nextReview) {
            // Straight reviews run once a second, or every 0.1 s after a resume in continuous
            // mode.
            nextReview = elapsed + (leaseResumed && continuous ? 0.1 : 1.0);
            double heightError = Math.abs(position.y - gate.y);
            if (continuous) {
                // After 1 s of quiet, station recovery is tried first; route shortening runs when
                // there is no station or recovery did not commit.
                if (optimizationStable + 1e-9 >= 1.0 && (station == null || !recoverStation(
                        settings, position, forward, velocity, course, minimumRadius, speed, commandedSpeed,
                        measured, headingRate, station, reference, true))) {
                    shortenRemainingRoute(settings, position, forward, velocity, gate, course, minimumRadius,
                            speed, commandedSpeed, measured, headingRate, hardRadius, reference);
                }
            } else if (Math.abs(velocity.y) < 1.5
                    && plannedHeightError - heightError > Math.max(2.0, plannedHeightError * 0.25)) {
                // Outside continuous mode a drop in height gap releases the height reserve: 20 m
                // planned falling to 14 m frees 6 m, above max(2, 5), so a shorter route is tried.
                double currentSpeed = Math.max(speed, Math.max(commandedSpeed, measured));
                Plan candidate = create(settings, position, reference == null ? track
                        : horizontal(reference.path()), gate, course, Math.max(plan.radius, hardRadius),
                        currentSpeed);
                double oldLength = remainingLength(position) + plan.goal.distance(gate);
                // Adopted when shorter by max(40, 10%) including the goal-to-gate leg.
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
            // Each pass either returns an output or advances one segment, so one sample can step
            // past several finished segments.
            lastSegmentRemaining = segmentRemaining(position);
            if (segment == 0 || segment == 2) {
                boolean first = segment == 0;
                Vector3d center = first ? plan.firstCenter : plan.lastCenter;
                Vector3d exit = first ? plan.direction : course;
                int sense = first ? plan.firstSense : plan.lastSense;
                double arc = first ? plan.firstArc : plan.lastArc;
                double activeRadius = first ? plan.radius : plan.lastRadius;
                Vector3d radial = radial(position, center);
                // Progress changes by the angle swept since the previous radial, signed by the
                // turn sense.
                if (previousRadial != null) progress += sense * signedAngle(previousRadial, radial);
                previousRadial = radial;
                lastSegmentRemaining = segmentRemaining(position);
                double headingError = Math.abs(FixedWingGuidance.headingError(forward, exit));
                // The exit is possible when a direct orbit is set or the turn's exit distance is
                // finite; otherwise the arc continues and reports yaw_braking_unavailable.
                boolean exitAvailable = settings.directOrbit() != null || Double.isFinite(
                        FixedWingTurnGuidance.exitDistance(settings, Math.max(1.0, measured), headingRate,
                        sense * Math.max(1.0, measured) / activeRadius));
                failureReason = exitAvailable ? "none" : "yaw_braking_unavailable";
                // Advances when the arc is empty, or when less than half a second of arc is left
                // and the nose is within 25° of the exit direction.
                if (exitAvailable && (arc < 1e-6 || (arc - progress) * activeRadius <= speed * 0.5
                        && headingError < Math.toRadians(25.0))) {
                    loadedLandingProbePlan = null;
                    segment++;
                    previousRadial = null;
                    optimizationStable = 0.0;
                    exitRollDistance = exitConvergence = segmentElapsed = progress = 0.0;
                    continue;
                }
                // Replans when progress overshoots the arc by 90°, or the arc takes longer than
                // max(10, twice its flying time plus 5 s).
                if (progress > arc + Math.PI / 2.0 || segmentElapsed > Math.max(10.0,
                        2.0 * arc * activeRadius / Math.max(1.0, speed) + 5.0)) {
                    if (landingReturnConnectorActive()) {
                        settings = verifiedPlanningSettings(settings);
                        if (station != null) minimumRadius = Math.max(minimumRadius,
                                FixedWingApproachGeometry.plan(settings, speed, station.runway().selected(),
                                deceleration).radius());
                    }
                    replan(progress > arc + Math.PI / 2.0 ? "arc_exit_missed" : "arc_timeout");
                    // Re-enters with dt 0 so the fresh plan is built without advancing timers.
                    return update(settings, position, forward, velocity, gate, course, minimumRadius, speed,
                            actualSpeed, 0.0, headingRate, commandedSpeed, deceleration, reference, station);
                }
                // Steering toward the active circle, with feed-forward for its turn rate.
                FixedWingGuidance.Target target = FixedWingGuidance.orbit(settings, position, forward, center,
                        activeRadius, sense > 0, commandedSpeed, actualSpeed);
                FixedWingGuidance.OrbitFeedForward turn = FixedWingGuidance.orbitFeedForward(
                        settings, position, forward, velocity, center, target.radius(), sense > 0);
                // Exit reserve is the larger of the planned roll and the largest exit distance
                // seen on this arc.
                double reserve = Math.max(plannedRollDistance, exitRollDistance);
                double exitDistance = FixedWingTurnGuidance.exitDistance(
                        settings, Math.max(1.0, measured), headingRate, turn.turnRateWorldY());
                double blend = FixedWingTurnGuidance.exitBlend(settings, Math.max(1.0, measured), headingRate,
                        turn.turnRateWorldY(), lastSegmentRemaining, reserve, forward, velocity, exit);
                if (continuous) {
                    // The roll-out distance only grows while the blend is active.
                    if (dt > 0.0 && blend > 0.0 && Double.isFinite(exitDistance)) {
                        exitRollDistance = Math.max(exitRollDistance, Math.max(plannedRollDistance,
                                exitDistance));
                    }
                    // In continuous mode convergence falls by at most 1/response per second but
                    // never below the present blend; a 4 s response lowers it 0.0125 per 0.05 s
                    // sample.
                    if (dt > 0.0) exitConvergence = Math.max(blend, exitConvergence
                            - dt / FixedWingTurnGuidance.responseSeconds(settings, Math.max(1.0, measured)));
                    blend = exitConvergence;
                }
                // Straight steering along the exit line this arc hands over to.
                Output straight = line(settings, position, forward, first ? plan.tangentStart : plan.goal, exit,
                        commandedSpeed, actualSpeed);
                // Cross-track error from that exit line, used to choose a closing direction that
                // keeps the straight's climb.
                Vector3d cross = new Vector3d(position).sub(first ? plan.tangentStart : plan.goal);
                cross.y = 0.0;
                cross.fma(-cross.dot(exit), exit);
                Vector3d closing = FixedWingTurnGuidance.lineDirection(settings, commandedSpeed, exit, cross,
                        velocity);
                closing.y = straight.direction().y;
                closing.normalize();
                // Blends arc and straight steering by the exit convergence.
                return finishTurn(target.direction(), turn, closing, settings.gravity(), speed, blend);
            }
            if (segment == 1) {
                Vector3d fromStart = new Vector3d(position).sub(plan.tangentStart);
                fromStart.y = 0.0;
                double along = fromStart.dot(plan.direction);
                // Leaves the straight half a second of travel before tangentEnd.
                if (along >= plan.tangentStart.distance(plan.tangentEnd) - speed * 0.5) {
                    resetReturnStraightReview();
                    segment = 2;
                    optimizationStable = 0.0;
                    exitRollDistance = exitConvergence = segmentElapsed = progress = 0.0;
                    // Radial taken from tangentEnd rather than the aircraft, so progress on the
                    // last arc is counted from the arc's start.
                    previousRadial = radial(plan.tangentEnd, plan.lastCenter);
                    continue;
                }
                // Straight tracking uses the commanded speed for lookahead.
                return line(settings, position, forward, plan.tangentStart, plan.direction, commandedSpeed,
                        actualSpeed);
            }
            // Runway line: counts toward the capture timeout and tracks the goal line at target
            // speed.
            lineExitTime += dt;
            return line(settings, position, forward, plan.goal, course, speed, actualSpeed);
        }
        return line(settings, position, forward, plan.goal, course, speed, actualSpeed);
    }

    /**
     * Decides whether to replace a route whose straight cannot reach a last turn at the reserved
     * radius. It waits for a quiet, speed-commanded, level and aligned straight, then once per
     * quiet second tries to fund a new station route from here at the given radius; a funded one
     * replaces the plan at once.
     */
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
        // Set first so straight reviews stay stopped even while this review is blocked.
        returnStraightUnjoinable = true;
        // Response room of at least 3 s of travel.
        double reserve = Math.max(speed * 3.0, responseDistance(settings, Math.max(speed, measured)));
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
            // The entry speed must already be commanded; reference bank within 3° and measured
            // bank within 5° are needed before yaw and alignment are checked.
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
        // Any block restarts the quiet count and the 1 s wait.
        if (!"none".equals(blocked)) {
            returnReviewReason = blocked;
            returnStraightSeconds = 0.0;
            nextReturnReview = 1.0;
            return;
        }
        returnStraightSeconds += dt;
        // The first attempt waits for 1 s of quiet; later ones recheck each further second.
        returnReviewReason = nextReturnReview <= 1.0 ? "quiet_window" : "recheck_cadence";
        if (returnStraightSeconds + 1.0e-9 < nextReturnReview) {
            return;
        }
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
        // replan clears these, so they are saved and restored around it.
        double saving = stationSaving;
        double minimum = returnMinimumRadius;
        double reserved = returnReservedRadius;
        // Counts as a replan with this failure reason, then the funded route starts immediately.
        replan("turn_entry_geometry_unavailable");
        startPlan(next, settings, position, gate, speed);
        returnReviewReason = "early_replacement_funded";
        returnMinimumRadius = minimum;
        returnReservedRadius = reserved;
        stationReason = "early_replacement_funded";
        stationSaving = saving;
        stationInitialExit =
                stationExit =
                        new Vector3d(station.touchdown)
                                .sub(next.goal)
                                .dot(course);
        returnRecoveryTurn = true;
    }

    /**
     * Adopts a route as new from its first arc: timers and progress zero, roll reserve at the
     * response distance, pending flags cleared and the height gap taken now. Reason strings and
     * counters are left to the caller.
     */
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

    /**
     * Lowers the bank goal to the verified recovery scale while a probe runs or a connector is
     * held and that scale is below the current one. Otherwise it returns the same instance, which
     * update compares by identity.
     */
    private static FixedWingGuidance.Settings verifiedPlanningSettings(
            FixedWingGuidance.Settings settings) {
        FixedWingExecutionBudget.Limits execution = settings.execution();
        FixedWingExecutionBudget.Recovery recovery = execution.recovery();
        return (!recovery.probing() && !recovery.returnConnectorHeld())
                        || !(recovery.verifiedScale() < execution.bankScale())
                ? settings
                : settings.withExecution(
                        execution.withBankGoal(recovery.verifiedScale()));
    }

    /**
     * Tries to replace the route from the straight with a shorter one once the straight is quiet
     * and room has been freed. Both first senses are tried with a first arc of up to 60°, and the
     * best must save max(40, 10%, 3 s of travel).
     */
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
        // Uses the figures update computed for this sample.
        if (reviewRemaining <= reviewMinimumRemaining) {
            return rejectReview("remaining_below_response");
        }
        double heightError = Math.abs(position.y - gate.y);
        double smaller = Math.max(hardRadius, Math.max(minimumRadius, currentSpeed * 5.0));
        Vector3d desired = reservedGoal(settings, gate, course, currentSpeed);
        // Room is released when the reserved goal moved ahead by max(20, one second of travel),
        // the height gap shrank by max(2, 25%), or the radius can shrink by 15%.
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
        // Example: 1200 m left at 50 m/s needs max(40, 120, 150) = 150 m saved.
        reviewRequiredSaving =
                Math.max(40.0, Math.max(oldLength * 0.10, currentSpeed * 3.0));
        Plan best = null;
        double bestResponse = 0.0;
        Vector3d tangent = horizontal(reference.path());
        for (int sense : new int[] {1, -1}) {
            // Bank of a level turn at the smaller radius, signed by the sense being tried.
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
            // Gate set back by the bank response; the first arc is capped at 60° (π/3) and the
            // last sense is kept.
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
            // The new last arc may exceed the old one by at most 60°.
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
        // Adopts the shorter route from its first arc, with the roll reserve covering the larger
        // of the response distance and the bank response.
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
     * Records the refusal as both review reasons; always false.
     */
    private boolean rejectReview(String reason) {
        reviewCandidateReason = reason;
        reviewReason = reason;
        return false;
    }

    /**
     * Tries to use a larger trial bank on the current arc to fly a tighter connector. On the
     * return turn it hands over to applyReturnTurnProbe. Otherwise it needs a settled turn in the
     * planned sense at target speed, a radius reduced by the trial bank, room for the bank change
     * and a funded station, then adopts the cheapest set-back connector that beats the current
     * cost.
     */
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
        // The aircraft must already be banked at least 3° and be tracking the reference within 2°
        // of bank and 3° of heading.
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
        int sense = segment == 0 ? plan.firstSense : plan.lastSense;
        // Both the reference and the measured bank must lean into the planned turn.
        if (reference.bank() * sense <= 0.0
                || settings.execution().measuredBank() * sense <= 0.0) {
            return rejectLandingProbe("turn_direction_mismatch");
        }
        double current = Math.max(speed, Math.max(commanded, measured));
        // Commanded and measured speed must be within max(0.5, 5%) of target.
        if (Math.abs(commanded - speed) > Math.max(0.5, 0.05 * speed)
                || Math.abs(measured - speed) > Math.max(0.5, 0.05 * speed)) {
            return rejectLandingProbe("speed_not_settled");
        }
        // Bank step from half the bank range between trial and verified scales, kept between 0.25°
        // and 1°: 30° with scales 0.9 and 0.8 gives 1.5°, clamped to 1°.
        double rise =
                Math.max(
                        Math.toRadians(0.25),
                        Math.min(
                                Math.toRadians(1.0),
                                0.5
                                        * Math.toRadians(settings.bankDegrees())
                                        * (recovery.trialScale()
                                                - recovery.verifiedScale())));
        // Aims two steps above the present bank, limited by the maneuver bank.
        double targetBank =
                Math.max(
                        Math.abs(reference.bank()),
                        Math.abs(settings.execution().measuredBank()))
                        + 2.0 * rise;
        double bank =
                Math.min(
                        FixedWingGuidance.maneuverBankRadians(settings, current),
                        targetBank);
        // The limit must leave at least one step above the reference bank.
        if (bank < Math.abs(reference.bank()) + rise) {
            return rejectLandingProbe("increment_not_funded");
        }
        // Radius at the new bank, v² / (g·tan(bank)·efficiency), not below the turn radius or 5 s
        // of travel: 40 m/s at 30° with efficiency 1 gives about 282 m.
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
        // The probe gains nothing unless the radius shrinks.
        if (radius >= plannedRadius() - 1.0e-6) {
            return rejectLandingProbe("radius_not_reduced");
        }
        double unflown = (segment == 0 ? plan.firstArc : plan.lastArc) - progress;
        double remainingAngle = unflown + (segment == 0 ? plan.lastArc : 0.0);
        double response =
                current
                        * FixedWingTurnGuidance.incrementResponseSeconds(
                                settings, current, reference.bank(), sense * bank, false);
        // The arc left must hold 3 s of travel and the response plus one second.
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
        // Admission distance with slip and excess decayed over the remaining route.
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
        // The present goal must already fund the station.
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
        // Minimum reversal time for connectors that change sense.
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
        // Goal set back from touchdown by the larger of the present exit distance and the required
        // distance plus response plus 0, ¼, ½ or one radius.
        for (double extension : new double[] {0.0, 0.25, 0.50, 1.0}) {
            Vector3d goal =
                    new Vector3d(station.touchdown)
                            .fma(-Math.max(
                                    oldStation,
                                    required + response + extension * radius),
                                    course);
            goal.y = plan.goal.y;
            // First circle at the new radius, last circle at the current last radius, both senses
            // kept, first arc at most 180° or what is left.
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
            // Rejects connectors that turn more than what is left or whose first arc cannot hold
            // the response window.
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
            // Must save more than 0.5 in cost, be shorter to touchdown and beat earlier
            // candidates.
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

    /**
     * Time to bring the bank to rest and the largest bank reached on the way.
     */
    private record Unload(double seconds, double peak) {}

    /**
     * Slides the last turn along the course so the route ends at a goal that funds the station,
     * keeping the straight line and first turn. With commit false it only previews and sets
     * stationWindowPending; with commit true it adopts the best route saving more than 40. Radii
     * run from the minimum up to four times the larger of minimum and current last radius.
     */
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
        // Committing needs the same quiet, aligned straight as the other reviews.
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
        // The course must cross the straight; near-parallel lines cannot fix a roll-in point.
        double denominator = course.dot(normal);
        if (Math.abs(denominator) < 1.0e-6) {
            stationReason = "parallel_tangent";
            return false;
        }
        // A commit measures from the aircraft; a preview counts only the straight from the given
        // point plus the last arc.
        double old = commit ? remainingLength(position)
                : Math.max(0.0, new Vector3d(plan.tangentEnd).sub(position).dot(plan.direction))
                + plan.lastRadius * plan.lastArc;
        old = stationCost(plan, station.touchdown(), course, old);
        double cost = old;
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
        int samples = commit ? 32 : 8;
        for (int i = 0; i <= samples; i++) {
            double radius = commit ? stationRadius(minimum, maximum, i, samples)
                    : stationPreviewRadius(minimum, plan.lastRadius, i);
            // Offset chosen so the roll-in point lies on the line through the aircraft along the
            // straight: end = touchdown + along·course + offset, and solving (end −
            // position)·normal = 0 gives along.
            Vector3d offset = new Vector3d(perpendicular(course)).sub(normal).mul(plan.lastSense * radius);
            double along = new Vector3d(position).sub(station.touchdown()).sub(offset).dot(normal) / denominator;
            Vector3d goal = new Vector3d(station.touchdown()).fma(along, course);
            goal.y = plan.goal.y;
            double required = stationDistance(settings,
                    course,
                    speed,
                    radius,
                    plan.lastSense,
                    slip,
                    headingRate,
                    station);
            // -along is the distance from goal to touchdown, and it must cover the admission need.
            if (!Double.isFinite(required) || -along + 1.0e-6 < required) {
                continue;
            }
            Vector3d center = new Vector3d(goal).fma(plan.lastSense * radius, perpendicular(course));
            Vector3d end = new Vector3d(center).fma(-plan.lastSense * radius, normal);
            double straight = new Vector3d(end).sub(position).dot(plan.direction);
            // A commit reserves 3 s of travel or the roll reserve; a preview reserves the full
            // station window.
            double response = commit ? Math.max(speed * 3.0, plannedRollDistance)
                    : stationWindowDistance(settings, speed, plan.radius, radius, plan.firstSense, plan.lastSense);
            if (straight < response) {
                continue;
            }
            // The speed predicted at the turn after braking along the straight must fit the
            // radius.
            double predicted = arrival.predictedSpeed(attained, straight);
            if (FixedWingGuidance.turnRadius(settings, predicted) > radius + 1.0e-6) {
                continue;
            }
            // The new last arc may not be longer than the present one.
            double arc = positiveArc(radial(end, center), radial(goal, center), plan.lastSense);
            if (arc > plan.lastArc + 1.0e-6) {
                continue;
            }
            // Only the last circle, the roll-in point, the goal and the last arc change.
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
            if (total < cost) {
                best = candidate;
                cost = total;
                paid = required;
            }
        }
        // Saving against the present route; zero when nothing beat it.
        stationSaving = old - cost;
        stationRequired = paid;
        if (!commit) {
            stationPreviewSaving = stationSaving;
            // A preview marks the window only when it found a saving over 40.
            stationWindowPending = best != null && stationSaving > 40.0;
            stationReason = stationWindowPending ? "station_prepared" : "station_preview_no_saving";
            return false;
        }
        if (best == null || stationSaving <= 40.0) {
            stationReason = "station_saving_below_threshold";
            return false;
        }
        plan = best;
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
        // Example with 32 samples: indices 0 to 16 run linearly from minimum to maximum; 17 to 32
        // give fractions from (1/17)² ≈ 0.003 up to (16/17)² ≈ 0.886, adding samples packed near
        // the minimum.
        int half = samples / 2;
        double fraction = index <= half ? (double) index / half
                : Math.pow((double) (index - half) / (half + 1), 2.0);
        return minimum + (maximum - minimum) * fraction;
    }

    /**
     * Nine preview radii: five linear from the minimum to the larger of minimum and retained, then
     * 1.25, 1.5, 2 and 4 times that. Minimum 200 and retained 300 give 200, 225, 250, 275, 300,
     * 375, 450, 600 and 1200.
     */
    private static double stationPreviewRadius(double minimum, double retained, int index) {
        double maximum = Math.max(minimum, retained);
        return index <= 4 ? minimum + (maximum - minimum) * index / 4.0
                : maximum * switch (index) {
            case 5 -> 1.25;
            case 6 -> 1.5;
            case 7 -> 2.0;
            default -> 4.0;
        };
    }

    /**
     * Holds straight flight before planning until bank and yaw are quiet. The first call caps
     * speed at the lower of target and the lower of measured and commanded, never below
     * max(1.05·vr, 1.2·v1), and sets a deadline. Returns null after 0.25 s of quiet with braking
     * inputs available, letting update plan; otherwise the straight output.
     */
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
            // Deadline of twice the yaw-stop and roll-out times plus 3 s, at least 10 s; 10 s when
            // either time is not finite.
            entrySettlingDeadline = Double.isFinite(yaw + roll)
                    ? Math.max(10.0, 2.0 * (yaw + roll) + 3.0)
                    : 10.0;
        }
        entrySettlingSeconds += dt;
        boolean quietHeading = Math.abs(headingRate) <= Math.toRadians(2.0);
        // Stopping inputs that are available but give no finite time make a turning heading count
        // as unavailable.
        boolean inputsUnavailable = settings.execution().headingStopping().available()
                && !Double.isFinite(settings.execution().headingStopping().stopSeconds(headingRate));
        // The heading rate has not grown since the previous sample.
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
        entrySettlingQuiet = quiet && !brakingUnavailable
                ? entrySettlingQuiet + dt
                : 0.0;
        // The previous rate is updated only from real samples.
        if (dt > 0.0 && !sampleGap) {
            entrySettlingYawRate = Double.isFinite(headingRate) ? headingRate : Double.NaN;
        }
        failureReason = brakingUnavailable ? "entry_braking_unavailable"
                : entrySettlingSeconds > entrySettlingDeadline ? "entry_braking_timeout" : "none";
        revisionReason = "loaded_entry_settling";
        if (dt > 0.0 && entrySettlingQuiet + 1.0e-9 >= 0.25 && failureReason.equals("none")) {
            entrySettling = false;
            revisionReason = "loaded_entry_settled";
            return null;
        }
        Vector3d tangent = measured >= 1.0 ? horizontal(velocity) : horizontal(forward);
        // Straight along the track at the gate's height, at the capped speed but at least 1.
        Output straight = line(settings,
                position,
                forward,
                new Vector3d(position.x, gate.y, position.z),
                tangent,
                Math.max(1.0, Math.min(speed, turnSpeedLimit)),
                actualSpeed);
        return new Output(straight.direction(), FixedWingGuidance.OrbitFeedForward.NONE, 1.0);
    }

    /**
     * Starts a braking turn when the hard radius exceeds the flown one: the aircraft orbits at the
     * larger radius while slowing to a speed whose radius fits the planned circle, then rejoins
     * it. Requires a live reference, braking, roll control, a radius change of at most double,
     * bank that can be unloaded within the reference limit, and enough arc left to brake.
     */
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
        // Loaded means more than 10° of bank, a reference bank against the turn beyond 3°, or yaw
        // against the turn beyond 2°/s.
        boolean loaded = Math.abs(reference.bank()) > Math.toRadians(10.0)
                || Math.abs(settings.execution().measuredBank()) > Math.toRadians(10.0)
                || reference.bank() * sense < -Math.toRadians(3.0)
                || headingRate * sense > Math.toRadians(2.0);
        if (!Double.isFinite(expanded) || expanded > 2.0 * desired) {
            return rejectBrakingTurn("radius_change_not_local");
        }
        // Reference tangent tolerance is 10° when loaded and 3° otherwise.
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
        // The reference bank must come to rest without passing the reference bank limit.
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
            // Unload time is the slowest of the proven unload and rolling the reference or
            // measured bank to zero.
            loadedStop = Math.max(proof.seconds(),
                    Math.max(FixedWingGuidance.rollSeconds(settings, current, reference.bank(), 0.0),
                            FixedWingGuidance.rollSeconds(settings,
                                    current,
                                    settings.execution().measuredBank(),
                                    0.0)));
        }
        // Keeps the ratio of minimum to hard radius when scaling the radius with speed, at least
        // 1.
        double spacing = Math.max(1.0, minimumRadius / Math.max(0.01, hardRadius));
        double floor = Math.max(1.05 * settings.performance().vr(),
                1.20 * settings.performance().v1());
        double target = Double.NaN;
        double feasible = current;
        // Scans down from the current speed toward the floor in 1% steps of the gap; target is the
        // first speed whose radius fits, and feasible the last one checked that did not (current
        // when the first step fits).
        for (int i = 1; i <= 100; i++) {
            double value = current - (current - floor) * i / 100.0;
            if (Math.max(5.0 * value,
                    spacing * FixedWingGuidance.turnRadius(settings, value)) <= desired) {
                target = value;
                break;
            }
            feasible = value;
        }
        // Refused unless the fit needs more than 0.5 of slowing and stays above the floor.
        if (!Double.isFinite(target) || target >= current - 0.5 || target <= floor) {
            return rejectBrakingTurn("no_funded_lower_speed");
        }
        double searchLowerBound = target;
        double searchUpperBound = feasible;
        // Bisection between the fitting and the non-fitting speed finds the highest speed that
        // fits; 1% less is then aimed for, never below the floor.
        for (int i = 0; i < 24; i++) {
            double value = (searchLowerBound + searchUpperBound) * 0.5;
            if (Math.max(5.0 * value,
                    spacing * FixedWingGuidance.turnRadius(settings, value)) <= desired) {
                searchLowerBound = value;
            } else {
                searchUpperBound = value;
            }
        }
        target = Math.max(floor, searchLowerBound * 0.99);
        double turnResponse = brakingYawResponse(settings, current, headingRate, sense, expanded);
        if (loaded) {
            FixedWingExecutionBudget.HeadingStopping stopping =
                    settings.execution().headingStopping();
            // Yaw rates implied by the reference and the measured bank; stopping either one adds
            // to the response.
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
        // Example: 60 to 50 at 2 m/s² takes 5 s; with 4 s of response the turn needs more than
        // 60·(4 + 5 + 1) = 600 m of arc left.
        double brakingTime = (current - target) / deceleration;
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
        // Deadline of twice response plus braking time plus 1 s, at least 3 s.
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

    private boolean rejectBrakingTurn(String reason) {
        brakingTurnRejection = reason;
        return false;
    }

    /**
     * Advances an active braking turn by one sample. A lost input, a radius change beyond double,
     * a missing yaw response or the deadline replans and returns null. A loaded turn first flies
     * straight until 0.25 s of quiet, then the aircraft orbits at the braking radius until it is
     * slow enough for the planned circle, and then rejoins that circle; null tells update to
     * continue.
     */
    private Output continueBrakingTurn(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward,
                                       Vector3d velocity, Vector3d gate, Vector3d course, double minimumRadius,
                                       double speed, double actualSpeed, double commandedSpeed, double measured,
                                       double hardRadius, double deceleration, double headingRate, double dt,
                                       Reference reference, boolean sampleGap) {
        if (sampleGap || settings.demand() == null || !settings.execution().available()
                || settings.directOrbit() != null || reference == null || reference.path() == null
                || !reference.path().isFinite() || Math.hypot(reference.path().x, reference.path().z) < 0.5D
                || !Double.isFinite(reference.bank() + reference.bankRate() + headingRate)
                || !Double.isFinite(deceleration) || deceleration <= 0.0D || !Double.isFinite(hardRadius)
                || !Double.isFinite(settings.execution().rollRate() + settings.execution().rollAcceleration())
                || settings.execution().rollRate() <= 0.0D || settings.execution().rollAcceleration() <= 0.0D
                || Math.max(hardRadius, minimumRadius) > 2.0D * plannedRadius()
                || !Double.isFinite(brakingYawResponse(settings, Math.max(commandedSpeed, measured), headingRate,
                segment == 0 ? plan.firstSense() : plan.lastSense(), Math.max(hardRadius, minimumRadius)))
                || brakingTurnSeconds > brakingTurnDeadline) {
            transitionReason = sampleGap ? "braking_sample_gap" : "braking_unavailable_or_timeout";
            replan("turn_radius_unreachable");
            return null;
        }
        Unload referenceStop = unload(reference.bank(), reference.bankRate(), reference.bankAcceleration(),
                settings.execution().rollRate(), settings.execution().rollAcceleration());
        if (referenceStop.peak() > FixedWingGuidance.referenceBankLimitRadians(settings, Math.max(commandedSpeed,
                measured)) + 1.0e-9D
                || !Double.isFinite(referenceStop.seconds())) {
            transitionReason = "braking_reference_stop_unfunded";
            replan("turn_radius_unreachable");
            return null;
        }
        if (loadedBrakingTurn) {
            FixedWingExecutionBudget.HeadingStopping stopping = settings.execution().headingStopping();
            double current = Math.max(commandedSpeed, measured);
            double safety = FixedWingGuidance.referenceBankLimitRadians(settings, current);
            Unload proof = loadedUnload(settings, reference, physicalBankRate(settings, forward));
            if (!stopping.available() || !Double.isFinite(
                    stopping.stopSeconds(-settings.gravity() * Math.tan(reference.bank()) / current)
                            + stopping.stopSeconds(-settings.gravity() * Math.tan(settings.execution()
                            .measuredBank()) / current))
                    || proof.peak() > safety + 1.0e-9D || !Double.isFinite(proof.seconds())
                    || Math.abs(FixedWingGuidance.headingError(reference.path(),
                    velocity)) > Math.toRadians(10.0D)) {
                transitionReason = "loaded_unloading_unavailable";
                replan("turn_radius_unreachable");
                return null;
            }
        }
        brakingTurnSeconds += dt;
        // The braking radius follows the live hard radius.
        brakingTurnRadius = Math.max(hardRadius, minimumRadius);
        transitionRequiredRadius = hardRadius;
        transitionRadius = brakingTurnRadius;
        lastSegmentRemaining = segmentRemaining(position);
        Vector3d oldCenter = segment == 0 ? plan.firstCenter() : plan.lastCenter();
        int sense = segment == 0 ? plan.firstSense() : plan.lastSense();
        if (loadedBrakingTurn) {
            boolean quiet = Math.abs(reference.bank()) <= Math.toRadians(3.0D)
                    && Math.abs(reference.bankRate()) <= Math.toRadians(1.0D)
                    && Math.abs(settings.execution().measuredBank()) <= Math.toRadians(5.0D)
                    && Math.abs(headingRate) <= Math.toRadians(2.0D);
            loadedQuietSeconds = quiet ? loadedQuietSeconds + dt : 0.0D;
            // Until unloaded, fly straight along the reference path at the circle's height.
            if (loadedQuietSeconds + 1.0e-9D < 0.25D) {
                elapsed += dt;
                segmentElapsed += dt;
                Vector3d tangent = horizontal(reference.path());
                Output unloaded = line(settings, position, forward, new Vector3d(position.x, oldCenter.y,
                                position.z), tangent, Math.max(commandedSpeed, measured),
                        actualSpeed);
                return new Output(unloaded.direction(), FixedWingGuidance.OrbitFeedForward.NONE, 1.0D);
            }
            loadedBrakingTurn = false;
            transitionReason = "loaded_unloaded";
        }
        // Keeps orbiting on a zero-dt sample, while speed is above the limit plus 0.05, or while
        // the planned circle is still too tight.
        if (!(dt > 0.0D) || !(Math.max(commandedSpeed, measured) <= turnSpeedLimit + 0.05D)
                || !(hardRadius <= plannedRadius() + 1.0e-6D)
                || !(Math.max(minimumRadius, 5.0D * Math.max(commandedSpeed, measured))
                <= plannedRadius() + 1.0e-6D)) {
            elapsed += dt;
            segmentElapsed += dt;
            Vector3d tangent = horizontal(reference.path());
            // The orbit center is placed beside the aircraft each sample, at the braking radius on
            // the turn side of the reference tangent, so the aircraft stays on its rim.
            Vector3d center = new Vector3d(position).fma(sense * brakingTurnRadius, perpendicular(tangent));
            center.y = oldCenter.y;
            FixedWingGuidance.Target target = FixedWingGuidance.orbit(settings, position, forward, center,
                    brakingTurnRadius, sense > 0, Math.max(commandedSpeed, measured), actualSpeed);
            FixedWingGuidance.OrbitFeedForward turn = FixedWingGuidance.orbitFeedForward(settings, position, forward,
                    velocity, center, target.radius(), sense > 0);
            // Convergence 0 marks a pure turn with no exit blend.
            return new Output(target.direction(), turn, 0.0D);
        }
        Vector3d radial = radial(position, oldCenter);
        double advance = previousRadial == null ? 0.0D : sense * signedAngle(previousRadial, radial);
        double distance = Math.hypot(position.x - oldCenter.x, position.z - oldCenter.z);
        // Rejoins only if the arc advanced between −0.02 rad and 90° and the aircraft is within
        // 25% of the planned radius from the old center.
        if (advance < -0.02D || advance > Math.PI / 2.0D ||
                Math.abs(distance - plannedRadius()) > plannedRadius() * 0.25D) {
            transitionReason = "braking_rejoin_geometry";
            replan("turn_radius_unreachable");
            return null;
        }
        // A small backward advance is not subtracted.
        progress += Math.max(0.0D, advance);
        previousRadial = radial;
        brakingTurn = false;
        adaptations++;
        revisionReason = "hard_radius_reconnected";
        transitionReason = "braking_rejoined";
        // After rejoining it tries a shorter route at the smaller radius the new speed allows.
        if (shortenAfterBraking(settings, position, gate, course, minimumRadius, speed, commandedSpeed, measured,
                hardRadius, reference)) {
            transitionReason = "braking_rejoined_shortened";
        }
        nextReview = nextSpeedReview = elapsed + 1.0D;
        return null;
    }

    /**
     * Replaces the rest of the route after braking with one built at the radius the present speed
     * allows, when it turns no more than 15° beyond what is left and saves more than max(40, 10%,
     * 3 s of travel).
     */
    private boolean shortenAfterBraking(FixedWingGuidance.Settings settings, Vector3d position, Vector3d gate,
                                        Vector3d course, double minimumRadius, double speed, double commandedSpeed,
                                        double measured, double hardRadius, Reference reference) {
        double unflown = (segment == 0 ? plan.firstArc() : plan.lastArc()) - progress;
        if (unflown <= 0.05D) {
            return false;
        }
        double current = Math.max(speed, Math.max(commandedSpeed, measured));
        double radius = Math.max(hardRadius, Math.max(minimumRadius, 5.0D * current));
        int sense = segment == 0 ? plan.firstSense() : plan.lastSense();
        double response = current * FixedWingTurnGuidance.incrementResponseSeconds(settings, current,
                reference.bank(), sense * Math.atan2(current * current, settings.gravity() * radius), false);
        if (!Double.isFinite(response)) {
            return false;
        }
        Plan candidate = create(settings, position, horizontal(reference.path()),
                new Vector3d(gate).fma(-response, course), course, radius, current, sense, plan.lastSense(),
                Math.min(Math.PI, unflown));
        double remainingAngle = unflown + (segment == 0 ? plan.lastArc() : 0.0D);
        if (candidate == null || candidate.firstArc() + candidate.lastArc() > remainingAngle + Math.toRadians(15.0D)) {
            return false;
        }
        double oldLength = remainingLength(position) + plan.goal().distance(gate);
        double newLength = candidate.length() + candidate.goal().distance(gate);
        double saving = oldLength - newLength;
        if (saving <= Math.max(40.0D, Math.max(0.1D * oldLength, 3.0D * current))) {
            return false;
        }
        plan = candidate;
        segment = 0;
        optimizationStable = 0.0D;
        exitRollDistance = 0.0D;
        exitConvergence = 0.0D;
        lineExitTime = 0.0D;
        segmentElapsed = 0.0D;
        elapsed = 0.0D;
        progress = 0.0D;
        previousRadial = radial(position, plan.firstCenter());
        plannedHeightError = Math.abs(position.y - gate.y);
        plannedRollDistance = Math.max(responseDistance(settings, current), response);
        speedGeometryPending = false;
        geometryPending = false;
        transitionSaving = saving;
        transitionResponse = response;
        return true;
    }

    /**
     * Seconds to stop the present heading rate or the arc's rate −sense·v/r, whichever is longer;
     * infinite when no exit distance is found, zero when no stopping model is available.
     */
    private static double brakingYawResponse(FixedWingGuidance.Settings settings, double speed, double headingRate,
                                             int sense, double radius) {
        double turnRate = -sense * speed / radius;
        if (!Double.isFinite(FixedWingTurnGuidance.exitDistance(settings, speed, headingRate, turnRate))) {
            return Double.POSITIVE_INFINITY;
        }
        FixedWingExecutionBudget.HeadingStopping stopping = settings.execution().headingStopping();
        return stopping.available() ? Math.max(stopping.stopSeconds(headingRate), stopping.stopSeconds(turnRate))
                : 0.0D;
    }

    /**
     * Worst case of unloading the reference bank and the measured bank; with no physical roll
     * rate, both ±roll-rate limits are tried as starting rates.
     */
    private static Unload loadedUnload(FixedWingGuidance.Settings settings, Reference reference, double physicalRate) {
        double rate = settings.execution().rollRate();
        double acceleration = settings.execution().rollAcceleration();
        Unload ref = unload(reference.bank(), reference.bankRate(), reference.bankAcceleration(), rate, acceleration);
        double seconds = ref.seconds();
        double peak = ref.peak();
        double[] rates = Double.isFinite(physicalRate) ? new double[]{physicalRate} : new double[]{-rate, rate};
        for (double initial : rates) {
            Unload physical = unload(settings.execution().measuredBank(), initial, Double.NaN, rate, acceleration);
            seconds = Math.max(seconds, physical.seconds());
            peak = Math.max(peak, physical.peak());
        }
        return new Unload(seconds, peak);
    }

    /**
     * Simulates bringing the bank to rest with the bounded-bank model in 0.025 s steps, up to 512
     * steps (12.8 s). Stopped means within 0.5° with rate and acceleration within 1 degree per
     * second units for 0.1 s; the peak adds one step of rate as margin. An unknown starting
     * acceleration tries both limits, and any run that does not stop gives infinite seconds. Bad
     * inputs, or a known acceleration over the limit, give infinity for both.
     */
    private static Unload unload(double bank, double initialRate, double initialAcceleration, double rate, double acceleration) {
        if (!Double.isFinite(bank + initialRate + rate + acceleration) || rate <= 0.0D
                || acceleration <= 0.0D || Double.isFinite(initialAcceleration) && Math.abs(initialAcceleration)
                > acceleration + 1.0e-9D) {
            return new Unload(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        }
        double seconds = 0.0D;
        double peak = Math.abs(bank);
        double[] alphas = Double.isFinite(initialAcceleration) ? new double[]{initialAcceleration} : new double[]{-acceleration, acceleration};
        for (double alpha : alphas) {
            BoundedBankTrajectory.State state = new BoundedBankTrajectory.State(bank, initialRate, alpha);
            double stable = 0.0D;
            boolean stopped = false;
            for (int i = 0; i < 512; i++) {
                BoundedBankTrajectory.State next = BoundedBankTrajectory.step(state, 0.0D, 0.0D, rate,
                        acceleration, Math.toRadians(89.0D), 0.025D);
                peak = Math.max(peak, Math.max(Math.abs(state.angle()), Math.abs(next.angle()))
                        + 0.025D * Math.max(Math.abs(state.rate()), Math.abs(next.rate())));
                stable = Math.abs(next.angle()) <= Math.toRadians(0.5D) && Math.abs(next.rate()) <= Math.toRadians(1.0D)
                        && Math.abs(next.acceleration()) <= Math.toRadians(1.0D) ? stable + 0.025D : 0.0D;
                state = next;
                if (stable + 1.0e-9D >= 0.1D) {
                    seconds = Math.max(seconds, (i + 1) * 0.025D);
                    stopped = true;
                    break;
                }
                // Runs reaching 88° are abandoned as not stopping.
                if (Math.abs(state.angle()) >= Math.toRadians(88.0D)) {
                    break;
                }
            }
            if (!stopped) {
                return new Unload(Double.POSITIVE_INFINITY, peak);
            }
        }
        return new Unload(seconds, peak);
    }

    /**
     * Rate of the roll angle whose tangent is x / y, where x is the body up vector's part along
     * the horizontal side axis and y its vertical part. Angular velocity is turned to the world
     * frame by the attitude quaternion, and (y·dx − x·dy)/(x² + y²) is returned. NaN when the
     * vehicle snapshot is not available, forward is near vertical, omega is not finite, or x² + y²
     * ≤ 0.1.
     */
    private static double physicalBankRate(FixedWingGuidance.Settings settings, Vector3d forward) {
        NavigationVehicleStateSnapshot vehicle = settings.execution().source();
        if (vehicle == null || vehicle.status() != NavigationVehicleStateSnapshot.Status.AVAILABLE) {
            return Double.NaN;
        }
        Quaterniond q = new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(),
                vehicle.quaternionZ(), vehicle.quaternionW());
        Vector3d up = q.transform(new Vector3d(0.0D, 1.0D, 0.0D));
        Vector3d omega = q.transform(new Vector3d(vehicle.bodyAngularVelocityX(), vehicle.bodyAngularVelocityY(),
                vehicle.bodyAngularVelocityZ()));
        Vector3d side = new Vector3d(forward).cross(new Vector3d(0.0D, 1.0D, 0.0D));
        if (side.length() < 0.5D || !omega.isFinite()) {
            return Double.NaN;
        }
        // Time derivatives of up and of side, treating forward as turning with the body.
        Vector3d upRate = new Vector3d(omega).cross(up);
        Vector3d forwardRate = new Vector3d(omega).cross(forward);
        Vector3d sideRate = forwardRate.cross(new Vector3d(0.0D, 1.0D, 0.0D));
        double x = up.dot(side);
        double y = up.y;
        double dx = upRate.dot(side) + up.dot(sideRate);
        double dy = upRate.y;
        return x * x + y * y > 0.1D ? (y * dx - x * dy) / (x * x + y * y) : Double.NaN;
    }

    /**
     * Replaces the route at the larger radius from the aircraft when no braking turn can start. A
     * plain create at the new radius is the fallback to beat; set-back connectors in the current
     * sense, a station-funded one and, if needed, a compact connector are compared by length to
     * touchdown or gate. The winner is adopted as a fresh plan, with diagnostics left in the
     * transition fields.
     */
    private boolean reconnectHardRadius(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward,
                                        Vector3d velocity, Vector3d gate, Vector3d course, double minimumRadius,
                                        double speed, double commandedSpeed, double measured,
                                        double hardRadius, double headingRate, double dt, Reference reference,
                                        Station station) {
        transitionOldRadius = radius();
        transitionRequiredRadius = hardRadius;
        transitionSaving = Double.NaN;
        transitionResponse = Double.NaN;
        transitionRadius = Double.NaN;
        transitionReason = "reference_unavailable";
        if (dt <= 0.0D || settings.demand() == null || !settings.execution().available()
                || settings.directOrbit() != null || reference == null || reference.path() == null
                || !reference.path().isFinite() || Math.hypot(reference.path().x, reference.path().z) < 0.5D
                || measured < 1.0D || !Double.isFinite(reference.bank() + reference.bankRate() + headingRate)) {
            return false;
        }
        double planningSpeed = Math.max(speed, Math.max(commandedSpeed, measured));
        // The expanded radius must stay within double the flown radius.
        double expanded = Math.max(hardRadius, Math.max(minimumRadius, planningSpeed * 5.0D));
        transitionRadius = expanded;
        transitionReason = "radius_change_not_local";
        if (!Double.isFinite(expanded) || expanded > 2.0D * transitionOldRadius || expanded <= 0.0D) {
            return false;
        }
        Vector3d tangent = horizontal(reference.path());
        Vector3d track = horizontal(velocity);
        int sense = segment == 0 ? plan.firstSense() : plan.lastSense();
        transitionReason = "moving_tangent_mismatch";
        // Reference tangent within 10° of the track, and neither bank nor yaw against the turn.
        if (Math.abs(FixedWingGuidance.headingError(tangent, track)) > Math.toRadians(10.0D)
                || reference.bank() * sense < -Math.toRadians(3.0D)
                || headingRate * sense > Math.toRadians(2.0D)) {
            return false;
        }
        double safety = FixedWingGuidance.referenceBankLimitRadians(settings, planningSpeed);
        Unload stopping = loadedUnload(settings, reference, physicalBankRate(settings, forward));
        transitionReason = "roll_stopping_unfunded";
        if (!Double.isFinite(stopping.seconds()) || stopping.peak() > safety + 1.0e-9D) {
            return false;
        }
        double unflown = (segment == 0 ? plan.firstArc() : plan.lastArc()) - progress;
        // First arc limited to what is left of this arc and at most 90°.
        double maximumFirst = Math.min(Math.PI / 2.0D, Math.max(0.0D, unflown));
        double bank = sense * Math.atan2(planningSpeed * planningSpeed, settings.gravity() * expanded);
        double response = planningSpeed * FixedWingTurnGuidance.incrementResponseSeconds(settings, planningSpeed,
                reference.bank(), bank, false);
        transitionResponse = response;
        transitionReason = "response_unavailable";
        if (!Double.isFinite(response)) {
            return false;
        }
        Plan fallback = create(settings, position, track, gate, course, expanded, speed);
        transitionReason = "comparison_unavailable";
        if (fallback == null) {
            return false;
        }
        double fallbackLength = station == null ? fallback.length() + fallback.goal().distance(gate)
                : stationCost(fallback, station.touchdown(), course, fallback.length());
        Plan best = null;
        double bestLength = fallbackLength;
        // Gate set back by the response plus up to two radii; only the first sense is fixed.
        for (double extension : new double[]{0.0D, 0.25D, 0.5D, 0.75D, 1.0D, 1.5D, 2.0D}) {
            Plan candidate = create(settings, position, tangent,
                    new Vector3d(gate).fma(-response - extension * expanded, course), course, expanded,
                    planningSpeed, sense, 0, maximumFirst);
            if (candidate == null) {
                continue;
            }
            double length = station == null ? candidate.length() + candidate.goal().distance(gate)
                    : stationCost(candidate, station.touchdown(), course, candidate.length());
            if (length < bestLength) {
                best = candidate;
                bestLength = length;
            }
        }
        if (station != null) {
            double headingError = FixedWingGuidance.headingError(tangent, velocity);
            double distance = stationDistance(settings, course, planningSpeed, expanded, plan.lastSense(),
                    headingError, 0.0D, station);
            if (Double.isFinite(distance)) {
                // Station-funded goal: create sets it back a further response distance, so it ends
                // distance + response before touchdown.
                Vector3d fresh = new Vector3d(station.touchdown())
                        .fma(-(distance - responseDistance(settings, planningSpeed) + response), course);
                fresh.y = gate.y;
                Plan candidate = create(settings, position, tangent, fresh, course, expanded, planningSpeed,
                        sense, plan.lastSense(), maximumFirst);
                // The last arc may grow by at most 60°.
                if (candidate != null && candidate.lastArc() <= plan.lastArc()
                        + Math.PI / 3.0 + 1.0e-6D) {
                    double length = stationCost(candidate, station.touchdown(), course, candidate.length());
                    if (length < bestLength) {
                        best = candidate;
                        bestLength = length;
                    }
                }
            }
        }
        // A compact connector is sought with a station when nothing was found or the best turns
        // over 180° in its last arc; its last arc is then capped at 180° if the best is within
        // 240°, otherwise at 240°.
        Plan compact = station != null && (best == null || best.lastArc > Math.PI + 1.0e-9)
                ? compactRadiusConnector(settings, position, forward, velocity, tangent, gate, course, expanded,
                planningSpeed, sense, maximumFirst, response, headingRate, reference.bank(), station,
                best != null && best.lastArc <= 4.0 * Math.PI / 3.0 + 1.0e-9 ? Math.PI
                        : 4.0 * Math.PI / 3.0, fallbackLength) : null;
        if (compact != null) {
            best = compact;
            bestLength = stationCost(compact, station.touchdown(), course, compact.length());
        }
        transitionReason = "no_short_safe_connector";
        if (best == null || !Double.isFinite(bestLength)) {
            return false;
        }
        // Saving against the fallback, which is never adopted here since the winner had to beat
        // it.
        transitionSaving = fallbackLength - bestLength;
        if (station != null) {
            stationReason = "radius_station_connected";
            stationSaving = transitionSaving;
            stationExit = new Vector3d(station.touchdown()).sub(best.goal).dot(course);
        }
        plan = best;
        segment = 0;
        optimizationStable = 0.0D;
        exitRollDistance = 0.0D;
        exitConvergence = 0.0D;
        lineExitTime = 0.0D;
        segmentElapsed = 0.0D;
        elapsed = 0.0D;
        progress = 0.0D;
        previousRadial = radial(position, plan.firstCenter());
        plannedHeightError = Math.abs(position.y - gate.y);
        plannedRollDistance = Math.max(responseDistance(settings, planningSpeed), response);
        nextSpeedReview = 1.0D;
        nextReview = 1.0D;
        speedGeometryPending = false;
        geometryPending = false;
        adaptations++;
        revisionReason = "hard_radius_reconnected";
        failureReason = "none";
        transitionReason = compact == null ? "connected" : "connected_compact";
        return true;
    }

/**
 * Searches connector plans whose goal is set back from touchdown far enough to meet the station distance. */
    private Plan compactRadiusConnector(
            FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward,
            Vector3d velocity, Vector3d tangent, Vector3d gate, Vector3d course,
            double radius, double speed, int firstSense, double maximumFirst,
            double response, double headingRate, double referenceBank,
            Station station, double maximumLast, double fallbackLength
    ) {
        // Reversal time for sense changes: at least 3 s.
        double reverse = Math.max(3.0, FixedWingGuidance.rollSeconds(settings, speed, 0.0,
                FixedWingGuidance.bankLimitRadians(settings, speed)) + 1.0);
        double slip = FixedWingGuidance.headingError(forward, velocity);
        double excess = FixedWingRunwayHandoff.excessRate(headingRate,
                -settings.gravity() * Math.tan(referenceBank) / speed);
        // Minimum set-back for the goal: the gate moved back by the response, then by the reserved
        // response distance, and never closer to touchdown than the present goal.
        Vector3d paidGoal = reservedGoal(settings, new Vector3d(gate).fma(-response, course),
                course, speed);
        double paidDistance = Math.max(new Vector3d(station.touchdown()).sub(paidGoal).dot(course),
                new Vector3d(station.touchdown()).sub(plan.goal).dot(course));
        Plan best = null;
        double bestLength = fallbackLength;
        // Both last senses are tried with the first sense fixed.
        for (int lastSense : new int[]{firstSense, -firstSense}) {
            double required = stationDistance(settings, course, speed, radius, lastSense, slip,
                    excess, station) + response;
            // Straight needed for a station window between the two turns.
            double straight = stationWindowDistance(settings, speed, radius, radius,
                    firstSense, lastSense);
            if (!Double.isFinite(required + straight)) {
                continue;
            }
            // Goal set back further by up to four radii.
            for (double extension : new double[]
                    {0.0, .25, .5, .75, 1, 1.5, 2, 2.5, 3, 3.5, 4}) {
                double after = Math.max(paidDistance, required) + extension * radius;
                Vector3d goal = new Vector3d(station.touchdown()).fma(-after, course);
                goal.y = gate.y;
                Plan candidate = choose(position, tangent, goal, course, radius, speed,
                        reverse, firstSense, lastSense, maximumFirst);
                // Rejects over-long last arcs, straights shorter than the window, and paths
                // shorter than height gap times speed.
                if (candidate == null || candidate.lastArc > maximumLast + 1.0e-9
                        || candidate.tangentStart.distance(candidate.tangentEnd) < straight
                        || candidate.length() < Math.abs(position.y - goal.y) * speed) {
                    continue;
                }
                double length = stationCost(candidate, station.touchdown(), course,
                        candidate.length());
                // A candidate turning 180° or less replaces a longer-turning best even when
                // longer, and then later candidates are capped at 180°.
                boolean shorterTurn = candidate.lastArc <= Math.PI + 1.0e-9 && best != null
                        && best.lastArc > Math.PI + 1.0e-9;
                // Must beat the fallback and fund the admission tail.
                if (length < fallbackLength && (shorterTurn || length < bestLength)
                        && Double.isFinite(turnRemainingCost(settings, candidate,
                        candidate.length(), after, speed, forward, velocity, course,
                        excess, station))) {
                    best = candidate;
                    bestLength = length;
                    if (best.lastArc <= Math.PI + 1.0e-9) {
                        maximumLast = Math.PI;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Returns the first reason the aircraft is not quiet enough to review, or none. Outside
     * continuous mode it always returns none.
     */
    private static String optimizationBlock(FixedWingGuidance.Settings settings,
                                            Reference reference, Vector3d track,
                                            double targetSpeed, double commandedSpeed,
                                            double measuredSpeed) {
        if (!settings.execution().available() || settings.directOrbit() != null
                || settings.demand() == null) {
            return "none";
        }
        if (reference == null || reference.path() == null || !reference.path().isFinite()
                || !Double.isFinite(reference.bank() + reference.bankRate())) {
            return "reference_missing";
        }
        // Speed tolerance max(0.5, 5%): 0.5 up to 10, then 5%, for example 2.5 at 50.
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

    /**
     * Wraps the turn-to-straight blend in an Output that reports the blend as convergence.
     */
    static Output finishTurn(
            Vector3d direction, FixedWingGuidance.OrbitFeedForward turn,
            Vector3d straight, double gravity, double speed, double blend
    ) {
        FixedWingTurnGuidance.Exit exit = FixedWingTurnGuidance.blendExit(
                direction, turn, straight, gravity, speed, blend);
        return new Output(exit.direction(), exit.turn(), blend);
    }

    /**
     * Smoothstep 3t² − 2t³ with t clamped to [0, 1]: 0.25 gives 0.15625, 0.5 gives 0.5.
     */
    private static double smooth(double value) {
        double t = Math.max(0.0, Math.min(1.0, value));
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Distance left in the active segment: arc angle left times radius on turns, projection onto
     * the straight or runway line otherwise. Zero with no plan and never negative.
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
        // On the runway line the direction is the last circle's tangent at the goal.
        Vector3d direction = segment == 1 ? plan.direction
                : new Vector3d(plan.goal).sub(plan.lastCenter)
                .cross(new Vector3d(0, 1, 0)).mul(plan.lastSense).normalize();
        return Math.max(0.0, new Vector3d(end).sub(position).dot(direction));
    }

    /**
     * Route left to the goal from the current segment; nothing beyond the goal is included.
     */
    private double remainingLength(Vector3d position) {
        return segmentRemaining(position)
                + (segment == 0 ? plan.tangentStart.distance(plan.tangentEnd) : 0.0)
                + (segment < 2 ? plan.lastArc * plan.lastRadius : 0.0);
    }

    /**
     * Distance flown while rolling from level to the bank limit plus 1 s, at least 2 s: 40 m/s
     * with 2.5 s of roll gives 140 m.
     */
    private static double responseDistance(FixedWingGuidance.Settings settings,
                                           double speed) {
        return speed * Math.max(2.0, FixedWingGuidance.rollSeconds(settings, speed, 0.0,
                FixedWingGuidance.bankLimitRadians(settings, speed)) + 1.0);
    }

    private static Vector3d reservedGoal(
            FixedWingGuidance.Settings settings, Vector3d gate, Vector3d course,
            double speed) {
        // Goal placed one response distance before the gate along the course.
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
        // Goal at the reserved point; with retainStation it may not lie further along the course
        // than the present goal.
        Vector3d goal = reservedGoal(settings, gate, course, speed);
        Vector3d normal = perpendicular(plan.direction);
        if (retainStation) {
            double release = new Vector3d(goal).sub(plan.goal).dot(course);
            if (release > 0.0) {
                goal.fma(-release, course);
            }
        }
        // Last circle at the new radius, and its roll-in point on the straight's side.
        Vector3d center = new Vector3d(goal).fma(plan.lastSense * radius,
                perpendicular(course));
        Vector3d end = new Vector3d(center).fma(-plan.lastSense * radius, normal);
        double denominator = course.dot(normal);
        if (Math.abs(denominator) < 1.0e-6) {
            return false;
        }
        // Along-course shift that puts the roll-in point on the straight line through
        // tangentStart. A shift below −1 cm would move the goal forward, and more than max(4
        // radii, 30 s of travel) is refused.
        double extension = new Vector3d(end).sub(plan.tangentStart).dot(normal)
                / denominator;
        if (extension < -0.01
                || extension > Math.max(4.0 * radius, 30.0 * speed)) {
            return false;
        }
        goal.fma(-Math.max(0.0, extension), course);
        center.fma(-Math.max(0.0, extension), course);
        end.fma(-Math.max(0.0, extension), course);
        // The roll-in point must still be at least 3 s of travel or the roll reserve ahead.
        if (new Vector3d(end).sub(position).dot(plan.direction)
                < Math.max(speed * 3.0, plannedRollDistance)) {
            return false;
        }
        // A change under 1 m of radius and under one second of travel in goal position keeps the
        // present plan, provided its last radius meets the reserve.
        if (plan.lastRadius + 1.0e-6 >= reservedRadius
                && Math.abs(radius - plan.lastRadius) < 1.0
                && goal.distance(plan.goal) < speed) {
            return true;
        }
        double arc = positiveArc(radial(end, center), radial(goal, center), plan.lastSense);
        // Only the last circle, roll-in point, goal and last arc change.
        plan = new Plan(plan.firstCenter, center, plan.tangentStart, end, goal,
                plan.direction, plan.radius, radius, plan.firstSense, plan.lastSense,
                plan.firstArc, arc);
        adaptations++;
        revisionReason = "downstream_adjusted";
        return true;
    }

/**
 * Summary of a planned route: total length including the goal-to-gate leg, total turning, and the
 * three pieces, with the last piece including goal-to-gate.
 */
record Preview(double length, double turnRadians, double firstLength,
               double straightLength, double lastLength) {}

    /**
     * Plans from the given pose at a radius of at least 5 s of travel; no route gives infinite
     * length.
     */
    static Preview preview(FixedWingGuidance.Settings settings, Vector3d position,
                           Vector3d forward, Vector3d gate, Vector3d course, double radius,
                           double speed) {
        Plan plan = create(settings, position, forward, gate, course,
                Math.max(radius, speed * 5.0), speed);
        return plan == null ? new Preview(Double.POSITIVE_INFINITY, 0, 0, 0, 0)
                : new Preview(plan.length() + plan.goal.distance(gate),
                plan.firstArc + plan.lastArc, plan.radius * plan.firstArc,
                plan.tangentStart.distance(plan.tangentEnd), plan.lastRadius * plan.lastArc
                + plan.goal.distance(gate));
    }

    private static Plan create(FixedWingGuidance.Settings settings,
                               Vector3d p, Vector3d velocity, Vector3d gate, Vector3d course,
                               double radius, double speed) {
        // Either sense is allowed for both turns.
        return create(settings, p, velocity, gate, course, radius, speed, 0);
    }

    private static Plan create(FixedWingGuidance.Settings settings,
                               Vector3d p, Vector3d velocity, Vector3d gate, Vector3d course,
                               double radius, double speed, int firstSense) {
        return create(settings, p, velocity, gate, course, radius, speed, firstSense, 0,
                Double.POSITIVE_INFINITY);
    }

    /**
     * Builds a route to the reserved goal before the gate. If the route is shorter than height gap
     * × speed, the goal moves back by the shortfall; if no route exists, it moves four radii back
     * and one more try is made. Example: a 10 m gap at 40 gives 400, so a 300 m route moves the
     * goal 100 m back.
     */
    private static Plan create(FixedWingGuidance.Settings settings,
                               Vector3d p, Vector3d velocity, Vector3d gate, Vector3d course,
                               double radius, double speed, int firstSense, int lastSense,
                               double maximumFirstArc) {
        Vector3d goal = reservedGoal(settings, gate, course, speed);
        // Reversal time: roll to the bank limit plus 1 s, at least 3 s.
        double reverse = Math.max(3.0, FixedWingGuidance.rollSeconds(
                settings, speed, 0, FixedWingGuidance.bankLimitRadians(settings, speed)) + 1.0);
        Plan plan = choose(p, velocity, goal, course, radius, speed, reverse,
                firstSense, lastSense, maximumFirstArc);
        double heightDistance = Math.abs(p.y - gate.y) * speed;
        if (plan != null && heightDistance > plan.length()) {
            goal.fma(-(heightDistance - plan.length()), course);
            plan = choose(p, velocity, goal, course, radius, speed, reverse,
                    firstSense, lastSense, maximumFirstArc);
        }
        if (plan == null) {
            goal.fma(-4.0 * radius, course);
            plan = choose(p, velocity, goal, course, radius, speed, reverse,
                    firstSense, lastSense, maximumFirstArc);
        }
        return plan;
    }

    /**
     * Steers onto a line by aiming max(15, 3 s of travel) ahead along the direction with the
     * cross-track error removed, at the line's start height.
     */
    private static Output line(
            FixedWingGuidance.Settings settings, Vector3d p, Vector3d forward,
            Vector3d start, Vector3d direction, double speed, double actualForwardSpeed
    ) {
        Vector3d cross = new Vector3d(p).sub(start);
        cross.y = 0;
        cross.fma(-cross.dot(direction), direction);
        Vector3d aim = new Vector3d(p).fma(Math.max(15.0, speed * 3.0), direction)
                .sub(cross);
        aim.y = start.y;
        return new Output(FixedWingGuidance.toward(settings, p, forward, aim, speed, actualForwardSpeed)
                .direction(), FixedWingGuidance.OrbitFeedForward.NONE);
    }

    private static Plan choose(Vector3d p, Vector3d velocity, Vector3d goal, Vector3d course,
                               double radius, double speed, double reverseSeconds,
                               int requiredFirstSense, int requiredLastSense,
                               double maximumFirstArc) {
        return choose(p, velocity, goal, course, radius, radius, speed, reverseSeconds,
                requiredFirstSense, requiredLastSense, maximumFirstArc);
    }

    /**
     * Picks the cheapest of up to four turn-straight-turn routes, one per pair of circle senses,
     * subject to the required senses (0 allows both) and the first-arc limit. Sense changes need a
     * straight of speed × reverseSeconds and pay 2 s of travel extra in cost. Returns null when
     * none fits.
     */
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
            // First circle beside the track, at the goal's height.
            Vector3d first = new Vector3d(p).fma(firstSense * radius,
                    perpendicular(heading));
            first.y = goal.y;
            // Last circle beside the course at the goal.
            Vector3d last = new Vector3d(goal).fma(lastSense * lastRadius,
                    perpendicular(course));
            Vector3d separation = new Vector3d(last).sub(first);
            separation.y = 0;
            double distance = separation.length();
            // Difference of signed radii; zero for equal radii in the same sense, where the
            // straight is parallel to the line of centers.
            double offset = lastSense * lastRadius - firstSense * radius;
            // The circles are too close for a tangent of this kind.
            if (distance <= Math.abs(offset) + 1.0e-6) continue;
            // Rotating the center-to-center direction by asin(offset/distance) gives the tangent
            // direction.
            Vector3d direction = separation.div(distance)
                    .rotateY(Math.asin(offset / distance));
            Vector3d normal = perpendicular(direction);
            Vector3d start = new Vector3d(first).fma(-firstSense * radius, normal);
            Vector3d end = new Vector3d(last).fma(-lastSense * lastRadius, normal);
            // Example: a 4 s reversal at 40 needs 160 m of straight and adds 80 to the cost.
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
            double cost = plan.length() + (firstSense != lastSense ? speed * 2.0 : 0.0);
            if (cost < bestCost) {
                best = plan;
                bestCost = cost;
            }
        }
        return best;
    }

    /**
     * Sweep from one radial to another in the turn's sense, in [0, 2π): sense −1 with a signed
     * +90° gives 270°. Tiny negatives count as zero.
     */
    private static double positiveArc(Vector3d from, Vector3d to, int sense) {
        double angle = sense * signedAngle(from, to);
        return angle < -1.0e-9 ? angle + Math.PI * 2.0 : Math.max(0.0, angle);
    }

    /**
     * Signed horizontal angle from a to b; positive turns x toward z.
     */
    private static double signedAngle(Vector3d a, Vector3d b) {
        return Math.atan2(a.x * b.z - a.z * b.x, a.dot(b));
    }

    /**
     * Horizontal vector rotated +90° in signedAngle's sense: x becomes z.
     */
    private static Vector3d perpendicular(Vector3d v) {
        return new Vector3d(-v.z, 0, v.x);
    }

    private static Vector3d radial(Vector3d p, Vector3d center) {
        return horizontal(new Vector3d(p).sub(center));
    }

    /**
     * Horizontal unit vector; a near-zero input gives +x.
     */
    private static Vector3d horizontal(Vector3d v) {
        Vector3d result = new Vector3d(v);
        result.y = 0;
        return result.lengthSquared() > 1.0e-12 ? result.normalize()
                : result.set(1, 0, 0);
    }

    /**
     * Route length to touchdown: the given flown length plus the along-course run from the goal to
     * touchdown, so plans with different goals are compared on the same station.
     */
    private static double stationCost(Plan route, Vector3d touchdown, Vector3d course,
                                      double length) {
        return length + new Vector3d(touchdown).sub(route.goal).dot(course);
    }

    /**
     * Along-course distance the landing admission needs between the goal and touchdown after a
     * last turn of this radius and sense, entered with the given slip and excess yaw rate.
     */
    private static double stationDistance(FixedWingGuidance.Settings settings, Vector3d course,
                                          double speed, double radius, int sense, double slip,
                                          double excessRate, Station station) {
        // The handoff assumes zero radial offset at the end of the turn.
        FixedWingRunwayHandoff handoff = FixedWingRunwayHandoff.arcEntry(settings, course, speed,
                radius, sense, 0.0, slip, excessRate, station.stepSeconds());
        return FixedWingLandingAdmission.afterTurn(settings, station.runway(), course, handoff,
                station.tolerance(), station.acceleration(), station.braking()).entryDistance();
    }

    /**
     * Straight a station window needs between the turns: rolling out of the first turn, one
     * second of quiet flight and one review interval, then the commit's roll-in reserve before the
     * last turn (at least three seconds of travel and the response distance).
     */
    private static double stationWindowDistance(FixedWingGuidance.Settings settings, double speed,
                                                double radius, double lastRadius, int firstSense,
                                                int lastSense) {
        // Roll-out from the first turn's level-turn bank to zero, and roll-in from zero to the
        // last turn's bank.
        double rollOut = FixedWingGuidance.rollSeconds(settings, speed,
                firstSense * Math.atan2(speed * speed, settings.gravity() * radius), 0.0);
        double rollIn = FixedWingGuidance.rollSeconds(settings, speed, 0.0,
                lastSense * Math.atan2(speed * speed, settings.gravity() * lastRadius));
        return speed * (rollOut + 2.0) + Math.max(responseDistance(settings, speed),
                speed * Math.max(3.0, rollIn + 1.0));
    }

    /**
     * Slip and excess yaw rate fade over the distance left before the runway course, with one
     * capture response of travel per e-fold: 300 at 30 with a 5 s response gives exp(−2).
     */
    private static double exitResidualDecay(FixedWingGuidance.Settings settings, double speed,
                                            double distance) {
        return Math.exp(-distance / Math.max(1.0,
                speed * FixedWingRunwayCapture.responseSeconds(settings, speed)));
    }

    /**
     * Cost of the rest of a route flown from a turn, comparable with remainingCost: the remaining
     * length at the planning speed, then the admission tail over the run from the goal to
     * touchdown. Residuals decay over the remaining length before the last turn's handoff. A goal
     * leaving less than the admission entry distance costs infinity.
     */
    private static double turnRemainingCost(FixedWingGuidance.Settings settings, Plan route,
                                            double remaining, double after, double speed,
                                            Vector3d forward, Vector3d velocity, Vector3d course,
                                            double excess, Station station) {
        if (!Double.isFinite(remaining + after + speed + excess) || after < 0.0 || speed <= 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        double decay = exitResidualDecay(settings, speed, remaining);
        FixedWingRunwayHandoff handoff = FixedWingRunwayHandoff.arcEntry(settings, course, speed,
                route.lastRadius, route.lastSense, 0.0,
                FixedWingGuidance.headingError(forward, velocity) * decay, excess * decay,
                station.stepSeconds());
        FixedWingLandingAdmission.Plan admission = FixedWingLandingAdmission.afterTurn(settings,
                station.runway(), course, handoff, station.tolerance(), station.acceleration(),
                station.braking());
        if (!Double.isFinite(admission.entryDistance())
                || after + 1e-06 < admission.entryDistance()) {
            return Double.POSITIVE_INFINITY;
        }
        double tail = FixedWingLandingAdmission.completionSeconds(settings, admission, speed, after,
                station.acceleration(), station.braking());
        // Time is the remaining length at speed plus the tail; distance is the remaining length
        // plus the run to touchdown.
        return FixedWingInterceptSpeed.routeCost(remaining / speed + tail, remaining + after, speed,
                settings);
    }

    /**
     * Funds a new plan at the station. The return turn is reserved 2% above the radius at the
     * managed entry speed. The candidate is kept while its goal leaves the admission distance
     * before touchdown and its last turn keeps that reserve; otherwise the goal is set back from
     * touchdown, never forward of the candidate's, and the cheapest connector from the track is
     * taken. With nothing funded a replacement gives null and a first plan keeps the candidate.
     */
    private Plan initialStation(FixedWingGuidance.Settings settings, Vector3d position,
                                Vector3d track, Vector3d forward, Vector3d velocity,
                                Vector3d course, double radius, double speed, double headingRate,
                                Station station, Plan candidate, boolean replacement) {
        // The reserve is taken at the turn-entry command speed for the station's braking.
        returnMinimumRadius = FixedWingGuidance.turnRadius(settings, FixedWingSegmentSpeed.turnEntry(
                settings, speed, speed, speed, speed, station.braking()).commandSpeed());
        returnReservedRadius = returnMinimumRadius * RETURN_TURN_RADIUS_RESERVE;
        stationSaving = 0.0;
        if (candidate == null) {
            stationReason = "initial_unavailable";
            return null;
        }
        // Without a reference the whole heading rate counts as excess over straight flight.
        double decay = exitResidualDecay(settings, speed, candidate.length());
        double slip = FixedWingGuidance.headingError(forward, velocity) * decay;
        double excess = headingRate * decay;
        double after = new Vector3d(station.touchdown()).sub(candidate.goal).dot(course);
        double required = stationDistance(settings, course, speed, candidate.lastRadius,
                candidate.lastSense, slip, excess, station);
        Plan best = null;
        // The candidate is kept when a finite need is met and its last radius holds the reserve.
        if (Double.isFinite(required) && after + 1.0e-6 >= required
                && candidate.lastRadius + 1.0e-6 >= returnReservedRadius) {
            best = candidate;
        } else {
            // Last circle at the larger of the reserve and the given radius.
            double lastRadius = Math.max(radius, returnReservedRadius);
            double reverse = Math.max(3.0, FixedWingGuidance.rollSeconds(settings, speed, 0.0,
                    FixedWingGuidance.bankLimitRadians(settings, speed)) + 1.0);
            double bestCost = Double.POSITIVE_INFINITY;
            for (int lastSense : new int[]{1, -1}) {
                double needed = stationDistance(settings, course, speed, lastRadius, lastSense,
                        slip, excess, station);
                if (!Double.isFinite(needed)) {
                    continue;
                }
                // Goals at the larger of the candidate's exit and the need, plus up to four last
                // radii.
                for (double extension : new double[]{0.0, 0.25, 0.5, 1.0, 2.0, 4.0}) {
                    Vector3d goal = new Vector3d(station.touchdown()).fma(
                            -(Math.max(after, needed) + extension * lastRadius), course);
                    goal.y = candidate.goal.y;
                    // First sense free, last sense fixed per pass.
                    Plan trial = choose(position, track, goal, course, radius, lastRadius, speed,
                            reverse, 0, lastSense, Double.POSITIVE_INFINITY);
                    // The same height rule as create: the path is at least height error × speed.
                    if (trial == null || trial.length() < Math.abs(position.y - goal.y) * speed) {
                        continue;
                    }
                    double cost = stationCost(trial, station.touchdown(), course, trial.length());
                    if (cost < bestCost) {
                        best = trial;
                        bestCost = cost;
                        required = needed;
                    }
                }
            }
            // Measured against the unfunded candidate, so setting the goal back shows as negative.
            stationSaving = best == null ? 0.0
                    : stationCost(candidate, station.touchdown(), course, candidate.length())
                    - bestCost;
        }
        stationReason = best == null ? "initial_station_unfunded"
                : best == candidate ? "initial_station_funded" : "initial_station_set_back";
        stationRequired = required;
        // A replacement with nothing funded returns null; a first plan keeps the candidate.
        Plan next = best != null ? best : replacement ? null : candidate;
        if (next != null) {
            stationInitialExit = stationExit = new Vector3d(station.touchdown()).sub(next.goal)
                    .dot(course);
        }
        return next;
    }

    /**
     * Records why the landing turn probe was refused; always returns false.
     */
    private boolean rejectLandingProbe(String reason) {
        landingProbeReason = reason;
        return false;
    }

    /**
     * On the managed return turn the trial bank is flown as a compact connector: a first arc in
     * the present sense at the trial radius plus the return reserve, the goal never forward of the
     * current one and the station distance funded. It is loaded only when it is shorter to
     * touchdown than the retained route and turns no further than what is left.
     */
    private boolean applyReturnTurnProbe(FixedWingGuidance.Settings settings, Vector3d position,
                                         Vector3d forward, Vector3d velocity, Vector3d course,
                                         double speed, double commanded, double measured,
                                         double headingRate, Reference reference,
                                         Station station) {
        // Requires the quiet check, no bank or yaw against the turn, level flight, and usable
        // acceleration and braking.
        String blocked = optimizationBlock(settings, reference, horizontal(velocity), speed,
                commanded, measured);
        if (!"none".equals(blocked)) {
            return rejectLandingProbe(blocked);
        }
        int sense = segment == 0 ? plan.firstSense : plan.lastSense;
        if (reference.bank() * sense < -Math.toRadians(3.0)
                || headingRate * sense > Math.toRadians(2.0)
                || Math.abs(velocity.y) >= 1.5
                || station.acceleration() <= 0.0 || station.braking() <= 0.0) {
            return rejectLandingProbe("return_turn_not_settled");
        }
        double current = Math.max(speed, Math.max(commanded, measured));
        // The limits handed in already grant the trial scale, so this is the trial radius.
        double radius = Math.max(5.0 * current,
                FixedWingGuidance.turnRadius(settings, current) * RETURN_TURN_RADIUS_RESERVE);
        // Example: at 40 m/s a 230 m turn radius is reserved as 234.6 m, above the 200 m floor;
        // the planned radius must be larger still.
        if (radius >= plannedRadius() - 1.0e-6) {
            return rejectLandingProbe("radius_not_reduced");
        }
        // Arc left on this turn, and the total turning left including the last arc while on the
        // first.
        double unflown = (segment == 0 ? plan.firstArc : plan.lastArc) - progress;
        double remainingAngle = unflown + (segment == 0 ? plan.lastArc : 0.0);
        double response = current * FixedWingTurnGuidance.incrementResponseSeconds(settings,
                current, reference.bank(),
                sense * Math.atan2(current * current, settings.gravity() * radius), false);
        // The arc left must hold 3 s of travel and the response plus one second.
        if (!Double.isFinite(response)
                || unflown * plannedRadius() < Math.max(current * 3.0, response + current)) {
            return rejectLandingProbe("response_window_missing");
        }
        landingProbeExcess = FixedWingRunwayHandoff.excessRate(headingRate,
                -settings.gravity() * Math.tan(reference.bank()) / current);
        landingProbeSlip = FixedWingGuidance.headingError(forward, velocity);
        landingProbeStation = new Vector3d(station.touchdown()).sub(plan.goal).dot(course);
        // This gate puts the connector's paid goal on the current goal.
        Vector3d gate = new Vector3d(plan.goal).fma(response
                + responseDistance(settings, current), course);
        // The connector may turn no more than what is left and must beat the present route's
        // length to touchdown.
        Plan best = compactRadiusConnector(settings, position, forward, velocity,
                horizontal(reference.path()), gate, course, radius, current, sense,
                Math.min(Math.PI, unflown), response, headingRate, reference.bank(), station,
                remainingAngle, stationCost(plan, station.touchdown(), course,
                        remainingLength(position)));
        if (best == null || best.firstArc + best.lastArc > remainingAngle + 1.0e-6) {
            return rejectLandingProbe("no_return_connector");
        }
        adoptLandingProbe(best, settings, position, current, response,
                settings.execution().recovery().trialScale());
        landingProbeReason = "return_connected";
        return true;
    }

    /**
     * Loads a probe connector as a fresh plan flown from its first arc. The trial scale is kept so
     * the same trial is not probed again, and the plan is marked as the loaded connector. The goal
     * keeps the old plan's height, so the planned height error stands.
     */
    private void adoptLandingProbe(Plan best, FixedWingGuidance.Settings settings,
                                   Vector3d position, double speed, double response,
                                   double trialScale) {
        // Resets per-plan timers and progress so the connector is flown from its first arc.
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
        nextSpeedReview = 1.0;
        nextReview = 1.0;
        plannedRollDistance = Math.max(responseDistance(settings, speed), response);
        speedGeometryPending = false;
        geometryPending = false;
        landingProbeApplied = trialScale;
        loadedLandingProbePlan = plan;
        adaptations++;
        revisionReason = "landing_turn_probe";
    }

}
