package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import org.joml.Vector3d;

// Steers a vehicle along a route of waypoints and chooses the guidance for each flight mode.
public final class NavigationRouteFollower {
    private final NavigationProfileDefinition.WaypointRoute inputRoute;
    private NavigationProfileDefinition.WaypointRoute route;
    private final NavigationPathEntryOrigins entryOrigins;
    private final BodyForwardFacing bodyForward;
    private final NavigationControllerSettings.BodyVelocity linearSettings;
    private final Constants constants;
    private int waypointIndex;
    private Vector3d segmentStart;
    private Vector3d lastDirectionWorld;
    private Vector3d lastAttitudeForwardWorld;
    private Vector3d lastAttitudeReferenceUpWorld;
    private double lastAttitudePhysicsTime;
    private long lastAttitudeSampleNanos;
    private double referenceRecoveryDirection;
    private boolean brakingActive;
    private int arrivalDwellTicks;
    private boolean holding;
    private OrbitProgress orbitProgress;
    private OrbitTelemetry orbitTelemetry;
    private boolean manualSelectionPending;
    private SmoothDirectGuidance smoothGuidance;
    private SmoothDirectGuidance.Output smoothOutput;
    private FixedWingGuidance.Settings trajectoryDisplaySettings;
    private FollowTrajectoryGuidance followGuidance;
    private FollowTrajectoryGuidance.Output followOutput;
    private FixedWingFollowWait fixedWingFollowWait;
    private FixedWingFollowWait.Plan fixedWingFollowPlan;
    private Vector3d fixedWingExitPoint;
    private int fixedWingExitWaypoint = -1;
    private boolean fixedWingCruiseEntered;

    /**
     * One-tick flags for takeoff completion, approach start and touchdown.
     */
    public record FlightEvents(boolean takeoffComplete, boolean approachStarted, boolean landed) { }

    private FlightEvents flightEvents = new FlightEvents(false, false, false);
    private FixedWingApproach fixedWingApproach;
    private boolean fixedWingSpeedRecovering;
    private FixedWingOrbitTransition fixedWingOrbitTransition;
    private FixedWingOrbitEntry fixedWingOrbitEntry;
    private FixedWingOrbitSpeed fixedWingOrbitSpeed;
    private FixedWingGroundRoll fixedWingGroundRoll;
    private FixedWingLandingApproach fixedWingLanding;

    private FixedWingManeuverEnvelope fixedWingManeuver = new FixedWingManeuverEnvelope();
    private Vector3d fixedWingDepartureOrigin;
    private Vector3d fixedWingInitialForward;
    private boolean fixedWingTakeoffClimbing;
    private boolean fixedWingAdmitted;
    private boolean fixedWingAirspeedLimited;
    private FixedWingSpeedReference fixedWingCreativeOrbitSpeed = new FixedWingSpeedReference();
    private FixedWingPitchTrim fixedWingPitchTrim = new FixedWingPitchTrim();
    private double fixedWingPreviousPathPitch = Double.NaN;
    private double fixedWingPreviousBank;
    private FixedWingTakeoffTransition fixedWingTakeoffTransition = new FixedWingTakeoffTransition();
    private Vector3d fixedWingPreviousPosition;
    private Vector3d fixedWingCaptureStart;
    private Vector3d fixedWingLaunchHeading;
    private record LinearGuidance(
            Vector3d bodyVelocity,
            double approachSpeed,
            double availableBrakingDeceleration,
            double responseDistance,
            double stoppingDistance,
            double targetSpeed
    ) {
        private static LinearGuidance stopped() { return new LinearGuidance(new Vector3d(), 0.0, 0.0, 0.0, 0.0, 0.0); }

        /**
         * A stopped command that keeps the approach and braking figures for telemetry.
         */
        private LinearGuidance captured() {
            return new LinearGuidance(new Vector3d(), approachSpeed, availableBrakingDeceleration,
                    responseDistance, stoppingDistance, 0.0);
        }
    }
    private record AttitudeGuidance(Vector3d bodyAngularVelocity, boolean settled) { }

