/*
 * Learns and reports the maneuver limits of one fixed wing. update and updateOrbit first run
 * observe on the vehicle snapshot. observe times rolls toward bank steps recorded by command and
 * filters turn efficiency from steady banked flight. Limits are then built from the maneuver
 * model, timed rolls or the incoming settings, and installed into the settings. On a landing path
 * the first limits are held until a non-landing update or updateOrbit clears them; interrupt drops
 * timing in progress across a pause without forgetting learned values.
 */
package ace.flight.navigation;

import java.util.Locale;

import ace.flight.physics.FixedWingManeuverModel;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Achievable bank, roll time and maneuvering speed of a fixed wing. An instance follows one craft:
 * it learns the turn efficiency from steady banked turns and the roll time from commanded bank
 * steps, and notes the speed the thrust was last confirmed for.
 */
public final class FixedWingManeuverEnvelope {
    /** Steady banked flight for this long gives efficiency samples. */
    private static final double STEADY_SECONDS = 1.0;
    private static final double STEADY_BANK = Math.toRadians(10.0);
    private static final double STEADY_BANK_RATE = Math.toRadians(2.0);
    private static final double BANK_TRACKING = Math.toRadians(3.0);
    private static final double EFFICIENCY_FLOOR = 0.3;
    private static final double FILTER_SECONDS = 5.0;
    /** Commanded bank changes of at least this are timed; an unfinished one is dropped after 10 s. */
    private static final double ROLL_STEP = Math.toRadians(10.0);
    private static final double ROLL_TIMEOUT = 10.0;

    /**
     * Maneuver limits: the bank the craft can hold, the seconds a full roll to that bank takes, the
     * highest speed to maneuver at, the turn efficiency (achieved over ideal coordinated turn rate,
     * 0 to 1) and where the figures came from.
     */
    public record Limits(double bankRadians, double rollSeconds, double speedLimit, double efficiency,
                         String source) {
        public static final Limits DEFAULT = new Limits(Math.toRadians(60.0), 2.0,
                Double.POSITIVE_INFINITY, 1.0, "fallback");

        public Limits {
            // The negated comparisons reject NaN as well. The speed limit may be infinite, but the
            // bank must lie within 0 to 90° and the efficiency within (0, 1].
            if (!(bankRadians >= 0.0 && bankRadians <= Math.PI / 2.0) || !(rollSeconds >= 0.0)
                    || !(speedLimit > 0.0) || !(efficiency > 0.0 && efficiency <= 1.0)) {
                throw new IllegalArgumentException("invalid_fixed_wing_maneuver_limits");
            }
        }
    }

    /**
     * Bank allowed at {@code speed}: the lift-constrained bank (already derived from speed by the
     * caller), further capped by the bank the envelope says the craft can hold.
     */
    public static double bankAtSpeed(FixedWingGuidance.Settings settings, double speed, double constrained) {
        // Example: a constrained 50° with a 40° envelope gives 40°; a negative constrained bank
        // gives 0.
        return Math.max(0.0, Math.min(constrained, settings.maneuver().bankRadians()));
    }

    private double commandedBank;
    private double previousTime = Double.NaN;
    private double steadySeconds;
    private double efficiency = 1.0;
    private int efficiencySamples;
    private boolean stepArmed;
    private double stepStart = Double.NaN;
    private double stepFrom;
    private double stepTo;
    private double rollSeconds = Double.NaN;
    private int rollSamples;
    private double confirmedSpeed = Double.NaN;
    /**
     * Limits frozen for the current landing path; null when none are held.
     */
    private Limits held;
    /**
     * The most recently computed limits, which telemetry reports even while held limits are in
     * force.
     */
    private Limits last = Limits.DEFAULT;

    FixedWingManeuverEnvelope() {
    }

    FixedWingManeuverEnvelope(FixedWingManeuverEnvelope source) {
        commandedBank = source.commandedBank;
        previousTime = source.previousTime;
        steadySeconds = source.steadySeconds;
        efficiency = source.efficiency;
        efficiencySamples = source.efficiencySamples;
        stepArmed = source.stepArmed;
        stepStart = source.stepStart;
        stepFrom = source.stepFrom;
        stepTo = source.stepTo;
        rollSeconds = source.rollSeconds;
        rollSamples = source.rollSamples;
        confirmedSpeed = source.confirmedSpeed;
        held = source.held;
        last = source.last;
    }

