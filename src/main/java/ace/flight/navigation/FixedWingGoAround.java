/*
 * Drives a fixed-wing go-around as a three-phase state machine: arrest the sink, then build
 * airspeed, then climb. Each advance needs its readiness test to hold for 0.35 s of summed dt,
 * while a sharp nose drop, sink or bank sends the state back to arresting. The constructor seeds
 * path, nose and speed from the previous guidance targets. update is then called every tick and
 * returns copies of the commanded path direction, nose direction and speed. captureTrajectory and
 * telemetry only read that state, and the copy constructor lets a caller branch it.
 */
package ace.flight.navigation;

import ace.flight.navigation.trajectory.NavigationTrajectoryInput;

/**
 * Ordered go-around: arrest any descent first, then restore airspeed, and only then climb.
 *
 * <p>Climb pitch is commanded only once pitch, vertical velocity and forward speed show that the descent has
 * been arrested.
 */
final class FixedWingGoAround {
    enum Phase {
        ARREST_DESCENT,
        RESTORE_AIRSPEED,
        CLIMB
    }

    /**
     * The returned vectors are copies, so a caller may change them without touching the go-around
     * state.
     */
    record Output(org.joml.Vector3d path, org.joml.Vector3d nose, double speed) {}

    private Phase phase = Phase.ARREST_DESCENT;
    private org.joml.Vector3d path;
    private org.joml.Vector3d nose;
    private double speed;
    /**
     * Seconds the current phase's readiness test has held without a break; it is zeroed on each
     * phase change, on a failed test and by pause.
     */
    private double settledSeconds;
    /**
     * Speed floor during ARREST_DESCENT, captured at construction and whenever the state falls
     * back to arresting.
     */
    private double initialSpeed;

    FixedWingGoAround(org.joml.Vector3d previousVelocityTarget, org.joml.Vector3d previousNose,
                      org.joml.Vector3d velocity, org.joml.Vector3d forward, double requestedSpeed,
                      double rotationSpeed) {
        // A previous velocity target with squared length at most 0.01 is treated as absent, and
        // the measured velocity is used instead.
        org.joml.Vector3d seed = previousVelocityTarget != null && previousVelocityTarget.lengthSquared() > 0.01D
                ? new org.joml.Vector3d(previousVelocityTarget) : new org.joml.Vector3d(velocity);
        // The start speed is the seed length, raised to 1.05 × rotation speed and capped at the
        // request: requested 20, rotation 10 and a seed of 8 give min(20, max(10.5, 8)) = 10.5.
        double airborneSpeed = Math.min(requestedSpeed, Math.max(Math.min(requestedSpeed, rotationSpeed * 1.05D),
                seed.length()));
        speed = airborneSpeed;
        initialSpeed = airborneSpeed;
        // normalize works in place on seed, which is a local copy; a near-zero seed falls back to
        // the flattened forward vector.
        path = seed.lengthSquared() > 0.01D ? seed.normalize() : horizontal(forward);
        nose = previousNose == null ? new org.joml.Vector3d(forward) : new org.joml.Vector3d(previousNose);
        nose.normalize();
    }

    FixedWingGoAround(FixedWingGoAround source) {
        phase = source.phase;
        path = new org.joml.Vector3d(source.path);
        nose = new org.joml.Vector3d(source.nose);
        speed = source.speed;
        settledSeconds = source.settledSeconds;
        initialSpeed = source.initialSpeed;
    }

    /**
     * Zeroing the dwell time makes the current phase's readiness test count its 0.35 s again from
     * the start.
     */
    void pause() {
        settledSeconds = 0.0D;
    }

