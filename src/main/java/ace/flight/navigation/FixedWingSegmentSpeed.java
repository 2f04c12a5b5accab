/*
 * Turns the axial budget and the pilot demand in the guidance settings into speed-change rates,
 * then applies those rates in constant-rate speed plans along a segment. attemptRate is the single
 * source of rates: acceleration, braking and the settings-aware slew all go through it.
 * changeDistance and feasiblePeak solve speed-distance relations. EntryPlan holds the figures for
 * the straight before a turn; entryPlan builds it from explicit figures and turnEntry from the
 * settings, and it answers the speed limit, predicted end speed and flight time there. Nothing is
 * kept between calls.
 */
package ace.flight.navigation;

/** Axial speed-change rates and speed plans of a fixed wing along a segment. */
final class FixedWingSegmentSpeed {

    private FixedWingSegmentSpeed() {
    }

    /** Creative (direct-force) propulsion is configured through the direct-orbit limits. */
    static boolean configuredCreative(FixedWingGuidance.Settings settings) {
        return settings.directOrbit() != null;
    }

    /**
     * Rate to attempt when speeding up or slowing down, in m/s². With a pilot demand it is the
     * demanded rate, capped by the measured axial budget when a sample exists; creative propulsion
     * uses the measured budget; otherwise, or with nothing measured, the fallback.
     */
    static double attemptRate(FixedWingGuidance.Settings settings, boolean accelerating, double fallback) {
        FixedWingAxialBudget.Limits axial = settings.axial();
        // A braking status of sample_unavailable discards the measurement in both directions,
        // including when accelerating. measured stays NaN when nothing usable is present.
        double measured = axial.available() && !"sample_unavailable".equals(axial.brakingStatus())
                ? (accelerating ? axial.acceleration() : axial.braking())
                : Double.NaN;
        // A pilot demand only applies without creative propulsion; once directOrbit is set, the
        // demand is ignored.
        if (settings.demand() != null && !configuredCreative(settings)) {
            double requested = accelerating ? settings.demand().acceleration() : settings.demand().braking();
            // The NaN check is needed because Math.min with NaN returns NaN, which would hide the
            // requested rate.
            return Double.isNaN(measured) ? requested : Math.min(requested, measured);
        }
        // NaN or a non-positive measured budget fails this test, so creative propulsion then drops
        // to the fallback.
        if (configuredCreative(settings) && measured > 0.0) {
            return measured;
        }
        return fallback;
    }

    /** Acceleration available to speed up from {@code speed}; see attemptRate. */
    static double acceleration(FixedWingGuidance.Settings settings, double speed, double fallback) {
        return attemptRate(settings, true, fallback);
    }

    /** Deceleration available to slow down; see attemptRate. */
    static double braking(FixedWingGuidance.Settings settings, double fallback) {
        return attemptRate(settings, false, fallback);
    }

    /** Seconds before a commanded speed change shows in the axial response. */
    static double responseSeconds(FixedWingGuidance.Settings settings) {
        return settings.axial().responseSeconds();
    }

    /** Moves value toward target by at most rate·dt. */
    static double slew(double value, double target, double rate, double dt) {
        double step = Math.max(0.0, rate) * Math.max(0.0, dt);
        // The difference is clamped to ±step, so the result never passes target. Example: 10
        // toward 20 at 2 m/s² over 0.25 s gives 10.5. A negative rate or dt gives a zero step and
        // returns value.
        return value + Math.max(-step, Math.min(step, target - value));
    }

    /**
     * As slew, with the rate never above what the settings let the craft attempt (the pilot demand
     * or the creative budget), so a caller's extra rate cannot outrun them.
     */
    static double slew(FixedWingGuidance.Settings settings, double value, double target, double rate, double dt) {
        // The caller's rate doubles as the fallback, so it stands unchanged when neither a demand
        // nor a creative budget applies. Example: caller 5 m/s² with a demand of 2 m/s² slews at 2
        // m/s².
        return slew(value, target, Math.min(rate, attemptRate(settings, target > value, rate)), dt);
    }