    /**
     * A value snapshot of the attitude reference state, stored as separate components.
     */
    private record AttitudeFrame(double forwardWorldX, double forwardWorldY, double forwardWorldZ,
                                 double referenceUpWorldX, double referenceUpWorldY, double referenceUpWorldZ,
                                 double physicsTimeSeconds, long sampledNanos, double recoveryDirection) {
        private Vector3d forwardWorld() { return new Vector3d(forwardWorldX, forwardWorldY, forwardWorldZ); }
        private Vector3d referenceUpWorld() {
            return new Vector3d(referenceUpWorldX, referenceUpWorldY, referenceUpWorldZ);
        }
    }

    private AttitudeFrame attitudeFrame() {
        return new AttitudeFrame(
                lastAttitudeForwardWorld.x, lastAttitudeForwardWorld.y, lastAttitudeForwardWorld.z,
                lastAttitudeReferenceUpWorld.x, lastAttitudeReferenceUpWorld.y, lastAttitudeReferenceUpWorld.z,
                lastAttitudePhysicsTime, lastAttitudeSampleNanos, referenceRecoveryDirection);
    }

    public Output updateFromComputer(NavigationVehicleStateSnapshot vehicle, NavigationComputer computer,
            int velocityController) {
        NavigationThrustSnapshot thrust = computer.getNavigationThrustSnapshot(vehicle);
        FixedWingGuidance.Settings fixedWing = computer.getFixedWingNavigationSettings();
        // Direct orbit limits are fetched only for non-fixed-wing vehicles whose thrust snapshot
        // is available and reports direct force. Otherwise null is passed on.
        CreativeOrbitGuidance.Limits directLimits = fixedWing == null && thrust != null && thrust.available()
                && thrust.directForce() ? computer.getDirectOrbitLimits() : null;
        return update(vehicle, thrust, velocityController, fixedWing, directLimits);
    }

    public Output update(NavigationVehicleStateSnapshot vehicle) {
        return update(vehicle, null, 0);
    }

    public Output update(NavigationVehicleStateSnapshot vehicle, NavigationThrustSnapshot thrust,
            int velocityController) {
        return update(vehicle, thrust, velocityController, null);
    }

    public Output update(NavigationVehicleStateSnapshot vehicle, NavigationThrustSnapshot thrust,
            int velocityController, FixedWingGuidance.Settings fixedWing) {
        return update(vehicle, thrust, velocityController, fixedWing, null);
    }

