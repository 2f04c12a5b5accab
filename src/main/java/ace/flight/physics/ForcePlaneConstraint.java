/*
 * Collects the swivel-plane normals of thruster slots and prepares them for the allocation solver.
 * normals gathers raw copies, validatedNormals turns them into unit rows and drops fixed-direction
 * thrusters, and support measures how much of an axis a force confined to the plane can reach.
 * Both arrays keep the slot indexing, with null rows for slots without a plane. They become null
 * when no row is present, so callers can skip plane handling entirely.
 */
package ace.flight.physics;

import java.util.List;

/**
 * Thrusters that swivel within a plane: their force must stay in the plane through the thruster
 * with the given normal, on top of the cone and capacity limits.
 */
public final class ForcePlaneConstraint {
    private ForcePlaneConstraint() {
    }

    /**
     * One row per slot, null for slots without a plane. Null when no slot has one.
     */
    public static double[][] normals(List<? extends ReversibleThrusterAllocator.Slot> slots) {
        double[][] normals = null;
        for (int i = 0; i < slots.size(); i++) {
            double[] normal = slots.get(i).forcePlaneNormal();
            if (normal == null) continue;
            // The array is allocated on the first plane found, so a list without planes returns
            // null rather than an all-null array.
            if (normals == null) normals = new double[slots.size()][];
            // Cloned so the returned rows share no storage with the array the slot handed out.
            normals[i] = normal.clone();
        }
        return normals;
    }

    /**
     * Unit copies of the normals. Rows of zero-cone thrusters are dropped, because such a thruster
     * pushes along its fixed direction only. Returns null when no row is left.
     */
    public static double[][] validatedNormals(double[][] normals, double[] cones) {
        if (normals == null) return null;
        // A length mismatch means the two arrays are not indexed by the same slots.
        if (normals.length != cones.length) throw new IllegalArgumentException("force_plane_count");
        double[][] valid = null;
        for (int i = 0; i < normals.length; i++) {
            double[] n = normals[i];
            // Cones are half-angles in degrees, so anything below 1e-8 counts as a fixed
            // direction, and the plane is ignored for it.
            if (n == null || cones[i] < 1.0e-8) continue;
            // A row shorter than three entries gives NaN, so it fails the same check as a zero or
            // non-finite normal.
            double length = n.length < 3 ? Double.NaN : Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
            if (!Double.isFinite(length) || length < 1.0e-9) {
                throw new IllegalArgumentException("force_plane_normal");
            }
            if (valid == null) valid = new double[normals.length][];
            // Example: (0, 0, 2) becomes (0, 0, 1).
            valid[i] = new double[]{n[0] / length, n[1] / length, n[2] / length};
        }
        return valid;
    }

    /**
     * Largest component along (x, y, z) that a unit force in the plane can have: the length of
     * the axis projected into the plane. An axis along the normal gives 0, one in the plane 1.
     */
    public static double support(double[] normal, double x, double y, double z) {
        double axis = Math.sqrt(x * x + y * y + z * z);
        double n = Math.sqrt(normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2]);
        // A zero axis or a zero normal gives 0. The negated comparisons also send NaN lengths
        // here.
        if (!(axis > 1.0e-12) || !(n > 1.0e-12)) return 0.0;
        // along is the cosine of the angle between axis and normal, and the result is its sine.
        // Example: normal (0, 0, 1) and axis (1, 0, 1) give along 0.707 and a result of 0.707. The
        // max keeps rounding from making 1 − along² negative.
        double along = (normal[0] * x + normal[1] * y + normal[2] * z) / (axis * n);
        return Math.sqrt(Math.max(0.0, 1.0 - along * along));
    }
}
