/*
 * Computes one bounded least-squares step for up to 64 coefficients. It builds scaled normal
 * equations from the first six residual rows, or a single chosen row, and minimizes the linearized
 * residual around the initial point. Box limits and each residual row's limits become half-space
 * bounds. step runs a primal active-set loop: direction solves the subproblem for the current
 * active set and returns a step plus multipliers, and independent keeps the active rows linearly
 * independent.
 */
package ace.flight.physics;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Active-set bounded least-squares step: reduces the linearized residual while keeping every
 * coefficient within [0, 1] and every residual row within its lower and upper limits.
 */
final class BoundedWrenchLeastSquares {
  private BoundedWrenchLeastSquares() {}

  /**
   * Half-space row·x ≤ maximum.
   */
  private record Bound(double[] row, double maximum) {}

  /**
   * Optimizes all six objective rows at once.
   */
  static double[] step(
      double[][] jacobian, double[] residual, double[] initial, double[] lowerResidual, double[] upperResidual, int iterations) {
    return step(jacobian, residual, initial, lowerResidual, upperResidual, iterations, -1);
  }

  /**
   * @param objectiveRow if non-negative, optimize only that residual row while keeping all bounds
   */
  static double[] step(
      double[][] jacobian, double[] residual, double[] initial, double[] lowerResidual, double[] upperResidual, int iterations,
      int objectiveRow) {
    int n = initial.length;
    // Empty vectors and vectors with more than 64 coefficients are returned unchanged, as a copy.
    if (n == 0 || n > 64) return initial.clone();
    // Dividing by the largest absolute entry of the first six rows, never less than 1, keeps the
    // normal matrix near unit scale; the jacobian needs at least six rows.
    double scale = 1;
    for (int k = 0; k < 6; k++) for (double value : jacobian[k]) scale = Math.max(scale, Math.abs(value));
    double[][] h = new double[n][n];
    double[] gradient = new double[n];
    int first = objectiveRow < 0 ? 0 : objectiveRow;
    int last = objectiveRow < 0 ? 6 : objectiveRow + 1;
    for (int i = 0; i < n; i++) {
      for (int k = first; k < last; k++) gradient[i] += jacobian[k][i] / scale * (residual[k] / scale);
      // h is J^T J and gradient is J^T r over the chosen rows, both divided by scale squared, so
      // the model is the scaled |r + J(x − initial)|². The 1e-9 diagonal keeps h invertible when a
      // coefficient has no effect.
      for (int j = 0; j < n; j++) for (int k = first; k < last; k++) h[i][j] += jacobian[k][i] / scale * (jacobian[k][j] / scale);
      h[i][i] += 1e-9;
    }
    List<Bound> bounds = new ArrayList<>();
    List<Integer> active = new ArrayList<>();
    // Bounds 2i and 2i+1 are x_i ≤ 1 and −x_i ≤ 0; direction relies on this layout through
    // index/2. A coefficient starting within 1e-9 of a limit starts active.
    for (int i = 0; i < n; i++) {
      double[] upper = new double[n];
      double[] lower = new double[n];
      upper[i] = 1;
      lower[i] = -1;
      int at = bounds.size();
      bounds.add(new Bound(upper, 1));
      bounds.add(new Bound(lower, 0));
      if (initial[i] >= .999999999) active.add(at);
      else if (initial[i] <= 1e-9) active.add(at + 1);
    }
    // The predicted residual at x is J·x − shift, so the limits become J·x ≤ upper + shift and
    // −J·x ≤ −lower − shift. Every jacobian row gets bounds, not only the objective rows.
    for (int k = 0; k < jacobian.length; k++) {
      double shift = dot(jacobian[k], initial) - residual[k];
      add(bounds, jacobian[k], upperResidual[k] + shift, 1);
      add(bounds, jacobian[k], -lowerResidual[k] - shift, -1);
    }
    double[] x = initial.clone();
    // At least one iteration runs, even when iterations is zero or negative.
    for (int iteration = 0; iteration < Math.max(1, iterations); iteration++) {
      PlanningWorkBudget.iteration();
      double[] direction = direction(h, gradient, x, initial, bounds, active);
      boolean finite = true;
      double length = 0;
      for (double value : direction) finite &= Double.isFinite(value);
      if (!finite) break;
      for (int i = 0; i < n; i++) length += direction[i] * direction[i];
      // A near-zero step means x is optimal on the current active set. The most negative
      // multiplier below −1e-8 is released; if there is none, the optimality conditions hold and
      // the loop ends.
      if (length < 1e-16) {
        int remove = -1;
        double worst = -1e-8;
        for (int i = 0; i < active.size(); i++) if (direction[n + i] < worst) {
          worst = direction[n + i];
          remove = i;
        }
        if (remove < 0) break;
        // remove(int) removes by position, which matches multiplier slot n + i.
        active.remove(remove);
        continue;
      }
      double fraction = 1;
      int blocking = -1;
      // Ratio test: the largest step fraction, up to 1, before an inactive bound moving toward its
      // limit is hit. Negative slack is clamped to zero, so an already violated bound stops motion
      // at once.
      for (int i = 0; i < bounds.size(); i++) {
        if (active.contains(i)) continue;
        Bound bound = bounds.get(i);
        double motion = 0;
        for (int j = 0; j < n; j++) motion += bound.row[j] * direction[j];
        if (motion <= 1e-12) continue;
        double available = Math.max(0, bound.maximum - dot(bound.row, x)) / motion;
        if (available < fraction) {
          fraction = available;
          blocking = i;
        }
      }
      for (int i = 0; i < n; i++) x[i] += fraction * direction[i];
      if (blocking >= 0) {
        // A blocking row that depends on the active rows would make the next system singular, so
        // the search stops there.
        if (!independent(bounds, active, bounds.get(blocking).row)) break;
        active.add(blocking);
      }
    }
    return x;
  }

