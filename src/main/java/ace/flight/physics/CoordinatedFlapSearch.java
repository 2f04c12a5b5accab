/*
 * Picks a joint flap setting by moving at least two flap axes at once to coarse levels. search
 * reads the residual at the origin and at one minus and one plus probe per axis, and turns each
 * probe into secant increments for five knots per axis. rank then enumerates every level
 * combination, predicting the residual as the origin residual plus the summed increments, and
 * keeps two four-entry shortlists under different scores. check evaluates the shortlisted moves
 * for real, and the accept predicate compares each candidate with the current best, so an accepted
 * candidate becomes the bar for the candidates after it.
 */
package ace.flight.physics;

import java.util.Arrays;
import java.util.function.BiPredicate;
import java.util.function.Function;

/**
 * Short deterministic scan over coordinated flap levels, seeded by secant estimates.
 * A secant only ranks the candidates; each one is evaluated before it can be accepted.
 */
final class CoordinatedFlapSearch {
    /**
     * Caps the axes combined in one search, so rank visits at most five to the sixth power, 15625,
     * level combinations.
     */
    private static final int MAX_AXES = 6;
    private static final int SHORTLIST_SIZE = 4;
    private static final int LEVELS = 5;
    /**
     * Weight on how far predicted errors exceed their anchor magnitudes in the protected score.
     */
    private static final double PROTECTED_ERROR_PENALTY = 20.0;
    private final Function<JointAerodynamicAllocation.Evaluation, double[]> residual;
    private final double[] anchorMagnitude;
    private final double[] relativeScale;
    private final BiPredicate<JointAerodynamicAllocation.Evaluation, JointAerodynamicAllocation.Evaluation> accept;
    /**
     * Counts non-null evaluations made by check; it is never reset, so it accumulates over every
     * search on this instance.
     */
    private int trials;

    CoordinatedFlapSearch(
            Function<JointAerodynamicAllocation.Evaluation, double[]> residual,
            double[] anchor,
            BiPredicate<JointAerodynamicAllocation.Evaluation, JointAerodynamicAllocation.Evaluation> accept) {
        this.residual = residual;
        this.accept = accept;
        // Residual rows index these arrays, so the residual must not return more rows than the
        // anchor has.
        anchorMagnitude = new double[anchor.length];
        relativeScale = new double[anchor.length];
        for (int row = 0; row < anchor.length; row++) {
            anchorMagnitude[row] = Math.abs(anchor[row]);
            // An anchor of -3 gives a scale of 1/3, while any anchor within ±1 gives 1, so a small
            // anchor never inflates an error.
            relativeScale[row] = 1.0 / Math.max(1.0, anchorMagnitude[row]);
        }
    }

    int trials() {
        return trials;
    }

    JointAerodynamicAllocation.Evaluation search(
            JointAerodynamicAllocation.Evaluation origin,
            int[] axes,
            JointAerodynamicAllocation.Evaluation[] minus,
            JointAerodynamicAllocation.Evaluation[] plus,
            double[] lower,
            double[] upper,
            Function<double[], JointAerodynamicAllocation.Evaluation> evaluate) {
        double[] angles = origin.flaps().targetAnglesDeg();
        double[] initial = residual.apply(origin);
        double[][] knots = new double[MAX_AXES][];
        // Level 2 is the center and its increments stay zero; a side whose probe did not move also
        // leaves its levels at zero.
        double[][][] increments = new double[MAX_AXES][LEVELS][initial.length];
        int[] columns = new int[MAX_AXES];
        int count = 0;
        for (int j = 0; j < axes.length && count < MAX_AXES; j++) {
            // Axes without both probes are skipped, and columns, knots and increments are packed
            // by count, so slot count need not equal j.
            if (minus[j] == null || plus[j] == null) continue;
            int axis = columns[count] = axes[j];
            double center = angles[axis];
            // Example: lower -10, center 4 and upper 20 give the knots -10, -3, 4, 12, 20.
            knots[count] = new double[] {
                    lower[axis],
                    (lower[axis] + center) * 0.5,
                    center,
                    (center + upper[axis]) * 0.5,
                    upper[axis]
            };
            fillSide(increments[count], knots[count], initial, minus[j], axis, center, 0);
            fillSide(increments[count], knots[count], initial, plus[j], axis, center, 3);
            count++;
        }
        // With fewer than two usable axes no combination can move two of them, so the origin is
        // returned without evaluating anything.
        if (count < 2) return origin;

        Shortlist balanced = new Shortlist();
        Shortlist protectedAxes = new Shortlist();
        // initial serves as the running prediction; rank adds and removes increments in place and
        // leaves it as it started.
        rank(0, new int[count], 0, initial, knots, increments, balanced, protectedAxes);
        JointAerodynamicAllocation.Evaluation best = origin;
        // Candidates are tried in rank order, alternating balanced and protected entries, and a
        // protected move already in the balanced list is not evaluated twice.
        for (int i = 0; i < SHORTLIST_SIZE; i++) {
            best = check(balanced.moves[i], angles, columns, knots, evaluate, best);
            int[] protectedMove = protectedAxes.moves[i];
            if (protectedMove != null && !balanced.contains(protectedMove)) {
                best = check(protectedMove, angles, columns, knots, evaluate, best);
            }
        }
        return best;
    }

