/*
 * Solves thrust allocation as a constrained least-squares problem with ADMM. solveWrenchPriority
 * builds the 6×3m wrench map for the usable thrusters. It then alternates a regularised linear
 * solve with a projection of each thruster onto its cone, plane and capacity, and adapts the
 * penalty rho until both residuals meet their tolerances or the budget runs out. project and cone
 * perform the projection and are shared with projectToFeasible, while luFactor and luSolve are
 * separate dense solvers. Each exit builds its result through result(), which recomputes the
 * achieved wrench from the final forces.
 */
package ace.flight.physics;

import ace.flight.api.FCCThrustCapacity;

/**
 * Linear thrust allocation. Each thruster gives a force vector inside its cone (half-angle in
 * degrees about its direction), optionally confined to a swivel plane, with magnitude up to its
 * capacity. Torque is the sum of arm × force.
 */
public final class ThrusterAllocation {
    /**
     * Relative tolerance for both stopping tests. It is also reported in the convergence record.
     */
    private static final double TOLERANCE = 1.0e-6;

    private ThrusterAllocation() {
    }

    /**
     * Summary of one ADMM run: the iterations used, whether both residual tests passed, and the
     * final residuals with the tolerances they were compared to.
     */
    public record Convergence(int iterations, boolean converged, double primalResidual, double dualResidual,
            double primalTolerance, double dualTolerance) {
    }

    public record SolveResult(AllocationResult result, Convergence convergence) {
    }

