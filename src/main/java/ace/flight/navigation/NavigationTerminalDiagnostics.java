/*
 * Gates navigation tracing behind one process-wide enabled flag and formats flight-budget records
 * for logs. The sampling predicates throttle how often a route signal, an axial query or a
 * maneuver is traced, and each returns false while tracing is off. The formatting methods build
 * Locale.ROOT key=value strings and convert radian angles to degrees. maneuverBudgetDetails also
 * appends the reference-stability and probe-load strings, and routePulseOutcome names why a route
 * pulse did or did not move the path.
 */
package ace.flight.navigation;

import java.util.Locale;
import java.util.Objects;

public final class NavigationTerminalDiagnostics {
    /**
     * Minimum gap in the units of the now and lastSample arguments: with lastSample 100, a now of
     * 119 is skipped and 120 is sampled.
     */
    private static final long MIN_SIGNAL_SAMPLE_INTERVAL = 20L;
    /**
     * Because this is just under one, a step of 1.0 still meets the threshold even if the
     * subtraction rounds slightly low.
     */
    private static final double MIN_AXIAL_SAMPLE_RANGE = 0.999999999D;
    /**
     * Volatile, so a value written by setEnabled is seen by threads that read it without locking.
     */
    private static volatile boolean enabled;

    private NavigationTerminalDiagnostics() {}

    public static boolean isEnabled() { return enabled; }

    public static void setEnabled(boolean enabled) {
        NavigationTerminalDiagnostics.enabled = enabled;
    }

    /**
     * Only the next_path and previous_path actions are traced, and only while enabled.
     */
    public static boolean tracesRouteAction(String actionId) {
        return enabled && ("next_path".equals(actionId)
                || "previous_path".equals(actionId));
    }

    /**
     * Long.MIN_VALUE marks "never sampled". A now earlier than lastSample forces a sample instead
     * of waiting out a gap that cannot be measured.
     */
    public static boolean shouldSampleRouteSignal(long now, long lastSample, boolean changed) {
        return enabled && (changed || lastSample == Long.MIN_VALUE || now < lastSample
                || now - lastSample >= MIN_SIGNAL_SAMPLE_INTERVAL);
    }

    /**
     * A non-finite previous value, such as the NaN held by a fresh ManeuverSampler, forces a
     * sample. A non-finite now is never sampled.
     */
    public static boolean shouldSampleAxialQuery(double now, double previous) {
        return enabled && Double.isFinite(now)
                && (!Double.isFinite(previous) || now < previous
                || now - previous >= MIN_AXIAL_SAMPLE_RANGE);
    }

    /**
     * Holds mutable state with no synchronization, so each instance should be driven from a single
     * thread. lastSeen filters out repeated timestamps, while time and key record the last emitted
     * sample.
     */
    public static final class ManeuverSampler {
        private double lastSeen = Double.NaN;
        private double time = Double.NaN;
        private String key;

        public void reset() {
            // NaN makes the next finite timestamp count as the first one, because NaN never equals
            // anything and fails the isFinite check.
            lastSeen = time = Double.NaN;
            key = null;
        }

        public boolean sample(double now, String actionKey) {
            // Clearing state while disabled means re-enabling starts throttling from scratch
            // rather than from a stale time.
            if (!enabled) {
                reset();
                return false;
            }
            // lastSeen is updated even when no sample is emitted, so the same timestamp offered
            // twice never fires twice.
            if (!Double.isFinite(now) || now == lastSeen) return false;
            lastSeen = now;
            // A change of action key fires at once; otherwise the range throttle applies. With
            // time 10.0 and key "a", a later call at 10.5 with key "a" returns false, and one at
            // 11.0 returns true.
            if (!Objects.equals(key, actionKey) || shouldSampleAxialQuery(now, time)) {
                time = now;
                key = actionKey;
                return true;
            }
            return false;
        }
    }

