/*
 * Solves (d I + RᵀR) x = b + Rᵀc, with c treated as zero when not given, by factoring the k×k
 * matrix d I + R Rᵀ once in the constructor. Each solve then forms x = b/d + Rᵀm, where (d I + R
 * Rᵀ) m = c − R b/d, so the cost per solve scales with the row count rather than the column count.
 * Each solve writes the shared smallRhs and multipliers buffers, so calls on one instance must not
 * overlap.
 */
package ace.flight.physics;

/** Solves (d I + R^T R) x = b for a positive scalar d and a few rows R, through the small system d I + R R^T. */
final class LowRankLinearSystem {
    private final double[][] rows;
    private final double diagonal;
    private final double[][] factors;
    private final int[] pivots;
    private final double[] smallRhs;
    private final double[] multipliers;

    LowRankLinearSystem(double[][] rows, double diagonal) {
        // A positive diagonal makes d I + R Rᵀ positive definite, so in exact arithmetic the
        // factorization has non-zero pivots.
        if (diagonal <= 0.0 || !Double.isFinite(diagonal))
            throw new IllegalArgumentException("diagonal must be finite and positive");
        this.diagonal = diagonal;
        this.rows = new double[rows.length][];
        // Rows are cloned so later changes to the caller's arrays cannot make rows disagree with
        // factors.
        for (int row = 0; row < rows.length; row++) this.rows[row] = rows[row].clone();
        this.factors = new double[rows.length][rows.length];
        for (int r = 0; r < rows.length; r++) {
            // The Gram matrix is symmetric, so only entries with c ≥ r are summed and then
            // mirrored.
            for (int c = r; c < rows.length; c++) {
                double sum = 0.0;
                for (int axis = 0; axis < rows[r].length; axis++) sum += rows[r][axis] * rows[c][axis];
                factors[r][c] = factors[c][r] = sum;
            }
            factors[r][r] += diagonal;
        }
        this.pivots = ThrusterAllocation.luFactor(factors);
        this.smallRhs = new double[rows.length];
        this.multipliers = new double[rows.length];
    }

    void solve(double[] diagonalRhs, double[] output) { solve(diagonalRhs, null, output); }

    void solve(double[] diagonalRhs, double[] lowRankRhs, double[] output) {
        double inverse = 1.0 / diagonal;
        for (int i = 0; i < rows.length; i++) {
            double correction = 0.0;
            for (int a = 0; a < diagonalRhs.length; a++) correction += rows[i][a] * diagonalRhs[a];
            // smallRhs becomes c − R b/d, with 0 for c when lowRankRhs is null.
            smallRhs[i] = (lowRankRhs == null ? 0.0 : lowRankRhs[i]) - correction * inverse;
        }
        solveSmall();
        // output.length sets how many columns are written; each row and diagonalRhs must be at
        // least that long.
        for (int column = 0; column < output.length; column++) {
            double value = diagonalRhs[column] * inverse;
            for (int row = 0; row < rows.length; row++) value += rows[row][column] * multipliers[row];
            output[column] = value;
        }
    }

    private void solveSmall() {
        // Reads factors as an in-place LU with a unit lower triangle and applies pivots as
        // successive swaps of entry i with pivots[i], then runs forward and back substitution.
        System.arraycopy(smallRhs, 0, multipliers, 0, smallRhs.length);
        for (int i = 0; i < multipliers.length; i++) {
            double swap = multipliers[i];
            multipliers[i] = multipliers[pivots[i]];
            multipliers[pivots[i]] = swap;
        }
        for (int i = 1; i < multipliers.length; i++)
            for (int j = 0; j < i; j++) multipliers[i] -= factors[i][j] * multipliers[j];
        for (int i = multipliers.length - 1; i >= 0; i--) {
            for (int j = i + 1; j < multipliers.length; j++) multipliers[i] -= factors[i][j] * multipliers[j];
            // A diagonal entry at or below 1e-14 in magnitude leaves that multiplier undivided.
            if (Math.abs(factors[i][i]) > 1.0e-14) multipliers[i] /= factors[i][i];
        }
    }
}
