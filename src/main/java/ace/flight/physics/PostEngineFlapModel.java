/*
 * Predicts the aerodynamic wrench that flap effectors produce after thruster impulses change the
 * body's motion within one time step. The constructor splits each effector's surfaces into three
 * phases (early, integrated-sail, synaxis) and stores a zero-thrust baseline at the physical
 * angles. Each prediction applies the immediate slots' impulses to velocity and spin, evaluates
 * the early phase, then integrates each phase's wrench into the motion before evaluating the next.
 * The before-synaxis slots' impulses are added just before the last phase. Corrections reuse
 * surface data prepared for frozen angles, and deltas subtract the baseline.
 */
package ace.flight.physics;

import java.util.List;
import java.util.function.Consumer;

import org.joml.Matrix3d;
import org.joml.Vector3d;

/**
 * Vectors are copied in the constructor, so callers may reuse their own instances afterwards.
 */
public final class PostEngineFlapModel {
    private final List<SymmetricSailFlapAllocation.Effector> models;
    private final Vector3d velocity;
    private final Vector3d omega;
    private final Vector3d rotationPoint;
    private final Vector3d solverCenter;
    private final Vector3d nativeCenter;
    private final Matrix3d inverseInertia;
    private final double dt;
    private final double mass;
    /**
     * One angle per effector in degrees; only updateInstantAngles changes it after construction.
     */
    private final double[] physicalAngles;
    /**
     * Wrench at the physical angles with zero thruster force; the reference that delta and delta
     * corrections subtract.
     */
    private SymmetricSailFlapAllocation.Wrench preEngineWrench;
    private final List<SymmetricSailFlapAllocation.Effector> earlyModels;
    private final List<SymmetricSailFlapAllocation.Effector> sailModels;
    private final List<SymmetricSailFlapAllocation.Effector> lateModels;
    private final boolean hasSynaxis;
    private final boolean hasIntegratedSails;
    /**
     * Per-slot thrust offsets from the solver center; stored as given, unlike the two masks, which
     * are cloned.
     */
    private final double[][] arms;
    private final boolean[] immediate;
    private final boolean[] beforeSynaxis;
    private final SymmetricSailFlapAllocation.PressureSampler environment;
    private final PassiveSailPredictor passiveSails;

    public PostEngineFlapModel(List<SymmetricSailFlapAllocation.Effector> models, Vector3d velocity,
            Vector3d omega, Vector3d rotationPoint, Vector3d solverCenter, Vector3d nativeCenter,
            Matrix3d nativeInertia, double mass, double dt, double[][] arms, boolean[] immediate,
            SymmetricSailFlapAllocation.PressureSampler environment) {
        // Treats every slot as not applying before synaxis.
        this(models, velocity, omega, rotationPoint, solverCenter, nativeCenter,
                nativeInertia, mass, dt, arms, immediate,
                new boolean[immediate.length], environment);
    }

    public PostEngineFlapModel(List<SymmetricSailFlapAllocation.Effector> models, Vector3d velocity,
            Vector3d omega, Vector3d rotationPoint, Vector3d solverCenter, Vector3d nativeCenter,
            Matrix3d nativeInertia, double mass, double dt, double[][] arms, boolean[] immediate,
            boolean[] beforeSynaxis, SymmetricSailFlapAllocation.PressureSampler environment) {
        // Uses no passive-sail predictor, so the early phase starts from a zero wrench.
        this(models, velocity, omega, rotationPoint, solverCenter, nativeCenter,
                nativeInertia, mass, dt, arms, immediate, beforeSynaxis, environment,
                PassiveSailPredictor.NONE);
    }

