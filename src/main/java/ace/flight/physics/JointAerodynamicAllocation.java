/*
 * Chooses flap angles together with the allocation of the remaining actuators for a requested
 * force and torque. solve runs a per-axis grid search over the angles. Each candidate is clamped
 * and snapped to zero near neutral. It is then scored by predicting the flap wrench, letting an
 * ActuatorSolver cover the remainder, and measuring the squared leftover wrench and the summed
 * engine-slot thrust. select keeps the lowest error, breaking near-ties on engine effort, and
 * later passes narrow the grid around that choice. MemoizedActuatorSolver can wrap the solver to
 * reuse evaluations while the predictor object and AllocationBudget.current() stay the same.
 */
package ace.flight.physics;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.joml.Vector3d;

/** Searches flap angles together with the actuator allocation, minimising wrench error and then engine effort. */
public final class JointAerodynamicAllocation {
    /**
     * Both limits are checked before every pass, axis and sample. Since each sample adds at most
     * one entry, the candidate map never holds more than 32 entries, the initial one included.
     */
    public static final int MAX_PASSES = 4;
    public static final int MAX_EVALUATIONS = 32;
    /**
     * Each axis is sampled at five evenly spaced points, and each later pass shrinks the window by
     * this factor.
     */
    private static final int GRID_SEGMENTS = 4;

    @FunctionalInterface
    public interface ActuatorSolver {
        AllocationResult solve(double[] targetForce, double[] targetTorque);

        /** Predicts the flap wrench and allocates the actuators to the remainder. */
        default Evaluation evaluate(double[] targetForce, double[] targetTorque, double[] targetAngles,
                                    boolean[] engineSlots,
                                    Function<double[], SymmetricSailFlapAllocation.Wrench> candidatePredictor) {
            // The actuators are asked only for what the predicted flap wrench leaves, and this
            // instance is the solver used for that.
            SymmetricSailFlapAllocation.Wrench flaps = candidatePredictor.apply(targetAngles);
            return evaluated(targetForce, targetTorque, targetAngles, engineSlots, flaps,
                    remaining(targetForce, targetTorque, flaps, this));
        }
    }

    @FunctionalInterface
    public interface FlapSolver {
        SymmetricSailFlapAllocation.Result solve(double[] targetForce, double[] targetTorque);
    }

    public static MemoizedActuatorSolver memoized(ActuatorSolver delegate) {
        // Rejects a null delegate at once rather than at its first use.
        return new MemoizedActuatorSolver(Objects.requireNonNull(delegate));
    }

    /** Caches completed candidate evaluations keyed by their inputs and the current allocation budget. */
    public static final class MemoizedActuatorSolver implements ActuatorSolver {

        private final ActuatorSolver delegate;
        /**
         * Only copies are stored here, so a caller changing a returned Evaluation's arrays cannot
         * alter later hits.
         */
        private final Map<EvaluationKey, Evaluation> completed = new HashMap<>();
        /**
         * hits counts lookups answered from completed; attempts counts those passed on to the
         * delegate.
         */
        private int hits, attempts;

        private MemoizedActuatorSolver(ActuatorSolver delegate) { this.delegate = delegate; }

        public record Counters(int hits, int attempts, int completed) {}
        public Counters counters() { return new Counters(hits, attempts, completed.size()); }

        @Override public AllocationResult solve(double[] targetForce, double[] targetTorque) {
            // Plain solves bypass the cache and leave the counters unchanged.
            return delegate.solve(targetForce, targetTorque);
        }

        @Override public Evaluation evaluate(double[] targetForce, double[] targetTorque, double[] targetAngles,
                                             boolean[] engineSlots,
                                             Function<double[], SymmetricSailFlapAllocation.Wrench> candidatePredictor) {
            // Because the key includes AllocationBudget.current(), a change of budget forces fresh
            // evaluations instead of reusing ones made under another budget.
            EvaluationKey key = new EvaluationKey(targetForce, targetTorque, targetAngles, engineSlots,
                    candidatePredictor, AllocationBudget.current());
            Evaluation existing = completed.get(key);
            // Each hit returns a fresh copy, so two callers never share cached arrays.
            if (existing != null) { hits++; return copy(existing); }
            attempts++;
            // If the delegate keeps the default evaluate, its inner solve goes straight to the
            // delegate and is not cached here.
            Evaluation evaluation = delegate.evaluate(targetForce, targetTorque, targetAngles, engineSlots,
                    candidatePredictor);
            // The first caller receives the delegate's own result, while the map keeps a copy.
            completed.put(key, copy(evaluation));
            return evaluation;
        }
    }

