/*
 * Called once per step through update, which computes the speed excess, its bleed time and the
 * time left, then picks a Decision. The state resets whenever monitoring is off or there is no
 * excess. The go-around deadline is fixed on the first step of an excess episode and holds until
 * the next reset. decision() and telemetry() read the result of the last update; the copy
 * constructor snapshots all fields.
 */
package ace.flight.navigation;

import java.util.Locale;

/**
 * Watches the speed on final against the landing ceiling. An excess that braking can shed before
 * touchdown continues with a shallower descent; one that cannot holds height while braking, as long
 * as enough time is left; otherwise, or when the excess outlasts its bleed time, it goes around.
 */
final class FixedWingApproachSpeedRecovery {
    /** Shallowest share of the commanded sink while shedding speed. */
    private static final double MINIMUM_SCALE = 0.5;
    /** A height hold needs this much time left before touchdown. */
    private static final double HOLD_SECONDS = 3.0;
    /** Slack over the forecast bleed time before the excess counts as not settling. */
    private static final double GRACE_SECONDS = 1.0;

    enum Action {
        CONTINUE,
        SCALE_DESCENT,
        HOLD_DESCENT,
        GO_AROUND
    }

    /**
     * descentScale multiplies a descending sink command; holdDescent asks for a level hold.
     */
    record Decision(Action action, double descentScale) {
        static final Decision CONTINUE = new Decision(Action.CONTINUE, 1.0);

        boolean holdDescent() {
            return action == Action.HOLD_DESCENT;
        }
    }

    private Decision decision = Decision.CONTINUE;
    /**
     * Time the excess has lasted on consecutive monitored steps.
     */
    private double excessSeconds;
    /**
     * Bleed time at the start of the episode plus the grace time; later steps do not move it.
     */
    private double deadlineSeconds = Double.NaN;
    private double excess;
    private double bleedSeconds = Double.NaN;
    private double leftSeconds = Double.NaN;

    FixedWingApproachSpeedRecovery() {
    }

    FixedWingApproachSpeedRecovery(FixedWingApproachSpeedRecovery source) {
        decision = source.decision;
        excessSeconds = source.excessSeconds;
        deadlineSeconds = source.deadlineSeconds;
        excess = source.excess;
        bleedSeconds = source.bleedSeconds;
        leftSeconds = source.leftSeconds;
    }

    void reset() {
        decision = Decision.CONTINUE;
        excessSeconds = 0.0;
        deadlineSeconds = Double.NaN;
        excess = 0.0;
        bleedSeconds = Double.NaN;
        leftSeconds = Double.NaN;
    }

    Decision decision() {
        return decision;
    }

    /**
     * The excess is the faster of measured and commanded speed over the ceiling plus the landing
     * speed tolerance: a command above the ceiling must itself come down before the aircraft
     * slows. It bleeds at the smaller of the landing braking and the attempted braking rate. The
     * time left is along-course time to touchdown at targetMinimum and, when sinking, time to the
     * ground. Example: 4 m/s over at 1 m/s² with 8 s left shortens the sink to half.
     */
    void update(
            double dt,
            double actualSpeed,
            double ceiling,
            double landingSpeed,
            double commandedSpeed,
            double remaining,
            double targetMinimum,
            double height,
            double verticalSpeed,
            double braking,
            double attemptedBraking,
            boolean monitored
    ) {
        excess = Math.max(actualSpeed, commandedSpeed) - ceiling - FixedWingLandingSpeed.speedTolerance(landingSpeed);
        // The negated test also resets on a NaN excess.
        if (!monitored || !(excess > 0.0)) {
            reset();
            return;
        }
        double rate = Math.min(braking, attemptedBraking);
        // With no usable braking the bleed time is infinite, so only a hold or a go-around can
        // follow.
        bleedSeconds = rate > 1.0e-9 ? excess / rate : Double.POSITIVE_INFINITY;
        // Example: a 4 m/s excess bleeding at 1 m/s² fixes the deadline at 5 s, even if braking
        // later weakens.
        if (excessSeconds <= 0.0) {
            deadlineSeconds = bleedSeconds + GRACE_SECONDS;
        }
        excessSeconds += Math.max(0.0, dt);
        // targetMinimum is floored at 1 m/s, so a zero target still gives a finite time.
        leftSeconds = Math.max(0.0, remaining) / Math.max(1.0, targetMinimum);
        // Only a sink faster than 0.1 m/s counts, and the time to the ground can only shorten the
        // time left.
        if (verticalSpeed < -0.1) {
            leftSeconds = Math.min(leftSeconds, Math.max(0.0, height) / -verticalSpeed);
        }
        // Example: bleed 2 s with 8 s left scales the sink to 0.75; bleed 6 s gives 0.25, floored
        // to 0.5. Bleed 10 s with 5 s left holds height; with 2 s left it goes around.
        if (excessSeconds > deadlineSeconds) {
            decision = new Decision(Action.GO_AROUND, 1.0);
        } else if (bleedSeconds <= leftSeconds) {
            decision = new Decision(Action.SCALE_DESCENT,
                    Math.max(MINIMUM_SCALE, 1.0 - bleedSeconds / Math.max(1.0e-9, leftSeconds)));
        } else if (leftSeconds >= HOLD_SECONDS) {
            decision = new Decision(Action.HOLD_DESCENT, 0.0);
        } else {
            decision = new Decision(Action.GO_AROUND, 1.0);
        }
    }

    String telemetry() {
        return String.format(
                Locale.ROOT,
                "speedRecovery=(action=%s,scale=%.2f,excess=%.2f,seconds=%.2f,bleed=%.2f,left=%.2f)",
                decision.action(),
                decision.descentScale(),
                excess,
                excessSeconds,
                bleedSeconds,
                leftSeconds
        );
    }
}
