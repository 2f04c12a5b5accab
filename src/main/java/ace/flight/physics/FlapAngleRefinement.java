/*
 * Improves a set of flap target angles around a given evaluation by local linearized search. Each
 * pass probes up to ten axes, starting at startAxis and wrapping, with finite differences to build
 * a six-row Jacobian of a residual (by default force and torque error), solves damped normal
 * equations for a step, and line-searches it through the caller's evaluate and prefer callbacks;
 * pair searches, an optional coordinated search and an optional effort-unloading step follow. Any
 * null evaluation ends refinement with the best result so far, and passes stop early when one
 * leaves the best unchanged.
 */
package ace.flight.physics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

final class FlapAngleRefinement {
    private FlapAngleRefinement() {
    }

    static JointAerodynamicAllocation.Evaluation refine(
            JointAerodynamicAllocation.Evaluation initial,
            double[] lower,
            double[] upper,
            int startAxis,
            Function<double[], JointAerodynamicAllocation.Evaluation> evaluate,
            BiPredicate<JointAerodynamicAllocation.Evaluation, JointAerodynamicAllocation.Evaluation> prefer,
            double[] force,
            double[] torque
    ) {
        // Defaults: no effort term, so no unload step, and the unload bounds are the same as the
        // search bounds.
        return refine(initial, lower, upper, startAxis, evaluate, prefer, force, torque, null, lower, upper);
    }

    /**
     * Force/torque refinement followed by an unload step that lowers the
     * effort while projecting out wrench sensitivity.
     */
    static JointAerodynamicAllocation.Evaluation refine(
            JointAerodynamicAllocation.Evaluation initial,
            double[] lower,
            double[] upper,
            int startAxis,
            Function<double[], JointAerodynamicAllocation.Evaluation> evaluate,
            BiPredicate<JointAerodynamicAllocation.Evaluation, JointAerodynamicAllocation.Evaluation> prefer,
            double[] force,
            double[] torque,
            ToDoubleFunction<JointAerodynamicAllocation.Evaluation> effort,
            double[] unloadLower,
            double[] unloadUpper
    ) {
        // Passing no objective residual selects the residual built from force and torque.
        return refine(initial, lower, upper, startAxis, evaluate, prefer, force, torque, effort, unloadLower, unloadUpper,
                null);
    }

    /**
     * Lets callers pass the residual vector used by the residual search and
     * coordinate-pair search in place of the force/torque residual.
     */
    static JointAerodynamicAllocation.Evaluation refine(
            JointAerodynamicAllocation.Evaluation initial,
            double[] lower,
            double[] upper,
            int startAxis,
            Function<double[], JointAerodynamicAllocation.Evaluation> evaluate,
            BiPredicate<JointAerodynamicAllocation.Evaluation, JointAerodynamicAllocation.Evaluation> prefer,
            double[] force,
            double[] torque,
            ToDoubleFunction<JointAerodynamicAllocation.Evaluation> effort,
            double[] unloadLower,
            double[] unloadUpper,
            Function<JointAerodynamicAllocation.Evaluation, double[]> objectiveResidual
    ) {
        // Two passes by default; the main loop also never runs more than three.
        return refine(initial, lower, upper, startAxis, evaluate, prefer, force, torque, effort, unloadLower, unloadUpper,
                objectiveResidual, 2);
    }

    static JointAerodynamicAllocation.Evaluation refine(
            JointAerodynamicAllocation.Evaluation initial,
            double[] lower,
            double[] upper,
            int startAxis,
            Function<double[], JointAerodynamicAllocation.Evaluation> evaluate,
            BiPredicate<JointAerodynamicAllocation.Evaluation, JointAerodynamicAllocation.Evaluation> prefer,
            double[] force,
            double[] torque,
            ToDoubleFunction<JointAerodynamicAllocation.Evaluation> effort,
            double[] unloadLower,
            double[] unloadUpper,
            Function<JointAerodynamicAllocation.Evaluation, double[]> objectiveResidual,
            int maxPasses
    ) {
        // No coordinated search, so every pass runs the coordinate-pair search instead.
        return refine(initial, lower, upper, startAxis, evaluate, prefer, force, torque, effort, unloadLower,
                unloadUpper, objectiveResidual, maxPasses, null);
    }