    private static final class EvaluationKey {
        private final double[] targetForce;
        private final double[] targetTorque;
        private final double[] targetAngles;
        private final boolean[] engineSlots;
        private final Function<double[], SymmetricSailFlapAllocation.Wrench> candidatePredictor;
        private final int iterationBudget;

        private EvaluationKey(double[] targetForce, double[] targetTorque, double[] targetAngles,
                              boolean[] engineSlots,
                              Function<double[], SymmetricSailFlapAllocation.Wrench> candidatePredictor,
                              int iterationBudget) {
            // Cloning keeps later changes to the caller's arrays from shifting a stored key's hash
            // or equality.
            this.targetForce = targetForce.clone();
            this.targetTorque = targetTorque.clone();
            this.targetAngles = targetAngles.clone();
            this.engineSlots = engineSlots.clone();
            this.candidatePredictor = candidatePredictor;
            this.iterationBudget = iterationBudget;
        }

        @Override public int hashCode() {
            int result = Arrays.hashCode(targetForce);
            result = 31 * result + Arrays.hashCode(targetTorque);
            result = 31 * result + Arrays.hashCode(targetAngles);
            result = 31 * result + Arrays.hashCode(engineSlots);
            // The predictor is hashed by identity, matching equals, so only the same function
            // object shares entries. Two lambdas with identical behaviour do not.
            result = 31 * result + System.identityHashCode(candidatePredictor);
            return 31 * result + iterationBudget;
        }

        @Override public boolean equals(Object other) {
            return other instanceof EvaluationKey key && candidatePredictor == key.candidatePredictor &&
                    iterationBudget == key.iterationBudget && Arrays.equals(targetForce, key.targetForce) &&
                    Arrays.equals(targetTorque, key.targetTorque) && Arrays.equals(targetAngles, key.targetAngles) &&
                    Arrays.equals(engineSlots, key.engineSlots);
        }
    }

    private static Evaluation copy(Evaluation value) {
        // Clones each thruster force row and the actual and target force and torque arrays. The
        // flap angles and wrench go into new Result and Wrench records.
        SymmetricSailFlapAllocation.Result flaps = value.flaps();
        SymmetricSailFlapAllocation.Wrench predicted = flaps.predictedWrench();
        AllocationResult actuator = value.actuators();
        double[][] forces = java.util.Arrays.stream(actuator.thrusterForces())
                .map(force -> force.clone()).toArray(double[][]::new);
        return new Evaluation(
                new SymmetricSailFlapAllocation.Result(flaps.targetAnglesDeg(),
                        new SymmetricSailFlapAllocation.Wrench(predicted.force(), predicted.torque())),
                new AllocationResult(forces, actuator.actualForce().clone(), actuator.actualTorque().clone(),
                        actuator.targetForce().clone(), actuator.targetTorque().clone()),
                value.error(), value.engineEffort());
    }

    /**
     * error is the squared wrench residual, or positive infinity when it is not finite.
     * engineEffort sums the thrust magnitudes of engine slots.
     */
    public record Evaluation(SymmetricSailFlapAllocation.Result flaps, AllocationResult actuators,
                             double error, double engineEffort) {}

    /**
     * passes counts grid passes begun. evaluations counts distinct clamped candidates, the initial
     * angles included.
     */
    public record Result(SymmetricSailFlapAllocation.Result flaps, AllocationResult actuators,
                         double initialError, double error, int passes, int evaluations,
                         double initialEngineEffort, double engineEffort) {}

