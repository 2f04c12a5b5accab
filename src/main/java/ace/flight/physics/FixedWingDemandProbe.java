/*
 * Estimates how much axial acceleration and braking a fixed-wing vehicle can reach while keeping
 * its reference transverse force and torque. State is kept from step to step for direction 0
 * (acceleration) and direction 1 (braking). Each direction's numeric target becomes a net force:
 * the transverse part of the reference plus mass times target along the forward axis. A
 * caller-supplied Solver handles that force, and FixedWingAxialAuthority.verifiedCapacity scores
 * the allocation it returns. The long query validates both directions cheaply, picks costly repair
 * or search work by urgency, and passes those modes to queryInternal. Seeds, targets, increments
 * and counters are cleared on a time reversal, a gap over 0.25 s, a changed demand or a changed
 * ground frame.
 */
package ace.flight.physics;

import ace.flight.navigation.FixedWingAxialDemand;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.joml.Vector3d;

public final class FixedWingDemandProbe {
    /**
     * Searches each direction gets at the start or after a restart. While burst is above zero, the
     * short query searches every advancing step and the long query uses the 0.25 s startup period.
     * Each search lowers it by one, and it drops to zero once a certified result reaches 98% of
     * the request.
     */
    public static final int BURST_ROUNDS = 16;
    /**
     * Normal search period after the burst. Half of it (0.25 s) is the largest time gap that keeps
     * continuation state, a fifth (0.1 s) is the fast cadence, and eight times it (4 s) is the
     * plateau restart interval.
     */
    public static final double REFRESH_SECONDS = 0.5;
    public static final double REPAIR_SECONDS = 0.25;
    public static final double ACTIVE_REPAIR_SECONDS = 0.1;
    public static final double STARTUP_SEARCH_SECONDS = 0.25;
    public static final double INACTIVE_SEARCH_SECONDS = 1.0;

    /**
     * netForce is the force to reach. previous is the seed, or null for a cold solve. optimize
     * asks for a search rather than a plain evaluation. retained is the last well-proven solution.
     * immediateRecovery is true only for the same-step braking recovery.
     */
    public record Call(double[] netForce, TorquePriorityAllocation.ControlledResult previous, boolean optimize,
                       TorquePriorityAllocation.ControlledResult retained, boolean immediateRecovery) {
        private static final int SEARCH_ITERATIONS = 64;
        private static final int GROUND_BOOTSTRAP_PASSES = 5;

        public Call(double[] netForce, TorquePriorityAllocation.ControlledResult previous, boolean optimize,
                    TorquePriorityAllocation.ControlledResult retained) {
            this(netForce, previous, optimize, retained, false);
        }

        public Call(double[] netForce, TorquePriorityAllocation.ControlledResult previous, boolean optimize) {
            this(netForce, previous, optimize, null);
        }

        /** A ground search without a retained solution splits its iteration budget over several passes. */
        public int searchPasses(boolean groundSearch) {
            // Example: a ground search that optimizes with no retained solution gets 5 passes. Any
            // other call gets a single pass.
            return groundSearch && optimize && retained == null ? GROUND_BOOTSTRAP_PASSES : 1;
        }

        /**
         * Integer division: 64 / 5 gives 12 iterations per pass in the ground bootstrap case, and
         * 64 for a single pass.
         */
        public int searchIterations(boolean groundSearch) {
            return SEARCH_ITERATIONS / searchPasses(groundSearch);
        }
    }

    /**
     * candidate is what gets snapshotted as the next seed. composed is the allocation whose
     * capacity is verified and whose actual force and torque fill the Attempt errors.
     */
    public record Trial(TorquePriorityAllocation.ControlledResult candidate, AllocationResult composed) {
    }

    @FunctionalInterface
    public interface Solver {
        Trial solve(Call call);
    }

    /**
     * achieved is the verified capacity, or 0 when not certified. reason is copied from the
     * direction's Attempt.
     */
    public record Direction(double achieved, boolean certified, String reason) {
    }

    /**
     * queries counts only costly solver calls, plus a same-step recovery solve; cheap validations
     * are not counted. optimizations counts searches.
     */
    public record Result(Direction acceleration, Direction braking, int queries, int optimizations) {
    }

    /**
     * Filled only by the long query. validations is always 2. repairMs and optimizeMs add up
     * solver time for non-optimizing and optimizing calls. The two ages are seconds since each
     * direction's last search, or NaN if it never searched.
     */
    public record Work(int validations, int repairs, int searches, double validateMs, double repairMs,
                       double optimizeMs, double accelerationSolveAge, double brakingSolveAge) {
    }

    private Work lastWork = new Work(0, 0, 0, 0, 0, 0, Double.NaN, Double.NaN);
    /**
     * These three ground frame flags are compared as a set by updateGroundFrame. They are not
     * cleared by reset.
     */
    private boolean groundRollFrame;
    private boolean groundConstraintFrame;
    private boolean groundTiltFrame;

    public Work work() {
        return lastWork;
    }

    /**
     * Passes supportTilt as false, so a frame set earlier with tilt support counts as a change and
     * clears all state.
     */
    public boolean updateGroundFrame(boolean groundRoll, boolean constrained) {
        return updateGroundFrame(groundRoll, constrained, false);
    }

