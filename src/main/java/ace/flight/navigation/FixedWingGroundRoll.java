/*
 * Plans the ground roll of a fixed-wing aircraft along a horizontal leg from a start point to a
 * target, producing a steering direction, a scalar speed and a rate-limited world-velocity target
 * on each tick. A caller checks canEnter, builds a roll (optionally from a landing handoff
 * velocity and time), then on each tick calls canContinue to catch leaving the ground or the
 * corridor, and update to get a Plan. The two calls keep separate clocks but share latched state:
 * the continuation failure, contact and landing-support timers, the low-speed hysteresis, the
 * runway braking schedule and its recovery, and the slewed commanded speed and world target. Any
 * negative or over-0.25 s time step zeroes that tick's step and resets the timers. The copy
 * constructor duplicates every field, giving fresh copies of the vectors and the ground response.
 */
package ace.flight.navigation;

import ace.flight.navigation.trajectory.NavigationTrajectoryInput;
import ace.flight.physics.FixedWingStoppingDistance;
import ace.flight.physics.GroundWrenchConstraint;

import java.util.Locale;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Post-touchdown ground-roll navigation for a fixed-wing aircraft. */
final class FixedWingGroundRoll {
    /**
     * Result of one update. Distance is the straight-line distance to the target, approachSpeed is
     * the velocity component along the course, and braking is true whenever speed is below cruise.
     * Complete requires the settled conditions plus at least the configured number of dwell ticks.
     * worldVelocity is a copy of the rate-limited world target.
     */
    record Plan(Vector3d direction, double speed, double distance, double approachSpeed,
                         double deceleration, double responseDistance, double stoppingDistance,
                         boolean braking, boolean positionReached, boolean speedReached,
                         boolean settled, boolean complete, int dwellTicks, Vector3d worldVelocity) {
    }

    /**
     * Copied from the caller's vector, so later changes to the argument do not move the leg.
     */
    private final Vector3d start;
    private final Vector3d target;

    /**
     * Unit horizontal direction of the leg. It falls back to the flattened forward vector, then to
     * -Z, when the leg has no horizontal length.
     */
    private final Vector3d course;

    /**
     * Set once the vehicle passes the target by more than the arrival tolerance along the course.
     * Nothing shown clears it, so the rest of the roll plans a stop.
     */
    private boolean overrun;
    private double settledSeconds;
    /**
     * Time of the previous update. It stays NaN until the first update, which then uses dt = 0,
     * unless the handoff constructor seeds it.
     */
    private double previousTime = Double.NaN;
    /**
     * Infinite means no landing speed schedule. A finite value enables the planned-speed taper and
     * the commandedSpeed slewing in update.
     */
    private double landingLimit = Double.POSITIVE_INFINITY;
    /**
     * Fixed on the first scheduled update as the remaining distance minus the 5.0 reserve, and at
     * least 1.0.
     */
    private double landingDistance = Double.NaN;
    /**
     * Smallest remaining-minus-reserve seen so far, so the planned speed can only fall even if the
     * vehicle drifts back.
     */
    private double minimumRemaining = Double.POSITIVE_INFINITY;
    private double commandedSpeed = Double.NaN;
    /**
     * World-velocity target. When velocityContinuity is true, it is advanced toward the desired
     * velocity at a bounded rate instead of being replaced.
     */
    private Vector3d worldTarget;
    private boolean velocityContinuity;
    private String recoveryReason = "none";
    private boolean parkingCreep;
    /**
     * Clock of the last canContinue call, kept apart from previousTime so that the two calls do
     * not disturb each other's step.
     */
    private double evidenceTime = Double.NaN;
    private double airborneSeconds;
    private double contactSeconds;
    private boolean landingHandoff;
    /**
     * Latched once contact becomes active before the support deadline, which ends the
     * landing-support requirement.
     */
    private boolean contactEstablished;
    private boolean contactActive;
    private double contactLossSeconds;
    private double supportSeconds;
    private double supportLimit = Double.NaN;
    private double supportStarted = Double.NaN;
    private double supportDeadline = Double.NaN;
    /**
     * "none" until a failure is recorded. canContinue and update only ever overwrite it with a
     * failure, so one failure makes every later canContinue return false.
     */
    private String continuationFailure = "none";
    private FixedWingGroundResponse groundResponse = new FixedWingGroundResponse();
    private double missingBrakingSeconds;
    private boolean lowSpeed;
    /**
     * Hysteresis band: enter the low-speed mode at or below 2.0 horizontal speed, and leave it at
     * 3.0 or above, so small speed noise cannot toggle the mode.
     */
    static final double LOW_SPEED_ENTER = 2.0;
    static final double LOW_SPEED_EXIT = 3.0;
    /**
     * True while runway braking is trusted. Losing eligibility or braking evidence sets
     * runwayBrakingRecovery, which must hold for 0.5 s of good braking before the schedule is
     * restored.
     */
    private boolean runwayScheduleEstablished;
    private boolean runwayBrakingRecovery;
    private double runwayBrakingRecoverySeconds;

    boolean lowSpeed() { return lowSpeed; }

