/*
 * Thread-scoped torque metric used by the allocators. open() pushes a scope that widens the torque
 * target from a point to a segment along a unit axis. error() then measures distance to that
 * segment, and project() pulls a torque back to within a radius of it. Scopes stack through
 * previous and must be closed in reverse order of opening. Without a scope, error falls back to
 * AllocationPriority.error and project leaves the torque as it is.
 */
package ace.flight.physics;

import org.joml.Vector3d;

/**
 * Torque slack granted while launching from the ground, where the ground reaction absorbs torque
 * about one body axis. While a scope is open on this thread, torque error along that axis is free
 * up to the allowance; without a scope the error is plain Euclidean.
 */
public final class LaunchTorqueAllowance implements AutoCloseable {
    private static final ThreadLocal<LaunchTorqueAllowance> CURRENT = new ThreadLocal<>();

    private final LaunchTorqueAllowance previous = CURRENT.get();
    private final Vector3d axis;
    private final double allowance;

    private LaunchTorqueAllowance(Vector3d axis, double allowance) {
        // The checks run before CURRENT.set, so a rejected scope never becomes current.
        if (axis == null || !axis.isFinite() || axis.lengthSquared() < 1.0e-12
                || !Double.isFinite(allowance) || allowance < 0.0) {
            throw new IllegalArgumentException("launch_torque_allowance");
        }
        // Copied so the caller can change its vector without moving the segment.
        this.axis = new Vector3d(axis).normalize();
        this.allowance = allowance;
        CURRENT.set(this);
    }

    public static LaunchTorqueAllowance open(Vector3d axis, double allowance) {
        return new LaunchTorqueAllowance(axis, allowance);
    }

    public static boolean active() {
        return CURRENT.get() != null;
    }

    /**
     * Distance from actual to the segment target ± allowance·axis. Axis x, allowance 2, target 0
     * and actual (3, 4, 0) give hypot(1, 4).
     */
    public static double error(double[] actualTorque, double[] targetTorque) {
        LaunchTorqueAllowance scope = CURRENT.get();
        if (scope == null) return AllocationPriority.error(actualTorque, targetTorque);
        return scope.offset(actualTorque, targetTorque).length();
    }

    /**
     * Moves torque in place onto the set of points within radius of that segment, the nearest
     * such point. Does nothing while no scope is open.
     */
    public static void project(double[] torque, double[] target, double radius) {
        LaunchTorqueAllowance scope = CURRENT.get();
        if (scope == null) return;
        Vector3d offset = scope.offset(torque, target);
        double length = offset.length();
        // A torque already within radius stays unchanged.
        if (length <= radius) return;
        // offset points from the nearest segment point to torque, so shrinking it lands on the
        // boundary.
        offset.mul(Math.max(0.0, radius) / length - 1.0);
        // Example: with the offset at length 5 and a radius of 2, the factor is −0.6, so the
        // torque moves back 3 along the offset and ends 2 from the segment. A negative radius is
        // treated as 0.
        torque[0] += offset.x;
        torque[1] += offset.y;
        torque[2] += offset.z;
    }

    private Vector3d offset(double[] actual, double[] target) {
        Vector3d d = new Vector3d(actual[0] - target[0], actual[1] - target[1], actual[2] - target[2]);
        // along is the component of the error along the axis. Clamping it to ±allowance picks the
        // nearest segment point, and subtracting that part leaves the vector from that point to
        // actual. Example: axis x, allowance 2 and d = (1, 4, 0) give an offset of (0, 4, 0).
        double along = d.dot(axis);
        return d.fma(-Math.max(-allowance, Math.min(allowance, along)), axis);
    }

    @Override
    public void close() {
        // The outermost close removes the entry instead of storing null.
        if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
    }
}
