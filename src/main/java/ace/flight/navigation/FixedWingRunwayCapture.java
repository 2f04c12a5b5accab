/*
 * Computes the horizontal path and nose reference directions used to capture a runway centreline,
 * and estimates how much along-course distance a capture needs before it can begin. The static
 * reserve methods measure cross-track offset and velocity along a side axis at right angles to the
 * course. They combine response time, lateral stopping and heading-rate stopping into seconds,
 * then multiply by a closing speed to get a distance. The instance `update` method keeps path,
 * nose, slip and turn feed-forward between calls and advances them each step. `reset` clears these
 * so that the next `update` seeds them again from the previous velocity and nose.
 */
package ace.flight.navigation;

import java.util.Locale;

import org.joml.Vector3d;

/**
 * Stateful per-capture reference generator. Static reserve helpers need no instance; an instance
 * is advanced once per guidance step through `update`.
 */
final class FixedWingRunwayCapture {
    /**
     * Horizontal unit direction of the flight-path reference. It is null after construction or
     * `reset` until the first `update` seeds it.
     */
    private Vector3d path;
    /**
     * Horizontal unit direction of the nose reference, seeded lazily like `path`.
     */
    private Vector3d nose;
    // Sideslip between the path and nose references, in radians.
    private double slip;
    /**
     * This and the next three fields are written by each `update` and read only by `telemetry` and
     * the copy constructor.
     */
    private double lateralSpeed;
    private double lateralTarget;
    private double lateralAcceleration;
    private double response;
    /**
     * Set only on coordinated updates when heading stopping is available; otherwise it stays null
     * and `reset` clears it.
     */
    private FixedWingCaptureStopping.Plan stoppingPlan;
    /**
     * Turn feed-forward returned with each target. It is `NONE` unless coordinated execution is
     * active.
     */
    private FixedWingGuidance.OrbitFeedForward turn = FixedWingGuidance.OrbitFeedForward.NONE;
    /**
     * Owned nose motion state: the copy constructor copies it into a new object and `reset` resets
     * it in place.
     */
    private FixedWingReferenceMotion noseMotion = new FixedWingReferenceMotion();

    FixedWingRunwayCapture() {}

    /**
     * Copies vectors and nose motion into new objects so the copy can be advanced without changing
     * the source, while `stoppingPlan` and `turn` refer to the same objects as the source.
     */
    FixedWingRunwayCapture(FixedWingRunwayCapture source) {
        path = copy(source.path);
        nose = copy(source.nose);
        slip = source.slip;
        lateralSpeed = source.lateralSpeed;
        lateralTarget = source.lateralTarget;
        lateralAcceleration = source.lateralAcceleration;
        response = source.response;
        stoppingPlan = source.stoppingPlan;
        turn = source.turn;
        noseMotion = new FixedWingReferenceMotion(source.noseMotion);
    }

    /**
     * Leaves the lateral telemetry fields untouched, so `telemetry` keeps showing the last
     * update's values until `update` runs again.
     */
    void reset() {
        nose = null;
        path = null;
        slip = 0;
        stoppingPlan = null;
        turn = FixedWingGuidance.OrbitFeedForward.NONE;
        noseMotion.reset();
    }

    /**
     * Only slip is cleared; path and nose are kept, so the next `update` continues from them
     * instead of seeding again.
     */
    void pause() {
        slip = 0;
    }

    static double responseSeconds(FixedWingGuidance.Settings settings, double speed) {
        return FixedWingTurnGuidance.responseSeconds(settings, speed);
    }

    static double lateralLimit(FixedWingGuidance.Settings settings, double speed) {
        return FixedWingTurnGuidance.lateralLimit(settings, speed);
    }

    /**
     * Example: tolerance 3 and closing 20 give 20·sin 2° ≈ 0.698, which is below tolerance/3 = 1
     * but is capped at 0.5. Closing below 0.1 is treated as 0.1, giving about 0.0035.
     */
    static double lateralTolerance(double tolerance, double closing) {
        return Math.min(
                0.5,
                Math.min(
                        tolerance / 3.0,
                        Math.max(0.1, closing)
                                * Math.sin(Math.toRadians(2.0))));
    }

