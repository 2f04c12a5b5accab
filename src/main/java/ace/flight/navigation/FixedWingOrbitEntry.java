/*
 * Each tick, update checks whether the stored plan still fits the requested circle and the time
 * step is unbroken, and re-plans if not. It then re-aims the tangent point, moves the stage
 * forward, and builds a guidance target and turn feed-forward for that stage. The query methods
 * (entryRecovery, retainSpeed, straightRemaining, referenceHandoff, continuingTurn) read the state
 * left by the last update, so callers should ask them after update within a tick. resume clears
 * the plan, so the next update always plans afresh. The copy constructor gives the copy its own
 * center and tangent-point vectors, so advancing one instance never moves the other's geometry.
 */
package ace.flight.navigation;

import ace.flight.navigation.trajectory.NavigationTrajectoryInput;

import java.util.Locale;

import org.joml.Vector3d;

/**
 * Joins a horizontal fixed-wing orbit from outside it: turn toward the tangent point (TURN), fly
 * the tangent line (STRAIGHT), roll onto the circle (CAPTURE), then hold it (ORBIT). The plan is
 * made for the circle the craft can fly, so a circle tighter than the turn radius at the planning
 * speed is widened. Falling off the held circle, or cutting inside it while capturing, recovers
 * through CAPTURE.
 */
final class FixedWingOrbitEntry {
    /**
     * Each stage carries the label that stage() and telemetry report; ORBIT can drop back to
     * CAPTURE, and the other stages only move forward until a re-plan.
     */
    private enum Stage {
        TURN("orbit_entry_turn"), STRAIGHT("orbit_entry_straight"), CAPTURE("orbit_capture"), ORBIT("orbit");

        private final String label;

        Stage(String label) {
            this.label = label;
        }
    }

    /** Heading error at which the entry turn hands over to the straight. */
    private static final double STRAIGHT_HEADING = Math.toRadians(3.0);
    /** Heading error to the circle's field that still counts as on the circle. */
    private static final double ORBIT_HEADING = Math.toRadians(15.0);
    /**
     * Longest gap between samples, in seconds, treated as continuous; a longer, negative or NaN
     * gap forces a re-plan, and the NaN of the first tick means center is always set before update
     * uses it.
     */
    private static final double MAXIMUM_STEP_SECONDS = 0.25;

    private Stage stage = Stage.TURN;
    private boolean planned;
    /**
     * Null until the first plan; afterwards update overwrites it in place every tick.
     */
    private Vector3d center;
    /**
     * The radius the caller asked for; plannedFor compares against it, while radius holds the
     * possibly widened radius actually flown.
     */
    private double requestedRadius;
    private double radius;
    private boolean clockwise;
    /**
     * Null when the craft is within 1.05 radii of the center; in that case the stage is CAPTURE.
     */
    private Vector3d tangentPoint;
    private FixedWingOrbitHold.Recovery recovery = FixedWingOrbitHold.Recovery.NONE;
    private double measuredRate;
    private FixedWingOrbitTransition.Reference accepted;
    /**
     * Set by resume and cleared on reaching CAPTURE from the straight or on reaching ORBIT; until
     * then referenceHandoff stays true even during TURN and STRAIGHT.
     */
    private boolean resumedHandoff;
    /**
     * The feed-forward last returned by update, read again by continuingTurn, retainsMovingTrim
     * and telemetry.
     */
    private FixedWingGuidance.OrbitFeedForward turn = FixedWingGuidance.OrbitFeedForward.NONE;
    private double lastSpeed;
    /**
     * NaN until the first sample, so the first dt is NaN and forces a plan.
     */
    private double lastTime = Double.NaN;

    FixedWingOrbitEntry() {
    }

    /**
     * Records and enum values are shared with the previous instance; only the two vectors are
     * duplicated, because update mutates center in place.
     */
    FixedWingOrbitEntry(FixedWingOrbitEntry previous) {
        stage = previous.stage;
        planned = previous.planned;
        center = previous.center == null ? null : new Vector3d(previous.center);
        requestedRadius = previous.requestedRadius;
        radius = previous.radius;
        clockwise = previous.clockwise;
        tangentPoint = previous.tangentPoint == null ? null : new Vector3d(previous.tangentPoint);
        recovery = previous.recovery;
        measuredRate = previous.measuredRate;
        accepted = previous.accepted;
        resumedHandoff = previous.resumedHandoff;
        turn = previous.turn;
        lastSpeed = previous.lastSpeed;
        lastTime = previous.lastTime;
    }

