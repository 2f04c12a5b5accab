/*
 * Holds one read of the craft's thrusters together with the vehicle sample it was taken with, so
 * force and pose refer to the same moment. Each Thruster carries its geometry and limits in body
 * axes.
 */
package ace.flight.navigation;

import java.util.List;

/**
 * Thrusters of the craft as navigation sees them, for the vehicle sample they were read with.
 * directForce marks creative (direct-force) control.
 */
public record NavigationThrustSnapshot(boolean available, boolean directForce,
        NavigationVehicleStateSnapshot vehicle, List<Thruster> thrusters) {
    public NavigationThrustSnapshot {
        // The list is copied into an unmodifiable one, so later changes to the caller's list don't
        // show here. A null list or null element throws.
        thrusters = List.copyOf(thrusters);
    }

    /**
     * One thruster in body axes: lever arm, nozzle direction, maximum force and cone half-angle.
     * Thrusters sharing a linkedIndex belong to one engine; forcePlaneNormal is null when free.
     */
    public record Thruster(int linkedIndex, double armX, double armY, double armZ,
            double directionX, double directionY, double directionZ, double maximum, double halfAngle,
            boolean reverse, double[] forcePlaneNormal, boolean bypassReversalSwitchThreshold) {
    }
}
