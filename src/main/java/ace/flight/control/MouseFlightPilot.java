/*
 * Turns nose, dorsal and target directions into pitch, yaw and roll errors for one control step,
 * carrying a Memory record from the previous call. Each call rebuilds a roll reference (a level
 * up-vector steered toward gravity, or one taken from a shared pole reference), finds the lift
 * direction from the nose toward the target, and chooses among leveling, signed capture and a
 * weighted bank. It then rate-limits the bank goal against the goal held in memory. Remembered
 * vectors are rotated by the shortest turn from the old nose to the new one before reuse, and the
 * caller passes the returned Memory into the next call.
 */
package ace.flight.control;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Branch-aware attitude guidance for pitch, yaw and roll. */
public final class MouseFlightPilot {
    // Bank limits at or above this value (just below pi) count as unlimited.
    private static final double UNLIMITED_BANK_RADIANS = 3.141592652589793;

    private MouseFlightPilot() {
    }

    /**
     * Fed into the next guide call: the nose, the level reference, the accepted lift plane and the
     * bank goal as unit vectors, the reference spin rate, the roll side, and the maneuver, capture
     * and leveling latches used for hysteresis.
     */
    public record Memory(
        double fx, double fy, double fz,
        double lx, double ly, double lz,
        double tx, double ty, double tz,
        double gx, double gy, double gz,
        double levelSpin, double rollSide,
        boolean maneuver, boolean captured
        , boolean leveling
    ) {
    }

    /**
     * Per-step result: the memory for the next call, the nose-to-target angle, the bank weight,
     * body up dotted with lift, pitch, yaw and roll errors, bank goal and actual bank measured
     * from level, the roll rate relative to the spinning reference, and that reference's negated
     * spin acceleration.
     */
    public record Guidance(
        Memory memory,
        double angle,
        double maneuver,
        double liftAlignment,
        double pitchError,
        double yawError,
        double rollError,
        double bankGoal,
        double actualBank,
        double bankRate,
        double bankTransportAcceleration
    ) {
    }

    /**
     * Each overload fills one more default: a yaw ratio of 1.0 and zero body rates here, then a
     * bank limit of pi (at or above the unlimited threshold), a roll acceleration of 8.0, the
     * reticle's default leveling angle, and no shared reference.
     */
    public static Guidance guide(
        Memory previous,
        Vector3dc nose,
        Vector3dc dorsal,
        Vector3dc target,
        double aggressiveAngle,
        double rollRate,
        double dt,
        boolean pitchAvailable,
        boolean rollAvailable
    ) {
        return guide(previous, nose, dorsal, target, aggressiveAngle, rollRate, dt, pitchAvailable, rollAvailable, 1.0, new Vector3d());
    }

    public static Guidance guide(
        Memory previous,
        Vector3dc nose,
        Vector3dc dorsal,
        Vector3dc target,
        double aggressiveAngle,
        double rollRate,
        double dt,
        boolean pitchAvailable,
        boolean rollAvailable,
        double yawPitchRatio,
        Vector3dc bodyRates
    ) {
        return guide(
            previous, nose, dorsal, target, aggressiveAngle, rollRate, dt, pitchAvailable, rollAvailable,
            yawPitchRatio, bodyRates, Math.PI
        );
    }

    public static Guidance guide(
        Memory previous,
        Vector3dc nose,
        Vector3dc dorsal,
        Vector3dc target,
        double aggressiveAngle,
        double rollRate,
        double dt,
        boolean pitchAvailable,
        boolean rollAvailable,
        double yawPitchRatio,
        Vector3dc bodyRates,
        double bankLimitRadians
    ) {
        return guide(
            previous, nose, dorsal, target, aggressiveAngle, rollRate, dt, pitchAvailable, rollAvailable,
            yawPitchRatio, bodyRates, bankLimitRadians, 8.0
        );
    }

