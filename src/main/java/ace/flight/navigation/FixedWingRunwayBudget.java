/*
 * Holds two landing-speed plans for the runway left: one from the effective settings and one from
 * the raw settings. It adds an availability flag, so guidance can cap speeds and report why a
 * landing fails. evaluate is the only way to build an instance, and the instance never changes.
 * restrict applies the effective maximum, restorationMaximum also caps a raise by the raw maximum,
 * and issue, failureReason and telemetry report the state.
 */
package ace.flight.navigation;

import java.util.Locale;

/**
 * Landing speed window the runway still allows, from the effective (history) axial budget, with the
 * raw current budget kept beside it: raising a speed again must be backed by the raw budget too.
 */
final class FixedWingRunwayBudget {
    /**
     * Used only to compute stopping distances in telemetry.
     */
    private final FixedWingGuidance.Settings effective;
    /**
     * The raw axial limits appear only in telemetry, as braking status and value.
     */
    private final FixedWingAxialBudget.Limits raw;
    private final FixedWingLandingSpeed.Plan limit;
    private final FixedWingLandingSpeed.Plan rawLimit;
    private final boolean effectiveLimitAvailable;
    private final double remaining;
    private final double decelerationLimit;

    private FixedWingRunwayBudget(
            FixedWingGuidance.Settings effective,
            FixedWingAxialBudget.Limits raw,
            FixedWingLandingSpeed.Plan limit,
            FixedWingLandingSpeed.Plan rawLimit,
            boolean effectiveLimitAvailable,
            double remaining,
            double decelerationLimit
    ) {
        this.effective = effective;
        this.raw = raw;
        this.limit = limit;
        this.rawLimit = rawLimit;
        this.effectiveLimitAvailable = effectiveLimitAvailable;
        this.remaining = remaining;
        this.decelerationLimit = decelerationLimit;
    }

    /**
     * The effective limit is available when landing braking at the minimum speed is positive and,
     * under a demand, the effective axial budget is measured.
     */
    static FixedWingRunwayBudget evaluate(
            FixedWingGuidance.Settings rawSettings,
            FixedWingGuidance.Settings effectiveSettings,
            double remaining,
            double approachSpeed,
            double decelerationLimit
    ) {
        FixedWingLandingSpeed.Plan limit =
                FixedWingLandingSpeed.plan(effectiveSettings, remaining, approachSpeed, decelerationLimit);
        FixedWingLandingSpeed.Plan rawLimit =
                FixedWingLandingSpeed.plan(rawSettings, remaining, approachSpeed, decelerationLimit);
        // Braking is taken at the effective plan's minimum speed, the slowest touchdown the plan
        // allows.
        double braking = FixedWingLandingSpeed.braking(effectiveSettings, limit.minimum(), decelerationLimit);
        boolean available = braking > 0.0
                && Double.isFinite(braking)
                && Double.isFinite(limit.maximum())
                && (effectiveSettings.demand() == null || effectiveSettings.axial().available());
        return new FixedWingRunwayBudget(effectiveSettings, rawSettings.axial(), limit, rawLimit, available,
                remaining, decelerationLimit);
    }

    FixedWingLandingSpeed.Plan limit() {
        return limit;
    }

    FixedWingAxialBudget.Limits raw() {
        return raw;
    }

    boolean effectiveLimitAvailable() {
        return effectiveLimitAvailable;
    }

    /**
     * Lowers a committed speed to the runway maximum at once; never raises it, and never pushes it
     * below the minimum.
     */
    double restrict(double speed) {
        // For example, with minimum 30 and maximum 45, a speed of 50 becomes 45 and 40 stays. If
        // the maximum falls under the minimum (say 25), the cap is the minimum, so 50 becomes 30.
        return Math.min(speed, Math.max(limit.minimum(), limit.maximum()));
    }

    /**
     * A raise is capped by the maximum the raw budget allows as well.
     */
    double restorationMaximum(double maximum) {
        // The raw plan's maximum also caps a raise, so the raise needs the current budget, not
        // only the history.
        return Math.min(maximum, rawLimit.maximum());
    }

    /**
     * "none" while the runway can be landed on; otherwise what is missing.
     */
    String issue() {
        if (!effectiveLimitAvailable) {
            return "braking_unavailable";
        }
        // Braking availability is checked first, so an unavailable limit is never reported as too
        // short.
        return limit.runwayLimited() ? "runway_too_short" : "none";
    }

    String failureReason() {
        String issue = issue();
        // Every reason carries the runway_ prefix, so "none" becomes "runway_none" and
        // "braking_unavailable" becomes "runway_braking_unavailable", while "runway_too_short" is
        // unchanged.
        return issue.startsWith("runway_") ? issue : "runway_" + issue;
    }

    String telemetry(double selectedSpeed, double actualSpeed) {
        // Both stopping distances use the effective settings, one for the selected speed and one
        // for the actual speed, so they can be compared with the remaining distance.
        return String.format(
                Locale.ROOT,
                "issue=%s,minimum=%.2f,maximum=%.2f,rawMaximum=%.2f,limited=%s,rawStatus=%s,rawBraking=%.3f,"
                        + "remaining=%.2f,stoppingSelected=%.2f,stoppingActual=%.2f",
                issue(),
                limit.minimum(),
                limit.maximum(),
                rawLimit.maximum(),
                limit.runwayLimited(),
                raw.brakingStatus(),
                raw.braking(),
                remaining,
                FixedWingLandingSpeed.stoppingDistance(effective, selectedSpeed, decelerationLimit),
                FixedWingLandingSpeed.stoppingDistance(effective, actualSpeed, decelerationLimit)
        );
    }
}
