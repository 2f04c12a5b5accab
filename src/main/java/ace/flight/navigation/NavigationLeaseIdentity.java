/*
 * Identifies a lease holder by dimension, structure, terminal position, task and planning session,
 * and requires all but the position to be non-null. Record equality compares all five fields.
 * sameHolder ignores the task and the session, which lets the broker replace a terminal's old
 * lease whenever any of its tasks acquires again.
 */
package ace.flight.navigation;

import java.util.Objects;
import java.util.UUID;

/**
 * Holder of a navigation lease: one task of the terminal at terminalPosition (a packed block
 * position), flying one structure. A resumed task keeps its planning session.
 */
public record NavigationLeaseIdentity(String dimensionId, UUID structureId, long terminalPosition, UUID taskId,
        UUID planningSession) {
    public NavigationLeaseIdentity {
        Objects.requireNonNull(dimensionId, "dimensionId");
        Objects.requireNonNull(structureId, "structureId");
        Objects.requireNonNull(taskId, "taskId");
        Objects.requireNonNull(planningSession, "planningSession");
    }

    /** A task planned on its own uses its task id as the planning session. */
    public NavigationLeaseIdentity(String dimensionId, UUID structureId, long terminalPosition, UUID taskId) {
        this(dimensionId, structureId, terminalPosition, taskId, taskId);
    }

    /** The same terminal flying the same structure, whatever the task. */
    boolean sameHolder(NavigationLeaseIdentity other) {
        return terminalPosition == other.terminalPosition && dimensionId.equals(other.dimensionId)
                && structureId.equals(other.structureId);
    }
}