    public PostEngineFlapModel(List<SymmetricSailFlapAllocation.Effector> models, Vector3d velocity,
            Vector3d omega, Vector3d rotationPoint, Vector3d solverCenter, Vector3d nativeCenter,
            Matrix3d nativeInertia, double mass, double dt, double[][] arms, boolean[] immediate,
            boolean[] beforeSynaxis, SymmetricSailFlapAllocation.PressureSampler environment,
            PassiveSailPredictor passiveSails) {
        // All three slot arrays must line up, and a slot may fire in at most one phase, so its
        // impulse is never counted twice.
        if (arms.length != immediate.length || arms.length != beforeSynaxis.length)
            throw new IllegalArgumentException("Mismatched airflow slot masks");
        for (int i = 0; i < immediate.length; i++)
            if (immediate[i] && beforeSynaxis[i])
                throw new IllegalArgumentException("An airflow slot cannot apply in both phases");
        // The negated comparison also rejects a NaN determinant; a positive determinant guarantees
        // the inertia inverse below exists.
        if (mass <= 0.0 || !Double.isFinite(mass)
                || !nativeInertia.isFinite()
                || !(nativeInertia.determinant() > 0.0) || !Double.isFinite(dt) || dt < 0.0)
            throw new IllegalArgumentException("Invalid native body state for flap airflow");
        this.models = List.copyOf(models);
        this.velocity = new Vector3d(velocity);
        this.omega = new Vector3d(omega);
        this.rotationPoint = new Vector3d(rotationPoint);
        this.solverCenter = new Vector3d(solverCenter);
        this.nativeCenter = new Vector3d(nativeCenter);
        this.inverseInertia = new Matrix3d(nativeInertia).invert();
        this.mass = mass;
        this.dt = dt;
        this.arms = arms;
        this.immediate = immediate.clone();
        this.beforeSynaxis = beforeSynaxis.clone();
        this.environment = environment;
        this.passiveSails = passiveSails;
        physicalAngles = models.stream().mapToDouble(SymmetricSailFlapAllocation.Effector::currentAngleDeg).toArray();
        // Each original effector yields one entry per phase list, so index i means the same
        // effector in all three lists and in angle arrays.
        earlyModels = models.stream().map(model -> phase(model, 0)).toList();
        sailModels = models.stream().map(model -> phase(model, 1)).toList();
        lateModels = models.stream().map(model -> phase(model, 2)).toList();
        hasSynaxis = lateModels.stream().anyMatch(model -> !model.surfaces().isEmpty());
        hasIntegratedSails = sailModels.stream().anyMatch(model -> !model.surfaces().isEmpty());
        // Zero forces give the motion the body would have without thrust; physical deferred pose
        // is used as for actual.
        preEngineWrench = predict(physicalAngles, new double[arms.length][3], true);
    }

    /**
     * Keeps every effector field but the surfaces: a surface with a synaxis goes to phase 2,
     * otherwise an integrated surface in SAIL mode goes to phase 1, and all others to phase 0, so
     * each surface lands in exactly one phase.
     */
    private static SymmetricSailFlapAllocation.Effector phase(
            SymmetricSailFlapAllocation.Effector model, int phase) {
        return new SymmetricSailFlapAllocation.Effector(model.currentAngleDeg(), model.minAngleDeg(),
                model.maxAngleDeg(), model.rotationAxis(), model.rotationAnchor(), model.surfaces()
                .stream()
                .filter(surface -> (surface.synaxis() != null ? 2
                        : surface.integrated() != null && surface.integrated().mode() == IntegratedSailMode.SAIL ? 1 : 0) == phase)
                .toList(), model.instantAngleResponse());
    }

    /**
     * @return the physical angles this model was constructed with or last updated to
     */
    public double[] currentAngles() { return physicalAngles.clone(); }
    public boolean hasSynaxis() { return hasSynaxis; }

    /**
     * Only effectors flagged for instant angle response take the new value; the others keep their
     * angle. The baseline is then recomputed so delta stays relative to the current pose.
     */
    public void updateInstantAngles(double[] angles) {
        for (int i = 0; i < models.size(); i++)
            if (models.get(i).instantAngleResponse()) physicalAngles[i] = angles[i];
        preEngineWrench = predict(physicalAngles, new double[arms.length][3], true);
    }

    public SymmetricSailFlapAllocation.Wrench baseline() { return preEngineWrench; }

    /**
     * Uses the stored physical angles and the physical deferred pose, unlike the public predict,
     * which takes any angles and uses the non-physical pose.
     */
    public SymmetricSailFlapAllocation.Wrench actual(double[][] totalForces) {
        return predict(physicalAngles, totalForces, true);
    }

    public SymmetricSailFlapAllocation.Wrench predict(double[] angles, double[][] totalForces) {
        return predict(angles, totalForces, false);
    }

    private SymmetricSailFlapAllocation.Wrench predict(double[] angles, double[][] totalForces,
            boolean physicalDeferredPose) {
        return predict(angles, totalForces, physicalDeferredPose, null);
    }

