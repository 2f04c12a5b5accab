/*
 * Records braking diagnostics for one step and turns them into a single JSON event. Callers first
 * store up to three validation trials (previous, retained, current) and the work and recovery
 * allocations with their capacities through the capture methods. Later, previousWrenchOutOfLimits
 * and json read that stored state together with the shared trace. The JSON event rebuilds each
 * candidate's net force and torque, measures its residuals against the axial, transverse and
 * torque tolerances, and lists flap margins and thruster reversal checks. Captures must come
 * before json, because json only reports what has been stored.
 */
package ace.flight.physics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

public final class FixedWingBrakingDrop {
    /**
     * Null candidates still appear as null keys, and NaN or infinite residuals are written out
     * rather than making Gson throw.
     */
    private static final Gson JSON = new GsonBuilder()
            .serializeNulls()
            .serializeSpecialFloatingPointValues()
            .create();
    /**
     * The list position matches the slot index in validationTrials, so slot 0 is labelled
     * previous, slot 1 retained and slot 2 current.
     */
    private static final List<String> VALIDATION_SOURCES = List.of("previous", "retained", "current");

    private final FixedWingDemandProbe.BrakingTrace trace = new FixedWingDemandProbe.BrakingTrace();
    /**
     * Each slot stays null until captureValidation writes that source index, and a null slot is
     * left out of the JSON validation points.
     */
    private final TorquePriorityAllocation.ControlledResult[] validationTrials = new TorquePriorityAllocation.ControlledResult[3];
    private final boolean[] executableValidationTrials = new boolean[3];
    /**
     * One scale serves all three slots, so each capture overwrites the scale that earlier captures
     * left.
     */
    private double validationForceScale;
    /**
     * This is set only when a non-executable candidate is captured, and a later executable capture
     * does not clear it.
     */
    private AllocationResult workRejected;
    private AllocationResult recoveryRejected;
    /**
     * The array is replaced on every work capture whether or not the candidate was executable, and
     * it is held by reference rather than copied.
     */
    private double[] workCapacities;
    private double[] recoveryCapacities;

    public FixedWingDemandProbe.BrakingTrace trace() {
        return trace;
    }

    // A drop means the planning value fell by at least 1.0 and to at most half of the previous value.
    public static boolean isDrop(double previousPlanning, double currentPlanning) {
        // For example, 10 to 4 is a drop because it falls by 6 and 4 ≤ 5. 3 to 2 is not a drop
        // because 2 > 1.5, and 1.5 to 0.6 is not a drop because it falls only 0.9. Negative or
        // non-finite values never count.
        return Double.isFinite(previousPlanning)
                && Double.isFinite(currentPlanning)
                && currentPlanning >= 0.0
                && previousPlanning - currentPlanning >= 1.0
                && currentPlanning <= previousPlanning * 0.5;
    }

    /**
     * The source value indexes the slot arrays, so it must be 0, 1 or 2.
     */
    public void captureValidation(
            int source,
            TorquePriorityAllocation.ControlledResult candidate,
            boolean executable,
            double forceScale
    ) {
        validationTrials[source] = candidate;
        executableValidationTrials[source] = executable;
        validationForceScale = forceScale;
    }

    /**
     * The recovery flag chooses which capacity and rejection fields are updated, and the other
     * pair is left as it was.
     */
    public void captureWorkPolicy(AllocationResult candidate, double[] capacities, boolean executable, boolean recovery) {
        if (recovery) {
            recoveryCapacities = capacities;
            if (!executable) {
                recoveryRejected = candidate;
            }
        } else {
            workCapacities = capacities;
            if (!executable) {
                workRejected = candidate;
            }
        }
    }

