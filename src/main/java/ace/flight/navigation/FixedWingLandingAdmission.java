/*
 * Fits a landing speed to the distance left before touchdown. plan, retained and afterTurn differ
 * in where the correction distance comes from and in whether a speed is selected. select walks
 * candidate speeds down from the runway selection, and evaluate prices one speed as an entry
 * distance. completionSeconds times the flight from a turn handoff to touchdown.
 */
package ace.flight.navigation;

import java.util.Locale;
import java.util.function.DoubleUnaryOperator;

import org.joml.Vector3d;

/**
 * Admission to the landing: the along-course distance before touchdown at which the approach must
 * start for a landing speed, and the fastest speed up to the runway selection that fits the
 * distance available. In order: the lateral correction onto the runway line, the speed change, the
 * remaining stability time, all inside at least the stabilisation length, then the descent.
 */
final class FixedWingLandingAdmission {
    /** Candidate speeds tried between the runway selection and its minimum, and refinements after. */
    private static final int CANDIDATES = 8;
    /**
     * Each refinement halves the gap between a fitting grid speed and the failed one above it, so
     * eight narrow it 256-fold.
     */
    private static final int REFINEMENTS = 8;

    private FixedWingLandingAdmission() {
    }

    /**
     * Distances behind an admission, all along the course.
     */
    record DistanceBudget(
            double speed,
            double correction,
            double change,
            double stability,
            double stabilization,
            double descent,
            double availableDistance
    ) {
        /**
         * Formats the budget for telemetry; availableDistance is left out of the string.
         */
        String selectedDistances() {
            return String.format(
                    Locale.ROOT,
                    "(speed=%.2f,correction=%.2f,change=%.2f,stability=%.2f,stabilization=%.2f,descent=%.2f)",
                    speed,
                    correction,
                    change,
                    stability,
                    stabilization,
                    descent
            );
        }
    }

    /**
     * distanceLimited marks a speed below the runway selection, or a plan that does not fit.
     */
    record Plan(
            double speed,
            double entryDistance,
            double correctionDistance,
            FixedWingApproachGeometry geometry,
            boolean distanceLimited,
            DistanceBudget diagnostics
    ) {
    }

    /**
     * Admission from the live state. The correction is recomputed as the runway capture's reserve
     * for each speed select tries. The current speed is the full 3D velocity length.
     */
    static Plan plan(
            FixedWingGuidance.Settings settings,
            FixedWingLandingSpeed.Plan runway,
            Vector3d course,
            Vector3d cross,
            Vector3d velocity,
            double headingRate,
            double tolerance,
            double available,
            double acceleration,
            double braking,
            FixedWingApproachBudget progress,
            FixedWingRunwayIntercept.Reference accepted,
            Vector3d forward
    ) {
        return select(settings, runway, velocity.length(),
                speed -> FixedWingRunwayCapture.captureReserve(settings, course, cross, velocity, headingRate,
                        tolerance, accepted, speed, braking, progress, forward),
                acceleration, braking, progress, available);
    }

    /**
     * Re-checks a speed already committed: no selection, never distance-limited.
     */
    static Plan retained(
            FixedWingGuidance.Settings settings,
            double speed,
            Vector3d course,
            Vector3d cross,
            Vector3d velocity,
            double headingRate,
            double tolerance,
            double available,
            double acceleration,
            double braking,
            FixedWingApproachBudget progress,
            FixedWingRunwayIntercept.Reference accepted,
            Vector3d forward
    ) {
        // One evaluation at the committed speed; limited stays false even when the entry exceeds
        // the available distance.
        return evaluate(settings, speed, velocity.length(),
                FixedWingRunwayCapture.captureReserve(settings, course, cross, velocity, headingRate,
                        tolerance, accepted, speed, braking, progress, forward),
                acceleration, braking, progress, available, false);
    }

