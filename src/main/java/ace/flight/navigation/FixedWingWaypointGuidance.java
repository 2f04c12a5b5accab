/*
 * Static helpers for straight waypoint legs, working only in the horizontal plane. One gives the
 * turn rate that holds the nose on the waypoint; the other picks a look-ahead point on a course
 * line through it.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

/** Straight waypoint legs: line-of-sight rate and the aim point on a final course line. */
final class FixedWingWaypointGuidance {
    private FixedWingWaypointGuidance() {
    }

    /**
     * Turn rate (rotateY sense) that keeps the nose on the waypoint while flying at velocity: the
     * horizontal line-of-sight rate (d × v)_y / |d|². NaN within 1 m, where it is undefined.
     */
    static double interceptRate(Vector3d position, Vector3d target, Vector3d velocity) {
        double dx = target.x - position.x, dz = target.z - position.z;
        double squared = dx * dx + dz * dz;
        if (squared < 1.0) {
            return Double.NaN;
        }
        // Example: a waypoint 100 m along −z and a velocity of 10 m/s along +x give (0·0 −
        // (−100)·10)/10000 = 0.1 rad/s.
        return (dx * velocity.z - dz * velocity.x) / squared;
    }

    /**
     * Aim point on the line through target along course, max(15, 3 s of travel) ahead of the
     * craft's projection on it, so the cross-track offset is steered out. The target itself once
     * it is closer than that, or inside the capture radius. Height is the target's.
     */
    static Vector3d aim(Vector3d position, Vector3d target, Vector3d course, double speed, double captureRadius) {
        double dx = target.x - position.x, dz = target.z - position.z;
        // along is the distance from the craft's projection to the target when course is a unit
        // vector.
        double along = dx * course.x + dz * course.z;
        double lookahead = Math.max(15.0, speed * 3.0);
        if (along <= lookahead || Math.hypot(dx, dz) <= captureRadius) {
            return new Vector3d(target);
        }
        // Steps back from the target along course by along − lookahead. Example: along 100 m and
        // lookahead 30 m give a point 70 m before the target.
        Vector3d aim = new Vector3d(target).fma(-(along - lookahead), course);
        aim.y = target.y;
        return aim;
    }
}