    /**
     * configuredBank is in radians, and the goal and safety banks are derived from it by limits.
     * Unlike the predicates, these formatters do not check the enabled flag.
     */
    public static String maneuverBudgetDetails(FixedWingExecutionBudget.Limits limits, double configuredBank) {
        FixedWingExecutionBudget.Recovery recovery = limits.recovery();
        return String.format(Locale.ROOT,
                "bankBudget=(available=%s,goalScale=%.6f,verifiedScale=%.6f,trialScale=%.6f,safetyScale=%.6f,"
                        + "envelopeDeg=%.3f,goalDeg=%.3f,safetyDeg=%.3f,measuredDeg=%.3f,"
                        + "rollRateDeg=%.3f,rollAccelerationDeg=%.3f),"
                        + "budgetRecovery=(probing=%s,stable=%.3f,cooldown=%.3f,reason=%s,coordinated=%s,outcome=%s)",
                limits.available(), limits.bankScale(), recovery.verifiedScale(),
                recovery.trialScale(), limits.safetyBankScale(), Math.toDegrees(configuredBank),
                Math.toDegrees(limits.goalBank(configuredBank)),
                Math.toDegrees(limits.safetyBank(configuredBank)),
                Math.toDegrees(limits.measuredBank()), Math.toDegrees(limits.rollRate()),
                Math.toDegrees(limits.rollAcceleration()), recovery.probing(),
                recovery.stableSeconds(), recovery.cooldownSeconds(), recovery.reason(),
                recovery.coordinated(), recovery.lastOutcome()) + ","
                + referenceStabilityDetails(recovery.reference()) + "," + probeLoadDetails(recovery.load());
    }

    public static String probeLoadDetails(FixedWingExecutionBudget.ProbeLoad load) {
        return String.format(Locale.ROOT,
                "probeLoad=(basis=%s,radius=%.3f,fromSpeed=%.4f,targetSpeed=%.4f,"
                        + "originPlannedDeg=%.4f,originMeasuredDeg=%.4f,admissionPlannedDeg=%.4f,"
                        + "admissionMeasuredDeg=%.4f,requiredRiseDeg=%.4f,requestedRiseDeg=%.4f,"
                        + "plannedRiseDeg=%.4f,measuredRiseDeg=%.4f,fundedRequest=%s,"
                        + "requestSeconds=%.3f,requestEstablished=%s,plannedLoaded=%s,measuredLoaded=%s,"
                        + "speedTracked=%s,elapsed=%.3f,blocked=%s)",
                load.basis(), load.radius(), load.fromSpeed(), load.targetSpeed(),
                Math.toDegrees(load.originPlannedBank()), Math.toDegrees(load.originMeasuredBank()),
                Math.toDegrees(load.admissionPlannedBank()),
                Math.toDegrees(load.admissionMeasuredBank()),
                Math.toDegrees(load.requiredRise()), Math.toDegrees(load.requestedRise()),
                Math.toDegrees(load.plannedRise()), Math.toDegrees(load.measuredRise()),
                load.fundedRequest(), load.requestSeconds(), load.requestEstablished(),
                load.plannedLoaded(), load.measuredLoaded(), load.speedTracked(),
                load.elapsedSeconds(), load.blocked());
    }

    public static String referenceStabilityDetails(FixedWingExecutionBudget.ReferenceStability reference) {
        return String.format(Locale.ROOT,
                "referenceStability=(quiet=%s,seconds=%.3f,requestedDeg=%.4f,filteredDeg=%.4f,"
                        + "rawRateDeg=%.4f,filteredRateDeg=%.4f,deviationDeg=%.4f,"
                        + "plannedDeg=%.4f,plannedRateDeg=%.4f)",
                reference.quiet(), reference.stableSeconds(),
                Math.toDegrees(reference.requestedBank()),
                Math.toDegrees(reference.filteredBank()),
                Math.toDegrees(reference.rawRate()), Math.toDegrees(reference.filteredRate()),
                Math.toDegrees(reference.deviation()),
                Math.toDegrees(reference.plannedBank()),
                Math.toDegrees(reference.plannedRate()));
    }

