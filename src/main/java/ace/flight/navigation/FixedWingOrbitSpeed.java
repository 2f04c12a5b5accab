/*
 * Each tick, update recomputes the feasible speed with choose, syncs whether the budget is running
 * the probe, and counts down the cooldown. It then advances any probe through updateProbe, adjusts
 * the selected speed, may offer a new probe, and widens the command along the entry straight. A
 * probe exists exactly while probeTarget exceeds probeFrom; the budget sees it through orbitProbe
 * and reports it back through the execution recovery state. arrivalSpeed and planningSpeed give
 * the entry planner speeds consistent with the selection, and resume drops any probe and restarts
 * timing.
 */
package ace.flight.navigation;

import java.util.Locale;

/**
 * Speed on a fixed-wing orbit. The selected speed is the fastest at which the current bank budget
 * still flies the circle, within [min(requested, 1.05·vr), requested]. When the budget limits it,
 * the speed is raised by coordinated probes: one bounded speed step is offered to the execution
 * budget, flown once the budget runs it, and kept when the budget's verified bank has grown enough
 * to hold the circle at the new speed. A probe the budget withdraws, or does not take up within
 * ten seconds, is dropped and retried after a cooldown.
 */
final class FixedWingOrbitSpeed {
    /**
     * A dt outside (0, 0.25] counts as zero, so cooldown, probe age and slew do not jump across a
     * gap or a clock reset.
     */
    private static final double MAXIMUM_STEP_SECONDS = 0.25;
    private static final double PROBE_TIMEOUT_SECONDS = 10.0;
    private static final double COOLDOWN_SECONDS = 5.0;
    /** The selected speed must be held this closely before a probe is offered. */
    private static final double HOLD_TOLERANCE = 0.5;
    /** The probe speed counts as reached within this margin. */
    private static final double TRACK_TOLERANCE = 0.25;
    private static final double FALLBACK_RATE = 1.0;

    /** 0 until the first update. */
    private double selected;
    /**
     * NaN until the first update.
     */
    private double feasible = Double.NaN;
    private double command = Double.NaN;
    private double probeFrom;
    /**
     * Both are zero when no probe exists; clearing them is what ends a probe.
     */
    private double probeTarget;
    /**
     * Set once the budget has run the probe, which separates a withdrawal from a probe that was
     * never taken up.
     */
    private boolean probeAdmitted;
    /**
     * True only after admission, while the measured speed is within TRACK_TOLERANCE of the target.
     */
    private boolean probeTracked;
    private double probeAge;
    /**
     * Seconds left before another probe may be offered; set only when a probe ends without
     * confirmation.
     */
    private double cooldown;
    /** The budget runs the offered probe as its trial. */
    private boolean running;
    /**
     * Counts offered probes, so diagnosticActionKey changes even when the same action repeats.
     */
    private int probes;
    private String action = "idle";
    private double lastTime = Double.NaN;

    FixedWingOrbitSpeed() {
    }

    FixedWingOrbitSpeed(FixedWingOrbitSpeed previous) {
        selected = previous.selected;
        feasible = previous.feasible;
        command = previous.command;
        probeFrom = previous.probeFrom;
        probeTarget = previous.probeTarget;
        probeAdmitted = previous.probeAdmitted;
        probeTracked = previous.probeTracked;
        probeAge = previous.probeAge;
        cooldown = previous.cooldown;
        running = previous.running;
        probes = previous.probes;
        action = previous.action;
        lastTime = previous.lastTime;
    }

    double selected() {
        return selected;
    }

    /** A speed probe is running or offered. */
    boolean probing() {
        return probeTarget > probeFrom;
    }

    /**
     * The running probe is coordinated with the execution budget, which must stay free to take it
     * up. Every probe here is such a circle probe.
     */
    boolean coordinated() {
        return probing();
    }

    FixedWingExecutionBudget.OrbitProbe orbitProbe() {
        return probing()
                ? new FixedWingExecutionBudget.OrbitProbe(true, probeTracked, probeFrom, probeTarget)
                : FixedWingExecutionBudget.OrbitProbe.NONE;
    }

    /** The speed published for planning the circle: the selected speed, or the measured one before that. */
    double planningSpeed(double requested, double actual) {
        // Before the first update the measured speed is used, clamped to be non-negative and
        // capped at the requested speed.
        return selected > 0.0 ? Math.min(requested, selected) : Math.min(requested, Math.max(0.0, actual));
    }

