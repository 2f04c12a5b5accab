/*
 * Computes the bank-scale, roll-rate and roll-acceleration limits that fixed-wing guidance may
 * use, plus heading stopping authority and probe diagnostics. terminal builds a startup ceiling.
 * On each sample, History.update clamps the new feedback Limits to a verified working point that
 * rises only when a small probe stays settled and exercised for one continuous second; shrinking
 * feedback, tracking failures, ineligible evidence or timeouts end the probe and start a cooldown.
 * History keeps all adaptive state between calls and expects sample times spaced no more than 0.5
 * s apart. Continuity stores a History copy and stopping authority so a resume with the same key
 * within 30 s can continue, and restrictForResume takes the minimum of the new and recovered
 * limits. Sample ties a Limits to one vehicle snapshot, topology and session.
 */
package ace.flight.navigation;

/**
 * Bank, roll-rate and roll-acceleration limits for fixed-wing execution.
 *
 * <p>The verified bank scale only rises through bounded probes that the
 * aircraft's feedback confirms. Any reduction of the feedback limits, a
 * tracking failure or a timeout withdraws the running probe.</p>
 */
public final class FixedWingExecutionBudget {
    /**
     * Only static members and nested types are used, so no instance is ever created.
     */
    private FixedWingExecutionBudget() {}

    /** Bank increment a probe must show before it can be confirmed. */
    static double bankProofRise(double configuredBank, double verifiedScale, double trialScale) {
        // Half the bank that the scale step adds at the configured bank, clamped to between 0.25
        // and 1 degree. For example, a 30 degree bank (0.5236 rad), verified 0.80 and trial 0.85
        // give 0.5 * 0.5236 * 0.05 = 0.0131 rad, about 0.75 degrees, which lies inside the clamp.
        // A NaN trial scale propagates through Math.min and Math.max, so the result is NaN when no
        // probe is running.
        return Math.max(Math.toRadians(0.25), Math.min(Math.toRadians(1.0),
                0.5 * configuredBank * (trialScale - verifiedScale)));
    }

    /**
     * Conservative heading stopping authority.
     *
     * <p>Braking magnitudes are given per turn direction; the delay, limited
     * to half a second, precedes the braking.</p>
     */
    public record HeadingStopping(boolean available, double positiveBrake, double negativeBrake,
                                  double delaySeconds, double measuredRate) {
        /**
         * Shared value for "no stopping authority"; stopSeconds on it returns 0.
         */
        public static final HeadingStopping UNAVAILABLE =
                new HeadingStopping(false, 0.0D, 0.0D, 0.0D, 0.0D);

        /**
         * Any negative or non-finite brake, or a non-finite delay or rate, clears availability,
         * while the brake values themselves are kept as given.
         */
        public HeadingStopping {
            available = available
                    && Double.isFinite(positiveBrake) && positiveBrake >= 0.0D
                    && Double.isFinite(negativeBrake) && negativeBrake >= 0.0D
                    && Double.isFinite(delaySeconds) && Double.isFinite(measuredRate);
            // The delay is clamped to [0, 0.5] s only while available, and is zero otherwise; for
            // example 0.8 becomes 0.5 and -0.1 becomes 0.
            delaySeconds = available ? Math.max(0.0D, Math.min(0.5D, delaySeconds)) : 0.0D;
        }

        /**
         * A zero heading rate counts as positive and uses positiveBrake.
         */
        public double braking(double headingRate) {
            return headingRate >= 0.0D ? positiveBrake : negativeBrake;
        }

        /**
         * Time to stop the heading rate: the delay plus the rate divided by the braking for that
         * direction. For example, a rate of 0.2 rad/s, a brake of 0.4 rad/s^2 and a delay of 0.3 s
         * give 0.3 + 0.5 = 0.8 s.
         */
        public double stopSeconds(double headingRate) {
            if (!available || Math.abs(headingRate) < 1.0e-9D) return 0.0D;
            double brake = braking(headingRate);
            // A braking magnitude of effectively zero can never stop the turn, so the time is
            // infinite rather than a division by zero.
            return brake <= 1.0e-9D ? Double.POSITIVE_INFINITY
                    : delaySeconds + Math.abs(headingRate) / brake;
        }
    }

    /**
     * Quietness of the filtered requested bank for the current sample.
     */
    public record ReferenceStability(boolean quiet, double stableSeconds,
                                     double requestedBank, double filteredBank,
                                     double rawRate, double filteredRate,
                                     double deviation, double plannedBank,
                                     double plannedRate) {
        /**
         * Stored by History when no usable evidence is present; the NaN banks and rates mark the
         * fields as not sampled.
         */
        public static final ReferenceStability UNAVAILABLE = new ReferenceStability(
                false, 0.0D, Double.NaN, Double.NaN, Double.NaN, Double.NaN,
                Double.NaN, Double.NaN, Double.NaN);
    }

    /**
     * Verified circle whose planned and measured bank anchor a coordinated probe.
     */
    public record BankReference(boolean available, double speed, double radius,
                                double plannedBank, double measuredBank) {
        /**
         * Carries no circle. Its fields are not validated because the constructor checks only
         * available references.
         */
        public static final BankReference NONE = new BankReference(false, 0.0D, 0.0D, 0.0D, 0.0D);

        public BankReference {
            // The sum is finite only when every term is finite, so one test rejects any NaN or
            // infinite component.
            if (available && (!Double.isFinite(speed + radius + plannedBank + measuredBank)
                    || speed <= 0.0D || radius <= 0.0D
                    || Math.abs(plannedBank) < Math.toRadians(3.0D)
                    || plannedBank * measuredBank <= 0.0D
                    || Math.abs(plannedBank - measuredBank) > Math.toRadians(2.0D))) {
                // A verified circle must be a real turn: positive speed and radius, at least 3
                // degrees planned bank, a measured bank in the same direction, and no more than 2
                // degrees between the two.
                throw new IllegalArgumentException("invalid_verified_circle_reference");
            }
        }

        /**
         * A reference anchors a probe only when its speed is within 0.05 of the probe's starting
         * speed, which OrbitProbe enforces.
         */
        public boolean matches(double fromSpeed) {
            return available && Math.abs(speed - fromSpeed) <= 0.05D;
        }
    }

    /**
     * Snapshot of a coordinated probe's progress, filled by History.updateTrialLoad in the same
     * argument order: baselines, the required and observed rises, the proof flags, and the first
     * blocking condition.
     */
    public record ProbeLoad(String basis, double radius, double fromSpeed, double targetSpeed,
                            double originPlannedBank, double originMeasuredBank,
                            double admissionPlannedBank, double admissionMeasuredBank,
                            double requiredRise, double requestedRise,
                            double plannedRise, double measuredRise,
                            boolean fundedRequest, double requestSeconds,
                            boolean requestEstablished, boolean plannedLoaded,
                            boolean measuredLoaded, boolean speedTracked,
                            double elapsedSeconds, String blocked) {
        /**
         * Used before a coordinated probe has produced a load sample; basis and blocked read
         * "none" and radius is NaN.
         */
        public static final ProbeLoad NONE = new ProbeLoad(
                "none", Double.NaN, 0.0D, 0.0D, 0.0D, 0.0D,
                0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, false, 0.0D, false,
                false, false, false, 0.0D, "none");
    }

    /**
     * Probe status that History.update attaches to the Limits it returns whenever controller
     * evidence is present. verifiedScale holds the proven bounded scale, while trialScale holds
     * the running probe's scale or NaN.
     */
    public record Recovery(boolean probing, double verifiedScale, double trialScale,
                           double stableSeconds, double cooldownSeconds,
                           String reason, boolean coordinated, String lastOutcome,
                           ReferenceStability reference, ProbeLoad load,
                           boolean returnConnectorHeld,
                           double returnTrialRemainingSeconds) {
        /**
         * Null reference and load are replaced by their UNAVAILABLE and NONE values, so readers
         * never see null.
         */
        public Recovery {
            reference = reference == null ? ReferenceStability.UNAVAILABLE : reference;
            load = load == null ? ProbeLoad.NONE : load;
            // The remaining trial time must be NaN, meaning no landing-return probe, or finite and
            // not negative.
            if (!Double.isNaN(returnTrialRemainingSeconds)
                    && (!Double.isFinite(returnTrialRemainingSeconds)
                    || returnTrialRemainingSeconds < 0.0D)) {
                throw new IllegalArgumentException("invalid_landing_return_trial_time");
            }
        }

        /**
         * Shorter constructors chain down, defaulting to uncoordinated, outcome "none", no
         * reference or load, no held connector and NaN remaining time.
         */
        public Recovery(boolean probing, double verifiedScale, double trialScale,
                        double stableSeconds, double cooldownSeconds, String reason) {
            this(probing, verifiedScale, trialScale, stableSeconds,
                    cooldownSeconds, reason, false);
        }

        public Recovery(boolean probing, double verifiedScale, double trialScale,
                        double stableSeconds, double cooldownSeconds, String reason,
                        boolean coordinated) {
            this(probing, verifiedScale, trialScale, stableSeconds,
                    cooldownSeconds, reason, coordinated, "none");
        }

        public Recovery(boolean probing, double verifiedScale, double trialScale,
                        double stableSeconds, double cooldownSeconds, String reason,
                        boolean coordinated, String lastOutcome) {
            this(probing, verifiedScale, trialScale, stableSeconds,
                    cooldownSeconds, reason, coordinated, lastOutcome,
                    ReferenceStability.UNAVAILABLE, ProbeLoad.NONE);
        }

        public Recovery(boolean probing, double verifiedScale, double trialScale,
                        double stableSeconds, double cooldownSeconds, String reason,
                        boolean coordinated, String lastOutcome,
                        ReferenceStability reference) {
            this(probing, verifiedScale, trialScale, stableSeconds,
                    cooldownSeconds, reason, coordinated, lastOutcome, reference,
                    ProbeLoad.NONE);
        }

        public Recovery(boolean probing, double verifiedScale, double trialScale,
                        double stableSeconds, double cooldownSeconds, String reason,
                        boolean coordinated, String lastOutcome,
                        ReferenceStability reference, ProbeLoad load) {
            this(probing, verifiedScale, trialScale, stableSeconds,
                    cooldownSeconds, reason, coordinated, lastOutcome, reference,
                    load, false);
        }

        public Recovery(boolean probing, double verifiedScale, double trialScale,
                        double stableSeconds, double cooldownSeconds, String reason,
                        boolean coordinated, String lastOutcome,
                        ReferenceStability reference, ProbeLoad load,
                        boolean returnConnectorHeld) {
            this(probing, verifiedScale, trialScale, stableSeconds,
                    cooldownSeconds, reason, coordinated, lastOutcome, reference,
                    load, returnConnectorHeld, Double.NaN);
        }

        /**
         * Default recovery with verified scale 1 and reason "legacy", which managed() treats as
         * unmanaged.
         */
        public static final Recovery NONE = new Recovery(false, 1.0D, Double.NaN, 0.0D, 0.0D, "legacy");

        /**
         * update returns Recovery.NONE whenever it gets Evidence.NONE, so only evidence-driven
         * samples report managed recovery.
         */
        public boolean managed() {
            return !"legacy".equals(reason);
        }
    }

