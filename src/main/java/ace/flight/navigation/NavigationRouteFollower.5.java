package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;
import java.util.Objects;
import org.joml.Vector3d;

public final class NavigationRouteFollower {
    public record OrbitTelemetry(
            double radius,
            double actualRadius,
            double circleError,
            double requestedSpeed,
            double angularSpeedLimit,
            double feasibleSpeed,
            double trackingLimit,
            double actualTangentSpeed,
            double targetTangentSpeed,
            String thrustState,
            double thrustSpeedLimit,
            double centripetalAcceleration,
            double predictedError,
            boolean slowing,
            boolean geometricDamping,
            double radialTrackingSpeed,
            double planeTrackingSpeed,
            boolean entering,
            double effectiveRadius) {}

    private final NavigationProfileDefinition.WaypointRoute inputRoute;
    private NavigationProfileDefinition.WaypointRoute route;
    private final NavigationPathEntryOrigins entryOrigins;
    private final BodyForwardFacing bodyForward;
    private final NavigationControllerSettings.BodyVelocity linearSettings;
    private final Constants constants;

    private int waypointIndex;
    private Vector3d segmentStart;
    private Vector3d lastDirectionWorld;
    private int arrivalDwellTicks;
    private boolean holding;
    private OrbitProgress orbitProgress;
    private OrbitTelemetry orbitTelemetry;
    private boolean manualSelectionPending;
    private SmoothDirectGuidance smoothGuidance;
    private SmoothDirectGuidance.Output smoothOutput;
    private FollowTrajectoryGuidance followGuidance;
    private FollowTrajectoryGuidance.Output followOutput;
    private FixedWingFollowWait.Plan fixedWingFollowPlan;
    private Vector3d fixedWingExitPoint;

    private int fixedWingExitWaypoint = -1;
    private FixedWingApproach fixedWingApproach;
    private boolean fixedWingSpeedRecovering;
    private FixedWingOrbitTransition fixedWingOrbitTransition;
    private FixedWingOrbitEntry fixedWingOrbitEntry;
    private FixedWingOrbitSpeed fixedWingOrbitSpeed;
    private FixedWingGroundRoll fixedWingGroundRoll;
    private FixedWingLandingApproach fixedWingLanding;
    private boolean fixedWingAirspeedLimited;
    private FixedWingSpeedReference fixedWingCreativeOrbitSpeed = new FixedWingSpeedReference();
    private int fixedWingApproachWaypoint = -1;
    private Vector3d fixedWingPreviousPosition;
    private Vector3d fixedWingCaptureStart;

    private NavigationControlCommand.Direction landingRollDirection(
            FixedWingGroundRoll roll, Vector3d course,
            NavigationProfileDefinition.PathEntry path,
            FixedWingGuidance.Settings settings,
            NavigationVehicleStateSnapshot vehicle) {
        NavigationControlCommand.Direction result;
        // When landing support is needed, the course is pitched to the landing attitude and bank
        // is limited from non-negative forward speed. Otherwise the course is flattened to level.
        if (roll.landingSupportRequired()) {
            Vector3d posture = new FixedWingLandingPitch(settings.landingPitchDegrees()).apply(course);
            result = new NavigationControlCommand.Direction(
                    true, posture.x, posture.y, posture.z,
                    path.angularVelocityThrottle() / 15.0d, true,
                    Math.toDegrees(FixedWingGuidance.bankLimitRadians(
                            settings, Math.max(0.0, fixedWingForwardSpeed(vehicle)))),
                    0.0d, 0.0d, false, true);
        } else {
            result = new NavigationControlCommand.Direction(
                    true, course.x, 0.0d, course.z,
                    path.angularVelocityThrottle() / 15.0d, true,
                    0.0d, 0.0d, 0.0d, true);
        }
        // With a demand model and no direct orbit, maneuver recovery is switched off for the
        // rollout.
        return settings.demand() != null && settings.directOrbit() == null
                ? result.withManeuverRecovery(false) : result;
    }

    private Output recoverLandingRoll(
            NavigationVehicleStateSnapshot vehicle,
            FixedWingGuidance.Settings settings,
            Vector3d worldTarget, Vector3d forward) {
        return recoverLandingRoll(
                vehicle, settings, worldTarget, forward, "rollout_airborne");
    }