    /** Resets all continuation state when any of the ground frame flags changes. */
    public boolean updateGroundFrame(boolean groundRoll, boolean constrained, boolean supportTilt) {
        // An unchanged frame returns false and keeps every seed and counter. Any changed flag
        // returns true after reset.
        if (groundRollFrame == groundRoll && groundConstraintFrame == constrained && groundTiltFrame == supportTilt) {
            return false;
        }
        groundRollFrame = groundRoll;
        groundConstraintFrame = constrained;
        groundTiltFrame = supportTilt;
        reset();
        return true;
    }

    /**
     * VALIDATE reuses the cheap evaluate trial. REPAIR runs the full solver without optimizing.
     * SEARCH runs it with optimize set.
     */
    private enum Mode { VALIDATE, REPAIR, SEARCH }

    /**
     * Index 0 is acceleration and 1 is braking, as in every two-element array here. seeds holds
     * the latest snapshot, kept while it has proven positive authority.
     */
    private final TorquePriorityAllocation.ControlledResult[] seeds = new TorquePriorityAllocation.ControlledResult[2];
    /**
     * Last seed that gave positive, non-weakened certified authority while no restart was pending.
     * It is the fallback seed and is passed to every Call.
     */
    private final TorquePriorityAllocation.ControlledResult[] retained = new TorquePriorityAllocation.ControlledResult[2];
    private final int[] burst = {BURST_ROUNDS, BURST_ROUNDS};
    /**
     * NaN means the direction has never searched, which counts as startup and gets top priority.
     */
    private final double[] lastOptimize = {Double.NaN, Double.NaN};
    /**
     * Time of the last REPAIR or SEARCH step in the long query. Repair periods are measured from
     * it.
     */
    private final double[] lastRepair = {Double.NaN, Double.NaN};
    /**
     * Which direction is checked first when scoring. Ties on urgency go to it because the
     * comparison is strict.
     */
    private int nextDirection;
    /**
     * True when the last query certified authority above 1e-9. Losing it leads to REPAIR mode and
     * to recoverFromCurrent.
     */
    private final boolean[] previouslyCertified = new boolean[2];
    private double previousTime = Double.NaN;
    private FixedWingAxialDemand previousDemand;
    /**
     * Target axial acceleration, in force per mass. A value of zero or less means unset; it is
     * initialised on the next query and stays unset while the request is not positive.
     */
    private final double[] numericTarget = new double[2];
    private final double[] increment = {0.05, 0.05};
    /**
     * Last certified achievement from a search. Stall and quiet tests compare against it.
     */
    private final double[] lastAchieved = new double[2];
    /**
     * Searches in a row that neither reached the target nor improved. The third halves the
     * increment.
     */
    private final int[] stalled = new int[2];
    /**
     * Searches without a meaningful improvement. Below 8 while short of the request, the short
     * query uses the 0.1 s cadence. At 8 or more a plateau restart becomes possible.
     */
    private final int[] quiet = new int[2];
    // Whether the current seed of each direction has produced positive certified authority.
    private final boolean[] positiveSeed = new boolean[2];
    private final int[] restarts = new int[2];
    /**
     * Searches or failures without positive certified authority. At 8, once the burst is over, the
     * seed is dropped for a cold restart.
     */
    private final int[] unproductive = new int[2];
    /**
     * The next search solves with no seed and labels the attempt "current_restart". While it is
     * set, retained is not updated.
     */
    private final boolean[] restartPending = new boolean[2];
    /**
     * Set when a certificate is lost while the primary check still passed. The long query then
     * forces a search with a score of 100000.
     */
    private final boolean[] recoverySearchPending = new boolean[2];
    private final double[] lastRestart = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};

    /**
     * Read-only copy of one direction's continuation counters, built on demand by continuation().
     */
    public record Continuation(double target, double increment, int stalled, int quiet, int unproductive, int restarts,
                               boolean restartPending) {
    }

    /**
     * Record of the latest try in one direction. torqueError and transverseError are NaN when the
     * direction was skipped or the solver failed.
     */
    public record Attempt(double time, double target, String seed, boolean optimized, double achieved, boolean certified,
                          double torqueError, double transverseError, String reason) {
    }

    /** Diagnostics of the braking direction from the most recent query. */
    public static final class BrakingTrace {
        private boolean hasPreviousSample;
        private Trial validation;
        private Trial work;
        private Trial recovery;
        private Trial selected;
        private String validationFailure;
        private String workFailure;
        private String recoveryFailure;
        private String mode;
        private boolean recoveryAttempted;
        private double workTarget = Double.NaN;
        private double beforeRecovery = Double.NaN;
        private double recoveryAchieved = Double.NaN;
        /**
         * Stays "none" unless this query restarted braking. In that case it names the cause.
         */
        private String restartReason = "none";
        private int restartsBefore;

        public boolean hasPreviousSample() { return hasPreviousSample; }
        public Trial validation() { return validation; }
        public Trial work() { return work; }
        public Trial recovery() { return recovery; }
        public Trial selected() { return selected; }
        public String validationFailure() { return validationFailure; }
        public String workFailure() { return workFailure; }
        public String recoveryFailure() { return recoveryFailure; }
        public boolean recoveryAttempted() { return recoveryAttempted; }
        public double workTarget() { return workTarget; }
        public double beforeRecovery() { return beforeRecovery; }
        public double recoveryAchieved() { return recoveryAchieved; }
        public String mode() { return mode; }
        public String restartReason() { return restartReason; }
        public int restartsBefore() { return restartsBefore; }
    }

    /**
     * Replaced on each query that reaches the direction. Cleared to null by reset.
     */
    private final Attempt[] attempts = new Attempt[2];
    /**
     * Besides being returned, it gives previousAchieved for the weakening and repair tests on the
     * next step.
     */
    private Result lastResult;

    public Result lastResult() {
        return lastResult;
    }

    /**
     * direction must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
     */
    public Continuation continuation(int direction) {
        return new Continuation(numericTarget[direction], increment[direction], stalled[direction], quiet[direction],
                unproductive[direction], restarts[direction], restartPending[direction]);
    }

    public Attempt attempt(int direction) {
        return attempts[direction];
    }

    /**
     * Returns both directions to a cold start: no seeds, full burst, no searches yet, unset
     * targets and a 0.05 increment. The ground frame flags are kept.
     */
    public void reset() {
        for (int i = 0; i < 2; i++) {
            retained[i] = seeds[i] = null;
            burst[i] = BURST_ROUNDS;
            lastOptimize[i] = Double.NaN;
            previouslyCertified[i] = false;
        }
        previousTime = Double.NaN;
        previousDemand = null;
        lastResult = null;
        nextDirection = 0;
        Arrays.fill(lastRepair, Double.NaN);
        Arrays.fill(recoverySearchPending, false);
        lastWork = new Work(0, 0, 0, 0, 0, 0, Double.NaN, Double.NaN);
        for (int i = 0; i < 2; i++) {
            numericTarget[i] = lastAchieved[i] = 0;
            increment[i] = 0.05;
            stalled[i] = quiet[i] = 0;
            positiveSeed[i] = false;
            restarts[i] = unproductive[i] = 0;
            restartPending[i] = false;
            lastRestart[i] = Double.NEGATIVE_INFINITY;
            attempts[i] = null;
        }
    }

    /** Current seed of the given direction. */
    public TorquePriorityAllocation.ControlledResult candidate(int direction) {
        // Null before the first solve, after reset, and after a restart drops the seed.
        return seeds[direction];
    }

    /** Clears all state and reports zero uncertified authority in both directions. */
    public Result neutralGroundStop() {
        // Because reset clears lastResult and previouslyCertified, the next query treats both
        // directions as a fresh start.
        reset();
        Direction zero = new Direction(0, false, "ground_stop_validation");
        return new Result(zero, zero, 0, 0);
    }

    public Result query(double mass, Vector3d forward, double[] reference, double[] torque,
                        FixedWingAxialDemand demand, double time, Solver solver) {
        // With null modes, queryInternal runs the solver every time and decides searches from
        // burst and cadence. There is no ground constraint or trace.
        return queryInternal(mass, forward, reference, torque, demand, time, solver, null, null, null, null, null, null);
    }

    public Result query(double mass, Vector3d forward, double[] reference, double[] torque,
                        FixedWingAxialDemand demand, double time, int activeDirection,
                        boolean critical, Solver evaluate, Solver solve) {
        return query(mass, forward, reference, torque, demand, time, activeDirection, critical, evaluate, solve, null);
    }

    public Result query(double mass, Vector3d forward, double[] reference, double[] torque,
                        FixedWingAxialDemand demand, double time, int activeDirection,
                        boolean critical, Solver evaluate, Solver solve, GroundWrenchConstraint ground) {
        return query(mass, forward, reference, torque, demand, time, activeDirection, critical, evaluate, solve, ground, null);
    }

    public Result query(double mass, Vector3d forward, double[] reference, double[] torque,
                        FixedWingAxialDemand demand, double time, int activeDirection, boolean critical,
                        Solver evaluate, Solver solve, GroundWrenchConstraint ground, BrakingTrace brakingTrace) {
        return query(mass, forward, reference, torque, demand, time, activeDirection, critical, evaluate, solve, ground, brakingTrace, null);
    }

    public Result query(double mass, Vector3d forward, double[] reference, double[] torque,
                        FixedWingAxialDemand demand, double time, int activeDirection, boolean critical,
                        Solver evaluate, Solver solve, GroundWrenchConstraint ground,
                        BrakingTrace brakingTrace, BooleanSupplier previousBrakeWrenchOutOfLimits) {
        // activeDirection -1 means no direction is active; 0 and 1 name the direction in use.
        checkSample(mass, forward, time);
        if (activeDirection < -1 || activeDirection > 1) throw new IllegalArgumentException("axial_active_direction");
        // Done before validation so that a discontinuity clears seeds first. The call inside
        // queryInternal then has nothing left to reset.
        resetDiscontinuous(demand, time);
        // Worked out here because queryInternal overwrites previousTime. An equal time is not
        // advancing, so no repair or search is scheduled.
        boolean advancing = !Double.isFinite(previousTime) || time > previousTime;
        if (brakingTrace != null) {
            brakingTrace.hasPreviousSample = lastResult != null && advancing;
            brakingTrace.restartsBefore = restarts[1];
        }
        Vector3d axis = new Vector3d(forward).normalize();
        // transverse is the reference with its axial part removed. Example: reference (3,0,4) with
        // axis (1,0,0) gives transverse (0,0,4).
        Vector3d transverse = new Vector3d(reference).fma(-new Vector3d(reference).dot(axis), axis);
        Trial[] checked = new Trial[2];
        RuntimeException[] errors = new RuntimeException[2];
        boolean[] valid = new boolean[2];
        double[] currentCapacity = { Double.NaN, Double.NaN };
        long validateStart = System.nanoTime();
        for (int i = 0; i < 2; i++) {
            double requested = i == 0 ? demand.acceleration() : demand.braking();
            // Example off the ground: reference dot axis divided by mass is 0.2, so acceleration
            // starts at max(0.05, 0.25) = 0.25, capped by the request. Braking starts at max(0.05,
            // -0.15) = 0.05.
            if (numericTarget[i] <= 0) {
                // On the ground, braking (and with tilt support also acceleration) starts from the full request;
                // otherwise the first target is capped just above the reference force's axial share.
                numericTarget[i] = ground != null && (i == 1 || ground.supportTilt()) ? requested : Math.min(requested,
                        Math.max(0.05, (i == 0 ? 1 : -1) * new Vector3d(reference).dot(axis) / mass + 0.05));
            }
            // Net force keeps the transverse reference and adds mass times target along the axis.
            // The sign is negative for braking.
            Vector3d vector = new Vector3d(transverse).fma((i == 0 ? 1 : -1) * mass * numericTarget[i], axis);
            try {
                // A cheap evaluation without optimizing. The seed is the current one, or the
                // retained one if none.
                checked[i] = evaluate.solve(new Call(new double[]{vector.x, vector.y, vector.z},
                        seeds[i] != null ? seeds[i] : retained[i], false, retained[i]));
                double achieved = FixedWingAxialAuthority.verifiedCapacity(mass, axis, reference, torque,
                        checked[i].composed(), i == 0, ground);
                currentCapacity[i] = achieved;
                // Valid means a finite, positive verified capacity. A thrown error leaves valid
                // false and is kept for queryInternal to rethrow.
                valid[i] = Double.isFinite(achieved) && achieved > 0;
            } catch (RuntimeException failed) {
                errors[i] = failed;
            }
        }
        if (brakingTrace != null) {
            brakingTrace.validation = checked[1];
            if (errors[1] != null) brakingTrace.validationFailure = failureDescription(errors[1]);
        }
        double validateMs = (System.nanoTime() - validateStart) / 1_000_000.0;
        Mode[] modes = { Mode.VALIDATE, Mode.VALIDATE };
        // A direction that was certified becomes REPAIR when its check now fails or its capacity
        // has weakened.
        if (advancing) {
            for (int i = 0; i < 2; i++) {
                double previousAchieved = lastResult == null ? 0 : (i == 0 ? lastResult.acceleration() : lastResult.braking()).achieved();
                if (previouslyCertified[i] && (!valid[i] || weakened(currentCapacity[i], previousAchieved, lastAchieved[i]))) {
                    modes[i] = Mode.REPAIR;
                }
            }
        }
        // Pick at most one direction for costly work this step, preferring the most overdue one.
        int selected = -1;
        double urgency = -1;
        if (advancing) {
            for (int offset = 0; offset < 2; offset++) {
                int i = (nextDirection + offset) % 2;
                boolean startup = !Double.isFinite(lastOptimize[i]);
                // During the burst, or for the critical active direction, searches come every 0.25
                // s. After that an inactive direction waits 1.0 s while another is active;
                // otherwise 0.5 s.
                double searchPeriod = burst[i] <= 0 && (!critical || i != activeDirection)
                        ? activeDirection >= 0 && i != activeDirection ? INACTIVE_SEARCH_SECONDS : REFRESH_SECONDS
                        : STARTUP_SEARCH_SECONDS;
                double sinceSearch = time - lastOptimize[i];
                double sinceWork = time - lastRepair[i];
                double repairPeriod = i == activeDirection ? ACTIVE_REPAIR_SECONDS : REPAIR_SECONDS;
                // The 1e-9 tolerance stops rounding error in time differences from delaying a
                // search by a step.
                boolean search = startup || recoverySearchPending[i]
                        || sinceSearch + 1e-9 >= searchPeriod;
                // Repair is only due for a direction whose validation failed. The active direction
                // can repair every 0.1 s, the other every 0.25 s.
                boolean repair = !valid[i] && (!Double.isFinite(lastRepair[i])
                        || sinceWork + 1e-9 >= repairPeriod);
                if (search || repair) {
                    // Urgency is how many periods are overdue. Example: braking invalid and active
                    // with 0.3 s since work scores 3.0. Acceleration 0.6 s into a 0.5 s search
                    // period scores 1.2, so braking is chosen.
                    double score = startup ? 1e6 : recoverySearchPending[i] ? 100_000
                            : Math.max(search ? sinceSearch / searchPeriod : 0, repair ? sinceWork / repairPeriod : 0);
                    // The critical active direction gets a 0.25 bonus, except at startup, which
                    // already scores 1e6.
                    if (critical && i == activeDirection && !startup) score += 0.25;
                    if (score > urgency) {
                        urgency = score;
                        selected = i;
                    }
                }
            }
        }
        int recoveryDirection = -1;
        if (selected >= 0) {
            int i = selected;
            if (recoverySearchPending[i]) recoveryDirection = i;
            // Same period rule as in scoring. The chosen direction searches if a search is due,
            // and otherwise only repairs.
            double period = burst[i] <= 0 && (!critical || i != activeDirection)
                    ? activeDirection >= 0 && i != activeDirection ? INACTIVE_SEARCH_SECONDS : REFRESH_SECONDS
                    : STARTUP_SEARCH_SECONDS;
            modes[i] = recoverySearchPending[i] || !Double.isFinite(lastOptimize[i])
                    || time - lastOptimize[i] + 1e-9 >= period ? Mode.SEARCH : Mode.REPAIR;
            if (modes[i] == Mode.SEARCH) recoverySearchPending[i] = false;
            // The other direction is checked first next time, so ties alternate.
            nextDirection = 1 - i;
        }
        // Weakening repairs chosen earlier count too, so more than one direction can run costly
        // work in a step.
        for (int i = 0; i < 2; i++) if (modes[i] != Mode.VALIDATE) lastRepair[i] = time;
        long[] costlyNanos = {0, 0};
        // Wraps the solver to time each call, adding optimizing calls to slot 1 and the rest to
        // slot 0.
        Result result = queryInternal(mass, forward, reference, torque, demand, time, call -> {
            long start = System.nanoTime();
            try { return solve.solve(call); }
            finally { costlyNanos[call.optimize() ? 1 : 0] += System.nanoTime() - start; }
        }, modes, checked, errors, ground, brakingTrace,
                ground == null ? previousBrakeWrenchOutOfLimits : null);
        if (recoveryDirection >= 0) {
            Direction recovered = recoveryDirection == 0 ? result.acceleration() : result.braking();
            // A recovery search that still gives no positive certified authority ends the burst.
            // The direction then falls back to the slower refresh periods.
            if (!recovered.certified() || recovered.achieved() <= 0) burst[recoveryDirection] = 0;
        }
        int repairs = 0;
        for (Mode mode : modes) if (mode == Mode.REPAIR) repairs++;
        lastWork = new Work(2, repairs, result.optimizations(), validateMs,
                costlyNanos[0] / 1_000_000.0, costlyNanos[1] / 1_000_000.0,
                Double.isFinite(lastOptimize[0]) ? time - lastOptimize[0] : Double.NaN,
                Double.isFinite(lastOptimize[1]) ? time - lastOptimize[1] : Double.NaN);
        return result;
    }

    private static void checkSample(double mass, Vector3d forward, double time) {
        // Mass must be finite and positive, and forward finite with a length of at least 1e-6 so
        // that normalising it is defined.
        if (!Double.isFinite(time) || !Double.isFinite(mass) || mass <= 0
                || !forward.isFinite() || forward.lengthSquared() < 1e-12) {
            throw new IllegalArgumentException("invalid_demand_sample");
        }
    }

    /** A time reversal, a time gap or a changed demand invalidates continuation state. */
    private void resetDiscontinuous(FixedWingAxialDemand demand, double time) {
        // Example: samples at 1.0 s and 1.3 s differ by more than 0.25 s and reset everything. A
        // repeated time does not reset, and neither does an equal demand by equals().
        if (Double.isFinite(previousTime)
                && (time < previousTime || time - previousTime > REFRESH_SECONDS / 2.0)
                || previousDemand != null && !previousDemand.equals(demand)) {
            reset();
        }
    }

    private static boolean weakened(double achieved, double previousAchieved, double lastAchieved) {
        // Example: achieved 0.3 against a best of 1.0 is below half and 0.7 lower, so it is
        // weakened. A capacity of zero or less never counts, because a lost certificate is handled
        // separately.
        double reference = Math.max(previousAchieved, lastAchieved);
        return Double.isFinite(achieved) && achieved > 1e-9 && achieved < reference * 0.5 && reference - achieved > 0.01;
    }

    private Result queryInternal(double mass, Vector3d forward, double[] reference, double[] torque,
                                 FixedWingAxialDemand demand, double time, Solver solver, Mode[] modes,
                                 Trial[] checked, RuntimeException[] errors, GroundWrenchConstraint ground,
                                 BrakingTrace brakingTrace, BooleanSupplier previousBrakeWrenchOutOfLimits) {
        checkSample(mass, forward, time);
        resetDiscontinuous(demand, time);
        // The demand and time are stored for the next discontinuity check, after this step's check
        // has run.
        previousDemand = demand;
        boolean advancing = !Double.isFinite(previousTime) || time > previousTime;
        previousTime = time;
        Vector3d axis = new Vector3d(forward).normalize();
        Vector3d transverse = new Vector3d(reference).fma(-new Vector3d(reference).dot(axis), axis);
        Direction[] values = new Direction[2];
        int queries = 0, optimizations = 0;
        for (int i = 0; i < 2; i++) {
            double requested = i == 0 ? demand.acceleration() : demand.braking();
            double previousAchieved = lastResult == null ? 0 : (i == 0 ? lastResult.acceleration() : lastResult.braking()).achieved();
            if (numericTarget[i] <= 0) {
                // On the ground, braking (and with tilt support also acceleration) starts from the full request;
                // otherwise the first target is capped just above the reference force's axial share.
                numericTarget[i] = ground != null && (i == 1 || ground.supportTilt()) ? requested : Math.min(requested,
                        Math.max(0.05, (i == 0 ? 1 : -1) * new Vector3d(reference).dot(axis) / mass + 0.05));
            }
            Vector3d vector = new Vector3d(transverse).fma((i == 0 ? 1 : -1) * mass * numericTarget[i], axis);
            double[] net = {vector.x, vector.y, vector.z};
            // Example: request 2.0, last achieved 1.5 (below 1.96) and 3 quiet searches give a 0.1
            // s cadence. Reaching 98% or 8 quiet searches gives 0.5 s.
            double cadence = lastAchieved[i] < requested * 0.98 && quiet[i] < 8
                    ? REFRESH_SECONDS / 5.0 : REFRESH_SECONDS;
            // The long query follows its modes. The short one searches when advancing and either
            // in burst, never searched, or due by cadence.
            boolean optimize = modes != null ? modes[i] == Mode.SEARCH
                    : advancing && (burst[i] > 0 || !Double.isFinite(lastOptimize[i])
                    || time - lastOptimize[i] >= cadence - 1e-9);
            // Without any seed and without a due search there is nothing to evaluate yet.
            if (modes == null && seeds[i] == null && retained[i] == null && !optimize) {
                attempts[i] = new Attempt(time, numericTarget[i], "awaiting_refresh", false, 0, false,
                        Double.NaN, Double.NaN, "awaiting_refresh");
                values[i] = new Direction(0, false, "awaiting_refresh");
                continue;
            }
            double attemptedTarget = numericTarget[i];
            // A pending restart is taken up only by a search, which then solves with no seed.
            boolean coldChallenge = optimize && restartPending[i];
            TorquePriorityAllocation.ControlledResult solveSeed = coldChallenge ? null
                    : seeds[i] != null ? seeds[i] : retained[i];
            String seedSource = coldChallenge ? "current_restart"
                    : solveSeed != null ? "retained" : "current";
            if (optimize) restartPending[i] = false;
            // Only the long query has VALIDATE steps. They reuse the checked trial and rethrow its
            // validation error.
            boolean costly = modes == null || modes[i] != Mode.VALIDATE;
            BrakingTrace trace = i == 1 ? brakingTrace : null;
            if (trace != null) { trace.mode = modes[i].name(); trace.workTarget = attemptedTarget; }
            if (costly) queries++;
            try {
                if (!costly && errors[i] != null) throw errors[i];
                RuntimeException optionalFailure = null;
                Trial trial;
                if (costly) {
                    try {
                        trial = solver.solve(new Call(net, solveSeed, optimize, retained[i]));
                        if (trace != null) trace.work = trial;
                    } catch (RuntimeException failed) {
                        if (trace != null) trace.workFailure = failureDescription(failed);
                        // Fall back to the validated trial when it still proves positive capacity.
                        double fresh = checked != null && checked[i] != null
                                ? FixedWingAxialAuthority.verifiedCapacity(mass, axis, reference, torque,
                                checked[i].composed(), i == 0, ground) : Double.NaN;
                        // The fallback is used only when the validated trial still gives finite,
                        // positive capacity. Otherwise the solver error goes to the outer catch.
                        if (!Double.isFinite(fresh) || fresh <= 0) throw failed;
                        trial = checked[i];
                        optionalFailure = failed;
                    }
                } else {
                    trial = checked[i];
                }
                double achieved = FixedWingAxialAuthority.verifiedCapacity(mass, axis, reference, torque,
                        trial.composed(), i == 0, ground);
                if (costly && checked != null && checked[i] != null) { // A full solver is never allowed to regress the primary proof.
                    double current = FixedWingAxialAuthority.verifiedCapacity(mass, axis, reference, torque,
                            checked[i].composed(), i == 0, ground);
                    // Example: a full solve verifying 0.8 against a validated 1.1 keeps the
                    // validated trial and 1.1.
                    if (Double.isFinite(current) && (!Double.isFinite(achieved) || current > achieved)) {
                        trial = checked[i];
                        achieved = current;
                    }
                }
                boolean recoveredThisStep = false;
                boolean selectedRecovery = false;
                // All cheaper conditions are checked first. The supplier is only called once they
                // hold, which needs the long query without a ground constraint.
                if (i == 1 && previousBrakeWrenchOutOfLimits != null && advancing
                        && modes[i] == Mode.REPAIR && previouslyCertified[i] && !restartPending[i]
                        && optionalFailure == null && Double.isFinite(achieved)
                        && previousAchieved > 0.01
                        && (achieved <= 1e-9 || weakened(achieved, previousAchieved, 0))
                        && previousBrakeWrenchOutOfLimits.getAsBoolean()) {
                    // Braking collapsed while the previous wrench was out of limits: try a fresh cold solve
                    // for the full request in this same step.
                    queries++;
                    optimizations++;
                    lastOptimize[i] = time;
                    // The full braking request, with the same transverse part, solved cold in one
                    // step.
                    Vector3d fullRequest = new Vector3d(transverse).fma(-mass * requested, axis);
                    if (trace != null) { trace.recoveryAttempted = true; trace.beforeRecovery = achieved; }
                    try {
                        Trial fresh = solver.solve(new Call(new double[]{fullRequest.x, fullRequest.y, fullRequest.z},
                                null, true, retained[i], true));
                        double capacity = FixedWingAxialAuthority.verifiedCapacity(mass, axis, reference, torque,
                                fresh.composed(), false, ground);
                        if (trace != null) { trace.recovery = fresh; trace.recoveryAchieved = capacity; }
                        // The fresh solution is used only if it verifies strictly more than the
                        // current one.
                        if (Double.isFinite(capacity) && capacity > achieved) {
                            trial = fresh;
                            achieved = capacity;
                            attemptedTarget = requested;
                            seedSource = "current_restart";
                            selectedRecovery = true;
                            // It counts as recovered only if the new capacity is no longer
                            // weakened against the previous step.
                            recoveredThisStep = !weakened(achieved, previousAchieved, 0);
                        }
                    } catch (RuntimeException failed) {
                        if (trace != null) trace.recoveryFailure = failureDescription(failed);
                    }
                    // Continuation restarts at the full request without a pending cold restart.
                    // The burst ends once 98% of the request is reached.
                    if (recoveredThisStep) {
                        recoverySearchPending[i] = restartPending[i] = false;
                        restarts[i]++;
                        numericTarget[i] = requested;
                        unproductive[i] = stalled[i] = quiet[i] = 0;
                        increment[i] = 0.05;
                        lastAchieved[i] = achieved;
                        lastRestart[i] = time;
                        if (trace != null) trace.restartReason = "same_step_recovery";
                        if (achieved >= requested * 0.98) burst[i] = 0;
                        else if (burst[i] > 0) burst[i]--;
                    }
                }
                if (trace != null) trace.selected = trial;
                boolean certified = Double.isFinite(achieved);
                // Skipped after a cold challenge or same-step recovery, because those restart the
                // search.
                boolean weakened = !coldChallenge && !recoveredThisStep && weakened(achieved, previousAchieved, lastAchieved[i]);
                if (optionalFailure == null) {
                    if (certified && achieved > 1e-9) unproductive[i] = 0;
                    else if (optimize) unproductive[i]++;
                }
                Vector3d output = new Vector3d(trial.composed().actualForce());
                double axial = output.dot(axis);
                // Ground runs use the constraint's own torque and transverse error measures.
                // Otherwise the error is the distance from the reference transverse force.
                attempts[i] = new Attempt(time, attemptedTarget, seedSource, optimize || selectedRecovery, certified ? achieved : 0, certified,
                        ground == null ? AllocationPriority.error(trial.composed().actualTorque(), torque)
                                : ground.torqueError(trial.composed().actualTorque(), torque),
                        ground == null ? output.fma(-axial, axis).distance(transverse)
                                : ground.transverseError(trial.composed().actualForce(), reference),
                        optionalFailure != null ? "verified_optional_solver_failed:" + failureDescription(optionalFailure)
                                : certified ? achieved > 0 ? "verified" : "no_direction_output" : "primary_check_failed");
                // A seed that has proven positive is kept through weak or failed steps. One that
                // never did is replaced by each new candidate.
                if (certified && achieved > 0 || !positiveSeed[i]) seeds[i] = snapshot(trial.candidate());
                if (certified && achieved > 0) {
                    positiveSeed[i] = true;
                    // retained is only updated by a result that is positive, not weakened, and
                    // made with no restart pending.
                    if (!weakened && !restartPending[i]) retained[i] = seeds[i];
                }
                values[i] = new Direction(certified ? achieved : 0, certified, attempts[i].reason());
                if (optimize) {
                    optimizations++;
                    lastOptimize[i] = time;
                    if (burst[i] > 0) burst[i]--;
                    // A search that fell back after a solver failure counts as quiet and
                    // unproductive. It does not move the target.
                    if (optionalFailure != null) {
                        quiet[i]++;
                        unproductive[i]++;
                    } else {
                    // Improvement must reach max(0.001, request * 1e-4). Example: a request of 2.0
                    // needs at least 0.001.
                    quiet[i] = certified && achieved > lastAchieved[i] + Math.max(0.001, requested * 1e-4) ? 0 : quiet[i] + 1;
                    if (certified && achieved >= requested * 0.98) burst[i] = 0;
                    // Raise the target while it is reached; shrink the step after repeated stalls.
                    if (certified && achieved >= numericTarget[i] - Math.max(0.005, numericTarget[i] * 0.03)) {
                        stalled[i] = 0;
                        increment[i] = Math.min(requested, Math.max(0.05, increment[i] * 1.5));
                        numericTarget[i] = Math.min(requested, Math.max(numericTarget[i] + increment[i], achieved + 0.05));
                    } else if (!certified || achieved <= lastAchieved[i] + 1e-5) {
                        // Example on the third stall: increment 0.2 becomes 0.1, and with 0.8
                        // achieved the target moves to 0.9. The increment never drops below 0.025.
                        if (++stalled[i] >= 3) {
                            increment[i] = Math.max(0.025, increment[i] * 0.5);
                            numericTarget[i] = Math.min(requested,
                                    Math.max(0.05, (certified ? achieved : lastAchieved[i]) + increment[i]));
                            stalled[i] = 0;
                        }
                    } else stalled[i] = 0;
                    if (certified) lastAchieved[i] = achieved;
                    // After repeated unproductive searches, drop the seed and restart cold from the full request.
                    if (unproductive[i] >= 8 && burst[i] == 0 && seeds[i] != null) {
                        seeds[i] = null;
                        positiveSeed[i] = false;
                        restartPending[i] = true;
                        restarts[i]++;
                        if (trace != null) trace.restartReason = "unproductive_search";
                        lastAchieved[i] = 0;
                        unproductive[i] = stalled[i] = 0;
                        quiet[i] = Math.max(8, quiet[i]);
                        increment[i] = 0.05;
                        lastRestart[i] = time;
                        numericTarget[i] = requested;
                    } else if (burst[i] == 0 && seeds[i] != null && time - lastRestart[i] >= REFRESH_SECONDS * 8
                            && quiet[i] >= 8 && lastAchieved[i] < requested * 0.98) {
                        // On a long plateau, restart cycling through the full request, a moderate and a small target.
                        restartPending[i] = true;
                        // The restart count chooses the target in turn: the full request, then up
                        // to 0.5, then 0.05.
                        double exploratory = switch (restarts[i]++ % 3) {
                            case 0 -> requested;
                            case 1 -> Math.min(0.5, requested);
                            default -> 0.05;
                        };
                        if (trace != null) trace.restartReason = "positive_plateau";
                        numericTarget[i] = Math.min(requested, exploratory);
                        unproductive[i] = stalled[i] = 0;
                        lastRestart[i] = time;
                        increment[i] = 0.05;
                    }
                    }
                }
                // A lost, zero or weakened certificate after a certified step restarts the
                // continuation. The trace names the cause only if a restart was actually counted.
                if ((!certified || achieved <= 1e-9 || weakened) && previouslyCertified[i]) {
                    int before = restarts[i];
                    recoverFromCurrent(i, requested, time, certified);
                    if (trace != null && before != restarts[i]) trace.restartReason =
                            !certified ? "primary_check_failed" : achieved <= 1e-9 ? "no_direction_output" : "weak_direction";
                }
                previouslyCertified[i] = certified && achieved > 1e-9;
            } catch (RuntimeException failed) {
                // Any failure, including a rethrown validation error, reports zero uncertified
                // authority for this direction.
                attempts[i] = new Attempt(time, attemptedTarget, seedSource, optimize, 0, false,
                        Double.NaN, Double.NaN, "solver_failed:" + failureDescription(failed));
                if (optimize) {
                    unproductive[i]++;
                    quiet[i]++;
                    optimizations++;
                    lastOptimize[i] = time;
                    if (burst[i] > 0) burst[i]--;
                }
                int before = restarts[i];
                // Drop the seed when it never proved positive or searches keep failing.
                if (!positiveSeed[i] || optimize && unproductive[i] >= 8 && burst[i] == 0) {
                    seeds[i] = null;
                    positiveSeed[i] = false;
                    restartPending[i] = true;
                    restarts[i]++;
                }
                values[i] = new Direction(0, false, "solver_failed");
                // A direction that was certified also restarts its continuation. primaryFeasible
                // is false, so no recovery search is queued.
                if (previouslyCertified[i]) recoverFromCurrent(i, requested, time, false);
                if (trace != null && before != restarts[i]) trace.restartReason = "solver_failed";
                previouslyCertified[i] = false;
            }
        }
        return lastResult = new Result(values[0], values[1], queries, optimizations);
    }

    private static String failureDescription(RuntimeException failed) {
        // Only the two named IllegalStateException messages are kept, after the simple class name.
        // Every other message is dropped.
        String type = failed.getClass().getSimpleName();
        if (failed instanceof IllegalStateException) {
            String reason = failed.getMessage();
            if ("reversal_policy_not_executable".equals(reason) || "axial_no_executable_candidate".equals(reason)) {
                return type + ":" + reason;
            }
        }
        return type;
    }

    /** Restarts the direction's continuation from the full request after a lost certificate. */
    private void recoverFromCurrent(int direction, double requested, double time, boolean primaryFeasible) {
        // The OR keeps a queued recovery search until a SEARCH clears it.
        recoverySearchPending[direction] |= primaryFeasible;
        // A restart already pending at the full request with burst left is not counted again.
        if (restartPending[direction] && numericTarget[direction] == requested && burst[direction] > 0) return;
        burst[direction] = BURST_ROUNDS;
        restartPending[direction] = true;
        numericTarget[direction] = requested;
        increment[direction] = 0.05;
        stalled[direction] = unproductive[direction] = quiet[direction] = 0;
        restarts[direction]++;
        lastRestart[direction] = time;
    }

    /**
     * Copies the allocation's force, torque and thruster arrays, so the stored seed shares none of
     * them with the candidate. Controls, jacobian and sail coefficients are passed as the same
     * references.
     */
    private static TorquePriorityAllocation.ControlledResult snapshot(
            TorquePriorityAllocation.ControlledResult candidate) {
        AllocationResult a = candidate.allocation();
        AllocationResult copied = new AllocationResult(
                Arrays.stream(a.thrusterForces()).map(force -> force.clone()).toArray(double[][]::new),
                a.actualForce().clone(), a.actualTorque().clone(), a.targetForce().clone(), a.targetTorque().clone());
        return new TorquePriorityAllocation.ControlledResult(copied, candidate.controls(), candidate.jacobian(), candidate.sailCoefficients());
    }

    public static double response(double[] current, double[] candidate, double[] rates, boolean[] owned, double delay) {
        // Arrays of different lengths give an infinite response.
        if (current.length != candidate.length || current.length != rates.length || current.length != owned.length) return Double.POSITIVE_INFINITY;
        double response = Math.max(0, delay);
        for (int i = 0; i < current.length; i++) {
            double travel = Math.abs(candidate[i] - current[i]);
            if (travel <= 1e-8) continue;
            // A channel that must move but is not owned, or has no finite positive rate, makes the
            // move impossible, so the result is infinite.
            if (!owned[i] || !Double.isFinite(rates[i]) || rates[i] <= 0) return Double.POSITIVE_INFINITY;
            // Response is the slowest moving channel plus delay. Example: delay 0.05 and travel
            // 0.3 at rate 2 give 0.25 s. Channels moving no more than 1e-8 are skipped.
            response = Math.max(response, delay + travel / rates[i]);
        }
        return response;
    }
}