    /** Speed step of a coordinated circle probe. */
    public record OrbitProbe(boolean request, boolean speedTracked,
                             double fromSpeed, double targetSpeed, BankReference reference) {
        /**
         * Convenience form without a verified circle; the compact constructor supplies
         * BankReference.NONE.
         */
        public OrbitProbe(boolean request, boolean speedTracked,
                          double fromSpeed, double targetSpeed) {
            this(request, speedTracked, fromSpeed, targetSpeed,
                    BankReference.NONE);
        }

        /**
         * An inactive probe with both speeds zero; it passes validation because it neither
         * requests nor tracks speed.
         */
        public static final OrbitProbe NONE = new OrbitProbe(false, false, 0.0D, 0.0D);

        public OrbitProbe {
            // A null reference is normalised first, because the checks below call its methods.
            reference = reference == null ? BankReference.NONE : reference;
            // A step must go upward from a positive speed by no more than maximumStep. For
            // example, from 20 the limit is 1.0, so a target of 21.0 passes and 21.5 throws. A
            // request, a tracked speed or a verified circle all require a real step, and the
            // circle's speed must match fromSpeed.
            if (!Double.isFinite(fromSpeed + targetSpeed) || fromSpeed < 0.0D || targetSpeed < fromSpeed
                    || targetSpeed > fromSpeed && fromSpeed <= 0.0D
                    || targetSpeed - fromSpeed > maximumStep(fromSpeed) + 1.0e-9D
                    || (request || speedTracked) && targetSpeed <= fromSpeed
                    || reference.available() && (!reference.matches(fromSpeed)
                    || targetSpeed <= fromSpeed)) {
                throw new IllegalArgumentException("invalid_orbit_budget_probe");
            }
        }

        /**
         * Only a strictly positive speed step counts as a running circle probe.
         */
        public boolean active() {
            return targetSpeed > fromSpeed;
        }

        /**
         * Five percent of the speed, clamped to [0.5, 2]; for example, 20 gives 1.0 and 60 gives
         * 2.0. Negative speeds count as zero and give 0.5.
         */
        public static double maximumStep(double currentSpeed) {
            return Math.max(0.5D, Math.min(2.0D, Math.max(0.0D, currentSpeed) * 0.05D));
        }
    }

    /** Controller feedback sampled for the current interval. */
    public record Evidence(boolean eligible, boolean allocationAvailable,
                           double requestedBank, double plannedBank, double plannedRate,
                           double measuredRate, double pointingError,
                           double accelerationError, OrbitProbe orbitProbe,
                           boolean entryTurn) {
        /**
         * Defaults entryTurn to false; the shorter constructor also defaults the circle probe to
         * OrbitProbe.NONE.
         */
        public Evidence(boolean eligible, boolean allocationAvailable,
                        double requestedBank, double plannedBank, double plannedRate,
                        double measuredRate, double pointingError,
                        double accelerationError, OrbitProbe orbitProbe) {
            this(eligible, allocationAvailable, requestedBank, plannedBank, plannedRate,
                    measuredRate, pointingError, accelerationError, orbitProbe, false);
        }

        public Evidence(boolean eligible, boolean allocationAvailable,
                        double requestedBank, double plannedBank, double plannedRate,
                        double measuredRate, double pointingError,
                        double accelerationError) {
            this(eligible, allocationAvailable, requestedBank, plannedBank, plannedRate,
                    measuredRate, pointingError, accelerationError, OrbitProbe.NONE);
        }

        public Evidence {
            // A null probe becomes NONE so that later code can call its methods without a null
            // check.
            orbitProbe = orbitProbe == null ? OrbitProbe.NONE : orbitProbe;
            // A sample cannot be both an entry turn and a speed-step circle probe, because History
            // gives each its own proof rule.
            if (entryTurn && orbitProbe.active()) {
                throw new IllegalArgumentException("conflicting_entry_and_circle_probes");
            }
        }

        /**
         * update compares against this instance by identity, so an equal but separate record still
         * counts as real evidence.
         */
        public static final Evidence NONE =
                new Evidence(false, false, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);

        /**
         * True only for a steady loaded turn: the planned bank is at least 3 degrees, and measured
         * and requested banks share its direction. The request may fall at most 2 degrees short of
         * the plan, the measured bank must be within 2 degrees of it, and the rates and errors
         * must be small. For example, planned 20, measured 19 and requested 19 degrees with a
         * planned rate of 0.5 degrees/s pass. A requested bank of 17 degrees fails.
         */
        boolean settled(double measuredBank) {
            return eligible && allocationAvailable
                    && Double.isFinite(requestedBank + plannedBank + plannedRate
                    + measuredRate + pointingError + accelerationError + measuredBank)
                    && Math.abs(plannedBank) >= Math.toRadians(3.0D)
                    && plannedBank * measuredBank > 0.0D
                    && requestedBank * plannedBank > 0.0D
                    && Math.abs(requestedBank) >= Math.abs(plannedBank) - Math.toRadians(2.0D)
                    && Math.abs(measuredBank - plannedBank) <= Math.toRadians(2.0D)
                    && Math.abs(plannedRate) <= Math.toRadians(1.0D)
                    && Math.abs(measuredRate) <= Math.toRadians(2.0D)
                    && pointingError <= Math.toRadians(8.0D)
                    && accelerationError <= 0.12D;
        }
    }

    /**
     * Report of why a landing-return probe or held connector ended. It is built by
     * landingReturnWithdrawal, or by interrupt with NaN sample fields, and update hands it out
     * once. configuredBank carries the requested bank envelope, verifiedScale the bounded scale
     * before the sample, and permittedScale the connector or trial scale that was dropped.
     */
    public record ReturnProbeWithdrawal(String reason, String check,
                                         boolean held, Evidence evidence,
                                         double configuredBank,
                                         double measuredBank, double verifiedScale,
                                         double permittedScale, double feedbackScale,
                                         double safetyScale,
                                         double priorRollRate,
                                         double priorRollAcceleration,
                                         double feedbackRollRate,
                                         double feedbackRollAcceleration,
                                         double elapsedSeconds, double stepSeconds) {
    }

    /**
     * Bank scale and roll limits for one sample. When available is false, goalBank and safetyBank
     * still scale by the stored fields and rollSeconds returns 0.
     */
    public record Limits(boolean available, double bankScale, double rollRate,
                         double rollAcceleration, double measuredBank,
                         NavigationVehicleStateSnapshot source,
                         HeadingStopping headingStopping, double safetyBankScale,
                         Recovery recovery,
                         ReturnProbeWithdrawal returnWithdrawal) {
        public Limits {
            // Null collaborators are normalised here, while returnWithdrawal may stay null to mean
            // "nothing to report".
            headingStopping = headingStopping == null ? HeadingStopping.UNAVAILABLE : headingStopping;
            recovery = recovery == null ? Recovery.NONE : recovery;
            // A finite safety scale is clamped to [0, 1]. A non-finite one falls back to bankScale
            // as given, without the clamp.
            safetyBankScale = Double.isFinite(safetyBankScale)
                    ? Math.max(0.0D, Math.min(1.0D, safetyBankScale)) : bankScale;
        }

        /**
         * The shorter constructors chain down, defaulting the safety scale to bankScale, the
         * recovery to NONE, the stopping authority to UNAVAILABLE and the source to null.
         */
        public Limits(boolean available, double bankScale, double rollRate,
                      double rollAcceleration, double measuredBank,
                      NavigationVehicleStateSnapshot source,
                      HeadingStopping headingStopping,
                      double safetyBankScale, Recovery recovery) {
            this(available, bankScale, rollRate, rollAcceleration, measuredBank,
                    source, headingStopping, safetyBankScale, recovery, null);
        }

        public Limits(boolean available, double bankScale, double rollRate,
                      double rollAcceleration, double measuredBank,
                      NavigationVehicleStateSnapshot source,
                      HeadingStopping headingStopping) {
            this(available, bankScale, rollRate, rollAcceleration, measuredBank,
                    source, headingStopping, bankScale, Recovery.NONE);
        }

        public Limits(boolean available, double bankScale, double rollRate,
                      double rollAcceleration, double measuredBank,
                      NavigationVehicleStateSnapshot source) {
            this(available, bankScale, rollRate, rollAcceleration, measuredBank,
                    source, HeadingStopping.UNAVAILABLE);
        }

        public Limits(boolean available, double bankScale, double rollRate,
                      double rollAcceleration, double measuredBank) {
            this(available, bankScale, rollRate, rollAcceleration, measuredBank, null);
        }

        /**
         * A full scale with infinite roll limits. Since available is false, rollSeconds gives 0
         * and goalBank returns the whole envelope.
         */
        public static final Limits UNAVAILABLE =
                new Limits(false, 1.0D, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, 0.0D);

        /**
         * Limits with no source apply to any vehicle. Otherwise the snapshot must be the same
         * object, not merely an equal one, or the caller gets UNAVAILABLE.
         */
        public Limits forVehicle(NavigationVehicleStateSnapshot vehicle) {
            return source == null || source == vehicle ? this : UNAVAILABLE;
        }

        /**
         * Copy rebound to the given snapshot, used by Sample so that forVehicle later accepts only
         * that snapshot.
         */
        private Limits sampled(NavigationVehicleStateSnapshot vehicle) {
            return new Limits(available, bankScale, rollRate, rollAcceleration,
                    measuredBank, vehicle, headingStopping, safetyBankScale, recovery,
                    returnWithdrawal);
        }

        public Limits withHeadingStopping(HeadingStopping stopping) {
            return new Limits(available, bankScale, rollRate, rollAcceleration,
                    measuredBank, source, stopping, safetyBankScale, recovery,
                    returnWithdrawal);
        }

        /**
         * The requested scale is clamped to [0, safetyBankScale]; for example, with safety 0.8, a
         * request of 1.2 gives 0.8 and -0.1 gives 0.
         */
        public Limits withBankGoal(double requestedBankScale) {
            return new Limits(available,
                    Math.min(safetyBankScale, Math.max(0.0D, requestedBankScale)),
                    rollRate, rollAcceleration, measuredBank, source,
                    headingStopping, safetyBankScale, recovery, returnWithdrawal);
        }

        public double goalBank(double rollEnvelope) {
            // Available limits with effectively no roll rate or acceleration cannot reach any
            // bank, so the goal collapses to zero.
            return rollEnvelope * (available && (rollRate <= 1.0e-9D || rollAcceleration <= 1.0e-9D)
                    ? 0.0D : bankScale);
        }

        public double safetyBank(double rollEnvelope) {
            return rollEnvelope * (available && (rollRate <= 1.0e-9D || rollAcceleration <= 1.0e-9D)
                    ? 0.0D : safetyBankScale);
        }

        /**
         * Minimum time to change bank by the error with a symmetric accelerate-then-brake roll
         * capped at rollRate. rampBank is the bank covered while reaching full rate and braking
         * from it, rate^2/acceleration. Smaller errors use the triangle profile
         * 2*sqrt(error/acceleration); larger ones add a cruise at full rate. With a rate of 0.5
         * and an acceleration of 1, rampBank is 0.25; an error of 0.16 takes 0.8 s and an error of
         * 0.5 takes 0.5 + 1.0 = 1.5 s. Both formulas give 1.0 s at 0.25, so the time is
         * continuous.
         */
        public double rollSeconds(double bankError) {
            double error = Math.abs(bankError);
            if (!available || error < 1.0e-9D) return 0.0D;
            if (rollRate <= 1.0e-9D || rollAcceleration <= 1.0e-9D) return Double.POSITIVE_INFINITY;
            double rampBank = rollRate * (rollRate / rollAcceleration);
            return error <= rampBank
                    ? 2.0D * Math.sqrt(error / rollAcceleration)
                    : rollRate / rollAcceleration + error / rollRate;
        }
    }