    /**
     * Observes the craft and returns the settings with limits for plannedSpeed. On an automatic
     * landing path the limits taken when the landing began are kept, so its plans do not shift.
     */
    FixedWingGuidance.Settings update(FixedWingGuidance.Settings settings, NavigationVehicleStateSnapshot vehicle,
            Vector3d bodyForward, NavigationThrustSnapshot thrust, double plannedSpeed, boolean landingPath) {
        observe(settings, vehicle, bodyForward);
        // held is taken only on the first landing-path update after it was cleared, and any
        // non-landing update resets it to null. While held, limits is not called, so
        // confirmedSpeed and last do not change either.
        if (!landingPath || held == null) {
            last = limits(settings, vehicle, thrust, plannedSpeed);
            held = landingPath ? last : null;
        }
        return settings.withManeuver(held != null ? held : last);
    }

    /** As update, for an orbit: the limits are taken at the turn speed and none are held. */
    FixedWingGuidance.Settings updateOrbit(FixedWingGuidance.Settings settings,
            NavigationVehicleStateSnapshot vehicle, Vector3d bodyForward, NavigationThrustSnapshot thrust,
            double plannedSpeed, double turnSpeed) {
        observe(settings, vehicle, bodyForward);
        held = null;
        last = limits(settings, vehicle, thrust, turnSpeed);
        return settings.withManeuver(last);
    }

    /** Notes the commanded bank (level without a tracking command); a large change is timed. */
    void command(NavigationControlCommand.Direction direction) {
        double bank = direction == null || !direction.tracking() ? 0.0 : direction.turnBankRadians();
        // Only changes of 10° or more start timing. A new step replaces any unfinished one, and
        // its start is captured on the next observe.
        if (Math.abs(bank - commandedBank) >= ROLL_STEP) {
            stepArmed = true;
            stepStart = Double.NaN;
            stepTo = bank;
        }
        commandedBank = bank;
    }

    /** Drops timing across a pause; what was learned is kept. */
    void interrupt() {
        previousTime = Double.NaN;
        steadySeconds = 0.0;
        stepArmed = false;
        stepStart = Double.NaN;
    }

    String telemetry() {
        return String.format(Locale.ROOT,
                "(source=%s,bank=%.1f,roll=%.2f,speedLimit=%.1f,efficiency=%.2f,samples=%d/%d,held=%s)",
                last.source(), Math.toDegrees(last.bankRadians()), last.rollSeconds(), last.speedLimit(),
                last.efficiency(), efficiencySamples, rollSamples, held != null);
    }

    /**
     * Limits at speed. The roll time comes from the identified maneuver model ("model", or
     * "model_no_fresh_thrust" when no thrust sample of this vehicle backs it), else from timed
     * bank steps ("observed"), else from the incoming limits ("fallback" unless an efficiency was
     * learned). A fresh thrust sample confirms speed as the maneuvering speed.
     */
    private Limits limits(FixedWingGuidance.Settings settings, NavigationVehicleStateSnapshot vehicle,
            NavigationThrustSnapshot thrust, double speed) {
        Limits base = settings.maneuver();
        double v = Math.max(1.0, speed);
        // Thrust counts as fresh only when it belongs to this very vehicle snapshot object.
        boolean fresh = thrust != null && thrust.available() && thrust.vehicle() == vehicle;
        if (fresh) {
            confirmedSpeed = v;
        }
        // Once confirmed, the speed persists across calls until a later fresh sample replaces it,
        // even through calls without thrust.
        double speedLimit = Double.isFinite(confirmedSpeed) ? confirmedSpeed : base.speedLimit();
        double turnEfficiency = efficiencySamples > 0 ? efficiency : base.efficiency();
        FixedWingManeuverModel.Estimate model = settings.maneuverModel();
        if (model.ready()) {
            return new Limits(base.bankRadians(), model.rollTime(v, base.bankRadians()), speedLimit, turnEfficiency,
                    fresh ? "model" : "model_no_fresh_thrust");
        }
        if (rollSamples > 0) {
            return new Limits(base.bankRadians(), rollSeconds, speedLimit, turnEfficiency, "observed");
        }
        return new Limits(base.bankRadians(), base.rollSeconds(), speedLimit, turnEfficiency,
                efficiencySamples > 0 ? "observed" : "fallback");
    }

