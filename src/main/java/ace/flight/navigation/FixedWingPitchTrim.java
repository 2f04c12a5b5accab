/*
 * Learns a pitch trim: the angle of the nose above the flight path, sampled only in steady,
 * wings-level flight that follows the command. observe must run once per tick, in time order,
 * because it keeps the previous physics time itself. The first call has a NaN dt and is never
 * accepted. Once 2 s of samples have been accepted, bias() reports the filtered estimate as held.
 * The copy constructor duplicates all three fields, so a copy goes on learning on its own.
 */
package ace.flight.navigation;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Pitch-trim learning for fixed-wing guidance: the learned bias and the sampled air environment. */
public final class FixedWingPitchTrim {
    /** Samples are filtered with this time constant, in seconds. */
    private static final double FILTER_SECONDS = 2.0;
    /** Seconds of accepted samples before the estimate is held. */
    private static final double HOLD_SECONDS = 2.0;
    /** Wings within this of level, and the path within this of the command, give a sample. */
    private static final double LEVEL_BANK = Math.toRadians(5.0);
    private static final double PATH_TOLERANCE = Math.toRadians(2.0);
    /** The nose-over-path angle is capped like the guidance compensation. */
    private static final double MAXIMUM_TRIM = Math.toRadians(8.0);

    /** Nose-over-path trim in radians; {@code held} once the estimate is trusted. */
    public record Bias(boolean held, double radians) {
        public static final Bias UNAVAILABLE = new Bias(false, 0.0);
    }

    /** Horizontal wind (world X and Z, m/s) sampled around the craft. */
    public record Environment(boolean available, double windX, double windZ) {
        public static final Environment UNAVAILABLE = new Environment(false, 0.0, 0.0);
    }

    /**
     * Filtered trim in radians. It has meaning only once acceptedSeconds is above zero; before
     * that, the first accepted sample overwrites it.
     */
    private double estimate;
    /**
     * Sum of the dt of accepted samples. Accepted steps always have a positive dt, so this only
     * grows, and once bias() is held it stays held.
     */
    private double acceptedSeconds;
    /**
     * NaN makes the first dt NaN, and NaN fails dt > 0.0, so the first tick only seeds the time.
     */
    private double previousTime = Double.NaN;

    FixedWingPitchTrim() {
    }

    FixedWingPitchTrim(FixedWingPitchTrim source) {
        estimate = source.estimate;
        acceptedSeconds = source.acceptedSeconds;
        previousTime = source.previousTime;
    }

    Bias bias() {
        // Below 2 s this returns UNAVAILABLE with zero radians, so callers never see a partial
        // estimate.
        return acceptedSeconds >= HOLD_SECONDS ? new Bias(true, estimate) : Bias.UNAVAILABLE;
    }

    /**
     * Takes one sample of the nose-over-path angle (nose pitch less flight-path pitch) and returns
     * the bias. A sample counts only in flight above v1, with the previous tick's commanded bank
     * near level and the measured path within 2° of the previous tick's commanded path pitch, and
     * over a step of at most 0.25 s; the estimate then moves toward it with a 2 s time constant.
     */
    Bias observe(NavigationVehicleStateSnapshot vehicle, Vector3d bodyForward, FixedWingGuidance.Settings settings,
            double previousPathPitch, double previousBank) {
        // A paused or repeated time gives dt ≤ 0, and a long gap gives dt > 0.25. Either one
        // rejects the sample, but previousTime still moves on.
        double dt = vehicle.physicsTimeSeconds() - previousTime;
        previousTime = vehicle.physicsTimeSeconds();
        Vector3d forward = new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(), vehicle.quaternionZ(),
                vehicle.quaternionW()).normalize().transform(new Vector3d(bodyForward));
        double horizontal = Math.hypot(vehicle.worldVelocityX(), vehicle.worldVelocityZ());
        // The floor of 1 m/s on the horizontal speed keeps atan2 from turning a slow drift into a
        // near-vertical path. For example, vy 2 over 0.5 horizontal gives 63°, not 76°.
        double path = Math.atan2(vehicle.worldVelocityY(), Math.max(1.0, horizontal));
        double nose = Math.atan2(forward.y, Math.hypot(forward.x, forward.z));
        boolean steady = dt > 0.0 && dt <= 0.25
                && horizontal > Math.max(1.0, settings.performance().v1())
                && Math.abs(previousBank) <= LEVEL_BANK
                && Math.abs(path - previousPathPitch) <= PATH_TOLERANCE;
        if (steady) {
            // The sample is clamped to ±8°, so a nose 12° above the path counts as 8°.
            double sample = Math.max(-MAXIMUM_TRIM, Math.min(MAXIMUM_TRIM, nose - path));
            // The first sample seeds the estimate; later ones are filtered in.
            estimate = acceptedSeconds == 0.0 ? sample
                    : estimate + (sample - estimate) * -Math.expm1(-dt / FILTER_SECONDS);
            // Only accepted time counts toward the 2 s hold. At 20 Hz (dt 0.05) it takes forty
            // steady ticks, and each tick closes 1 − e^(−0.025), about 2.5%, of the gap.
            acceptedSeconds += dt;
        }
        return bias();
    }
}