    /**
     * Each scaled angle is envelope times scale before conversion: a configuredBank of 0.5 rad
     * with verifiedScale 0.6 gives 0.3 rad, printed as verifiedDeg=17.189.
     */
    public static String returnWithdrawalDetails(FixedWingExecutionBudget.ReturnProbeWithdrawal withdrawal) {
        FixedWingExecutionBudget.Evidence evidence = withdrawal.evidence();
        double envelope = withdrawal.configuredBank();
        String base = String.format(Locale.ROOT,
                "reason=%s check=%s held=%s stepSeconds=%.4f elapsedSeconds=%.4f "
                        + "verifiedDeg=%.3f permittedDeg=%.3f feedbackDeg=%.3f safetyDeg=%.3f "
                        + "measuredDeg=%.3f priorRollRateDeg=%.3f priorRollAccelerationDeg=%.3f "
                        + "feedbackRollRateDeg=%.3f feedbackRollAccelerationDeg=%.3f",
                withdrawal.reason(), withdrawal.check(), withdrawal.held(), withdrawal.stepSeconds(),
                withdrawal.elapsedSeconds(),
                Math.toDegrees(envelope * withdrawal.verifiedScale()),
                Math.toDegrees(envelope * withdrawal.permittedScale()),
                Math.toDegrees(envelope * withdrawal.feedbackScale()),
                Math.toDegrees(envelope * withdrawal.safetyScale()),
                Math.toDegrees(withdrawal.measuredBank()), Math.toDegrees(withdrawal.priorRollRate()),
                Math.toDegrees(withdrawal.priorRollAcceleration()),
                Math.toDegrees(withdrawal.feedbackRollRate()),
                Math.toDegrees(withdrawal.feedbackRollAcceleration()));
        // A null evidence and Evidence.NONE produce the same suffix, so the evidence accessors
        // below are only reached for real data.
        if (evidence == null || evidence == FixedWingExecutionBudget.Evidence.NONE) return base + " evidence=unavailable";
        return base + String.format(Locale.ROOT,
                " eligible=%s allocationAvailable=%s requestedDeg=%.3f plannedDeg=%.3f plannedRateDeg=%.3f"
                        + " measuredRateDeg=%.3f pointingErrorDeg=%.3f accelerationError=%.5f",
                evidence.eligible(), evidence.allocationAvailable(),
                Math.toDegrees(evidence.requestedBank()), Math.toDegrees(evidence.plannedBank()),
                Math.toDegrees(evidence.plannedRate()), Math.toDegrees(evidence.measuredRate()),
                Math.toDegrees(evidence.pointingError()), evidence.accelerationError());
    }

    public static String directionFailureDetails(RuntimeException failure) {
        // Returns null when tracing is off or the failure is another exception type, so callers
        // must handle a null result.
        if (!enabled || !(failure instanceof InvalidFlightDirectionException invalid)) return null;
        return "violations=" + invalid.violations() + " attempted=" + invalid.attempt()
                + " generation=(" + invalid.generationContext() + ")";
    }

    /**
     * The checks run in priority order, so a change always reports accepted. For example,
     * direction 1, from 4 and pathCount 5 gives ignored_last_path, and a direction of 0 falls
     * through to ignored_no_change.
     */
    public static String routePulseOutcome(boolean high, boolean rising, boolean changed,
                                           int direction, int from, int pathCount) {
        if (changed) return "accepted";
        if (!high) return "ignored_low";
        if (!rising) return "ignored_not_rising";
        if (direction > 0 && from >= pathCount - 1) return "ignored_last_path";
        if (direction < 0 && from <= 0) return "ignored_first_path";
        return "ignored_no_change";
    }
}
