/*
 * Guides a fixed-wing aircraft from wherever it is onto a level runway and down to touchdown,
 * returning on each step a velocity direction, a nose direction, a speed, a bank limit, a turn
 * feed-forward and touchdown and ground-roll flags. `update` replays the cached output for an
 * identical sample; otherwise it runs `updateInternal` and then shapes the result with landing
 * pitch, intercept velocity smoothing and a rate-limited nose. `updateInternal` resolves the
 * runway and braking budgets, sizes the approach geometry and gate, plans and refreshes the
 * admitted landing speed, and moves the phase through intercept, capture, final and flare, or into
 * alignment recovery, ground recovery or a go-around. All progress lives in instance fields and
 * helper objects that persist between calls. `resume` must be called after an interruption so
 * timers, references and the cache restart from the measured state.
 */
package ace.flight.navigation;

import ace.flight.navigation.trajectory.NavigationTrajectoryInput;

import java.util.ArrayList;
import java.util.Locale;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Single mutable automaton whose state changes only through `update`, `resume` and
 * `resumeGoAround`. `nominalTrajectory` builds a throwaway preview instance, and the copy
 * constructor produces an independent duplicate for what-if runs.
 */
final class FixedWingLandingApproach {
    /**
     * Five degrees in radians. This one threshold serves for nose and track alignment at
     * touchdown, for arming intercept decrab, and as the start of the course-error ramp in
     * `stabilizationNose`.
     */
    private static final double ALIGNMENT_TOLERANCE = Math.toRadians(5.0);
    /**
     * Normal progression is INTERCEPT, then CAPTURE or STABILIZE, then FINAL, then FLARE. The last
     * three values are off-nominal branches. `stage()` lowercases the name behind a "landing_"
     * prefix, for example "landing_ground_recovery".
     */
    enum Phase {
        INTERCEPT,
        CAPTURE,
        STABILIZE,
        FINAL,
        FLARE,
        ALIGNMENT_RECOVERY,
        GROUND_RECOVERY,
        GO_AROUND
    }

    /**
     * Most producers in this class pass `path` as a direction and carry its magnitude in `speed`.
     * `bank` holds the bank limit in degrees, which is `maximumBank` converted from radians.
     * `touchdown` together with `groundRoll` marks the ground hand-off. GROUND_RECOVERY sets only
     * `groundRoll`.
     */
    record Output (
            Vector3d path,
            Vector3d nose,
            double speed,
            double bank,
            FixedWingGuidance.OrbitFeedForward turn,
            boolean touchdown,
            boolean groundRoll
    ) {
    }

    /**
     * A new instance starts in INTERCEPT. The reset branch of `updateInternal` forces INTERCEPT
     * again whenever the runway or the approach settings change.
     */
    private Phase phase = Phase.INTERCEPT;
    /**
     * Cleared at the start of every recomputed update and set only on the step that promotes
     * CAPTURE or STABILIZE to FINAL. It therefore flags that single step. A cached replay returns
     * before the clear and keeps the previous value.
     */
    private boolean approachStarted;
    /**
     * Touchdown and parking are private copies of the confirmed runway points. A move of more than
     * 0.75 m in either one triggers a full reset.
     */
    private Vector3d touchdown;
    private Vector3d parking;
    /**
     * Horizontal unit vector from touchdown toward parking. Every along-track, cross-track and
     * heading-error measure in this class is taken against it.
     */
    private Vector3d course;
    /**
     * Point on the extended centerline, behind touchdown, at approach height. Its horizontal
     * position moves as admissions, handoff reserves or retained plans change the required
     * straight distance, and its height is restored to touchdown height plus `height` each time.
     */
    private Vector3d gate;
    /**
     * Null until the first reset. While it is null, `captureTrajectory` returns false and
     * `telemetry` returns "none".
     */
    private FixedWingApproachGeometry geometry;
    /**
     * These three settings values are kept only so a later change to any of them can be detected
     * and trigger a reset.
     */
    private int height;
    private int glideDegrees;
    private int stabilizationDistance;

    boolean approachStarted() {
        return approachStarted;
    }

    /**
     * NaN until `stepTime` runs for the first time, so the first step measures zero elapsed time.
     */
    private double previousTime = Double.NaN;
    private double stableSeconds;
    private double recoverySeconds;
    private double recoveryHeight;
    /**
     * NaN means no speed has been commanded yet. `initialSpeed` seeds it from the measured speed,
     * and the slews in `approachSpeed` and the intercept branch move it from there.
     */
    private double commandedSpeed = Double.NaN;
    private FixedWingGoAround goAroundControl;
    /**
     * Position where the current go-around began. Climb-out progress is measured along the course
     * from here, and the go-around must cover four times the approach speed before the intercept
     * is reacquired.
     */
    private Vector3d goAroundStart;
    /**
     * Set when the runway budget becomes unusable during a go-around. It then requires the budget
     * to stay usable for 0.5 s before reacquiring.
     */
    private boolean goAroundAwaitingRunway;
    private double goAroundRunwayReadySeconds;
    /**
     * Last velocity command, equal to the output path times the output speed. It seeds intercept
     * smoothing, go-around control and the measured reference passed to admission planning.
     */
    private Vector3d previousVelocityTarget;
    private Vector3d previousNose;
    /**
     * Ground evidence accumulates while the aircraft sits in a ground pose inside the rollout
     * corridor. Airborne evidence accumulates during GROUND_RECOVERY while the aircraft is more
     * than 0.75 m above the runway.
     */
    private double groundEvidenceSeconds;
    private double airborneEvidenceSeconds;
    private double lastStepSeconds;
    /**
     * True while the intercept velocity reference is still rotating toward the proposal, or right
     * after a go-around hands control back to the intercept.
     */
    private boolean velocityHandoff;
    private boolean interceptMovingTrim;
    private boolean interceptDecrab;
    // The decrab decision belongs to one intercept retry. Rebuilding the entry makes it eligible again.
    private int interceptDecrabReplans = -1;
    /**
     * Text snapshot of the speed, heading and descent recovery telemetry taken when the last
     * go-around was triggered.
     */
    private String goAroundTrigger = "none";
    private FixedWingApproachSpeedRecovery speedRecovery = new FixedWingApproachSpeedRecovery();
    private double lastNoseError;
    private double lastTrackError;
    private double lastCross;
    private double lastRemaining;
    private double lastHeight;
    private double lastActualSpeed;
    private double lastForwardSpeed;
    private double lastSpeedCeiling;
    private double headingRate;
    private FixedWingHeadingRecovery headingRecovery = new FixedWingHeadingRecovery();
    private FixedWingLandingDescent descentReserve = new FixedWingLandingDescent();
    /**
     * Speed chosen by `FixedWingInterceptSpeed` for the current intercept, and the approach speed
     * it was chosen for. A change in the request of more than the larger of 1 or 5 % forces a new
     * choice.
     */
    private double interceptSpeed = Double.NaN;
    private double interceptRequest = Double.NaN;
    /**
     * Seconds since the geometry was last replaced. A smaller geometry is only adopted once this
     * reaches one second.
     */
    private double geometryReview;
    /**
     * Turn radius at the time of the last intercept speed review. A later radius more than 20 %
     * larger or 15 % smaller counts as a reachability change.
     */
    private double interceptCapability = Double.NaN;
    private double interceptReview;
    /**
     * Lowest runway speed maximum seen during this intercept. It can only rise after
     * `interceptRunwayRecoverySeconds` reaches 0.5 s of sustained higher limits.
     */
    private double interceptRunwayMaximum = Double.NaN;
    private double interceptRunwayRecoverySeconds;
    private double interceptRunwayRecoveryMaximum = Double.NaN;
    private boolean interceptSpeedReviewPending;
    /**
     * Heading-stopping limits captured at the last intercept review. Later limits are compared
     * against these to detect a braking change.
     */
    private FixedWingExecutionBudget.HeadingStopping interceptStopping =
            FixedWingExecutionBudget.HeadingStopping.UNAVAILABLE;
    /**
     * Speed limit for the intercept straight and the straight distance left, as reported in
     * telemetry.
     */
    private double straightLimit;
    private double straightRemaining;
    private double turnConvergence;
    /**
     * Handoff forecast values. They stay NaN until the intercept computes a handoff and return to
     * NaN in `resetEntry`.
     */
    private double handoffCross = Double.NaN;
    private double handoffLateral = Double.NaN;
    private double handoffRate = Double.NaN;
    private double handoffReserve = Double.NaN;
    /**
     * Runway speed plan for the current step. Its selected value is overwritten by the admitted or
     * committed descent speed as the step proceeds.
     */
    private FixedWingLandingSpeed.Plan landingSpeedPlan;
    /**
     * NaN while the landing speed is still uncommitted. A finite value is the committed speed for
     * the descent: runway limits may lower it at once, but raising it requires the
     * pending-increase timer.
     */
    private double descentSpeed = Double.NaN;
    private double nominalLandingSpeed = Double.NaN;
    private FixedWingLandingHistory landingBudget = new FixedWingLandingHistory();
    /**
     * Set when a runway limit pulled the committed descent speed down. An increase is then
     * accepted only after higher limits persist for 0.5 s, bounded by the smallest restoration
     * maximum seen during that wait.
     */
    private boolean runwayTargetRestricted;
    private boolean runwayIncreasePending;
    private double runwayIncreaseSeconds;
    private double runwayIncreaseMaximum = Double.NaN;
    /**
     * Runway stopping budget re-evaluated every recomputed step from the remaining runway, the raw
     * and resolved braking limits, and the approach speed.
     */
    private FixedWingRunwayBudget runwayBudget;
    /**
     * Safety events are recorded only with terminal diagnostics enabled. The sequence increments
     * on each transition, and `safetyKey` pairs it with the sample time.
     */
    private long safetySequence;
    private long safetyContextNanos;
    private long safetyEventNanos;
    private String safetyEvent = "none";
    private String safetyContext = "none";
    private String previousRunwayIssue = "none";
    /**
     * Increments whenever the selected landing speed moves by more than 0.05 from the last
     * recorded value. It is part of `eventKey`, so consumers see a new key per speed change.
     */
    private long speedChangeSequence;
    private double lastEventSelection = Double.NaN;
    private String landingBudgetStatus = "none";
    private String landingBudgetDetail = "initial";
    private String speedChange = "initial";
    private String runwayRecovery = "none";

    /**
     * Composite key that changes when the speed-change sequence, phase, reason, intercept stage or
     * failure, runway issue, or braking status changes. Consumers can compare keys to detect
     * events without parsing telemetry.
     */
    String eventKey() {
        return speedChangeSequence + ":" + phase + ":" + reason + ":" + entry.stage() + ":" + entry.failureReason()
                + ":" + runwayRecovery + ":" + landingBudgetStatus;
    }

    long returnConnectorDiagnosticRevision() {
        return entry.returnConnectorDiagnosticRevision();
    }

    String returnConnectorDiagnostic() {
        return entry.returnConnectorDiagnostic();
    }

    /**
     * "disabled" when diagnostics are off. Otherwise it holds phase, decision, reasons and the
     * distance-limited flag, without time, so it only changes when the decision changes.
     */
    private String candidateDiagnosticKey = "disabled";
    private String candidateDecision = "none";
    private String candidateTrace = "none";
    private double admissionDiagnosticTime = Double.NaN;
    private double admissionDiagnosticRemaining = Double.NaN;
    /**
     * Set once `recordCandidateDecision` has run in the step. `update` uses it to avoid
     * overwriting a real decision with a skip reason.
     */
    private boolean candidateGatesCaptured;
    private boolean captureAccelerationAllowed;
    /**
     * Once set, capture stops using the reduced capture request and allows the full approach
     * speed. `resetEntry` and reverting to intercept clear it.
     */
    private boolean captureSpeedReleased;
    private double captureRecoveryAcceleration;
    private double captureMeasuredAcceleration;
    private double captureMeasuredSpeed;
    private double captureRecoveryAttainedSpeed = Double.NaN;
    /**
     * Speed at which capture braking can stop while decelerating below the admitted speed in
     * FINAL. It is NaN on every step where that case does not apply.
     */
    private double captureBrakeReleaseSpeed = Double.NaN;
    private double curveSpeed = Double.NaN;
    /**
     * Vertical speed command carried between steps so sink changes are slewed. NaN restarts it
     * from the previous velocity target or the measured vertical speed.
     */
    private double verticalCommand = Double.NaN;
    private double runwayRemaining;
    private double runwayStoppingDistance;
    /**
     * Seconds the runway budget has reported an issue outside INTERCEPT and GO_AROUND. One second
     * of it triggers a go-around.
     */
    private double runwayUnsafeSeconds;
    /**
     * `admission` is the plan behind the current speed choice. `executionPlan` is the plan
     * re-evaluated each step once the descent speed is committed, and `executionFunded` says
     * whether it still fits in the remaining distance.
     */
    private FixedWingLandingAdmission.Plan admission;
    private FixedWingLandingAdmission.Plan executionPlan;
    private boolean executionFunded = true;
    /**
     * True after an unfunded committed plan sent the approach back to INTERCEPT. The admission is
     * then rebuilt around the committed speed instead of a fresh runway selection.
     */
    private boolean retainedPlanRecovery;
    /**
     * True after the approach committed to a lower speed because acceleration weakened. Later
     * refreshes may only raise it through the restoration budget.
     */
    private boolean recoveredSpeedCommitted;
    private FixedWingLandingSpeedRestoration speedRestoration = new FixedWingLandingSpeedRestoration();
    private double acceptedAcceleration = Double.NaN;
    /**
     * Timers and last measured magnitudes for an unfunded execution. A measurable drop in lateral
     * speed, yaw rate or cross error between steps counts as progress and resets the stall timer.
     */
    private double unfundedSeconds;
    private double executionResponseSeconds = Double.NaN;
    private double unfundedStallSeconds;
    private double unfundedLateral = Double.NaN;
    private double unfundedYaw = Double.NaN;
    private double unfundedCross = Double.NaN;
    /**
     * Tracks capture completion, stability, descent state and the accepted speed for the remaining
     * approach. It is reset on every re-entry to intercept and on go-around.
     */
    private FixedWingApproachBudget remainingBudget = new FixedWingApproachBudget();
    private double nearGroundSeconds;
    private double settlingSeconds;
    private double previousHeight = Double.NaN;
    private String reason = "none";
    /**
     * Helpers for the runway intercept, orbit-to-straight bank transition, lateral runway capture,
     * nose reference motion and runway-turn rollout. Each carries its own state across steps.
     */
    private FixedWingRunwayIntercept entry = new FixedWingRunwayIntercept();
    private FixedWingOrbitTransition transition = new FixedWingOrbitTransition();
    private FixedWingRunwayCapture capture = new FixedWingRunwayCapture();
    private FixedWingReferenceMotion noseMotion = new FixedWingReferenceMotion();
    private FixedWingLandingTurnReference.Rollout rollout = new FixedWingLandingTurnReference.Rollout();
    /**
     * Intercept replan count seen on the previous step. A different count resets the rollout
     * reference.
     */
    private int rolloutReplans;
    /**
     * Inputs and output of the last recomputed step, used by `update` to replay an identical
     * sample. `acceptedSample` is also the previous sample for measuring capture acceleration.
     */
    private NavigationVehicleStateSnapshot acceptedSample;
    private FixedWingGuidance.Settings acceptedSettings;
    private Vector3d acceptedForward;
    private Vector3d acceptedTouchdown;
    private Vector3d acceptedParking;
    private double acceptedSpeed;
    private double acceptedTolerance;
    private double acceptedBraking;
    private Output acceptedOutput;
    /**
     * Set by `resume`. The next step either restricts execution limits to those planned before the
     * pause, or holds the track for up to one second while execution is unavailable.
     */
    private boolean resumePending;
    private double resumeTime;
    /**
     * Execution limits from the last step that was not waiting on a resume. They bound the limits
     * accepted right after resuming.
     */
    private FixedWingExecutionBudget.Limits lastPlanningLimits = FixedWingExecutionBudget.Limits.UNAVAILABLE;

    /**
     * A fresh instance has no touchdown, so its first `update` takes the reset branch and builds
     * all geometry.
     */
    FixedWingLandingApproach() {
    }

    /**
     * Draws the nominal landing path into the builder without any live state. It configures a
     * preview instance with runway, height, speed plan, geometry, gate and an intercept preview,
     * then reuses `captureTrajectory`. Only the sections this call appends are passed to
     * `nominalizeFrom`. A runway with no horizontal length records NOT_READY and adds nothing.
     */
    static void nominalTrajectory (
            NavigationTrajectoryCapture.Builder b,
            FixedWingGuidance.Settings settings,
            Vector3d position,
            Vector3d forward,
            Vector3d touchdown,
            Vector3d parking,
            double targetSpeed,
            double decelerationLimit
    ) {
        // Preview planning runs on a separate instance so the live automaton is not mutated.
        Vector3d runway = new Vector3d(parking).sub(touchdown);
        // The runway is flattened so its direction is purely horizontal, matching how `course` is
        // built in the reset branch.
        runway.y = 0.0;
        // The squared length is below 1e-9, so the runway has no horizontal length and no course
        // direction can be formed.
        if (runway.lengthSquared() < 1.0e-9) {
            b.reason(NavigationTrajectoryInput.Reason.NOT_READY);
            return;
        }
        FixedWingLandingApproach preview = new FixedWingLandingApproach();
        preview.touchdown = new Vector3d(touchdown);
        preview.parking = new Vector3d(parking);
        // `normalize` changes `runway` in place, and the preview keeps that same vector as its
        // course.
        preview.course = runway.normalize();
        preview.height = settings.approachHeight();
        // Landing speed is planned from the full runway length from touchdown to parking, the
        // target speed and the deceleration limit.
        var speed = FixedWingLandingSpeed.plan(
                settings,
                touchdown.distance(parking),
                targetSpeed,
                decelerationLimit
        );
        // Geometry is sized from the target approach speed and the runway-selected landing speed.
        preview.geometry = FixedWingApproachGeometry.plan(
                settings,
                targetSpeed,
                speed.selected(),
                decelerationLimit
        );
        // Gate equals touchdown minus gateDistance along the course, raised by the approach
        // height. Example: touchdown at the origin, course +x, gateDistance 800, height 50 gives a
        // gate at (-800, 50, 0).
        preview.gate = new Vector3d(touchdown).fma(
                -preview.geometry.gateDistance(),
                preview.course
        );
        preview.gate.y += preview.height;
        preview.entry = FixedWingRunwayIntercept.trajectoryPreview(
                settings,
                position,
                forward,
                preview.gate,
                preview.course,
                preview.geometry.radius(),
                targetSpeed
        );
        // Records the section count first so that `nominalizeFrom` covers only what the preview
        // adds.
        int start = b.sections.size();
        preview.captureTrajectory(b, position);
        b.nominalizeFrom(start);
    }

    /**
     * Appends the planned path from the given position to parking and returns whether anything
     * could be planned. Recovery phases draw the go-around. Otherwise the intercept sections come
     * first, then a level stabilization leg, the sampled descent and flare sections, and the
     * ground roll. It returns false until touchdown, course and geometry exist.
     */
    boolean captureTrajectory (
            NavigationTrajectoryCapture.Builder b,
            Vector3d position
    ) {
        if (geometry == null || touchdown == null || course == null) {
            return false;
        }
        // In the three off-nominal phases the landing path no longer applies, so only a climb-out
        // is previewed.
        if (phase == Phase.GO_AROUND
                || phase == Phase.ALIGNMENT_RECOVERY
                || phase == Phase.GROUND_RECOVERY
        ) {
            // A live go-around controller draws its own climb-out. It is created lazily in
            // `goAroundCommand` and cleared by `goAround`, so right after a trigger the fallback
            // line below is used instead.
            if (goAroundControl != null && acceptedSettings != null) {
                goAroundControl.captureTrajectory(
                        b,
                        position,
                        course,
                        gate.y,
                        acceptedSettings
                );
                return true;
            }
            // The fallback heads along the last velocity command, or along the course when there
            // is none or it is near zero.
            Vector3d nose = previousVelocityTarget == null
                    ? new Vector3d(course)
                    : new Vector3d(previousVelocityTarget);
            if (nose.lengthSquared() < 1.0e-12) {
                nose.set(course);
            }
            // The speed is at least 1 so the line has length even before any speed has been
            // commanded.
            double speed = Math.max(1.0, Double.isFinite(commandedSpeed)
                    ? commandedSpeed
                    : geometry.speed());
            // Negative vertical components are clipped so the preview line never descends.
            nose.y = Math.max(0.0, nose.y);
            // The line covers 20 seconds at that speed. Example: 30 m/s draws a 600 m line.
            b.line(
                    NavigationTrajectoryInput.Phase.GO_AROUND,
                    NavigationTrajectoryInput.Source.NOMINAL_PREVIEW,
                    position,
                    new Vector3d(position).fma(speed * 20.0, nose.normalize()),
                    speed
            );
            b.reason(NavigationTrajectoryInput.Reason.NOMINAL_HORIZON);
            return true;
        }
        NavigationTrajectoryInput.Source source =
                NavigationTrajectoryInput.Source.ADOPTED_PLAN;
        // Distance still to fly before touchdown, positive on the approach side. The opposite sign
        // convention is used for `along` in `updateInternal`.
        double along = new Vector3d(touchdown).sub(position).dot(course);
        if (phase == Phase.INTERCEPT) {
            // Returns false when the intercept has no live plan. A straight line to the gate with
            // NaN speed is drawn instead, and the trajectory is marked NOT_READY.
            boolean live = entry.captureTrajectory(b, position);
            if (!live) {
                b.line(
                        NavigationTrajectoryInput.Phase.INTERCEPT_STRAIGHT,
                        NavigationTrajectoryInput.Source.NOMINAL_PREVIEW,
                        position,
                        gate,
                        Double.NaN
                );
                b.reason(NavigationTrajectoryInput.Reason.NOT_READY);
            }
            // The straight leg starts where the intercept ends, but never inside the gate.
            along = Math.max(
                    geometry.gateDistance(),
                    new Vector3d(touchdown).sub(b.end()).dot(course)
            );
        }
        // A level leg at approach height is drawn only when the start point lies beyond the
        // descent length. It runs from that point to the start of the descent curve.
        if (along > geometry.descentLength()) {
            Vector3d level = new Vector3d(touchdown)
                    .fma(-along, course);
            level.y += height;
            Vector3d curveStart = new Vector3d(touchdown)
                    .fma(-geometry.descentLength(), course);
            curveStart.y += height;
            b.line(
                    NavigationTrajectoryInput.Phase.STABILIZE,
                    source,
                    level,
                    curveStart,
                    Double.NaN
            );
        }
        // Clamps the current distance into the descent, so a position past touchdown gives 0 and
        // one far out gives the full descent length.
        double current = Math.min(
                Math.max(0.0, along),
                geometry.descentLength()
        );
        // Boundaries measured back from touchdown. Section i runs from limits[i] down to
        // limits[i+1]. Example: descent 600, entry 100, rounding 80, terminal 20 gives entry 600
        // to 500, descent 500 to 80, and two flare sections 80 to 20 and 20 to 0.
        double[] limits = {
                geometry.descentLength(),
                geometry.descentLength() - geometry.entryLength(),
                geometry.roundingLength(),
                geometry.terminalLength(),
                0.0
        };
        NavigationTrajectoryInput.Phase[] phases = {
                NavigationTrajectoryInput.Phase.DESCENT_ENTRY,
                NavigationTrajectoryInput.Phase.DESCENT,
                NavigationTrajectoryInput.Phase.FLARE,
                NavigationTrajectoryInput.Phase.FLARE
        };
        // Each start is clipped to the current distance, so sections already flown are skipped.
        // Example: at 300 m the entry section is skipped and the descent runs from 300 to 80.
        for (int i = 0; i < phases.length; i++) {
            double start = Math.min(current, limits[i]);
            double end = limits[i + 1];
            if (start <= end + 1.0e-8) {
                continue;
            }
            ArrayList<NavigationTrajectoryInput.Position> sampled =
                    new ArrayList<>();
            // Each section is sampled at 65 evenly spaced points, including both ends. Heights
            // come from `geometry.heightAt`, so the polyline follows the planned curve.
            for (int step = 0; step <= 64; step++) {
                double distance = start
                        + (end - start) * step / 64.0;
                Vector3d point = new Vector3d(touchdown)
                        .fma(-distance, course);
                point.y += geometry.heightAt(distance);
                sampled.add(NavigationTrajectoryCapture.point(point));
            }
            b.polyline(
                    phases[i],
                    source,
                    sampled,
                    Double.NaN
            );
        }
        // The ground roll always ends the trajectory, running from touchdown to parking at runway
        // height.
        b.line(
                NavigationTrajectoryInput.Phase.GROUND_ROLL,
                source,
                touchdown,
                parking,
                Double.NaN
        );
        return true;
    }