    /**
     * Builds the startup ceiling from declared rate, acceleration, throttle,
     * scale and bank.
     */
    public static Limits terminal(double maximumRollRate, double maximumRollAcceleration,
                                  double terminalThrottle, double power, double bankRadians) {
        // The power is clamped to [0, 1] and used directly as the bank scale. The rate uses 80
        // percent of the throttled maximum times its square root: a rate of 1.0, throttle 1.0 and
        // power 0.64 give 1.0 * 0.8 * 0.8 = 0.64. A negative throttle gives zero rate and
        // acceleration, and goalBank then returns zero.
        double scale = Math.max(0.0D, Math.min(1.0D, power));
        double availableRoll = Math.abs(maximumRollRate) * Math.max(0.0D, terminalThrottle);
        double rate = availableRoll * 0.80D * Math.sqrt(scale);
        // The acceleration is capped so that the rate takes at least 0.25 s to reach, and
        // maximumAcceleration below also caps it at 2.0. For example, a rate of 0.64 allows at
        // most 2.56 before that cap.
        double acceleration = Math.min(Math.abs(maximumRollAcceleration) * 0.50D * scale,
                rate / 0.25D);
        // With a maximum acceleration of 4 and the same power, half the scaled acceleration is
        // 1.28, which lies below both caps, so 1.28 is returned.
        double maximumAcceleration = Math.min(2.0D, acceleration);
        // bankRadians is stored as the measured bank of the returned limits.
        return new Limits(true, scale, rate, maximumAcceleration, bankRadians);
    }

    /**
     * Restricts newly built limits for a resumed execution to the limits
     * that were available before.
     */
    public static Limits restrictForResume(Limits current, Limits recovered) {
        // Nothing to restrict against, so the new limits pass through unchanged.
        if (!current.available() || recovered == null || !recovered.available()) {
            return current;
        }
        HeadingStopping currentStop = current.headingStopping();
        HeadingStopping recoveredStop = recovered.headingStopping();
        // The combined authority uses the weaker brake in each direction and the longer delay, and
        // keeps the new measured rate. If either side lacks stopping authority, the new authority
        // is used as it is.
        HeadingStopping stopping = currentStop.available() && recoveredStop.available()
                ? new HeadingStopping(true,
                Math.min(currentStop.positiveBrake(), recoveredStop.positiveBrake()),
                Math.min(currentStop.negativeBrake(), recoveredStop.negativeBrake()),
                Math.max(currentStop.delaySeconds(), recoveredStop.delaySeconds()),
                currentStop.measuredRate())
                : currentStop;
        // When the recovered sample held a landing-return connector, its Limits bankScale carries
        // the held scale. The Recovery verifiedScale is the proven bounded scale, so the resumed
        // scale uses that smaller proven value instead.
        double verified = recovered.recovery().returnConnectorHeld()
                ? recovered.recovery().verifiedScale()
                : recovered.bankScale();
        // Each limit is the smaller of the new and recovered values. The safety scale, recovery
        // and withdrawal come from the new limits only.
        return new Limits(true, Math.min(current.bankScale(), verified),
                Math.min(current.rollRate(), recovered.rollRate()),
                Math.min(current.rollAcceleration(), recovered.rollAcceleration()),
                current.measuredBank(), current.source(), stopping,
                current.safetyBankScale(), current.recovery(),
                current.returnWithdrawal());
    }

    /**
     * Remembers the last history and heading stopping authority so that a
     * resumed execution with the same key can reuse them.
     */
    public static final class Continuity {
        /**
         * Record equality compares all three components with equals, so a resume matches only when
         * owner, body and configuration all compare equal.
         */
        public record Key(Object owner, Object body, Object configuration) {
        }

        private Key key;
        /**
         * Time of the last remember call, compared by difference so that the check in matches does
         * not depend on the clock's origin.
         */
        private long nanos;
        private History history;
        private HeadingStopping stopping = HeadingStopping.UNAVAILABLE;
        /**
         * Seconds of continuous samples during which the new positive brake stayed above the
         * remembered one. After one second, constrain starts relaxing toward the new value; the
         * negative and delay timers below work the same way.
         */
        private double positiveModelSeconds;
        private double negativeModelSeconds;
        private double delayModelSeconds;

        public Continuity() {
        }

        /** Copies another continuity, including a copy of its history. */
        public Continuity(Continuity source) {
            key = source.key;
            nanos = source.nanos;
            // The history is copied so that later updates through either continuity do not share
            // adaptive state.
            history = source.history == null ? null : new History(source.history);
            stopping = source.stopping;
            positiveModelSeconds = source.positiveModelSeconds;
            negativeModelSeconds = source.negativeModelSeconds;
            delayModelSeconds = source.delayModelSeconds;
        }

        /** Same key, remembered at most 30 seconds earlier. */
        private boolean matches(Key otherKey, long otherNanos) {
            // The time must not run backwards and may be up to 30 s later. For example,
            // remembering at t and resuming at t + 31 s starts fresh.
            return key != null && key.equals(otherKey)
                    && otherNanos - nanos >= 0L
                    && otherNanos - nanos <= 30_000_000_000L;
        }

        /**
         * Returns an interrupted copy of the remembered history when the key
         * matches; otherwise forgets it and returns a fresh history.
         */
        public History resume(Key otherKey, long otherNanos) {
            // The relaxation timers restart on every resume, matching or not, so authority relaxes
            // only after a new second of continuous samples.
            positiveModelSeconds = 0.0D;
            negativeModelSeconds = 0.0D;
            delayModelSeconds = 0.0D;
            if (!matches(otherKey, otherNanos)) {
                // A mismatch forgets the stored key, history and stopping, so a later constrain
                // call cannot borrow stale authority.
                key = null;
                history = null;
                stopping = HeadingStopping.UNAVAILABLE;
                return new History();
            }
            // The resumed history is a copy, so the stored one stays intact for further resumes
            // until remember replaces it. interrupt then ends any running probe and starts a
            // cooldown.
            History resumed = new History(history);
            resumed.interrupt();
            return resumed;
        }

        /**
         * Restricts the current stopping authority to the remembered one and
         * relaxes it toward the current authority over continuous samples.
         */
        public HeadingStopping constrain(Key otherKey, long otherNanos, HeadingStopping current,
                double dedicatedPositiveRate, double dedicatedNegativeRate, double cadenceSeconds) {
            // Without a current authority, a matching key or a remembered authority there is
            // nothing to combine with, so the current one is returned and the timers are cleared.
            if (!current.available() || !matches(otherKey, otherNanos)
                    || !stopping.available()) {
                positiveModelSeconds = 0.0D;
                negativeModelSeconds = 0.0D;
                delayModelSeconds = 0.0D;
                return current;
            }
            // Samples count as continuous only at a cadence of at most 0.25 s and within 250 ms of
            // the last remember. Otherwise coupling is zero and no relaxation happens.
            boolean continuous = Double.isFinite(cadenceSeconds) && cadenceSeconds > 0.0D
                    && cadenceSeconds <= 0.25D && otherNanos > nanos
                    && otherNanos - nanos <= 250_000_000L;
            // The fraction of the gap closed per sample with a 20 s time constant; a 0.1 s cadence
            // gives 1 - e^-0.005, about 0.005.
            double coupling = continuous ? -Math.expm1(-cadenceSeconds / 20.0D) : 0.0D;
            // Start from the weaker of the new and remembered brakes, so a resume never claims
            // more braking than either side.
            double positive = Math.min(current.positiveBrake(), stopping.positiveBrake());
            double negative = Math.min(current.negativeBrake(), stopping.negativeBrake());
            // The timer runs only while no dedicated rate exists and the new brake exceeds the
            // remembered one. Any other sample restarts it.
            positiveModelSeconds = continuous && !Double.isFinite(dedicatedPositiveRate)
                    && current.positiveBrake() > positive
                    ? positiveModelSeconds + cadenceSeconds : 0.0D;
            negativeModelSeconds = continuous && !Double.isFinite(dedicatedNegativeRate)
                    && current.negativeBrake() > negative
                    ? negativeModelSeconds + cadenceSeconds : 0.0D;
            // A dedicated rate allows relaxation at once, toward the lesser of the new brake and
            // that rate. Otherwise relaxation waits for one second of the timer. The 1e-9
            // allowance lets ten 0.1 s steps, whose double sum is 0.9999999999999999, count as a
            // full second.
            if (Double.isFinite(dedicatedPositiveRate) || positiveModelSeconds + 1.0e-9D >= 1.0D) {
                double target = Double.isFinite(dedicatedPositiveRate)
                        ? Math.min(current.positiveBrake(), dedicatedPositiveRate)
                        : current.positiveBrake();
                // The brake only rises toward the target here; a target below the combined value
                // leaves it unchanged. For example, a remembered 0.2, a new 0.4 and a coupling of
                // 0.005 give 0.201.
                positive += Math.max(0.0D, target - positive) * coupling;
            }
            if (Double.isFinite(dedicatedNegativeRate) || negativeModelSeconds + 1.0e-9D >= 1.0D) {
                double target = Double.isFinite(dedicatedNegativeRate)
                        ? Math.min(current.negativeBrake(), dedicatedNegativeRate)
                        : current.negativeBrake();
                negative += Math.max(0.0D, target - negative) * coupling;
            }
            // The longer delay is kept and relaxes toward the new shorter delay only after one
            // second of continuous samples.
            double delay = Math.max(current.delaySeconds(), stopping.delaySeconds());
            delayModelSeconds = continuous && current.delaySeconds() < delay
                    ? delayModelSeconds + cadenceSeconds : 0.0D;
            if (delayModelSeconds + 1.0e-9D >= 1.0D) {
                delay += (current.delaySeconds() - delay) * coupling;
            }
            // The result is not stored. remember records the stopping authority of whatever Limits
            // the caller passes, so later samples relax relative to that value.
            return new HeadingStopping(true, positive, negative, delay, current.measuredRate());
        }

        public void remember(Key currentKey, long otherNanos, History currentHistory,
                             Limits currentLimits) {
            // Nothing is stored without a key or for unavailable limits, so an earlier good
            // snapshot survives such samples.
            if (currentKey == null || !currentLimits.available()) return;
            // A new key or an out-of-window time starts a new sequence, so the relaxation timers
            // restart.
            if (!matches(currentKey, otherNanos)) {
                positiveModelSeconds = 0.0D;
                negativeModelSeconds = 0.0D;
                delayModelSeconds = 0.0D;
            }
            key = currentKey;
            nanos = otherNanos;
            // The history is copied, so the caller can keep updating its own instance without
            // changing what a resume would get back.
            history = new History(currentHistory);
            stopping = currentLimits.headingStopping();
        }
    }