    public static Result solve(double[] targetForce, double[] targetTorque,
                               double[] initialAngles, double[] lower, double[] upper,
                               double neutralDeadzone, boolean[] engineSlots,
                               Function<double[], SymmetricSailFlapAllocation.Wrench> candidatePredictor,
                               ActuatorSolver actuatorSolver) {
        // Angles and both bound arrays must match in length, and each bound pair must be finite
        // with lower ≤ upper. Otherwise solve throws before evaluating anything.
        if (initialAngles.length != lower.length || lower.length != upper.length)
            throw new IllegalArgumentException("Flap bound count");
        for (int i = 0; i < lower.length; i++) if (!Double.isFinite(lower[i]) ||
                !Double.isFinite(upper[i]) || lower[i] > upper[i])
            throw new IllegalArgumentException("Invalid flap bounds");

        // Keyed by the text of the clamped angles. A repeated candidate, including one that clamps
        // or snaps to the same angles, costs nothing and does not count toward MAX_EVALUATIONS.
        // Insertion order keeps the initial evaluation first.
        Map<String, Evaluation> results = new LinkedHashMap<>();
        var evaluate = (java.util.function.Function<double[], Evaluation>) angles -> {
            double[] clamped = angles.clone();
            for (int i = 0; i < clamped.length; i++) {
                clamped[i] = Math.max(lower[i], Math.min(upper[i], clamped[i]));
                // Snapping happens only when zero lies within the bounds. With deadzone 0.5 and
                // bounds [-30, 30], 0.3 becomes 0 while 0.6 stays.
                if (lower[i] <= 0.0 && upper[i] >= 0.0 && Math.abs(clamped[i]) <= neutralDeadzone)
                    clamped[i] = 0.0;
            }
            return results.computeIfAbsent(java.util.Arrays.toString(clamped), key ->
                    evaluate(targetForce, targetTorque, clamped, engineSlots, candidatePredictor,
                            actuatorSolver));
        };

        // The initial angles are clamped and snapped like any candidate; initialError and
        // initialEngineEffort come from this evaluation.
        Evaluation initial = evaluate.apply(initialAngles);
        Evaluation best = initial;
        int pass;
        for (pass = 0; pass < MAX_PASSES && results.size() < MAX_EVALUATIONS; pass++) {
            for (int axis = 0; axis < initialAngles.length && results.size() < MAX_EVALUATIONS; axis++) {
                // best is updated after every axis, so later axes search around improvements
                // already found in the same pass.
                double[] centre = best.flaps().targetAnglesDeg().clone();
                // Pass 0 spans the full range, and pass p spans centre ± range/4^p clipped to the
                // bounds. With bounds [-30, 30], pass 1 covers centre ± 15 in steps of 7.5, and
                // pass 2 covers centre ± 3.75 in steps of 1.875.
                double radius = (upper[axis] - lower[axis]) / Math.pow(GRID_SEGMENTS, pass);
                double low = pass == 0 ? lower[axis] : Math.max(lower[axis], centre[axis] - radius);
                double high = pass == 0 ? upper[axis] : Math.min(upper[axis], centre[axis] + radius);
                for (int sample = 0; sample <= GRID_SEGMENTS && results.size() < MAX_EVALUATIONS; sample++) {
                    double[] candidate = centre.clone();
                    // Samples 0 and GRID_SEGMENTS land exactly on the window ends, so pass 0 tries
                    // both bounds of an axis when the budget allows.
                    candidate[axis] = low + (high - low) * sample / GRID_SEGMENTS;
                    evaluate.apply(candidate);
                }
                // The choice is made over every evaluation so far, not only this axis's samples.
                best = select(results.values());
            }
        }
        return new Result(best.flaps(), best.actuators(), initial.error(), best.error(), pass,
                results.size(), initial.engineEffort(), best.engineEffort());
    }

    private static Evaluation select(Collection<Evaluation> candidates) {
        // Among candidates whose error is equivalent to the lowest, select picks the least engine
        // effort. Efforts within tolerance of the current choice go to the lower error. For
        // example, errors 1.0 and 1.0000005 are equivalent, so with efforts 10 and 5 the second
        // wins. When every error is infinite none qualifies, and the first entry, the initial
        // evaluation in solve, is returned.
        double bestError = candidates.stream()
                .mapToDouble(Evaluation::error).min().orElse(Double.POSITIVE_INFINITY);
        Evaluation selected = null;
        for (Evaluation candidate : candidates) {
            if (!trackingEquivalent(candidate.error(), bestError)) continue;
            if (selected == null || candidate.engineEffort() < selected.engineEffort() -
                    effortTolerance(selected.engineEffort()) || (Math.abs(candidate.engineEffort() -
                    selected.engineEffort()) <= effortTolerance(selected.engineEffort()) &&
                    candidate.error() < selected.error())) selected = candidate;
        }
        return selected == null ? candidates.iterator().next() : selected;
    }

