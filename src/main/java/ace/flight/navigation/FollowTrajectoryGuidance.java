/*
 * Keeps a rolling history of distinct target positions and steers a follower along the path the
 * target has flown. Each update first calls observe, which resets, appends and trims samples and
 * re-estimates the target velocity. predictedTarget and trackPoint then read that history, and
 * trackPoint advances the cursor, which trim shifts back as old samples go. update yields a
 * velocity command, stepped through heading guidance when limits are given; updateFixedWing yields
 * a direction and speed. Because all of this state persists, one instance follows one target.
 */
package ace.flight.navigation;

import ace.flight.navigation.trajectory.NavigationTrajectoryInput;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.function.UnaryOperator;

import org.joml.Vector3d;

/**
 * Follows a moving target along the track it has flown. Each distinct target position is kept with
 * its time; the craft is steered to a point a look-ahead beyond its own projection on that track,
 * and the target's estimated velocity is fed forward. A time step backwards, a gap over five
 * seconds or a target jump resets the track.
 */
public final class FollowTrajectoryGuidance {
    /**
     * Hard cap on stored samples; trim drops the oldest beyond it.
     */
    private static final int MAXIMUM_SAMPLES = 256;
    private static final double HISTORY_SECONDS = 30.0;
    /**
     * A pause longer than this, or a time step backwards, makes observe start a new track.
     */
    private static final double RESET_GAP_SECONDS = 5.0;
    /**
     * A target move of more than this many metres in one observation counts as a jump, not as
     * motion.
     */
    private static final double JUMP_DISTANCE = 256.0;
    /** Velocity is estimated over at least this span of track. */
    private static final double VELOCITY_SPAN_SECONDS = 0.5;
    /** Extrapolation ahead of the newest sample stops after this long. */
    private static final double EXTRAPOLATION_SECONDS = 1.0;
    /** Gain closing the along-track gap to the target, 1/s. */
    private static final double GAP_GAIN = 0.2;

    private record Sample(double time, Vector3d position) {
    }

    public record Telemetry(double trackingError, double sampleInterval, int resets, double requestedSpeed) {
    }

    public record Output(Vector3d reference, Vector3d velocity, Vector3d direction,
            FollowHeadingGuidance.Motion turnMotion, Telemetry telemetry) {
    }

    private final List<Sample> history = new ArrayList<>();
    /**
     * Time of the previous observe; NaN makes the first call report dt as 0 and skip the gap test.
     */
    private double lastTime = Double.NaN;
    /** Mean time between target position changes; NaN until two samples exist. */
    private double sampleInterval = Double.NaN;
    /**
     * Count of track resets, reported in telemetry.
     */
    private int resets;
    /** Along-track position of the craft's projection, kept so it only moves forward. */
    private double cursor;
    private Vector3d targetVelocity = new Vector3d();
    private Vector3d reference;
    /**
     * Turn-rate state used only by update; updateFixedWing leaves it untouched.
     */
    private FollowHeadingGuidance heading = new FollowHeadingGuidance();

    public FollowTrajectoryGuidance() {
    }

    public FollowTrajectoryGuidance(FollowTrajectoryGuidance previous) {
        for (Sample sample : previous.history) history.add(new Sample(sample.time, new Vector3d(sample.position)));
        lastTime = previous.lastTime;
        sampleInterval = previous.sampleInterval;
        resets = previous.resets;
        cursor = previous.cursor;
        targetVelocity = new Vector3d(previous.targetVelocity);
        reference = previous.reference == null ? null : new Vector3d(previous.reference);
        heading = new FollowHeadingGuidance(previous.heading);
    }

    /** Horizontal speed of the target estimated from its track; 0 until it has been seen moving. */
    double horizontalTargetSpeed() {
        // Horizontal only, so climbing or descending does not count.
        return Math.hypot(targetVelocity.x, targetVelocity.z);
    }

