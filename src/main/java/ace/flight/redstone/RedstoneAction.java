/*
 * Describes one signal-driven action by its id, translation key, signal type and master flag.
 */
package ace.flight.redstone;

/**
 * An action a redstone-controllable block offers to proxy inputs, e.g. {@code master_switch} or
 * {@code pitch_up}. {@code master} marks the switch that enables the whole target; the target keeps
 * it high while any proxy source holding it is high.
 */
public record RedstoneAction(String id, String translationKey, RedstoneSignalType signalType, boolean master) {

    /**
     * The short form for ordinary actions: master is false.
     */
    public RedstoneAction(String id, String translationKey, RedstoneSignalType signalType) {
        this(id, translationKey, signalType, false);
    }
}