    public static boolean trackingEquivalent(double error, double bestError) {
        // The tolerance is 1e-6 relative to the smaller error, but never below 1e-6 absolute. Any
        // non-finite error is never equivalent.
        return Double.isFinite(error) && Double.isFinite(bestError) &&
                Math.abs(error - bestError) <= 1.0e-6 * Math.max(1.0, Math.min(error, bestError));
    }

    public static boolean prefer(Evaluation candidate, Evaluation current) {
        // A non-finite candidate never wins. With equivalent errors, an effort lower by more than
        // the current effort's tolerance wins and a higher one loses. Otherwise the strictly lower
        // error decides.
        if (!Double.isFinite(candidate.error())) return false;
        if (trackingEquivalent(candidate.error(), current.error())) {
            if (candidate.engineEffort() < current.engineEffort() - effortTolerance(current.engineEffort()))
                return true;
            if (current.engineEffort() < candidate.engineEffort() - effortTolerance(current.engineEffort()))
                return false;
        }
        return candidate.error() < current.error();
    }

    private static double effortTolerance(double effort) {
        return 1.0e-6 * Math.max(1.0, effort);
    }

    public static Evaluation evaluate(double[] targetForce, double[] targetTorque, double[] angles,
                                      boolean[] engineSlots,
                                      Function<double[], SymmetricSailFlapAllocation.Wrench> candidatePredictor,
                                      ActuatorSolver actuatorSolver) {
        // Routing through the solver's evaluate lets a memoizing solver answer from its cache.
        return actuatorSolver.evaluate(targetForce, targetTorque, angles, engineSlots, candidatePredictor);
    }

    public static Evaluation evaluated(double[] targetForce, double[] targetTorque, double[] angles,
                                       boolean[] engineSlots,
                                       SymmetricSailFlapAllocation.Wrench flaps, AllocationResult remainder) {
        double engineEffort = 0.0;
        // engineSlots is indexed by thruster and must be at least as long as thrusterForces; only
        // flagged thrusters add their force magnitude.
        for (int i = 0; i < remainder.thrusterForces().length; i++)
            if (engineSlots[i]) engineEffort += remainder.thrusterForceMag(i);
        double error = score(targetForce, targetTorque, flaps, remainder);
        // Non-finite scores become positive infinity, so select and prefer never favour them over
        // a finite error.
        if (!Double.isFinite(error)) error = Double.POSITIVE_INFINITY;
        if (!Double.isFinite(engineEffort)) engineEffort = Double.POSITIVE_INFINITY;
        return new Evaluation(new SymmetricSailFlapAllocation.Result(angles, flaps), remainder,
                error, engineEffort);
    }

    public static AllocationResult remaining(double[] targetForce, double[] targetTorque,
                                             SymmetricSailFlapAllocation.Wrench flaps,
                                             ActuatorSolver actuatorSolver) {
        // Force and torque are taken as three-element arrays.
        return actuatorSolver.solve(subtract(targetForce, array(flaps.force())),
                subtract(targetTorque, array(flaps.torque())));
    }

    public static double score(double[] targetForce, double[] targetTorque,
                               SymmetricSailFlapAllocation.Wrench flaps, AllocationResult remainder) {
        // The force residual and the torque residual are added unweighted. For example, target
        // force (0, 0, 10), flap force (0, 0, 4) and actuator force (0, 0, 5) give 1 from the
        // force term alone.
        return new Vector3d(remainder.actualForce()).add(flaps.force())
                .sub(new Vector3d(targetForce)).lengthSquared()
                + new Vector3d(remainder.actualTorque()).add(flaps.torque())
                .sub(new Vector3d(targetTorque)).lengthSquared();
    }

    private static double[] subtract(double[] a, double[] b) {
        return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] array(Vector3d v) {
        return new double[]{v.x, v.y, v.z};
    }

    private JointAerodynamicAllocation() {}
}
