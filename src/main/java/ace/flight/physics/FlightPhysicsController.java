/*
 * Collects the server-side pieces of the flight-body physics. It looks up per-body mass-property
 * overrides and reads inertia tensors. It splits a demanded body-frame force and torque across the
 * thrusters: reversible thrusters become two opposed slots for the solvers, and the slot forces
 * are summed back per thruster. It also keeps a list of hooks that run in the order they were
 * added after each physics step.
 */
package ace.flight.physics;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;

/**
 * Server-side physics control of flight bodies: the lookup of a body's mass-property override (nothing in
 * the tree registers one), the thrust allocation a flight computer runs each physics step, and the hooks
 * that run after that step.
 */
public final class FlightPhysicsController {
    // Weak keys, so a body that is gone takes its override with it.
    private static final Map<Object, BodyStateOverride> OVERRIDES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * A copy-on-write list lets hooks be added while the list is being run; a run walks a snapshot
     * taken when it starts.
     */
    private static final List<StepHook> STEP_HOOKS = new CopyOnWriteArrayList<>();

    private FlightPhysicsController() {}

    /** Mass, center of mass and inertia tensor to use for a body instead of its own. */
    public record BodyStateOverride(Object body, double mass, Vector3d centerOfMass, Matrix3d inertiaTensor) {}

    /** The override registered for the body, or null. */
    public static BodyStateOverride getBodyStateOverride(Object body) {
        // A null body is not looked up and gives null.
        return body == null ? null : OVERRIDES.get(body);
    }

    /** The body's inertia tensor about its center of mass: the override, else the body's own mass data. */
    public static Matrix3dc getInertiaTensor(Object body) {
        // The tensor comes from the sample captured by CreativeMouseBodySample.capture, and a body
        // with no sample is an error rather than null.
        BodyStateOverride sample = CreativeMouseBodySample.capture(body);
        if (sample == null) {
            throw new IllegalStateException("No mass data for " + body);
        }
        return sample.inertiaTensor();
    }

    /** A flight computer as the step hooks see it. */
    public interface Computer {
        Level getLevel();

        BlockPos getBlockPos();

        boolean isSonicBoomEnabled();

        /** Body speed in m/s above which the body booms. */
        double getSonicBoomSpeedThreshold();

        double getSonicBoomVolumeMultiplier();
    }

    /** Runs after every physics step a flight computer makes on its body. */
    @FunctionalInterface
    public interface StepHook {
        void afterStep(Computer computer, ServerSubLevel subLevel, RigidBodyHandle handle, double dt);
    }

    public static void addStepHook(StepHook hook) {
        STEP_HOOKS.add(hook);
    }

    public static void runStepHooks(Computer computer, ServerSubLevel subLevel, RigidBodyHandle handle, double dt) {
        // A hook that throws stops the hooks after it for this step.
        for (StepHook hook : STEP_HOOKS) {
            hook.afterStep(computer, subLevel, handle, dt);
        }
    }

    /**
     * One thruster in body axes about the centre of mass: lever arm, unit force direction at rest,
     * capacity, cone half angle in degrees, whether it may also push the opposite way, and whether it may turn
     * round without reaching the allocator's switch threshold.
     */
    public record Thruster(double[] arm, double[] direction, double capacity, double halfAngleDeg,
            boolean reversible, boolean bypassReversalSwitchThreshold) {
    }

    /**
     * A slot is one pushing direction of a thruster. linkedIndex points back into the thruster
     * list, and reverse marks the negated direction of a pair.
     */
    private record Slot(int linkedIndex, boolean reverse, boolean bypassReversalSwitchThreshold)
            implements ReversibleThrusterAllocator.Slot {
    }

