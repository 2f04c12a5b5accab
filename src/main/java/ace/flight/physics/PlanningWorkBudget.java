/*
 * Counts planning work in nested per-thread scopes: open pushes a new scope onto a thread-local
 * chain, and close returns to the scope that was current when it was opened. The static charge
 * methods bill the innermost scope and every enclosing one, throwing Exhausted as soon as any of
 * them would pass a limit; with no open scope they do nothing. suspend hides the whole chain until
 * its handle is closed.
 */
package ace.flight.physics;

/**
 * Deterministic planning work budget. The budgets count mathematical
 * operations, never wall-clock time.
 */
public final class PlanningWorkBudget implements AutoCloseable {
    private static final ThreadLocal<PlanningWorkBudget> CURRENT = new ThreadLocal<>();

    private final PlanningWorkBudget previous;
    private final int iterationLimit;
    private final int predictionLimit;
    private final int jacobianColumnLimit;
    private int iterations;
    private int predictions;
    private int jacobianColumns;
    /**
     * Set once this scope, or a scope nested inside it, hits a limit; from then on every charge
     * reaching it fails with the same reason.
     */
    private String exhaustedReason;

    public record Counters(int iterations, int predictions, int jacobianColumns,
        int iterationLimit, int predictionLimit, int jacobianColumnLimit,
        String exhaustedReason) {}

    /** Stackless exception whose message names the exhausted limit. */
    public static final class Exhausted extends RuntimeException {
        private Exhausted(String reason) {
            // No cause, no suppression and no stack trace; the message is "planning_" plus the
            // reason, e.g. planning_iterations.
            super("planning_" + reason, null, false, false);
        }
    }

    private PlanningWorkBudget(int iterations, int predictions, int jacobianColumns) {
        if (iterations < 0 || predictions < 0 || jacobianColumns < 0)
            throw new IllegalArgumentException("planning limits must be nonnegative");
        // Remembers the current scope before installing itself, which links the nesting chain.
        previous = CURRENT.get();
        iterationLimit = iterations;
        predictionLimit = predictions;
        jacobianColumnLimit = jacobianColumns;
        CURRENT.set(this);
    }

    public static PlanningWorkBudget open(int iterations, int predictions,
        int jacobianColumns) {
        return new PlanningWorkBudget(iterations, predictions, jacobianColumns);
    }

    public static void iteration() { charge(1, 0, 0); }
    public static void prediction() { charge(0, 1, 0); }
    public static void jacobianColumns(int columns) {
        if (columns < 0) throw new IllegalArgumentException("negative Jacobian columns");
        charge(0, 0, columns);
    }

    private static void charge(int iterations, int predictions, int columns) {
        var current = CURRENT.get();
        // Check every enclosing scope first, then charge them all.
        for (var scope = current; scope != null; scope = scope.previous) {
            var reason = scope.exhaustedReason;
            // Compares against the remaining room instead of adding to the count, which avoids int
            // overflow. Example: limit 10, 9 used, charging 2 gives 2 > 1, so iterations is
            // exhausted.
            if (reason == null && iterations > scope.iterationLimit - scope.iterations)
                reason = "iterations";
            if (reason == null && predictions > scope.predictionLimit - scope.predictions)
                reason = "predictions";
            if (reason == null && columns > scope.jacobianColumnLimit - scope.jacobianColumns)
                reason = "jacobian_columns";
            if (reason != null) {
                // Mark the failing scope and every scope nested inside it as exhausted.
                for (var active = current; active != scope.previous; active = active.previous)
                    active.exhaustedReason = reason;
                throw new Exhausted(reason);
            }
        }
        // Reached only when every scope had room, so a failed charge leaves all counters
        // unchanged.
        for (var scope = current; scope != null; scope = scope.previous) {
            scope.iterations += iterations;
            scope.predictions += predictions;
            scope.jacobianColumns += columns;
        }
    }

    public Counters counters() {
        return new Counters(iterations, predictions, jacobianColumns, iterationLimit,
            predictionLimit, jacobianColumnLimit, exhaustedReason);
    }

    /** Suspends charging until the returned handle is closed. */
    public static Suspension suspend() { return new Suspension(); }

    public static final class Suspension implements AutoCloseable {
        private final PlanningWorkBudget previous = CURRENT.get();
        /**
         * Clears the thread's scope so that charges made meanwhile are billed nowhere.
         */
        private Suspension() { CURRENT.remove(); }
        @Override public void close() {
            if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
        }
    }

    /**
     * Restores the scope that was current at open time.
     */
    @Override public void close() {
        if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
    }
}
