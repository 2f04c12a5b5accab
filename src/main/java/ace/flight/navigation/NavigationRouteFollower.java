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
import java.util.Optional;
import org.joml.Vector3d;

/**
 * Follows one waypoint route and builds trajectory previews for the current waypoint. Previews
 * cover fixed-wing and plain vehicle paths and are driven by the mutable state fields below.
 */
public final class NavigationRouteFollower {
/**
 * Orbit diagnostics for the current waypoint. Once present, its effectiveRadius replaces the
 * nominal radii in fixed-wing previews.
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

    public static final double FIXED_WING_PARKING_RADIUS = 10.0;

    private static final double EPSILON = 1e-09;
    private static final double HORIZONTAL_DIRECTION_EPSILON = 1e-06;
    private static final double REFERENCE_UP_BLEND_START = 0.05;
    private static final double REFERENCE_UP_BLEND_END = 0.25;
    private static final double REFERENCE_UP_RECOVERY_RATE =
            Math.toRadians(60.0);

    private final WaypointRoute inputRoute;
    private WaypointRoute route;
    private final NavigationPathEntryOrigins entryOrigins;
    private final BodyForwardFacing bodyForward;
    private final NavigationControllerSettings.BodyVelocity linearSettings;
    private final NavigationControllerSettings.BodyAngularVelocity
            angularSettings;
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
    private Vector3d brakingTargetWorld = new Vector3d();
    private double minimumBrakingDistance = -1.0;
    private double brakingTargetSpeedLimit = -1.0;
    private int arrivalDwellTicks;
    private boolean holding;
    private OrbitProgress orbitProgress;
    private OrbitTelemetry orbitTelemetry;
    private boolean manualSelectionPending;
    private MouseFlight flightTerminalSettings;
    private SmoothDirectGuidance smoothGuidance;
    private SmoothDirectGuidance.Output smoothOutput;
    private FixedWingGuidance.Settings trajectoryDisplaySettings;
    private FollowTrajectoryGuidance followGuidance;
    private FollowTrajectoryGuidance.Output followOutput;
    private FixedWingFollowWait fixedWingFollowWait;
    private FixedWingFollowWait.Plan fixedWingFollowPlan;
    private FixedWingOrbitTransition fixedWingFollowTransition;

    /**
     * Null leaves the smooth-direct preview with a zero planning radius.
     */
    public NavigationRouteFollower withFlightTerminalSettings(
            MouseFlight settings
    ) {
        flightTerminalSettings = settings;
        return this;
    }

    public SmoothDirectGuidance.Output smoothTelemetry() {
        return smoothOutput;
    }

    public FixedWingGuidance.Settings trajectoryDisplaySettings() {
        return trajectoryDisplaySettings;
    }

