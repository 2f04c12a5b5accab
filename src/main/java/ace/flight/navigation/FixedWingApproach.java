/*
 * Keeps the per-target approach state for a fixed-wing vehicle and turns it into a commanded
 * speed, a steering aim point and a rate-limited nose reference. speed() runs once per tick: it
 * derives the time step dt from previousTime, admits or drops the waypoint arc and slews
 * commandedSpeed. dt and previousTime are set only there, so aim() and reference() use the step
 * from the latest speed() call. aim() moves phase through DIRECT, EXTEND, TURN_IN and FINAL,
 * handing steering to the arc or point-turn helper while one is active. reference() reads the
 * position and target that aim() stored, and motion() supplies the measured velocity and heading
 * rate that all three use.
 */
package ace.flight.navigation;

import ace.flight.navigation.trajectory.NavigationTrajectoryInput;

import java.util.Locale;

import org.joml.Vector3d;

public final class FixedWingApproach {
    /**
     * DIRECT aims straight at the target. EXTEND flies straight out to gain room for a height
     * change. TURN_IN lets the arc or point turn steer. FINAL tracks finalCourse.
     */
    public enum Phase { DIRECT, EXTEND, TURN_IN, FINAL }

    private Phase phase = Phase.DIRECT;
    /**
     * The extension fields are set on entering EXTEND. finalCourse is a horizontal unit vector set
     * on entering FINAL.
     */
    private Vector3d extensionStart, extensionHeading, finalCourse;
    private double extensionLength;
    /**
     * A target more than 0.75 from plannedTarget counts as new: aim() resets the phase and speed()
     * drops the arc.
     */
    private Vector3d plannedTarget;
    private FixedWingPointTurn pointTurn;
    private FixedWingWaypointArc waypointArc;
    /**
     * NaN allows an arc admission attempt on the next speed() call.
     */
    private double arcRetryTime = Double.NaN;
    /**
     * previousTime starts as NaN, so the first delta is NaN and dt is 0. commandedSpeed stays NaN
     * until the first speed() call seeds it.
     */
    private double selectedSpeed = Double.NaN, speedRequest, commandedSpeed = Double.NaN, previousTime = Double.NaN, dt;
    private double arrivalSpeed = Double.NaN, arrivalRequest, measuredSpeed;
    private FixedWingGuidance.Settings arrivalSettings;
    private Vector3d arrivalHeading;
    /**
     * arrivalTarget, arrivalTouchdown and arrivalParking are the inputs behind the cached
     * arrivalSpeed. guidancePosition and guidanceTarget come from the last aim() call.
     */
    private Vector3d measuredVelocity, arrivalTouchdown, arrivalParking, arrivalTarget;
    private Vector3d referenceNose, referenceDesired, referenceForward, guidancePosition, guidanceTarget;
    private FixedWingGuidance.OrbitFeedForward referenceTurn;
    private FixedWingGuidance.Settings referenceSettings;
    private double referenceTime = Double.NaN, referenceSpeed, measuredHeadingRate;
    private FixedWingReferenceMotion referenceMotion = new FixedWingReferenceMotion();
    public FixedWingApproach() {}

    /**
     * Returns the arc's trajectory first, then the point turn's. Outside those, only EXTEND gives
     * a straight line. It returns false when no trajectory can be drawn.
     */
    boolean captureTrajectory(NavigationTrajectoryCapture.Builder trajectory, Vector3d position, Vector3d heading) {
        if (waypointArc != null && waypointArc.captureTrajectory(trajectory, position)) return true;
        if (pointTurn != null && pointTurn.captureTrajectory(trajectory, position, heading)) return true;
        if (phase != Phase.EXTEND || extensionStart == null || extensionHeading == null) return false;
        // End of the planned straight leg: extensionStart + extensionLength × extensionHeading.
        Vector3d end = new Vector3d(extensionStart).fma(extensionLength, extensionHeading);
        trajectory.line(NavigationTrajectoryInput.Phase.DIRECT, NavigationTrajectoryInput.Source.ADOPTED_PLAN,
            position, end, Double.NaN);
        trajectory.reason(NavigationTrajectoryInput.Reason.NOMINAL_HORIZON);
        return true;
    }

