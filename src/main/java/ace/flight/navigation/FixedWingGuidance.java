/*
 * Fixed-wing guidance math. An immutable Settings record bundles performance estimates, limits and
 * optional budgets, and static helpers turn it into commands. Climb and bank limits are derived
 * from airspeed relative to V1 and the rotation speed. Turn radius follows
 * v²/(g·tan(bank)·efficiency), and roll time is the slowest of a sampled, a modeled and a
 * commanded estimate. Flight-path feedback rebuilds a desired direction as a unit vector whose
 * pitch is clamped between a descent floor and a speed-ramped climb limit, optionally crabbed into
 * sampled wind. toward and orbit build Target values by steering and look-ahead, and
 * orbitFeedForward adds a turn rate and bank for circling. The class holds no fields, so no state
 * is shared between calls.
 */
package ace.flight.navigation;

import ace.flight.control.BoundedBankTrajectory;
import ace.flight.physics.FixedWingManeuverModel;
import ace.flight.physics.FixedWingPerformance;
import ace.flight.physics.FixedWingStoppingDistance;

import org.joml.Vector3d;

/**
 * Static-only utility: every member is static or a nested record, and the private constructor
 * below keeps it from being instantiated.
 */
public final class FixedWingGuidance {

    private FixedWingGuidance() {
    }

