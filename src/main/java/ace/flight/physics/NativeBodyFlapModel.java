/*
 * Splits flap and sail effectors across the rigid bodies that carry them and presents them as one
 * model. The constructor checks the ownership arrays, registers each integrated sail that may take
 * coefficient control, and builds one PostEngineFlapModel per body that owns flaps or a passive
 * sail. Angle arrays indexed by global model are sliced per group on the way in and scattered back
 * on the way out, while wrench queries sum the per-group results. All groups share one wrapped
 * pressure sampler that reads the mutable sail coefficient array, so changing the coefficients
 * changes every group's aerodynamics. allocateSails swaps candidate coefficients in during a sail
 * search and restores the previous array afterwards.
 */
package ace.flight.physics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/** 将独立渲染体上的风帆/尾翼快照装配为一个接触联立求解模型。 */
public final class NativeBodyFlapModel {
    /** {@code velocity} 是不含角速度项的刚体平动速度。 */
    public record Body(String id, Vector3d velocity, Vector3d omega, Vector3d rotationPoint,
        Vector3d center, Matrix3d inertia, double mass) {
        /**
         * Copies every vector and the inertia matrix before storing them, so later changes to the
         * caller's objects don't reach the record; only the four vectors are checked for finite
         * values, while inertia and mass are stored as given.
         */
        public Body(String id, Vector3d velocity, Vector3d omega, Vector3d rotationPoint,
            Vector3d center, Matrix3d inertia, double mass) {
            velocity = new Vector3d(velocity);
            omega = new Vector3d(omega);
            rotationPoint = new Vector3d(rotationPoint);
            center = new Vector3d(center);
            inertia = new Matrix3d(inertia);
            if (!velocity.isFinite() || !omega.isFinite()
                || !rotationPoint.isFinite() || !center.isFinite()) {
                throw new IllegalArgumentException("Invalid native airflow sample");
            }
            this.id = id;
            this.velocity = velocity;
            this.omega = omega;
            this.rotationPoint = rotationPoint;
            this.center = center;
            this.inertia = inertia;
            this.mass = mass;
        }

        /**
         * Accessors hand out fresh copies, so callers, including the group models built in the
         * constructor, can mutate what they receive without altering this body.
         */
        public Vector3d velocity() { return new Vector3d(velocity); }
        public Vector3d omega() { return new Vector3d(omega); }
        public Vector3d rotationPoint() { return new Vector3d(rotationPoint); }
        public Vector3d center() { return new Vector3d(center); }
        public Matrix3d inertia() { return new Matrix3d(inertia); }
    }

    /**
     * Negates the environment's relative velocity for a point at rest at the solver centre; null
     * when the source sampler is not a SailAerodynamicEnvironment.
     */
    public Vector3d responseWind() {
        return sourceEnvironment instanceof SailAerodynamicEnvironment wind
            ? wind.relativeVelocity(solverCenter, new Vector3d()).negate() : null;
    }

    /**
     * Uses the wind environment's settings object as the key, or null for any other sampler,
     * matching the null case of responseWind.
     */
    public Object responseEnvironmentKey() {
        return sourceEnvironment instanceof SailAerodynamicEnvironment wind
            ? wind.settings() : null;
    }

    /**
     * Pairs the global model indices owned by one body with that body's flap model; indices[i] is
     * the global number of the group model's i-th effector.
     */
    private record Group(int[] indices, PostEngineFlapModel model) {
        /**
         * Gathers this group's entries from a global angle array, e.g. indices {2,5} on
         * {a,b,c,d,e,f} give {c,f}.
         */
        double[] angles(double[] all) {
            var result = new double[indices.length];
            for (var i = 0; i < indices.length; i++) result[i] = all[indices[i]];
            return result;
        }
    }

    private final List<Group> groups = new ArrayList<>();
    private final List<Body> bodies;
    private final List<SymmetricSailFlapAllocation.Effector> models;
    /**
     * Owning body index for each model, parallel to models.
     */
    private final int[] flapBodies;
    private final Vector3d solverCenter;
    /**
     * The wrapper built in the constructor that substitutes sail coefficients; sourceEnvironment
     * keeps the sampler as passed in for wind queries and recording.
     */
    private final SymmetricSailFlapAllocation.PressureSampler environment;
    private final SymmetricSailFlapAllocation.PressureSampler sourceEnvironment;

