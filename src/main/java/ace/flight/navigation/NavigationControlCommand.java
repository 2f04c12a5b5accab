/*
 * Models routed control output as one of three kinds: a participation request, a scalar axis
 * target or a world-space flight direction. The static helpers map a control domain to its command
 * kind. A Participation domain maps to the Participation enum, and an axis domain maps to
 * Direction when its semantic axis is FLIGHT_DIRECTION and to Axis otherwise. Axis and Direction
 * are immutable records whose compact constructors check flag combinations and normalize values,
 * and every Direction with* method rebuilds through the canonical constructor, so each copy is
 * checked again.
 */
package ace.flight.navigation;

import java.util.Objects;

/** Routed control output. */
public sealed interface NavigationControlCommand
        permits NavigationControlCommand.Participation, NavigationControlCommand.Axis, NavigationControlCommand.Direction {
    /**
     * Returns the neutral INHERIT value of the domain's command kind. Any domain that is not a
     * Participation is cast to NavigationControlDomain.Axis, so it must be one.
     */
    static NavigationControlCommand inherit(NavigationControlDomain domain) {
        if (domain instanceof NavigationControlDomain.Participation) return Participation.INHERIT;
        return ((NavigationControlDomain.Axis) domain).semanticAxis()
                == NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION
                ? Direction.INHERIT : Axis.INHERIT;
    }

    /**
     * Uses the same domain-to-kind branching as inherit, so for any domain both accept,
     * matches(domain, inherit(domain)) is true.
     */
    static boolean matches(NavigationControlDomain domain, NavigationControlCommand command) {
        if (domain instanceof NavigationControlDomain.Participation) return command instanceof Participation;
        return ((NavigationControlDomain.Axis) domain).semanticAxis()
                == NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION
                ? command instanceof Direction : command instanceof Axis;
    }

    enum Participation implements NavigationControlCommand {INHERIT, REQUEST_ON, REQUEST_OFF}
    /** Scalar axis command; non-tracking modes always carry a zero target. */
    record Axis(Mode mode, double target, CreativeOrbitGuidance.Command orbitMotion) implements NavigationControlCommand {
        /**
         * Both constants use the two-argument constructor, so they carry a null orbitMotion and a
         * zero target.
         */
        public static final Axis INHERIT = new Axis(Mode.INHERIT, 0.0);
        public static final Axis SUPPRESS = new Axis(Mode.SUPPRESS, 0.0);
        public enum Mode {INHERIT, TRACK, SUPPRESS}
        /**
         * Delegates with a null orbitMotion, which the compact constructor accepts for every mode.
         */
        public Axis(Mode mode, double target) {
            this(mode, target, null);
        }

        /**
         * Assigning target here sets the stored field, so every non-TRACK axis stores zero
         * whatever was passed; new Axis(Mode.SUPPRESS, 5.0) holds target 0.0. TRACK rejects NaN
         * and infinite targets, and a non-null orbitMotion is allowed only with TRACK.
         */
        public Axis {
            Objects.requireNonNull(mode, "mode");
            if (orbitMotion != null && mode != Mode.TRACK)
                throw new IllegalArgumentException("orbit_motion_requires_tracking");
            if (mode == Mode.TRACK) {
                if (!Double.isFinite(target)) throw new IllegalArgumentException("TRACK target must be finite");
            } else target = 0.0;
        }

        /**
         * Goes through the compact constructor, so a non-finite target throws
         * IllegalArgumentException even when orbitMotion is given.
         */
        public static Axis track(double target, CreativeOrbitGuidance.Command orbitMotion) {
            return new Axis(Mode.TRACK, target, orbitMotion);
        }

        public static Axis track(double target) { return new Axis(Mode.TRACK, target); }
    }

    /**
     * LEGACY is what the shorter Direction constructors fill in. HOLD and PROBE come from
     * withManeuverRecovery, ENTRY_PROBE from withEntryRecovery, the ground modes from
     * withGroundContact, and the landing and departure modes from their own with* methods.
     */
    enum ManeuverRecovery { LEGACY, HOLD, PROBE, ENTRY_PROBE, DEPARTURE, LANDING_TURN, GROUND_CONTACT, GROUND_STOP, LANDING_RETURN, LANDING_RETURN_LOADED }

    /** World-space direction command; the direction is normalized on construction. */
    record Direction(boolean tracking, double x, double y, double z,
                     double throttle, boolean level, double bankLimitDegrees,
                     double turnRateWorldY, double turnBankRadians,
                     boolean groundRoll, boolean landingApproach,
                     CreativeOrbitGuidance.Command directOrbit,
                     FollowHeadingGuidance.Motion turnMotion,
                     boolean groundLowSpeed, ManeuverRecovery maneuverRecovery,
                     FixedWingExecutionBudget.OrbitProbe orbitProbe)
            implements NavigationControlCommand {
        /**
         * Points straight along negative z, which is already unit length, so the constructor
         * leaves it unscaled. It is non-tracking with full throttle, and the constructor chain
         * supplies a 90 degree bank limit and all other defaults.
         */
        public static final Direction INHERIT = new Direction(false, 0, 0, -1, 1, false);

        /**
         * The overloads below each fill one trailing field and delegate upward. The defaults are
         * OrbitProbe.NONE, ManeuverRecovery.LEGACY, groundLowSpeed false, Motion.ZERO, directOrbit
         * null, landingApproach false, groundRoll false, zero turn rate and turn bank, and a bank
         * limit of 90 degrees.
         */
        public Direction(boolean tracking, double x, double y, double z,
                         double throttle, boolean level, double bankLimitDegrees,
                         double turnRateWorldY, double turnBankRadians,
                         boolean groundRoll, boolean landingApproach,
                         CreativeOrbitGuidance.Command directOrbit,
                         FollowHeadingGuidance.Motion turnMotion,
                         boolean groundLowSpeed, ManeuverRecovery maneuverRecovery) {
            this(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY,
                    turnBankRadians, groundRoll, landingApproach, directOrbit, turnMotion,
                    groundLowSpeed, maneuverRecovery, FixedWingExecutionBudget.OrbitProbe.NONE);
        }

        public Direction(boolean tracking, double x, double y, double z,
                         double throttle, boolean level, double bankLimitDegrees,
                         double turnRateWorldY, double turnBankRadians,
                         boolean groundRoll, boolean landingApproach,
                         CreativeOrbitGuidance.Command directOrbit,
                         FollowHeadingGuidance.Motion turnMotion,
                         boolean groundLowSpeed) {
            this(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY,
                    turnBankRadians, groundRoll, landingApproach, directOrbit, turnMotion,
                    groundLowSpeed, ManeuverRecovery.LEGACY);
        }

        public Direction(boolean tracking, double x, double y, double z,
                         double throttle, boolean level, double bankLimitDegrees,
                         double turnRateWorldY, double turnBankRadians,
                         boolean groundRoll, boolean landingApproach,
                         CreativeOrbitGuidance.Command directOrbit,
                         FollowHeadingGuidance.Motion turnMotion) {
            this(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY,
                    turnBankRadians, groundRoll, landingApproach, directOrbit, turnMotion,
                    false);
        }

        public Direction(boolean tracking, double x, double y, double z,
                         double throttle, boolean level, double bankLimitDegrees,
                         double turnRateWorldY, double turnBankRadians,
                         boolean groundRoll, boolean landingApproach,
                         CreativeOrbitGuidance.Command directOrbit) {
            this(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY,
                    turnBankRadians, groundRoll, landingApproach, directOrbit,
                    FollowHeadingGuidance.Motion.ZERO);
        }

        public Direction(boolean tracking, double x, double y, double z,
                         double throttle, boolean level, double bankLimitDegrees,
                         double turnRateWorldY, double turnBankRadians,
                         boolean groundRoll, boolean landingApproach) {
            this(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY,
                    turnBankRadians, groundRoll, landingApproach, null);
        }

        public Direction(boolean tracking, double x, double y, double z,
                         double throttle, boolean level, double bankLimitDegrees,
                         double turnRateWorldY, double turnBankRadians,
                         boolean groundRoll) {
            this(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY,
                    turnBankRadians, groundRoll, false);
        }

        public Direction(boolean tracking, double x, double y, double z,
                         double throttle, boolean level, double bankLimitDegrees,
                         double turnRateWorldY, double turnBankRadians) {
            this(tracking, x, y, z, throttle, level, bankLimitDegrees, turnRateWorldY,
                    turnBankRadians, false);
        }

        public Direction(boolean tracking, double x, double y, double z,
                         double throttle, boolean level, double bankLimitDegrees) {
            this(tracking, x, y, z, throttle, level, bankLimitDegrees, 0.0, 0.0);
        }

        public Direction(boolean tracking, double x, double y, double z,
                         double throttle, boolean level) {
            this(tracking, x, y, z, throttle, level, 90.0);
        }

        /**
         * Null checks run first, then the rules on flag combinations, then the shared direction
         * validation, and normalization comes last. The validation therefore sees the raw
         * components.
         */
        public Direction {
            Objects.requireNonNull(turnMotion, "turnMotion");
            Objects.requireNonNull(maneuverRecovery, "maneuverRecovery");
            Objects.requireNonNull(orbitProbe, "orbitProbe");
            // An active orbit probe needs a tracking, airborne, non-level command with no ground
            // roll, no landing approach and no direct orbit.
            if (orbitProbe.active() && (!tracking || level || groundRoll || landingApproach
                    || directOrbit != null))
                throw new IllegalArgumentException("orbit_probe_requires_airborne_circle");
            // ENTRY_PROBE has the same airborne-turn conditions as the orbit probe, and it also
            // cannot be combined with an active probe.
            if (maneuverRecovery == ManeuverRecovery.ENTRY_PROBE
                    && (!tracking || level || groundRoll || landingApproach
                    || directOrbit != null || orbitProbe.active()))
                throw new IllegalArgumentException("entry_probe_requires_airborne_entry_turn");
            // All three landing recovery modes share the ENTRY_PROBE conditions.
            if ((maneuverRecovery == ManeuverRecovery.LANDING_TURN
                    || maneuverRecovery == ManeuverRecovery.LANDING_RETURN
                    || maneuverRecovery == ManeuverRecovery.LANDING_RETURN_LOADED)
                    && (!tracking || level || groundRoll || landingApproach
                    || directOrbit != null || orbitProbe.active()))
                throw new IllegalArgumentException("landing_turn_budget_requires_airborne_intercept_turn");
            // Departure must be a straight climb-out. Turn rate and turn bank must be within 1e-12
            // of zero and turnMotion must equal Motion.ZERO, but unlike the other modes, level is
            // allowed.
            if (maneuverRecovery == ManeuverRecovery.DEPARTURE && (!tracking || groundRoll
                    || landingApproach || directOrbit != null || orbitProbe.active()
                    || Math.abs(turnRateWorldY) > 1e-12 || Math.abs(turnBankRadians) > 1e-12
                    || !turnMotion.equals(FollowHeadingGuidance.Motion.ZERO)))
                throw new IllegalArgumentException("departure_budget_requires_straight_departure");
            // The low-speed flag is only meaningful while rolling on the ground.
            if (groundLowSpeed && !groundRoll)
                throw new IllegalArgumentException("low_speed_requires_ground_roll");
            // Nesting hypot avoids overflow and underflow that squaring very large or very small
            // components would cause.
            double length = Math.hypot(Math.hypot(x, y), z);
            // validate reports a problem by returning an exception, or null when the values pass,
            // and the constructor throws whatever it returns.
            InvalidFlightDirectionException failure = InvalidFlightDirectionException.validate(tracking, x, y, z,
                    throttle, level, bankLimitDegrees, turnRateWorldY, turnBankRadians,
                    groundRoll, landingApproach, directOrbit, turnMotion);
            if (failure != null) throw failure;
            // Rescales only when the length is off from 1 by more than 1e-15. For example, (0, 3,
            // 4) has length 5 and is stored as (0, 0.6, 0.8).
            if (Math.abs(length - 1.0) > 1e-15) {
                x /= length;
                y /= length;
                z /= length;
            }
        }

        /**
         * The probe is checked against the current flags, so activating it on a level or
         * non-tracking direction throws.
         */
        public Direction withOrbitProbe(FixedWingExecutionBudget.OrbitProbe probe) {
            return new Direction(tracking, x, y, z, throttle, level, bankLimitDegrees,
                    turnRateWorldY, turnBankRadians, groundRoll, landingApproach, directOrbit,
                    turnMotion, groundLowSpeed, maneuverRecovery, probe);
        }

        /**
         * Overwrites any recovery mode, including ground-contact and landing modes, with PROBE or
         * HOLD.
         */
        public Direction withManeuverRecovery(boolean allow) {
            return new Direction(tracking, x, y, z, throttle, level, bankLimitDegrees,
                    turnRateWorldY, turnBankRadians, groundRoll, landingApproach, directOrbit,
                    turnMotion, groundLowSpeed,
                    allow ? ManeuverRecovery.PROBE : ManeuverRecovery.HOLD, orbitProbe);
        }
        /**
         * False returns this unchanged, keeping the current recovery. True switches to DEPARTURE,
         * which throws if any turn field is non-zero.
         */
        public Direction withDepartureBudget(boolean departure) {
            return departure
                    ? new Direction(tracking, x, y, z, throttle, level, bankLimitDegrees,
                    turnRateWorldY, turnBankRadians, groundRoll, landingApproach, directOrbit,
                    turnMotion, groundLowSpeed, ManeuverRecovery.DEPARTURE, orbitProbe) : this;
        }
        /**
         * False returns this. True sets LANDING_TURN, which throws unless the command is a
         * tracking, airborne, non-level turn.
         */
        public Direction withLandingTurnBudget(boolean allow) {
            return allow
                    ? new Direction(tracking, x, y, z, throttle, level, bankLimitDegrees,
                    turnRateWorldY, turnBankRadians, groundRoll, landingApproach, directOrbit,
                    turnMotion, groundLowSpeed, ManeuverRecovery.LANDING_TURN, orbitProbe) : this;
        }
        /**
         * Defaults to the unloaded connector, which gives LANDING_RETURN.
         */
        public Direction withLandingReturnBudget() { return withLandingReturnBudget(false); }
        /**
         * Always builds a new command, using LANDING_RETURN_LOADED when loadedConnector is true
         * and LANDING_RETURN otherwise.
         */
        public Direction withLandingReturnBudget(boolean loadedConnector) { return new Direction(tracking, x, y, z,
                throttle, level, bankLimitDegrees, turnRateWorldY, turnBankRadians, groundRoll,
                landingApproach, directOrbit, turnMotion, groundLowSpeed,
                loadedConnector ? ManeuverRecovery.LANDING_RETURN_LOADED
                        : ManeuverRecovery.LANDING_RETURN, orbitProbe); }

        /**
         * Toggles only between PROBE and ENTRY_PROBE. Allowing on PROBE gives ENTRY_PROBE,
         * disallowing on ENTRY_PROBE gives PROBE, and any other pair keeps the mode. Allowing on
         * HOLD, for example, stays HOLD but still returns a new instance.
         */
        public Direction withEntryRecovery(boolean allow) {
            ManeuverRecovery mode = allow && maneuverRecovery == ManeuverRecovery.PROBE
                    ? ManeuverRecovery.ENTRY_PROBE
                    : (!allow && maneuverRecovery == ManeuverRecovery.ENTRY_PROBE
                    ? ManeuverRecovery.PROBE : maneuverRecovery);
            return new Direction(tracking, x, y, z, throttle, level, bankLimitDegrees,
                    turnRateWorldY, turnBankRadians, groundRoll, landingApproach, directOrbit,
                    turnMotion, groundLowSpeed, mode, orbitProbe);
        }

        /**
         * Also requires groundRoll, so a ground mode on an airborne command reports false.
         */
        public boolean groundContact() {
            return groundRoll && (maneuverRecovery == ManeuverRecovery.GROUND_CONTACT
                    || maneuverRecovery == ManeuverRecovery.GROUND_STOP);
        }
        /**
         * GROUND_STOP alone is not enough. groundRoll must be set as well, which groundContact
         * checks.
         */
        public boolean groundStop() {
            return groundContact() && maneuverRecovery == ManeuverRecovery.GROUND_STOP;
        }

        /**
         * No contact returns this, keeping the current recovery. With contact, stop picks
         * GROUND_STOP over GROUND_CONTACT.
         */
        public Direction withGroundContact(boolean contact, boolean stop) {
            if (!contact) return this;
            return new Direction(tracking, x, y, z, throttle, level, bankLimitDegrees,
                    turnRateWorldY, turnBankRadians, groundRoll, landingApproach, directOrbit,
                    turnMotion, groundLowSpeed,
                    stop ? ManeuverRecovery.GROUND_STOP : ManeuverRecovery.GROUND_CONTACT,
                    orbitProbe);
        }

        /**
         * Setting lowSpeed to true throws unless groundRoll is set.
         */
        public Direction withGroundLowSpeed(boolean lowSpeed) {
            return new Direction(tracking, x, y, z, throttle, level, bankLimitDegrees,
                    turnRateWorldY, turnBankRadians, groundRoll, landingApproach,
                    directOrbit, turnMotion, lowSpeed, maneuverRecovery, orbitProbe);
        }

        /**
         * A null motion throws. Under DEPARTURE, any motion other than Motion.ZERO throws.
         */
        public Direction withTurnMotion(FollowHeadingGuidance.Motion motion) {
            return new Direction(tracking, x, y, z, throttle, level, bankLimitDegrees,
                    turnRateWorldY, turnBankRadians, groundRoll, landingApproach,
                    directOrbit, motion, groundLowSpeed,
                    maneuverRecovery, orbitProbe);
        }

        /** Ground roll keeps the configured limit; airborne commands are also capped by their own bank limit. */
        public double limitBankRadians(double configuredLimit) {
            // For a configured limit of 0.5 rad and a 20 degree bank limit (about 0.349 rad), an
            // airborne command returns about 0.349 rad, while a ground roll returns 0.5. The
            // default 90 degrees (about 1.571 rad) leaves the configured limit in charge unless it
            // is larger.
            return groundRoll ? configuredLimit
                    : Math.min(configuredLimit, Math.toRadians(bankLimitDegrees));
        }
    }
}
