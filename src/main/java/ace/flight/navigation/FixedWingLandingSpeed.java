/*
 * Static helpers that size landing speeds for a fixed wing. plan picks the touchdown speed from
 * the stall floor in minimum and the runway stopping ceiling in maximum, which relies on
 * rolloutBraking and stoppingSpeed. ceiling and descentCeiling then cap the approach speed by
 * energy, so that braking over the remaining distance, less the speed gained from height still to
 * lose, arrives at the landing speed. Stopping figures may come from a deceleration or from the
 * measured stopping estimate, and the more favorable of the two is used.
 */
package ace.flight.navigation;

import ace.flight.physics.FixedWingStoppingDistance;

/**
 * Landing speed window of a fixed wing: the slowest speed it may land at (a stall margin over
 * rotation speed), the fastest it can still stop from on the runway, and the braking and energy
 * ceilings that keep the approach able to reach that speed by touchdown.
 */
final class FixedWingLandingSpeed {
    /** Margin over rotation speed kept by every landing speed. */
    private static final double STALL_MARGIN = 1.05;

    private FixedWingLandingSpeed() {
    }

    /**
     * Landing speed window and the selected speed. runwayLimited marks a runway too short to stop
     * from the minimum; source names what set the selected speed.
     */
    record Plan(double minimum, double maximum, double selected, boolean runwayLimited, String source) {
    }

    /**
     * The requested speed, clamped into [minimum, maximum]. The maximum is the fastest touchdown
     * that can stop within runwayLength at the rollout braking, after the axial response.
     */
    static Plan plan(FixedWingGuidance.Settings settings, double runwayLength, double requestedSpeed, double braking) {
        double minimum = minimum(settings);
        // An infinite cruise lets the runway alone cap the maximum. Braking is taken at the
        // requested speed, but not below the minimum, because the measured wheel figure varies
        // with speed.
        double maximum = maximum(settings, Math.max(0.0, runwayLength), Double.POSITIVE_INFINITY,
                rolloutBraking(settings, Math.max(minimum, requestedSpeed), braking),
                settings.axial().responseSeconds());
        boolean runwayLimited = maximum < minimum;
        double selected = Math.max(minimum, Math.min(requestedSpeed, maximum));
        // Order matters: a runway below the minimum is reported before any clipping of the
        // request, because selected then equals the minimum and exceeds the maximum.
        String source = runwayLimited ? "runway_below_minimum"
                : requestedSpeed > maximum ? "runway"
                : requestedSpeed < minimum ? "minimum" : "requested";
        return new Plan(minimum, maximum, selected, runwayLimited, source);
    }

    /** Slowest landing speed: 5% over rotation speed, at least 1 m/s. */
    static double minimum(FixedWingGuidance.Settings settings) {
        // Example: a rotation speed of 40 m/s gives 42 m/s.
        return Math.max(1.0, settings.performance().vr() * STALL_MARGIN);
    }