    /**
     * Previews 20 s ahead at a fixed speed as 80 steps of 0.25 s, holding level for the first 8
     * steps and then pitching toward targetY, compared here with the simulated height and limited
     * by the climb limit. The path turns by at most 25°/s per step, and the 81 points, start
     * included, go to the builder as a nominal go-around preview.
     */
    void captureTrajectory(NavigationTrajectoryCapture.Builder capture,
                           org.joml.Vector3d position,
                           org.joml.Vector3d course,
                           double targetY,
                           FixedWingGuidance.Settings settings) {
        org.joml.Vector3d simulatedPosition = new org.joml.Vector3d(position);
        org.joml.Vector3d simulatedPath = new org.joml.Vector3d(path);
        java.util.List<NavigationTrajectoryInput.Position> samples = new java.util.ArrayList<>();
        samples.add(NavigationTrajectoryCapture.point(simulatedPosition));
        double simulatedSpeed = Math.max(1.0D, speed);
        for (int index = 0; index < 80; index++) {
            double simulatedPitch = index < 8 ? 0.0D : Math.min(
                    FixedWingGuidance.climbLimitRadians(settings, simulatedSpeed),
                    Math.atan2(Math.max(0.0D, targetY - simulatedPosition.y), Math.max(12.0D, simulatedSpeed * 3.0D)));
            simulatedPath = rotateToward(simulatedPath, withPitch(course, simulatedPitch),
                    Math.toRadians(25.0D) * 0.25D);
            simulatedPosition.fma(simulatedSpeed * 0.25D, simulatedPath);
            samples.add(NavigationTrajectoryCapture.point(simulatedPosition));
        }
        capture.polyline(NavigationTrajectoryInput.Phase.GO_AROUND,
                NavigationTrajectoryInput.Source.NOMINAL_PREVIEW, samples, simulatedSpeed);
        capture.reason(NavigationTrajectoryInput.Reason.NOMINAL_HORIZON);
    }

    boolean climbing() {
        return phase == Phase.CLIMB;
    }

    String telemetry() {
        return String.format(java.util.Locale.ROOT, "(phase=%s,speed=%.2f,pathPitch=%.2f,nosePitch=%.2f,settled=%.2f)",
                phase.name().toLowerCase(java.util.Locale.ROOT), speed,
                Math.toDegrees(pitch(path)), Math.toDegrees(pitch(nose)), settledSeconds);
    }

    Output update(FixedWingGuidance.Settings settings,
                  org.joml.Vector3d forward,
                  org.joml.Vector3d velocity,
                  org.joml.Vector3d course,
                  org.joml.Vector3d crossTrack,
                  double targetY,
                  double heightAboveGround,
                  double upY,
                  double requestedSpeed,
                  double dt) {
        return update(settings, forward, velocity, course, crossTrack, targetY, heightAboveGround, upY,
                requestedSpeed, dt, requestedSpeed);
    }

