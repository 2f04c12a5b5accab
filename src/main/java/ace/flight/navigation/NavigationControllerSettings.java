/*
 * Sealed family of tuning records, one per controller kind, that controllers publish with their
 * navigation snapshots. Most of them are built from PD gain pairs. The rate controllers add
 * separate positive and negative output limits for each body axis.
 */
package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;

/** Tuning a controller publishes with its navigation snapshot. */
public sealed interface NavigationControllerSettings permits NavigationControllerSettings.AttitudeHold,
        NavigationControllerSettings.AltitudeHold, NavigationControllerSettings.BodyVelocity,
        NavigationControllerSettings.BodyAngularVelocity, NavigationControllerSettings.MouseFlight {
    /**
     * Proportional and derivative gains for one axis.
     */
    record Pd(double kp, double kd) {
    }

    /** One body axis of a rate controller; both limits are positive magnitudes. */
    record AxisPd(double kp, double kd, double positiveLimit, double negativeLimit) {
    }

    /**
     * Attitude-hold gains plus the body direction treated as forward.
     */
    record AttitudeHold(double kp, double kd, BodyForwardFacing bodyForward) implements NavigationControllerSettings {
    }

    /**
     * Altitude-hold proportional and derivative gains.
     */
    record AltitudeHold(double kp, double kd) implements NavigationControllerSettings {
    }

    /**
     * Separate gains and limits for each body-frame velocity axis.
     */
    record BodyVelocity(AxisPd x, AxisPd y, AxisPd z) implements NavigationControllerSettings {
    }

    /**
     * Separate gains and limits for each body-frame angular-velocity axis.
     */
    record BodyAngularVelocity(AxisPd x, AxisPd y, AxisPd z) implements NavigationControllerSettings {
    }

    /** Mouse-flight tuning; angular velocities in rad/s, accelerations in rad/s². */
    record MouseFlight(boolean defaultEnabled, BodyForwardFacing bodyForward,
            Pd pitch, Pd yaw, Pd roll, Pd redstonePitch, Pd redstoneYaw, Pd redstoneRoll,
            double maxPitchVelocity, double maxYawVelocity, double maxRollVelocity,
            double redstoneMaxPitchVelocity, double redstoneMaxYawVelocity, double redstoneMaxRollVelocity,
            boolean syncRedstoneMaxAngularVelocity,
            double maxPitchAcceleration, double maxYawAcceleration, double maxRollAcceleration,
            double maxBankDegrees, double aggressiveTurnDegrees, double maxAimAngleDegrees,
            double noseCrosshairDistance, double sableCameraCenterYOffset, double mouseTargetYOffset)
            implements NavigationControllerSettings {
    }
}