    /**
     * The method returns false both when no executable previous trial exists and when its errors
     * are non-finite, so false does not prove the wrench is within limits.
     */
    public boolean previousWrenchOutOfLimits(Vector3d axis, double[] referenceForce, double[] targetTorque) {
        var previous = validationTrials[0];
        if (previous == null || !executableValidationTrials[0]) {
            return false;
        }
        AllocationResult allocation = previous.allocation();
        // Only the force error is scaled by the stored validation scale, and the torque error is
        // compared unscaled.
        Vector3d forceError = difference(allocation.actualForce(), allocation.targetForce()).mul(validationForceScale);
        Vector3d torqueError = difference(allocation.actualTorque(), allocation.targetTorque());
        if (!forceError.isFinite() || !torqueError.isFinite()) {
            return false;
        }
        // Only the transverse part of the force error counts against the limit.
        Vector3d forward = new Vector3d(axis).normalize();
        // Adding forward times the negative dot product removes the axial part, which leaves only
        // the error perpendicular to forward.
        forceError.fma(-forceError.dot(forward), forward);
        Vector3d transverseTarget = new Vector3d(referenceForce);
        // The transverse tolerance is sized from the length of the reference force's perpendicular
        // part.
        transverseTarget.fma(-transverseTarget.dot(forward), forward);
        // The 1e-8 slack matches the torqueLimit that the JSON candidates report.
        return torqueError.length() > AllocationPriority.torqueTolerance(targetTorque) + 1e-8
                || forceError.length() > FixedWingAxialAuthority.transverseTolerance(transverseTarget.length());
    }

    public String json(
            FixedWingDemandResponse.Evidence previous,
            FixedWingDemandResponse.Evidence current,
            FixedWingDemandResponse.Observation observation,
            FixedWingDemandProbe.Attempt attempt,
            FixedWingDemandProbe.Continuation continuation,
            double mass,
            Vector3d axis,
            double[] referenceForce,
            double[] targetTorque,
            double[] flapAngles,
            double[][] flapBounds,
            ReversibleThrusterAllocator.DirectionPolicy reversalPolicy,
            double[] capacities
    ) {
        Vector3d forward = new Vector3d(axis).normalize();
        // The transverse target is the reference force with its component along forward removed.
        Vector3d transverse = new Vector3d(referenceForce).fma(-new Vector3d(referenceForce).dot(forward), forward);
        // The work target is read as an acceleration, so multiplying it by mass gives the axial
        // braking force.
        double workTarget = trace.workTarget();
        ArrayList<ValidationPoint> validationPoints = new ArrayList<>();
        for (int i = 0; i < validationTrials.length; i++) {
            var trial = validationTrials[i];
            if (trial == null) {
                continue;
            }
            AllocationResult allocation = trial.allocation();
            Vector3d forceError = difference(allocation.actualForce(), allocation.targetForce());
            // The modelled net force is the ideal force plus the scaled allocation error. With
            // workTarget 2 and mass 5 the axial part is −10, so signedBraking comes out to exactly
            // 2 when the error is zero, and the residuals show only the allocation error.
            Vector3d netForce = new Vector3d(transverse)
                    .fma(-workTarget * mass, forward)
                    .fma(validationForceScale, forceError);
            // The net torque is the target torque shifted by the allocation's torque error, so its
            // residual equals that error.
            Vector3d netTorque = difference(allocation.actualTorque(), allocation.targetTorque())
                    .add(new Vector3d(targetTorque));
            validationPoints.add(new ValidationPoint(
                    VALIDATION_SOURCES.get(i),
                    executableValidationTrials[i],
                    trace.validation() != null && trace.validation().candidate() == trial,
                    candidate(
                            trial,
                            components(netForce),
                            components(netTorque),
                            workTarget,
                            mass,
                            forward,
                            transverse,
                            targetTorque,
                            flapBounds,
                            reversalPolicy,
                            capacities
                    )
            ));
        }
        // The recovery candidate is measured against current.requested() rather than the work
        // target. Work and recovery fall back to the passed capacities when none were captured.
        // The selection label compares references, and any selected trial that is neither the
        // validation nor the recovery trial is labelled work.
        return JSON.toJson(new Event(
                previous,
                current,
                observation,
                trace.mode(),
                trace.restartReason(),
                trace.restartsBefore(),
                attempt,
                continuation,
                mass,
                components(forward),
                referenceForce,
                targetTorque,
                flapAngles,
                flapBounds[0],
                flapBounds[1],
                trace.validationFailure(),
                trace.workFailure(),
                trace.recoveryFailure(),
                candidate(trace.validation(), workTarget, mass, forward, transverse, targetTorque, flapBounds, reversalPolicy, capacities),
                candidate(trace.work(), workTarget, mass, forward, transverse, targetTorque, flapBounds, reversalPolicy,
                        workCapacities == null ? capacities : workCapacities),
                candidate(trace.recovery(), current.requested(), mass, forward, transverse, targetTorque, flapBounds, reversalPolicy,
                        recoveryCapacities == null ? capacities : recoveryCapacities),
                trace.selected() == null ? null : trace.selected() == trace.validation() ? "validation" : trace.selected() == trace.recovery() ? "recovery" : "work",
                validationPoints,
                rejected(workRejected, reversalPolicy, workCapacities),
                rejected(recoveryRejected, reversalPolicy, recoveryCapacities)
        ));
    }