    /**
     * reentrySpeed only matters in CLIMB while recovered and not sinking; the shorter overload
     * passes requestedSpeed for it.
     */
    Output update(FixedWingGuidance.Settings settings,
                  org.joml.Vector3d forward,
                  org.joml.Vector3d velocity,
                  org.joml.Vector3d course,
                  org.joml.Vector3d crossTrack,
                  double targetY,
                  double heightAboveGround,
                  double upY,
                  double requestedSpeed,
                  double dt,
                  double reentrySpeed) {
        double actualForwardPitch = pitch(forward);
        double actualForwardSpeed = Math.max(0.0D, velocity.dot(forward));
        double horizontalActualSpeed = Math.hypot(velocity.x, velocity.z);
        double pathAngle = Math.atan2(velocity.y, Math.max(1.0D, horizontalActualSpeed));
        double rotationSpeed = settings.performance().vr();
        double minimumSpeed = Math.min(requestedSpeed, rotationSpeed * 1.05D);
        // Recovered means the nose is at most 3° down, sink is no faster than 0.5, the flight path
        // is at most 5° down, and upY is above cos 25° (about 0.906).
        boolean recovered = actualForwardPitch >= Math.toRadians(-3.0D) && velocity.y >= -0.5D
                && pathAngle >= Math.toRadians(-5.0D) && upY > Math.cos(Math.toRadians(25.0D));
        // Fallback uses looser limits than recovery (5° nose-down, sink over 1, upY below cos
        // 35°), so small excursions in later phases do not restart the sequence; the current speed
        // becomes the new arresting floor.
        if (phase != Phase.ARREST_DESCENT
                && (actualForwardPitch < Math.toRadians(-5.0D) || velocity.y < -1.0D
                || upY < Math.cos(Math.toRadians(35.0D)))) {
            phase = Phase.ARREST_DESCENT;
            settledSeconds = 0.0D;
            initialSpeed = speed;
        }

        if (phase == Phase.ARREST_DESCENT) {
            settledSeconds = recovered ? settledSeconds + dt : 0.0D;
            // The 1e-9 tolerance lets dt sums that fall a rounding error short of 0.35 still
            // complete the dwell.
            if (settledSeconds + 1.0E-9D >= 0.35D) {
                phase = Phase.RESTORE_AIRSPEED;
                settledSeconds = 0.0D;
            }
        } else if (phase == Phase.RESTORE_AIRSPEED) {
            // Beyond recovery, the climb needs sink no faster than 0.25 and forward speed within 2
            // % of the smaller of the request and 1.1 × rotation speed.
            boolean climbReady = recovered && velocity.y >= -0.25D
                    && actualForwardSpeed >= Math.min(requestedSpeed, rotationSpeed * 1.1D) * 0.98D;
            settledSeconds = climbReady ? settledSeconds + dt : 0.0D;
            if (settledSeconds + 1.0E-9D >= 0.35D) {
                phase = Phase.CLIMB;
                settledSeconds = 0.0D;
            }
        }

        // Arresting holds at least 1.1 × rotation speed or the entry speed, and restoring aims at
        // 1.25 × rotation speed. Climbing moves to the reentry speed only while recovered and not
        // sinking; otherwise it keeps the present speed. Every target is capped at the request.
        double desiredSpeed = switch (phase) {
            case ARREST_DESCENT -> Math.min(requestedSpeed, Math.max(rotationSpeed * 1.1D, initialSpeed));
            case RESTORE_AIRSPEED -> Math.min(requestedSpeed, rotationSpeed * 1.25D);
            case CLIMB -> recovered && velocity.y >= 0.0D
                    ? Math.min(requestedSpeed, Math.max(rotationSpeed * 1.25D, reentrySpeed)) : speed;
        };
        // Speed-ups outside arresting use rate 2 and all else rate 1; the configured rates below
        // can replace this, but speeding up while arresting never exceeds 1.
        double acceleration = desiredSpeed > speed && phase != Phase.ARREST_DESCENT ? 2.0D : 1.0D;
        if (FixedWingSegmentSpeed.configuredCreative(settings)) {
            acceleration = FixedWingSegmentSpeed.attemptRate(settings, desiredSpeed > speed, acceleration);
            if (phase == Phase.ARREST_DESCENT && desiredSpeed > speed) {
                acceleration = Math.min(1.0D, acceleration);
            }
        } else if (settings.demand() != null && settings.directOrbit() == null) {
            acceleration = FixedWingSegmentSpeed.attemptRate(settings, desiredSpeed > speed, acceleration);
            if (phase == Phase.ARREST_DESCENT && desiredSpeed > speed) {
                acceleration = Math.min(1.0D, acceleration);
            }
        }
        // The floor min(request, 1.05 × rotation speed) never exceeds the request, so the clamp
        // range is never empty.
        speed = clamp(FixedWingSegmentSpeed.slew(speed, desiredSpeed, acceleration, dt), minimumSpeed, requestedSpeed);

        double pitchLimit = FixedWingGuidance.climbLimitRadians(settings, actualForwardSpeed);
        // Climb pitch treats targetY as a relative height over a three-second run at the larger of
        // commanded and horizontal speed, at least 12: targetY 30 at speed 20 gives atan2(30, 60)
        // ≈ 26.6° before the pitch limit.
        double climbPitch = phase == Phase.CLIMB
                ? Math.min(pitchLimit, Math.atan2(Math.max(0.0D, targetY),
                Math.max(12.0D, 3.0D * Math.max(speed, horizontalActualSpeed)))) : 0.0D;
        double lookahead = Math.max(12.0D, speed * 3.0D);
        // Subtracting crossTrack moves the look-ahead point back across the offset; steer receives
        // a 10° bound.
        org.joml.Vector3d target = new org.joml.Vector3d(course).mul(lookahead).sub(crossTrack);
        org.joml.Vector3d horizontal = FixedWingGuidance.steer(course, target, Math.toRadians(10.0D));
        // Turn the path and nose faster when ground contact is less than three seconds away.
        double secondsToGround = velocity.y < -0.25D ? Math.max(0.0D, heightAboveGround) / -velocity.y
                : Double.POSITIVE_INFINITY;
        // For example, heightAboveGround 6 with a sink of 3 gives 2 s, so turns run at 45°/s instead
        // of 25°/s.
        double maximumTurn = Math.toRadians(secondsToGround < 3.0D ? 45.0D : 25.0D);
        this.path = rotateToward(this.path, withPitch(horizontal, climbPitch), maximumTurn * dt);

        org.joml.Vector3d desiredVelocityDirection = withPitch(horizontal, climbPitch);
        org.joml.Vector3d desiredNose = FixedWingGuidance.flightPathFeedback(settings, desiredVelocityDirection,
                forward, velocity, actualForwardSpeed);
        double pitchRate = Math.toRadians(secondsToGround < 3.0D ? 45.0D : 30.0D) * dt;
        nose = rotateToward(nose, desiredNose, pitchRate);
        double low = settings.performance().v1();
        double high = settings.performance().vr();
        // Nose headroom grows from the pitch limit to 8° above it as forward speed goes from v1 to
        // vr: v1 8, vr 12 and speed 10 give a factor of 0.5 and 4° extra. The max(0.1, …) term
        // guards equal v1 and vr.
        double rotationFactor = clamp((actualForwardSpeed - low) / Math.max(0.1D, high - low), 0.0D, 1.0D);
        double noseLimit = pitchLimit + Math.toRadians(8.0D) * rotationFactor;
        // Only the pitch is capped; the nose keeps its heading.
        if (pitch(nose) > noseLimit) {
            nose = withPitch(horizontal(nose), noseLimit);
        }
        return new Output(new org.joml.Vector3d(this.path), new org.joml.Vector3d(this.nose), speed);
    }