    public Output update(
            NavigationVehicleStateSnapshot vehicle,
            NavigationThrustSnapshot thrust,
            int velocityController,
            FixedWingGuidance.Settings fixedWing,
            CreativeOrbitGuidance.Limits directLimits
    ) {
        // A fixed-wing profile cannot contain any smooth-direct path. This is checked against the
        // whole route on every tick, not just the current path.
        if (fixedWing != null && route.paths().stream()
                .anyMatch(p -> p.flightPreset() instanceof NavigationProfileDefinition.SmoothDirectFlightPreset)) {
            throw new IllegalArgumentException("smooth_direct_requires_general_navigation");
        }
        if (fixedWing != null && !fixedWing.performance().ready()) {
            throw new FixedWingReferenceUnavailableException();
        }
        if (fixedWing != null && vehicle.available()) {
            fixedWing = fixedWing.withExecution(fixedWing.execution().forVehicle(vehicle))
                    .withAxial(fixedWing.axial().forVehicle(vehicle));
            NavigationProfileDefinition.PathEntry path = route.paths().get(waypointIndex);
            double requested = directionPreservingTarget(forwardVector(bodyForward), linearSettings.x(),
                    linearSettings.y(), linearSettings.z(), path.linearVelocityThrottle(), 1.0).length();
            double maximum = directionPreservingTarget(forwardVector(bodyForward), linearSettings.x(),
                    linearSettings.y(), linearSettings.z(), 15, 1.0).length();
            // The requested speed is raised to 5% above rotation speed, then capped by the
            // throttle-15 maximum. Example: vr 20, requested 18, maximum 30 gives min(30, max(18,
            // 21)) = 21.
            double plannedSpeed = Math.min(maximum, Math.max(requested, fixedWing.performance().vr() * 1.05));
            // && binds tighter than ||. An orbit preset alone selects the orbit envelope, but a
            // follow preset selects it only while its fixed-wing plan is waiting.
            if (fixedWing.directOrbit() == null
                    && (path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset
                    || path.flightPreset() instanceof NavigationProfileDefinition.FollowFlightPreset
                    && fixedWingFollowPlan != null && fixedWingFollowPlan.waiting())) {
                // Before an orbit speed has been selected, the turn uses the planned cruise speed.
                double turnSpeed = fixedWingOrbitSpeed == null ? plannedSpeed
                        : Math.max(fixedWing.performance().vr() * 1.05, fixedWingOrbitSpeed.selected());
                fixedWing = fixedWingManeuver.updateOrbit(
                        fixedWing, vehicle, forwardVector(bodyForward), thrust, plannedSpeed, turnSpeed);
            } else {
                fixedWing = fixedWingManeuver.update(
                        fixedWing, vehicle, forwardVector(bodyForward), thrust, plannedSpeed,
                        automaticLandingPath(fixedWing, path));
            }
        }
        // Pitch trim is fed the path pitch and bank stored from the previous tick. Both are
        // written only after updateWithManeuver returns.
        if (fixedWing != null && fixedWing.demand() != null && fixedWing.directOrbit() == null && vehicle.available()) {
            fixedWing = fixedWing.withPitchTrim(fixedWingPitchTrim.observe(
                    vehicle, forwardVector(bodyForward), fixedWing, fixedWingPreviousPathPitch,
                    fixedWingPreviousBank));
        }
        Output output = updateWithManeuver(vehicle, thrust, velocityController, fixedWing, directLimits);
        if (fixedWing != null && output.flightDirection() != null) {
            Vector3d world = orientation(vehicle).transform(new Vector3d(
                    output.desiredBodyVelocityX(), output.desiredBodyVelocityY(), output.desiredBodyVelocityZ()));
            // The horizontal speed is floored at 1 m/s so that near-vertical or near-zero motion
            // cannot drive the pitch toward ±90°. Example: y 0.5, horizontal 0.2 gives atan2(0.5,
            // 1) ≈ 0.46 rad.
            fixedWingPreviousPathPitch = Math.atan2(world.y, Math.max(1.0, Math.hypot(world.x, world.z)));
            fixedWingPreviousBank = output.flightDirection().turnBankRadians();
        }
        if (fixedWing != null) {
            // The envelope is told the command every fixed-wing tick, even when the flight
            // direction is null.
            fixedWingManeuver.command(output.flightDirection());
        }
        // This is cleared to null on non-fixed-wing ticks.
        trajectoryDisplaySettings = fixedWing;
        return output;
    }