    /**
     * With prepared null, every phase is evaluated from scratch; otherwise the prepared
     * per-effector data for fixed angles is used.
     */
    private SymmetricSailFlapAllocation.Wrench predict(double[] angles, double[][] totalForces,
            boolean physicalDeferredPose, PreparedPrediction prepared) {
        PlanningWorkBudget.prediction();
        Vector3d impulse = new Vector3d();
        Vector3d angularImpulse = new Vector3d();
        // For a slot with arm (1,0,0), solver and native centers equal, force (0,10,0) and dt
        // 0.05, the impulse is (0,0.5,0) and the angular impulse is (1,0,0)×(0,0.5,0) = (0,0,0.5);
        // with mass 2, velocity gains (0,0.25,0).
        for (int i = 0; i < immediate.length; i++) {
            if (!immediate[i]) continue;
            Vector3d j = new Vector3d(totalForces[i]).mul(dt);
            impulse.add(j);
            angularImpulse.add(new Vector3d(arms[i]).add(solverCenter).sub(nativeCenter).cross(j));
        }
        Vector3d v = new Vector3d(velocity).fma(1.0 / mass, impulse);
        Vector3d w = new Vector3d(omega).add(inverseInertia.transform(angularImpulse));
        SymmetricSailFlapAllocation.Wrench total = prepared == null
                ? earlyWrench(angles, v, w, physicalDeferredPose) : prepared.early(v, w);
        // Without later phases the early wrench is the whole answer, and before-synaxis slots have
        // no effect.
        if (hasSynaxis() || hasIntegratedSails) {
            // The phase wrench acts about the solver center; adding the lever term moves its
            // torque to the native center before it spins the body for dt.
            Vector3d nativeTorque = new Vector3d(solverCenter).sub(nativeCenter).cross(total.force())
                    .add(total.torque());
            Vector3d afterSailsV = new Vector3d(v).fma(dt / mass, total.force());
            Vector3d afterSailsW = new Vector3d(w)
                    .add(inverseInertia.transform(nativeTorque.mul(dt)));
            SymmetricSailFlapAllocation.Wrench assembled = SymmetricSailFlapAllocation.Wrench.zero();
            for (int i = 0; i < models.size(); i++)
                assembled = assembled.add(prepared == null
                        ? SymmetricSailFlapAllocation.predict(sailModels.get(i), angles[i],
                                afterSailsV, afterSailsW, rotationPoint, solverCenter, environment,
                                physicalDeferredPose)
                        : prepared.sails[i].predict(afterSailsV, afterSailsW));
            total = total.add(assembled);
            // The sail phase's wrench is integrated in the same way, so the late phase sees motion
            // that already includes both earlier phases.
            afterSailsV.fma(dt / mass, assembled.force());
            Vector3d assembledTorque = new Vector3d(solverCenter).sub(nativeCenter)
                    .cross(assembled.force()).add(assembled.torque());
            afterSailsW.add(inverseInertia.transform(assembledTorque.mul(dt)));
            // The impulse accumulators are reused for the before-synaxis slots, which act only
            // after the sail phase.
            impulse.zero();
            angularImpulse.zero();
            for (int i = 0; i < beforeSynaxis.length; i++) {
                if (!beforeSynaxis[i]) continue;
                Vector3d j = new Vector3d(totalForces[i]).mul(dt);
                impulse.add(j);
                angularImpulse.add(new Vector3d(arms[i]).add(solverCenter)
                        .sub(nativeCenter).cross(j));
            }
            afterSailsV.fma(1.0 / mass, impulse);
            afterSailsW.add(inverseInertia.transform(angularImpulse));
            for (int i = 0; i < models.size(); i++)
                total = total.add(prepared == null
                        ? SymmetricSailFlapAllocation.predict(lateModels.get(i), angles[i],
                                afterSailsV, afterSailsW, rotationPoint, solverCenter, environment,
                                physicalDeferredPose)
                        : prepared.late[i].predict(afterSailsV, afterSailsW));
        }
        // A prepared early wrench may be the cached object itself, so a new Wrench is returned
        // instead of that instance.
        return prepared == null ? total : new SymmetricSailFlapAllocation.Wrench(total.force(), total.torque());
    }

    /**
     * The passive predictor gets copies of v and w, so whatever it does with its arguments cannot
     * change the motion the early effectors see.
     */
    private SymmetricSailFlapAllocation.Wrench earlyWrench(double[] angles, Vector3d v, Vector3d w,
            boolean physicalPose) {
        SymmetricSailFlapAllocation.Wrench total = passiveSails == PassiveSailPredictor.NONE
                ? SymmetricSailFlapAllocation.Wrench.zero()
                : passiveSails.predict(new Vector3d(v), new Vector3d(w));
        for (int i = 0; i < models.size(); i++)
            total = total.add(SymmetricSailFlapAllocation.predict(earlyModels.get(i), angles[i],
                    v, w, rotationPoint, solverCenter, environment, physicalPose));
        return total;
    }