    /** Interval-local adaptive state; continuity keys live in {@link Continuity}. */
    public static final class History {
        /**
         * Time constant of the requested-bank filter in updateReference.
         */
        private static final double REFERENCE_RESPONSE_SECONDS = 0.25D;
        /**
         * The filtered requested rate and the planned rate must stay at or below this for the
         * reference to count as quiet.
         */
        private static final double REFERENCE_MAX_RATE = Math.toRadians(1.0D);
        /**
         * The raw request may sit at most this far from its filtered value while quiet.
         */
        private static final double REFERENCE_MAX_DEVIATION = Math.toRadians(0.5D);
        /** Timeout of coordinated, entry and landing probes. */
        private static final double GUIDED_TRIAL_TIMEOUT_SECONDS = 10.0D;
        /**
         * This holds the previous update's nowSeconds.
         */
        private double previousSeconds = Double.NaN;
        /**
         * Verified bank scale. It is clamped down to feedback on every sample and raised only by a
         * confirmed probe, the departure handoff or the slow loaded recovery.
         */
        private double boundedScale;
        private double boundedRollRate;
        private double boundedRollAcceleration;
        /**
         * Seconds of loaded samples without feedback shrinkage; after 2 s, feedback limits are
         * restored slowly when no controller evidence is present.
         */
        private double recoveryEvidence;
        /**
         * Scale of the running probe, or NaN when no probe runs; its finiteness is the
         * probe-active test throughout.
         */
        private double proposedScale = Double.NaN;
        /**
         * Continuous seconds of settled, exercised, quiet probe samples, or of settled samples
         * while idle; one second confirms or admits a probe.
         */
        private double stableEvidence;
        private double trialAge;
        /**
         * Cooldown seconds before another probe may start.
         */
        private double retryAfter;
        /**
         * Scale at which a probe last failed. New candidates are capped here until the clearing
         * rule in update sets it back to infinity.
         */
        private double failedScale = Double.POSITIVE_INFINITY;
        private double failedBudget;
        private double failedRequestedBank;
        private String exitReason = "initial";
        private String lastOutcome = "none";
        /**
         * Continuous seconds the requested and planned references have been quiet.
         */
        private double referenceStable;
        private double previousRequestedBank = Double.NaN;
        private double filteredRequestedBank = Double.NaN;
        private ReferenceStability lastReference = ReferenceStability.UNAVAILABLE;
        private boolean trialCoordinated;
        private boolean entryTrial;
        private boolean landingTrial;
        /**
         * Whether the previous sample was a landing return; a change withdraws any probe and
         * restarts the reference filter.
         */
        private boolean landingReturnMode;
        private boolean landingReturnConnectorLoaded;
        /**
         * Sign of the planned bank when the landing-return probe started, used by the direction
         * checks for both probe and connector.
         */
        private double landingReturnDirection;
        private double landingReturnEnvelope;
        /**
         * Smallest scale proven over the current stable window of a landing-return probe;
         * confirmation adopts it instead of the trial scale.
         */
        private double landingReturnTestedScale;
        /**
         * Trial scale kept as a held connector after a landing-return probe confirmed lower; NaN
         * when none is held.
         */
        private double landingReturnConnectorScale = Double.NaN;
        private boolean awaitingStraightAtEntry;
        private boolean reachedNonStraight;
        /**
         * Absolute planned bank when the probe began, or the verified circle's planned bank; the
         * rise proofs measure from here.
         */
        private double trialPlannedRequestedBank;
        private double trialPlannedMeasuredBank;
        private double trialEstablishedSpeed;
        private double trialSpeedTarget;
        private BankReference trialAdmissionReference = BankReference.NONE;
        private double trialAdmissionPlannedBank;
        private double trialAdmissionMeasuredBank;
        private double trialBankReferenceAge;
        private boolean trialBankReferenceEstablished;
        /**
         * Set after the first processed sample and cleared by reset. While set, a time gap keeps
         * the verified limits instead of adopting the feedback afresh.
         */
        private boolean restricted;
        private ProbeLoad trialLastLoad = ProbeLoad.NONE;
        /**
         * Withdrawal recorded by interrupt, reported by the next update and then cleared.
         */
        private ReturnProbeWithdrawal pendingReturnProbeWithdrawal;

        public History() {
        }

        /** Copies another history. */
        public History(History source) {
            // Every field is copied; the record-valued fields are shared rather than rebuilt.
            previousSeconds = source.previousSeconds;
            boundedScale = source.boundedScale;
            boundedRollRate = source.boundedRollRate;
            boundedRollAcceleration = source.boundedRollAcceleration;
            recoveryEvidence = source.recoveryEvidence;
            proposedScale = source.proposedScale;
            stableEvidence = source.stableEvidence;
            trialAge = source.trialAge;
            retryAfter = source.retryAfter;
            failedScale = source.failedScale;
            failedBudget = source.failedBudget;
            failedRequestedBank = source.failedRequestedBank;
            exitReason = source.exitReason;
            trialCoordinated = source.trialCoordinated;
            trialPlannedRequestedBank = source.trialPlannedRequestedBank;
            trialPlannedMeasuredBank = source.trialPlannedMeasuredBank;
            awaitingStraightAtEntry = source.awaitingStraightAtEntry;
            reachedNonStraight = source.reachedNonStraight;
            entryTrial = source.entryTrial;
            landingTrial = source.landingTrial;
            landingReturnMode = source.landingReturnMode;
            landingReturnDirection = source.landingReturnDirection;
            landingReturnEnvelope = source.landingReturnEnvelope;
            landingReturnTestedScale = source.landingReturnTestedScale;
            landingReturnConnectorLoaded = source.landingReturnConnectorLoaded;
            landingReturnConnectorScale = source.landingReturnConnectorScale;
            trialEstablishedSpeed = source.trialEstablishedSpeed;
            trialSpeedTarget = source.trialSpeedTarget;
            trialAdmissionReference = source.trialAdmissionReference;
            trialAdmissionPlannedBank = source.trialAdmissionPlannedBank;
            trialAdmissionMeasuredBank = source.trialAdmissionMeasuredBank;
            trialBankReferenceAge = source.trialBankReferenceAge;
            trialLastLoad = source.trialLastLoad;
            trialBankReferenceEstablished = source.trialBankReferenceEstablished;
            lastOutcome = source.lastOutcome;
            referenceStable = source.referenceStable;
            previousRequestedBank = source.previousRequestedBank;
            filteredRequestedBank = source.filteredRequestedBank;
            lastReference = source.lastReference;
            restricted = source.restricted;
            pendingReturnProbeWithdrawal = source.pendingReturnProbeWithdrawal;
        }

        /**
         * Clears probe, reference, failure and connector state, but leaves the bounded limits,
         * which the caller either overwrites or replaces at the next sample. failedScale returns
         * to infinity, so the failed working point is forgotten.
         */
        public void reset() {
            filteredRequestedBank = Double.NaN;
            previousRequestedBank = Double.NaN;
            previousSeconds = Double.NaN;
            retryAfter = 0.0D;
            trialAge = 0.0D;
            referenceStable = 0.0D;
            stableEvidence = 0.0D;
            recoveryEvidence = 0.0D;
            lastReference = ReferenceStability.UNAVAILABLE;
            proposedScale = Double.NaN;
            landingTrial = false;
            entryTrial = false;
            trialCoordinated = false;
            failedScale = Double.POSITIVE_INFINITY;
            exitReason = "reset";
            lastOutcome = "none";
            landingReturnConnectorLoaded = false;
            landingReturnMode = false;
            landingReturnConnectorScale = Double.NaN;
            reachedNonStraight = false;
            awaitingStraightAtEntry = false;
            trialAdmissionReference = BankReference.NONE;
            trialBankReferenceAge = 0.0D;
            trialBankReferenceEstablished = false;
            trialLastLoad = ProbeLoad.NONE;
            restricted = false;
            pendingReturnProbeWithdrawal = null;
        }

        /**
         * Ends a running probe or held connector, recording a landing-return
         * withdrawal for the next update when one was active.
         */
        public void interrupt() {
            // A report is built only in landing-return mode with a held connector or a running
            // probe and no report already pending. The sample-dependent fields are NaN because no
            // sample is at hand.
            boolean connectorTrial = Double.isFinite(landingReturnConnectorScale);
            if (pendingReturnProbeWithdrawal == null && landingReturnMode
                    && (connectorTrial
                    || Double.isFinite(proposedScale))) {
                pendingReturnProbeWithdrawal = new ReturnProbeWithdrawal(
                        "continuity_revalidation", "continuity_interrupt", connectorTrial,
                        Evidence.NONE, Double.NaN, Double.NaN, boundedScale,
                        connectorTrial ? landingReturnConnectorScale : proposedScale,
                        Double.NaN, Double.NaN, boundedRollRate, boundedRollAcceleration,
                        Double.NaN, Double.NaN, trialAge, Double.NaN);
            }
            interruptState();
        }

        /**
         * Unlike reset, this keeps the bounded limits, the failed working point, restricted and
         * reachedNonStraight, so a resumed history continues from its proven scale.
         */
        private void interruptState() {
            // Read before proposedScale is cleared, so the cooldown can depend on whether a probe
            // was running.
            boolean wasProbing = Double.isFinite(proposedScale);
            filteredRequestedBank = Double.NaN;
            previousRequestedBank = Double.NaN;
            previousSeconds = Double.NaN;
            trialBankReferenceAge = 0.0D;
            trialAge = 0.0D;
            referenceStable = 0.0D;
            stableEvidence = 0.0D;
            recoveryEvidence = 0.0D;
            // Interrupting a running probe imposes a 6 s cooldown, without ever shortening an
            // existing longer one.
            retryAfter = Math.max(retryAfter, wasProbing ? 6.0D : 0.0D);
            proposedScale = Double.NaN;
            trialBankReferenceEstablished = false;
            landingTrial = false;
            entryTrial = false;
            trialCoordinated = false;
            landingReturnConnectorLoaded = false;
            landingReturnMode = false;
            landingReturnConnectorScale = Double.NaN;
            awaitingStraightAtEntry = false;
            lastReference = ReferenceStability.UNAVAILABLE;
            trialLastLoad = ProbeLoad.NONE;
            lastOutcome = "continuity_revalidation";
            exitReason = "continuity_revalidation";
        }

        /**
         * Updates and, until the first maneuver evidence, keeps a departure
         * handoff pending.
         */
        public Limits departure(Limits available, double nowSeconds, double requestedBankRadians) {
            // Until some evidence sample has arrived, each departure update rearms the handoff, so
            // the first maneuver sample can re-anchor to the feedback.
            Limits limits = update(available, nowSeconds, requestedBankRadians);
            if (!reachedNonStraight) awaitingStraightAtEntry = true;
            return limits;
        }

        public Limits update(Limits available, double nowSeconds,
                             double requestedBankRadians) {
            // Without evidence, no probe can start or be confirmed, and the returned limits carry
            // Recovery.NONE.
            return update(available, nowSeconds, requestedBankRadians,
                    Evidence.NONE);
        }

        public Limits update(Limits available, double nowSeconds,
                             double requestedBankRadians, Evidence evidence) {
            return update(available, nowSeconds, requestedBankRadians, evidence, true);
        }

        public Limits update(Limits available, double nowSeconds,
                             double requestedBankRadians, Evidence evidence,
                             boolean departureSettled) {
            return update(available, nowSeconds, requestedBankRadians, evidence,
                    departureSettled, false, false, false);
        }