    /**
     * The method returns null for a missing trial so the matching JSON key is null, and otherwise
     * it measures the composed allocation's actual force and torque.
     */
    private static Candidate candidate(
            FixedWingDemandProbe.Trial trial,
            double target,
            double mass,
            Vector3d axis,
            Vector3d transverseTarget,
            double[] targetTorque,
            double[][] flapBounds,
            ReversibleThrusterAllocator.DirectionPolicy policy,
            double[] capacities
    ) {
        if (trial == null) {
            return null;
        }
        AllocationResult composed = trial.composed();
        return candidate(
                trial.candidate(),
                composed.actualForce(),
                composed.actualTorque(),
                target,
                mass,
                axis,
                transverseTarget,
                targetTorque,
                flapBounds,
                policy,
                capacities
        );
    }

    /**
     * It derives braking, residuals, tolerances, flap margins and reversal checks from one trial
     * and a net wrench.
     */
    private static Candidate candidate(
            TorquePriorityAllocation.ControlledResult trial,
            double[] netForce,
            double[] torque,
            double target,
            double mass,
            Vector3d axis,
            Vector3d transverseTarget,
            double[] targetTorque,
            double[][] flapBounds,
            ReversibleThrusterAllocator.DirectionPolicy policy,
            double[] capacities
    ) {
        Vector3d force = new Vector3d(netForce);
        // Braking is positive when the force points against the axis. For example, a dot product
        // of −12 with mass 4 gives 3.
        double signedBraking = -force.dot(axis) / mass;
        // The transverse error is the force's perpendicular part minus the transverse target, and
        // the axial part is reported separately through signedBraking.
        Vector3d transverseError = new Vector3d(force).fma(-force.dot(axis), axis).sub(transverseTarget);
        Vector3d torqueError = difference(torque, targetTorque);
        double transverseLimit = FixedWingAxialAuthority.transverseTolerance(transverseTarget.length());
        double torqueLimit = AllocationPriority.torqueTolerance(targetTorque) + 1e-8;
        // The number of controls sets the loop length, so both bound rows need at least that many
        // entries.
        double[] angles = trial.controls();
        double[] aboveMinimum = new double[angles.length];
        double[] belowMaximum = new double[angles.length];
        // A negative margin means the angle lies past that bound. With angle 12, minimum −20 and
        // maximum 10 the margins are 32 and −2.
        for (int i = 0; i < angles.length; i++) {
            aboveMinimum[i] = angles[i] - flapBounds[0][i];
            belowMaximum[i] = flapBounds[1][i] - angles[i];
        }
        // finiteWrench is false when either the net force or the torque error has a non-finite
        // component.
        return new Candidate(
                netForce,
                torque,
                force.isFinite() && torqueError.isFinite(),
                signedBraking,
                signedBraking - target,
                components(transverseError),
                transverseError.length(),
                transverseLimit,
                components(torqueError),
                AllocationPriority.error(torque, targetTorque),
                torqueLimit,
                angles,
                aboveMinimum,
                belowMaximum,
                trial.allocation().thrusterForces(),
                policy.diagnosticChecks(trial.allocation(), capacities)
        );
    }