    private Output updateWithManeuver(NavigationVehicleStateSnapshot vehicle, NavigationThrustSnapshot thrust,
            int velocityController, FixedWingGuidance.Settings fixedWing, CreativeOrbitGuidance.Limits directLimits) {
        // Events are reset at the start of every tick, so each one is reported on a single tick
        // only.
        flightEvents = new FlightEvents(false, false, false);
        Objects.requireNonNull(vehicle, "vehicle");
        if (!vehicle.available()) {
            throw new IllegalArgumentException("vehicle state is unavailable");
        }
        if (route.endBehavior() == NavigationProfileDefinition.EndBehavior.APPROACH_LANDING && fixedWing == null) {
            throw new IllegalArgumentException("approach_landing_requires_fixed_wing");
        }
        List<NavigationProfileDefinition.PathEntry> paths = route.paths();
        Vector3d currentPosition = position(vehicle);
        if (fixedWing != null) {
            // The capture start must be read before the previous position is overwritten. It is
            // null on the first fixed-wing tick.
            fixedWingCaptureStart = fixedWingPreviousPosition;
            fixedWingPreviousPosition = new Vector3d(currentPosition);
            NavigationProfileDefinition.PathEntry initialPath = paths.get(waypointIndex);
            // Ground roll takes priority over every other fixed-wing phase.
            Output groundRoll = groundRollTarget(vehicle, initialPath, false, fixedWing);
            if (groundRoll != null) {
                return groundRoll;
            }
            double speed = fixedWingCruiseSpeed(initialPath, fixedWing);
            if (!fixedWingCruiseEntered && fixedWingLaunchHeading != null && fixedWing.takeoffHeight() > 0
                    && fixedWing.climbDegrees() <= 0.0) {
                throw new IllegalArgumentException("fixed_wing_takeoff_requires_climb_angle");
            }
            double currentSpeed = fixedWingForwardSpeed(vehicle);
            // Until cruise or the takeoff climb has begun, the aircraft only accelerates while
            // below rotation speed. The 1e-6 slack keeps rounding from stalling the handoff.
            if (!fixedWingCruiseEntered && !fixedWingTakeoffClimbing
                    && currentSpeed + 1.0e-6d < fixedWing.performance().vr()) {
                return accelerateFixedWing(vehicle, initialPath, fixedWing, speed, currentSpeed);
            }
            // The climb continues until the takeoff height is reached within arrival tolerance,
            // the transition is levelled, and vertical speed is at most 0.5 m/s.
            if (!fixedWingCruiseEntered && fixedWingLaunchHeading != null && fixedWing.takeoffHeight() > 0
                    && (currentPosition.y
                    < fixedWingDepartureOrigin.y + fixedWing.takeoffHeight() - constants.arrivalPositionTolerance()
                    || !fixedWingTakeoffTransition.levelled() || Math.abs(vehicle.worldVelocityY()) > 0.5)) {
                return climbFixedWing(vehicle, initialPath, fixedWing, speed, currentSpeed);
            }
            // Smoothstep the climb limit in as speed rises above rotation speed.
            double margin = Math.max(0.0,
                    Math.min(1.0,
                    (Math.min(speed, currentSpeed) - fixedWing.performance().vr())
                    / Math.max(0.1, 0.05 * fixedWing.performance().vr())));
            // The smoothstep factor is m²(3 − 2m). Example: vr 20 gives a ramp width of max(0.1,
            // 1.0) = 1 m/s. At 20.5 m/s, m = 0.5, so half the climb angle is allowed. From 21 m/s
            // the full climb angle is allowed.
            fixedWing = fixedWing.withLimits(fixedWing.bankDegrees(),
                    fixedWing.climbDegrees() * margin * margin * (3.0 - 2.0 * margin));
            // These steps run on the first cruise tick only. takeoffComplete is reported only when
            // a launch heading was set, and the segment restarts from the current position.
            if (!fixedWingCruiseEntered) {
                flightEvents = new FlightEvents(fixedWingLaunchHeading != null, false, false);
                fixedWingTakeoffClimbing = false;
                segmentStart = position(vehicle);
                fixedWingCruiseEntered = true;
            }
            // A landing check runs every fixed-wing tick after cruise is entered.
            Output landing = landingFixedWing(vehicle, initialPath, false, fixedWing);
            if (landing != null) {
                return landing;
            }
        } else {
            // Follow guidance is dropped here only when a fixed-wing follow wait existed.
            // Otherwise it carries over.
            if (fixedWingFollowWait != null) {
                followGuidance = null;
                followOutput = null;
            }
            clearFixedWingFollow();
            fixedWingGroundRoll = null;
            fixedWingLanding = null;
            fixedWingTakeoffClimbing = false;
            fixedWingAdmitted = false;
            fixedWingAirspeedLimited = false;
            fixedWingTakeoffTransition = new FixedWingTakeoffTransition();
            fixedWingCreativeOrbitSpeed = new FixedWingSpeedReference();
            // The departure origin and initial forward are re-sampled on every non-fixed-wing
            // tick. They therefore hold the last pose before fixed-wing guidance begins.
            fixedWingDepartureOrigin = position(vehicle);
            fixedWingInitialForward = orientation(vehicle).transform(forwardVector(bodyForward));
            fixedWingOrbitTransition = null;
            fixedWingOrbitEntry = null;
            fixedWingOrbitSpeed = null;
            fixedWingCruiseEntered = false;
            fixedWingSpeedRecovering = false;
            fixedWingLaunchHeading = null;
            fixedWingApproach = null;
            fixedWingPreviousPosition = null;
            fixedWingCaptureStart = null;
        }
        // A pending manual selection counts as an advance even when no waypoint is passed.
        boolean advanced = manualSelectionPending;
        // Several waypoints may be passed in one tick. The loop never leaves the last waypoint,
        // and it halts at landing paths, indefinite presets, while holding, and while a manual
        // selection is pending.
        while (!manualSelectionPending && !holding && waypointIndex < paths.size() - 1
                && (fixedWing == null || !automaticLandingPath(fixedWing, paths.get(waypointIndex)))
                && !paths.get(waypointIndex).flightPreset().indefinite()) {
            Vector3d target = waypoint(paths.get(waypointIndex));
            boolean smooth = paths.get(waypointIndex).flightPreset()
                    instanceof NavigationProfileDefinition.SmoothDirectFlightPreset;
            if (smooth) {
                updateSmooth(vehicle, paths.get(waypointIndex),
                        (NavigationProfileDefinition.SmoothDirectFlightPreset) paths.get(waypointIndex).flightPreset());
            }
            // Each mode has its own capture test: the smooth guidance's reached flag,
            // capture-or-pass for general flight, or fixed-wing capture.
            if (smooth ? !smoothOutput.reached()
                    : fixedWing == null ? !capturedOrPassed(currentPosition, target)
                    : !fixedWingCaptured(currentPosition, target)) {
                break;
            }
            smoothGuidance = null;
            smoothOutput = null;
            segmentStart = target;
            waypointIndex++;
            // The entry is recorded before the route is re-resolved. paths must be reloaded
            // because resolution may replace the route.
            entryOrigins.enter(waypointIndex, vehicle);
            route = entryOrigins.resolve(inputRoute, vehicle);
            paths = route.paths();
            resetBrakingEnvelope();
            arrivalDwellTicks = 0;
            orbitProgress = null;
            advanced = true;
        }
        // A manual selection suppresses auto-advance for exactly one tick.
        manualSelectionPending = false;
        orbitTelemetry = null;
        NavigationProfileDefinition.PathEntry path = paths.get(waypointIndex);
        if (path.flightPreset() instanceof NavigationProfileDefinition.FollowFlightPreset) {
            if (fixedWing != null) {
                return updateFixedWingFollow(vehicle, path, advanced, fixedWing);
            }
            return updateFollow(vehicle, path, advanced);
        }
        // Fixed-wing follow state is cleared for any non-follow path.
        clearFixedWingFollow();
        followGuidance = null;
        followOutput = null;
        if (fixedWing != null) {
            return updateFixedWing(vehicle, path, advanced, fixedWing);
        }
        // Non-fixed-wing ticks always forget the fixed-wing exit point.
        fixedWingExitPoint = null;
        fixedWingExitWaypoint = -1;
        if (path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset orbit) {
            return updateOrbit(vehicle, path, orbit, advanced, thrust, velocityController, directLimits);
        }
        // Smooth guidance is dropped while holding, even on a smooth-direct path.
        boolean smoothPath = !holding
                && path.flightPreset() instanceof NavigationProfileDefinition.SmoothDirectFlightPreset;
        if (!smoothPath) {
            smoothGuidance = null;
            smoothOutput = null;
        } else {
            updateSmooth(vehicle, path,
                    (NavigationProfileDefinition.SmoothDirectFlightPreset) path.flightPreset());
        }
        Vector3d target = waypoint(path);
        Vector3d deltaWorld = new Vector3d(target).sub(currentPosition);
        double distance = deltaWorld.length();
        boolean finalWaypoint = waypointIndex == paths.size() - 1;
        boolean flyThrough = finalWaypoint && route.flyThroughFinalWaypoint();
        boolean flyThroughReached = flyThrough
                && (smoothPath ? smoothOutput.reached() : capturedOrPassed(currentPosition, target));
        // Position is considered reached only at the final waypoint. A smooth path still in its
        // climbing phase never counts as reached.
        boolean positionReached = finalWaypoint && (flyThrough ? flyThroughReached
                : distance <= constants.arrivalPositionTolerance()
                && (!smoothPath || !smoothOutput.phase().equals("climbing")));
        boolean speedReached = vehicle.worldSpeed() <= constants.arrivalSpeedTolerance();
        // Capture, meaning stopping at the target, never applies to a fly-through final waypoint.
        boolean captureActive = !flyThrough && positionReached && speedReached;

        // The last direction is kept while captured or when the target is effectively reached
        // (under 1e-9 m). This avoids normalising a zero vector.
        if (!captureActive && deltaWorld.lengthSquared() > 1.0e-18d) {
            lastDirectionWorld.set(deltaWorld).normalize();
        }
        // Once a fly-through target is passed, flight continues along the segment direction rather
        // than turning back. A zero-length segment falls back to the last direction.
        if (flyThroughReached) {
            deltaWorld.set(target).sub(segmentStart);
            if (deltaWorld.lengthSquared() <= 1.0e-18d) {
                deltaWorld.set(lastDirectionWorld);
            }
        }
        if (smoothPath && !captureActive) {
            // The remaining length is floored at 0.001 so that the direction survives when nothing
            // remains.
            deltaWorld.set(smoothOutput.direction()).mul(Math.max(0.001, smoothOutput.remaining()));
            lastDirectionWorld.set(smoothOutput.direction());
        }
        // Braking toward the target applies only at a final waypoint that is not flown through.
        LinearGuidance linear = linearTarget(
                vehicle, target, deltaWorld, path.linearVelocityThrottle(),
                finalWaypoint && !flyThrough);
        // Example: a target speed of 12 with a smooth limit of 8 scales the body velocity by 8/12.
        // The other braking figures are kept.
        if (smoothPath && linear.targetSpeed() > smoothOutput.speedLimit()) {
            double cap = smoothOutput.speedLimit();
            Vector3d limited = new Vector3d(linear.bodyVelocity());
            if (limited.lengthSquared() > 1.0e-12d) limited.mul(cap / limited.length());
            linear = new LinearGuidance(limited, linear.approachSpeed(),
                    linear.availableBrakingDeceleration(), linear.responseDistance(),
                    linear.stoppingDistance(), cap);
        }
        // Capture zeroes the velocity but keeps the braking telemetry.
        if (captureActive) linear = linear.captured();
        Vector3d desiredBodyVelocity = linear.bodyVelocity();

        boolean hoverGuidanceActive = holding
                && route.endBehavior() == NavigationProfileDefinition.EndBehavior.HOVER;
        NavigationProfileDefinition.PathEntry attitudePath = hoverGuidanceActive ? hoverAttitudePath(path) : path;
        NavigationControlCommand.Direction flightTarget = flightDirection(
                vehicle, path, desiredBodyVelocity, hoverGuidanceActive, captureActive);
        // Smooth tracking steers by the smooth direction in body axes instead of the commanded
        // velocity, and carries its turn motion.
        if (smoothPath && flightTarget.tracking() && !captureActive && !hoverGuidanceActive) {
            Vector3d direction = smoothOutput.direction();
            flightTarget = flightDirection(
                    vehicle,
                    path,
                    vehicle.worldToBody(direction.x, direction.y, direction.z),
                    false, false)
                    .withTurnMotion(smoothOutput.turnMotion());
        }
        AttitudeGuidance attitude = flightTarget.tracking()
                ? flightAttitude(vehicle, flightTarget)
                : attitudeTarget(vehicle, attitudePath,
                smoothPath ? lastDirectionWorld : velocityDirectionWorld(vehicle, lastDirectionWorld));
        // Hover arrival does not wait for attitude to settle.
        boolean arrived = captureActive && (route.endBehavior() == NavigationProfileDefinition.EndBehavior.HOVER
                || attitude.settled());
        if (!holding) {
            if (arrived) {
                // The counter saturates rather than overflowing.
                if (arrivalDwellTicks < Integer.MAX_VALUE) {
                    arrivalDwellTicks++;
                }
            } else {
                arrivalDwellTicks = 0;
            }
            // Holding is latched and nothing here clears it. RELEASE_CONTROL never holds, so
            // completion comes from a dwelled arrival.
            if (arrivalDwellTicks >= constants.dwellTicks()
                    && route.endBehavior() != NavigationProfileDefinition.EndBehavior.RELEASE_CONTROL) {
                holding = true;
            }
        }
        // On the tick holding first latches for HOVER, flight and attitude are recomputed with
        // hover guidance.
        if (!hoverGuidanceActive && holding
                && route.endBehavior() == NavigationProfileDefinition.EndBehavior.HOVER) {
            flightTarget = flightDirection(vehicle, path, desiredBodyVelocity, true, captureActive);
            attitude = flightTarget.tracking()
                    ? flightAttitude(vehicle, flightTarget)
                    : attitudeTarget(vehicle, hoverAttitudePath(path), velocityDirectionWorld(vehicle, lastDirectionWorld));
        }
        boolean routeComplete = flyThroughReached
                || holding
                || (arrived && arrivalDwellTicks >= constants.dwellTicks());
        boolean hovering = holding && route.endBehavior() == NavigationProfileDefinition.EndBehavior.HOVER;
        return new Output(
                desiredBodyVelocity.x, desiredBodyVelocity.y, desiredBodyVelocity.z,
                attitude.bodyAngularVelocity().x, attitude.bodyAngularVelocity().y, attitude.bodyAngularVelocity().z,
                waypointIndex, finalWaypoint, advanced, arrived, routeComplete, holding, hovering,
                positionReached, speedReached, attitude.settled(), captureActive, distance, linear.approachSpeed(),
                linear.availableBrakingDeceleration(), linear.responseDistance(), linear.stoppingDistance(),
                brakingActive, linear.targetSpeed(), arrivalDwellTicks, flightTarget);
    }