        /** Updates during a landing turn; entry and circle probes are refused. */
        public Limits updateLandingTurn(Limits available, double nowSeconds,
                                        double requestedBankRadians, Evidence evidence,
                                        boolean departureSettled) {
            // Landing turns and returns prove bank only through their own rise rules, so the
            // exclusive entry and circle probes are refused outright.
            if (evidence.entryTurn() || evidence.orbitProbe().active()) {
                throw new IllegalArgumentException("landing_turn_cannot_consume_orbit_probe");
            }
            return update(available, nowSeconds, requestedBankRadians, evidence,
                    departureSettled, true, false, false);
        }

        /** Updates during a landing return without a funded connector. */
        public Limits updateLandingReturn(Limits available, double nowSeconds,
                                          double requestedBankRadians, Evidence evidence,
                                          boolean departureSettled) {
            return updateLandingReturn(available, nowSeconds, requestedBankRadians,
                    evidence, departureSettled, false);
        }

        public Limits updateLandingReturn(Limits available, double nowSeconds,
                                          double requestedBankRadians, Evidence evidence,
                                          boolean departureSettled,
                                          boolean returnConnectorLoaded) {
            if (evidence.entryTurn() || evidence.orbitProbe().active()) {
                throw new IllegalArgumentException("landing_return_cannot_consume_orbit_probe");
            }
            return update(available, nowSeconds, requestedBankRadians, evidence, departureSettled, true,
                    true, returnConnectorLoaded);
        }