    /**
     * Names one coefficient-controlled sail by its owning effector index and the sail's localPos;
     * its position in sailControls is also its index in sailCoefficients.
     */
    public record SailControl(int effector, long localPos) {}
    @FunctionalInterface
    public interface SailActuatorSolver {
        AllocationResult solve(double[] force, double[] torque,
            TorquePriorityAllocation.WrenchCorrection correction);
    }
    private final List<SailControl> sailControls = new ArrayList<>();
    /**
     * Keyed by object identity, so lookups match only the exact sail instances registered.
     */
    private final IdentityHashMap<IntegratedFlapAerodynamics, Integer> sailIndices = new IdentityHashMap<>();
    /**
     * One value per sail control, 1.0 at start and within [0,1] when set through
     * setSailCoefficients; the field is replaced rather than written, which lets allocateSails
     * restore it by reference.
     */
    private double[] sailCoefficients;

    public NativeBodyFlapModel(List<SymmetricSailFlapAllocation.Effector> models,
        List<Body> bodies, int[] flapBodies, int[] slotBodies, Vector3d solverCenter,
        double dt, double[][] arms, boolean[] immediate, boolean[] beforeSynaxis,
        SymmetricSailFlapAllocation.PressureSampler environment) {
        // Delegates with no passive sails.
        this(models, bodies, flapBodies, slotBodies, solverCenter, dt, arms, immediate,
            beforeSynaxis, environment, Map.of());
    }

    public NativeBodyFlapModel(List<SymmetricSailFlapAllocation.Effector> models,
        List<Body> bodies, int[] flapBodies, int[] slotBodies, Vector3d solverCenter,
        double dt, double[][] arms, boolean[] immediate, boolean[] beforeSynaxis,
        SymmetricSailFlapAllocation.PressureSampler environment,
        Map<Integer, PassiveSailPredictor> passiveSails) {
        // A null coefficientControl lets every integrated sail in SAIL mode become coefficient
        // controlled.
        this(models, bodies, flapBodies, slotBodies, solverCenter, dt, arms, immediate,
            beforeSynaxis, environment, passiveSails, null);
    }

    public NativeBodyFlapModel(List<SymmetricSailFlapAllocation.Effector> models,
        List<Body> bodies, int[] flapBodies, int[] slotBodies, Vector3d solverCenter,
        double dt, double[][] arms, boolean[] immediate, boolean[] beforeSynaxis,
        SymmetricSailFlapAllocation.PressureSampler environment,
        Map<Integer, PassiveSailPredictor> passiveSails, boolean[] coefficientControl) {
        if (coefficientControl != null && coefficientControl.length != models.size())
            throw new IllegalArgumentException("Mismatched flap coefficient authority");
        // Models pair with flapBodies, and the thruster arms pair with slotBodies, immediate and
        // beforeSynaxis.
        if (models.size() != flapBodies.length || arms.length != slotBodies.length
            || immediate.length != arms.length || beforeSynaxis.length != arms.length)
            throw new IllegalArgumentException("Mismatched native body ownership");
        for (int owner : flapBodies) if (owner < 0 || owner >= bodies.size())
            throw new IllegalArgumentException("Unknown flap body");
        // A slot owner of -1 is accepted and leaves that slot outside every group.
        for (int owner : slotBodies) if (owner < -1 || owner >= bodies.size())
            throw new IllegalArgumentException("Unknown slot body");
        for (int owner : passiveSails.keySet()) if (owner < 0 || owner >= bodies.size())
            throw new IllegalArgumentException("Unknown passive sail body");
        this.models = List.copyOf(models);
        this.bodies = List.copyOf(bodies);
        this.flapBodies = flapBodies.clone();
        this.solverCenter = new Vector3d(solverCenter);
        this.sourceEnvironment = environment;
        // Registers controllable sails in model order, then surface order, which fixes the order
        // of sailControls and sailCoefficients.
        for (var model = 0; model < models.size(); model++) {
            for (var surface : models.get(model).surfaces()) {
                var sail = surface.integrated();
                if (sail == null || sail.mode() != IntegratedSailMode.SAIL
                    || coefficientControl != null && !coefficientControl[model]) continue;
                sailIndices.put(sail, sailControls.size());
                sailControls.add(new SailControl(model, sail.localPos()));
            }
        }
        sailCoefficients = new double[sailControls.size()];
        Arrays.fill(sailCoefficients, 1.0);
        // Forwards every query to the given sampler except integratedCoefficient for registered
        // sails, which reads sailCoefficients at call time; unregistered sails still get the
        // sampler's own coefficient.
        this.environment = new SymmetricSailFlapAllocation.PressureSampler() {
            @Override public double getPressure(double x, double y, double z) {
                return environment.getPressure(x, y, z);
            }
            @Override public double integratedDensity(double x, double y, double z) {
                return environment.integratedDensity(x, y, z);
            }
            @Override public double integratedCoefficient(IntegratedFlapAerodynamics sail) {
                var control = sailIndices.get(sail);
                return control == null ? environment.integratedCoefficient(sail)
                    : sailCoefficients[control];
            }
            @Override public Vector3d relativeVelocity(Vector3d point, Vector3d velocity) {
                return environment.relativeVelocity(point, velocity);
            }
            @Override public Vector3d force(SymmetricSailFlapAllocation.Surface surface,
                Vector3d center, Vector3d normal, Vector3d velocity,
                double pressure) {
                return environment.force(surface, center, normal, velocity, pressure);
            }
        };
        // One deep copy of the arms is shared by all groups.
        var frozenArms = Arrays.stream(arms).map(double[]::clone).toArray(double[][]::new);
        for (var body = 0; body < bodies.size(); body++) {
            var indices = new ArrayList<Integer>();
            var localModels = new ArrayList<SymmetricSailFlapAllocation.Effector>();
            for (var model = 0; model < models.size(); model++) {
                if (flapBodies[model] == body) {
                    indices.add(model);
                    localModels.add(models.get(model));
                }
            }
            // A body with neither flaps nor a passive sail gets no group; a body with only a
            // passive sail gets a group with no flap indices.
            if (indices.isEmpty() && !passiveSails.containsKey(body)) continue;
            // Each group sees full-length slot masks, but only slots owned by its body can be
            // flagged immediate or before-synaxis; the rest stay false.
            var early = new boolean[arms.length];
            var late = new boolean[arms.length];
            for (var slot = 0; slot < arms.length; slot++) {
                if (slotBodies[slot] != body) continue;
                early[slot] = immediate[slot];
                late[slot] = beforeSynaxis[slot];
            }
            var localBody = bodies.get(body);
            // The group model receives the wrapped sampler, so sail coefficients apply to it too;
            // bodies without a passive sail get PassiveSailPredictor.NONE.
            groups.add(new Group(indices.stream().mapToInt(Integer::intValue).toArray(),
                new PostEngineFlapModel(localModels, localBody.velocity(), localBody.omega(),
                    localBody.rotationPoint(), solverCenter, localBody.center(),
                    localBody.inertia(), localBody.mass(), dt, frozenArms, early, late,
                    this.environment, passiveSails.getOrDefault(body, PassiveSailPredictor.NONE))));
        }
    }

