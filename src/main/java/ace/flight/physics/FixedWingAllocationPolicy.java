/*
 * Chooses between tracking the whole commanded force and holding a support axis during fixed-wing
 * allocation.
 */
package ace.flight.physics;

import ace.flight.navigation.NavigationControlCommand;

import org.joml.Vector3d;

/** Decides whether fixed-wing allocation tracks the full force or keeps a support axis. */
public final class FixedWingAllocationPolicy {
    private FixedWingAllocationPolicy() {}

    public static boolean tracksFullForce(NavigationControlCommand.Direction direction) {
        // A null direction never qualifies; otherwise the direction must be tracking, not in
        // ground roll, and either not level or on a landing approach.
        return direction != null
                && direction.tracking()
                && !direction.groundRoll()
                && (!direction.level() || direction.landingApproach());
    }

    public static Vector3d supportAxis(Vector3d up, Vector3d forward, boolean fullForceTracking) {
        // A null axis means no support axis is kept while the full force is tracked.
        return fullForceTracking ? null : TorquePriorityAllocation.supportAxis(up, forward);
    }
}