    /**
     * Produces an independent copy for speculative runs. Vectors and the helper objects for speed
     * recovery, budgets, restoration, heading recovery, descent reserve, go-around, intercept,
     * transition, capture, nose motion and rollout are rebuilt through their own copy
     * constructors. Geometry, speed and admission plans, runway budget, settings and the accepted
     * snapshot are assigned by reference, and `approachStarted` starts false.
     */
    FixedWingLandingApproach(FixedWingLandingApproach source) {
        phase = source.phase;
        touchdown = copy(source.touchdown);
        parking = copy(source.parking);
        course = copy(source.course);
        gate = copy(source.gate);
        geometry = source.geometry;
        height = source.height;
        glideDegrees = source.glideDegrees;
        stabilizationDistance = source.stabilizationDistance;
        previousTime = source.previousTime;
        stableSeconds = source.stableSeconds;
        recoverySeconds = source.recoverySeconds;
        recoveryHeight = source.recoveryHeight;
        commandedSpeed = source.commandedSpeed;
        speedRecovery = new FixedWingApproachSpeedRecovery(source.speedRecovery);
        reason = source.reason;
        lastNoseError = source.lastNoseError;
        lastTrackError = source.lastTrackError;
        lastCross = source.lastCross;
        lastRemaining = source.lastRemaining;
        lastHeight = source.lastHeight;
        lastActualSpeed = source.lastActualSpeed;
        lastSpeedCeiling = source.lastSpeedCeiling;
        interceptSpeed = source.interceptSpeed;
        interceptRequest = source.interceptRequest;
        geometryReview = source.geometryReview;
        headingRate = source.headingRate;
        lastForwardSpeed = source.lastForwardSpeed;
        interceptCapability = source.interceptCapability;
        interceptReview = source.interceptReview;
        interceptRunwayMaximum = source.interceptRunwayMaximum;
        interceptRunwayRecoverySeconds = source.interceptRunwayRecoverySeconds;
        interceptRunwayRecoveryMaximum = source.interceptRunwayRecoveryMaximum;
        interceptSpeedReviewPending = source.interceptSpeedReviewPending;
        interceptStopping = source.interceptStopping;
        straightLimit = source.straightLimit;
        straightRemaining = source.straightRemaining;
        landingSpeedPlan = source.landingSpeedPlan;
        turnConvergence = source.turnConvergence;
        handoffCross = source.handoffCross;
        handoffLateral = source.handoffLateral;
        handoffRate = source.handoffRate;
        handoffReserve = source.handoffReserve;
        descentSpeed = source.descentSpeed;
        nominalLandingSpeed = source.nominalLandingSpeed;
        landingBudget = new FixedWingLandingHistory(source.landingBudget);
        runwayTargetRestricted = source.runwayTargetRestricted;
        runwayBudget = source.runwayBudget;
        safetySequence = source.safetySequence;
        safetyEvent = source.safetyEvent;
        safetyContextNanos = source.safetyContextNanos;
        safetyEventNanos = source.safetyEventNanos;
        runwayIncreasePending = source.runwayIncreasePending;
        runwayIncreaseSeconds = source.runwayIncreaseSeconds;
        runwayIncreaseMaximum = source.runwayIncreaseMaximum;
        safetyContext = source.safetyContext;
        previousRunwayIssue = source.previousRunwayIssue;
        speedChangeSequence = source.speedChangeSequence;
        speedChange = source.speedChange;
        runwayRecovery = source.runwayRecovery;
        lastEventSelection = source.lastEventSelection;
        landingBudgetStatus = source.landingBudgetStatus;
        landingBudgetDetail = source.landingBudgetDetail;
        candidateDiagnosticKey = source.candidateDiagnosticKey;
        candidateDecision = source.candidateDecision;
        candidateTrace = source.candidateTrace;
        admissionDiagnosticTime = source.admissionDiagnosticTime;
        admissionDiagnosticRemaining = source.admissionDiagnosticRemaining;
        candidateGatesCaptured = source.candidateGatesCaptured;
        captureAccelerationAllowed = source.captureAccelerationAllowed;
        captureSpeedReleased = source.captureSpeedReleased;
        captureRecoveryAcceleration = source.captureRecoveryAcceleration;
        captureRecoveryAttainedSpeed = source.captureRecoveryAttainedSpeed;
        captureMeasuredAcceleration = source.captureMeasuredAcceleration;
        captureMeasuredSpeed = source.captureMeasuredSpeed;
        captureBrakeReleaseSpeed = source.captureBrakeReleaseSpeed;
        curveSpeed = source.curveSpeed;
        verticalCommand = source.verticalCommand;
        runwayRemaining = source.runwayRemaining;
        runwayStoppingDistance = source.runwayStoppingDistance;
        runwayUnsafeSeconds = source.runwayUnsafeSeconds;
        admission = source.admission;
        remainingBudget = new FixedWingApproachBudget(source.remainingBudget);
        executionPlan = source.executionPlan;
        executionFunded = source.executionFunded;
        retainedPlanRecovery = source.retainedPlanRecovery;
        unfundedSeconds = source.unfundedSeconds;
        recoveredSpeedCommitted = source.recoveredSpeedCommitted;
        speedRestoration = new FixedWingLandingSpeedRestoration(source.speedRestoration);
        acceptedAcceleration = source.acceptedAcceleration;
        executionResponseSeconds = source.executionResponseSeconds;
        unfundedStallSeconds = source.unfundedStallSeconds;
        unfundedLateral = source.unfundedLateral;
        unfundedYaw = source.unfundedYaw;
        unfundedCross = source.unfundedCross;
        nearGroundSeconds = source.nearGroundSeconds;
        settlingSeconds = source.settlingSeconds;
        previousHeight = source.previousHeight;
        headingRecovery = new FixedWingHeadingRecovery(source.headingRecovery);
        descentReserve = new FixedWingLandingDescent(source.descentReserve);
        goAroundControl = source.goAroundControl == null
                ? null
                : new FixedWingGoAround(source.goAroundControl);
        goAroundStart = copy(source.goAroundStart);
        goAroundAwaitingRunway = source.goAroundAwaitingRunway;
        goAroundRunwayReadySeconds = source.goAroundRunwayReadySeconds;
        previousVelocityTarget = copy(source.previousVelocityTarget);
        previousNose = copy(source.previousNose);
        groundEvidenceSeconds = source.groundEvidenceSeconds;
        airborneEvidenceSeconds = source.airborneEvidenceSeconds;
        goAroundTrigger = source.goAroundTrigger;
        lastStepSeconds = source.lastStepSeconds;
        velocityHandoff = source.velocityHandoff;
        interceptMovingTrim = source.interceptMovingTrim;
        interceptDecrab = source.interceptDecrab;
        interceptDecrabReplans = source.interceptDecrabReplans;
        entry = new FixedWingRunwayIntercept(source.entry);
        transition = new FixedWingOrbitTransition(source.transition);
        capture = new FixedWingRunwayCapture(source.capture);
        noseMotion = new FixedWingReferenceMotion(source.noseMotion);
        rollout = new FixedWingLandingTurnReference.Rollout(source.rollout);
        rolloutReplans = source.rolloutReplans;
        acceptedSample = source.acceptedSample;
        acceptedSettings = source.acceptedSettings;
        acceptedForward = copy(source.acceptedForward);
        acceptedTouchdown = copy(source.acceptedTouchdown);
        acceptedParking = copy(source.acceptedParking);
        acceptedSpeed = source.acceptedSpeed;
        acceptedTolerance = source.acceptedTolerance;
        acceptedBraking = source.acceptedBraking;
        // Copied through `copy(Output)`, so the duplicate's cached replay vectors are separate
        // objects.
        acceptedOutput = copy(source.acceptedOutput);
        resumePending = source.resumePending;
        resumeTime = source.resumeTime;
        lastPlanningLimits = source.lastPlanningLimits;
    }

    /**
     * Callers always receive world-frame velocity targets from this controller.
     */
    boolean usesWorldVelocityTarget() {
        return true;
    }

    /**
     * Call after a pause before the next `update`. It marks a resume, clears accumulated evidence
     * for the time gap, and lets the intercept re-anchor in INTERCEPT. It rebases bank and nose
     * references on the measured attitude, seeds the velocity and nose references and the
     * commanded speed from measured values, and drops the replay cache so the next step
     * recomputes.
     */
    void resume(NavigationVehicleStateSnapshot vehicle, Vector3d forward) {
        resumePending = true;
        resumeTime = vehicle.physicsTimeSeconds();
        // The gap is NaN if no step has run yet. It is passed to `interruptEvidence` and on to the
        // intercept's reference pause.
        double gap = vehicle.physicsTimeSeconds() - previousTime;
        interruptEvidence(gap);
        Vector3d position = new Vector3d(
                vehicle.positionX(),
                vehicle.positionY(),
                vehicle.positionZ()
        );
        if (phase == Phase.INTERCEPT) {
            entry.resume(
                    position,
                    new Vector3d(
                            vehicle.worldVelocityX(),
                            vehicle.worldVelocityY(),
                            vehicle.worldVelocityZ()
                    ),
                    forward,
                    gap
            );
        }
        Quaterniond attitude = new Quaterniond(
                vehicle.quaternionX(),
                vehicle.quaternionY(),
                vehicle.quaternionZ(),
                vehicle.quaternionW()
        );
        Vector3d up = attitude.transform(new Vector3d(0, 1, 0));
        Vector3d body = attitude.transform(new Vector3d(
                vehicle.bodyAngularVelocityX(),
                vehicle.bodyAngularVelocityY(),
                vehicle.bodyAngularVelocityZ()
        ));
        // Wing axis is forward crossed with world up. Bank is the angle of the body up vector
        // toward that axis, so level wings give atan2(0, 1) = 0.
        Vector3d wing = new Vector3d(forward).cross(new Vector3d(0, 1, 0));
        double bank = Math.atan2(up.dot(wing), up.y);
        // World-frame angular velocity projected on the nose gives roll rate, and its vertical
        // component gives yaw rate.
        double bankRate = body.dot(forward);
        double yawRate = body.y;
        transition.resume(
                forward,
                bank,
                bankRate,
                yawRate,
                vehicle.physicsTimeSeconds(),
                vehicle.sampledNanos()
        );
        noseMotion.rebase(bank, bankRate);
        previousVelocityTarget = new Vector3d(
                vehicle.worldVelocityX(),
                vehicle.worldVelocityY(),
                vehicle.worldVelocityZ()
        );
        previousNose = new Vector3d(forward);
        previousTime = vehicle.physicsTimeSeconds();
        // Seeding from the measured speed makes the next slew start at what the aircraft is
        // actually doing rather than at a stale command.
        commandedSpeed = vehicle.worldSpeed();
        // Drop the cached output so the next update recomputes from the resumed state.
        acceptedSample = null;
        acceptedOutput = null;
        // Evidence-based budget timers restart, so capture completion and stability must be shown
        // again after the pause.
        remainingBudget.restartAction();
    }

    /**
     * "none" while no safety event is held. Otherwise sequence and sample time together identify
     * the event.
     */
    String safetyKey() {
        return "none".equals(safetyEvent) ? "none" : safetySequence + ":" + safetyEventNanos;
    }

    String safetyTelemetry() {
        return safetyEvent;
    }

    void resumeGoAround(
            Vector3d target,
            Vector3d nose,
            NavigationVehicleStateSnapshot vehicle
    ) {
        // The two-argument form records the go-around as "rollout_airborne".
        resumeGoAround(target, nose, vehicle, "rollout_airborne");
    }

    /**
     * Used when a ground-roll handoff finds the aircraft airborne again. Context is recorded
     * before `goAround` runs because `safetyTransition` copies the current context and sample time
     * into the event. The go-around then starts at the current position with the caller's velocity
     * and nose as references, and the cache is dropped.
     */
    void resumeGoAround(
            Vector3d target,
            Vector3d nose,
            NavigationVehicleStateSnapshot vehicle,
            String source
    ) {
        safetyContextNanos = vehicle.sampledNanos();
        if (NavigationTerminalDiagnostics.isEnabled()) {
            safetyContext = "physicsTime=" + vehicle.physicsTimeSeconds()
                    + ",sampledNanos=" + vehicle.sampledNanos()
                    + ",phase=GROUND_RECOVERY,source=ground_roll_handoff,actualSpeed="
                    + vehicle.worldSpeed()
                    + ",runwayBudget=not_evaluated_at_ground_handoff";
        }
        goAround(source);
        goAroundStart = new Vector3d(
                vehicle.positionX(),
                vehicle.positionY(),
                vehicle.positionZ()
        );
        previousVelocityTarget = copy(target);
        previousNose = copy(nose);
        acceptedSample = null;
        acceptedOutput = null;
    }

    /**
     * True in the phases where the landing pitch and runway-nose shaping of `update` apply.
     */
    boolean protectLandingAttitude() {
        return phase == Phase.FINAL || phase == Phase.FLARE || phase == Phase.ALIGNMENT_RECOVERY;
    }

    /**
     * Turn-budget recovery is offered only during an ordinary demand-driven intercept with no
     * pending resume or active decrab, with usable execution limits, and with the intercept itself
     * allowing it. Both heading brakes must be strictly positive (above 1e-9).
     */
    boolean turnBudgetRecoveryAllowed() {
        if (phase == Phase.INTERCEPT
                && !resumePending
                && !interceptDecrab
                && acceptedSettings != null
                && acceptedSettings.demand() != null
                && acceptedSettings.directOrbit() == null
                && acceptedSettings.execution().available()
                && entry.turnBudgetRecoveryAllowed()) {
            FixedWingExecutionBudget.HeadingStopping stopping =
                    acceptedSettings.execution().headingStopping();
            return stopping.available()
                    && stopping.positiveBrake() > 1.0e-9
                    && stopping.negativeBrake() > 1.0e-9;
        }
        return false;
    }

    boolean returnTurnBankRecoveryAllowed() {
        return turnBudgetRecoveryAllowed()
                && entry.returnTurnBankRecoveryAllowed();
    }

    /**
     * Same gating as turn-budget recovery, but keyed on whether the intercept's landing return
     * connector is active. `interceptVelocity` uses this to convert and clamp the connector's
     * bank.
     */
    boolean landingReturnConnectorActive() {
        if (phase == Phase.INTERCEPT
                && !resumePending
                && !interceptDecrab
                && acceptedSettings != null
                && acceptedSettings.demand() != null
                && acceptedSettings.directOrbit() == null
                && acceptedSettings.execution().available()
                && entry.landingReturnConnectorActive()) {
            FixedWingExecutionBudget.HeadingStopping stopping =
                    acceptedSettings.execution().headingStopping();
            return stopping.available()
                    && stopping.positiveBrake() > 1.0e-9
                    && stopping.negativeBrake() > 1.0e-9;
        }
        return false;
    }

    String stage() {
        return "landing_" + phase.name().toLowerCase(Locale.ROOT);
    }

    String candidateDiagnosticKey() {
        return candidateDiagnosticKey;
    }

    /**
     * Combined decision and candidate trace, or "none" when diagnostics are off.
     */
    String candidateTelemetry() {
        return NavigationTerminalDiagnostics.isEnabled()
                ? "landingCandidateDecision=(" + candidateDecision + "),landingCandidates=("
                + candidateTrace + ")"
                : "none";
    }

    /**
     * Returns an empty string when diagnostics are off, so `telemetry` appends nothing.
     */
    private String distanceTelemetry () {
        if (!NavigationTerminalDiagnostics.isEnabled()) {
            return "";
        }
        var diagnostics = admission == null ? null : admission.diagnostics();
        return ",remainingApproach=" + remainingBudget.telemetry()
                + ",landingDistanceBudget=(evaluatedPhysicsTime="
                + admissionDiagnosticTime
                + ",plan=" + (diagnostics == null ? "none" : diagnostics.selectedDistances())
                + ",remainingAtEvaluation=" + admissionDiagnosticRemaining
                + ",planningAvailable=" + (diagnostics == null
                ? Double.NaN
                : diagnostics.availableDistance()) + ")"
                + ",landingCandidateDecision=(" + candidateDecision + ")";
    }

    /**
     * Records when and at what remaining distance an admission plan was made, and the plan's
     * diagnostics. Only runs with diagnostics enabled.
     */
    private void recordAdmissionDiagnostics (
            FixedWingLandingAdmission.Plan plan,
            NavigationVehicleStateSnapshot vehicle,
            String source
    ) {
        if (!NavigationTerminalDiagnostics.isEnabled()) {
            return;
        }
        admissionDiagnosticTime = vehicle.physicsTimeSeconds();
        admissionDiagnosticRemaining = lastRemaining;
        candidateTrace = "physicsTime=" + vehicle.physicsTimeSeconds()
                + ",source=" + source
                + ",plan=" + plan.diagnostics();
    }

    /**
     * Builds the diagnostic explanation for one landing-speed refresh decision. It lists every
     * gate that blocked or limited the candidate and stores the key and detail strings. It sets
     * `candidateGatesCaptured` so `update` does not replace the result with a skip reason. With
     * diagnostics off it does nothing.
     */
    private void recordCandidateDecision (
            NavigationVehicleStateSnapshot vehicle,
            FixedWingGuidance.Settings settings,
            FixedWingLandingAdmission.Plan candidate,
            FixedWingLandingSpeed.Plan runway,
            double previous,
            double requested,
            double rawAcceleration,
            double braking,
            double available,
            boolean evaluated,
            boolean accepted,
            boolean coastReady,
            boolean alignedDynamically,
            boolean continuousCaptureReady,
            boolean captureSettled,
            boolean heightSettled,
            boolean rawBudgetMissing
    ) {
        if (!NavigationTerminalDiagnostics.isEnabled()) {
            return;
        }
        candidateGatesCaptured = true;
        ArrayList<String> reasons = new ArrayList<>();
        if (settings.demand() == null) {
            reasons.add("not_demand_navigation");
        }
        // During FINAL and FLARE a failed refresh gate means the descent curve is already
        // committed. In other phases the phase simply does not allow refreshing.
        if (!coastReady) {
            reasons.add(phase == Phase.FINAL || phase == Phase.FLARE
                    ? "descent_curve_committed"
                    : "phase_not_refreshable");
        }
        if (!alignedDynamically) {
            reasons.add("runway_alignment_unsettled");
        }
        if (!continuousCaptureReady) {
            reasons.add("capture_not_settled");
        }
        // Alignment and capture are settled, but the forecast lateral stop falls outside the
        // corridor.
        if (alignedDynamically && continuousCaptureReady && !captureSettled) {
            reasons.add("lateral_stopping_outside_corridor");
        }
        if (!heightSettled) {
            reasons.add("approach_height_unsettled");
        }
        // With raw braking missing, "confirmed_zero" marks a known shortfall; any other status
        // marks braking that could not be verified.
        if (rawBudgetMissing) {
            reasons.add("confirmed_zero".equals(runwayBudget.raw().brakingStatus())
                    ? "current_braking_shortfall"
                    : "current_braking_unverified");
        }
        if (runway != null && runway.runwayLimited()) {
            reasons.add("runway_below_minimum_speed");
        }
        // These reasons apply only when a candidate was actually planned. Otherwise `candidate` is
        // null.
        if (evaluated) {
            if (braking <= 0.0) {
                reasons.add("braking_unavailable");
            }
            if (!Double.isFinite(candidate.entryDistance())) {
                reasons.add("non_finite_approach_distance");
            } else if (candidate.entryDistance() > available + 1.0e-6) {
                reasons.add("approach_distance_exceeded");
            }
            if (candidate.speed() > previous + 1.0e-6 && rawAcceleration <= 0.0) {
                reasons.add("acceleration_unavailable");
            }
            // Tolerance is the larger of 0.05 or 0.5 %. Example: previous 40 gives 0.2, so a
            // rejected candidate up to 40.2 counts as keeping the accepted speed.
            if (!accepted
                    && candidate.speed() <= previous + speedRefreshTolerance(previous)) {
                reasons.add("accepted_speed_retained");
            }
            // Mirrors the 0.5 s wait that `refreshAccepted` requires after a runway limit
            // reduction.
            if (!accepted
                    && candidate.speed() > previous + speedRefreshTolerance(previous)
                    && runwayIncreasePending
                    && runwayIncreaseSeconds + 1.0e-9 < 0.5) {
                reasons.add("runway_limit_recovery_wait");
            }
            if (!accepted
                    && candidate.speed() > previous + speedRefreshTolerance(previous)
                    && recoveredSpeedCommitted) {
                reasons.add("recovered_speed_committed");
            }
        }
        String decision = accepted ? "accepted" : evaluated ? "rejected" : "not_evaluated";
        // The key leaves out time and values, so it changes only when phase, decision, reasons or
        // distance limitation change.
        candidateDiagnosticKey = phase + ":" + decision + ":" + reasons
                + ":" + (candidate == null ? "none" : candidate.distanceLimited());
        candidateDecision = "physicsTime=" + vehicle.physicsTimeSeconds()
                + ",phase=" + phase
                + ",evaluated=" + evaluated
                + ",decision=" + decision
                + ",reasons=" + reasons
                + ",previousSelected=" + previous
                + ",candidate=" + (candidate == null ? Double.NaN : candidate.speed())
                + ",requested=" + requested
                + ",nominal=" + nominalLandingSpeed
                + ",runwayMinimum=" + (runway == null
                ? landingSpeedPlan.minimum()
                : runway.minimum())
                + ",runwayMaximum=" + (runway == null
                ? landingSpeedPlan.maximum()
                : runway.maximum())
                + ",availableDistance=" + available
                + ",requiredDistance=" + (candidate == null
                ? Double.NaN
                : candidate.entryDistance())
                + ",acceleration=" + rawAcceleration
                + ",braking=" + braking
                + ",rawQueryMissing=" + rawBudgetMissing
                + ",brakingStatus=" + settings.axial().brakingStatus()
                + ",aligned=" + alignedDynamically
                + ",captureReady=" + continuousCaptureReady
                + ",settled=" + captureSettled
                + ",atHeight=" + heightSettled
                + ",distances=" + (candidate == null || candidate.diagnostics() == null
                ? "none"
                : candidate.diagnostics().selectedDistances());
        if (candidate != null) {
            candidateTrace = "physicsTime=" + vehicle.physicsTimeSeconds()
                    + ",source=refresh"
                    + ",plan=" + candidate.diagnostics();
        }
    }