        private Limits update(Limits available, double nowSeconds,
                               double requestedBankRadians, Evidence evidence,
                               boolean departureSettled,
                               boolean landingTurn, boolean landingReturn,
                               boolean returnConnectorLoaded) {
            // Any pending report is taken once and returned with this sample's limits, unless a
            // newer report for this same sample replaces it.
            ReturnProbeWithdrawal withdrawal = pendingReturnProbeWithdrawal;
            pendingReturnProbeWithdrawal = null;
            // NaN on the first sample, because previousSeconds starts NaN.
            double delta = nowSeconds - previousSeconds;
            // The raw gap is kept for reports, because delta may be forced to zero below.
            double sampleAge = delta;
            if (!available.available()) {
                // The report is built before reset, because reset clears landingReturnMode and
                // proposedScale, which landingReturnWithdrawal needs to see.
                if (withdrawal == null) {
                    withdrawal = landingReturnWithdrawal(
                            "capability_unavailable", "bank_feedback_unavailable",
                            available, requestedBankRadians, evidence,
                            boundedScale, boundedRollRate, boundedRollAcceleration,
                            sampleAge);
                }
                reset();
                // Without a report the unavailable input is returned unchanged; otherwise a copy
                // that also carries the report.
                return withdrawal == null ? available : new Limits(false,
                        available.bankScale(), available.rollRate(),
                        available.rollAcceleration(), available.measuredBank(),
                        available.source(), available.headingStopping(),
                        available.safetyBankScale(), available.recovery(), withdrawal);
            }
            // In a landing return, the envelope is also capped by the safety scale.
            double nativeEnvelopeScale = landingReturn
                    ? Math.min(available.bankScale(), available.safetyBankScale())
                    : available.bankScale();
            // The first sample, a non-finite time, a reversed clock or a gap over 0.5 s breaks
            // continuity. For example, samples at 10.0 and 10.6 s fail as "sample_time_gap".
            if (!Double.isFinite(previousSeconds) || !Double.isFinite(delta)
                    || delta < 0.0D || delta > 0.50D) {
                if (withdrawal == null) {
                    withdrawal = landingReturnWithdrawal(
                            "continuity_revalidation",
                            !Double.isFinite(delta) ? "sample_time_unavailable"
                                    : delta < 0.0D ? "sample_time_reversed"
                                            : "sample_time_gap",
                            available, requestedBankRadians, evidence, boundedScale,
                            boundedRollRate, boundedRollAcceleration, sampleAge);
                }
                // After an earlier processed sample, the proven limits are kept and only the probe
                // and filters end. Before that, everything starts over from the feedback.
                if (restricted) {
                    interruptState();
                } else {
                    reset();
                }
                if (!restricted) {
                    boundedScale = nativeEnvelopeScale;
                    boundedRollRate = available.rollRate();
                    boundedRollAcceleration = available.rollAcceleration();
                }
                recoveryEvidence = 0.0D;
                // This sample contributes no elapsed time to any accumulator.
                delta = 0.0D;
            }
            restricted = true;
            previousSeconds = nowSeconds;
            // Leaving or entering landing-return mode invalidates the probe and the reference
            // filter, because the bank envelope changes between the modes.
            if (landingReturnMode != landingReturn) {
                if (withdrawal == null) {
                    withdrawal = landingReturnWithdrawal(
                            Double.isFinite(proposedScale)
                                    ? "landing_return_mode_changed"
                                    : "landing_return_connector_ended",
                            "permission_changed", available, requestedBankRadians,
                            evidence, boundedScale, boundedRollRate,
                            boundedRollAcceleration, sampleAge);
                }
                // Mode changes only withdraw the probe, without recording a failed working point.
                if (Double.isFinite(proposedScale)) {
                    withdraw("landing_return_mode_changed");
                }
                landingReturnMode = landingReturn;
                referenceStable = 0.0D;
                stableEvidence = 0.0D;
                filteredRequestedBank = Double.NaN;
                previousRequestedBank = Double.NaN;
                lastReference = ReferenceStability.UNAVAILABLE;
            }
            // Any evidence sample with elapsed time ends the departure wait. The handoff runs at
            // most once until reset clears reachedNonStraight.
            if (evidence != Evidence.NONE && delta > 0.0D) {
                /*
                 * The first maneuver sample after a departure re-anchors the
                 * limits to the current feedback while the aircraft is still level.
                 */
                if (!landingReturn && awaitingStraightAtEntry && departureSettled
                        && !reachedNonStraight && !Double.isFinite(failedScale)
                        && !Double.isFinite(proposedScale)
                        && evidence.allocationAvailable()
                        && Math.abs(available.measuredBank()) <= Math.toRadians(3.0D)
                        && Math.abs(evidence.plannedRate()) <= Math.toRadians(1.0D)
                        && Math.abs(evidence.measuredRate()) <= Math.toRadians(2.0D)
                        && evidence.pointingError() <= Math.toRadians(8.0D)
                        && evidence.accelerationError() <= 0.12D) {
                    // Near-level flight with small rates and errors lets the verified limits jump
                    // straight to the feedback instead of probing upward.
                    boundedScale = available.bankScale();
                    boundedRollRate = available.rollRate();
                    boundedRollAcceleration = available.rollAcceleration();
                    referenceStable = 0.0D;
                    stableEvidence = 0.0D;
                    recoveryEvidence = 0.0D;
                    lastOutcome = "departure_handoff";
                    exitReason = "departure_handoff";
                }
                awaitingStraightAtEntry = false;
                reachedNonStraight = true;
            }
            // Prior values are kept for withdrawal reports and the reduction check, because the
            // lines below clamp them.
            double previousBoundedScale = boundedScale;
            double previousRollRate = boundedRollRate;
            double previousRollAcceleration = boundedRollAcceleration;
            // Any feedback limit below the verified one counts as a shrink, which blocks slow
            // recovery and rejects a running probe.
            boolean feedbackShrank = nativeEnvelopeScale < boundedScale
                    || available.rollRate() < boundedRollRate
                    || available.rollAcceleration() < boundedRollAcceleration;
            // The verified limits always follow the feedback down at once.
            boundedScale = Math.min(boundedScale, nativeEnvelopeScale);
            boundedRollRate = Math.min(boundedRollRate, available.rollRate());
            boundedRollAcceleration = Math.min(boundedRollAcceleration, available.rollAcceleration());
            // In a landing return, a probe is also rejected when the envelope drops below its
            // trial scale even though the verified scale still fits. Rejection records a failed
            // working point.
            if (Double.isFinite(proposedScale)
                    && (feedbackShrank || landingReturn
                            && nativeEnvelopeScale < proposedScale - 1.0e-9D)) {
                if (withdrawal == null && landingReturn) {
                    withdrawal = landingReturnWithdrawal(
                            "capability_reduced",
                            feedbackShrank ? returnReductionCheck(
                                    available, nativeEnvelopeScale,
                                    previousBoundedScale, previousRollRate)
                                        : "bank_limit_below_trial",
                            available, requestedBankRadians, evidence,
                            previousBoundedScale, previousRollRate,
                            previousRollAcceleration, sampleAge);
                }
                reject(available, evidence, "capability_reduced");
            }
            // Losing connector funding mid-probe withdraws the probe without marking a failure.
            if (landingReturnConnectorLoaded && !returnConnectorLoaded
                    && Double.isFinite(proposedScale)) {
                if (withdrawal == null) {
                    withdrawal = landingReturnWithdrawal(
                            "landing_return_connector_ended",
                            "funded_connector_ended", available, requestedBankRadians,
                            evidence, previousBoundedScale, previousRollRate,
                            previousRollAcceleration, sampleAge);
                }
                withdraw("landing_return_connector_ended");
            }
            landingReturnConnectorLoaded = returnConnectorLoaded;
            // A held connector scale is dropped by the first failing check, in this order: funding
            // ended, feedback shrank, the envelope fell below the held scale, or controller
            // feedback failed. null keeps it.
            String connectorCheck = !Double.isFinite(landingReturnConnectorScale) ? null
                    : !returnConnectorLoaded ? "funded_connector_ended"
                    : feedbackShrank ? returnReductionCheck(available, nativeEnvelopeScale,
                            previousBoundedScale, previousRollRate)
                    : nativeEnvelopeScale < landingReturnConnectorScale - 1.0e-9D ? "bank_limit_below_held"
                    : returnConnectorFeedbackCheck(available, evidence);
            boolean connectorWithdrawn = connectorCheck != null;
            if (connectorWithdrawn) {
                exitReason = returnConnectorLoaded ? "landing_return_connector_feedback_lost"
                        : "landing_return_connector_ended";
                if (withdrawal == null) {
                    withdrawal = landingReturnWithdrawal(
                            exitReason, connectorCheck,
                            available, requestedBankRadians, evidence,
                            previousBoundedScale, previousRollRate,
                            previousRollAcceleration, sampleAge);
                }
                landingReturnConnectorScale = Double.NaN;
                referenceStable = 0.0D;
                stableEvidence = 0.0D;
            }
            // Half the bank the verified scale allows, and at least 0.5 degree. For example, a 30
            // degree envelope at scale 0.6 needs a measured bank of 9 degrees for the sample to
            // count as loaded.
            double staticLoad = Math.max(Math.toRadians(0.5D), requestedBankRadians * boundedScale * 0.50D);
            recoveryEvidence = !feedbackShrank && Math.abs(available.measuredBank()) >= staticLoad
                    ? recoveryEvidence + delta : 0.0D;

            // Without controller evidence, loaded samples slowly restore the feedback limits.
            if (!landingReturn && recoveryEvidence >= 2.0D && delta > 0.0D && !Double.isFinite(proposedScale)
                    && evidence == Evidence.NONE) {
                // After the clamp above, the verified limits sit at or below the feedback, so this
                // only raises them. With a 0.1 s step the coupling is about 0.005, lifting a scale
                // of 0.6 toward 1.0 to about 0.602.
                double coupling = -Math.expm1(-delta / 20.0D);
                boundedScale += (available.bankScale() - boundedScale) * coupling;
                boundedRollRate += (available.rollRate() - boundedRollRate) * coupling;
                boundedRollAcceleration += (available.rollAcceleration() - boundedRollAcceleration)
                        * coupling;
            }
            // Cooldown, reference quietness and probe timing advance only on samples with elapsed
            // time.
            if (delta > 0.0D) {
                retryAfter = Math.max(0.0D, retryAfter - delta);
                boolean referenceQuiet = updateReference(evidence, delta);
                // Landing turns also need at least 3 degrees of measured bank, beyond the 1 degree
                // that settled alone implies.
                boolean settled = evidence.settled(available.measuredBank())
                        && (!landingTurn || Math.abs(available.measuredBank()) >= Math.toRadians(3.0D));
                if (Double.isFinite(proposedScale)) {
                    trialAge += delta;
                    if (trialCoordinated) {
                        // The coordinated load snapshot is refreshed before the checks, so
                        // exercised below reads this sample's flags.
                        updateTrialLoad(evidence, available, requestedBankRadians,
                                referenceQuiet, settled, delta);
                    }
                    // An entry probe whose capped request has already risen by the proof rise may
                    // keep a request below the planned bank without being ruled ineligible.
                    boolean retainedEntryLoad = entryTrial && Math.min(Math.abs(evidence.requestedBank()),
                            requestedBankRadians * proposedScale)
                            >= trialPlannedRequestedBank + entryRise(requestedBankRadians);
                    // Each check runs only if the ones before it passed, so the report names the
                    // first failure. Direction checks apply only in landing returns.
                    String ineligible = trialIneligibility(evidence, landingTurn, retainedEntryLoad);
                    String directionChanged = ineligible == null && landingReturn
                            ? returnDirectionCheck(available, evidence) : null;
                    String trackingFailed = ineligible == null && directionChanged == null
                            ? trialTrackingCheck(available, nativeEnvelopeScale, evidence) : null;
                    if (ineligible != null) {
                        if (withdrawal == null && landingReturn) {
                            withdrawal = landingReturnWithdrawal("stage_ineligible", ineligible,
                                    available, requestedBankRadians, evidence,
                                    previousBoundedScale, previousRollRate,
                                    previousRollAcceleration, sampleAge);
                        }
                        // Ineligibility and direction changes only withdraw; tracking failure
                        // rejects and so blocks retries at this scale.
                        withdraw("stage_ineligible");
                    } else if (directionChanged != null) {
                        if (withdrawal == null) {
                            withdrawal = landingReturnWithdrawal("landing_return_direction_changed",
                                    directionChanged, available, requestedBankRadians, evidence,
                                    previousBoundedScale, previousRollRate,
                                    previousRollAcceleration, sampleAge);
                        }
                        withdraw("landing_return_direction_changed");
                    } else if (trackingFailed != null) {
                        if (withdrawal == null && landingReturn) {
                            withdrawal = landingReturnWithdrawal("tracking_failed", trackingFailed,
                                    available, requestedBankRadians, evidence,
                                    previousBoundedScale, previousRollRate,
                                    previousRollAcceleration, sampleAge);
                        }
                        reject(available, evidence, "tracking_failed");
                    } else {
                        // By default, the planned bank must come within 2 degrees of the request,
                        // capped at the trial scale. For example, a 30 degree envelope at trial
                        // 0.85 caps the request at 25.5 degrees, so planned must reach 23.5.
                        boolean exercised = Math.abs(evidence.plannedBank()) >= Math.min(
                                Math.abs(evidence.requestedBank()),
                                requestedBankRadians * proposedScale) - Math.toRadians(2.0D);
                        if (trialCoordinated) {
                            // Coordinated probes instead need every flag of the speed-step proof:
                            // funded request, tracked speed, and planned and measured rise.
                            exercised = trialLastLoad.fundedRequest() && trialLastLoad.speedTracked()
                                    && trialLastLoad.plannedLoaded() && trialLastLoad.measuredLoaded();
                        }
                        if (entryTrial || landingTrial) {
                            // Entry and landing-turn probes must show the proof rise over the
                            // start baseline in both planned and measured bank; landing turns also
                            // need it in the capped request.
                            double requiredBankRise = entryRise(requestedBankRadians);
                            exercised = Math.abs(evidence.plannedBank())
                                    >= trialPlannedRequestedBank + requiredBankRise
                                    && Math.abs(available.measuredBank())
                                    >= trialPlannedMeasuredBank + requiredBankRise;
                            if (landingTrial) {
                                exercised &= Math.min(Math.abs(evidence.requestedBank()),
                                        requestedBankRadians * proposedScale)
                                        >= trialPlannedRequestedBank + requiredBankRise;
                            }
                        }
                        // The larger of the envelope at probe start and now, so the required bank
                        // cannot fall when the envelope shrinks.
                        double authorizationEnvelope = Math.max(
                                landingReturnEnvelope, requestedBankRadians);
                        if (landingReturn) {
                            // The exercised bank, the least of capped request, planned and
                            // measured, must exceed the verified bank by the proof rise. The
                            // tested scale is that bank over the envelope. With a 30 degree
                            // envelope, verified 0.6 and trial 0.65, the rise is 0.75 degree and
                            // 18.75 degrees is required. An exercised 19.2 degrees gives a tested
                            // scale of 0.64.
                            double requiredReturnBank = authorizationEnvelope * boundedScale
                                    + entryRise(requestedBankRadians);
                            double requestedReturnBank = Math.min(
                                    Math.abs(evidence.requestedBank()),
                                    requestedBankRadians * proposedScale);
                            double exercisedBank = Math.min(requestedReturnBank,
                                    Math.min(Math.abs(evidence.plannedBank()),
                                            Math.abs(available.measuredBank())));
                            exercised &= exercisedBank >= requiredReturnBank;
                            double testedScale = Math.min(proposedScale,
                                    exercisedBank / authorizationEnvelope);
                            // Within a stable window the smallest tested scale is kept; a new
                            // window starts from this sample's value.
                            landingReturnTestedScale = stableEvidence > 0.0D
                                    ? Math.min(landingReturnTestedScale, testedScale)
                                    : testedScale;
                        }
                        // Any sample that is unsettled, unexercised or has a noisy reference
                        // restarts the one-second window.
                        stableEvidence = settled && exercised && referenceQuiet
                                ? stableEvidence + delta : 0.0D;
                        if (stableEvidence >= 1.0D) {
                            // A landing return confirms only the scale actually flown, which may
                            // be below the trial scale.
                            boundedScale = landingReturn ? landingReturnTestedScale : proposedScale;
                            // With connector funding, the unproven remainder up to the trial scale
                            // is held as a connector scale rather than discarded.
                            if (returnConnectorLoaded && proposedScale > boundedScale) {
                                landingReturnConnectorScale = proposedScale;
                            }
                            // The roll rate scales with the square root of the scale ratio and the
                            // acceleration linearly, both capped at feedback. Feedback of scale
                            // 1.0, rate 1.0 and acceleration 2.0 with a confirmed scale of 0.81
                            // give 0.9 and 1.62.
                            boundedRollRate = Math.min(available.rollRate(), available.rollRate()
                                    * Math.sqrt(boundedScale / Math.max(1.0e-9D, available.bankScale())));
                            boundedRollAcceleration = Math.min(available.rollAcceleration(),
                                    available.rollAcceleration() * boundedScale
                                            / Math.max(1.0e-9D, available.bankScale()));
                            proposedScale = Double.NaN;
                            landingTrial = false;
                            entryTrial = false;
                            trialCoordinated = false;
                            trialAge = 0.0D;
                            referenceStable = 0.0D;
                            stableEvidence = 0.0D;
                            // A short 2 s cooldown after success, against 6 s after a withdrawal.
                            retryAfter = 2.0D;
                            lastOutcome = "probe_confirmed";
                            exitReason = "probe_confirmed";
                        } else if (trialAge >= (!trialCoordinated && !entryTrial && !landingTrial
                                ? 6.0D : GUIDED_TRIAL_TIMEOUT_SECONDS)) {
                            // The first matching cause wins: an unmet request rise for entry,
                            // landing return or landing turn, then a reference that never stayed
                            // quiet for a second, then an unestablished coordinated request. Only
                            // when none applies is it a plain timeout.
                            String timeoutReason = entryTrial
                                    && Math.abs(evidence.requestedBank()) < trialPlannedRequestedBank
                                            + entryRise(requestedBankRadians)
                                    ? "entry_unexercised_timeout"
                                    : landingReturn
                                            && Math.min(
                                                    Math.abs(evidence.requestedBank()),
                                                    requestedBankRadians * proposedScale)
                                            < authorizationEnvelope * boundedScale
                                            + entryRise(requestedBankRadians)
                                    ? "landing_return_unexercised_timeout"
                                    : landingTrial
                                            && Math.abs(evidence.requestedBank())
                                                    < trialPlannedRequestedBank
                                            + entryRise(requestedBankRadians)
                                    ? "landing_turn_unexercised_timeout"
                                    : referenceStable < 1.0D
                                    ? "reference_unsettled_timeout"
                                    : trialCoordinated && !trialBankReferenceEstablished
                                            ? "coordinated_unexercised_timeout"
                                            : "probe_timeout";
                            if (withdrawal == null && landingReturn) {
                                // The report's check repeats the unmet proof: a missing request
                                // rise, a missing quiet window, or else this sample's tracking,
                                // bank or window state.
                                String proofReason = switch (timeoutReason) {
                                    case "landing_return_unexercised_timeout",
                                            "landing_turn_unexercised_timeout" ->
                                            "requested_bank_rise_missing";
                                    case "reference_unsettled_timeout" ->
                                            "reference_quiet_window_missing";
                                    default -> !settled
                                                    ? "tracking_unsettled"
                                                    : !exercised
                                                            ? "measured_bank_proof_missing"
                                                            : "loaded_proof_window_incomplete";
                                };
                                withdrawal = landingReturnWithdrawal(
                                        timeoutReason, proofReason, available,
                                        requestedBankRadians, evidence,
                                        previousBoundedScale, previousRollRate,
                                        previousRollAcceleration, sampleAge);
                            }
                            // Only a plain timeout counts as a failed working point; timeouts for
                            // an unexercised probe or a noisy reference merely withdraw.
                            if ("probe_timeout".equals(timeoutReason)) {
                                reject(available, evidence, timeoutReason);
                            } else {
                                withdraw(timeoutReason);
                            }
                        }
                    }
                } else if (returnConnectorLoaded) {
                    // While connector funding lasts and no probe runs, no new probe is admitted;
                    // only the status text is updated.
                    if (!connectorWithdrawn) {
                        exitReason = Double.isFinite(landingReturnConnectorScale)
                                ? "landing_return_connector_retained"
                                : "landing_return_connector_idle";
                    }
                } else {
                    // Settled seconds needed before a new probe may be admitted.
                    stableEvidence = settled ? stableEvidence + delta : 0.0D;
                    // A failed working point is forgotten once the cooldown has passed and the
                    // sample is settled, if the feedback scale rose more than 0.05 past the budget
                    // at failure or the planned bank moved more than 5 degrees. For example, a
                    // failure at budget 0.8 clears when feedback reaches 0.86.
                    if (Double.isFinite(failedScale) && retryAfter == 0.0D && settled
                            && (available.bankScale() > failedBudget + 0.05D
                            || Math.abs(Math.abs(evidence.plannedBank()) - failedRequestedBank)
                            > Math.toRadians(5.0D))) {
                        failedScale = Double.POSITIVE_INFINITY;
                    }
                    // Admission runs through this chain, and the first unmet condition becomes the
                    // exit reason.
                    if (!evidence.eligible()) exitReason = "stage_ineligible";
                    else if (!settled) exitReason = "tracking_unsettled";
                    else if (retryAfter > 0.0D) exitReason = "cooldown";
                    else if (!referenceQuiet) {
                        exitReason = "reference_unsettled";
                    } else if (evidence.orbitProbe().active() && !evidence.orbitProbe().request()) {
                        exitReason = "coordinated_speed_pending";
                    } else if (!evidence.orbitProbe().request()
                            && (!evidence.entryTurn()
                            || !(Math.abs(available.measuredBank()) >= Math.toRadians(3.0D)))
                            && !landingTurn
                            && Math.abs(evidence.requestedBank())
                                    < requestedBankRadians * boundedScale - Math.toRadians(3.0D)) {
                        exitReason = "goal_has_margin";
                    } else if (stableEvidence >= 1.0D && referenceStable >= 1.0D
                            && requestedBankRadians > Math.toRadians(3.0D) && boundedRollRate > 1.0e-9D
                            && boundedRollAcceleration > 1.0e-9D) {
                        // At most 0.05 of scale and at most 3 degrees of bank. For example, a 90
                        // degree envelope limits the step to 0.033.
                        double increment = Math.min(0.05D, Math.toRadians(3.0D) / requestedBankRadians);
                        // The candidate stays within the envelope and below any failed working
                        // point.
                        double candidate = Math.min(Math.min(nativeEnvelopeScale, failedScale),
                                boundedScale + increment);
                        // The step must exceed 0.002 of scale, and in a landing return add more
                        // than 0.25 degree of bank. For example, a 20 degree envelope from 0.98 to
                        // 1.0 adds 0.4 degree and passes, while to 0.99 it adds only 0.2 and does
                        // not.
                        if (candidate > boundedScale + 0.002D
                                && (!landingReturn || requestedBankRadians
                                        * (candidate - boundedScale) > Math.toRadians(0.25D))) {
                            // Probe state starts from zero with the current sample as its
                            // baseline. The probe kind follows the evidence: a circle request, an
                            // entry turn or a landing turn.
                            proposedScale = candidate;
                            referenceStable = 0.0D;
                            stableEvidence = 0.0D;
                            trialAge = 0.0D;
                            trialCoordinated = evidence.orbitProbe().request();
                            lastOutcome = "none";
                            entryTrial = evidence.entryTurn();
                            landingTrial = landingTurn;
                            if (landingReturn) {
                                landingReturnDirection = Math.signum(evidence.plannedBank());
                                landingReturnEnvelope = requestedBankRadians;
                            }
                            // The planned bank, not the request, is the probe's requested-bank
                            // baseline; the measured bank is the measured baseline.
                            trialPlannedRequestedBank = Math.abs(evidence.plannedBank());
                            trialPlannedMeasuredBank = Math.abs(available.measuredBank());
                            trialAdmissionPlannedBank = trialPlannedRequestedBank;
                            trialAdmissionMeasuredBank = trialPlannedMeasuredBank;
                            trialEstablishedSpeed = evidence.orbitProbe().fromSpeed();
                            trialSpeedTarget = evidence.orbitProbe().targetSpeed();
                            trialAdmissionReference = evidence.orbitProbe().reference();
                            trialBankReferenceAge = 0.0D;
                            trialBankReferenceEstablished = false;
                            trialLastLoad = ProbeLoad.NONE;
                            // A verified circle replaces the baselines only when its banks share
                            // the sampled direction. Otherwise the new probe is withdrawn at once,
                            // which leaves proposedScale NaN for the check below.
                            if (trialCoordinated && trialAdmissionReference.available()) {
                                // A verified circle anchors the probe only when it shares the sampled bank direction.
                                if (!(trialAdmissionReference.plannedBank()
                                        * evidence.plannedBank() <= 0.0D)
                                        && !(trialAdmissionReference.measuredBank()
                                        * available.measuredBank() <= 0.0D)) {
                                    trialPlannedRequestedBank =
                                            Math.abs(trialAdmissionReference.plannedBank());
                                    trialPlannedMeasuredBank =
                                            Math.abs(trialAdmissionReference.measuredBank());
                                } else {
                                    withdraw("stage_ineligible");
                                }
                            }
                            // The status and first load snapshot are set only if the admission did
                            // not just withdraw the probe.
                            if (Double.isFinite(proposedScale)) {
                                exitReason = trialCoordinated ? "coordinated_bank_probe"
                                        : entryTrial ? "entry_bank_probe"
                                        : landingTrial ? "landing_turn_probe" : "bank_probe";
                                if (trialCoordinated) {
                                    // A zero cadence records the baselines without ageing the
                                    // request-established timer.
                                    updateTrialLoad(evidence, available,
                                            requestedBankRadians, referenceQuiet, settled, 0.0D);
                                }
                            }
                        } else {
                            // No usable step exists: either a failed working point caps it, or the
                            // verified scale already meets the feedback.
                            exitReason = Double.isFinite(failedScale) ? "failed_working_point" : "at_current_feedback";
                        }
                    }
                }
            }

            // Guidance may fly the trial scale while probing, or a held connector scale, and
            // otherwise only the verified scale.
            double retainedVerifiedScale = Double.isFinite(proposedScale) ? proposedScale
                    : Double.isFinite(landingReturnConnectorScale) ? landingReturnConnectorScale : boundedScale;
            if (landingReturn) retainedVerifiedScale = Math.min(retainedVerifiedScale, nativeEnvelopeScale);
            // Without evidence, the safety scale equals the retained scale and Recovery.NONE marks
            // the result as unmanaged.
            if (evidence == Evidence.NONE) {
                return new Limits(true, retainedVerifiedScale, boundedRollRate,
                        boundedRollAcceleration, available.measuredBank(),
                        available.source(), available.headingStopping(),
                        retainedVerifiedScale, Recovery.NONE, withdrawal);
            }
            // Time left before a landing-return probe times out; for example, at a trial age of
            // 7.5 s it is 2.5 s. NaN otherwise.
            double trialRemaining = landingReturn && Double.isFinite(proposedScale)
                    ? Math.max(0.0D, GUIDED_TRIAL_TIMEOUT_SECONDS - trialAge) : Double.NaN;
            // With evidence, the safety scale is the native envelope, and the recovery shows the
            // proven bounded scale beside the trial scale.
            return new Limits(true, retainedVerifiedScale, boundedRollRate,
                    boundedRollAcceleration, available.measuredBank(),
                    available.source(), available.headingStopping(),
                    nativeEnvelopeScale, new Recovery(Double.isFinite(proposedScale),
                    boundedScale, proposedScale, stableEvidence, retryAfter, exitReason,
                    trialCoordinated, lastOutcome, lastReference, trialLastLoad,
                    Double.isFinite(landingReturnConnectorScale), trialRemaining), withdrawal);
        }