    String stage() {
        return stage.label;
    }

    FixedWingOrbitHold.Recovery recovery() {
        return recovery;
    }

    /** Measured world yaw rate, used to lead the roll-out of the entry turn. */
    void angularRate(double worldYawRate) {
        measuredRate = worldYawRate;
    }

    /** The reference the orbit transition accepted last; its nose stands in for the measured heading. */
    void acceptedReference(FixedWingOrbitTransition.Reference reference) {
        accepted = reference;
    }

    /**
     * The entry is turning onto the circle, or recovering it, and the goal bank cannot make the
     * circle at the speed flown: the execution budget may then probe more bank for the entry turn.
     */
    boolean entryRecovery(FixedWingGuidance.Settings settings) {
        // False before any plan and on the straight, and false while holding the circle with no
        // recovery.
        if (!planned || stage == Stage.STRAIGHT
                || stage == Stage.ORBIT && recovery == FixedWingOrbitHold.Recovery.NONE) {
            return false;
        }
        // For example, a turn radius of 120 at lastSpeed against a requested 100 makes this true
        // even when recovery is NONE.
        return recovery != FixedWingOrbitHold.Recovery.NONE
                || FixedWingGuidance.turnRadius(settings, lastSpeed) > requestedRadius + 1.0e-6;
    }

    /** Speed is held while the craft is turning onto the circle. */
    boolean retainSpeed() {
        return planned && (stage == Stage.TURN || stage == Stage.CAPTURE);
    }

    /** A sustained turn around the circle. */
    boolean continuingTurn() {
        // Zero feed-forward, for instance after a straight or a zero-rate entry turn, does not
        // count as a sustained turn.
        return planned && (stage == Stage.CAPTURE || stage == Stage.ORBIT) && Math.abs(turn.turnRateWorldY()) > 1.0e-12;
    }

    /** The orbit transition takes the nose reference over while capturing or holding, and after a resume. */
    boolean referenceHandoff() {
        return resumedHandoff || planned && (stage == Stage.CAPTURE || stage == Stage.ORBIT);
    }

    /**
     * The moving-turn trim is kept while the craft is measurably turning the way the circle turns
     * and the target is within 30° of its track.
     */
    boolean retainsMovingTrim(FixedWingGuidance.Settings settings, Vector3d velocity, Vector3d targetDirection,
            double headingRate) {
        // Requires a horizontal speed of at least 1; otherwise there is no usable track for the
        // heading check.
        if (!continuingTurn() || Math.hypot(velocity.x, velocity.z) < 1.0) return false;
        // For example, with a planned rate of 0.2 a heading rate of 0.06 of the same sign keeps
        // the trim, while 0.04 (below a quarter) or any opposite sign drops it.
        double plannedRate = turn.turnRateWorldY();
        return headingRate * plannedRate > 0.0 && Math.abs(headingRate) >= 0.25 * Math.abs(plannedRate)
                && Math.abs(FixedWingGuidance.headingError(velocity, targetDirection)) <= Math.toRadians(30.0);
    }

    /** Straight distance left before the craft rolls onto the circle; 0 once capturing. */
    double straightRemaining(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward,
            Vector3d velocity) {
        if (!planned || tangentPoint == null || stage == Stage.CAPTURE || stage == Stage.ORBIT) return 0.0;
        // Takes the larger of the last commanded speed and the measured horizontal speed as the
        // speed for the capture lead.
        double speed = Math.max(lastSpeed, Math.hypot(velocity.x, velocity.z));
        return Math.max(0.0, horizontalDistance(position, tangentPoint) - captureLead(settings, speed));
    }

