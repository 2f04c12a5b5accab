/*
 * Turns a direct fly-to profile and one vehicle state sample into one guidance step. It checks the
 * inputs and measures the horizontal offset and the height error to the target. It then scales a
 * world-frame velocity along that offset, rotates it into body axes and tests the arrival
 * conditions. Every call is independent and no state is kept between steps.
 */
package ace.flight.navigation;

import org.joml.Vector3d;

/**
 * Guidance for a direct fly-to profile: a horizontal velocity toward the target, proportional to
 * the remaining distance and capped at MAX_HORIZONTAL_SPEED, given in body X/Z; the altitude hold
 * flies the target height. Arrival needs both tolerances met and the craft nearly at rest.
 */
public final class NavigationDirectFlyToPlanner {
    /**
     * The gain reaches this cap at a horizontal distance of 16 (8.0 / 0.5); closer in, the
     * commanded speed falls off linearly.
     */
    static final double MAX_HORIZONTAL_SPEED = 8.0;
    /** Commanded speed per metre of remaining horizontal distance (1/s). */
    static final double POSITION_GAIN = 0.5;
    static final double ARRIVAL_SPEED_TOLERANCE = 0.25;

    private NavigationDirectFlyToPlanner() {
    }

    public record Output(double desiredBodyVelocityX, double desiredBodyVelocityZ, double altitudeTarget,
            double horizontalDistance, double verticalError, boolean positionReached, boolean speedReached,
            boolean arrived) {
    }

    public static Output compute(NavigationProfileDefinition definition, NavigationVehicleStateSnapshot vehicle) {
        if (definition.target() == null || definition.directFlyTo() == null)
            throw new IllegalArgumentException("not_a_direct_fly_to_profile");
        if (!vehicle.available()) throw new IllegalArgumentException("vehicle_state_unavailable");
        NavigationProfileDefinition.Target target = definition.target();
        double dx = target.x() - vehicle.positionX();
        double dz = target.z() - vehicle.positionZ();
        double verticalError = target.y() - vehicle.positionY();
        double distance = Math.hypot(dx, dz);
        if (!Double.isFinite(distance) || !Double.isFinite(verticalError) || !Double.isFinite(vehicle.worldSpeed()))
            throw new IllegalArgumentException("non_finite_vehicle_state");
        // For example, 4.0 away gives 0.5 × 4.0 = 2.0, while 30 away would give 15 and is capped
        // to 8.0.
        double speed = Math.min(MAX_HORIZONTAL_SPEED, POSITION_GAIN * distance);
        // Below 1e-9 the unit direction dx/distance would divide by almost zero, so a craft
        // directly over the target gets a zero horizontal command.
        Vector3d body = distance > 1.0e-9
                ? vehicle.worldToBody(dx / distance * speed, 0.0, dz / distance * speed) : new Vector3d();
        if (!Double.isFinite(body.x) || !Double.isFinite(body.z))
            throw new IllegalArgumentException("non_finite_vehicle_orientation");
        NavigationProfileDefinition.DirectFlyTo settings = definition.directFlyTo();
        boolean positionReached = distance <= settings.horizontalTolerance()
                && Math.abs(verticalError) <= settings.verticalTolerance();
        // worldSpeed is the whole speed, vertical included, so a craft still climbing faster than
        // 0.25 has not arrived even inside both tolerances.
        boolean speedReached = vehicle.worldSpeed() <= ARRIVAL_SPEED_TOLERANCE;
        return new Output(body.x, body.z, target.y(), distance, verticalError, positionReached, speedReached,
                positionReached && speedReached);
    }
}
