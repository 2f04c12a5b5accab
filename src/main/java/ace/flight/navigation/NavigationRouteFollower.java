/*
 * Steers a vehicle along a waypoint route one tick at a time. Each update returns an Output
 * holding body-frame velocity and angular-velocity commands, a flight-direction command and status
 * flags. When fixed-wing settings are supplied, update first runs the fixed-wing phases: ground
 * roll, takeoff run, climb and automatic landing. It then advances past captured waypoints and
 * dispatches by flight preset to follow, orbit, fixed-wing cruise, or the general direct and
 * smooth path with its braking envelope and per-axis attitude solver. State kept between calls
 * includes the waypoint index, leg start, braking envelope, dwell counter, orbit progress,
 * attitude reference frame and many fixed-wing helper objects. Progress and the attitude frame
 * capture this state so rebind, withControllerSettings and withResolvedRoute can build a
 * replacement follower, and captureTrajectory draws a preview of the planned path from the same
 * state.
 */
package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;
import ace.flight.navigation.NavigationControllerSettings.MouseFlight;
import ace.flight.navigation.NavigationProfileDefinition.AttitudeControl;
import ace.flight.navigation.NavigationProfileDefinition.FollowFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.OrbitDirection;
import ace.flight.navigation.NavigationProfileDefinition.OrbitFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.PathEntry;
import ace.flight.navigation.NavigationProfileDefinition.SmoothDirectFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.WaypointRoute;
import ace.flight.navigation.trajectory.NavigationTrajectoryInput;
import ace.flight.physics.AttitudeTargetUtil;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class NavigationRouteFollower {
/**
 * Per-tick orbit diagnostics returned by orbitTelemetry(). updateWithManeuver clears the value
 * before dispatch, and each orbit-capable branch builds a fresh instance. Fixed-wing branches fill
 * it with their own quantities: angularSpeedLimit is Double.MAX_VALUE and the two tracking speeds
 * are zero there. The general orbit copies the values from NavigationOrbitGuidance and the
 * geometry sample. When drawing a preview circle, captureTrajectory prefers effectiveRadius over a
 * freshly computed radius.
 */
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
        double effectiveRadius
) {}

    /**
     * World distance from the final waypoint within which groundRollTarget treats a slow vehicle
     * at runway height as parked. A parked vehicle may start a ground roll even when
     * FixedWingGroundRoll.canEnter rejects the runway geometry.
     */
    public static final double FIXED_WING_PARKING_RADIUS = 10.0;

    private static final double EPSILON = 1e-09;
    /**
     * Horizontal length of a unit direction below which velocityDirectionRateBody treats the
     * direction as vertical. There the heading is undefined and the yaw-rate formula would divide
     * by almost zero.
     */
    private static final double HORIZONTAL_DIRECTION_EPSILON = 1e-06;
    /**
     * Smoothstep edges applied to the horizontal length of the desired forward vector. Below 0.05
     * the reference-up recovery step is zero, above 0.25 it runs at full rate, and in between it
     * ramps smoothly. This keeps the roll reference from being dragged around while the nose
     * points nearly straight up or down.
     */
    private static final double REFERENCE_UP_BLEND_START = 0.05;
    private static final double REFERENCE_UP_BLEND_END = 0.25;
    /**
     * Highest angular rate at which stableReferenceUpWorld swings the stored reference up back
     * toward world up. It is multiplied by the elapsed seconds and the blend, so a 0.05 s step at
     * full blend allows about 3 degrees.
     */
    private static final double REFERENCE_UP_RECOVERY_RATE =
            Math.toRadians(60.0);

    /**
     * The route exactly as supplied. Each waypoint change, selection and touchdown resolves it
     * again through entryOrigins. The rebuilding methods pass this input form, not the resolved
     * route, to the new follower.
     */
    private final WaypointRoute inputRoute;
    /**
     * Resolved form of inputRoute, used for every target position, path count and end-behavior
     * check. It is reassigned whenever the waypoint index changes.
     */
    private WaypointRoute route;
    /**
     * Records the vehicle state at each waypoint entry via enter(index, vehicle) and turns
     * inputRoute into route through resolve. The private constructor copies it from the previous
     * follower, so recorded entries survive rebinds and route swaps.
     */
    private final NavigationPathEntryOrigins entryOrigins;
    private final BodyForwardFacing bodyForward;
    private final NavigationControllerSettings.BodyVelocity linearSettings;
    /**
     * May be null only when no path uses CUSTOM attitude control. The constructor rejects that
     * combination because attitudeTarget caps its angular request against these limits.
     */
    private final NavigationControllerSettings.BodyAngularVelocity
            angularSettings;
    private final Constants constants;

    /**
     * Index into route.paths() of the current target. Updates move it forward, touchdown moves it
     * to the ground stop, recoverLandingRoll steps it back by one, and selectWaypoint sets it
     * directly.
     */
    private int waypointIndex;
    /**
     * Start point of the current leg. capturedOrPassed measures progress along
     * segmentStart→target, and a reached fly-through final waypoint keeps flying this leg's
     * direction. Advancing sets it to the old target rather than the vehicle position, so the legs
     * join end to end.
     */
    private Vector3d segmentStart;
    /**
     * Last commanded world direction. It is the fallback heading when a new direction is
     * degenerate, it is frozen during capture, and flightDirection reuses it when no fresh
     * velocity is given. Its length may be zero before the first real direction is known.
     */
    private Vector3d lastDirectionWorld;

    /**
     * Forward and reference-up vectors of the previous attitude solve. stableReferenceUpWorld
     * transports the up vector from this forward to the new one on every call, so the roll
     * reference changes continuously rather than jumping.
     */
    private Vector3d lastAttitudeForwardWorld;
    private Vector3d lastAttitudeReferenceUpWorld;
    /**
     * Time stamps of the previous attitude solve. referenceRecoverySeconds measures elapsed time
     * with whichever clock both samples share, then overwrites them.
     */
    private double lastAttitudePhysicsTime;
    private long lastAttitudeSampleNanos;
    /**
     * Zero while the reference up is locked to world up. Plus or minus one while it is being
     * rotated back after the nose passed near vertical or the reference flipped over; the sign is
     * the rotation direction used when the angle is ambiguous near 180 degrees.
     */
    private double referenceRecoveryDirection;
    /**
     * Braking envelope for a final stop. While it is active, minimumBrakingDistance and
     * brakingTargetSpeedLimit only decrease; -1.0 in both marks the inactive state that Progress
     * validation requires.
     */
    private boolean brakingActive;
    private Vector3d brakingTargetWorld = new Vector3d();
    private double minimumBrakingDistance = -1.0;
    private double brakingTargetSpeedLimit = -1.0;
    /**
     * Consecutive ticks the vehicle has counted as arrived. It saturates at Integer.MAX_VALUE, and
     * once it reaches constants.dwellTicks() holding is latched.
     */
    private int arrivalDwellTicks;
    /**
     * Final-waypoint hold latch. While set, automatic advancing stops, smooth guidance is
     * suspended, and routeComplete is reported on every general tick.
     */
    private boolean holding;
    /**
     * Orbit state carried between ticks: whether the circle is captured, the last radial
     * direction, the tracking speed limit and state, and the previous geometry sample. It is
     * cleared whenever the waypoint changes.
     */
    private OrbitProgress orbitProgress;
    private OrbitTelemetry orbitTelemetry;
    /**
     * Set by selectWaypoint. On the next update it stops automatic advancing past the chosen
     * waypoint and makes the tick report advancedWaypoint, then updateWithManeuver clears it.
     */
    private boolean manualSelectionPending;
    /**
     * Optional flight-terminal tuning. When present and a path uses FOLLOW_FLIGHT_TERMINAL, smooth
     * and follow guidance receive turn limits and the smooth preview gets a planning radius.
     */
    private MouseFlight flightTerminalSettings;
    private SmoothDirectGuidance smoothGuidance;
    private SmoothDirectGuidance.Output smoothOutput;
    /**
     * Fixed-wing settings as finally adjusted during the latest update (vehicle, maneuver and
     * pitch trim applied), or null after an update without fixed-wing settings.
     */
    private FixedWingGuidance.Settings trajectoryDisplaySettings;
    private FollowTrajectoryGuidance followGuidance;
    private FollowTrajectoryGuidance.Output followOutput;
    /**
     * Fixed-wing follow helpers: the wait planner, its latest plan and the turn transition used
     * while tracking outside the wait circle. clearFixedWingFollow resets all of them together.
     */
    private FixedWingFollowWait fixedWingFollowWait;
    private FixedWingFollowWait.Plan fixedWingFollowPlan;
    private FixedWingOrbitTransition fixedWingFollowTransition;

    /**
     * Mutates and returns this follower. copyFixedWingEntryFrom carries the value to rebuilt
     * followers, but rebind alone does not, so a plain rebind drops it.
     */
    public NavigationRouteFollower withFlightTerminalSettings(
            MouseFlight settings
    ) {
        flightTerminalSettings = settings;
        return this;
    }

    /**
     * Smooth-direct output from the latest update, or null when the current path is not a smooth
     * leg or the follower is holding.
     */
    public SmoothDirectGuidance.Output smoothTelemetry() {
        return smoothOutput;
    }

    public FixedWingGuidance.Settings trajectoryDisplaySettings() {
        return trajectoryDisplaySettings;
    }

    /**
     * Builds a trajectory preview for the current waypoint from the live guidance state. Guidance
     * helpers get the first chance to draw their own plan through their captureTrajectory methods.
     * Otherwise nominal lines, circles and curves are drawn, tagged with a reason where the future
     * is unknown or the mode is unsupported. Fixed-wing previews try the phases in a fixed order:
     * ground roll, landing, final ground stop, takeoff, touchdown approach, speed recovery, follow
     * wait, orbit, hold, follow, waypoint approach, and finally a turn-limited curve.
     */
    public NavigationTrajectoryInput captureTrajectory(
            NavigationTrajectoryInput.Identity identity,
            NavigationVehicleStateSnapshot vehicle,
            FixedWingGuidance.Settings fixedWing
    ) {
        PathEntry path = route.paths().get(waypointIndex);
        // Fixed-wing settings decide the mode first; otherwise the preset type decides it, and any
        // preset that is not smooth, follow or orbit is labelled DIRECT.
        var mode = fixedWing != null
                ? NavigationTrajectoryInput.Mode.FIXED_WING
                : path.flightPreset()
                instanceof SmoothDirectFlightPreset
                ? NavigationTrajectoryInput.Mode.SMOOTH_DIRECT
                : path.flightPreset()
                instanceof FollowFlightPreset
                ? NavigationTrajectoryInput.Mode.FOLLOW
                : path.flightPreset()
                instanceof OrbitFlightPreset
                ? NavigationTrajectoryInput.Mode.ORBIT
                : NavigationTrajectoryInput.Mode.DIRECT;
        var b = new NavigationTrajectoryCapture.Builder(
                identity, mode
        );
        // The identity must name the follower's current waypoint. A mismatch throws after the
        // builder exists, so the caller gets no partial result.
        if (identity.waypointIndex() != waypointIndex) {
            throw new IllegalArgumentException(
                    "trajectory_waypoint_mismatch"
            );
        }
        // When the builder does not accept the vehicle sample, the capture ends with only what the
        // builder has recorded so far.
        if (!b.sample(vehicle)) return b.build();
        // Route dimensions are compared by their string form against the identity's dimension
        // text.
        if (!route.dimension().toString().equals(identity.dimension())) {
            return b.reason(
                    NavigationTrajectoryInput.Reason.DIMENSION_MISMATCH
            ).build();
        }
        // An approach-landing route can be previewed only with fixed-wing settings, matching
        // updateWithManeuver, which throws for that combination.
        if (fixedWing == null
                && route.endBehavior()
                == NavigationProfileDefinition.EndBehavior.APPROACH_LANDING
        ) {
            return b.reason(
                    NavigationTrajectoryInput.Reason.UNSUPPORTED_MODE
            ).build();
        }
        Vector3d p = position(vehicle);
        Vector3d target = waypoint(path);
        Vector3d forward = orientation(vehicle).transform(
                forwardVector(bodyForward)
        );
        // Cruise speed along the body forward axis at the path throttle. Because the input is a
        // body unit axis, the result is that axis's limit scaled by throttle/15; for example, a
        // limit of 20 and throttle 6 give 8.
        double speed = directionPreservingTarget(
                forwardVector(bodyForward), linearSettings.x(),
                linearSettings.y(), linearSettings.z(),
                path.linearVelocityThrottle(), 1.0
        ).length();
        if (fixedWing != null) {
            // Fixed-wing previews only cover terminal-following paths with horizontal orbits
            if (path.attitudeControl()
                    != AttitudeControl.FOLLOW_FLIGHT_TERMINAL
                    || (path.flightPreset()
                    instanceof SmoothDirectFlightPreset)
                    || (path.flightPreset()
                    instanceof OrbitFlightPreset circle
                    && Math.abs(circle.normalY()) < 0.999)) {
                return b.reason(
                        NavigationTrajectoryInput.Reason.UNSUPPORTED_MODE
                ).build();
            }
            // Previews need the performance reference that fixedWingCruiseSpeed would otherwise
            // reject with an exception.
            if (!fixedWing.performance().ready()) {
                return b.reason(
                        NavigationTrajectoryInput.Reason.NOT_READY
                ).build();
            }
            // Throttle 15 gives the full forward-axis limit, which is the ceiling for fixed-wing
            // speed.
            double maximum = directionPreservingTarget(
                    forwardVector(bodyForward), linearSettings.x(),
                    linearSettings.y(), linearSettings.z(),
                    15,
                    1.0
            ).length();
            // Same clamp as fixedWingCruiseSpeed: at least 5% above rotation speed but never above
            // the full limit. With vr 20, a requested 15 and a maximum of 30, the preview speed is
            // 21.
            speed = Math.min(
                    maximum,
                    Math.max(
                            speed,
                            fixedWing.performance().vr() * 1.05
                    )
            );
            // Before the first admission, a forward limit below rotation speed yields NOT_READY
            // here instead of the exception fixedWingCruiseSpeed throws during update.
            if (!fixedWingAdmitted
                    && maximum + 1e-06
                    < fixedWing.performance().vr()) {
                return b.reason(
                        NavigationTrajectoryInput.Reason.NOT_READY
                ).build();
            }
            // An active ground roll draws its own preview and no other phase is added.
            if (fixedWingGroundRoll != null) {
                fixedWingGroundRoll.captureTrajectory(b, p);
                return b.build();
            }
            // A landing approach already in progress may draw the preview. When it declines, the
            // remaining phases are tried.
            if (fixedWingLanding != null
                    && fixedWingLanding.captureTrajectory(b, p)) {
                return b.build();
            }
            // On the final ground-stop waypoint of an approach-landing route with no roll active
            // yet, the preview is a straight ground-roll line to the stop point.
            if (waypointIndex == route.paths().size() - 1
                    && route.endBehavior()
                    == NavigationProfileDefinition.EndBehavior
                    .APPROACH_LANDING
                    && !(path.flightPreset()
                    instanceof OrbitFlightPreset)) {
                b.line(
                        NavigationTrajectoryInput.Phase.GROUND_ROLL,
                        NavigationTrajectoryInput.Source
                                .NOMINAL_PREVIEW,
                        p, target, Double.NaN
                );
                return b.build();
            }
            // Takeoff is previewed while cruise has not been entered and either the launch has
            // begun or forward speed is still below rotation speed. Before a launch heading
            // exists, the nose direction recorded at construction stands in for it.
            if (!fixedWingCruiseEntered
                    && (fixedWingLaunchHeading != null
                    || fixedWingForwardSpeed(vehicle)
                    < fixedWing.performance().vr())) {
                Vector3d launch =
                        fixedWingLaunchHeading == null
                                ? fixedWingInitialForward
                                : fixedWingLaunchHeading;
                // The takeoff segment is drawn toward departure height plus takeoff height, and
                // the point it returns becomes the start of later phases. Forward is then replaced
                // by the level launch heading.
                p = NavigationTrajectoryCapture.takeoff(
                        b, p, launch,
                        fixedWingDepartureOrigin.y
                                + fixedWing.takeoffHeight(),
                        fixedWing,
                        Math.max(0.0, fixedWingForwardSpeed(vehicle)),
                        speed
                );
                forward = NavigationTrajectoryCapture.horizontal(launch);
                // If the takeoff segment was marked not ready or reached the preview horizon,
                // later phases are not drawn.
                if (b.reasons.contains(
                        NavigationTrajectoryInput.Reason.NOT_READY
                ) || b.reasons.contains(
                        NavigationTrajectoryInput.Reason.NOMINAL_HORIZON
                )) {
                    return b.build();
                }
            }
            // On the touchdown leg, the landing approach's nominal path is drawn from the current
            // point through the touchdown waypoint toward the final ground stop.
            if (automaticLandingPath(fixedWing, path)) {
                FixedWingLandingApproach.nominalTrajectory(
                        b, fixedWing, p, forward, target,
                        waypoint(route.paths().getLast()), speed,
                        constants.maximumBrakingDeceleration()
                );
                return b.build();
            }
            // During speed recovery the vehicle holds its level heading. The preview is therefore
            // a straight line covering 20 seconds at the planned speed, for example 500 units at
            // 25 per second, flagged as reaching the nominal horizon.
            if (fixedWingSpeedRecovering
                    || fixedWingAirspeedLimited) {
                b.line(
                        NavigationTrajectoryInput.Phase
                                .SPEED_RECOVERY,
                        NavigationTrajectoryInput.Source
                                .NOMINAL_PREVIEW,
                        p,
                        new Vector3d(p).fma(
                                speed * 20.0,
                                NavigationTrajectoryCapture
                                        .horizontal(forward)
                        ), speed
                );
                return b.reason(
                        NavigationTrajectoryInput.Reason
                                .NOMINAL_HORIZON
                ).build();
            }
            // While the follow planner is waiting, the preview circles the plan's centre. It uses
            // the radius the orbit branch last reported when one exists, because that radius
            // reflects limits applied in flight.
            if (fixedWingFollowPlan != null
                    && fixedWingFollowPlan.waiting()) {
                Vector3d center = fixedWingFollowPlan.center();
                double radius = orbitTelemetry == null
                        ? fixedWingFollowPlan.radius()
                        : orbitTelemetry.effectiveRadius();
                // The orbit entry helper may draw the approach onto the circle itself; otherwise a
                // plain horizontal circle at the planned speed is drawn.
                if (fixedWingOrbitEntry == null
                        || !fixedWingOrbitEntry.captureTrajectory(
                        b, p, center, radius,
                        fixedWingFollowPlan.clockwise(), speed
                )) {
                    b.circle(
                            p, center,
                            new Vector3d(0.0, 1.0, 0.0),
                            radius,
                            fixedWingFollowPlan.clockwise(),
                            speed,
                            NavigationTrajectoryInput.Source
                                    .NOMINAL_PREVIEW
                    );
                }
                return b.build();
            }
            if (path.flightPreset()
                    instanceof OrbitFlightPreset circle) {
                // Without live orbit telemetry, the preview radius comes from
                // FixedWingGuidance.orbitRadius for the preset radius at the preview speed.
                double radius = orbitTelemetry == null
                        ? FixedWingGuidance.orbitRadius(
                        fixedWing, speed, circle.radius()
                )
                        : orbitTelemetry.effectiveRadius();
                // The preview circle always uses an upward normal, so the preset direction is
                // inverted when the preset normal points down. For example, CLOCKWISE with normalY
                // −1 becomes counter-clockwise, the same rule updateFixedWing applies.
                boolean cw = (circle.direction()
                        == OrbitDirection.CLOCKWISE) == (circle.normalY()
                        > 0.0);
                if (fixedWingOrbitEntry == null
                        || !fixedWingOrbitEntry.captureTrajectory(
                        b, p, target, radius, cw, speed
                )) {
                    b.circle(
                            p, target,
                            new Vector3d(0.0, 1.0, 0.0),
                            radius, cw, speed,
                            NavigationTrajectoryInput.Source
                                    .NOMINAL_PREVIEW
                    );
                }
                return b.build();
            }
            // A held final waypoint is previewed as a clockwise circle around the target, at the
            // turn radius or the reported radius and never smaller than 1.
            if (holding) {
                double radius = orbitTelemetry == null
                        ? FixedWingGuidance.turnRadius(fixedWing, speed)
                        : orbitTelemetry.effectiveRadius();
                if (fixedWingOrbitEntry == null
                        || !fixedWingOrbitEntry.captureTrajectory(
                        b, p, target, Math.max(1.0, radius), true,
                        speed
                )) {
                    b.circle(
                            p, target,
                            new Vector3d(0.0, 1.0, 0.0),
                            Math.max(1.0, radius), true, speed,
                            NavigationTrajectoryInput.Source
                                    .NOMINAL_PREVIEW
                    );
                }
                return b.build();
            }
            // Follow paths show the follow guidance plan. Before guidance exists, or when it
            // declines, the preview is a straight connection to the current target, marked as not
            // knowing where the target will go.
            if (path.flightPreset()
                    instanceof FollowFlightPreset) {
                if (followGuidance == null
                        || !followGuidance.captureTrajectory(
                        b, p
                )) {
                    b.line(
                            NavigationTrajectoryInput.Phase
                                    .CONNECT,
                            NavigationTrajectoryInput.Source
                                    .NOMINAL_PREVIEW,
                            p, target, Double.NaN
                    );
                    b.reason(
                            NavigationTrajectoryInput.Reason
                                    .UNKNOWN_TARGET_FUTURE
                    );
                }
                return b.build();
            }
            // Direct fixed-wing legs first let the waypoint approach helper draw its turn-in.
            if (fixedWingApproach != null
                    && fixedWingApproach
                    .captureTrajectory(b, p, target)) {
                return b.build();
            }
            // The fallback curve radius uses the greater of planned and actual speed. A non-finite
            // or non-positive radius means the performance data cannot shape the curve yet, which
            // is reported as NOT_READY.
            double radius = FixedWingGuidance.turnRadius(
                    fixedWing, Math.max(speed, vehicle.worldSpeed())
            );
            if (!Double.isFinite(radius) || radius <= 0.0) {
                return b.reason(
                        NavigationTrajectoryInput.Reason.NOT_READY
                ).build();
            }
            // The curve starts on the current nose heading with no cruise altitude. Its final
            // argument is half the speed with a floor of 2.
            SmoothDirectPath curve = new SmoothDirectPath(
                    p, forward, target,
                    Optional.empty(), radius,
                    Math.max(2.0, speed * 0.5)
            );
            b.polyline(
                    NavigationTrajectoryInput.Phase.DIRECT,
                    NavigationTrajectoryInput.Source
                            .NOMINAL_PREVIEW,
                    curve.trajectoryPoints(0.0), Double.NaN
            );
            return b.build();
        }
        // Without fixed-wing settings, a hold is previewed as a zero-length line at the target
        // with speed zero.
        if (holding) {
            b.line(
                    NavigationTrajectoryInput.Phase.HOLD,
                    NavigationTrajectoryInput.Source
                            .ADOPTED_PLAN,
                    target, target, 0.0
            );
        } else if (path.flightPreset()
                instanceof FollowFlightPreset) {
            if (followGuidance == null
                    || !followGuidance.captureTrajectory(
                    b, p
            )) {
                b.line(
                        NavigationTrajectoryInput.Phase.CONNECT,
                        NavigationTrajectoryInput.Source
                                .NOMINAL_PREVIEW,
                        p, target, Double.NaN
                );
                b.reason(
                        NavigationTrajectoryInput.Reason
                                .UNKNOWN_TARGET_FUTURE
                );
            }
        } else if (path.flightPreset()
                instanceof OrbitFlightPreset circle) {
            // General orbits are drawn in the preset plane with the preset direction taken as
            // given, unlike the fixed-wing preview, which is always horizontal.
            b.circle(
                    p, target,
                    new Vector3d(
                            circle.normalX(), circle.normalY(),
                            circle.normalZ()
                    ), circle.radius(),
                    circle.direction() == OrbitDirection.CLOCKWISE,
                    speed,
                    NavigationTrajectoryInput.Source
                            .ADOPTED_PLAN
            );
        } else if (path.flightPreset()
                instanceof SmoothDirectFlightPreset smooth) {
            // Smooth guidance, once created, may draw its current plan and end the capture.
            if (smoothGuidance != null
                    && smoothGuidance.captureTrajectory(b, p)) {
                return b.build();
            }
            // Departure direction: the guidance's stored departure if it has one; else the
            // velocity direction when no cruise altitude is set and speed exceeds 0.5; else the
            // nose direction.
            Vector3d departure = smoothGuidance == null
                    ? null
                    : smoothGuidance.trajectoryDeparture();
            if (departure == null) {
                departure = smooth.cruiseAltitude().isEmpty()
                        && vehicle.worldSpeed() > 0.5
                        ? new Vector3d(
                        vehicle.worldVelocityX(),
                        vehicle.worldVelocityY(),
                        vehicle.worldVelocityZ()
                ).normalize()
                        : forward;
            }
            // A cruise altitude more than 0.1 away adds a climb or descent line with equal
            // horizontal and vertical travel. For example, going from y 60 to 100 while heading
            // east, the line ends 40 east at exactly y 100. A vertical departure leaves the line
            // straight up or down.
            if (smooth.cruiseAltitude().isPresent()
                    && Math.abs(
                            smooth.cruiseAltitude().get()
                                    - p.y
                    ) > 0.1) {
                Vector3d climb = new Vector3d(
                        departure.x, 0.0, departure.z
                );
                if (climb.lengthSquared() > 1.0e-8) {
                    climb.normalize();
                }
                climb.y = Math.copySign(
                        1.0, smooth.cruiseAltitude().get() - p.y
                );
                double heightDelta =
                        smooth.cruiseAltitude().get() - p.y;
                Vector3d end = new Vector3d(p).fma(
                        Math.abs(heightDelta), climb
                );
                end.y = smooth.cruiseAltitude().get();
                b.line(
                        NavigationTrajectoryInput.Phase.CLIMB,
                        NavigationTrajectoryInput.Source
                                .NOMINAL_PREVIEW,
                        p, end, Double.NaN
                );
                p = end;
                departure =
                        NavigationTrajectoryCapture.horizontal(
                                departure
                        );
            }
            // Without flight-terminal settings, or on other attitude modes, the curve is planned
            // with radius 0.
            double radius = 0.0;
            if (flightTerminalSettings != null
                    && path.attitudeControl()
                    == AttitudeControl.FOLLOW_FLIGHT_TERMINAL) {
                radius = new FollowHeadingGuidance.Limits(
                        flightTerminalSettings,
                        orientation(vehicle),
                        path.angularVelocityThrottle()
                                / 15.0
                ).planningRadius(speed);
            }
            SmoothDirectPath curve = new SmoothDirectPath(
                    p, departure, target,
                    smooth.cruiseAltitude(), radius,
                    Math.max(2.0, speed * 0.5)
            );
            b.polyline(
                    NavigationTrajectoryInput.Phase.TRACKING,
                    NavigationTrajectoryInput.Source
                            .NOMINAL_PREVIEW,
                    curve.trajectoryPoints(0.0), Double.NaN
            );
        } else {
            // Presets other than follow, orbit and smooth are previewed as a straight line to the
            // target.
            b.line(
                    NavigationTrajectoryInput.Phase.DIRECT,
                    NavigationTrajectoryInput.Source
                            .NOMINAL_PREVIEW, p, target,
                    Double.NaN
            );
        }
        return b.build();
    }

    /**
     * Speed smoother for fixed-wing follow tracking. clearFixedWingFollow replaces it with a fresh
     * instance.
     */
    private FixedWingSpeedReference fixedWingFollowSpeed =
            new FixedWingSpeedReference();
    /**
     * Observation time for the followed target. NaN means guidance uses the vehicle physics time,
     * or sampled nanoseconds when physics time is negative.
     */
    private double targetObservationTime = Double.NaN;

    /**
     * Sets the time fed to smooth and follow guidance and returns this follower. Non-finite values
     * are rejected, and copyFixedWingEntryFrom carries the value forward.
     */
    public NavigationRouteFollower withObservationTime(double seconds) {
        if (!Double.isFinite(seconds)) {
            throw new IllegalArgumentException(
                    "invalid_follow_time"
            );
        }
        targetObservationTime = seconds;
        return this;
    }

    /**
     * Telemetry from the latest general or fixed-wing follow update, or null when no follow output
     * exists.
     */
    public FollowTrajectoryGuidance.Telemetry followTelemetry() {
        return followOutput == null
                ? null
                : followOutput.telemetry();
    }

    /**
     * Returns a copy, so callers cannot change the stored follow reference.
     */
    public Vector3d followReference() {
        return followOutput == null
                ? null
                : new Vector3d(followOutput.reference());
    }

    public String fixedWingFollowTelemetry() {
        return fixedWingFollowPlan == null
                ? "none"
                : fixedWingFollowPlan.toString();
    }

    /**
     * Point outside the orbit that fixed-wing flight heads to first when the orbit begins well
     * inside the circle. fixedWingExitWaypoint records which waypoint this decision belongs to,
     * with -1 meaning none.
     */
    private Vector3d fixedWingExitPoint;
    private int fixedWingExitWaypoint = -1;
    /**
     * Set when the takeoff sequence hands over to cruise or a ground roll starts. It gates the
     * takeoff phases and is cleared only by an update without fixed-wing settings.
     */
    private boolean fixedWingCruiseEntered;

    /**
     * One-tick event flags. updateWithManeuver starts every tick with all three false.
     */
    public record FlightEvents(
            boolean takeoffComplete,
            boolean approachStarted,
            boolean landed
    ) {}
    private FlightEvents flightEvents = new FlightEvents(
            false, false, false
    );
    /**
     * Per-phase fixed-wing helpers. Each is created on demand by the phase that uses it and
     * dropped when that phase ends, the vehicle stops being flown as fixed-wing, or a waypoint is
     * selected.
     */
    private FixedWingApproach fixedWingApproach;
    private boolean fixedWingSpeedRecovering;
    private FixedWingOrbitTransition fixedWingOrbitTransition;
    private FixedWingOrbitEntry fixedWingOrbitEntry;
    private FixedWingOrbitSpeed fixedWingOrbitSpeed;
    private FixedWingGroundRoll fixedWingGroundRoll;
    private FixedWingLandingApproach fixedWingLanding;

    public FlightEvents flightEvents() {
        return flightEvents;
    }

    /**
     * Resolves the given inputs against the recorded entry origins and the vehicle. This method
     * does not replace the follower's own route.
     */
    public WaypointRoute observedRoute(
            WaypointRoute inputs,
            NavigationVehicleStateSnapshot vehicle
    ) {
        return entryOrigins.resolve(inputs, vehicle);
    }

    /**
     * Adjusts fixed-wing settings each tick from the vehicle state and the last commanded
     * direction. copyDepartureFrom copies it into rebuilt followers.
     */
    private FixedWingManeuverEnvelope fixedWingManeuver =
            new FixedWingManeuverEnvelope();
    /**
     * Position where the vehicle started, used as the base of the takeoff height and the launch
     * line. It is refreshed on every update without fixed-wing settings.
     */
    private Vector3d fixedWingDepartureOrigin;
    /**
     * Nose direction at construction or at the last non-fixed-wing update; it seeds the level
     * launch heading.
     */
    private Vector3d fixedWingInitialForward;
    private boolean fixedWingTakeoffClimbing;
    /**
     * True after fixedWingCruiseSpeed has accepted the forward limit once. Afterwards a limit
     * below rotation speed is tolerated and reported through fixedWingAirspeedLimited instead of
     * throwing.
     */
    private boolean fixedWingAdmitted;
    private boolean fixedWingAirspeedLimited;
    private FixedWingSpeedReference fixedWingTakeoffSpeed =
            new FixedWingSpeedReference();
    private FixedWingSpeedReference fixedWingCreativeOrbitSpeed =
            new FixedWingSpeedReference();
    private FixedWingPitchTrim fixedWingPitchTrim =
            new FixedWingPitchTrim();
    /**
     * Path pitch and bank of the previous fixed-wing command, fed to the pitch trim on the next
     * tick. The pitch stays NaN until a command with a flight direction has been issued.
     */
    private double fixedWingPreviousPathPitch = Double.NaN;
    private double fixedWingPreviousBank;
    private FixedWingTakeoffTransition fixedWingTakeoffTransition =
            new FixedWingTakeoffTransition();
    /**
     * Waypoint the current fixedWingApproach was created for, so a stale approach helper is
     * replaced on the next leg.
     */
    private int fixedWingApproachWaypoint = -1;
    /**
     * Vehicle position at the previous fixed-wing tick. It becomes fixedWingCaptureStart, so
     * capture can test the whole segment flown since then.
     */
    private Vector3d fixedWingPreviousPosition;
    private Vector3d fixedWingCaptureStart;
    /**
     * Level heading fixed when the takeoff run starts. A non-null value means a takeoff run has
     * begun.
     */
    private Vector3d fixedWingLaunchHeading;

    public String fixedWingLandingCandidateKey() {
        return fixedWingLanding == null
                ? "none"
                : fixedWingLanding.candidateDiagnosticKey();
    }

    public String fixedWingLandingCandidateTelemetry() {
        return fixedWingLanding == null
                ? "none"
                : fixedWingLanding.candidateTelemetry();
    }

    /**
     * Prefixes the landing safety key with the waypoint index, so the same key on different legs
     * stays distinct. "none" is returned without a prefix.
     */
    public String fixedWingLandingSafetyKey() {
        return fixedWingLanding == null
                || "none".equals(
                fixedWingLanding.safetyKey()
        )
                ? "none"
                : waypointIndex + ":"
                + fixedWingLanding.safetyKey();
    }

    public String fixedWingLandingSafetyTelemetry() {
        return fixedWingLanding == null
                ? "none"
                : fixedWingLanding.safetyTelemetry();
    }

    /**
     * Revision 0 means no connector diagnostic exists, which gives null. Otherwise the key
     * combines the waypoint index and the revision.
     */
    public String fixedWingReturnConnectorDiagnosticKey() {
        if (fixedWingLanding == null) return null;
        long revision =
                fixedWingLanding.returnConnectorDiagnosticRevision();
        return revision == 0
                ? null
                : waypointIndex + ":" + revision;
    }

    public String fixedWingReturnConnectorDiagnostic() {
        return fixedWingLanding == null
                ? "none"
                : fixedWingLanding.returnConnectorDiagnostic();
    }

    /**
     * Reported only while an orbit speed planner exists and orbit telemetry was published on the
     * latest tick.
     */
    public String fixedWingOrbitBudgetKey() {
        return fixedWingOrbitSpeed == null
                || orbitTelemetry == null
                ? "none"
                : waypointIndex + ":"
                + fixedWingOrbitSpeed.diagnosticActionKey();
    }

    public String fixedWingOrbitBudgetTelemetry() {
        return "stage=" + fixedWingStage()
                + ",orbitSpeed="
                + (fixedWingOrbitSpeed == null
                ? "none"
                : fixedWingOrbitSpeed.telemetry())
                + ",orbitEntry="
                + (fixedWingOrbitEntry == null
                ? "none"
                : fixedWingOrbitEntry.telemetry());
    }

    /**
     * Combines the landing event key with the ground roll stage and recovery reason, using "none"
     * for each absent helper.
     */
    public String fixedWingEventKey() {
        return (fixedWingLanding == null
                ? "none"
                : fixedWingLanding.eventKey())
                + ":"
                + (fixedWingGroundRoll == null
                ? "none"
                : fixedWingGroundRoll.stage()
                + ":"
                + fixedWingGroundRoll
                .recoveryReason());
    }

    /**
     * Waypoint maneuver telemetry appears only when the approach helper belongs to the current
     * waypoint and no landing is active. The orbit parts require orbit telemetry from the latest
     * tick.
     */
    public String fixedWingLandingTelemetry() {
        return (fixedWingLanding == null
                ? "none"
                : fixedWingLanding.telemetry())
                + (fixedWingGroundRoll == null
                ? ""
                : "," + fixedWingGroundRoll.telemetry())
                + ",pitchTrim="
                + fixedWingPitchTrim.bias()
                + ",maneuver=" + fixedWingManeuver.telemetry()
                + ",waypointManeuver="
                + (fixedWingApproach == null
                || fixedWingLanding != null
                || fixedWingApproachWaypoint
                != waypointIndex
                ? "none"
                : fixedWingApproach.telemetry())
                + ",takeoff="
                + (fixedWingTakeoffClimbing
                ? fixedWingTakeoffTransition
                .telemetry()
                : "none")
                + ",orbitEntry="
                + (fixedWingOrbitEntry == null
                || orbitTelemetry == null
                ? "none"
                : fixedWingOrbitEntry.telemetry())
                + ",orbitSpeed="
                + (fixedWingOrbitSpeed == null
                || orbitTelemetry == null
                ? "none"
                : fixedWingOrbitSpeed.telemetry())
                + ",followWait="
                + fixedWingFollowTelemetry();
    }

    /**
     * Flat copy of the attitude reference state, so a rebuilt follower continues the roll
     * reference without sharing the mutable vectors.
     */
    private record AttitudeFrame(
            double forwardWorldX,
            double forwardWorldY,
            double forwardWorldZ,
            double referenceUpWorldX,
            double referenceUpWorldY,
            double referenceUpWorldZ,
            double physicsTimeSeconds,
            long sampledNanos,
            double recoveryDirection
    ) {
        private Vector3d forwardWorld() {
            return new Vector3d(forwardWorldX, forwardWorldY, forwardWorldZ);
        }

        private Vector3d referenceUpWorld() {
            return new Vector3d(referenceUpWorldX, referenceUpWorldY, referenceUpWorldZ);
        }
    }

    /**
     * Stage name chosen by precedence: ground roll, takeoff climb, acceleration, landing, speed
     * recovery, follow wait or tracking, orbit entry, and finally the waypoint approach phase in
     * lower case.
     */
    public String fixedWingStage() {
        if (fixedWingGroundRoll != null) {
            return fixedWingGroundRoll.stage();
        }
        if (fixedWingTakeoffClimbing) {
            return fixedWingAirspeedLimited ? "takeoff_speed_recovery" : "takeoff_climb";
        }
        if (fixedWingAccelerating()) {
            return "accelerating";
        }
        if (fixedWingLanding != null) {
            return fixedWingLanding.stage();
        }
        if (fixedWingSpeedRecovering) {
            return "speed_recovery";
        }
        if (fixedWingCruiseEntered && fixedWingFollowPlan != null) {
            return fixedWingFollowPlan.waiting() ? "follow_waiting" : "follow_tracking";
        }
        if (fixedWingCruiseEntered && orbitTelemetry != null) {
            return fixedWingOrbitEntry == null ? "orbit" : fixedWingOrbitEntry.stage();
        }
        return fixedWingApproach == null ? "none" : fixedWingApproach.phase().name().toLowerCase(Locale.ROOT);
    }

    /**
     * True from the start of the takeoff run until the climb starts or cruise is entered.
     */
    public boolean fixedWingAccelerating() {
        return fixedWingLaunchHeading != null && !fixedWingCruiseEntered && !fixedWingTakeoffClimbing;
    }

    /**
     * Starts a fresh follower at the first waypoint. The initial vehicle state must be available.
     */
    public NavigationRouteFollower(
            NavigationProfileDefinition.WaypointRoute route,
            BodyForwardFacing bodyForward,
            NavigationControllerSettings.BodyVelocity linearSettings,
            NavigationControllerSettings.BodyAngularVelocity angularSettings,
            Constants constants,
            NavigationVehicleStateSnapshot initialVehicle
    ) {
        this(route, bodyForward, linearSettings, angularSettings, constants, initialVehicle, null, null, null);
    }

    /**
     * Shared constructor. A null progress starts fresh at waypoint 0, a null attitude frame
     * derives the reference from the vehicle, and null previous origins create a new entry record.
     */
    private NavigationRouteFollower(
            NavigationProfileDefinition.WaypointRoute route,
            BodyForwardFacing bodyForward,
            NavigationControllerSettings.BodyVelocity linearSettings,
            NavigationControllerSettings.BodyAngularVelocity angularSettings,
            Constants constants,
            NavigationVehicleStateSnapshot initialVehicle,
            Progress progress,
            AttitudeFrame attitudeFrame,
            NavigationPathEntryOrigins previousOrigins
    ) {
        inputRoute = Objects.requireNonNull(route, "route");
        // A copy of the previous origins keeps their recorded entries. A fresh record is entered
        // at the resumed or first waypoint instead.
        entryOrigins = previousOrigins == null
                ? new NavigationPathEntryOrigins()
                : new NavigationPathEntryOrigins(previousOrigins);
        if (previousOrigins == null) {
            entryOrigins.enter(progress == null ? 0 : progress.waypointIndex(), initialVehicle);
        }
        this.route = entryOrigins.resolve(route, initialVehicle);
        // Rebinding the parameter makes the checks below and the initial direction use the
        // resolved route, not the input.
        route = this.route;
        this.bodyForward = Objects.requireNonNull(bodyForward, "bodyForward");
        this.linearSettings = Objects.requireNonNull(linearSettings, "linearSettings");
        this.angularSettings = angularSettings;
        // CUSTOM attitude needs angular limits because attitudeTarget caps its request with them.
        if (angularSettings == null
                && route.paths().stream().anyMatch(p ->
                        p.attitudeControl() == NavigationProfileDefinition.AttitudeControl.CUSTOM)) {
            throw new IllegalArgumentException("custom_attitude_requires_angular_coupler");
        }
        this.constants = Objects.requireNonNull(constants, "constants");
        Objects.requireNonNull(initialVehicle, "initialVehicle");
        if (!initialVehicle.available()) {
            throw new IllegalArgumentException("initial vehicle state is unavailable");
        }

        // Departure data come from this vehicle; copyDepartureFrom overwrites them when a follower
        // is rebuilt.
        fixedWingDepartureOrigin = position(initialVehicle);
        fixedWingInitialForward = orientation(initialVehicle).transform(forwardVector(bodyForward));
        // Every linear limit must be finite and positive. Angular limits are checked only when
        // supplied.
        requireUsableLimits(linearSettings.x(), "linear_x");
        requireUsableLimits(linearSettings.y(), "linear_y");
        requireUsableLimits(linearSettings.z(), "linear_z");
        if (angularSettings != null) {
            requireUsableLimits(angularSettings.x(), "angular_x");
            requireUsableLimits(angularSettings.y(), "angular_y");
            requireUsableLimits(angularSettings.z(), "angular_z");
        }
        // A fresh start begins the leg at the vehicle and points the last direction at the first
        // waypoint, leaving it zero when the vehicle is already on top of it.
        if (progress == null) {
            segmentStart = position(initialVehicle);
            lastDirectionWorld = waypoint(route.paths().getFirst()).sub(segmentStart, new Vector3d());
            if (lastDirectionWorld.lengthSquared() > 1.0e-18) {
                lastDirectionWorld.normalize();
            }
        } else {
            // Restored progress must fit the route, and holding is valid only on the final
            // waypoint.
            if (progress.waypointIndex() >= route.paths().size()) {
                throw new IllegalArgumentException("route progress waypoint is out of range");
            }

            if (progress.holding()
                    && progress.waypointIndex() != route.paths().size() - 1) {
                throw new IllegalArgumentException("route holding progress must be final");
            }

            waypointIndex = progress.waypointIndex();
            segmentStart = progress.segmentStart();
            lastDirectionWorld = progress.lastDirectionWorld();
            brakingActive = progress.brakingActive();
            // The Progress accessors build new vectors, so the follower does not share them with
            // the snapshot.
            brakingTargetWorld = progress.brakingTargetWorld();
            minimumBrakingDistance = progress.minimumBrakingDistance();
            brakingTargetSpeedLimit = progress.brakingTargetSpeedLimit();
            arrivalDwellTicks = progress.arrivalDwellTicks();
            holding = progress.holding();
            orbitProgress = progress.orbitProgress();
            manualSelectionPending = progress.manualSelectionPending();
        }
        // Without a saved frame, forward and up come from the vehicle orientation; up is replaced
        // by world up projected perpendicular to forward unless the nose is near vertical.
        if (attitudeFrame == null) {
            Quaterniond orientation = orientation(initialVehicle);
            lastAttitudeForwardWorld = orientation.transform(forwardVector(bodyForward), new Vector3d()).normalize();
            lastAttitudeReferenceUpWorld = orientation.transform(new Vector3d(0.0, 1.0, 0.0), new Vector3d()).normalize();
            // Use world up as the reference unless the forward axis is close to vertical.
            if (Math.hypot(lastAttitudeForwardWorld.x, lastAttitudeForwardWorld.z) >= 0.25) {
                lastAttitudeReferenceUpWorld = projectPerpendicular(new Vector3d(0.0, 1.0, 0.0), lastAttitudeForwardWorld)
                        .normalize();
            }
            lastAttitudePhysicsTime = initialVehicle.physicsTimeSeconds();
            lastAttitudeSampleNanos = initialVehicle.sampledNanos();
        } else {
            lastAttitudeForwardWorld = attitudeFrame.forwardWorld();
            lastAttitudeReferenceUpWorld = attitudeFrame.referenceUpWorld();
            lastAttitudePhysicsTime = attitudeFrame.physicsTimeSeconds();
            lastAttitudeSampleNanos = attitudeFrame.sampledNanos();
            referenceRecoveryDirection = attitudeFrame.recoveryDirection();
        }
    }

    /**
     * Builds a replacement follower for a new body facing or new controller settings. The braking
     * envelope and orbit entry are cleared, and the dwell count is reset unless holding. Only
     * departure state is copied, so landing, orbit, follow and smooth helpers start empty.
     */
    public NavigationRouteFollower rebind(
            BodyForwardFacing nextBodyForward,
            NavigationControllerSettings.BodyVelocity nextLinearSettings,
            NavigationControllerSettings.BodyAngularVelocity nextAngularSettings,
            NavigationVehicleStateSnapshot currentVehicle
    ) {
        var resumed = progress().withBrakingEnvelopeReset().withOrbitEntryReset();
        if (!resumed.holding()) {
            resumed = resumed.withArrivalDwellTicks(0);
        }

        return new NavigationRouteFollower(
                inputRoute,
                nextBodyForward,
                nextLinearSettings,
                nextAngularSettings,
                constants,
                currentVehicle,
                resumed,
                attitudeFrame(),
                entryOrigins
        ).copyDepartureFrom(this);
    }

    public boolean hasLandingResumeState() {
        return fixedWingLanding != null;
    }

    /**
     * An orbit can be resumed only in cruise, with both orbit helpers present, a selected orbit
     * speed above zero, no landing active, and an orbit preset at the current waypoint.
     */
    public boolean hasOrbitResumeState() {
        return fixedWingCruiseEntered
                && fixedWingOrbitEntry != null
                && fixedWingOrbitSpeed != null
                && fixedWingOrbitSpeed.selected() > 0.0
                && fixedWingLanding == null
                && route.paths().get(waypointIndex).flightPreset()
                        instanceof NavigationProfileDefinition.OrbitFlightPreset;
    }

    /**
     * Rebuilds with the same settings and copies every helper. It then reseeds orbit entry, orbit
     * speed and transition from the current position, heading, bank and rates, so the new follower
     * continues the turn from where the vehicle is.
     */
    public NavigationRouteFollower resumeOrbit(NavigationVehicleStateSnapshot vehicle) {
        if (!hasOrbitResumeState()) {
            throw new IllegalStateException("no_orbit_resume_state");
        }
        var next = rebind(bodyForward, linearSettings, angularSettings, vehicle)
                .copyFixedWingEntryFrom(this, false);
        Vector3d body = forwardVector(bodyForward);
        Vector3d forward = orientation(vehicle).transform(new Vector3d(body));
        Vector3d up = orientation(vehicle).transform(new Vector3d(0.0, 1.0, 0.0));
        // Bank is the negated roll angle, the same sign convention seedFollowTransition uses.
        double bank = -rollRadians(forward, up);
        Vector3d omega = new Vector3d(
                vehicle.bodyAngularVelocityX(),
                vehicle.bodyAngularVelocityY(),
                vehicle.bodyAngularVelocityZ()
        );
        // Roll rate is the body angular velocity along the body forward axis. Yaw rate is the
        // vertical component of the same angular velocity in world frame.
        double rollRate = omega.dot(body);
        double yaw = orientation(vehicle).transform(new Vector3d(omega)).y;
        Vector3d velocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        next.fixedWingOrbitEntry.resume(
                position(vehicle),
                forward,
                velocity,
                bank,
                yaw,
                vehicle.physicsTimeSeconds(),
                vehicle.sampledNanos()
        );
        next.fixedWingOrbitSpeed.resume(
                Math.max(0.0, next.fixedWingForwardSpeed(vehicle)),
                vehicle.physicsTimeSeconds(),
                vehicle.sampledNanos()
        );
        // The transition is advanced to the current waypoint before resume, so it restarts for
        // this orbit centre.
        if (next.fixedWingOrbitTransition == null) {
            next.fixedWingOrbitTransition = new FixedWingOrbitTransition();
        }
        next.fixedWingOrbitTransition.advance(
                vehicle.physicsTimeSeconds(),
                vehicle.sampledNanos(),
                waypoint(next.route.paths().get(waypointIndex)),
                waypointIndex,
                constants.arrivalPositionTolerance()
        );
        next.fixedWingOrbitTransition.resume(
                forward,
                bank,
                rollRate,
                yaw,
                vehicle.physicsTimeSeconds(),
                vehicle.sampledNanos()
        );
        // The maneuver envelope is told about the interruption, and the swept-capture start is
        // reset to the current position.
        next.fixedWingManeuver.interrupt();
        next.fixedWingPreviousPosition = position(vehicle);
        next.lastAttitudeForwardWorld = new Vector3d(forward);
        next.lastAttitudePhysicsTime = vehicle.physicsTimeSeconds();
        next.lastAttitudeSampleNanos = vehicle.sampledNanos();
        return next;
    }

    /**
     * Without an active landing this is a plain rebind. Otherwise all helpers are copied and the
     * landing is resumed from the current nose direction.
     */
    public NavigationRouteFollower resumeLanding(NavigationVehicleStateSnapshot vehicle) {
        var next = rebind(bodyForward, linearSettings, angularSettings, vehicle);
        if (fixedWingLanding != null) {
            next.copyFixedWingEntryFrom(this, false);
            next.fixedWingLanding.resume(vehicle, orientation(vehicle).transform(forwardVector(bodyForward)));
            next.fixedWingPreviousPosition = position(vehicle);
            next.lastAttitudePhysicsTime = vehicle.physicsTimeSeconds();
            next.lastAttitudeSampleNanos = vehicle.sampledNanos();
        }
        return next;
    }

    /**
     * Keeps the body facing and every fixed-wing helper, including orbit entry. Only the braking
     * envelope is cleared.
     */
    public NavigationRouteFollower withControllerSettings(
            NavigationControllerSettings.BodyVelocity nextLinearSettings,
            NavigationControllerSettings.BodyAngularVelocity nextAngularSettings,
            NavigationVehicleStateSnapshot currentVehicle
    ) {
        return new NavigationRouteFollower(
                inputRoute,
                bodyForward,
                nextLinearSettings,
                nextAngularSettings,
                constants,
                currentVehicle,
                progress().withBrakingEnvelopeReset(),
                attitudeFrame(),
                entryOrigins
        ).copyFixedWingEntryFrom(this, false);
    }

    /**
     * Swaps in a new route while keeping progress. Waypoint count, end behavior and the current
     * preset must stay the same. Moving the current target beyond the arrival tolerance clears
     * orbit entry and the braking envelope, and through the reset flag it drops most fixed-wing
     * helpers.
     */
    public NavigationRouteFollower withResolvedRoute(
            NavigationProfileDefinition.WaypointRoute resolvedRoute,
            NavigationVehicleStateSnapshot currentVehicle
    ) {
        Objects.requireNonNull(resolvedRoute, "resolvedRoute");
        var nextInputRoute = resolvedRoute;
        // The new input is resolved with the existing entry origins before the shapes are
        // compared.
        resolvedRoute = entryOrigins.resolve(resolvedRoute, currentVehicle);
        if (resolvedRoute.paths().size() != route.paths().size()
                || resolvedRoute.endBehavior() != route.endBehavior()) {
            throw new IllegalArgumentException("resolved_route_shape_changed");
        }
        var resumed = progress();
        if (!resolvedRoute.paths().get(waypointIndex).flightPreset()
                .equals(route.paths().get(waypointIndex).flightPreset())) {
            throw new IllegalArgumentException("resolved_route_preset_changed");
        }
        var arrivalTolerance = constants.arrivalPositionTolerance();
        var previousTarget = waypoint(route.paths().get(waypointIndex));
        var nextTarget = waypoint(resolvedRoute.paths().get(waypointIndex));
        // The comparison is squared: with a tolerance of 0.5, a move of 0.6 resets orbit entry and
        // a move of 0.4 keeps it.
        if (orbitProgress != null
                && nextTarget.distanceSquared(previousTarget) > arrivalTolerance * arrivalTolerance) {
            resumed = resumed.withOrbitEntryReset();
        }
        if (resumed.brakingActive()) {
            var target = waypoint(resolvedRoute.paths().get(resumed.waypointIndex()));
            // While an orbit is in progress, braking is compared against the previous waypoint
            // rather than the stored braking target.
            var previousBrakingTarget = orbitProgress == null
                    ? resumed.brakingTargetWorld()
                    : previousTarget;
            if (target.distanceSquared(previousBrakingTarget) > arrivalTolerance * arrivalTolerance) {
                resumed = resumed.withBrakingEnvelopeReset();
            }
        }

        // When true, copyFixedWingEntryFrom leaves the landing, ground roll, orbit, approach and
        // exit state empty unless the current preset is follow.
        boolean rebuildTransition = nextTarget.distanceSquared(previousTarget) > arrivalTolerance * arrivalTolerance;
        return new NavigationRouteFollower(
                nextInputRoute,
                bodyForward,
                linearSettings,
                angularSettings,
                constants,
                currentVehicle,
                resumed,
                attitudeFrame(),
                entryOrigins
        ).copyFixedWingEntryFrom(this, rebuildTransition);
    }

    /**
     * Copies takeoff and departure state by value, so the two followers do not share mutable
     * helpers.
     */
    private NavigationRouteFollower copyDepartureFrom(NavigationRouteFollower previous) {
        fixedWingManeuver = new FixedWingManeuverEnvelope(previous.fixedWingManeuver);
        fixedWingDepartureOrigin = new Vector3d(previous.fixedWingDepartureOrigin);
        fixedWingInitialForward = new Vector3d(previous.fixedWingInitialForward);
        fixedWingCruiseEntered = previous.fixedWingCruiseEntered;
        fixedWingTakeoffClimbing = previous.fixedWingTakeoffClimbing;
        fixedWingAdmitted = previous.fixedWingAdmitted;
        fixedWingAirspeedLimited = previous.fixedWingAirspeedLimited;
        fixedWingTakeoffTransition = new FixedWingTakeoffTransition(previous.fixedWingTakeoffTransition);
        fixedWingTakeoffSpeed = new FixedWingSpeedReference(previous.fixedWingTakeoffSpeed);
        fixedWingCreativeOrbitSpeed = new FixedWingSpeedReference(previous.fixedWingCreativeOrbitSpeed);
        fixedWingPitchTrim = new FixedWingPitchTrim(previous.fixedWingPitchTrim);
        fixedWingPreviousPathPitch = previous.fixedWingPreviousPathPitch;
        fixedWingPreviousBank = previous.fixedWingPreviousBank;
        fixedWingLaunchHeading = previous.fixedWingLaunchHeading == null ? null : new Vector3d(previous.fixedWingLaunchHeading);
        return this;
    }

    /**
     * Copies departure state plus guidance, follow and speed-recovery state. With reset set and a
     * non-follow preset, landing, ground roll, orbit, approach and exit state stay as the
     * constructor left them.
     */
    private NavigationRouteFollower copyFixedWingEntryFrom(NavigationRouteFollower previous, boolean reset) {
        copyDepartureFrom(previous);
        smoothGuidance = previous.smoothGuidance == null ? null : new SmoothDirectGuidance(previous.smoothGuidance);
        followGuidance = previous.followGuidance == null ? null : new FollowTrajectoryGuidance(previous.followGuidance);
        fixedWingFollowWait = previous.fixedWingFollowWait == null ? null : new FixedWingFollowWait(previous.fixedWingFollowWait);
        fixedWingFollowPlan = previous.fixedWingFollowPlan;
        fixedWingFollowTransition = previous.fixedWingFollowTransition == null ? null : new FixedWingOrbitTransition(previous.fixedWingFollowTransition);
        fixedWingFollowSpeed = new FixedWingSpeedReference(previous.fixedWingFollowSpeed);
        targetObservationTime = previous.targetObservationTime;
        flightTerminalSettings = previous.flightTerminalSettings;
        fixedWingCruiseEntered = previous.fixedWingCruiseEntered;
        fixedWingSpeedRecovering = previous.fixedWingSpeedRecovering;
        fixedWingLaunchHeading = previous.fixedWingLaunchHeading == null ? null : new Vector3d(previous.fixedWingLaunchHeading);
        if (!reset || route.paths().get(waypointIndex).flightPreset()
                instanceof NavigationProfileDefinition.FollowFlightPreset) {
            fixedWingLanding = previous.fixedWingLanding == null ? null : new FixedWingLandingApproach(previous.fixedWingLanding);
            // The ground roll is kept only at the first waypoint, or when the previous waypoint,
            // where touchdown happens, is unchanged within the arrival tolerance.
            boolean sameTouchdown = waypointIndex == 0 || waypoint(route.paths().get(waypointIndex - 1))
                    .distanceSquared(waypoint(previous.route.paths().get(waypointIndex - 1)))
                    <= constants.arrivalPositionTolerance() * constants.arrivalPositionTolerance();
            if (sameTouchdown && previous.fixedWingGroundRoll != null) {
                fixedWingGroundRoll = new FixedWingGroundRoll(previous.fixedWingGroundRoll);
            }
            fixedWingOrbitEntry = previous.fixedWingOrbitEntry == null ? null : new FixedWingOrbitEntry(previous.fixedWingOrbitEntry);
            fixedWingOrbitSpeed = previous.fixedWingOrbitSpeed == null ? null : new FixedWingOrbitSpeed(previous.fixedWingOrbitSpeed);
            fixedWingOrbitTransition = previous.fixedWingOrbitTransition == null ? null : new FixedWingOrbitTransition(previous.fixedWingOrbitTransition);
            fixedWingApproach = previous.fixedWingApproach == null ? null : new FixedWingApproach(previous.fixedWingApproach);
            fixedWingApproachWaypoint = previous.fixedWingApproachWaypoint;
            fixedWingPreviousPosition = previous.fixedWingPreviousPosition == null ? null : new Vector3d(previous.fixedWingPreviousPosition);
            fixedWingExitWaypoint = previous.fixedWingExitWaypoint;
            fixedWingExitPoint = previous.fixedWingExitPoint == null ? null : new Vector3d(previous.fixedWingExitPoint);
        }
        return this;
    }

    /**
     * Snapshot of the resumable state. Progress checks finiteness and braking consistency, so the
     * envelope fields must follow the -1.0 convention kept by resetBrakingEnvelope.
     */
    public Progress progress() {
        return new Progress(
                waypointIndex,
                segmentStart.x,
                segmentStart.y,
                segmentStart.z,
                lastDirectionWorld.x,
                lastDirectionWorld.y,
                lastDirectionWorld.z,
                brakingActive,
                brakingTargetWorld.x,
                brakingTargetWorld.y,
                brakingTargetWorld.z,
                minimumBrakingDistance,
                brakingTargetSpeedLimit,
                arrivalDwellTicks,
                holding,
                orbitProgress,
                manualSelectionPending
        );
    }

    /**
     * Result of linearTarget: the body velocity command plus the braking diagnostics copied into
     * Output.
     */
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
         * Keeps the braking diagnostics but commands zero velocity and zero target speed for a
         * captured endpoint.
         */
        private LinearGuidance captured() {
            return new LinearGuidance(new Vector3d(), approachSpeed, availableBrakingDeceleration,
                    responseDistance, stoppingDistance, 0.0);
        }
    }
    private record AttitudeGuidance(Vector3d bodyAngularVelocity, boolean settled) { }

    private AttitudeFrame attitudeFrame() {
        return new AttitudeFrame(
                lastAttitudeForwardWorld.x, lastAttitudeForwardWorld.y, lastAttitudeForwardWorld.z,
                lastAttitudeReferenceUpWorld.x, lastAttitudeReferenceUpWorld.y, lastAttitudeReferenceUpWorld.z,
                lastAttitudePhysicsTime, lastAttitudeSampleNanos, referenceRecoveryDirection);
    }

    /**
     * Direct orbit limits are fetched only for a non-fixed-wing vehicle whose thrust snapshot is
     * available and reports direct force.
     */
    public Output updateFromComputer(NavigationVehicleStateSnapshot vehicle, NavigationComputer computer,
            int velocityController) {
        NavigationThrustSnapshot thrust = computer.getNavigationThrustSnapshot(vehicle);
        FixedWingGuidance.Settings fixedWing = computer.getFixedWingNavigationSettings();
        CreativeOrbitGuidance.Limits directLimits = fixedWing == null && thrust != null && thrust.available()
                && thrust.directForce() ? computer.getDirectOrbitLimits() : null;
        return update(vehicle, thrust, velocityController, fixedWing, directLimits);
    }

    /**
     * Convenience form with no thrust, controller 0, no fixed-wing settings and no direct limits.
     */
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

    /**
     * Prepares fixed-wing settings, runs one guidance tick, then records what the next tick's
     * pitch trim and maneuver envelope need.
     */
    public Output update(
            NavigationVehicleStateSnapshot vehicle,
            NavigationThrustSnapshot thrust,
            int velocityController,
            FixedWingGuidance.Settings fixedWing,
            CreativeOrbitGuidance.Limits directLimits
    ) {
        // A smooth path anywhere in the route rules out fixed-wing guidance, not only a smooth
        // path at the current waypoint.
        if (fixedWing != null && route.paths().stream()
                .anyMatch(p -> p.flightPreset() instanceof NavigationProfileDefinition.SmoothDirectFlightPreset)) {
            throw new IllegalArgumentException("smooth_direct_requires_general_navigation");
        }
        if (fixedWing != null && !fixedWing.performance().ready()) {
            throw new FixedWingReferenceUnavailableException();
        }
        if (fixedWing != null && vehicle.available()) {
            // Execution and axial settings are specialised to this vehicle before the planned
            // speed is computed with the same clamp as fixedWingCruiseSpeed.
            fixedWing = fixedWing.withExecution(fixedWing.execution().forVehicle(vehicle))
                    .withAxial(fixedWing.axial().forVehicle(vehicle));
            NavigationProfileDefinition.PathEntry path = route.paths().get(waypointIndex);
            double requested = directionPreservingTarget(forwardVector(bodyForward), linearSettings.x(),
                    linearSettings.y(), linearSettings.z(), path.linearVelocityThrottle(), 1.0).length();
            double maximum = directionPreservingTarget(forwardVector(bodyForward), linearSettings.x(),
                    linearSettings.y(), linearSettings.z(), 15, 1.0).length();
            double plannedSpeed = Math.min(maximum, Math.max(requested, fixedWing.performance().vr() * 1.05));
            // The orbit envelope applies, when no direct orbit is configured, to orbit presets and
            // to follow presets whose wait plan is circling. The && binds tighter, so the wait
            // condition applies only to follow.
            if (fixedWing.directOrbit() == null
                    && (path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset
                    || path.flightPreset() instanceof NavigationProfileDefinition.FollowFlightPreset
                    && fixedWingFollowPlan != null && fixedWingFollowPlan.waiting())) {
                // Once the orbit speed planner exists, turn speed uses its selection, never below
                // 5% over rotation speed.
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
        // Pitch trim learns from the previous tick's path pitch and bank, so it sees the command
        // that produced the current state.
        if (fixedWing != null && fixedWing.demand() != null && fixedWing.directOrbit() == null && vehicle.available()) {
            fixedWing = fixedWing.withPitchTrim(fixedWingPitchTrim.observe(
                    vehicle, forwardVector(bodyForward), fixedWing, fixedWingPreviousPathPitch,
                    fixedWingPreviousBank));
        }
        Output output = updateWithManeuver(vehicle, thrust, velocityController, fixedWing, directLimits);
        if (fixedWing != null && output.flightDirection() != null) {
            Vector3d world = orientation(vehicle).transform(new Vector3d(
                    output.desiredBodyVelocityX(), output.desiredBodyVelocityY(), output.desiredBodyVelocityZ()));
            // Path pitch uses a horizontal floor of 1, so a slow near-vertical command does not
            // read as a steep climb. For example, world velocity (20, 5, 0) gives about 14 degrees
            // and (0.2, 1, 0) gives 45.
            fixedWingPreviousPathPitch = Math.atan2(world.y, Math.max(1.0, Math.hypot(world.x, world.z)));
            fixedWingPreviousBank = output.flightDirection().turnBankRadians();
        }
        if (fixedWing != null) {
            // The maneuver envelope receives every fixed-wing tick's command, including a null
            // flight direction.
            fixedWingManeuver.command(output.flightDirection());
        }
        // Published for trajectory previews; it is null when this tick ran without fixed-wing
        // settings.
        trajectoryDisplaySettings = fixedWing;
        return output;
    }

    /**
     * One guidance tick: fixed-wing phases first, then waypoint advancing, then dispatch by preset
     * to follow, fixed-wing cruise, orbit or the general direct and smooth path.
     */
    private Output updateWithManeuver(NavigationVehicleStateSnapshot vehicle, NavigationThrustSnapshot thrust,
            int velocityController, FixedWingGuidance.Settings fixedWing, CreativeOrbitGuidance.Limits directLimits) {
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
            // The capture test sweeps from the previous tick's position to this one, so a fast
            // vehicle cannot skip past the capture radius between samples.
            fixedWingCaptureStart = fixedWingPreviousPosition;
            fixedWingPreviousPosition = new Vector3d(currentPosition);
            NavigationProfileDefinition.PathEntry initialPath = paths.get(waypointIndex);
            // An active or startable ground roll takes priority over every other phase.
            Output groundRoll = groundRollTarget(vehicle, initialPath, false, fixedWing);
            if (groundRoll != null) {
                return groundRoll;
            }
            // Also validates the path and updates the admission and airspeed-limited flags before
            // any takeoff logic runs.
            double speed = fixedWingCruiseSpeed(initialPath, fixedWing);
            // A takeoff run toward a positive height with no climb angle could never finish its
            // climb.
            if (!fixedWingCruiseEntered && fixedWingLaunchHeading != null && fixedWing.takeoffHeight() > 0
                    && fixedWing.climbDegrees() <= 0.0) {
                throw new IllegalArgumentException("fixed_wing_takeoff_requires_climb_angle");
            }
            double currentSpeed = fixedWingForwardSpeed(vehicle);
            // Below rotation speed, before cruise and before the climb starts, the vehicle keeps
            // accelerating along the launch heading. Once climbing, losing speed no longer returns
            // it to this phase.
            if (!fixedWingCruiseEntered && !fixedWingTakeoffClimbing
                    && currentSpeed + 1.0e-6d < fixedWing.performance().vr()) {
                return accelerateFixedWing(vehicle, initialPath, fixedWing, speed, currentSpeed);
            }
            // The climb lasts until the vehicle is within the arrival tolerance of departure
            // height plus takeoff height, the transition reports level, and vertical speed is at
            // most 0.5. A zero takeoff height skips it.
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
            // For example, vr 20 gives a span of max(0.1, 1.0) = 1.0. At speed 20.5 the margin is
            // 0.5 and the smoothstep halves the climb limit; at 21 or more it is full, and at 20
            // or less it is zero.
            fixedWing = fixedWing.withLimits(fixedWing.bankDegrees(),
                    fixedWing.climbDegrees() * margin * margin * (3.0 - 2.0 * margin));
            // On the first tick in cruise, takeoffComplete fires only if a takeoff run actually
            // happened, and the leg restarts from the current position.
            if (!fixedWingCruiseEntered) {
                flightEvents = new FlightEvents(fixedWingLaunchHeading != null, false, false);
                fixedWingTakeoffClimbing = false;
                segmentStart = position(vehicle);
                fixedWingCruiseEntered = true;
            }
            // On the touchdown leg the landing logic takes over and returns its own output.
            Output landing = landingFixedWing(vehicle, initialPath, false, fixedWing);
            if (landing != null) {
                return landing;
            }
        } else {
            // Follow guidance created by fixed-wing follow is discarded, so the general follow
            // path starts its own instance.
            if (fixedWingFollowWait != null) {
                followGuidance = null;
                followOutput = null;
            }
            // Without fixed-wing settings every fixed-wing phase is reset, and the departure data
            // follow the vehicle, so a later fixed-wing tick starts from here.
            clearFixedWingFollow();
            fixedWingGroundRoll = null;
            fixedWingLanding = null;
            fixedWingTakeoffClimbing = false;
            fixedWingAdmitted = false;
            fixedWingAirspeedLimited = false;
            fixedWingTakeoffTransition = new FixedWingTakeoffTransition();
            fixedWingCreativeOrbitSpeed = new FixedWingSpeedReference();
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
        // A pending manual selection counts as an advance on this tick.
        boolean advanced = manualSelectionPending;
        // Advancing stops at the final waypoint, while holding, after a manual selection, on the
        // fixed-wing touchdown leg, and on indefinite presets. Several waypoints can be passed in
        // one tick.
        while (!manualSelectionPending && !holding && waypointIndex < paths.size() - 1
                && (fixedWing == null || !automaticLandingPath(fixedWing, paths.get(waypointIndex)))
                && !paths.get(waypointIndex).flightPreset().indefinite()) {
            Vector3d target = waypoint(paths.get(waypointIndex));
            boolean smooth = paths.get(waypointIndex).flightPreset()
                    instanceof NavigationProfileDefinition.SmoothDirectFlightPreset;
            // Smooth legs need a guidance update before their reached flag can be read.
            if (smooth) {
                updateSmooth(vehicle, paths.get(waypointIndex),
                        (NavigationProfileDefinition.SmoothDirectFlightPreset) paths.get(waypointIndex).flightPreset());
            }
            // Reached means one of three things: smooth guidance reports it, a general vehicle is
            // captured or has passed the leg end, or a fixed-wing vehicle swept through the
            // capture radius.
            if (smooth ? !smoothOutput.reached()
                    : fixedWing == null ? !capturedOrPassed(currentPosition, target)
                    : !fixedWingCaptured(currentPosition, target)) {
                break;
            }
            smoothGuidance = null;
            smoothOutput = null;
            // The next leg starts at the old target rather than the vehicle, so capturedOrPassed
            // measures along the planned path.
            segmentStart = target;
            waypointIndex++;
            entryOrigins.enter(waypointIndex, vehicle);
            // The entry is recorded before resolving, so the new route can reflect where the
            // vehicle entered this waypoint.
            route = entryOrigins.resolve(inputRoute, vehicle);
            paths = route.paths();
            resetBrakingEnvelope();
            arrivalDwellTicks = 0;
            orbitProgress = null;
            advanced = true;
        }
        manualSelectionPending = false;
        // Cleared each tick, so only an orbit branch running on this tick publishes telemetry.
        orbitTelemetry = null;
        NavigationProfileDefinition.PathEntry path = paths.get(waypointIndex);
        if (path.flightPreset() instanceof NavigationProfileDefinition.FollowFlightPreset) {
            if (fixedWing != null) {
                return updateFixedWingFollow(vehicle, path, advanced, fixedWing);
            }
            return updateFollow(vehicle, path, advanced);
        }
        clearFixedWingFollow();
        followGuidance = null;
        followOutput = null;
        if (fixedWing != null) {
            return updateFixedWing(vehicle, path, advanced, fixedWing);
        }
        // Exit-point state is used only by fixed-wing orbits.
        fixedWingExitPoint = null;
        fixedWingExitWaypoint = -1;
        if (path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset orbit) {
            return updateOrbit(vehicle, path, orbit, advanced, thrust, velocityController, directLimits);
        }
        // Smooth guidance is suspended while holding, and the general braking logic then handles
        // the stop.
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
        // A fly-through final waypoint completes on capture or on passing it, without stopping.
        boolean flyThroughReached = flyThrough
                && (smoothPath ? smoothOutput.reached() : capturedOrPassed(currentPosition, target));
        // For a normal final waypoint, the position is reached within the arrival tolerance,
        // except while smooth guidance is still in its climbing phase.
        boolean positionReached = finalWaypoint && (flyThrough ? flyThroughReached
                : distance <= constants.arrivalPositionTolerance()
                && (!smoothPath || !smoothOutput.phase().equals("climbing")));
        boolean speedReached = vehicle.worldSpeed() <= constants.arrivalSpeedTolerance();
        // Capture needs both position and speed and never applies to fly-through.
        boolean captureActive = !flyThrough && positionReached && speedReached;

        // The stored direction freezes during capture, so the heading does not spin as the target
        // vector shrinks to zero.
        if (!captureActive && deltaWorld.lengthSquared() > 1.0e-18d) {
            lastDirectionWorld.set(deltaWorld).normalize();
        }
        // Once a fly-through target is reached, the command follows the leg direction from
        // segmentStart so the vehicle keeps going straight; a zero-length leg uses the last
        // direction.
        if (flyThroughReached) {
            deltaWorld.set(target).sub(segmentStart);
            if (deltaWorld.lengthSquared() <= 1.0e-18d) {
                deltaWorld.set(lastDirectionWorld);
            }
        }
        // Smooth guidance replaces the target vector with its own direction scaled by the
        // remaining distance. The floor of 0.001 keeps linearTarget from seeing a zero vector.
        if (smoothPath && !captureActive) {
            deltaWorld.set(smoothOutput.direction()).mul(Math.max(0.001, smoothOutput.remaining()));
            lastDirectionWorld.set(smoothOutput.direction());
        }
        // Braking is used only when the final waypoint is a real stop.
        LinearGuidance linear = linearTarget(
                vehicle, target, deltaWorld, path.linearVelocityThrottle(),
                finalWaypoint && !flyThrough);
        // The smooth speed limit scales the whole vector, which keeps its direction; a 12 target
        // with a limit of 8 is scaled by two thirds.
        if (smoothPath && linear.targetSpeed() > smoothOutput.speedLimit()) {
            double cap = smoothOutput.speedLimit();
            Vector3d limited = new Vector3d(linear.bodyVelocity());
            if (limited.lengthSquared() > 1.0e-12d) limited.mul(cap / limited.length());
            linear = new LinearGuidance(limited, linear.approachSpeed(),
                    linear.availableBrakingDeceleration(), linear.responseDistance(),
                    linear.stoppingDistance(), cap);
        }
        if (captureActive) linear = linear.captured();
        Vector3d desiredBodyVelocity = linear.bodyVelocity();

        // A hover hold replaces the path's attitude settings with the route's hover attitude.
        boolean hoverGuidanceActive = holding
                && route.endBehavior() == NavigationProfileDefinition.EndBehavior.HOVER;
        NavigationProfileDefinition.PathEntry attitudePath = hoverGuidanceActive ? hoverAttitudePath(path) : path;
        NavigationControlCommand.Direction flightTarget = flightDirection(
                vehicle, path, desiredBodyVelocity, hoverGuidanceActive, captureActive);
        // On smooth legs the flight direction follows guidance rather than the braked velocity,
        // and it carries guidance's turn motion.
        if (smoothPath && flightTarget.tracking() && !captureActive && !hoverGuidanceActive) {
            Vector3d direction = smoothOutput.direction();
            flightTarget = flightDirection(
                    vehicle,
                    path,
                    vehicle.worldToBody(direction.x, direction.y, direction.z),
                    false, false)
                    .withTurnMotion(smoothOutput.turnMotion());
        }
        // Tracking directions settle on heading alignment alone. Otherwise the per-axis attitude
        // solver runs, using the velocity direction as heading except on smooth legs.
        AttitudeGuidance attitude = flightTarget.tracking()
                ? flightAttitude(vehicle, flightTarget)
                : attitudeTarget(vehicle, attitudePath,
                smoothPath ? lastDirectionWorld : velocityDirectionWorld(vehicle, lastDirectionWorld));
        // With the HOVER end behavior, arrival counts on capture alone; other end behaviors also
        // need the attitude settled.
        boolean arrived = captureActive && (route.endBehavior() == NavigationProfileDefinition.EndBehavior.HOVER
                || attitude.settled());
        if (!holding) {
            if (arrived) {
                if (arrivalDwellTicks < Integer.MAX_VALUE) {
                    arrivalDwellTicks++;
                }
            } else {
                arrivalDwellTicks = 0;
            }
            // After dwellTicks consecutive arrived ticks the follower starts holding, except on
            // RELEASE_CONTROL routes, which report completion instead.
            if (arrivalDwellTicks >= constants.dwellTicks()
                    && route.endBehavior() != NavigationProfileDefinition.EndBehavior.RELEASE_CONTROL) {
                holding = true;
            }
        }
        // When holding began on this tick, the hover commands are recomputed so the hover attitude
        // applies immediately.
        if (!hoverGuidanceActive && holding
                && route.endBehavior() == NavigationProfileDefinition.EndBehavior.HOVER) {
            flightTarget = flightDirection(vehicle, path, desiredBodyVelocity, true, captureActive);
            attitude = flightTarget.tracking()
                    ? flightAttitude(vehicle, flightTarget)
                    : attitudeTarget(vehicle, hoverAttitudePath(path), velocityDirectionWorld(vehicle, lastDirectionWorld));
        }
        // The route counts as complete on a reached fly-through, while holding, or after the dwell
        // period.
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
     * Validates a path for fixed-wing flight and returns its cruise speed: the throttled forward
     * limit, raised to 1.05 times rotation speed and capped at the full forward limit. It fails
     * when bank is disabled, when the attitude mode is not flight terminal, or when an orbit
     * normal is further than 0.999 from vertical.
     */
    private double fixedWingCruiseSpeed(
            NavigationProfileDefinition.PathEntry path, FixedWingGuidance.Settings settings) {
        if (!settings.performance().ready())
            throw new FixedWingReferenceUnavailableException();
        if (!Double.isFinite(settings.bankDegrees()) || settings.bankDegrees() <= 0.0)
            throw new IllegalArgumentException("fixed_wing_bank_disabled");
        if (path.attitudeControl() != NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL)
            throw new IllegalArgumentException("fixed_wing_requires_flight_terminal");
        if (path.flightPreset()
                instanceof NavigationProfileDefinition.OrbitFlightPreset circle
                && Math.abs(circle.normalY()) < 0.999d)
            throw new IllegalArgumentException("fixed_wing_requires_horizontal_orbit");
        Vector3d bodyForwardVector = forwardVector(bodyForward);
        double speed = directionPreservingTarget(bodyForwardVector, linearSettings.x(), linearSettings.y(),
                linearSettings.z(), path.linearVelocityThrottle(), 1.0).length();
        double maximum = directionPreservingTarget(bodyForwardVector, linearSettings.x(), linearSettings.y(),
                linearSettings.z(), 15, 1.0).length();
        // Only the first admission can fail. Later, a lower limit sets fixedWingAirspeedLimited
        // and the speed stays capped at the limit.
        if (!fixedWingAdmitted && maximum + 1.0e-6d < settings.performance().vr())
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "fixed_wing_forward_limit_below_vr:limit=%.2f_mps,VR=%.2f_mps",
                    maximum, settings.performance().vr()));
        fixedWingAdmitted = true;
        fixedWingAirspeedLimited = maximum + 1.0e-6d < settings.performance().vr();
        // For example, vr 20, a throttled speed of 15 and a full limit of 30 give 21; a full limit
        // of 18 gives 18.
        return Math.min(maximum, Math.max(speed, settings.performance().vr() * 1.05d));
    }

    /**
     * Forward component of the body velocity; it is negative when the vehicle moves backwards.
     */
    private double fixedWingForwardSpeed(NavigationVehicleStateSnapshot vehicle) {
        return vehicle.worldToBody(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ())
                .dot(forwardVector(bodyForward));
    }

    /**
     * Takeoff run: hold the level launch heading on the ground while the speed reference raises
     * the commanded speed, with both pitch targets pinned at zero so the climb later starts from
     * level.
     */
    private Output accelerateFixedWing(
            NavigationVehicleStateSnapshot vehicle, NavigationProfileDefinition.PathEntry path,
            FixedWingGuidance.Settings settings, double previousDesiredSpeed, double currentSpeed) {
        if (fixedWingLaunchHeading == null) {
            // Level launch heading from the initial nose direction, falling back to -Z when it points straight up or down
            fixedWingLaunchHeading = new Vector3d(fixedWingInitialForward);
            fixedWingLaunchHeading.y = 0.0;
            if (fixedWingLaunchHeading.lengthSquared() < 1.0e-9) {
                fixedWingLaunchHeading.set(0.0, 0.0, -1.0);
            } else {
                fixedWingLaunchHeading.normalize();
            }
        }
        fixedWingTakeoffClimbing = false;
        fixedWingTakeoffTransition.pitch(0.0, vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
        fixedWingTakeoffTransition.pathPitch(0.0, vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
        // Level direction along the launch heading, with the ground flag set and zero bank.
        NavigationControlCommand.Direction direction = new NavigationControlCommand.Direction(
                true, fixedWingLaunchHeading.x, 0.0, fixedWingLaunchHeading.z,
                path.angularVelocityThrottle() / 15.0,
                true, 0.0).withDepartureBudget(settings.demand() != null && settings.directOrbit() == null);
        double desiredSpeed = fixedWingTakeoffSpeed.update(
                settings, currentSpeed, previousDesiredSpeed, vehicle.physicsTimeSeconds());
        Vector3d target = takeoffVelocityTarget(vehicle, fixedWingLaunchHeading, desiredSpeed);
        resetBrakingEnvelope();
        orbitTelemetry = null;
        // Orbit routes publish entry telemetry during the run. The radius is measured horizontally
        // around the centre, and height enters the circle error.
        if (path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset orbit) {
            Vector3d relative = position(vehicle).sub(waypoint(path));
            double actualRadius = Math.hypot(relative.x, relative.z);
            double circleError = Math.hypot(actualRadius - orbit.radius(), relative.y);
            orbitTelemetry = new OrbitTelemetry(
                    orbit.radius(), actualRadius, circleError, desiredSpeed,
                    Double.MAX_VALUE, desiredSpeed, desiredSpeed, 0.0, 0.0,
                    "fixed_wing_accelerating", desiredSpeed, 0.0, circleError,
                    false, false, 0.0, 0.0, true, orbit.radius());
        }
        // No angular command is issued, because the flight direction drives attitude; nothing
        // counts as arrived or reached.
        return new Output(
                target.x, target.y, target.z, 0.0, 0.0, 0.0,
                waypointIndex, waypointIndex == route.paths().size() - 1,
                false, false, false, false, false, false, false,
                flightAttitude(vehicle, direction).settled(), false,
                position(vehicle).distance(waypoint(path)), Math.max(0.0, currentSpeed),
                constants.maximumBrakingDeceleration(), 0.0, 0.0, false, desiredSpeed, 0, direction);
    }

    /**
     * Takeoff climb: steer back onto the launch line while raising path pitch toward the target
     * height, within pitch limits that grow with speed.
     */
    private Output climbFixedWing(
            NavigationVehicleStateSnapshot vehicle, NavigationProfileDefinition.PathEntry path,
            FixedWingGuidance.Settings settings, double previousDesiredSpeed, double currentSpeed) {
        fixedWingTakeoffClimbing = true;
        Vector3d vehiclePosition = position(vehicle);
        Vector3d facing = orientation(vehicle).transform(forwardVector(bodyForward));
        // Horizontal offset from the launch line, used to steer back onto it
        Vector3d lateralError = new Vector3d(vehiclePosition).sub(fixedWingDepartureOrigin);
        lateralError.y = 0.0;
        // Removing the along-heading part leaves the cross-track offset. For example, heading −Z
        // with offset (3, 0, −50) leaves (3, 0, 0).
        lateralError.fma(-lateralError.dot(fixedWingLaunchHeading), fixedWingLaunchHeading);
        // Aim at a point on the launch line ahead of the vehicle, at least 10 units or three
        // seconds of travel, shifted back by the offset, with at most 30 degrees of correction.
        Vector3d desiredHorizontal = FixedWingGuidance.steer(facing, new Vector3d(fixedWingLaunchHeading)
                .mul(Math.max(10.0, currentSpeed * 3.0)).sub(lateralError),
                Math.toRadians(30.0));
        double verticalError = fixedWingDepartureOrigin.y + settings.takeoffHeight() - vehiclePosition.y;
        Vector3d worldVelocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        boolean demand = settings.demand() != null && settings.directOrbit() == null;
        Vector3d angularVelocity = orientation(vehicle).transform(new Vector3d(vehicle.bodyAngularVelocityX(),
                vehicle.bodyAngularVelocityY(), vehicle.bodyAngularVelocityZ()));
        // Pitch-rate estimate: the vertical part of world angular velocity crossed with the nose,
        // divided by the nose's horizontal length with a floor of 0.1.
        double pitchRate = angularVelocity.cross(facing).y / Math.max(0.1, Math.hypot(facing.x, facing.z));
        // Vertical speed and pitch rate feed the target only when a maneuver demand exists without
        // a direct orbit.
        double targetPathPitch = FixedWingTakeoffTransition.targetPathPitch(
                settings, currentSpeed, Math.hypot(worldVelocity.x, worldVelocity.z), verticalError,
                demand ? worldVelocity.y : 0.0, demand ? pitchRate : 0.0);
        fixedWingTakeoffTransition.pathPitch(
                targetPathPitch, vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
        double takeoffLimit = FixedWingGuidance.takeoffClimbLimitRadians(settings, currentSpeed);
        double pathPitch = fixedWingTakeoffTransition.limitPathPitch(takeoffLimit);
        Vector3d flightPath = new Vector3d(desiredHorizontal).mul(Math.cos(pathPitch));
        flightPath.y = Math.sin(pathPitch);
        double desiredSpeed = fixedWingTakeoffSpeed.update(
                settings, currentSpeed, previousDesiredSpeed, vehicle.physicsTimeSeconds());
        Vector3d target = takeoffVelocityTarget(vehicle, flightPath, desiredSpeed);
        double desiredBodyY = orientation(vehicle).transform(new Vector3d(target)).y;
        // Once at rotation speed with a target below the configured climb angle, the feedback
        // resists extra climb. It also stops contributing to the climb once the vehicle is above
        // the departure height plus tolerance and rising faster than the commanded vertical
        // velocity.
        boolean resistTakeoffPush = demand && currentSpeed + 1.0e-6 >= settings.performance().vr()
                && targetPathPitch < Math.toRadians(settings.climbDegrees()) - 1.0e-9;
        boolean stopClimbInvolvement = resistTakeoffPush
                && vehiclePosition.y > fixedWingDepartureOrigin.y + constants.arrivalPositionTolerance()
                && worldVelocity.y > Math.max(0.0, desiredBodyY) + 1.0e-6;
        Vector3d direction = FixedWingGuidance.takeoffFlightPathFeedback(
                settings, flightPath, facing, worldVelocity, currentSpeed,
                resistTakeoffPush, stopClimbInvolvement);
        double attitudePitch = Math.asin(Math.max(-1.0, Math.min(1.0, direction.y)));
        attitudePitch = fixedWingTakeoffTransition.pitch(
                attitudePitch, vehicle.physicsTimeSeconds(), vehicle.sampledNanos());
        // Allow extra nose-up pitch progressively between V1 and VR
        double rotationProgress = Math.max(0.0, Math.min(1.0, (currentSpeed - settings.performance().v1())
                / Math.max(0.1, settings.performance().vr() - settings.performance().v1())));
        // For example, v1 15, vr 20 and speed 17.5 give a progress of 0.5, so pitch may exceed the
        // climb limit by 4 degrees.
        attitudePitch = Math.min(attitudePitch, takeoffLimit + Math.toRadians(8.0) * rotationProgress);
        fixedWingTakeoffTransition.limitPitch(attitudePitch);
        // The direction keeps its horizontal heading and takes exactly the limited pitch.
        direction.y = 0.0;
        direction.normalize().mul(Math.cos(attitudePitch));
        direction.y = Math.sin(attitudePitch);
        NavigationControlCommand.Direction directionCommand = new NavigationControlCommand.Direction(
                true, direction.x, direction.y, direction.z,
                path.angularVelocityThrottle() / 15.0,
                false, Math.toDegrees(FixedWingGuidance.bankLimitRadians(settings, currentSpeed)))
                .withDepartureBudget(settings.demand() != null && settings.directOrbit() == null);
        lastDirectionWorld.set(direction);
        resetBrakingEnvelope();
        orbitTelemetry = null;
        return new Output(
                target.x, target.y, target.z, 0.0, 0.0, 0.0,
                waypointIndex, waypointIndex == route.paths().size() - 1,
                false, false, false, false, false, false, false,
                flightAttitude(vehicle, directionCommand).settled(), false,
                vehiclePosition.distance(waypoint(path)), Math.max(0.0, currentSpeed),
                constants.maximumBrakingDeceleration(), 0.0, 0.0, false, desiredSpeed, 0,
                directionCommand);
    }

    /**
     * When the bounded vector is shorter than the raw command, the bounded one is used, so takeoff
     * speed never exceeds what the axes allow at full throttle, whatever the path throttle is.
     */
    private Vector3d takeoffVelocityTarget(NavigationVehicleStateSnapshot vehicle,
                                           Vector3d worldDirection, double speed) {
        Vector3d worldTarget = new Vector3d(worldDirection).mul(speed);
        Vector3d command = vehicle.worldToBody(worldTarget.x, worldTarget.y, worldTarget.z);
        Vector3d bounded = directionPreservingTarget(command, linearSettings.x(), linearSettings.y(),
                linearSettings.z(), 15, 1.0);
        return bounded.lengthSquared() < command.lengthSquared() ? bounded : command;
    }

    /**
     * The touchdown leg is the second-to-last waypoint, and the last waypoint is the ground stop.
     * The leg also needs a positive approach height, a non-orbit preset and a non-indefinite final
     * preset.
     */
    private boolean automaticLandingPath(FixedWingGuidance.Settings settings,
                                         NavigationProfileDefinition.PathEntry path) {
        return settings.approachHeight() > 0
                && route.endBehavior() == NavigationProfileDefinition.EndBehavior.APPROACH_LANDING
                && route.paths().size() >= 2
                && waypointIndex == route.paths().size() - 2
                && !(path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset)
                && !route.paths().getLast().flightPreset().indefinite();
    }

    private Output landingFixedWing(
            NavigationVehicleStateSnapshot vehicle, NavigationProfileDefinition.PathEntry path,
            boolean crossedWaypoint, FixedWingGuidance.Settings settings) {
        if (!automaticLandingPath(settings, path)) {
            fixedWingLanding = null;
            return null;
        }
        // Landing cruise is also capped by the maneuver speed limit, but never below 1.05 times
        // rotation speed.
        double cruiseSpeed = fixedWingCruiseSpeed(path, settings);
        cruiseSpeed = Math.min(cruiseSpeed, Math.max(settings.performance().vr() * 1.05,
                settings.maneuver().speedLimit()));
        if (fixedWingLanding == null) {
            fixedWingLanding = new FixedWingLandingApproach();
        }
        Vector3d currentPosition = position(vehicle);
        Vector3d currentForward = orientation(vehicle).transform(forwardVector(bodyForward));
        Vector3d touchdown = waypoint(path);
        Vector3d groundStop = waypoint(route.paths().getLast());
        FixedWingLandingApproach.Output output = fixedWingLanding.update(
                settings, vehicle, currentForward, touchdown, groundStop, cruiseSpeed,
                constants.captureRadius(), constants.maximumBrakingDeceleration());
        // Keeps any takeoffComplete from earlier in this tick and adds approach start and
        // touchdown.
        flightEvents = new FlightEvents(
                flightEvents.takeoffComplete(), fixedWingLanding.approachStarted(), output.touchdown());
        // Touchdown advances to the ground-stop waypoint, starts a roll from touchdown to stop
        // with the landing velocity, and returns the roll command for this same tick.
        if (output.touchdown()) {
            segmentStart = touchdown;
            waypointIndex++;
            entryOrigins.enter(waypointIndex, vehicle);
            route = entryOrigins.resolve(inputRoute, vehicle);
            fixedWingGroundRoll = new FixedWingGroundRoll(
                    touchdown, groundStop, currentForward,
                    new Vector3d(output.path()).mul(output.speed()),
                    vehicle.physicsTimeSeconds() >= 0.0
                            ? vehicle.physicsTimeSeconds() : vehicle.sampledNanos() * 1.0e-9);
            manualSelectionPending = false;
            resetBrakingEnvelope();
            arrivalDwellTicks = 0;
            return groundRollTarget(vehicle, route.paths().get(waypointIndex), true, settings);
        }
        Vector3d direction = output.nose();
        FixedWingGuidance.OrbitFeedForward feedForward = output.turn();
        NavigationControlCommand.Direction directionCommand;
        // A direction rejected by the command constructor is rethrown with the landing context
        // attached.
        try {
            directionCommand = new NavigationControlCommand.Direction(
                    true, direction.x, direction.y, direction.z,
                    path.angularVelocityThrottle() / 15.0,
                    output.groundRoll(), output.bank(), feedForward.turnRateWorldY(),
                    feedForward.bankRadians(), output.groundRoll(),
                    fixedWingLanding.protectLandingAttitude());
            // With a maneuver demand, an active return connector or an allowed return-turn bank
            // recovery selects a return budget; otherwise a turn budget is used.
            if (settings.demand() != null && settings.directOrbit() == null) {
                directionCommand = directionCommand.withManeuverRecovery(false);
                boolean returnConnector = fixedWingLanding.landingReturnConnectorActive();
                directionCommand = returnConnector || fixedWingLanding.returnTurnBankRecoveryAllowed()
                        ? directionCommand.withLandingReturnBudget(returnConnector)
                        : directionCommand.withLandingTurnBudget(fixedWingLanding.turnBudgetRecoveryAllowed());
            }
        } catch (InvalidFlightDirectionException e) {
            throw e.at("source=landingFixedWing waypoint=" + waypointIndex
                    + " touchdown=" + touchdown + " parking=" + groundStop
                    + " settings=" + settings + " proposed=" + output
                    + " previousDirection=" + lastDirectionWorld + " vehicle=" + vehicle
                    + " landing=" + fixedWingLanding.telemetry());
        }
        // Some approach phases command world velocity, converted to body axes; the others fly the
        // body forward axis at the output speed.
        boolean approachDriverTarget = fixedWingLanding.usesWorldVelocityTarget();
        Vector3d desiredVelocity = new Vector3d(output.path()).mul(output.speed());
        Vector3d target = approachDriverTarget
                ? vehicle.worldToBody(desiredVelocity.x, desiredVelocity.y, desiredVelocity.z)
                : forwardVector(bodyForward).mul(output.speed());
        lastDirectionWorld.set(direction);
        resetBrakingEnvelope();
        orbitTelemetry = null;
        // A pending manual selection is reported as a crossed waypoint and then consumed.
        crossedWaypoint |= manualSelectionPending;
        manualSelectionPending = false;
        return new Output(
                target.x, target.y, target.z, 0.0, 0.0, 0.0,
                waypointIndex, false, crossedWaypoint,
                false, false, false, false, false, false,
                flightAttitude(vehicle, directionCommand).settled(), false,
                currentPosition.distance(touchdown), Math.max(0.0, fixedWingForwardSpeed(vehicle)),
                constants.maximumBrakingDeceleration(), 0.0, 0.0, false, output.speed(), 0,
                directionCommand);
    }

    /**
     * Ground roll on the final stop of an approach-landing route. It continues an existing roll,
     * goes around when a roll fails past the first waypoint, or starts a roll when the vehicle is
     * parked or aligned and upright. It returns null when no roll applies.
     */
    private Output groundRollTarget(
            NavigationVehicleStateSnapshot vehicle, NavigationProfileDefinition.PathEntry path,
            boolean crossedWaypoint, FixedWingGuidance.Settings settings) {
        boolean finalGroundStop = waypointIndex == route.paths().size() - 1
                && route.endBehavior() == NavigationProfileDefinition.EndBehavior.APPROACH_LANDING
                && !(path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset);
        if (!finalGroundStop) {
            fixedWingGroundRoll = null;
            return null;
        }
        // Without performance data or flight-terminal attitude the roll is not driven, but any
        // existing roll state is kept.
        if (!settings.performance().ready()
                || path.attitudeControl() != NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL) {
            return null;
        }
        double cruiseSpeed = directionPreservingTarget(forwardVector(bodyForward), linearSettings.x(),
                linearSettings.y(), linearSettings.z(), path.linearVelocityThrottle(), 1.0).length();
        Vector3d currentPosition = position(vehicle);
        Vector3d finalPosition = waypoint(path);
        Vector3d currentVelocity = new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        Vector3d currentForward = orientation(vehicle).transform(forwardVector(bodyForward));
        // A roll that cannot continue either goes around or falls through to try starting afresh.
        if (fixedWingGroundRoll != null && !fixedWingGroundRoll.canContinue(vehicle, constants.captureRadius(), currentForward)) {
            Vector3d failedTarget = fixedWingGroundRoll.worldTarget();
            String failedReason = fixedWingGroundRoll.continuationFailure();
            fixedWingGroundRoll = null;
            resetBrakingEnvelope();
            if (settings.approachHeight() > 0 && waypointIndex > 0) {
                return recoverLandingRoll(vehicle, settings,
                        failedTarget == null ? currentVelocity : failedTarget, currentForward, failedReason);
            }
        }
        if (fixedWingGroundRoll == null) {
            Vector3d startPosition = waypointIndex > 0
                    ? waypoint(route.paths().get(waypointIndex - 1))
                    : currentPosition;
            // Parked means within the parking radius of the stop, at runway height within the
            // capture radius, and slow.
            boolean parked = currentPosition.distance(finalPosition) <= FIXED_WING_PARKING_RADIUS
                    && Math.abs(currentPosition.y - startPosition.y) <= constants.captureRadius()
                    && vehicle.worldSpeed() <= constants.arrivalSpeedTolerance();
            boolean rollInputValid = waypointIndex > 0
                    && FixedWingGroundRoll.canEnter(startPosition, finalPosition, currentPosition,
                    currentForward, currentVelocity, constants.captureRadius());
            Vector3d vehicleUp = orientation(vehicle).transform(new Vector3d(0.0, 1.0, 0.0));
            // A ground roll needs the vehicle parked or aligned with the runway, and no more than 20 degrees off upright
            if ((parked || rollInputValid) && vehicleUp.y >= Math.cos(Math.toRadians(20.0))) {
                // With an approach height, the roll starts at the larger of the forward speed and
                // min(2, cruise); without one it uses the roll's default start.
                fixedWingGroundRoll = settings.approachHeight() > 0
                        ? new FixedWingGroundRoll(startPosition, finalPosition, currentForward,
                        Math.max(Math.max(0.0, currentVelocity.dot(currentForward)), Math.min(2.0, cruiseSpeed)))
                        : new FixedWingGroundRoll(startPosition, finalPosition, currentForward);
            } else if (settings.approachHeight() > 0 && waypointIndex > 0
                    && (Math.abs(currentPosition.y - startPosition.y) > 0.75 || Math.abs(currentVelocity.y) > 2.0)) {
                return recoverLandingRoll(vehicle, settings, currentVelocity, currentForward);
            } else {
                return null;
            }
        }
        // While rolling, takeoff, orbit and speed-recovery state are cleared; landing state stays
        // only when there is a positive approach height.
        fixedWingCruiseEntered = true;
        fixedWingTakeoffClimbing = false;
        if (settings.approachHeight() <= 0) {
            fixedWingLanding = null;
        }
        fixedWingLaunchHeading = null;
        fixedWingSpeedRecovering = false;
        fixedWingOrbitEntry = null;
        fixedWingOrbitSpeed = null;
        fixedWingOrbitTransition = null;
        orbitTelemetry = null;
        Vector3d loadedCourse = waypointIndex > 0
                ? new Vector3d(finalPosition).sub(waypoint(route.paths().get(waypointIndex - 1)))
                : new Vector3d(currentForward);
        loadedCourse.y = 0.0;
        if (loadedCourse.lengthSquared() < 1.0e-9) {
            loadedCourse.set(currentForward.x, 0.0, currentForward.z);
        }
        if (loadedCourse.lengthSquared() < 1.0e-9) {
            loadedCourse.set(0.0, 0.0, -1.0);
        }
        loadedCourse.normalize();
        // The roll's direction gives a provisional command, and that command's settled flag feeds
        // the roll update.
        Vector3d autonomousDirection = fixedWingGroundRoll.direction(vehicle, constants);
        NavigationControlCommand.Direction directionCommand = landingRollDirection(
                fixedWingGroundRoll, autonomousDirection, path, settings, vehicle);
        double forwardKp = directionalProportionalGain(
                forwardVector(bodyForward), linearSettings.x(), linearSettings.y(), linearSettings.z());
        FixedWingGroundRoll.Plan plan = fixedWingGroundRoll.update(
                vehicle, cruiseSpeed, forwardKp, constants,
                flightAttitude(vehicle, directionCommand).settled(), settings, currentForward);
        // The update itself can report a failure. The roll is then dropped, and a go-around
        // follows when an approach height and an earlier waypoint exist.
        String recoveredFailure = fixedWingGroundRoll.continuationFailure();
        if (!"none".equals(recoveredFailure)) {
            Vector3d failedTarget = fixedWingGroundRoll.worldTarget();
            fixedWingGroundRoll = null;
            if (settings.approachHeight() <= 0 || waypointIndex == 0) {
                resetBrakingEnvelope();
                return null;
            }
            return recoverLandingRoll(vehicle, settings,
                    failedTarget == null ? currentVelocity : failedTarget, currentForward, recoveredFailure);
        }
        Vector3d direction = plan.direction();
        // The final command follows the plan's direction and adds the low-speed and ground-contact
        // flags; a plan speed of essentially zero is passed as the second contact flag.
        directionCommand = landingRollDirection(fixedWingGroundRoll, direction, path, settings, vehicle)
                .withGroundLowSpeed(fixedWingGroundRoll.lowSpeed())
                .withGroundContact(fixedWingGroundRoll.contactSupported(), plan.speed() <= 1.0e-9);
        Vector3d target = vehicle.worldToBody(plan.worldVelocity().x, plan.worldVelocity().y, plan.worldVelocity().z);
        lastDirectionWorld.set(
                directionCommand.x(), directionCommand.y(), directionCommand.z());
        // The braking envelope mirrors the roll plan, so it appears in Output and in Progress.
        if (plan.braking()) {
            brakingActive = true;
            brakingTargetWorld.set(finalPosition);
            minimumBrakingDistance = plan.distance();
            brakingTargetSpeedLimit = plan.speed();
        } else {
            resetBrakingEnvelope();
        }
        arrivalDwellTicks = plan.dwellTicks();
        crossedWaypoint |= manualSelectionPending;
        manualSelectionPending = false;
        // Arrival needs position, speed and settled attitude; completion comes from the plan.
        return new Output(
                target.x, target.y, target.z, 0.0, 0.0, 0.0,
                waypointIndex, true, crossedWaypoint,
                plan.positionReached() && plan.speedReached() && plan.settled(),
                plan.complete(), false, false, plan.positionReached(),
                plan.speedReached(), plan.settled(), plan.positionReached() && plan.speedReached(),
                plan.distance(), plan.approachSpeed(), plan.deceleration(),
                plan.responseDistance(), plan.stoppingDistance(), plan.braking(),
                plan.speed(), plan.dwellTicks(), directionCommand);
    }

    /**
     * When landing support is required, the course is pitched to the landing pitch with a
     * speed-based bank limit; otherwise the command is the level course with zero bank.
     */
    private NavigationControlCommand.Direction landingRollDirection(
            FixedWingGroundRoll roll, Vector3d course,
            NavigationProfileDefinition.PathEntry path,
            FixedWingGuidance.Settings settings,
            NavigationVehicleStateSnapshot vehicle) {
        NavigationControlCommand.Direction result;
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
        return settings.demand() != null && settings.directOrbit() == null
                ? result.withManeuverRecovery(false) : result;
    }

    /**
     * Uses the go-around reason for a roll that became airborne.
     */
    private Output recoverLandingRoll(
            NavigationVehicleStateSnapshot vehicle,
            FixedWingGuidance.Settings settings,
            Vector3d worldTarget, Vector3d forward) {
        return recoverLandingRoll(
                vehicle, settings, worldTarget, forward, "rollout_airborne");
    }

    /**
     * Steps back to the touchdown leg and resumes a go-around from the landing approach, creating
     * and priming the approach first when it is missing.
     */
    private Output recoverLandingRoll(
            NavigationVehicleStateSnapshot vehicle,
            FixedWingGuidance.Settings settings,
            Vector3d worldTarget, Vector3d forward, String reason) {
        Vector3d parking = waypoint(
                route.paths().get(waypointIndex));
        // The current waypoint is read as the parking point before the index steps back, so the
        // previous waypoint becomes the approach leg again. Callers come here only past the first
        // waypoint.
        waypointIndex -= 1;
        arrivalDwellTicks = 0;
        fixedWingApproach = null;
        resetBrakingEnvelope();
        // A fresh approach gets one update with the touchdown and parking points before
        // resumeGoAround is called.
        if (fixedWingLanding == null) {
            fixedWingLanding =
                    new FixedWingLandingApproach();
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
        // Landing returns the output with crossedWaypoint set, so callers see the waypoint change.
        return landingFixedWing(
                vehicle, route.paths().get(waypointIndex),
                true, settings);
    }

    /**
     * Fixed-wing cruise for direct legs, orbits and final holds. Ground roll and landing go first.
     * The tick then picks speed recovery, orbit tracking or the waypoint approach, shapes the
     * direction with flight-path feedback and turn transitions, and returns a body-forward speed
     * command.
     */
    private Output updateFixedWing(
            NavigationVehicleStateSnapshot vehicle,
            NavigationProfileDefinition.PathEntry path, boolean advanced,
            FixedWingGuidance.Settings settings) {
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
        // Orbits are never reached; other legs use the swept capture test.
        boolean reached = !orbit && fixedWingCaptured(position, center);
        boolean release = finalWaypoint && reached
                && route.endBehavior()
                == NavigationProfileDefinition.EndBehavior.RELEASE_CONTROL;
        FixedWingGuidance.OrbitFeedForward turn = FixedWingGuidance.OrbitFeedForward.NONE;
        Vector3d velocity = new Vector3d(
                vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        // On model-driven orbits the bank limit comes from horizontal speed; otherwise it comes
        // from the smaller of planned and actual forward speed.
        double normalBank = Math.toDegrees(FixedWingGuidance.bankLimitRadians(settings,
                orbit && settings.directOrbit() == null
                        ? Math.hypot(velocity.x, velocity.z)
                        : Math.min(speed, Math.max(0.0, actualForward))));
        // Orbits use the full configured bank unless a direct orbit is configured, and a waiting
        // follow plan never exceeds the normal bank.
        double turnBank = orbit && settings.directOrbit() == null
                ? settings.bankDegrees() : normalBank;
        if (fixedWingFollowPlan != null && fixedWingFollowPlan.waiting()) turnBank = Math.min(turnBank, normalBank);
        // Hysteresis: recovery starts below 0.95 times rotation speed and ends at 0.99 times; with
        // vr 20 that is 19 and 19.8.
        fixedWingSpeedRecovering = fixedWingAirspeedLimited
                || actualForward < settings.performance().vr() * (fixedWingSpeedRecovering ? .99d : .95d);
        // Orbit tracking covers orbit presets and a final, non-releasing waypoint that is held or
        // reached; the && binds before the ||.
        boolean tracksOrbit = orbit || finalWaypoint
                && !route.endBehavior().releasesControl() && (holding || reached);
        // Creative configurations smooth orbit and recovery speed through their own speed
        // reference.
        if (FixedWingSegmentSpeed.configuredCreative(settings)
                && (tracksOrbit || fixedWingSpeedRecovering)) {
            double now = vehicle.physicsTimeSeconds() >= 0.0
                    ? vehicle.physicsTimeSeconds() : vehicle.sampledNanos() * 1.0e-9d;
            speed = fixedWingCreativeOrbitSpeed.update(
                    settings, Math.max(0.0, actualForward), speed, now);
        }
        // The transition lives only while tracking an orbit without recovery; leaving that state
        // discards all orbit helpers.
        if (tracksOrbit && !fixedWingSpeedRecovering) {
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
            if (recovery.lengthSquared() < 1.0e-9d) recovery.set(0.0d, 0.0d, -1.0d);
            else recovery.normalize();
            // Target three seconds ahead along the current level heading, never above the
            // waypoint's height.
            recovery.mul(speed * 3.0d).add(position);
            recovery.y = Math.min(position.y, center.y);
            target = FixedWingGuidance.toward(settings, position, forward, recovery,
                    speed, actualForward);
        } else if (tracksOrbit) {
            fixedWingApproach = null;
            if (!orbit || settings.directOrbit() != null) fixedWingOrbitSpeed = null;
            // A reached non-orbit final waypoint starts holding by circling it.
            if (!orbit) holding = true;
            // Hold radius: with a direct orbit, the largest of 1, the capture radius and the
            // speed; otherwise the turn radius.
            double radius = settings.directOrbit() != null
                    ? Math.max(1.0d, Math.max(constants.captureRadius(), speed))
                    : FixedWingGuidance.turnRadius(guidanceSettings, speed);
            boolean clockwise = true;
            if (path.flightPreset()
                    instanceof NavigationProfileDefinition.OrbitFlightPreset circle) {
                if (Math.abs(circle.normalY()) < 0.999d) throw new IllegalArgumentException("fixed_wing_requires_horizontal_orbit");
                radius = circle.radius();
                clockwise = (circle.direction()
                        == NavigationProfileDefinition.OrbitDirection.CLOCKWISE) == (circle.normalY() > 0.0d);
                if (settings.directOrbit() == null) {
                    if (fixedWingOrbitSpeed == null) fixedWingOrbitSpeed = new FixedWingOrbitSpeed();
                    // Orbit speed is at least the planner's published speed, and at least the
                    // requested speed capped at 1.05 times rotation speed.
                    double published = fixedWingOrbitSpeed.planningSpeed(
                            requestedSpeed, Math.max(0.0, actualForward));
                    speed = Math.max(Math.min(requestedSpeed, settings.performance().vr() * 1.05d), published);
                }
            }
            double radialDistance = Math.hypot(position.x - center.x, position.z - center.z);
            // The exit decision is made once per waypoint.
            if (fixedWingExitWaypoint != waypointIndex) {
                fixedWingOrbitEntry = null;
                fixedWingExitWaypoint = waypointIndex;
                // Starting well inside the circle: fly out along the heading before entering the orbit.
                if (radialDistance < radius * 0.80d) {
                    Vector3d fallbackForward = new Vector3d(forward);
                    fallbackForward.y = 0.0d;
                    if (fallbackForward.lengthSquared() < 1.0e-9d) fallbackForward.set(0.0d, 0.0d, -1.0d);
                    else fallbackForward.normalize();
                    // The exit point is two turn radii ahead: a radius of 50 with a turn radius of
                    // 80 puts it 160 ahead, at the centre's height.
                    fixedWingExitPoint = new Vector3d(position).fma(
                            2.0d * Math.max(radius, FixedWingGuidance.turnRadius(guidanceSettings, speed)),
                            fallbackForward);
                    fixedWingExitPoint.y = center.y;
                } else fixedWingExitPoint = null;
            }
            // The exit point is dropped once the vehicle is within two seconds of travel of it.
            if (fixedWingExitPoint != null && Math.hypot(position.x - fixedWingExitPoint.x,
                    position.z - fixedWingExitPoint.z) < speed * 2.0d) fixedWingExitPoint = null;
            if (fixedWingExitPoint == null) {
                if (fixedWingOrbitEntry == null) fixedWingOrbitEntry = new FixedWingOrbitEntry();
                fixedWingOrbitEntry.angularRate(orientation(vehicle).transform(new Vector3d(
                        vehicle.bodyAngularVelocityX(), vehicle.bodyAngularVelocityY(),
                        vehicle.bodyAngularVelocityZ())).y);
                double arrivalSpeed = fixedWingOrbitSpeed == null
                        ? Double.NaN : fixedWingOrbitSpeed.arrivalSpeed(guidanceSettings, radius, requestedSpeed,
                        fixedWingOrbitEntry.entryRecovery(guidanceSettings));
                // Crossing limit: the larger of the requested speed capped at 1.05×vr and the
                // requested speed capped at the maneuver limit.
                double crossingLimit = Math.max(Math.min(requestedSpeed, settings.performance().vr() * 1.05d),
                        Math.min(requestedSpeed, settings.maneuver().speedLimit()));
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
            // Orbit speed planning overrides the target speed, using the remaining straight
            // distance unless an exit point is pending.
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
            double circleError = Math.hypot(radialDistance - radius, position.y - center.y);
            double feasible = fixedWingOrbitSpeed == null ? speed : fixedWingOrbitSpeed.selected();
            // Entering is reported while an exit is pending, while entry has not reached its orbit
            // stage, or while the circle error exceeds the capture radius.
            orbitTelemetry = new OrbitTelemetry(radius, radialDistance, circleError, requestedSpeed, Double.MAX_VALUE,
                    feasible, speed, tangent, speed, target.radiusLimited() ? "fixed_wing_radius_limited" : "fixed_wing_forward_flight",
                    speed, speed * speed / target.radius(), circleError, speed + 1.0e-6d < requestedSpeed,
                    false, 0.0d, 0.0d,
                    fixedWingExitPoint != null
                            || fixedWingOrbitEntry != null && !fixedWingOrbitEntry.stage().equals("orbit")
                            || circleError > constants.captureRadius(),
                    target.radius());
        } else {
            // An approach helper belongs to one waypoint, so a new leg gets a fresh one.
            if (fixedWingApproach == null || fixedWingApproachWaypoint != waypointIndex) {
                fixedWingApproach = new FixedWingApproach();
                fixedWingApproachWaypoint = waypointIndex;
            }
            // Deceleration is clamped to the range 0.1 to 1.
            double deceleration = Math.max(.1d,
                    Math.min(1.0d, constants.maximumBrakingDeceleration()));
            double arrivalSpeed = speed;
            // On the leg before touchdown, the arrival speed is planned so the vehicle can slow
            // down for the landing leg.
            if (settings.approachHeight() > 0
                    && route.endBehavior()
                    == NavigationProfileDefinition.EndBehavior.APPROACH_LANDING
                    && waypointIndex == route.paths().size() - 3
                    && !(route.paths().get(waypointIndex + 1).flightPreset()
                    instanceof NavigationProfileDefinition.OrbitFlightPreset)
                    && !route.paths().getLast().flightPreset().indefinite()) {
                Vector3d airborne = new Vector3d(center).sub(position);
                airborne.y = 0.0d;
                if (airborne.lengthSquared() > 1.0e-6d) {
                    airborne.normalize();
                    // Landing-leg cruise: the next path's throttled speed, at least 1.05×vr and
                    // capped by the current speed.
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
        // Continuing turns use moving-turn feedback instead of body-forward feedback.
        boolean continuingTurn = tracksOrbit
                ? fixedWingExitPoint == null && fixedWingOrbitEntry != null
                        && fixedWingOrbitEntry.retainsMovingTrim(guidanceSettings, velocity,
                        target.direction(), FixedWingLandingApproach.headingRate(vehicle, forward))
                : fixedWingApproach != null && fixedWingApproach.continuingTurn();
        Vector3d direction = fixedWingSpeedRecovering ? target.direction()
                : continuingTurn
                ? FixedWingGuidance.movingTurnFlightPathFeedback(settings, target.direction(),
                        forward, velocity, actualForward)
                : FixedWingGuidance.bodyForwardFlightPathFeedback(settings, target.direction(),
                        forward, velocity, actualForward);
        // While tracking an orbit, the circular reference smooths the nose and the turn
        // feed-forward.
        if (tracksOrbit && !fixedWingSpeedRecovering && fixedWingOrbitTransition != null) {
            fixedWingOrbitTransition.entryHandoff(fixedWingOrbitEntry != null && fixedWingOrbitEntry.referenceHandoff());
            FixedWingOrbitTransition.Reference circular = fixedWingOrbitTransition.reference(guidanceSettings,
                    forward, direction, Math.max(1.0d, Math.max(speed, Math.hypot(velocity.x, velocity.z))),
                    turn, fixedWingExitPoint == null && fixedWingOrbitEntry != null && fixedWingOrbitEntry.continuingTurn());
            direction = circular.nose();
            turn = circular.turn();
        }
        // Non-orbit legs with an approach helper pass the direction through its reference; during
        // speed recovery that reference is reset instead.
        if (!(path.flightPreset() instanceof NavigationProfileDefinition.OrbitFlightPreset)
                && fixedWingApproach != null) {
            if (fixedWingSpeedRecovering) fixedWingApproach.resetReference();
            else {
                direction = fixedWingApproach.reference(
                        guidanceSettings, forward, direction, speed);
                turn = fixedWingApproach.turn();
            }
        }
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
        // The velocity command is the body forward axis scaled by speed; the heading comes from
        // the flight command.
        Vector3d world = new Vector3d(body).mul(speed);
        resetBrakingEnvelope();
        // Under release control, reaching the final waypoint counts as arrived and complete;
        // otherwise nothing counts as arrived.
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

    /**
     * Jumps to a waypoint: clears every phase helper, records the entry, restarts the leg at the
     * vehicle, and sets manual selection.
     */
    public void selectWaypoint(int index, NavigationVehicleStateSnapshot vehicle) {
        Objects.requireNonNull(vehicle, "vehicle");
        if (index < 0 || index >= route.paths().size() || !vehicle.available()) {
            throw new IllegalArgumentException("invalid_waypoint_selection");
        }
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
        entryOrigins.enter(index, vehicle);
        route = entryOrigins.resolve(inputRoute, vehicle);
        fixedWingExitPoint = null;
        fixedWingExitWaypoint = -1;
        segmentStart = position(vehicle);
        lastDirectionWorld = waypoint(route.paths().get(index)).sub(segmentStart);
        if (lastDirectionWorld.lengthSquared() > 1.0e-18d) lastDirectionWorld.normalize();
        resetBrakingEnvelope();
        arrivalDwellTicks = 0;
        holding = false;
        orbitProgress = null;
        manualSelectionPending = true;
    }

    /**
     * Re-enters the final hold with the dwell already satisfied.
     */
    public void resumeFinalHold(NavigationVehicleStateSnapshot vehicle) {
        if (route.endBehavior().releasesControl()
                || route.paths().getLast().flightPreset().indefinite()) {
            throw new IllegalArgumentException("not_a_completed_hold_route");
        }
        selectWaypoint(route.paths().size() - 1, vehicle);
        holding = true;
        arrivalDwellTicks = constants.dwellTicks();
    }

    /**
     * Updates smooth guidance with position, velocity, heading, time, limits and the capture
     * radius.
     */
    private void updateSmooth(
            NavigationVehicleStateSnapshot vehicle,
            NavigationProfileDefinition.PathEntry path,
            NavigationProfileDefinition.SmoothDirectFlightPreset preset
    ) {
        if (smoothGuidance == null) smoothGuidance = new SmoothDirectGuidance();
        double time = Double.isFinite(targetObservationTime)
                ? targetObservationTime
                : vehicle.physicsTimeSeconds() >= 0.0 ? vehicle.physicsTimeSeconds() : vehicle.sampledNanos() * 1.0E-9;
        // Maximum speed is the norm of each axis's larger limit, scaled by throttle/15; limits 10,
        // 5 and 10 at throttle 15 give 15.
        double maximum = Math.sqrt(
                Math.pow(Math.max(linearSettings.x().positiveLimit(), linearSettings.x().negativeLimit()), 2)
                        + Math.pow(Math.max(linearSettings.y().positiveLimit(), linearSettings.y().negativeLimit()), 2)
                        + Math.pow(Math.max(linearSettings.z().positiveLimit(), linearSettings.z().negativeLimit()), 2)
        ) * path.linearVelocityThrottle() / 15.0;
        FollowHeadingGuidance.Limits limits = flightTerminalSettings == null
                || path.attitudeControl() != NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL
                ? null
                : new FollowHeadingGuidance.Limits(
                        flightTerminalSettings,
                        orientation(vehicle),
                        path.angularVelocityThrottle() / 15.0,
                        orientation(vehicle).transform(new Vector3d(
                                vehicle.bodyAngularVelocityX(),
                                vehicle.bodyAngularVelocityY(),
                                vehicle.bodyAngularVelocityZ()
                        ))
                );
        smoothOutput = smoothGuidance.update(
                waypoint(path),
                preset.cruiseAltitude(),
                position(vehicle),
                new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ()),
                orientation(vehicle).transform(forwardVector(bodyForward)),
                time,
                maximum,
                directionPreservingTarget(
                        forwardVector(bodyForward), linearSettings.x(), linearSettings.y(),
                        linearSettings.z(), path.linearVelocityThrottle(), 1.0
                ).length(),
                constants.captureRadius(),
                limits
        );
    }

    /**
     * General follow: guidance tracks a moving target within the limits, and the command is
     * guidance's velocity in body axes.
     */
    private NavigationRouteFollower.Output updateFollow(
            NavigationVehicleStateSnapshot vehicle,
            NavigationProfileDefinition.PathEntry path,
            boolean advanced
    ) {
        resetBrakingEnvelope();
        holding = false;
        arrivalDwellTicks = 0;
        orbitProgress = null;
        orbitTelemetry = null;
        if (followGuidance == null) followGuidance = new FollowTrajectoryGuidance();
        double time = Double.isFinite(targetObservationTime)
                ? targetObservationTime
                : vehicle.physicsTimeSeconds() >= 0.0
                ? vehicle.physicsTimeSeconds()
                : vehicle.sampledNanos() * 1.0E-9;
        double maximum = Math.sqrt(Math.pow(
                Math.max(linearSettings.x().positiveLimit(), linearSettings.x().negativeLimit()), 2)
                + Math.pow(Math.max(linearSettings.y().positiveLimit(), linearSettings.y().negativeLimit()), 2)
                + Math.pow(Math.max(linearSettings.z().positiveLimit(), linearSettings.z().negativeLimit()), 2))
                * path.linearVelocityThrottle() / 15.0;
        FollowHeadingGuidance.Limits turnLimits = flightTerminalSettings == null
                || path.attitudeControl()
                != NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL
                ? null
                : new FollowHeadingGuidance.Limits(
                        flightTerminalSettings,
                        orientation(vehicle),
                        path.angularVelocityThrottle() / 15.0,
                        orientation(vehicle).transform(new Vector3d(
                                vehicle.bodyAngularVelocityX(),
                                vehicle.bodyAngularVelocityY(),
                                vehicle.bodyAngularVelocityZ()
                        ))
                );
        followOutput = followGuidance.update(
                waypoint(path),
                position(vehicle),
                new Vector3d(vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ()),
                time,
                maximum,
                world -> {
                    Vector3d body = vehicle.worldToBody(world.x, world.y, world.z);
                    Vector3d cap = directionPreservingTarget(
                            body, linearSettings.x(), linearSettings.y(),
                            linearSettings.z(), path.linearVelocityThrottle(), 1.0);
                    if (body.lengthSquared() > cap.lengthSquared() && body.lengthSquared() > 1.0E-9) {
                        body.mul(cap.length() / body.length());
                    }
                    return orientation(vehicle).transform(body);
                },
                world -> directionalProportionalGain(
                        vehicle.worldToBody(world.x, world.y, world.z),
                        linearSettings.x(), linearSettings.y(), linearSettings.z()
                ),
                turnLimits
        );
        Vector3d velocity = vehicle.worldToBody(
                followOutput.velocity().x,
                followOutput.velocity().y,
                followOutput.velocity().z
        );
        Vector3d direction = followOutput.direction();
        if (direction.lengthSquared() > 1.0E-9) lastDirectionWorld.set(direction);
        Vector3d directionBody = vehicle.worldToBody(
                lastDirectionWorld.x, lastDirectionWorld.y, lastDirectionWorld.z);
        NavigationControlCommand.Direction flightTarget =
                flightDirection(vehicle, path, directionBody, false, false);
        if (flightTarget.tracking() && turnLimits != null) {
            flightTarget = flightTarget.withTurnMotion(followOutput.turnMotion());
        }
        AttitudeGuidance attitude = flightTarget.tracking()
                ? flightAttitude(vehicle, flightTarget)
                : attitudeTarget(vehicle, path, lastDirectionWorld);
        Vector3d angular = attitude.bodyAngularVelocity();
        // Distance is reported as the tracking error, with no arrival or braking.
        return new NavigationRouteFollower.Output(
                velocity.x, velocity.y, velocity.z, angular.x, angular.y, angular.z,
                waypointIndex, waypointIndex == route.paths().size() - 1, advanced,
                false, false, false, false, false,
                vehicle.worldSpeed() <= constants.arrivalSpeedTolerance(),
                attitude.settled(), false, followOutput.telemetry().trackingError(),
                0.0, 0.0, 0.0, 0.0, false, velocity.length(), 0, flightTarget
        );
    }

    private void clearFixedWingFollow() {
        fixedWingFollowWait = null;
        fixedWingFollowPlan = null;
        fixedWingFollowTransition = null;
        fixedWingFollowSpeed = new FixedWingSpeedReference();
    }

    /**
     * Fixed-wing follow: tracks the target until the planner decides to wait, then circles through
     * updateFixedWing.
     */
    private NavigationRouteFollower.Output updateFixedWingFollow(
            NavigationVehicleStateSnapshot vehicle,
            NavigationProfileDefinition.PathEntry path,
            boolean advanced,
            FixedWingGuidance.Settings settings
    ) {
        holding = false;
        arrivalDwellTicks = 0;
        orbitProgress = null;
        double cruise = fixedWingCruiseSpeed(path, settings);
        // The speed floor never exceeds cruise.
        double minimum = settings.performance().vr() * 1.05;
        double speedFloor = Math.min(cruise, minimum);
        Vector3d position = position(vehicle);
        Vector3d forward = orientation(vehicle).transform(forwardVector(bodyForward));
        Vector3d worldVelocity = new Vector3d(
                vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
        double actual = Math.max(0.0, fixedWingForwardSpeed(vehicle));
        if (fixedWingFollowWait == null) {
            followGuidance = new FollowTrajectoryGuidance();
            fixedWingFollowWait = new FixedWingFollowWait();
        }
        double time = Double.isFinite(targetObservationTime)
                ? targetObservationTime
                : vehicle.physicsTimeSeconds() >= 0.0
                ? vehicle.physicsTimeSeconds()
                : vehicle.sampledNanos() * 1.0E-9;
        // Look-ahead covers at least two seconds, or the response time if that is longer, at the
        // larger of minimum and actual speed, and is never below the capture radius; 25 and 3 give
        // 75.
        double response = FixedWingTurnGuidance.responseSeconds(settings, Math.max(minimum, actual));
        double lookAhead = Math.max(
                constants.captureRadius(),
                Math.max(minimum, actual) * (Double.isFinite(response) ? Math.max(2.0, response) : 2.0)
        );
        followOutput = followGuidance.updateFixedWing(
                waypoint(path), position, worldVelocity, time, cruise, lookAhead,
                constants.captureRadius()
        );
        // Bank is capped at 75 degrees.
        double bank = Math.min(Math.toRadians(75.0), Math.toRadians(settings.bankDegrees()));
        // Circle speed is v1 raised for the bank load factor; v1 15 at 60 degrees gives about
        // 23.2.
        double circleSpeed = Math.min(
                cruise,
                Math.max(minimum, settings.performance().v1() * Math.sqrt(1.2 / Math.cos(bank)))
        );
        // Radius is 1.2 v²/(g tan bank); 23.2 at 60 degrees with g 9.81 gives about 38.
        double radius = Math.max(
                constants.captureRadius(),
                1.2 * circleSpeed * circleSpeed / Math.max(0.01, settings.gravity() * Math.tan(bank))
        );
        FixedWingFollowWait.Plan previous = fixedWingFollowPlan;
        fixedWingFollowPlan = fixedWingFollowWait.update(
                waypoint(path), position, forward, time, minimum, radius,
                followGuidance.horizontalTargetSpeed(), followOutput.telemetry().sampleInterval(),
                followOutput.telemetry().resets(), constants.captureRadius()
        );
        boolean wasWaiting = previous != null && previous.waiting();
        if (fixedWingFollowPlan.waiting()) {
            if (!wasWaiting) {
                // Entering the wait: drop the orbit state and seed a fresh transition from the follow turn.
                fixedWingOrbitEntry = null;
                fixedWingOrbitSpeed = null;
                fixedWingExitPoint = null;
                fixedWingExitWaypoint = -1;
                fixedWingOrbitTransition = new FixedWingOrbitTransition();
                fixedWingOrbitTransition.advance(
                        vehicle.physicsTimeSeconds(), vehicle.sampledNanos(),
                        fixedWingFollowPlan.center(), waypointIndex,
                        constants.arrivalPositionTolerance()
                );
                // The new orbit transition continues from the follow transition's accepted
                // reference when one exists.
                seedFollowTransition(fixedWingOrbitTransition, fixedWingFollowTransition, vehicle, forward);
            }
            // Fly the wait circle through the regular fixed-wing path, centred on the plan's circle.
            Vector3d center = fixedWingFollowPlan.center();
            // A synthetic horizontal orbit with an upward normal, so its direction passes through
            // updateFixedWing unchanged.
            NavigationProfileDefinition.OrbitFlightPreset orbit = new NavigationProfileDefinition.OrbitFlightPreset(
                    fixedWingFollowPlan.radius(),
                    fixedWingFollowPlan.clockwise()
                            ? NavigationProfileDefinition.OrbitDirection.CLOCKWISE
                            : NavigationProfileDefinition.OrbitDirection.COUNTERCLOCKWISE,
                    0.0, 1.0, 0.0
            );
            NavigationProfileDefinition.PathEntry waitingPath = new NavigationProfileDefinition.PathEntry(
                    new NavigationProfileDefinition.Waypoint(center.x, center.y, center.z),
                    path.pitch(), path.roll(), path.yaw(), path.linearVelocityThrottle(),
                    path.angularVelocityThrottle(), Optional.empty(), Optional.empty(),
                    Optional.empty(), orbit, Optional.empty(), path.attitudeControl()
            );
            return updateFixedWing(vehicle, waitingPath, advanced, settings);
        }
        // When leaving the wait, the follow transition is seeded from the orbit transition.
        if (fixedWingFollowTransition == null || wasWaiting) {
            fixedWingFollowTransition = new FixedWingOrbitTransition();
            fixedWingFollowTransition.advance(
                    vehicle.physicsTimeSeconds(), vehicle.sampledNanos(), fixedWingDepartureOrigin,
                    waypointIndex, constants.arrivalPositionTolerance()
            );
            seedFollowTransition(
                    fixedWingFollowTransition,
                    wasWaiting ? fixedWingOrbitTransition : null,
                    vehicle,
                    forward
            );
        }
        fixedWingOrbitTransition = null;
        fixedWingOrbitEntry = null;
        fixedWingOrbitSpeed = null;
        fixedWingExitPoint = null;
        fixedWingExitWaypoint = -1;
        fixedWingApproach = null;
        orbitTelemetry = null;

        // Speed follows guidance's request, kept between the floor and cruise.
        double speed = Math.max(
                speedFloor,
                Math.min(cruise, followOutput.telemetry().requestedSpeed())
        );
        double angle = Math.abs(FixedWingGuidance.headingError(forward, followOutput.direction()));
        // Pursuit curvature is 2 sin(angle)/look-ahead; 30 degrees with 75 gives 1/75.
        double curvature = 2.0 * Math.sin(Math.min(Math.PI / 2.0, angle)) / Math.max(1.0, lookAhead);
        if (curvature > 1.0E-6) {
            speed = Math.max(speedFloor, Math.min(
                    speed,
                    FixedWingOrbitSpeed.choose(settings, 1.0 / curvature, cruise)
            ));
        }
        // The speed reference smooths the result.
        speed = Math.min(cruise, Math.max(
                speedFloor,
                fixedWingFollowSpeed.update(
                        settings, actual, speed,
                        vehicle.physicsTimeSeconds() >= 0.0
                                ? vehicle.physicsTimeSeconds()
                                : vehicle.sampledNanos() * 1.0E-9
                )
        ));
        fixedWingSpeedRecovering = fixedWingAirspeedLimited
                || actual < settings.performance().vr()
                * (fixedWingSpeedRecovering ? 0.99 : 0.95);
        double bankLimit = Math.toDegrees(FixedWingGuidance.bankLimitRadians(
                settings, Math.min(speed, actual)));
        settings = settings.withLimits(bankLimit, settings.climbDegrees());
        Vector3d aim = new Vector3d(position).fma(lookAhead, followOutput.direction());
        // During recovery the aim is three seconds along the level nose, never above the target's
        // height.
        if (fixedWingSpeedRecovering) {
            aim.set(forward.x, 0.0, forward.z);
            if (aim.lengthSquared() < 1.0E-9) aim.set(1.0, 0.0, 0.0);
            aim.normalize().mul(speed * 3.0).add(position);
            aim.y = Math.min(position.y, waypoint(path).y);
        }
        FixedWingGuidance.Target guidance = FixedWingGuidance.toward(
                settings, position, forward, aim, speed, actual);
        Vector3d nose = fixedWingSpeedRecovering
                ? guidance.direction()
                : FixedWingGuidance.bodyForwardFlightPathFeedback(
                        settings, guidance.direction(), forward, worldVelocity, actual);
        // Turn rate is the heading error over the response time, within the rate limit; bank
        // follows from rate and speed, so 25 and 0.2 give about 27 degrees.
        double rateLimit = FixedWingTurnGuidance.rateLimit(settings, Math.max(speed, actual));
        double rate = Math.max(
                -rateLimit,
                Math.min(
                        rateLimit,
                        FixedWingGuidance.headingError(forward, nose)
                                / FixedWingTurnGuidance.responseSeconds(settings, Math.max(speed, actual))
                )
        );
        FixedWingGuidance.OrbitFeedForward turn = new FixedWingGuidance.OrbitFeedForward(
                rate,
                -Math.atan2(Math.max(speed, actual) * rate, settings.gravity())
        );
        fixedWingFollowTransition.advance(
                vehicle.physicsTimeSeconds(), vehicle.sampledNanos(), fixedWingDepartureOrigin,
                waypointIndex, constants.arrivalPositionTolerance()
        );
        if (fixedWingSpeedRecovering) {
            fixedWingFollowTransition.resetTurn();
            turn = FixedWingGuidance.OrbitFeedForward.NONE;
        } else {
            FixedWingOrbitTransition.Reference reference =
                    fixedWingFollowTransition.reference(settings, forward, nose, Math.max(speed, actual), turn, false);
            nose = reference.nose();
            turn = reference.turn();
        }
        lastDirectionWorld.set(nose);
        NavigationControlCommand.Direction target = new NavigationControlCommand.Direction(
                true, nose.x, nose.y, nose.z,
                path.angularVelocityThrottle() / 15.0, false, bankLimit,
                turn.turnRateWorldY(), turn.bankRadians()
        ).withManeuverRecovery(settings.directOrbit() == null);
        Vector3d velocity = forwardVector(bodyForward).mul(speed);
        resetBrakingEnvelope();
        return new NavigationRouteFollower.Output(
                velocity.x, velocity.y, velocity.z, 0.0, 0.0, 0.0,
                waypointIndex, waypointIndex == route.paths().size() - 1, advanced,
                false, false, false, false, false, false,
                flightAttitude(vehicle, target).settled(), false,
                position.distance(waypoint(path)), actual,
                constants.maximumBrakingDeceleration(), 0.0, 0.0, false,
                speed, 0, target);
    }

    /**
     * Seeds a transition from the previous transition's accepted reference when there is one,
     * otherwise from the vehicle's attitude and rates.
     */
    private void seedFollowTransition(
            FixedWingOrbitTransition next,
            FixedWingOrbitTransition previous,
            NavigationVehicleStateSnapshot vehicle,
            Vector3d forward
    ) {
        FixedWingOrbitTransition.Reference accepted =
                previous == null ? null : previous.acceptedReference();
        double bank = -rollRadians(forward, orientation(vehicle).transform(new Vector3d(0.0, 1.0, 0.0)));
        Vector3d omega = new Vector3d(
                vehicle.bodyAngularVelocityX(),
                vehicle.bodyAngularVelocityY(),
                vehicle.bodyAngularVelocityZ()
        );
        double rate = orientation(vehicle).transform(new Vector3d(omega)).y;
        next.resume(
                accepted == null ? forward : accepted.nose(),
                accepted == null ? bank : accepted.turn().bankRadians(),
                omega.dot(forwardVector(bodyForward)),
                accepted == null ? rate : accepted.turn().turnRateWorldY(),
                vehicle.physicsTimeSeconds(),
                vehicle.sampledNanos()
        );
    }

    /**
     * General orbit: computes the nearest circle point, tracking and feed-forward. Direct-force
     * thrust uses CreativeOrbitGuidance; everything else uses NavigationOrbitGuidance.
     */
    private Output updateOrbit(
        NavigationVehicleStateSnapshot vehicle,
        NavigationProfileDefinition.PathEntry path,
        NavigationProfileDefinition.OrbitFlightPreset orbit,
        boolean advanced,
        NavigationThrustSnapshot thrust,
        int velocityController,
        ace.flight.navigation.CreativeOrbitGuidance.Limits directLimits
    ) {
        holding = false;
        arrivalDwellTicks = 0;
        Vector3d center = waypoint(path);
        Vector3d currentPosition = position(vehicle);
        Vector3d normal = new Vector3d(orbit.normalX(), orbit.normalY(), orbit.normalZ()).normalize();
        Vector3d radial = projectPerpendicular(new Vector3d(currentPosition).sub(center), normal);
        // At the exact center there is no nearest point: reuse the stored entry radial, or pick
        // any unit vector perpendicular to the normal on first entry.
        if (radial.lengthSquared() <= 1.0E-18) {
            radial = orbitProgress == null ? perpendicularUnit(normal) : orbitProgress.entryRadial();
        } else {
            radial.normalize();
        }
        Vector3d nearest = new Vector3d(radial).mul(orbit.radius()).add(center);
        double circleDistance = nearest.distance(currentPosition);
        // Capture radius is limited to 10% of the orbit radius, so radius 40 with a capture radius
        // of 5 gives 4; the recapture distance is then 20.
        double captureRadius = Math.min(constants.captureRadius(), orbit.radius() * 0.1);
        double recaptureRadius = Math.max(captureRadius * 4.0, orbit.radius() * 0.5);
        if (orbitProgress == null) {
            orbitProgress = new OrbitProgress(false, radial.x, radial.y, radial.z);
            resetBrakingEnvelope();
        } else if (orbitProgress.orbiting() && circleDistance > recaptureRadius) {
            NavigationOrbitGuidance.TrackingUpdate tracking = NavigationOrbitGuidance.updateTracking(
                orbitProgress.trackingState(),
                orbitProgress.speedLimit(),
                orbitProgress.speedLimit(),
                vehicle.worldSpeed(),
                circleDistance,
                NavigationOrbitGuidance.trackingTolerance(
                    constants.arrivalPositionTolerance(),
                    orbit.radius()
                )
            );
            orbitProgress = new OrbitProgress(
                false,
                radial.x,
                radial.y,
                radial.z,
                tracking.speedLimit(),
                tracking.state(),
                orbitProgress.geometrySample()
            );
        }
        resetBrakingEnvelope();
        // The tangent is radial × normal, reversed for counter-clockwise orbits.
        Vector3d tangent = radial.cross(normal, new Vector3d());
        if (orbit.direction() == NavigationProfileDefinition.OrbitDirection.COUNTERCLOCKWISE) {
            tangent.negate();
        }
        Vector3d speedBasis = vehicle.worldToBody(tangent.x, tangent.y, tangent.z);
        double cruiseSpeed = directionPreservingTarget(
            speedBasis,
            linearSettings.x(),
            linearSettings.y(),
            linearSettings.z(),
            path.linearVelocityThrottle(),
            1.0
        ).length();
        // turnSign sets the sense of the feed-forward rotation about the orbit normal.
        double turnSign = orbit.direction() == NavigationProfileDefinition.OrbitDirection.CLOCKWISE
            ? -1.0
            : 1.0;
        Vector3d turnPerSpeed = new Vector3d(normal).mul(turnSign / orbit.radius());
        Vector3d followedTurnBody = velocityDirectionRateBody(vehicle, path, turnPerSpeed, tangent);
        double angularSpeedLimit = Double.MAX_VALUE;

        // CUSTOM attitude caps speed so that the turn rate fits within the angular limits.
        if (path.attitudeControl() == NavigationProfileDefinition.AttitudeControl.CUSTOM
            && followedTurnBody.lengthSquared() > 1.0E-18) {
            angularSpeedLimit = directionPreservingTarget(
                followedTurnBody,
                angularSettings.x(),
                angularSettings.y(),
                angularSettings.z(),
                path.angularVelocityThrottle(),
                1.0
            ).length() / followedTurnBody.length();
        }
        // Direct force needs the thrust snapshot to belong to this exact vehicle snapshot.
        if (thrust != null && thrust.available()
            && thrust.directForce() && thrust.vehicle() == vehicle
            && (path.attitudeControl() == NavigationProfileDefinition.AttitudeControl.CUSTOM
                || directLimits != null)) {
            boolean follow = path.attitudeControl()
                == NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL;
            boolean turning = follow || followedTurnBody.lengthSquared() > 1.0E-18;
            ace.flight.navigation.CreativeOrbitGuidance.Limits limits = follow
                ? directLimits
                : new ace.flight.navigation.CreativeOrbitGuidance.Limits(
                    turning
                        ? angularSpeedLimit / orbit.radius()
                            / (path.angularVelocityThrottle() / 15.0)
                        : 0.0,
                    Double.MAX_VALUE
                );
            var command = new ace.flight.navigation.CreativeOrbitGuidance.Command(
                center.x, center.y, center.z, orbit.radius(),
                orbit.direction() == NavigationProfileDefinition.OrbitDirection.CLOCKWISE,
                cruiseSpeed, path.angularVelocityThrottle() / 15.0, limits,
                normal.x, normal.y, normal.z,
                follow
                    ? ace.flight.navigation.CreativeOrbitGuidance.Mode.FOLLOW_TERMINAL
                    : ace.flight.navigation.CreativeOrbitGuidance.Mode.CUSTOM,
                turning
            );
            // CUSTOM orbits add automatic pitch and yaw axes.
            if (!follow) {
                command = command.withAutomaticAxes(
                    new ace.flight.navigation.CreativeOrbitGuidance.AutomaticAxes(
                        path.pitch() == NavigationProfileDefinition.VelocityDirection.INSTANCE,
                        path.yaw() == NavigationProfileDefinition.VelocityDirection.INSTANCE,
                        path.yaw() instanceof NavigationProfileDefinition.FixedAngle fixed
                            ? Double.valueOf(Math.toRadians(fixed.degrees())) : null
                    )
                );
            }
            Vector3d turnWorld = orientation(vehicle).transform(new Vector3d(followedTurnBody));
            command = command.withGeneralLimits(
                path.linearVelocityThrottle() / 15.0,
                new ace.flight.navigation.CreativeOrbitGuidance.TurnDemand(
                    turnWorld.x, turnWorld.y, turnWorld.z
                )
            );
            // Bound the commanded velocity by the per-axis linear limits of the motion profile.
            command = ace.flight.navigation.CreativeOrbitGuidance.limitVelocity(
                command,
                vehicle,
                new Vector3d(
                    linearSettings.x().positiveLimit(),
                    linearSettings.y().positiveLimit(),
                    linearSettings.z().positiveLimit()
                ),
                new Vector3d(
                    linearSettings.x().negativeLimit(),
                    linearSettings.y().negativeLimit(),
                    linearSettings.z().negativeLimit()
                )
            );
            var sample = ace.flight.navigation.CreativeOrbitGuidance.sample(command, vehicle);
            // Plane error is the vehicle's offset along the orbit normal.
            double planeError = new Vector3d(currentPosition).sub(center).dot(normal);
            double error = Math.hypot(sample.distance() - orbit.radius(), planeError);
            double actualTangent = new Vector3d(
                vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ()
            ).dot(tangent);
            boolean entering = error > captureRadius;
            orbitProgress = new OrbitProgress(!entering, radial.x, radial.y, radial.z);
            lastDirectionWorld.set(tangent);
            NavigationControlCommand.Direction flight = sample.direction();
            AttitudeGuidance attitude = follow
                ? flightAttitude(vehicle, flight)
                : attitudeTarget(
                    vehicle,
                    path,
                    velocityDirectionWorld(vehicle, lastDirectionWorld),
                    new Vector3d(normal).mul(
                        turnSign * actualTangent / Math.max(sample.distance(), orbit.radius() * 0.1)
                    )
                );
            Vector3d velocity = vehicle.worldToBody(
                sample.velocity().x, sample.velocity().y, sample.velocity().z
            );
            Vector3d angular = attitude.bodyAngularVelocity();
            orbitTelemetry = new OrbitTelemetry(
                orbit.radius(), sample.distance(), error, cruiseSpeed,
                Double.MAX_VALUE, command.feasibleSpeed(), command.feasibleSpeed(),
                actualTangent, command.feasibleSpeed(), "creative_direct_force",
                command.feasibleSpeed(), -sample.acceleration().dot(sample.radial()),
                error, command.feasibleSpeed() < cruiseSpeed, false, 0.0, 0.0,
                entering, orbit.radius()
            );
            return new Output(
                velocity.x, velocity.y, velocity.z, angular.x, angular.y, angular.z,
                waypointIndex, waypointIndex == route.paths().size() - 1, advanced, false,
                false, false, false, false, false, attitude.settled(), false,
                currentPosition.distance(center), 0.0, constants.maximumBrakingDeceleration(),
                0.0, 0.0, false, sample.velocity().length(), 0, flight, command
            );
        }
        // Actual radius is measured in the orbit plane.
        double actualRadius = projectPerpendicular(new Vector3d(currentPosition).sub(center), normal).length();
        OrbitGeometrySample geometry = OrbitGeometrySample.sample(
            vehicle,
            center,
            normal,
            radial,
            actualRadius,
            orbitProgress.geometrySample()
        );
        Vector3d trackingVelocity = geometry.transverseVelocity(radial, normal);
        // Predicted error looks half a second ahead.
        double predictedError = new Vector3d(nearest)
            .sub(currentPosition)
            .sub(new Vector3d(trackingVelocity).mul(0.5))
            .length();
        double signedTangentSpeed = new Vector3d(
            vehicle.worldVelocityX(),
            vehicle.worldVelocityY(),
            vehicle.worldVelocityZ()
        ).dot(tangent);
        // Entry continues until the orbit is captured with a forward tangent speed.
        boolean entering = !orbitProgress.orbiting()
            && (Math.max(circleDistance, predictedError) > captureRadius
                || signedTangentSpeed < -constants.velocityDirectionMinimumSpeed());
        NavigationOrbitGuidance.Result guidance = NavigationOrbitGuidance.solve(
            vehicle,
            linearSettings,
            path.linearVelocityThrottle(),
            Math.min(cruiseSpeed, angularSpeedLimit),
            orbit.radius(),
            actualRadius,
            radial,
            tangent,
            new Vector3d(nearest).sub(currentPosition),
            constants.arrivalPositionTolerance(),
            orbitProgress.speedLimit(),
            thrust,
            velocityController,
            orbitProgress.trackingState(),
            geometry.differentiated() ? trackingVelocity : null,
            entering
        );
        orbitProgress = new OrbitProgress(
            !entering,
            radial.x,
            radial.y,
            radial.z,
            guidance.trackingLimit(),
            guidance.trackingState(),
            geometry
        );
        // Feed-forward uses the actual tangent speed over the radius.
        Vector3d orbitAngularFeedForward = new Vector3d(normal).mul(
            turnSign * guidance.actualTangentSpeed()
                / (entering ? Math.max(orbit.radius(), actualRadius) : Math.max(actualRadius, 1.0E-9))
        );
        orbitTelemetry = new OrbitTelemetry(
            orbit.radius(),
            actualRadius,
            guidance.circleError(),
            cruiseSpeed,
            angularSpeedLimit,
            guidance.feasibleSpeed(),
            guidance.trackingLimit(),
            guidance.actualTangentSpeed(),
            guidance.targetTangentSpeed(),
            guidance.thrustState(),
            guidance.thrustSpeedLimit(),
            guidance.centripetalAcceleration(),
            guidance.predictedError(),
            guidance.trackingState().slowing(),
            geometry.differentiated(),
            geometry.radialSpeed(),
            geometry.planeSpeed(),
            entering,
            orbit.radius()
        );
        Vector3d limited = guidance.command();
        lastDirectionWorld.set(tangent);
        LinearGuidance linear = new LinearGuidance(
            limited,
            0.0,
            constants.maximumBrakingDeceleration(),
            0.0,
            0.0,
            limited.length()
        );
        NavigationControlCommand.Direction flightTarget = flightDirection(
            vehicle,
            path,
            guidance.geometricDirectionBody(),
            false,
            false
        );
        AttitudeGuidance attitude = flightTarget.tracking()
            ? flightAttitude(vehicle, flightTarget)
            : attitudeTarget(
                vehicle,
                path,
                velocityDirectionWorld(vehicle, lastDirectionWorld),
                orbitAngularFeedForward
            );
        Vector3d velocity = linear.bodyVelocity();
        Vector3d angular = attitude.bodyAngularVelocity();
        return new Output(
            velocity.x, velocity.y, velocity.z, angular.x, angular.y, angular.z,
            waypointIndex, waypointIndex == route.paths().size() - 1, advanced, false, false,
            false, false, false,
            vehicle.worldSpeed() <= constants.arrivalSpeedTolerance(), attitude.settled(),
            false, currentPosition.distance(center), linear.approachSpeed(),
            linear.availableBrakingDeceleration(), linear.responseDistance(),
            linear.stoppingDistance(), brakingActive,
            linear.targetSpeed(),
            0,
            flightTarget
        );
    }

    /**
     * Settled requires the nose within tolerance and a small angular rate; no angular velocity is
     * commanded.
     */
    private AttitudeGuidance flightAttitude(
        NavigationVehicleStateSnapshot vehicle,
        NavigationControlCommand.Direction target
    ) {
        Vector3d forward = orientation(vehicle).transform(forwardVector(bodyForward));
        double dot = forward.dot(target.x(), target.y(), target.z());
        double rate = Math.hypot(
            Math.hypot(vehicle.bodyAngularVelocityX(), vehicle.bodyAngularVelocityY()),
            vehicle.bodyAngularVelocityZ()
        );
        return new AttitudeGuidance(
            new Vector3d(),
            dot >= Math.cos(constants.attitudeToleranceRadians())
                && rate <= constants.arrivalStopAngularSpeedTolerance()
        );
    }

    /** Builds the flight-terminal direction command; inherits unless the path follows a flight terminal. */
    private NavigationControlCommand.Direction flightDirection(
        NavigationVehicleStateSnapshot vehicle,
        NavigationProfileDefinition.PathEntry path,
        Vector3d desiredBodyVelocity,
        boolean hovering,
        boolean captured
    ) {
        if (path.attitudeControl()
            != NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL) {
            return NavigationControlCommand.Direction.INHERIT;
        }
        // Falls back to the last direction.
        Vector3d direction = new Vector3d(lastDirectionWorld);
        // A captured endpoint keeps its last heading instead of following the desired velocity.
        if (!captured && desiredBodyVelocity.lengthSquared() > 1.0E-18) {
            direction = orientation(vehicle)
                .transform(new Vector3d(desiredBodyVelocity))
                .normalize();
            lastDirectionWorld.set(direction);
        }
        if (direction.lengthSquared() <= 1.0E-18) {
            direction = orientation(vehicle).transform(forwardVector(bodyForward));
        }
        // While hovering, keep only the horizontal heading, falling back to body forward and then -Z.
        if (hovering) {
            direction.y = 0.0;
            if (direction.lengthSquared() <= 1.0E-18) {
                direction = orientation(vehicle).transform(forwardVector(bodyForward));
                direction.y = 0.0;
                if (direction.lengthSquared() <= 1.0E-18) {
                    direction.set(0.0, 0.0, -1.0);
                }
            }
        }
        direction.normalize();
        return new NavigationControlCommand.Direction(
            true,
            direction.x,
            direction.y,
            direction.z,
            path.angularVelocityThrottle() / 15.0,
            hovering
        );
    }

    /**
     * Swept capture: takes the closest point on the segment flown since the previous tick. With a
     * move from (0,0,0) to (0,0,−40), a target at (3,0,−20) and a capture radius of 5, the closest
     * point is (0,0,−20), 3 away, so the target counts as captured.
     */
    private boolean fixedWingCaptured(Vector3d position, Vector3d target) {
        if (position.distance(target) <= constants.captureRadius()) {
            return true;
        }
        if (fixedWingCaptureStart == null) {
            return false;
        }
        Vector3d step = new Vector3d(position).sub(fixedWingCaptureStart);
        double lengthSquared = step.lengthSquared();
        if (lengthSquared < 1.0E-12) {
            return false;
        }
        double fraction = clamp(
            new Vector3d(target).sub(fixedWingCaptureStart).dot(step) / lengthSquared,
            0.0,
            1.0
        );
        return new Vector3d(fixedWingCaptureStart)
            .fma(fraction, step)
            .distance(target) <= constants.captureRadius();
    }

    /**
     * Capture or pass. On a leg from (0,0,0) to (0,0,−100) with a capture radius of 5, a vehicle
     * at (3,0,−110) has passed the end within the corridor; at (8,0,−110) it has not.
     */
    private boolean capturedOrPassed(Vector3d currentPosition, Vector3d target) {
        if (currentPosition.distance(target) <= constants.captureRadius()) {
            return true;
        }
        Vector3d segment = new Vector3d(target).sub(segmentStart);
        double segmentLengthSquared = segment.lengthSquared();
        // A zero-length leg counts as passed.
        if (segmentLengthSquared <= 1.0E-18) {
            return true;
        }
        // Past the segment end, the target counts as passed only within the capture corridor.
        Vector3d fromStart = new Vector3d(currentPosition).sub(segmentStart);
        double along = fromStart.dot(segment) / segmentLengthSquared;
        if (along < 1.0) {
            return false;
        }
        Vector3d crossTrack = fromStart.sub(new Vector3d(segment).mul(along));
        double corridor = constants.captureRadius();
        return crossTrack.lengthSquared() <= corridor * corridor;
    }

    /**
     * Computes the velocity toward the target and brakes only for a final stop.
     */
    private LinearGuidance linearTarget(
        NavigationVehicleStateSnapshot vehicle,
        Vector3d targetWorld,
        Vector3d deltaWorld,
        int throttle,
        boolean finalWaypoint
    ) {
        if (deltaWorld.lengthSquared() <= 1.0E-18) {
            resetBrakingEnvelope();
            return LinearGuidance.stopped();
        }
        Vector3d directionWorld = new Vector3d(deltaWorld).normalize();
        Vector3d directionBody = vehicle.worldToBody(deltaWorld.x, deltaWorld.y, deltaWorld.z)
            .normalize();
        Vector3d cruiseTarget = directionPreservingTarget(
            directionBody,
            linearSettings.x(),
            linearSettings.y(),
            linearSettings.z(),
            throttle,
            1.0
        );
        double cruiseSpeed = cruiseTarget.length();
        double approachSpeed = approachSpeed(vehicle, directionWorld);
        // Non-final legs, or legs with zero cruise speed, cruise without braking.
        if (!finalWaypoint || cruiseSpeed <= 1.0E-9) {
            resetBrakingEnvelope();
            return new LinearGuidance(
                cruiseTarget,
                approachSpeed,
                0.0,
                0.0,
                0.0,
                cruiseSpeed
            );
        }

        double directionalKp = directionalProportionalGain(
            directionBody,
            linearSettings.x(),
            linearSettings.y(),
            linearSettings.z()
        );
        double availableDeceleration = availableBrakingDeceleration(
            cruiseSpeed,
            directionalKp,
            constants.maximumBrakingDeceleration()
        );
        // When no braking is possible, velocity is zero and the stopping distance is infinite.
        if (availableDeceleration <= 1.0E-9 || directionalKp <= 1.0E-9) {
            resetBrakingEnvelope();
            return new LinearGuidance(
                new Vector3d(),
                approachSpeed,
                availableDeceleration,
                0.0,
                Double.POSITIVE_INFINITY,
                0.0
            );
        }
        double remainingDistance = deltaWorld.length();
        // Response distance is v/kp, and stopping distance adds v²/2a; v 10, kp 2 and a 4 give 5 +
        // 12.5 = 17.5.
        double responseDistance = approachSpeed / directionalKp;
        double stoppingDistance = responseDistance
            + approachSpeed * approachSpeed / (2.0 * availableDeceleration);
        // Braking is released when the vehicle moves away from the target, or when a zero-speed
        // target can still be reached by cruising.
        if (brakingActive
            && (
                remainingDistance > minimumBrakingDistance + constants.arrivalPositionTolerance()
                    || brakingTargetSpeedLimit <= 1.0E-9
                        && remainingDistance > constants.arrivalPositionTolerance()
                        && stoppingDistance < remainingDistance
            )) {
            resetBrakingEnvelope();
        }
        // Cruise while the vehicle can still stop within the remaining distance; otherwise brake
        // with the speed whose kinematic stopping distance matches what is left after the response.
        if (!brakingActive && stoppingDistance < remainingDistance) {
            return new LinearGuidance(
                cruiseTarget,
                approachSpeed,
                availableDeceleration,
                responseDistance,
                stoppingDistance,
                cruiseSpeed
            );
        }
        double kinematicDistance = Math.max(0.0, remainingDistance - responseDistance);
        // Braking speed is √(2a(d − response)); d 20, a response of 5 and a 4 give about 10.95.
        double brakingSpeed = Math.sqrt(2.0 * availableDeceleration * kinematicDistance);
        double rawTargetSpeed = Math.min(cruiseSpeed, brakingSpeed);
        double targetSpeed = brakingActive
            ? stabilizeBrakingTargetSpeed(remainingDistance, rawTargetSpeed)
            : activateBraking(targetWorld, remainingDistance, rawTargetSpeed);
        return new LinearGuidance(
            directionBody.mul(targetSpeed),
            approachSpeed,
            availableDeceleration,
            responseDistance,
            stoppingDistance,
            targetSpeed
        );
    }

    // Enters braking and records the target together with the initial envelope.
    private double activateBraking(
        Vector3d targetWorld,
        double remainingDistance,
        double rawTargetSpeed
    ) {
        brakingActive = true;
        brakingTargetWorld.set(targetWorld);
        minimumBrakingDistance = remainingDistance;
        brakingTargetSpeedLimit = rawTargetSpeed;
        return rawTargetSpeed;
    }

    // Keeps the braking envelope monotonic: distance and speed limit only decrease.
    private double stabilizeBrakingTargetSpeed(
        double remainingDistance,
        double rawTargetSpeed
    ) {
        // Must only be called while braking is active.
        if (!brakingActive || minimumBrakingDistance < 0.0 || brakingTargetSpeedLimit < 0.0) {
            throw new IllegalStateException("braking envelope is not active");
        }
        minimumBrakingDistance = Math.min(minimumBrakingDistance, remainingDistance);
        brakingTargetSpeedLimit = Math.min(brakingTargetSpeedLimit, rawTargetSpeed);
        return brakingTargetSpeedLimit;
    }

    private void resetBrakingEnvelope() {
        brakingActive = false;
        brakingTargetWorld.zero();
        minimumBrakingDistance = -1.0;
        brakingTargetSpeedLimit = -1.0;
    }

    /**
     * Closing speed along the direction, never negative.
     */
    private static double approachSpeed(
        NavigationVehicleStateSnapshot vehicle,
        Vector3d directionWorld
    ) {
        return Math.max(
            0.0,
            directionWorld.dot(new Vector3d(
                vehicle.worldVelocityX(),
                vehicle.worldVelocityY(),
                vehicle.worldVelocityZ()
            ))
        );
    }

    /** Blends the per-axis proportional gains along the given direction. */
    static double directionalProportionalGain(
        Vector3d direction,
        NavigationControllerSettings.AxisPd x,
        NavigationControllerSettings.AxisPd y,
        NavigationControllerSettings.AxisPd z
    ) {
        if (direction.lengthSquared() <= 1.0E-18) {
            return 0.0;
        }
        Vector3d unit = new Vector3d(direction).normalize();
        // Squared components sum to 1, so (0.6, 0, 0.8) with kp 2 and 4 gives 3.28.
        double gain = unit.x * unit.x * nonNegativeFinite(x.kp())
            + unit.y * unit.y * nonNegativeFinite(y.kp())
            + unit.z * unit.z * nonNegativeFinite(z.kp());
        return Double.isFinite(gain) ? gain : 0.0;
    }

    /** Returns the braking deceleration capped by the maximum, or zero for invalid input. */
    static double availableBrakingDeceleration(
        double cruiseSpeed,
        double directionalKp,
        double maximumBrakingDeceleration
    ) {
        if (!Double.isFinite(cruiseSpeed)
            || !Double.isFinite(directionalKp)
            || !Double.isFinite(maximumBrakingDeceleration)
            || cruiseSpeed <= 0.0
            || directionalKp <= 0.0
            || maximumBrakingDeceleration <= 0.0) {
            return 0.0;
        }
        // Deceleration is min(max, v·kp); 10 and 2 capped at 4 give 4.
        return Math.min(maximumBrakingDeceleration, cruiseSpeed * directionalKp);
    }

    private static double nonNegativeFinite(double value) {
        return Double.isFinite(value) ? Math.max(0.0, value) : 0.0;
    }

    private AttitudeGuidance attitudeTarget(
        NavigationVehicleStateSnapshot vehicle,
        NavigationProfileDefinition.PathEntry path,
        Vector3d directionWorld
    ) {
        return attitudeTarget(vehicle, path, directionWorld, new Vector3d());
    }

    /**
     * Angular velocity in body axes for axes that follow the velocity direction.
     */
    private Vector3d velocityDirectionRateBody(
        final NavigationVehicleStateSnapshot vehicle,
        final NavigationProfileDefinition.PathEntry path,
        final Vector3d angularWorld,
        final Vector3d directionWorld) {
        final boolean followPitch = path.pitch()
            == NavigationProfileDefinition.VelocityDirection.INSTANCE;
        final boolean followYaw = path.yaw()
            == NavigationProfileDefinition.VelocityDirection.INSTANCE;
        if ((!followPitch && !followYaw) || directionWorld.lengthSquared() <= 1.0e-18) {
            return new Vector3d();
        }
        final Vector3d direction = new Vector3d(directionWorld).normalize();
        // ω × d is how fast the unit direction changes.
        final Vector3d derivative = angularWorld.cross(direction, new Vector3d());
        final double horizontal = Math.hypot(direction.x, direction.z);
        final Vector3d followedWorld = new Vector3d();
        if (horizontal > HORIZONTAL_DIRECTION_EPSILON) {
            if (followYaw) {
                // The world-vertical rate that produces the direction's horizontal change.
                followedWorld.y = (direction.z * derivative.x - direction.x * derivative.z)
                    / (horizontal * horizontal);
            }
            if (followPitch) {
                // Pitch rate is d(y)/horizontal about a horizontal axis perpendicular to the
                // heading; a positive rate pitches up.
                final double yaw = followYaw
                    ? Math.atan2(direction.x, -direction.z)
                    : path.yaw() instanceof NavigationProfileDefinition.FixedAngle fixed
                    ? Math.toRadians(fixed.degrees())
                    : orientationAngles(vehicle, bodyForward).yawRadians();
                followedWorld.add(new Vector3d(Math.cos(yaw), 0.0, Math.sin(yaw))
                    .mul(derivative.y / horizontal));
            }
        } else if (followPitch && followYaw) {
            followedWorld.set(angularWorld);
        }
        final Vector3d followed = vehicle.worldToBody(followedWorld.x, followedWorld.y, followedWorld.z);
        // Fixed-rate axes are removed, because attitudeTarget adds those rates itself.
        final ControlAxes axes = controlAxes(bodyForward);
        if (path.pitch() instanceof NavigationProfileDefinition.FixedAngularVelocity) {
            removeAxisComponent(followed, axes.pitch());
        }
        if (path.yaw() instanceof NavigationProfileDefinition.FixedAngularVelocity) {
            removeAxisComponent(followed, axes.yaw());
        }
        if (path.roll() instanceof NavigationProfileDefinition.FixedAngularVelocity) {
            removeAxisComponent(followed, axes.roll());
        }
        return followed;
    }

    /**
     * Per-axis attitude solver: builds the desired forward and up, takes the rotation error,
     * applies the gain, applies fixed rates and caps the result.
     */
    private AttitudeGuidance attitudeTarget(
        final NavigationVehicleStateSnapshot vehicle,
        final NavigationProfileDefinition.PathEntry path,
        final Vector3d directionWorld,
        final Vector3d angularFeedForwardWorld) {
        final OrientationAngles angles = orientationAngles(vehicle, bodyForward);
        final DirectionAngles direction = directionAngles(directionWorld, angles);
        final ControlAxes axes = controlAxes(bodyForward);
        final Quaterniond currentOrientation = orientation(vehicle);
        final Vector3d currentForwardWorld = currentOrientation
            .transform(forwardVector(bodyForward), new Vector3d())
            .normalize();
        final Vector3d currentUpWorld = currentOrientation
            .transform(new Vector3d(0.0, 1.0, 0.0), new Vector3d())
            .normalize();
        final Vector3d actualBodyAngularVelocity = new Vector3d(
            vehicle.bodyAngularVelocityX(),
            vehicle.bodyAngularVelocityY(),
            vehicle.bodyAngularVelocityZ());
        final double actualPitchRate = actualBodyAngularVelocity.dot(axes.pitch());
        final double actualYawRate = actualBodyAngularVelocity.dot(axes.yaw());
        final double actualRollRate = actualBodyAngularVelocity.dot(axes.roll());
        final AxisGuidance pitch = axisGuidance(path.pitch(), angles.pitchRadians(), direction.pitchRadians());
        final AxisGuidance yaw = axisGuidance(path.yaw(), angles.yawRadians(), direction.yawRadians());
        // A roll that follows the velocity direction keeps the current roll angle.
        final AxisGuidance roll = axisGuidance(path.roll(), angles.rollRadians(), angles.rollRadians());
        final Vector3d desiredForwardWorld = forwardVector(
            pitch.fixedRate() ? angles.pitchRadians() : pitch.targetAngle(),
            yaw.fixedRate() ? angles.yawRadians() : yaw.targetAngle()).normalize();
        final Vector3d referenceUpWorld = stableReferenceUpWorld(desiredForwardWorld, vehicle);
        // A fixed-rate roll transports the current up; otherwise the reference is rotated by the
        // roll target.
        final Vector3d desiredUpWorld = roll.fixedRate()
            ? transportReference(currentForwardWorld, currentUpWorld, desiredForwardWorld)
            : rotateAroundAxis(referenceUpWorld, desiredForwardWorld, -roll.targetAngle());
        final Quaterniond targetOrientation = targetOrientation(
            desiredForwardWorld,
            desiredUpWorld,
            bodyForward);
        final Vector3d rotationErrorWorld = AttitudeTargetUtil.rotationErrorWorld(
            currentOrientation,
            targetOrientation);
        final Vector3d rotationErrorBody = vehicle.worldToBody(
            rotationErrorWorld.x,
            rotationErrorWorld.y,
            rotationErrorWorld.z);
        final Vector3d requestedBody = new Vector3d(rotationErrorBody)
            .mul(constants.attitudeRateGain());
        // Fixed-rate axes drop their error term and take their target rate instead.
        if (pitch.fixedRate()) {
            removeAxisComponent(requestedBody, axes.pitch());
        }
        if (yaw.fixedRate()) {
            removeAxisComponent(requestedBody, axes.yaw());
        }
        if (roll.fixedRate()) {
            removeAxisComponent(requestedBody, axes.roll());
        }
        if (pitch.fixedRate()) {
            requestedBody.add(new Vector3d(axes.pitch()).mul(pitch.targetRate()));
        }
        if (yaw.fixedRate()) {
            requestedBody.add(new Vector3d(axes.yaw()).mul(yaw.targetRate()));
        }
        if (roll.fixedRate()) {
            requestedBody.add(new Vector3d(axes.roll()).mul(roll.targetRate()));
        }
        requestedBody.add(velocityDirectionRateBody(
            vehicle,
            path,
            angularFeedForwardWorld,
            directionWorld));
        // Each axis is capped independently.
        final Vector3d limitedBody = capPerAxis(
            requestedBody,
            angularSettings.x(),
            angularSettings.y(),
            angularSettings.z(),
            path.angularVelocityThrottle());
        // Settled needs the roll reference aligned unless roll is fixed-rate.
        return new AttitudeGuidance(
            limitedBody,
            (roll.fixedRate() || zeroRollReferenceSettled(desiredForwardWorld, referenceUpWorld))
                && axisSettled(pitch, actualPitchRate, limitedBody.dot(axes.pitch()), rotationErrorBody.dot(axes.pitch()))
                && axisSettled(yaw, actualYawRate, limitedBody.dot(axes.yaw()), rotationErrorBody.dot(axes.yaw()))
                && axisSettled(roll, actualRollRate, limitedBody.dot(axes.roll()), rotationErrorBody.dot(axes.roll())));
    }

    /**
     * Requires a hover attitude on the route; orElseThrow fails without one.
     */
    private NavigationProfileDefinition.PathEntry hoverAttitudePath(
        final NavigationProfileDefinition.PathEntry finalPath) {
        final NavigationProfileDefinition.HoverAttitude hover = route.hoverAttitude()
            .orElseThrow();
        return new NavigationProfileDefinition.PathEntry(
            finalPath.waypoint(),
            new NavigationProfileDefinition.FixedAngle(hover.pitchDegrees()),
            new NavigationProfileDefinition.FixedAngle(hover.rollDegrees()),
            new NavigationProfileDefinition.FixedAngle(hover.yawDegrees()),
            finalPath.linearVelocityThrottle(),
            finalPath.angularVelocityThrottle(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            finalPath.flightPreset(),
            Optional.empty(),
            finalPath.attitudeControl());
    }

    /**
     * Settings other than FixedAngularVelocity and VelocityDirection are cast to FixedAngle.
     */
    private AxisGuidance axisGuidance(
        final NavigationProfileDefinition.AxisSetting setting,
        final double currentAngle,
        final double velocityDirectionAngle) {
        if (setting instanceof NavigationProfileDefinition.FixedAngularVelocity fixed) {
            final double targetRate = fixed.radiansPerSecond();
            return new AxisGuidance(currentAngle, targetRate, true);
        }
        final double targetAngle = setting
            == NavigationProfileDefinition.VelocityDirection.INSTANCE
            ? velocityDirectionAngle
            : Math.toRadians(((NavigationProfileDefinition.FixedAngle) setting).degrees());
        return new AxisGuidance(targetAngle, 0.0, false);
    }

    /**
     * Below the minimum speed, the fallback direction is used.
     */
    private Vector3d velocityDirectionWorld(final NavigationVehicleStateSnapshot vehicle,
                                            final Vector3d lowSpeedFallback) {
        final Vector3d velocity = new Vector3d(
            vehicle.worldVelocityX(),
            vehicle.worldVelocityY(),
            vehicle.worldVelocityZ());
        final double minimumSpeed = constants.velocityDirectionMinimumSpeed();
        if (velocity.lengthSquared() >= minimumSpeed * minimumSpeed) {
            return velocity.normalize();
        }
        return new Vector3d(lowSpeedFallback);
    }

    /**
     * Fixed-rate axes are checked on rate error; others on angle error and rate.
     */
    private boolean axisSettled(final AxisGuidance guidance,
                                final double actualRate,
                                final double effectiveTargetRate,
                                final double rotationError) {
        return guidance.fixedRate()
            ? Math.abs(actualRate - effectiveTargetRate) <= constants.fixedRateTrackingTolerance()
            : Math.abs(rotationError) <= constants.attitudeToleranceRadians()
            && Math.abs(actualRate) <= constants.arrivalStopAngularSpeedTolerance();
    }

    /**
     * Keeps a continuous up reference, rotating it back to world up at a limited rate.
     */
    private Vector3d stableReferenceUpWorld(final Vector3d desiredForwardWorld,
                                            final NavigationVehicleStateSnapshot vehicle) {
        final double elapsed = referenceRecoverySeconds(vehicle);
        final Vector3d forward = new Vector3d(desiredForwardWorld).normalize();
        Vector3d transported = transportReference(
            lastAttitudeForwardWorld,
            lastAttitudeReferenceUpWorld,
            forward);
        final Vector3d worldUp = projectPerpendicular(new Vector3d(0.0, 1.0, 0.0), forward);
        final double horizontal = Math.hypot(forward.x, forward.z);
        // A near-vertical nose starts recovery.
        if (horizontal < 0.25 && referenceRecoveryDirection == 0.0) {
            referenceRecoveryDirection = 1.0;
        }
        if (worldUp.lengthSquared() > 1.0e-18) {
            worldUp.normalize();
            final double cosine = clamp(worldUp.dot(transported), -1.0, 1.0);
            // A reference flipped below world up starts recovery.
            if (cosine < 0.0 && referenceRecoveryDirection == 0.0) {
                referenceRecoveryDirection = 1.0;
            }
            if (referenceRecoveryDirection == 0.0) {
                transported.set(worldUp);
            } else {
                final double blend = smoothStep(REFERENCE_UP_BLEND_START, REFERENCE_UP_BLEND_END, horizontal);
                final double sine = forward.dot(transported.cross(worldUp, new Vector3d()));
                double angle = Math.atan2(sine, cosine);
                // Beyond 175 degrees, the stored sign is kept so the direction does not flip back
                // and forth.
                if (Math.abs(angle) > Math.toRadians(175.0)) {
                    angle = Math.copySign(Math.abs(angle), referenceRecoveryDirection);
                } else if (Math.abs(angle) > 1.0e-9) {
                    referenceRecoveryDirection = Math.signum(angle);
                }
                // With elapsed 0.05 s at full blend, the maximum step is about 3 degrees.
                final double maxStep = REFERENCE_UP_RECOVERY_RATE * elapsed * blend;
                if (blend > 0.0 && Math.abs(angle) <= maxStep + 1.0e-9) {
                    transported.set(worldUp);
                    // Recovery ends only when the nose is not near vertical.
                    if (horizontal >= 0.25) {
                        referenceRecoveryDirection = 0.0;
                    }
                } else if (maxStep > 0.0) {
                    transported = rotateAroundAxis(transported, forward, clamp(angle, -maxStep, maxStep));
                }
            }
        }
        lastAttitudeForwardWorld.set(forward);
        lastAttitudeReferenceUpWorld.set(transported);
        return new Vector3d(transported);
    }

    /**
     * Elapsed time counts only in the range (0, 0.25] seconds, and the stamps always update; mixed
     * clocks give zero.
     */
    private double referenceRecoverySeconds(final NavigationVehicleStateSnapshot vehicle) {
        final double physical = vehicle.physicsTimeSeconds();
        final double elapsed = physical >= 0.0 && lastAttitudePhysicsTime >= 0.0
            ? physical - lastAttitudePhysicsTime
            : physical < 0.0 && lastAttitudePhysicsTime < 0.0
            ? (vehicle.sampledNanos() - lastAttitudeSampleNanos) * 1.0e-9
            : 0.0;
        lastAttitudePhysicsTime = physical;
        lastAttitudeSampleNanos = vehicle.sampledNanos();
        return elapsed > 0.0 && elapsed <= 0.25 ? elapsed : 0.0;
    }

    /**
     * A near-vertical nose counts as settled.
     */
    private boolean zeroRollReferenceSettled(final Vector3d forward, final Vector3d referenceUp) {
        if (Math.hypot(forward.x, forward.z) <= 0.05) {
            return true;
        }
        final Vector3d worldUp = projectPerpendicular(new Vector3d(0.0, 1.0, 0.0), forward).normalize();
        return referenceUp.dot(worldUp) >= Math.cos(constants.attitudeToleranceRadians());
    }

    /**
     * Transports the reference by the smallest rotation that carries one forward onto the other.
     */
    private static Vector3d transportReference(final Vector3d fromForward,
                                               final Vector3d fromReference,
                                               final Vector3d toForward) {
        final Vector3d from = new Vector3d(fromForward);
        final Vector3d to = new Vector3d(toForward);
        if (from.lengthSquared() <= 1.0e-18 || to.lengthSquared() <= 1.0e-18) {
            return perpendicularUnit(to);
        }
        from.normalize();
        to.normalize();
        Vector3d reference = projectPerpendicular(fromReference, from);
        if (reference.lengthSquared() <= 1.0e-18) {
            reference = perpendicularUnit(from);
        } else {
            reference.normalize();
        }
        final Vector3d rotationAxis = from.cross(to, new Vector3d());
        final double sin = rotationAxis.length();
        final double dot = clamp(from.dot(to), -1.0, 1.0);
        // Parallel or antiparallel forwards are not rotated; the reference is only projected.
        if (sin > 1.0e-9) {
            rotationAxis.div(sin);
            new Quaterniond()
                .rotateAxis(Math.atan2(sin, dot), rotationAxis.x, rotationAxis.y, rotationAxis.z)
                .transform(reference);
        }
        reference = projectPerpendicular(reference, to);
        if (reference.lengthSquared() <= 1.0e-18) {
            return perpendicularUnit(to);
        }
        return reference.normalize();
    }

    /**
     * Builds a right-handed frame whose body forward axis maps onto the desired forward.
     */
    private static Quaterniond targetOrientation(final Vector3d desiredForwardWorld,
                                                 final Vector3d desiredUpWorld,
                                                 final BodyForwardFacing facing) {
        final Vector3d forward = new Vector3d(desiredForwardWorld).normalize();
        Vector3d localYWorld = projectPerpendicular(desiredUpWorld, forward);
        if (localYWorld.lengthSquared() <= 1.0e-18) {
            localYWorld = perpendicularUnit(forward);
        } else {
            localYWorld.normalize();
        }
        final Vector3d bodyForward = forwardVector(facing);
        final Vector3d localXWorld;
        final Vector3d localZWorld;
        // East and west facings use the x axis; the others use the z axis.
        if (Math.abs(bodyForward.x) > 0.5) {
            localXWorld = new Vector3d(forward).mul(bodyForward.x);
            localZWorld = new Vector3d(localXWorld).cross(localYWorld, new Vector3d()).normalize();
        } else {
            localZWorld = new Vector3d(forward).mul(bodyForward.z);
            localXWorld = new Vector3d(localYWorld).cross(localZWorld, new Vector3d()).normalize();
        }
        final Matrix3d matrix = new Matrix3d(
            localXWorld.x,
            localXWorld.y,
            localXWorld.z,
            localYWorld.x,
            localYWorld.y,
            localYWorld.z,
            localZWorld.x,
            localZWorld.y,
            localZWorld.z);
        return matrix.getNormalizedRotation(new Quaterniond()).normalize();
    }

    private static Vector3d rotateAroundAxis(final Vector3d vector,
                                             final Vector3d axis,
                                             final double angle) {
        final Vector3d normalizedAxis = new Vector3d(axis).normalize();
        return new Quaterniond()
            .rotateAxis(angle, normalizedAxis.x, normalizedAxis.y, normalizedAxis.z)
            .transform(new Vector3d(vector))
            .normalize();
    }

    private static Vector3d projectPerpendicular(final Vector3d vector, final Vector3d normal) {
        return new Vector3d(vector).sub(new Vector3d(normal).mul(vector.dot(normal)));
    }

    /**
     * Seeds from world up unless the input is near vertical.
     */
    private static Vector3d perpendicularUnit(final Vector3d normal) {
        final Vector3d unit = new Vector3d(normal);
        if (unit.lengthSquared() <= 1.0e-18) {
            return new Vector3d(0.0, 1.0, 0.0);
        }
        unit.normalize();
        final Vector3d seed = Math.abs(unit.y) < 0.9
            ? new Vector3d(0.0, 1.0, 0.0)
            : new Vector3d(1.0, 0.0, 0.0);
        return projectPerpendicular(seed, unit).normalize();
    }

    /**
     * Assumes the axis has unit length, as the control axes do.
     */
    private static void removeAxisComponent(final Vector3d vector, final Vector3d axis) {
        vector.sub(new Vector3d(axis).mul(vector.dot(axis)));
    }

    private static double smoothStep(final double edge0, final double edge1, final double value) {
        final double t = clamp((value - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Scales the direction so that no axis exceeds its limit×throttle/15. (0.6,0,0.8) with x limit
     * 10 and z limit 12 at throttle 15 gives (9,0,12).
     */
    static Vector3d directionPreservingTarget(
        final Vector3d direction,
        final NavigationControllerSettings.AxisPd x,
        final NavigationControllerSettings.AxisPd y,
        final NavigationControllerSettings.AxisPd z,
        final int throttle,
        final double scale
    ) {
        if (direction.lengthSquared() <= 1.0e-18 || scale <= 0.0) {
            return new Vector3d();
        }
        final Vector3d unit = new Vector3d(direction).normalize();
        final NavigationControllerSettings.AxisPd[] limits = {x, y, z};
        final double[] components = {unit.x, unit.y, unit.z};
        double magnitude = Double.POSITIVE_INFINITY;
        for (int axis = 0; axis < components.length; axis++) {
            final double component = components[axis];
            if (Math.abs(component) <= 1.0e-9) {
                continue;
            }
            final double directionalLimit = component >= 0.0
                ? limits[axis].positiveLimit()
                : limits[axis].negativeLimit();
            magnitude = Math.min(
                magnitude,
                directionalLimit * throttle / (15.0 * Math.abs(component)));
        }
        if (!Double.isFinite(magnitude)) {
            return new Vector3d();
        }
        return unit.mul(magnitude * clamp(scale, 0.0, 1.0));
    }

    /**
     * Throttle is clamped to 0 through 1, and each axis is clipped on its own, so the direction
     * can change.
     */
    static Vector3d capPerAxis(
        final Vector3d requested,
        final NavigationControllerSettings.AxisPd x,
        final NavigationControllerSettings.AxisPd y,
        final NavigationControllerSettings.AxisPd z,
        final int throttle
    ) {
        final double throttleScale = clamp(throttle / 15.0, 0.0, 1.0);
        return new Vector3d(
            capAxis(requested.x, x, throttleScale),
            capAxis(requested.y, y, throttleScale),
            capAxis(requested.z, z, throttleScale));
    }

    private static double capAxis(final double requested,
                                  final NavigationControllerSettings.AxisPd limits,
                                  final double throttleScale) {
        return clamp(
            requested,
            -limits.negativeLimit() * throttleScale,
            limits.positiveLimit() * throttleScale);
    }

    private static Quaterniond orientation(final NavigationVehicleStateSnapshot vehicle) {
        return new Quaterniond(
            vehicle.quaternionX(),
            vehicle.quaternionY(),
            vehicle.quaternionZ(),
            vehicle.quaternionW()).normalize();
    }

    /**
     * Yaw 0 points along −Z.
     */
    private static OrientationAngles orientationAngles(final NavigationVehicleStateSnapshot vehicle,
                                                       final BodyForwardFacing facing) {
        final Quaterniond orientation = orientation(vehicle);
        final Vector3d forward = orientation.transform(forwardVector(facing));
        final Vector3d up = orientation.transform(new Vector3d(0.0, 1.0, 0.0));
        final double pitch = Math.asin(clamp(forward.y, -1.0, 1.0));
        final double yaw = Math.atan2(forward.x, -forward.z);
        final double roll = rollRadians(forward, up);
        return new OrientationAngles(pitch, yaw, roll);
    }

    private static DirectionAngles directionAngles(
        final Vector3d directionWorld,
        final OrientationAngles fallback) {
        if (directionWorld.lengthSquared() <= 1.0e-18) {
            return new DirectionAngles(fallback.pitchRadians(), fallback.yawRadians());
        }
        final Vector3d unit = new Vector3d(directionWorld).normalize();
        final double horizontalSquared = unit.x * unit.x + unit.z * unit.z;
        return new DirectionAngles(
            Math.asin(clamp(unit.y, -1.0, 1.0)),
            horizontalSquared <= 1.0e-12 ? fallback.yawRadians() : Math.atan2(unit.x, -unit.z));
    }

    /**
     * Roll is the negated angle from world up to the actual up about the forward axis; a vertical
     * nose falls back to atan2(−up.x, up.y).
     */
    private static double rollRadians(final Vector3d forward, final Vector3d up) {
        final Vector3d normalizedForward = new Vector3d(forward);
        if (normalizedForward.lengthSquared() <= 1.0e-18) {
            return 0.0;
        }
        normalizedForward.normalize();
        final Vector3d referenceUp = new Vector3d(0.0, 1.0, 0.0)
            .sub(new Vector3d(normalizedForward).mul(normalizedForward.y));
        final Vector3d actualUp = new Vector3d(up)
            .sub(new Vector3d(normalizedForward).mul(up.dot(normalizedForward)));
        if (referenceUp.lengthSquared() <= 1.0e-18 || actualUp.lengthSquared() <= 1.0e-18) {
            return Math.atan2(-up.x, up.y);
        }
        referenceUp.normalize();
        actualUp.normalize();
        final double sin = normalizedForward.dot(referenceUp.cross(actualUp, new Vector3d()));
        final double cos = clamp(referenceUp.dot(actualUp), -1.0, 1.0);
        return -Math.atan2(sin, cos);
    }

    /**
     * Roll is the forward axis, yaw is +Y, and pitch is forward × Y.
     */
    private static ControlAxes controlAxes(final BodyForwardFacing facing) {
        final Vector3d roll = forwardVector(facing);
        final Vector3d yaw = new Vector3d(0.0, 1.0, 0.0);
        final Vector3d pitch = new Vector3d(roll).cross(yaw).normalize();
        return new ControlAxes(pitch, yaw, roll);
    }

    private static Vector3d forwardVector(final BodyForwardFacing facing) {
        return switch (facing) {
            case SOUTH -> new Vector3d(0.0, 0.0, 1.0);
            case NORTH -> new Vector3d(0.0, 0.0, -1.0);
            case EAST -> new Vector3d(1.0, 0.0, 0.0);
            case WEST -> new Vector3d(-1.0, 0.0, 0.0);
        };
    }

    /**
     * Inverse of orientationAngles: yaw 0 and pitch 0 give (0,0,−1).
     */
    private static Vector3d forwardVector(final double pitch, final double yaw) {
        final double horizontal = Math.cos(pitch);
        return new Vector3d(
            horizontal * Math.sin(yaw),
            Math.sin(pitch),
            -horizontal * Math.cos(yaw));
    }

    private static Vector3d position(final NavigationVehicleStateSnapshot vehicle) {
        return new Vector3d(vehicle.positionX(), vehicle.positionY(), vehicle.positionZ());
    }

    private record DirectionAngles(double pitchRadians, double yawRadians) {
    }

    private record AxisGuidance(double targetAngle, double targetRate, boolean fixedRate) {
    }

    private record ControlAxes(Vector3d pitch, Vector3d yaw, Vector3d roll) {
    }

    private record OrientationAngles(double pitchRadians, double yawRadians, double rollRadians) {
    }

    private static Vector3d waypoint(NavigationProfileDefinition.PathEntry path) {
        return new Vector3d(path.waypoint().x(), path.waypoint().y(), path.waypoint().z());
    }

    /**
     * Both limits must be finite and positive.
     */
    private static void requireUsableLimits(NavigationControllerSettings.AxisPd axis, String label) {
        Objects.requireNonNull(axis, label);
        if (!Double.isFinite(axis.positiveLimit()) || !Double.isFinite(axis.negativeLimit())
                || axis.positiveLimit() <= 0.0 || axis.negativeLimit() <= 0.0) {
            throw new IllegalArgumentException("unusable_" + label + "_limits");
        }
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public record Constants(
            double captureRadius,
            double arrivalPositionTolerance,
            double arrivalSpeedTolerance,
            double velocityDirectionMinimumSpeed,
            double arrivalStopAngularSpeedTolerance,
            double fixedRateTrackingTolerance,
            double attitudeToleranceRadians,
            double maximumBrakingDeceleration,
            int dwellTicks,
            double attitudeRateGain) {
        public Constants {
            // Every value must be finite and positive, and dwellTicks at least 1.
            if (!positiveFinite(captureRadius) || !positiveFinite(arrivalPositionTolerance)
                    || !positiveFinite(arrivalSpeedTolerance) || !positiveFinite(velocityDirectionMinimumSpeed)
                    || !positiveFinite(arrivalStopAngularSpeedTolerance)
                    || !positiveFinite(fixedRateTrackingTolerance) || !positiveFinite(attitudeToleranceRadians)
                    || !positiveFinite(maximumBrakingDeceleration) || dwellTicks <= 0
                    || !positiveFinite(attitudeRateGain))
                throw new IllegalArgumentException("invalid route follower constants");
        }

        private static boolean positiveFinite(double value) {
            return Double.isFinite(value) && value > 0.0;
        }
    }

    public record Output(
            double desiredBodyVelocityX,
            double desiredBodyVelocityY,
            double desiredBodyVelocityZ,
            double desiredBodyAngularVelocityX,
            double desiredBodyAngularVelocityY,
            double desiredBodyAngularVelocityZ,
            int waypointIndex,
            boolean finalWaypoint,
            boolean advancedWaypoint,
            boolean arrived,
            boolean routeComplete,
            boolean holding,
            boolean hovering,
            boolean positionReached,
            boolean speedReached,
            boolean attitudeSettled,
            boolean captureActive,
            double distanceToWaypoint,
            double approachSpeed,
            double availableBrakingDeceleration,
            double brakingResponseDistance,
            double estimatedStoppingDistance,
            boolean brakingActive,
            double brakingTargetSpeed,
            int arrivalDwellTicks,
            NavigationControlCommand.Direction flightDirection,
            CreativeOrbitGuidance.Command orbitMotion) {
        /**
         * orbitMotion comes from the flight direction.
         */
        public Output(
                double desiredBodyVelocityX,
                double desiredBodyVelocityY,
                double desiredBodyVelocityZ,
                double desiredBodyAngularVelocityX,
                double desiredBodyAngularVelocityY,
                double desiredBodyAngularVelocityZ,
                int waypointIndex,
                boolean finalWaypoint,
                boolean advancedWaypoint,
                boolean arrived,
                boolean routeComplete,
                boolean holding,
                boolean hovering,
                boolean positionReached,
                boolean speedReached,
                boolean attitudeSettled,
                boolean captureActive,
                double distanceToWaypoint,
                double approachSpeed,
                double availableBrakingDeceleration,
                double brakingResponseDistance,
                double estimatedStoppingDistance,
                boolean brakingActive,
                double brakingTargetSpeed,
                int arrivalDwellTicks,
                NavigationControlCommand.Direction flightDirection) {
            this(
                    desiredBodyVelocityX, desiredBodyVelocityY, desiredBodyVelocityZ,
                    desiredBodyAngularVelocityX, desiredBodyAngularVelocityY, desiredBodyAngularVelocityZ,
                    waypointIndex, finalWaypoint, advancedWaypoint, arrived, routeComplete, holding,
                    hovering, positionReached, speedReached, attitudeSettled, captureActive,
                    distanceToWaypoint, approachSpeed, availableBrakingDeceleration,
                    brakingResponseDistance, estimatedStoppingDistance, brakingActive,
                    brakingTargetSpeed, arrivalDwellTicks, flightDirection,
                    flightDirection.directOrbit());
        }

        /**
         * The flight direction defaults to INHERIT.
         */
        public Output(
                double desiredBodyVelocityX,
                double desiredBodyVelocityY,
                double desiredBodyVelocityZ,
                double desiredBodyAngularVelocityX,
                double desiredBodyAngularVelocityY,
                double desiredBodyAngularVelocityZ,
                int waypointIndex,
                boolean finalWaypoint,
                boolean advancedWaypoint,
                boolean arrived,
                boolean routeComplete,
                boolean holding,
                boolean hovering,
                boolean positionReached,
                boolean speedReached,
                boolean attitudeSettled,
                boolean captureActive,
                double distanceToWaypoint,
                double approachSpeed,
                double availableBrakingDeceleration,
                double brakingResponseDistance,
                double estimatedStoppingDistance,
                boolean brakingActive,
                double brakingTargetSpeed,
                int arrivalDwellTicks) {
            this(
                    desiredBodyVelocityX, desiredBodyVelocityY, desiredBodyVelocityZ,
                    desiredBodyAngularVelocityX, desiredBodyAngularVelocityY, desiredBodyAngularVelocityZ,
                    waypointIndex, finalWaypoint, advancedWaypoint, arrived, routeComplete, holding,
                    hovering, positionReached, speedReached, attitudeSettled, captureActive,
                    distanceToWaypoint, approachSpeed, availableBrakingDeceleration,
                    brakingResponseDistance, estimatedStoppingDistance, brakingActive,
                    brakingTargetSpeed, arrivalDwellTicks, NavigationControlCommand.Direction.INHERIT);
        }

        public Output(
                double desiredBodyVelocityX,
                double desiredBodyVelocityY,
                double desiredBodyVelocityZ,
                double desiredBodyAngularVelocityX,
                double desiredBodyAngularVelocityY,
                double desiredBodyAngularVelocityZ,
                int waypointIndex,
                boolean finalWaypoint,
                boolean advancedWaypoint,
                boolean arrived,
                boolean routeComplete,
                boolean holding,
                double distanceToWaypoint,
                int arrivalDwellTicks) {
            // brakingTargetSpeed is the velocity's length; (3,0,4) gives 5.
            this(desiredBodyVelocityX, desiredBodyVelocityY, desiredBodyVelocityZ,
                    desiredBodyAngularVelocityX, desiredBodyAngularVelocityY, desiredBodyAngularVelocityZ,
                    waypointIndex, finalWaypoint, advancedWaypoint, arrived, routeComplete, holding,
                    false, false, false, false, false, distanceToWaypoint, 0.0, 0.0, 0.0, 0.0,
                    false,
                    Math.sqrt(desiredBodyVelocityX * desiredBodyVelocityX
                            + desiredBodyVelocityY * desiredBodyVelocityY
                            + desiredBodyVelocityZ * desiredBodyVelocityZ),
                    arrivalDwellTicks);
        }
    }
    public record OrbitProgress(
            boolean orbiting,
            double radialX,
            double radialY,
            double radialZ,
            double speedLimit,
            OrbitTrackingState trackingState,
            OrbitGeometrySample geometrySample) {
        public OrbitProgress(
                boolean orbiting,
                double radialX,
                double radialY,
                double radialZ) {
            this(orbiting, radialX, radialY, radialZ, Double.MAX_VALUE);
        }

        public OrbitProgress(
                boolean orbiting,
                double radialX,
                double radialY,
                double radialZ,
                double speedLimit) {
            this(orbiting, radialX, radialY, radialZ, speedLimit,
                    OrbitTrackingState.initial(), null);
        }

        public OrbitProgress(
                boolean orbiting,
                double radialX,
                double radialY,
                double radialZ,
                double speedLimit,
                OrbitTrackingState trackingState,
                OrbitGeometrySample geometrySample) {
            // The radial must have unit length within 1e-6.
            Objects.requireNonNull(trackingState, "trackingState");
            double radialLength = Math.hypot(Math.hypot(radialX, radialY), radialZ);
            if (!Double.isFinite(radialLength) || Math.abs(radialLength - 1.0) > 1.0e-6)
                throw new IllegalArgumentException("invalid_orbit_progress");
            if (!Double.isFinite(speedLimit) || speedLimit < 0.0)
                throw new IllegalArgumentException("invalid_orbit_speed_limit");
            this.orbiting = orbiting;
            this.radialX = radialX;
            this.radialY = radialY;
            this.radialZ = radialZ;
            this.speedLimit = speedLimit;
            this.trackingState = trackingState;
            this.geometrySample = geometrySample;
        }

        private Vector3d entryRadial() {
            return new Vector3d(radialX, radialY, radialZ);
        }
    }

    public record OrbitTrackingState(
            boolean slowing,
            double referenceSpeed,
            double peakError,
            double settledSeconds) {
        public OrbitTrackingState {
            if (!Double.isFinite(referenceSpeed) || referenceSpeed < 0.0
                    || !Double.isFinite(peakError) || peakError < 0.0
                    || !Double.isFinite(settledSeconds) || settledSeconds < 0.0)
                throw new IllegalArgumentException("invalid_orbit_tracking_state");
        }

        static OrbitTrackingState initial() {
            return new OrbitTrackingState(false, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Radial and plane speeds are differentiated from two samples around the same
     * orbit center when the elapsed time is a plausible simulation step; otherwise
     * the velocity projections are used.
     */
    public record OrbitGeometrySample(
            long sampledNanos,
            double physicsTimeSeconds,
            double centerX,
            double centerY,
            double centerZ,
            double radius,
            double height,
            double radialSpeed,
            double planeSpeed,
            boolean differentiated) {
        public OrbitGeometrySample {
            double[] invariant = {
                    physicsTimeSeconds, centerX, centerY, centerZ,
                    radius, height, radialSpeed, planeSpeed
            };
            for (double value : invariant) {
                if (!Double.isFinite(value))
                    throw new IllegalArgumentException("invalid_orbit_geometry_sample");
            }
        }

        static OrbitGeometrySample sample(
                NavigationVehicleStateSnapshot vehicle,
                Vector3d center,
                Vector3d normal,
                Vector3d radial,
                double radius,
                OrbitGeometrySample previous) {
            Vector3d relative = position(vehicle).sub(center);
            Vector3d velocity = new Vector3d(
                    vehicle.worldVelocityX(), vehicle.worldVelocityY(), vehicle.worldVelocityZ());
            double height = relative.dot(normal);
            double radialSpeed = velocity.dot(radial);
            double planeSpeed = velocity.dot(normal);
            boolean differentiated = false;
            // Samples are compared only around the exact same centre.
            if (previous != null && previous.centerX == center.x
                    && previous.centerY == center.y && previous.centerZ == center.z) {
                // The same sample returns the previous result unchanged.
                if (vehicle.sampledNanos() == previous.sampledNanos
                        && vehicle.physicsTimeSeconds() == previous.physicsTimeSeconds
                        && radius == previous.radius && height == previous.height) {
                    return previous;
                }
                long nanos = vehicle.sampledNanos() - previous.sampledNanos;
                double seconds = vehicle.physicsTimeSeconds() - previous.physicsTimeSeconds;
                // Speeds are differentiated only for steps from 5 ms to 0.25 s; a radius change
                // from 30.0 to 30.2 over 0.05 s gives 4.
                if (vehicle.physicsTimeSeconds() >= 0.0
                        && previous.physicsTimeSeconds >= 0.0
                        && nanos > 0L && nanos <= 250_000_000L
                        && seconds >= 0.005 && seconds <= 0.25) {
                    double derivedRadial = (radius - previous.radius) / seconds;
                    double derivedPlane = (height - previous.height) / seconds;
                    if (Double.isFinite(derivedRadial) && Double.isFinite(derivedPlane)) {
                        radialSpeed = derivedRadial;
                        planeSpeed = derivedPlane;
                        differentiated = true;
                    }
                }
            }
            return new OrbitGeometrySample(
                    vehicle.sampledNanos(),
                    vehicle.physicsTimeSeconds(),
                    center.x,
                    center.y,
                    center.z,
                    radius,
                    height,
                    radialSpeed,
                    planeSpeed,
                    differentiated);
        }

        Vector3d transverseVelocity(Vector3d radial, Vector3d normal) {
            return new Vector3d(radial).mul(radialSpeed).fma(planeSpeed, normal);
        }
    }

    public record Progress(
            int waypointIndex,
            double segmentStartX,
            double segmentStartY,
            double segmentStartZ,
            double lastDirectionWorldX,
            double lastDirectionWorldY,
            double lastDirectionWorldZ,
            boolean brakingActive,
            double brakingTargetWorldX,
            double brakingTargetWorldY,
            double brakingTargetWorldZ,
            double minimumBrakingDistance,
            double brakingTargetSpeedLimit,
            int arrivalDwellTicks,
            boolean holding,
            OrbitProgress orbitProgress,
            boolean manualSelectionPending) {
        public Progress {
            if (waypointIndex < 0 || arrivalDwellTicks < 0)
                throw new IllegalArgumentException("invalid route progress counters");
            // -1.0 in both braking limits marks an unset envelope, which must match an inactive brake
            if (minimumBrakingDistance < -1.0
                    || brakingTargetSpeedLimit < -1.0
                    || (minimumBrakingDistance < 0.0) != (brakingTargetSpeedLimit < 0.0)
                    || brakingActive == (minimumBrakingDistance < 0.0)
                    || (minimumBrakingDistance < 0.0
                    && (minimumBrakingDistance != -1.0 || brakingTargetSpeedLimit != -1.0))) {
                throw new IllegalArgumentException("invalid braking progress");
            }
            // Non-finite values are rejected, including in the reset braking target.
            double[] values = {
                    segmentStartX, segmentStartY, segmentStartZ,
                    lastDirectionWorldX, lastDirectionWorldY, lastDirectionWorldZ,
                    brakingTargetWorldX, brakingTargetWorldY, brakingTargetWorldZ,
                    minimumBrakingDistance, brakingTargetSpeedLimit
            };
            for (double value : values) {
                if (!Double.isFinite(value))
                    throw new IllegalArgumentException("route progress must be finite");
            }
        }

        private Vector3d segmentStart() {
            return new Vector3d(segmentStartX, segmentStartY, segmentStartZ);
        }

        private Vector3d lastDirectionWorld() {
            return new Vector3d(lastDirectionWorldX, lastDirectionWorldY, lastDirectionWorldZ);
        }

        private Vector3d brakingTargetWorld() {
            return new Vector3d(brakingTargetWorldX, brakingTargetWorldY, brakingTargetWorldZ);
        }

        private Progress withArrivalDwellTicks(int ticks) {
            return new Progress(
                    waypointIndex, segmentStartX, segmentStartY, segmentStartZ,
                    lastDirectionWorldX, lastDirectionWorldY, lastDirectionWorldZ,
                    brakingActive, brakingTargetWorldX, brakingTargetWorldY, brakingTargetWorldZ,
                    minimumBrakingDistance, brakingTargetSpeedLimit, ticks, holding,
                    orbitProgress, manualSelectionPending);
        }

        /**
         * The braking fields are set to the unset convention.
         */
        private Progress withBrakingEnvelopeReset() {
            return new Progress(
                    waypointIndex, segmentStartX, segmentStartY, segmentStartZ,
                    lastDirectionWorldX, lastDirectionWorldY, lastDirectionWorldZ,
                    false, 0.0, 0.0, 0.0, -1.0, -1.0, arrivalDwellTicks, holding,
                    orbitProgress, manualSelectionPending);
        }

        /**
         * Clears the orbit progress.
         */
        private Progress withOrbitEntryReset() {
            return new Progress(
                    waypointIndex, segmentStartX, segmentStartY, segmentStartZ,
                    lastDirectionWorldX, lastDirectionWorldY, lastDirectionWorldZ,
                    brakingActive, brakingTargetWorldX, brakingTargetWorldY, brakingTargetWorldZ,
                    minimumBrakingDistance, brakingTargetSpeedLimit, arrivalDwellTicks,
                    holding, null, manualSelectionPending);
        }
    }
}