        private ReturnProbeWithdrawal landingReturnWithdrawal(
                String reason, String check, Limits available,
                double requestedBankRadians, Evidence evidence, double priorBoundedScale,
                double priorRollRate, double priorRollAcceleration, double sampleAge) {
            boolean connector = Double.isFinite(landingReturnConnectorScale);
            // This returns null unless landing-return mode holds a probe or a connector, so
            // callers may call it unconditionally. On a mode switch in update the field still
            // holds the old mode, so only leaving landing return is reported.
            if (!landingReturnMode || !connector && !Double.isFinite(proposedScale)) {
                return null;
            }
            // Scales and rates from before the sample come from the caller, while feedback limits
            // come from the current sample. The sample age is the raw gap before any zeroing.
            return new ReturnProbeWithdrawal(reason, check,
                    connector, evidence, requestedBankRadians,
                    available.measuredBank(), priorBoundedScale,
                    connector ? landingReturnConnectorScale : proposedScale,
                    available.bankScale(), available.safetyBankScale(),
                    priorRollRate, priorRollAcceleration,
                    available.rollRate(), available.rollAcceleration(), trialAge, sampleAge);
        }

        /**
         * Names which feedback limit dropped below the verified one.
         */
        private static String returnReductionCheck(Limits available, double candidateScale,
                                                   double previousBoundedScale,
                                                   double previousRollRate) {
            // Checked in order: the bank scale, then the roll rate. The caller invokes this only
            // after a shrink, so the remaining case is acceleration.
            if (candidateScale < previousBoundedScale) {
                return "bank_scale_below_verified";
            }
            return available.rollRate() < previousRollRate
                            ? "roll_rate_reduced" : "roll_acceleration_reduced";
        }

        /** Returns why the running probe is no longer eligible, or null. */
        private String trialIneligibility(Evidence evidence, boolean landingTurn,
                                          boolean retainedEntryLoad) {
            if (!evidence.eligible()) return "controller_evidence_ineligible";
            if (!evidence.allocationAvailable()) return "allocation_unavailable";
            if (entryTrial && !evidence.entryTurn()) return "entry_turn_ended";
            if (landingTrial && !landingTurn) return "landing_turn_ended";
            // Speeds are compared exactly and the reference by record equality, so any change to
            // the circle step ends the probe. So does a planned bank that turns against the
            // verified circle.
            if (trialCoordinated && (!evidence.orbitProbe().active()
                    || evidence.orbitProbe().fromSpeed() != trialEstablishedSpeed
                    || evidence.orbitProbe().targetSpeed() != trialSpeedTarget
                    || !evidence.orbitProbe().reference().equals(trialAdmissionReference)
                    || trialAdmissionReference.available()
                            && trialAdmissionReference.plannedBank()
                                    * evidence.plannedBank() <= 0.0D)) {
                return "coordinated_reference_changed";
            }
            // A zero or opposite-signed request or plan fails; the zero cases are named separately
            // from a direction mismatch.
            if (evidence.requestedBank() * evidence.plannedBank() <= 0.0D) {
                if (evidence.requestedBank() == 0.0D) {
                    return "requested_bank_unloaded";
                }
                if (evidence.plannedBank() == 0.0D) {
                    return "planned_bank_unloaded";
                }
                return "request_plan_direction_mismatch";
            }
            // Unless the entry load is already retained, a request more than 2 degrees below the
            // plan means the probe is no longer asked for.
            if (!retainedEntryLoad
                    && Math.abs(evidence.requestedBank())
                            < Math.abs(evidence.plannedBank()) - Math.toRadians(2.0D)) {
                return "request_below_planned_bank";
            }
            return null;
        }