    /**
     * General (thrust-driven) follow. The command is the target velocity plus a position correction
     * at a quarter of the velocity loop's gain toward the reference, capped at maximumSpeed and by
     * velocityCap; with turn limits the direction is stepped by the heading guidance.
     */
    public Output update(Vector3d waypoint, Vector3d position, Vector3d velocity, double time, double maximumSpeed,
            UnaryOperator<Vector3d> velocityCap, ToDoubleFunction<Vector3d> proportionalGain,
            FollowHeadingGuidance.Limits limits) {
        double dt = observe(waypoint, time);
        // The look-ahead grows with speed and with the time the craft needs to reach its full turn
        // rate. Example: 20 m/s and a 0.5 s response give 30 m; it is never under 4 m.
        double lookAhead = Math.max(4.0, velocity.length() * (limits == null ? 1.0 : 1.0 + limits.responseTime()));
        // observe has just run, so the history holds at least one sample and the prediction is
        // defined.
        Vector3d target = predictedTarget(time);
        reference = trackPoint(position, lookAhead, target);
        Vector3d error = new Vector3d(reference).sub(position);
        // A quarter of the caller's gain for this error is applied. A vanishing error gets no
        // gain, which leaves the target velocity as the whole command.
        double gain = error.lengthSquared() > 1.0e-18
                ? Math.max(0.0, proportionalGain.applyAsDouble(error)) * 0.25 : 0.0;
        Vector3d command = new Vector3d(targetVelocity).fma(gain, error);
        double requested = command.length();
        // The speed cap scales the whole vector, so the direction is kept; velocityCap then
        // applies the caller's own limits.
        if (requested > maximumSpeed) command.mul(maximumSpeed / requested);
        command = velocityCap.apply(command);
        // The direction falls back to the error, then to a zero vector, which skips the heading
        // step below.
        Vector3d direction = command.lengthSquared() > 1.0e-12 ? new Vector3d(command).normalize()
                : error.lengthSquared() > 1.0e-18 ? new Vector3d(error).normalize() : new Vector3d();
        FollowHeadingGuidance.Motion motion = FollowHeadingGuidance.Motion.ZERO;
        if (limits != null && direction.lengthSquared() > 0.0) {
            // The step is capped at 0.1 s so a long gap between updates does not swing the heading
            // in one jump.
            FollowHeadingGuidance.Output planned = heading.updateRecovering(direction, limits, Math.min(0.1, dt));
            direction = planned.direction();
            motion = planned.motion();
        }
        return new Output(new Vector3d(reference), command, direction, motion,
                new Telemetry(position.distance(target), sampleInterval, resets, requested));
    }

    /**
     * Fixed-wing follow: steers at the track point lookAhead beyond the craft's projection, and asks
     * for the target speed plus a share of the along-track gap beyond the capture radius, within
     * [0, cruise].
     */
    public Output updateFixedWing(Vector3d waypoint, Vector3d position, Vector3d velocity, double time, double cruise,
            double lookAhead, double captureRadius) {
        observe(waypoint, time);
        Vector3d target = predictedTarget(time);
        reference = trackPoint(position, lookAhead, target);
        Vector3d direction = new Vector3d(reference).sub(position);
        if (direction.lengthSquared() > 1.0e-12) direction.normalize();
        else if (velocity.lengthSquared() > 1.0e-12) direction.set(velocity).normalize();
        // The along-track gap is the track left past the cursor plus the distance from the newest
        // sample to the predicted target.
        double gap = Math.max(0.0, trackLength() - cursor) + target.distance(head());
        // Example: a target at 30 m/s, a 150 m gap and a 50 m capture radius give 30 + 100·0.2 =
        // 50 m/s before the cruise cap. A gap under the capture radius asks for less than the
        // target's speed.
        double requested = Math.max(0.0, Math.min(cruise,
                targetVelocity.length() + (gap - captureRadius) * GAP_GAIN));
        return new Output(new Vector3d(reference), new Vector3d(direction).mul(requested), direction,
                FollowHeadingGuidance.Motion.ZERO,
                new Telemetry(position.distance(target), sampleInterval, resets, requested));
    }