    /**
     * Airborne braking for the landing: the attempted braking rate, never above the limit. The
     * measured budget does not depend on speed; a craft at rest has nothing to brake.
     */
    static double braking(FixedWingGuidance.Settings settings, double speed, double decelerationLimit) {
        // The negated comparisons also send a NaN speed or limit to zero braking.
        if (!(speed > 0.0) || !(decelerationLimit > 0.0)) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(decelerationLimit,
                FixedWingSegmentSpeed.attemptRate(settings, false, decelerationLimit)));
    }

    /**
     * Braking on the ground roll from {@code speed}: the axial braking, or the measured wheel
     * braking when it does better. The wheel figure is averaged over the stop, so its response
     * delay counts: v² / (2·distance(v)).
     */
    static double rolloutBraking(FixedWingGuidance.Settings settings, double speed, double axial) {
        double braking = Math.max(0.0, axial);
        FixedWingStoppingDistance.Estimate stopping = settings.stopping();
        if (speed > 0.0 && stopping.status() == FixedWingStoppingDistance.Status.READY) {
            // A READY estimate may raise the axial figure but never lower it. Example: 40 m/s
            // stopping in 400 m gives 1600 / 800 = 2 m/s².
            braking = Math.max(braking, speed * speed / (2.0 * stopping.distance(speed)));
        }
        return braking;
    }

    /**
     * Distance to stop from {@code speed}: v² / 2a, or the measured stopping distance when that is
     * shorter. Response travel is left to the caller. Infinite without any braking.
     */
    static double stoppingDistance(FixedWingGuidance.Settings settings, double speed, double deceleration) {
        if (!(speed > 0.0)) {
            return 0.0;
        }
        // A zero or negative deceleration gives infinity here, so the measured distance decides.
        double braking = deceleration > 0.0 ? speed * speed / (2.0 * deceleration) : Double.POSITIVE_INFINITY;
        return Math.min(braking, settings.stopping().distance(speed));
    }

    /**
     * Fastest speed, at most cruise, that stops within distance: v·t + v²/2a = d gives
     * v = a·(√(t² + 2d/a) − t). The measured stopping estimate is tried too and the faster wins.
     */
    static double maximum(FixedWingGuidance.Settings settings, double distance, double cruise,
            double deceleration, double responseSeconds) {
        // A zero, negative or NaN distance, or an infinite response, allows no speed at all.
        if (!(distance > 0.0) || !(responseSeconds < Double.POSITIVE_INFINITY)) {
            return 0.0;
        }
        double response = Math.max(0.0, responseSeconds);
        double speed = stoppingSpeed(distance, deceleration, response);
        FixedWingStoppingDistance.Estimate stopping = settings.stopping();
        if (stopping.status() == FixedWingStoppingDistance.Status.READY) {
            // The measured estimate carries its own response delay, which is added to the axial
            // one before solving.
            speed = Math.max(speed, stoppingSpeed(distance, stopping.deceleration(),
                    response + stopping.responseSeconds()));
        }
        return Math.max(0.0, Math.min(cruise, speed));
    }

    private static double stoppingSpeed(double distance, double deceleration, double response) {
        if (!(deceleration > 0.0)) {
            return 0.0;
        }
        // Example: a = 2, t = 1 and d = 99 give 2·(√(1 + 99) − 1) = 18 m/s; check: 18 + 324/4 =
        // 99.
        return deceleration * (Math.sqrt(response * response + 2.0 * distance / deceleration) - response);
    }

    /**
     * Speed asked for while capturing the runway line: no faster than the maneuvering speed, never
     * below the slower of the target and the landing minimum.
     */
    static double captureRequest(FixedWingGuidance.Settings settings, double target) {
        // Example: target 80, minimum 30 and maneuvering limit 50 give max(30, 50) = 50. A target
        // of 20 gives 20, since both terms are then at most the target.
        return Math.max(Math.min(target, minimum(settings)),
                Math.min(target, settings.maneuver().speedLimit()));
    }

    /** Band within which a speed counts as held: 3% of it, at least 0.5 m/s. */
    static double speedTolerance(double speed) {
        return Math.max(0.5, Math.abs(speed) * 0.03);
    }

    /**
     * Fastest speed at {@code remaining} before touchdown from which braking still arrives at the
     * landing speed, with the height still to lose converted to speed. Travel at the current speed
     * during the vertical response is lost before braking counts. Between the landing speed and
     * the faster of approach and landing speed.
     */
    static double ceiling(FixedWingApproachGeometry geometry, double approachSpeed, double landingSpeed,
            double braking, double gravity, double remaining, double actualSpeed) {
        double distance = Math.max(0.0, remaining);
        // Distance flown at the current speed during the vertical response is removed first. If
        // that exceeds the remaining distance, no braking distance is left and the result falls to
        // the landing speed.
        double usable = Math.max(0.0, distance - Math.max(0.0, actualSpeed) * geometry.budget().responseSeconds());
        double speed = energySpeed(landingSpeed, braking, gravity, usable, geometry.heightAt(distance));
        return Math.min(Math.max(approachSpeed, landingSpeed), speed);
    }

    /**
     * Fastest speed at the descent entry that still reaches runwaySpeed at touchdown over the
     * descent: v² = vr² + 2·a·L − 2·g·h.
     */
    static double descentCeiling(FixedWingApproachGeometry geometry, double runwaySpeed, double deceleration,
            double gravity, double descentLength) {
        double length = Math.max(0.0, descentLength);
        return energySpeed(runwaySpeed, deceleration, gravity, length, geometry.heightAt(length));
    }

    /** Never below the landing speed: without net braking nothing faster is allowed. */
    private static double energySpeed(double landingSpeed, double braking, double gravity,
            double distance, double height) {
        double base = Math.max(0.0, landingSpeed);
        // Example: landing speed 30, braking 1, distance 200, height 10 and g 9.81 give 900 + 400
        // − 196.2 = 1103.8, about 33.2 m/s.
        double squared = base * base + 2.0 * Math.max(0.0, braking) * distance
                - 2.0 * Math.max(0.0, gravity) * Math.max(0.0, height);
        return Math.max(base, Math.sqrt(Math.max(0.0, squared)));
    }

    /** Approach geometry sized for speed, descending to landingSpeed. */
    static FixedWingApproachGeometry geometry(FixedWingGuidance.Settings settings, double speed,
            double landingSpeed, double braking) {
        return FixedWingApproachGeometry.plan(settings, speed, landingSpeed, braking);
    }

    /** As above, with the pitch-over also waiting out the remaining budget's response. */
    static FixedWingApproachGeometry geometry(FixedWingGuidance.Settings settings, double speed,
            double landingSpeed, double braking, FixedWingApproachBudget budget) {
        return FixedWingApproachGeometry.plan(settings, speed, landingSpeed, braking,
                budget == null ? 0.0 : budget.responseSeconds(settings, landingSpeed));
    }
}
