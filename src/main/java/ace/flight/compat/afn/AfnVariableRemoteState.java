/*
 * An immutable snapshot of the remote registration; every reference field is checked for null at
 * construction.
 */
package ace.flight.compat.afn;

import java.util.Objects;
import java.util.UUID;

/**
 * What the remote side last reported: the status and its detail, the owner generation of the
 * registration (NIL when none was reported), and whether the remote cleared the device's
 * configuration, which drops every long-range channel.
 */
public record AfnVariableRemoteState(AfnVariableRemoteStatus status, UUID ownerGeneration,
        boolean configurationCleared, String detail) {
    /**
     * A shared constant for the unregistered case. Records compare by value, so a freshly built
     * state with the same four fields equals it.
     */
    public static final AfnVariableRemoteState LOCAL_ONLY = new AfnVariableRemoteState(
            AfnVariableRemoteStatus.LOCAL_ONLY, AfnVariableBatchRequest.NIL_UUID, false, "local_only");

    public AfnVariableRemoteState {
        Objects.requireNonNull(status);
        Objects.requireNonNull(ownerGeneration);
        Objects.requireNonNull(detail);
    }
}