    /**
     * Guidance inputs. The telescoping constructors each fill in one more default and delegate
     * upward until the canonical constructor validates, so the defaults stack. They are climb 25°,
     * heights 0, the default glide angle, stabilization 0, an unavailable maneuver model, DEFAULT
     * envelope limits, a null directOrbit, a 10.0 minimum turn radius, the default landing pitch,
     * unavailable stopping, execution and axial budgets, a null demand, and an UNAVAILABLE pitch
     * trim. A non-null directOrbit switches turn radius, bank selection and rate clamping to
     * direct-orbit rules throughout the class. A non-null demand enables extra roll-time,
     * pitch-trim and look-ahead rules.
     */
    public record Settings(
            FixedWingPerformance.Estimate performance,
            double gravity,
            double bankDegrees,
            double climbDegrees,
            int takeoffHeight,
            int approachHeight,
            int glideDegrees,
            int stabilizationDistance,
            FixedWingManeuverModel.Estimate maneuverModel,
            FixedWingManeuverEnvelope.Limits maneuver,
            CreativeOrbitGuidance.Limits directOrbit,
            double minimumTurnRadius,
            int landingPitchDegrees,
            FixedWingStoppingDistance.Estimate stopping,
            FixedWingExecutionBudget.Limits execution,
            FixedWingAxialBudget.Limits axial,
            FixedWingAxialDemand demand,
            FixedWingPitchTrim.Bias pitchTrim
    ) {
        /**
         * Omits only the pitch trim, which becomes UNAVAILABLE; the demand-driven pitch branch in
         * flightPathFeedback then yields zero compensation unless a held trim is set later through
         * withPitchTrim.
         */
        public Settings(
                FixedWingPerformance.Estimate performance,
                double gravity,
                double bankDegrees,
                double climbDegrees,
                int takeoffHeight,
                int approachHeight,
                int glideDegrees,
                int stabilizationDistance,
                FixedWingManeuverModel.Estimate maneuverModel,
                FixedWingManeuverEnvelope.Limits maneuver,
                CreativeOrbitGuidance.Limits directOrbit,
                double minimumTurnRadius,
                int landingPitchDegrees,
                FixedWingStoppingDistance.Estimate stopping,
                FixedWingExecutionBudget.Limits execution,
                FixedWingAxialBudget.Limits axial,
                FixedWingAxialDemand demand
        ) {
            this(
                    performance, gravity, bankDegrees, climbDegrees,
                    takeoffHeight, approachHeight, glideDegrees, stabilizationDistance,
                    maneuverModel, maneuver, directOrbit, minimumTurnRadius,
                    landingPitchDegrees, stopping, execution, axial, demand,
                    FixedWingPitchTrim.Bias.UNAVAILABLE
            );
        }

        /**
         * Omits the demand, stored as null. That turns off the demand rules in rollSeconds,
         * flightPathFeedback, orbit and withAxial.
         */
        public Settings(
                FixedWingPerformance.Estimate performance,
                double gravity,
                double bankDegrees,
                double climbDegrees,
                int takeoffHeight,
                int approachHeight,
                int glideDegrees,
                int stabilizationDistance,
                FixedWingManeuverModel.Estimate maneuverModel,
                FixedWingManeuverEnvelope.Limits maneuver,
                CreativeOrbitGuidance.Limits directOrbit,
                double minimumTurnRadius,
                int landingPitchDegrees,
                FixedWingStoppingDistance.Estimate stopping,
                FixedWingExecutionBudget.Limits execution,
                FixedWingAxialBudget.Limits axial
        ) {
            this(
                    performance, gravity, bankDegrees, climbDegrees,
                    takeoffHeight, approachHeight, glideDegrees, stabilizationDistance,
                    maneuverModel, maneuver, directOrbit, minimumTurnRadius,
                    landingPitchDegrees, stopping, execution, axial, null
            );
        }

        /**
         * Omits the axial budget, which becomes FixedWingAxialBudget.Limits.UNAVAILABLE.
         * windCorrectedHeading reads its wind environment.
         */
        public Settings(
                FixedWingPerformance.Estimate performance,
                double gravity,
                double bankDegrees,
                double climbDegrees,
                int takeoffHeight,
                int approachHeight,
                int glideDegrees,
                int stabilizationDistance,
                FixedWingManeuverModel.Estimate maneuverModel,
                FixedWingManeuverEnvelope.Limits maneuver,
                CreativeOrbitGuidance.Limits directOrbit,
                double minimumTurnRadius,
                int landingPitchDegrees,
                FixedWingStoppingDistance.Estimate stopping,
                FixedWingExecutionBudget.Limits execution
        ) {
            this(
                    performance, gravity, bankDegrees, climbDegrees,
                    takeoffHeight, approachHeight, glideDegrees, stabilizationDistance,
                    maneuverModel, maneuver, directOrbit, minimumTurnRadius,
                    landingPitchDegrees, stopping, execution,
                    FixedWingAxialBudget.Limits.UNAVAILABLE
            );
        }

        /**
         * Omits the execution budget, which becomes UNAVAILABLE. Bank selection then goes through
         * that object's goalBank and safetyBank, and rollSeconds skips its clamp on the target
         * bank.
         */
        public Settings(
                FixedWingPerformance.Estimate performance,
                double gravity,
                double bankDegrees,
                double climbDegrees,
                int takeoffHeight,
                int approachHeight,
                int glideDegrees,
                int stabilizationDistance,
                FixedWingManeuverModel.Estimate maneuverModel,
                FixedWingManeuverEnvelope.Limits maneuver,
                CreativeOrbitGuidance.Limits directOrbit,
                double minimumTurnRadius,
                int landingPitchDegrees,
                FixedWingStoppingDistance.Estimate stopping
        ) {
            this(
                    performance, gravity, bankDegrees, climbDegrees,
                    takeoffHeight, approachHeight, glideDegrees, stabilizationDistance,
                    maneuverModel, maneuver, directOrbit, minimumTurnRadius,
                    landingPitchDegrees, stopping,
                    FixedWingExecutionBudget.Limits.UNAVAILABLE
            );
        }

        /**
         * Omits the stopping estimate, replaced by
         * FixedWingStoppingDistance.Estimate.unavailable().
         */
        public Settings(
                FixedWingPerformance.Estimate performance,
                double gravity,
                double bankDegrees,
                double climbDegrees,
                int takeoffHeight,
                int approachHeight,
                int glideDegrees,
                int stabilizationDistance,
                FixedWingManeuverModel.Estimate maneuverModel,
                FixedWingManeuverEnvelope.Limits maneuver,
                CreativeOrbitGuidance.Limits directOrbit,
                double minimumTurnRadius,
                int landingPitchDegrees
        ) {
            this(
                    performance, gravity, bankDegrees, climbDegrees, takeoffHeight, approachHeight,
                    glideDegrees, stabilizationDistance, maneuverModel, maneuver, directOrbit,
                    minimumTurnRadius, landingPitchDegrees,
                    FixedWingStoppingDistance.Estimate.unavailable()
            );
        }

        /**
         * Omits the landing pitch and uses FixedWingLandingPitch.DEFAULT, which still passes
         * through the canonical validity check.
         */
        public Settings(
                FixedWingPerformance.Estimate performance,
                double gravity,
                double bankDegrees,
                double climbDegrees,
                int takeoffHeight,
                int approachHeight,
                int glideDegrees,
                int stabilizationDistance,
                FixedWingManeuverModel.Estimate maneuverModel,
                FixedWingManeuverEnvelope.Limits maneuver,
                CreativeOrbitGuidance.Limits directOrbit,
                double minimumTurnRadius
        ) {
            this(
                    performance, gravity, bankDegrees, climbDegrees, takeoffHeight, approachHeight,
                    glideDegrees, stabilizationDistance, maneuverModel, maneuver, directOrbit,
                    minimumTurnRadius, FixedWingLandingPitch.DEFAULT.degrees()
            );
        }

        /**
         * Omits the minimum turn radius and uses 10.0, inside the accepted 0.01 to 1.0e6 range.
         * turnRadius returns it only when directOrbit is non-null.
         */
        public Settings(
                FixedWingPerformance.Estimate performance,
                double gravity,
                double bankDegrees,
                double climbDegrees,
                int takeoffHeight,
                int approachHeight,
                int glideDegrees,
                int stabilizationDistance,
                FixedWingManeuverModel.Estimate maneuverModel,
                FixedWingManeuverEnvelope.Limits maneuver,
                CreativeOrbitGuidance.Limits directOrbit
        ) {
            this(
                    performance,
                    gravity,
                    bankDegrees,
                    climbDegrees,
                    takeoffHeight,
                    approachHeight,
                    glideDegrees,
                    stabilizationDistance,
                    maneuverModel,
                    maneuver,
                    directOrbit,
                    10.0
            );
        }

        /**
         * Omits directOrbit and passes null, so turn radius and bank come from speed, gravity and
         * the execution budget rather than the fixed minimum radius.
         */
        public Settings(
                FixedWingPerformance.Estimate performance,
                double gravity,
                double bankDegrees,
                double climbDegrees,
                int takeoffHeight,
                int approachHeight,
                int glideDegrees,
                int stabilizationDistance,
                FixedWingManeuverModel.Estimate maneuverModel,
                FixedWingManeuverEnvelope.Limits maneuver
        ) {
            this(
                    performance,
                    gravity,
                    bankDegrees,
                    climbDegrees,
                    takeoffHeight,
                    approachHeight,
                    glideDegrees,
                    stabilizationDistance,
                    maneuverModel,
                    maneuver,
                    null
            );
        }

        /**
         * Omits both maneuver inputs. The model is unavailable, so rollSeconds ignores it until it
         * reports ready, and the envelope limits are DEFAULT.
         */
        public Settings(
                FixedWingPerformance.Estimate performance,
                double gravity,
                double bankDegrees,
                double climbDegrees,
                int takeoffHeight,
                int approachHeight,
                int glideDegrees,
                int stabilizationDistance
        ) {
            this(
                    performance,
                    gravity,
                    bankDegrees,
                    climbDegrees,
                    takeoffHeight,
                    approachHeight,
                    glideDegrees,
                    stabilizationDistance,
                    FixedWingManeuverModel.Estimate.unavailable(),
                    FixedWingManeuverEnvelope.Limits.DEFAULT
            );
        }

        /**
         * Omits the stabilization distance and passes 0.
         */
        public Settings(
                FixedWingPerformance.Estimate performance,
                double gravity,
                double bankDegrees,
                double climbDegrees,
                int takeoffHeight,
                int approachHeight,
                int glideDegrees
        ) {
            this(performance, gravity, bankDegrees, climbDegrees, takeoffHeight, approachHeight,
                    glideDegrees, 0);
        }

        /**
         * Omits the glide angle and uses FixedWingGlideAngle.DEFAULT.
         */
        public Settings(
                FixedWingPerformance.Estimate performance,
                double gravity,
                double bankDegrees,
                double climbDegrees,
                int takeoffHeight,
                int approachHeight
        ) {
            this(performance, gravity, bankDegrees, climbDegrees, takeoffHeight, approachHeight,
                    FixedWingGlideAngle.DEFAULT.degrees());
        }

        /**
         * Omits both flight heights and passes 0 for takeoff and approach.
         */
        public Settings(
                FixedWingPerformance.Estimate performance,
                double gravity,
                double bankDegrees,
                double climbDegrees
        ) {
            this(performance, gravity, bankDegrees, climbDegrees, 0, 0);
        }

        /**
         * Shortest form: the climb angle defaults to 25°, which is inside the 0 to 60° range
         * checked below.
         */
        public Settings(FixedWingPerformance.Estimate performance, double gravity, double bankDegrees) {
            this(performance, gravity, bankDegrees, 25.0);
        }

        /**
         * Compact canonical constructor, reached by every constructor and every with* copy, so an
         * invalid value always throws IllegalArgumentException with the message of the first
         * failing check. The landing pitch is checked first, then turn radius, stabilization
         * distance, glide angle, heights and climb angle. Gravity, bank and the object-valued
         * components are stored as given; later math floors them, for example max(0, bankDegrees)
         * and max(0.01, g·tan·efficiency).
         */
        public Settings {
            if (!FixedWingLandingPitch.valid(landingPitchDegrees)) {
                throw new IllegalArgumentException("invalid_fixed_wing_landing_pitch");
            }
            // Rejects NaN, infinities and values outside [0.01, 1.0e6]. For example 0.005 throws,
            // while 0.01 and 1.0e6 are accepted.
            if (!Double.isFinite(minimumTurnRadius)
                    || minimumTurnRadius < 0.01
                    || minimumTurnRadius > 1.0e6) {
                throw new IllegalArgumentException("invalid_fixed_wing_minimum_turn_radius");
            }
            if (!FixedWingApproachDistance.valid(stabilizationDistance)) {
                throw new IllegalArgumentException("invalid_fixed_wing_stabilization_distance");
            }
            if (!FixedWingGlideAngle.valid(glideDegrees)) {
                throw new IllegalArgumentException("invalid_fixed_wing_glide_angle");
            }
            if (!FixedWingFlightHeights.valid(takeoffHeight)
                    || !FixedWingFlightHeights.valid(approachHeight)) {
                throw new IllegalArgumentException("invalid_fixed_wing_flight_height");
            }
            // Accepts climb angles from 0 through 60 degrees inclusive. NaN is rejected by the
            // isFinite test, because ordered comparisons with NaN are always false.
            if (!Double.isFinite(climbDegrees) || climbDegrees < 0.0 || climbDegrees > 60.0) {
                throw new IllegalArgumentException("invalid_fixed_wing_climb_angle");
            }
        }

        /**
         * Copies the record with a new pitch trim. Like every with* method it builds through the
         * canonical constructor, so all checks run again.
         */
        public Settings withPitchTrim(FixedWingPitchTrim.Bias bias) {
            return new Settings(
                    performance,
                    gravity,
                    bankDegrees,
                    climbDegrees,
                    takeoffHeight,
                    approachHeight,
                    glideDegrees,
                    stabilizationDistance,
                    maneuverModel,
                    maneuver,
                    directOrbit,
                    minimumTurnRadius,
                    landingPitchDegrees,
                    stopping,
                    execution,
                    axial,
                    demand,
                    bias
            );
        }

        /**
         * Copies with a new demand. withAxial looks at the current demand, so calling withDemand
         * first changes how a later withAxial call treats a lost axial sample.
         */
        public Settings withDemand(FixedWingAxialDemand requested) {
            return new Settings(
                    performance,
                    gravity,
                    bankDegrees,
                    climbDegrees,
                    takeoffHeight,
                    approachHeight,
                    glideDegrees,
                    stabilizationDistance,
                    maneuverModel,
                    maneuver,
                    directOrbit,
                    minimumTurnRadius,
                    landingPitchDegrees,
                    stopping,
                    execution,
                    axial,
                    requested,
                    pitchTrim
            );
        }

        /**
         * Result depends on the receiver's current demand and axial state as well as the argument.
         * The replacement budget is used only when a demand is set, the current axial budget is
         * available and the new one is not. In every other case the argument is stored unchanged.
         */
        public Settings withAxial(FixedWingAxialBudget.Limits limits) {
            // With a demand active, losing an available sample keeps a zero
            // braking budget marked as unavailable instead of dropping it.
            FixedWingAxialBudget.Limits owned = demand != null
                    && axial.available()
                    && !limits.available()
                    ? new FixedWingAxialBudget.Limits(true, 0.0, 0.0)
                            .withBrakingStatus("sample_unavailable")
                    : limits;
            return new Settings(
                    performance,
                    gravity,
                    bankDegrees,
                    climbDegrees,
                    takeoffHeight,
                    approachHeight,
                    glideDegrees,
                    stabilizationDistance,
                    maneuverModel,
                    maneuver,
                    directOrbit,
                    minimumTurnRadius,
                    landingPitchDegrees,
                    stopping,
                    execution,
                    owned,
                    demand,
                    pitchTrim
            );
        }

        /**
         * Copies with new execution limits. These decide goal and safety bank, the roll-time clamp
         * and the roll-acceleration floor in rollSeconds.
         */
        public Settings withExecution(FixedWingExecutionBudget.Limits limits) {
            return new Settings(
                    performance,
                    gravity,
                    bankDegrees,
                    climbDegrees,
                    takeoffHeight,
                    approachHeight,
                    glideDegrees,
                    stabilizationDistance,
                    maneuverModel,
                    maneuver,
                    directOrbit,
                    minimumTurnRadius,
                    landingPitchDegrees,
                    stopping,
                    limits,
                    axial,
                    demand,
                    pitchTrim
            );
        }

        /**
         * Copies with a new stopping estimate. Nothing else is recomputed.
         */
        public Settings withStopping(FixedWingStoppingDistance.Estimate estimate) {
            return new Settings(
                    performance,
                    gravity,
                    bankDegrees,
                    climbDegrees,
                    takeoffHeight,
                    approachHeight,
                    glideDegrees,
                    stabilizationDistance,
                    maneuverModel,
                    maneuver,
                    directOrbit,
                    minimumTurnRadius,
                    landingPitchDegrees,
                    estimate,
                    execution,
                    axial,
                    demand,
                    pitchTrim
            );
        }

        /**
         * Copies with a new landing pitch. An invalid angle throws from the canonical constructor
         * rather than being stored.
         */
        public Settings withLandingPitchDegrees(int degrees) {
            return new Settings(
                    performance, gravity, bankDegrees, climbDegrees,
                    takeoffHeight, approachHeight, glideDegrees,
                    stabilizationDistance, maneuverModel, maneuver,
                    directOrbit, minimumTurnRadius, degrees, stopping, execution, axial, demand, pitchTrim
            );
        }

        /**
         * Copies with a new minimum turn radius. Values outside 0.01 to 1.0e6 throw.
         */
        public Settings withMinimumTurnRadius(double radius) {
            return new Settings(
                    performance, gravity, bankDegrees, climbDegrees,
                    takeoffHeight, approachHeight, glideDegrees,
                    stabilizationDistance, maneuverModel, maneuver,
                    directOrbit, radius, landingPitchDegrees, stopping, execution, axial, demand, pitchTrim
            );
        }

        /**
         * Copies with new direct-orbit limits. Passing null returns turn radius, bank and
         * orbit-rate clamping to the speed- and gravity-based rules.
         */
        public Settings withDirectOrbit(CreativeOrbitGuidance.Limits limits) {
            return new Settings(
                    performance,
                    gravity,
                    bankDegrees,
                    climbDegrees,
                    takeoffHeight,
                    approachHeight,
                    glideDegrees,
                    stabilizationDistance,
                    maneuverModel,
                    maneuver,
                    limits,
                    minimumTurnRadius,
                    landingPitchDegrees,
                    stopping,
                    execution,
                    axial,
                    demand,
                    pitchTrim
            );
        }

        /**
         * Copies with a new maneuver model. rollSeconds consults it only while its ready() reports
         * true.
         */
        public Settings withManeuverModel(FixedWingManeuverModel.Estimate model) {
            return new Settings(
                    performance,
                    gravity,
                    bankDegrees,
                    climbDegrees,
                    takeoffHeight,
                    approachHeight,
                    glideDegrees,
                    stabilizationDistance,
                    model,
                    maneuver,
                    directOrbit,
                    minimumTurnRadius,
                    landingPitchDegrees,
                    stopping,
                    execution,
                    axial,
                    demand,
                    pitchTrim
            );
        }

        /**
         * Package-private copy with new envelope limits. These feed the bank shaping, the
         * efficiency factor in turn radius and rate, and the sampled roll time.
         */
        Settings withManeuver(FixedWingManeuverEnvelope.Limits limits) {
            return new Settings(
                    performance,
                    gravity,
                    bankDegrees,
                    climbDegrees,
                    takeoffHeight,
                    approachHeight,
                    glideDegrees,
                    stabilizationDistance,
                    maneuverModel,
                    limits,
                    directOrbit,
                    minimumTurnRadius,
                    landingPitchDegrees,
                    stopping,
                    execution,
                    axial,
                    demand,
                    pitchTrim
            );
        }

        /**
         * Package-private copy replacing bank and climb together. Climb is checked again (0 to
         * 60°); bank is not checked here.
         */
        Settings withLimits(double bank, double climb) {
            return new Settings(
                    performance,
                    gravity,
                    bank,
                    climb,
                    takeoffHeight,
                    approachHeight,
                    glideDegrees,
                    stabilizationDistance,
                    maneuverModel,
                    maneuver,
                    directOrbit,
                    minimumTurnRadius,
                    landingPitchDegrees,
                    stopping,
                    execution,
                    axial,
                    demand,
                    pitchTrim
            );
        }
    }

