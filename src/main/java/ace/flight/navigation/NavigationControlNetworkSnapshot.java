/*
 * Immutable view of a computer's control network as a terminal sampled it: link status, computer
 * location and state, topology epoch and controller snapshots. The secondary constructor builds a
 * snapshot at revision 0. unavailable() builds the placeholder used when no usable computer is
 * linked.
 */
package ace.flight.navigation;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import org.jetbrains.annotations.Nullable;

/**
 * The linked computer's control network as a terminal sees it: link status, the computer's state,
 * the controller topology epoch and the controllers. The computer mode 0 is its work mode.
 */
public record NavigationControlNetworkSnapshot(Status status, @Nullable String dimensionId,
        @Nullable BlockPos computerPosition, boolean computerWorking, int computerMode, long topologyEpoch,
        long revision, long sampledGameTime, List<NavigationControllerSnapshot> controllers) {
    /**
     * Only AVAILABLE comes with a computer to read. unavailable() is the path for the other three
     * statuses.
     */
    public enum Status {UNLINKED, COMPUTER_UNAVAILABLE, LINK_MISMATCH, AVAILABLE}

    /**
     * Only status is null-checked, since dimension and position may be null when no computer is
     * reachable.
     */
    public NavigationControlNetworkSnapshot {
        Objects.requireNonNull(status, "status");
        // Defensive unmodifiable copy. List.copyOf rejects null controller entries.
        controllers = List.copyOf(controllers);
    }

    /** A snapshot at revision 0; the terminal stamps its own revision when it publishes it. */
    public NavigationControlNetworkSnapshot(Status status, @Nullable String dimensionId,
            @Nullable BlockPos computerPosition, boolean computerWorking, int computerMode, long topologyEpoch,
            long sampledGameTime, List<NavigationControllerSnapshot> controllers) {
        this(status, dimensionId, computerPosition, computerWorking, computerMode, topologyEpoch, 0L,
                sampledGameTime, controllers);
    }

    /** No computer, not working, mode -1, epoch 0, never sampled, no controllers. */
    public static NavigationControlNetworkSnapshot unavailable(Status status, long revision) {
        // Long.MIN_VALUE is the sampled game time of a snapshot that was never sampled.
        return new NavigationControlNetworkSnapshot(status, null, null, false, -1, 0L, revision, Long.MIN_VALUE,
                List.of());
    }
}