    static JointAerodynamicAllocation.Evaluation refine(
            JointAerodynamicAllocation.Evaluation initial,
            double[] lower,
            double[] upper,
            int startAxis,
            Function<double[], JointAerodynamicAllocation.Evaluation> evaluate,
            BiPredicate<JointAerodynamicAllocation.Evaluation, JointAerodynamicAllocation.Evaluation> prefer,
            double[] force,
            double[] torque,
            ToDoubleFunction<JointAerodynamicAllocation.Evaluation> effort,
            double[] unloadLower,
            double[] unloadUpper,
            Function<JointAerodynamicAllocation.Evaluation, double[]> objectiveResidual,
            int maxPasses,
            CoordinatedFlapSearch coordinated
    ) {
        // Whatever residual is chosen must yield at least six entries, because only indices 0 to 5
        // are ever read.
        Function<JointAerodynamicAllocation.Evaluation, double[]> error = objectiveResidual != null
                ? objectiveResidual
                : e -> residual(e, force, torque);
        var best = initial;
        int n = lower.length;
        // At most ten axes are varied per pass; with fourteen flaps and startAxis 12, the axes are
        // 12, 13, 0, 1 and so on up to 7.
        int count = Math.min(n, 10);
        // No flaps means nothing to vary, so the initial evaluation is returned untouched.
        if (count == 0) return best;
        for (int pass = 0; pass < Math.min(3, maxPasses); pass++) {
            PlanningWorkBudget.jacobianColumns(count);
            // Every probe and trial of this pass is built from these angles, even after best
            // changes later in the pass.
            double[] angles = best.flaps().targetAnglesDeg().clone();
            double[] residual = error.apply(best);
            double[][] jacobian = new double[6][count];
            double[] gradient = new double[count];
            int[] axes = new int[count];
            boolean substitutePairs = coordinated != null && pass == 0;
            var minusProbes = substitutePairs ? new JointAerodynamicAllocation.Evaluation[count] : null;
            var plusProbes = substitutePairs ? new JointAerodynamicAllocation.Evaluation[count] : null;
            for (int j = 0; j < count; j++) {
                int axis = axes[j] = Math.floorMod(startAxis + j, n);
                // Probe window of 0.30 either side, cut at the bounds; at angle 9.9 with upper
                // bound 10 the window runs from 9.6 to 10.0, a width of 0.4.
                double lo = Math.max(lower[axis], angles[axis] - 0.30), hi = Math.min(upper[axis], angles[axis] + 0.30);
                // An axis with no room keeps an all-zero Jacobian column and a zero effort
                // gradient.
                if (hi - lo < 1e-9) continue;
                double[] minus = angles.clone(), plus = angles.clone();
                minus[axis] = lo;
                plus[axis] = hi;
                var a = evaluate.apply(minus);
                var b = evaluate.apply(plus);
                // A failed evaluation aborts the whole refinement, not just this axis.
                if (a == null || b == null) return best;
                // On the first pass with a coordinated search, the probe evaluations are kept and
                // handed to that search.
                if (substitutePairs) {
                    minusProbes[j] = a;
                    plusProbes[j] = b;
                }
                double[] ra = error.apply(a), rb = error.apply(b);
                // Slope of each residual component across the probe window, giving residual change
                // per unit angle.
                for (int k = 0; k < 6; k++) jacobian[k][j] = (rb[k] - ra[k]) / (hi - lo);
                if (effort != null) {
                    double derivative = (effort.applyAsDouble(b) - effort.applyAsDouble(a)) / (hi - lo);
                    // A non-finite effort difference leaves that gradient entry at zero so it
                    // cannot spread into the unload solve.
                    if (Double.isFinite(derivative)) gradient[j] = derivative;
                }
            }
            // Captured before the coordinated search, so any change made during this pass,
            // including by that search, counts as progress at the loop's end.
            var beforeCoordinated = best;
            if (substitutePairs) {
                best = coordinated.search(best, axes, minusProbes, plusProbes, lower, upper, evaluate);
            }
            // Gauss-Newton normal equations: normal is JᵀJ and rhs is −Jᵀr, both using the
            // residual at the pass start.
            double[][] normal = new double[count][count];
            double[] rhs = new double[count];
            double trace = 0.0;
            for (int i = 0; i < count; i++) {
                for (int k = 0; k < 6; k++) {
                    rhs[i] -= jacobian[k][i] * residual[k];
                    for (int j = 0; j < count; j++) normal[i][j] += jacobian[k][i] * jacobian[k][j];
                }
                trace += normal[i][i];
            }
            // Levenberg-style damping of 1e-4 times the mean diagonal, floored at 1e-8 so all-zero
            // columns stay solvable; a trace of 20 over 10 axes gives 2e-4.
            double damping = Math.max(1e-8, trace / count * 1e-4);
            for (int i = 0; i < count; i++) normal[i][i] += damping;
            // With the default residual the step is unconstrained and clamped afterwards; with a
            // caller residual, axes sitting on a bound are pinned. solve gets copies because it
            // eliminates in place, and normal and rhs are reused by the pair search.
            var step = objectiveResidual == null
                    ? solve(copy(normal), rhs.clone())
                    : boundedStep(normal, rhs, angles, axes, lower, upper);
            // A singular system ends refinement with the best result so far, which may already be
            // the coordinated search's result.
            if (step == null) return best;
            if (objectiveResidual == null) {
                // Each component is limited to ±3 before the halving line search, and each trial
                // angle is then clamped to its bounds.
                for (int i = 0; i < count; i++) step[i] = Math.max(-3.0, Math.min(3.0, step[i]));
                for (double scale : new double[]{1, 0.5, 0.25, 0.125}) {
                    double[] trial = angles.clone();
                    for (int j = 0; j < count; j++) {
                        int axis = axes[j];
                        trial[axis] = Math.max(lower[axis], Math.min(upper[axis], angles[axis] + scale * step[j]));
                    }
                    var candidate = evaluate.apply(trial);
                    if (candidate == null) return best;
                    // The first preferred trial is taken; if none is preferred, best stays as it
                    // was.
                    if (prefer.test(candidate, best)) {
                        best = candidate;
                        break;
                    }
                }
            } else {
                best = search(best, angles, axes, step, lower, upper, evaluate, prefer);
            }
            // Pair search is skipped only on a pass where the coordinated search ran and reported
            // a nonzero trial count.
            if (!substitutePairs || coordinated.trials() == 0) {
                best = searchPairs(best, angles, axes, jacobian, residual, normal, rhs, lower, upper, evaluate, prefer);
            }
            if (effort != null) {
                // Each wrench row's outer product is divided by its squared norm when that exceeds
                // 1, so strongly sensitive rows are brought down to about unit weight.
                double[][] unloadNormal = new double[count][count];
                for (int k = 0; k < 6; k++) {
                    double rowNorm = 0.0;
                    for (int i = 0; i < count; i++) rowNorm += jacobian[k][i] * jacobian[k][i];
                    rowNorm = Math.max(1.0, rowNorm);
                    for (int i = 0; i < count; i++) {
                        for (int j = 0; j < count; j++) unloadNormal[i][j] += jacobian[k][i] * jacobian[k][j] / rowNorm;
                    }
                }
                // The tangent effort row is allowed only through this tiny
                // remaining-DOF weight; the wrench-projected rows still receive
                // essentially all weight.
                double projectionDamping = 1e-6;
                for (int i = 0; i < count; i++) {
                    unloadNormal[i][i] += projectionDamping;
                    // Solving (P + εI)x = −εg then yields a step that lowers effort mainly along
                    // directions the normalized wrench rows leave unconstrained, so the wrench
                    // changes little.
                    gradient[i] *= -projectionDamping;
                }
                // The unload step is bounded by the unload limits, which may differ from the
                // search limits.
                var unload = boundedStep(unloadNormal, gradient, angles, axes, unloadLower, unloadUpper);
                if (unload != null) {
                    double peak = 0.0;
                    for (double value : unload) peak = Math.max(peak, Math.abs(value));
                    if (peak > 1e-9) {
                        // Rescaled so its largest component is 3; a peak of 0.5 is multiplied by
                        // 6.
                        for (int i = 0; i < count; i++) unload[i] *= 3.0 / peak;
                        best = search(best, angles, axes, unload, unloadLower, unloadUpper, evaluate, prefer);
                    }
                }
            }
            // Reference comparison: a pass in which no search changed best stops the loop.
            if (best == beforeCoordinated) break;
        }
        return best;
    }