    /**
     * Returns "none" until geometry exists. Angles are printed in degrees. It concatenates
     * geometry, intercept, recovery, capture, trajectory, speed, runway, budget, handoff, descent
     * and admission details, and appends the distance diagnostics only when diagnostics are
     * enabled.
     */
    String telemetry() {
        return geometry == null ? "none" : String.format(
                Locale.ROOT,
                "(glide=%d,height=%d,descent=%.2f,stable=%.2f,radius=%.2f,noseError=%.2f,trackError=%.2f,cross=%.2f,remaining=%.2f,relativeHeight=%.2f,speed=%.2f,actualSpeed=%.2f,speedCeiling=%.2f,reason=%s,interceptStage=%s,interceptReplans=%d,interceptRadius=%.2f,interceptSpeed=%.2f,%s,%s,goAround=%s,groundEvidence=%.2f,airborneEvidence=%.2f,velocityHandoff=%s,%s,headingRate=%.2f,%s,goAroundTrigger=(%s))",
                glideDegrees,
                height,
                geometry.descentLength(),
                geometry.stabilizationLength(),
                geometry.radius(),
                Math.toDegrees(lastNoseError),
                Math.toDegrees(lastTrackError),
                lastCross,
                lastRemaining,
                lastHeight,
                commandedSpeed,
                lastActualSpeed,
                lastSpeedCeiling,
                reason,
                entry.stage(),
                entry.replans(),
                entry.radius(),
                interceptSpeed,
                entry.details(),
                speedRecovery.telemetry(),
                goAroundControl == null ? "none" : goAroundControl.telemetry(),
                groundEvidenceSeconds,
                airborneEvidenceSeconds,
                velocityHandoff,
                headingRecovery.telemetry(),
                Math.toDegrees(headingRate),
                descentReserve.telemetry(),
                goAroundTrigger
        ) + "," + capture.telemetry() + String.format(
                Locale.ROOT,
                ",interceptStraight=(limit=%.2f,remaining=%.2f),touchdownSettling=(nearSeconds=%.2f,waitSeconds=%.2f)",
                straightLimit,
                straightRemaining,
                nearGroundSeconds,
                settlingSeconds
        ) + String.format(
                Locale.ROOT,
                ",landingTrajectory=(curveSpeed=%.3f,verticalTarget=%.3f,runwayRemaining=%.3f,stoppingDistance=%.3f)",
                curveSpeed,
                verticalCommand,
                runwayRemaining,
                runwayStoppingDistance
        ) + ",landingAirSpeed=" + landingSpeedPlan + ",speedChange="
                + "(" + speedChange + ")"
                + ",runwayRecovery=" + runwayRecovery
                + ",landingBudget=(" + landingBudgetDetail + ")" + String.format(
                        Locale.ROOT,
                        ",landingApproachSpeed=(nominal=%.2f,committed=%s,accelerationAllowed=%s)",
                        nominalLandingSpeed,
                        Double.isFinite(descentSpeed),
                        captureAccelerationAllowed
                ) + ",landingSpeedRestoration=" + speedRestoration.telemetry()
                + ",goAroundRunway=(waiting=" + goAroundAwaitingRunway
                + ",readySeconds=" + goAroundRunwayReadySeconds + ")"
                + ",landingExecutionBudget=(funded=" + executionFunded
                + ",requiredDistance=" + (executionPlan == null
                ? Double.NaN
                : executionPlan.entryDistance())
                + ",availableDistance=" + lastRemaining
                + ",responseSeconds=" + executionResponseSeconds
                + ",unfundedSeconds=" + unfundedSeconds
                + ",stallSeconds=" + unfundedStallSeconds
                + ",recovering=" + retainedPlanRecovery + ")" + String.format(
                        Locale.ROOT,
                        ",runwayHandoff=(cross=%.3f,lateralSpeed=%.3f,headingRate=%.3f,reserve=%.2f)",
                        handoffCross,
                        handoffLateral,
                        Math.toDegrees(handoffRate),
                        handoffReserve
                ) + String.format(
                        Locale.ROOT,
                        ",descentBudget=(acceleration=%.3f,responseSeconds=%.3f,contactSink=%.3f,flareLength=%.2f)",
                        geometry.budget().acceleration(),
                        geometry.budget().responseSeconds(),
                        geometry.touchdownSink(),
                        geometry.roundingLength()
                ) + (admission == null ? "" : String.format(
                Locale.ROOT,
                ",landingAdmission=(speed=%.2f,correctionDistance=%.2f,entryDistance=%.2f,distanceLimited=%s)",
                admission.speed(),
                admission.correctionDistance(),
                admission.entryDistance(),
                admission.distanceLimited()
        )) + distanceTelemetry();
    }

    /**
     * Convenience overload with a deceleration limit of 1.0.
     */
    Output update(
            FixedWingGuidance.Settings settings,
            NavigationVehicleStateSnapshot vehicle,
            Vector3d actualForward,
            Vector3d confirmedTouchdown,
            Vector3d confirmedParking,
            double approachSpeed,
            double tolerance
    ) {
        return update(
                settings,
                vehicle,
                actualForward,
                confirmedTouchdown,
                confirmedParking,
                approachSpeed,
                tolerance,
                1.0
        );
    }

    /**
     * Advances the automaton by one vehicle sample and returns the command. It either replays the
     * cached output or runs `updateInternal`, then fills in candidate skip diagnostics and
     * speed-change events. It applies landing pitch outside coasting, intercept velocity
     * smoothing, and a 15°/s nose slew in the landing phases, and finally caches inputs and output
     * for replay.
     */
    Output update(
            FixedWingGuidance.Settings settings,
            NavigationVehicleStateSnapshot vehicle,
            Vector3d actualForward,
            Vector3d confirmedTouchdown,
            Vector3d confirmedParking,
            double approachSpeed,
            double tolerance,
            double decelerationLimit
    ) {
        // A repeated sample with unchanged inputs replays the cached output. With an execution
        // source present, a new sample instance always recomputes.
        if ((settings.execution().source() == null
                || vehicle == acceptedSample)
                && vehicle.equals(acceptedSample)
                && settings.equals(acceptedSettings)
                && actualForward.equals(acceptedForward)
                && confirmedTouchdown.equals(acceptedTouchdown)
                && confirmedParking.equals(acceptedParking)
                && approachSpeed == acceptedSpeed
                && tolerance == acceptedTolerance
                && decelerationLimit == acceptedBraking
        ) {
            // A copy is returned so callers cannot change the cached vectors. A replay advances no
            // timers.
            return copy(acceptedOutput);
        }
        // Only the CAPTURE-to-FINAL promotion inside this step can set the flag again.
        approachStarted = false;
        // With diagnostics off the event is cleared every step. With them on it persists, so
        // `safetyKey` stays stable until the next transition.
        if (!NavigationTerminalDiagnostics.isEnabled()) {
            safetyEvent = "none";
        }
        // The selected speed before this step, reported as "old" if a speed-change event is
        // raised.
        double previousSelected = landingSpeedPlan == null
                ? Double.NaN
                : landingSpeedPlan.selected();
        // The intercept branch sets it again when needed, so no other phase inherits moving trim.
        interceptMovingTrim = false;
        Output output = updateInternal(
                settings,
                vehicle,
                actualForward,
                confirmedTouchdown,
                confirmedParking,
                approachSpeed,
                tolerance,
                decelerationLimit
        );
        // `updateInternal` presets an "early_phase_return" decision. When no refresh decision was
        // recorded, this refines the skip reason from the output and the phase.
        if (NavigationTerminalDiagnostics.isEnabled()
                && !candidateGatesCaptured) {
            String skipReason = output.groundRoll()
                    ? "ground_handoff"
                    : phase == Phase.GO_AROUND
                    ? "go_around_active"
                    : phase == Phase.GROUND_RECOVERY
                    ? "ground_recovery"
                    : phase == Phase.FLARE ? "flare_committed"
                    : phase == Phase.ALIGNMENT_RECOVERY ? "alignment_recovery"
                    : "early_phase_return";
            candidateDiagnosticKey = phase + ":not_evaluated:" + skipReason;
            candidateDecision = "physicsTime=" + vehicle.physicsTimeSeconds()
                    + ",phase=" + phase
                    + ",evaluated=false,decision=not_evaluated,reasons=["
                    + skipReason + "]";
        }
        // An event needs a move of more than 0.05. Example: 40.00 to 40.04 raises none, 40.00 to
        // 40.06 raises one and becomes the new reference.
        if (landingSpeedPlan != null
                && (!Double.isFinite(lastEventSelection)
                || Math.abs(lastEventSelection - landingSpeedPlan.selected()) > 0.05)) {
            lastEventSelection = landingSpeedPlan.selected();
            speedChangeSequence++;
            speedChange = "sequence=" + speedChangeSequence
                    + ",physicsTime=" + vehicle.physicsTimeSeconds()
                    + ",old=" + previousSelected
                    + ",new=" + landingSpeedPlan.selected()
                    + ",phase=" + phase
                    + ",reason=" + (phase == Phase.INTERCEPT
                    ? "intercept_admission"
                    : runwayTargetRestricted ? "runway_limit_reduced" : "joint_admission")
                    + ",brakingStatus=" + settings.axial().brakingStatus()
                    + ",braking=" + settings.axial().braking()
                    + ",response=" + settings.axial().responseSeconds()
                    + ",runwayRemaining=" + runwayRemaining;
        }
        // Ordinary demand guidance in FINAL before the descent starts flies level, so the landing
        // pitch is not applied there.
        boolean coasting = settings.demand() != null
                && settings.directOrbit() == null
                && phase == Phase.FINAL
                && !remainingBudget.descending();
        if (!output.groundRoll()
                && !coasting
                && (phase == Phase.FINAL
                || phase == Phase.FLARE
                || phase == Phase.ALIGNMENT_RECOVERY)) {
            // The landing pitch setting reshapes the nose in FINAL, FLARE and ALIGNMENT_RECOVERY
            // unless coasting or rolling on the ground.
            FixedWingLandingPitch pitch = new FixedWingLandingPitch(settings.landingPitchDegrees());
            output = new Output(
                    output.path(),
                    pitch.apply(output.nose()),
                    output.speed(),
                    output.bank(),
                    output.turn(),
                    output.touchdown(),
                    false
            );
        }
        // Rollout state survives only across consecutive runway-turn steps of the same intercept
        // plan. Any other phase, stage or replan count clears it.
        if (phase != Phase.INTERCEPT
                || output.groundRoll()
                || !entry.stage().equals("runway_turn")
                || entry.replans() != rolloutReplans
        ) {
            rollout.reset();
        }
        rolloutReplans = entry.replans();
        // Intercept velocity commands are smoothed toward the proposal. Outside INTERCEPT, handoff
        // and decrab state are cleared so a later intercept starts fresh.
        if (phase == Phase.INTERCEPT && !output.groundRoll()) {
            output = interceptVelocity(
                    settings,
                    vehicle,
                    velocity(vehicle),
                    actualForward,
                    output
            );
        } else {
            velocityHandoff = false;
            interceptDecrab = false;
            interceptDecrabReplans = -1;
        }
        // Limits nose heading change to 15°/s of the last step while keeping the output's pitch.
        // Example: a 0.05 s step allows 0.75°. `runwayNose` then keeps the heading within 3° of
        // the course.
        if (previousNose != null
                && (phase == Phase.FINAL
                || phase == Phase.FLARE
                || phase == Phase.ALIGNMENT_RECOVERY)
                && !output.groundRoll()) {
            double pitch = Math.asin(Math.max(-1, Math.min(1, output.nose().y)));
            Vector3d horizontal = FixedWingGuidance.steer(
                    previousNose,
                    output.nose(),
                    Math.toRadians(15) * lastStepSeconds
            ).mul(Math.cos(pitch));
            horizontal.y = Math.sin(pitch);
            if (phase != Phase.STABILIZE) {
                horizontal = runwayNose(horizontal);
            }
            output = new Output(
                    output.path(),
                    horizontal,
                    output.speed(),
                    output.bank(),
                    output.turn(),
                    output.touchdown(),
                    output.groundRoll()
            );
        }
        // Stored after all shaping so the next step's references match what was actually
        // commanded.
        previousVelocityTarget = new Vector3d(output.path()).mul(output.speed());
        previousNose = new Vector3d(output.nose());
        // The sample is kept by reference. When an execution source is present, replay requires
        // this same instance.
        acceptedSample = vehicle;
        acceptedSettings = settings;
        acceptedForward = copy(actualForward);
        acceptedTouchdown = copy(confirmedTouchdown);
        acceptedParking = copy(confirmedParking);
        acceptedSpeed = approachSpeed;
        acceptedTolerance = tolerance;
        acceptedBraking = decelerationLimit;
        acceptedOutput = copy(output);
        return output;
    }

