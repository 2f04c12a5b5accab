/*
 * Searches for sail coefficients in [0, 1] that best meet a requested force and torque. It mixes
 * costly real solves with cheap cached predictions. solve first scores the initial vector and the
 * all-zero vector with real solves, then runs up to three passes. Each pass sweeps every
 * coefficient and then a collective shift, using predictions made against the actuators of the
 * current best. Only proposals that moved off the pass start get a real solve. The solved
 * Preference keeps torque and support-axis state across the whole call, so the order of its
 * comparisons matters.
 */
package ace.flight.physics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class AssembledSailAllocation {
  private AssembledSailAllocation() {}

  /**
   * Pairs a coefficient vector with its evaluation. The array is cloned in the constructor and in
   * the accessor, so the search can keep mutating its working vector without altering a stored
   * result.
   */
  public record Result(double[] coefficients, JointAerodynamicAllocation.Evaluation evaluation) {
    public Result {
      coefficients = coefficients.clone();
    }

    @Override
    public double[] coefficients() {
      return coefficients.clone();
    }
  }

  /**
   * Runs the same search with no support axis, so Preference uses the plain torque-priority or
   * joint comparison and no primary proposal is tracked.
   */
  public static Result solve(
      double[] initial,
      double[] force,
      double[] torque,
      boolean torquePriority,
      Function<double[], JointAerodynamicAllocation.Evaluation> solve,
      BiFunction<double[], AllocationResult, JointAerodynamicAllocation.Evaluation> predict) {
    return solve(initial, force, torque, torquePriority, solve, predict, null);
  }

  /**
   * Returns the best result as judged by real solves. At most two real solves happen before the
   * passes begin, then up to two per pass with a support axis and one per pass without.
   */
  public static Result solve(
      double[] initial,
      double[] force,
      double[] torque,
      boolean torquePriority,
      Function<double[], JointAerodynamicAllocation.Evaluation> solve,
      BiFunction<double[], AllocationResult, JointAerodynamicAllocation.Evaluation> predict,
      org.joml.Vector3d supportAxis) {
    // Built with primary protection and reused for every solved comparison, so its best torque and
    // primary anchor accumulate across all passes.
    var solvedPreference = new Preference(force, torque, torquePriority, supportAxis, true);
    double[] u = initial.clone();
    var best = new Result(u, solve.apply(u));
    // An empty vector has nothing to sweep, so the initial solve is the answer.
    if (u.length == 0) return best;
    // When the initial vector is already all zeros, it is reused instead of solving the same point
    // twice.
    var zero = Arrays.equals(u, new double[u.length]) ? best : new Result(new double[u.length], solve.apply(new double[u.length]));
    if (solvedPreference.prefer(zero.evaluation, best.evaluation)) best = zero;
    u = best.coefficients();
    // Predictions in the next pass are made against this solved result's actuators instead of
    // being re-solved per trial.
    var engines = best.evaluation.actuators();
    for (int pass = 0; pass < 3; pass++) {
      double[] passStart = u.clone();
      // A fresh cache is built per pass because the actuators it predicts against can change
      // between passes.
      var predictions = new SweepPredictions(predict, engines, force, torque, torquePriority, supportAxis);
      // Without primary protection this preference updates no state, so a new one per pass behaves
      // the same as a shared one.
      var predictedPreference = new Preference(force, torque, torquePriority, supportAxis, false);
      for (int index = 0; index < u.length; index++) {
        double selected = u[index];
        // The coordinate's current value is the incumbent, so the grid replaces it only with a
        // strictly preferred point.
        var selectedEvaluation = predictions.at(u);
        // Coarse grid of nine values 0, .125, ..., 1 for this coordinate, with all others held
        // fixed.
        for (int grid = 0; grid <= 8; grid++) {
          u[index] = grid / 8.;
          var trial = predictions.at(u);
          if (predictedPreference.prefer(trial, selectedEvaluation)) {
            selected = u[index];
            selectedEvaluation = trial;
          }
        }
        // Nine rounds try the selected value plus and minus a radius that halves from .125 down to
        // .125/256, about .00049, clamped to [0, 1]. For example, from .5 the first round tries
        // .375 and .625.
        double radius = 0.125;
        for (int refinement = 0; refinement < 9; refinement++) {
          double anchor = selected;
          for (int sign : new int[] {-1, 1}) {
            u[index] = Math.max(0, Math.min(1, anchor + sign * radius));
            var trial = predictions.at(u);
            if (predictedPreference.prefer(trial, selectedEvaluation)) {
              selected = u[index];
              selectedEvaluation = trial;
            }
          }
          radius *= .5;
        }
        // The winning value stays in place, so later coordinates are swept against it.
        u[index] = selected;
      }
      // Shift all coefficients together, keeping their relative trim. This uses
      // the same prediction cache as the coordinate sweep and adds no solves.
      double[] anchor = u.clone();
      // The radius starts at 1 so the first round can push every coefficient to either end; twelve
      // halvings end at 1/2048.
      double shift = 0, radius = 1;
      var collective = predictions.at(u);
      for (int refinement = 0; refinement < 12; refinement++) {
        double center = shift;
        for (int sign : new int[] {-1, 1}) {
          double trialShift = center + sign * radius;
          // Each coefficient is clamped separately, so a large shift saturates some coefficients
          // while others keep their offset. For example, anchors .2 and .9 shifted by .25 become
          // .45 and 1.
          for (int i = 0; i < u.length; i++) u[i] = Math.max(0, Math.min(1, anchor[i] + trialShift));
          var trial = predictions.at(u);
          if (predictedPreference.prefer(trial, collective)) {
            shift = trialShift;
            collective = trial;
          }
        }
        radius *= .5;
      }
      // u still holds the last trial rather than the chosen shift, so the point is rebuilt from
      // anchor and shift.
      for (int i = 0; i < u.length; i++) u[i] = Math.max(0, Math.min(1, anchor[i] + shift));
      if (supportAxis != null) {
        double[] supportProposal = u.clone();
        // The best finite prediction this pass saw, ranked by torque and support primary error; it
        // can differ from the swept point.
        var primaryProposal = predictions.primaryProposal;
        var rechecked = false;
        // In this branch passStart equals best's coefficients, so only a point that moved needs a
        // real solve.
        if (!Arrays.equals(supportProposal, passStart)) {
          var candidate = new Result(supportProposal, solve.apply(supportProposal));
          if (solvedPreference.prefer(candidate.evaluation, best.evaluation)) best = candidate;
          rechecked = true;
        }
        // Skipped when the primary proposal coincides with either point already considered, which
        // avoids a duplicate solve.
        if (primaryProposal != null
            && !Arrays.equals(primaryProposal.coefficients, passStart)
            && !Arrays.equals(primaryProposal.coefficients, supportProposal)) {
          double[] proposed = primaryProposal.coefficients();
          var candidate = new Result(proposed, solve.apply(proposed));
          if (solvedPreference.prefer(candidate.evaluation, best.evaluation)) best = candidate;
          rechecked = true;
        }
        u = best.coefficients();
        engines = best.evaluation.actuators();
        // Stops when no real solve happened or the best point did not move. Otherwise another pass
        // starts from the new best and its actuators.
        if (!rechecked || Arrays.equals(u, passStart)) return best;
        continue;
      }
      // Without a support axis, the swept point itself is solved. The next pass continues from it
      // and its actuators even when the solved comparison keeps the older best.
      if (Arrays.equals(u, passStart)) return best;
      var candidate = new Result(u, solve.apply(u));
      if (solvedPreference.prefer(candidate.evaluation, best.evaluation)) best = candidate;
      engines = candidate.evaluation.actuators();
    }
    // Reached only after three passes that all kept moving.
    return best;
  }

  /**
   * Caches predictions for one pass, keyed by coefficient content, so revisiting a point from the
   * grid, refinement or collective search costs nothing. Each cache miss is charged to
   * PlanningWorkBudget before predict is called.
   */
  private static final class SweepPredictions {
    private final BiFunction<double[], AllocationResult, JointAerodynamicAllocation.Evaluation> predict;
    private final AllocationResult engines;
    private final double[] force;
    private final double[] torque;
    private final boolean torquePriority;
    private final org.joml.Vector3d supportAxis;
    /**
     * Tracked only when a support axis is given; replaced whenever betterPrimaryProposal ranks a
     * new finite prediction ahead.
     */
    private Result primaryProposal;
    private final Map<Coefficients, JointAerodynamicAllocation.Evaluation> values = new HashMap<>();

    SweepPredictions(
        BiFunction<double[], AllocationResult, JointAerodynamicAllocation.Evaluation> predict,
        AllocationResult engines,
        double[] force,
        double[] torque,
        boolean torquePriority,
        org.joml.Vector3d supportAxis) {
      this.predict = predict;
      this.engines = engines;
      this.force = force;
      this.torque = torque;
      this.torquePriority = torquePriority;
      // The axis is copied, so later changes to the caller's vector do not affect this pass.
      this.supportAxis = supportAxis == null ? null : new org.joml.Vector3d(supportAxis);
    }

    JointAerodynamicAllocation.Evaluation at(double[] u) {
      var key = new Coefficients(u);
      var cached = values.get(key);
      if (cached != null) return cached;
      PlanningWorkBudget.prediction();
      var result = predict.apply(u, engines);
      values.put(key, result);
      if (supportAxis != null
          && Double.isFinite(result.error())
          && betterPrimaryProposal(result)) {
        // Result clones u, so the stored proposal survives later writes to the sweep's working
        // array.
        primaryProposal = new Result(u, result);
      }
      return result;
    }

    /**
     * Ranks by launch torque error when torque has priority, then by support primary error, then
     * by support secondary error. A difference within 1e-9 falls through to the next criterion.
     * Any candidate wins when there is no proposal yet.
     */
    private boolean betterPrimaryProposal(JointAerodynamicAllocation.Evaluation candidate) {
      if (primaryProposal == null) return true;
      var after = FlapWrenchSafety.composed(candidate, force, torque);
      var before = FlapWrenchSafety.composed(primaryProposal.evaluation, force, torque);
      if (torquePriority) {
        double difference =
            LaunchTorqueAllowance.error(after.actualTorque(), torque)
                - LaunchTorqueAllowance.error(before.actualTorque(), torque);
        if (Math.abs(difference) > 1e-9) return difference < 0;
      }
      double difference =
          TorquePriorityAllocation.supportPrimaryError(after, supportAxis)
              - TorquePriorityAllocation.supportPrimaryError(before, supportAxis);
      if (Math.abs(difference) > 1e-9) return difference < 0;
      return TorquePriorityAllocation.supportSecondaryError(after, supportAxis)
          < TorquePriorityAllocation.supportSecondaryError(before, supportAxis);
    }
  }

  /**
   * Map key that compares arrays by exact content. For example, .5 reached from the grid and .5
   * reached by refinement share one entry. The array is cloned because the sweep keeps mutating u.
   */
  private record Coefficients(double[] values) {
    Coefficients { values = values.clone(); }
    @Override public int hashCode() { return Arrays.hashCode(values); }
    @Override public boolean equals(Object other) {
      return other instanceof Coefficients key && Arrays.equals(values, key.values);
    }
  }

  private static final class Preference {
    private final double[] force;
    private final double[] torque;
    private final boolean torquePriority;
    private final org.joml.Vector3d supportAxis;
    /**
     * When true, prefer keeps primaryAnchor and bestTorque across calls and rejects trials that
     * fail to preserve the anchor's support primary error.
     */
    private final boolean protectPrimary;
    private AllocationResult primaryAnchor;
    /**
     * Lowest launch torque error seen by any call so far; it only shrinks.
     */
    private double bestTorque = Double.POSITIVE_INFINITY;

    Preference(
        double[] force,
        double[] torque,
        boolean torquePriority,
        org.joml.Vector3d supportAxis,
        boolean protectPrimary) {
      this.force = force;
      this.torque = torque;
      this.torquePriority = torquePriority;
      this.supportAxis = supportAxis == null ? null : new org.joml.Vector3d(supportAxis);
      this.protectPrimary = protectPrimary;
    }

    boolean prefer(
        JointAerodynamicAllocation.Evaluation trial,
        JointAerodynamicAllocation.Evaluation previous) {
      if (supportAxis != null) {
        // A non-finite error never wins and always loses to a finite one. When both are
        // non-finite, the trial is rejected.
        if (!Double.isFinite(trial.error())) return false;
        if (!Double.isFinite(previous.error())) return true;
        var candidate = FlapWrenchSafety.composed(trial, force, torque);
        var before = FlapWrenchSafety.composed(previous, force, torque);
        if (!protectPrimary) {
          // Without primary protection, the support secondary error decides first,
          // then the support primary error breaks ties.
          double proposedSupport = TorquePriorityAllocation.supportSecondaryError(candidate, supportAxis);
          double previousSupport = TorquePriorityAllocation.supportSecondaryError(before, supportAxis);
          if (Math.abs(proposedSupport - previousSupport) > 1e-9) return proposedSupport < previousSupport;
          return TorquePriorityAllocation.supportPrimaryError(candidate, supportAxis)
              < TorquePriorityAllocation.supportPrimaryError(before, supportAxis);
        }
        double torqueLimit = Double.POSITIVE_INFINITY;
        if (torquePriority) {
          // The limit tightens as better torque is seen. For example, once an error of .3 has
          // appeared, anything above .3 plus the torque tolerance is out of bounds.
          bestTorque = Math.min(bestTorque, Math.min(LaunchTorqueAllowance.error(candidate.actualTorque(), torque), LaunchTorqueAllowance.error(before.actualTorque(), torque)));
          torqueLimit = bestTorque + AllocationPriority.torqueTolerance(torque);
          // An anchor outside the tightened limit is dropped so the loop below can choose a new
          // one.
          if (primaryAnchor != null && LaunchTorqueAllowance.error(primaryAnchor.actualTorque(), torque) > torqueLimit) primaryAnchor = null;
        }
        // Previous is checked before trial. Either one that is within the torque limit and has a
        // lower support primary error than the current anchor becomes the anchor.
        for (var value : new AllocationResult[] {before, candidate}) {
          if ((!torquePriority || LaunchTorqueAllowance.error(value.actualTorque(), torque) <= torqueLimit)
              && (primaryAnchor == null
                  || TorquePriorityAllocation.supportPrimaryError(value, supportAxis)
                      < TorquePriorityAllocation.supportPrimaryError(primaryAnchor, supportAxis))) {
            primaryAnchor = value;
          }
        }
        // The torque limit is applied before the support check, so torque outranks the support
        // axis.
        if (torquePriority && LaunchTorqueAllowance.error(candidate.actualTorque(), torque) > torqueLimit)
          return false;
        if (torquePriority && LaunchTorqueAllowance.error(before.actualTorque(), torque) > torqueLimit)
          return true;
        if (!TorquePriorityAllocation.preservesSupportPrimary(candidate, primaryAnchor, supportAxis))
          return false;
        if (!TorquePriorityAllocation.preservesSupportPrimary(before, primaryAnchor, supportAxis))
          return true;
        // When both pass every gate, the torque-priority planner decides with a zero angle cost.
        return TorquePriorityFlapPlanning.prefer(
            trial, previous, force, torque, angles -> 0., supportAxis, torquePriority);
      }
      // Without a support axis, no state is touched and the choice is delegated.
      return torquePriority
          ? TorquePriorityFlapPlanning.prefer(trial, previous, force, torque, angles -> 0.)
          : JointAerodynamicAllocation.prefer(trial, previous);
    }
  }
}
