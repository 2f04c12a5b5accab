/*
 * Supplies the allocator objective used while recovering attitude. It measures the shortfall of
 * restoring torque along a fixed unit axis plus a down-weighted off-axis torque error. active
 * decides whether recovery is still needed, residual and cost score candidates, and admissible
 * filters candidates against an anchor result so the upward support force is not given up.
 */
package ace.flight.physics;

import org.joml.Vector3d;

/**
 * Objective while the body is brought back from an unsafe attitude: a restoring torque about a
 * body axis comes first, torque off that axis counts a tenth as much.
 */
public final class AttitudeRecovery {
    /**
     * Off-axis torque error counts at a tenth of its size, so the restoring shortfall dominates
     * the cost.
     */
    private static final double OFF_AXIS_WEIGHT = 0.1;
    private final Vector3d axis;
    private final double torque;

    /**
     * axis is the direction of the restoring torque, torque its wanted size (at least 0).
     */
    public AttitudeRecovery(Vector3d axis, double torque) {
        // A zero-length, non-finite or near-zero axis is rejected along with a negative or
        // non-finite torque, since the axis is normalized next.
        if (axis == null || !axis.isFinite() || axis.lengthSquared() < 1.0e-12
                || !Double.isFinite(torque) || torque < 0.0) {
            throw new IllegalArgumentException("attitude_recovery");
        }
        // Normalizing a new vector keeps the caller's axis unchanged and makes dot products with
        // it give torque along the axis directly.
        this.axis = new Vector3d(axis).normalize();
        this.torque = torque;
    }

    /**
     * Recovery runs while the result falls short of the restoring torque by more than the torque
     * tolerance. Non-finite torque counts as short.
     */
    public boolean active(AllocationResult result) {
        // The tolerance is taken from the wanted torque alone. With torque 100 the tolerance is
        // 0.1, so a restoring torque of 99.95 (shortfall 0.05) ends recovery. An infinite
        // shortfall keeps it running.
        return !(shortfall(result) <= AllocationPriority.torqueTolerance(new double[]{torque, 0.0, 0.0}));
    }

    /**
     * A candidate may replace the anchor when it is finite, restores at least as much and keeps
     * the upward force within the support margin of min(anchor, request).
     */
    public boolean admissible(AllocationResult candidate, AllocationResult anchor, FlapWrenchSafety.Limits limits) {
        for (double v : candidate.actualForce()) if (!Double.isFinite(v)) return false;
        for (double v : candidate.actualTorque()) if (!Double.isFinite(v)) return false;
        // A tiny 1e-8 allowance lets a candidate that is equal up to rounding still count as
        // restoring as much.
        if (shortfall(candidate) > shortfall(anchor) + 1.0e-8) return false;
        // Example: with an anchor upward force of 100, a requested upward force of 120 and a
        // margin of 5, the candidate needs at least 95 upward.
        double support = Math.min(new Vector3d(anchor.actualForce()).dot(limits.up()),
                new Vector3d(anchor.targetForce()).dot(limits.up())) - limits.supportMargin();
        return new Vector3d(candidate.actualForce()).dot(limits.up()) >= support - 1.0e-8;
    }

    /**
     * Squared norm of residual.
     */
    public double cost(AllocationResult result) {
        double total = 0.0;
        for (double value : residual(result)) total += value * value;
        return total;
    }

    /**
     * Restoring shortfall, then the off-axis torque error weighted by 0.1.
     */
    public double[] residual(AllocationResult result) {
        Vector3d error = new Vector3d(result.actualTorque()).sub(new Vector3d(result.targetTorque()));
        // Subtracting the axis component leaves only the off-axis error, which is then scaled by
        // 0.1. An error of (2,3,0) on axis x becomes (0,0.3,0).
        error.fma(-error.dot(axis), axis).mul(OFF_AXIS_WEIGHT);
        return new double[]{shortfall(result), error.x, error.y, error.z};
    }

    private double shortfall(AllocationResult result) {
        double restoring = new Vector3d(result.actualTorque()).dot(axis);
        // Torque beyond the wanted amount gives no shortfall, so overshooting along the axis is
        // not penalized here.
        return Double.isFinite(restoring) ? Math.max(0.0, torque - restoring) : Double.POSITIVE_INFINITY;
    }
}