    /**
     * Records the roll as a straight ground-roll line from the current position to the target,
     * with no scalar value.
     */
    void captureTrajectory(NavigationTrajectoryCapture.Builder b, Vector3d position) {
        b.line(NavigationTrajectoryInput.Phase.GROUND_ROLL, NavigationTrajectoryInput.Source.ADOPTED_PLAN,
                position, target, Double.NaN);
    }

    /**
     * Takes the flattened start-to-target vector as the course. Forward is set with its y before y
     * is cleared again, so start == target with forward (0, 0.5, 1) gives course (0, 0, 1).
     */
    FixedWingGroundRoll(Vector3d start, Vector3d target, Vector3d forward) {
        this.start = new Vector3d(start);
        this.target = new Vector3d(target);
        course = new Vector3d(target).sub(start);
        course.y = 0.0;
        if (course.lengthSquared() < 1.0e-9) course.set(forward);
        course.y = 0.0;
        if (course.lengthSquared() < 1.0e-9) course.set(0.0, 0.0, -1.0);
        course.normalize();
    }

    /**
     * Copies every field. worldTarget and groundResponse get new objects, while the strings are
     * shared because they are immutable.
     */
    FixedWingGroundRoll(FixedWingGroundRoll other) {
        start = new Vector3d(other.start);
        target = new Vector3d(other.target);
        course = new Vector3d(other.course);
        overrun = other.overrun;
        settledSeconds = other.settledSeconds;
        previousTime = other.previousTime;
        landingLimit = other.landingLimit;
        landingDistance = other.landingDistance;
        minimumRemaining = other.minimumRemaining;
        commandedSpeed = other.commandedSpeed;
        worldTarget = other.worldTarget == null ? null : new Vector3d(other.worldTarget);
        velocityContinuity = other.velocityContinuity;
        recoveryReason = other.recoveryReason;
        parkingCreep = other.parkingCreep;
        evidenceTime = other.evidenceTime;
        airborneSeconds = other.airborneSeconds;
        contactSeconds = other.contactSeconds;
        landingHandoff = other.landingHandoff;
        contactEstablished = other.contactEstablished;
        contactActive = other.contactActive;
        contactLossSeconds = other.contactLossSeconds;
        supportSeconds = other.supportSeconds;
        supportLimit = other.supportLimit;
        supportStarted = other.supportStarted;
        supportDeadline = other.supportDeadline;
        continuationFailure = other.continuationFailure;
        groundResponse = new FixedWingGroundResponse(other.groundResponse);
        missingBrakingSeconds = other.missingBrakingSeconds;
        lowSpeed = other.lowSpeed;
        runwayScheduleEstablished = other.runwayScheduleEstablished;
        runwayBrakingRecovery = other.runwayBrakingRecovery;
        runwayBrakingRecoverySeconds = other.runwayBrakingRecoverySeconds;
    }

    /**
     * Clamps a negative handoff speed to zero. Any finite value turns on the landing speed
     * schedule.
     */
    FixedWingGroundRoll(Vector3d start, Vector3d target, Vector3d forward, double handoffSpeed) {
        this(start, target, forward);
        landingLimit = Math.max(0.0, handoffSpeed);
    }

    /**
     * Uses the handoff velocity's component along the course, at least 2.0, as the landing limit.
     * For handoff (30, -2, 0) on course (1, 0, 0) that is 30. Seeding both clocks with the handoff
     * time makes the first dt count from the handoff, and the full handoff vector becomes the
     * first world target.
     */
    FixedWingGroundRoll(Vector3d start, Vector3d target, Vector3d forward, Vector3d handoff, double time) {
        this(start, target, forward, Math.max(2.0, handoff.dot(horizontalCourse(start, target, forward))));
        worldTarget = new Vector3d(handoff);
        evidenceTime = time;
        previousTime = time;
        velocityContinuity = true;
        landingHandoff = true;
    }

    /**
     * Contact counts as supported only while it is active, any landing-support window is
     * satisfied, and no continuation failure is recorded.
     */
    boolean contactSupported() { return contactActive && !landingSupportRequired() && "none".equals(continuationFailure); }

    boolean landingSupportRequired() { return landingHandoff && !contactEstablished; }

    String continuationFailure() { return continuationFailure; }
    Vector3d worldTarget() { return worldTarget == null ? null : new Vector3d(worldTarget); }

    /**
     * Static copy of the course computation, needed because the handoff constructor must compute
     * the course in its this(...) argument before any field exists.
     */
    private static Vector3d horizontalCourse(Vector3d start, Vector3d target, Vector3d forward) {
        Vector3d course = new Vector3d(target).sub(start);
        course.y = 0.0;
        if (course.lengthSquared() < 1.0e-9) course.set(forward.x, 0.0, forward.z);
        return course.lengthSquared() < 1.0e-9 ? course.set(1.0, 0.0, 0.0) : course.normalize();
    }