    /**
     * Builds a preview for the current waypoint only. Every return after the sample check yields
     * at most one path family, with a reason attached when the preview is partial or refused.
     */
    public NavigationTrajectoryInput captureTrajectory(
            NavigationTrajectoryInput.Identity identity,
            NavigationVehicleStateSnapshot vehicle,
            FixedWingGuidance.Settings fixedWing
    ) {
        // Reads the resolved route, not inputRoute. List.get throws if waypointIndex is outside
        // the path list.
        PathEntry path = route.paths().get(waypointIndex);
        // A fixed-wing settings object overrides the preset-based mode, so a fixed-wing orbit is
        // still tagged FIXED_WING.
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
        // A preview captured for another waypoint is rejected outright rather than reported as a
        // reason.
        if (identity.waypointIndex() != waypointIndex) {
            throw new IllegalArgumentException(
                    "trajectory_waypoint_mismatch"
            );
        }
        // A rejected vehicle sample ends the capture before any geometry or reason is added.
        if (!b.sample(vehicle)) return b.build();
        // Dimensions are compared by their string form against the identity's dimension text.
        if (!route.dimension().toString().equals(identity.dimension())) {
            return b.reason(
                    NavigationTrajectoryInput.Reason.DIMENSION_MISMATCH
            ).build();
        }
        // Only fixed-wing guidance can preview an approach-landing route.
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
        // Nominal speed is the length of the body-forward velocity target at the path's linear
        // throttle.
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
            if (!fixedWing.performance().ready()) {
                return b.reason(
                        NavigationTrajectoryInput.Reason.NOT_READY
                ).build();
            }
            // Top speed is the same target taken at a throttle of 15.
            double maximum = directionPreservingTarget(
                    forwardVector(bodyForward), linearSettings.x(),
                    linearSettings.y(), linearSettings.z(),
                    15,
                    1.0
            ).length();
            // Clamps speed to [vr * 1.05, maximum], with the cap applied last. With vr = 20, speed
            // 10 and maximum 30 this gives 21. With maximum 18 it gives 18, below vr.
            speed = Math.min(
                    maximum,
                    Math.max(
                            speed,
                            fixedWing.performance().vr() * 1.05
                    )
            );
            // Before admission, a vehicle whose top speed cannot reach vr is not ready. The 1e-06
            // tolerance keeps a top speed equal to vr from failing on rounding.
            if (!fixedWingAdmitted
                    && maximum + 1e-06
                    < fixedWing.performance().vr()) {
                return b.reason(
                        NavigationTrajectoryInput.Reason.NOT_READY
                ).build();
            }
            // Active ground-roll and landing stages own the whole preview and take priority over
            // every waypoint preset below.
            if (fixedWingGroundRoll != null) {
                fixedWingGroundRoll.captureTrajectory(b, p);
                return b.build();
            }
            if (fixedWingLanding != null
                    && fixedWingLanding.captureTrajectory(b, p)) {
                return b.build();
            }
            // On the last approach-landing waypoint with no orbit preset, the preview is a plain
            // ground-roll line to the target. Its speed is NaN.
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
            // A takeoff segment is added while cruise has not started, either because a launch
            // heading is set or because forward speed is still below vr.
            if (!fixedWingCruiseEntered
                    && (fixedWingLaunchHeading != null
                    || fixedWingForwardSpeed(vehicle)
                    < fixedWing.performance().vr())) {
                Vector3d launch =
                        fixedWingLaunchHeading == null
                                ? fixedWingInitialForward
                                : fixedWingLaunchHeading;
                // Later segments start where the takeoff segment ends and follow the horizontal
                // launch heading.
                p = NavigationTrajectoryCapture.takeoff(
                        b, p, launch,
                        fixedWingDepartureOrigin.y
                                + fixedWing.takeoffHeight(),
                        fixedWing,
                        Math.max(0.0, fixedWingForwardSpeed(vehicle)),
                        speed
                );
                forward = NavigationTrajectoryCapture.horizontal(launch);
                // A takeoff that is not ready, or that already runs past the preview horizon,
                // leaves nothing to append.
                if (b.reasons.contains(
                        NavigationTrajectoryInput.Reason.NOT_READY
                ) || b.reasons.contains(
                        NavigationTrajectoryInput.Reason.NOMINAL_HORIZON
                )) {
                    return b.build();
                }
            }
            if (automaticLandingPath(fixedWing, path)) {
                FixedWingLandingApproach.nominalTrajectory(
                        b, fixedWing, p, forward, target,
                        waypoint(route.paths().getLast()), speed,
                        constants.maximumBrakingDeceleration()
                );
                return b.build();
            }
            // During speed recovery the preview is a straight horizontal line covering 20 seconds
            // at the current speed. For example, speed 25 reaches 500 units ahead. It is flagged
            // NOMINAL_HORIZON because it is not a complete path.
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
            // A waiting follow plan circles its own center, not the waypoint target.
            if (fixedWingFollowPlan != null
                    && fixedWingFollowPlan.waiting()) {
                Vector3d center = fixedWingFollowPlan.center();
                double radius = orbitTelemetry == null
                        ? fixedWingFollowPlan.radius()
                        : orbitTelemetry.effectiveRadius();
                // The orbit-entry helper draws its own trajectory when it can. Otherwise a nominal
                // horizontal circle is used.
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
                double radius = orbitTelemetry == null
                        ? FixedWingGuidance.orbitRadius(
                        fixedWing, speed, circle.radius()
                )
                        : orbitTelemetry.effectiveRadius();
                // Circles are drawn with an upward normal, so the preset direction flips when its
                // normal points down. The earlier check keeps |normalY| >= 0.999, so the normal is
                // close to vertical either way.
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
            // Holding always circles the target clockwise, with a radius of at least 1.0.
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
            // With no follow guidance, or when it cannot capture, the preview falls back to a
            // straight connector. UNKNOWN_TARGET_FUTURE marks that the target's motion is not
            // predicted.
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
            if (fixedWingApproach != null
                    && fixedWingApproach
                    .captureTrajectory(b, p, target)) {
                return b.build();
            }
            // The turn radius uses the larger of planned speed and actual world speed, so the
            // curve is no tighter than the vehicle can fly now.
            double radius = FixedWingGuidance.turnRadius(
                    fixedWing, Math.max(speed, vehicle.worldSpeed())
            );
            // A zero, negative or non-finite radius means performance data cannot shape the curve
            // yet.
            if (!Double.isFinite(radius) || radius <= 0.0) {
                return b.reason(
                        NavigationTrajectoryInput.Reason.NOT_READY
                ).build();
            }
            // The last argument is never below 2.0. For example, speed 10 gives 5.0.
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
        // Holding is shown as a zero-length line at the target with speed 0.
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
            // Unlike the fixed-wing branch, the preset normal and direction are used as given.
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
            // Smooth guidance, when it can capture, replaces the whole nominal preview.
            if (smoothGuidance != null
                    && smoothGuidance.captureTrajectory(b, p)) {
                return b.build();
            }
            // The departure heading comes from guidance first. Without a cruise altitude and above
            // 0.5 speed it comes from the velocity direction, which is non-zero there and so safe
            // to normalize. Otherwise it comes from body forward.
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
            // Height differences of 0.1 or less are treated as already at cruise altitude.
            if (smooth.cruiseAltitude().isPresent()
                    && Math.abs(
                            smooth.cruiseAltitude().get()
                                    - p.y
                    ) > 0.1) {
                // The climb vector is a horizontal unit plus ±1 vertical, so the climb covers as
                // much ground as height. From y = 60 to a cruise altitude of 100, the end point
                // lies 40 units ahead and 40 up.
                Vector3d climb = new Vector3d(
                        departure.x, 0.0, departure.z
                );
                // A near-vertical departure is left unnormalized, which makes the climb close to
                // straight up.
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
                // Pins the end height exactly to cruise altitude so the next segment starts level.
                end.y = smooth.cruiseAltitude().get();
                b.line(
                        NavigationTrajectoryInput.Phase.CLIMB,
                        NavigationTrajectoryInput.Source
                                .NOMINAL_PREVIEW,
                        p, end, Double.NaN
                );
                // The tracking curve starts at the top of the climb with a level heading.
                p = end;
                departure =
                        NavigationTrajectoryCapture.horizontal(
                                departure
                        );
            }
            // The radius stays 0 unless terminal settings are present and the path follows the
            // flight terminal. The angular throttle is divided by 15 before planning.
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
            b.line(
                    NavigationTrajectoryInput.Phase.DIRECT,
                    NavigationTrajectoryInput.Source
                            .NOMINAL_PREVIEW, p, target,
                    Double.NaN
            );
        }
        return b.build();
    }