    /**
     * From a forecast handoff at the end of a turn, with no distance limit: the runway selection.
     */
    static Plan afterTurn(
            FixedWingGuidance.Settings settings,
            FixedWingLandingSpeed.Plan runway,
            Vector3d course,
            FixedWingRunwayHandoff handoff,
            double tolerance,
            double acceleration,
            double braking
    ) {
        // An infinite available distance makes the first evaluation fit, so select returns the
        // runway selection.
        return afterTurn(settings, runway, course, handoff, tolerance, acceleration, braking,
                Double.POSITIVE_INFINITY);
    }

    /**
     * The correction is the handoff's own capture reserve at its speed.
     */
    static Plan afterTurn(
            FixedWingGuidance.Settings settings,
            FixedWingLandingSpeed.Plan runway,
            Vector3d course,
            FixedWingRunwayHandoff handoff,
            double tolerance,
            double acceleration,
            double braking,
            double available
    ) {
        // The correction is computed once, at the handoff speed, and reused for every candidate.
        double current = handoff.velocity().length();
        double correction = handoff.reserve(settings, course, tolerance, current);
        return select(settings, runway, current, speed -> correction, acceleration, braking, null, available);
    }

    /**
     * Seconds from the handoff at speed to touchdown finalDistance ahead: the axial response at the
     * handoff speed, the speed change to the admitted speed, then the rest at that speed. An
     * unreachable change keeps the handoff speed.
     */
    static double completionSeconds(
            FixedWingGuidance.Settings settings,
            Plan admission,
            double speed,
            double finalDistance,
            double acceleration,
            double braking
    ) {
        // Both speeds are floored at 1 m/s so every division stays finite.
        double start = Math.max(1.0, speed);
        double target = Math.max(1.0, admission.speed());
        double rate = target > start ? acceleration : braking;
        double distance = Math.max(0.0, finalDistance);
        if (Math.abs(target - start) <= FixedWingLandingSpeed.speedTolerance(target) || !(rate > 0.0)) {
            return distance / start;
        }
        // The first response time is flown at the handoff speed before the change begins, capped
        // by the distance.
        double held = Math.min(distance, start * FixedWingSegmentSpeed.responseSeconds(settings));
        distance -= held;
        // With a 1 s response: 1000 m from 50 to 40 m/s braking at 2 holds 50 m, then changes over
        // (2500 − 1600)/4 = 225 m in 5 s. The remaining 725 m are flown at 40, for 1 + 5 + 18.125
        // = 24.125 s in all.
        double change = Math.abs(target * target - start * start) / (2.0 * rate);
        if (change >= distance) {
            // The change is cut short: v² = u² ± 2·r·s gives the speed at touchdown.
            double end = Math.sqrt(Math.max(1.0, start * start + Math.signum(target - start) * 2.0 * rate * distance));
            return held / start + Math.abs(end - start) / rate;
        }
        return held / start + Math.abs(target - start) / rate + (distance - change) / target;
    }