  /**
   * Returns n step entries followed by one multiplier per active entry, in active-list order.
   */
  private static double[] direction(
      double[][] h, double[] g, double[] x, double[] initial, List<Bound> bounds, List<Integer> active) {
    int n = x.length;
    boolean[] fixed = new boolean[n];
    List<Integer> rows = new ArrayList<>();
    for (int i = 0; i < active.size(); i++) {
      // Active coefficient bounds pin their coordinate by leaving it out of the system. Other
      // active rows become equality constraints with a zero right-hand side, so the step stays on
      // them.
      if (active.get(i) < 2 * n) fixed[active.get(i) / 2] = true;
      else rows.add(i);
    }
    int[] free = IntStream.range(0, n).filter(index -> !fixed[index]).toArray();
    // Gradient of the quadratic model at x rather than at initial.
    double[] gradient = g.clone();
    for (int i = 0; i < n; i++)
      for (int j = 0; j < n; j++) gradient[i] += h[i][j] * (x[j] - initial[j]);
    int size = free.length + rows.size();
    double[][] matrix = new double[size][size];
    double[] rhs = new double[size];
    for (int i = 0; i < free.length; i++) {
      rhs[i] = -gradient[free[i]];
      for (int j = 0; j < free.length; j++) matrix[i][j] = h[free[i]][free[j]];
      for (int j = 0; j < rows.size(); j++) {
        double value = bounds.get(active.get(rows.get(j))).row[free[i]];
        matrix[i][free.length + j] = value;
        matrix[free.length + j][i] = value;
      }
    }
    double[] solution = ThrusterAllocation.luSolve(matrix, ThrusterAllocation.luFactor(matrix), rhs);
    double[] result = new double[n + active.size()];
    for (int i = 0; i < free.length; i++) result[free[i]] = solution[i];
    for (int i = 0; i < rows.size(); i++) result[n + rows.get(i)] = solution[free.length + i];
    // A pinned coordinate's multiplier comes from that coordinate's stationarity equation, divided
    // by its row entry of +1 or −1.
    for (int i = 0; i < active.size(); i++) {
      if (active.get(i) >= 2 * n) continue;
      int slot = active.get(i) / 2;
      double value = gradient[slot];
      for (int j = 0; j < n; j++) value += h[slot][j] * result[j];
      for (int row : rows) value += bounds.get(active.get(row)).row[slot] * result[n + row];
      result[n + i] = -value / bounds.get(active.get(i)).row[slot];
    }
    return result;
  }

  /**
   * Rows are scaled to unit length so slacks and the motion threshold share units. Zero rows and
   * infinite limits add no bound, so an infinite residual limit means that side is unbounded.
   */
  private static void add(List<Bound> bounds, double[] source, double maximum, double sign) {
    double length = Math.sqrt(dot(source, source));
    if (length < 1e-12 || !Double.isFinite(maximum)) return;
    double[] row = source.clone();
    for (int i = 0; i < row.length; i++) row[i] *= sign / length;
    bounds.add(new Bound(row, maximum / length));
  }

  /**
   * Builds an orthonormal basis of the active rows, skipping near-zero remainders, then reports
   * whether the new row leaves a squared remainder above 1e-14.
   */
  private static boolean independent(List<Bound> bounds, List<Integer> active, double[] row) {
    List<double[]> basis = new ArrayList<>();
    for (int index : active) {
      double[] v = bounds.get(index).row.clone();
      for (double[] b : basis) {
        double projection = dot(v, b);
        for (int k = 0; k < v.length; k++) v[k] -= projection * b[k];
      }
      double length = Math.sqrt(dot(v, v));
      if (length > 1e-8) {
        for (int k = 0; k < v.length; k++) v[k] /= length;
        basis.add(v);
      }
    }
    double[] remainder = row.clone();
    for (double[] b : basis) {
      double projection = dot(remainder, b);
      for (int k = 0; k < row.length; k++) remainder[k] -= projection * b[k];
    }
    return dot(remainder, remainder) > 1e-14;
  }

  private static double dot(double[] a, double[] b) {
    double result = 0;
    for (int i = 0; i < a.length; i++) result += a[i] * b[i];
    return result;
  }
}
