package ace.flight.physics;

import ace.flight.api.FCCThrustCapacity;

import java.util.List;
import java.util.function.Function;
import java.util.function.IntPredicate;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;

/**
 * Static-only holder for the allocation solvers, with Model as the shared evaluator and the
 * private helpers working on flat point arrays.
 */
public final class TorquePriorityAllocation {
    /**
     * Pass count for improvePrimary and for the force loop in solveSupport, the default and
     * maximum searchPasses for solveCoupled, and, minus one, the divisor that sets the axial step
     * (4 passes of row-0 movement).
     */
    private static final int OUTER_STEPS = 5;
    /**
     * Only its square root is used: subproblem multiplies bounded primary rows by 4.0, so their
     * squared misses weigh 16 times a secondary row's.
     */
    private static final double TORQUE_RHO = 16.0;
    /**
     * Upper limit on outer passes in refineFlight; the loop also ends early on the first pass that
     * accepts nothing.
     */
    private static final int FLIGHT_REFINEMENT_PASSES = 3;
    /**
     * Inner iteration cap handed to BoundedWrenchLeastSquares.step, further limited by
     * AllocationBudget.current().
     */
    private static final int FLIGHT_REFINEMENT_ITERATIONS = 30;
    /**
     * Default returned by AxialControls.primaryTolerance; the Model constructor rejects any
     * tolerance that is not finite and positive.
     */
    private static final double AXIAL_PRIMARY_TOLERANCE = 0.037500000000000006;

    private TorquePriorityAllocation() {
    }