    /**
     * Validates a fixed-wing path and returns its cruise speed. Any unsupported setup throws.
     */
    private double fixedWingCruiseSpeed(
            NavigationProfileDefinition.PathEntry path, FixedWingGuidance.Settings settings) {
        if (!settings.performance().ready())
            throw new FixedWingReferenceUnavailableException();
        if (!Double.isFinite(settings.bankDegrees()) || settings.bankDegrees() <= 0.0)
            throw new IllegalArgumentException("fixed_wing_bank_disabled");
        if (path.attitudeControl() != NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL)
            throw new IllegalArgumentException("fixed_wing_requires_flight_terminal");
        // Orbits must be near horizontal: the normal's y component must be at least 0.999 in
        // magnitude.
        if (path.flightPreset()
                instanceof NavigationProfileDefinition.OrbitFlightPreset circle
                && Math.abs(circle.normalY()) < 0.999d)
            throw new IllegalArgumentException("fixed_wing_requires_horizontal_orbit");
        Vector3d bodyForwardVector = forwardVector(bodyForward);
        double speed = directionPreservingTarget(bodyForwardVector, linearSettings.x(), linearSettings.y(),
                linearSettings.z(), path.linearVelocityThrottle(), 1.0).length();
        double maximum = directionPreservingTarget(bodyForwardVector, linearSettings.x(), linearSettings.y(),
                linearSettings.z(), 15, 1.0).length();
        // The forward-limit check below vr throws only before the first admission. Afterwards, a
        // low limit just sets fixedWingAirspeedLimited.
        if (!fixedWingAdmitted && maximum + 1.0e-6d < settings.performance().vr())
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "fixed_wing_forward_limit_below_vr:limit=%.2f_mps,VR=%.2f_mps",
                    maximum, settings.performance().vr()));
        fixedWingAdmitted = true;
        fixedWingAirspeedLimited = maximum + 1.0e-6d < settings.performance().vr();
        // Example: vr 20, throttle speed 18, maximum 30 returns 21. A maximum of 19 returns 19.
        return Math.min(maximum, Math.max(speed, settings.performance().vr() * 1.05d));
    }

}