    /** Draws the target's track from the craft's projection to the target; false before there is a track. */
    boolean captureTrajectory(NavigationTrajectoryCapture.Builder b, Vector3d position) {
        if (history.size() < 2) return false;
        List<NavigationTrajectoryInput.Position> points = new ArrayList<>();
        // The polyline starts at the craft's projection and adds only samples that lie beyond it
        // along the track.
        points.add(NavigationTrajectoryCapture.point(pointAt(cursor)));
        double along = 0.0;
        for (int i = 1; i < history.size(); i++) {
            along += history.get(i - 1).position.distance(history.get(i).position);
            if (along > cursor) points.add(NavigationTrajectoryCapture.point(history.get(i).position));
        }
        b.connector(position, pointAt(cursor), Double.NaN);
        b.polyline(NavigationTrajectoryInput.Phase.FOLLOW_HISTORY, NavigationTrajectoryInput.Source.TARGET_HISTORY,
                points, targetVelocity.length());
        // The track ends where the target was last seen; where it goes next is not known.
        b.reason(NavigationTrajectoryInput.Reason.UNKNOWN_TARGET_FUTURE);
        return true;
    }

    /** Records the target position and returns the time step since the last update (0 on a reset). */
    private double observe(Vector3d waypoint, double time) {
        // dt is 0 on the first observation, since lastTime starts as NaN.
        double dt = Double.isFinite(lastTime) ? time - lastTime : 0.0;
        // Backward steps and long gaps cause a reset only after a first observation; a jump is
        // measured from the newest sample.
        boolean reset = Double.isFinite(lastTime) && (dt < 0.0 || dt > RESET_GAP_SECONDS)
                || !history.isEmpty() && head().distance(waypoint) > JUMP_DISTANCE;
        if (reset) {
            history.clear();
            sampleInterval = Double.NaN;
            targetVelocity.zero();
            cursor = 0.0;
            resets++;
            // dt is reported as 0 on a reset, so callers take no step from stale state.
            dt = 0.0;
        }
        lastTime = time;
        // A sample is added only when the target moved more than 1e-6 m. A stationary target
        // therefore does not fill the history, and the interval measures real position changes.
        if (history.isEmpty() || head().distanceSquared(waypoint) > 1.0e-12) {
            if (!history.isEmpty()) {
                double interval = time - history.getLast().time;
                // The interval is smoothed over about four observations.
                sampleInterval = Double.isFinite(sampleInterval)
                        ? sampleInterval + (interval - sampleInterval) * 0.25 : interval;
            }
            history.add(new Sample(time, new Vector3d(waypoint)));
            trim(time);
        }
        updateTargetVelocity(time);
        return Math.max(0.0, dt);
    }

    /** Drops samples older than the history span, or beyond the sample count, keeping the cursor on the track. */
    private void trim(double time) {
        // At least two samples are always kept, so the track keeps one segment.
        while (history.size() > 2 && (history.size() > MAXIMUM_SAMPLES
                || time - history.getFirst().time > HISTORY_SECONDS)) {
            // Removing the first segment shortens the track from the front. The cursor drops by
            // that segment's length, floored at 0, so it stays on the same point.
            cursor = Math.max(0.0, cursor - history.get(0).position.distance(history.get(1).position));
            history.removeFirst();
        }
    }