    /**
     * Runs one full guidance step and returns the raw command before the shaping in `update`.
     * Order matters: timing and resume come first, then reset detection, runway and braking
     * budgets, speed planning, geometry, measured errors and intercept speed review. Admissions
     * and ground checks follow, then descent funding, recovery and abort checks, and finally the
     * branch for the current phase.
     */
    private Output updateInternal(
            FixedWingGuidance.Settings settings,
            NavigationVehicleStateSnapshot vehicle,
            Vector3d actualForward,
            Vector3d confirmedTouchdown,
            Vector3d confirmedParking,
            double approachSpeed,
            double tolerance,
            double decelerationLimit
    ) {
        var actualPosition = new Vector3d(
                vehicle.positionX(),
                vehicle.positionY(),
                vehicle.positionZ()
        );
        var actualVelocity = new Vector3d(
                vehicle.worldVelocityX(),
                vehicle.worldVelocityY(),
                vehicle.worldVelocityZ()
        );
        // Velocity along the aircraft nose, used for bank limits, braking and acceleration
        // queries.
        double longitudinalVelocity = actualVelocity.dot(actualForward);
        // Assume an early return until a refresh decision is recorded later in the step.
        if (NavigationTerminalDiagnostics.isEnabled()) {
            candidateDecision = "physicsTime=" + vehicle.physicsTimeSeconds()
                    + ",phase=" + phase
                    + ",evaluated=false,decision=not_evaluated,reasons=[early_phase_return]";
            candidateDiagnosticKey = phase + ":not_evaluated:early_phase_return";
        } else {
            candidateDecision = "none";
            candidateDiagnosticKey = "disabled";
        }
        candidateTrace = "none";
        candidateGatesCaptured = false;
        // Zero on the first step, after a backwards clock, or after a gap longer than 0.25 s.
        double dt = stepTime(vehicle);
        // With execution limits available, limits are restricted to those planned before the pause
        // and the resume completes. Without them, the three pre-descent phases hold the measured
        // track for up to one second, then go around. Later phases keep `resumePending` set and
        // continue.
        if (resumePending) {
            if (settings.execution().available()) {
                settings = settings.withExecution(FixedWingExecutionBudget.restrictForResume(
                        settings.execution(),
                        lastPlanningLimits
                ));
                resumePending = false;
            } else if (phase == Phase.INTERCEPT
                    || phase == Phase.CAPTURE
                    || phase == Phase.STABILIZE
            ) {
                if (vehicle.physicsTimeSeconds() - resumeTime > 1.0) {
                    goAround("resume_execution_unavailable");
                } else {
                    // Hold the current track briefly until execution evidence returns.
                    remainingBudget.interrupt();
                    lastStepSeconds = 0.0;
                    // Horizontal velocity under 1 m/s has no reliable direction, so the nose
                    // heading is used instead.
                    Vector3d direction = new Vector3d(actualVelocity.x, 0, actualVelocity.z);
                    if (direction.lengthSquared() < 1) {
                        direction.set(actualForward.x, 0, actualForward.z);
                    }
                    direction.normalize();
                    return new Output(
                            direction,
                            new Vector3d(actualForward),
                            Math.max(0, Math.hypot(actualVelocity.x, actualVelocity.z)),
                            0,
                            FixedWingGuidance.OrbitFeedForward.NONE,
                            false,
                            false
                    );
                }
            }
        }
        // Limits seen while a resume is still pending are not recorded as planning limits.
        if (!resumePending) {
            lastPlanningLimits = settings.execution();
        }
        // The go-around branch zeroes this when it hands back to intercept in the same step, so
        // speed is not slewed twice.
        double speedDt = dt;
        // A missing touchdown, a 0.75 m move of either runway point, or a change in height, glide
        // or stabilization setting restarts the whole approach. Checking touchdown for null first
        // keeps the distance calls from running on the first step.
        boolean reset = touchdown == null
                || touchdown.distance(confirmedTouchdown) > 0.75
                || parking.distance(confirmedParking) > 0.75
                || height != settings.approachHeight()
                || glideDegrees != settings.glideDegrees()
                || stabilizationDistance != settings.stabilizationDistance();
        if (reset) {
            verticalCommand = Double.NaN;
            curveSpeed = Double.NaN;
            descentSpeed = Double.NaN;
            executionPlan = null;
            admission = null;
            executionFunded = true;
            retainedPlanRecovery = false;
            unfundedSeconds = 0.0;
            executionResponseSeconds = Double.NaN;
            landingBudget.reset();
            remainingBudget.reset();
            previousRunwayIssue = "none";
            runwayIncreasePending = false;
            runwayIncreaseSeconds = 0.0;
            runwayIncreaseMaximum = Double.NaN;
            interceptRunwayRecoverySeconds = 0.0;
            interceptRunwayRecoveryMaximum = Double.NaN;
            recoveredSpeedCommitted = false;
            speedRestoration.reset();
        }
        // Taken from the raw limits before `landingBudget.resolve` may substitute an effective
        // braking value.
        boolean brakingBudgetMissing = settings.demand() != null && settings.axial().braking() <= 0.0;
        FixedWingAxialBudget.Limits rawLanding = settings.axial();
        settings = landingBudget.resolve(settings, vehicle);
        landingBudgetStatus = rawLanding.brakingStatus() + ":" + settings.axial().brakingStatus();
        landingBudgetDetail = "rawStatus=" + rawLanding.brakingStatus()
                + ",effectiveStatus=" + settings.axial().brakingStatus()
                + ",rawBraking=" + rawLanding.braking()
                + ",effectiveBraking=" + settings.axial().braking()
                + ",response=" + settings.axial().responseSeconds();
        Vector3d toParking = new Vector3d(confirmedParking).sub(confirmedTouchdown);
        toParking.y = 0;
        double parkingDistance = toParking.length();
        // Distance already rolled past touchdown counts only in FINAL, FLARE and GROUND_RECOVERY.
        // Example: runway 1200 m and 300 m past touchdown in FINAL leaves 900 m; in INTERCEPT 1200
        // m remain.
        boolean hasRunway = phase == Phase.FINAL
                || phase == Phase.FLARE
                || phase == Phase.GROUND_RECOVERY;
        double traveled = hasRunway && parkingDistance > 0
                ? Math.max(
                0,
                new Vector3d(actualPosition).sub(confirmedTouchdown).dot(toParking) / parkingDistance
        )
                : 0;
        runwayRemaining = Math.max(0, parkingDistance - traveled);
        // The budget sees both the raw axial limits and the resolved settings, so it can tell a
        // real shortfall from a substituted value.
        runwayBudget = FixedWingRunwayBudget.evaluate(
                settings.withAxial(rawLanding),
                settings,
                runwayRemaining,
                approachSpeed,
                decelerationLimit
        );
        landingSpeedPlan = runwayBudget.limit();
        runwayTargetRestricted = false;
        runwayStoppingDistance = FixedWingLandingSpeed.stoppingDistance(
                settings,
                actualVelocity.length(),
                decelerationLimit
        );
        // Initialized on reset or when unset, then only ratcheted down by the current maximum.
        if (reset || !Double.isFinite(interceptRunwayMaximum)) {
            interceptRunwayMaximum = landingSpeedPlan.maximum();
        }
        interceptRunwayMaximum = Math.min(interceptRunwayMaximum, landingSpeedPlan.maximum());
        // A higher runway limit during intercept must hold for half a second before the
        // admission is rebuilt with it.
        boolean runwayIncreaseEligible = phase == Phase.INTERCEPT
                && admission != null
                && !Double.isFinite(descentSpeed)
                && !brakingBudgetMissing
                && runwayBudget.effectiveLimitAvailable()
                && FixedWingSegmentSpeed.acceleration(
                        settings,
                        actualVelocity.length(),
                        decelerationLimit
                ) > 0.0
                && landingSpeedPlan.maximum() > interceptRunwayMaximum
                + speedRefreshTolerance(interceptRunwayMaximum)
                && landingSpeedPlan.selected() > admission.speed()
                + speedRefreshTolerance(admission.speed());
        // The timer counts only consecutive eligible steps and drops to zero on the first step
        // that is not eligible.
        interceptRunwayRecoverySeconds = runwayIncreaseEligible
                ? interceptRunwayRecoverySeconds + dt : 0.0;
        // The smallest maximum seen during the wait is what gets adopted, so a brief spike cannot
        // raise the limit.
        interceptRunwayRecoveryMaximum = runwayIncreaseEligible
                ? Math.min(
                Double.isFinite(interceptRunwayRecoveryMaximum)
                        ? interceptRunwayRecoveryMaximum
                        : Double.POSITIVE_INFINITY,
                landingSpeedPlan.maximum()
        )
                : Double.NaN;
        // Example: at 0.05 s per step, ten eligible steps in a row reach 0.5 s.
        boolean rebuildEntryAdmission = interceptRunwayRecoverySeconds + 1.0e-9 >= 0.5;
        if (rebuildEntryAdmission) {
            interceptRunwayMaximum = interceptRunwayRecoveryMaximum;
            interceptRunwayRecoverySeconds = 0.0;
            landingSpeedPlan = withRunwayMaximum(landingSpeedPlan, interceptRunwayMaximum);
            interceptRunwayRecoveryMaximum = Double.NaN;
        }
        // With unchanged inputs and an uncommitted admission, the selection is held at the
        // admitted speed and clamped into the runway minimum. This stops the speed from drifting
        // up before a rebuild.
        if (!reset
                && approachSpeed == acceptedSpeed
                && admission != null
                && !Double.isFinite(descentSpeed)
                && !rebuildEntryAdmission
        ) {
            landingSpeedPlan = withDescentSpeed(
                    landingSpeedPlan,
                    Math.max(landingSpeedPlan.minimum(), Math.min(
                            landingSpeedPlan.selected(),
                            admission.speed()
                    ))
            );
        }
        // The nominal speed is the runway selection before any committed descent speed overrides
        // it.
        nominalLandingSpeed = landingSpeedPlan.selected();
        if (Double.isFinite(descentSpeed)) {
            // A committed descent speed follows runway limits downward at once; raising it waits
            // for a sustained higher limit.
            double unrestrictedDescentSpeed = descentSpeed;
            descentSpeed = runwayBudget.restrict(descentSpeed);
            runwayTargetRestricted = descentSpeed < unrestrictedDescentSpeed - 1.0e-9;
            if (runwayTargetRestricted) {
                remainingBudget.accept(descentSpeed);
                runwayIncreasePending = true;
                runwayIncreaseSeconds = 0.0;
                runwayIncreaseMaximum = Double.NaN;
            } else if (runwayIncreasePending) {
                // An increase counts only while raw braking exists, the effective limit is usable,
                // and the runway maximum exceeds the committed speed by more than the refresh
                // tolerance.
                boolean possibleIncrease = !brakingBudgetMissing
                        && runwayBudget.effectiveLimitAvailable()
                        && runwayBudget.limit().maximum() > descentSpeed
                        + speedRefreshTolerance(descentSpeed);
                runwayIncreaseSeconds = possibleIncrease
                        ? runwayIncreaseSeconds + dt : 0.0;
                runwayIncreaseMaximum = possibleIncrease
                        ? Math.min(
                        Double.isFinite(runwayIncreaseMaximum)
                                ? runwayIncreaseMaximum
                                : Double.POSITIVE_INFINITY,
                        runwayBudget.restorationMaximum(runwayBudget.limit().maximum())
                )
                        : Double.NaN;
            }
            landingSpeedPlan = withDescentSpeed(landingSpeedPlan, descentSpeed);
        }
        // Before commitment the landing speed is the lower of the admitted and nominal speeds, but
        // never below the runway minimum. After commitment it is the selected, committed value.
        double speedAtGround = !Double.isFinite(descentSpeed) && admission != null
                ? Math.max(landingSpeedPlan.minimum(), Math.min(
                admission.speed(),
                nominalLandingSpeed
        ))
                : landingSpeedPlan.selected();
        // The approach speed request never falls below the runway minimum.
        approachSpeed = Math.max(approachSpeed, landingSpeedPlan.minimum());
        // Braking is queried at the forward speed, but at least the runway minimum.
        double landingBrake = FixedWingLandingSpeed.braking(
                settings,
                Math.max(landingSpeedPlan.minimum(), longitudinalVelocity),
                decelerationLimit
        );
        // During capture the reduced capture request applies until `approachSpeed` releases the
        // full speed.
        double activeApproachSpeed =
                phase == Phase.CAPTURE || phase == Phase.STABILIZE
                        ? (captureSpeedReleased
                                ? approachSpeed
                                : FixedWingLandingSpeed.captureRequest(settings, approachSpeed))
                        : approachSpeed;
        // Bank is limited for the current forward speed. Settings are narrowed to that limit for
        // all later planning in this step.
        double maximumBank = Math.toDegrees(FixedWingGuidance.bankLimitRadians(
                settings,
                Math.max(0.0, longitudinalVelocity)
        ));
        var preparationSettings = settings.withLimits(
                Math.min(settings.bankDegrees(), maximumBank),
                settings.climbDegrees()
        );
        settings = preparationSettings;
        // Retained entry speed is the intercept speed capped by the entry's turn speed limit.
        double retainedEntrySpeed = Double.isFinite(interceptSpeed)
                ? Math.min(interceptSpeed, entry.turnSpeedLimit())
                : approachSpeed;
        // On the intercept straight, geometry uses the retained entry speed. Elsewhere it uses the
        // larger of the relevant commanded speed and the measured horizontal speed, so turns are
        // sized for what the aircraft is actually flying.
        double geometrySpeed = entry.onStraight()
                && phase == Phase.INTERCEPT
                && Double.isFinite(interceptSpeed)
                ? Math.min(approachSpeed, retainedEntrySpeed)
                : Math.max(
                phase == Phase.INTERCEPT && Double.isFinite(interceptSpeed)
                        ? Math.min(approachSpeed, Math.max(
                        retainedEntrySpeed,
                        commandedSpeed
                ))
                        : Math.max(activeApproachSpeed, Double.isFinite(commandedSpeed)
                        ? commandedSpeed : 0.0),
                Math.hypot(actualVelocity.x, actualVelocity.z)
        );
        // Candidate geometry for this step. It is adopted on reset, when the envelope grows, or
        // later through admissions.
        var geometryPreparation = FixedWingLandingSpeed.geometry(
                settings,
                geometrySpeed,
                speedAtGround,
                landingBrake
        );
        // A materially larger turn radius replaces the intercept geometry immediately.
        boolean envelopeIncreased = geometry != null
                && phase == Phase.INTERCEPT
                && geometryPreparation.radius() - geometry.radius()
                > Math.max(2, geometry.radius() * 0.2);
        // Initial build: stores the runway, checks it is level, sizes the geometry and gate, and
        // returns every phase, recovery and reference field to the start of an intercept.
        if (reset) {
            touchdown = new Vector3d(confirmedTouchdown);
            parking = new Vector3d(confirmedParking);
            course = new Vector3d(parking).sub(touchdown);
            course.y = 0;
            // Throws IllegalArgumentException when the horizontal runway length is below the
            // tolerance or the two ends differ in height by more than it.
            if (course.length() < tolerance || Math.abs(parking.y - touchdown.y) > tolerance) {
                throw new IllegalArgumentException("fixed_wing_landing_requires_level_runway");
            }
            course.normalize();
            height = settings.approachHeight();
            glideDegrees = settings.glideDegrees();
            stabilizationDistance = settings.stabilizationDistance();
            geometry = geometryPreparation;
            gate = new Vector3d(touchdown).fma(-geometry.gateDistance(), course);
            gate.y += height;
            resetEntry();
            // Set to one so a smaller geometry can be adopted on the very next intercept step.
            geometryReview = 1;
            phase = Phase.INTERCEPT;
            stableSeconds = 0;
            speedRecovery.reset();
            reason = "intercept";
            interceptRunwayMaximum = runwayBudget.limit().maximum();
            goAroundControl = null;
            goAroundStart = null;
            goAroundTrigger = "none";
            velocityHandoff = false;
            airborneEvidenceSeconds = 0;
            groundEvidenceSeconds = 0;
            goAroundAwaitingRunway = false;
            goAroundRunwayReadySeconds = 0;
            previousNose = null;
            previousVelocityTarget = null;
            headingRecovery.reset();
            descentReserve.reset();
            noseMotion.reset();
            settlingSeconds = 0;
            nearGroundSeconds = 0;
            previousHeight = Double.NaN;
        }
        if (envelopeIncreased && !reset) {
            geometry = geometryPreparation;
            gate = new Vector3d(touchdown).fma(-geometry.gateDistance(), course);
            gate.y += height;
            entry.envelopeExpanded();
            geometryReview = 0;
        }
        geometryReview += dt;
        interceptReview += dt;
        // `along` is negative before touchdown, so `remaining` is positive on approach. `corridor`
        // is the horizontal offset from the centerline.
        Vector3d relative = new Vector3d(actualPosition).sub(touchdown);
        double along = relative.dot(course);
        double remaining = -along;
        double relativeHeight = actualPosition.y - touchdown.y;
        Vector3d corridor = new Vector3d(relative);
        corridor.y = 0;
        corridor.fma(-along, course);
        // Signed nose error against the course. Its sign later orients heading rate for heading
        // recovery and the descent reserve.
        double noseError = FixedWingGuidance.headingError(course, actualForward);
        double absoluteNoseError = Math.abs(noseError);
        headingRate = headingRate(vehicle, actualForward);
        transition.advance(
                vehicle.physicsTimeSeconds(),
                vehicle.sampledNanos(),
                touchdown,
                0,
                0.75
        );
        // Track error is zero below 1 m/s horizontal speed, where the velocity direction is
        // meaningless.
        double trackError = Math.hypot(actualVelocity.x, actualVelocity.z) < 1.0
                ? 0
                : Math.abs(FixedWingGuidance.headingError(actualVelocity, course));
        Quaterniond attitude = new Quaterniond(
                vehicle.quaternionX(),
                vehicle.quaternionY(),
                vehicle.quaternionZ(),
                vehicle.quaternionW()
        );
        // Vertical component of the body up axis, the cosine of the total tilt. Level flight gives
        // 1.
        double upWorldY = attitude.transform(new Vector3d(0, 1, 0)).y;
        // Stored for telemetry, safety context and for `approachSpeed`, which reads last values
        // rather than parameters.
        lastNoseError = absoluteNoseError;
        lastTrackError = trackError;
        lastCross = corridor.length();
        lastRemaining = remaining;
        lastHeight = relativeHeight;
        updateSafetyContext(vehicle, actualVelocity.length(), speedAtGround);
        // Reference built from the last command and nose motion. A zero step falls back to 0.05 s.
        FixedWingRunwayIntercept.Reference measuredReference = previousVelocityTarget == null
                ? null
                : new FixedWingRunwayIntercept.Reference(
                previousVelocityTarget,
                noseMotion.bank(),
                noseMotion.bankRate(),
                noseMotion.bankAcceleration(),
                dt > 0.0 ? dt : 0.05
        );
        // Stopping is ready when execution limits exist, stopping is available or the yaw rate is
        // already zero, and the stop time for the current rate is finite.
        var continuousStopping = settings.execution().headingStopping();
        boolean continuousStoppingReady = settings.execution().available()
                && (continuousStopping.available()
                || Math.abs(headingRate) <= 1.0e-9)
                && Double.isFinite(continuousStopping.stopSeconds(headingRate));
        if (phase == Phase.INTERCEPT) {
            // Turn radius at the larger of rotation speed and the approach speed.
            double turnCapability = FixedWingGuidance.turnRadius(
                    preparationSettings,
                    Math.max(settings.performance().vr(), approachSpeed)
            );
            // After one second, a radius more than 20 % above or 15 % below the last review counts
            // as a change. Example: 200 m triggers above 240 m or below 170 m.
            boolean turnReachabilityChanged = interceptReview >= 1.0
                    && Double.isFinite(interceptCapability)
                    && (turnCapability > interceptCapability * 1.2
                    || turnCapability < interceptCapability * 0.85);
            var stopping = settings.execution().headingStopping();
            boolean brakingChanged = interceptReview >= 1.0
                    && stopping.available()
                    && interceptStopping.available()
                    && (brakingChanged(
                            interceptStopping.positiveBrake(),
                            stopping.positiveBrake()
            )
                    || brakingChanged(
                            interceptStopping.negativeBrake(),
                            stopping.negativeBrake()
            )
                    || Math.abs(stopping.delaySeconds()
                    - interceptStopping.delaySeconds()) > 0.05);
            // Reviews continue while the intercept is still planning, or every second on the
            // straight while a requested increase is still waiting for approval.
            boolean continuousReview = entry.stage().equals("plan")
                    || interceptReview >= 1.0 && entry.onStraight()
                    && interceptSpeedReviewPending;
            // The speed is rechosen on first use, on turn or braking change, on a pending review,
            // on a runway rebuild, when the approach request moves by more than the larger of 1 or
            // 5 %, or when the current speed is below min(approach speed, 1.05·vr).
            if (!Double.isFinite(interceptSpeed)
                    || turnReachabilityChanged
                    || brakingChanged
                    || continuousReview
                    || rebuildEntryAdmission
                    || Math.abs(approachSpeed - interceptRequest) > Math.max(1, approachSpeed * 0.05)
                    || interceptSpeed < Math.min(approachSpeed, settings.performance().vr() * 1.05)) {
                double selected = FixedWingInterceptSpeed.choose(
                        preparationSettings,
                        actualPosition,
                        actualForward,
                        actualVelocity,
                        touchdown,
                        course,
                        approachSpeed,
                        landingBrake,
                        speedAtGround,
                        tolerance
                ).speed();
                // A first choice or a decrease is taken directly. An increase above the capped
                // current speed must pass the entry's own reachability review.
                boolean accepted = !Double.isFinite(interceptSpeed)
                        || selected <= Math.min(interceptSpeed, entry.turnSpeedLimit())
                        || entry.reviewSpeedIncrease(
                        settings,
                        actualPosition,
                        actualForward,
                        actualVelocity,
                        gate,
                        course,
                        selected,
                        Math.min(interceptSpeed, entry.turnSpeedLimit()),
                        commandedSpeed,
                        headingRate,
                        measuredReference,
                        new FixedWingRunwayIntercept.Station(
                                touchdown,
                                landingSpeedPlan,
                                tolerance,
                                FixedWingSegmentSpeed.acceleration(
                                        settings,
                                        actualVelocity.length(),
                                        landingBrake
                                ),
                                landingBrake,
                                dt > 0.0 ? dt : 0.05
                        )
                );
                if (accepted) {
                    interceptSpeed = selected;
                }
                // A rejected increase stays pending so the straight-leg review asks again.
                interceptSpeedReviewPending = !accepted;
                interceptRequest = approachSpeed;
                interceptCapability = turnCapability;
                interceptReview = 0.0;
                interceptStopping = stopping;
            }
        }
        // Within 20° of nose and track and within max(4, 3×tolerance) of the centerline, the
        // aircraft can hand off without an intercept turn.
        boolean directHandoff = absoluteNoseError <= Math.toRadians(20.0)
                && trackError <= Math.toRadians(20.0)
                && corridor.length() <= Math.max(4.0, 3.0 * tolerance);
        // In INTERCEPT, the turn geometry is lost when no capture is available and no direct
        // handoff exists, or while still planning the aircraft is misaligned by over 20° or has
        // reached touchdown.
        boolean turnGeometryLost = phase == Phase.INTERCEPT
                && ((!entry.captureAvailable() && !directHandoff)
                || entry.stage().equals("plan")
                && (absoluteNoseError > Math.toRadians(20.0)
                || trackError > Math.toRadians(20.0)
                || remaining <= 0));
        // Admission is planned before the descent speed is committed, or during retained-plan
        // recovery. Touchdown must still lie ahead, unless the turn geometry is lost.
        if ((phase == Phase.INTERCEPT
                || phase == Phase.CAPTURE
                || phase == Phase.STABILIZE)
                && (!Double.isFinite(descentSpeed)
                || retainedPlanRecovery)
                && (remaining > 0 || turnGeometryLost)
        ) {
            boolean directApproach = absoluteNoseError <= Math.toRadians(20)
                    && trackError <= Math.toRadians(20.0);
            // A misaligned intercept must still fly the admitted entry distance, so the response
            // distance is at least that.
            double responseDistance = phase == Phase.INTERCEPT
                    && !directApproach
                    && admission != null
                    && Double.isFinite(admission.entryDistance())
                    ? Math.max(remaining, admission.entryDistance())
                    : remaining;
            // With a finite turn limit, the admission speed is the larger of the capped intercept
            // speed and the current horizontal or commanded speed.
            double admissionSpeed = Double.isFinite(entry.turnSpeedLimit())
                    ? Math.max(
                    Math.min(interceptSpeed, entry.turnSpeedLimit()),
                    Math.max(Math.hypot(actualVelocity.x, actualVelocity.z), Double.isFinite(commandedSpeed)
                            ? commandedSpeed
                            : 0.0)
            )
                    : interceptSpeed;
            // On the straight, the forecast arrival speed at the handoff replaces that estimate.
            if (entry.onStraight()) {
                admissionSpeed = entry.arrivalSpeed(
                        preparationSettings,
                        actualPosition,
                        Math.min(interceptSpeed, entry.turnSpeedLimit()),
                        Math.hypot(actualVelocity.x, actualVelocity.z),
                        Double.isFinite(commandedSpeed) ? commandedSpeed : Math.hypot(
                                actualVelocity.x,
                                actualVelocity.z
                        ),
                        landingBrake
                );
            }
            // A lost turn forecasts the handoff state after a turn at the admission speed.
            // Otherwise the current offset, velocity and heading rate are used as the handoff.
            FixedWingRunwayHandoff forecastHandoff = turnGeometryLost
                    ? entry.handoff(
                            settings,
                            actualPosition,
                            actualForward,
                            actualVelocity,
                            course,
                            admissionSpeed,
                            FixedWingApproachGeometry.plan(
                                    settings,
                                    admissionSpeed,
                                    speedAtGround,
                                    landingBrake
                            ).radius(),
                            headingRate
            )
                    : new FixedWingRunwayHandoff(corridor, actualVelocity, headingRate);
            double admissionAcceleration = FixedWingSegmentSpeed.acceleration(
                    settings,
                    forecastHandoff.velocity().length(),
                    landingBrake
            );
            FixedWingLandingSpeed.Plan admissionRunway = landingSpeedPlan;
            // Without ready heading stopping, acceleration is limited to what the capture can
            // restore toward the candidate speed, unless that speed is already attained.
            if (!turnGeometryLost && !continuousStoppingReady) {
                double actionSpeedCandidate = retainedPlanRecovery
                        ? speedAtGround
                        : admissionRunway.selected();
                FixedWingCaptureAcceleration.Restoration actionRestoration =
                        captureAdmissionRestoration(
                                settings,
                                corridor,
                                actualVelocity,
                                actualForward,
                                actionSpeedCandidate,
                                tolerance,
                                admissionAcceleration
                        );
                admissionAcceleration = actionSpeedCandidate <= actionRestoration.attainedSpeed() + 1.0e-9
                        ? admissionAcceleration : Math.min(
                        admissionAcceleration,
                        actionRestoration.acceleration()
                );
                if (admissionAcceleration <= 0.0) {
                    // Without acceleration the admission may only select a speed the capture can attain.
                    admissionRunway = withDescentSpeed(
                            admissionRunway,
                            Math.max(
                                    admissionRunway.minimum(),
                                    Math.min(admissionRunway.selected(), actionRestoration.attainedSpeed())
                            )
                    );
                }
            }
            // Four cases: retained recovery after a lost turn, retained recovery keeping the
            // committed speed, a fresh plan after a lost turn, and a fresh plan from the runway
            // selection.
            admission = retainedPlanRecovery
                    ? turnGeometryLost
                    ? FixedWingLandingAdmission.afterTurn(
                            settings,
                            landingSpeedPlan,
                            course,
                            forecastHandoff,
                            tolerance,
                            admissionAcceleration,
                            landingBrake
            )
                    : FixedWingLandingAdmission.retained(
                            settings,
                            speedAtGround,
                            course,
                            forecastHandoff.cross(),
                            forecastHandoff.velocity(),
                            forecastHandoff.headingRate(),
                            tolerance,
                            responseDistance,
                            admissionAcceleration,
                            landingBrake,
                            null,
                            measuredReference,
                            actualForward
            )
                    : turnGeometryLost
                    ? FixedWingLandingAdmission.afterTurn(
                            settings,
                            landingSpeedPlan,
                            course,
                            forecastHandoff,
                            tolerance,
                            admissionAcceleration,
                            landingBrake,
                            remaining
            )
                    : FixedWingLandingAdmission.plan(
                            settings,
                            admissionRunway,
                            course,
                            forecastHandoff.cross(),
                            forecastHandoff.velocity(),
                            forecastHandoff.headingRate(),
                            tolerance,
                            responseDistance,
                            admissionAcceleration,
                            landingBrake,
                            null,
                            measuredReference,
                            actualForward
            );
            recordAdmissionDiagnostics(
                    admission,
                    vehicle,
                    turnGeometryLost ? "after_turn" : "initial_admission"
            );
            // The admitted speed becomes this step's landing speed and the plan's selection.
            speedAtGround = admission.speed();
            landingSpeedPlan = withDescentSpeed(landingSpeedPlan, speedAtGround);
            acceptedAcceleration = admissionAcceleration;
            if (rebuildEntryAdmission) {
                interceptSpeedReviewPending = true;
            }
            // During intercept only the vertical profile is taken, keeping the current turn radius
            // and stabilization length.
            var vertical = admission.geometry();
            geometry = phase == Phase.INTERCEPT
                    ? vertical.withHorizontal(geometry.radius(), geometry.stabilizationLength())
                    : vertical;
            // The gate sits at the larger of the admitted entry distance and descent plus the
            // stabilization or correction distance. Example: entry 900, descent 600, stabilization
            // 200, correction 250 gives max(900, 850) = 900.
            double commitDistance = Math.max(
                    admission.entryDistance(),
                    geometry.descentLength()
                            + Math.max(geometry.stabilizationLength(), admission.correctionDistance())
            );
            if (Double.isFinite(commitDistance)) {
                gate.set(touchdown).fma(-commitDistance, course);
            }
            // The gate height is reset even when a non-finite distance left its horizontal
            // position unchanged.
            gate.y = touchdown.y + height;
        }
        // Clear for touchdown means nose and track both within five degrees and the offset within
        // the tolerance.
        boolean alignedAndTouchdownClear = absoluteNoseError <= ALIGNMENT_TOLERANCE
                && trackError <= ALIGNMENT_TOLERANCE
                && corridor.length() <= tolerance;
        // Within 0.5 m of runway height, vertical speed at most 1 m/s, nose within 15° of
        // horizontal and up axis within 20° of vertical.
        boolean groundPose = Math.abs(relativeHeight) <= 0.5
                && Math.abs(actualVelocity.y) <= 1.0
                && Math.abs(actualForward.y) < Math.sin(Math.toRadians(15))
                && upWorldY > Math.cos(Math.toRadians(20));
        // From the tolerance before touchdown up to the parking point.
        boolean touchdownCorridor = along >= -tolerance
                && along <= parking.distance(touchdown);
        // Rollout allows a longer lead before touchdown (half a second of approach speed), a
        // looser lateral bound, and 25° of nose and track error.
        boolean rolloutCorridor = along >= -Math.max(tolerance, approachSpeed * 0.5)
                && along <= parking.distance(touchdown)
                && corridor.length() <= Math.max(4.0, 2.0 * tolerance)
                && absoluteNoseError <= Math.toRadians(25)
                && trackError <= Math.toRadians(25);
        groundEvidenceSeconds = groundPose && rolloutCorridor ? groundEvidenceSeconds + dt : 0.0;
        // Contact in FLARE needs alignment, the rollout corridor, 0 to 1 m above the runway,
        // vertical speed between -1 and 0.25 m/s, a level attitude, and height not rising by more
        // than 0.03 m since the last step.
        boolean touchdownContact = phase == Phase.FLARE
                && alignedAndTouchdownClear
                && rolloutCorridor
                && relativeHeight >= 0
                && relativeHeight <= 1.0
                && actualVelocity.y >= -1.0
                && actualVelocity.y <= 0.25
                && Math.abs(actualForward.y) < Math.sin(Math.toRadians(15))
                && upWorldY > Math.cos(Math.toRadians(20))
                && (!Double.isFinite(previousHeight) || relativeHeight <= previousHeight + 0.03);
        nearGroundSeconds = touchdownContact ? nearGroundSeconds + dt : 0.0;
        previousHeight = relativeHeight;
        // During a go-around, ground contact must persist before it counts.
        boolean groundShortcutAdmitted = phase != Phase.GO_AROUND
                || groundEvidenceSeconds + 1.0e-9 >= 0.35;
        // Speed ceiling for the remaining distance, recomputed later once the geometry is rebuilt.
        double speedCeiling = FixedWingLandingSpeed.ceiling(
                geometry,
                approachSpeed,
                speedAtGround,
                landingBrake,
                settings.gravity(),
                remaining,
                actualVelocity.length()
        );
        lastActualSpeed = actualVelocity.length();
        lastForwardSpeed = longitudinalVelocity;
        lastSpeedCeiling = speedCeiling;
        // Aligned and settled on the runway, so control passes to the ground roll. The velocity
        // command is kept but scaled down to the measured speed if it exceeds it by more than the
        // speed tolerance, so the handoff never asks for more speed.
        if (groundPose
                && touchdownCorridor
                && alignedAndTouchdownClear
                && groundShortcutAdmitted
        ) {
            speedRecovery.reset();
            goAroundControl = null;
            Vector3d command = previousVelocityTarget == null
                    ? new Vector3d(actualVelocity)
                    : new Vector3d(previousVelocityTarget);
            if (command.length() > actualVelocity.length()
                    + FixedWingLandingSpeed.speedTolerance(landingSpeedPlan.minimum())) {
                command.mul(actualVelocity.length() / Math.max(0.01, command.length()));
            }
            commandedSpeed = command.length();
            // Both flags are set. Near-zero command speed falls back to the course direction.
            return output(
                    commandedSpeed > 0.01 ? command.div(commandedSpeed) : new Vector3d(course),
                    new Vector3d(course),
                    commandedSpeed,
                    0,
                    true,
                    true
            );
        }
        // On the ground in the rollout corridor but not aligned: switch to ground recovery and
        // abandon the intercept and speed recovery.
        if (groundPose
                && !alignedAndTouchdownClear
                && rolloutCorridor
                && groundShortcutAdmitted
                && phase != Phase.GROUND_RECOVERY
        ) {
            phase = Phase.GROUND_RECOVERY;
            reason = "near_ground_alignment";
            resetEntry();
            speedRecovery.reset();
            goAroundControl = null;
            airborneEvidenceSeconds = 0;
        }
        // Ground recovery returns to the air with a go-around when the height is more than 1.5 m
        // off the runway, or after 0.15 s spent more than 0.75 m up. Otherwise it steers along the
        // centerline at zero speed.
        if (phase == Phase.GROUND_RECOVERY) {
            boolean clearAirborne = Math.abs(relativeHeight) > 1.5;
            airborneEvidenceSeconds = relativeHeight > 0.75
                    ? airborneEvidenceSeconds + dt : 0.0;
            if (clearAirborne || airborneEvidenceSeconds + 1.0e-9 >= 0.15) {
                goAround(relativeHeight < -1.5
                        ? "ground_recovery_below_runway"
                        : "ground_recovery_airborne");
                previousVelocityTarget = null;
                previousNose = new Vector3d(actualForward);
            } else {
                // Look-ahead is 1.5 s of forward speed, at least 5 m. The path may turn at most
                // 10° off the course.
                double lookahead = Math.max(5.0, Math.max(
                                0.0,
                                actualVelocity.dot(course)
                        ) * 1.5);
                Vector3d path = runwayDirection(corridor, lookahead, 10.0);
                commandedSpeed = 0.0;
                return output(path, new Vector3d(course), 0.0, 0.0, false, true);
            }
        }
        // At the gate height within the larger of 1 m or 5 % of the approach height, and sinking
        // or climbing under 1.5 m/s. Example: 50 m height allows 2.5 m.
        boolean captureAltitude = Math.abs(actualPosition.y - gate.y) <= Math.max(1.0, height * 0.05)
                && Math.abs(actualVelocity.y) < 1.5;
        double trackLateralSpeed = Math.abs(actualVelocity.dot(new Vector3d(-course.z, 0, course.x)));
        // Capture is ready when the wings are within 10°, yaw rate is under 2°/s, lateral speed is
        // within the capture tolerance, the transition bank is under 0.5°, and, for ordinary
        // execution, nose-motion bank rate is under 1°/s.
        boolean continuousCaptureReady = upWorldY > Math.cos(Math.toRadians(10))
                && Math.abs(headingRate) <= Math.toRadians(2)
                && trackLateralSpeed <= FixedWingRunwayCapture.lateralTolerance(
                tolerance,
                Math.max(0, actualVelocity.dot(course))
        )
                && Math.abs(transition.bankRadians()) <= Math.toRadians(0.5)
                && (!settings.execution().available()
                || settings.demand() == null
                || Math.abs(noseMotion.bankRate()) <= Math.toRadians(1));
        boolean captureSettled = alignedAndTouchdownClear
                && continuousCaptureReady
                && FixedWingRunwayCapture.residualWithinCorridor(
                settings,
                course,
                corridor,
                actualVelocity,
                tolerance
        );
        // Speed may rise during capture only when settled, at altitude and with raw braking
        // present.
        captureAccelerationAllowed = captureSettled
                && captureAltitude
                && !brakingBudgetMissing;
        // Descent has begun once the aircraft is more than 0.5 m below approach height and sinking
        // faster than 0.3 m/s.
        if ((phase == Phase.FINAL || phase == Phase.FLARE)
                && relativeHeight < height - 0.5
                && actualVelocity.y < -0.3) {
            remainingBudget.beginDescent(Double.isFinite(curveSpeed)
                    ? curveSpeed : actualVelocity.length());
        }
        // Capture counts complete for the step when settled at altitude with usable braking. A
        // capture already complete stays so under the stricter continuing checks below.
        boolean coastComplete = captureSettled
                && captureAltitude
                && !brakingBudgetMissing
                && landingBrake > 0;
        // A completed capture stays continuous while the aircraft remains settled on the line.
        boolean continuousCaptureComplete = coastComplete
                || remainingBudget.captureComplete()
                && alignedAndTouchdownClear
                && captureAltitude
                && upWorldY > Math.cos(Math.toRadians(10))
                && !brakingBudgetMissing
                && landingBrake > 0
                && settings.demand() != null
                && settings.directOrbit() == null
                && settings.execution().available()
                && FixedWingTurnGuidance.straightSettled(settings, headingRate)
                && trackLateralSpeed
                <= FixedWingRunwayCapture.lateralTolerance(
                        tolerance,
                        Math.max(0, actualVelocity.dot(course))
                )
                && FixedWingRunwayCapture.residualWithinCorridor(
                        settings,
                        course,
                        corridor,
                        actualVelocity,
                        tolerance
                )
                && Math.abs(noseMotion.bank()) <= Math.toRadians(3)
                && Math.abs(noseMotion.bankRate()) <= Math.toRadians(1)
                && Double.isFinite(FixedWingRunwayExitForecast.executionSeconds(
                settings,
                course,
                Math.max(speedAtGround, actualVelocity.length()),
                corridor.dot(new Vector3d(-course.z, 0, course.x)),
                actualVelocity,
                headingRate,
                tolerance,
                measuredReference,
                actualForward
        ));
        // Advances the remaining-approach budget. Capture, stabilize, final and flare count as on
        // the runway line.
        remainingBudget.advance(
                dt,
                coastComplete,
                remaining,
                actualVelocity.length(),
                commandedSpeed,
                phase == Phase.CAPTURE
                        || phase == Phase.STABILIZE
                        || phase == Phase.FINAL
                        || phase == Phase.FLARE,
                continuousCaptureComplete
        );
        if (Double.isFinite(descentSpeed)) {
            remainingBudget.accept(speedAtGround);
        }
        // CAPTURE and STABILIZE always allow refreshing. FINAL allows it only while level and
        // farther out than descent plus a response distance. Example: descent 600, 40 m/s, 2 s
        // response gives 680 m.
        boolean shouldRefreshCoast = phase == Phase.CAPTURE
                || phase == Phase.STABILIZE
                || phase == Phase.FINAL
                && !remainingBudget.descending()
                && remaining > geometry.descentLength()
                + actualVelocity.length() * Math.max(
                0.25,
                remainingBudget.responseSeconds(settings, speedAtGround)
        );
        double restorationAcceleration = FixedWingSegmentSpeed.acceleration(
                settings,
                actualVelocity.length(),
                landingBrake
        );
        // Restoration needs a committed recovered speed, ordinary execution from this sample, a
        // completed and stable capture, raw limits with positive acceleration and braking, and a
        // usable runway limit.
        boolean restorationEligible = recoveredSpeedCommitted
                && settings.demand() != null
                && settings.directOrbit() == null
                && settings.execution().available()
                && shouldRefreshCoast
                && !remainingBudget.descending()
                && captureAccelerationAllowed
                && remainingBudget.stable()
                && remainingBudget.captureComplete()
                && !brakingBudgetMissing
                && rawLanding.forVehicle(vehicle).available()
                && (settings.execution().source() == null
                || settings.execution().source() == vehicle)
                && rawLanding.acceleration() > 0.0
                && rawLanding.braking() > 0.0
                && runwayBudget.effectiveLimitAvailable();
        // Observed every step so its timing tracks eligibility continuously, whether or not a
        // refresh follows.
        FixedWingLandingSpeedRestoration.Budget restorationBudget = speedRestoration.observe(
                vehicle.physicsTimeSeconds(),
                restorationEligible,
                restorationAcceleration,
                landingBrake,
                speedAtGround,
                actualVelocity.length(),
                commandedSpeed
        );
        // Refresh can re-plan the landing speed while the aircraft is still level on the line and
        // allowed to accelerate.
        if (settings.demand() != null
                && shouldRefreshCoast
                && captureAccelerationAllowed
        ) {
            // While a runway increase is pending, the refresh is bounded by the smallest maximum
            // seen during the wait.
            var refreshRunwayPlan = runwayBudget.limit();
            if (runwayIncreasePending && Double.isFinite(runwayIncreaseMaximum)) {
                refreshRunwayPlan = withRunwayMaximum(refreshRunwayPlan, runwayIncreaseMaximum);
            }
            double coastCaptureAcceleration = captureAdmissionAcceleration(
                    settings,
                    corridor,
                    actualVelocity,
                    actualForward,
                    refreshRunwayPlan.selected(),
                    tolerance,
                    FixedWingSegmentSpeed.acceleration(
                            settings,
                            actualVelocity.length(),
                            landingBrake
                    )
            );
            var refreshedAdmission = FixedWingLandingAdmission.plan(
                    settings,
                    refreshRunwayPlan,
                    course,
                    corridor,
                    actualVelocity,
                    headingRate,
                    tolerance,
                    remaining,
                    coastCaptureAcceleration,
                    landingBrake,
                    remainingBudget,
                    measuredReference,
                    actualForward
            );
            double previousAdmission = speedAtGround;
            boolean recoveredSpeedAccepted = false;
            double refreshDecelerationLimit = landingBrake;
            // The restored proposal replaces the ordinary refresh only when it raises the speed
            // meaningfully within the shortened distance.
            if (recoveredSpeedCommitted && restorationBudget.available()) {
                // A recovered speed may only be raised within the restoration budget.
                double restoredSpeedLimit = FixedWingLandingSpeedRestoration.maximum(
                        speedAtGround,
                        refreshRunwayPlan.selected()
                );
                var restoredRunwayPlan = new FixedWingLandingSpeed.Plan(
                        refreshRunwayPlan.minimum(),
                        refreshRunwayPlan.maximum(),
                        restoredSpeedLimit,
                        refreshRunwayPlan.runwayLimited(),
                        refreshRunwayPlan.source()
                );
                // Distance is reduced by a reserve covering one second plus the response time at
                // the current speed.
                double restorationRemaining = remaining - FixedWingLandingSpeedRestoration.reserve(
                        remaining,
                        actualVelocity.length(),
                        1.0 + FixedWingSegmentSpeed.responseSeconds(settings)
                );
                double proposalCaptureAcceleration = captureAdmissionAcceleration(
                        settings,
                        corridor,
                        actualVelocity,
                        actualForward,
                        restoredSpeedLimit,
                        tolerance,
                        restorationBudget.acceleration()
                );
                var restoredAdmission = FixedWingLandingAdmission.plan(
                        settings,
                        restoredRunwayPlan,
                        course,
                        corridor,
                        actualVelocity,
                        headingRate,
                        tolerance,
                        restorationRemaining,
                        proposalCaptureAcceleration,
                        restorationBudget.braking(),
                        remainingBudget,
                        measuredReference,
                        actualForward
                );
                // The rise must be at least the larger of 1 or 5 %. Example: 40 needs at least 42.
                recoveredSpeedAccepted = restoredAdmission.speed()
                        >= speedAtGround + Math.max(1, speedAtGround * 0.05)
                        && Double.isFinite(restoredAdmission.entryDistance())
                        && restoredAdmission.entryDistance() <= restorationRemaining + 1.0e-6;
                if (recoveredSpeedAccepted) {
                    refreshedAdmission = restoredAdmission;
                    coastCaptureAcceleration = proposalCaptureAcceleration;
                    refreshDecelerationLimit = restorationBudget.braking();
                }
            }
            boolean rising = refreshedAdmission.speed() > speedAtGround
                    + speedRefreshTolerance(speedAtGround);
            // A refresh is accepted only if it rises past the tolerance, fits in the remaining
            // distance, has positive acceleration and braking and no runway limit, respects a
            // committed recovery, and any runway increase has waited 0.5 s.
            boolean refreshAccepted = !brakingBudgetMissing
                    && !refreshRunwayPlan.runwayLimited()
                    && landingBrake > 0.0
                    && refreshedAdmission.entryDistance() <= remaining + 1.0e-6
                    && rising
                    && coastCaptureAcceleration > 0.0
                    && (!recoveredSpeedCommitted || recoveredSpeedAccepted)
                    && (!runwayIncreasePending
                    || runwayIncreaseSeconds + 1.0e-9 >= 0.5);
            if (recoveredSpeedCommitted && restorationBudget.available()) {
                speedRestoration.reviewed(refreshAccepted && recoveredSpeedAccepted);
            }
            if (refreshAccepted) {
                admission = refreshedAdmission;
                // Acceptance commits the new descent speed and rebuilds the geometry and plan
                // around it.
                descentSpeed = speedAtGround = refreshedAdmission.speed();
                acceptedAcceleration = coastCaptureAcceleration;
                remainingBudget.accept(speedAtGround);
                geometry = refreshedAdmission.geometry();
                landingSpeedPlan = withDescentSpeed(refreshRunwayPlan, speedAtGround);
                nominalLandingSpeed = speedAtGround;
                runwayIncreaseSeconds = 0.0;
                runwayIncreaseMaximum = Double.NaN;
                recordAdmissionDiagnostics(
                        admission,
                        vehicle,
                        recoveredSpeedAccepted ? "recovered_speed_restored" : "refresh_accepted"
                );
            }
            recordCandidateDecision(
                    vehicle,
                    settings,
                    refreshedAdmission,
                    refreshRunwayPlan,
                    previousAdmission,
                    approachSpeed,
                    coastCaptureAcceleration,
                    refreshDecelerationLimit,
                    remaining,
                    true,
                    refreshAccepted,
                    shouldRefreshCoast,
                    alignedAndTouchdownClear,
                    continuousCaptureReady,
                    captureSettled,
                    captureAltitude,
                    brakingBudgetMissing
            );
        } else {
            recordCandidateDecision(
                    vehicle,
                    settings,
                    null,
                    null,
                    speedAtGround,
                    approachSpeed,
                    settings.axial().acceleration(),
                    landingBrake,
                    remaining,
                    false,
                    false,
                    shouldRefreshCoast,
                    alignedAndTouchdownClear,
                    continuousCaptureReady,
                    captureSettled,
                    captureAltitude,
                    brakingBudgetMissing
            );
        }
        // Measured against the previous accepted sample, which is null after a resume or cache
        // drop.
        captureMeasuredAcceleration = FixedWingCaptureAcceleration.measuredAcceleration(
                acceptedSample,
                vehicle,
                dt
        );
        captureMeasuredSpeed = actualVelocity.length();
        // Ordinary capture means demand execution without a direct orbit, still level, in capture,
        // stabilize or final.
        boolean activeOrdinaryCapture = settings.demand() != null
                && settings.directOrbit() == null
                && !remainingBudget.descending()
                && (phase == Phase.CAPTURE
                || phase == Phase.STABILIZE
                || phase == Phase.FINAL);
        FixedWingCaptureAcceleration.Restoration captureRestoration =
                activeOrdinaryCapture && captureAccelerationAllowed
                        ? FixedWingCaptureAcceleration.restoration(
                        settings,
                        course,
                        corridor,
                        actualVelocity,
                        actualForward,
                        previousVelocityTarget,
                        headingRate,
                        Double.isFinite(commandedSpeed) ? commandedSpeed : actualVelocity.length(),
                        speedAtGround,
                        tolerance,
                        FixedWingSegmentSpeed.acceleration(
                                settings,
                                actualVelocity.length(),
                                landingBrake
                        )
                )
                        : new FixedWingCaptureAcceleration.Restoration(
                        0.0,
                        commandedSpeed
                );
        captureRecoveryAcceleration = captureRestoration.acceleration();
        captureRecoveryAttainedSpeed = captureRestoration.attainedSpeed();
        captureBrakeReleaseSpeed = Double.NaN;
        if (activeOrdinaryCapture
                && phase == Phase.FINAL
                && captureSpeedReleased
                && captureAccelerationAllowed
                && landingBrake > 0.0
                && captureMeasuredAcceleration < 0.0
                && Double.isFinite(commandedSpeed)
        ) {
            // While decelerating below the floor, find the speed at which braking can be released.
            double speedToleranceValue =
                    FixedWingLandingSpeed.speedTolerance(landingSpeedPlan.minimum());
            // Example: landing 40 and tolerance 0.5 give a floor of 39.5. Measured 40.2 with -0.6
            // m/s² and 1.5 s response settles at 39.3, below the floor. Release is min(40.2, 39.5
            // + 0.9) = 40.2, which is above 40, so braking may release there.
            double completedFloor = speedAtGround - speedToleranceValue;
            double settlingSpeed = captureMeasuredSpeed
                    + captureMeasuredAcceleration
                    * FixedWingSegmentSpeed.responseSeconds(settings);
            double releaseSpeed = Math.min(
                    captureMeasuredSpeed,
                    completedFloor - captureMeasuredAcceleration
                            * FixedWingSegmentSpeed.responseSeconds(settings)
            );
            if (captureMeasuredSpeed <= speedAtGround + speedToleranceValue
                    && settlingSpeed < completedFloor
                    && releaseSpeed > speedAtGround + 1.0e-9
            ) {
                var brakeRelease = FixedWingCaptureAcceleration.restoration(
                        settings,
                        course,
                        corridor,
                        actualVelocity,
                        actualForward,
                        previousVelocityTarget,
                        headingRate,
                        commandedSpeed,
                        releaseSpeed,
                        tolerance,
                        FixedWingSegmentSpeed.acceleration(
                                settings,
                                actualVelocity.length(),
                                landingBrake
                        )
                );
                captureBrakeReleaseSpeed = brakeRelease.attainedSpeed();
                captureRecoveryAttainedSpeed = Math.max(
                        captureRecoveryAttainedSpeed,
                        brakeRelease.attainedSpeed()
                );
            }
        }
        // After the intercept, the descent curve speed and geometry are rebuilt each step from the
        // larger of landing, measured and commanded speed, keeping the horizontal layout.
        if (settings.demand() != null
                && phase != Phase.INTERCEPT && phase != Phase.GO_AROUND && phase != Phase.GROUND_RECOVERY) {
            double plantSpeed = Math.max(
                    speedAtGround,
                    Math.max(actualVelocity.length(), Double.isFinite(commandedSpeed) ? commandedSpeed : 0.0)
            );
            curveSpeed = remainingBudget.curveSpeed(plantSpeed, speedAtGround);
            remainingBudget.executedCurve(curveSpeed);
            geometry = FixedWingLandingSpeed.geometry(
                    settings,
                    plantSpeed,
                    speedAtGround,
                    landingBrake,
                    remainingBudget
            ).withHorizontal(geometry.radius(), geometry.stabilizationLength());
            speedCeiling = FixedWingLandingSpeed.ceiling(
                    geometry,
                    approachSpeed,
                    speedAtGround,
                    landingBrake,
                    settings.gravity(),
                    remaining,
                    actualVelocity.length()
            );
            lastSpeedCeiling = speedCeiling;
        }
        // Reaching capture commits the admitted speed as the descent speed.
        if ((phase == Phase.CAPTURE || phase == Phase.STABILIZE)
                && admission != null
                && !Double.isFinite(descentSpeed)) {
            descentSpeed = admission.speed();
            remainingBudget.accept(descentSpeed);
        }
        // "none" means the runway budget is usable. Any other text names the issue.
        runwayRecovery = runwayBudget.issue();
        boolean runwayUnsafe = !"none".equals(runwayRecovery);
        runwayUnsafeSeconds = runwayUnsafe && phase != Phase.INTERCEPT && phase != Phase.GO_AROUND
                ? runwayUnsafeSeconds + dt
                : 0.0;
        updateSafetyContext(vehicle, actualVelocity.length(), speedAtGround);
        // An event is emitted only when the issue text changes, recording loss or recovery of the
        // budget.
        if (!runwayRecovery.equals(previousRunwayIssue)) {
            safetyTransition(runwayUnsafe ? "budget_unavailable" : "budget_recovered", runwayRecovery);
            previousRunwayIssue = runwayRecovery;
        }
        if (runwayUnsafeSeconds + 1.0e-9 >= 1.0) {
            goAround(runwayBudget.failureReason());
        }
        // With the budget unusable in FINAL or FLARE, descent stops and the plan is dropped while
        // the unsafe timer runs toward its one-second go-around.
        if (runwayUnsafe && (phase == Phase.FINAL || phase == Phase.FLARE)) {
            // An unusable runway budget holds the current height instead of continuing the descent.
            remainingBudget.settleDescent(0.0, false);
            executionPlan = null;
            executionFunded = false;
            unfundedSeconds = 0.0;
            executionResponseSeconds = Double.NaN;
            return levelCommand(
                    settings,
                    actualPosition,
                    actualForward,
                    actualVelocity,
                    longitudinalVelocity,
                    corridor,
                    actualPosition.y,
                    approachSpeed(
                            settings,
                            speedCeiling,
                            approachSpeed,
                            speedAtGround,
                            landingBrake,
                            dt
                    ),
                    maximumBank,
                    tolerance
            );
        }
        // Speed is acceptable when it is no more than the ceiling plus tolerance and no less than
        // the landing speed minus the minimum's tolerance.
        boolean allowedLandingSpeed =
                actualVelocity.length() <= speedCeiling
                        + FixedWingLandingSpeed.speedTolerance(speedAtGround)
                        + 1.0e-6
                        && actualVelocity.length()
                        + FixedWingLandingSpeed.speedTolerance(landingSpeedPlan.minimum())
                        >= speedAtGround;
        // With no braking, any measured or commanded speed above the landing speed plus tolerance
        // cannot be reduced.
        boolean brakeDepleted = landingBrake <= 0.0
                && (actualVelocity.length()
                > speedAtGround + FixedWingLandingSpeed.speedTolerance(speedAtGround) + 1.0e-6
                || Double.isFinite(commandedSpeed)
                && commandedSpeed > speedAtGround
                + FixedWingLandingSpeed.speedTolerance(speedAtGround) + 1.0e-6);
        // The curve is needed within the descent length plus two seconds of the faster of approach
        // and measured speed. Example: 600 m and 40 m/s gives 680 m.
        boolean curveRequired = remaining <= geometry.descentLength() + 2.0 * Math.max(
                approachSpeed,
                actualVelocity.length()
        );
        // A capture action counts as executable unless an ordinary completed capture, allowed to
        // accelerate but without ready stopping, must rise to a speed it has neither commanded nor
        // attained and has no restoration acceleration.
        boolean captureActionExecutable = !activeOrdinaryCapture
                || continuousStoppingReady
                || !captureAccelerationAllowed
                || !remainingBudget.captureComplete()
                || speedAtGround <= commandedSpeed + 1.0e-9
                || speedAtGround <= captureRecoveryAttainedSpeed + 1.0e-9
                || captureRecoveryAcceleration > 0.0;
        boolean descentAllowed = captureSettled
                && captureAltitude
                && !runwayUnsafe
                && !brakeDepleted
                && captureActionExecutable
                && (settings.demand() != null && settings.directOrbit() == null
                ? allowedLandingSpeed
                : !curveRequired || allowedLandingSpeed
        );
        if (!descentAllowed) {
            remainingBudget.settleDescent(0.0, false);
        }
        // Committed descent in a pre-descent or final phase re-plans its execution every step
        // until the descent begins.
        boolean descentStartsHere = settings.demand() != null
                && Double.isFinite(descentSpeed)
                && !remainingBudget.descending()
                && (phase == Phase.CAPTURE || phase == Phase.STABILIZE || phase == Phase.FINAL);
        if (descentStartsHere) {
            remainingBudget.speedAdmissible(allowedLandingSpeed
                    && !runwayUnsafe
                    && !brakeDepleted
                    && captureActionExecutable);
            double admissionAcceleration = FixedWingSegmentSpeed.acceleration(
                    settings,
                    longitudinalVelocity,
                    landingBrake
            );
            if (captureAccelerationAllowed
                    && remainingBudget.captureComplete()
                    && !continuousStoppingReady) {
                admissionAcceleration = captureAdmissionAcceleration(
                        settings,
                        corridor,
                        actualVelocity,
                        actualForward,
                        speedAtGround,
                        tolerance,
                        admissionAcceleration
                );
            }
            executionPlan = FixedWingLandingAdmission.retained(
                    settings,
                    speedAtGround,
                    course,
                    corridor,
                    actualVelocity,
                    headingRate,
                    tolerance,
                    remaining,
                    admissionAcceleration,
                    landingBrake,
                    remainingBudget,
                    measuredReference,
                    actualForward
            );
            admission = executionPlan;
            if (NavigationTerminalDiagnostics.isEnabled()) {
                admissionDiagnosticTime = vehicle.physicsTimeSeconds();
                admissionDiagnosticRemaining = lastRemaining;
            }
            executionResponseSeconds = remainingBudget.responseSeconds(settings, speedAtGround);
            // Funded when the plan's entry distance fits with a slack of the larger of 1 m or one
            // step of forward travel. Example: 40 m/s and 0.05 s gives 2 m.
            executionFunded = Double.isFinite(executionPlan.entryDistance())
                    && executionPlan.entryDistance() <= remaining + Math.max(
                    1.0,
                    longitudinalVelocity * dt
            )
                    && captureActionExecutable;
            // When the retained plan no longer fits and acceleration has weakened, commit to a
            // lower landing speed that the current acceleration can still fund.
            if (!executionFunded
                    && captureAccelerationAllowed
                    && remainingBudget.stable()
                    && remainingBudget.captureComplete()
                    && !runwayUnsafe
                    && !brakeDepleted
                    && settings.directOrbit() == null
                    && landingBrake > 0.0) {
                double currentAcceleration = FixedWingSegmentSpeed.acceleration(
                        settings,
                        longitudinalVelocity,
                        landingBrake
                );
                FixedWingLandingSpeed.Plan runwayLimit = runwayBudget.limit();
                // Recovery targets the lower of the committed speed and what is already commanded
                // or flown.
                double attainableSpeed = Math.max(
                        actualVelocity.length(),
                        Double.isFinite(commandedSpeed) ? commandedSpeed : 0.0
                );
                double recoveredSpeed = Math.min(speedAtGround, attainableSpeed);
                // The recovery plan must also fit one step of travel, at least 1 m and at least
                // 0.05 s, short of the remaining distance.
                double recoveredRemaining = remaining
                        - Math.max(
                        1.0,
                        Math.max(0.0, actualVelocity.dot(course)) * Math.max(0.05, dt)
                );
                // Acceleration must have fallen by more than 0.5 %. Example: 2.0 accepted needs
                // under 1.99.
                boolean reducedRecoveredAcceleration = Double.isFinite(acceptedAcceleration)
                        && currentAcceleration
                        < acceptedAcceleration - Math.max(1.0e-9, acceptedAcceleration * 0.005);
                if (currentAcceleration > 0.0
                        && reducedRecoveredAcceleration
                        && settings.axial().available()
                        && !runwayLimit.runwayLimited()
                        && recoveredSpeed >= runwayLimit.minimum()
                        && recoveredSpeed
                        < speedAtGround - speedRefreshTolerance(speedAtGround)
                ) {
                    FixedWingLandingSpeed.Plan recoveredRunway = new FixedWingLandingSpeed.Plan(
                            runwayLimit.minimum(),
                            runwayLimit.maximum(),
                            recoveredSpeed,
                            false,
                            runwayLimit.source()
                    );
                    var recovered = FixedWingLandingAdmission.plan(
                            settings,
                            recoveredRunway,
                            course,
                            corridor,
                            actualVelocity,
                            headingRate,
                            tolerance,
                            recoveredRemaining,
                            currentAcceleration,
                            landingBrake,
                            remainingBudget,
                            measuredReference,
                            actualForward
                    );
                    // The lower speed is taken only if its plan fits and it is meaningfully below
                    // the current commitment.
                    if (Double.isFinite(recovered.entryDistance())
                            && recovered.entryDistance()
                            <= recoveredRemaining + 1.0e-6
                            && recovered.speed() < speedAtGround
                            - speedRefreshTolerance(speedAtGround)
                    ) {
                        double previousAdmission = speedAtGround;
                        descentSpeed = speedAtGround = recovered.speed();
                        remainingBudget.accept(speedAtGround);
                        acceptedAcceleration = currentAcceleration;
                        geometry = recovered.geometry();
                        curveSpeed = remainingBudget.curveSpeed(
                                actualVelocity.length(),
                                speedAtGround
                        );
                        remainingBudget.executedCurve(curveSpeed);
                        speedCeiling = FixedWingLandingSpeed.ceiling(
                                geometry,
                                approachSpeed,
                                speedAtGround,
                                landingBrake,
                                settings.gravity(),
                                remaining,
                                actualVelocity.length()
                        );
                        lastSpeedCeiling = speedCeiling;
                        allowedLandingSpeed = actualVelocity.length()
                                <= speedCeiling
                                + FixedWingLandingSpeed.speedTolerance(speedAtGround)
                                + 1.0e-6
                                && actualVelocity.length()
                                + FixedWingLandingSpeed.speedTolerance(
                                landingSpeedPlan.minimum()
                        )
                                >= speedAtGround;
                        brakeDepleted = landingBrake <= 0.0
                                && (actualVelocity.length()
                                > speedAtGround
                                + FixedWingLandingSpeed.speedTolerance(speedAtGround)
                                + 1.0e-6
                                || Double.isFinite(commandedSpeed)
                                && commandedSpeed > speedAtGround
                                + FixedWingLandingSpeed.speedTolerance(speedAtGround)
                                + 1.0e-6);
                        curveRequired = remaining
                                <= geometry.descentLength()
                                + 2.0 * Math.max(
                                approachSpeed,
                                actualVelocity.length()
                        );
                        // The descent is held this step so the new, slower plan settles before
                        // descending.
                        descentAllowed = false;
                        remainingBudget.settleDescent(0.0, false);
                        landingSpeedPlan = withDescentSpeed(
                                runwayLimit,
                                speedAtGround
                        );
                        nominalLandingSpeed = speedAtGround;
                        // Marks the lower speed as a recovery, which gates later increases behind
                        // the restoration budget, and cancels any pending runway increase.
                        recoveredSpeedCommitted = true;
                        speedRestoration.arm(currentAcceleration, vehicle.physicsTimeSeconds());
                        runwayIncreasePending = false;
                        runwayIncreaseSeconds = 0.0;
                        runwayIncreaseMaximum = Double.NaN;
                        executionPlan = FixedWingLandingAdmission.retained(
                                settings,
                                speedAtGround,
                                course,
                                corridor,
                                actualVelocity,
                                headingRate,
                                tolerance,
                                remaining,
                                currentAcceleration,
                                landingBrake,
                                remainingBudget,
                                measuredReference,
                                actualForward
                        );
                        admission = executionPlan;
                        executionResponseSeconds = remainingBudget.responseSeconds(settings, speedAtGround);
                        executionFunded = Double.isFinite(executionPlan.entryDistance())
                                && executionPlan.entryDistance() <= remaining + Math.max(
                                1.0,
                                longitudinalVelocity * dt
                        );
                        recordCandidateDecision(
                                vehicle,
                                settings,
                                recovered,
                                runwayLimit,
                                previousAdmission,
                                approachSpeed,
                                currentAcceleration,
                                landingBrake,
                                recoveredRemaining,
                                true,
                                true,
                                shouldRefreshCoast,
                                alignedAndTouchdownClear,
                                continuousCaptureReady,
                                captureSettled,
                                captureAltitude,
                                brakingBudgetMissing
                        );
                        recordAdmissionDiagnostics(
                                executionPlan,
                                vehicle,
                                "unfunded_speed_recovery"
                        );
                    }
                }
            }
            // Blocked means unfunded while speed or descent stability is out, but not already
            // handled by the runway or braking checks.
            boolean executionBlocked = !executionFunded
                    && (!allowedLandingSpeed || !remainingBudget.descentStable())
                    && !runwayUnsafe
                    && !brakeDepleted;
            double signedTrackLateral = actualVelocity.dot(
                    new Vector3d(-course.z, 0.0, course.x)
            );
            if (executionBlocked) {
                if (unfundedSeconds <= 0.0) {
                    unfundedStallSeconds = 0.0;
                }
                // Any measurable convergence of lateral speed, yaw rate or cross error resets the stall timer.
                boolean correctingWithinEnvelope =
                        Math.abs(signedTrackLateral) < unfundedLateral
                                - 0.02 * dt
                                || Math.abs(headingRate) < unfundedYaw
                                - Math.toRadians(0.1) * dt
                                || corridor.length() < unfundedCross
                                - 0.02 * dt;
                // Any convergence zeroes the stall timer. Otherwise it grows by the step.
                unfundedStallSeconds = correctingWithinEnvelope
                        ? 0.0 : unfundedStallSeconds + dt;
                unfundedSeconds += dt;
                unfundedLateral = Math.abs(signedTrackLateral);
                unfundedYaw = Math.abs(headingRate);
                unfundedCross = corridor.length();
            } else {
                unfundedStallSeconds = 0.0;
                unfundedSeconds = 0.0;
                unfundedCross = Double.NaN;
                unfundedYaw = Double.NaN;
                unfundedLateral = Double.NaN;
            }
            // Time left on the straight before the descent starts, minus the stability time still
            // needed. Example: 1000 m remaining, 600 m descent, 40 m/s gives 10 s minus stability.
            double straightDwell = Math.max(
                    0.0,
                    (remaining - geometry.descentLength())
                            / Math.max(1.0, actualVelocity.dot(course))
                            - remainingBudget.stabilitySeconds()
            );
            // Observation lasts at least 0.5 s, the execution response, and the turn build-up plus
            // capture response.
            double minimumRecoveryObservation = Math.max(
                    0.5,
                    executionResponseSeconds
            );
            double turnBuildup = FixedWingTurnGuidance.captureSeconds(
                    settings,
                    longitudinalVelocity,
                    headingRate
            );
            minimumRecoveryObservation = Math.max(
                    minimumRecoveryObservation,
                    turnBuildup + FixedWingRunwayCapture.responseSeconds(
                            settings,
                            longitudinalVelocity
                    )
            );
            double finalEntryTime = FixedWingRunwayCapture.responseSeconds(
                    settings,
                    longitudinalVelocity
            );
            boolean parentCanProgress = settings.execution().available()
                    && settings.execution().source() != null;
            // With a live execution source, recovery waits for a stall long enough to observe or
            // the straight running short. Otherwise half a second, or the straight dwell if
            // shorter, of being unfunded is enough.
            boolean recoverExecutionUnfunded = parentCanProgress
                    ? unfundedStallSeconds >= minimumRecoveryObservation
                    || straightDwell <= finalEntryTime
                    : unfundedSeconds + 1.0e-9 >= Math.min(0.5, straightDwell);
            // A finite entry distance returns to intercept keeping the committed speed as a
            // retained plan, with the gate at that distance. An infinite one means no reachable
            // distance, so the approach is abandoned.
            if (executionBlocked && recoverExecutionUnfunded) {
                if (Double.isFinite(executionPlan.entryDistance())) {
                    phase = Phase.INTERCEPT;
                    reason = "accepted_plan_unfunded";
                    stableSeconds = 0;
                    entry.replan();
                    capture.reset();
                    captureSpeedReleased = false;
                    remainingBudget.reset();
                    remainingBudget.accept(speedAtGround);
                    retainedPlanRecovery = true;
                    admission = executionPlan;
                    unfundedSeconds = 0;
                    gate.set(touchdown).fma(-executionPlan.entryDistance(), course);
                    gate.y += height;
                } else {
                    goAround("accepted_speed_unreachable");
                }
            }
        } else {
            // Without a committed pre-descent execution, the plan is cleared and counts as funded.
            executionPlan = null;
            executionFunded = true;
            unfundedSeconds = 0.0;
            executionResponseSeconds = Double.NaN;
        }
        if (descentStartsHere && phase == Phase.FINAL) {
            remainingBudget.settleDescent(dt, descentAllowed);
        }
        // Minimum target is the runway minimum or the forward speed along the course, whichever is
        // larger.
        double targetMinimum = Math.max(
                landingSpeedPlan.minimum(),
                Math.max(0.0, actualVelocity.dot(course))
        );
        boolean speedMonitored = phase == Phase.FINAL
                || phase == Phase.FLARE
                || phase == Phase.ALIGNMENT_RECOVERY;
        if (phase != Phase.GO_AROUND) {
            speedRecovery.update(
                    dt,
                    actualVelocity.length(),
                    speedCeiling,
                    speedAtGround,
                    Double.isFinite(commandedSpeed) ? commandedSpeed : approachSpeed,
                    remaining,
                    targetMinimum,
                    relativeHeight,
                    actualVelocity.y,
                    landingBrake,
                    FixedWingSegmentSpeed.attemptRate(
                            settings,
                            false,
                            landingBrake
                    ),
                    speedMonitored && (curveRequired || brakeDepleted)
            );
        }
        if (alignedAndTouchdownClear
                || (phase != Phase.FINAL && phase != Phase.FLARE)) {
            headingRecovery.reset();
            if (reason.equals("heading_correction")) {
                reason = "none";
            }
        }
        if (phase == Phase.FINAL || phase == Phase.FLARE) {
            // Past touchdown means more than the larger of 5 m or the target minimum beyond it.
            // Example: 35 m/s minimum needs 35 m.
            boolean passedTouchdown = remaining < -Math.max(5, targetMinimum);
            settlingSeconds = passedTouchdown && touchdownContact
                    ? settlingSeconds + dt
                    : 0.0;
            // Local distance to parking, separate from the field of the same name.
            double runwayRemaining = parking.distance(touchdown) - along;
            // Settling past touchdown is allowed for up to 2 s of contact after 0.15 s near the
            // ground, with runway left beyond max(5, half the target minimum).
            boolean touchdownSettling = touchdownContact
                    && nearGroundSeconds + 1.0e-9 >= 0.15
                    && settlingSeconds <= 2.0
                    && runwayRemaining > Math.max(5.0, targetMinimum * 0.5);
            if (passedTouchdown && !touchdownSettling) {
                goAround("touchdown_overshoot");
            } else if (passedTouchdown) {
                reason = "touchdown_settling";
            } else if (remaining < targetMinimum && relativeHeight > 3) {
                goAround("too_high_near_touchdown");
            } else if (!alignedAndTouchdownClear) {
                // Slightly misaligned nose (5 to 8°) with good track and position close to
                // touchdown may be corrected in place.
                boolean nearCourse = absoluteNoseError > ALIGNMENT_TOLERANCE
                        && absoluteNoseError <= Math.toRadians(8)
                        && trackError <= Math.toRadians(3)
                        && corridor.length() <= tolerance
                        && remaining < 3.0 * targetMinimum;
                if (nearCourse
                        && headingRecovery.allow(
                        dt,
                        absoluteNoseError,
                        Math.signum(noseError) * headingRate,
                        trackError,
                        corridor.length(),
                        tolerance,
                        remaining,
                        targetMinimum,
                        relativeHeight,
                        actualVelocity.y
                )) {
                    reason = "heading_correction";
                } else if (!(relativeHeight <= 3)
                        && !(remaining < 3.0 * targetMinimum)
                        && !(absoluteNoseError > Math.toRadians(20))
                        && !(trackError > Math.toRadians(20))
                        && !(corridor.length() > Math.max(4.0, 3.0 * tolerance))) {
                    phase = Phase.ALIGNMENT_RECOVERY;
                    reason = "alignment_lost";
                    recoveryHeight = actualPosition.y;
                    recoverySeconds = 0;
                    stableSeconds = 0;
                } else {
                    goAround("unstable_alignment");
                }
            }
        }
        if (speedMonitored
                && phase != Phase.GO_AROUND
                && speedRecovery.decision().action()
                == FixedWingApproachSpeedRecovery.Action.GO_AROUND) {
            goAround("approach_speed_not_settled");
        }
        // Recovery has 1.5 s and must be settled for 0.5 s. Rejoining FINAL also requires the
        // height within max(2, 10 % of approach height) of the glide path at the current distance.
        if (phase == Phase.ALIGNMENT_RECOVERY) {
            recoverySeconds += dt;
            stableSeconds = captureSettled ? stableSeconds + dt : 0;
            if (remaining < 3.0 * targetMinimum || recoverySeconds > 1.5) {
                goAround("alignment_not_recovered");
            } else if (stableSeconds + 1.0e-9 >= 0.5) {
                if (Math.abs(relativeHeight - geometry.heightAt(remaining)) > Math.max(2, height * 0.1)) {
                    goAround("glidepath_lost");
                } else {
                    phase = Phase.FINAL;
                    reason = "none";
                }
            }
            if (phase == Phase.ALIGNMENT_RECOVERY) {
                return levelCommand(
                        settings,
                        actualPosition,
                        actualForward,
                        actualVelocity,
                        longitudinalVelocity,
                        corridor,
                        recoveryHeight,
                        approachSpeed(
                                settings,
                                speedCeiling,
                                approachSpeed,
                                speedAtGround,
                                landingBrake,
                                dt
                        ),
                        maximumBank,
                        tolerance
                );
            }
        }
        // Speed recovery or heading correction freezes the current height.
        if ((phase == Phase.FINAL || phase == Phase.FLARE)
                && (speedRecovery.decision().holdDescent() || headingRecovery.active())
        ) {
            return levelCommand(
                    settings,
                    actualPosition,
                    actualForward,
                    actualVelocity,
                    longitudinalVelocity,
                    corridor,
                    actualPosition.y,
                    approachSpeed(
                            settings,
                            speedCeiling,
                            approachSpeed,
                            speedAtGround,
                            landingBrake,
                            dt
                    ),
                    maximumBank,
                    tolerance
            );
        }
        // A null result means the go-around reacquired the intercept. This step then continues as
        // INTERCEPT.
        if (phase == Phase.GO_AROUND) {
            Output recovery = goAroundCommand(
                    settings,
                    actualPosition,
                    actualForward,
                    actualVelocity,
                    corridor,
                    relativeHeight,
                    upWorldY,
                    approachSpeed,
                    maximumBank,
                    landingBrake,
                    speedAtGround,
                    tolerance,
                    dt
            );
            if (recovery != null) {
                return recovery;
            }
            // The go-around already spent this step on speed; the re-entered intercept does not slew again.
            speedDt = 0;
        }
        // The phase toggles between CAPTURE and STABILIZE on capture readiness, then either
        // returns to intercept or promotes to FINAL once the descent is stable.
        if (phase == Phase.CAPTURE || phase == Phase.STABILIZE) {
            phase = continuousCaptureReady ? Phase.STABILIZE : Phase.CAPTURE;
            reason = brakeDepleted
                    ? "braking_budget_unavailable"
                    : continuousCaptureReady ? "stabilizing" : "turn_capture";
            remainingBudget.settleDescent(dt, descentAllowed);
            double measuredForward = Math.max(0, actualVelocity.dot(course));
            // Missed when more than 0.1 s of forward travel inside the descent entry. Example: 600
            // m and 40 m/s gives under 596 m.
            boolean passedDescentEntry = remaining < geometry.descentLength()
                    - measuredForward * 0.1;
            // Also missed when within half a second of entry without a stable descent, or nose or
            // track error exceeds 60°.
            boolean excessiveTrackingError = remaining
                    < geometry.descentLength() + measuredForward * 0.5
                    && !remainingBudget.descentStable()
                    || absoluteNoseError > Math.toRadians(60)
                    || trackError > Math.toRadians(60);
            if (passedDescentEntry || excessiveTrackingError) {
                phase = Phase.INTERCEPT;
                stableSeconds = 0;
                reason = brakeDepleted
                        ? "braking_budget_unavailable"
                        : "intercept_window_missed";
                entry.replan();
                capture.reset();
                captureSpeedReleased = false;
                descentSpeed = Double.NaN;
                admission = null;
                retainedPlanRecovery = false;
                remainingBudget.reset();
            } else if (remainingBudget.descentStable()) {
                approachStarted = true;
                phase = Phase.FINAL;
                reason = "none";
            }
        }
        if (phase == Phase.INTERCEPT) {
            // Straight length needed to converge. It is the largest of three seconds of speed, an
            // 8° closure of the lateral offset plus two seconds, and a height-driven term.
            // Example: 40 m/s with 50 m offset gives 436 m; a 10 m height error gives 480 m.
            double reference = Math.max(
                    geometrySpeed * 3.0,
                    Math.max(
                            corridor.length() / Math.tan(Math.toRadians(8.0)) + geometrySpeed * 2.0,
                            Math.abs(actualPosition.y - gate.y)
                                    * geometrySpeed + geometrySpeed * 2.0
                    )
            );
            double lateralReserve = FixedWingRunwayCapture.executionReserve(
                    settings,
                    course,
                    corridor,
                    actualVelocity,
                    headingRate,
                    tolerance,
                    measuredReference,
                    actualForward
            );
            // The straight must also cover the roll time to full bank and the lateral execution
            // reserve.
            double requiredStraight = Math.max(
                    geometrySpeed * FixedWingGuidance.rollSeconds(
                            preparationSettings,
                            geometrySpeed,
                            0.0,
                            Math.toRadians(maximumBank)
                    ),
                    Math.max(
                            Math.max(
                                    geometry.stabilizationLength(),
                                    reference
                            ),
                            lateralReserve
                    )
            );
            // Capture needs an available or direct handoff with geometry intact, both errors
            // within 20°, the admitted entry distance, and room for descent plus the required
            // straight, less one second of approach speed, and the lateral reserve.
            boolean canCapture = (entry.captureAvailable() || directHandoff)
                    && !turnGeometryLost
                    && absoluteNoseError <= Math.toRadians(20)
                    && trackError <= Math.toRadians(20)
                    && (admission == null
                    || remaining + 1.0e-6 >= admission.entryDistance()
                    || landingBrake <= 0.0
                    && !Double.isFinite(admission.entryDistance()))
                    && remaining >= geometry.descentLength() + requiredStraight - approachSpeed
                    && remaining >= geometry.descentLength() + lateralReserve;
            if (!canCapture) {
                // The first intercept speed is chosen here when none exists yet.
                if (!Double.isFinite(interceptSpeed)) {
                    interceptSpeed = FixedWingInterceptSpeed.choose(
                            preparationSettings,
                            actualPosition,
                            actualForward,
                            actualVelocity,
                            touchdown,
                            course,
                            approachSpeed,
                            landingBrake,
                            speedAtGround,
                            tolerance
                    ).speed();
                    interceptRequest = approachSpeed;
                    interceptCapability = FixedWingGuidance.turnRadius(preparationSettings, approachSpeed);
                    interceptReview = 0;
                }
                double guidanceSpeed = Math.min(
                        approachSpeed,
                        Math.min(interceptSpeed, entry.turnSpeedLimit())
                );
                double referenceSpeed = Math.hypot(
                        actualVelocity.x,
                        actualVelocity.z
                );
                if (!Double.isFinite(commandedSpeed)) {
                    commandedSpeed = initialSpeed(
                            settings,
                            approachSpeed,
                            referenceSpeed
                    );
                }
                // Off the straight, turns are sized for the fastest of guidance, commanded and
                // measured speed.
                double turnReferenceSpeed =
                        entry.onStraight()
                                ? guidanceSpeed
                                : Math.max(
                                guidanceSpeed,
                                Math.max(commandedSpeed, referenceSpeed)
                        );
                var reduced = FixedWingApproachGeometry.plan(
                        settings,
                        turnReferenceSpeed,
                        speedAtGround,
                        landingBrake
                );
                // A smaller geometry is adopted only after a second and only when radius or
                // stabilization shrinks by at least 15 %.
                if (geometryReview >= 1
                        && (reduced.radius() < geometry.radius() * 0.85
                        || reduced.stabilizationLength()
                        < geometry.stabilizationLength() * 0.85)) {
                    geometry = reduced;
                    gate = new Vector3d(touchdown).fma(-geometry.gateDistance(), course);
                    gate.y += height;
                    // Reports whether the aircraft is already at or below the intercept speed,
                    // within max(0.5, 5 %), with guidance not above it.
                    entry.geometryReduced(
                            referenceSpeed
                                    <= interceptSpeed + Math.max(
                                    0.5,
                                    interceptSpeed * 0.05
                            )
                                    && guidanceSpeed
                                    <= interceptSpeed + 0.01
                    );
                    geometryReview = 0;
                }
                FixedWingRunwayHandoff handoff = entry.handoff(
                        settings,
                        actualPosition,
                        actualForward,
                        actualVelocity,
                        course,
                        guidanceSpeed,
                        reduced.radius(),
                        headingRate
                );
                handoffCross = handoff.cross().length();
                handoffLateral = handoff.velocity().dot(new Vector3d(-course.z, 0, course.x));
                handoffRate = handoff.headingRate();
                handoffReserve = handoff.reserve(settings, course, tolerance, guidanceSpeed);
                // A finite handoff reserve moves the gate back to cover descent plus the larger of
                // stabilization and reserve, and at least the admitted entry distance.
                if (Double.isFinite(handoffReserve)) {
                    double requiredDistance = geometry.descentLength() + Math.max(
                            reduced.stabilizationLength(),
                            handoffReserve
                    );
                    if (admission != null && Double.isFinite(admission.entryDistance())) {
                        requiredDistance = Math.max(requiredDistance, admission.entryDistance());
                    }
                    gate.set(touchdown).fma(-requiredDistance, course);
                    gate.y += height;
                }
                FixedWingRunwayIntercept.Output update =
                        entry.update(
                                preparationSettings,
                                actualPosition,
                                actualForward,
                                actualVelocity,
                                gate,
                                course,
                                reduced.radius(),
                                guidanceSpeed,
                                longitudinalVelocity,
                                dt,
                                headingRate,
                                commandedSpeed,
                                landingBrake,
                                previousVelocityTarget == null
                                        ? null
                                        : new FixedWingRunwayIntercept.Reference(
                                        previousVelocityTarget,
                                        noseMotion.bank(),
                                        noseMotion.bankRate(),
                                        noseMotion.bankAcceleration()
                                ),
                                new FixedWingRunwayIntercept.Station(
                                        touchdown,
                                        landingSpeedPlan,
                                        tolerance,
                                        FixedWingSegmentSpeed.acceleration(
                                                settings,
                                                referenceSpeed,
                                                landingBrake
                                        ),
                                        landingBrake,
                                        dt > 0.0 ? dt : 0.05
                                )
                        );
                // An entry that cannot brake in time aborts to a go-around within the same step.
                if ("entry_braking_unavailable".equals(entry.failureReason())
                        || "entry_braking_timeout".equals(entry.failureReason())
                ) {
                    goAround(entry.failureReason());
                    return goAroundCommand(
                            settings,
                            actualPosition,
                            actualForward,
                            actualVelocity,
                            corridor,
                            relativeHeight,
                            upWorldY,
                            approachSpeed,
                            maximumBank,
                            landingBrake,
                            speedAtGround,
                            tolerance,
                            speedDt
                    );
                }
                // These stages still need bank to shed speed, so decrab is not allowed.
                boolean continuousBanking = switch (entry.stage()) {
                    // These stages are still unloading speed through the entry.
                    case "entry_settling", "braking_turn", "loaded_braking_turn",
                         "decelerating" -> true;
                    default -> false;
                };
                boolean finiteTurnActive = entry.stage().equals("outbound_turn")
                        || entry.stage().equals("runway_turn")
                        || Math.abs(update.turn().turnRateWorldY()) > 1.0e-12;
                // Decrab is a per-plan action; a turn, an unloading stage or a new replan clears it.
                if (continuousBanking
                        || finiteTurnActive
                        || interceptDecrabReplans != entry.replans()
                ) {
                    interceptDecrab = false;
                }
                interceptDecrabReplans = entry.replans();
                // Decrab is armed once per plan on a straight, settled track whose velocity
                // already lies within five degrees of the intercept direction.
                if (!continuousBanking
                        && !finiteTurnActive
                        && !interceptDecrab
                        && Math.hypot(actualVelocity.x, actualVelocity.z) > 1.0
                        && Math.abs(FixedWingGuidance.headingError(
                        actualVelocity,
                        update.direction()
                )) <= ALIGNMENT_TOLERANCE
                        && FixedWingTurnGuidance.straightSettled(settings, headingRate)
                ) {
                    interceptDecrab = true;
                }
                interceptMovingTrim = !interceptDecrab;
                FixedWingGuidance.OrbitFeedForward turn = transition.feedForward(
                        update.turn(),
                        preparationSettings,
                        Math.hypot(actualVelocity.x, actualVelocity.z)
                );
                turnConvergence = update.convergence();
                boolean ordinary = settings.demand() != null
                        && settings.directOrbit() == null;
                straightRemaining = entry.straightRemaining(
                        settings,
                        actualPosition,
                        actualForward,
                        actualVelocity
                );
                // Non-ordinary guidance with more than five degrees of bank or an unsettled
                // heading gets no straight budget.
                if (!ordinary && (Math.abs(turn.bankRadians())
                        > Math.toRadians(5)
                        || !FixedWingTurnGuidance.straightSettled(settings, headingRate))) {
                    // Outside ordinary intercepts, a banked or turning aircraft has no straight left.
                    straightRemaining = 0.0;
                }
                straightLimit = FixedWingSegmentSpeed.turnEntry(
                        settings,
                        approachSpeed,
                        guidanceSpeed,
                        referenceSpeed,
                        commandedSpeed,
                        landingBrake
                ).limit(straightRemaining);
                // Inside a turn the speed also respects the entry's turn limit.
                if (!entry.onStraight()) {
                    straightLimit = Math.min(straightLimit, entry.turnSpeedLimit());
                }
                // The command slews toward the limit with acceleration when rising and with
                // braking when falling, floored at the runway minimum. `speedDt` is zero after a
                // same-step go-around handoff.
                commandedSpeed = Math.max(
                        landingSpeedPlan.minimum(),
                        FixedWingSegmentSpeed.slew(
                                settings,
                                commandedSpeed,
                                straightLimit,
                                straightLimit > commandedSpeed
                                        ? FixedWingSegmentSpeed.acceleration(
                                                settings,
                                                referenceSpeed,
                                                landingBrake
                                        )
                                        : landingBrake,
                                speedDt
                        )
                );
                return command(
                        settings,
                        update.direction(),
                        actualForward,
                        actualVelocity,
                        longitudinalVelocity,
                        commandedSpeed,
                        maximumBank,
                        turn
                );
            } else {
                // Capture begins. The admitted speed is committed and the descent stays held until
                // stable.
                phase = continuousCaptureReady ? Phase.STABILIZE : Phase.CAPTURE;
                stableSeconds = 0;
                reason = brakeDepleted
                        ? "braking_budget_unavailable"
                        : continuousCaptureReady ? "stabilizing" : "turn_capture";
                capture.reset();
                if (admission != null) {
                    descentSpeed = admission.speed();
                    remainingBudget.accept(descentSpeed);
                }
                retainedPlanRecovery = false;
                remainingBudget.settleDescent(0.0, false);
            }
        }
        // Capture and stabilize fly level at gate height.
        if (phase == Phase.CAPTURE || phase == Phase.STABILIZE) {
            return levelCommand(
                    settings,
                    actualPosition,
                    actualForward,
                    actualVelocity,
                    longitudinalVelocity,
                    corridor,
                    gate.y,
                    approachSpeed(
                            settings,
                            speedCeiling,
                            approachSpeed,
                            speedAtGround,
                            landingBrake,
                            speedDt
                    ),
                    maximumBank,
                    tolerance
            );
        }
        // Demand guidance in FINAL stays level until inside the descent length with a stable
        // descent.
        if (settings.demand() != null && phase == Phase.FINAL && !remainingBudget.descending()
                && (remaining > geometry.descentLength() || !remainingBudget.descentStable())
        ) {
            return levelCommand(
                    settings,
                    actualPosition,
                    actualForward,
                    actualVelocity,
                    longitudinalVelocity,
                    corridor,
                    gate.y,
                    approachSpeed(
                            settings,
                            speedCeiling,
                            approachSpeed,
                            speedAtGround,
                            landingBrake,
                            speedDt
                    ),
                    maximumBank,
                    tolerance
            );
        }
        double alongRemaining = Math.max(0, remaining);
        // Called for its update of the commanded speed. The returned value is not needed.
        approachSpeed(
                settings,
                speedCeiling,
                approachSpeed,
                speedAtGround,
                landingBrake,
                speedDt
        );
        // Flare starts within the rounding length and below the larger of 3 m or 20 % of the
        // approach height. Example: 50 m height gives 10 m.
        if (alongRemaining < geometry.roundingLength()
                && relativeHeight < Math.max(3, height * 0.2)) {
            phase = Phase.FLARE;
        }
        double slope = geometry.slopeAt(alongRemaining);
        if ((phase == Phase.FINAL || phase == Phase.FLARE) && slope > 0.0) {
            remainingBudget.beginDescent(geometry.speed());
        }
        double modelSpeed = settings.demand() != null
                ? Math.max(0.0, actualVelocity.dot(course)) : commandedSpeed;
        // Sink follows the slope at the modeled forward speed plus 0.4 times the height error to
        // the profile. Only non-demand guidance scales it by the path cosine.
        double sink = -modelSpeed * slope
                / (settings.demand() != null ? 1.0 : Math.sqrt(1.0 + slope * slope))
                + 0.4 * (geometry.heightAt(alongRemaining) - relativeHeight);
        boolean touchdownSettling = phase == Phase.FLARE
                && alignedAndTouchdownClear
                && relativeHeight > 0.5
                && relativeHeight <= 3.0
                && remaining <= targetMinimum;
        if (touchdownSettling) {
            sink = -geometry.touchdownSink();
        }
        // The speed recovery scale applies only to descending commands.
        if (sink < 0.0) {
            sink *= speedRecovery.decision().descentScale();
        }
        FixedWingLandingBudget vertical =
                geometry.budget().restrict(FixedWingLandingBudget.plan(settings, commandedSpeed));
        sink = descentReserve.update(
                dt,
                vertical,
                relativeHeight,
                actualVelocity.y,
                absoluteNoseError,
                Math.signum(noseError) * headingRate,
                sink,
                touchdownSettling ? geometry.touchdownSink() : 0.0
        );
        if (descentReserve.flaring()) {
            phase = Phase.FLARE;
        }
        // Past touchdown but still airborne, at least 0.2 m/s of sink is kept.
        if (remaining <= 0.0 && relativeHeight > 0.0) {
            sink = Math.min(-0.2, sink);
        }
        // Demand guidance slews vertical speed at the budget's acceleration instead of jumping to
        // the new sink.
        if (settings.demand() != null) {
            if (!Double.isFinite(verticalCommand)) {
                verticalCommand = previousVelocityTarget == null
                        ? actualVelocity.y
                        : previousVelocityTarget.y;
            }
            verticalCommand = FixedWingSegmentSpeed.slew(
                    verticalCommand,
                    sink,
                    vertical.acceleration(),
                    dt
            );
            sink = verticalCommand;
        }
        // Pitch comes from sink over speed, clamped between -max(8, glide+5)° and +5°. Example: a
        // 3° glide allows -8°.
        double pitch = Math.asin(Math.max(-1.0, Math.min(1.0, sink / Math.max(1.0, commandedSpeed))));
        pitch = Math.max(
                Math.toRadians(-Math.max(8, glideDegrees + 5)),
                Math.min(Math.toRadians(5), pitch)
        );
        // The vertical command is re-expressed from the clamped pitch so the next slew starts from
        // what was sent.
        if (settings.demand() != null) {
            verticalCommand = Math.sin(pitch) * commandedSpeed;
        }
        Vector3d path = runwayDirection(corridor, Math.max(12.0, commandedSpeed * 3.0), 12.0)
                .mul(Math.cos(pitch));
        path.y = Math.sin(pitch);
        Vector3d nose = FixedWingGuidance.captureFlightPathFeedback(
                settings,
                path,
                actualForward,
                actualVelocity,
                longitudinalVelocity,
                Math.max(12, glideDegrees + 5)
        );
        return output(
                path,
                runwayNose(stabilizationNose(
                        path,
                        nose,
                        corridor,
                        actualVelocity,
                        tolerance
                )),
                commandedSpeed,
                maximumBank,
                false,
                false
        );
    }