    /**
     * Every model has a valid owning body and so falls in exactly one group, which means each
     * entry of the result is filled.
     */
    public double[] currentAngles() {
        var result = new double[models.size()];
        for (var group : groups) {
            var angles = group.model.currentAngles();
            for (var i = 0; i < angles.length; i++) result[group.indices[i]] = angles[i];
        }
        return result;
    }

    public double[] minimumAngles() {
        return models.stream().mapToDouble(SymmetricSailFlapAllocation.Effector::minAngleDeg).toArray();
    }

    public double[] maximumAngles() {
        return models.stream().mapToDouble(SymmetricSailFlapAllocation.Effector::maxAngleDeg).toArray();
    }

    public boolean hasSynaxis() {
        return groups.stream().anyMatch(group -> group.model.hasSynaxis());
    }

    /**
     * Each deferred surface whose sampled angle differs from the current one by more than 1e-6
     * after wrapping adds a candidate of 0.05 plus lag divided by its model's rate, or 0.5 when
     * the rate is not finite or not above 1e-6; the largest candidate is returned, capped at 0.5.
     * Example: lag 10 and rate 100 give 0.15, while lag 30 and rate 20 give 1.55, capped to 0.5.
     */
    public double followingDelaySeconds(double[] nativeRates) {
        if (nativeRates.length != models.size()) throw new IllegalArgumentException("Flap rates size");
        var angles = currentAngles();
        var delay = 0.0;
        for (var model = 0; model < models.size(); model++) {
            for (var surface : models.get(model).surfaces()) {
                var motion = surface.deferredMotion();
                if (motion == null) continue;
                var lag = Math.abs(SymmetricSailFlapAllocation.normalizeDegrees(
                    angles[model] - motion.sampledAngleDeg()));
                if (lag <= 1.0e-6) continue;
                var rate = nativeRates[model];
                delay = Math.max(delay, Double.isFinite(rate) && rate > 1.0e-6
                    ? 0.05 + lag / rate : 0.5);
            }
        }
        return Math.min(0.5, delay);
    }

    /**
     * Takes a global angle array; each group receives only its own slice.
     */
    public void updateInstantAngles(double[] angles) {
        for (var group : groups) group.model.updateInstantAngles(group.angles(angles));
    }