    private Output recoverLandingRoll(
            NavigationVehicleStateSnapshot vehicle,
            FixedWingGuidance.Settings settings,
            Vector3d worldTarget, Vector3d forward, String reason) {
        Vector3d parking = waypoint(
                route.paths().get(waypointIndex));
        // The current waypoint is read as the parking point before the index steps back, so the
        // previous waypoint becomes the approach leg again. At index 0 the lookup below would ask
        // for element -1 and the list throws.
        waypointIndex -= 1;
        arrivalDwellTicks = 0;
        fixedWingApproach = null;
        resetBrakingEnvelope();
        if (fixedWingLanding == null) {
            fixedWingLanding =
                    new FixedWingLandingApproach();
            // An active landing approach is kept. Only a missing one is seeded with the previous
            // waypoint as approach fix and the parking point as touchdown.
            fixedWingLanding.update(
                    settings, vehicle, forward,
                    waypoint(route.paths().get(
                            waypointIndex)), parking,
                    fixedWingCruiseSpeed(route.paths().get(
                            waypointIndex), settings),
                    constants.captureRadius(),
                    constants.maximumBrakingDeceleration());
        }
        fixedWingLanding.resumeGoAround(
                worldTarget, new Vector3d(lastDirectionWorld),
                vehicle, reason);
        return landingFixedWing(
                vehicle, route.paths().get(waypointIndex),
                true, settings);
    }