    /**
     * Climb-angle limit keyed to forward airspeed. The angle ramps in above
     * V1 and eases to the configured climb angle at 1.05 times the rotation
     * speed.
     */
    public static double climbLimitRadians(Settings settings, double forwardSpeed) {
        // The ramp spans from V1 up to 1.05·VR and is floored at 0.1 so the division below stays
        // finite. Example: with V1 = 20 and VR = 25 the window is 26.25 − 20 = 6.25.
        double window = Math.max(
                0.1,
                settings.performance().vr() * 1.05 - settings.performance().v1()
        );
        // Progress is 0 at or below V1 and 1 at or above 1.05·VR. With the numbers above, a speed
        // of 23 gives (23 − 20)/6.25 = 0.48.
        double progress = Math.max(
                0.0,
                Math.min(1.0, (forwardSpeed - settings.performance().v1()) / window)
        );
        // Smoothstep 3p² − 2p³ gives zero slope at both ends of the ramp. For p = 0.48 it yields
        // 0.2304·2.04 ≈ 0.470, so a 25° climb setting allows about 11.75°.
        double eased = progress * progress * (3.0 - 2.0 * progress);
        return Math.toRadians(settings.climbDegrees()) * eased;
    }

    /**
     * Commanded direction, speed and turn radius; {@code radiusLimited} marks
     * an orbit whose radius was raised above the requested one.
     */
    public record Target(Vector3d direction, double speed, double radius, boolean radiusLimited) {
    }

