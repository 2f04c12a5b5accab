/*
 * Keeps a follow-mode decision between ticks; each update either tracks the target or circles on
 * it. A start or stop condition must hold for one uninterrupted second before the mode flips.
 * Starting and stopping use different speed shares, so the decision does not chatter. The copy
 * constructor clones all state, including its own center vector.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

/**
 * Decides when a fixed wing following a target should stop tracking and circle instead: a target
 * slower than the craft's minimum speed, or one whose motion is not known, would be overrun.
 * Waiting starts only near the target and after the condition held for a second; it ends after the
 * target has been fast enough for a second. The circle is centred on the target, and moves with
 * it once the target leaves the circle.
 */
final class FixedWingFollowWait {
    private static final double DWELL_SECONDS = 1.0;
    /** A target within this many circle radii (plus the capture radius) is close enough to wait for. */
    private static final double NEAR_RADII = 2.0;
    /** Waiting ends once the target moves faster than this share of the minimum speed. */
    private static final double RESUME_SHARE = 1.0;
    /** Waiting starts once the target is slower than this share of the minimum speed. */
    private static final double WAIT_SHARE = 0.9;

    record Plan(boolean waiting, Vector3d center, double radius, boolean clockwise) {
    }

    /**
     * conditionSince is when the pending flip's condition first held, or NaN when none is pending.
     * resets is the last seen track restart count and starts at −1.
     */
    private boolean waiting;
    private Vector3d center;
    private boolean clockwise = true;
    private double conditionSince = Double.NaN;
    private double lastTime = Double.NaN;
    private int resets = -1;

    FixedWingFollowWait() {
    }

    FixedWingFollowWait(FixedWingFollowWait previous) {
        waiting = previous.waiting;
        center = previous.center == null ? null : new Vector3d(previous.center);
        clockwise = previous.clockwise;
        conditionSince = previous.conditionSince;
        lastTime = previous.lastTime;
        resets = previous.resets;
    }

    /**
     * One decision per tick. sampleInterval is NaN while the target's motion is unknown; a change in
     * resets (the target's track was restarted) re-centres a running wait on the target.
     */
    Plan update(Vector3d waypoint, Vector3d position, Vector3d forward, double time, double minimum, double radius,
            double horizontalTargetSpeed, double sampleInterval, int resets, double captureRadius) {
        // Time running backwards, or a gap over one second, discards the pending dwell. A
        // condition seen before a pause therefore cannot trigger a flip right after it.
        if (Double.isFinite(lastTime) && (time < lastTime || time - lastTime > 1.0)) conditionSince = Double.NaN;
        lastTime = time;
        boolean known = Double.isFinite(sampleInterval) && sampleInterval > 0.0;
        double horizontal = Math.hypot(waypoint.x - position.x, waypoint.z - position.z);
        // While waiting, the test is whether to resume; otherwise whether to start waiting.
        boolean change = waiting
                ? known && horizontalTargetSpeed > minimum * RESUME_SHARE
                : horizontal <= radius * NEAR_RADII + captureRadius
                && (!known || horizontalTargetSpeed < minimum * WAIT_SHARE);
        // With a minimum of 20 m/s, waiting starts only below 18 and ends only above 20. Any tick
        // where the test fails clears the timer.
        if (!change) {
            conditionSince = Double.NaN;
        } else if (Double.isNaN(conditionSince)) {
            conditionSince = time;
        }
        // If the condition first holds at t 10, the flip comes on the first tick at or after t 11.
        // The timer is cleared so the opposite test starts fresh.
        if (change && time - conditionSince >= DWELL_SECONDS) {
            waiting = !waiting;
            conditionSince = Double.NaN;
            if (waiting) {
                center = new Vector3d(waypoint);
                clockwise = rightOf(position, forward, waypoint);
            }
        }
        if (waiting) {
            // The circle is re-centred when the target leaves it or its track was restarted.
            if (this.resets != resets || Math.hypot(waypoint.x - center.x, waypoint.z - center.z) > radius) {
                center = new Vector3d(waypoint);
            }
            // Height always follows the target, even when the horizontal center stays put.
            center.y = waypoint.y;
        }
        // This is recorded every tick, waiting or not, so an old restart cannot re-centre a later
        // wait.
        this.resets = resets;
        // Copies are returned so callers cannot move the stored center. When not waiting, the plan
        // is centred on the target itself.
        return new Plan(waiting, waiting ? new Vector3d(center) : new Vector3d(waypoint), radius, clockwise);
    }

    /** Turning toward a point on the right is a clockwise circle seen from above. */
    private static boolean rightOf(Vector3d position, Vector3d forward, Vector3d point) {
        // (−fz, 0, fx) is forward's horizontal perpendicular. A target straight ahead or behind
        // gives a dot of zero and counts as clockwise.
        Vector3d right = new Vector3d(forward.x, 0.0, forward.z).cross(0.0, 1.0, 0.0);
        return right.dot(point.x - position.x, 0.0, point.z - position.z) >= 0.0;
    }
}