    /**
     * Holds per-phase prepared effectors for one set of frozen angles and pose, so repeated
     * evaluations in a correction skip per-angle setup.
     */
    private final class PreparedPrediction {
        final SymmetricSailFlapAllocation.PreparedEffector[] early;
        final SymmetricSailFlapAllocation.PreparedEffector[] sails;
        final SymmetricSailFlapAllocation.PreparedEffector[] late;
        Vector3d cachedVelocity;
        Vector3d cachedOmega;
        SymmetricSailFlapAllocation.Wrench cachedEarly;

        PreparedPrediction(double[] angles, boolean physicalPose) {
            early = prepare(earlyModels, angles, physicalPose);
            sails = prepare(sailModels, angles, physicalPose);
            late = prepare(lateModels, angles, physicalPose);
        }

        private SymmetricSailFlapAllocation.PreparedEffector[] prepare(
                List<SymmetricSailFlapAllocation.Effector> phase, double[] angles,
                boolean physicalPose) {
            SymmetricSailFlapAllocation.PreparedEffector[] result =
                    new SymmetricSailFlapAllocation.PreparedEffector[phase.size()];
            for (int i = 0; i < result.length; i++)
                result[i] = SymmetricSailFlapAllocation.prepare(phase.get(i), angles[i],
                        rotationPoint, solverCenter, environment, physicalPose);
            return result;
        }

        /**
         * The early result depends only on v and w while the coefficients hold, so an exact
         * component match with the last call returns the cached wrench.
         */
        SymmetricSailFlapAllocation.Wrench early(Vector3d v, Vector3d w) {
            if (cachedEarly != null && v.equals(cachedVelocity) && w.equals(cachedOmega)
                    && coefficientsUnchanged()) return cachedEarly;
            SymmetricSailFlapAllocation.Wrench total = passiveSails == PassiveSailPredictor.NONE
                    ? SymmetricSailFlapAllocation.Wrench.zero()
                    : passiveSails.predict(new Vector3d(v), new Vector3d(w));
            for (SymmetricSailFlapAllocation.PreparedEffector model : early)
                total = total.add(model.predict(v, w));
            // Copies are stored because callers pass vectors they go on changing.
            cachedVelocity = new Vector3d(v);
            cachedOmega = new Vector3d(w);
            cachedEarly = total;
            return total;
        }

        /**
         * The cache is valid only while no early prepared effector reports changed coefficients.
         */
        private boolean coefficientsUnchanged() {
            for (SymmetricSailFlapAllocation.PreparedEffector model : early)
                if (!model.coefficientsUnchanged()) return false;
            return true;
        }
    }

    /** Passive-sail aerodynamics after the immediate thruster impulse. */
    public SymmetricSailFlapAllocation.Wrench passiveActual(double[][] totalForces) {
        if (passiveSails == PassiveSailPredictor.NONE)
            return SymmetricSailFlapAllocation.Wrench.zero();
        PassiveMotion motion = passiveMotion(totalForces);
        return passiveSails.predict(motion.velocity(), motion.omega());
    }

    public void forEachPassiveContribution(double[][] totalForces,
            Consumer<PassiveSailPredictor.Contribution> observer) {
        if (passiveSails == PassiveSailPredictor.NONE) return;
        PassiveMotion motion = passiveMotion(totalForces);
        passiveSails.forEachContribution(motion.velocity(), motion.omega(), observer);
    }

    private record PassiveMotion(Vector3d velocity, Vector3d omega) {}

    /**
     * Repeats the first step of predict: only immediate slots contribute, giving the motion the
     * passive sails react to.
     */
    private PassiveMotion passiveMotion(double[][] totalForces) {
        Vector3d impulse = new Vector3d();
        Vector3d torque = new Vector3d();
        for (int i = 0; i < immediate.length; i++) {
            if (!immediate[i]) continue;
            Vector3d j = new Vector3d(totalForces[i]).mul(dt);
            impulse.add(j);
            torque.add(new Vector3d(arms[i]).add(solverCenter).sub(nativeCenter).cross(j));
        }
        return new PassiveMotion(new Vector3d(velocity).fma(1.0 / mass, impulse),
                new Vector3d(omega).add(inverseInertia.transform(torque)));
    }

    /**
     * Change in flap wrench caused by the given thrust at the physical angles, relative to the
     * zero-thrust baseline.
     */
    public SymmetricSailFlapAllocation.Wrench delta(double[][] totalForces) {
        return subtract(actual(totalForces), preEngineWrench);
    }