    /**
     * A two-axis candidate step together with its predicted drop in squared residual.
     */
    private record Pair(int[] axes, double[] direction, double gain) {}

    /**
     * Tries every pair of sampled axes (45 pairs for ten axes) on its 2×2 block of the damped
     * normal equations. It ranks the pairs by predicted residual reduction and line-searches the
     * two best from the pass-start angles.
     */
    private static JointAerodynamicAllocation.Evaluation searchPairs(
            JointAerodynamicAllocation.Evaluation best,
            double[] angles,
            int[] axes,
            double[][] jacobian,
            double[] residual,
            double[][] normal,
            double[] rhs,
            double[] lower,
            double[] upper,
            Function<double[], JointAerodynamicAllocation.Evaluation> evaluate,
            BiPredicate<JointAerodynamicAllocation.Evaluation, JointAerodynamicAllocation.Evaluation> prefer
    ) {
        var pairs = new ArrayList<Pair>();
        for (int a = 0; a < axes.length; a++) {
            for (int b = a + 1; b < axes.length; b++) {
                int[] pairAxes = {axes[a], axes[b]};
                double[][] pairMatrix = {{normal[a][a], normal[a][b]}, {normal[b][a], normal[b][b]}};
                // Indices a and b address Jacobian columns, while pairAxes holds the flap indices
                // those columns stand for.
                var direction = boundedStep(pairMatrix, new double[]{rhs[a], rhs[b]}, angles, pairAxes, lower, upper);
                if (direction == null) continue;
                double scale = scaleLimit(angles, pairAxes, direction, lower, upper);
                if (scale <= 1e-9) continue;
                double gain = 0.0;
                for (int k = 0; k < jacobian.length; k++) {
                    // Linear prediction of the residual after moving by scale times direction;
                    // gain is |r|² − |r_pred|².
                    double predicted = residual[k] + scale * (jacobian[k][a] * direction[0] + jacobian[k][b] * direction[1]);
                    gain += residual[k] * residual[k] - predicted * predicted;
                }
                // Pairs predicted to gain nothing are dropped, so fewer than two pairs, or none,
                // may be searched.
                if (gain > 1e-10) pairs.add(new Pair(pairAxes, direction, gain));
            }
        }
        pairs.sort(Comparator.comparingDouble(Pair::gain).reversed());
        for (int i = 0; i < Math.min(2, pairs.size()); i++) {
            var pair = pairs.get(i);
            // Both searches start from the pass-start angles; the second replaces best only if
            // prefer ranks its trial above the first's outcome.
            best = search(best, angles, pair.axes(), pair.direction(), lower, upper, evaluate, prefer);
        }
        return best;
    }