    /**
     * Measures bank (about the nose, from the body up-vector), roll rate and world yaw rate. A
     * timed bank step that reaches 90 % of its change gives a roll-time sample, scaled to a full
     * roll to the envelope bank as rollSeconds is (√ of the angle). Banked flight that tracks the
     * command with a still roll for a second gives efficiency samples: the measured yaw rate over
     * the coordinated rate −g·tan(bank)/v.
     */
    private void observe(FixedWingGuidance.Settings settings, NavigationVehicleStateSnapshot vehicle,
            Vector3d bodyForward) {
        double now = vehicle.physicsTimeSeconds();
        // After construction or interrupt, previousTime is NaN, so dt is NaN and the steady check
        // fails for this call.
        double dt = now - previousTime;
        previousTime = now;
        Quaterniond attitude = new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(),
                vehicle.quaternionZ(), vehicle.quaternionW()).normalize();
        Vector3d forward = attitude.transform(new Vector3d(bodyForward));
        // The wing axis is horizontal and perpendicular to the nose. A nose pointing straight up
        // or down leaves it near zero, so bank is undefined and the pass stops.
        Vector3d wing = new Vector3d(forward).cross(0.0, 1.0, 0.0);
        if (forward.lengthSquared() < 1.0e-12 || wing.lengthSquared() < 1.0e-6) {
            steadySeconds = 0.0;
            return;
        }
        forward.normalize();
        Vector3d up = attitude.transform(new Vector3d(0.0, 1.0, 0.0));
        // Bank is the angle of the body up-vector about the nose, taken from its component along
        // the wing against its vertical component.
        double bank = Math.atan2(up.dot(wing.normalize()), up.y);
        Vector3d rate = attitude.transform(new Vector3d(vehicle.bodyAngularVelocityX(),
                vehicle.bodyAngularVelocityY(), vehicle.bodyAngularVelocityZ()));
        double rollRate = rate.dot(forward);
        if (stepArmed && Double.isNaN(stepStart)) {
            stepStart = now;
            stepFrom = bank;
            // A step the craft already stands near is no roll to time.
            stepArmed = Math.abs(stepTo - bank) >= 0.5 * ROLL_STEP;
        } else if (stepArmed) {
            double change = stepTo - stepFrom;
            double elapsed = now - stepStart;
            if (elapsed > ROLL_TIMEOUT || !(elapsed >= 0.0)) {
                stepArmed = false;
            } else if ((bank - stepFrom) * Math.signum(change) >= 0.9 * Math.abs(change)) {
                double fullBank = Math.max(Math.toRadians(5.0), settings.maneuver().bankRadians());
                // Example: a 20° step finished in 1 s with a 60° envelope bank gives 1·√3 ≈ 1.73
                // s.
                double sample = elapsed * Math.sqrt(fullBank / Math.abs(change));
                rollSamples++;
                // A running mean over the first five samples, then an exponential average that
                // gives each new sample a weight of one fifth.
                rollSeconds = rollSamples == 1 ? sample
                        : rollSeconds + (sample - rollSeconds) / Math.min(rollSamples, 5);
                stepArmed = false;
            }
        }
        // Horizontal ground speed. The efficiency formula divides by it, and the v1 floor below
        // keeps it away from zero.
        double speed = Math.hypot(vehicle.worldVelocityX(), vehicle.worldVelocityZ());
        // Steady needs a short positive step of at most 0.25 s, at least 10° of bank, a roll rate
        // within 2°/s and a bank within 3° of the command.
        boolean steady = dt > 0.0 && dt <= 0.25 && Math.abs(bank) >= STEADY_BANK
                && Math.abs(rollRate) <= STEADY_BANK_RATE && Math.abs(bank - commandedBank) <= BANK_TRACKING
                && speed > Math.max(1.0, settings.performance().v1());
        steadySeconds = steady ? steadySeconds + dt : 0.0;
        if (steadySeconds >= STEADY_SECONDS) {
            // Example: g 9.81, a 30° bank and 50 m/s give −9.81·0.577/50 ≈ −0.113 rad/s; a
            // measured yaw rate of −0.09 then gives an efficiency of about 0.79.
            double coordinated = -Math.max(0.01, settings.gravity()) * Math.tan(bank) / speed;
            double sample = Math.max(EFFICIENCY_FLOOR, Math.min(1.0, rate.y / coordinated));
            efficiencySamples++;
            // After the first sample the filter weight is 1 − e^(−dt/5), a first-order lag with a
            // 5 s time constant. A sample is taken every step while the turn stays steady.
            efficiency = efficiencySamples == 1 ? sample
                    : efficiency + (sample - efficiency) * -Math.expm1(-dt / FILTER_SECONDS);
        }
    }
}