    /** Restarts the entry from a resumed sample; the next update re-plans from there. */
    void resume(Vector3d position, Vector3d forward, Vector3d velocity, double bank, double yawRate, double time,
            long nanos) {
        // Clearing planned makes the next update call plan, whatever the time step.
        planned = false;
        recovery = FixedWingOrbitHold.Recovery.NONE;
        accepted = null;
        // Seeds the feed-forward and measured rate from the resumed yaw rate and bank, so
        // telemetry and the first entry turn start from what the craft is doing.
        turn = new FixedWingGuidance.OrbitFeedForward(yawRate, bank);
        measuredRate = yawRate;
        lastSpeed = Math.hypot(velocity.x, velocity.z);
        // A negative physics time falls back to the nanosecond clock in seconds, the same rule
        // update uses.
        lastTime = time >= 0.0 ? time : nanos * 1.0e-9;
        resumedHandoff = true;
    }

    /**
     * Guidance target for this tick and the turn feed-forward to apply with it.
     */
    record Output(FixedWingGuidance.Target target, FixedWingGuidance.OrbitFeedForward turn) {
    }

    /**
     * One tick. arrivalSpeed (NaN when unknown) is the speed the circle will be flown at;
     * crossingLimit caps the speed through the entry turn; the braking deceleration shapes the
     * speed along the straight so that the arrival speed is reached at the tangent point.
     */
    Output update(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward, Vector3d velocity,
            Vector3d orbitCenter, double orbitRadius, boolean orbitClockwise, double speed, double actualForward,
            double physicsTime, long nanos, double arrivalSpeed, double crossingLimit,
            double maximumBrakingDeceleration) {
        // Negative physics time means no simulation clock; nanos is converted to seconds instead.
        double time = physicsTime >= 0.0 ? physicsTime : nanos * 1.0e-9;
        double dt = time - lastTime;
        lastTime = time;
        // A NaN, infinite or non-positive arrival speed falls back to the speed passed in.
        double arrival = Double.isFinite(arrivalSpeed) && arrivalSpeed > 0.0 ? arrivalSpeed : speed;
        // A new circle, a resume or a broken sample stream plans the entry again.
        if (!plannedFor(orbitCenter, orbitRadius, orbitClockwise) || !(dt >= 0.0 && dt <= MAXIMUM_STEP_SECONDS)) {
            // Also resets the stage and recovery, so a circle moved beyond tolerance starts a
            // fresh entry.
            plan(settings, position, orbitCenter, orbitRadius, orbitClockwise, arrival);
        }
        // A small shift of the circle is followed without a new plan.
        center.set(orbitCenter);
        // Kept for entryRecovery and straightRemaining, which are called between updates.
        lastSpeed = speed;
        // The accepted nose is used only for heading-error checks and the entry turn; the guidance
        // calls below still use forward.
        Vector3d heading = accepted != null ? accepted.nose() : forward;
        // Until the roll onto the circle, the tangent point is re-aimed from where the craft is,
        // so the line it flies stays tangent to the circle.
        if (stage == Stage.TURN || stage == Stage.STRAIGHT) {
            tangentPoint = tangentFrom(position);
            // The craft has come within 1.05 radii, so the turn and straight are skipped.
            if (tangentPoint == null) stage = Stage.CAPTURE;
        }
        double distance = horizontalDistance(position, center);
        double circleError = Math.abs(distance - radius);
        // Example: radius 100 gives a band of 5, so the craft counts as on the circle between 95
        // and 105 from the center.
        double band = Math.max(1.0, radius * 0.05);
        if (stage == Stage.TURN) {
            // Stage is TURN here only while tangentPoint is non-null, because a null tangent point
            // switched the stage to CAPTURE above.
            double error = Math.abs(FixedWingGuidance.headingError(heading, toward(position, tangentPoint)));
            // The roll-out is led by the heading the measured rate still turns through.
            double lead = Math.abs(measuredRate)
                    * FixedWingTurnGuidance.responseSeconds(settings, Math.max(1.0, speed));
            // Example: a measured rate of 0.3 rad/s with a 0.5 s response gives a lead of 0.15 rad
            // (about 8.6°), so the straight starts within 8.6° of the tangent line; the threshold
            // never falls below 3° or above 20° unless 3° is larger.
            if (error <= Math.max(STRAIGHT_HEADING, Math.min(Math.toRadians(20.0), lead))) stage = Stage.STRAIGHT;
        }
        if (stage == Stage.STRAIGHT) {
            Vector3d remaining = new Vector3d(tangentPoint).sub(position);
            remaining.y = 0.0;
            // The tangent point counts as passed once it lies behind the horizontal forward
            // direction.
            boolean passed = remaining.dot(forward.x, 0.0, forward.z) <= 0.0;
            if (passed || remaining.length() <= captureLead(settings, speed)) {
                // Capture starts either at the capture lead or after overshooting the tangent
                // point, so a late switch still rolls onto the circle.
                stage = Stage.CAPTURE;
                resumedHandoff = false;
            }
        }
        Vector3d field = fieldTangent(position);
        if (stage == Stage.CAPTURE) {
            // Cutting well inside the circle, or running against it, is an overshoot.
            if (distance < radius - Math.max(band, radius * 0.25) || field.dot(velocity.x, 0.0, velocity.z) < 0.0) {
                // Example: radius 100 sets the inside limit at 75, since 25% of the radius exceeds
                // the 5 band.
                recovery = FixedWingOrbitHold.Recovery.OVERSHOOT;
            }
            // Both conditions must hold: within the band and heading within 15° of the circle's
            // field; reaching ORBIT clears any recovery.
            if (circleError <= band && Math.abs(FixedWingGuidance.headingError(heading, field)) <= ORBIT_HEADING) {
                stage = Stage.ORBIT;
                recovery = FixedWingOrbitHold.Recovery.NONE;
                resumedHandoff = false;
            }
        } else if (stage == Stage.ORBIT && circleError > Math.max(band * 4.0, radius * 0.25)) {
            // Example: radius 100 drops back at an error above 25; radius 10 has a band of 1, so
            // it drops back above 4.
            stage = Stage.CAPTURE;
            recovery = FixedWingOrbitHold.Recovery.RECAPTURE;
        }
        FixedWingGuidance.Target target;
        if (stage == Stage.CAPTURE || stage == Stage.ORBIT) {
            // The circle is never flown faster than the arrival speed the plan was sized for.
            double circleSpeed = Math.min(speed, arrival);
            FixedWingGuidance.Target orbit = FixedWingGuidance.orbit(settings, position, forward, center, radius,
                    clockwise, circleSpeed, actualForward);
            // The flag marks a target whose radius exceeds the requested one by more than 1e-6,
            // meaning the circle was widened.
            target = new FixedWingGuidance.Target(orbit.direction(), circleSpeed, orbit.radius(),
                    orbit.radius() > requestedRadius + 1.0e-6);
            turn = FixedWingGuidance.orbitFeedForward(settings, position, forward, velocity, center, orbit.radius(),
                    clockwise, stage == Stage.CAPTURE);
        } else {
            // Through the turn the speed is capped by crossingLimit; on the straight the braking
            // profile below replaces that cap.
            double entrySpeed = Math.min(speed, crossingLimit);
            if (stage == Stage.STRAIGHT) {
                double braking = FixedWingSegmentSpeed.attemptRate(settings, false, maximumBrakingDeceleration);
                double left = Math.max(0.0, horizontalDistance(position, tangentPoint) - captureLead(settings, speed));
                // The fastest speed that can still brake to arrival over the remaining distance is
                // v = sqrt(arrival² + 2·a·d); with arrival 20, a = 2 and d = 100 this gives
                // sqrt(800) ≈ 28.3, capped by the current speed.
                entrySpeed = Math.min(speed, Math.sqrt(arrival * arrival + 2.0 * Math.max(0.0, braking) * left));
            }
            FixedWingGuidance.Target aim = FixedWingGuidance.toward(settings, position, forward, tangentPoint,
                    entrySpeed, actualForward);
            // The target names the flown radius even during the entry, so consumers see the
            // widening before capture.
            target = new FixedWingGuidance.Target(aim.direction(), entrySpeed, radius,
                    radius > requestedRadius + 1.0e-6);
            // Only the entry turn gets feed-forward; the straight flies with none.
            turn = stage == Stage.TURN ? entryTurn(settings, heading, position, speed)
                    : FixedWingGuidance.OrbitFeedForward.NONE;
        }
        return new Output(target, turn);
    }