    private Output updateFixedWing(
            NavigationVehicleStateSnapshot vehicle,
            NavigationProfileDefinition.PathEntry path, boolean advanced,
            FixedWingGuidance.Settings settings) {
        // Ground roll takes priority, then landing. Cruise, orbit and approach guidance run only
        // when both return null.
        Output groundRoll = groundRollTarget(vehicle, path, advanced, settings);
        if (groundRoll != null) return groundRoll;
        Output landing = landingFixedWing(vehicle, path, advanced, settings);
        if (landing != null) return landing;
        double speed = fixedWingCruiseSpeed(path, settings);
        double requestedSpeed = speed;
        Vector3d body = forwardVector(bodyForward);
        Vector3d position = position(vehicle);
        Vector3d forward = orientation(vehicle).transform(new Vector3d(body));
        double actualForward = fixedWingForwardSpeed(vehicle);
        Vector3d center = waypoint(path);
        boolean orbit = path.flightPreset()
                instanceof NavigationProfileDefinition.OrbitFlightPreset;
        boolean finalWaypoint = waypointIndex == route.paths().size() - 1;
        double distance = position.distance(center);
        boolean reached = !orbit && fixedWingCaptured(position, center);
        boolean release = finalWaypoint && reached
                && route.endBehavior()
                == NavigationProfileDefinition.EndBehavior.RELEASE_CONTROL;
        FixedWingGuidance.OrbitFeedForward turn = FixedWingGuidance.OrbitFeedForward.NONE;
        Vector3d velocity = new Vector3d(
                vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        // Aerodynamic orbits base the bank limit on horizontal ground speed. Other modes use the
        // smaller of cruise and non-negative forward speed.
        double normalBank = Math.toDegrees(FixedWingGuidance.bankLimitRadians(settings,
                orbit && settings.directOrbit() == null
                        ? Math.hypot(velocity.x, velocity.z)
                        : Math.min(speed, Math.max(0.0, actualForward))));
        double turnBank = orbit && settings.directOrbit() == null
                ? settings.bankDegrees() : normalBank;
        // While a follow plan waits, orbit bank is held to the normal limit.
        if (fixedWingFollowPlan != null && fixedWingFollowPlan.waiting()) turnBank = Math.min(turnBank, normalBank);
        // Hysteresis on rotation speed: recovery starts below 0.95 vr and ends only above 0.99 vr,
        // so with vr = 40 it engages under 38 and releases at 39.6. An airspeed limit forces
        // recovery regardless.
        fixedWingSpeedRecovering = fixedWingAirspeedLimited
                || actualForward < settings.performance().vr() * (fixedWingSpeedRecovering ? .99d : .95d);
        // Grouping is orbit || (final && !release && (holding || reached)). Orbit presets never
        // count as reached, so a final plain waypoint only switches to circling once captured or
        // already holding.
        boolean tracksOrbit = orbit || finalWaypoint
                && !route.endBehavior().releasesControl() && (holding || reached);
        if (FixedWingSegmentSpeed.configuredCreative(settings)
                && (tracksOrbit || fixedWingSpeedRecovering)) {
            // A non-negative physics clock is preferred; otherwise sampled nanoseconds are
            // converted to seconds.
            double now = vehicle.physicsTimeSeconds() >= 0.0
                    ? vehicle.physicsTimeSeconds() : vehicle.sampledNanos() * 1.0e-9d;
            speed = fixedWingCreativeOrbitSpeed.update(
                    settings, Math.max(0.0, actualForward), speed, now);
        }
        if (tracksOrbit && !fixedWingSpeedRecovering) {
            // Transition, entry and orbit speed live only while circling without speed recovery.
            // Any other tick drops all three, so the next entry starts fresh.
            if (fixedWingOrbitTransition == null) fixedWingOrbitTransition = new FixedWingOrbitTransition();
            fixedWingOrbitTransition.advance(vehicle.physicsTimeSeconds(), vehicle.sampledNanos(),
                    center, waypointIndex, constants.arrivalPositionTolerance());
        } else {
            fixedWingOrbitTransition = null;
            fixedWingOrbitEntry = null;
            fixedWingOrbitSpeed = null;
        }
        FixedWingGuidance.Settings guidanceSettings = settings.withLimits(
                tracksOrbit && !fixedWingSpeedRecovering ? turnBank : normalBank,
                settings.climbDegrees());
        FixedWingGuidance.Target target;
        if (fixedWingSpeedRecovering) {
            // Hold the current level heading, no higher than the waypoint, until airspeed recovers.
            Vector3d recovery = new Vector3d(forward);
            recovery.y = 0.0d;
            // With the nose near vertical there is no level heading, so -Z stands in to keep the
            // target defined.
            if (recovery.lengthSquared() < 1.0e-9d) recovery.set(0.0d, 0.0d, -1.0d);
            else recovery.normalize();
            recovery.mul(speed * 3.0d).add(position);
            // The recovery target never rises above the vehicle or the waypoint, so the aircraft
            // does not climb while slow.
            recovery.y = Math.min(position.y, center.y);
            target = FixedWingGuidance.toward(settings, position, forward, recovery,
                    speed, actualForward);
        } else if (tracksOrbit) {
            fixedWingApproach = null;
            if (!orbit || settings.directOrbit() != null) fixedWingOrbitSpeed = null;
            // Holding is set here and cleared only by waypoint selection.
            if (!orbit) holding = true;
            // Direct orbits use at least 1, the capture radius and the speed. An orbit preset
            // below replaces this with its own radius.
            double radius = settings.directOrbit() != null
                    ? Math.max(1.0d, Math.max(constants.captureRadius(), speed))
                    : FixedWingGuidance.turnRadius(guidanceSettings, speed);
            boolean clockwise = true;
            if (path.flightPreset()
                    instanceof NavigationProfileDefinition.OrbitFlightPreset circle) {
                // Only horizontal circles are accepted. A normal with |y| under 0.999 rejects the
                // route.
                if (Math.abs(circle.normalY()) < 0.999d) throw new IllegalArgumentException("fixed_wing_requires_horizontal_orbit");
                radius = circle.radius();
                // The configured direction flips when the orbit normal points down. For example,
                // CLOCKWISE with normalY = -1 yields counter-clockwise.
                clockwise = (circle.direction()
                        == NavigationProfileDefinition.OrbitDirection.CLOCKWISE) == (circle.normalY() > 0.0d);
                if (settings.directOrbit() == null) {
                    if (fixedWingOrbitSpeed == null) fixedWingOrbitSpeed = new FixedWingOrbitSpeed();
                    double published = fixedWingOrbitSpeed.planningSpeed(
                            requestedSpeed, Math.max(0.0, actualForward));
                    // Aerodynamic orbits never plan below min(requested, 1.05 vr). With requested
                    // 30 and vr 40 the floor is 30, even if the published planning speed is lower.
                    speed = Math.max(Math.min(requestedSpeed, settings.performance().vr() * 1.05d), published);
                }
            }
            double radialDistance = Math.hypot(position.x - center.x, position.z - center.z);
            // The exit point is decided once per waypoint; the -1 sentinel makes the first orbit
            // tick after a selection decide it.
            if (fixedWingExitWaypoint != waypointIndex) {
                fixedWingOrbitEntry = null;
                fixedWingExitWaypoint = waypointIndex;
                // Starting well inside the circle: fly out along the heading before entering the orbit.
                if (radialDistance < radius * 0.80d) {
                    Vector3d fallbackForward = new Vector3d(forward);
                    fallbackForward.y = 0.0d;
                    if (fallbackForward.lengthSquared() < 1.0e-9d) fallbackForward.set(0.0d, 0.0d, -1.0d);
                    else fallbackForward.normalize();
                    fixedWingExitPoint = new Vector3d(position).fma(
                            2.0d * Math.max(radius, FixedWingGuidance.turnRadius(guidanceSettings, speed)),
                            fallbackForward);
                    fixedWingExitPoint.y = center.y;
                } else fixedWingExitPoint = null;
            }
            // The exit point is dropped within 2 * speed horizontally (60 at speed 30). It is not
            // recomputed for this waypoint, so entry capture takes over from here on.
            if (fixedWingExitPoint != null && Math.hypot(position.x - fixedWingExitPoint.x,
                    position.z - fixedWingExitPoint.z) < speed * 2.0d) fixedWingExitPoint = null;
            if (fixedWingExitPoint == null) {
                if (fixedWingOrbitEntry == null) fixedWingOrbitEntry = new FixedWingOrbitEntry();
                fixedWingOrbitEntry.angularRate(orientation(vehicle).transform(new Vector3d(
                        vehicle.bodyAngularVelocityX(), vehicle.bodyAngularVelocityY(),
                        vehicle.bodyAngularVelocityZ())).y);
                // Without an orbit speed model the arrival speed is NaN.
                double arrivalSpeed = fixedWingOrbitSpeed == null
                        ? Double.NaN : fixedWingOrbitSpeed.arrivalSpeed(guidanceSettings, radius, requestedSpeed,
                        fixedWingOrbitEntry.entryRecovery(guidanceSettings));
                double crossingLimit = Math.max(Math.min(requestedSpeed, settings.performance().vr() * 1.05d),
                        Math.min(requestedSpeed, settings.maneuver().speedLimit()));
                // The transition is never null here: this branch runs only when tracking and not
                // recovering, which is exactly when it was created above.
                fixedWingOrbitEntry.acceptedReference(fixedWingOrbitTransition.acceptedReference());
                FixedWingOrbitEntry.Output capture = fixedWingOrbitEntry.update(guidanceSettings,
                        position, forward, velocity, center, radius, clockwise, speed, actualForward,
                        vehicle.physicsTimeSeconds(), vehicle.sampledNanos(), arrivalSpeed, crossingLimit,
                        constants.maximumBrakingDeceleration());
                target = capture.target();
                turn = fixedWingOrbitTransition.feedForward(capture.turn(), guidanceSettings,
                        Math.hypot(velocity.x, velocity.z));
            } else {
                target = FixedWingGuidance.toward(guidanceSettings, position, forward, fixedWingExitPoint, speed, actualForward);
                if (fixedWingFollowPlan == null || !fixedWingFollowPlan.waiting()) fixedWingOrbitTransition.resetTurn();
            }
            if (fixedWingOrbitSpeed != null) {
                double straight = fixedWingExitPoint != null ? 0.0d
                        : fixedWingOrbitEntry.straightRemaining(guidanceSettings, position, forward, velocity);
                speed = fixedWingOrbitSpeed.update(guidanceSettings, radius, requestedSpeed,
                        Math.max(0.0d, actualForward), vehicle.physicsTimeSeconds(), vehicle.sampledNanos(),
                        constants.maximumBrakingDeceleration(), straight,
                        fixedWingOrbitEntry != null && fixedWingOrbitEntry.retainSpeed(),
                        fixedWingOrbitEntry == null ? FixedWingOrbitHold.Recovery.NONE : fixedWingOrbitEntry.recovery(),
                        fixedWingOrbitEntry != null && fixedWingOrbitEntry.entryRecovery(guidanceSettings));
                target = new FixedWingGuidance.Target(target.direction(), speed, target.radius(), target.radiusLimited());
            }
            double tangent = FixedWingGuidance.orbitTangentSpeed(position, velocity, center, clockwise);
            // Radial and vertical miss combine. Radial 110 against radius 100 with 5 of height
            // gives hypot(10, 5) ≈ 11.2.
            double circleError = Math.hypot(radialDistance - radius, position.y - center.y);
            double feasible = fixedWingOrbitSpeed == null ? speed : fixedWingOrbitSpeed.selected();
            // Centripetal acceleration is speed² / commanded radius: 30² / 150 = 6. Slowing needs
            // speed below the request by more than 1e-6.
            orbitTelemetry = new OrbitTelemetry(radius, radialDistance, circleError, requestedSpeed, Double.MAX_VALUE,
                    feasible, speed, tangent, speed, target.radiusLimited() ? "fixed_wing_radius_limited" : "fixed_wing_forward_flight",
                    speed, speed * speed / target.radius(), circleError, speed + 1.0e-6d < requestedSpeed,
                    false, 0.0d, 0.0d,
                    fixedWingExitPoint != null
                            || fixedWingOrbitEntry != null && !fixedWingOrbitEntry.stage().equals("orbit")
                            || circleError > constants.captureRadius(),
                    target.radius());
        } else {
            // A new approach is created whenever the waypoint changes; -1 forces one on the first
            // approach tick.
            if (fixedWingApproach == null || fixedWingApproachWaypoint != waypointIndex) {
                fixedWingApproach = new FixedWingApproach();
                fixedWingApproachWaypoint = waypointIndex;
            }
            // Braking deceleration is clamped to [0.1, 1]; 5 becomes 1, and 0 becomes 0.1.
            double deceleration = Math.max(.1d,
                    Math.min(1.0d, constants.maximumBrakingDeceleration()));
            double arrivalSpeed = speed;
            // Landing speed shaping applies only on the third-from-last leg, which needs at least
            // three paths. It also needs a positive approach height, a non-orbit next leg and a
            // finite last leg.
            if (settings.approachHeight() > 0
                    && route.endBehavior()
                    == NavigationProfileDefinition.EndBehavior.APPROACH_LANDING
                    && waypointIndex == route.paths().size() - 3
                    && !(route.paths().get(waypointIndex + 1).flightPreset()
                    instanceof NavigationProfileDefinition.OrbitFlightPreset)
                    && !route.paths().getLast().flightPreset().indefinite()) {
                Vector3d airborne = new Vector3d(center).sub(position);
                airborne.y = 0.0d;
                // Within about 1e-3 horizontally the approach heading is undefined, so plain
                // cruise arrival speed is kept.
                if (airborne.lengthSquared() > 1.0e-6d) {
                    airborne.normalize();
                    // Arrival at the approach fix is capped by cruise speed and floored at 1.05 vr
                    // or the next leg's throttled body speed, whichever is larger.
                    double finalCruise = Math.min(speed, Math.max(
                            settings.performance().vr() * 1.05d, directionPreservingTarget(
                                    body, linearSettings.x(), linearSettings.y(), linearSettings.z(),
                                    route.paths().get(waypointIndex + 1).linearVelocityThrottle(),
                                    1.0d).length()));
                    arrivalSpeed = fixedWingApproach.arrivalSpeed(settings, center, airborne,
                            waypoint(route.paths().get(waypointIndex + 1)),
                            waypoint(route.paths().getLast()), finalCruise, deceleration);
                }
            }
            fixedWingApproach.motion(velocity, FixedWingLandingApproach.headingRate(vehicle, forward));
            speed = fixedWingApproach.speed(guidanceSettings, position, forward, center,
                    Math.hypot(velocity.x, velocity.z), speed, arrivalSpeed, deceleration,
                    vehicle.physicsTimeSeconds() >= 0.0
                            ? vehicle.physicsTimeSeconds() : vehicle.sampledNanos() * 1.0e-9d);
            Vector3d aim = fixedWingApproach.aim(guidanceSettings, position, forward, center, speed,
                    constants.captureRadius(), actualForward);
            target = FixedWingGuidance.toward(guidanceSettings, position, forward, aim, speed, actualForward);
            turn = fixedWingApproach.turn();
        }
        boolean continuingTurn = tracksOrbit
                ? fixedWingExitPoint == null && fixedWingOrbitEntry != null
                        && fixedWingOrbitEntry.retainsMovingTrim(guidanceSettings, velocity,
                        target.direction(), FixedWingLandingApproach.headingRate(vehicle, forward))
                : fixedWingApproach != null && fixedWingApproach.continuingTurn();
        // During speed recovery the raw guidance direction is used without flight-path feedback.
        Vector3d direction = fixedWingSpeedRecovering ? target.direction()
                : continuingTurn
                ? FixedWingGuidance.movingTurnFlightPathFeedback(settings, target.direction(),
                        forward, velocity, actualForward)
                : FixedWingGuidance.bodyForwardFlightPathFeedback(settings, target.direction(),
                        forward, velocity, actualForward);
        if (tracksOrbit && !fixedWingSpeedRecovering && fixedWingOrbitTransition != null) {
            fixedWingOrbitTransition.entryHandoff(fixedWingOrbitEntry != null && fixedWingOrbitEntry.referenceHandoff());
            // Reference speed is at least 1 so the circular reference never works with zero speed.
            FixedWingOrbitTransition.Reference circular = fixedWingOrbitTransition.reference(guidanceSettings,
                    forward, direction, Math.max(1.0d, Math.max(speed, Math.hypot(velocity.x, velocity.z))),
                    turn, fixedWingExitPoint == null && fixedWingOrbitEntry != null && fixedWingOrbitEntry.continuingTurn());
            direction = circular.nose();
            turn = circular.turn();
        }
        if (!(path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset)
                && fixedWingApproach != null) {
            if (fixedWingSpeedRecovering) fixedWingApproach.resetReference();
            else {
                direction = fixedWingApproach.reference(
                        guidanceSettings, forward, direction, speed);
                turn = fixedWingApproach.turn();
            }
        }
        // The go-around path in recoverLandingRoll reads this heading, so it must be updated every
        // tick.
        lastDirectionWorld.set(direction);
        NavigationControlCommand.Direction command = new NavigationControlCommand.Direction(true,
                direction.x, direction.y, direction.z, path.angularVelocityThrottle() / 15.0d,
                false, normalBank, turn.turnRateWorldY(), turn.bankRadians()).withManeuverRecovery(
                        settings.directOrbit() == null && (fixedWingOrbitSpeed == null
                                || !fixedWingOrbitSpeed.probing() || fixedWingOrbitSpeed.coordinated()))
                .withOrbitProbe(settings.directOrbit() == null && tracksOrbit && fixedWingOrbitSpeed != null
                        ? fixedWingOrbitSpeed.orbitProbe() : FixedWingExecutionBudget.OrbitProbe.NONE)
                .withEntryRecovery(settings.demand() != null
                        && settings.directOrbit() == null && tracksOrbit
                        && !"fallback".equals(settings.maneuver().source())
                        && !"model_no_fresh_thrust".equals(settings.maneuver().source())
                        && fixedWingOrbitEntry != null
                        && fixedWingOrbitEntry.entryRecovery(guidanceSettings));
        Vector3d world = new Vector3d(body).mul(speed);
        resetBrakingEnvelope();
        return new Output(world.x, world.y, world.z, 0.0d, 0.0d, 0.0d, waypointIndex,
                finalWaypoint, advanced, release, release, holding,
                false, reached, false,
                flightAttitude(vehicle, command).settled(),
                release, distance, Math.max(0.0d, actualForward), constants.maximumBrakingDeceleration(), 0.0d, 0.0d, false,
                speed, 0, command);
    }

    public NavigationProfileDefinition.WaypointRoute resolvedRoute() {
        return route;
    }

    public int waypointIndex() { return waypointIndex; }

    public boolean holding() { return holding; }

    public OrbitTelemetry orbitTelemetry() {
        return orbitTelemetry;
    }

    public void selectWaypoint(int index, NavigationVehicleStateSnapshot vehicle) {
        Objects.requireNonNull(vehicle, "vehicle");
        // The vehicle must be available, and the index must lie in [0, size) of the currently
        // resolved route.
        if (index < 0 || index >= route.paths().size() || !vehicle.available()) {
            throw new IllegalArgumentException("invalid_waypoint_selection");
        }
        // All per-segment fixed-wing, follow and smooth state is cleared so the next update
        // rebuilds it for the new waypoint.
        fixedWingGroundRoll = null;
        fixedWingLanding = null;
        fixedWingApproach = null;
        fixedWingPreviousPosition = null;
        fixedWingCaptureStart = null;
        fixedWingOrbitTransition = null;
        fixedWingOrbitEntry = null;
        fixedWingOrbitSpeed = null;
        clearFixedWingFollow();
        followGuidance = null;
        followOutput = null;
        smoothGuidance = null;
        smoothOutput = null;
        waypointIndex = index;
        // Entry must be recorded before resolving, because the route is resolved against the
        // selected entry origin.
        entryOrigins.enter(index, vehicle);
        route = entryOrigins.resolve(inputRoute, vehicle);
        fixedWingExitPoint = null;
        fixedWingExitWaypoint = -1;
        segmentStart = position(vehicle);
        lastDirectionWorld = waypoint(route.paths().get(index)).sub(segmentStart);
        // A degenerate direction (vehicle on the waypoint) is left unnormalized rather than
        // divided by nearly zero.
        if (lastDirectionWorld.lengthSquared() > 1.0e-18d) lastDirectionWorld.normalize();
        resetBrakingEnvelope();
        arrivalDwellTicks = 0;
        holding = false;
        orbitProgress = null;
        manualSelectionPending = true;
    }
}
