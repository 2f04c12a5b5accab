/*
 * Bundles one device's full set of channel requests with its id and owner generation. The
 * constructor rejects null ids and copies the channel list, so later changes to the caller's list
 * never reach the request, and the stored list cannot be modified.
 */
package ace.flight.compat.afn;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Everything one device registers with AFN at once. The batch replaces the device's previous
 * registration, so a channel left out or sent without infinite range is dropped from long range.
 */
public record AfnVariableBatchRequest(UUID deviceId, UUID ownerGeneration, List<AfnVariableChannelRequest> channels) {
    /** "None": no owner generation known, no authorizer recorded. */
    public static final UUID NIL_UUID = new UUID(0L, 0L);

    public AfnVariableBatchRequest {
        Objects.requireNonNull(deviceId);
        Objects.requireNonNull(ownerGeneration);
        // List.copyOf also throws on a null list or a null channel.
        channels = List.copyOf(channels);
    }
}