    /** Draws the planned entry and the circle; false when no plan exists for this circle. */
    boolean captureTrajectory(NavigationTrajectoryCapture.Builder b, Vector3d position, Vector3d orbitCenter,
            double orbitRadius, boolean orbitClockwise, double speed) {
        // The preview may name the widened radius the entry flies rather than the requested one.
        boolean widened = plannedFor(orbitCenter, requestedRadius, orbitClockwise)
                && Math.abs(radius - orbitRadius) <= Math.max(1.0, radius * 0.05);
        // Returns false when neither the requested nor the flown radius matches the stored plan.
        if (!widened && !plannedFor(orbitCenter, orbitRadius, orbitClockwise)) return false;
        Vector3d up = new Vector3d(0.0, 1.0, 0.0);
        // While capturing or holding, only the circle is drawn, starting from the craft.
        if (stage == Stage.CAPTURE || stage == Stage.ORBIT) {
            b.circle(position, center, up, radius, clockwise, speed, NavigationTrajectoryInput.Source.ADOPTED_PLAN);
            return true;
        }
        // In TURN or STRAIGHT tangentPoint is non-null, because a null tangent point forces
        // CAPTURE in both plan and update.
        b.line(NavigationTrajectoryInput.Phase.ORBIT_ENTRY, NavigationTrajectoryInput.Source.ADOPTED_PLAN,
                position, tangentPoint, speed);
        b.circle(tangentPoint, center, up, radius, clockwise, speed, NavigationTrajectoryInput.Source.ADOPTED_PLAN);
        return true;
    }