    public TorquePriorityAllocation.WrenchCorrection correction(double[] angles, double[][] baselines,
            boolean delta) {
        // The delta flag also selects the physical deferred pose.
        return correction(angles, baselines, delta, delta);
    }

    public TorquePriorityAllocation.WrenchCorrection correction(double[] angles, double[][] baselines,
            boolean delta, boolean physicalDeferredPose) {
        // Angles are cloned so later changes to the caller's array cannot desynchronise them from
        // the prepared data.
        double[] frozenAngles = angles.clone();
        PreparedPrediction prepared = new PreparedPrediction(frozenAngles, physicalDeferredPose);
        return new TorquePriorityAllocation.BorrowedWrenchCorrection() {
            private final double[][] totalForces = new double[baselines.length][3];
            private boolean predicting;
            // Input is variable thrust per slot; the baselines are added to it to form total
            // forces.
            @Override public SymmetricSailFlapAllocation.Wrench predict(double[][] variable) {
                // Reuses the scratch buffer unless re-entered or given a different slot count
                if (predicting || variable.length != totalForces.length)
                    return evaluate(PostEngineFlapModel.add(variable, baselines));
                // The flag marks the scratch buffer as in use; a nested call falls back to a
                // freshly allocated sum.
                predicting = true;
                try {
                    for (int i = 0; i < variable.length; i++) for (int k = 0; k < 3; k++)
                        totalForces[i][k] = variable[i][k] + baselines[i][k];
                    return evaluate(totalForces);
                } finally { predicting = false; }
            }

            private SymmetricSailFlapAllocation.Wrench evaluate(double[][] total) {
                SymmetricSailFlapAllocation.Wrench value = PostEngineFlapModel.this.predict(
                        frozenAngles, total, physicalDeferredPose, prepared);
                // The baseline field is read on each call, so it reflects the latest
                // updateInstantAngles.
                return delta ? PostEngineFlapModel.subtract(value, PostEngineFlapModel.this.preEngineWrench) : value;
            }
            // A slot matters when it fires immediately, or fires before synaxis and a synaxis
            // phase exists.
            @Override public boolean dependsOnSlot(int slot) {
                return PostEngineFlapModel.this.immediate[slot]
                        || PostEngineFlapModel.this.hasSynaxis() && PostEngineFlapModel.this.beforeSynaxis[slot];
            }
        };
    }

    public AllocationResult compose(AllocationResult variable, double[][] baselines,
            double[] externalForce, double[] externalTorque, double[][] arms,
            double[] targetForce, double[] targetTorque, double scale) {
        // Only the force delta is multiplied by scale; the torque delta is added to the external
        // torque unscaled.
        SymmetricSailFlapAllocation.Wrench delta = delta(add(variable.thrusterForces(), baselines));
        double[] f = externalForce.clone();
        double[] t = externalTorque.clone();
        f[0] += scale * delta.force().x;
        f[1] += scale * delta.force().y;
        f[2] += scale * delta.force().z;
        t[0] += delta.torque().x;
        t[1] += delta.torque().y;
        t[2] += delta.torque().z;
        return AllocationResultComposer.withBaselines(
                variable, baselines, f, t, arms, targetForce, targetTorque, scale);
    }

    /**
     * Row count follows variable; baseline needs at least as many rows, each with three
     * components.
     */
    public static double[][] add(double[][] variable, double[][] baseline) {
        double[][] total = new double[variable.length][3];
        for (int i = 0; i < total.length; i++)
            for (int k = 0; k < 3; k++) total[i][k] = variable[i][k] + baseline[i][k];
        return total;
    }

    public static SymmetricSailFlapAllocation.Wrench subtract(
            SymmetricSailFlapAllocation.Wrench a, SymmetricSailFlapAllocation.Wrench b) {
        return new SymmetricSailFlapAllocation.Wrench(
                new Vector3d(a.force()).sub(b.force()), new Vector3d(a.torque()).sub(b.torque()));
    }

    /** Records the wind-tunnel environment into the active joint-solve snapshot. */
    public void recordEnvironment() {
        // Records only while a snapshot is active and the environment is a wind-tunnel
        // environment; otherwise nothing happens.
        if (JointSolveSnapshot.active()
                && environment instanceof SailAerodynamicEnvironment wind) {
            JointSolveSnapshot.put("windTunnelSettings", wind.settings());
            JointSolveSnapshot.put("windTunnelAirSamples", wind.samples());
        }
    }
}
