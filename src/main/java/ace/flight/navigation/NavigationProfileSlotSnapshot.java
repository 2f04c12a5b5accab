/*
 * Immutable record of a profile slot's state at one generation, with the definition and
 * fingerprint filled only when the slot is usable.
 */
package ace.flight.navigation;

import java.util.Optional;

/**
 * What a profile holder's slot held at one slot generation: the decoded profile with its
 * fingerprint when it is valid, otherwise the status and the reason it cannot be used.
 */
public record NavigationProfileSlotSnapshot(
        long slotGeneration,
        Status status,
        Optional<NavigationProfileDefinition> definition,
        Optional<NavigationProfileFingerprint> fingerprint,
        String reason) {

    /**
     * Both conditions are checked, so a VALID status with an empty definition still counts as
     * unusable.
     */
    public boolean hasValidDefinition() {
        return status == Status.VALID && definition.isPresent();
    }

    /** Slot states; the order is the wire order (sent to the client by ordinal). */
    public enum Status {
        EMPTY,
        UNCONFIGURED,
        INVALID,
        TRANSITIONING,
        VALID
    }
}