    /**
     * The runway selection when it fits; else the fastest fitting speed down to the minimum,
     * refined between the grid points; else the candidate needing the least distance.
     */
    private static Plan select(
            FixedWingGuidance.Settings settings,
            FixedWingLandingSpeed.Plan runway,
            double current,
            DoubleUnaryOperator correction,
            double acceleration,
            double braking,
            FixedWingApproachBudget progress,
            double available
    ) {
        // high is never below the minimum, and low is the minimum unless high is lower. The first
        // evaluation is not marked limited, so a fitting selection comes back unlimited.
        double high = Math.max(runway.minimum(), runway.selected());
        double low = Math.min(runway.minimum(), high);
        Plan best = evaluate(settings, high, current, correction.applyAsDouble(high), acceleration, braking,
                progress, available, false);
        if (fits(best, available)) {
            return best;
        }
        if (high - low <= 1.0e-6) {
            return limited(best);
        }
        Plan shortest = best;
        double above = high;
        for (int i = 1; i <= CANDIDATES; i++) {
            // Eight even steps down to low: with high 60 and low 44 the grid is 58, 56, …, 44.
            double speed = high - (high - low) * i / CANDIDATES;
            Plan candidate = evaluate(settings, speed, current, correction.applyAsDouble(speed), acceleration,
                    braking, progress, available, true);
            if (fits(candidate, available)) {
                // Refine between this fitting speed and the grid point above it.
                double below = speed;
                for (int step = 0; step < REFINEMENTS; step++) {
                    double middle = 0.5 * (below + above);
                    Plan trial = evaluate(settings, middle, current, correction.applyAsDouble(middle),
                            acceleration, braking, progress, available, true);
                    if (fits(trial, available)) {
                        candidate = trial;
                        below = middle;
                    } else {
                        above = middle;
                    }
                }
                return candidate;
            }
            // The candidate with the shortest entry is tracked for the no-fit fallback; the first
            // evaluation takes part as well.
            if (candidate.entryDistance() < shortest.entryDistance()) {
                shortest = candidate;
            }
            // This failed speed becomes the upper bisection bound for the next grid point.
            above = speed;
        }
        return limited(shortest);
    }

    private static boolean fits(Plan plan, double available) {
        // The 1e-6 allowance absorbs rounding when the entry equals the available distance.
        return plan.entryDistance() <= available + 1.0e-6;
    }

    private static Plan limited(Plan plan) {
        return new Plan(plan.speed(), plan.entryDistance(), plan.correctionDistance(), plan.geometry(), true,
                plan.diagnostics());
    }

    /**
     * entry = descent + max(stabilisation, correction + change + stability). The change is
     * (v² − u²)/(2·rate) after the axial response; beyond the speed tolerance without a rate it is
     * infinite. The stability distance is the budget's remaining stability time (all of it without
     * a budget) at the landing speed.
     */
    private static Plan evaluate(
            FixedWingGuidance.Settings settings,
            double speed,
            double current,
            double correction,
            double acceleration,
            double braking,
            FixedWingApproachBudget progress,
            double available,
            boolean limited
    ) {
        FixedWingApproachGeometry geometry = progress == null
                ? FixedWingLandingSpeed.geometry(settings, speed, speed, braking)
                : FixedWingLandingSpeed.geometry(settings, speed, speed, braking, progress);
        double change = 0.0;
        // A change within the speed tolerance costs no distance.
        if (Math.abs(speed - current) > FixedWingLandingSpeed.speedTolerance(speed)) {
            double rate = speed > current ? acceleration : braking;
            // The response time is flown at the current speed before the change. Going from 50 to
            // 40 m/s at 2 m/s² with a 1 s response costs 50 + 225 = 275 m.
            change = rate > 0.0
                    ? current * FixedWingSegmentSpeed.responseSeconds(settings)
                    + Math.abs(speed * speed - current * current) / (2.0 * rate)
                    : Double.POSITIVE_INFINITY;
        }
        // Stability time is converted to distance at the landing speed.
        double stability = speed * (progress == null
                ? FixedWingApproachBudget.STABILITY_SECONDS
                : progress.stabilitySeconds());
        // Correction, change and stability are laid end to end, but never shorter than the
        // stabilisation length. For example, 300 + 275 + 400 = 975 outweighs a 600 m
        // stabilisation.
        double straight = Math.max(geometry.stabilizationLength(), correction + change + stability);
        double entry = geometry.descentLength() + straight;
        // A NaN entry becomes infinite, so it never fits and never counts as shortest.
        return new Plan(
                speed,
                Double.isNaN(entry) ? Double.POSITIVE_INFINITY : entry,
                correction,
                geometry,
                limited,
                new DistanceBudget(speed, correction, change, stability, geometry.stabilizationLength(),
                        geometry.descentLength(), available)
        );
    }
}
