/*
 * Holds, per thread, a reference to the most recent solve result. record overwrites it, so last
 * returns only the newest result recorded on the calling thread.
 */
package ace.flight.physics;

/**
 * Keeps the last ADMM solve of this thread for debugging.
 */
public final class AdmmDiagnostics {
    /**
     * Because the holder is a ThreadLocal, solves running on different threads never see each
     * other's result.
     */
    private static final ThreadLocal<ThrusterAllocation.SolveResult> LAST = new ThreadLocal<>();

    private AdmmDiagnostics() {
    }

    public static void record(ThrusterAllocation.SolveResult result) {
        LAST.set(result);
    }

    /**
     * Null until this thread has recorded a solve.
     */
    public static ThrusterAllocation.SolveResult last() {
        return LAST.get();
    }
}