    String telemetry() {
        // A missing tangent point prints as "none"; its coordinates print to one decimal place.
        return String.format(Locale.ROOT,
                "(stage=%s,radius=%.2f,requestedRadius=%.2f,tangentPoint=%s,recovery=%s,handoff=%s,turnRate=%.4f,"
                        + "bank=%.4f)",
                stage.label, radius, requestedRadius, tangentPoint == null ? "none"
                        : String.format(Locale.ROOT, "%.1f/%.1f/%.1f", tangentPoint.x, tangentPoint.y, tangentPoint.z),
                recovery, referenceHandoff(), turn.turnRateWorldY(), turn.bankRadians());
    }

    /** Plans for the circle flyable at the arrival speed. */
    private void plan(FixedWingGuidance.Settings settings, Vector3d position, Vector3d orbitCenter, double orbitRadius,
            boolean orbitClockwise, double arrival) {
        // The stored center, radii and direction become the reference plannedFor tests on later
        // ticks.
        planned = true;
        center = new Vector3d(orbitCenter);
        requestedRadius = orbitRadius;
        clockwise = orbitClockwise;
        // The flown radius depends on the arrival speed and may exceed the requested radius.
        radius = FixedWingGuidance.orbitRadius(settings, arrival, orbitRadius);
        recovery = FixedWingOrbitHold.Recovery.NONE;
        tangentPoint = tangentFrom(position);
        // Inside 1.05 radii there is no tangent line, so the entry starts directly in CAPTURE.
        stage = tangentPoint == null ? Stage.CAPTURE : Stage.TURN;
    }

    /**
     * Of the two tangent points seen from the position, the one whose line runs the circle's way;
     * null at or inside 1.05 radii, where the circle is captured directly.
     */
    private Vector3d tangentFrom(Vector3d position) {
        // The work is done in the horizontal plane; the height is restored from the center at the
        // end.
        Vector3d relative = new Vector3d(position).sub(center);
        relative.y = 0.0;
        double distance = relative.length();
        // Example: radius 100 returns null for any horizontal distance up to 105.
        if (distance <= radius * 1.05) return null;
        // The angle between the radial to the craft and the radial to a tangent point is
        // acos(r/d); for r = 100 and d = 200 this is 60°.
        double angle = Math.acos(radius / distance);
        Vector3d radial = relative.div(distance);
        Vector3d chosen = null;
        double best = Double.NEGATIVE_INFINITY;
        // Rotating the radial both ways gives the two tangent points; the one whose line from the
        // craft runs most along the circle's direction of travel is kept.
        for (double sign : new double[] {1.0, -1.0}) {
            Vector3d candidateRadial = new Vector3d(radial).rotateY(sign * angle);
            Vector3d candidate = new Vector3d(center).fma(radius, candidateRadial);
            Vector3d line = new Vector3d(candidate).sub(position);
            line.y = 0.0;
            double along = line.dot(circleTangent(candidateRadial));
            if (along > best) {
                best = along;
                chosen = candidate;
            }
        }
        // The chosen point is placed at the center's height.
        chosen.y = center.y;
        return chosen;
    }