    /**
     * Vectors and the helpers are rebuilt from copies. The settings objects and referenceTurn are
     * shared with o.
     */
    public FixedWingApproach(FixedWingApproach o) { phase = o.phase; extensionStart = copy(o.extensionStart); extensionHeading = copy(o.extensionHeading); finalCourse = copy(o.finalCourse); extensionLength = o.extensionLength; plannedTarget = copy(o.plannedTarget); pointTurn = o.pointTurn == null ? null : new FixedWingPointTurn(o.pointTurn); waypointArc = o.waypointArc == null ? null : new FixedWingWaypointArc(o.waypointArc); arcRetryTime = o.arcRetryTime; selectedSpeed = o.selectedSpeed; speedRequest = o.speedRequest; commandedSpeed = o.commandedSpeed; previousTime = o.previousTime; dt = o.dt; arrivalSpeed = o.arrivalSpeed; arrivalRequest = o.arrivalRequest; measuredVelocity = copy(o.measuredVelocity); measuredSpeed = o.measuredSpeed; arrivalSettings = o.arrivalSettings; arrivalHeading = copy(o.arrivalHeading); arrivalTouchdown = copy(o.arrivalTouchdown); arrivalParking = copy(o.arrivalParking); arrivalTarget = copy(o.arrivalTarget); referenceNose = copy(o.referenceNose); referenceDesired = copy(o.referenceDesired); referenceForward = copy(o.referenceForward); guidancePosition = copy(o.guidancePosition); guidanceTarget = copy(o.guidanceTarget); referenceTurn = o.referenceTurn; referenceSettings = o.referenceSettings; referenceTime = o.referenceTime; referenceSpeed = o.referenceSpeed; measuredHeadingRate = o.measuredHeadingRate; referenceMotion = new FixedWingReferenceMotion(o.referenceMotion); }
    private static Vector3d copy(Vector3d v) { return v == null ? null : new Vector3d(v); }

    public Phase phase() { return phase; }
    /**
     * Stores a copy, so later changes to the caller's vector do not alter it.
     */
    void motion(Vector3d velocity) { measuredVelocity = new Vector3d(velocity); }
    void motion(Vector3d velocity, double headingRate) { motion(velocity); measuredHeadingRate = headingRate; }
    /**
     * Locale.ROOT keeps the decimal point fixed. A speed not yet chosen prints as NaN.
     */
    String telemetry() { return String.format(Locale.ROOT, "(speed=%.2f,selectedSpeed=%.2f,arrivalSpeed=%.2f,%s)", commandedSpeed, selectedSpeed, arrivalSpeed, waypointArc != null ? waypointArc.telemetry() : pointTurn == null ? "turnRadius=0" : pointTurn.telemetry()); }
    /**
     * Priority: cached reference turn, then the arc, then the point turn, otherwise NONE.
     */
    FixedWingGuidance.OrbitFeedForward turn() {
        if (referenceTurn != null) return referenceTurn;
        if (waypointArc != null) return waypointArc.turn();
        return pointTurn == null ? FixedWingGuidance.OrbitFeedForward.NONE : pointTurn.turn();
    }
    /**
     * A point turn counts as turning only while its world yaw rate exceeds 1e-12 in magnitude.
     */
    boolean continuingTurn() { return phase == Phase.TURN_IN && ((waypointArc != null && waypointArc.curved()) || (pointTurn != null && Math.abs(pointTurn.turn().turnRateWorldY()) > 1.0e-12)); }

    /**
     * Clears the cache, so the next reference() starts again from the current heading.
     */
    void resetReference() { referenceForward = null; referenceDesired = null; referenceNose = null; referenceTurn = null; referenceSettings = null; referenceTime = Double.NaN; referenceMotion.reset(); }

