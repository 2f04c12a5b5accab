/*
 * A value record whose constructor rejects only a null name, id or frequency; the range flag needs
 * no check.
 */
package ace.flight.compat.afn;

import java.util.Objects;
import java.util.UUID;

/** One variable channel of a batch: its name, configuration id, frequency and whether it is long range. */
public record AfnVariableChannelRequest(String name, UUID id, AfnFrequencyAddress frequency, boolean infiniteRange) {
    public AfnVariableChannelRequest {
        Objects.requireNonNull(name);
        Objects.requireNonNull(id);
        Objects.requireNonNull(frequency);
    }
}
