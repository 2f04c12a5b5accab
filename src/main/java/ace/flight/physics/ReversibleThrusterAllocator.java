/*
 * Splits thrust among thrusters where a forward slot and a reverse slot share a linked index, so
 * that each such pair ends up pushing one way or not at all. solve runs a base allocation and
 * picks a direction for each firing pair. The pick uses a neutral band and a switch threshold,
 * both taken as fractions of the pair's larger capacity. solve then re-solves with the unpicked
 * side capped at zero, keeps closing pairs that land in the neutral band, and zeroes the weaker
 * side of any pair still firing both ways. With rememberDirections set, it stores each pick by
 * linked index for the next call. DirectionPolicy freezes the same pairing and the stored
 * directions at one moment. Callers use it to cap capacities, close neutral pairs, check a
 * candidate result and get per-pair diagnostics. rememberedDirections is the only mutable state,
 * shared by solve and snapshotPolicy and cleared by reset.
 */
package ace.flight.physics;

import ace.flight.api.FCCThrustCapacity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.joml.Vector3d;

/**
 * Each instance keeps its own remembered directions, so with rememberDirections set, the result of
 * solve depends on earlier calls to the same instance.
 */
public final class ReversibleThrusterAllocator {
    /**
     * A pair is neutral when its larger side force is below 4% of the larger of its two
     * capacities. For capacities 1000 and 800 the band ends at 40.
     */
    private static final double NEUTRAL_FRACTION = 0.04;
    /**
     * Turning away from a remembered direction needs at least 65% of the larger capacity, which is
     * 650 for a capacity of 1000. Between 40 and 650, a pair that wants to flip stays neutral.
     */
    private static final double SWITCH_FRACTION = 0.65;
    /**
     * Forces at or below this count as not firing, and the same amount is added as slack to every
     * capacity check.
     */
    private static final double DIRECTION_FORCE_TOLERANCE = 1.0e-6;

    /**
     * Indexed by linked index: +1 means forward, -1 means reverse, 0 means none yet. Indices
     * outside the array read as 0.
     */
    private int[] rememberedDirections = new int[0];

    /**
     * A forward slot and a reverse slot with equal linkedIndex form a pair, and reverse() tells
     * the sides apart. Only the first reverse slot found for a linked index is paired.
     */
    public interface Slot {
        int linkedIndex();

        boolean reverse();

        /**
         * When true, requiresSwitch is false for the pair, so the direction may flip as soon as
         * the force leaves the neutral band.
         */
        default boolean bypassReversalSwitchThreshold() {
            return false;
        }

        default double[] forcePlaneNormal() {
            return null;
        }

    }

    /**
     * After this, every pair reads a previous direction of 0 until solve with rememberDirections
     * resizes the array, and the new entries start at 0.
     */
    public void reset() {
        this.rememberedDirections = new int[0];
    }

    /**
     * Pairs each forward slot with the first reverse slot of the same linked index and skips
     * forward slots that have none. The previous direction is read from memory whether or not
     * later calls remember directions. Each capacity is checked in the constructor.
     */
    public DirectionPolicy snapshotPolicy(List<? extends Slot> activeSlots, double[] maximumForces) {
        if (activeSlots.size() != maximumForces.length) {
            throw new IllegalArgumentException("reversal_slot_count");
        }
        ArrayList<DirectionPair> pairs = new ArrayList<>();
        for (int i = 0; i < activeSlots.size(); i++) {
            Slot slot = activeSlots.get(i);
            if (slot.reverse()) {
                continue;
            }
            int reverseIndex = findSlot(activeSlots, slot.linkedIndex(), true);
            if (reverseIndex < 0) {
                continue;
            }
            // A negative or out-of-range linked index yields a previous direction of 0, which
            // turns off the switch hysteresis for that pair.
            int previous = slot.linkedIndex() >= 0 && slot.linkedIndex() < this.rememberedDirections.length
                    ? this.rememberedDirections[slot.linkedIndex()] : 0;
            pairs.add(new DirectionPair(i, reverseIndex, previous, slot.bypassReversalSwitchThreshold()));
        }
        // The stored directions are copied into the pairs now, so later solve calls do not change
        // this policy.
        return new DirectionPolicy(maximumForces, List.copyOf(pairs));
    }

    /**
     * forward and reverse are positions in the active-slot list and so also in the force and
     * capacity arrays. previous is the remembered sign at snapshot time.
     */
    private record DirectionPair(int forward, int reverse, int previous, boolean bypassSwitch) {
    }

