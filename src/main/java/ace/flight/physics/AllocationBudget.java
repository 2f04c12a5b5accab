/*
 * Keeps a per-thread stack of iteration caps for the allocator. current reads the innermost open
 * scope, or 60 when none is open. candidates pushes a scope capped at 20 or lower, and close pops
 * back to the scope below. Scopes are meant for try-with-resources, so they close in reverse
 * order.
 */
package ace.flight.physics;

/**
 * Per-thread iteration cap for allocator solves. Scopes nest: each links to the scope that was
 * current before it, and close() restores that one, so close in reverse order of opening.
 */
public final class AllocationBudget implements AutoCloseable {
    /**
     * Cap used when no scope is open.
     */
    static final int DEFAULT_ITERATIONS = 60;
    /**
     * Cap for grid candidates, which are only ranked and get re-evaluated when shortlisted.
     */
    static final int CANDIDATE_ITERATIONS = 20;
    private static final ThreadLocal<AllocationBudget> CURRENT = new ThreadLocal<>();

    private final AllocationBudget previous;
    private final int iterations;

    /**
     * Constructing a scope both records the enclosing scope and makes this one current, so a scope
     * that is opened and never closed keeps its cap on this thread.
     */
    private AllocationBudget(int iterations) {
        this.previous = CURRENT.get();
        this.iterations = iterations;
        CURRENT.set(this);
    }

    public static int current() {
        AllocationBudget scope = CURRENT.get();
        return scope == null ? DEFAULT_ITERATIONS : scope.iterations;
    }

    /**
     * Opens the cheaper candidate scope. It never raises the cap of an enclosing scope.
     */
    public static AllocationBudget candidates() {
        // With no scope open this gives min(60, 20) = 20. Inside a scope capped at 10 it stays 10.
        return new AllocationBudget(Math.min(current(), CANDIDATE_ITERATIONS));
    }

    @Override
    public void close() {
        // Closing the outermost scope removes the thread-local value instead of setting it to
        // null.
        if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
    }
}