    /**
     * Requires a level leg at least tolerance long, the vehicle near start height, vertical speed
     * within 1.0 and the nose within 15 degrees of horizontal. It then checks position and heading
     * against the leg. For start (0,0,0), target (100,0,0), position (50,0,3) and tolerance 2,
     * along is 50 and cross is 3, within 2 * tolerance = 4.
     */
    static boolean canEnter(Vector3d start, Vector3d target, Vector3d position, Vector3d forward,
                            Vector3d velocity, double tolerance) {
        Vector3d leg = new Vector3d(target).sub(start);
        leg.y = 0.0;
        double length = leg.length();
        if (length < tolerance || Math.abs(target.y - start.y) > tolerance
                || Math.abs(position.y - start.y) > tolerance
                || Math.abs(velocity.y) > 1.0
                || Math.abs(forward.y) > Math.sin(Math.toRadians(15.0))) return false;
        leg.div(length);
        Vector3d relative = new Vector3d(position).sub(start);
        relative.y = 0.0;
        double along = relative.dot(leg);
        // fma changes relative in place into its component perpendicular to the leg.
        double cross = relative.fma(-along, leg).length();
        // Horizontal speed below 1.0 counts as aligned, because a heading from near-zero velocity
        // is not meaningful.
        boolean alignedVelocity = Math.hypot(velocity.x, velocity.z) < 1.0
                || Math.abs(FixedWingGuidance.headingError(velocity, leg)) < Math.toRadians(25.0);
        return alignedVelocity && along >= -tolerance && along <= length + tolerance
                && cross <= 2.0 * tolerance
                && Math.abs(FixedWingGuidance.headingError(forward, leg)) < Math.toRadians(25.0);
    }

    /**
     * Checks only height against the start plane and vertical speed, not horizontal position.
     */
    boolean stillOnLeg(Vector3d position, Vector3d velocity, double tolerance) {
        return Math.abs(position.y - start.y) <= tolerance && Math.abs(velocity.y) <= 2.0;
    }
    boolean canContinue(NavigationVehicleStateSnapshot s, double tolerance) {
        return canContinue(s, tolerance, null);
    }

    /**
     * Checks run in order of priority: airborne first, then below the runway, then corridor loss.
     * Only the first one that matches is recorded on this call. The corridor is enforced only for
     * landing handoffs.
     */
    boolean canContinue(NavigationVehicleStateSnapshot s, double tolerance, Vector3d forward) {
        double now = clock(s);
        double dt = now - evidenceTime;
        evidenceTime = now;
        // A gap or backward step cannot count as airborne time, so the evidence restarts.
        if (!Double.isFinite(dt) || dt < 0.0 || dt > 0.25) {
            dt = 0.0;
            airborneSeconds = 0.0;
        }
        double height = s.positionY() - start.y;
        // A landing handoff counts only height above the rollout plane; other rolls
        // count deviation in either direction.
        double airborneHeight = landingHandoff ? height : Math.abs(height);
        airborneSeconds = airborneHeight > 0.75 ? airborneSeconds + dt : 0.0;
        // Airborne evidence needs 0.15 s above 0.75: three 0.05 s ticks sum to 0.15. The 1e-9
        // absorbs floating-point shortfall in that sum.
        if (height > 1.5 || airborneSeconds + 1.0e-9 >= 0.15
                || s.worldVelocityY() > 2.0) {
            continuationFailure = "rollout_airborne";
        } else if (height < -1.5 || s.worldVelocityY() < -2.0) {
            continuationFailure = "rollout_below_runway";
        } else if (!stillOnLeg(new Vector3d(s.positionX(), s.positionY(), s.positionZ()),
                new Vector3d(s.worldVelocityX(), s.worldVelocityY(), s.worldVelocityZ()), tolerance)
                || landingHandoff && !withinCorridor(s, tolerance, forward)) {
            continuationFailure = "rollout_corridor_lost";
        }
        return "none".equals(continuationFailure);
    }

    /**
     * Lateral offset from the leg line through start must be within max(4, 2 * tolerance).
     * Velocity heading must be within 25 degrees unless horizontal speed is below 1.0, and the
     * body up axis must be within 20 degrees of world up. The forward check applies only when
     * forward is given, because && binds tighter than ||.
     */
    private boolean withinCorridor(NavigationVehicleStateSnapshot s, double tolerance, Vector3d forward) {
        Vector3d relative = new Vector3d(s.positionX() - start.x, 0.0, s.positionZ() - start.z);
        relative.fma(-relative.dot(course), course);
        Quaterniond orientation = new Quaterniond(s.quaternionX(), s.quaternionY(), s.quaternionZ(), s.quaternionW());
        Vector3d velocity = new Vector3d(s.worldVelocityX(), 0.0, s.worldVelocityZ());
        return relative.length() <= Math.max(4.0, 2.0 * tolerance)
                && (velocity.length() < 1.0
                    || Math.abs(FixedWingGuidance.headingError(velocity, course)) <= Math.toRadians(25.0))
                && (forward == null || Math.abs(forward.y) < Math.sin(Math.toRadians(15.0))
                    && Math.abs(FixedWingGuidance.headingError(forward, course)) <= Math.toRadians(25.0))
                && orientation.transform(new Vector3d(0.0, 1.0, 0.0)).y > Math.cos(Math.toRadians(20.0));
    }

    String stage() { return overrun ? "ground_overrun" : "ground_roll"; }

