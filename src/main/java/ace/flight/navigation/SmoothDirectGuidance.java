/*
 * Steers a vehicle toward a destination: each update returns a desired direction, a speed limit
 * and diagnostic values. State persists between calls. A new target, a changed cruise altitude, a
 * time jump or a position jump resets it. After a reset, if a cruise altitude is set and not yet
 * held, it first climbs or descends along the departure heading. After that it builds a
 * SmoothDirectPath from the current state and tracks it with a projection cursor and a look-ahead
 * point. It replans when far off the path, when stalled beside it, or when the turn radius drifts.
 * The raw direction then goes through FollowHeadingGuidance for rate-limited turning, and the
 * speed is slewed toward the smallest of several limits.
 */
package ace.flight.navigation;

import ace.flight.navigation.trajectory.NavigationTrajectoryInput;

import java.util.List;
import java.util.Optional;

import org.joml.Vector3d;

public final class SmoothDirectGuidance {
    private static final double HEIGHT_TOLERANCE = 0.1;

    /**
     * The planned speed moves by at most 10 per second; with dt capped at 0.1, that is at most 1
     * per update.
     */
    private static final double SPEED_SLEW = 10;

    /**
     * previousPosition is null right after a reset, which turns off that call's displacement
     * estimate and swept capture.
     */
    private Vector3d destination, origin, departure, previousPosition;

    private Optional<Double> altitude = Optional.empty();

    private SmoothDirectPath path;

    private FollowHeadingGuidance heading = new FollowHeadingGuidance();

    /**
     * cursor is the path arc length of the last projection and previewCursor the look-ahead arc
     * length; lastTime stays NaN until the first update.
     */
    private double cursor, previewCursor, stalledTime, plannedSpeed = Double.NaN,
            lastTime = Double.NaN;

    private boolean climbing;

    /**
     * Counts resets after the first call, plus each path rebuild.
     */
    private int replans;

    /**
     * Cached so a repeated call at the same time returns the same answer.
     */
    private Output output;

    public record Output(Vector3d direction, double remaining,
            double speedLimit, boolean reached, String phase, double crossTrackError, int replans,
            double requestedSpeed, double pathSpeedLimit, double lookAhead,
            double turnRadius, FollowHeadingGuidance.Motion turnMotion) {
    }

    public SmoothDirectGuidance() {}

    /**
     * Exports only when a tracked path exists and no climb is running. It adds a connector from
     * the vehicle to the first knot and then the remaining path as an ADOPTED_PLAN polyline with
     * no reference speed. Returns false otherwise, so the caller can build its own preview.
     */
    boolean captureTrajectory(NavigationTrajectoryCapture.Builder b, Vector3d position) {
        if (path != null && !climbing) {
            List<ace.flight.navigation.trajectory.NavigationTrajectoryInput.Position> knots =
                path.trajectoryPoints(cursor);
            var first = knots.getFirst();
            b.connector(position, new Vector3d(first.x(), first.y(), first.z()), plannedSpeed);
            b.polyline(ace.flight.navigation.trajectory.NavigationTrajectoryInput.Phase.TRACKING,
                ace.flight.navigation.trajectory.NavigationTrajectoryInput.Source.ADOPTED_PLAN,
                knots, Double.NaN);
            return true;
        }
        return false;
    }

    /**
     * Returns a copy so the stored departure cannot be changed from outside; null before the first
     * update.
     */
    Vector3d trajectoryDeparture() { return departure == null ? null : new Vector3d(departure); }

    public SmoothDirectGuidance(SmoothDirectGuidance previous) {
        destination = copy(previous.destination);
        origin = copy(previous.origin);
        departure = copy(previous.departure);
        previousPosition = copy(previous.previousPosition);
        altitude = previous.altitude;
        // The path object is shared with the source, while vectors, heading guidance and the
        // cached output are copied.
        path = previous.path;
        heading = new FollowHeadingGuidance(previous.heading);
        cursor = previous.cursor;
        previewCursor = previous.previewCursor;
        stalledTime = previous.stalledTime;
        lastTime = previous.lastTime;
        climbing = previous.climbing;
        plannedSpeed = previous.plannedSpeed;
        replans = previous.replans;
        output = previous.output == null ? null : copy(previous.output);
    }

    public Output update(Vector3d target, Optional<Double> cruiseAltitude,
            Vector3d position, Vector3d velocity, Vector3d forward, double time,
            double maximumSpeed, double tolerance,
            FollowHeadingGuidance.Limits limits) {
        // Uses maximumSpeed as the cruise speed, so the planning radius and transition length come
        // from the maximum speed.
        return update(target, cruiseAltitude, position, velocity, forward, time, maximumSpeed,
            maximumSpeed, tolerance, limits);
    }