    /**
     * Minimises |wrench − target|² + lambda·|x|² + sparsity·|target|·Σ|f_i| over the feasible
     * forces by ADMM, force and torque rows weighted alike. lambda is relative to the wrench rows
     * and sparsity to the requested wrench, so neither depends on units; sparsity favours fewer
     * firing thrusters. The iteration cap is the current AllocationBudget, and the solve is
     * recorded in AdmmDiagnostics. Non-finite targets give all thrusters idle.
     */
    public static AllocationResult solveWrenchPriority(double[][] arms, double[][] directions, double[] capacities,
            double[] cones, double[] force, double[] torque, double lambda, double sparsity,
            double[][] forcePlanes) {
        int n = arms.length;
        // arms sets the slot count. forcePlanes is checked separately, inside validatedNormals.
        if (directions.length != n || capacities.length != n || cones.length != n) {
            throw new IllegalArgumentException("allocation_slot_count");
        }
        // The negated comparisons also reject NaN weights.
        if (!(lambda >= 0.0) || !(sparsity >= 0.0)) throw new IllegalArgumentException("allocation_weights");
        // Normals on zero-cone slots are dropped here, so those thrusters keep their
        // fixed-direction projection.
        double[][] planes = ForcePlaneConstraint.validatedNormals(forcePlanes, cones);
        double[] w = {force[0], force[1], force[2], torque[0], torque[1], torque[2]};
        double[][] forces = new double[n][3];
        boolean finite = true;
        // A non-finite target does not throw; it leads to the idle result below.
        for (double v : w) finite &= Double.isFinite(v);
        // Only usable thrusters become variables; every other slot stays at zero force.
        int[] slots = new int[n];
        int m = 0;
        for (int i = 0; i < n; i++) {
            if (!FCCThrustCapacity.valid(capacities[i])) throw new IllegalArgumentException("thrust_capacity");
            // slots[j] is the thruster index of variable j. Disabled thrusters and thrusters
            // without a usable direction stay out of the problem with zero force, but an invalid
            // capacity throws first.
            if (FCCThrustCapacity.enabled(capacities[i]) && unit(directions[i]) != null) slots[m++] = i;
        }
        // With nothing to solve, every force is zero and convergence is reported as met after zero
        // iterations.
        if (!finite || m == 0) {
            AdmmDiagnostics.record(new SolveResult(result(forces, arms, force, torque),
                    new Convergence(0, true, 0.0, 0.0, TOLERANCE, TOLERANCE)));
            return result(forces, arms, force, torque);
        }
        // Rows of the wrench map: force rows are identity blocks, torque rows the cross product
        // with the arm.
        double[][] rows = new double[6][3 * m];
        double trace = 0.0;
        for (int j = 0; j < m; j++) {
            double[] r = arms[slots[j]];
            int c = 3 * j;
            // The torque rows are the skew matrix of r, so rows 3 to 5 times f_j give r × f_j, the
            // same product result() uses.
            rows[0][c] = rows[1][c + 1] = rows[2][c + 2] = 1.0;
            rows[3][c + 1] = -r[2]; rows[3][c + 2] = r[1];
            rows[4][c] = r[2]; rows[4][c + 2] = -r[0];
            rows[5][c] = -r[1]; rows[5][c + 1] = r[0];
            // Trace of this block of AᵀA: 3 from the identity rows plus 2|r|², since each
            // component of r appears twice in the skew rows.
            trace += 3.0 + 2.0 * (r[0] * r[0] + r[1] * r[1] + r[2] * r[2]);
        }
        double scale = 0.0;
        for (double v : w) scale += v * v;
        scale = Math.sqrt(scale);
        // The L1 weight is in force units and scales with the request. Doubling the target doubles
        // it.
        double shrink = sparsity * scale;
        // The starting penalty is the mean diagonal of AᵀA, so it matches the size of the wrench
        // rows. Example: one thruster at arm (1, 0, 0) gives a trace of 5 and rho 5/3.
        double rho = trace / (3.0 * m);
        // The system is built with the shift lambda + rho, so it must be rebuilt whenever rho
        // changes.
        LowRankLinearSystem system = new LowRankLinearSystem(rows, lambda + rho);
        double[] x = new double[3 * m];
        double[] z = new double[3 * m];
        double[] u = new double[3 * m];
        double[] rhs = new double[3 * m];
        double[] previous = new double[3 * m];
        double[] v = new double[3];
        // At least one iteration runs, even with a budget of zero or less.
        int iterations = Math.max(1, AllocationBudget.current());
        double primal = Double.POSITIVE_INFINITY, dual = Double.POSITIVE_INFINITY;
        double primalTolerance = 0.0, dualTolerance = 0.0;
        boolean converged = false;
        int used = 0;
        while (used < iterations) {
            used++;
            // rhs carries the penalty pull toward z − u. The wrench target w is passed separately.
            for (int k = 0; k < rhs.length; k++) rhs[k] = rho * (z[k] - u[k]);
            system.solve(rhs, w, x);
            // The previous z is kept for the dual residual rho·|z − z_prev|.
            System.arraycopy(z, 0, previous, 0, z.length);
            for (int j = 0; j < m; j++) {
                int i = slots[j], c = 3 * j;
                for (int k = 0; k < 3; k++) v[k] = x[c + k] + u[c + k];
                // The z-update projects x + u for each thruster onto its feasible set. The L1
                // penalty becomes a magnitude shrink of shrink / rho. Example: shrink 0.6 and rho
                // 2 take 0.3 off each force magnitude before clamping.
                project(v, directions[i], capacities[i], cones[i], 0.0,
                        planes == null ? null : planes[i], shrink / rho);
                System.arraycopy(v, 0, z, c, 3);
            }
            double p = 0.0, d = 0.0, xNorm = 0.0, zNorm = 0.0, uNorm = 0.0;
            for (int k = 0; k < z.length; k++) {
                // The scaled dual is updated before the norms are summed, so uNorm uses the new u.
                u[k] += x[k] - z[k];
                p += square(x[k] - z[k]);
                d += square(z[k] - previous[k]);
                xNorm += square(x[k]);
                zNorm += square(z[k]);
                uNorm += square(u[k]);
            }
            primal = Math.sqrt(p);
            dual = rho * Math.sqrt(d);
            // Absolute part scaled by the request, so the stop does not depend on force units.
            double absolute = TOLERANCE * Math.max(scale, 1.0e-9) * Math.sqrt(3.0 * m);
            // The relative parts compare the primal residual with the larger of |x| and |z|, and
            // the dual residual with rho·|u|.
            primalTolerance = absolute + TOLERANCE * Math.sqrt(Math.max(xNorm, zNorm));
            dualTolerance = absolute + TOLERANCE * rho * Math.sqrt(uNorm);
            if (primal <= primalTolerance && dual <= dualTolerance) {
                converged = true;
                break;
            }
            // Residual balancing: the larger residual gets the larger share of the penalty, and
            // the scaled dual follows rho.
            if (used % 10 == 0 && (primal > 10.0 * dual || dual > 10.0 * primal)) {
                double factor = primal > dual ? 2.0 : 0.5;
                rho *= factor;
                // With scaled duals u = y / rho, scaling rho by factor requires dividing u by the
                // same factor to keep y. Example: primal 100 times the dual at iteration 10
                // doubles rho and halves u.
                for (int k = 0; k < u.length; k++) u[k] /= factor;
                system = new LowRankLinearSystem(rows, lambda + rho);
            }
        }
        // The projected z is returned, not x, so every force keeps its cone, plane and capacity
        // even without convergence.
        for (int j = 0; j < m; j++) System.arraycopy(z, 3 * j, forces[slots[j]], 0, 3);
        AllocationResult result = result(forces, arms, force, torque);
        AdmmDiagnostics.record(new SolveResult(result,
                new Convergence(used, converged, primal, dual, primalTolerance, dualTolerance)));
        return result;
    }

