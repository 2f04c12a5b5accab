/*
 * Runs a thruster allocation under a direction policy, first with the policy's full capacities. If
 * the policy is not reversible or accepts that result, the result is returned at once. Otherwise
 * capacities are constrained and re-solved, passing the previous result to the solver. Neutral
 * capacities are then closed one at a time, at most pairCount times, until the policy accepts or
 * closeNeutral returns null. The observer sees the last candidate checked, and a result the policy
 * still rejects raises an exception.
 */
package ace.flight.physics;

/** Reverse-capable allocation that closes capacities until the direction policy accepts the result. */
public final class ReversibleAxialAllocation {
    private ReversibleAxialAllocation() {}

    @FunctionalInterface public interface Solver {
        TorquePriorityAllocation.ControlledResult solve(
                double[] capacities, TorquePriorityAllocation.ControlledResult previous);
    }

    /** Observes the final candidate checked against the direction policy. */
    @FunctionalInterface public interface CandidateObserver {
        void checked(AllocationResult allocation,
                double[] capacities, boolean executable);
    }

    public static TorquePriorityAllocation.ControlledResult solve(
            ReversibleThrusterAllocator.DirectionPolicy policy, Solver solver) {
        return solve(policy, solver, null);
    }

    public static TorquePriorityAllocation.ControlledResult solve(
            ReversibleThrusterAllocator.DirectionPolicy policy, Solver solver,
            CandidateObserver observer) {
        double[] capacities = policy.capacities();
        // The first solve has no previous result to start from.
        TorquePriorityAllocation.ControlledResult result = solver.solve(capacities, null);
        if (!policy.reversible() || policy.allows(result.allocation(), capacities)) {
            if (observer != null)
                observer.checked(result.allocation(), capacities, true);
            return result;
        }
        double[] candidate = policy.constrain(result.allocation());
        result = solver.solve(candidate, result);
        int budget = policy.pairCount();
        // The post-decrement allows exactly pairCount closing rounds; with a count of 0 the loop
        // never runs.
        while (budget-- > 0 && !policy.allows(result.allocation(), candidate)) {
            double[] closed = policy.closeNeutral(result.allocation(), candidate);
            if (closed == null) break;
            candidate = closed;
            result = solver.solve(candidate, result);
        }
        boolean executable = policy.allows(result.allocation(), candidate);
        if (observer != null)
            observer.checked(result.allocation(), candidate, executable);
        if (!executable)
            throw new IllegalStateException("reversal_policy_not_executable");
        return result;
    }
}