    public Output update(Vector3d target, Optional<Double> cruiseAltitude,
            Vector3d position, Vector3d velocity, Vector3d forward, double time,
            double maximumSpeed, double cruiseSpeed, double tolerance,
            FollowHeadingGuidance.Limits limits) {
        if (!Double.isFinite(cruiseSpeed) || cruiseSpeed < 0) {
            throw new IllegalArgumentException("invalid_smooth_cruise_speed");
        }
        if (!target.isFinite() || !position.isFinite() || !velocity.isFinite()
                || !forward.isFinite() || !Double.isFinite(time)
                || !Double.isFinite(maximumSpeed) || maximumSpeed < 0
                || !Double.isFinite(tolerance) || tolerance <= 0) {
            throw new IllegalArgumentException("invalid_smooth_sample");
        }
        // Without limits the radius is 0. Transition length is half the cruise speed with a floor
        // of 2, so cruise 10 gives 5.
        double radius = limits == null ? 0 : limits.planningRadius(cruiseSpeed);
        double transitionLength = Math.max(2, cruiseSpeed * 0.5);
        // Optional.equals compares the contained altitudes, so any altitude change, or switching
        // between set and unset, counts as a new goal.
        boolean changed = destination == null
                || destination.distance(target) > tolerance
                || !altitude.equals(cruiseAltitude);
        // Time running backwards, or a gap over one second, is treated as a break in the sample
        // stream.
        boolean discontinuity = Double.isFinite(lastTime)
                && (time < lastTime || time - lastTime > 1);
        // The first call, with no earlier time, assumes a 0.05 s step.
        double dt = Double.isFinite(lastTime) ? Math.max(0, time - lastTime)
                : 0.05;
        // A jump much larger than the vehicle could have flown means it was moved externally.
        boolean displaced = previousPosition != null
                && position.distance(previousPosition)
                > Math.max(16, Math.max(maximumSpeed, velocity.length()) * Math.max(0.05, dt) * 4);
        if (changed || discontinuity || displaced) {
            // The very first call sets up state without counting as a replan.
            if (destination != null) replans++;
            destination = new Vector3d(target);
            altitude = cruiseAltitude;
            origin = new Vector3d(position);
            // With a cruise altitude the departure follows the nose. Without one it follows the
            // velocity once speed exceeds 0.5 (squared 0.25), and otherwise the nose.
            departure = SmoothDirectPath.unit(cruiseAltitude.isPresent()
                    ? forward : (velocity.lengthSquared() > 0.25 ? velocity : forward), forward);
            climbing = altitude.isPresent()
                    && Math.abs(position.y - altitude.get()) > HEIGHT_TOLERANCE;
            path = null;
            stalledTime = 0;
            previewCursor = 0;
            cursor = 0;
            // Speed slewing starts from the current speed, capped at the maximum, rather than from
            // zero.
            plannedSpeed = Math.min(maximumSpeed, velocity.length());
            previousPosition = null;
            heading.reset();
            output = null;
        }
        // Reached only when no reset happened, because a reset clears the cached output.
        if (time == lastTime && output != null) return copy(output);
        // Climb ends when within tolerance or once the cruise altitude has been crossed.
        if (climbing && (Math.abs(position.y - altitude.get()) <= HEIGHT_TOLERANCE
                || (position.y - altitude.get()) * (origin.y - altitude.get()) <= 0)) {
            climbing = false;
            // The level heading is the flattened departure, with the horizontal bearing to the
            // destination as the second argument. The new path starts at the point where the climb
            // ended.
            Vector3d level = SmoothDirectPath.unit(
                    new Vector3d(departure.x, 0, departure.z),
                    new Vector3d(destination.x - position.x, 0,
                            destination.z - position.z));
            path = new SmoothDirectPath(position, level, destination, altitude,
                    radius, transitionLength);
            stalledTime = 0;
            previewCursor = 0;
            cursor = 0;
        }
        double crossTrack = 0;
        double speedLimit = maximumSpeed;
        double pathSpeedLimit = maximumSpeed;
        double lookAhead = 0;
        boolean reached = false;
        Vector3d direction;
        double remaining;
        if (climbing) {
            Vector3d horizontal = new Vector3d(departure.x, 0, departure.z);
            if (horizontal.lengthSquared() > 1.0e-6) horizontal.normalize();
            double heightError = Math.abs(altitude.get() - position.y);
            double turnTime = heightResponseTime(limits, forward);
            // For example, height error 10, speed 20 and response time 1 give slope 10/20 = 0.5,
            // about 27° up after normalizing; the slope never exceeds 1 (45°).
            double slope = Math.min(1, heightError
                    / Math.max(2, velocity.length() * turnTime));
            direction = horizontal
                    .add(0, Math.copySign(slope, altitude.get() - origin.y), 0)
                    .normalize();
            remaining = heightError + position.distance(destination);
        } else {
            // The path is rebuilt when its radius differs from the current planning radius by more
            // than 5% (minimum 0.01); for example, a path radius of 40 tolerates a drift of 2.
            if (path != null && Math.abs(path.turnRadius() - radius)
                    > Math.max(0.01, path.turnRadius() * 0.05)) {
                path = new SmoothDirectPath(position,
                        SmoothDirectPath.unit(velocity, forward), destination,
                        altitude, radius, transitionLength);
                stalledTime = 0;
                previewCursor = 0;
                cursor = 0;
                replans++;
            }
            if (path == null) path = new SmoothDirectPath(position, departure,
                    destination, altitude, radius, transitionLength);
            double displacement = previousPosition == null ? 0
                    : position.distance(previousPosition);
            // The search window grows with the last step; for example, a 3 m move gives 6.5 on
            // each side, and the upper end reaches at least the previous look-ahead point.
            double window = Math.max(2, displacement * 2 + 0.5);
            cursor = path.project(position, cursor - window,
                    Math.max(cursor + window, previewCursor));
            crossTrack = position.distance(path.at(cursor));
            // Stall time accumulates only while the vehicle moves slower than 0.1 per second and
            // sits more than max(1.5, tolerance) off the path.
            stalledTime = displacement < 0.1 * dt
                    && crossTrack > Math.max(1.5, tolerance)
                    ? stalledTime + dt : 0;
            Vector3d recoveryTurn = FollowHeadingGuidance.rotation(
                    forward, path.tangent(cursor));
            // The delay is the time needed for a half turn at the rate available toward the path
            // tangent, at least 4 s; for example, 0.5 rad/s gives about 6.3 s.
            double recoveryDelay = limits == null ? 4
                    : Math.max(4, Math.PI / Math.max(0.1,
                            limits.rateAlong(recoveryTurn)));
            // Replan from the current state when far off the path or stuck beside it.
            if (crossTrack > Math.max(8, velocity.length() * 2)
                    || stalledTime > recoveryDelay) {
                path = new SmoothDirectPath(position,
                        SmoothDirectPath.unit(velocity, forward), destination,
                        altitude, radius, transitionLength);
                stalledTime = 0;
                previewCursor = 0;
                cursor = 0;
                crossTrack = 0;
                replans++;
            }
            // Remaining distance adds the cross-track error to the arc length left.
            remaining = path.length() - cursor + crossTrack;
            // For example, speed 20 and response time 0.5 give 20·1.5 = 30. With 50 remaining, the
            // cap max(4, 15) shortens this to 15.
            lookAhead = Math.max(4, Math.max(velocity.length(), plannedSpeed)
                    * (limits == null ? 0.75
                    : Math.max(0.75, limits.responseTime() * 2 + 0.5)));
            lookAhead = Math.min(lookAhead, Math.max(4, remaining * 0.3));
            previewCursor = Math.min(path.length(), cursor + lookAhead);
            Vector3d ahead = path.at(previewCursor);
            // Uses the segment from the previous sample, so a vehicle that passes through the
            // tolerance sphere between samples still counts as arriving.
            reached = sweptCapture(previousPosition, position, destination,
                    tolerance);
            direction = SmoothDirectPath.unit(ahead.sub(position),
                    path.tangent(cursor));
            if (path.turnRadius() > 0) {
                // The lead converts speed times a reaction time into an arc length ahead on the
                // path.
                double lead = velocity.length()
                        * (0.2 + limits.responseTime());
                // The pull back toward the path is scaled by 1/lookAhead, so it weakens as the
                // look-ahead grows.
                Vector3d correction = path.at(cursor).sub(position)
                        .div(lookAhead);
                direction = SmoothDirectPath.unit(
                        path.tangent(Math.min(path.length(), cursor + lead))
                                .add(correction), direction);
            }
            // On arrival the direction follows the path's final tangent.
            if (reached) direction = path.tangent(path.length());
            if (limits != null) {
                pathSpeedLimit = path.speedLimit(cursor, maximumSpeed, limits,
                        SPEED_SLEW, 0.5 + limits.responseTime() * 2);
                speedLimit = Math.min(speedLimit, pathSpeedLimit);
            }
        }
        FollowHeadingGuidance.Motion motion = FollowHeadingGuidance.Motion.ZERO;
        if (limits != null) {
            Vector3d rotation = FollowHeadingGuidance.rotation(
                    limits.forward(), direction);
            double steeringDistance = Math.max(4, lookAhead);
            // Chord curvature 2·sin(θ)/L, with θ capped at π/2; for example, θ = 30° and L = 10
            // give 0.1, so speed is limited to 0.7·rate/0.1.
            double curvature = 2 * Math.sin(Math.min(Math.PI / 2,
                    rotation.length())) / steeringDistance;
            if (curvature > 1.0e-6) {
                speedLimit = Math.min(speedLimit, 0.7
                        * limits.rateAlong(rotation) / curvature);
            }
            double alignment = Math.clamp(limits.forward().dot(direction), 0, 1);
            // Squared alignment: a target 60° off the nose allows 25% of max speed, and one behind
            // allows none.
            speedLimit = Math.min(speedLimit, maximumSpeed * alignment * alignment);
            FollowHeadingGuidance.Output planned = heading.updateRecovering(
                    direction, limits, Math.min(0.1, dt));
            direction = planned.direction();
            motion = planned.motion();
        }
        if (climbing) {
            // The 0.05 floor avoids division by zero when the direction is nearly level.
            double verticalFraction = Math.max(0.05, Math.abs(direction.y));
            speedLimit = Math.min(speedLimit,
                    (Math.abs(altitude.get() - position.y)
                            / (heightResponseTime(limits, forward)
                            * verticalFraction)));
        }
        double requestedSpeed = speedLimit;
        // For example, dt 0.05 allows a change of ±0.5 per update toward the requested speed.
        plannedSpeed += Math.clamp(requestedSpeed - plannedSpeed,
                -SPEED_SLEW * Math.min(0.1, dt), SPEED_SLEW * Math.min(0.1, dt));
        plannedSpeed = Math.clamp(plannedSpeed, 0, maximumSpeed);
        speedLimit = plannedSpeed;
        previousPosition = new Vector3d(position);
        lastTime = time;
        output = new Output(direction, remaining, speedLimit, reached,
                climbing ? "climbing" : "tracking", crossTrack, replans,
                requestedSpeed, pathSpeedLimit, lookAhead,
                path == null ? radius : path.turnRadius(), motion);
        return copy(output);
    }