    /**
     * The plan still fits the circle: same direction, and center and radius within 5% of the
     * radius (at least 1 m), so a radius that follows the speed or a center that jitters does not
     * re-plan every tick.
     */
    private boolean plannedFor(Vector3d orbitCenter, double orbitRadius, boolean orbitClockwise) {
        // Example: a requested radius of 200 gives a tolerance of 10, so a center moved by 8 or a
        // radius of 207 keeps the plan.
        double tolerance = Math.max(1.0, requestedRadius * 0.05);
        return planned && clockwise == orbitClockwise && center.distance(orbitCenter) <= tolerance
                && Math.abs(requestedRadius - orbitRadius) <= tolerance;
    }

    /** Direction of travel on the circle at a horizontal radial. */
    private Vector3d circleTangent(Vector3d radial) {
        // The cross product with up gives the horizontal perpendicular; clockwise keeps that
        // direction and counter-clockwise reverses it.
        Vector3d tangent = new Vector3d(radial).cross(0.0, 1.0, 0.0);
        return clockwise ? tangent : tangent.negate();
    }

    private Vector3d fieldTangent(Vector3d position) {
        Vector3d radial = new Vector3d(position).sub(center);
        radial.y = 0.0;
        // At the center itself an arbitrary +x radial stands in, so the vector is never normalized
        // at zero length.
        if (radial.lengthSquared() < 1.0e-12) radial.set(1.0, 0.0, 0.0);
        return circleTangent(radial.normalize());
    }

    /** Distance before the tangent point at which the roll onto the circle starts: half the roll-in. */
    private static double captureLead(FixedWingGuidance.Settings settings, double speed) {
        // The lead never drops below 1, so the capture check has a non-zero margin even at low
        // speed.
        return Math.max(1.0, 0.5 * FixedWingGuidance.rollDistance(settings, speed));
    }

    /** Coordinated turn toward the tangent line, at most the turn rate limit, eased over the response time. */
    private FixedWingGuidance.OrbitFeedForward entryTurn(FixedWingGuidance.Settings settings, Vector3d heading,
            Vector3d position, double speed) {
        // A speed floor of 1 keeps the rate limit, response time and bank defined when the craft
        // is near standstill.
        double planningSpeed = Math.max(1.0, speed);
        double error = FixedWingGuidance.headingError(heading, toward(position, tangentPoint));
        double limit = FixedWingTurnGuidance.rateLimit(settings, planningSpeed);
        // Proportional turn: the heading error divided by the response time, clamped to the rate
        // limit; for example, an error of 0.5 rad over a 1 s response with a 0.3 limit gives 0.3.
        double rate = Math.max(-limit, Math.min(limit,
                error / Math.max(1.0e-3, FixedWingTurnGuidance.responseSeconds(settings, planningSpeed))));
        if (rate == 0.0) return FixedWingGuidance.OrbitFeedForward.NONE;
        // Coordinated bank is atan(v·ω/g) with the opposite sign to the rate; for v = 30, ω = 0.3
        // and g = 9.81 this is about 0.74 rad (42.5°).
        return new FixedWingGuidance.OrbitFeedForward(rate, -Math.atan2(planningSpeed * rate, settings.gravity()));
    }

    private static Vector3d toward(Vector3d from, Vector3d to) {
        Vector3d direction = new Vector3d(to).sub(from);
        direction.y = 0.0;
        // When the two points coincide horizontally the zero vector is returned as is, so heading
        // checks against it get no direction.
        return direction.lengthSquared() < 1.0e-12 ? direction : direction.normalize();
    }

    private static double horizontalDistance(Vector3d a, Vector3d b) {
        // Height is ignored; only x and z count.
        return Math.hypot(a.x - b.x, a.z - b.z);
    }
}