    public static Guidance guide(
        Memory previous,
        Vector3dc nose,
        Vector3dc dorsal,
        Vector3dc target,
        double aggressiveAngle,
        double rollRate,
        double dt,
        boolean pitchAvailable,
        boolean rollAvailable,
        double yawPitchRatio,
        Vector3dc bodyRates,
        double bankLimitRadians,
        double rollAcceleration
    ) {
        return guide(
            previous, nose, dorsal, target, aggressiveAngle, rollRate, dt, pitchAvailable,
            rollAvailable, yawPitchRatio, bodyRates, bankLimitRadians, rollAcceleration,
            MouseFlightReticle.DEFAULT_LEVELING_ANGLE
        );
    }

    public static Guidance guide(
        Memory previous,
        Vector3dc nose,
        Vector3dc dorsal,
        Vector3dc target,
        double aggressiveAngle,
        double rollRate,
        double dt,
        boolean pitchAvailable,
        boolean rollAvailable,
        double yawPitchRatio,
        Vector3dc bodyRates,
        double bankLimitRadians,
        double rollAcceleration,
        double levelingAngleRadians
    ) {
        return guide(
            previous, nose, dorsal, target, aggressiveAngle, rollRate, dt, pitchAvailable,
            rollAvailable, yawPitchRatio, bodyRates, bankLimitRadians, rollAcceleration,
            levelingAngleRadians, null
        );
    }

