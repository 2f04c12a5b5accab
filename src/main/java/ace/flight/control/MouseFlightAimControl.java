package ace.flight.control;

/// Plans a target rate bounded by the stopping envelope that tapers to zero
/// at the requested direction.
public final class MouseFlightAimControl {
    private static final double TRIM_ANGLE = Math.toRadians(2.0D);
    private static final double TRIM_RATE = 0.15D;

    private MouseFlightAimControl() {}

    public static YawStoppingEnvelope.Profile plan(
        double signedError,
        double maximumRate,
        double actuatorAcceleration,
        double proportionalGain,
        double derivativeGain,
        double weight,
        double measuredBrakeAcceleration,
        double commandAge,
        double dt
    ) {
        if (!Double.isFinite(signedError)
            || !Double.isFinite(maximumRate)
            || !Double.isFinite(actuatorAcceleration)
            || !Double.isFinite(proportionalGain)
            || !Double.isFinite(derivativeGain)
            || proportionalGain <= 1.0e-9D
            || derivativeGain <= 1.0e-9D
            || maximumRate <= 1.0e-9D
            || actuatorAcceleration <= 1.0e-9D) {
            // Invalid or non-positive inputs produce a zero target.
            return new YawStoppingEnvelope.Profile(0.0D, 0.0D, 0.0D);
        }

        // Acceleration is capped by kd·maximumRate, the most damping can demand at full rate.
        double configuredAcceleration = Math.min(
            actuatorAcceleration,
            derivativeGain * maximumRate
        );
        double acceleration = configuredAcceleration;
        if (Double.isFinite(measuredBrakeAcceleration)) {
            acceleration = Math.min(
                acceleration,
                Math.max(0.0D, measuredBrakeAcceleration)
            );
        }
        // When measured braking drops below a quarter of the configured value, planning is left to
        // the stopping envelope with the raw inputs.
        if (acceleration < 0.25D * configuredAcceleration) {
            return YawStoppingEnvelope.plan(
                signedError,
                maximumRate,
                actuatorAcceleration,
                proportionalGain,
                derivativeGain,
                weight,
                measuredBrakeAcceleration,
                commandAge
            );
        }
        // dt is capped at 0.1 s, and an invalid dt uses 0.025 s.
        double safeDt = Double.isFinite(dt) && dt > 0.0D
            ? Math.min(dt, 0.1D)
            : 0.025D;
        // An unknown command age is treated as the worst case, 0.5 s.
        double age = Double.isFinite(commandAge)
            ? clamp(commandAge, 0.0D, 0.5D)
            : 0.5D;
        // Example: age 0.1 + 1/kd with kd=4 (0.25) + dt 0.05 gives a 0.4 s delay.
        double equivalentInputDelay = age + 1.0D / derivativeGain + safeDt;
        double envelopeRate = Math.abs(YawStoppingEnvelope.allowableRate(
            signedError,
            acceleration,
            equivalentInputDelay
        ));
        double captureRate = Math.abs(signedError)
            * captureGain(proportionalGain, derivativeGain);
        // The target is the smallest of the maximum rate, the envelope rate and the capture rate.
        // It takes the sign of the error, and weight clamped to 0..1 scales it (NaN gives
        // zero).
        double unsignedRate = Math.min(
            maximumRate,
            Math.min(envelopeRate, captureRate)
        );
        return new YawStoppingEnvelope.Profile(
            Math.copySign(unsignedRate, signedError)
                * (Double.isFinite(weight) ? clamp(weight, 0.0D, 1.0D) : 0.0D),
            equivalentInputDelay,
            acceleration
        );
    }

    /// Discrete-time equivalent of the configured damping over one step of
    /// length dt.
    public static double rateFeedbackGain(double configuredDamping, double dt) {
        if (configuredDamping <= 0.0D || !Double.isFinite(configuredDamping)) {
            return 0.0D;
        }
        if (!Double.isFinite(dt) || dt <= 1.0e-9D) {
            return configuredDamping;
        }
        // Equals (1 − e^(−kd·dt))/dt, which approaches kd as dt shrinks. With kd=10 and dt=0.05
        // this gives about 7.87. expm1 keeps precision when kd·dt is small.
        return -Math.expm1(-configuredDamping * dt) / dt;
    }

    /// Falls back to the raw damping when the measured braking acceleration is
    /// below a quarter of the configured acceleration.
    public static double rateFeedbackGain(
        double configuredDamping,
        double dt,
        double measuredBrakeAcceleration,
        double configuredAcceleration
    ) {
        if (measuredBrakeAcceleration
            < 0.25D * configuredAcceleration) {
            return configuredDamping;
        }
        return rateFeedbackGain(configuredDamping, dt);
    }

    /// Integrates a bounded trim while close to the target; the trim is held
    /// while the demand is being cut back in the direction of the increment.
    public static double updateTrim(
        double trim,
        double error,
        double rate,
        double requestedAcceleration,
        double admittedAcceleration,
        double proportionalGain,
        double derivativeGain,
        double maximumAcceleration,
        double dt
    ) {
        if (!Double.isFinite(trim)
            || !Double.isFinite(error)
            || !Double.isFinite(rate)
            || !Double.isFinite(requestedAcceleration)
            || !Double.isFinite(admittedAcceleration)
            || !Double.isFinite(proportionalGain)
            || !Double.isFinite(derivativeGain)
            || !Double.isFinite(maximumAcceleration)
            || proportionalGain <= 1.0e-9D
            || derivativeGain <= 1.0e-9D
            || maximumAcceleration <= 1.0e-9D
            || !Double.isFinite(dt)
            || dt <= 0.0D
            || dt > 0.1D
            || Math.abs(error) > TRIM_ANGLE
            || Math.abs(rate) > TRIM_RATE) {
            // Outside the 2° / 0.15 rad/s window, or on bad input, the trim resets to zero rather
            // than being held.
            return 0.0D;
        }
        // The trim is capped at 0.5 and at a quarter of the maximum acceleration.
        double maximumTrim = Math.min(0.5D, 0.25D * maximumAcceleration);
        // Clamped first, so a held trim still shrinks when the cap shrinks.
        double retained = clamp(trim, -maximumTrim, maximumTrim);
        double stopGain = captureGain(proportionalGain, derivativeGain);
        double trimGain = Math.min(
            proportionalGain,
            0.25D * derivativeGain * derivativeGain * stopGain
        );
        double increment = trimGain * error * dt;
        // Positive when the requested acceleration already exceeds what was admitted in the same
        // direction as the increment.
        double saturationPressure =
            (requestedAcceleration - admittedAcceleration) * increment;
        if (saturationPressure > 1.0e-9D) {
            return retained;
        }
        return clamp(retained + increment, -maximumTrim, maximumTrim);
    }

    /// Gain mapping the remaining error to the capture rate near the target.
    private static double captureGain(double proportionalGain, double derivativeGain) {
        // Example: kp=4, kd=2 gives max(2, min(2, 0.5)) = 2. kp=1, kd=8 gives max(0.125, min(1,
        // 2)) = 1.
        return Math.max(
            proportionalGain / derivativeGain,
            Math.min(Math.sqrt(proportionalGain), derivativeGain / 4.0D)
        );
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