    /**
     * LU factorisation with partial pivoting, in place: unit lower factor below the diagonal,
     * upper factor on and above it. pivots[k] is the row swapped with row k at step k. A column
     * whose pivot is at or below 1e-14 is left uneliminated.
     */
    public static int[] luFactor(double[][] matrix) {
        int size = matrix.length;
        int[] pivots = new int[size];
        for (int k = 0; k < size; k++) {
            int pivot = k;
            for (int i = k + 1; i < size; i++) {
                // The pivot is the entry of largest magnitude in column k, on or below the
                // diagonal.
                if (Math.abs(matrix[i][k]) > Math.abs(matrix[pivot][k])) pivot = i;
            }
            pivots[k] = pivot;
            // Rows are swapped as array references, so the caller's outer array is reordered in
            // place.
            if (pivot != k) {
                double[] row = matrix[k];
                matrix[k] = matrix[pivot];
                matrix[pivot] = row;
            }
            double diagonal = matrix[k][k];
            for (int i = k + 1; i < size; i++) {
                // A tiny pivot stores zero multipliers below it, so luSolve's forward step
                // subtracts nothing for that column and nothing is divided by zero.
                if (Math.abs(diagonal) <= 1.0e-14) {
                    matrix[i][k] = 0.0;
                    continue;
                }
                double factor = matrix[i][k] / diagonal;
                // The multiplier is stored in the slot it eliminated, which builds the unit lower
                // factor.
                matrix[i][k] = factor;
                for (int j = k + 1; j < size; j++) matrix[i][j] -= factor * matrix[k][j];
            }
        }
        return pivots;
    }

    /**
     * Solves with the output of luFactor; rhs is left unchanged. Entries on a diagonal at or
     * below 1e-14 stay undivided, as in luFactor.
     */
    public static double[] luSolve(double[][] factored, int[] pivots, double[] rhs) {
        double[] x = rhs.clone();
        // Swaps are replayed in the order luFactor made them, because each pivots[i] refers to row
        // positions after the earlier swaps.
        for (int i = 0; i < x.length; i++) {
            double swap = x[i];
            x[i] = x[pivots[i]];
            x[pivots[i]] = swap;
        }
        // Forward substitution with the unit lower factor. There is no division, because its
        // diagonal is 1.
        for (int i = 1; i < x.length; i++) {
            for (int j = 0; j < i; j++) x[i] -= factored[i][j] * x[j];
        }
        for (int i = x.length - 1; i >= 0; i--) {
            for (int j = i + 1; j < x.length; j++) x[i] -= factored[i][j] * x[j];
            if (Math.abs(factored[i][i]) > 1.0e-14) x[i] /= factored[i][i];
        }
        return x;
    }

