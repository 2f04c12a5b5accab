/*
 * Chooses flap-angle settings for an aerodynamic allocation by searching candidate settings and
 * ranking them with tolerance bands and tie-breaks. The select overloads rank Evaluation objects.
 * Without a preferred force axis, they keep the candidates near the least torque error, then those
 * near the least force error, then prefer the lowest flap penalty, engine effort and torque error.
 * With an axis, they defer to selectSupport. prefer reuses select to choose between two
 * evaluations. solve runs a cached grid search over flap angles and calls select after every pass,
 * then re-evaluates a shortlist of up to seven settings and picks its answer from those.
 */
package ace.flight.physics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import org.joml.Vector3d;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class TorquePriorityFlapPlanning {
    private TorquePriorityFlapPlanning() {
    }

    /**
     * Torque error between the actuators' actual and target torque, as LaunchTorqueAllowance
     * scores it; select uses it for the first band and as the last tie-break.
     */
    public static double torqueError(JointAerodynamicAllocation.Evaluation evaluation) {
        return LaunchTorqueAllowance.error(evaluation.actuators().actualTorque(), evaluation.actuators().targetTorque());
    }

    /**
     * Force error between the actuators' actual and target force; select only compares it among
     * candidates already inside the torque band.
     */
    public static double forceError(JointAerodynamicAllocation.Evaluation evaluation) {
        return AllocationPriority.error(evaluation.actuators().actualForce(), evaluation.actuators().targetForce());
    }

    public static JointAerodynamicAllocation.Evaluation select(
            Collection<JointAerodynamicAllocation.Evaluation> evaluations,
            double[] targetForce,
            double[] targetTorque,
            ToDoubleFunction<double[]> flapPenalty
    ) {
        return select(evaluations, targetForce, targetTorque, flapPenalty, null);
    }

    public static JointAerodynamicAllocation.Evaluation select(
            Collection<JointAerodynamicAllocation.Evaluation> evaluations,
            double[] targetForce,
            double[] targetTorque,
            ToDoubleFunction<double[]> flapPenalty,
            Vector3d preferredForceAxis
    ) {
        return select(evaluations, targetForce, targetTorque, flapPenalty, preferredForceAxis, true);
    }

    /**
     * The collection must not be empty: the all-non-finite path calls iterator().next(), and the
     * later streams use orElseThrow. The torquePriorityFallback flag only matters when
     * preferredForceAxis is non-null.
     */
    public static JointAerodynamicAllocation.Evaluation select(
            Collection<JointAerodynamicAllocation.Evaluation> evaluations,
            double[] targetForce,
            double[] targetTorque,
            ToDoubleFunction<double[]> flapPenalty,
            Vector3d preferredForceAxis,
            boolean torquePriorityFallback
    ) {
        List<JointAerodynamicAllocation.Evaluation> finite = evaluations.stream()
                .filter(evaluation -> Double.isFinite(evaluation.error()))
                .toList();
        // With no finite error there is nothing to rank, so the first candidate in iteration order
        // comes back unchanged.
        if (finite.isEmpty()) {
            return evaluations.iterator().next();
        }
        // From here on only finite-error candidates are ranked, including on the selectSupport
        // path.
        evaluations = finite;
        if (preferredForceAxis != null) {
            return selectSupport(
                    evaluations,
                    targetForce,
                    targetTorque,
                    flapPenalty,
                    preferredForceAxis,
                    torquePriorityFallback
            );
        }
        double minTorque = evaluations.stream()
                .mapToDouble(TorquePriorityFlapPlanning::torqueError)
                .min()
                .orElseThrow();
        // Anything within the tolerance of the least torque error counts as equally good on
        // torque. For example, with a least error of 2.0 and a tolerance of 0.5, a candidate at
        // 2.4 stays and one at 2.6 is dropped.
        double torqueLimit = minTorque + AllocationPriority.torqueTolerance(targetTorque);
        // The band always holds the minimum-torque candidate, so this stream and the one below
        // cannot come up empty.
        double minForce = evaluations.stream()
                .filter(evaluation -> torqueError(evaluation) <= torqueLimit)
                .mapToDouble(TorquePriorityFlapPlanning::forceError)
                .min()
                .orElseThrow();
        // Inside both bands, flap penalty decides first, then engine effort, then torque error.
        return evaluations.stream()
                .filter(evaluation -> torqueError(evaluation) <= torqueLimit
                        && forceError(evaluation) <= minForce + AllocationPriority.forceTolerance(targetForce))
                .min(Comparator.comparingDouble((JointAerodynamicAllocation.Evaluation evaluation) ->
                                flapPenalty.applyAsDouble(evaluation.flaps().targetAnglesDeg()))
                        .thenComparingDouble(JointAerodynamicAllocation.Evaluation::engineEffort)
                        .thenComparingDouble(TorquePriorityFlapPlanning::torqueError))
                .orElseThrow();
    }

    public static boolean prefer(
            JointAerodynamicAllocation.Evaluation candidate,
            JointAerodynamicAllocation.Evaluation incumbent,
            double[] targetForce,
            double[] targetTorque,
            ToDoubleFunction<double[]> flapPenalty
    ) {
        return prefer(candidate, incumbent, targetForce, targetTorque, flapPenalty, null);
    }

    public static boolean prefer(
            JointAerodynamicAllocation.Evaluation candidate,
            JointAerodynamicAllocation.Evaluation incumbent,
            double[] targetForce,
            double[] targetTorque,
            ToDoubleFunction<double[]> flapPenalty,
            Vector3d preferredForceAxis
    ) {
        return prefer(
                candidate,
                incumbent,
                targetForce,
                targetTorque,
                flapPenalty,
                preferredForceAxis,
                true
        );
    }

    /**
     * Returns true only when the candidate should replace the incumbent. A non-finite candidate
     * never wins, and a finite candidate always beats a non-finite incumbent. Otherwise both go
     * through select with the incumbent listed first, and == compares identity, so the answer
     * depends on select returning the candidate object itself.
     */
    public static boolean prefer(
            JointAerodynamicAllocation.Evaluation candidate,
            JointAerodynamicAllocation.Evaluation incumbent,
            double[] targetForce,
            double[] targetTorque,
            ToDoubleFunction<double[]> flapPenalty,
            Vector3d preferredForceAxis,
            boolean torquePriorityFallback
    ) {
        if (!Double.isFinite(candidate.error())) {
            return false;
        }
        if (!Double.isFinite(incumbent.error())) {
            return true;
        }
        return select(
                List.of(incumbent, candidate),
                targetForce,
                targetTorque,
                flapPenalty,
                preferredForceAxis,
                torquePriorityFallback
        ) == candidate;
    }

    public static JointAerodynamicAllocation.Result solve(
            double[] targetForce,
            double[] targetTorque,
            double[] initial,
            double[] lower,
            double[] upper,
            double deadZone,
            boolean[] flapAvailable,
            Function<double[], SymmetricSailFlapAllocation.Wrench> aerodynamic,
            JointAerodynamicAllocation.ActuatorSolver actuatorSolver,
            ToDoubleFunction<double[]> flapPenalty,
            int dimensionOffset
    ) {
        return solve(
                targetForce,
                targetTorque,
                initial,
                lower,
                upper,
                deadZone,
                flapAvailable,
                aerodynamic,
                actuatorSolver,
                flapPenalty,
                dimensionOffset,
                null
        );
    }

    /**
     * Searches angles within lower and upper from the initial setting. It returns the chosen
     * setting with its starting and final errors, the number of passes begun and the count of
     * distinct settings tried. dimensionOffset sets which index the grid visits first.
     */
    public static JointAerodynamicAllocation.Result solve(
            double[] targetForce,
            double[] targetTorque,
            double[] initial,
            double[] lower,
            double[] upper,
            double deadZone,
            boolean[] flapAvailable,
            Function<double[], SymmetricSailFlapAllocation.Wrench> aerodynamic,
            JointAerodynamicAllocation.ActuatorSolver actuatorSolver,
            ToDoubleFunction<double[]> flapPenalty,
            int dimensionOffset,
            Vector3d preferredForceAxis
    ) {
        // initial, lower and upper must have equal lengths, and each bound pair must be finite and
        // ordered; otherwise IllegalArgumentException is thrown.
        if (initial.length != lower.length || lower.length != upper.length) {
            throw new IllegalArgumentException("Flap bound count");
        }
        for (int i = 0; i < lower.length; i++) {
            if (!Double.isFinite(lower[i]) || !Double.isFinite(upper[i]) || lower[i] > upper[i]) {
                throw new IllegalArgumentException("Invalid flap bounds");
            }
        }
        // Candidates keyed by their clamped angles so repeated trials are evaluated only once.
        Map<String, JointAerodynamicAllocation.Evaluation> cache = new LinkedHashMap<>();
        Function<double[], JointAerodynamicAllocation.Evaluation> evaluate = raw -> {
            // Cloning leaves the caller's array, such as initial or a grid candidate, unchanged.
            double[] values = raw.clone();
            for (int i = 0; i < values.length; i++) {
                values[i] = Math.max(lower[i], Math.min(upper[i], values[i]));
                // The dead-zone snap applies only when zero lies within the bounds, so it never
                // moves a value outside them. For example, bounds [-10, 20] with deadZone 0.5 turn
                // 0.3 into 0.0, while bounds [5, 20] leave 5.0 alone.
                if (lower[i] <= 0.0 && upper[i] >= 0.0 && Math.abs(values[i]) <= deadZone) {
                    values[i] = 0.0;
                }
            }
            // Raw inputs that clamp to the same angles share one cached Evaluation, so the cache
            // size counts distinct settings; the search below is capped on that count.
            return cache.computeIfAbsent(Arrays.toString(values), key -> {
                // Grid trials are evaluated inside an AllocationBudget.candidates() scope that
                // closes after each one; the re-evaluations further down run outside it.
                try (AllocationBudget scope = AllocationBudget.candidates()) {
                    return JointAerodynamicAllocation.evaluate(
                            targetForce,
                            targetTorque,
                            values,
                            flapAvailable,
                            aerodynamic,
                            actuatorSolver
                    );
                }
            });
        };
        // The initial setting becomes the first cache entry and the starting best.
        JointAerodynamicAllocation.Evaluation initialEvaluation = evaluate.apply(initial);
        JointAerodynamicAllocation.Evaluation best = initialEvaluation;
        int iterations = 0;
        int dimensions = initial.length;
        // Coordinate grid search whose per-axis range shrinks around the current best each pass.
        for (int pass = 0; pass < 4 && cache.size() < 32; pass++) {
            // iterations counts passes begun; the loop stops after four passes or once 32 distinct
            // settings are cached.
            iterations = pass + 1;
            // Each pass centres on the target angles of the setting chosen after the previous
            // pass.
            double[] center = best.flaps().targetAnglesDeg().clone();
            // Offsets are the outer loop, so every dimension gets its first sample before any gets
            // its second; reaching 32 entries mid-pass still spreads samples across dimensions.
            for (int offset = 0; offset < 5; offset++) {
                for (int local = 0; local < dimensions && cache.size() < 32; local++) {
                    // floorMod wraps a negative or large dimensionOffset into range; for example,
                    // offset 5 with 3 dimensions starts at index 2.
                    int index = Math.floorMod(dimensionOffset + local, dimensions);
                    // The window half-width shrinks fourfold each pass, and pass 0 sweeps the full
                    // bounds. For example, bounds [-20, 20] in pass 1 give radius 10, so a centre
                    // of 5 yields the window [-5, 15] and samples -5, 0, 5, 10, 15.
                    double radius = (upper[index] - lower[index]) / Math.pow(4.0, pass);
                    double rangeLower = pass == 0 ? lower[index] : Math.max(lower[index], center[index] - radius);
                    double rangeUpper = pass == 0 ? upper[index] : Math.min(upper[index], center[index] + radius);
                    double[] candidate = center.clone();
                    candidate[index] = rangeLower + (rangeUpper - rangeLower) * offset / 4.0;
                    // The returned value is ignored; the call only fills the cache, and repeated
                    // settings cost nothing.
                    evaluate.apply(candidate);
                }
            }
            // Re-ranks every setting cached so far, not only this pass's samples, with the
            // torque-priority fallback left on.
            best = select(
                    cache.values(),
                    targetForce,
                    targetTorque,
                    flapPenalty,
                    preferredForceAxis
            );
        }
        // The initial setting plus up to six top-ranked cached trials are re-evaluated outside the
        // budget scope, so at most seven such evaluations decide the answer.
        List<JointAerodynamicAllocation.Evaluation> shortlist = new ArrayList<>(cache.values());
        List<JointAerodynamicAllocation.Evaluation> exact = new ArrayList<>();
        // This re-evaluation of the initial angles supplies the reported starting error and engine
        // effort.
        JointAerodynamicAllocation.Evaluation exactInitial = JointAerodynamicAllocation.evaluate(
                targetForce,
                targetTorque,
                initialEvaluation.flaps().targetAnglesDeg(),
                flapAvailable,
                aerodynamic,
                actuatorSolver
        );
        exact.add(exactInitial);
        // Removing the cached initial keeps the loop from picking it again; List.remove(Object)
        // matches by equals and drops the first match.
        shortlist.remove(initialEvaluation);
        for (int i = 0; i < 6 && !shortlist.isEmpty(); i++) {
            // Each round takes the top-ranked remaining trial, re-evaluates it and removes it, so
            // picks come out in ranking order without repeats.
            JointAerodynamicAllocation.Evaluation candidate = select(
                    shortlist,
                    targetForce,
                    targetTorque,
                    flapPenalty,
                    preferredForceAxis
            );
            exact.add(JointAerodynamicAllocation.evaluate(
                    targetForce,
                    targetTorque,
                    candidate.flaps().targetAnglesDeg(),
                    flapAvailable,
                    aerodynamic,
                    actuatorSolver
            ));
            shortlist.remove(candidate);
        }
        // Only re-evaluated results compete here, so no cached Evaluation from the budgeted search
        // is returned directly.
        best = select(
                exact,
                targetForce,
                targetTorque,
                flapPenalty,
                preferredForceAxis
        );
        // The count reported is cache.size(), which does not include the re-evaluations.
        return new JointAerodynamicAllocation.Result(
                best.flaps(),
                best.actuators(),
                exactInitial.error(),
                best.error(),
                iterations,
                cache.size(),
                exactInitial.engineEffort(),
                best.engineEffort()
        );
    }

    /**
     * Ranks against a preferred force axis using each candidate's composed wrench, computed once.
     * With the fallback on, candidates are first filtered by a torque band. The least
     * support-primary error picks a reference, candidates preserving its primary are narrowed by
     * secondary error, then flap penalty, engine effort and primary error break ties.
     */
    private static JointAerodynamicAllocation.Evaluation selectSupport(
            Collection<JointAerodynamicAllocation.Evaluation> evaluations,
            double[] targetForce,
            double[] targetTorque,
            ToDoubleFunction<double[]> flapPenalty,
            Vector3d preferredForceAxis,
            boolean torquePriorityFallback
    ) {
        // Identity keys give each evaluation its own entry even when two are equal by value.
        IdentityHashMap<JointAerodynamicAllocation.Evaluation, AllocationResult> composed =
                new IdentityHashMap<>();
        for (JointAerodynamicAllocation.Evaluation evaluation : evaluations) {
            composed.put(
                    evaluation,
                    FlapWrenchSafety.composed(evaluation, targetForce, targetTorque)
            );
        }
        // Unlike select, this torque band is measured on the composed torque rather than the
        // actuators' torque.
        if (torquePriorityFallback) {
            double minTorque = evaluations.stream()
                    .mapToDouble(evaluation -> LaunchTorqueAllowance.error(
                            composed.get(evaluation).actualTorque(),
                            targetTorque
                    ))
                    .min()
                    .orElseThrow();
            double limit = minTorque + AllocationPriority.torqueTolerance(targetTorque);
            evaluations = evaluations.stream()
                    .filter(evaluation -> LaunchTorqueAllowance.error(
                            composed.get(evaluation).actualTorque(),
                            targetTorque
                    ) <= limit)
                    .toList();
        }
        // The band keeps at least its minimum candidate, so this set is never empty.
        JointAerodynamicAllocation.Evaluation primary = evaluations.stream()
                .min(Comparator.comparingDouble(evaluation -> TorquePriorityAllocation.supportPrimaryError(
                        composed.get(evaluation),
                        preferredForceAxis
                )))
                .orElseThrow();
        List<JointAerodynamicAllocation.Evaluation> preserving = evaluations.stream()
                .filter(evaluation -> TorquePriorityAllocation.preservesSupportPrimary(
                        composed.get(evaluation),
                        composed.get(primary),
                        preferredForceAxis
                ))
                .toList();
        // When no candidate preserves the reference primary, the reference is returned without the
        // penalty ranking.
        if (preserving.isEmpty()) {
            return primary;
        }
        double minSecondary = preserving.stream()
                .mapToDouble(evaluation -> TorquePriorityAllocation.supportSecondaryError(
                        composed.get(evaluation),
                        preferredForceAxis
                ))
                .min()
                .orElseThrow();
        // A fixed 0.010 plus a share of the target force along the axis. For example, targetForce
        // (0, 0, 2000) with axis (0, 0, 3), normalized to (0, 0, 1), gives 0.010 + 1e-5 * 2000 =
        // 0.030. The axis is copied first because normalize changes its vector in place.
        double tolerance = 0.010
                + 1.0e-5 * Math.abs(
                        new Vector3d(targetForce).dot(new Vector3d(preferredForceAxis).normalize())
                );
        return preserving.stream()
                .filter(evaluation -> TorquePriorityAllocation.supportSecondaryError(
                        composed.get(evaluation),
                        preferredForceAxis
                ) <= minSecondary + tolerance)
                .min(Comparator.comparingDouble((JointAerodynamicAllocation.Evaluation evaluation) ->
                                flapPenalty.applyAsDouble(evaluation.flaps().targetAnglesDeg()))
                        .thenComparingDouble(JointAerodynamicAllocation.Evaluation::engineEffort)
                        .thenComparingDouble(evaluation -> TorquePriorityAllocation.supportPrimaryError(
                                composed.get(evaluation),
                                preferredForceAxis
                        )))
                .orElseThrow();
    }
}