    /**
     * Starts from the zero wrench, so a model with no groups yields zero.
     */
    public SymmetricSailFlapAllocation.Wrench baseline() {
        var total = SymmetricSailFlapAllocation.Wrench.zero();
        for (var group : groups) total = total.add(group.model.baseline());
        return total;
    }

    /**
     * Every group receives the whole thruster force array, and their wrenches are summed.
     */
    public SymmetricSailFlapAllocation.Wrench actual(double[][] forces) {
        var total = SymmetricSailFlapAllocation.Wrench.zero();
        for (var group : groups) total = total.add(group.model.actual(forces));
        return total;
    }

    public SymmetricSailFlapAllocation.Wrench passiveActual(double[][] forces) {
        var total = SymmetricSailFlapAllocation.Wrench.zero();
        for (var group : groups) total = total.add(group.model.passiveActual(forces));
        return total;
    }

    public void forEachPassiveContribution(double[][] forces,
        Consumer<PassiveSailPredictor.Contribution> observer) {
        for (var group : groups) group.model.forEachPassiveContribution(forces, observer);
    }

    /**
     * Angles are sliced per group while forces are passed whole.
     */
    public SymmetricSailFlapAllocation.Wrench predict(double[] angles, double[][] forces) {
        var total = SymmetricSailFlapAllocation.Wrench.zero();
        for (var group : groups) total = total.add(group.model.predict(group.angles(angles), forces));
        return total;
    }

    /**
     * Looks the effector up with indexOf, so it must be an element of the list given to the
     * constructor; otherwise the index is -1 and the flapBodies access throws.
     */
    public SymmetricSailFlapAllocation.Wrench predictUnstaged(
        SymmetricSailFlapAllocation.Effector model, double angle, boolean physicalPose) {
        return predictUnstaged(models.indexOf(model), angle, physicalPose);
    }

    /**
     * Evaluates one model alone from its body's state through the static predictor rather than
     * through a group model, still using the wrapped sampler and so the current sail coefficients.
     */
    public SymmetricSailFlapAllocation.Wrench predictUnstaged(int model, double angle,
        boolean physicalPose) {
        var body = bodies.get(flapBodies[model]);
        return SymmetricSailFlapAllocation.predict(models.get(model), angle, body.velocity(),
            body.omega(), body.rotationPoint(), solverCenter, environment, physicalPose);
    }

    /**
     * Rigid-body velocity at a point, v + ω × (p − rotationPoint). Example: ω = (0,0,1), point one
     * unit along x from the rotation point and v = 0 give (0,1,0).
     */
    public Vector3d pointVelocity(int model, Vector3d point) {
        var body = bodies.get(flapBodies[model]);
        return body.omega().cross(new Vector3d(point).sub(body.rotationPoint())).add(body.velocity());
    }

    /**
     * Change of the summed wrench from baseline for the given thruster forces.
     */
    public SymmetricSailFlapAllocation.Wrench delta(double[][] forces) {
        return PostEngineFlapModel.subtract(actual(forces), baseline());
    }

    /**
     * Uses the same flag for delta and for the physical deferred pose.
     */
    public TorquePriorityAllocation.WrenchCorrection correction(double[] angles,
        double[][] baselines, boolean delta) {
        return correction(angles, baselines, delta, delta);
    }

    public TorquePriorityAllocation.WrenchCorrection correction(double[] angles,
        double[][] baselines, boolean delta, boolean physicalDeferredPose) {
        // Each group's correction is built once for the given angles; the returned view sums their
        // predictions and depends on a slot if any group does.
        var corrections = groups.stream()
            .map(group -> group.model.correction(group.angles(angles), baselines,
                delta, physicalDeferredPose)).toList();
        return new TorquePriorityAllocation.BorrowedWrenchCorrection() {
            @Override public SymmetricSailFlapAllocation.Wrench predict(double[][] forces) {
                var force = new Vector3d();
                var torque = new Vector3d();
                for (var correction : corrections) {
                    var value = correction.predict(forces);
                    force.add(value.force()); torque.add(value.torque());
                }
                return new SymmetricSailFlapAllocation.Wrench(force, torque);
            }
            @Override public boolean dependsOnSlot(int slot) {
                for (var correction : corrections) if (correction.dependsOnSlot(slot)) return true;
                return false;
            }
        };
    }