    /**
     * Moves each of the first count thruster forces (force[3i..3i+2]) in place to the nearest
     * force its cone, plane and capacity allow. A force left below minimum goes to zero when
     * under half of it and up to minimum otherwise. planes may be null, as may its rows.
     */
    public static void projectToFeasible(double[] force, double[][] directions, double[] capacities,
            double[] cones, int count, double minimum, double[][] forcePlanes) {
        double[] v = new double[3];
        for (int i = 0; i < count; i++) {
            System.arraycopy(force, 3 * i, v, 0, 3);
            // shrink is 0 here, so this is a plain projection with the minimum applied.
            project(v, directions[i], capacities[i], cones[i], minimum,
                    forcePlanes == null ? null : forcePlanes[i], 0.0);
            System.arraycopy(v, 0, force, 3 * i, 3);
        }
    }

    /**
     * Projection onto cone ∩ plane, then the magnitude is reduced by shrink (the proximal step
     * of a magnitude penalty) and clamped to [minimum, capacity].
     */
    private static void project(double[] v, double[] direction, double capacity, double cone, double minimum,
            double[] plane, double shrink) {
        double[] d = unit(direction);
        // A disabled thruster, an unusable direction or a non-finite input gives zero force.
        if (d == null || !FCCThrustCapacity.enabled(capacity)
                || !Double.isFinite(v[0] + v[1] + v[2])) {
            v[0] = v[1] = v[2] = 0.0;
            return;
        }
        // The cone is in degrees. A negative cone counts as 0 and a non-finite cone as a fixed
        // direction.
        double angle = Double.isFinite(cone) ? Math.toRadians(Math.max(0.0, cone)) : 0.0;
        // Zero-cone thrusters ignore the plane, as validatedNormals does.
        double[] n = plane == null || angle < 1.0e-8 ? null : unit(plane);
        if (n != null) {
            // Inside the plane the cone leaves a wedge about the projected direction; a
            // direction steep to the plane narrows it, one along the normal may close it.
            double vn = dot(v, n), dn = dot(d, n);
            // Both the force and the thrust direction are projected into the plane, so the cone
            // leaves a two-dimensional wedge there.
            for (int k = 0; k < 3; k++) {
                v[k] -= vn * n[k];
                d[k] -= dn * n[k];
            }
            // inPlane is the sine of the angle between d and the normal.
            double inPlane = Math.sqrt(dot(d, d));
            // With cone at 90 degrees or more the whole plane lies inside it, so angle becomes pi
            // and the cone step is skipped. Below 90 degrees only the origin is shared.
            if (inPlane < 1.0e-12) {
                // The cone meets the plane only if it opens past the normal.
                if (Math.cos(angle) > 0.0) v[0] = v[1] = v[2] = 0.0;
                else angle = Math.PI;
            } else {
                // A unit in-plane vector at wedge angle a has d·u = inPlane·cos a, so it lies in
                // the cone when cos a ≥ cos(cone) / inPlane. Example: a 60° cone and d at 30° off
                // the plane give 0.5 / 0.866 = 0.577, a half-angle of 54.7°.
                double cosine = Math.cos(angle) / inPlane;
                // Above 1 the cone does not reach the plane except at the origin, so zero is the
                // only feasible force.
                if (cosine > 1.0) {
                    v[0] = v[1] = v[2] = 0.0;
                    return;
                }
                // Below −1 an obtuse cone covers the whole plane. The clamp then gives pi, and the
                // cone step is skipped.
                angle = Math.acos(Math.max(-1.0, cosine));
                for (int k = 0; k < 3; k++) d[k] /= inPlane;
            }
        }
        // An angle of pi or more makes every direction feasible.
        if (angle < Math.PI) cone(v, d, angle);
        double length = Math.sqrt(dot(v, v));
        // Soft threshold on the magnitude, the proximal step of shrink·|f|. Example: length 5,
        // shrink 1 and capacity 3 give 3.
        double target = Math.max(0.0, length - shrink);
        if (!FCCThrustCapacity.isUnbounded(capacity)) target = Math.min(target, capacity);
        // The minimum applies only when capacity can reach it. Example: with a minimum of 2, a
        // target of 0.8 drops to 0 and a target of 1.2 rises to 2.
        if (target > 0.0 && target < minimum && minimum <= capacity) {
            target = target < 0.5 * minimum ? 0.0 : minimum;
        }
        // A near-zero length gives ratio 0 instead of dividing by it.
        double ratio = length > 1.0e-300 ? target / length : 0.0;
        for (int k = 0; k < 3; k++) v[k] *= ratio;
    }