        /**
         * Returns which bank left the landing return probe's direction, or null.
         */
        private String returnDirectionCheck(Limits available, Evidence evidence) {
            // Every bank must keep the strict sign of the probe's starting direction; a zero bank
            // counts as a change.
            if (evidence.requestedBank() * landingReturnDirection <= 0.0D) {
                return "requested_bank_direction_changed";
            }
            if (evidence.plannedBank() * landingReturnDirection <= 0.0D) {
                return "planned_bank_direction_changed";
            }
            if (available.measuredBank() * landingReturnDirection <= 0.0D) {
                return available.measuredBank() == 0.0D
                        ? "measured_bank_unloaded"
                        : "measured_bank_direction_changed";
            }
            return null;
        }

        /** Names the tracking check that the running probe fails, or null. */
        private String trialTrackingCheck(Limits available, double nativeEnvelopeScale,
                                          Evidence evidence) {
            // These bounds are wider than those in settled: 6 against 2 degrees of bank error, 15
            // against 8 degrees of pointing error, and 0.25 against 0.12 of acceleration error.
            // Moderate errors stall the proof window, while only larger ones reject the probe.
            if (nativeEnvelopeScale < proposedScale - 1.0e-9D) {
                return "bank_limit_below_trial";
            }
            // Without allocation, the error checks below are skipped.
            if (!evidence.allocationAvailable()) return null;
            if (evidence.accelerationError() > 0.25D) {
                return "allocation_tracking_error";
            }
            if (evidence.pointingError() > Math.toRadians(15.0D)) {
                return "pointing_error";
            }
            if (Math.abs(available.measuredBank()
                    - evidence.plannedBank()) > Math.toRadians(6.0D)) {
                return "bank_tracking_error";
            }
            return null;
        }

        /**
         * Returns why a held landing-return connector scale loses its
         * feedback, or null while it may be kept.
         */
        private String returnConnectorFeedbackCheck(Limits available, Evidence evidence) {
            if (!evidence.eligible()) return "controller_evidence_ineligible";
            if (!evidence.allocationAvailable()) return "allocation_unavailable";
            if (!Double.isFinite(evidence.requestedBank() + evidence.plannedBank()
                    + available.measuredBank() + evidence.accelerationError()
                    + evidence.pointingError())) {
                return "feedback_not_finite";
            }
            // The negated comparisons treat the requested bank as lost at any opposite sign beyond
            // rounding. Planned and measured banks may cross up to 3 degrees the other way before
            // the connector is dropped.
            if (!(evidence.requestedBank() * landingReturnDirection >= -1.0e-9D)) {
                return "requested_bank_direction_changed";
            }
            if (!(evidence.plannedBank()
                    * landingReturnDirection >= -Math.toRadians(3.0D))) {
                return "planned_bank_direction_changed";
            }
            if (!(available.measuredBank()
                    * landingReturnDirection >= -Math.toRadians(3.0D))) {
                return "measured_bank_direction_changed";
            }
            if (evidence.accelerationError() > 0.25D) return "allocation_tracking_error";
            if (evidence.pointingError()
                    > Math.toRadians(15.0D)) return "pointing_error";
            if (Math.abs(available.measuredBank()
                    - evidence.plannedBank()) > Math.toRadians(6.0D)) {
                return "bank_tracking_error";
            }
            return null;
        }

        /** Records the requested, planned and measured bank rise of a coordinated probe. */
        private void updateTrialLoad(Evidence evidence, Limits available,
                                     double requestedBankRadians,
                                     boolean referenceSettled,
                                     boolean trackingSettled, double cadenceSeconds) {
            // At a fixed radius, tan(bank) grows with speed squared, so the required rise is half
            // the bank increase the faster circle needs, clamped to [0.02, 0.5] degree. For
            // example, a 20 degree baseline with a speed step from 20 to 21 needs about 21.86
            // degrees, and half of the 1.86 degree increase is capped at 0.5.
            double requiredBankRise = Math.max(Math.toRadians(0.02D), Math.min(
                    Math.toRadians(0.50D),
                    0.5D * (Math.atan(Math.tan(trialPlannedMeasuredBank)
                            * Math.pow(trialSpeedTarget / trialEstablishedSpeed, 2.0D))
                    - trialPlannedMeasuredBank)));
            // Rises are measured from the probe baselines and may be negative while the bank is
            // still below them.
            double requestedBankRise = Math.abs(evidence.requestedBank())
                    - trialPlannedRequestedBank;
            double provenPlannedRise = Math.abs(evidence.plannedBank())
                    - trialPlannedRequestedBank;
            double measuredBankRise = Math.abs(available.measuredBank())
                    - trialPlannedMeasuredBank;
            // The request is capped at the trial scale's bank, so over-asking cannot count beyond
            // what the probe permits.
            boolean requestReached = Math.min(Math.abs(evidence.requestedBank()),
                    requestedBankRadians * proposedScale)
                    >= trialPlannedRequestedBank + requiredBankRise;
            boolean requestValid = evidence.eligible() && evidence.allocationAvailable()
                    && evidence.requestedBank() * evidence.plannedBank() > 0.0D;
            // One continuous second of a valid, quiet, reached request establishes it. The flag
            // then stays set until the next probe starts.
            trialBankReferenceAge = requestValid && referenceSettled && requestReached
                    ? trialBankReferenceAge + cadenceSeconds : 0.0D;
            trialBankReferenceEstablished |= trialBankReferenceAge >= 1.0D;
            boolean plannedRise = provenPlannedRise >= requiredBankRise;
            boolean measuredRise = measuredBankRise >= requiredBankRise;
            boolean speedReady = evidence.orbitProbe().speedTracked();
            // The first unmet condition is reported in proof order; "confirming" means every flag
            // holds.
            String blocker = !requestValid ? "evidence_unavailable"
                    : !requestReached ? "new_request_not_funded"
                    : !referenceSettled ? "reference_unsettled"
                    : !plannedRise ? "planned_increment_pending"
                    : !measuredRise ? "measured_increment_pending"
                    : !speedReady ? "speed_pending"
                    : !trackingSettled ? "tracking_unsettled" : "confirming";
            // The basis and radius show whether the baselines came from a verified circle or from
            // the admission sample.
            trialLastLoad = new ProbeLoad(
                    trialAdmissionReference.available() ? "verified_circle" : "admission",
                    trialAdmissionReference.available() ? trialAdmissionReference.radius()
                            : Double.NaN,
                    trialEstablishedSpeed, trialSpeedTarget,
                    trialPlannedRequestedBank, trialPlannedMeasuredBank,
                    trialAdmissionPlannedBank, trialAdmissionMeasuredBank,
                    requiredBankRise,
                    requestedBankRise, provenPlannedRise,
                    measuredBankRise, requestReached, trialBankReferenceAge,
                    trialBankReferenceEstablished, plannedRise, measuredRise,
                    speedReady, trialAge, blocker);
        }

        /**
         * Low-pass filters the requested bank and reports whether the
         * requested and planned references are quiet.
         */
        private boolean updateReference(Evidence evidence, double delta) {
            // Without usable evidence the filter restarts, so quietness must be rebuilt from new
            // samples.
            if (evidence == Evidence.NONE || !evidence.eligible() || !evidence.allocationAvailable()
                    || !Double.isFinite(evidence.requestedBank() + evidence.plannedBank()
                    + evidence.plannedRate())) {
                previousRequestedBank = Double.NaN;
                filteredRequestedBank = Double.NaN;
                referenceStable = 0.0D;
                lastReference = ReferenceStability.UNAVAILABLE;
                return false;
            }
            double requested = evidence.requestedBank();
            // NaN on the first usable sample, because previousRequestedBank was cleared.
            double rawRate = (requested - previousRequestedBank) / delta;
            double filteredRate = Double.NaN;
            if (Double.isFinite(filteredRequestedBank)) {
                double previous = filteredRequestedBank;
                // First-order filter with a 0.25 s time constant; a 0.1 s step closes about 33
                // percent of the gap. For example, filtered 10 degrees and requested 12 give 10.66
                // degrees, a filtered rate of 6.6 degrees/s and a deviation of 1.34 degrees, which
                // is not quiet.
                filteredRequestedBank += (requested - filteredRequestedBank)
                        * -Math.expm1(-delta / REFERENCE_RESPONSE_SECONDS);
                filteredRate = (filteredRequestedBank - previous) / delta;
            } else {
                // The first usable sample seeds the filter and leaves its rate NaN, so quietness
                // needs at least two consecutive samples.
                filteredRequestedBank = requested;
            }
            previousRequestedBank = requested;
            double deviation = requested - filteredRequestedBank;
            boolean quiet = Double.isFinite(filteredRate)
                    && Math.abs(filteredRate) <= REFERENCE_MAX_RATE
                    && Math.abs(deviation) <= REFERENCE_MAX_DEVIATION
                    && Math.abs(evidence.plannedRate()) <= REFERENCE_MAX_RATE;
            // Any noisy sample restarts the quiet-seconds count.
            referenceStable = quiet ? referenceStable + delta : 0.0D;
            lastReference = new ReferenceStability(quiet, referenceStable, requested,
                    filteredRequestedBank, rawRate, filteredRate, deviation, evidence.plannedBank(),
                    evidence.plannedRate());
            return quiet;
        }

        /**
         * The proof rise for the running probe's step from the verified scale; NaN when no probe
         * runs.
         */
        private double entryRise(double requestedBankRadians) {
            return bankProofRise(requestedBankRadians, boundedScale, proposedScale);
        }

        /**
         * Ends the probe without marking a failure, and sets the cooldown to exactly 6 s.
         */
        private void withdraw(String reason) {
            proposedScale = Double.NaN;
            landingTrial = false;
            entryTrial = false;
            trialCoordinated = false;
            trialAge = 0.0D;
            referenceStable = 0.0D;
            stableEvidence = 0.0D;
            retryAfter = 6.0D;
            lastOutcome = reason;
            exitReason = reason;
        }

        /**
         * The failed point is the verified scale at rejection, not the trial scale, so candidates
         * stay capped at or below it. With verified 0.8, a later candidate of 0.85 becomes 0.8,
         * which does not exceed 0.802, and admission reports "failed_working_point". The feedback
         * budget and planned bank are kept for the clearing test.
         */
        private void reject(Limits available, Evidence evidence, String reason) {
            failedScale = Math.min(failedScale, boundedScale);
            failedBudget = available.bankScale();
            failedRequestedBank = Math.abs(evidence.plannedBank());
            withdraw(reason);
        }
    }

    /**
     * Limits bound to the vehicle snapshot, topology and session they were
     * sampled for; reads for any other or stale sample get no limits.
     */
    public record Sample(NavigationVehicleStateSnapshot vehicle, long topology,
                         long session, Limits limits) {
        public Sample {
            // The limits are rebound to this sample's vehicle, so forVehicle on them accepts only
            // that snapshot; null limits throw when sampled is called on them.
            limits = limits.sampled(vehicle);
        }

        public Limits forRead(NavigationVehicleStateSnapshot currentVehicle, long currentTopology,
                              long currentSession, long nowNanos) {
            // The vehicle must be the same snapshot object, available, passing isFreshAt with a
            // 250 ms argument, and on the same topology and session; any mismatch yields
            // UNAVAILABLE.
            return vehicle != currentVehicle || currentVehicle == null
                    || !currentVehicle.available()
                    || !currentVehicle.isFreshAt(nowNanos, 250_000_000L)
                    || topology != currentTopology
                    || session != currentSession
                    ? Limits.UNAVAILABLE : limits;
        }
    }
}