    /**
     * Minimum turn radius from speed, the maneuver bank limit and gravity;
     * direct orbits use the configured minimum turn radius.
     */
    public static double turnRadius(Settings settings, double speed) {
        // Direct orbits return the configured minimum radius regardless of speed.
        if (settings.directOrbit() != null) {
            return settings.minimumTurnRadius();
        }
        double bank = maneuverBankRadians(settings, speed);
        // Coordinated-turn radius v²/(g·tan(bank)·efficiency). With speed 30, g = 10, bank 30° and
        // efficiency 1 this is 900/5.77 ≈ 156. The 0.01 floor keeps a zero bank from dividing by
        // zero; it gives 900/0.01 = 90000 instead.
        return speed * speed / Math.max(
                0.01,
                settings.gravity() * Math.tan(bank) * settings.maneuver().efficiency()
        );
    }

    /**
     * Never returns less than the requested radius. Without a direct orbit it is raised to the
     * turn radius at this speed: a request of 50 with a 156 turn radius becomes 156, and orbit
     * then flags the Target as radius-limited.
     */
    static double orbitRadius(Settings settings, double speed, double requestedRadius) {
        return Math.max(
                requestedRadius,
                settings.directOrbit() != null ? 0.01 : turnRadius(settings, speed)
        );
    }

    /**
     * Available bank limit at the supplied airspeed: the configured bank,
     * further limited by the lift available relative to V1, then shaped by
     * the maneuver envelope.
     */
    public static double bankLimitRadians(Settings settings, double speed) {
        // Speed is floored at 0.1 so the V1 ratio below stays finite at standstill.
        double referenceSpeed = Math.max(0.1, speed);
        // The cosine bound 1.2·(V1/v)², capped at 1. At twice V1 it is 0.3 and acos(0.3) ≈ 72.5°.
        // At or below about 1.095·V1 it reaches 1, so acos yields zero bank.
        double aoaLimited = Math.min(
                1.0,
                1.2 * Math.pow(settings.performance().v1() / referenceSpeed, 2.0)
        );
        // The configured bank is clamped to non-negative before taking the smaller of it and the
        // lift bound.
        double constrained = Math.min(
                Math.toRadians(Math.max(0.0, settings.bankDegrees())),
                Math.acos(aoaLimited)
        );
        // Final shaping by the maneuver envelope for this speed, given the constrained bank as its
        // input.
        return FixedWingManeuverEnvelope.bankAtSpeed(settings, speed, constrained);
    }

    /**
     * Ground distance covered while rolling from wings level to the maneuver
     * bank angle.
     */
    public static double rollDistance(Settings settings, double speed) {
        // Negative speeds count as zero, so the distance is never negative.
        double groundSpeed = Math.max(0.0, speed);
        // Distance is speed times the time to roll from wings level to the maneuver bank at that
        // speed, both taken from the same Settings.
        return groundSpeed * rollSeconds(settings, speed, 0.0, maneuverBankRadians(settings, speed));
    }

    /**
     * Execution consumers target the goal layer when an execution profile is
     * present; otherwise they use the raw airspeed envelope.
     */
    static double maneuverBankRadians(Settings settings, double speed) {
        // The airspeed envelope is computed first in both modes; only the non-direct case passes
        // it through the execution budget.
        double envelope = bankLimitRadians(settings, speed);
        // Direct orbits use the raw envelope. Otherwise the execution budget's goal bank for that
        // envelope is used, and orbit feed-forward and turn radius inherit it.
        return settings.directOrbit() != null
                ? envelope
                : settings.execution().goalBank(envelope);
    }

    /**
     * Recovery/containment references use the execution profile's safety
     * bank instead of the goal bank.
     */
    static double referenceBankLimitRadians(Settings settings, double speed) {
        // Same envelope as maneuverBankRadians, but routed through safetyBank, so recovery
        // references can differ from the goal bank used for normal turns.
        double envelope = bankLimitRadians(settings, speed);
        return settings.directOrbit() != null
                ? envelope
                : settings.execution().safetyBank(envelope);
    }