    /**
     * Nearest point of the cone of the given half-angle (radians, below pi) about unit d.
     */
    private static void cone(double[] v, double[] d, double angle) {
        // theta is the angle between v and d, in [0, pi].
        double along = dot(v, d);
        double[] p = {v[0] - along * d[0], v[1] - along * d[1], v[2] - along * d[2]};
        double side = Math.sqrt(dot(p, p));
        double theta = Math.atan2(side, along);
        if (theta <= angle) return;
        // Past angle + 90° the nearest point of the cone is its apex.
        if (theta >= angle + 0.5 * Math.PI) {
            v[0] = v[1] = v[2] = 0.0;
            return;
        }
        if (side < 1.0e-12) {
            // Straight against d with an obtuse cone: any side is nearest, take one across d.
            p = Math.abs(d[0]) < 0.9 ? new double[]{0.0, -d[2], d[1]} : new double[]{d[2], 0.0, -d[0]};
            side = Math.sqrt(dot(p, p));
        }
        // edge is the unit generator of the cone on v's side of d, and projecting v onto that line
        // gives the nearest point. Example: d (0, 0, 1), a 45° cone and v (1, 0, 0) give edge
        // (0.707, 0, 0.707), reach 0.707, and v (0.5, 0, 0.5).
        double c = Math.cos(angle), s = Math.sin(angle);
        double[] edge = {c * d[0] + s * p[0] / side, c * d[1] + s * p[1] / side, c * d[2] + s * p[2] / side};
        double reach = dot(v, edge);
        for (int k = 0; k < 3; k++) v[k] = reach * edge[k];
    }

    /**
     * Recomputes the achieved wrench from the forces actually assigned, using the same r × f as
     * the wrench rows.
     */
    private static AllocationResult result(double[][] forces, double[][] arms, double[] targetForce,
            double[] targetTorque) {
        double[] f = new double[3], t = new double[3];
        for (int i = 0; i < forces.length; i++) {
            double[] q = forces[i], r = arms[i];
            f[0] += q[0];
            f[1] += q[1];
            f[2] += q[2];
            t[0] += r[1] * q[2] - r[2] * q[1];
            t[1] += r[2] * q[0] - r[0] * q[2];
            t[2] += r[0] * q[1] - r[1] * q[0];
        }
        // The targets are cloned so the result owns them, and the forces array is passed as it is.
        return new AllocationResult(forces, f, t, targetForce.clone(), targetTorque.clone());
    }

    /**
     * Returns a new unit vector, or null when the input is missing, shorter than three, zero or
     * non-finite. Callers treat null as an unusable direction.
     */
    private static double[] unit(double[] v) {
        if (v == null || v.length < 3) return null;
        double length = Math.sqrt(dot(v, v));
        return Double.isFinite(length) && length > 1.0e-12
                ? new double[]{v[0] / length, v[1] / length, v[2] / length} : null;
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double square(double v) {
        return v * v;
    }
}