    /**
     * Highest speed up to cruise whose turn radius at the available bank fits in radius. When no
     * speed fits, the speed of the tightest turn is returned.
     */
    static double choose(FixedWingGuidance.Settings settings, double radius, double cruise) {
        // A NaN, zero or negative cruise speed yields 0.
        if (!(cruise > 0.0)) return 0.0;
        // Scans 49 speeds from cruise down to zero and takes the first whose turn radius fits; for
        // example, with cruise 48 the steps are 1 apart, and a first fit at 40 is bisected 24
        // times between 40 and 41.
        int steps = 48;
        double tightest = cruise;
        double tightestRadius = Double.POSITIVE_INFINITY;
        for (int i = 0; i <= steps; i++) {
            double speed = cruise * (steps - i) / steps;
            double turn = FixedWingGuidance.turnRadius(settings, speed);
            if (turn <= radius) {
                // The cruise speed itself fits, so no refinement is needed.
                if (i == 0) return cruise;
                // Refine between this fitting speed and the one above it, which did not fit.
                double low = speed;
                double high = cruise * (steps - i + 1) / steps;
                for (int j = 0; j < 24; j++) {
                    double middle = 0.5 * (low + high);
                    if (FixedWingGuidance.turnRadius(settings, middle) <= radius) low = middle;
                    else high = middle;
                }
                return low;
            }
            // Remembers the non-fitting speed with the smallest turn radius, returned when nothing
            // fits.
            if (turn < tightestRadius) {
                tightestRadius = turn;
                tightest = speed;
            }
        }
        return tightest;
    }

    /** Speed to arrive on the circle with; an entry in recovery does not plan above the selected speed. */
    double arrivalSpeed(FixedWingGuidance.Settings settings, double radius, double requested, boolean entryRecovery) {
        // Example: requested 30 and vr 20 give a floor of 21.
        double floor = Math.min(requested, settings.performance().vr() * 1.05);
        double arrival = Math.max(floor, Math.min(requested, choose(settings, radius, requested)));
        // During entry recovery the arrival is capped at the selected speed but never placed below
        // the floor.
        return entryRecovery && selected > 0.0 ? Math.max(floor, Math.min(arrival, selected)) : arrival;
    }

    /**
     * One tick; returns the commanded speed. Along the entry straight the command may run faster
     * than the selected speed, as long as it can still slow to it over the straight that remains.
     */
    double update(FixedWingGuidance.Settings settings, double radius, double requested, double actual,
            double physicsTime, long nanos, double maximumBrakingDeceleration, double straightRemaining,
            boolean retainSpeed, FixedWingOrbitHold.Recovery recovery, boolean entryRecovery) {
        double time = physicsTime >= 0.0 ? physicsTime : nanos * 1.0e-9;
        double dt = time - lastTime;
        // The same dt rule as MAXIMUM_STEP_SECONDS applies; lastTime still advances, so the next
        // tick measures from here.
        dt = Double.isFinite(dt) && dt > 0.0 && dt <= MAXIMUM_STEP_SECONDS ? dt : 0.0;
        lastTime = time;
        double floor = Math.min(requested, settings.performance().vr() * 1.05);
        // The feasible speed is kept within [floor, requested] even when choose returns something
        // slower.
        feasible = Math.max(floor, Math.min(requested, choose(settings, radius, requested)));
        FixedWingExecutionBudget.Recovery budget = settings.execution().recovery();
        // A probe runs only while the budget is itself probing and coordinated; otherwise it stays
        // merely offered.
        running = probing() && budget.probing() && budget.coordinated();
        cooldown = Math.max(0.0, cooldown - dt);
        if (selected <= 0.0) {
            // The first selection is the measured speed clamped to [floor, feasible], or feasible
            // when the measured speed is not positive.
            selected = Math.max(floor, Math.min(feasible, actual > 0.0 ? actual : feasible));
        }
        // Steady means on the circle: no straight left, no held speed and no recovery of either
        // kind.
        boolean steady = straightRemaining <= 1.0e-6 && !retainSpeed
                && recovery == FixedWingOrbitHold.Recovery.NONE && !entryRecovery;
        if (probing()) {
            // The probe is judged before the selection changes, so a confirmed step raises
            // selected before the cap and slew below.
            updateProbe(actual, dt, steady);
        }
        if (recovery != FixedWingOrbitHold.Recovery.NONE) {
            // Recovering the circle: fly no faster than the floor until it is held again.
            selected = floor;
        } else if (feasible < selected) {
            // A lower feasible speed takes effect at once, while rising toward feasible goes
            // through the slew.
            selected = feasible;
        } else if (!retainSpeed && !probing()) {
            // Upward slewing happens only when speed is not held for the entry and no probe is
            // pending.
            double rate = FixedWingSegmentSpeed.attemptRate(settings, true, FALLBACK_RATE);
            selected = FixedWingSegmentSpeed.slew(selected, feasible, rate, dt);
        }
        // The goal bank limits the circle and may still grow toward the safety bank: offer the next
        // speed step once the selected speed is held.
        FixedWingExecutionBudget.Limits execution = settings.execution();
        // A probe is offered only when steady, out of cooldown, limited below the requested speed,
        // holding the selection within 0.5, and with the budget available, not in direct orbit,
        // and below its safety bank scale by more than 0.002.
        if (!probing() && steady && cooldown <= 0.0 && feasible + 1.0e-6 < requested
                && selected >= feasible - 1.0e-6 && execution.available() && settings.directOrbit() == null
                && execution.bankScale() < execution.safetyBankScale() - 0.002
                && Math.abs(actual - selected) <= HOLD_TOLERANCE && selected > 0.0) {
            probeFrom = selected;
            // The step is bounded by the budget's maximum step and never exceeds the requested
            // speed.
            probeTarget = Math.min(requested, selected + FixedWingExecutionBudget.OrbitProbe.maximumStep(selected));
            probeAdmitted = false;
            probeTracked = false;
            probeAge = 0.0;
            probes++;
            action = "probe_offered";
        }
        // An offered probe that the budget is not yet running still flies the selected speed.
        command = probing() && running ? probeTarget : selected;
        if (straightRemaining > 0.0) {
            double braking = FixedWingSegmentSpeed.attemptRate(settings, false, maximumBrakingDeceleration);
            // The same braking relation as the entry: with command 20, braking 2 and 100
            // remaining, reachable is about 28.3, then capped at requested and never below
            // command.
            double reachable = Math.sqrt(command * command + 2.0 * Math.max(0.0, braking) * straightRemaining);
            command = Math.max(command, Math.min(requested, reachable));
        }
        return command;
    }