    private FixedWingSpeedReference fixedWingFollowSpeed =
            new FixedWingSpeedReference();
    /**
     * NaN means no observation time has been given yet.
     */
    private double targetObservationTime = Double.NaN;

    /**
     * Only finite times are accepted, so NaN can keep meaning unset.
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

    public FollowTrajectoryGuidance.Telemetry followTelemetry() {
        return followOutput == null
                ? null
                : followOutput.telemetry();
    }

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

    private Vector3d fixedWingExitPoint;
    /**
     * -1 is never a valid path index, so it matches no waypoint until set.
     */
    private int fixedWingExitWaypoint = -1;
    private boolean fixedWingCruiseEntered;

    public record FlightEvents(
            boolean takeoffComplete,
            boolean approachStarted,
            boolean landed
    ) {}
    private FlightEvents flightEvents = new FlightEvents(
            false, false, false
    );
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

    public WaypointRoute observedRoute(
            WaypointRoute inputs,
            NavigationVehicleStateSnapshot vehicle
    ) {
        return entryOrigins.resolve(inputs, vehicle);
    }

    private FixedWingManeuverEnvelope fixedWingManeuver =
            new FixedWingManeuverEnvelope();
    private Vector3d fixedWingDepartureOrigin;
    private Vector3d fixedWingInitialForward;
    private boolean fixedWingTakeoffClimbing;
    private boolean fixedWingAdmitted;
    private boolean fixedWingAirspeedLimited;
    private FixedWingSpeedReference fixedWingTakeoffSpeed =
            new FixedWingSpeedReference();
    private FixedWingSpeedReference fixedWingCreativeOrbitSpeed =
            new FixedWingSpeedReference();
    private FixedWingPitchTrim fixedWingPitchTrim =
            new FixedWingPitchTrim();
    private double fixedWingPreviousPathPitch = Double.NaN;
    private double fixedWingPreviousBank;
    private FixedWingTakeoffTransition fixedWingTakeoffTransition =
            new FixedWingTakeoffTransition();
    /**
     * -1 matches no waypoint, which keeps the waypoint maneuver out of telemetry until an approach
     * is tied to one.
     */
    private int fixedWingApproachWaypoint = -1;
    private Vector3d fixedWingPreviousPosition;
    private Vector3d fixedWingCaptureStart;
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
     * Non-empty keys are prefixed with the waypoint index, so the same safety state on another
     * waypoint gives a distinct key. "none" passes through without a prefix.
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
     * Returns null when no landing exists or its revision is 0. Any other revision is keyed by
     * waypoint.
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
     * Gives "none" unless both orbit-speed state and orbit telemetry exist.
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
     * The waypoint maneuver is reported only for the current waypoint's approach and only while no
     * landing is active. Orbit parts are reported only while orbit telemetry exists.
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

}
