package ace.flight.navigation;

import ace.flight.control.BoundedBankTrajectory;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Follows a plan of a first arc, a tangent line and a last arc toward a goal before the gate. It
 * tracks the active segment (0 uses the first arc), the angle flown on it, timers, and diagnostic
 * reasons for braking turns and replans.
 */
final class FixedWingRunwayIntercept {
    private Plan plan;
    private Vector3d previousRadial;
    private int segment;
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

    /**
     * A NaN bankAcceleration means the acceleration is unknown, so unload() tries both signs of
     * the roll-acceleration limit.
     */
    record Reference(Vector3d path, double bank, double bankRate, double bankAcceleration, double stepSeconds) {
        Reference(Vector3d path, double bank, double bankRate) {
            this(path, bank, bankRate, Double.NaN, 0.05D);
        }

        Reference(Vector3d path, double bank, double bankRate, double acceleration) {
            this(path, bank, bankRate, acceleration, 0.05D);
        }
    }

    /**
     * Convergence defaults to 1. The braking orbit reports 0 while the plan is not yet rejoined.
     */
    record Output(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn, double convergence) {
        Output(Vector3d direction, FixedWingGuidance.OrbitFeedForward turn) {
            this(direction, turn, 1.0D);
        }
    }

    record Station(Vector3d touchdown, FixedWingLandingSpeed.Plan runway, double tolerance, double acceleration,
                   double braking, double stepSeconds) {
        Station {
            // Copies touchdown so that a caller mutating its vector later cannot move the station.
            touchdown = new Vector3d(touchdown);
        }

        Station(Vector3d touchdown, FixedWingLandingSpeed.Plan runway, double tolerance, double acceleration,
                double braking) {
            this(touchdown, runway, tolerance, acceleration, braking, 0.05D);
        }
    }

    private record Plan(Vector3d firstCenter, Vector3d lastCenter, Vector3d tangentStart, Vector3d tangentEnd,
                        Vector3d goal, Vector3d direction, double radius, double lastRadius, int firstSense,
                        int lastSense, double firstArc, double lastArc) {
        /**
         * Each arc contributes radius times angle in radians, plus the straight tangent. Example:
         * 100 m radius over π/2 gives 157.1 m, 120 m over π/3 gives 125.7 m, and a 300 m tangent
         * gives 582.7 m in total.
         */
        double length() {
            return radius * firstArc + lastRadius * lastArc + tangentStart.distance(tangentEnd);
        }

        /**
         * Deep copy, because Vector3d is mutable and the components would otherwise be shared.
         */
        Plan copy() {
            return new Plan(new Vector3d(firstCenter), new Vector3d(lastCenter), new Vector3d(tangentStart),
                    new Vector3d(tangentEnd), new Vector3d(goal), new Vector3d(direction), radius, lastRadius,
                    firstSense, lastSense, firstArc, lastArc);
        }
    }

    private String revisionReason = "initial";
    private String failureReason = "none";
    private boolean geometryPending;
    private boolean speedGeometryPending;
    private double nextSpeedReview;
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
    private String stationReason = "not_reviewed";
    private double stationSaving;
    private double stationExit;