    /**
     * Turns a unit vector toward another by at most radians about their common normal and returns
     * a new vector. If the two are opposite, the axis comes from a cross product with world up,
     * and if current is also vertical, the X axis is used.
     */
    static org.joml.Vector3d rotateToward(org.joml.Vector3d current, org.joml.Vector3d desired, double radians) {
        double dot = clamp(current.dot(desired), -1.0D, 1.0D);
        double angle = Math.acos(dot);
        // Within one step, or when already aligned, the target is taken exactly, so the direction
        // settles without overshoot.
        if (angle <= radians || angle < 1.0E-9D) {
            return new org.joml.Vector3d(desired);
        }
        if (radians <= 0.0D) {
            return new org.joml.Vector3d(current);
        }
        org.joml.Vector3d axis = new org.joml.Vector3d(current).cross(desired);
        if (axis.lengthSquared() < 1.0E-12D) {
            axis = new org.joml.Vector3d(current).cross(new org.joml.Vector3d(0.0D, 1.0D, 0.0D));
            if (axis.lengthSquared() < 1.0E-12D) {
                axis.set(1.0D, 0.0D, 0.0D);
            }
        }
        axis.normalize();
        return new org.joml.Vector3d(current).rotateAxis(radians, axis.x, axis.y, axis.z).normalize();
    }


    /**
     * Flattens to the horizontal plane and normalizes; a vertical or zero input yields +X.
     */
    private static org.joml.Vector3d horizontal(org.joml.Vector3d source) {
        org.joml.Vector3d result = new org.joml.Vector3d(source.x, 0.0D, source.z);
        return result.lengthSquared() > 1.0E-9D ? result.normalize() : result.set(1.0D, 0.0D, 0.0D);
    }

    /**
     * Builds a unit vector from a heading and a pitch: cos(pitch) on the horizontal and sin(pitch)
     * as y.
     */
    private static org.joml.Vector3d withPitch(org.joml.Vector3d horizontalHeading, double pitch) {
        org.joml.Vector3d direction = horizontal(horizontalHeading).mul(Math.cos(pitch));
        direction.y = Math.sin(pitch);
        return direction;
    }

    private static double pitch(org.joml.Vector3d direction) {
        return Math.atan2(direction.y, Math.hypot(direction.x, direction.z));
    }

    private static double clamp(double value, double lower, double upper) {
        return Math.max(lower, Math.min(upper, value));
    }
}