    /**
     * Flies the climb-out after an abort, and returns null when the intercept can be reacquired.
     * Ordinary demand execution re-plans an intercept speed from the end of the climb-out to set
     * the planning speed. Reacquiring requires climbing at approach height, level, four seconds of
     * approach-speed progress, and a runway budget usable for 0.5 s if it was lost.
     */
    private Output goAroundCommand(
            FixedWingGuidance.Settings settings,
            Vector3d actualPosition,
            Vector3d actualForward,
            Vector3d actualVelocity,
            Vector3d corridor,
            double relativeHeight,
            double upWorldY,
            double approachSpeed,
            double maximumBank,
            double decelerationLimit,
            double speedAtGround,
            double tolerance,
            double originalStep
    ) {
        if (goAroundStart == null) {
            goAroundStart = new Vector3d(actualPosition);
        }
        // Progress along the course since the go-around began.
        double progress = new Vector3d(actualPosition).sub(goAroundStart).dot(course);
        double planningAirSpeed = approachSpeed;
        if (settings.demand() != null
                && settings.execution().available()
                && settings.directOrbit() == null
        ) {
            double recoveryCapability = FixedWingGuidance.turnRadius(settings, approachSpeed);
            boolean recoveryTurnChanged = interceptReview >= 1.0
                    && Double.isFinite(interceptCapability)
                    && (recoveryCapability > interceptCapability * 1.2
                    || recoveryCapability < interceptCapability * 0.85);
            // Without deceleration, the speed is capped at the larger of 1.25·vr and the current
            // horizontal speed. Example: vr 25 gives 31.25.
            if (decelerationLimit <= 0.0) {
                // Without usable deceleration, cap the go-around speed near the current ground speed.
                interceptSpeed = Double.NaN;
                planningAirSpeed = Math.min(
                        approachSpeed,
                        Math.max(
                                settings.performance().vr() * 1.25,
                                Math.hypot(actualVelocity.x, actualVelocity.z)
                        )
                );
            } else if (!Double.isFinite(interceptSpeed)
                    || recoveryTurnChanged
                    || Math.abs(approachSpeed - interceptRequest) > Math.max(1.0, approachSpeed * 0.05)) {
                // Plan the next intercept from the end of the runway-aligned climb-out.
                Vector3d outboundStart = new Vector3d(actualPosition)
                        .fma(Math.max(0.0, 4.0 * approachSpeed - progress), course);
                // Planning assumes the climb-out ends at approach height.
                outboundStart.y = touchdown.y + height;
                interceptSpeed = FixedWingInterceptSpeed.choose(
                        settings,
                        outboundStart,
                        course,
                        new Vector3d(course).mul(Math.hypot(
                                actualVelocity.x,
                                actualVelocity.z
                        )),
                        touchdown,
                        course,
                        approachSpeed,
                        decelerationLimit,
                        speedAtGround,
                        tolerance
                ).speed();
                interceptRequest = approachSpeed;
                interceptCapability = recoveryCapability;
                interceptReview = 0.0;
            }
            if (Double.isFinite(interceptSpeed)) {
                planningAirSpeed = interceptSpeed;
            }
        }
        // The controller is created lazily from the last velocity and nose commands, so it starts
        // where guidance left off.
        if (goAroundControl == null) {
            goAroundControl = new FixedWingGoAround(
                    previousVelocityTarget,
                    previousNose,
                    actualVelocity,
                    actualForward,
                    approachSpeed,
                    settings.performance().vr()
            );
        }
        FixedWingGoAround.Output recovery = goAroundControl.update(
                settings,
                actualForward,
                actualVelocity,
                course,
                corridor,
                touchdown.y + height - actualPosition.y,
                relativeHeight,
                upWorldY,
                approachSpeed,
                originalStep,
                planningAirSpeed
        );
        commandedSpeed = recovery.speed();
        boolean runwayReady = runwayBudget != null && runwayBudget.effectiveLimitAvailable();
        if (!runwayReady) {
            goAroundAwaitingRunway = true;
        }
        // Ready time grows by the step while usable, capped at 0.5 s, and drops to zero when
        // unusable.
        goAroundRunwayReadySeconds = runwayReady
                ? Math.min(0.5, goAroundRunwayReadySeconds + originalStep)
                : 0.0;
        boolean runwayIncreaseReady = runwayReady
                && (!goAroundAwaitingRunway || goAroundRunwayReadySeconds + 1.0e-9 >= 0.5);
        boolean reacquired = goAroundControl.climbing()
                && relativeHeight >= height - 1
                && Math.abs(actualVelocity.y) < 1.0
                && Math.abs(actualForward.y) < Math.sin(Math.toRadians(10))
                && progress >= 4.0 * approachSpeed
                && runwayIncreaseReady;
        // Reacquiring returns to intercept with velocity handoff set, so intercept smoothing
        // blends from the climb-out.
        if (reacquired) {
            phase = Phase.INTERCEPT;
            stableSeconds = 0;
            speedRecovery.reset();
            reason = "intercept";
            goAroundControl = null;
            goAroundStart = null;
            velocityHandoff = true;
            goAroundAwaitingRunway = false;
            goAroundRunwayReadySeconds = 0;
            return null;
        }
        return output(recovery.path(), recovery.nose(), recovery.speed(), maximumBank, false, false);
    }