    /**
     * Returns guidance while still braking or unloading. Returns null both after replanning and
     * after rejoining the plan, so the caller must follow the current plan on null.
     */
    private Output continueBrakingTurn(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward,
                                       Vector3d velocity, Vector3d gate, Vector3d course, double minimumRadius,
                                       double speed, double actualSpeed, double commandedSpeed, double measured,
                                       double hardRadius, double deceleration, double headingRate, double dt,
                                       Reference reference, boolean sampleGap) {
        // Any missing input, a non-finite value, a radius over twice the planned one, an unfunded
        // yaw stop, or overrunning the braking deadline ends braking with a replan.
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
        // The reference bank must be able to unload to wings level without ever exceeding the bank
        // limit. The 1e-9 absorbs rounding.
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
            // Loaded turns also need heading-stop time for both the reference and the measured
            // bank, a funded worst-case unload, and a track within 10° of the reference path.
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
        // The braking orbit is never tighter than either the hard or the minimum radius.
        brakingTurnRadius = Math.max(hardRadius, minimumRadius);
        transitionRequiredRadius = hardRadius;
        transitionRadius = brakingTurnRadius;
        lastSegmentRemaining = segmentRemaining(position);
        Vector3d oldCenter = segment == 0 ? plan.firstCenter() : plan.lastCenter();
        int sense = segment == 0 ? plan.firstSense() : plan.lastSense();
        if (loadedBrakingTurn) {
            // The turn counts as quiet only near wings level with low roll and heading rates. Any
            // non-quiet sample resets the timer, so 0.25 s of continuous quiet is needed.
            boolean quiet = Math.abs(reference.bank()) <= Math.toRadians(3.0D)
                    && Math.abs(reference.bankRate()) <= Math.toRadians(1.0D)
                    && Math.abs(settings.execution().measuredBank()) <= Math.toRadians(5.0D)
                    && Math.abs(headingRate) <= Math.toRadians(2.0D);
            loadedQuietSeconds = quiet ? loadedQuietSeconds + dt : 0.0D;
            if (loadedQuietSeconds + 1.0e-9D < 0.25D) {
                elapsed += dt;
                segmentElapsed += dt;
                Vector3d tangent = horizontal(reference.path());
                // Until quiet, fly straight along the reference tangent at the plan's arc height,
                // with no turn feed-forward.
                Output unloaded = line(settings, position, forward, new Vector3d(position.x, oldCenter.y,
                                position.z), tangent, Math.max(commandedSpeed, measured),
                        actualSpeed);
                return new Output(unloaded.direction(), FixedWingGuidance.OrbitFeedForward.NONE, 1.0D);
            }
            loadedBrakingTurn = false;
            transitionReason = "loaded_unloaded";
        }
        // Written as !(a <= b) so that a NaN speed or radius also keeps the braking orbit. Rejoin
        // needs the speed within turnSpeedLimit + 0.05 and both hardRadius and 5 × speed within
        // the planned radius. Example: 30 m/s needs a planned radius of at least 150 m.
        if (!(dt > 0.0D) || !(Math.max(commandedSpeed, measured) <= turnSpeedLimit + 0.05D)
                || !(hardRadius <= plannedRadius() + 1.0e-6D)
                || !(Math.max(minimumRadius, 5.0D * Math.max(commandedSpeed, measured))
                <= plannedRadius() + 1.0e-6D)) {
            elapsed += dt;
            segmentElapsed += dt;
            Vector3d tangent = horizontal(reference.path());
            // Offsets the centre by the braking radius along perpendicular(tangent), signed by the
            // turn sense, so the aircraft lies on the circle now.
            Vector3d center = new Vector3d(position).fma(sense * brakingTurnRadius, perpendicular(tangent));
            center.y = oldCenter.y;
            FixedWingGuidance.Target target = FixedWingGuidance.orbit(settings, position, forward, center,
                    brakingTurnRadius, sense > 0, Math.max(commandedSpeed, measured), actualSpeed);
            FixedWingGuidance.OrbitFeedForward turn = FixedWingGuidance.orbitFeedForward(settings, position, forward,
                    velocity, center, target.radius(), sense > 0);
            return new Output(target.direction(), turn, 0.0D);
        }
        Vector3d radial = radial(position, oldCenter);
        // The angle is positive when moving in the turn direction. The first sample has no
        // previous radial and counts as 0.
        double advance = previousRadial == null ? 0.0D : sense * signedAngle(previousRadial, radial);
        double distance = Math.hypot(position.x - oldCenter.x, position.z - oldCenter.z);
        // Rejoin fails on going back more than 0.02 rad, on a jump over 90°, or on being off the
        // planned radius by more than 25%. Example: a 200 m radius accepts 150–250 m.
        if (advance < -0.02D || advance > Math.PI / 2.0D ||
                Math.abs(distance - plannedRadius()) > plannedRadius() * 0.25D) {
            transitionReason = "braking_rejoin_geometry";
            replan("turn_radius_unreachable");
            return null;
        }
        // A small backward step within tolerance is not subtracted from progress.
        progress += Math.max(0.0D, advance);
        previousRadial = radial;
        brakingTurn = false;
        adaptations++;
        revisionReason = "hard_radius_reconnected";
        transitionReason = "braking_rejoined";
        if (shortenAfterBraking(settings, position, gate, course, minimumRadius, speed, commandedSpeed, measured,
                hardRadius, reference)) {
            transitionReason = "braking_rejoined_shortened";
        }
        // When shortening resets elapsed to 0, both reviews fall at 1 s.
        nextReview = nextSpeedReview = elapsed + 1.0D;
        return null;
    }