    /**
     * Adds the flap change caused by the variable forces plus baselines to the external wrench
     * before composing; only the force part is multiplied by scale. Example: scale 0.5 and a delta
     * force of 4 along x add 2 to force[0], while a delta torque of 4 adds 4.
     */
    public AllocationResult compose(AllocationResult variable, double[][] baselines,
        double[] externalForce, double[] externalTorque, double[][] arms,
        double[] targetForce, double[] targetTorque, double scale) {
        var delta = delta(PostEngineFlapModel.add(variable.thrusterForces(), baselines));
        var force = externalForce.clone();
        var torque = externalTorque.clone();
        for (var axis = 0; axis < 3; axis++) {
            force[axis] += scale * delta.force().get(axis);
            torque[axis] += delta.torque().get(axis);
        }
        return AllocationResultComposer.withBaselines(variable, baselines, force, torque,
            arms, targetForce, targetTorque, scale);
    }

    /**
     * Writes wind settings and air samples only while a joint-solve snapshot is active and the
     * source sampler is a wind environment.
     */
    public void recordEnvironment() {
        if (JointSolveSnapshot.active()
            && sourceEnvironment instanceof SailAerodynamicEnvironment wind) {
            JointSolveSnapshot.put("windTunnelSettings", wind.settings());
            JointSolveSnapshot.put("windTunnelAirSamples", wind.samples());
        }
    }

    /**
     * Both getters return copies, so callers can't alter the registered controls or the live
     * coefficients.
     */
    public List<SailControl> sailControls() { return List.copyOf(sailControls); }

    public double[] sailCoefficients() { return sailCoefficients.clone(); }

    /**
     * Rejects a wrong count and any value that is NaN, infinite or outside [0,1]; stores a copy,
     * then feeds each group its current angles again so that whatever updateInstantAngles derives
     * sees the new coefficients.
     */
    public void setSailCoefficients(double[] coefficients) {
        if (coefficients.length != sailControls.size())
            throw new IllegalArgumentException("Sail coefficient count");
        for (var value : coefficients) if (!Double.isFinite(value) || value < 0 || value > 1)
            throw new IllegalArgumentException("Sail coefficient must be in [0,1]");
        sailCoefficients = coefficients.clone();
        updateInstantAngles(currentAngles());
    }

    public AssembledSailAllocation.Result allocateSails(double[] force, double[] torque,
        double[] angles, boolean[] engines, double[][] baselines,
        SailActuatorSolver solver, boolean physicalPose, boolean torquePriority) {
        return allocateSails(force, torque, angles, engines, baselines, solver,
            physicalPose, torquePriority, null);
    }

    public AssembledSailAllocation.Result allocateSails(double[] force, double[] torque,
        double[] angles, boolean[] engines, double[][] baselines,
        SailActuatorSolver solver, boolean physicalPose, boolean torquePriority,
        Vector3d supportAxis) {
        // evaluateSails replaces the field with copies rather than writing into it, so this saved
        // array stays intact for the finally block.
        var saved = sailCoefficients;
        // Prepared once, with delta off, and reused by every evaluation of the search.
        var prepared = correction(angles, baselines, false, physicalPose);
        try {
            // The two evaluators differ only in whether the actuator solver runs or a given fixed
            // allocation is reused.
            return AssembledSailAllocation.solve(saved, force, torque, torquePriority,
                values -> evaluateSails(values, force, torque, angles, engines, solver, null, prepared),
                (values, fixed) -> evaluateSails(values, force, torque, angles, engines, solver, fixed, prepared),
                supportAxis);
        } finally { sailCoefficients = saved; }
    }

    /**
     * Installs the candidate coefficients, solves or reuses fixed, predicts the flap wrench from
     * the resulting thruster forces, and rebuilds the result with the requested force and torque
     * minus that flap wrench as its last two components. Example: a requested force x of 10 and a
     * predicted flap force x of 3 store 7.
     */
    private JointAerodynamicAllocation.Evaluation evaluateSails(double[] values,
        double[] force, double[] torque, double[] angles, boolean[] engines,
        SailActuatorSolver solver,
        AllocationResult fixed, TorquePriorityAllocation.WrenchCorrection correction) {
        // Left in place on return; allocateSails restores the previous array.
        sailCoefficients = values.clone();
        var output = fixed == null ? solver.solve(force, torque, correction) : fixed;
        var flap = correction.predict(output.thrusterForces());
        output = new AllocationResult(output.thrusterForces(), output.actualForce(),
            output.actualTorque(), new double[]{force[0] - flap.force().x,
            force[1] - flap.force().y, force[2] - flap.force().z},
            new double[]{torque[0] - flap.torque().x, torque[1] - flap.torque().y,
            torque[2] - flap.torque().z});
        return JointAerodynamicAllocation.evaluated(force, torque, angles, engines,
            flap, output);
    }
}