    /**
     * Adds the time to rotate the nose to level, at the pitch rate allowed by the limits, to 0.75
     * plus the response time; without limits it is 0.75.
     */
    private static double heightResponseTime(
            FollowHeadingGuidance.Limits limits, Vector3d forward) {
        if (limits == null) return 0.75;
        Vector3d level = SmoothDirectPath.unit(
                new Vector3d(forward.x, 0, forward.z), new Vector3d(1, 0, 0));
        Vector3d pitch = FollowHeadingGuidance.rotation(forward, level);
        double turnTime = pitch.length() < 1.0e-6 ? 0
                : pitch.length() / Math.max(0.1, limits.rateAlong(pitch));
        return 0.75 + limits.responseTime() + turnTime;
    }

    // True if the segment from previous to position passes within radius of target.
    public static boolean sweptCapture(Vector3d previous, Vector3d position,
            Vector3d target, double radius) {
        if (position.distanceSquared(target) <= radius * radius) return true;
        if (previous == null) return false;
        Vector3d step = new Vector3d(position).sub(previous);
        if (step.lengthSquared() < 1.0e-12) return false;
        // Projects the target onto the step and clamps it to the segment. For example, previous
        // (0,0,0), position (10,0,0) and target (5,1,0) give fraction 0.5 and closest point
        // (5,0,0), at distance 1.
        double fraction = Math.clamp(new Vector3d(target).sub(previous)
                .dot(step) / step.lengthSquared(), 0, 1);
        return new Vector3d(previous).fma(fraction, step)
                .distanceSquared(target) <= radius * radius;
    }

    private static Vector3d copy(Vector3d value) {
        return value == null ? null : new Vector3d(value);
    }

    private static Output copy(Output value) {
        // The direction vector is copied; the motion value is passed on as it is.
        return new Output(new Vector3d(value.direction), value.remaining,
                value.speedLimit, value.reached, value.phase,
                value.crossTrackError, value.replans, value.requestedSpeed,
                value.pathSpeedLimit, value.lookAhead, value.turnRadius,
                value.turnMotion);
    }
}
