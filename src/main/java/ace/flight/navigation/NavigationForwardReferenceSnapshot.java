/*
 * Picks the craft's forward facing for navigation from the usable controller snapshots, in a fixed
 * priority order. It records which block supplied the facing and the revision it was read at. The
 * constructor rejects a null status or facing; sourcePos is null only for the default result.
 */
package ace.flight.navigation;

import ace.flight.control.BodyForwardFacing;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import org.jetbrains.annotations.Nullable;

/**
 * Which way the craft's body counts as forward for navigation, and where that came from: the
 * flight controller's facing, else an attitude hold's, else the default (NORTH). The revision is
 * the topology epoch it was read at; the computer advances the epoch when the forward basis changes.
 */
public record NavigationForwardReferenceSnapshot(Status status, BodyForwardFacing facing,
        @Nullable BlockPos sourcePos, long revision) {
    public enum Status {FLIGHT_CONTROLLER, ATTITUDE_HOLD, DEFAULT}

    public NavigationForwardReferenceSnapshot {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(facing, "facing");
    }

    /** Lowest port index wins among controllers of the same kind. */
    static NavigationForwardReferenceSnapshot resolve(List<NavigationControllerSnapshot> usable, long revision) {
        // Sorting once up front lets both passes below take the first match as the lowest index;
        // the caller's list keeps its own order.
        List<NavigationControllerSnapshot> sorted = usable.stream()
                .sorted(Comparator.comparingInt(NavigationControllerSnapshot::index)).toList();
        for (NavigationControllerSnapshot node : sorted) {
            if (node.settings() instanceof NavigationControllerSettings.MouseFlight flight)
                return new NavigationForwardReferenceSnapshot(Status.FLIGHT_CONTROLLER, flight.bodyForward(),
                        node.position(), revision);
        }
        // This pass runs only when no mouse-flight controller exists at all, so mouse flight beats
        // every attitude hold whatever its index. For example, a hold at port 1 and a mouse flight
        // at port 4 give FLIGHT_CONTROLLER from port 4.
        for (NavigationControllerSnapshot node : sorted) {
            if (node.settings() instanceof NavigationControllerSettings.AttitudeHold hold)
                return new NavigationForwardReferenceSnapshot(Status.ATTITUDE_HOLD, hold.bodyForward(),
                        node.position(), revision);
        }
        return new NavigationForwardReferenceSnapshot(Status.DEFAULT, BodyForwardFacing.NORTH, null, revision);
    }
}