    /**
     * Replaces the remaining plan with a new one from the current position only for a clear gain.
     * The saving must exceed the largest of 40 m, 10% of the old length, and 3 s of flight.
     * Example: 800 m at 30 m/s needs more than 90 m.
     */
    private boolean shortenAfterBraking(FixedWingGuidance.Settings settings, Vector3d position, Vector3d gate,
                                        Vector3d course, double minimumRadius, double speed, double commandedSpeed,
                                        double measured, double hardRadius, Reference reference) {
        // The unflown angle of the active arc. At 0.05 rad or less there is nothing worth
        // shortening.
        double unflown = (segment == 0 ? plan.firstArc() : plan.lastArc()) - progress;
        if (unflown <= 0.05D) {
            return false;
        }
        double current = Math.max(speed, Math.max(commandedSpeed, measured));
        double radius = Math.max(hardRadius, Math.max(minimumRadius, 5.0D * current));
        int sense = segment == 0 ? plan.firstSense() : plan.lastSense();
        // The target bank is atan(v²/(g·r)), signed by sense. Response seconds times speed gives
        // the distance by which the goal is pulled back from the gate along the course.
        double response = current * FixedWingTurnGuidance.incrementResponseSeconds(settings, current,
                reference.bank(), sense * Math.atan2(current * current, settings.gravity() * radius), false);
        if (!Double.isFinite(response)) {
            return false;
        }
        Plan candidate = create(settings, position, horizontal(reference.path()),
                new Vector3d(gate).fma(-response, course), course, radius, current, sense, plan.lastSense(),
                Math.min(Math.PI, unflown));
        double remainingAngle = unflown + (segment == 0 ? plan.lastArc() : 0.0D);
        // Rejects a new plan that turns more than 15° beyond what is left to turn.
        if (candidate == null || candidate.firstArc() + candidate.lastArc() > remainingAngle + Math.toRadians(15.0D)) {
            return false;
        }
        // Both lengths include the goal-to-gate leg, so they are compared against the same gate.
        double oldLength = remainingLength(position) + plan.goal().distance(gate);
        double newLength = candidate.length() + candidate.goal().distance(gate);
        double saving = oldLength - newLength;
        if (saving <= Math.max(40.0D, Math.max(0.1D * oldLength, 3.0D * current))) {
            return false;
        }
        // The new plan starts fresh: segment, progress and all timers restart from zero.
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

    private static double brakingYawResponse(FixedWingGuidance.Settings settings, double speed, double headingRate,
                                             int sense, double radius) {
        // The sign follows the -sense convention used for turn rates here.
        double turnRate = -sense * speed / radius;
        if (!Double.isFinite(FixedWingTurnGuidance.exitDistance(settings, speed, headingRate, turnRate))) {
            return Double.POSITIVE_INFINITY;
        }
        FixedWingExecutionBudget.HeadingStopping stopping = settings.execution().headingStopping();
        // Takes the longer of the two heading-stop times, and 0 when no stopping model is
        // available.
        return stopping.available() ? Math.max(stopping.stopSeconds(headingRate), stopping.stopSeconds(turnRate))
                : 0.0D;
    }

    private record Unload(double seconds, double peak) {
    }

    /**
     * Worst case of unloading the reference bank and the measured bank. An unknown physical rate
     * tries both ±rollRate.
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
     * Simulates rolling back to wings level in 25 ms steps, up to 512 steps (12.8 s). The result
     * is infinite if the initial acceleration is beyond the limit, if any branch fails to settle,
     * or if the bank reaches 88°.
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
                // The peak adds one step's worth of rate as margin above the sampled angles.
                peak = Math.max(peak, Math.max(Math.abs(state.angle()), Math.abs(next.angle()))
                        + 0.025D * Math.max(Math.abs(state.rate()), Math.abs(next.rate())));
                // Settled means within 0.5° of level, 1°/s and 1°/s², held for 0.1 s (4
                // consecutive steps).
                stable = Math.abs(next.angle()) <= Math.toRadians(0.5D) && Math.abs(next.rate()) <= Math.toRadians(1.0D)
                        && Math.abs(next.acceleration()) <= Math.toRadians(1.0D) ? stable + 0.025D : 0.0D;
                state = next;
                if (stable + 1.0e-9D >= 0.1D) {
                    // Example: settling first completes at i = 39, giving 1.0 s. The maximum is
                    // taken over both acceleration branches.
                    seconds = Math.max(seconds, (i + 1) * 0.025D);
                    stopped = true;
                    break;
                }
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
     * Rate of the bank angle atan2(x, y), where x is up along the horizontal side and y is up's
     * vertical part: (y·dx − x·dy)/(x² + y²). Returns NaN without an available snapshot, with
     * forward near vertical, or when x² + y² ≤ 0.1.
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
     * Each check first sets transitionReason, so a false return leaves the reason of the step that
     * failed. Returns true only when the plan was replaced.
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
        // Example: 30 m/s with smaller limits gives a 150 m radius.
        double expanded = Math.max(hardRadius, Math.max(minimumRadius, planningSpeed * 5.0D));
        transitionRadius = expanded;
        transitionReason = "radius_change_not_local";
        // Only local changes are allowed, at no more than twice the current radius.
        if (!Double.isFinite(expanded) || expanded > 2.0D * transitionOldRadius || expanded <= 0.0D) {
            return false;
        }
        Vector3d tangent = horizontal(reference.path());
        Vector3d track = horizontal(velocity);
        int sense = segment == 0 ? plan.firstSense() : plan.lastSense();
        transitionReason = "moving_tangent_mismatch";
        // Requires a track within 10° of the reference, a bank no more than 3° against the turn
        // sense, and headingRate × sense no above 2°/s.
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
        // The first arc is capped at 90° and never negative.
        double maximumFirst = Math.min(Math.PI / 2.0D, Math.max(0.0D, unflown));
        double bank = sense * Math.atan2(planningSpeed * planningSpeed, settings.gravity() * expanded);
        double response = planningSpeed * FixedWingTurnGuidance.incrementResponseSeconds(settings, planningSpeed,
                reference.bank(), bank, false);
        transitionResponse = response;
        transitionReason = "response_unavailable";
        if (!Double.isFinite(response)) {
            return false;
        }
        // A plan from the current track at plain speed is the baseline. Candidates must be
        // strictly cheaper than it.
        Plan fallback = create(settings, position, track, gate, course, expanded, speed);
        transitionReason = "comparison_unavailable";
        if (fallback == null) {
            return false;
        }
        double fallbackLength = station == null ? fallback.length() + fallback.goal().distance(gate)
                : stationCost(fallback, station.touchdown(), course, fallback.length());
        Plan best = null;
        double bestLength = fallbackLength;
        // Pulls the goal back from the gate by the response distance plus 0–2 radii along the
        // course.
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
                // The goal is placed so that the station distance ends at touchdown, at gate
                // height.
                Vector3d fresh = new Vector3d(station.touchdown())
                        .fma(-(distance - responseDistance(settings, planningSpeed) + response), course);
                fresh.y = gate.y;
                Plan candidate = create(settings, position, tangent, fresh, course, expanded, planningSpeed,
                        sense, plan.lastSense(), maximumFirst);
                // The new last arc may exceed the current plan's by at most 60°.
                if (candidate != null && candidate.lastArc() <= plan.lastArc()
                        + 1.0471975511965976D + 1.0e-6D) {
                    double length = stationCost(candidate, station.touchdown(), course, candidate.length());
                    if (length < bestLength) {
                        best = candidate;
                        bestLength = length;
                    }
                }
            }
        }
        // The compact connector is tried only with a station, and only when nothing was found or
        // the best last arc exceeds about π.
        Plan compact = station != null && (best == null || best.lastArc > 3.141592654589793D)
                ? compactRadiusConnector(settings, position, forward, velocity, tangent, gate, course, expanded,
                planningSpeed, sense, maximumFirst, response, headingRate, reference.bank(), station,
                best != null && best.lastArc <= 4.188790205786391D ? Math.PI
                        : 4.1887902047863905D, fallbackLength) : null;
        if (compact != null) {
            best = compact;
            bestLength = stationCost(compact, station.touchdown(), course, compact.length());
        }
        transitionReason = "no_short_safe_connector";
        if (best == null || !Double.isFinite(bestLength)) {
            return false;
        }
        // The saving is measured against the fallback. stationExit is the goal's distance before
        // touchdown along the course.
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
        // elapsed was reset to 0, so both reviews fall 1 s into the new plan.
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
}