    public static Guidance guide(
        Memory previous,
        Vector3dc nose,
        Vector3dc dorsal,
        Vector3dc target,
        double aggressiveAngle,
        double rollRate,
        double dt,
        boolean pitchAvailable,
        boolean rollAvailable,
        double yawPitchRatio,
        Vector3dc bodyRates,
        double bankLimitRadians,
        double rollAcceleration,
        double levelingAngleRadians,
        MouseFlightPoleReference.Sample sharedReference
    ) {
        Vector3d f = new Vector3d(nose).normalize();
        Vector3d up = perpendicular(dorsal, f);
        Vector3d t = new Vector3d(target).normalize();
        double cosine = clamp(f.dot(t), -1.0, 1.0);
        double angle = Math.acos(cosine);
        // Steps outside (0, 0.1] s, and non-finite steps, become 0.025 s, so one call never
        // integrates over a long or invalid interval.
        double step = Double.isFinite(dt) && dt > 0.0 && dt <= 0.1 ? dt : 0.025;
        // Without a bank limit the reference spin allowance is at least 0.5 rad/s, even when
        // rollRate is lower.
        double referenceRate = bankLimitRadians < UNLIMITED_BANK_RADIANS ? Math.max(0.0, rollRate) : Math.max(0.5, rollRate);
        // A nose change of more than 60° since the last call (a dot product below 0.5) discards
        // memory and starts fresh.
        if (previous != null && f.dot(new Vector3d(previous.fx, previous.fy, previous.fz)) < 0.5) {
            previous = null;
        }

        // World up with its nose component removed; its length is sqrt(1 - f.y²), which falls to
        // zero as the nose points straight up or down and gravity gives no level direction.
        Vector3d gravityUp = new Vector3d(0.0, 1.0, 0.0).fma(-f.y, f);
        double horizontal = gravityUp.length();
        // A fresh start takes gravity's up, or the body up when the nose is vertical; otherwise
        // the previous level vector is carried along the nose rotation and corrected below.
        Vector3d level = previous == null
            ? (horizontal > 1.0e-6 ? gravityUp.normalize() : new Vector3d(up))
            : transport(new Vector3d(previous.lx, previous.ly, previous.lz), previous, f);
        double levelSpin = 0.0;
        if (sharedReference != null) {
            level = sharedReference.up();
            levelSpin = sharedReference.spinRate();
        } else if (previous != null) {
            // The spin rate that steers the reference toward gravity's up comes from the aim
            // planner and is scaled by heading confidence, so correction fades near vertical. It
            // may change by a quarter of rollAcceleration per second; with 8 and a step of 0.025
            // that is 0.05 rad/s per call.
            double correction = horizontal > 1.0e-6 ? signedAngle(level, gravityUp.normalize(), f, previous.rollSide) : 0.0;
            double referenceAcceleration = Math.max(0.0, rollAcceleration) * 0.25;
            double desiredSpin = MouseFlightAimControl.plan(
                correction, referenceRate, referenceAcceleration, 16.0, 8.0, 1.0,
                referenceAcceleration, 0.0, step
            ).targetVelocity()
                * MouseFlightControlMath.horizontalHeadingConfidence(horizontal);
            levelSpin = clamp(
                desiredSpin,
                previous.levelSpin - referenceAcceleration * step,
                previous.levelSpin + referenceAcceleration * step
            );
            level.rotateAxis(levelSpin * step, f.x, f.y, f.z);
        }

        double actualBank = signedAngle(level, up, f, 1.0);
        // The roll side starts from the sign of the current bank and then persists; it breaks
        // exact ±pi ties in signedAngle.
        double side = previous == null
            ? (Math.abs(actualBank) > 1.0e-6 ? Math.signum(actualBank) : 1.0)
            : previous.rollSide;
        // Lift is the part of the target across the nose. With the target straight behind it has
        // no direction, so the remembered maneuver plane is reused, or level is turned 90° toward
        // side; with the target dead ahead, level stands in.
        Vector3d lift = new Vector3d(t).fma(-cosine, f);
        if (cosine < 0.0 && lift.lengthSquared() < 1.0e-12) {
            lift = previous != null && previous.maneuver
                ? transport(new Vector3d(previous.tx, previous.ty, previous.tz), previous, f)
                : new Vector3d(level).rotateAxis(Math.PI * 0.5 * side, f.x, f.y, f.z);
        } else if (lift.lengthSquared() > 1.0e-16) {
            lift.normalize();
        } else {
            lift.set(level);
        }

        // Example: aggressiveAngle 20° gives a threshold of 20° and a fineAngle of 4°; at 12° the
        // weight is smooth(0.5) = 0.5, and at 20° a maneuver latches.
        double threshold = Math.max(Math.toRadians(5.0), aggressiveAngle);
        double fineAngle = Math.max(Math.toRadians(2.0), threshold * 0.20);
        double noseRate = Math.hypot(bodyRates.x(), bodyRates.y());
        // Capture has hysteresis: it starts below 0.08° with a nose rate under 0.01 and holds
        // until 0.30° or 0.02 is exceeded.
        boolean captured = previous != null && previous.captured
            ? angle < Math.toRadians(0.30) && noseRate < 0.02
            : angle < Math.toRadians(0.08) && noseRate < 0.01;
        // The leveling cone shrinks to zero as the yaw ratio falls below 0.2; once leveling has
        // begun, the cone widens by 25% so that it does not chatter at the edge.
        double levelingAngle = MouseFlightReticle.sanitizeLevelingAngle(levelingAngleRadians)
            * clamp(yawPitchRatio / 0.2, 0.0, 1.0);
        boolean leveling = captured || yawPitchRatio > 1.0e-6
            && angle <= levelingAngle * (previous != null && previous.leveling ? 1.25 : 1.0);
        boolean canManeuver = pitchAvailable && rollAvailable;
        // A maneuver needs both pitch and roll, starts at the threshold, and stays latched until
        // leveling begins, an axis is lost or memory resets.
        boolean maneuver = canManeuver && !leveling && (angle + 1.0e-12 >= threshold || (previous != null && previous.maneuver));
        boolean weakYaw = canManeuver && yawPitchRatio < 0.2;
        boolean signedCapture = weakYaw && !maneuver && !leveling;
        Vector3d plane = new Vector3d(lift);
        // Near the target the lift direction is poorly defined, so the remembered plane is reused
        // outright after a strong-yaw maneuver or at a near-zero angle; otherwise the lift is only
        // flipped into that plane's hemisphere.
        if (previous != null && angle < fineAngle) {
            Vector3d accepted = transport(new Vector3d(previous.tx, previous.ty, previous.tz), previous, f);
            if ((previous.maneuver && !weakYaw) || angle < 1.0e-7) {
                plane.set(accepted);
            } else if (plane.dot(accepted) < 0.0) {
                plane.negate();
            }
        }
        double liftBank = signedAngle(level, plane, f, side);
        if (weakYaw && bankLimitRadians < UNLIMITED_BANK_RADIANS) {
            // Near a 90° bank keep the previous lift branch; otherwise switch to the opposite branch
            // when the current one exceeds the bank limit and the opposite one is smaller.
            double alternate = liftBank > 0.0 ? liftBank - Math.PI : liftBank + Math.PI;
            boolean retainBranch = previous != null
                && Math.abs(Math.abs(liftBank) - Math.PI * 0.5) < Math.toRadians(8.0);
            if ((retainBranch && plane.dot(transport(new Vector3d(previous.tx, previous.ty, previous.tz), previous, f)) < 0.0)
                || (!retainBranch
                    && Math.abs(liftBank) > Math.abs(bankLimitRadians)
                    && Math.abs(alternate) + 1.0e-6 < Math.abs(liftBank))) {
                plane.negate();
                liftBank = alternate;
            }
        }
        double weight = leveling ? 0.0 : maneuver ? 1.0
            : (canManeuver
                ? smooth((angle - fineAngle) / (threshold - fineAngle))
                : 0.0);
        // Fades bank in outside the leveling cone, from 0 at levelingAngle to 1 at 1.5 times it; a
        // 4° cone and a 5° angle give smooth(0.5) = 0.5.
        double ringBlend = yawPitchRatio > 1.0e-6
            ? smooth((angle / levelingAngle - 1.0) * 2.0)
            : 1.0;
        weight *= ringBlend;

        Vector3d desiredUp;
        if (leveling) {
            desiredUp = new Vector3d(level);
        } else if (maneuver) {
            desiredUp = new Vector3d(level).rotateAxis(liftBank * weight, f.x, f.y, f.z);
        } else if (signedCapture) {
            // Folds the lift bank into [-90°, 90°], so the aircraft banks toward whichever lift
            // direction is nearer; for example, 150° becomes -30°.
            double captureBank = liftBank;
            if (captureBank > Math.PI * 0.5) {
                captureBank -= Math.PI;
            } else if (captureBank < -Math.PI * 0.5) {
                captureBank += Math.PI;
            }
            // Near 90° the fold is ambiguous, so the sign comes from the actual bank beyond 1°,
            // otherwise from the lift bank on a fresh start, or from side.
            if (Math.abs(Math.abs(liftBank) - Math.PI * 0.5) < Math.toRadians(8.0)) {
                captureBank = Math.copySign(
                    Math.abs(captureBank),
                    Math.abs(actualBank) > Math.toRadians(1.0)
                        ? actualBank
                        : (previous == null ? liftBank : side)
                );
            }
            desiredUp = new Vector3d(level).rotateAxis(captureBank * ringBlend, f.x, f.y, f.z);
        } else {
            desiredUp = new Vector3d(level).rotateAxis(liftBank * weight, f.x, f.y, f.z);
        }
        desiredUp.set(limitBank(level, desiredUp, f, side, bankLimitRadians));

        // The goal moves as a first-order lag with a 0.08 s time constant, capped at rollRate per
        // second. Example: a step of 0.025 takes about 27% of a 10° correction (2.7°), but
        // rollRate 1 caps it at 0.025 rad, about 1.4°.
        if (previous != null && !leveling) {
            Vector3d acceptedGoal = transport(new Vector3d(previous.gx, previous.gy, previous.gz), previous, f);
            double correction = signedAngle(acceptedGoal, desiredUp, f, side);
            if (bankLimitRadians < UNLIMITED_BANK_RADIANS) {
                // Clamp the carried-over goal into the bank limit and measure the correction from level.
                double acceptedBank = clamp(signedAngle(level, acceptedGoal, f, side), -bankLimitRadians, bankLimitRadians);
                acceptedGoal.set(level).rotateAxis(acceptedBank, f.x, f.y, f.z);
                correction = signedAngle(level, desiredUp, f, side) - acceptedBank;
            }
            double maximumStep = Math.max(0.0, rollRate) * step;
            acceptedGoal.rotateAxis(
                clamp(correction * -Math.expm1(-step / 0.08), -maximumStep, maximumStep),
                f.x, f.y, f.z
            );
            // Near the leveling cone the bank limit also narrows with ringBlend, down to zero at
            // the cone edge.
            desiredUp.set(limitBank(level, acceptedGoal, f, side, Math.min(bankLimitRadians, Math.PI * ringBlend)));
        }

        double goal = signedAngle(level, desiredUp, f, side);
        // With a bank limit, goal and bank are both measured from level, so their difference does
        // not wrap across ±pi; without one, the error is the shortest signed turn from body up to
        // the goal.
        double rollError = bankLimitRadians < UNLIMITED_BANK_RADIANS ? goal - actualBank : signedAngle(up, desiredUp, f, side);
        if (Math.abs(rollError) > Math.toRadians(1.0)) {
            side = Math.signum(rollError);
        }

        // The rotation vector (axis times angle) projected onto the body right and up axes gives
        // the pitch and yaw errors.
        Vector3d rotation = f.cross(lift, new Vector3d()).mul(angle);
        Vector3d right = f.cross(up, new Vector3d()).normalize();
        double pitch = rotation.dot(right);
        double yaw = rotation.dot(up);
        double alignment = clamp(up.dot(lift), -1.0, 1.0);
        // Rate is measured against the spinning level frame; transport acceleration is the negated
        // change in spin per step, or the shared reference's own value.
        return new Guidance(
            new Memory(
                f.x, f.y, f.z, level.x, level.y, level.z,
                plane.x, plane.y, plane.z, desiredUp.x, desiredUp.y, desiredUp.z,
                levelSpin, side, maneuver, captured, leveling
            ),
            angle, weight, alignment, pitch, yaw, rollError, goal, actualBank,
            bodyRates.z() - levelSpin,
            sharedReference != null
                ? -sharedReference.spinAcceleration()
                : (previous == null ? 0.0 : -(levelSpin - previous.levelSpin) / step)
        );
    }