    /**
     * Allocates the demanded body-frame force and torque to the thrusters. Pairs of a reversible
     * thruster go through the reversible allocator, which remembers their directions; otherwise a
     * linear seed is refined by the torque-priority solver within the given iterations (BALANCED
     * stops at the seed). A support axis keeps that force axis apart, as a fixed wing does. The
     * result has one force per thruster.
     */
    public static AllocationResult allocate(ReversibleThrusterAllocator allocator, List<Thruster> thrusters,
            double[] force, double[] torque, AllocationPriority priority, int iterations, Vector3d supportAxis) {
        List<Slot> slots = new ArrayList<>();
        List<double[]> arms = new ArrayList<>();
        List<double[]> directions = new ArrayList<>();
        List<Double> capacities = new ArrayList<>();
        List<Double> cones = new ArrayList<>();
        boolean reversible = false;
        for (int i = 0; i < thrusters.size(); i++) {
            Thruster thruster = thrusters.get(i);
            // A reversible thruster becomes two slots pointing in opposite directions, with the
            // same arm, capacity and cone: thrusters [A reversible, B] give slots A+, A−, B.
            for (int side = 0; side < (thruster.reversible() ? 2 : 1); side++) {
                double sign = side == 0 ? 1.0 : -1.0;
                slots.add(new Slot(i, side == 1, thruster.bypassReversalSwitchThreshold()));
                arms.add(thruster.arm().clone());
                directions.add(new double[]{sign * thruster.direction()[0], sign * thruster.direction()[1],
                        sign * thruster.direction()[2]});
                capacities.add(thruster.capacity());
                cones.add(thruster.halfAngleDeg());
            }
            // A single reversible thruster sends the whole allocation through the reversible
            // allocator.
            reversible |= thruster.reversible();
        }
        int n = slots.size();
        double[][] armArray = arms.toArray(new double[n][]);
        double[][] directionArray = directions.toArray(new double[n][]);
        double[] capacityArray = capacities.stream().mapToDouble(Double::doubleValue).toArray();
        double[] coneArray = cones.stream().mapToDouble(Double::doubleValue).toArray();
        AllocationResult result;
        if (reversible) {
            // The allocator gets the slot list and the thruster count, so it can tie each pair
            // back to its thruster.
            result = allocator.solve(armArray, directionArray, capacityArray, coneArray, force, torque, 0.0, 0.0,
                    slots, true, thrusters.size(), priority, null, null, supportAxis);
        } else {
            // The seed is always computed, and it becomes the result when nothing refines it.
            AllocationResult seed = ThrusterAllocation.solveWrenchPriority(armArray, directionArray, capacityArray,
                    coneArray, force, torque, 0.0, 0.0, null);
            // No thruster here has a sail sample, so every slot gets null.
            List<IntegratedSailAerodynamics.Sample> samples = Collections.nCopies(n, null);
            if (n == 0) {
                result = seed;
            } else if (supportAxis != null) {
                result = TorquePriorityAllocation.solveSupport(samples, armArray, directionArray, capacityArray,
                        coneArray, force, torque, seed, iterations, priority, null, null, supportAxis);
            } else if (priority == AllocationPriority.TORQUE_PRIORITY) {
                result = TorquePriorityAllocation.solveCoupled(samples, armArray, directionArray, capacityArray,
                        coneArray, force, torque, seed, iterations, priority, null);
            } else {
                // Any priority other than TORQUE_PRIORITY without a support axis, such as
                // BALANCED, keeps the seed.
                result = seed;
            }
        }
        // Both sides of a pair add up to the thruster's one force.
        double[][] perThruster = new double[thrusters.size()][3];
        // The solvers must return slot forces in slot order. Both sides of a pair add into one
        // vector, so A+ pushing 3 and A− pushing 0 leaves A with 3.
        for (int s = 0; s < n; s++) {
            double[] slotForce = result.thrusterForces()[s];
            double[] sum = perThruster[slots.get(s).linkedIndex()];
            for (int k = 0; k < 3; k++) sum[k] += slotForce[k];
        }
        // The achieved and target wrench are taken over from the solver unchanged; only the
        // per-thruster forces are regrouped.
        return new AllocationResult(perThruster, result.actualForce(), result.actualTorque(),
                result.targetForce(), result.targetTorque());
    }
}