    /** Time to roll from one signed bank angle to another. */
    static double rollSeconds(Settings settings, double speed, double fromBank, double toBank) {
        // With an execution budget and no direct orbit, the target bank is clamped to ±maneuver
        // bank, so time is never counted for a roll beyond the reachable bank.
        if (settings.execution().available() && settings.directOrbit() == null) {
            double limit = maneuverBankRadians(settings, speed);
            toBank = Math.max(-limit, Math.min(limit, toBank));
        }
        // Only the magnitude of the bank change matters; rolling from +10° to −10° counts as a 20°
        // change.
        double delta = Math.abs(toBank - fromBank);
        // Changes under half a degree are treated as instantaneous and return 0 before any of the
        // estimates run.
        if (delta < Math.toRadians(0.5)) {
            return 0.0;
        }
        // The envelope's full bank is floored at 5° so the square-root scaling below never divides
        // by a near-zero angle.
        double fullBank = Math.max(Math.toRadians(5.0), settings.maneuver().bankRadians());
        // Sampled time scales with the square root of the bank fraction. A sampled roll time of 2
        // s to a 30° full bank gives 2·√(7.5/30) = 1.0 s for a 7.5° change.
        double sampled = settings.maneuver().rollSeconds() * Math.sqrt(delta / fullBank);
        // The model contributes only when ready, with speed floored at 1; otherwise it adds 0 to
        // the maximum below.
        double modeled = settings.maneuverModel().ready()
                ? settings.maneuverModel().rollTime(Math.max(1.0, speed), delta)
                : 0.0;
        // The execution budget's own roll time applies only outside direct orbits.
        double commanded = settings.directOrbit() != null
                ? 0.0
                : settings.execution().rollSeconds(delta);
        if (settings.demand() != null && settings.directOrbit() == null
                && settings.execution().available()
                && settings.execution().rollAcceleration() > 0.0) {
            // With a demand active, allow at least five periods of the
            // bounded bank trajectory at the execution roll acceleration.
            commanded = Math.max(
                    commanded,
                    5.0 / BoundedBankTrajectory.frequency(settings.execution().rollAcceleration())
            );
        }
        // Returns the slowest of the three estimates, so the roll time reflects whichever source
        // is most limiting.
        return Math.max(Math.max(modeled, sampled), commanded);
    }

    /** Signed shortest-path heading displacement from {@code from} to {@code to}. */
    public static double headingError(Vector3d from, Vector3d to) {
        // Uses only the X and Z components; the result lies in (−π, π]. Rotating from about Y by
        // this angle with JOML rotateY aligns it with to. For example, from +X to +Z gives −90°.
        return Math.atan2(from.z * to.x - from.x * to.z, from.x * to.x + from.z * to.z);
    }

    /** Convert a desired heading/pitch target into a continuously updated direction. */
    public static Vector3d flightPathFeedback(
            Settings settings,
            Vector3d direction,
            Vector3d forward,
            Vector3d velocity,
            double actualForwardSpeed
    ) {
        // Public entry point using a 12° descent floor, the speed-ramped climb limit, a −8°
        // minimum compensation and wind correction.
        return flightPathFeedback(
                settings,
                direction,
                forward,
                velocity,
                actualForwardSpeed,
                12.0
        );
    }

    /** Flight-path feedback that keeps the commanded heading without wind correction. */
    static Vector3d bodyForwardFlightPathFeedback(
            Settings settings,
            Vector3d direction,
            Vector3d forward,
            Vector3d velocity,
            double actualForwardSpeed
    ) {
        // Passes worldVelocityReference = false, so the commanded heading is copied as-is without
        // a wind crab. The pitch rules match the default feedback.
        return flightPathFeedback(
                settings,
                direction,
                forward,
                velocity,
                actualForwardSpeed,
                12.0,
                climbLimitRadians(settings, actualForwardSpeed),
                -Math.toRadians(8.0),
                false
        );
    }

    /** Body-forward feedback rotated against the sideslip between nose and
     *  ground track, limited to 15 degrees. */
    static Vector3d movingTurnFlightPathFeedback(
            Settings settings,
            Vector3d direction,
            Vector3d forward,
            Vector3d velocity,
            double actualForwardSpeed
    ) {
        // Pitch comes from the body-forward feedback; the heading is then corrected for sideslip.
        Vector3d pitched = bodyForwardFlightPathFeedback(
                settings, direction, forward, velocity, actualForwardSpeed);
        // Sideslip is the signed angle from nose to ground track, taken only above 1 unit of
        // horizontal speed so a near-stationary velocity gives no correction.
        double sideslip = Math.hypot(velocity.x, velocity.z) > 1.0
                ? headingError(forward, velocity)
                : 0.0;
        // Clamped to ±15°.
        double correction = Math.max(-Math.toRadians(15.0),
                Math.min(Math.toRadians(15.0), sideslip));
        // Rotates the command by the opposite of the nose-to-track angle. A track 10° off the nose
        // turns the command 10° the other way, so the drift carries the track onto the commanded
        // line.
        return pitched.rotateY(-correction);
    }

    /** Approach reference; uses the default flight-path feedback. */
    static Vector3d approachFlightPathFeedback(
            Settings settings,
            Vector3d direction,
            Vector3d forward,
            Vector3d velocity,
            double actualForwardSpeed
    ) {
        // Delegates to the public feedback, so approach shares its 12° descent floor and wind
        // correction.
        return flightPathFeedback(
                settings,
                direction,
                forward,
                velocity,
                actualForwardSpeed
        );
    }

    static Vector3d captureFlightPathFeedback(
            Settings settings,
            Vector3d direction,
            Vector3d forward,
            Vector3d velocity,
            double actualForwardSpeed
    ) {
        // Default 12° descent floor.
        return captureFlightPathFeedback(settings, direction, forward, velocity, actualForwardSpeed, 12.0);
    }

    /** Capture feedback: body-forward pitch with the given descent limit,
     *  rotated against sideslip by at most 15 degrees. */
    static Vector3d captureFlightPathFeedback(
            Settings settings,
            Vector3d direction,
            Vector3d forward,
            Vector3d velocity,
            double actualForwardSpeed,
            double descentDegrees
    ) {
        // Built without wind correction, because the sideslip rotation below already aligns the
        // ground track.
        Vector3d pitched = flightPathFeedback(
                settings, direction, forward, velocity,
                actualForwardSpeed, descentDegrees,
                climbLimitRadians(settings, actualForwardSpeed), -Math.toRadians(8.0), false
        );
        double sideslip = Math.hypot(velocity.x, velocity.z) > 1.0
                ? headingError(forward, velocity)
                : 0.0;
        // Same ±15° clamp as movingTurnFlightPathFeedback.
        double correction = Math.max(
                -Math.toRadians(15.0),
                Math.min(Math.toRadians(15.0), sideslip)
        );
        // Mutates only the new vector returned by flightPathFeedback; the inputs are left
        // unchanged.
        return pitched.rotateY(-correction);
    }

    static Vector3d flightPathFeedback(
            Settings settings,
            Vector3d direction,
            Vector3d forward,
            Vector3d velocity,
            double actualForwardSpeed,
            double descentDegrees
    ) {
        // Goes through the eight-argument overload, which turns on the wind-corrected heading.
        return flightPathFeedback(
                settings,
                direction,
                forward,
                velocity,
                actualForwardSpeed,
                descentDegrees,
                climbLimitRadians(settings, actualForwardSpeed),
                -Math.toRadians(8.0)
        );
    }

    /** Takeoff reference using wind-corrected world velocity, without
     *  levelling off or arresting the climb. */
    static Vector3d takeoffFlightPathFeedback(
            Settings settings,
            Vector3d direction,
            Vector3d forward,
            Vector3d velocity,
            double actualForwardSpeed
    ) {
        // Neither levelling off nor arresting: the minimum compensation is 0, so the
        // nose-over-path term cannot push pitch down.
        return takeoffFlightPathFeedback(settings, direction, forward, velocity, actualForwardSpeed, false);
    }