    /**
     * Velocity over the newest half second of track; a target not seen moving for three sample
     * intervals (at least a second) counts as stopped.
     */
    private void updateTargetVelocity(double time) {
        Sample newest = history.getLast();
        // Example: samples every 0.2 s give a quiet limit of max(1, 0.6) = 1 s.
        double quiet = Double.isFinite(sampleInterval) ? Math.max(1.0, sampleInterval * 3.0) : 1.0;
        if (history.size() < 2 || time - newest.time > quiet) {
            targetVelocity.zero();
            return;
        }
        Sample older = history.get(history.size() - 2);
        // Walks back to the first sample at least 0.5 s older than the newest, or to the oldest if
        // none is. Example: with samples every 0.2 s it stops three back, giving a 0.6 s span.
        for (int i = history.size() - 2; i >= 0; i--) {
            older = history.get(i);
            if (newest.time - older.time >= VELOCITY_SPAN_SECONDS) break;
        }
        double span = newest.time - older.time;
        // A near-zero span leaves the previous estimate in place.
        if (span > 1.0e-9) targetVelocity.set(newest.position).sub(older.position).div(span);
    }

    private Vector3d predictedTarget(double time) {
        // Extrapolation starts at the newest sample and runs for the time since it, at most 1 s.
        // Example: a sample 0.4 s old at 10 m/s gives a point 4 m ahead.
        double ahead = Math.max(0.0, Math.min(EXTRAPOLATION_SECONDS, time - history.getLast().time));
        return new Vector3d(head()).fma(ahead, targetVelocity);
    }

    /**
     * Projects the craft on the track (the cursor only advances), then walks lookAhead along it;
     * past the newest sample the walk continues toward the predicted target.
     */
    private Vector3d trackPoint(Vector3d position, double lookAhead, Vector3d target) {
        double along = 0.0;
        double best = cursor;
        // The search starts at the cursor, so a projection replaces it only when strictly closer.
        double bestDistance = position.distance(pointAt(cursor));
        for (int i = 1; i < history.size(); i++) {
            Vector3d a = history.get(i - 1).position;
            Vector3d b = history.get(i).position;
            Vector3d segment = new Vector3d(b).sub(a);
            double length = segment.length();
            // Segments wholly behind the cursor are skipped, and t is floored at the cursor's
            // place within its segment, so the projection never moves backward along the track.
            if (length > 1.0e-9 && along + length > cursor) {
                double t = Math.max((cursor - along) / length,
                        Math.min(1.0, Math.max(0.0, new Vector3d(position).sub(a).dot(segment) / (length * length))));
                double distance = position.distance(new Vector3d(a).fma(t, segment));
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = along + t * length;
                }
            }
            along += length;
        }
        cursor = best;
        double remaining = along - cursor;
        // Within the recorded track, the point is found by distance along it.
        if (lookAhead <= remaining) return pointAt(cursor + lookAhead);
        Vector3d beyond = new Vector3d(target).sub(head());
        double extra = lookAhead - remaining;
        // Past the newest sample, the walk continues in a straight line toward the predicted
        // target and stops there. Example: 10 m of track left, a 30 m look-ahead and a target 50 m
        // beyond give a point 20 m past the newest sample.
        return beyond.length() > extra ? new Vector3d(head()).fma(extra / beyond.length(), beyond)
                : new Vector3d(target);
    }

    private Vector3d pointAt(double distance) {
        double along = 0.0;
        for (int i = 1; i < history.size(); i++) {
            Vector3d a = history.get(i - 1).position;
            Vector3d b = history.get(i).position;
            double length = a.distance(b);
            // Zero-length segments are skipped; a distance past the end yields the newest sample.
            if (along + length >= distance && length > 1.0e-9) {
                return new Vector3d(a).lerp(b, Math.max(0.0, (distance - along) / length));
            }
            along += length;
        }
        return new Vector3d(head());
    }

    private double trackLength() {
        double length = 0.0;
        // The length is summed afresh from the samples on each call.
        for (int i = 1; i < history.size(); i++) length +=
                history.get(i - 1).position.distance(history.get(i).position);
        return length;
    }

    private Vector3d head() {
        // Needs a non-empty history, which observe guarantees.
        return history.getLast().position;
    }
}