    /**
     * Distance covered while changing speed from one value to another at the given rates:
     * |to² − from²| / 2a. No change takes none; a change without the rate for it never ends.
     */
    static double changeDistance(double from, double to, double acceleration, double braking) {
        if (to == from) {
            return 0.0;
        }
        double rate = to > from ? acceleration : braking;
        // Example: 20 to 30 m/s at 2 m/s² takes (900 − 400)/4 = 125 m.
        return rate > 0.0 ? Math.abs(to * to - from * from) / (2.0 * rate) : Double.POSITIVE_INFINITY;
    }

    /**
     * Highest speed, at most requested and never below finalSpeed, that can be reached from actual
     * and still be braked to finalSpeed within distance, braking starting delaySeconds after the
     * peak. With the peak at p: (p² − u²)/2a + p·t + (p² − f²)/2b = d. Without acceleration the
     * current speed is the peak; without braking, finalSpeed.
     */
    static double feasiblePeak(double distance, double actual, double requested, double finalSpeed,
            double acceleration, double deceleration, double delaySeconds) {
        if (!(deceleration > 0.0)) {
            return Math.min(requested, finalSpeed);
        }
        double d = Math.max(0.0, distance), t = Math.max(0.0, delaySeconds), u = Math.max(0.0, actual);
        double b = deceleration;
        // Braking alone: p·t + (p² − f²)/2b = d.
        double peak = -b * t + Math.sqrt(b * t * b * t + finalSpeed * finalSpeed + 2.0 * b * d);
        // Only a braking-only peak above the current speed leaves room to accelerate first;
        // otherwise that peak stands, even if it lies below actual.
        if (peak > u) {
            if (acceleration > 0.0) {
                double a = acceleration;
                double q = 0.5 / a + 0.5 / b;
                double c = u * u / (2.0 * a) + finalSpeed * finalSpeed / (2.0 * b) + d;
                // Collecting terms gives q·p² + t·p − c = 0. Example: u = f = 0, a = b = 1, t = 0
                // and d = 100 give q = 1, c = 100 and p = 10, since 50 m up plus 50 m down is 100
                // m.
                peak = Math.max(u, (-t + Math.sqrt(t * t + 4.0 * q * c)) / (2.0 * q));
            } else {
                peak = u;
            }
        }
        // The finalSpeed floor comes first and the requested cap second, so requested wins when it
        // is below finalSpeed.
        return Math.min(requested, Math.max(finalSpeed, peak));
    }