    private void fillSide(
            double[][] increments,
            double[] knots,
            double[] initial,
            JointAerodynamicAllocation.Evaluation sample,
            int axis,
            double center,
            int first) {
        // step is the probe's displacement from the center; a probe within 1e-9 of the center
        // gives no slope, so this side stays at zero.
        double step = sample.flaps().targetAnglesDeg()[axis] - center;
        if (Math.abs(step) < 1.0e-9) return;
        double[] side = residual.apply(sample);
        // first is 0 for the minus probe (levels 0 and 1) and 3 for the plus probe (levels 3 and
        // 4).
        for (int level = first; level < first + 2; level++) {
            // Linear extrapolation along the secant: with center 4, a probe at 0 (step -4) and
            // knot -10, scale is (-10 - 4) / -4 = 3.5, so the increment is 3.5 times the probe's
            // residual change.
            double scale = (knots[level] - center) / step;
            for (int row = 0; row < side.length; row++) {
                increments[level][row] = scale * (side[row] - initial[row]);
            }
        }
    }

    private void rank(
            int column,
            int[] levels,
            int moved,
            double[] predicted,
            double[][] knots,
            double[][][] increments,
            Shortlist balanced,
            Shortlist protectedAxes) {
        if (column == levels.length) {
            // Leaves that move fewer than two axes are dropped, including the all-center origin.
            if (moved < 2) return;
            double relative = 0.0;
            double absolute = 0.0;
            double violation = 0.0;
            // balanced sums squared errors scaled by relativeScale; protected adds the plain error
            // norm to 20 times the norm of each error's excess over its anchor magnitude, so
            // pushing a row past its anchor costs heavily.
            for (int row = 0; row < predicted.length; row++) {
                double error = Math.abs(predicted[row]);
                double normalized = error * relativeScale[row];
                double excess = Math.max(0.0, error - anchorMagnitude[row]);
                relative += normalized * normalized;
                absolute += error * error;
                violation += excess * excess;
            }
            balanced.offer(relative, levels);
            protectedAxes.offer(Math.sqrt(absolute)
                    + PROTECTED_ERROR_PENALTY * Math.sqrt(violation), levels);
            return;
        }
        for (int level = 0; level < LEVELS; level++) {
            boolean movement = level != 2;
            // A moving level that matches the center within 1e-9, as when a bound equals the
            // center, would repeat the center combination, so it is skipped.
            if (movement && Math.abs(knots[column][level] - knots[column][2]) < 1.0e-9) continue;
            levels[column] = level;
            double[] change = increments[column][level];
            for (int row = 0; row < predicted.length; row++) predicted[row] += change[row];
            rank(
                    column + 1,
                    levels,
                    moved + (movement ? 1 : 0),
                    predicted,
                    knots,
                    increments,
                    balanced,
                    protectedAxes);
            // Undoing the increment keeps the shared prediction array correct for the next level
            // and for the caller.
            for (int row = 0; row < predicted.length; row++) predicted[row] -= change[row];
        }
    }

    private JointAerodynamicAllocation.Evaluation check(
            int[] move,
            double[] angles,
            int[] columns,
            double[][] knots,
            Function<double[], JointAerodynamicAllocation.Evaluation> evaluate,
            JointAerodynamicAllocation.Evaluation best) {
        if (move == null) return best;
        double[] trial = angles.clone();
        // Only the packed columns are overwritten; every other axis keeps its origin angle.
        for (int j = 0; j < move.length; j++) trial[columns[j]] = knots[j][move[j]];
        JointAerodynamicAllocation.Evaluation candidate = evaluate.apply(trial);
        // A null evaluation is neither counted nor compared.
        if (candidate == null) return best;
        trials++;
        return accept.test(candidate, best) ? candidate : best;
    }

    private static final class Shortlist {
        private final double[] scores = new double[SHORTLIST_SIZE];
        private final int[][] moves = new int[SHORTLIST_SIZE][];

        private Shortlist() {
            Arrays.fill(scores, Double.POSITIVE_INFINITY);
        }

        private void offer(double score, int[] levels) {
            for (int i = 0; i < SHORTLIST_SIZE; i++) {
                // Written as a negated comparison so a NaN score is never inserted; an equal score
                // lands after the entries already there.
                if (!(score < scores[i])) continue;
                // Shifts later entries down one slot and drops the last: offering 2 to the scores
                // 1, 3, ∞, ∞ yields 1, 2, 3, ∞.
                System.arraycopy(
                        scores, i, scores, i + 1, SHORTLIST_SIZE - i - 1);
                System.arraycopy(
                        moves, i, moves, i + 1, SHORTLIST_SIZE - i - 1);
                scores[i] = score;
                // Cloned because rank keeps rewriting the same levels array while it recurses.
                moves[i] = levels.clone();
                return;
            }
        }

        private boolean contains(int[] move) {
            // Empty slots hold null and never equal a non-null move.
            for (int[] other : moves) {
                if (Arrays.equals(other, move)) return true;
            }
            return false;
        }
    }
}