    /**
     * Returns elapsed physics time since the last step, falling back to sample nanoseconds when
     * physics time is invalid. Backwards steps and gaps over 0.25 s clear evidence and return
     * zero.
     */
    private double stepTime(NavigationVehicleStateSnapshot vehicle) {
        double time = vehicle.physicsTimeSeconds();
        if (!Double.isFinite(time) || time < 0.0) {
            time = vehicle.sampledNanos() * 0.000000001;
        }
        double elapsed = Double.isFinite(previousTime) ? time - previousTime : 0.0;
        previousTime = time;
        if (elapsed < 0.0 || elapsed > 0.25) {
            // A backwards or long step invalidates accumulated evidence.
            interruptEvidence(elapsed);
            return 0.0;
        }
        lastStepSeconds = elapsed;
        return elapsed;
    }

    /**
     * Clears every time-based accumulator, evidence timer and reference, so nothing measured
     * before the gap counts afterward.
     */
    private void interruptEvidence (double gap) {
        rollout.reset();
        speedRestoration.interrupt();
        remainingBudget.interrupt();
        interceptRunwayRecoverySeconds = 0.0;
        interceptRunwayRecoveryMaximum = Double.NaN;
        runwayIncreaseSeconds = 0.0;
        runwayIncreaseMaximum = Double.NaN;
        goAroundRunwayReadySeconds = 0.0;
        unfundedStallSeconds = 0.0;
        unfundedSeconds = 0.0;
        unfundedCross = Double.NaN;
        unfundedYaw = Double.NaN;
        unfundedLateral = Double.NaN;
        entry.pauseReference(gap);
        airborneEvidenceSeconds = 0.0;
        groundEvidenceSeconds = 0.0;
        recoverySeconds = 0.0;
        runwayUnsafeSeconds = 0.0;
        stableSeconds = 0.0;
        settlingSeconds = 0.0;
        nearGroundSeconds = 0.0;
        previousHeight = Double.NaN;
        speedRecovery.reset();
        headingRecovery.reset();
        descentReserve.reset();
        capture.pause();
        noseMotion.reset();
        if (goAroundControl != null) {
            goAroundControl.pause();
        }
        lastStepSeconds = 0.0;
    }