    /**
     * Speed plan for the straight before a turn: the turn is entered at commandSpeed, after
     * turnSeconds of roll and response and trackingSeconds for the speed to settle on the command.
     */
    record EntryPlan(double cruise, double commandSpeed, double acceleration, double braking,
                     double turnSeconds, double trackingSeconds) {

        /**
         * Fastest speed at distance before the turn that still brakes to the command speed in
         * time: v·T + (v² − c²)/2b = d with T the tracking and turn time, so
         * v = −bT + √((bT)² + c² + 2bd). It is never above cruise nor below the command speed.
         */
        double limit(double distance) {
            // An infinite tracking or turn time leaves no room to be faster than the command
            // speed.
            if (!(braking > 0.0) || trackingSeconds + turnSeconds == Double.POSITIVE_INFINITY) {
                return commandSpeed;
            }
            double delay = trackingSeconds + turnSeconds;
            // Example: b = 2 m/s², a 1 s delay, c = 20 m/s and 100 m give −2 + √804 ≈ 26.4 m/s,
            // which is then held within [command, cruise].
            double speed = -braking * delay + Math.sqrt(braking * delay * braking * delay
                    + commandSpeed * commandSpeed + 2.0 * braking * Math.max(0.0, distance));
            return Math.max(commandSpeed, Math.min(cruise, speed));
        }

        /**
         * Speed at the end of a straight of the given length from attained: braking starts after
         * the tracking time, v² = u² − 2b·s, and stops at the command speed.
         */
        double predictedSpeed(double attained, double straight) {
            if (!(braking > 0.0)) {
                return attained;
            }
            // The speed is held for the tracking time before braking starts: 30 m/s over 2 s uses
            // 60 m of the straight.
            double space = Math.max(0.0, straight - attained * trackingSeconds);
            // Example: 30 m/s on a 160 m straight with 2 s tracking and 2 m/s² braking leaves 100
            // m, giving √(900 − 400) ≈ 22.4 m/s, unless the command speed is higher.
            return Math.max(commandSpeed, Math.sqrt(Math.max(0.0, attained * attained - 2.0 * braking * space)));
        }

        /**
         * Seconds to fly a straight from actual: up toward cruise, along at the peak, then down to
         * the command speed at its end. A phase without its rate is left out.
         */
        double straightSeconds(double straight, double actual) {
            double d = Math.max(0.0, straight), u = Math.max(0.0, actual), c = commandSpeed;
            double peak = u;
            if (acceleration > 0.0 && u < cruise) {
                // With both rates, the peak is the speed at which accelerating from u and braking
                // to c fill d exactly: p²(a + b) = 2abd + bu² + ac². Without braking, the whole
                // straight is spent accelerating.
                double reachable = braking > 0.0
                        ? Math.sqrt(Math.max(0.0, (2.0 * acceleration * braking * d + braking * u * u
                                + acceleration * c * c) / (acceleration + braking)))
                        : Math.sqrt(u * u + 2.0 * acceleration * d);
                // A peak capped at cruise leaves room for a level leg. A current speed already at
                // or above cruise skips this step, so peak stays at u even above cruise.
                peak = Math.max(u, Math.min(cruise, reachable));
            }
            double rising = peak > u ? (peak - u) / acceleration : 0.0;
            double risingDistance = peak > u ? (peak * peak - u * u) / (2.0 * acceleration) : 0.0;
            double end = peak;
            if (braking > 0.0 && peak > c) {
                // A straight too short to brake fully ends above the command speed.
                end = Math.sqrt(Math.max(c * c, peak * peak - 2.0 * braking * Math.max(0.0, d - risingDistance)));
            }
            // end only drops below peak when braking is positive, so these divisions by braking
            // only run with a rate.
            double falling = peak > end ? (peak - end) / braking : 0.0;
            double fallingDistance = peak > end ? (peak * peak - end * end) / (2.0 * braking) : 0.0;
            double level = Math.max(0.0, d - risingDistance - fallingDistance);
            // The 0.1 m/s floor keeps the level-leg time finite when the peak is zero.
            return rising + falling + (level > 0.0 ? level / Math.max(0.1, peak) : 0.0);
        }
    }

    /**
     * Entry plan from explicit figures. The command speed is the turn speed, never below minimum;
     * turnSeconds is the roll and response time; with tracked, the time the measured speed needs
     * to reach the current command at the rate that closes it is added as trackingSeconds.
     */
    static EntryPlan entryPlan(double cruise, double turnSpeed, double minimum, double actual, double commanded,
            double acceleration, double braking, double turnSeconds, boolean tracked) {
        // A non-finite command counts as no gap, so no tracking time is added. Example: a 30 m/s
        // command at 25 m/s and 2 m/s² adds 2.5 s.
        double gap = Double.isFinite(commanded) ? commanded - actual : 0.0;
        double rate = gap > 0.0 ? acceleration : braking;
        double tracking = !tracked || gap == 0.0 ? 0.0
                : rate > 0.0 ? Math.abs(gap) / rate : Double.POSITIVE_INFINITY;
        // Cruise is raised to at least the command speed, so EntryPlan.limit always has a
        // non-empty range between the two.
        return new EntryPlan(Math.max(cruise, Math.max(minimum, turnSpeed)), Math.max(minimum, turnSpeed),
                acceleration, braking, Math.max(0.0, turnSeconds), tracking);
    }

    /**
     * Entry plan from the settings: the minimum is 1.05·vr, the turn time the roll into the bank
     * limit at turn speed plus the axial response, and the acceleration the one the settings allow.
     */
    static EntryPlan turnEntry(FixedWingGuidance.Settings settings, double cruise, double turnSpeed,
            double measured, double commanded, double braking) {
        double turnSeconds = FixedWingGuidance.rollSeconds(settings, turnSpeed, 0.0,
                FixedWingGuidance.bankLimitRadians(settings, turnSpeed)) + responseSeconds(settings);
        // Acceleration is looked up at the higher of the measured and commanded speeds, with the
        // braking figure as its fallback rate.
        return entryPlan(cruise, turnSpeed, settings.performance().vr() * 1.05, measured, commanded,
                acceleration(settings, Math.max(measured, commanded), braking), braking, turnSeconds, true);
    }
}