    /**
     * A null world target is shown as zeros.
     */
    String telemetry() {
        return String.format(Locale.ROOT,
                "rollout=(continuousWorld=%s,contactEvidence=%.3f,airborneEvidence=%.3f,worldTarget=(%.3f;%.3f;%.3f))",
                velocityContinuity, contactSeconds, airborneSeconds,
                worldTarget == null ? 0.0 : worldTarget.x, worldTarget == null ? 0.0 : worldTarget.y,
                worldTarget == null ? 0.0 : worldTarget.z)
                + ",rolloutRecovery=" + recoveryReason + ",groundResponse=" + groundResponse.telemetry()
                + ",missingBrakingSeconds=" + missingBrakingSeconds
                + ",groundLowSpeed=" + lowSpeed + ",contactActive=" + contactActive
                + ",contactLossSeconds=" + contactLossSeconds
                + ",runwayScheduleEstablished=" + runwayScheduleEstablished
                + ",runwayBrakingRecovery=" + runwayBrakingRecovery
                + ",runwayBrakingRecoverySeconds=" + runwayBrakingRecoverySeconds
                + ",landingSupport=(required=" + landingSupportRequired() + ",seconds=" + supportSeconds
                + ",failure=" + continuationFailure + ")";
    }

    String recoveryReason() { return recoveryReason; }

    /**
     * Past the capture radius or after an overrun, it holds the plain course. Otherwise it aims
     * ahead along the course by max(5, 1.5 * approach) and subtracts the cross-track offset,
     * weighted by a smoothstep of forward speed. At approach 0.5 the weight is 0.5 * 0.5 * (3 - 1)
     * = 0.5, and from 1.0 upward it is fully applied.
     */
    Vector3d direction(NavigationVehicleStateSnapshot s, NavigationRouteFollower.Constants c) {
        double remaining = new Vector3d(target).sub(s.positionX(), s.positionY(), s.positionZ()).dot(course);
        if (overrun || remaining < c.captureRadius()) return new Vector3d(course);
        Vector3d cross = new Vector3d(s.positionX(), 0.0, s.positionZ()).sub(start.x, 0.0, start.z);
        cross.fma(-cross.dot(course), course);
        double approach = Math.max(0.0, new Vector3d(s.worldVelocityX(), 0.0, s.worldVelocityZ()).dot(course));
        double u = Math.min(1.0, approach);
        double blend = u * u * (3.0 - 2.0 * u);
        Vector3d aim = new Vector3d(course).mul(Math.max(5.0, approach * 1.5)).fma(-blend, cross);
        return FixedWingGuidance.steer(course, aim, Math.toRadians(10.0));
    }

    /**
     * Can replace the measured settled flag only while contact is supported and a forward vector
     * is given. It first asks GroundWrenchConstraint whether the tilt may rest on the ground,
     * using world up and the forward vector expressed in the body frame through the inverse
     * rotation. An unsettled measurement that is already level within tolerance stays unsettled.
     * Otherwise settling needs the heading within the attitude tolerance of the steering direction
     * and a low angular speed.
     */
    private boolean supportedAttitudeSettled(NavigationVehicleStateSnapshot state, Vector3d forward,
                                             NavigationRouteFollower.Constants constants, boolean strictSettled) {
        if (!contactSupported() || forward == null) {
            return strictSettled;
        }
        Quaterniond inverse = new Quaterniond(state.quaternionX(), state.quaternionY(),
                state.quaternionZ(), state.quaternionW()).conjugate();
        Vector3d up = inverse.transform(new Vector3d(0.0, 1.0, 0.0));
        Vector3d bodyForward = inverse.transform(new Vector3d(forward));
        Vector3d angular = new Vector3d(state.bodyAngularVelocityX(), state.bodyAngularVelocityY(),
                state.bodyAngularVelocityZ());
        if (!GroundWrenchConstraint.maySupportTilt(up, bodyForward, angular)) {
            return strictSettled;
        }
        if (!strictSettled && up.y >= Math.cos(constants.attitudeToleranceRadians())) {
            return false;
        }
        return Math.abs(FixedWingGuidance.headingError(forward, direction(state, constants)))
                <= constants.attitudeToleranceRadians()
                && angular.length() <= constants.arrivalStopAngularSpeedTolerance();
    }

    Plan update(NavigationVehicleStateSnapshot s, double cruiseSpeed, double kp,
                NavigationRouteFollower.Constants c, boolean measuredAttitudeSettled) {
        return update(s, cruiseSpeed, kp, c, measuredAttitudeSettled, null);
    }

    Plan update(NavigationVehicleStateSnapshot s, double cruiseSpeed, double kp,
                NavigationRouteFollower.Constants c, boolean measuredAttitudeSettled,
                FixedWingGuidance.Settings settings) {
        return update(s, cruiseSpeed, kp, c, measuredAttitudeSettled, settings, null);
    }