    /**
     * Switches to GO_AROUND and clears descent, execution and entry state. The event and trigger
     * snapshot are taken before the resets so they describe the state that caused the abort.
     */
    private void goAround(String why) {
        safetyTransition("go_around", why);
        goAroundTrigger = speedRecovery.telemetry()
                + "," + headingRecovery.telemetry()
                + "," + descentReserve.telemetry();
        speedRecovery.reset();
        descentReserve.reset();
        goAroundControl = null;
        goAroundStart = null;
        velocityHandoff = false;
        remainingBudget.reset();
        executionPlan = null;
        executionFunded = true;
        retainedPlanRecovery = false;
        unfundedSeconds = 0.0;
        phase = Phase.GO_AROUND;
        reason = why;
        stableSeconds = 0;
        airborneEvidenceSeconds = 0;
        groundEvidenceSeconds = 0;
        resetEntry();
        // An unusable or missing runway budget at the abort makes reacquisition wait for 0.5 s of
        // usability.
        goAroundAwaitingRunway = runwayBudget == null || !runwayBudget.effectiveLimitAvailable();
        goAroundRunwayReadySeconds = 0;
        runwayUnsafeSeconds = 0;
        settlingSeconds = 0;
        nearGroundSeconds = 0;
        verticalCommand = Double.NaN;
        curveSpeed = Double.NaN;
    }

