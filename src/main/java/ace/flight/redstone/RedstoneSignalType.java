package ace.flight.redstone;

/** How a linked target reads the proxy input mapped to one of its actions. */
public enum RedstoneSignalType {
    /** Analog: the strength 0..15 is passed on with every change. */
    LEVEL,
    /** The action fires once on each rising edge. */
    PULSE,
    /** Digital: the action follows the high/low state of the input. */
    ON_OFF
}