    /**
     * Tries the direction at its full allowed length and at halves down to one eighth, returning
     * the first trial that prefer ranks above best. Trials are not clamped, so their length comes
     * entirely from scaleLimit.
     */
    private static JointAerodynamicAllocation.Evaluation search(
            JointAerodynamicAllocation.Evaluation best,
            double[] angles,
            int[] axes,
            double[] direction,
            double[] lower,
            double[] upper,
            Function<double[], JointAerodynamicAllocation.Evaluation> evaluate,
            BiPredicate<JointAerodynamicAllocation.Evaluation, JointAerodynamicAllocation.Evaluation> prefer
    ) {
        double scaleLimit = scaleLimit(angles, axes, direction, lower, upper);
        if (scaleLimit <= 1e-9) return best;
        for (double scale : new double[]{1, 0.5, 0.25, 0.125}) {
            double[] trial = angles.clone();
            for (int i = 0; i < axes.length; i++) {
                trial[axes[i]] += scale * scaleLimit * direction[i];
            }
            var candidate = evaluate.apply(trial);
            if (candidate == null) return best;
            if (prefer.test(candidate, best)) return candidate;
        }
        return best;
    }

    /**
     * Largest multiplier, at most 1, that keeps every moved axis within 3 of its start and inside
     * its bounds. For direction 6 at angle 10 with upper bound 12, the limits are 0.5 and 1/3, so
     * that axis moves by 2.
     */
    private static double scaleLimit(double[] angles, int[] axes, double[] direction, double[] lower, double[] upper) {
        double limit = 1.0;
        for (int i = 0; i < axes.length; i++) {
            double d = direction[i];
            int axis = axes[i];
            // Negligible components neither move nor limit the step.
            if (Math.abs(d) <= 1e-12) continue;
            limit = Math.min(limit, 3.0 / Math.abs(d));
            limit = Math.min(limit, d > 0.0 ? (upper[axis] - angles[axis]) / d : (lower[axis] - angles[axis]) / d);
        }
        return limit;
    }