    /** Takeoff reference where arresting the climb also levels off. */
    static Vector3d takeoffFlightPathFeedback(
            Settings settings,
            Vector3d direction,
            Vector3d forward,
            Vector3d velocity,
            double actualForwardSpeed,
            boolean arrestClimb
    ) {
        // One flag drives both behaviours: arresting the climb also enables negative compensation.
        return takeoffFlightPathFeedback(
                settings, direction, forward, velocity, actualForwardSpeed,
                arrestClimb, arrestClimb);
    }

    /** Takeoff reference. {@code levelOff} allows negative pitch compensation
     *  and {@code arrestClimb} caps the pitch at the requested path minus the
     *  measured nose-over-path unload; both only take effect at or above the
     *  rotation speed. */
    static Vector3d takeoffFlightPathFeedback(
            Settings settings,
            Vector3d direction,
            Vector3d forward,
            Vector3d velocity,
            double actualForwardSpeed,
            boolean levelOff,
            boolean arrestClimb
    ) {
        // The 1e-6 tolerance lets a speed exactly at VR count as reached despite rounding.
        levelOff = levelOff && actualForwardSpeed + 1e-6 >= settings.performance().vr();
        // Arresting only applies while climbing above the rotation speed.
        arrestClimb = arrestClimb
                && actualForwardSpeed + 1e-6 >= settings.performance().vr()
                && velocity.y > 0.0;
        // Uses the takeoff climb limit, which jumps to the full climb angle at VR, and
        // world-velocity wind correction. The minimum compensation is −8° only when levelling off,
        // which also engages the demand trim branch.
        Vector3d pitched = flightPathFeedback(
                settings, direction, forward, velocity,
                actualForwardSpeed, 12.0,
                takeoffClimbLimitRadians(settings, actualForwardSpeed),
                levelOff ? -Math.toRadians(8.0) : 0.0, true
        );
        if (arrestClimb) {
            // Limit the pitch to the requested path plus the measured
            // nose-below-path offset (between -8 and 0 degrees).
            double climb = Math.atan2(velocity.y,
                    Math.max(1.0, Math.hypot(velocity.x, velocity.z)));
            double nose = Math.atan2(forward.y, Math.hypot(forward.x, forward.z));
            // A nose below the path gives a negative offset, limited to −8°. A nose above the path
            // contributes 0.
            double over = Math.max(-Math.toRadians(8.0), Math.min(0.0, nose - climb));
            // Takes the lower of the feedback pitch and the requested pitch plus the offset. A 10°
            // request with the nose 3° below the path caps pitch at 7°, even if the feedback asked
            // for 12°.
            double pitch = Math.min(
                    Math.asin(Math.max(-1.0, Math.min(1.0, pitched.y))),
                    Math.asin(Math.max(-1.0, Math.min(1.0, direction.y))) + over
            );
            // Flattens, rescales the horizontal part to cos(pitch) and sets y to sin(pitch),
            // giving a unit vector with the same heading at the capped pitch.
            pitched.y = 0.0;
            pitched.normalize().mul(Math.cos(pitch));
            pitched.y = Math.sin(pitch);
        }
        return pitched;
    }

    static double takeoffClimbLimitRadians(Settings settings, double actualForwardSpeed) {
        // At or above VR the full configured climb angle applies at once. Below VR the same eased
        // curve is used, which would otherwise reach full climb only at 1.05·VR.
        return actualForwardSpeed + 1e-6 >= settings.performance().vr()
                ? Math.toRadians(settings.climbDegrees())
                : climbLimitRadians(settings, actualForwardSpeed);
    }

    private static Vector3d flightPathFeedback(
            Settings settings,
            Vector3d direction,
            Vector3d forward,
            Vector3d velocity,
            double actualForwardSpeed,
            double descentDegrees,
            double climbLimit,
            double minimumCompensation
    ) {
        // Wind correction is on by default for this shape of call.
        return flightPathFeedback(
                settings, direction, forward, velocity,
                actualForwardSpeed, descentDegrees, climbLimit,
                minimumCompensation, true);
    }

    private static Vector3d flightPathFeedback(
            Settings settings,
            Vector3d direction,
            Vector3d forward,
            Vector3d velocity,
            double actualForwardSpeed,
            double descentDegrees,
            double climbLimit,
            double minimumCompensation,
            boolean worldVelocityReference
    ) {
        double horizontal = Math.hypot(velocity.x, velocity.z);
        // Both branches produce a fresh vector, so the caller's direction is never modified by the
        // steps below.
        Vector3d corrected = worldVelocityReference
                ? windCorrectedHeading(settings, direction, velocity)
                : new Vector3d(direction);
        // Desired pitch from the direction's vertical component, assuming a unit vector; the clamp
        // keeps asin defined for slightly oversized inputs.
        double desired = Math.asin(Math.max(-1.0, Math.min(1.0, direction.y)));
        // Horizontal speed is floored at 1 so a slow or hovering craft does not read a ±90° flight
        // path.
        double actualPath = Math.atan2(velocity.y, Math.max(1.0, horizontal));
        // Nose pitch of the body forward vector above the horizontal.
        double actualPitch = Math.atan2(forward.y, Math.hypot(forward.x, forward.z));
        // Compensate the nose-over-path angle, capped at 8 degrees.
        double compensation = Math.max(minimumCompensation,
                Math.min(Math.toRadians(8.0), actualPitch - actualPath));
        // Runs only for callers with a negative minimum compensation, a demand and no direct
        // orbit. It replaces the nose-over-path term entirely.
        if (minimumCompensation < 0.0 && settings.demand() != null
                && settings.directOrbit() == null) {
            // With a demand active, use the held pitch trim plus a quarter of
            // the path error (limited to 3 degrees); without a held trim, no
            // compensation.
            double pathError = Math.max(-Math.toRadians(3.0), Math.min(Math.toRadians(3.0),
                    desired - actualPath));
            // Example: a desired 5° with a 1° path gives an error of 4°, clamped to 3°, so the
            // bias is 0.75°. A held trim of 2° then gives 2.75° of compensation, still within −8°
            // to +8°.
            double bias = 0.25 * pathError;
            compensation = settings.pitchTrim().held()
                    ? Math.max(minimumCompensation, Math.min(Math.toRadians(8.0),
                            settings.pitchTrim().radians() + bias))
                    : 0.0;
        }
        // Fraction from V1 (0) to VR (1), with the span floored at 0.1. V1 = 20, VR = 25 and a
        // speed of 23 gives 0.6.
        double rotation = Math.max(0.0, Math.min(1.0,
                (actualForwardSpeed - settings.performance().v1())
                        / Math.max(0.1, settings.performance().vr() - settings.performance().v1())));
        // Between V1 and rotation speed, up to 8 degrees are added above the
        // climb limit.
        double limit = climbLimit + Math.toRadians(8.0) * rotation;
        // Pitch is clamped between −descentDegrees and the raised limit. Continuing the example,
        // an 11.75° climb limit plus 0.6·8° allows 16.55°.
        double commanded = Math.max(Math.toRadians(-descentDegrees),
                Math.min(limit, desired + compensation));
        // Only the horizontal heading is kept. A vertical or zero direction falls back to +X so
        // normalize never sees a zero vector.
        corrected.y = 0.0;
        if (corrected.lengthSquared() < 1e-12) {
            corrected.set(1.0, 0.0, 0.0);
        }
        // The rebuilt command is a unit vector: horizontal length cos(commanded) and y =
        // sin(commanded).
        corrected.normalize().mul(Math.cos(commanded));
        corrected.y = Math.sin(commanded);
        return corrected;
    }