    /**
     * A non-null trial here was stored by the same capture call that stored its capacities, so the
     * two stay paired.
     */
    private static Rejected rejected(
            AllocationResult trial,
            ReversibleThrusterAllocator.DirectionPolicy policy,
            double[] capacities
    ) {
        if (trial == null) {
            return null;
        }
        return new Rejected(
                trial.actualForce(),
                trial.targetForce(),
                trial.actualTorque(),
                trial.targetTorque(),
                components(difference(trial.actualForce(), trial.targetForce())),
                components(difference(trial.actualTorque(), trial.targetTorque())),
                trial.thrusterForces(),
                policy.diagnosticChecks(trial, capacities)
        );
    }

    private static Vector3d difference(double[] actual, double[] target) {
        // A fresh vector is returned so that callers can scale or change it in place.
        return new Vector3d(actual).sub(new Vector3d(target));
    }

    private static double[] components(Vector3d v) {
        return new double[] {v.x, v.y, v.z};
    }

    /**
     * The component names become the keys of the emitted JSON event.
     */
    private record Event(
            FixedWingDemandResponse.Evidence previous,
            FixedWingDemandResponse.Evidence current,
            FixedWingDemandResponse.Observation observation,
            String mode,
            String restartReason,
            int restartsBefore,
            FixedWingDemandProbe.Attempt attempt,
            FixedWingDemandProbe.Continuation continuation,
            double mass,
            double[] forwardBody,
            double[] referenceForceBody,
            double[] targetTorqueBody,
            double[] currentFlapDeg,
            double[] minFlapDeg,
            double[] maxFlapDeg,
            String validationFailure,
            String workFailure,
            String recoveryFailure,
            Candidate validation,
            Candidate work,
            Candidate recovery,
            String selected,
            List<ValidationPoint> validationPoints,
            Rejected workRejection,
            Rejected recoveryRejection
    ) {
    }

    /**
     * model holds the residuals computed from the modelled net force and torque, not from the raw
     * allocation.
     */
    private record ValidationPoint(String source, boolean executable, boolean selected, Candidate model) {
    }

    /**
     * Each residual is paired with the limit it is judged against, and the flap margins are listed
     * one per control.
     */
    private record Candidate(
            double[] netForceBody,
            double[] torqueBody,
            boolean finiteWrench,
            double signedBraking,
            double axialResidual,
            double[] transverseResidualBody,
            double transverseError,
            double transverseLimit,
            double[] torqueResidualBody,
            double torqueError,
            double torqueLimit,
            double[] flapDeg,
            double[] flapAboveMinDeg,
            double[] flapBelowMaxDeg,
            double[][] slotForceBody,
            List<ReversibleThrusterAllocator.DirectionPolicy.ReversalCheck> reversals
    ) {
    }

    /**
     * This holds a non-executable allocation's raw and target wrench with their differences and no
     * tolerance checks.
     */
    private record Rejected(
            double[] variableForceBody,
            double[] variableForceTargetBody,
            double[] variableTorqueBody,
            double[] variableTorqueTargetBody,
            double[] variableForceResidualBody,
            double[] variableTorqueResidualBody,
            double[][] slotForceBody,
            List<ReversibleThrusterAllocator.DirectionPolicy.ReversalCheck> reversals
    ) {
    }
}
