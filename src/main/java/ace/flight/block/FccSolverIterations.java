/*
 * Bounds and default for the allocation solver's per-step iteration count; valid accepts only the
 * inclusive range 1 to 200, which the computer's setter checks.
 */
package ace.flight.block;

/** How many iterations the flight computer's allocation solver may run per step. */
public final class FccSolverIterations {
    public static final int MINIMUM = 1;
    public static final int MAXIMUM = 200;
    public static final int DEFAULT = 60;

    private FccSolverIterations() {
    }

    public static boolean valid(int iterations) {
        return iterations >= MINIMUM && iterations <= MAXIMUM;
    }
}