    /**
     * Carries a vector by the shortest rotation from the previous nose to the current one, then
     * makes it perpendicular to the nose and unit length again.
     */
    private static Vector3d transport(Vector3d value, Memory previous, Vector3d f) {
        new Quaterniond().rotationTo(new Vector3d(previous.fx, previous.fy, previous.fz), f).transform(value);
        return perpendicular(value, f);
    }

    /**
     * Measures desired as a bank from level about axis and clamps it to ±limit; a non-finite limit
     * counts as pi, which is unlimited.
     */
    private static Vector3d limitBank(Vector3dc level, Vector3dc desired, Vector3d axis, double side, double bankLimitRadians) {
        double limit = Double.isFinite(bankLimitRadians) ? Math.abs(bankLimitRadians) : Math.PI;
        if (limit >= UNLIMITED_BANK_RADIANS) {
            return new Vector3d(desired);
        }
        double requested = signedAngle(level, desired, axis, side);
        return new Vector3d(level).rotateAxis(clamp(requested, -limit, limit), axis.x, axis.y, axis.z);
    }

    /**
     * If the part of the vector across f vanishes, world Y, or world X when f is near vertical, is
     * projected instead.
     */
    private static Vector3d perpendicular(Vector3dc vector, Vector3d f) {
        Vector3d out = new Vector3d(vector).fma(-f.dot(vector), f);
        if (out.lengthSquared() < 1.0e-16) {
            out.set(Math.abs(f.y) < 0.9 ? new Vector3d(0.0, 1.0, 0.0) : new Vector3d(1.0, 0.0, 0.0))
                .fma(-out.dot(f), f);
        }
        return out.normalize();
    }

    /**
     * Signed angle about axis, exact for vectors perpendicular to it; antiparallel vectors give
     * ±pi by side instead of a sign taken from noise.
     */
    private static double signedAngle(Vector3dc from, Vector3dc to, Vector3d axis, double side) {
        double sine = axis.dot(new Vector3d(from).cross(to));
        double cosine = clamp(from.dot(to), -1.0, 1.0);
        return cosine < 0.0 && Math.abs(sine) < 1.0e-10
            ? Math.copySign(Math.PI, side)
            : Math.atan2(sine, cosine);
    }

    private static double smooth(double value) {
        double t = clamp(value, 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    private static double clamp(double v, double low, double high) {
        return Math.max(low, Math.min(high, v));
    }
}