    /**
     * Torque-priority solve in the body frame, with no wrench correction, no axial basis and no
     * force planes.
     */
    public static AllocationResult solve(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] targetForce,
            double[] targetTorque,
            AllocationResult seed,
            int budget) {
        return solveCoupled(samples, arms, directions, capacities, cones, targetForce, targetTorque, seed, budget,
                AllocationPriority.TORQUE_PRIORITY, null);
    }

    /**
     * Same as the basic solve but passes forcePlanes through, so the Model constrains each
     * three-variable thruster by its plane normal.
     */
    public static AllocationResult solve(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] targetForce,
            double[] targetTorque,
            AllocationResult seed,
            int budget,
            double[][] forcePlanes) {
        return solveCoupled(samples, arms, directions, capacities, cones, targetForce, targetTorque, seed, budget,
                AllocationPriority.TORQUE_PRIORITY, null, forcePlanes);
    }

    /**
     * Supplies an extra wrench predicted from the full actuator-force array; Model.wrench adds it
     * to the summed actuator wrench when no AxialControls are set.
     */
    @FunctionalInterface
    public interface WrenchCorrection {
        SymmetricSailFlapAllocation.Wrench predict(double[][] actuatorForces);

        /**
         * Model.jacobian skips the finite-difference correction columns for any slot that returns
         * false, so returning true for every slot is the conservative default.
         */
        default boolean dependsOnSlot(int slot) {
            return true;
        }
    }

    /**
     * Marker type: a Model without controls allocates predictionForceScratch only when the
     * correction is null or implements this, so the forces array passed to predict is then reused
     * between calls and must not be kept by the correction.
     */
    interface BorrowedWrenchCorrection extends WrenchCorrection {
    }

    /**
     * Extra control variables appended after the actuator variables: initial gives the starting
     * values, lower and upper the per-value box that Model.project clamps to, and predict the
     * wrench they add given the actuator forces.
     */
    public interface AxialControls {
        double[] initial();
        double[] lower();
        double[] upper();
        SymmetricSailFlapAllocation.Wrench predict(double[][] actuatorForces, double[] controls);
        default double primaryTolerance() {
            return AXIAL_PRIMARY_TOLERANCE;
        }
        /**
         * Null means no ground constraint; a non-null value switches the Model to the ground's
         * forward/side/up basis and caps force row 2 at its normal ceiling.
         */
        default GroundWrenchConstraint groundConstraint() {
            return null;
        }
    }

    /**
     * Wraps live so that predict is recomputed only when the controls change or when the forces of
     * a slot flagged by dependsOnSlot change; forces in unflagged slots are ignored when checking
     * for a repeat. The flags are read once here, and every other method passes straight through
     * to live.
     */
    public static AxialControls memoizeAxialControls(AxialControls live, int slots, IntPredicate dependsOnSlot) {
        boolean[] dependent = new boolean[slots];
        for (int i = 0; i < slots; i++) dependent[i] = dependsOnSlot.test(i);
        return new AxialControls() {
            // Last inputs and output; all start null, so the first predict call always reaches
            // live because Arrays.equals(null, controls) is false for non-null controls.
            private double[] lastControls;
            private double[][] lastForces;
            private SymmetricSailFlapAllocation.Wrench lastWrench;

            @Override
            public double[] initial() {
                return live.initial();
            }

            @Override
            public double[] lower() {
                return live.lower();
            }

            @Override
            public double[] upper() {
                return live.upper();
            }

            @Override
            public double primaryTolerance() {
                return live.primaryTolerance();
            }

            @Override
            public GroundWrenchConstraint groundConstraint() {
                return live.groundConstraint();
            }

            @Override
            public SymmetricSailFlapAllocation.Wrench predict(double[][] actuatorForces, double[] controls) {
                // The dependent flags and lastForces are indexed by slot, so a different slot
                // count is refused rather than compared partially.
                if (actuatorForces.length != slots) {
                    throw new IllegalArgumentException("axial_prediction_slot_count");
                }
                boolean same = java.util.Arrays.equals(lastControls, controls);
                if (same) {
                    // Same controls alone is not enough: any flagged slot whose force vector
                    // differs forces a new prediction.
                    for (int i = 0; i < slots; i++) {
                        if (dependent[i] && !java.util.Arrays.equals(lastForces[i], actuatorForces[i])) {
                            same = false;
                            break;
                        }
                    }
                }
                if (!same) {
                    SymmetricSailFlapAllocation.Wrench value = live.predict(actuatorForces, controls);
                    // Stores a fresh Wrench built from live's force and torque, and clones the
                    // inputs, so later changes to the caller's arrays cannot make a stale entry
                    // look current.
                    lastWrench = new SymmetricSailFlapAllocation.Wrench(value.force(), value.torque());
                    lastControls = controls.clone();
                    // Only flagged slots keep a copy; the others stay null and are never read
                    // because the comparison skips them.
                    lastForces = new double[slots][];
                    for (int i = 0; i < slots; i++) {
                        if (dependent[i]) lastForces[i] = actuatorForces[i].clone();
                    }
                }
                // Each call returns a new Wrench object rather than the cached instance.
                return new SymmetricSailFlapAllocation.Wrench(lastWrench.force(), lastWrench.torque());
            }
        };
    }

    /**
     * Result of an axial-controlled solve: the allocation, the control values, a jacobian and the
     * per-sample sail coefficients (NaN for non-sail slots, or null when absent).
     */
    public record ControlledResult(
            AllocationResult allocation,
            double[] controls,
            double[][] jacobian,
            double[] sailCoefficients) {
        public ControlledResult(
                AllocationResult allocation,
                double[] controls,
                double[][] jacobian) {
            this(allocation, controls, jacobian, null);
        }

        /**
         * Compact constructor clones controls, each jacobian row and the coefficients, and the
         * accessors clone again, so the record's arrays cannot be changed through either side;
         * controls and jacobian must be non-null.
         */
        public ControlledResult {
            controls = controls.clone();
            jacobian = java.util.Arrays.stream(jacobian)
                    .map(double[]::clone)
                    .toArray(double[][]::new);
            sailCoefficients = sailCoefficients == null ? null : sailCoefficients.clone();
        }

        public double[] controls() {
            return controls.clone();
        }

        public double[][] jacobian() {
            return java.util.Arrays.stream(jacobian)
                    .map(double[]::clone)
                    .toArray(double[][]::new);
        }

        public double[] sailCoefficients() {
            return sailCoefficients == null ? null : sailCoefficients.clone();
        }
    }

    /**
     * Callback from evaluateAxialControlled for each candidate it evaluates: index 0 is previous,
     * 1 retained, 2 current, and allowed is the executable predicate's verdict.
     */
    @FunctionalInterface
    public interface AxialValidationTrace {
        void tested(int index, ControlledResult output, boolean allowed);
    }

    /**
     * Solves with the ground constraint and then enforces its normal ceiling on force row 2. If
     * the coupled result already respects the ceiling it is returned; otherwise, when the
     * seed(null) point does, the method backs off toward that point; when neither does, it returns
     * whichever has the smaller normal force.
     */
    public static AllocationResult solveGround(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] force,
            double[] torque,
            AllocationResult seed,
            int budget,
            WrenchCorrection correction,
            double[][] forcePlanes,
            GroundWrenchConstraint ground) {
        // Ground-only controls: zero control variables, so the Model's variable vector holds only
        // actuators, and prediction falls back to the correction or a zero wrench.
        AxialControls controls = new AxialControls() {
            @Override
            public double[] initial() {
                return new double[0];
            }

            @Override
            public double[] lower() {
                return new double[0];
            }

            @Override
            public double[] upper() {
                return new double[0];
            }

            @Override
            public GroundWrenchConstraint groundConstraint() {
                return ground;
            }

            @Override
            public SymmetricSailFlapAllocation.Wrench predict(double[][] forces, double[] ignored) {
                return correction == null ? SymmetricSailFlapAllocation.Wrench.zero()
                        : correction.predict(forces);
            }
        };
        // Passing ground.forward() as the forward axis makes the Model use the ground basis, so
        // row 2 of every wrench below is the force along ground.up().
        ControlledResult completed = solveCoupled(samples, arms, directions, capacities, cones, force, torque,
                seed, budget, AllocationPriority.TORQUE_PRIORITY, null, ground.forward(), controls,
                OUTER_STEPS, 0, null, null, forcePlanes);
        // A second Model with the same inputs is used only to evaluate and project points; the
        // solve above already returned.
        Model m = new Model(samples, arms, directions, capacities, cones, force, torque, false, null,
                ground.forward(), controls, forcePlanes);
        double[] candidate = m.seed(completed.allocation());
        // seed(null) starts every actuator at zero before projection, giving the fallback point
        // for ceiling checks.
        double[] coast = m.seed(null);
        // The 1e-8 slack keeps a result that sits on the ceiling within rounding from being
        // rejected.
        if (m.wrench(candidate)[2] <= ground.normalCeiling() + 1.0e-8) return completed.allocation();
        if (m.wrench(coast)[2] <= ground.normalCeiling() + 1.0e-8) {
            // Tries 8 blends from half-way toward the candidate down to 1/256 of the way, so the
            // first blend under the ceiling is the one closest to the candidate; e.g. if 0.5 and
            // 0.25 fail but 0.125 passes, that blend is returned.
            for (double fraction = 0.5; fraction >= 1.0 / 256.0; fraction *= 0.5) {
                double[] trial = mix(coast, candidate, fraction);
                m.project(trial);
                if (m.wrench(trial)[2] <= ground.normalCeiling() + 1.0e-8) return m.result(trial);
            }
            return m.result(coast);
        }
        // Neither endpoint meets the ceiling: keep the one with the lower normal force, preferring
        // the coupled result on a tie.
        return m.wrench(coast)[2] < m.wrench(candidate)[2] ? m.result(coast) : completed.allocation();
    }

    /**
     * Public coupled solve with a chosen priority and correction, no axial basis and no controls;
     * returns only the allocation.
     */
    public static AllocationResult solveCoupled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] targetForce,
            double[] targetTorque,
            AllocationResult seed,
            int budget,
            AllocationPriority priority,
            WrenchCorrection correction) {
        return solveCoupled(samples, arms, directions, capacities, cones, targetForce, targetTorque, seed,
                budget, priority, correction, null, null).allocation();
    }

    public static AllocationResult solveCoupled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] targetForce,
            double[] targetTorque,
            AllocationResult seed,
            int budget,
            AllocationPriority priority,
            WrenchCorrection correction,
            double[][] forcePlanes) {
        return solveCoupled(samples, arms, directions, capacities, cones, targetForce, targetTorque, seed, budget,
                priority, correction, null, null, OUTER_STEPS, 0, null, null, forcePlanes).allocation();
    }

    /**
     * Public support solve; marks the seed as not already coupled so the full coupled solve may be
     * run first.
     */
    public static AllocationResult solveSupport(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] targetForce,
            double[] targetTorque,
            AllocationResult seed,
            int budget,
            AllocationPriority priority,
            WrenchCorrection correction,
            double[][] forcePlanes,
            Vector3d supportAxis) {
        return solveSupport(samples, arms, directions, capacities, cones, targetForce, targetTorque, seed, budget,
                priority, correction, forcePlanes, supportAxis, false);
    }

    /**
     * Solves the force along the support axis while keeping the other force components and the torque
     * within bounds of the best primary fit.
     */
    static AllocationResult solveSupport(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] targetForce,
            double[] targetTorque,
            AllocationResult seed,
            int budget,
            AllocationPriority priority,
            WrenchCorrection correction,
            double[][] forcePlanes,
            Vector3d supportAxis,
            boolean seedAlreadyCoupled) {
        // Without a support axis there is nothing to split off, so this falls back to the plain
        // coupled solve.
        if (supportAxis == null) {
            return solveCoupled(samples, arms, directions, capacities, cones, targetForce, targetTorque,
                    seed, budget, priority, correction, forcePlanes);
        }
        if (!supportAxis.isFinite() || supportAxis.lengthSquared() < 1.0e-12) {
            throw new IllegalArgumentException("invalid_support_axis");
        }

        // The support axis is passed as the forward axis, so row 0 is force along the axis (the
        // secondary), rows 1–2 are the perpendicular force and rows 3–5 torque (all primary).
        Model model = new Model(samples, arms, directions, capacities, cones, targetForce, targetTorque,
                false, correction, supportAxis, null, forcePlanes);
        // An infinite axial step leaves subproblem's row-0 target unclamped in this solve.
        model.axialStep = Double.POSITIVE_INFINITY;
        double[] full = model.seed(seed);
        double[] supplied = full;
        double[] completed = null;
        // The full coupled solve runs only when the seed is not already a coupled result, when a
        // non-null seed has at least one sail sample, and when the seed misses its combined
        // primary and force error (their hypot) by more than 1e-2.
        if ((!seedAlreadyCoupled || seed == null)
                && (seed == null || samples.stream().anyMatch(java.util.Objects::nonNull))
                && Math.hypot(model.primaryError(full), model.forceError(full)) > 1.0e-2) {
            AllocationResult complete = solveCoupled(samples, arms, directions, capacities, cones, targetForce,
                    targetTorque, seed, budget, priority, correction, forcePlanes);
            double[] exact = model.seed(complete);
            completed = exact;
            // The coupled answer replaces the seed only when preferFull judges it better under the
            // requested priority; the coupled point is kept in completed either way.
            if (preferFull(model, exact, full, priority)) {
                full = exact;
            }
        }
        double[] primary = full;
        // The seed(null) point is also a starting candidate, since it can have a smaller primary
        // error than a poor seed.
        double[] stopped = model.seed(null);
        double[] torqueBounds = null;
        // Under torque priority, torque is first fitted alone in a body-frame Model, and its
        // achieved miss per torque row, plus supportTolerance, becomes a cap; force rows 1–2 stay
        // unbounded (infinite) in torqueBounds.
        if (priority == AllocationPriority.TORQUE_PRIORITY) {
            Model torqueModel = new Model(samples, arms, directions, capacities, cones, targetForce,
                    targetTorque, false, correction, null, null, forcePlanes);
            double[] torquePrimary = torqueModel.primaryError(stopped) < torqueModel.primaryError(full)
                    ? stopped : full;
            primary = improvePrimary(torqueModel, torquePrimary, budget);
            double[] torqueWrench = model.wrench(primary);
            torqueBounds = new double[]{
                    Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, 0.0, 0.0, 0.0};
            for (int k = 3; k < 6; k++) {
                // Example: a torque row with target 2.0 and miss 0.1 gets bound 0.1 + 0.05 + 2e-5
                // = 0.15002.
                torqueBounds[k - 1] = Math.abs(torqueWrench[k] - model.target[k])
                        + supportTolerance(k, model.target[k]);
            }
            // Returns to the full point when it already stays within the torque caps and has a
            // smaller primary error in the support frame.
            if (withinPrimaryBounds(model, full, torqueBounds)
                    && model.primaryError(full) < model.primaryError(primary)) {
                primary = full;
            }
        } else if (model.primaryError(stopped) < model.primaryError(primary)) {
            primary = stopped;
        }
        // torqueBounds is null outside torque priority, in which case the primary improvement here
        // is unbounded.
        primary = improvePrimary(model, primary, budget, torqueBounds);
        double[] achieved = model.wrench(primary);
        // Each primary row may stay as far from target as the best primary fit reached, plus
        // supportTolerance, but never looser than the torque cap; e.g. force row 1 with target 100
        // and miss 0.2 allows 0.2 + 0.01 + 0.001 = 0.211.
        double[] bounds = new double[5];
        for (int k = 1; k < 6; k++) {
            double tolerance = supportTolerance(k, model.target[k]);
            bounds[k - 1] = Math.abs(achieved[k] - model.target[k]) + tolerance;
            if (torqueBounds != null) bounds[k - 1] = Math.min(bounds[k - 1], torqueBounds[k - 1]);
        }

        // Among primary, full, supplied seed and completed, keeps the lowest row-0 error that
        // respects every primary bound.
        double[] best = primary;
        if (withinPrimaryBounds(model, full, bounds) && model.forceError(full) < model.forceError(best)) {
            best = full;
        }
        if (withinPrimaryBounds(model, supplied, bounds) && model.forceError(supplied) < model.forceError(best)) {
            best = supplied;
        }
        if (completed != null && withinPrimaryBounds(model, completed, bounds)
                && model.forceError(completed) < model.forceError(best)) {
            best = completed;
        }
        // A correction or any non-SYMMETRIC sail makes the wrench nonlinear, which is when a
        // bounded candidate may be worth pulling back with correctPrimary.
        boolean nonlinear = correction != null || samples.stream().anyMatch(
                sample -> sample != null && sample.mode() != IntegratedSailMode.SYMMETRIC);
        for (int pass = 0; pass < OUTER_STEPS; pass++) {
            double error = model.forceError(best);
            double[] candidate = subproblem(model, best, true, 0.0, budget, bounds);
            // The repaired point is computed only when the raw candidate improves force but breaks
            // the bounds, and only in the nonlinear case.
            double[] repaired = nonlinear && error > 0.0
                    && !withinPrimaryBounds(model, candidate, bounds)
                    && model.forceError(candidate) < error
                    ? correctPrimary(model, candidate) : null;
            double[] accepted = best;
            // Searches from best toward the candidate, then toward the repaired point; because
            // error is updated, the repaired direction must beat anything the first direction
            // accepted.
            for (int direction = 0; direction < (repaired == null ? 1 : 2); direction++) {
                double[] target = direction == 0 ? candidate : repaired;
                // 13 fractions from 1 down to 1/4096; without a correction the smaller fractions
                // are still tried and kept only if even lower.
                for (double fraction = 1.0; fraction >= 1.0 / 4096.0; fraction *= 0.5) {
                    double[] trial = mix(best, target, fraction);
                    model.project(trial);
                    if (withinPrimaryBounds(model, trial, bounds) && model.forceError(trial) < error) {
                        accepted = trial;
                        error = model.forceError(trial);
                        if (model.correction != null) break;
                    }
                }
            }
            // A step shorter than 1e-9 means no trial improved, so further passes would repeat the
            // same subproblem.
            if (distance(best, accepted) < 1.0e-9) break;
            best = accepted;
        }
        return model.result(best);
    }

    /**
     * Decides whether candidate beats before. BALANCED compares total squared miss over all six
     * rows. Otherwise the candidate wins on smaller torque miss, or, because && binds tighter than
     * ||, on smaller force miss while its torque norm is no more than torqueTolerance above
     * before's.
     */
    private static boolean preferFull(
            Model model,
            double[] candidate,
            double[] before,
            AllocationPriority priority) {
        double[] a = model.wrench(candidate);
        double[] b = model.wrench(before);
        double forceA = 0;
        double forceB = 0;
        double torqueA = 0;
        double torqueB = 0;
        for (int k = 0; k < 6; k++) {
            double da = square(a[k] - model.target[k]);
            double db = square(b[k] - model.target[k]);
            if (k < 3) {
                forceA += da;
                forceB += db;
            } else {
                torqueA += da;
                torqueB += db;
            }
        }
        if (priority == AllocationPriority.BALANCED) return forceA + torqueA < forceB + torqueB;
        double allowance = AllocationPriority.torqueTolerance(new double[]{
                model.target[3], model.target[4], model.target[5]});
        return torqueA < torqueB || Math.sqrt(torqueA) <= Math.sqrt(torqueB) + allowance
                && forceA < forceB;
    }

    /**
     * Removes the forward component from up and normalises what remains; returns null for missing,
     * non-finite or near-zero inputs and when up is nearly parallel to forward (remaining length
     * at most 1e-4). Example: up (0,1,0), forward (0,0.6,0.8) gives (0,0.64,-0.48), normalised to
     * (0,0.8,-0.6).
     */
    public static Vector3d supportAxis(Vector3d up, Vector3d forward) {
        if (up == null || forward == null || !up.isFinite() || !forward.isFinite()
                || up.lengthSquared() < 1.0e-12 || forward.lengthSquared() < 1.0e-12) {
            return null;
        }
        Vector3d axis = new Vector3d(up).normalize();
        Vector3d flightForward = new Vector3d(forward).normalize();
        axis.fma(-axis.dot(flightForward), flightForward);
        return axis.lengthSquared() <= 1.0e-8 ? null : axis.normalize();
    }

    /**
     * True when, in the support basis, every primary row (1–5) of candidate is finite and at most
     * supportTolerance plus 1e-9 worse in magnitude than the anchor's, and row 0 is finite; row
     * 0's size is not compared.
     */
    public static boolean preservesSupportPrimary(
            AllocationResult candidate,
            AllocationResult anchor,
            Vector3d supportAxis) {
        double[] before = supportResidual(anchor, supportAxis);
        double[] after = supportResidual(candidate, supportAxis);
        // Only entries 1–5 of the projected target are read, to scale each row's tolerance by its
        // own target.
        double[] projectedTarget = new double[6];
        Vector3d[] basis = supportBasis(supportAxis);
        Vector3d forceTarget = new Vector3d(anchor.targetForce());
        for (int k = 0; k < 3; k++) {
            projectedTarget[k] = basis[k].dot(forceTarget);
            projectedTarget[k + 3] = anchor.targetTorque()[k];
        }
        for (int k = 1; k < 6; k++) {
            if (!Double.isFinite(after[k]) || !Double.isFinite(before[k])
                    || Math.abs(after[k]) > Math.abs(before[k])
                    + supportTolerance(k, projectedTarget[k]) + 1.0e-9) return false;
        }
        return Double.isFinite(after[0]);
    }

    /**
     * Euclidean norm of residual rows 1–5 (perpendicular force and torque).
     */
    public static double supportPrimaryError(AllocationResult result, Vector3d supportAxis) {
        double[] residual = supportResidual(result, supportAxis);
        double sum = 0;
        for (int k = 1; k < 6; k++) sum += square(residual[k]);
        return Math.sqrt(sum);
    }

    /**
     * Absolute residual along the support axis.
     */
    public static double supportSecondaryError(AllocationResult result, Vector3d supportAxis) {
        return Math.abs(supportResidual(result, supportAxis)[0]);
    }

    /**
     * Force residual projected onto the support basis (rows 0–2) plus the body-frame torque
     * residual (rows 3–5), both as actual minus target.
     */
    static double[] supportResidual(AllocationResult result, Vector3d supportAxis) {
        Vector3d[] basis = supportBasis(supportAxis);
        Vector3d force = new Vector3d(result.actualForce()).sub(new Vector3d(result.targetForce()));
        double[] residual = new double[6];
        for (int k = 0; k < 3; k++) {
            residual[k] = basis[k].dot(force);
            residual[k + 3] = result.actualTorque()[k] - result.targetTorque()[k];
        }
        return residual;
    }

    /**
     * Rows below 3 are force rows and get 0.01, torque rows 0.05, each widened by 1e-5 of the
     * target's magnitude; e.g. row 4 with target -200 gives 0.05 + 0.002 = 0.052.
     */
    private static double supportTolerance(int row, double target) {
        return (row < 3 ? 0.01 : 0.05) + 1.0e-5 * Math.abs(target);
    }

    /**
     * Builds a right-handed orthonormal frame with the axis first. The helper vector is y unless
     * the axis is within about 26 degrees of y (|y| ≥ 0.9), so the cross product never collapses;
     * e.g. axis (0,0,1) gives perpendicular (1,0,0) and third (0,1,0).
     */
    private static Vector3d[] supportBasis(Vector3d supportAxis) {
        if (supportAxis == null || !supportAxis.isFinite() || supportAxis.lengthSquared() < 1.0e-12) {
            throw new IllegalArgumentException("invalid_support_axis");
        }
        Vector3d axis = new Vector3d(supportAxis).normalize();
        Vector3d perpendicular = (Math.abs(axis.y) < 0.9
                ? new Vector3d(0, 1, 0) : new Vector3d(1, 0, 0))
                .cross(axis, new Vector3d())
                .normalize();
        return new Vector3d[]{axis, perpendicular, new Vector3d(axis).cross(perpendicular)};
    }

    /**
     * Checks rows 1–5 against their bounds with 1e-9 slack and requires row 0 only to be finite;
     * an infinite bound admits any finite value.
     */
    private static boolean withinPrimaryBounds(Model model, double[] point, double[] bounds) {
        double[] wrench = model.wrench(point);
        for (int k = 1; k < 6; k++) {
            if (!Double.isFinite(wrench[k])
                    || Math.abs(wrench[k] - model.target[k]) > bounds[k - 1] + 1.0e-9) return false;
        }
        return Double.isFinite(wrench[0]);
    }

    private static double[] improvePrimary(Model model, double[] initial, int budget) {
        return improvePrimary(model, initial, budget, null);
    }

    /**
     * Up to OUTER_STEPS passes of a primary-only subproblem followed by an 11-step line search
     * (fractions 1 to 1/1024) that keeps the lowest primary error, optionally inside
     * primaryBounds. Stops when no trial improves or the error falls below 1e-7.
     */
    private static double[] improvePrimary(
            Model model, double[] initial, int budget, double[] primaryBounds) {
        double[] primary = initial;
        double bestError = model.primaryError(primary);
        for (int pass = 0; pass < OUTER_STEPS; pass++) {
            double[] candidate = subproblem(model, primary, false, 0.0, budget, primaryBounds);
            double[] accepted = primary;
            for (double fraction = 1.0; fraction >= 1.0 / 1024.0; fraction *= 0.5) {
                double[] trial = mix(primary, candidate, fraction);
                model.project(trial);
                double error = model.primaryError(trial);
                if (error < bestError && (primaryBounds == null
                        || withinPrimaryBounds(model, trial, primaryBounds))) {
                    bestError = error;
                    accepted = trial;
                    // With a correction or controls each evaluation is a prediction call, and here
                    // the first improving fraction ends the search.
                    if (model.correction != null || model.controls != null) break;
                }
            }
            if (distance(primary, accepted) < 1.0e-9) break;
            primary = accepted;
            if (bestError < 1.0e-7) break;
        }
        return primary;
    }

    /**
     * Axial solve with a correction: the forward axis sets the basis so row 0 is the secondary
     * force along it.
     */
    public static AllocationResult solveAxial(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] force,
            double[] torque,
            AllocationResult seed,
            int budget,
            Vector3d forward,
            WrenchCorrection correction) {
        return solveCoupled(samples, arms, directions, capacities, cones, force, torque, seed, budget,
                AllocationPriority.TORQUE_PRIORITY, correction, forward, null).allocation();
    }

    /**
     * Axial solve with controls using the default pass count.
     */
    public static ControlledResult solveAxialControlled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] force,
            double[] torque,
            AllocationResult seed,
            int budget,
            Vector3d forward,
            AxialControls controls) {
        return solveAxialControlled(samples, arms, directions, capacities, cones, force, torque,
                seed, budget, forward, controls, OUTER_STEPS);
    }

    public static ControlledResult solveAxialControlled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] force,
            double[] torque,
            AllocationResult seed,
            int budget,
            Vector3d forward,
            AxialControls controls,
            int searchPasses) {
        return solveAxialControlled(samples, arms, directions, capacities, cones, force, torque,
                seed, budget, forward, controls, searchPasses, 0);
    }

    public static ControlledResult solveAxialControlled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] force,
            double[] torque,
            AllocationResult seed,
            int budget,
            Vector3d forward,
            AxialControls controls,
            int searchPasses,
            int direction) {
        return solveAxialControlled(samples, arms, directions, capacities, cones, force, torque,
                seed, budget, forward, controls, searchPasses, direction, null);
    }

    public static ControlledResult solveAxialControlled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] force,
            double[] torque,
            AllocationResult seed,
            int budget,
            Vector3d forward,
            AxialControls controls,
            int searchPasses,
            int direction,
            ControlledResult retained) {
        return solveAxialControlled(samples, arms, directions, capacities, cones, force, torque, seed,
                budget, forward, controls, searchPasses, direction, retained, null);
    }

    public static ControlledResult solveAxialControlled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] force,
            double[] torque,
            AllocationResult seed,
            int budget,
            Vector3d forward,
            AxialControls controls,
            int searchPasses,
            int direction,
            ControlledResult retained,
            ControlledResult current) {
        return solveAxialControlled(samples, arms, directions, capacities, cones, force, torque, seed, budget,
                forward, controls, searchPasses, direction, retained, current, null);
    }

    public static ControlledResult solveAxialControlled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] force,
            double[] torque,
            AllocationResult seed,
            int budget,
            Vector3d forward,
            AxialControls controls,
            int searchPasses,
            int direction,
            ControlledResult retained,
            ControlledResult current,
            double[][] forcePlanes) {
        // The pass count is clamped to [1, OUTER_STEPS]; e.g. 0 becomes 1 and 9 becomes 5.
        return solveCoupled(samples, arms, directions, capacities, cones, force, torque,
                seed, budget, AllocationPriority.TORQUE_PRIORITY, null, forward, controls,
                Math.max(1, Math.min(OUTER_STEPS, searchPasses)), direction, retained, current,
                forcePlanes);
    }

    /**
     * Refit starting from a previous result, with direction 0, so strongerPrimary never switches
     * candidates.
     */
    public static ControlledResult refitAxialControlled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] force,
            double[] torque,
            ControlledResult previous,
            Vector3d forward,
            AxialControls live) {
        return refitAxialControlled(samples, arms, directions, capacities, cones, force, torque, previous,
                forward, live, 0);
    }

    public static ControlledResult refitAxialControlled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] force,
            double[] torque,
            ControlledResult previous,
            Vector3d forward,
            AxialControls live,
            int direction) {
        return refitAxialControlled(samples, arms, directions, capacities, cones, force, torque, previous,
                forward, live, direction, null);
    }

    public static ControlledResult refitAxialControlled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] force,
            double[] torque,
            ControlledResult previous,
            Vector3d forward,
            AxialControls live,
            int direction,
            ControlledResult current) {
        return refitAxialControlled(samples, arms, directions, capacities, cones, force, torque, previous,
                forward, live, direction, current, null);
    }

    public static ControlledResult refitAxialControlled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] force,
            double[] torque,
            ControlledResult previous,
            Vector3d forward,
            AxialControls live,
            int direction,
            ControlledResult current,
            double[][] forcePlanes) {
        // This overload passes null for retained, so only previous and current are considered.
        return refitAxialControlled(samples, arms, directions, capacities, cones, force, torque,
                previous, forward, live, direction, null, current, forcePlanes);
    }

    public static ControlledResult refitAxialControlled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] force,
            double[] torque,
            ControlledResult previous,
            Vector3d forward,
            AxialControls live,
            int direction,
            ControlledResult retained,
            ControlledResult current,
            double[][] forcePlanes) {
        // Same as live except that the initial controls come from previous, so the Model's
        // controlInitial matches the previous solve.
        AxialControls controls = new AxialControls() {
            @Override
            public double[] initial() {
                return previous.controls();
            }

            @Override
            public double[] lower() {
                return live.lower();
            }

            @Override
            public double[] upper() {
                return live.upper();
            }

            @Override
            public SymmetricSailFlapAllocation.Wrench predict(double[][] actuatorForces, double[] controls) {
                return live.predict(actuatorForces, controls);
            }

            @Override
            public double primaryTolerance() {
                return live.primaryTolerance();
            }

            @Override
            public GroundWrenchConstraint groundConstraint() {
                return live.groundConstraint();
            }
        };
        // Wraps controls again with previous's controls as the start; this is the object the Model
        // holds.
        AxialControls initialControls = new AxialControls() {
            @Override
            public double[] initial() {
                return previous.controls();
            }

            @Override
            public double[] lower() {
                return controls.lower();
            }

            @Override
            public double[] upper() {
                return controls.upper();
            }

            @Override
            public SymmetricSailFlapAllocation.Wrench predict(double[][] actuatorForces, double[] u) {
                return controls.predict(actuatorForces, u);
            }

            @Override
            public double primaryTolerance() {
                return controls.primaryTolerance();
            }

            @Override
            public GroundWrenchConstraint groundConstraint() {
                return controls.groundConstraint();
            }
        };
        Model model = new Model(samples, arms, directions, capacities, cones, force, torque, false, null,
                forward, initialControls, forcePlanes);
        // Refit does no subproblem search: it only repairs the primary rows of the stored points
        // and keeps the one strongerPrimary prefers.
        double[] x = point(model, previous, false);
        double[] initial = x;
        x = correctPoint(model, previous, x, direction, controls.primaryTolerance());
        // The unrepaired previous point can still win when direction is nonzero and it pushes row
        // 0 further while within tolerance.
        x = strongerPrimary(model, x, initial, controls.primaryTolerance(), direction);
        if (current != null) {
            x = strongerPrimary(model, x, correctPoint(model, current, point(model, current, false), direction,
                    controls.primaryTolerance()), controls.primaryTolerance(), direction);
        }
        // Identity check skips retained when it is the same object as previous, avoiding a
        // duplicate repair.
        if (retained != null && retained != previous) {
            x = strongerPrimary(model, x, correctPoint(model, retained, point(model, retained, false), direction,
                    controls.primaryTolerance()), controls.primaryTolerance(), direction);
        }
        return model.output(x);
    }

    /**
     * Evaluation with every candidate treated as executable and no trace.
     */
    public static ControlledResult evaluateAxialControlled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] force,
            double[] torque,
            ControlledResult previous,
            Vector3d forward,
            AxialControls live,
            int direction,
            ControlledResult retained,
            ControlledResult current,
            double[][] forcePlanes) {
        return evaluateAxialControlled(samples, arms, directions, capacities, cones, force, torque, previous,
                forward, live, direction, retained, current, forcePlanes, result -> true);
    }

    public static ControlledResult evaluateAxialControlled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] force,
            double[] torque,
            ControlledResult previous,
            Vector3d forward,
            AxialControls live,
            int direction,
            ControlledResult retained,
            ControlledResult current,
            double[][] forcePlanes,
            java.util.function.Predicate<AllocationResult> executable) {
        return evaluateAxialControlled(samples, arms, directions, capacities, cones, force, torque, previous,
                forward, live, direction, retained, current, forcePlanes, executable, null);
    }

    /**
     * Evaluates previous, retained and current as stored, at their canonical points (using stored
     * sail coefficients) without repair, and returns the best one that executable accepts. With
     * direction 0 strongerPrimary never replaces the first accepted candidate, so the earliest
     * allowed one wins. Throws IllegalStateException when none is allowed.
     */
    public static ControlledResult evaluateAxialControlled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] force,
            double[] torque,
            ControlledResult previous,
            Vector3d forward,
            AxialControls live,
            int direction,
            ControlledResult retained,
            ControlledResult current,
            double[][] forcePlanes,
            java.util.function.Predicate<AllocationResult> executable,
            AxialValidationTrace trace) {
        Model model = new Model(samples, arms, directions, capacities, cones, force, torque, false, null,
                forward, live, forcePlanes);
        double[] best = null;
        ControlledResult selected = null;
        ControlledResult[] candidates = new ControlledResult[]{previous, retained, current};
        for (int i = 0; i < candidates.length; i++) {
            ControlledResult candidate = candidates[i];
            // Null entries and entries identical (same object) to an earlier one are skipped, so
            // no result is tested twice.
            if (candidate == null || i > 0 && candidate == previous || i > 1 && candidate == retained) continue;
            double[] fresh = point(model, candidate, true);
            ControlledResult output = model.output(fresh);
            boolean allowed = executable.test(output.allocation());
            if (trace != null) trace.tested(i, output, allowed);
            if (allowed && (best == null
                    || strongerPrimary(model, best, fresh, live.primaryTolerance(), direction) == fresh)) {
                best = fresh;
                selected = output;
            }
        }
        if (selected == null) throw new IllegalStateException("axial_no_executable_candidate");
        return selected;
    }

    /**
     * Private coupled solve with no correction-specific options; delegates with OUTER_STEPS
     * passes.
     */
    private static ControlledResult solveCoupled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] targetForce,
            double[] targetTorque,
            AllocationResult seed,
            int budget,
            AllocationPriority priority,
            WrenchCorrection correction,
            Vector3d forward,
            AxialControls controls) {
        return solveCoupled(samples, arms, directions, capacities, cones, targetForce, targetTorque, seed, budget,
                priority, correction, forward, controls, OUTER_STEPS);
    }

    private static ControlledResult solveCoupled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] targetForce,
            double[] targetTorque,
            AllocationResult seed,
            int budget,
            AllocationPriority priority,
            WrenchCorrection correction,
            Vector3d forward,
            AxialControls controls,
            int searchPasses) {
        return solveCoupled(samples, arms, directions, capacities, cones, targetForce, targetTorque, seed, budget,
                priority, correction, forward, controls, searchPasses, 0, null);
    }

    private static ControlledResult solveCoupled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] targetForce,
            double[] targetTorque,
            AllocationResult seed,
            int budget,
            AllocationPriority priority,
            WrenchCorrection correction,
            Vector3d forward,
            AxialControls controls,
            int searchPasses,
            int direction,
            ControlledResult retained) {
        return solveCoupled(samples, arms, directions, capacities, cones, targetForce, targetTorque, seed, budget,
                priority, correction, forward, controls, searchPasses, direction, retained, null);
    }

    private static ControlledResult solveCoupled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] targetForce,
            double[] targetTorque,
            AllocationResult seed,
            int budget,
            AllocationPriority priority,
            WrenchCorrection correction,
            Vector3d forward,
            AxialControls controls,
            int searchPasses,
            int direction,
            ControlledResult retained,
            ControlledResult current) {
        return solveCoupled(samples, arms, directions, capacities, cones, targetForce, targetTorque, seed, budget,
                priority, correction, forward, controls, searchPasses, direction, retained, current, null);
    }

    /**
     * Core coupled solve. The primary rows are brought as close to target as possible from the
     * seed (repaired when controls exist, otherwise improvePrimary); that error plus an allowance
     * sets a radius, and up to searchPasses subproblem steps then lower the secondary error while
     * the primary error stays within the radius. Finally the stored starting points are compared
     * with strongerPrimary when direction is nonzero.
     */
    private static ControlledResult solveCoupled(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] targetForce,
            double[] targetTorque,
            AllocationResult seed,
            int budget,
            AllocationPriority priority,
            WrenchCorrection correction,
            Vector3d forward,
            AxialControls controls,
            int searchPasses,
            int direction,
            ControlledResult retained,
            ControlledResult current,
            double[][] forcePlanes) {
        Model model = new Model(samples, arms, directions, capacities, cones, targetForce, targetTorque,
                priority == AllocationPriority.BALANCED, correction, forward, controls, forcePlanes);
        // Retained counts as the seed only if its allocation is the very seed object and its
        // controls equal the Model's initial controls.
        boolean retainedSeed = retained != null && retained.allocation() == seed
                && java.util.Arrays.equals(retained.controls(), model.controlInitial);
        double[] seedPoint = model.seed(seed);
        double[] primary = seedPoint;
        // Each secondary subproblem may move the row-0 target by at most a quarter of the seed's
        // initial row-0 gap; e.g. target 100 and seed 60 allow 10 per pass. Without a forward axis
        // the step is 0 and unused because there is no basis.
        model.axialStep = forward == null ? 0.0
                : Math.abs(model.target[0] - model.wrench(primary)[0]) / Math.max(1, OUTER_STEPS - 1);
        double bestTorque = model.primaryError(primary);
        // With controls, the seed's primary rows are repaired by correction, reusing retained's
        // stored coefficients when it is the seed; improvePrimary is used only without controls.
        if (controls != null) {
            primary = retainedSeed ? correctPoint(model, retained, primary, direction,
                    controls.primaryTolerance()) : correctAxialPrimary(model, primary, direction, controls.primaryTolerance());
            bestTorque = model.primaryError(primary);
        }
        if (controls == null) {
            primary = improvePrimary(model, primary, budget);
            bestTorque = model.primaryError(primary);
        }
        // In BALANCED mode the primary error already includes force, so the secondary stage is
        // skipped.
        if (model.balanced) return model.output(primary);
        // Without an axis the radius is the achieved torque error plus torqueTolerance; with
        // controls it is the fixed primaryTolerance; with an axis only, the allowance is the
        // smaller of torqueTolerance and 0.05 + 1e-5·|force|, e.g. 0.06 for a 1000-unit force.
        double radius = forward == null ? bestTorque + AllocationPriority.torqueTolerance(targetTorque)
                : controls != null ? controls.primaryTolerance()
                : bestTorque + Math.min(AllocationPriority.torqueTolerance(targetTorque),
                0.05 + 1.0e-5 * new Vector3d(targetForce).length());
        // controls is non-null here because Model.ground is only set from controls; tilt support
        // with direction 0 widens the radius to at least bestTorque + primaryTolerance.
        if (direction == 0 && model.ground != null && model.ground.supportTilt()) {
            radius = Math.max(radius, bestTorque + controls.primaryTolerance());
        }
        double[] best = primary;
        double[] currentPoint = current == null ? null : correctPoint(model, current,
                point(model, current, false), direction, radius);
        if (currentPoint != null) {
            best = strongerPrimary(model, best, currentPoint, radius, direction);
        }
        double bestForce = model.forceError(best);
        // The untouched seed point may win outright when it already sits inside the radius with
        // less force error.
        if (model.torqueError(seedPoint) <= radius && model.forceError(seedPoint) < bestForce) {
            best = seedPoint;
            bestForce = model.forceError(seedPoint);
        }
        for (int pass = 0; pass < searchPasses; pass++) {
            double[] candidate = subproblem(model, best, true, radius, budget);
            if (model.controls != null) {
                // With controls, the linearised candidate is pulled back toward the primary rows
                // before the line search, since the control prediction is nonlinear.
                candidate = correctSecondary(model, best, candidate, radius, direction);
            }
            double[] accepted = best;
            for (double fraction = 1.0; fraction >= 1.0 / 4096.0; fraction *= 0.5) {
                double[] trial = mix(best, candidate, fraction);
                model.project(trial);
                double force = model.forceError(trial);
                // Only trials within the radius (plus 1e-9) that lower force error are kept; 13
                // fractions are tried, stopping at the first success when the wrench is nonlinear.
                if (model.torqueError(trial) <= radius + 1.0e-9 && force < bestForce) {
                    bestForce = force;
                    accepted = trial;
                    if (model.correction != null || model.controls != null) break;
                }
            }
            if (distance(best, accepted) < 1.0e-9) break;
            best = accepted;
        }
        // These comparisons change best only for a nonzero direction, favouring points that push
        // row 0 further in that direction while within the radius.
        best = strongerPrimary(model, best, primary, radius, direction);
        best = strongerPrimary(model, best, seedPoint, radius, direction);
        if (currentPoint != null) best = strongerPrimary(model, best, currentPoint, radius, direction);
        // Retained is compared here only when it was not already used as the seed.
        if (retained != null && !retainedSeed) {
            best = strongerPrimary(model, best, correctPoint(model, retained,
                    point(model, retained, false), direction, radius), radius, direction);
        }
        return model.output(best);
    }

    /**
     * Turns a stored result into a Model point: checks the actuator count and that each force
     * vector has three finite components, seeds from the allocation (with its sail coefficients
     * when canonical), overwrites the controls with the stored ones and projects. Mismatched
     * counts throw IllegalArgumentException.
     */
    private static double[] point(Model model, ControlledResult candidate, boolean canonical) {
        if (candidate.allocation().thrusterForces().length != model.arms.length) {
            throw new IllegalArgumentException("axial_actuator_shape");
        }
        for (double[] force : candidate.allocation().thrusterForces()) {
            if (force == null || force.length != 3
                    || !Double.isFinite(force[0]) || !Double.isFinite(force[1])
                    || !Double.isFinite(force[2])) {
                throw new IllegalArgumentException("axial_actuator_vector");
            }
        }
        double[] point = model.seed(candidate.allocation(),
                canonical ? candidate.sailCoefficients() : null);
        if (candidate.controls().length != model.controlInitial.length) {
            throw new IllegalArgumentException("axial_current_shape");
        }
        System.arraycopy(candidate.controls(), 0, point, model.controlOffset, model.controlInitial.length);
        model.project(point);
        return point;
    }

    /**
     * Repairs forcePoint's primary rows; when direction is nonzero and the candidate stored sail
     * coefficients, the canonical point rebuilt from those coefficients is also considered, and
     * the stronger of the two in-tolerance points is returned.
     */
    private static double[] correctPoint(
            Model model, ControlledResult candidate, double[] forcePoint, int direction, double tolerance) {
        double[] repaired = correctAxialPrimary(model, forcePoint, direction, tolerance);
        if (direction != 0 && candidate.sailCoefficients() != null) {
            double[] canonical = point(model, candidate, true);
            // When the canonical point coincides with forcePoint within 1e-9, it would repair to
            // the same point, so repaired is returned directly.
            if (distance(forcePoint, canonical) <= 1.0e-9) return repaired;
            if (model.primaryError(canonical) <= tolerance) {
                return strongerPrimary(model, repaired, canonical, tolerance, direction);
            }
            double repairedError = model.primaryError(repaired);
            double repairedAxial = model.wrench(repaired)[0];
            double improvement = direction * (model.wrench(canonical)[0] - repairedAxial);
            // Example: tolerance 0.05, target 100 and repaired at 80 give threshold max(0.05, 1.0)
            // = 1.0; a canonical row 0 of 82 with direction +1 improves by 2, so the canonical
            // point is repaired too.
            double threshold = Math.max(tolerance,
                    0.05 * Math.abs(model.target[0] - repairedAxial));
            if (!Double.isFinite(repairedError) || repairedError > tolerance
                    || improvement > threshold) {
                repaired = strongerPrimary(model, repaired, correctAxialPrimary(
                        model, canonical, direction, tolerance), tolerance, direction);
            }
            return repaired;
        }
        return repaired;
    }

    /**
     * Returns candidate only when direction is nonzero, candidate's primary error is within
     * tolerance, and either selected is outside tolerance or candidate moves row 0 more than 1e-9
     * further in direction. The negated comparisons make a NaN candidate error lose and a NaN
     * selected error count as outside tolerance; ties keep selected.
     */
    private static double[] strongerPrimary(
            Model model, double[] selected, double[] candidate, double tolerance, int direction) {
        if (direction == 0 || !(model.torqueError(candidate) <= tolerance)) return selected;
        if (model.torqueError(selected) <= tolerance
                && !(direction * (model.wrench(candidate)[0] - model.wrench(selected)[0]) > 1.0e-9)) {
            return selected;
        }
        return candidate;
    }

    /**
     * Pulls a raw secondary candidate back onto the primary rows. The plain correction is used
     * unless direction is nonzero, current is within tolerance, raw gains row 0 in direction, and
     * the correction throws away too much of that gain; then the midpoint of current and raw is
     * corrected as well and the stronger is kept.
     */
    private static double[] correctSecondary(
            Model model, double[] current, double[] raw, double tolerance, int direction) {
        double[] corrected = correctPrimary(model, raw);
        if (direction == 0 || !(model.primaryError(current) <= tolerance)) return corrected;
        double currentAxial = model.wrench(current)[0];
        double rawGain = direction * (model.wrench(raw)[0] - currentAxial);
        if (!(rawGain > Math.max(1.0e-9, tolerance))) return corrected;
        double gain = direction * (model.wrench(corrected)[0] - currentAxial);
        // Example: raw gain 10 and tolerance 0.05 require the corrected point to keep more than
        // max(0.05, 0.5) = 0.5 of row-0 gain.
        if (model.primaryError(corrected) <= tolerance
                && gain > Math.max(tolerance, 0.05 * rawGain)) return corrected;

        double[] local = mix(current, raw, 0.5);
        model.project(local);
        return strongerPrimary(model, corrected, correctPrimary(model, local), tolerance, direction);
    }

    /**
     * Primary correction that tries to keep row-0 progress. Without a direction or basis, rows 1–5
     * are corrected plainly; an input already within tolerance is returned unchanged. Otherwise an
     * adaptive correction runs first, and if it loses more than the tolerance of row 0 in
     * direction, a second correction holds row 0 at the input's value and the stronger of the two
     * wins.
     */
    private static double[] correctAxialPrimary(
            Model m, double[] input, int direction, double tolerance) {
        if (direction == 0 || m.basis == null) return correctPrimary(m, input);
        if (m.primaryError(input) <= tolerance) return input;
        double axial = m.wrench(input)[0];
        double[] corrected = correctPrimary(m, input, Double.NaN, tolerance);
        double correctedError = m.primaryError(corrected);
        // The adaptive result stands when correction failed to reach tolerance or when it kept row
        // 0 within tolerance of the input, since the pinned run could then add nothing.
        if (input.length == 0 || !Double.isFinite(axial) || !Double.isFinite(correctedError)
                || correctedError > tolerance
                || direction * (axial - m.wrench(corrected)[0]) <= Math.max(1.0e-9, tolerance)) {
            return corrected;
        }
        return strongerPrimary(m, corrected,
                correctPrimary(m, input, axial, tolerance, direction), tolerance, direction);
    }

    /**
     * Plain correction of rows 1–5 with 4 passes and goal 1e-6.
     */
    private static double[] correctPrimary(Model m, double[] input) {
        return correctPrimary(m, input, Double.NaN);
    }

    /**
     * With a finite axial target the error also counts row 0's distance from it; e.g. primary
     * error 0.3 and row-0 offset 0.4 give 0.5.
     */
    private static double correctionError(Model m, double[] input, double axial) {
        double error = m.primaryError(input);
        return Double.isFinite(axial) ? Math.hypot(error, m.wrench(input)[0] - axial) : error;
    }

    private static double[] correctPrimary(Model m, double[] input, double axial) {
        return correctPrimary(m, input, axial, Double.NaN);
    }

    private static double[] correctPrimary(Model m, double[] input, double axial, double tolerance) {
        return correctPrimary(m, input, axial, tolerance, 0);
    }

    /**
     * Gauss-Newton correction: each pass solves the damped normal equations for the minimum-norm
     * step that zeroes the residual rows, repeatedly blocking variables the projection holds at a
     * bound, then backtracks along that step until the error drops. Rows are 1–5, plus row 0
     * pinned to axial when axial is finite.
     */
    private static double[] correctPrimary(
            Model m, double[] input, double axial, double tolerance, int direction) {
        // Adaptive mode (basis present, no axial pin, positive finite tolerance) allows 12 passes
        // and stops at half the tolerance; otherwise 4 passes aim for 1e-6.
        boolean adaptive = m.basis != null && !Double.isFinite(axial)
                && Double.isFinite(tolerance) && tolerance > 0.0;
        int maxPasses = adaptive ? 12 : 4;
        double goal = adaptive ? Math.max(1.0e-9, tolerance * 0.5) : 1.0e-6;
        int first = Double.isFinite(axial) ? 0 : 1;
        int rows = 6 - first;
        double[] x = input.clone();
        double[] strongest = null;
        // Directional mode keeps the in-tolerance iterate that reaches furthest along row 0, since
        // later passes may trade row 0 for accuracy.
        boolean directional = direction != 0 && Double.isFinite(axial) && Double.isFinite(tolerance);
        boolean progressing = true;
        for (int pass = 0; pass < maxPasses; pass++) {
            double error = correctionError(m, x, axial);
            if (directional && m.primaryError(x) <= tolerance) {
                strongest = strongest == null ? x.clone() : strongerPrimary(m, strongest, x, tolerance, direction);
            }
            // Ends on a non-finite error, on reaching the goal, or after 4 passes once progress
            // stalls or the tolerance is met (a NaN tolerance never satisfies the last test).
            if (!Double.isFinite(error) || error < goal
                    || pass >= 4 && (!progressing || error <= tolerance)) break;
            double[][] a = m.jacobian(x);
            double[] w = m.wrench(x);
            double[] residual = new double[rows];
            for (int i = 0; i < rows; i++) {
                residual[i] = w[i + first] - (i + first == 0 ? axial : m.target[i + first]);
            }
            // Under a ceiling only an excess counts: a normal force at or below the ceiling gets
            // zero residual and a zeroed Jacobian row, so the step does not pull it up to the
            // ceiling.
            if (m.ground != null && w[2] <= m.target[2]) {
                residual[2 - first] = 0.0;
                java.util.Arrays.fill(a[2], 0.0);
            }
            boolean[] blocked = new boolean[x.length];
            double[] delta = new double[x.length];
            boolean boundedStep = false;
            // At most x.length + 1 solves; each round drops the columns whose step the projection
            // fully cancelled, so the remaining columns must carry the whole correction.
            for (int active = 0; active <= x.length; active++) {
                double[][] gram = new double[rows][rows];
                for (int i = 0; i < rows; i++) {
                    for (int j = 0; j < rows; j++) {
                        for (int k = 0; k < x.length; k++) {
                            if (!blocked[k]) gram[i][j] += a[i + first][k] * a[j + first][k];
                        }
                    }
                    // The 1e-8 diagonal keeps the Gram matrix invertible when rows are dependent
                    // or every column is blocked.
                    gram[i][i] += 1.0e-8;
                }
                double[] multiplier = ThrusterAllocation.luSolve(gram,
                        ThrusterAllocation.luFactor(gram), residual);
                java.util.Arrays.fill(delta, 0.0);
                for (int k = 0; k < x.length; k++) {
                    if (!blocked[k]) {
                        for (int i = 0; i < rows; i++) {
                            delta[k] += a[i + first][k] * multiplier[i];
                        }
                    }
                }
                double[] projected = x.clone();
                for (int k = 0; k < x.length; k++) projected[k] -= delta[k];
                m.project(projected);
                if (directional) {
                    for (int k = 0; k < x.length; k++) {
                        // Records whether the projection clipped the full step, which is when the
                        // pinned row-0 value may be unreachable.
                        if (Math.abs(projected[k] - (x[k] - delta[k])) > 1.0e-8) {
                            boundedStep = true;
                        }
                    }
                }
                boolean added = false;
                for (int k = 0; k < x.length; k++) {
                    if (!blocked[k] && Math.abs(delta[k]) > 1.0e-8
                            && Math.abs(projected[k] - x[k]) < 1.0e-8) {
                        blocked[k] = true;
                        added = true;
                    }
                }
                if (!added) break;
            }

            boolean improved = false;
            // 8 scales from 1 down to 1/128; the first one that lowers the error is taken.
            for (double scale = 1.0; scale >= 1.0 / 128.0; scale *= 0.5) {
                double[] trial = x.clone();
                for (int k = 0; k < x.length; k++) trial[k] -= scale * delta[k];
                m.project(trial);
                double trialError = correctionError(m, trial, axial);
                if (trialError < error) {
                    // Progress means a drop larger than 1e-6 of the error (at least 1e-9); after
                    // pass 4 a non-progressing step ends the loop.
                    progressing = error - trialError > Math.max(1.0e-9, error * 1.0e-6);
                    if (directional && boundedStep) {
                        double attained = m.wrench(trial)[0];
                        // When clipping leaves row 0 short of the pinned value by more than the
                        // tolerance, the pin moves to what was attained; e.g. pin 100, attained
                        // 95, direction +1 and tolerance 0.05 make 95 the new pin.
                        if (direction * (axial - attained) > Math.max(1.0e-9, tolerance)) {
                            axial = attained;
                        }
                    }
                    x = trial;
                    improved = true;
                    break;
                }
            }
            if (!improved) break;
        }
        // Returns the stronger of the best in-tolerance iterate and the final one; outside
        // directional mode strongest stays null and the final iterate is returned.
        return strongest == null ? x : strongerPrimary(m, strongest, x, tolerance, direction);
    }

    private static double[] subproblem(
            Model m, double[] initial, boolean secondary, double torqueRadius, int requestedBudget) {
        return subproblem(m, initial, secondary, torqueRadius, requestedBudget, null);
    }

    /**
     * One linearised ADMM solve around initial. The target is shifted by a·x0 − w(x0) so that a·z
     * = target approximates w(z) = target. Each iteration solves a linear system, projects onto
     * actuator and control bounds, and, in constrained mode, also projects an auxiliary copy of
     * the primary rows onto the allowed set (radius ball, per-row box or launch allowance) with
     * its own dual.
     */
    private static double[] subproblem(
            Model m, double[] initial, boolean secondary, double torqueRadius,
            int requestedBudget, double[] primaryBounds) {
        int n = initial.length;
        // No variables: nothing to solve, and a copy is returned so callers may modify it.
        if (n == 0) return initial.clone();
        double[][] a = m.jacobian(initial);
        double[] target = m.target.clone();
        double[] value = m.wrench(initial);
        // In secondary mode with a basis, the row-0 target is clamped to within axialStep of the
        // current value; e.g. current 60, target 100 and step 10 give 70.
        if (secondary && m.basis != null) {
            target[0] = value[0] + Math.max(
                    -m.axialStep, Math.min(m.axialStep, target[0] - value[0]));
        }
        for (int k = 0; k < 6; k++) {
            target[k] += dot(a[k], initial) - value[k];
        }

        // Secondary and balanced solves fit all six rows; a primary-only solve starts at
        // primaryStart.
        int firstRow = secondary || m.balanced ? 0 : m.primaryStart;
        double primaryScale = Math.sqrt(TORQUE_RHO);
        boolean constrained = secondary || primaryBounds != null;
        double[][] rows = new double[6 - firstRow][n];
        double[] rowTarget = new double[rows.length];
        for (int k = firstRow; k < 6; k++) {
            // Bounded primary rows are scaled by sqrt(TORQUE_RHO) = 4 so they dominate the
            // least-squares fit.
            boolean bounded = k >= m.primaryStart && (secondary
                    || primaryBounds != null && Double.isFinite(primaryBounds[k - m.primaryStart]));
            double scale = bounded ? primaryScale : 1.0;
            for (int i = 0; i < n; i++) {
                rows[k - firstRow][i] = scale * a[k][i];
            }
            rowTarget[k - firstRow] = target[k];
        }
        LowRankLinearSystem system = new LowRankLinearSystem(rows, 1.0);
        double[] z = initial.clone();
        double[] dual = new double[n];
        double[] torque = new double[6 - m.primaryStart];
        double[] torqueDual = new double[6 - m.primaryStart];
        double[] diagonalRhs = new double[n];
        double[] x = new double[n];
        double[] previous = new double[n];
        double[] bx = new double[torque.length];
        double[] oldTorque = new double[torque.length];
        // Target torque rows, used only when LaunchTorqueAllowance shapes the projection.
        double[] launchTarget = {target[3], target[4], target[5]};
        for (int k = 0; k < torque.length; k++) {
            torque[k] = dot(a[k + m.primaryStart], z);
        }
        // Between 1 and 120 iterations whatever budget is requested.
        int iterations = Math.max(1, Math.min(requestedBudget, 120));
        double primal = Double.POSITIVE_INFINITY;
        double dualResidual = Double.POSITIVE_INFINITY;
        int used = 0;
        for (; used < iterations; used++) {
            // Each iteration is counted against PlanningWorkBudget before any work is done.
            PlanningWorkBudget.iteration();
            for (int i = 0; i < n; i++) diagonalRhs[i] = z[i] - dual[i];
            if (constrained) {
                for (int k = 0; k < torque.length; k++) {
                    // In constrained mode a bounded row's target becomes the auxiliary value minus
                    // its dual, so the x-step chases the projected primary values rather than the
                    // fixed target.
                    if (secondary || Double.isFinite(primaryBounds[k])) {
                        rowTarget[k + m.primaryStart - firstRow]
                                = primaryScale * (torque[k] - torqueDual[k]);
                    }
                }
            }
            system.solve(diagonalRhs, rowTarget, x);
            System.arraycopy(z, 0, previous, 0, n);
            // z-step: x plus the scaled dual, clipped by Model.project; the dual then accumulates
            // the gap x − z.
            for (int i = 0; i < n; i++) z[i] = x[i] + dual[i];
            m.project(z);
            primal = 0.0;
            dualResidual = 0.0;
            for (int i = 0; i < n; i++) {
                dual[i] += x[i] - z[i];
                primal += square(x[i] - z[i]);
                dualResidual += square(z[i] - previous[i]);
            }
            if (constrained) {
                double length = 0.0;
                System.arraycopy(torque, 0, oldTorque, 0, torque.length);
                for (int k = 0; k < torque.length; k++) {
                    bx[k] = dot(a[k + m.primaryStart], x);
                    torque[k] = bx[k] + torqueDual[k];
                    // Under a ground ceiling, only a normal force above the ceiling adds to the
                    // distance used for the radius test.
                    length += square(m.ground != null && k + m.primaryStart == 2
                            ? Math.max(0.0, torque[k] - target[2])
                            : torque[k] - target[k + m.primaryStart]);
                }
                if (primaryBounds != null) {
                    for (int k = 0; k < torque.length; k++) {
                        if (Double.isFinite(primaryBounds[k])) {
                            double center = target[k + m.primaryStart];
                            // Box projection: each finite-bound row is clipped to target ± bound;
                            // infinite-bound rows keep their unprojected value and dual.
                            torque[k] = Math.max(center - primaryBounds[k],
                                    Math.min(center + primaryBounds[k], torque[k]));
                            torqueDual[k] += bx[k] - torque[k];
                            primal += square(bx[k] - torque[k]);
                            dualResidual += square(torque[k] - oldTorque[k]);
                        }
                    }
                } else if (m.primaryStart == 3 && LaunchTorqueAllowance.active()) {
                    LaunchTorqueAllowance.project(torque, launchTarget, torqueRadius);
                    for (int k = 0; k < 3; k++) {
                        torqueDual[k] += bx[k] - torque[k];
                        primal += square(bx[k] - torque[k]);
                        dualResidual += square(torque[k] - oldTorque[k]);
                    }
                } else {
                    // Ball projection: deviations from target are scaled together so their norm is
                    // at most the radius; e.g. radius 0.1 and distance 0.4 give scale 0.25. A
                    // normal force at or below the ceiling is left as it is.
                    double scale = Math.sqrt(length) > torqueRadius
                            ? torqueRadius / Math.sqrt(length) : 1.0;
                    for (int k = 0; k < torque.length; k++) {
                        if (m.ground == null || k + m.primaryStart != 2 || torque[k] > target[2]) {
                            torque[k] = target[k + m.primaryStart]
                                    + scale * (torque[k] - target[k + m.primaryStart]);
                        }
                        torqueDual[k] += bx[k] - torque[k];
                        primal += square(bx[k] - torque[k]);
                        dualResidual += square(torque[k] - oldTorque[k]);
                    }
                }
            }
            // Both squared residuals below 1e-12 count as converged; used is incremented first so
            // the count includes this iteration.
            if (primal < 1.0e-12 && dualResidual < 1.0e-12) {
                used++;
                break;
            }
        }
        // The projected point z, not x, is recorded and returned, so the result always satisfies
        // actuator and control bounds.
        AdmmDiagnostics.record(new ThrusterAllocation.SolveResult(m.result(z),
                new ThrusterAllocation.Convergence(used, primal < 1.0e-12 && dualResidual < 1.0e-12,
                        Math.sqrt(primal), Math.sqrt(dualResidual), 1.0e-6, 1.0e-6)));
        return z;
    }

    /**
     * Flat-vector model of the actuators. Each actuator takes one variable (sail setting, or
     * thruster magnitude when its cone is below 1e-8) or three (free thruster vector), at
     * offsets[i]; control values follow at controlOffset. The six target and wrench rows are force
     * (rotated into basis when present) then torque.
     */
    private static final class Model {
        final List<IntegratedSailAerodynamics.Sample> samples;
        final double[][] arms;
        final double[][] directions;
        final double[][] forcePlanes;
        final double[] capacities;
        final double[] cones;
        /**
         * Six rows in the solve frame: force rotated into basis, torque passed through
         * protectGroundTorque, and row 2 replaced by the ground ceiling when a ground constraint
         * exists.
         */
        final double[] target;
        final int[] offsets;
        final int[] dimensions;
        final int variables;
        final boolean balanced;
        /**
         * 3 without an axis (torque rows are primary), 1 with one (every row except the axial
         * force).
         */
        final int primaryStart;
        final Vector3d[] basis;
        /**
         * Untransformed body-frame targets; result uses them so AllocationResult stays in the body
         * frame.
         */
        final double[] bodyTarget;
        final double[] bodyTorqueTarget;
        final AxialControls controls;
        final GroundWrenchConstraint ground;
        final double[] controlInitial;
        final double[] controlLower;
        final double[] controlUpper;
        final int controlOffset;
        final WrenchCorrection correction;
        final Vector3d sailForceScratch = new Vector3d();
        /**
         * Reused forces array for prediction calls; null when controls exist or the correction may
         * keep the array.
         */
        final double[][] predictionForceScratch;
        /**
         * Content copy of the last evaluated point and its wrench; wrench returns cachedWrench
         * itself.
         */
        double[] cachedInput;
        double[] cachedWrench;
        /**
         * Maximum row-0 target move per secondary subproblem; set by the solvers after
         * construction.
         */
        double axialStep;

        Model(
                List<IntegratedSailAerodynamics.Sample> samples,
                double[][] arms,
                double[][] directions,
                double[] capacities,
                double[] cones,
                double[] targetForce,
                double[] targetTorque,
                boolean balanced,
                WrenchCorrection correction,
                Vector3d forward,
                AxialControls controls,
                double[][] forcePlanes) {
            // Plane normals are validated against the cones before use in projection.
            this.forcePlanes = ForcePlaneConstraint.validatedNormals(forcePlanes, cones);
            this.balanced = balanced;
            this.correction = correction;
            this.controls = controls;
            this.ground = controls == null ? null : controls.groundConstraint();
            // A non-positive or non-finite tolerance would make every radius and stopping test
            // meaningless, so it is refused up front.
            if (controls != null && (!Double.isFinite(controls.primaryTolerance())
                    || controls.primaryTolerance() <= 0.0)) {
                throw new IllegalArgumentException("axial_primary_tolerance");
            }
            this.controlInitial = controls == null ? new double[0] : controls.initial().clone();
            this.controlLower = controls == null ? new double[0] : controls.lower().clone();
            this.controlUpper = controls == null ? new double[0] : controls.upper().clone();
            if (controlInitial.length != controlLower.length || controlInitial.length != controlUpper.length) {
                throw new IllegalArgumentException("axial_control_count");
            }
            for (int i = 0; i < controlInitial.length; i++) {
                if (!Double.isFinite(controlInitial[i]) || !Double.isFinite(controlLower[i])
                        || !Double.isFinite(controlUpper[i]) || controlLower[i] > controlUpper[i]) {
                    throw new IllegalArgumentException("axial_control_bounds");
                }
            }
            // With a forward axis, rows 1–5 become primary and row 0 the axial secondary.
            this.primaryStart = forward == null ? 3 : 1;
            this.bodyTarget = targetForce.clone();
            this.bodyTorqueTarget = targetTorque.clone();
            // A ground constraint supplies its own forward, side and up frame; otherwise
            // supportBasis builds one from the forward axis.
            this.basis = forward == null ? null
                    : ground == null ? supportBasis(forward)
                    : new Vector3d[]{ground.forward(), ground.side(), ground.up()};
            this.samples = samples;
            this.arms = arms;
            this.directions = new double[arms.length][3];
            this.predictionForceScratch = controls == null
                    && (correction == null || correction instanceof BorrowedWrenchCorrection)
                    ? new double[arms.length][3] : null;
            this.capacities = capacities.clone();
            this.cones = cones.clone();
            this.offsets = new int[arms.length];
            this.dimensions = new int[arms.length];
            int count = 0;
            for (int i = 0; i < arms.length; i++) {
                offsets[i] = count;
                // A sail, or a thruster with a cone narrower than 1e-8, is one scalar; otherwise
                // the thruster keeps a full 3-vector.
                dimensions[i] = samples.get(i) != null || cones[i] < 1.0e-8 ? 1 : 3;
                count += dimensions[i];
            }
            this.controlOffset = count;
            this.variables = count + controlInitial.length;
            this.target = new double[]{
                    targetForce[0], targetForce[1], targetForce[2],
                    targetTorque[0], targetTorque[1], targetTorque[2]
            };
            // The target goes through the same rotation and torque protection as every computed
            // wrench, so rows compare like with like.
            rotateForce(target);
            protectGroundTorque(target);
            if (ground != null) target[2] = ground.normalCeiling();
            for (int i = 0; i < arms.length; i++) {
                this.directions[i] = directions[i].clone();
                // For a sail the scalar variable runs from 0 to the magnitude of its control
                // force: direction and cone are reset so project and jacobian treat it as a
                // bounded scalar.
                if (samples.get(i) != null) {
                    this.directions[i] = new double[]{1.0, 0.0, 0.0};
                    this.capacities[i] = samples.get(i).controlForce().length();
                    this.cones[i] = 0.0;
                }
            }
        }

        double[] seed(AllocationResult seed) {
            return seed(seed, null);
        }

        /**
         * Builds a point from a result: free thrusters copy their vector, scalar thrusters project
         * onto their direction, and sails get coefficient(u)·capacity, taking u from
         * normalizedSails when finite and otherwise from the stored force. A null seed leaves
         * every actuator at zero; controls always start at controlInitial, then the point is
         * projected.
         */
        double[] seed(AllocationResult seed, double[] normalizedSails) {
            if (normalizedSails != null && normalizedSails.length != samples.size()) {
                throw new IllegalArgumentException("axial_sail_control_count");
            }
            double[] x = new double[variables];
            if (seed != null) {
                for (int i = 0; i < arms.length; i++) {
                    IntegratedSailAerodynamics.Sample s = samples.get(i);
                    if (s == null && dimensions[i] == 3) {
                        System.arraycopy(seed.thrusterForces()[i], 0, x, offsets[i], 3);
                    } else if (s == null) {
                        x[offsets[i]] = dot(seed.thrusterForces()[i], directions[i]);
                    } else if (capacities[i] > 1.0e-12) {
                        double u = normalizedSails != null && Double.isFinite(normalizedSails[i])
                                ? normalizedSails[i] : s.coefficientForForce(
                                        new Vector3d(seed.thrusterForces()[i]));
                        x[offsets[i]] = IntegratedSailAerodynamics.coefficient(u) * capacities[i];
                    }
                }
            }
            System.arraycopy(controlInitial, 0, x, controlOffset, controlInitial.length);
            project(x);
            return x;
        }

        /**
         * Scalars are clamped to [0, capacity], or only to at least 0 when FCCThrustCapacity
         * reports the capacity unbounded; free vectors go through
         * ThrusterAllocation.projectToFeasible with their own direction, cone and plane; controls
         * are clamped to their box.
         */
        void project(double[] x) {
            for (int i = 0; i < arms.length; i++) {
                if (dimensions[i] == 1) {
                    x[offsets[i]] = Math.max(0.0, FCCThrustCapacity.isUnbounded(capacities[i])
                            ? x[offsets[i]] : Math.min(capacities[i], x[offsets[i]]));
                } else {
                    double[] v = new double[]{x[offsets[i]], x[offsets[i] + 1], x[offsets[i] + 2]};
                    ThrusterAllocation.projectToFeasible(v, new double[][]{directions[i]},
                            new double[]{capacities[i]}, new double[]{cones[i]}, 1, 0.0,
                            forcePlanes == null ? null : new double[][]{forcePlanes[i]});
                    System.arraycopy(v, 0, x, offsets[i], 3);
                }
            }
            for (int i = 0; i < controlInitial.length; i++) {
                x[controlOffset + i] = Math.max(controlLower[i], Math.min(controlUpper[i], x[controlOffset + i]));
            }
        }

        double[] controls(double[] x) {
            return java.util.Arrays.copyOfRange(x, controlOffset, x.length);
        }

        /**
         * NaN for non-sail slots; a sail of near-zero capacity reports 0.
         */
        double[] sailCoefficients(double[] x) {
            double[] result = new double[samples.size()];
            java.util.Arrays.fill(result, Double.NaN);
            for (int i = 0; i < result.length; i++) {
                if (samples.get(i) != null) {
                    result[i] = capacities[i] > 1.0e-12
                            ? IntegratedSailAerodynamics.coefficient(x[offsets[i]] / capacities[i]) : 0.0;
                }
            }
            return result;
        }

        double[][] forces(double[] x) {
            return forces(x, new double[arms.length][3]);
        }

        private double[][] predictionForces(double[] x) {
            return predictionForceScratch != null ? forces(x, predictionForceScratch) : forces(x);
        }

        /**
         * Fills f from the point; the sail force is written into the shared sailForceScratch and
         * copied out at once, since the next sail overwrites it.
         */
        private double[][] forces(double[] x, double[][] f) {
            for (int i = 0; i < f.length; i++) {
                IntegratedSailAerodynamics.Sample s = samples.get(i);
                if (s == null && dimensions[i] == 3) {
                    System.arraycopy(x, offsets[i], f[i], 0, 3);
                } else if (s == null) {
                    for (int k = 0; k < 3; k++) {
                        f[i][k] = directions[i][k] * x[offsets[i]];
                    }
                } else {
                    Vector3d v = s.force(capacities[i] > 1.0e-12
                            ? x[offsets[i]] / capacities[i] : 0.0, sailForceScratch);
                    f[i][0] = v.x;
                    f[i][1] = v.y;
                    f[i][2] = v.z;
                }
            }
            return f;
        }

        /**
         * Controls take precedence over the correction; with neither the extra wrench is zero.
         */
        SymmetricSailFlapAllocation.Wrench extra(double[][] forces, double[] x) {
            return controls != null ? controls.predict(forces, controls(x))
                    : correction != null ? correction.predict(forces)
                    : SymmetricSailFlapAllocation.Wrench.zero();
        }

        /**
         * Sum of actuator wrenches plus any extra, then rotated and protected. Coupled models
         * return the cache on a repeated point without counting a prediction; uncoupled ones count
         * first and then reuse the cache. The returned array is the cache, so callers must not
         * modify it.
         */
        double[] wrench(double[] x) {
            boolean coupled = correction != null || controls != null;
            boolean same = java.util.Arrays.equals(x, cachedInput);
            if (coupled && same) return cachedWrench;
            PlanningWorkBudget.prediction();
            if (same) return cachedWrench;
            double[][] forces = predictionForces(x);
            double[] result = sum(forces);
            if (coupled) {
                SymmetricSailFlapAllocation.Wrench extra = extra(forces, x);
                result[0] += extra.force().x;
                result[1] += extra.force().y;
                result[2] += extra.force().z;
                result[3] += extra.torque().x;
                result[4] += extra.torque().y;
                result[5] += extra.torque().z;
            }
            rotateForce(result);
            protectGroundTorque(result);
            if (cachedInput == null) cachedInput = new double[x.length];
            System.arraycopy(x, 0, cachedInput, 0, x.length);
            return cachedWrench = result;
        }

        /**
         * Force sums directly; torque adds r × f per actuator, written out component by component.
         */
        double[] sum(double[][] forces) {
            double[] w = new double[6];
            for (int i = 0; i < forces.length; i++) {
                double[] f = forces[i];
                double[] r = arms[i];
                for (int k = 0; k < 3; k++) w[k] += f[k];
                w[3] += r[1] * f[2] - r[2] * f[1];
                w[4] += r[2] * f[0] - r[0] * f[2];
                w[5] += r[0] * f[1] - r[1] * f[0];
            }
            return w;
        }

        /**
         * Six-by-n derivative of wrench. With controls every column is a central difference over
         * the projected neighbours, divided by the width left after projection, so bounds give
         * one-sided differences and a zero-width column stays zero. Otherwise columns are
         * analytic, plus finite-difference correction terms, with force rows rotated into the
         * basis at the end.
         */
        double[][] jacobian(double[] x) {
            PlanningWorkBudget.jacobianColumns(x.length);
            double[][] a = new double[6][x.length];
            double[] lo = new double[x.length];
            double[] hi = new double[x.length];
            if (controls != null) {
                for (int j = 0; j < x.length; j++) {
                    // Controls step by 1e-2; actuators by 1e-4 relative to their size, at least
                    // 1e-4.
                    double h = j >= controlOffset ? 1.0e-2 : 1.0e-4 * Math.max(1.0, Math.abs(x[j]));
                    System.arraycopy(x, 0, lo, 0, x.length);
                    System.arraycopy(x, 0, hi, 0, x.length);
                    lo[j] -= h;
                    hi[j] += h;
                    project(lo);
                    project(hi);
                    double width = hi[j] - lo[j];
                    if (width <= 1.0e-12) continue;
                    double[] minus = wrench(lo).clone();
                    double[] plus = wrench(hi);
                    for (int k = 0; k < 6; k++) a[k][j] = (plus[k] - minus[k]) / width;
                }
                return a;
            }
            double[] d = new double[3];
            for (int i = 0; i < arms.length; i++) {
                for (int axis = 0; axis < dimensions[i]; axis++) {
                    java.util.Arrays.fill(d, 0.0);
                    IntegratedSailAerodynamics.Sample s = samples.get(i);
                    if (s == null && dimensions[i] == 3) {
                        d[axis] = 1.0;
                    } else if (s == null) {
                        System.arraycopy(directions[i], 0, d, 0, 3);
                    } else if (axis == 0 && capacities[i] > 1.0e-12) {
                        Vector3d derivative = s.forceDerivative(x[offsets[i]] / capacities[i],
                                sailForceScratch).div(capacities[i]);
                        d[0] = derivative.x;
                        d[1] = derivative.y;
                        d[2] = derivative.z;
                    }
                    int j = offsets[i] + axis;
                    for (int k = 0; k < 3; k++) a[k][j] = d[k];
                    double[] r = arms[i];
                    // Torque column is r × d, matching sum.
                    a[3][j] = r[1] * d[2] - r[2] * d[1];
                    a[4][j] = r[2] * d[0] - r[0] * d[2];
                    a[5][j] = r[0] * d[1] - r[1] * d[0];
                }
            }
            if (correction != null) {
                Vector3d df = new Vector3d();
                Vector3d dt = new Vector3d();
                for (int slot = 0; slot < arms.length; slot++) {
                    // Slots the correction ignores, or whose capacity is not enabled, add nothing;
                    // the others get a central difference of the predicted wrench over unprojected
                    // neighbours.
                    if (!correction.dependsOnSlot(slot) || !FCCThrustCapacity.enabled(capacities[slot])) {
                        continue;
                    }
                    for (int axis = 0; axis < dimensions[slot]; axis++) {
                        int j = offsets[slot] + axis;
                        double h = 1.0e-4 * Math.max(1.0, Math.abs(x[j]));
                        System.arraycopy(x, 0, lo, 0, x.length);
                        System.arraycopy(x, 0, hi, 0, x.length);
                        lo[j] -= h;
                        hi[j] += h;
                        SymmetricSailFlapAllocation.Wrench minus = correction.predict(predictionForces(lo));
                        SymmetricSailFlapAllocation.Wrench plus = correction.predict(predictionForces(hi));
                        df.set(plus.force()).sub(minus.force()).div(2.0 * h);
                        dt.set(plus.torque()).sub(minus.torque()).div(2.0 * h);
                        a[0][j] += df.x;
                        a[1][j] += df.y;
                        a[2][j] += df.z;
                        a[3][j] += dt.x;
                        a[4][j] += dt.y;
                        a[5][j] += dt.z;
                    }
                }
            }
            if (basis != null) {
                // Rotation is linear, so rotating each column's force part equals differentiating
                // the rotated wrench.
                for (int j = 0; j < variables; j++) {
                    double[] column = {a[0][j], a[1][j], a[2][j]};
                    rotateForce(column);
                    for (int k = 0; k < 3; k++) a[k][j] = column[k];
                }
            }
            return a;
        }

        void rotateForce(double[] w) {
            if (basis == null) return;
            Vector3d f = new Vector3d(w[0], w[1], w[2]);
            for (int k = 0; k < 3; k++) w[k] = basis[k].dot(f);
        }

        /**
         * With a tilt-supporting ground constraint, torque rows are replaced by
         * ground.protectedTorque of the raw torque.
         */
        void protectGroundTorque(double[] w) {
            if (ground == null || !ground.supportTilt()) return;
            Vector3d torque = ground.protectedTorque(new double[]{w[3], w[4], w[5]});
            w[3] = torque.x;
            w[4] = torque.y;
            w[5] = torque.z;
        }

        /**
         * BALANCED mode treats force and torque together; otherwise only the primary rows count.
         */
        double primaryError(double[] x) {
            return balanced ? Math.hypot(forceError(x), rawTorqueError(x)) : torqueError(x);
        }

        double rawTorqueError(double[] x) {
            double[] w = wrench(x);
            return Math.sqrt(square(w[3] - target[3]) + square(w[4] - target[4])
                    + square(w[5] - target[5]));
        }

        /**
         * With a basis, rows 1–5 form the error, and under a ground ceiling the normal row counts
         * only its excess; without a basis LaunchTorqueAllowance.error measures the torque miss.
         */
        double torqueError(double[] x) {
            double[] w = wrench(x);
            if (basis != null) {
                double error = 0.0;
                for (int k = 1; k < 6; k++) {
                    error += square(ground != null && k == 2
                            ? Math.max(0.0, w[k] - target[k]) : w[k] - target[k]);
                }
                return Math.sqrt(error);
            }
            return LaunchTorqueAllowance.error(new double[]{w[3], w[4], w[5]},
                    new double[]{target[3], target[4], target[5]});
        }

        /**
         * With a basis only row 0 is secondary; otherwise all three force rows are.
         */
        double forceError(double[] x) {
            double[] w = wrench(x);
            return basis != null ? Math.abs(w[0] - target[0])
                    : Math.sqrt(square(w[0] - target[0]) + square(w[1] - target[1])
                            + square(w[2] - target[2]));
        }

        /**
         * The jacobian is always empty here, and sail coefficients are reported only when controls
         * exist.
         */
        ControlledResult output(double[] x) {
            return new ControlledResult(result(x), controls(x), new double[0][],
                    controls == null ? null : sailCoefficients(x));
        }

        /**
         * Actual force and torque are the raw body-frame actuator sums without the extra wrench,
         * while the targets have the extra subtracted; e.g. body target x 10 with extra 2 is
         * reported as 8, so actual versus target shows what the actuators alone must supply.
         */
        AllocationResult result(double[] x) {
            PlanningWorkBudget.prediction();
            double[][] forces = forces(x);
            double[] w = sum(forces);
            SymmetricSailFlapAllocation.Wrench extra = extra(forces, x);
            return new AllocationResult(
                    forces,
                    new double[]{w[0], w[1], w[2]},
                    new double[]{w[3], w[4], w[5]},
                    new double[]{bodyTarget[0] - extra.force().x, bodyTarget[1] - extra.force().y,
                            bodyTarget[2] - extra.force().z},
                    new double[]{bodyTorqueTarget[0] - extra.torque().x,
                            bodyTorqueTarget[1] - extra.torque().y,
                            bodyTorqueTarget[2] - extra.torque().z});
        }
    }

    /**
     * Refines a flight allocation against ten response rows: force in the up-based frame, torque,
     * forward force and angular acceleration. Each pass linearises over the enabled scalar
     * actuators, takes a bounded least-squares step, repairs bound breaks, and line-searches
     * toward both the raw and the repaired point, accepting only trials that the policy allows and
     * that keep every row within its bounds. Any failed precondition or work exhaustion returns
     * the best result so far.
     */
    public static AllocationResult refineFlight(
            List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms,
            double[][] directions,
            double[] capacities,
            double[] cones,
            double[] force,
            double[] torque,
            AllocationResult seed,
            WrenchCorrection correction,
            Vector3d up,
            Vector3d forward,
            Matrix3dc inertia,
            double forceScale,
            ReversibleThrusterAllocator.DirectionPolicy policy,
            Function<AllocationResult, AllocationResult> compose) {
        if (seed == null || correction == null || up == null || !up.isFinite()
                || up.lengthSquared() < 1.0e-12 || forward == null || !forward.isFinite()
                || forward.lengthSquared() < 1.0e-12 || inertia == null
                || !new Matrix3d(inertia).isFinite() || inertia.determinant() <= 1.0e-9
                || forceScale <= 0.0 || !Double.isFinite(forceScale) || arms.length > 64
                || !policy.allows(seed, policy.capacities())) return seed;
        for (int i = 0; i < arms.length; i++) {
            // Free-vector thrusters are not supported, so each variable here is one actuator and
            // variable index equals slot index.
            if (samples.get(i) == null && cones[i] >= 1.0e-8) return seed;
        }
        AllocationResult best = seed;
        PlanningWorkBudget allowance = PlanningWorkBudget.open(90, 512, 4096);
        try (PlanningWorkBudget budget = allowance) {
            Vector3d flightForward = new Vector3d(forward).normalize();
            Matrix3d inverseInertia = new Matrix3d(inertia).invert();
            // Balanced, with the up axis as the basis axis, and capacities taken from
            // policy.constrain(seed).
            Model m = new Model(samples, arms, directions, policy.constrain(seed), cones, force, torque,
                    true, correction, up, null, null);
            // Variables with finite capacity above 1e-10 are optimised; the rest stay at their
            // seed values.
            int[] free = java.util.stream.IntStream.range(0, m.variables)
                    .filter(variable -> Double.isFinite(m.capacities[variable])
                            && m.capacities[variable] > 1.0e-10)
                    .toArray();
            if (free.length == 0) return seed;
            double[] x = m.seed(seed);
            AllocationResult anchor = compose.apply(seed);
            // Requested response from the composed anchor's targets; before is its actual
            // response.
            double[] target = flightResponse(anchor, m.basis, flightForward, inverseInertia, true);
            double[] before = flightResponse(anchor, m.basis, flightForward, inverseInertia, false);
            double[] lower = new double[target.length];
            double[] upper = new double[target.length];
            // Each row may stay as far off as it already is plus a tolerance: 0.01 for force and
            // forward rows, 0.05 for torque.
            for (int k = 0; k < 7; k++) {
                double tolerance = k < 3 ? 0.01 : k < 6 ? 0.05 : 0.01;
                upper[k] = Math.abs(before[k] - target[k]) + tolerance;
                lower[k] = -upper[k];
            }
            for (int k = 0; k < 3; k++) {
                // Angular-acceleration rows use 0.05 times the absolute column sum of the inverse
                // inertia, matching the torque tolerance mapped through that matrix.
                double tolerance = 0.05 * (Math.abs(inverseInertia.get(0, k))
                        + Math.abs(inverseInertia.get(1, k)) + Math.abs(inverseInertia.get(2, k)));
                upper[k + 7] = Math.abs(before[k + 7] - target[k + 7]) + tolerance;
                lower[k + 7] = -upper[k + 7];
            }
            // Row 0 (force along up) may lie anywhere between zero and its current miss, widened
            // by 0.01 each way.
            lower[0] = Math.min(0.0, before[0] - target[0]) - 0.01;
            upper[0] = Math.max(0.0, before[0] - target[0]) + 0.01;
            // With a negative forward target, forward force may not end less negative than it is
            // now; e.g. target -5 and before -3 cap the residual at 2.01, so actual stays at or
            // below -2.99.
            if (target[6] < -1.0e-8) {
                upper[6] = Math.min(upper[6], Math.min(0.0, Math.max(target[6], before[6]))
                        - target[6] + 0.01);
            }

            double bestError = flightError(before, target);
            boolean settled = true;
            for (int k = 0; k < 6; k++) {
                if (Math.abs(before[k] - target[k]) > (k < 3 ? 0.01 : 0.05)) settled = false;
            }
            // Nothing to refine when the first six rows are already within tolerance.
            if (settled) return seed;
            for (int pass = 0; pass < FLIGHT_REFINEMENT_PASSES; pass++) {
                AllocationResult current = compose.apply(best);
                double[] response = flightResponse(current, m.basis, flightForward, inverseInertia, false);
                double[][] derivative = m.jacobian(x);
                double[][] jacobian = new double[target.length][free.length];
                double[] initial = new double[free.length];
                double[] residual = new double[target.length];
                for (int k = 0; k < target.length; k++) residual[k] = response[k] - target[k];
                // Columns use normalised units x/capacity; force rows are scaled by forceScale,
                // row 6 projects the basis force rows back onto forward, and rows 7–9 map the
                // torque columns through the inverse inertia.
                for (int i = 0; i < free.length; i++) {
                    int slot = free[i];
                    initial[i] = x[slot] / m.capacities[slot];
                    for (int k = 0; k < 6; k++) jacobian[k][i] = derivative[k][slot] * m.capacities[slot]
                            * (k < 3 ? forceScale : 1.0);
                    for (int k = 0; k < 3; k++) jacobian[6][i] += m.basis[k].dot(flightForward)
                            * jacobian[k][i];
                    Vector3d acceleration = inverseInertia.transform(new Vector3d(
                            jacobian[3][i], jacobian[4][i], jacobian[5][i]));
                    for (int k = 0; k < 3; k++) jacobian[7 + k][i] = acceleration.get(k);
                }
                // Only the first pass, and only when forward force is more than 0.01 above a
                // negative target, asks the step to favour row 6.
                int objective = pass == 0 && target[6] < -1.0e-8 && response[6] > target[6] + 0.01
                        ? 6 : -1;
                double[] proposal = BoundedWrenchLeastSquares.step(jacobian, residual, initial,
                        lower, upper, Math.min(FLIGHT_REFINEMENT_ITERATIONS,
                                AllocationBudget.current()), objective);
                double[] raw = x.clone();
                for (int i = 0; i < free.length; i++) raw[free[i]] = proposal[i] * m.capacities[free[i]];
                m.project(raw);
                double[] repaired = repairFlight(m, raw, compose, target, lower, upper,
                        flightForward, inverseInertia, forceScale);

                boolean accepted = false;
                double[] origin = x;
                // Both searches start from the same origin, and each endpoint gets 8 fractions
                // from 1 to 1/128; a trial is kept only if it beats the best error so far by more
                // than 1e-6.
                for (double[] endpoint : new double[][]{raw, repaired}) {
                    for (double fraction = 1.0; fraction >= 1.0 / 128.0; fraction *= 0.5) {
                        double[] trial = origin.clone();
                        for (int i = 0; i < free.length; i++) {
                            trial[free[i]] += fraction * (endpoint[free[i]] - origin[free[i]]);
                        }
                        m.project(trial);
                        AllocationResult candidate = m.result(trial);
                        if (!policy.allows(candidate, policy.capacities())) continue;
                        double[] actual = flightResponse(compose.apply(candidate), m.basis,
                                flightForward, inverseInertia, false);
                        boolean safe = true;
                        for (int k = 0; k < target.length; k++) {
                            // Rows 0–6 allow 1e-7 slack and acceleration rows 1e-10.
                            double slack = k < 7 ? 1.0e-7 : 1.0e-10;
                            if (!Double.isFinite(actual[k])
                                    || actual[k] - target[k] < lower[k] - slack
                                    || actual[k] - target[k] > upper[k] + slack) {
                                safe = false;
                            }
                        }
                        double error = flightError(actual, target);
                        if (safe && error < bestError - 1.0e-6) {
                            best = candidate;
                            x = trial;
                            bestError = error;
                            accepted = true;
                        }
                    }
                }
                // After an accepted step the forward cap tightens to the level now reached, so
                // later passes cannot give it back.
                if (accepted && target[6] < -1.0e-8) {
                    double attained = new Vector3d(compose.apply(best).actualForce()).dot(flightForward);
                    upper[6] = Math.min(upper[6], Math.min(0.0, Math.max(target[6], attained))
                            - target[6] + 0.01);
                }
                if (!accepted) break;
            }
        } catch (PlanningWorkBudget.Exhausted ignored) {
            // Running out of planning work ends refinement with the best accepted allocation.
            return best;
        } finally {
            // Work counters are recorded whether refinement finished, returned early or ran out of
            // work.
            JointSolveSnapshot.put("flightRefinementWork", allowance.counters());
        }
        return best;
    }

    /**
     * Up to 4 sweeps; for each row outside its bounds, a projection-style step moves the
     * normalised variables along that row's gradient by exactly the needed amount, skipping
     * variables that would pass 0 or their capacity. Example: needed -0.2 with gradient (1,0)
     * moves the first normalised variable by -0.2, i.e. x by -0.2·capacity.
     */
    private static double[] repairFlight(
            Model m,
            double[] input,
            Function<AllocationResult, AllocationResult> compose,
            double[] target,
            double[] lower,
            double[] upper,
            Vector3d forward,
            Matrix3d inverseInertia,
            double forceScale) {
        double[] x = input.clone();
        for (int pass = 0; pass < 4; pass++) {
            double[] actual = flightResponse(compose.apply(m.result(x)), m.basis, forward,
                    inverseInertia, false);
            boolean violated = false;
            for (int row = 0; row < target.length; row++) {
                double residual = actual[row] - target[row];
                // Needed change is the distance from the residual to the nearest point of [lower,
                // upper]; it is zero when the row is in bounds.
                double wanted = Math.max(lower[row], Math.min(upper[row], residual)) - residual;
                if (Math.abs(wanted) < 1.0e-8) continue;
                violated = true;
                double[][] jacobian = m.jacobian(x);
                double[] gradient = new double[x.length];
                double norm = 0.0;
                for (int i = 0; i < x.length; i++) {
                    double d = row < 6 ? jacobian[row][i] * (row < 3 ? forceScale : 1.0)
                            : row == 6 ? forceScale * (m.basis[0].dot(forward) * jacobian[0][i]
                            + m.basis[1].dot(forward) * jacobian[1][i]
                            + m.basis[2].dot(forward) * jacobian[2][i])
                            : inverseInertia.transform(new Vector3d(jacobian[3][i],
                                    jacobian[4][i], jacobian[5][i])).get(row - 7);
                    d *= m.capacities[i];
                    if (x[i] <= 1.0e-10 && wanted * d < 0.0
                            || x[i] >= m.capacities[i] - 1.0e-10 && wanted * d > 0.0) d = 0.0;
                    gradient[i] = d;
                    norm += d * d;
                }
                if (norm < 1.0e-16) continue;
                for (int i = 0; i < x.length; i++) {
                    x[i] += m.capacities[i] * gradient[i] * wanted / norm;
                }
                m.project(x);
                // The response is re-evaluated after each row's step, so later rows see the
                // updated point.
                actual = flightResponse(compose.apply(m.result(x)), m.basis, forward,
                        inverseInertia, false);
            }
            if (!violated) break;
        }
        return x;
    }

    /**
     * Ten rows: force in the basis (3), torque (3), force along forward (1), and inverse-inertia
     * times torque (3), from requested targets or from actual values.
     */
    private static double[] flightResponse(
            AllocationResult r,
            Vector3d[] basis,
            Vector3d forward,
            Matrix3d inverseInertia,
            boolean requested) {
        double[] f = requested ? r.targetForce() : r.actualForce();
        double[] t = requested ? r.targetTorque() : r.actualTorque();
        Vector3d v = new Vector3d(f);
        Vector3d a = inverseInertia.transform(new Vector3d(t));
        return new double[]{
                basis[0].dot(v), basis[1].dot(v), basis[2].dot(v),
                t[0], t[1], t[2], forward.dot(v), a.x, a.y, a.z
        };
    }

    /**
     * Squared error over the first six rows only; forward and acceleration rows act solely through
     * the bounds.
     */
    private static double flightError(double[] response, double[] target) {
        double result = 0;
        for (int k = 0; k < 6; k++) result += square(response[k] - target[k]);
        return result;
    }

    private static double square(double x) {
        return x * x;
    }

    /**
     * Sums over a's length, so b must be at least as long.
     */
    private static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) s += a[i] * b[i];
        return s;
    }

    /**
     * Linear blend: alpha 0 gives a copy of a, 1 gives b, 0.5 the midpoint.
     */
    private static double[] mix(double[] a, double[] b, double alpha) {
        double[] r = a.clone();
        for (int i = 0; i < r.length; i++) r[i] += alpha * (b[i] - a[i]);
        return r;
    }

    private static double distance(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) s += square(a[i] - b[i]);
        return Math.sqrt(s);
    }
}