    private void updateProbe(double actual, double dt, boolean steady) {
        probeAge += dt;
        // Once the budget runs the probe, it stays admitted even if the budget later stops.
        if (running) {
            probeAdmitted = true;
            action = "probe_running";
        }
        probeTracked = probeAdmitted && actual >= probeTarget - TRACK_TOLERANCE;
        String outcome = null;
        // The verified bank now holds the circle at the probe speed, or the budget ended its
        // trial having raised it part of the way.
        if (feasible >= probeTarget - 1.0e-6 || probeAdmitted && !running && feasible > probeFrom + 1.0e-6) {
            // Confirmation is checked first, so a probe that succeeded in the same tick as leaving
            // steady flight still counts.
            outcome = "probe_confirmed";
        } else if (!steady) {
            // Leaving steady flight ends the probe even when it is admitted.
            outcome = "probe_interrupted";
        } else if (probeAdmitted && !running) {
            // The budget ran the probe and stopped without raising feasible above the start.
            outcome = "probe_withdrawn";
        } else if (!probeAdmitted && probeAge > PROBE_TIMEOUT_SECONDS) {
            // The timeout only applies before admission; probeAge counts valid ticks only.
            outcome = "probe_timeout";
        }
        if (outcome != null) {
            // A confirmed step is kept as far as the verified bank reaches.
            if ("probe_confirmed".equals(outcome)) selected = Math.max(selected, Math.min(probeTarget, feasible));
            else cooldown = COOLDOWN_SECONDS;
            // Every outcome clears the probe, including confirmation, so the next probe starts
            // from the new selection.
            probeFrom = 0.0;
            probeTarget = 0.0;
            probeAdmitted = false;
            probeTracked = false;
            running = false;
            action = outcome;
        }
    }

    /**
     * Restarts timing from a resumed sample; a running probe is dropped, and the selection never exceeds the speed
     * flown.
     */
    void resume(double actual, double physicsTime, long nanos) {
        lastTime = physicsTime >= 0.0 ? physicsTime : nanos * 1.0e-9;
        // The selection is lowered to the measured speed but never raised by a resume.
        if (actual > 0.0 && selected > actual) selected = actual;
        probeFrom = 0.0;
        probeTarget = 0.0;
        probeAdmitted = false;
        probeTracked = false;
        running = false;
        action = "resumed";
    }

    /** Changes whenever a probe is offered or ends, so each budget action is reported once. */
    String diagnosticActionKey() {
        // Changes whenever the probe count or the action changes; for example, "3:probe_offered"
        // is followed by "3:probe_running".
        return probes + ":" + action;
    }

    String telemetry() {
        return String.format(Locale.ROOT,
                "(selected=%.2f,feasible=%.2f,command=%.2f,probe=%.2f->%.2f,admitted=%s,tracked=%s,cooldown=%.1f,"
                        + "action=%s)",
                selected, feasible, command, probeFrom, probeTarget, probeAdmitted, probeTracked, cooldown, action);
    }
}