    // Rate-limited nose reference; reuses the cached result when called again with identical inputs in the same tick.
    Vector3d reference(FixedWingGuidance.Settings settings, Vector3d current, Vector3d desired, double speed) {
        // With no execution or with a direct orbit, no rate limit applies: desired is returned and
        // the cache cleared.
        if (!settings.execution().available() || settings.directOrbit() != null) { resetReference(); return new Vector3d(desired); }
        // Cache hit only within the same tick and with the same inputs. Before the first speed()
        // call, previousTime is NaN and NaN == NaN is false, so there is never a hit. A copy is
        // returned so the caller cannot change the cache.
        if (referenceNose != null && previousTime == referenceTime && speed == referenceSpeed &&
            settings.equals(referenceSettings) && desired.equals(referenceDesired) && current.equals(referenceForward)) return new Vector3d(referenceNose);
        // Continuing from the last nose keeps the reference continuous between ticks instead of
        // snapping to the current heading.
        Vector3d seed = referenceNose == null ? new Vector3d(current) : new Vector3d(referenceNose);
        Vector3d nose;
        // planningSpeed is at least 1, so the divisions and rate limits downstream stay bounded.
        double actual = measuredVelocity == null ? speed : Math.hypot(measuredVelocity.x, measuredVelocity.z);
        double rate, planningSpeed = Math.max(1.0, Math.max(speed, actual));
        // In FINAL the intercept geometry gives a feed-forward yaw rate. A curved arc overrides
        // it.
        double geometricRate = phase == Phase.FINAL && guidancePosition != null && measuredVelocity != null ?
                FixedWingWaypointGuidance.interceptRate(guidancePosition, guidanceTarget, measuredVelocity) : Double.NaN;
        if (waypointArc != null && waypointArc.curved()) geometricRate = waypointArc.geometricRate();
        if (Double.isFinite(geometricRate)) {
            // Feed-forward plus a proportional term. Example: geometric 0.1 rad/s and error 0.2
            // rad over 2 s capture give 0.2 rad/s. A 0.15 limit clamps it to 0.15, and with dt
            // 0.05 the nose turns 0.0075 rad.
            rate = geometricRate + FixedWingGuidance.headingError(seed, desired) /
                    FixedWingTurnGuidance.captureSeconds(settings, planningSpeed);
            double limit = FixedWingTurnGuidance.rateLimit(settings, planningSpeed);
            nose = FixedWingGuidance.steer(seed, seed, 0.0).rotateY(Math.max(-limit, Math.min(limit, rate)) * dt);
        } else nose = FixedWingTurnGuidance.advanceMoving(settings, seed, desired, planningSpeed,
                FixedWingTurnGuidance.rateLimit(settings, planningSpeed),
                pointTurn == null ? 1.0 : pointTurn.convergence(), dt, pointTurn == null ? 0.0 : pointTurn.turn().turnRateWorldY());
        double pitch;
        // dt is 0 on a repeated call in the same tick or after a bad time step, so the last nose
        // is held rather than advanced.
        if (dt == 0.0 && referenceNose != null) nose = new Vector3d(referenceNose);
        else {
            nose = referenceMotion.advance(settings, seed, nose, planningSpeed, dt);
            // Clamping keeps asin defined. Example: desired.y 0.5 gives a 30° pitch, so the
            // horizontal part is scaled by 0.866 and y set to 0.5.
            pitch = Math.asin(Math.max(-1.0, Math.min(1.0, desired.y)));
            nose.mul(Math.cos(pitch));
            nose.y = Math.sin(pitch);
        }
        // turn() returns this feed-forward first while it is set.
        referenceTurn = FixedWingTurnGuidance.referenceTurn(settings, planningSpeed, seed, nose, dt);
        referenceNose = new Vector3d(nose);
        referenceDesired = new Vector3d(desired);
        referenceForward = new Vector3d(current);
        referenceSettings = settings;
        referenceSpeed = speed; referenceTime = previousTime;
        return nose;
    }