    /**
     * Slews the commanded speed toward a target bounded by a ceiling built from phase rules, and
     * returns it. The floor rises with capture convergence. Commitment, funding and the feasible
     * peak before the descent cap the ceiling. Brake release, capture braking and restoration
     * carry adjust the target and rate.
     */
    private double approachSpeed(
            FixedWingGuidance.Settings settings,
            double ceiling,
            double target,
            double runwaySpeed,
            double deceleration,
            double originalSeconds
    ) {
        double physicalCeiling = ceiling;
        double allowedMinimum = landingSpeedPlan.minimum();
        // The floor grows as forward speed lags total speed. Example: 30 forward of 40 gives 0.75,
        // so a 30 minimum becomes 40.
        if (settings.demand() != null
                && settings.directOrbit() == null
                && lastActualSpeed > 1.0
                && (phase == Phase.CAPTURE || phase == Phase.STABILIZE)) {
            // Raise the floor by the share of speed not yet along the nose during capture.
            double convergence = Math.max(
                    0.25,
                    Math.min(1.0, lastForwardSpeed / lastActualSpeed)
            );
            allowedMinimum /= convergence;
        }
        if (!Double.isFinite(commandedSpeed)) {
            commandedSpeed = Math.max(allowedMinimum, initialSpeed(settings, target, lastActualSpeed));
        }
        double availableAcceleration = FixedWingSegmentSpeed.acceleration(
                settings,
                Math.max(lastActualSpeed, commandedSpeed),
                deceleration
        );
        // Capture releases the full speed once acceleration is allowed, the budget is stable and
        // execution is funded.
        if ((phase == Phase.CAPTURE || phase == Phase.STABILIZE)
                && captureAccelerationAllowed
                && remainingBudget.stable()
                && executionFunded
        ) {
            captureSpeedReleased = true;
        }
        if (settings.demand() != null && phase != Phase.INTERCEPT) {
            target = Math.min(target, runwaySpeed);
        }
        if ((phase == Phase.CAPTURE || phase == Phase.STABILIZE)
                && !captureSpeedReleased
                && !captureAccelerationAllowed) {
            target = FixedWingLandingSpeed.captureRequest(settings, target);
            if (settings.demand() != null
                    && settings.directOrbit() == null
                    && !FixedWingCapturePlan.unloaded(
                    settings,
                    headingRate,
                    noseMotion.bank(),
                    noseMotion.bankRate()
            )) {
                target = Math.max(target, commandedSpeed);
            }
        }
        if (settings.demand() != null
                && settings.directOrbit() == null
                && !remainingBudget.descending()
                && !remainingBudget.stable()
        ) {
            ceiling = Math.min(ceiling, commandedSpeed);
        }
        boolean commandTimeProtected = settings.demand() != null
                && Double.isFinite(descentSpeed)
                && (phase == Phase.CAPTURE
                || phase == Phase.STABILIZE
                || phase == Phase.FINAL
                || phase == Phase.FLARE);
        if (commandTimeProtected) {
            if (!remainingBudget.descending()
                    && (!executionFunded
                    || !captureAccelerationAllowed)
            ) {
                ceiling = Math.min(ceiling, commandedSpeed);
            }
            if ((phase == Phase.FINAL || phase == Phase.FLARE)
                && (remainingBudget.descending()
                    || lastRemaining <= geometry.descentLength())) {
                ceiling = Math.min(ceiling, commandedSpeed);
            }
        } else if (lastRemaining > geometry.descentLength()) {
            double descentReserveSpeed = FixedWingLandingSpeed.descentCeiling(
                    geometry,
                    runwaySpeed,
                    deceleration,
                    settings.gravity(),
                    geometry.descentLength()
            );
            double dispatchDistance = lastRemaining - geometry.descentLength();
            double feasibleCeiling = FixedWingSegmentSpeed.feasiblePeak(
                    dispatchDistance,
                    lastActualSpeed,
                    target,
                    descentReserveSpeed,
                    availableAcceleration,
                    deceleration,
                    1.0 + FixedWingSegmentSpeed.responseSeconds(settings)
            );
            ceiling = Math.min(ceiling, feasibleCeiling);
        } else if (phase == Phase.FINAL || phase == Phase.FLARE) {
            ceiling = Math.min(ceiling, commandedSpeed);
        }
        if ((phase == Phase.CAPTURE || phase == Phase.STABILIZE)
                && !captureAccelerationAllowed) {
            ceiling = Math.min(ceiling, commandedSpeed);
        }
        if (settings.demand() != null
                && phase != Phase.INTERCEPT && phase != Phase.GO_AROUND && phase != Phase.GROUND_RECOVERY) {
            ceiling = Math.min(ceiling, runwaySpeed);
        }
        // The desired speed is the target limited by the ceiling, but never under the floor.
        double desiredSpeed =
                Math.max(allowedMinimum, Math.min(target, ceiling));
        if (settings.demand() != null
                && settings.directOrbit() == null
                && !remainingBudget.descending()
                && captureSpeedReleased
                && captureAccelerationAllowed
                && executionFunded
                && deceleration > 0.0
                && phase == Phase.FINAL
                && lastRemaining > geometry.descentLength()
                && Double.isFinite(captureBrakeReleaseSpeed)
        ) {
            // Do not brake below the measured speed while it is still within the release speed.
            desiredSpeed = Math.max(
                    desiredSpeed,
                    Math.min(
                            physicalCeiling,
                            Math.min(captureMeasuredSpeed, captureBrakeReleaseSpeed)
                    )
            );
        }
        if (settings.demand() != null
                && settings.directOrbit() == null
                && !captureSpeedReleased
                && (phase == Phase.CAPTURE || phase == Phase.STABILIZE)) {
            desiredSpeed = FixedWingCaptureAcceleration.brakingTarget(
                    commandedSpeed,
                    desiredSpeed,
                    captureMeasuredSpeed,
                    captureMeasuredAcceleration,
                    Math.max(
                            allowedMinimum,
                            FixedWingLandingSpeed.captureRequest(settings, target)
                    ),
                    FixedWingSegmentSpeed.responseSeconds(settings),
                    Math.max(allowedMinimum, ceiling)
            );
        }
        boolean rawRestoration = settings.demand() != null
                && settings.directOrbit() == null
                && !remainingBudget.descending()
                && (phase == Phase.CAPTURE
                || phase == Phase.STABILIZE
                || phase == Phase.FINAL)
                && desiredSpeed > commandedSpeed;
        double rawRestorationRate = Math.min(
                availableAcceleration,
                captureRecoveryAcceleration
        );
        // Adds a rate that reaches the already attained speed in one step. Example: attained 41,
        // desired 42, commanded 40 and 0.05 s add 20 m/s², capped by available acceleration.
        if (rawRestoration
                && Double.isFinite(captureRecoveryAttainedSpeed + originalSeconds)
                && originalSeconds > 0.0
                && originalSeconds <= 0.25
        ) {
            // Allow an immediate step up to the speed the capture has already attained.
            double carryMargin = Math.max(
                    0.0,
                    Math.min(captureRecoveryAttainedSpeed, desiredSpeed)
                            - commandedSpeed
            );
            double carryRate = carryMargin / originalSeconds;
            rawRestorationRate = Math.min(availableAcceleration, rawRestorationRate + carryRate);
        }
        commandedSpeed = Math.max(
                allowedMinimum,
                rawRestoration
                        ? FixedWingSegmentSpeed.slew(
                        commandedSpeed,
                        desiredSpeed,
                        rawRestorationRate,
                        originalSeconds
                )
                        : FixedWingSegmentSpeed.slew(
                                settings,
                                commandedSpeed,
                                desiredSpeed,
                                desiredSpeed > commandedSpeed
                                        ? availableAcceleration
                                        : deceleration,
                                originalSeconds
                        )
        );
        return commandedSpeed;
    }

    /**
     * Demand guidance starts from the measured speed. Otherwise it starts from the lower of target
     * and measured. Both are floored at the runway minimum.
     */
    private double initialSpeed(FixedWingGuidance.Settings settings, double target, double actualSpeedValue) {
        return Math.max(landingSpeedPlan.minimum(), settings.demand() != null
                ? actualSpeedValue
                : Math.min(target, actualSpeedValue));
    }

    /**
     * Full acceleration when the capture already attains the target, otherwise the smaller of full
     * and restoration acceleration.
     */
    private double captureAdmissionAcceleration(
            FixedWingGuidance.Settings settings,
            Vector3d corridor,
            Vector3d actualVelocity,
            Vector3d actualForward,
            double targetSpeed,
            double tolerance,
            double fullPoolAcceleration
    ) {
        var restoration = captureAdmissionRestoration(
                settings,
                corridor,
                actualVelocity,
                actualForward,
                targetSpeed,
                tolerance,
                fullPoolAcceleration
        );
        return targetSpeed <= restoration.attainedSpeed() + 1.0e-9
                ? fullPoolAcceleration
                : Math.min(fullPoolAcceleration, restoration.acceleration());
    }

    /**
     * Without ordinary demand execution, or when no increase is needed, full acceleration is
     * returned with the current speed as attained.
     */
    private FixedWingCaptureAcceleration.Restoration captureAdmissionRestoration(
            FixedWingGuidance.Settings settings,
            Vector3d corridor,
            Vector3d actualVelocity,
            Vector3d actualForward,
            double targetSpeed,
            double tolerance,
            double fullPoolAcceleration
    ) {
        double currentSpeed = Double.isFinite(commandedSpeed)
                ? commandedSpeed : actualVelocity.length();
        if (settings.demand() == null
                || settings.directOrbit() != null
                || targetSpeed <= currentSpeed + 1.0e-9
        ) {
            return new FixedWingCaptureAcceleration.Restoration(
                    fullPoolAcceleration,
                    currentSpeed
            );
        }
        return FixedWingCaptureAcceleration.restoration(
                settings,
                course,
                corridor,
                actualVelocity,
                actualForward,
                previousVelocityTarget,
                headingRate,
                currentSpeed,
                targetSpeed,
                tolerance,
                fullPoolAcceleration
        );
    }

    private static double closingReserve(Vector3d velocity, FixedWingGuidance.Settings settings) {
        return velocity.length()
                * (1.0 + FixedWingSegmentSpeed.responseSeconds(settings));
    }

    /**
     * Aims at a point the given distance ahead on the centerline, offset back across the corridor
     * error, with the turn limited to the given degrees from the course.
     */
    private Vector3d runwayDirection(Vector3d corridor, double distance, double limitDegrees) {
        Vector3d target = new Vector3d(course).mul(distance).sub(corridor);
        return FixedWingGuidance.steer(course, target, Math.toRadians(limitDegrees));
    }

    /**
     * Holds a target height at the given speed. Capture phases and level FINAL defer to the runway
     * capture controller with an accepted turn feed-forward. Other phases steer to the centerline
     * and shape the nose.
     */
    private Output levelCommand(
            FixedWingGuidance.Settings settings,
            Vector3d actualPosition,
            Vector3d actualForward,
            Vector3d actualVelocity,
            double actualSpeed,
            Vector3d corridor,
            double targetHeight,
            double speed,
            double bankDegrees,
            double tolerance
    ) {
        descentReserve.pauseObservation();
        verticalCommand = Double.NaN;
        // Gain of 0.4 per meter clamped to ±1 m/s. Example: 5 m below gives 2, clamped to 1.
        double verticalCorrection = Math.max(-1.0, Math.min(1.0, (targetHeight - actualPosition.y) * 0.4));
        // Alignment recovery may climb but never descend.
        if (phase == Phase.ALIGNMENT_RECOVERY) {
            verticalCorrection = Math.max(0.0, verticalCorrection);
        }
        double pitch = Math.atan2(verticalCorrection, Math.max(1.0, speed));
        if (phase == Phase.CAPTURE
                || phase == Phase.STABILIZE
                || phase == Phase.FINAL && !remainingBudget.descending()
        ) {
            FixedWingRunwayCapture.Target situation = capture.update(
                    settings,
                    course,
                    corridor,
                    actualVelocity,
                    actualForward,
                    headingRate,
                    speed,
                    verticalCorrection,
                    tolerance,
                    lastStepSeconds,
                    previousVelocityTarget,
                    previousNose,
                    noseMotion
            );
            FixedWingGuidance.OrbitFeedForward turn = transition.acceptedFeedForward(
                    situation.turn(),
                    settings,
                    Math.hypot(actualVelocity.x, actualVelocity.z)
            );
            commandedSpeed = speed;
            return new Output(
                    situation.path(),
                    situation.nose(),
                    speed,
                    bankDegrees,
                    turn,
                    false,
                    false
            );
        }
        Vector3d path = runwayDirection(corridor, Math.max(12.0, speed * 3.0), 12.0).mul(Math.cos(pitch));
        path.y = Math.sin(pitch);
        commandedSpeed = speed;
        Vector3d nose = FixedWingGuidance.captureFlightPathFeedback(
                settings,
                path,
                actualForward,
                actualVelocity,
                actualSpeed
        );
        // Stabilize keeps the blended nose. Other phases also hold it within three degrees of the
        // course.
        Vector3d capturedNose = phase == Phase.STABILIZE
                ? stabilizationNose(
                path,
                nose,
                corridor,
                actualVelocity,
                tolerance
        )
                : runwayNose(stabilizationNose(
                path,
                nose,
                corridor,
                actualVelocity,
                tolerance
        ));
        return output(path, capturedNose, speed, bankDegrees, false, false);
    }

    /**
     * Blends the nose between yaw-rate damping and the commanded crab. Larger lateral or track
     * errors raise the crab share through smoothstep ramps.
     */
    private Vector3d stabilizationNose(
            Vector3d path,
            Vector3d commandedNose,
            Vector3d corridor,
            Vector3d actualVelocity,
            double tolerance
    ) {
        // Below 1 m/s the track error is taken as π, forcing full crab feedback.
        double trackError = Math.hypot(actualVelocity.x, actualVelocity.z) < 1.0
                ? Math.PI
                : Math.abs(FixedWingGuidance.headingError(actualVelocity, course));
        // Example: tolerance 3 gives (offset − 3)/6, so a 6 m offset maps to 0.5 and smoothstep
        // 0.5.
        double lateralError = (corridor.length() - tolerance)
                / Math.max(2.0, 2.0 * tolerance);
        double corridorNeed = smoothCapture(lateralError);
        // Course need ramps from zero at five degrees to full at twelve degrees of track error.
        double courseNeed = smoothCapture((trackError - ALIGNMENT_TOLERANCE)
                / Math.toRadians(7.0));
        // Blend from yaw-rate damping toward the commanded crab as lateral or track error grows.
        double trackFeedback = Math.max(corridorNeed, courseNeed);
        double pitch = Math.asin(Math.max(-1, Math.min(1, commandedNose.y)));
        Vector3d direction = new Vector3d(path.x, 0, path.z).normalize().rotateY(
                FixedWingGuidance.headingError(path, commandedNose) * trackFeedback
                        - Math.max(
                        -Math.toRadians(2), Math.min(Math.toRadians(2), headingRate * 0.35)
                ) * (1.0 - trackFeedback)
        ).mul(Math.cos(pitch));
        direction.y = Math.sin(pitch);
        return direction;
    }

    /**
     * Heading rate of the horizontal nose direction in radians per second. Body rates are rotated
     * to world, the nose rate is ω×f, and the derivative of atan2(f.x, f.z) is taken. A nearly
     * vertical nose returns zero.
     */
    static double headingRate(NavigationVehicleStateSnapshot vehicle, Vector3d actualForward) {
        Vector3d angular = new Quaterniond(
                vehicle.quaternionX(),
                vehicle.quaternionY(),
                vehicle.quaternionZ(),
                vehicle.quaternionW()
        ).transform(new Vector3d(
                vehicle.bodyAngularVelocityX(),
                vehicle.bodyAngularVelocityY(),
                vehicle.bodyAngularVelocityZ()
        ));
        Vector3d forwardRate = angular.cross(actualForward, new Vector3d());
        double horizontalNoseSquared =
                actualForward.x * actualForward.x + actualForward.z * actualForward.z;
        return horizontalNoseSquared > 1.0e-6
                ? (actualForward.z * forwardRate.x - actualForward.x * forwardRate.z)
                / horizontalNoseSquared
                : 0.0;
    }

    /**
     * Smoothstep on the clamped input. Example: 0.5 gives 0.5, 0.25 gives 0.156.
     */
    private static double smoothCapture(double value) {
        double t = Math.max(0.0, Math.min(1.0, value));
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Keeps the commanded nose's pitch but limits its heading to three degrees from the course.
     */
    private Vector3d runwayNose(Vector3d commandedNose) {
        double pitch = Math.asin(Math.max(-1, Math.min(1, commandedNose.y)));
        Vector3d direction = FixedWingGuidance.steer(course, commandedNose, Math.toRadians(3))
                .mul(Math.cos(pitch));
        direction.y = Math.sin(pitch);
        return direction;
    }

    private static Output output(
            Vector3d path,
            Vector3d nose,
            double speed,
            double bank,
            boolean touchdown,
            boolean groundRoll
    ) {
        return new Output(
                path,
                nose,
                speed,
                bank,
                FixedWingGuidance.OrbitFeedForward.NONE,
                touchdown,
                groundRoll
        );
    }

    private static Output command(
            FixedWingGuidance.Settings settings,
            Vector3d path,
            Vector3d actualForward,
            Vector3d actualVelocity,
            double actualSpeed,
            double speed,
            double bank,
            FixedWingGuidance.OrbitFeedForward turn
    ) {
        return new Output(
                path,
                FixedWingGuidance.approachFlightPathFeedback(
                        settings,
                        path,
                        actualForward,
                        actualVelocity,
                        actualSpeed
                ),
                speed,
                bank,
                turn,
                false,
                false
        );
    }

    /**
     * Blends the intercept velocity command from the last one toward the proposal. With execution
     * limits and no direct orbit, the landing turn reference does it. Otherwise the horizontal
     * direction turns at the coordinated rate and vertical speed slews at the budget's
     * acceleration.
     */
    private Output interceptVelocity(
            FixedWingGuidance.Settings settings,
            NavigationVehicleStateSnapshot vehicle,
            Vector3d actual,
            Vector3d actualForward,
            Output proposal
    ) {
        if (settings.execution().available() && settings.directOrbit() == null) {
            FixedWingLandingTurnReference.Output update =
                    FixedWingLandingTurnReference.update(
                            settings,
                            actual,
                            actualForward,
                            previousVelocityTarget,
                            previousNose,
                            proposal,
                            lastStepSeconds,
                            turnConvergence,
                            noseMotion,
                            entry.stage().equals("runway_turn")
                                    && settings.execution().source() == vehicle,
                            rollout,
                            interceptMovingTrim
                    );
            velocityHandoff = update.pending();
            FixedWingGuidance.OrbitFeedForward turn = update.turn();
            if (entry.landingReturnConnectorActive()) {
                // Convert the feed-forward bank through the maneuver efficiency and clamp it to
                // the proposal's bank limit.
                double speed = Math.max(
                        proposal.speed(),
                        Math.hypot(actual.x, actual.z)
                );
                FixedWingGuidance.Settings peakSettings = settings.withLimits(
                        Math.min(settings.bankDegrees(), proposal.bank()),
                        settings.climbDegrees()
                );
                double peakBank = FixedWingGuidance.maneuverBankRadians(peakSettings, speed);
                double bank = Math.atan(
                        Math.tan(turn.bankRadians())
                                / settings.maneuver().efficiency()
                );
                turn = new FixedWingGuidance.OrbitFeedForward(
                        turn.turnRateWorldY(),
                        Math.clamp(bank, -peakBank, peakBank)
                );
            }
            return new Output(
                    update.path(),
                    update.nose(),
                    proposal.speed(),
                    proposal.bank(),
                    turn,
                    false,
                    false
            );
        }
        // Fallback turn rate is g·tan(bank)·efficiency/airspeed. Example: 9.81 m/s², 30° and 40
        // m/s give 0.14 rad/s, about 8.1°/s.
        rollout.reset();
        Vector3d previous = previousVelocityTarget == null
                ? new Vector3d(actual)
                : new Vector3d(previousVelocityTarget);
        if (previous.lengthSquared() < 0.01) {
            previous.set(proposal.path()).mul(proposal.speed());
        }
        Vector3d horizontal = new Vector3d(previous.x, 0, previous.z);
        if (horizontal.lengthSquared() < 0.01) {
            horizontal.set(proposal.path().x, 0, proposal.path().z);
        }
        horizontal.normalize();
        Vector3d desired = new Vector3d(proposal.path().x, 0, proposal.path().z).normalize();
        double airspeed = Math.max(1.0, Math.max(proposal.speed(), Math.hypot(actual.x, actual.z)));
        double bank = FixedWingGuidance.maneuverBankRadians(settings, airspeed);
        double turnRate = settings.gravity() * Math.tan(bank)
                * settings.maneuver().efficiency() / airspeed;
        horizontal = FixedWingGoAround.rotateToward(
                horizontal,
                desired,
                Math.max(0.0, turnRate) * lastStepSeconds
        );
        double vertical = previous.y;
        double targetVertical = proposal.path().y * proposal.speed();
        double verticalRate = FixedWingLandingBudget.plan(
                settings,
                airspeed
        ).acceleration();
        vertical = FixedWingSegmentSpeed.slew(
                vertical,
                targetVertical,
                verticalRate,
                lastStepSeconds
        );
        // Vertical speed is clamped to the speed so the horizontal magnitude below stays real.
        vertical = Math.max(-proposal.speed(), Math.min(proposal.speed(), vertical));
        velocityHandoff = horizontal.distanceSquared(desired) > 1.0e-12;
        // Horizontal magnitude keeps the total velocity equal to the proposal speed.
        Vector3d velocity = horizontal.mul(Math.sqrt(Math.max(
                0,
                proposal.speed() * proposal.speed() - vertical * vertical
        )));
        velocity.y = vertical;
        return new Output(
                proposal.speed() > 0.01 ? velocity.div(proposal.speed()) : new Vector3d(proposal.path()),
                proposal.nose(),
                proposal.speed(),
                proposal.bank(),
                proposal.turn(),
                false,
                false
        );
    }

    private static Vector3d velocity(NavigationVehicleStateSnapshot vehicle) {
        return new Vector3d(
                vehicle.worldVelocityX(),
                vehicle.worldVelocityY(),
                vehicle.worldVelocityZ()
        );
    }

    /**
     * Caps the maximum and the selection. Example: min 35, max 50, selection 48 with cap 45 gives
     * 45. A cap of 30 gives selection 35 and marks the plan runway limited.
     */
    private static FixedWingLandingSpeed.Plan withRunwayMaximum(
            FixedWingLandingSpeed.Plan base,
            double maximum
    ) {
        double effectiveMaximum = Math.min(base.maximum(), maximum);
        return new FixedWingLandingSpeed.Plan(
                base.minimum(),
                effectiveMaximum,
                Math.max(base.minimum(), Math.min(base.selected(), effectiveMaximum)),
                base.runwayLimited() || effectiveMaximum < base.minimum(),
                base.source()
        );
    }

    /**
     * Replaces only the selected speed, keeping the bounds and flags.
     */
    private static FixedWingLandingSpeed.Plan withDescentSpeed(
            FixedWingLandingSpeed.Plan base,
            double selected
    ) {
        return new FixedWingLandingSpeed.Plan(
                base.minimum(),
                base.maximum(),
                selected,
                base.runwayLimited(),
                base.source()
        );
    }

    /**
     * Rebuilds the safety context with current phase, distances, timers and runway budget
     * telemetry, or sets "none" when diagnostics are off.
     */
    private void updateSafetyContext (
            NavigationVehicleStateSnapshot vehicle,
            double actualSpeedValue,
            double selectedSpeed
    ) {
        if (!NavigationTerminalDiagnostics.isEnabled()) {
            safetyContext = "none";
            return;
        }
        safetyContextNanos = vehicle.sampledNanos();
        safetyContext = "physicsTime=" + vehicle.physicsTimeSeconds()
                + ",sampledNanos=" + vehicle.sampledNanos()
                + ",phase=" + phase
                + ",remaining=" + lastRemaining
                + ",height=" + lastHeight
                + ",unsafeSeconds=" + runwayUnsafeSeconds
                + ",descending=" + remainingBudget.descending()
                + ",increasePending=" + runwayIncreasePending
                + ",increaseSeconds=" + runwayIncreaseSeconds
                + ",increaseMaximum=" + runwayIncreaseMaximum
                + ",verticalTarget=" + verticalCommand
                + ",commandedSpeed=" + commandedSpeed
                + ",runwayBudget=("
                + runwayBudget.telemetry(selectedSpeed, actualSpeedValue)
                + ")";
    }

    /**
     * Numbers the event and stamps it with the sample time of the last context. It only runs with
     * diagnostics enabled.
     */
    private void safetyTransition(
            String transition,
            String cause
    ) {
        if (NavigationTerminalDiagnostics.isEnabled()) {
            safetySequence++;
            safetyEventNanos = safetyContextNanos;
            safetyEvent = "sequence=" + safetySequence
                    + ",transition=" + transition
                    + ",reason=" + cause
                    + "," + safetyContext;
        }
    }

    /**
     * Larger of 0.05 or 0.5 %. Example: 40 gives 0.2.
     */
    private static double speedRefreshTolerance (double selected) {
        return Math.max(0.05, selected * 0.005);
    }

    /**
     * Restarts everything tied to one intercept attempt: speeds, reviews, runway recovery, handoff
     * forecasts, a fresh intercept plan, transition and capture state, and decrab.
     */
    private void resetEntry() {
        rollout.reset();
        rolloutReplans = 0;
        recoveredSpeedCommitted = false;
        speedRestoration.reset();
        acceptedAcceleration = Double.NaN;
        captureSpeedReleased = false;
        interceptReview = 0;
        geometryReview = 0;
        descentSpeed = Double.NaN;
        interceptRequest = Double.NaN;
        interceptSpeed = Double.NaN;
        interceptCapability = Double.NaN;
        interceptRunwayMaximum = Double.NaN;
        interceptRunwayRecoverySeconds = 0.0;
        interceptRunwayRecoveryMaximum = Double.NaN;
        interceptSpeedReviewPending = false;
        interceptStopping = FixedWingExecutionBudget.HeadingStopping.UNAVAILABLE;
        handoffReserve = Double.NaN;
        handoffRate = Double.NaN;
        handoffLateral = Double.NaN;
        handoffCross = Double.NaN;
        entry = entry.freshPlan();
        transition = new FixedWingOrbitTransition();
        capture.reset();
        interceptDecrab = false;
        interceptMovingTrim = false;
        interceptDecrabReplans = -1;
        captureBrakeReleaseSpeed = Double.NaN;
    }

    private static Vector3d copy(Vector3d value) {
        return value == null ? null : new Vector3d(value);
    }

    /**
     * A change beyond 25 %, with a 0.0001 floor, counts. Example: 2.0 changes past 0.5.
     */
    private static boolean brakingChanged(double previous, double current) {
        return Math.abs(current - previous) > Math.max(0.0001, previous * 0.25);
    }

    /**
     * Copies path and nose vectors. The turn feed-forward is passed by reference.
     */
    private static Output copy(Output value) {
        return value == null
                ? null
                : new Output(
                copy(value.path()),
                copy(value.nose()),
                value.speed(),
                value.bank(),
                value.turn(),
                value.touchdown(),
                value.groundRoll()
        );
    }
}