    /** Horizontal commanded heading, crabbed into the sampled wind by at most
     *  15 degrees when wind data is available and the aircraft is moving. */
    static Vector3d windCorrectedHeading(Settings settings, Vector3d direction, Vector3d velocity) {
        // Current ground speed magnitude, used both as a gate and as the speed along the commanded
        // heading.
        double horizontal = Math.hypot(velocity.x, velocity.z);
        // The heading is flattened and normalized; a heading with no horizontal part falls back to
        // +X.
        Vector3d corrected = new Vector3d(direction.x, 0.0, direction.z);
        if (corrected.lengthSquared() < 1e-12) {
            corrected.set(1.0, 0.0, 0.0);
        } else {
            corrected.normalize();
        }
        // Wind comes from the axial budget's environment sample, so no crab is applied while that
        // sample is unavailable.
        FixedWingPitchTrim.Environment environment = settings.axial().environment();
        if (environment.available() && horizontal > 1.0) {
            // Air velocity is the ground velocity along the commanded heading at the current
            // speed, minus the sampled wind.
            Vector3d airVelocity = new Vector3d(corrected).mul(horizontal)
                    .sub(environment.windX(), 0.0, environment.windZ());
            // The crab is skipped when the air vector is non-finite, zero, or not pointing forward
            // along the heading, for instance when a tailwind matches or exceeds ground speed.
            if (airVelocity.isFinite() && airVelocity.lengthSquared() > 1e-12
                    && airVelocity.dot(corrected) > 0.0) {
                // Example: a +X heading at 20 with wind (0, 0, 5) gives air velocity (20, 0, −5).
                // The offset is atan2(5, 20) ≈ 14°, under the 15° cap, and rotating by it turns
                // the nose toward −Z, into the wind.
                double offset = headingError(corrected, airVelocity);
                double correction = Math.max(-Math.toRadians(15.0),
                        Math.min(Math.toRadians(15.0), offset));
                corrected.rotateY(correction);
            }
        }
        return corrected;
    }

    /** Rotate the current horizontal forward toward the desired direction by
     *  at most {@code maximumAngle}. */
    public static Vector3d steer(Vector3d forward, Vector3d desired, double maximumAngle) {
        // The argument is copied, so the caller's forward is not modified.
        Vector3d current = new Vector3d(forward);
        current.y = 0.0;
        if (current.lengthSquared() < 1e-12) {
            // With no horizontal forward the reference becomes −Z, unlike the +X fallback used by
            // the feedback methods.
            current.set(0.0, 0.0, -1.0);
        } else {
            current.normalize();
        }
        Vector3d target = new Vector3d(desired);
        target.y = 0.0;
        if (target.lengthSquared() < 1e-12) {
            // A desired vector with no horizontal part yields zero error, so the current heading
            // is returned unchanged.
            target.set(current);
        } else {
            target.normalize();
        }
        // Y of the cross product is the same signed term headingError uses, so the rotation below
        // turns current toward target.
        double turn = new Vector3d(current).cross(target).y;
        double error = Math.atan2(turn, current.dot(target));
        // Turns by at most maximumAngle: a 50° error with a 30° cap turns 30°. The result is a
        // horizontal unit vector.
        double clamped = Math.max(-maximumAngle, Math.min(maximumAngle, error));
        return current.rotateY(clamped);
    }

    public static Target toward(
            Settings settings,
            Vector3d position,
            Vector3d forward,
            Vector3d waypoint,
            double speed,
            double actualForwardSpeed
    ) {
        Vector3d delta = new Vector3d(waypoint).sub(position);
        // Heading moves at most 30° from the nose per call, so a waypoint behind the craft is
        // reached through successive turns.
        Vector3d steered = steer(forward, delta, Math.toRadians(30.0));
        double horizontal = Math.hypot(delta.x, delta.z);
        // Flooring the horizontal distance at three seconds of travel avoids steep pitch to nearby
        // waypoints. For a point 20 up and 40 away at speed 30, pitch is atan2(20, 90) ≈ 12.5°
        // rather than 26.6°.
        double pitch = Math.atan2(delta.y, Math.max(horizontal, speed * 3.0));
        // Pitch is limited to −12° below and to the eased climb limit for the actual speed above.
        pitch = Math.max(Math.toRadians(-12.0), Math.min(
                climbLimitRadians(settings, actualForwardSpeed), pitch));
        // Combines the horizontal unit heading and the pitch into a unit direction vector.
        steered.mul(Math.cos(pitch));
        steered.y = Math.sin(pitch);
        // Radius is the turn radius at the commanded speed; radiusLimited is always false here.
        return new Target(steered, speed, turnRadius(settings, speed), false);
    }

    /**
     * Orbit feed-forward: the commanded world-Y turn rate and the bank angle
     * that produces it.
     */
    public record OrbitFeedForward(double turnRateWorldY, double bankRadians) {
        /**
         * Zero rate and zero bank, returned whenever feed-forward does not apply.
         */
        public static final OrbitFeedForward NONE = new OrbitFeedForward(0.0, 0.0);
    }

    public static double orbitTangentSpeed(
            Vector3d position,
            Vector3d velocity,
            Vector3d center,
            boolean clockwise
    ) {
        // Only horizontal geometry is used; the center's height and the vertical offset are
        // ignored.
        Vector3d radial = new Vector3d(position).sub(center);
        radial.y = 0.0;
        double distance = radial.length();
        // At the center the tangent is undefined, so the speed along it is reported as 0.
        if (distance < 1.0e-8) {
            return 0.0;
        }
        // radial × up. A radial of +X gives a tangent of +Z; counter-clockwise flips the sign of
        // the result.
        Vector3d tangent = radial.div(distance).cross(new Vector3d(0.0, 1.0, 0.0));
        return velocity.dot(tangent) * (clockwise ? 1.0 : -1.0);
    }

    public static OrbitFeedForward orbitFeedForward(
            Settings settings,
            Vector3d position,
            Vector3d forward,
            Vector3d velocity,
            Vector3d center,
            double radius,
            boolean clockwise
    ) {
        // Public form runs with capturing false, so a heading outside the blend window yields
        // NONE.
        return orbitFeedForward(settings, position, forward, velocity, center, radius, clockwise, false);
    }

