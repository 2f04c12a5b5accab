/*
 * Immutable record of one task state as published. The compact constructor rejects a null phase,
 * block reason or detail. Fingerprint and task id may be null. blocked builds the case where
 * nothing is bound.
 */
package ace.flight.navigation;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * One published state of a terminal task. The revision grows with every transition; a task id and
 * fingerprint are present only while a task or profile is bound. A command revision of -1 means no
 * command bundle has been published.
 */
public record NavigationTaskSnapshot(NavigationTaskPhase phase, NavigationTaskBlockReason blockReason, String detail,
        long revision, long slotGeneration, @Nullable NavigationProfileFingerprint profileFingerprint,
        @Nullable UUID taskId, long commandRevision, long gameTime) {
    public NavigationTaskSnapshot {
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(blockReason, "blockReason");
        Objects.requireNonNull(detail, "detail");
    }

    /** A blocked state with no task, profile or commands. */
    public static NavigationTaskSnapshot blocked(NavigationTaskBlockReason reason, String detail, long revision,
            long gameTime) {
        // Slot generation 0, no fingerprint or task id, and command revision -1 mark that nothing
        // is bound or published.
        return new NavigationTaskSnapshot(NavigationTaskPhase.BLOCKED, reason, detail, revision, 0L, null, null, -1L,
                gameTime);
    }
}