    /**
     * Read-only view of one pairing and one set of capacities. Its methods never touch the
     * allocator's memory.
     */
    public static final class DirectionPolicy {
        private final double[] maximumForces;
        private final List<DirectionPair> pairs;

        private DirectionPolicy(double[] maximumForces, List<DirectionPair> pairs) {
            // Cloned so the caller's array can change without affecting the policy. A capacity
            // that FCCThrustCapacity.valid rejects makes construction throw.
            this.maximumForces = maximumForces.clone();
            for (double capacity : this.maximumForces) {
                if (!FCCThrustCapacity.valid(capacity)) {
                    throw new IllegalArgumentException("reversal_capacity");
                }
            }
            this.pairs = pairs;
        }

        /**
         * True when at least one forward slot found a reverse partner.
         */
        public boolean reversible() {
            return !this.pairs.isEmpty();
        }

        public double[] capacities() {
            // Returns a copy so callers cannot alter the stored maximums.
            return this.maximumForces.clone();
        }

        int pairCount() {
            return this.pairs.size();
        }

        /**
         * Either side of a pair may be capped to zero by constrain or closeNeutral, so every
         * paired slot must have a minimum force within 0 to 1e-9 and no delay. Length mismatches
         * return false instead of throwing.
         */
        public boolean supports(double[] minimumForces, boolean[] delayed) {
            if (minimumForces.length != this.maximumForces.length || delayed.length != this.maximumForces.length) {
                return false;
            }
            for (DirectionPair pair : this.pairs) {
                if (!fullyStoppable(minimumForces[pair.forward()])
                        || !fullyStoppable(minimumForces[pair.reverse()])
                        || delayed[pair.forward()]
                        || delayed[pair.reverse()]) {
                    return false;
                }
            }
            return true;
        }

        private static boolean fullyStoppable(double minimum) {
            // NaN, infinite and negative minimums all fail.
            return Double.isFinite(minimum) && minimum >= 0.0 && minimum <= 1.0e-9;
        }

        /**
         * Zeroes the capacity of the unpicked side of each pair, and of both sides when the pick
         * is 0. Idle pairs are not skipped here: with bounded capacities, zero forces fall inside
         * the neutral band and both sides close. With an unbounded side, the tie picks forward and
         * only reverse closes.
         */
        public double[] constrain(AllocationResult candidate) {
            double[][] forces = checkedForces(candidate);
            double[] capacities = this.maximumForces.clone();
            for (DirectionPair pair : this.pairs) {
                int direction = ReversibleThrusterAllocator.selectedDirection(
                        forceMagnitude(forces, pair.forward()), forceMagnitude(forces, pair.reverse()),
                        this.maximumForces[pair.forward()], this.maximumForces[pair.reverse()],
                        pair.previous(), pair.bypassSwitch());
                if (direction <= 0) {
                    capacities[pair.forward()] = 0.0;
                }
                if (direction >= 0) {
                    capacities[pair.reverse()] = 0.0;
                }
            }
            return capacities;
        }

        // Returns null when no pair had to be closed.
        double[] closeNeutral(AllocationResult candidate, double[] capacities) {
            if (capacities.length != this.maximumForces.length) {
                throw new IllegalArgumentException("reversal_capacity_count");
            }
            double[][] forces = checkedForces(candidate);
            double[] closed = null;
            for (DirectionPair pair : this.pairs) {
                if (capacities[pair.forward()] == 0.0 && capacities[pair.reverse()] == 0.0) {
                    continue;
                }
                double forward = forceMagnitude(forces, pair.forward());
                double reverse = forceMagnitude(forces, pair.reverse());
                // An idle pair gives no evidence of a direction, so it is left open.
                if (forward <= DIRECTION_FORCE_TOLERANCE && reverse <= DIRECTION_FORCE_TOLERANCE) {
                    continue;
                }
                int direction = ReversibleThrusterAllocator.selectedDirection(forward, reverse,
                        this.maximumForces[pair.forward()], this.maximumForces[pair.reverse()],
                        pair.previous(), pair.bypassSwitch());
                if (direction != 0) {
                    continue;
                }
                if (closed == null) {
                    closed = capacities.clone();
                }
                closed[pair.forward()] = 0.0;
                closed[pair.reverse()] = 0.0;
            }
            return closed;
        }