    /**
     * Row-wise copy, needed because solve rewrites its matrix in place.
     */
    private static double[][] copy(double[][] a) {
        double[][] result = new double[a.length][];
        for (int i = 0; i < a.length; i++) result[i] = a[i].clone();
        return result;
    }

    /**
     * Solve the selected local subsystem without spending iterations on an
     * unreachable axis.  This is the constrained KKT step specialized to
     * box-active DOF: pin the dimension and complete the square for the
     * remaining vector.  If that pinning changes the subproblem, pin the newly
     * violated/critical dimension and solve again.  At most one iteration is
     * needed per local DOF plus the initial solve.
     */
    private static double[] boundedStep(
            double[][] normal,
            double[] rhs,
            double[] angles,
            int[] axes,
            double[] lower,
            double[] upper
    ) {
        // Working copies, because pinning overwrites rows, columns and demand; the caller's normal
        // matrix and rhs stay intact.
        double[][] restricted = copy(normal);
        double[] demand = rhs.clone();
        for (int pass = 0; pass <= axes.length; pass++) {
            var step = solve(copy(restricted), demand.clone());
            if (step == null) return null;
            boolean pinned = false;
            for (int i = 0; i < axes.length; i++) {
                int axis = axes[i];
                // Only axes already on a bound and pushed outward get pinned; a step that would
                // carry an interior axis past its bound is left to the caller's clamping or scale
                // limit.
                if ((angles[axis] <= lower[axis] + 1e-9 && step[i] < -1e-9)
                        || (angles[axis] >= upper[axis] - 1e-9 && step[i] > 1e-9)) {
                    // Zeroing the row and column, with a unit diagonal and zero demand, forces
                    // that component to 0 and removes its coupling to the other axes.
                    for (int j = 0; j < axes.length; j++) restricted[i][j] = restricted[j][i] = 0.0;
                    restricted[i][i] = 1.0;
                    demand[i] = 0.0;
                    pinned = true;
                }
            }
            if (!pinned) return step;
        }
        // Still pinning after every pass is reported the same way as a singular system.
        return null;
    }

    /**
     * Force error (actual minus target) goes in entries 0 to 2 and torque error in entries 3 to 5.
     */
    private static double[] residual(JointAerodynamicAllocation.Evaluation e, double[] force, double[] torque) {
        var full = FlapWrenchSafety.composed(e, force, torque);
        double[] result = new double[6];
        for (int k = 0; k < 3; k++) {
            result[k] = full.actualForce()[k] - force[k];
            result[k + 3] = full.actualTorque()[k] - torque[k];
        }
        return result;
    }

    /**
     * Gaussian elimination with partial pivoting that overwrites a and b. It returns null for a
     * pivot below 1e-12 or non-finite, or for a non-finite solution.
     */
    private static double[] solve(double[][] a, double[] b) {
        int n = b.length;
        for (int i = 0; i < n; i++) {
            int pivot = i;
            for (int j = i + 1; j < n; j++) if (Math.abs(a[j][i]) > Math.abs(a[pivot][i])) pivot = j;
            if (!Double.isFinite(a[pivot][i]) || Math.abs(a[pivot][i]) < 1e-12) return null;
            double[] row = a[i];
            a[i] = a[pivot];
            a[pivot] = row;
            double v = b[i];
            b[i] = b[pivot];
            b[pivot] = v;
            for (int j = i + 1; j < n; j++) {
                double factor = a[j][i] / a[i][i];
                for (int k = i; k < n; k++) a[j][k] -= factor * a[i][k];
                b[j] -= factor * b[i];
            }
        }
        double[] result = new double[n];
        for (int i = n - 1; i >= 0; i--) {
            double v = b[i];
            for (int j = i + 1; j < n; j++) v -= a[i][j] * result[j];
            result[i] = v / a[i][i];
            if (!Double.isFinite(result[i])) return null;
        }
        return result;
    }
}