    /**
     * Accepts entry only when both the current cross-track offset and the
     * predicted lateral stopping point stay within the tolerance.
     */
    static boolean residualWithinCorridor(
            FixedWingGuidance.Settings settings,
            Vector3d course,
            Vector3d cross,
            Vector3d velocity,
            double tolerance) {
        // Side axis is the course turned 90° in the horizontal plane; course (1,0,0) gives side
        // (0,0,1), so positive lateral speed means drifting towards +side.
        Vector3d side = new Vector3d(-course.z, 0.0, course.x);
        double speed = Math.hypot(velocity.x, velocity.z);
        double lateral = velocity.dot(side);
        double acceleration = lateralLimit(settings, speed);
        // With no usable lateral acceleration nothing can be stopped, so entry requires
        // essentially zero drift and an offset already inside tolerance.
        if (acceleration <= 1e-09) {
            return Math.abs(lateral) < 1e-09
                    && cross.length() <= tolerance;
        }
        // Predicted stopping offset is the current offset, plus the drift during the response
        // time, plus the braking distance v²/2a signed by the drift. Example: offset 1, lateral 2,
        // response 0.5, a 4 gives 1 + 1 + 0.5 = 2.5.
        double stop = cross.dot(side)
                + lateral * responseSeconds(settings, speed)
                + Math.copySign(
                        lateral * lateral / (2.0 * acceleration),
                        lateral);
        return Math.max(cross.length(), Math.abs(stop)) <= tolerance;
    }

    static double straightReserve(
            FixedWingGuidance.Settings settings,
            Vector3d course,
            Vector3d cross,
            Vector3d velocity,
            double headingRate,
            double tolerance) {
        return straightReserve(
                settings,
                course,
                cross,
                velocity,
                headingRate,
                tolerance,
                Math.hypot(velocity.x, velocity.z));
    }