    /** Orbit feed-forward. While {@code capturing}, the rate is kept even
     *  outside the heading blend so radial motion toward the circle still
     *  produces a turn. */
    static OrbitFeedForward orbitFeedForward(
            Settings settings,
            Vector3d position,
            Vector3d forward,
            Vector3d velocity,
            Vector3d center,
            double radius,
            boolean clockwise,
            boolean capturing
    ) {
        Vector3d radial = new Vector3d(position).sub(center);
        radial.y = 0.0;
        double distance = radial.length();
        double horizontalSpeed = Math.hypot(velocity.x, velocity.z);
        // Returns no feed-forward at the center, below 1 unit of horizontal speed, or for a
        // non-positive radius.
        if (distance < 1.0e-8 || horizontalSpeed < 1.0 || radius <= 0.0) {
            return OrbitFeedForward.NONE;
        }
        radial.div(distance);
        double direction = clockwise ? 1.0 : -1.0;
        Vector3d tangent = new Vector3d(radial).cross(new Vector3d(0.0, 1.0, 0.0)).mul(direction);
        // Guidance field: the tangent plus a clamped radial correction.
        double radialGain = Math.max(1.0, radius * 0.5);
        double rawError = (radius - distance) / radialGain;
        double radialError = Math.max(-1.5, Math.min(1.5, rawError));
        // The field points along the tangent, tilted inward when outside the circle (negative
        // error) and outward when inside.
        Vector3d fieldDirection = new Vector3d(tangent).fma(radialError, radial).normalize();
        double remaining = Math.abs(headingError(forward, fieldDirection));
        // Full weight within 15° of the field direction, none beyond 30°, smoothstepped in
        // between. At 22.5° the raw value is 0.5 and smoothstep leaves it at 0.5.
        double blend = Math.max(0.0, Math.min(1.0,
                (Math.toRadians(30.0) - remaining) / Math.toRadians(15.0)));
        blend = blend * blend * (3.0 - 2.0 * blend);
        // Outside the blend window only capture keeps computing a rate.
        if (blend == 0.0 && !capturing) {
            return OrbitFeedForward.NONE;
        }
        double tangentBlend = blend;
        // While capturing and moving with the orbit, the tangent term uses its own weight: full
        // within 60° of the tangent and zero at 90°.
        if (capturing && velocity.dot(tangent) > 0.0) {
            // While capturing with motion along the tangent, blend the tangent
            // term by how closely the nose is aligned with the tangent.
            double alignment = Math.max(0.0, Math.min(1.0,
                    (Math.toRadians(90.0) - Math.abs(headingError(forward, tangent)))
                            / Math.toRadians(30.0)));
            tangentBlend = alignment * alignment * (3.0 - 2.0 * alignment);
        }
        // Rate of change of the field direction from radial motion; zero once
        // the correction is saturated.
        double fieldAngleRate = Math.abs(rawError) < 1.5
                ? velocity.dot(radial) / (radialGain * (1.0 + radialError * radialError))
                : 0.0;
        // fieldAngleRate above is the time derivative, up to sign, of atan(radialError), which is
        // the field's angle off the tangent. It drops to zero once the correction saturates.
        // tangentRate is the angular rate around the center. Both terms are added in the orbit's
        // turning sense through −direction.
        double tangentRate = velocity.dot(tangent) / distance * tangentBlend;
        double rate = -direction * (tangentRate + fieldAngleRate * blend);
        // The coordinated-turn rate at the maneuver bank, g·tan(bank)·efficiency/v. With g = 10, a
        // 30° bank and speed 30 this is about 0.192 rad/s.
        double rateLimit = settings.gravity()
                * Math.tan(maneuverBankRadians(settings, horizontalSpeed))
                * settings.maneuver().efficiency()
                / horizontalSpeed;
        // Direct orbits are not rate-clamped; all other orbits stay within the bank-limited rate.
        if (settings.directOrbit() == null) {
            rate = Math.max(-rateLimit, Math.min(rateLimit, rate));
        }
        // A zero rate returns NONE instead of a zero-rate record carrying a computed bank.
        if (rate == 0.0) {
            return OrbitFeedForward.NONE;
        }
        // Coordinated bank for this rate, with its sign opposite to the rate. Speed 30 at rate 0.1
        // with g = 10 gives −atan(0.3) ≈ −16.7°. Gravity is floored at 0.01 for the division.
        double bank = -Math.atan2(horizontalSpeed * rate, Math.max(0.01, settings.gravity()));
        double bankLimit = maneuverBankRadians(settings, horizontalSpeed);
        // The bank is clamped to the maneuver bank in both modes; for direct orbits that is the
        // raw envelope.
        return new OrbitFeedForward(rate, Math.max(-bankLimit, Math.min(bankLimit, bank)));
    }

    public static Target orbit(
            Settings settings,
            Vector3d position,
            Vector3d forward,
            Vector3d center,
            double requestedRadius,
            boolean clockwise,
            double speed,
            double actualForwardSpeed
    ) {
        // The radius may be raised above the request; the returned Target reports that through
        // radiusLimited.
        double radius = orbitRadius(settings, speed, requestedRadius);
        Vector3d radial = new Vector3d(position).sub(center);
        radial.y = 0.0;
        double distance = radial.length();
        // At the center, the current forward direction stands in for the radial, while distance
        // stays 0. The radial error below then saturates outward, so the craft first moves off the
        // center along its nose.
        if (distance < 1.0e-8) {
            radial.set(forward);
            radial.y = 0.0;
        }
        // If forward is also vertical or zero, +X is used so normalize never sees a zero vector.
        if (radial.lengthSquared() < 1.0e-8) {
            radial.set(1.0, 0.0, 0.0);
        } else {
            radial.normalize();
        }
        Vector3d tangent = new Vector3d(radial).cross(new Vector3d(0.0, 1.0, 0.0));
        // Counter-clockwise orbits reverse the tangent, the same sign convention as
        // orbitTangentSpeed and orbitFeedForward.
        if (!clockwise) {
            tangent.negate();
        }
        // Steer along the tangent with a clamped correction toward the orbit radius.
        double radialError = Math.max(-1.5, Math.min(1.5, (radius - distance)
                / Math.max(1.0, radius * 0.5)));
        // Same saturated radial correction as the feed-forward field, so the steering target and
        // the feed-forward rate agree on the path.
        Vector3d adjusted = tangent.fma(radialError, radial).normalize();
        // Look ahead at least half the radius or three seconds of travel.
        double lookAhead = Math.max(radius * 0.5, speed * 3.0);
        // Example: speed 20 with a 1.5 s response caps the look-ahead at 20·4.5 = 90. The usual
        // max(radius/2, 60) = 60 for a 100 radius then stays 60. The result is never below 15.
        if (settings.demand() != null && settings.directOrbit() == null) {
            // With a demand active, bound the look-ahead by the landing
            // budget's response time, but keep at least 15 blocks.
            double response = FixedWingLandingBudget.plan(settings, speed).responseSeconds();
            lookAhead = Math.max(15.0, Math.min(lookAhead, speed * (3.0 + response)));
        }
        // The target sits at the orbit center's height, so toward also pitches the craft toward
        // the orbit altitude.
        Vector3d target = new Vector3d(position).fma(lookAhead, adjusted);
        target.y = center.y;
        // toward supplies the final heading, limited to 30° from the nose, and the pitch clamp.
        // Its radius is replaced below.
        Target raw = toward(settings, position, forward, target, speed, actualForwardSpeed);
        // Speed is the commanded speed and the radius is the possibly raised one; radiusLimited is
        // true when it exceeds the request by more than 1e-6.
        return new Target(raw.direction(), speed, radius, radius > requestedRadius + 1.0e-6);
    }
}