        /**
         * True only when every pair passes the private check below. A capacity length mismatch
         * returns false, but a force count mismatch throws from checkedForces.
         */
        public boolean allows(AllocationResult candidate, double[] capacities) {
            if (capacities.length != this.maximumForces.length) {
                return false;
            }
            double[][] forces = checkedForces(candidate);
            for (DirectionPair pair : this.pairs) {
                double forward = forceMagnitude(forces, pair.forward());
                double reverse = forceMagnitude(forces, pair.reverse());
                if (!allows(pair, forward, reverse, capacities)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A positive residual marks a violation: a force above capacity plus tolerance, or
         * overlapResidual above zero when both sides fire. A margin is NaN when its threshold does
         * not apply.
         */
        public record ReversalCheck(
                int forwardSlot,
                int reverseSlot,
                double forwardMagnitude,
                double reverseMagnitude,
                double forwardCapacity,
                double reverseCapacity,
                double forwardCapacityResidual,
                double reverseCapacityResidual,
                double overlapResidual,
                boolean idle,
                int previousDirection,
                int dominantDirection,
                int selectedDirection,
                boolean bypassSwitch,
                double neutralMargin,
                double switchMargin,
                boolean passed) {
        }

        /**
         * Gives one check per pair in pairing order, using the same rules as allows plus the
         * numbers behind them.
         */
        public List<ReversalCheck> diagnosticChecks(AllocationResult candidate, double[] capacities) {
            if (capacities.length != this.maximumForces.length) {
                throw new IllegalArgumentException("reversal_capacity_count");
            }
            double[][] forces = checkedForces(candidate);
            ArrayList<ReversalCheck> checks = new ArrayList<>(this.pairs.size());
            for (DirectionPair pair : this.pairs) {
                int forwardSlot = pair.forward();
                int reverseSlot = pair.reverse();
                double forward = forceMagnitude(forces, forwardSlot);
                double reverse = forceMagnitude(forces, reverseSlot);
                double forwardMaximum = this.maximumForces[forwardSlot];
                double reverseMaximum = this.maximumForces[reverseSlot];
                // Reports the tighter of the passed and maximum capacity. Unbounded values map to
                // infinity so that Math.min keeps the bounded one.
                double forwardCapacity =
                        Math.min(diagnosticCapacity(capacities[forwardSlot]), diagnosticCapacity(forwardMaximum));
                double reverseCapacity =
                        Math.min(diagnosticCapacity(capacities[reverseSlot]), diagnosticCapacity(reverseMaximum));
                double magnitude = Math.max(forward, reverse);
                boolean idle = magnitude <= DIRECTION_FORCE_TOLERANCE;
                // A NaN magnitude is neither idle nor active, because NaN <= tolerance is false
                // and isFinite is false.
                boolean active = !idle && Double.isFinite(magnitude);
                // Ties count as forward, as in selectedDirection.
                int dominant = active ? (forward >= reverse ? 1 : -1) : 0;
                int selected = active
                        ? selectedDirection(forward, reverse, forwardMaximum, reverseMaximum,
                        pair.previous(), pair.bypassSwitch())
                        : 0;
                boolean directionalGate = active && usesDirectionThresholds(forwardMaximum, reverseMaximum);
                double maximumCapacity = Math.max(forwardMaximum, reverseMaximum);
                // A negative margin means the pair is inside the neutral band. For a larger
                // capacity of 1000 and a force of 30, the margin is 30 - 40 = -10.
                double neutralMargin = directionalGate
                        ? magnitude - maximumCapacity * NEUTRAL_FRACTION
                        : Double.NaN;
                // Only set when a pending flip from the previous direction must clear the switch
                // threshold. A negative value means the pair is held neutral.
                double switchMargin = directionalGate
                        && requiresSwitch(dominant, pair.previous(), pair.bypassSwitch())
                        ? magnitude - maximumCapacity * SWITCH_FRACTION
                        : Double.NaN;
                boolean passed = allows(pair, forward, reverse, capacities);
                checks.add(new ReversalCheck(forwardSlot, reverseSlot, forward, reverse,
                        forwardCapacity, reverseCapacity,
                        forward - (forwardCapacity + DIRECTION_FORCE_TOLERANCE),
                        reverse - (reverseCapacity + DIRECTION_FORCE_TOLERANCE),
                        Math.min(forward, reverse) - DIRECTION_FORCE_TOLERANCE,
                        idle, pair.previous(), dominant, selected, pair.bypassSwitch(),
                        neutralMargin, switchMargin, passed));
            }
            return List.copyOf(checks);
        }

        /**
         * Both sides must fit both the given and the maximum capacity. An idle pair passes and a
         * pair firing on both sides fails. Otherwise the firing side must match the picked
         * direction, so a neutral pick with one side firing fails. For example, forward 30 with a
         * larger capacity of 1000 gives 30 < 40, so the pick is 0 and the check fails.
         */
        private boolean allows(DirectionPair pair, double forward, double reverse, double[] capacities) {
            if (!withinCapacity(forward, capacities[pair.forward()])
                    || !withinCapacity(reverse, capacities[pair.reverse()])
                    || !withinCapacity(forward, this.maximumForces[pair.forward()])
                    || !withinCapacity(reverse, this.maximumForces[pair.reverse()])) {
                return false;
            }
            if (forward <= DIRECTION_FORCE_TOLERANCE && reverse <= DIRECTION_FORCE_TOLERANCE) {
                return true;
            }
            if (forward > DIRECTION_FORCE_TOLERANCE && reverse > DIRECTION_FORCE_TOLERANCE) {
                return false;
            }
            int selected = ReversibleThrusterAllocator.selectedDirection(forward, reverse,
                    this.maximumForces[pair.forward()], this.maximumForces[pair.reverse()],
                    pair.previous(), pair.bypassSwitch());
            return selected > 0 ? reverse <= DIRECTION_FORCE_TOLERANCE
                    : selected < 0 && forward <= DIRECTION_FORCE_TOLERANCE;
        }

        private static double diagnosticCapacity(double capacity) {
            return FCCThrustCapacity.isUnbounded(capacity) ? Double.POSITIVE_INFINITY : capacity;
        }

        /**
         * A NaN or infinite magnitude fails, an invalid capacity fails, and an unbounded capacity
         * accepts any finite magnitude.
         */
        private static boolean withinCapacity(double magnitude, double capacity) {
            return Double.isFinite(magnitude) && FCCThrustCapacity.valid(capacity)
                    && (FCCThrustCapacity.isUnbounded(capacity)
                    || magnitude <= capacity + DIRECTION_FORCE_TOLERANCE);
        }

        /**
         * Throws rather than returning false, even when called from allows. Each force vector
         * needs at least three components for forceMagnitude.
         */
        private double[][] checkedForces(AllocationResult candidate) {
            double[][] forces = candidate.thrusterForces();
            if (forces.length != this.maximumForces.length) {
                throw new IllegalArgumentException("reversal_force_count");
            }
            for (double[] force : forces) {
                if (force == null || force.length < 3) {
                    throw new IllegalArgumentException("reversal_force_vector");
                }
            }
            return forces;
        }
    }

    /**
     * Overloads fill in defaults one at a time and end in the full form: BALANCED priority, no
     * samples, no wrench correction, no support axis, no ground constraint.
     */
    public AllocationResult solve(double[][] momentArms, double[][] nozzleDirections, double[] maximumForces,
            double[] halfAngles, double[] targetForce, double[] targetTorque, double lambda,
            double fuelSparsity, List<? extends Slot> activeSlots, boolean rememberDirections,
            int linkedThrusterCount) {
        return solve(momentArms, nozzleDirections, maximumForces, halfAngles, targetForce, targetTorque,
                lambda, fuelSparsity, activeSlots, rememberDirections, linkedThrusterCount,
                AllocationPriority.BALANCED, null);
    }

    public AllocationResult solve(double[][] momentArms, double[][] nozzleDirections, double[] maximumForces,
            double[] halfAngles, double[] targetForce, double[] targetTorque, double lambda,
            double fuelSparsity, List<? extends Slot> activeSlots, boolean rememberDirections,
            int linkedThrusterCount, AllocationPriority priority,
            java.util.List<IntegratedSailAerodynamics.Sample> samples) {
        return solve(momentArms, nozzleDirections, maximumForces, halfAngles, targetForce, targetTorque,
                lambda, fuelSparsity, activeSlots, rememberDirections, linkedThrusterCount, priority,
                samples, null);
    }

    public AllocationResult solve(double[][] momentArms, double[][] nozzleDirections, double[] maximumForces,
            double[] halfAngles, double[] targetForce, double[] targetTorque, double lambda,
            double fuelSparsity, List<? extends Slot> activeSlots, boolean rememberDirections,
            int linkedThrusterCount, AllocationPriority priority,
            java.util.List<IntegratedSailAerodynamics.Sample> samples,
            TorquePriorityAllocation.WrenchCorrection correction) {
        return solve(momentArms, nozzleDirections, maximumForces, halfAngles, targetForce, targetTorque,
                lambda, fuelSparsity, activeSlots, rememberDirections, linkedThrusterCount, priority,
                samples, correction, null);
    }

    public AllocationResult solve(double[][] momentArms, double[][] nozzleDirections, double[] maximumForces,
            double[] halfAngles, double[] targetForce, double[] targetTorque, double lambda,
            double fuelSparsity, List<? extends Slot> activeSlots, boolean rememberDirections,
            int linkedThrusterCount, AllocationPriority priority,
            java.util.List<IntegratedSailAerodynamics.Sample> samples,
            TorquePriorityAllocation.WrenchCorrection correction, Vector3d supportAxis) {
        return solve(momentArms, nozzleDirections, maximumForces, halfAngles, targetForce, targetTorque,
                lambda, fuelSparsity, activeSlots, rememberDirections, linkedThrusterCount, priority,
                samples, correction, supportAxis, null);
    }

    public AllocationResult solve(double[][] momentArms, double[][] nozzleDirections, double[] maximumForces,
            double[] halfAngles, double[] targetForce, double[] targetTorque, double lambda,
            double fuelSparsity, List<? extends Slot> activeSlots, boolean rememberDirections,
            int linkedThrusterCount, AllocationPriority priority,
            java.util.List<IntegratedSailAerodynamics.Sample> samples,
            TorquePriorityAllocation.WrenchCorrection correction, Vector3d supportAxis,
            GroundWrenchConstraint ground) {
        // The force-plane normals are computed once and reused for every allocation in this call.
        double[][] forcePlanes = ForcePlaneConstraint.normals(activeSlots);
        // The first allocation has no direction caps, so the solver shows which side of each pair
        // it prefers.
        AllocationResult initial = allocate(priority, samples, correction, momentArms, nozzleDirections,
                maximumForces, halfAngles, targetForce, targetTorque, lambda, fuelSparsity, forcePlanes,
                supportAxis, ground);
        if (rememberDirections) {
            // Must run before any previous direction is read, so that indices below
            // linkedThrusterCount are in range.
            ensureRememberedDirections(linkedThrusterCount);
        }

        // Pick one direction per forward/reverse pair and close the other side.
        double[] constrainedMaximumForces = null;
        // Pairs idle in the initial result keep both sides open for the next solve.
        double[][] initialForces = initial.thrusterForces();
        for (int i = 0; i < activeSlots.size(); i++) {
            Slot slot = activeSlots.get(i);
            if (slot.reverse()) {
                continue;
            }
            int reverseIndex = findSlot(activeSlots, slot.linkedIndex(), true);
            if (reverseIndex < 0) {
                continue;
            }
            double forwardMagnitude = forceMagnitude(initialForces, i);
            double reverseMagnitude = forceMagnitude(initialForces, reverseIndex);
            if (forwardMagnitude <= DIRECTION_FORCE_TOLERANCE
                    && reverseMagnitude <= DIRECTION_FORCE_TOLERANCE) {
                continue;
            }
            // Without rememberDirections the previous sign is 0, so only the neutral band applies
            // and no switch hysteresis.
            int previousSign = rememberDirections && slot.linkedIndex() >= 0
                    && slot.linkedIndex() < this.rememberedDirections.length
                    ? this.rememberedDirections[slot.linkedIndex()] : 0;
            int selectedSign = selectedDirection(
                    forwardMagnitude, reverseMagnitude, maximumForces[i], maximumForces[reverseIndex],
                    previousSign, slot.bypassReversalSwitchThreshold());
            // Cloned lazily. When no pair fires, this stays null and the initial result is reused
            // without a second allocate call.
            if (constrainedMaximumForces == null) {
                constrainedMaximumForces = maximumForces.clone();
            }
            if (selectedSign > 0) {
                constrainedMaximumForces[reverseIndex] = 0.0;
            } else if (selectedSign < 0) {
                constrainedMaximumForces[i] = 0.0;
            } else {
                // A neutral pick closes both sides, so the re-solve must cover that share of the
                // wrench with other thrusters.
                constrainedMaximumForces[i] = 0.0;
                constrainedMaximumForces[reverseIndex] = 0.0;
            }
        }

        // Re-solves against the capped capacities. The rest of the call checks this result.
        AllocationResult result = constrainedMaximumForces == null ? initial : allocate(priority, samples,
                correction, momentArms, nozzleDirections, constrainedMaximumForces, halfAngles,
                targetForce, targetTorque, lambda, fuelSparsity, forcePlanes, supportAxis, ground);
        // Re-solve while pairs keep landing in the neutral band, closing them fully.
        for (int pass = 0; pass < activeSlots.size(); pass++) {
            // Passes are bounded by the slot count. Each changing pass closes at least one more
            // pair and closed pairs never reopen, so the loop ends early once nothing changes.
            boolean changed = false;
            for (int i = 0; i < activeSlots.size(); i++) {
                Slot slot = activeSlots.get(i);
                if (slot.reverse()) {
                    continue;
                }
                int reverseIndex = findSlot(activeSlots, slot.linkedIndex(), true);
                if (reverseIndex < 0) {
                    continue;
                }
                double forward = forceMagnitude(result.thrusterForces(), i);
                double reverse = forceMagnitude(result.thrusterForces(), reverseIndex);
                if (forward <= DIRECTION_FORCE_TOLERANCE
                        && reverse <= DIRECTION_FORCE_TOLERANCE) {
                    continue;
                }
                int previous = rememberDirections && slot.linkedIndex() >= 0
                        && slot.linkedIndex() < this.rememberedDirections.length
                        ? this.rememberedDirections[slot.linkedIndex()] : 0;
                // Thresholds use the original maximums, not the capped ones, so the neutral band
                // stays relative to full capacity across passes.
                int direction = selectedDirection(forward, reverse, maximumForces[i],
                        maximumForces[reverseIndex], previous, slot.bypassReversalSwitchThreshold());
                if (direction != 0) {
                    continue;
                }
                if (constrainedMaximumForces == null) {
                    constrainedMaximumForces = maximumForces.clone();
                }
                // A pair already capped on both sides is not counted as a change, which keeps a
                // fully closed pair from forcing endless re-solves.
                if (constrainedMaximumForces[i] == 0.0 && constrainedMaximumForces[reverseIndex] == 0.0) {
                    continue;
                }
                constrainedMaximumForces[i] = 0.0;
                constrainedMaximumForces[reverseIndex] = 0.0;
                changed = true;
            }
            if (!changed) {
                break;
            }
            result = allocate(priority, samples, correction, momentArms, nozzleDirections,
                    constrainedMaximumForces, halfAngles, targetForce, targetTorque, lambda,
                    fuelSparsity, forcePlanes, supportAxis, ground);
        }
        // Pairs left open because they were idle earlier can fire on both sides after a re-solve.
        // This step removes that without another solve, so the achieved wrench may move away from
        // the target.
        result = enforceMutualExclusion(result, activeSlots, momentArms);
        if (rememberDirections) {
            // Updates memory from the final forces. Pairs with an unbounded side are skipped
            // because they have no thresholds, and a neutral pick keeps the old sign.
            for (int i = 0; i < activeSlots.size(); i++) {
                Slot slot = activeSlots.get(i);
                if (!slot.reverse() && slot.linkedIndex() >= 0
                        && slot.linkedIndex() < this.rememberedDirections.length) {
                    int reverseIndex = findSlot(activeSlots, slot.linkedIndex(), true);
                    if (reverseIndex < 0 || FCCThrustCapacity.isUnbounded(maximumForces[i])
                            || FCCThrustCapacity.isUnbounded(maximumForces[reverseIndex])) {
                        continue;
                    }
                    int selected = selectedDirection(forceMagnitude(result.thrusterForces(), i),
                            forceMagnitude(result.thrusterForces(), reverseIndex),
                            maximumForces[i], maximumForces[reverseIndex],
                            this.rememberedDirections[slot.linkedIndex()],
                            slot.bypassReversalSwitchThreshold());
                    if (selected != 0) {
                        this.rememberedDirections[slot.linkedIndex()] = selected;
                    }
                }
            }
        }
        return result;
    }

    // 1 = forward, -1 = reverse, 0 = neutral (below threshold or switch not yet allowed).
    private static int selectedDirection(
            double forwardMagnitude, double reverseMagnitude,
            double forwardCapacity, double reverseCapacity,
            int previousSign, boolean bypassSwitch) {
        // Ties pick forward, so an all-zero pair without thresholds reads as forward.
        int candidateSign = forwardMagnitude >= reverseMagnitude ? 1 : -1;
        double maximumCapacity = Math.max(forwardCapacity, reverseCapacity);
        // When a side is unbounded or both capacities are effectively zero, there is no band and
        // the stronger side always wins.
        if (!usesDirectionThresholds(forwardCapacity, reverseCapacity)) {
            return candidateSign;
        }
        double magnitude = Math.max(forwardMagnitude, reverseMagnitude);
        // With a larger capacity of 1000, a force of 39 is neutral and a force of 40 passes this
        // check.
        if (magnitude < maximumCapacity * NEUTRAL_FRACTION) {
            return 0;
        }
        // With previous +1, a larger capacity of 1000 and a reverse force of 500, the switch is
        // required and 500 < 650, so the result is 0. At 700 the result is -1.
        return requiresSwitch(candidateSign, previousSign, bypassSwitch)
                && magnitude < maximumCapacity * SWITCH_FRACTION ? 0 : candidateSign;
    }

    private static boolean usesDirectionThresholds(double forwardCapacity, double reverseCapacity) {
        // Thresholds apply only when the larger capacity exceeds 1e-9 and neither side is
        // unbounded.
        return Math.max(forwardCapacity, reverseCapacity) > 1.0e-9
                && !FCCThrustCapacity.isUnbounded(forwardCapacity)
                && !FCCThrustCapacity.isUnbounded(reverseCapacity);
    }

    private static boolean requiresSwitch(int candidateSign, int previousSign, boolean bypassSwitch) {
        // A switch is pending only when a previous direction exists, differs from the candidate
        // and the slot does not bypass the threshold.
        return !bypassSwitch && previousSign != 0 && candidateSign != previousSign;
    }

    /**
     * The ground constraint takes precedence: that branch uses neither priority nor supportAxis.
     * Without ground, a support axis adds a support solve after the full allocation.
     */
    private static AllocationResult allocate(AllocationPriority priority,
            List<IntegratedSailAerodynamics.Sample> samples,
            TorquePriorityAllocation.WrenchCorrection correction,
            double[][] arms, double[][] directions, double[] capacities, double[] cones,
            double[] force, double[] torque, double lambda, double sparsity,
            double[][] forcePlanes, Vector3d supportAxis, GroundWrenchConstraint ground) {
        if (ground != null) {
            // The correction's wrench at zero thruster force is subtracted from the target so the
            // linear seed solves only for the remainder.
            SymmetricSailFlapAllocation.Wrench atRest = correction == null
                    ? SymmetricSailFlapAllocation.Wrench.zero()
                    : correction.predict(new double[arms.length][3]);
            double[] f = {force[0] - atRest.force().x, force[1] - atRest.force().y, force[2] - atRest.force().z};
            double[] t = {torque[0] - atRest.torque().x, torque[1] - atRest.torque().y, torque[2] - atRest.torque().z};
            AllocationResult seed = ThrusterAllocation.solveWrenchPriority(
                    arms, directions, capacities, cones, f, t, lambda, sparsity, forcePlanes);
            // The ground solver gets the full target and the seed. A null sample list becomes one
            // null per thruster.
            return TorquePriorityAllocation.solveGround(
                    samples == null ? Collections.nCopies(arms.length, null) : samples,
                    arms, directions, capacities, cones, force, torque, seed,
                    AllocationBudget.current(), correction, forcePlanes, ground);
        }
        AllocationResult full = allocateFull(
                priority, samples, correction, arms, directions, capacities, cones, force, torque,
                lambda, sparsity, forcePlanes);
        if (supportAxis == null) {
            return full;
        }
        // For BALANCED without a correction, allocateFull returns the linear seed alone, so the
        // coupled solve is added here when at least one sample is present.
        if (correction == null && priority == AllocationPriority.BALANCED
                && samples != null && samples.stream().anyMatch(Objects::nonNull)) {
            full = TorquePriorityAllocation.solveCoupled(samples, arms, directions, capacities, cones,
                    force, torque, full, AllocationBudget.current(), priority, null, forcePlanes);
        }
        return TorquePriorityAllocation.solveSupport(samples == null
                ? Collections.nCopies(arms.length, null) : samples,
                arms, directions, capacities, cones, force, torque, full, AllocationBudget.current(),
                priority, correction, forcePlanes, supportAxis, true);
    }

    /**
     * With a correction, the allocation runs in three stages, each seeding the next. Without one,
     * BALANCED returns the linear seed and other priorities refine it with
     * TorquePriorityAllocation.solve.
     */
    private static AllocationResult allocateFull(AllocationPriority priority,
            List<IntegratedSailAerodynamics.Sample> samples,
            TorquePriorityAllocation.WrenchCorrection correction,
            double[][] arms, double[][] directions, double[] capacities, double[] cones,
            double[] force, double[] torque, double lambda, double sparsity,
            double[][] forcePlanes) {
        if (correction != null) {
            List<IntegratedSailAerodynamics.Sample> aerodynamicSamples = samples == null
                    ? Collections.nCopies(arms.length, null)
                    : samples;
            // Predicting with all-zero forces gives the correction's wrench at rest.
            SymmetricSailFlapAllocation.Wrench atRest = correction.predict(new double[arms.length][3]);
            double[] f = {force[0] - atRest.force().x, force[1] - atRest.force().y, force[2] - atRest.force().z};
            double[] t = {torque[0] - atRest.torque().x, torque[1] - atRest.torque().y, torque[2] - atRest.torque().z};
            AllocationResult linearSeed = ThrusterAllocation.solveWrenchPriority(
                    arms, directions, capacities, cones, f, t, lambda, sparsity, forcePlanes);
            // The static stage solves the offset target without the correction. The final stage
            // then includes the correction and solves for the full target.
            AllocationResult staticSeed = TorquePriorityAllocation.solveCoupled(
                    aerodynamicSamples, arms, directions, capacities, cones, f, t, linearSeed,
                    AllocationBudget.current(), priority, null, forcePlanes);
            return TorquePriorityAllocation.solveCoupled(
                    aerodynamicSamples, arms, directions, capacities, cones, force, torque, staticSeed,
                    AllocationBudget.current(), priority, correction, forcePlanes);
        }
        AllocationResult seed = ThrusterAllocation.solveWrenchPriority(
                arms, directions, capacities, cones, force, torque, lambda, sparsity, forcePlanes);
        return priority == AllocationPriority.BALANCED ? seed
                : TorquePriorityAllocation.solve(
                samples == null ? Collections.nCopies(arms.length, null) : samples,
                arms, directions, capacities, cones, force, torque, seed,
                AllocationBudget.current(), forcePlanes);
    }

    // Zeroes the weaker side of any pair where both sides still fire, then recomputes the wrench.
    static AllocationResult enforceMutualExclusion(AllocationResult result,
                                                   List<? extends Slot> activeSlots, double[][] momentArms) {
        // Copies the first three components of each force into new arrays, so the input result's
        // arrays stay unchanged.
        double[][] source = result.thrusterForces();
        double[][] forces = new double[source.length][3];
        for (int i = 0; i < source.length; i++) {
            System.arraycopy(source[i], 0, forces[i], 0, 3);
        }
        for (int i = 0; i < activeSlots.size(); i++) {
            Slot slot = activeSlots.get(i);
            if (slot.reverse()) continue;
            int revIdx = findSlot(activeSlots, slot.linkedIndex(), true);
            if (revIdx < 0) continue;
            double mag = forceMagnitude(forces, i);
            double revMag = forceMagnitude(forces, revIdx);
            // Only pairs with both sides above tolerance are touched.
            if (mag <= DIRECTION_FORCE_TOLERANCE || revMag <= DIRECTION_FORCE_TOLERANCE) continue;
            // Ties zero the reverse side.
            int zeroIdx = mag >= revMag ? revIdx : i;
            forces[zeroIdx][0] = 0.0;
            forces[zeroIdx][1] = 0.0;
            forces[zeroIdx][2] = 0.0;
        }
        // Rebuilds the achieved wrench: the sum of forces and the sum of arm cross force over all
        // thrusters. The targets are carried over from the input.
        double[] actualForce = new double[3];
        double[] actualTorque = new double[3];
        for (int i = 0; i < forces.length; i++) {
            double force0 = forces[i][0];
            double force1 = forces[i][1];
            double force2 = forces[i][2];
            actualForce[0] += force0;
            actualForce[1] += force1;
            actualForce[2] += force2;
            double arm0 = momentArms[i][0];
            double arm1 = momentArms[i][1];
            double arm2 = momentArms[i][2];
            // Components of the cross product r × F.
            actualTorque[0] += arm1 * force2 - arm2 * force1;
            actualTorque[1] += arm2 * force0 - arm0 * force2;
            actualTorque[2] += arm0 * force1 - arm1 * force0;
        }
        return new AllocationResult(forces, actualForce, actualTorque,
                result.targetForce(), result.targetTorque());
    }

    /**
     * Keeps the leading entries and fills new ones with 0. Growing [1, -1] to size 4 gives [1, -1,
     * 0, 0], and shrinking drops the entries past the new size.
     */
    private void ensureRememberedDirections(int size) {
        if (this.rememberedDirections.length == size) {
            return;
        }
        int[] next = new int[size];
        System.arraycopy(this.rememberedDirections, 0, next, 0, Math.min(this.rememberedDirections.length, next.length));
        this.rememberedDirections = next;
    }

    /**
     * Linear scan that returns the first match, or -1 when no slot has that linked index and side.
     */
    private static int findSlot(List<? extends Slot> activeSlots, int linkedIndex, boolean reverse) {
        for (int i = 0; i < activeSlots.size(); i++) {
            Slot slot = activeSlots.get(i);
            if (slot.linkedIndex() == linkedIndex && slot.reverse() == reverse) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An index outside the array counts as zero force. Only the first three components are used.
     */
    private static double forceMagnitude(double[][] forces, int index) {
        if (index < 0 || index >= forces.length) {
            return 0.0;
        }
        double[] force = forces[index];
        return Math.sqrt(force[0] * force[0] + force[1] * force[1] + force[2] * force[2]);
    }
}