    /**
     * Distance reserve for a capture with no accepted intercept, computed as closing speed times
     * the longer of the settling time and the heading-rate stopping time plus one second.
     */
    static double straightReserve(
            FixedWingGuidance.Settings settings,
            Vector3d course,
            Vector3d cross,
            Vector3d velocity,
            double headingRate,
            double tolerance,
            double plannedSpeed) {
        double speed = Math.max(plannedSpeed, Math.hypot(velocity.x, velocity.z));
        // Reserve for the larger of the planned and current speeds.
        double closing = Math.max(plannedSpeed, Math.max(
                0.0,
                velocity.dot(course)));
        // NaN or infinite inputs, including the heading rate, or negative speeds make the reserve
        // unbounded rather than a number.
        if (!Double.isFinite(speed + closing + headingRate)
                || speed < 0.0
                || closing < 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        Vector3d side = new Vector3d(-course.z, 0.0, course.x);
        double lateral = velocity.dot(side);
        double acceleration = lateralLimit(settings, speed);
        double response = responseSeconds(settings, speed);
        double captureSeconds = FixedWingTurnGuidance.captureSeconds(settings, speed, headingRate);
        double settling = FixedWingRunwaySettling.secondsIncludingDwell(
                cross.dot(side),
                lateral,
                response,
                captureSeconds,
                FixedWingTurnGuidance.lateralDamping(settings, speed, captureSeconds),
                acceleration,
                speed * Math.sin(FixedWingTurnGuidance.INTERCEPT_ANGLE),
                tolerance,
                lateralTolerance(tolerance, closing),
                1.0);
        // Time to stop the current heading rate, plus a one-second margin.
        double rateTime = response * Math.max(
                1.0,
                Math.abs(headingRate) / Math.toRadians(2.0));
        // `rateTime` scales the response by the heading rate in units of 2°/s; for example 4°/s
        // with a 0.8 s response gives 1.6 s. When heading stopping is available, its stop time
        // wins if it is longer.
        FixedWingExecutionBudget.HeadingStopping stopping = settings.execution().headingStopping();
        if (stopping.available()) {
            rateTime = Math.max(rateTime, stopping.stopSeconds(headingRate));
        }
        // Example: settling 5 s and rateTime 1.6 s give max(5, 2.6) = 5 s, so a closing speed of
        // 30 yields a 150 reserve.
        double seconds = Math.max(
                settling,
                rateTime + 1.0);
        return Double.isFinite(seconds) ? closing * seconds : Double.POSITIVE_INFINITY;
    }

    static double rolloutDistance(
            FixedWingGuidance.Settings settings, double speed, double headingRate, double turnRate) {
        return FixedWingTurnGuidance.exitDistance(settings, speed, headingRate, turnRate);
    }

    /**
     * Distance reserved to execute an accepted intercept, falling back to the
     * straight reserve when no finite forecast exists.
     */
    static double executionReserve(
            FixedWingGuidance.Settings settings,
            Vector3d course,
            Vector3d cross,
            Vector3d velocity,
            double headingRate,
            double tolerance,
            FixedWingRunwayIntercept.Reference accepted) {
        // Overloads fill in defaults: planned speed is the current horizontal speed and forward
        // comes from `legacyForward(settings)`.
        return executionReserve(
                settings, course, cross, velocity, headingRate, tolerance, accepted,
                Math.hypot(velocity.x, velocity.z));
    }

    static double executionReserve(
            FixedWingGuidance.Settings settings,
            Vector3d course,
            Vector3d cross,
            Vector3d velocity,
            double headingRate,
            double tolerance,
            FixedWingRunwayIntercept.Reference accepted,
            double plannedSpeed) {
        return executionReserve(
                settings, course, cross, velocity, headingRate, tolerance, accepted, plannedSpeed,
                FixedWingRunwayExitForecast.legacyForward(settings));
    }

    static double executionReserve(
            FixedWingGuidance.Settings settings,
            Vector3d course,
            Vector3d cross,
            Vector3d velocity,
            double headingRate,
            double tolerance,
            FixedWingRunwayIntercept.Reference accepted,
            Vector3d forward) {
        return executionReserve(
                settings, course, cross, velocity, headingRate, tolerance, accepted,
                Math.hypot(velocity.x, velocity.z), forward);
    }

    /**
     * Unlike `straightReserve`, the closing speed here is not first clamped at zero before it is
     * compared with the planned speed.
     */
    static double executionReserve(
            FixedWingGuidance.Settings settings,
            Vector3d course,
            Vector3d cross,
            Vector3d velocity,
            double headingRate,
            double tolerance,
            FixedWingRunwayIntercept.Reference accepted,
            double plannedSpeed,
            Vector3d forward) {
        double speed = Math.max(plannedSpeed, Math.hypot(velocity.x, velocity.z));
        double closing = Math.max(plannedSpeed, velocity.dot(course));
        double forecast = FixedWingRunwayExitForecast.executionSeconds(
                settings, course, speed, cross.dot(new Vector3d(-course.z, 0.0, course.x)),
                velocity, headingRate, tolerance, accepted, forward);
        double attained = Math.hypot(velocity.x, velocity.z);
        // Only a planned speed more than 0.05 above the attained speed triggers the second
        // forecast, which avoids recomputing for rounding-level differences.
        if (speed > attained + 0.05) {
            // When the planned speed is above the current one, keep the longer
            // of both forecasts.
            forecast = Math.max(forecast, FixedWingRunwayExitForecast.executionSeconds(
                    settings, course, attained, cross.dot(new Vector3d(-course.z, 0.0, course.x)),
                    velocity, headingRate, tolerance, accepted, forward));
        }
        // A non-finite forecast, or zero lateral authority just below, falls back to the straight
        // reserve at the same speed.
        if (!Double.isFinite(forecast)) {
            return straightReserve(settings, course, cross, velocity, headingRate, tolerance, speed);
        }
        double response = responseSeconds(settings, speed);
        double a = lateralLimit(settings, speed), lateral = velocity.dot(new Vector3d(-course.z, 0.0, course.x));
        if (a <= 1e-09) {
            return straightReserve(settings, course, cross, velocity, headingRate, tolerance, speed);
        }
        // Same stopping-offset prediction as `residualWithinCorridor`: offset, plus response
        // drift, plus signed braking distance.
        double stopped = cross.dot(new Vector3d(-course.z, 0.0, course.x))
                + lateral * response + Math.copySign(
                lateral * lateral / (2.0 * a), lateral);
        // Braking time is the response plus the time to shed lateral speed beyond the lateral
        // tolerance. Example: lateral 1.5, tolerance 0.5, a 2 gives response + 0.5 s.
        double brake = response + Math.max(
                0.0,
                Math.abs(lateral) - lateralTolerance(tolerance, closing))
                / a;
        // Time to close the predicted overshoot beyond tolerance at the side component of speed
        // along the intercept angle, with that rate floored at 0.1.
        double intercept = Math.max(0.0, Math.abs(stopped) - tolerance)
                / Math.max(0.1,
                        speed * Math.sin(FixedWingTurnGuidance.INTERCEPT_ANGLE));
        // Time needed to stop the current heading rate.
        double yaw = settings.execution().headingStopping().stopSeconds(headingRate);
        // Seconds are the larger of the forecast plus response and the longest of brake, intercept
        // and yaw plus one second, then converted to distance by the closing speed.
        return closing * Math.max(forecast + response, Math.max(Math.max(brake, intercept), yaw)
                + 1.0);
    }

    static double captureReserve(
            FixedWingGuidance.Settings settings,
            Vector3d course,
            Vector3d cross,
            Vector3d velocity,
            double headingRate,
            double tolerance,
            FixedWingRunwayIntercept.Reference accepted,
            double target,
            double braking,
            FixedWingApproachBudget progress) {
        return captureReserve(
                settings, course, cross, velocity, headingRate, tolerance, accepted,
                target, braking, progress, FixedWingRunwayExitForecast.legacyForward(settings));
    }

    /**
     * Adds a speed-reduction case: when demand and execution source exist, no direct orbit is set
     * and the approach is not complete or descending, the reserve may be shortened by planning the
     * capture at a lower requested speed.
     */
    static double captureReserve(
            FixedWingGuidance.Settings settings,
            Vector3d course,
            Vector3d cross,
            Vector3d velocity,
            double headingRate,
            double tolerance,
            FixedWingRunwayIntercept.Reference accepted,
            double target,
            double braking,
            FixedWingApproachBudget progress,
            Vector3d forward) {
        double actual = Math.hypot(velocity.x, velocity.z);
        if (settings.demand() == null
                || settings.directOrbit() != null
                || settings.execution().source() == null
                || progress != null && (progress.captureComplete() || progress.descending())) {
            // The straight branch here passes the full three-dimensional speed as planned speed,
            // while the reduced-speed path below uses horizontal speeds.
            return accepted == null
                    ? straightReserve(settings, course, cross, velocity, headingRate, tolerance, velocity.length())
                    : executionReserve(
                    settings, course, cross, velocity, headingRate, tolerance, accepted, target, forward);
        }
        // `low` is the requested capture speed and `upper` is at least the current horizontal
        // speed. The fallback reserve is computed at the higher one, so it is the most
        // conservative value.
        double low = FixedWingLandingSpeed.captureRequest(settings, target);
        double upper = Math.max(low, actual);
        double fallback = accepted == null
                ? straightReserve(settings, course, cross, velocity, headingRate, tolerance, upper)
                : executionReserve(
                        settings, course, cross, velocity, headingRate, tolerance, accepted, upper, forward);
        // Already at or below the requested speed, or with no accepted intercept, there is no
        // slowdown to exploit.
        if (actual <= low) {
            return fallback;
        }
        if (accepted == null) {
            return fallback;
        }
        double signed = cross.dot(new Vector3d(-course.z, 0.0, course.x));
        FixedWingCapturePlan.Forecast forecast = FixedWingRunwayExitForecast.captureExecution(
                settings, course, actual, signed, velocity, headingRate, tolerance,
                accepted, low, braking, forward);
        if (!Double.isFinite(forecast.distance())) {
            return fallback;
        }
        // The reserve never drops below the time to stop the lateral motion.
        double floor = FixedWingRunwayExitForecast.stoppingSeconds(
                settings, actual, signed,
                velocity.dot(new Vector3d(-course.z, 0.0, course.x)), headingRate, tolerance);
        double response = responseSeconds(settings, actual);
        // The result is capped by the fallback. Within that cap it is the larger of the lateral
        // stopping floor as a distance and the forecast distance net of its kinetic part plus one
        // response time of travel.
        return Math.min(fallback, Math.max(
                actual * floor,
                Math.max(0.0, forecast.distance() - forecast.kineticDistance()) + actual * response));
    }

    /**
     * `path` is the flight-path direction tilted by the path angle, `nose` is the horizontal nose
     * tilted by the feedback pitch, and `turn` is the feed-forward in force.
     */
    record Target(Vector3d path, Vector3d nose, FixedWingGuidance.OrbitFeedForward turn) {}

    Target update(
            FixedWingGuidance.Settings settings,
            Vector3d course,
            Vector3d cross,
            Vector3d velocity,
            Vector3d forward,
            double headingRate,
            double speed,
            double vertical,
            double tolerance,
            double dt,
            Vector3d previousVelocity,
            Vector3d previousNose) {
        // Uses this capture's own nose motion state.
        return update(
                settings, course, cross, velocity, forward, headingRate, speed, vertical,
                tolerance, dt, previousVelocity, previousNose, noseMotion);
    }

    /**
     * Per step: derive a lateral target, steer `path` towards it, derive slip, steer `nose`
     * towards the slipped target, then let the given nose motion either produce both references or
     * refine the nose.
     */
    Target update(
            FixedWingGuidance.Settings settings,
            Vector3d course,
            Vector3d cross,
            Vector3d velocity,
            Vector3d forward,
            double headingRate,
            double speed,
            double vertical,
            double tolerance,
            double dt,
            Vector3d previousVelocity,
            Vector3d previousNose,
            FixedWingReferenceMotion acceptedNoseMotion) {
        Vector3d side = new Vector3d(-course.z, 0.0, course.x);
        double actual = Math.hypot(velocity.x, velocity.z);
        response = responseSeconds(settings, actual);
        lateralAcceleration = lateralLimit(settings, actual);
        lateralSpeed = velocity.dot(side);
        lateralTarget = FixedWingTurnGuidance.lateralTarget(settings, speed, course, cross, velocity);
        // Target direction keeps `speed` split between along-course and lateral parts. Example:
        // speed 50 and lateral target 30 give an along-course part of 40, so for course +x the
        // direction is (0.8, 0, 0.6). A lateral target above speed points purely sideways.
        Vector3d target = new Vector3d(course)
                .mul(Math.sqrt(Math.max(0, speed * speed - lateralTarget * lateralTarget)))
                .fma(lateralTarget, side)
                .normalize();
        // Flight-path angle from the vertical and horizontal speeds.
        double gamma = Math.atan2(vertical, Math.max(1, speed));
        // Seeding order: the previous velocity when its speed exceeds 0.1; otherwise the current
        // velocity when execution is available; otherwise the target itself.
        if (path == null) {
            path = previousVelocity != null
                            && previousVelocity.lengthSquared()
                                    > 0.01
                    ? horizontal(previousVelocity)
                    : settings.execution().available() ? horizontal(velocity) : new Vector3d(target);
        }
        // Turn rate is capped by lateral acceleration over speed (a = v·ω), with speed floored at
        // 1 so a slow or stopped aircraft does not divide by zero.
        double maximumRate =
                Math.min(FixedWingTurnGuidance.CAPTURE_RATE, lateralAcceleration / Math.max(1, actual));
        // Keep the pre-advance path for the coordinated reference.
        Vector3d pathSeed = new Vector3d(path);
        path = FixedWingTurnGuidance.advance(
                settings, path, target, Math.max(1, actual), maximumRate, response, dt);

        // `path` is a horizontal unit vector, so tilting it by gamma and setting y to sin(gamma)
        // keeps `track` at unit length.
        Vector3d track = new Vector3d(path).mul(Math.cos(gamma));
        track.y = Math.sin(gamma);
        Vector3d rawNose = FixedWingGuidance.captureFlightPathFeedback(
                settings, track, forward, velocity, velocity.dot(forward));

        // Slip demand grows with cross-track error beyond the tolerance and
        // fades while the heading is still turning.
        double need = smooth((cross.length() - tolerance)
                / Math.max(
                        2.0,
                        2.0 * tolerance));
        // Calm is 1 below 1°/s of heading rate and falls smoothly to 0 at 4°/s.
        double calm = 1.0 - smooth((Math.abs(headingRate) - Math.toRadians(
                1.0))
                / Math.toRadians(3.0));
        // Example for need: tolerance 2 and cross-track 4 give (4 − 2)/4 = 0.5, which smooths to
        // 0.5. The heading error, limited to ±5°, is scaled by need and calm.
        double slipTarget = clamp(
                        FixedWingGuidance.headingError(track, rawNose),
                        -Math.toRadians(5.0),
                        Math.toRadians(5.0))
                * need
                * calm;
        // Without coordinated execution, slip is filtered and rate-limited.
        boolean coordinated = settings.execution().available() && settings.directOrbit() == null;
        // Non-coordinated slip follows the target through a first-order filter with a 2 s time
        // constant, and each step's change is limited to 2°/s times dt.
        if (!coordinated) {
            slip += clamp(
                    (slipTarget - slip) * -Math.expm1(-dt / 2.0),
                    -Math.toRadians(2.0) * dt,
                    Math.toRadians(2.0) * dt);
        }
        Vector3d desiredNose = horizontal(target).rotateY(coordinated ? slipTarget : slip);
        if (nose == null) {
            // Seed from the previous nose, the current forward or the desired nose.
            nose = previousNose != null
                    ? horizontal(previousNose)
                    : settings.execution().available() ? horizontal(forward) : new Vector3d(desiredNose);
        }
        // `noseSeed` holds the nose before this step's advance, for the motion and turn
        // calculations below.
        Vector3d noseSeed = new Vector3d(nose);
        nose = FixedWingTurnGuidance.advance(
                settings,
                nose,
                desiredNose,
                Math.max(1, actual),
                Math.min(FixedWingTurnGuidance.CAPTURE_RATE, lateralAcceleration / Math.max(1, actual)),
                response,
                dt);
        // In coordinated mode the reference's path and nose replace the values advanced above; the
        // advanced nose is only an input to `advanceCoordinated`.
        if (coordinated) {
            // Coordinated execution advances path and nose together.
            FixedWingReferenceMotion.Coordinated reference;
            if (settings.execution().headingStopping().available()) {
                stoppingPlan = FixedWingCaptureStopping.plan(
                        settings, speed, course, cross, velocity, headingRate, pathSeed);
                reference = acceptedNoseMotion.advanceCapture(
                        settings,
                        pathSeed,
                        noseSeed,
                        stoppingPlan.rate(),
                        slipTarget,
                        Math.max(1, actual),
                        dt,
                        maximumRate);
            } else {
                stoppingPlan = null;
                reference = acceptedNoseMotion.advanceCoordinated(
                        settings,
                        pathSeed,
                        noseSeed,
                        nose,
                        slipTarget,
                        Math.max(1, actual),
                        dt,
                        maximumRate);
            }
            path = reference.path();
            nose = reference.nose();
            // A zero step keeps the previous turn feed-forward.
            if (dt != 0.0) {
                turn = reference.turn();
            }
            // Slip is re-derived from the coordinated references, so a later non-coordinated step
            // starts filtering from the actual path-to-nose angle.
            slip = FixedWingGuidance.headingError(path, nose);
            // Track and feedback are rebuilt because `path` was replaced by the reference.
            track = new Vector3d(path).mul(Math.cos(gamma));
            track.y = Math.sin(gamma);
            rawNose = FixedWingGuidance.captureFlightPathFeedback(
                    settings, track, forward, velocity, velocity.dot(forward));
        } else {
            nose = acceptedNoseMotion.advance(
                    settings, noseSeed, nose, Math.max(1, actual), dt, maximumRate);
        }
        if (settings.execution().available() && settings.directOrbit() == null) {
            if (!coordinated && dt != 0.0) {
                turn = FixedWingTurnGuidance.referenceTurn(settings, Math.max(1, actual), noseSeed, nose, dt);
            }
        } else {
            // Turn feed-forward is cleared whenever execution is unavailable or a direct orbit is
            // set.
            turn = FixedWingGuidance.OrbitFeedForward.NONE;
        }
        // Pitch comes from the feedback nose's vertical part, clamped into asin's domain; the
        // horizontal reference nose is then tilted by it.
        double pitch = Math.asin(clamp(rawNose.y, -1.0, 1.0));
        Vector3d heading = new Vector3d(nose).mul(Math.cos(pitch));
        heading.y = Math.sin(pitch);
        return new Target(track, heading, turn);
    }

    /**
     * `Locale.ROOT` fixes the decimal separator. Slip is shown in degrees and the stopping plan
     * through its string form, or null.
     */
    String telemetry() {
        return String.format(
                Locale.ROOT,
                "capture=(lateralSpeed=%.3f,lateralTarget=%.3f,lateralAcceleration=%.3f,"
                        + "response=%.3f,slip=%.2f,stopping=%s)",
                lateralSpeed,
                lateralTarget,
                lateralAcceleration,
                response,
                Math.toDegrees(slip),
                stoppingPlan);
    }

    /**
     * Drops the vertical part and normalises. A near-zero horizontal part becomes +x, so callers
     * always receive a unit vector.
     */
    private static Vector3d horizontal(Vector3d value) {
        Vector3d out = new Vector3d(value.x, 0.0, value.z);
        return out.lengthSquared() > 1e-12
                ? out.normalize() : out.set(1.0, 0.0, 0.0);
    }

    private static Vector3d copy(Vector3d value) {
        return value == null ? null : new Vector3d(value);
    }

    /**
     * Smoothstep on [0, 1]. Example: 0.25 gives 0.0625 × 2.5 = 0.15625, and inputs outside the
     * range give 0 or 1.
     */
    private static double smooth(double value) {
        double t = clamp(value, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