    /**
     * Main per-tick planner. It derives braking and stopping distance, advances the contact and
     * support timers, handles the low-speed mode, decides the runway braking schedule or a native
     * ground response, shapes the speed, then rate-limits the world-velocity target.
     */
    Plan update(NavigationVehicleStateSnapshot s, double cruiseSpeed, double kp,
                NavigationRouteFollower.Constants c, boolean measuredAttitudeSettled,
                FixedWingGuidance.Settings settings, Vector3d sourceForward) {
        Vector3d position = new Vector3d(s.positionX(), s.positionY(), s.positionZ());
        Vector3d velocity = new Vector3d(s.worldVelocityX(), s.worldVelocityY(), s.worldVelocityZ());
        Vector3d delta = new Vector3d(target).sub(position);
        double remaining = delta.dot(course);
        double distance = delta.length();
        if (remaining < -c.arrivalPositionTolerance()) overrun = true;
        double approach = Math.max(0.0, velocity.dot(course));
        boolean configuredCreative = settings != null
                && FixedWingSegmentSpeed.configuredCreative(settings);
        // Configured-creative settings take braking from segment speed. Otherwise the braking is
        // derived from cruise speed, gain and the configured maximum, then refined for rollout
        // when settings exist.
        double axial = configuredCreative
                ? FixedWingSegmentSpeed.braking(settings, 0.0)
                : NavigationRouteFollower.availableBrakingDeceleration(
                cruiseSpeed, kp, c.maximumBrakingDeceleration());
        if (settings != null) {
            axial = FixedWingLandingSpeed.rolloutBraking(settings, approach, axial);
        }
        double deceleration = axial;
        // Response distance is approach / kp; a gain of zero or below makes it infinite. With
        // approach 20, kp 2 and deceleration 4 the plain stopping distance is 10 + 400 / 8 = 60.
        double response = kp > 0.0 ? approach / kp : Double.POSITIVE_INFINITY;
        double stopping = settings == null
                ? response + approach * approach / (2.0 * deceleration)
                : response + FixedWingLandingSpeed.stoppingDistance(settings, approach, deceleration);
        double time = clock(s);
        double dt = Double.isFinite(previousTime) ? time - previousTime : 0.0;
        previousTime = time;
        // During required landing support, a clock that is not finite or runs backward fails the
        // rollout, because contact cannot be timed.
        if (landingSupportRequired() && (!Double.isFinite(time) || dt < 0.0)) {
            continuationFailure = "rollout_contact_unverified";
        }
        if (!Double.isFinite(dt) || dt < 0.0 || dt > 0.25) {
            dt = 0.0;
            settledSeconds = 0.0;
            contactSeconds = 0.0;
            contactActive = false;
            contactLossSeconds = 0.0;
        }
        double height = position.y - start.y;
        // For a landing handoff, contact also needs the corridor checks and an angular speed
        // within 2 degrees per second. Other rolls accept any pose.
        boolean contactPose = !landingHandoff || withinCorridor(s, c.captureRadius(), sourceForward)
                && Math.sqrt(s.bodyAngularVelocityX() * s.bodyAngularVelocityX()
                + s.bodyAngularVelocityY() * s.bodyAngularVelocityY()
                + s.bodyAngularVelocityZ() * s.bodyAngularVelocityZ())
                <= Math.toRadians(2.0);
        contactSeconds = Math.abs(height) <= 0.5 && Math.abs(velocity.y) <= 0.1
                && contactPose
                ? contactSeconds + dt : 0.0;
        double angularSpeed = Math.sqrt(s.bodyAngularVelocityX() * s.bodyAngularVelocityX()
                + s.bodyAngularVelocityY() * s.bodyAngularVelocityY()
                + s.bodyAngularVelocityZ() * s.bodyAngularVelocityZ());
        boolean corridor = !landingHandoff || withinCorridor(s, c.captureRadius(), sourceForward);
        // Contact has hysteresis. Hard loss ends it at once, while softer loss must persist 0.15 s
        // outside the narrower retaining band. Contact becomes active after 0.35 s of contact
        // evidence.
        boolean hardLoss = Math.abs(height) > 0.75
                || Math.abs(velocity.y) > 0.75
                || !corridor;
        boolean retaining = Math.abs(height) <= 0.65 && Math.abs(velocity.y) <= 0.6
                && corridor && angularSpeed <= Math.toRadians(8.0);
        if (contactSeconds + 1.0e-9 >= 0.35 && !hardLoss) {
            contactActive = true;
            contactLossSeconds = 0.0;
        } else if (contactActive) {
            contactLossSeconds = retaining ? 0.0 : contactLossSeconds + dt;
            if (hardLoss || contactLossSeconds + 1.0e-9 >= 0.15) {
                contactActive = false;
                contactLossSeconds = 0.0;
            }
        }
        if (landingSupportRequired()) {
            // The support limit is computed once, at least 1.5 s. With a response time of 1.0 s it
            // is max(1.5, 2 * 1.0 + 0.35) = 2.35 s.
            if (!Double.isFinite(supportLimit)) {
                supportLimit = settings == null
                        ? 1.5
                        : Math.max(1.5,
                                2.0 * FixedWingLandingBudget.plan(
                                                settings, Math.max(1.0, approach))
                                        .responseSeconds()
                                        + 0.35);
            }
            // The deadline starts on the first tick that requires support, and the same window is
            // kept afterward.
            if (!Double.isFinite(supportDeadline)) {
                supportStarted = time;
                supportDeadline = time + supportLimit;
            }
            supportSeconds = Math.max(supportSeconds, Math.max(0.0, time - supportStarted));
            // Overrunning the deadline or a clock going back before the start fails. Otherwise
            // active contact with no prior failure ends the requirement.
            if (time > supportDeadline || time < supportStarted) {
                continuationFailure = "rollout_contact_unverified";
            } else if (contactActive && "none".equals(continuationFailure)) {
                contactEstablished = true;
            }
        }
        measuredAttitudeSettled = supportedAttitudeSettled(
                s, sourceForward, c, measuredAttitudeSettled);
        double horizontalSpeed = Math.hypot(velocity.x, velocity.z);
        // Only a finite landing limit without a direct orbit counts as an ordinary landing, which
        // the low-speed mode and the runway schedule both require.
        boolean ordinaryLanding = Double.isFinite(landingLimit)
                && (settings == null || settings.directOrbit() == null);
        boolean parkingRegion = distance <= 10.0 || overrun;
        // Leaving low speed seeds commandedSpeed and the world target from the measured velocity,
        // so slewing resumes from actual motion.
        if (lowSpeed
                && (!ordinaryLanding || !parkingRegion || !contactSupported()
                || horizontalSpeed >= LOW_SPEED_EXIT || Math.abs(velocity.y) > 0.5)) {
            lowSpeed = false;
            commandedSpeed = approach;
            worldTarget = new Vector3d(velocity);
            velocityContinuity = true;
        }
        if (!lowSpeed && ordinaryLanding
                && parkingRegion
                && contactSupported()
                && horizontalSpeed <= LOW_SPEED_ENTER) {
            lowSpeed = true;
        }
        // Low-speed mode returns early with zero speed and a zero world target, clearing the
        // ground response, creep and missing-braking timer. Stopping distance is reported as
        // infinite.
        if (lowSpeed) {
            groundResponse.reset();
            parkingCreep = false;
            missingBrakingSeconds = 0.0;
            commandedSpeed = 0.0;
            worldTarget = new Vector3d();
            recoveryReason = "low_speed_ground_coast_or_propulsive_brake";
            boolean reached = distance <= 10.0;
            boolean slow = s.worldSpeed() <= c.arrivalSpeedTolerance();
            boolean settled = reached && slow && measuredAttitudeSettled && contactSupported();
            settledSeconds = settled ? settledSeconds + dt : 0.0;
            // Converts settled seconds at 20 per second; 0.5 s gives floor(10.00000001) = 10. The
            // 1e-8 keeps exact multiples from rounding down.
            int dwell = (int) Math.floor((settledSeconds + 1.0e-8) * 20.0);
            return new Plan(new Vector3d(course), 0.0, distance, approach, 0.0, 0.0,
                    Double.POSITIVE_INFINITY, true, reached, slow, measuredAttitudeSettled,
                    settled && dwell >= c.dwellTicks(), dwell, new Vector3d());
        }
        boolean demandPath = !configuredCreative && settings != null
                && settings.demand() != null;
        // Braking is confirmed zero when the axial status says so or the stopping model reports no
        // braking. It is unavailable when the sample is missing, or, without demand data, when
        // axial braking is not positive.
        boolean confirmedZero = demandPath && ("confirmed_zero".equals(
                        settings.axial().brakingStatus())
                        || settings.stopping().status()
                                == FixedWingStoppingDistance.Status.NO_BRAKING);
        boolean unavailable = demandPath ? !settings.axial().available()
                || "sample_unavailable".equals(settings.axial().brakingStatus())
                : axial <= 0.0;
        boolean runwayEligible = ordinaryLanding
                && contactSupported()
                && !confirmedZero
                && !unavailable
                && (!demandPath
                || settings.stopping().status()
                        == FixedWingStoppingDistance.Status.READY);
        // Time without positive braking. Past 0.25 s it forces schedule revalidation and drops the
        // held speed.
        if (axial <= 0.0) {
            missingBrakingSeconds += dt;
        } else {
            missingBrakingSeconds = 0.0;
        }
        boolean revalidationDue = missingBrakingSeconds > 0.250000001;
        // An established schedule that loses eligibility or braking evidence enters recovery.
        // Recovery ends only after 0.5 s of continuous eligibility with positive braking.
        if (runwayScheduleEstablished
                && (!runwayEligible || revalidationDue)) {
            runwayBrakingRecovery = true;
        }
        runwayBrakingRecoverySeconds = runwayBrakingRecovery && runwayEligible
                && axial > 0.0 ? runwayBrakingRecoverySeconds + dt : 0.0;
        if (runwayBrakingRecoverySeconds + 1.0e-9 >= 0.5) {
            runwayBrakingRecovery = false;
        }
        // An eligible tick with zero braking keeps the schedule's current state; only positive
        // braking establishes it.
        if (!runwayEligible || runwayBrakingRecovery) {
            runwayScheduleEstablished = false;
        } else if (axial > 0.0) {
            runwayScheduleEstablished = true;
        }
        boolean runwaySchedule = runwayEligible && runwayScheduleEstablished;
        Vector3d runwayOffset = new Vector3d(position).sub(start);
        runwayOffset.y = 0.0;
        runwayOffset.fma(-runwayOffset.dot(course), course);
        Vector3d lateralMotion = new Vector3d(velocity.x, 0.0, velocity.z)
                .fma(-velocity.dot(course), course);
        // Native ground response is allowed only when the vehicle is supported, settled, level,
        // nearly still laterally, not reversing, near the leg line and rotating at no more than 2
        // degrees per second.
        boolean nativeEligible = contactSupported() && measuredAttitudeSettled
                && stillOnLeg(position, velocity, 0.5)
                && velocity.dot(course) >= -0.05
                && lateralMotion.length() <= 0.1
                && runwayOffset.length() <= Math.max(
                        0.5, c.arrivalPositionTolerance())
                && Math.sqrt(s.bodyAngularVelocityX() * s.bodyAngularVelocityX()
                + s.bodyAngularVelocityY() * s.bodyAngularVelocityY()
                + s.bodyAngularVelocityZ() * s.bodyAngularVelocityZ())
                <= Math.toRadians(2.0);
        FixedWingGroundResponse.Decision nativeResponse;
        // An accepted runway schedule bypasses the native response and resets it. Without demand
        // data there is no native response.
        if (runwaySchedule) {
            groundResponse.reset();
            nativeResponse = new FixedWingGroundResponse.Decision(
                    0.0, 0.0, false, "accepted_runway_schedule");
        } else if (!demandPath) {
            nativeResponse = new FixedWingGroundResponse.Decision(
                    0.0, 0.0, false, "none");
        } else {
            nativeResponse = groundResponse.update(s, settings, nativeEligible,
                    approach, remaining, cruiseSpeed,
                    axial > 0.0 && !runwayBrakingRecovery);
        }
        boolean nativeBraking = nativeResponse.braking() > 0.0;
        if (nativeBraking) deceleration = nativeResponse.braking();
        // Without positive deceleration the command rate falls back to the demand braking, capped
        // at 1.0, or to 1.0 itself.
        double commandRate = configuredCreative ? deceleration
                : deceleration > 0.0 ? deceleration
                : Math.min(1.0, settings != null && settings.demand() != null
                ? settings.demand().braking() : 1.0);
        if ((runwaySchedule || runwayBrakingRecovery) && settings != null) {
            commandRate = FixedWingSegmentSpeed.attemptRate(settings, false, commandRate);
        }
        // Acceleration while the runway schedule is active goes through the attempt-rate limit.
        // Otherwise it is capped at 1.0, or at 0.5 while a native response is active.
        double accelerationRate = configuredCreative
                ? FixedWingSegmentSpeed.acceleration(settings, approach, 0.0)
                : (runwaySchedule
                ? Math.min(1.0, settings == null ? commandRate
                : FixedWingSegmentSpeed.attemptRate(settings, true, commandRate))
                : Math.min(nativeResponse.active() ? 0.5 : 1.0, commandRate));
        boolean positionReached = distance <= 10.0;
        boolean speedReached = s.worldSpeed() <= c.arrivalSpeedTolerance();
        // Creep is cleared by any stop or schedule condition. It is set by an active native
        // response, or by a landing that has slewed to zero while nearly stopped on supported
        // contact, and otherwise holds its previous value.
        if (overrun || positionReached || confirmedZero || unavailable
                || runwaySchedule) {
            parkingCreep = false;
        } else if (nativeResponse.active()) {
            parkingCreep = true;
        } else if (Double.isFinite(landingLimit)
                && Double.isFinite(commandedSpeed)
                && commandedSpeed <= 1.0e-9
                && approach <= c.arrivalSpeedTolerance()
                && contactSupported()) {
            parkingCreep = true;
        }
        double speed = 0.0;
        // Without settings, available speed is sqrt(2 * deceleration * (remaining - response)).
        // With deceleration 4, remaining 60 and response 10 that is sqrt(400) = 20, then capped by
        // kp * remaining and by cruise.
        if (!overrun && !positionReached && remaining > 0.0 && (deceleration > 0.0 || runwaySchedule)) {
            double available = runwaySchedule
                    ? cruiseSpeed
                    : (settings != null && !nativeBraking
                    ? FixedWingLandingSpeed.maximum(settings,
                                                    Math.max(0.0, remaining - 5.0), cruiseSpeed,
                                                    deceleration, kp > 0.0 ? 1.0 / kp
                                                                      : Double.POSITIVE_INFINITY)
                    : Math.sqrt(2.0 * deceleration * Math.max(0.0, remaining - response
                    - (nativeBraking ? 5 : 0))));
            speed = Math.min(cruiseSpeed, configuredCreative
                    ? available : Math.min(kp * remaining, available));
            if (parkingCreep) {
                speed = Math.min(2.0, speed);
            }
        }
        // The native response sets speed directly, recovery forces zero, and missing braking holds
        // the last commanded speed for at most 0.25 s.
        if (!overrun && !positionReached && nativeResponse.active()) speed = nativeResponse.speed();
        else if (runwayBrakingRecovery) speed = 0.0;
        else if (deceleration <= 0.0 && !runwaySchedule && !confirmedZero && !unavailable
                && Double.isFinite(commandedSpeed)) {
            speed = missingBrakingSeconds <= 0.25 ? commandedSpeed : 0.0;
        }

        // The landing taper scales the limit by the square root of the fraction of the distance
        // left. With a limit of 30, landingDistance 100 and minimumRemaining 25, the planned speed
        // is 30 * 0.5 = 15.
        if (Double.isFinite(landingLimit)) {
            double reserve = 5.0;
            if (!Double.isFinite(landingDistance)) {
                landingDistance = Math.max(1.0, remaining - reserve);
                // The first scheduled tick starts the command from the world target's course
                // component when continuity is on, or else from the approach speed capped by the
                // limit.
                commandedSpeed = velocityContinuity
                        ? Math.max(0.0, worldTarget.dot(course))
                        : Math.min(landingLimit, approach);
            }
            minimumRemaining = Math.min(minimumRemaining, Math.max(0.0, remaining - reserve));
            double planned = landingLimit * Math.sqrt(Math.min(1.0,
                    minimumRemaining / landingDistance));
            // Near standstill, an active native response caps the command and the world target at
            // its creep speed.
            if (nativeResponse.active() && nativeResponse.speed() > 0.0 && approach <= 0.1) {
                commandedSpeed = Math.min(commandedSpeed, nativeResponse.speed());
                if (worldTarget != null && worldTarget.dot(course) > nativeResponse.speed()) {
                    worldTarget.x = course.x * nativeResponse.speed();
                    worldTarget.z = course.z * nativeResponse.speed();
                }
            }
            if (deceleration <= 0.0 && !runwaySchedule && approach <= 0.1 && !nativeResponse.active()) {
                commandedSpeed = 0.0;
                if (worldTarget != null) {
                    worldTarget.x = 0.0;
                    worldTarget.z = 0.0;
                }
            }
            double desired = Math.min(speed, planned);
            // Slews toward the lower of the shaped and planned speeds, using the acceleration rate
            // when rising and the command rate when falling.
            commandedSpeed = FixedWingSegmentSpeed.slew(commandedSpeed,
                    desired, desired > commandedSpeed ? accelerationRate : commandRate, dt);
            speed = (deceleration > 0.0 || runwaySchedule) && !nativeResponse.active()
                    ? Math.min(speed, Math.max(0.0, commandedSpeed))
                    : Math.max(0.0, commandedSpeed);
        }

        Vector3d direction = direction(s, c);
        boolean settled = positionReached && speedReached && measuredAttitudeSettled
                && contactSupported();
        // A tick with dt = 0 neither adds to nor clears the settled time.
        if (!settled || dt < 0.0 || dt > 0.25) settledSeconds = 0.0;
        else if (dt > 0.0) settledSeconds += dt;
        int dwell = (int) Math.floor((settledSeconds + 1.0e-8) * 20.0);
        // Reasons are checked in priority order: overrun, confirmed zero, unavailable braking,
        // native response, then pending braking or creep.
        recoveryReason = overrun ? "parking_overrun_stop"
                : confirmedZero ? "confirmed_zero_stop"
                : unavailable ? "braking_unverified_stop"
                : nativeResponse.active() ? nativeResponse.reason()
                : deceleration <= 0.0 ? (runwaySchedule
                ? "runway_schedule_braking_pending"
                : "braking_revalidation_pending")
                : parkingCreep ? "bounded_parking_creep" : "none";
        if (nativeBraking && !runwayBrakingRecovery) {
            stopping = response + approach * approach / (2.0 * deceleration);
        }
        // Commands a gentle descent of 0.8 while above the plane without supported contact.
        double sink = height > 0.0 && !contactSupported() ? -0.8 : 0.0;
        if (confirmedZero || unavailable || positionReached || overrun) speed = 0.0;
        Vector3d desired = new Vector3d(direction).mul(speed);
        desired.y = sink;
        // Moves the horizontal target by at most rate * dt per tick. With a command rate of 2 and
        // dt 0.05 the step is 0.1, and the vertical component is slewed separately.
        if (worldTarget != null && velocityContinuity) {
            Vector3d change = new Vector3d(
                    desired.x - worldTarget.x, 0.0, desired.z - worldTarget.z);
            double vectorRate = (configuredCreative || runwaySchedule)
                    && Math.hypot(desired.x, desired.z)
                    > Math.hypot(worldTarget.x, worldTarget.z)
                    ? accelerationRate : commandRate;
            double limit = Math.max(0.0, vectorRate) * dt;
            if (change.length() > limit && change.length() > 0.0) {
                change.mul(limit / change.length());
            }
            worldTarget.add(change);
            // Stop conditions snap the horizontal target straight to the desired velocity and zero
            // the command, so no deceleration ramp is kept.
            if (overrun || positionReached || confirmedZero || unavailable) {
                worldTarget.x = desired.x;
                worldTarget.z = desired.z;
                commandedSpeed = 0.0;
            }
            double vertical = settings == null ? 3.0
                    : FixedWingLandingBudget.plan(
                    settings, Math.max(1.0, approach)).acceleration();
            worldTarget.y = FixedWingSegmentSpeed.slew(
                    worldTarget.y, sink, vertical, dt);
        } else {
            worldTarget = new Vector3d(desired);
        }
        // Until landing support is satisfied, a vehicle at or below the plane is never commanded
        // downward.
        if (landingSupportRequired() && height <= 0.0) {
            worldTarget.y = Math.max(0.0, worldTarget.y);
        }
        return new Plan(direction, speed, distance, approach,
                runwayBrakingRecovery ? axial : deceleration,
                response, stopping,
                speed < cruiseSpeed - 1.0e-9, positionReached, speedReached,
                measuredAttitudeSettled, settled && dwell >= c.dwellTicks(), dwell,
                new Vector3d(worldTarget));
    }

    /**
     * Uses physics time when it is non-negative and otherwise converts the sampled nanoseconds, so
     * the clocks in update and canContinue share one time base.
     */
    private static double clock(NavigationVehicleStateSnapshot s) {
        return s.physicsTimeSeconds() >= 0.0 ? s.physicsTimeSeconds() : s.sampledNanos() * 1.0e-9;
    }
}