    /**
     * Replans only when an input changes enough: a point moves by more than 0.75, the request by
     * more than max(1, 5%), bank by more than 5° or heading by more than 20°; a glide setting
     * changes; or the cached value is below min(requested, 1.05·vr). Example: a request of 40
     * tolerates ±2.
     */
    double arrivalSpeed(FixedWingGuidance.Settings settings, Vector3d target, Vector3d heading, Vector3d touchdown, Vector3d parking, double requested, double braking) {
        if (arrivalTarget == null || arrivalTarget.distance(target) > .75 ||
            arrivalTouchdown.distance(touchdown) > .75 || arrivalParking.distance(parking) > .75 ||
            Math.abs(requested - arrivalRequest) > Math.max(1, requested * .05) || arrivalSpeed < Math.min(requested, 1.05 * settings.performance().vr()) ||
            arrivalSettings.approachHeight() != settings.approachHeight() ||
            arrivalSettings.glideDegrees() != settings.glideDegrees() ||
            arrivalSettings.stabilizationDistance() != settings.stabilizationDistance() ||
            arrivalSettings.minimumTurnRadius() != settings.minimumTurnRadius() ||
            Math.abs(arrivalSettings.bankDegrees() - settings.bankDegrees()) > 5.0 ||
            Math.abs(FixedWingGuidance.headingError(arrivalHeading, heading)) > Math.toRadians(20)) {
            Vector3d track = new Vector3d(parking).sub(touchdown); track.y = 0.0;
            // A degenerate touchdown-to-parking track returns requested and caches nothing.
            if (track.lengthSquared() < 1.0e-6) return requested;
            track.normalize();
            // The landing-speed plan over the rollout distance caps the speed allowed at
            // touchdown.
            double touchdownLimit = FixedWingLandingSpeed.plan(settings, touchdown.distance(parking), requested, braking).selected();
            // Current velocity is approximated as heading × requested.
            arrivalSpeed = FixedWingInterceptSpeed.choose(settings, target, heading,
                    new Vector3d(heading).mul(requested), touchdown, track, requested, braking, touchdownLimit).speed();
            arrivalTarget = new Vector3d(target); arrivalTouchdown = new Vector3d(touchdown); arrivalParking = new Vector3d(parking);
            arrivalRequest = requested;
            arrivalSettings = settings;
            arrivalHeading = new Vector3d(heading);
        }
        return arrivalSpeed;
    }
    double speed(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward, Vector3d target,
            double actualForwardSpeed, double requested, double finalSpeed,
            double physicalDeceleration, double simulationTime) {
        // Overwrites the given deceleration with the braking value used for every later step.
        physicalDeceleration = FixedWingSegmentSpeed.braking(settings, physicalDeceleration);
        measuredSpeed = actualForwardSpeed;
        double delta = simulationTime - previousTime;
        previousTime = simulationTime;
        // Only steps in (0, 0.25] s count. A first call, a backward step or a jump gives dt 0, and
        // those cases also reset referenceMotion.
        dt = Double.isFinite(delta) && delta > 0.0 && delta <= 0.25 ? delta : 0.0;
        if (!Double.isFinite(delta) || delta < 0.0 || delta > 0.25) referenceMotion.reset();
        if (delta < 0.0) arcRetryTime = Double.NaN;
        // A new target or a request change beyond max(1, 5%) drops the arc and allows immediate
        // readmission.
        if (plannedTarget != null && plannedTarget.distance(target) > 0.75 || Double.isFinite(selectedSpeed) && Math.abs(requested - speedRequest) > Math.max(1.0, requested * .05)) {
            waypointArc = null; arcRetryTime = Double.NaN;
        }
        // The flag reports a time jump. A failed update blocks readmission for 2 s.
        if (waypointArc != null && !waypointArc.update(settings, position, forward, measuredVelocity, target, actualForwardSpeed,
                Double.isFinite(commandedSpeed) ? commandedSpeed : actualForwardSpeed, requested, physicalDeceleration, dt,
                Double.isFinite(delta) && (delta < 0.0 || delta > 0.25), measuredHeadingRate)) {
            waypointArc = null;
            arcRetryTime = simulationTime + 2.0;
        }
        // No admission during EXTEND. If admit yields nothing, the next try waits 0.5 s.
        if (waypointArc == null && phase != Phase.EXTEND && (!Double.isFinite(arcRetryTime) || simulationTime >= arcRetryTime)) {
            waypointArc = FixedWingWaypointArc.admit(settings, position, forward, target, actualForwardSpeed,
                    Double.isFinite(commandedSpeed) ? commandedSpeed : actualForwardSpeed,
                    requested, physicalDeceleration);
            arcRetryTime = simulationTime + .5;
        }
        // The point-turn speed is rechosen on a new target, on the first call, on a request
        // change, or when it sits below the floor.
        if (plannedTarget == null || plannedTarget.distance(target) > .75 || !Double.isFinite(selectedSpeed) ||
            Math.abs(requested - speedRequest) > Math.max(1, requested * .05) ||
            selectedSpeed < Math.min(requested, settings.performance().vr() * 1.05)) { selectedSpeed = FixedWingPointTurn.chooseSpeed(settings, position, forward, target, actualForwardSpeed, requested, physicalDeceleration); speedRequest = requested; }
        double baseline = waypointArc != null ? waypointArc.speed() : phase == Phase.FINAL ? requested : selectedSpeed;
        double horizontalDistance = Math.hypot(target.x - position.x, target.z - position.z);
        // Discounts the distance flown during the response time plus 1 s. Example: 200 m at 30 m/s
        // with a 1 s response leaves 140 m. With finalSpeed 10 and braking 2, the cap is sqrt(100
        // + 560) ≈ 25.7.
        double usableDistance = Math.max(0.0, horizontalDistance
                - Math.max(0.0, actualForwardSpeed) * (1.0 + FixedWingSegmentSpeed.responseSeconds(settings)));
        double targetSpeed = Math.min(baseline, Math.sqrt(finalSpeed * finalSpeed + 2.0 * physicalDeceleration * usableDistance));
        // First seed: creative mode starts from the actual speed, otherwise from max(requested,
        // actual).
        if (!Double.isFinite(commandedSpeed))
            commandedSpeed = FixedWingSegmentSpeed.configuredCreative(settings) ? Math.max(0.0, actualForwardSpeed) : Math.max(requested, actualForwardSpeed);
        double accelerationLimit = FixedWingSegmentSpeed.acceleration(settings, Math.max(actualForwardSpeed, commandedSpeed), physicalDeceleration);
        // While slowing to finalSpeed in FINAL, the peak is also limited by what the distance lets
        // the vehicle reach and still shed.
        if (phase == Phase.FINAL && finalSpeed < requested) {
            double feasible = FixedWingSegmentSpeed.feasiblePeak(horizontalDistance, actualForwardSpeed, requested, finalSpeed,
                    accelerationLimit, physicalDeceleration,
                    1.0 + FixedWingSegmentSpeed.responseSeconds(settings));
            targetSpeed = Math.min(targetSpeed, feasible);
        }
        // Slews up at the acceleration limit or down at the braking rate. The result is floored at
        // min(requested, 1.05·vr) and the returned value capped at requested.
        double rate = targetSpeed > commandedSpeed ? accelerationLimit : physicalDeceleration;
        commandedSpeed = Math.max(Math.min(requested, settings.performance().vr() * 1.05),
                FixedWingSegmentSpeed.slew(settings, commandedSpeed, targetSpeed, rate, dt));
        return Math.min(requested, commandedSpeed);
    }
    /**
     * Uses the commanded speed as the actual forward speed.
     */
    public Vector3d aim(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward, Vector3d target, double speed, double captureRadius) { return aim(settings, position, forward, target, speed, captureRadius, speed); }
    public Vector3d aim(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward, Vector3d target, double speed, double captureRadius, double actualForwardSpeed) {
        // Stored for the FINAL intercept rate in reference().
        guidancePosition = new Vector3d(position); guidanceTarget = new Vector3d(target);
        if (plannedTarget == null || plannedTarget.distance(target) > .75) { phase = Phase.DIRECT; plannedTarget = new Vector3d(target); pointTurn = null; resetReference(); }
        Vector3d delta = new Vector3d(target).sub(position);
        // The radius uses the larger of commanded and measured speed. Lookahead is 3 s of travel,
        // at least 10. Descents use a fixed 12° limit. Terminal distance subtracts 0.75 s of
        // travel outside FINAL and is at least 1.
        double distance = Math.hypot(delta.x, delta.z), planningSpeed = Math.max(measuredSpeed, actualForwardSpeed), radius = FixedWingGuidance.turnRadius(settings, Math.max(speed, planningSpeed)),
                turn = Math.abs(FixedWingGuidance.headingError(forward, delta)), lookahead = Math.max(10.0, speed * 3.0),
                climbLimit = delta.y > 0.0 ? FixedWingGuidance.climbLimitRadians(settings, actualForwardSpeed) : Math.toRadians(12.0),
                terminal = Math.max(1.0, distance - (phase == Phase.FINAL ? 0.0 : speed * 0.75));
        // Example: terminal 100 with a 12° descent limit at 0.9 gives tan(10.8°)·100 ≈ 19.1, so a
        // 25 m drop counts as vertical.
        boolean verticalTrajectory = Math.abs(delta.y) > Math.max(captureRadius, terminal
                * Math.tan(climbLimit * (phase == Phase.FINAL ? 1.0 : 0.9)));
        boolean arc = distance < 3.0 * radius && turn > Math.toRadians(35);
        boolean creativeTurn = settings.directOrbit() != null && turn > Math.toRadians(12);
        boolean overshotFinal = phase == Phase.FINAL && new Vector3d(position).sub(target).dot(finalCourse) > captureRadius;
        // The arc takes precedence unless the path is vertical or the vehicle is extending. An arc
        // with no aim is dropped, with a 2 s retry.
        if (waypointArc != null && !verticalTrajectory && phase != Phase.EXTEND) {
            Vector3d aim = waypointArc.aim(settings, position, forward, measuredVelocity, actualForwardSpeed, captureRadius, dt, measuredHeadingRate);
            if (aim != null) {
                pointTurn = null;
                phase = Phase.TURN_IN;
                return aim;
            }
            waypointArc = null;
            arcRetryTime = previousTime + 2.0;
        } else if (verticalTrajectory) waypointArc = null;
        // Too steep for the remaining distance: fly straight out along the current heading to gain room.
        if (phase != Phase.EXTEND && pointTurn == null && verticalTrajectory) {
            phase = Phase.EXTEND; extensionStart = new Vector3d(position); extensionHeading = horizontal(forward);
            // Distance to cover the height at 70% of the climb limit (at least 3°), plus 2 s of
            // travel. Example: 30 m at 7° ≈ 244 m + 2·speed.
            extensionLength = Math.abs(delta.y) / Math.tan(Math.max(Math.toRadians(3.0), climbLimit * .7)) + 2.0 * speed;
        }
        if (phase == Phase.EXTEND) {
            double traveled = new Vector3d(position).sub(extensionStart).dot(extensionHeading);
            double verticalHorizon = Math.abs(delta.y) / Math.tan(Math.max(Math.toRadians(3.0), climbLimit * .7)) + 2.0 * speed;
            // The horizon cannot exceed the length planned on entry, but shrinks as the height gap
            // closes.
            double requiredHorizon = Math.min(extensionLength, Math.max(speed * 2.0, verticalHorizon));
            // Leaves early once past 1 s of travel, if no longer vertical, within 20° of the
            // target and farther than 2 s out.
            boolean horizontalAcquisition = traveled > speed && !verticalTrajectory && turn < Math.toRadians(20.0) && distance > speed * 2.0;
            // The negated comparison also keeps EXTEND when traveled is NaN.
            if (!horizontalAcquisition && (!(traveled >= requiredHorizon) || verticalTrajectory)) {
                // Lateral drift off the extension line. Subtracting it pulls the aim point back
                // onto the line.
                Vector3d side = new Vector3d(position).sub(extensionStart).fma(-traveled, extensionHeading);
                side.y = 0.0;
                Vector3d extension = new Vector3d(position).fma(lookahead, extensionHeading).sub(side);
                extension.y = target.y;
                return extension;
            }
            // TURN_IN then creates a point turn on the next step.
            phase = Phase.TURN_IN;
        }
        if (pointTurn == null && (arc || creativeTurn || overshotFinal || phase == Phase.TURN_IN)) { pointTurn = new FixedWingPointTurn(); phase = Phase.TURN_IN; }
        if (pointTurn != null) {
            Vector3d aim = pointTurn.aim(settings, position, forward, target, speed, planningSpeed, measuredVelocity, dt, measuredHeadingRate);
            if (aim != null) return aim;
            // A null aim means the turn is finished, so final tracking starts along the current
            // bearing to the target.
            pointTurn = null; phase = Phase.FINAL; finalCourse = horizontal(delta);
        }
        // DIRECT goes to FINAL once within 12° and outside the capture radius.
        if (phase != Phase.FINAL && turn < Math.toRadians(12) && distance > captureRadius) { phase = Phase.FINAL; finalCourse = horizontal(delta); }
        if (phase == Phase.FINAL) return FixedWingWaypointGuidance.aim(position, target, finalCourse, speed, captureRadius);
        return new Vector3d(target);
    }
    /**
     * A near-zero input falls back to (0, 0, -1), so the result is always unit length.
     */
    private static Vector3d horizontal(Vector3d value) { Vector3d h = new Vector3d(value); h.y = 0; return h.lengthSquared() < 1.0e-12 ? h.set(0,0,-1) : h.normalize(); }

}
