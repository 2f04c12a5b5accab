/*
 * Keeps a separate running estimate of an axis's real braking for positive and for negative
 * motion, built from steps in which the last command pushed against the motion. Each call to
 * observe takes an immutable State and returns a new one, or the same one when the step tells
 * nothing, so the caller must carry the State from one step to the next. A step's sample is the
 * configured brake scaled by how much of the command showed up as deceleration. State.observed
 * reports an estimate only after enough braking time has been seen in that direction.
 */
package ace.flight.physics;

/**
 * Learns how hard one axis really brakes, separately for each direction of motion. A step in which
 * the previous command opposed the motion is compared with the deceleration that followed: the
 * share of the command that arrived, applied to the configured brake, is averaged over about the
 * last second of braking.
 */
public final class DirectionalBrakingFeedback {
    // Rates at or below this count as no motion, the same threshold the controller uses to pick a
    // motion sign.
    private static final double MOTION_THRESHOLD = 0.03;
    // A braking command below this share of the configured brake is too weak to tell anything.
    private static final double MIN_COMMAND_SHARE = 0.25;
    /**
     * Steps of zero length or longer than this are skipped, because a long step mixes too much
     * else into one rate change.
     */
    private static final double MAX_STEP_SECONDS = 0.25;
    // Once this much braking has been seen, each new sample replaces dt / (1 s + dt) of the estimate.
    private static final double MEMORY_SECONDS = 1.0;
    // An estimate is reported only after this much braking, so one noisy step is never used alone.
    private static final double MIN_EVIDENCE_SECONDS = 0.1;

    private DirectionalBrakingFeedback() {
    }

    /**
     * Learned brakes for positive and negative motion with the braking seconds behind each. NaN
     * marks a direction without estimate.
     */
    public record State(double positiveBrake, double negativeBrake, double positiveSeconds, double negativeSeconds) {
        /**
         * A single shared instance: both brakes unknown and no evidence yet.
         */
        private static final State EMPTY = new State(Double.NaN, Double.NaN, 0.0, 0.0);

        public static State empty() {
            return EMPTY;
        }

        /** Braking acceleration for motion of the given sign, or NaN while it is not known. */
        public double observed(double motionSign) {
            if (motionSign > 0.0) {
                // Evidence is capped at MEMORY_SECONDS by observe, so at the 0.1 s threshold about
                // five steps of 0.02 s must be seen first; a zero sign never has an estimate.
                return positiveSeconds >= MIN_EVIDENCE_SECONDS ? positiveBrake : Double.NaN;
            }
            if (motionSign < 0.0) {
                return negativeSeconds >= MIN_EVIDENCE_SECONDS ? negativeBrake : Double.NaN;
            }
            return Double.NaN;
        }
    }

    /**
     * Adds one step. previousVelocity and velocity are the rates at its start and end,
     * commandedAcceleration the command that acted in between. Steps that are not braking, or not
     * usable, return the state unchanged.
     */
    public static State observe(
            State previous,
            double previousVelocity,
            double velocity,
            double commandedAcceleration,
            double configuredBrake,
            double dt
    ) {
        // A null state is treated as a fresh one, so the first call may pass null.
        State state = previous == null ? State.empty() : previous;
        // Adding the four inputs makes the check fail if any of them is NaN or infinite, and also
        // if their sum overflows.
        if (!Double.isFinite(previousVelocity + velocity + commandedAcceleration + configuredBrake)
                || !(dt > 1.0e-6 && dt <= MAX_STEP_SECONDS)
                || configuredBrake <= 1.0e-9
                || Math.abs(previousVelocity) <= MOTION_THRESHOLD) {
            return state;
        }
        double sign = Math.signum(previousVelocity);
        // The command measured against the motion is positive when it brakes: rate +2 with a
        // command of -3 gives 3, and rate -2 with the same command gives -3, which is rejected
        // below.
        double command = -sign * commandedAcceleration;
        // With a configured brake of 4, commands under 1 are ignored.
        if (command < MIN_COMMAND_SHARE * configuredBrake) {
            return state;
        }
        // The deceleration is positive while the rate falls toward zero and negative if the motion
        // grew, and that clamps the sample to 0.
        double deceleration = -sign * (velocity - previousVelocity) / dt;
        // A command above the configured brake counts as the configured brake. Help from drag beyond
        // the command is no braking authority, so a sample never exceeds the configured brake.
        // Example: configured 4, command 4, rate 1.0 to 0.9 in 0.05 s gives a sample of 2.
        double sample = configuredBrake
                * Math.max(0.0, Math.min(1.0, deceleration / Math.min(command, configuredBrake)));
        // Only the direction the axis was moving in learns from the step, and its evidence stops
        // growing at MEMORY_SECONDS, which turns the mean into a moving average.
        if (sign > 0.0) {
            return new State(blend(state.positiveBrake, state.positiveSeconds, sample, dt), state.negativeBrake,
                    Math.min(MEMORY_SECONDS, state.positiveSeconds + dt), state.negativeSeconds);
        }
        return new State(state.positiveBrake, blend(state.negativeBrake, state.negativeSeconds, sample, dt),
                state.positiveSeconds, Math.min(MEMORY_SECONDS, state.negativeSeconds + dt));
    }

    // A running mean until the memory is full, then a moving average over about MEMORY_SECONDS.
    private static double blend(double estimate, double seconds, double sample, double dt) {
        // A first sample, or one after an unknown estimate, is taken as it is.
        if (!Double.isFinite(estimate) || seconds <= 0.0) {
            return sample;
        }
        // The weight of a sample is dt over the evidence plus dt: with 0.5 s seen and dt 0.05 it
        // is about 0.091, and once capped at 1 s it is about 0.048.
        return estimate + (sample - estimate) * dt / (seconds + dt);
    }
}
