/*
 * Maps hold modes to and from two encodings, the ordinal as a control index and a lowercase name.
 * Both decoders fall back to LEVEL on unknown input, and ignoresYaw carries each mode's own flag.
 */
package ace.flight.control;

/**
 * What an attitude hold keeps: LEVEL levels pitch and roll and lets the heading turn freely; HOLD
 * keeps the whole attitude the body had when the hold engaged.
 */
public enum AttitudeHoldMode {
    LEVEL("level", true),
    HOLD("hold", false);

    private final String serializedName;
    private final boolean ignoresYaw;

    AttitudeHoldMode(String serializedName, boolean ignoresYaw) {
        this.serializedName = serializedName;
        this.ignoresYaw = ignoresYaw;
    }

    /**
     * The index is the ordinal, so reordering the constants changes every stored or synced index.
     */
    public int controlIndex() {
        return ordinal();
    }

    public String serializedName() {
        return serializedName;
    }

    /** LEVEL leaves yaw to the pilot, so its yaw error is not corrected. */
    public boolean ignoresYaw() {
        return ignoresYaw;
    }

    /** An index out of range falls back to LEVEL. */
    public static AttitudeHoldMode fromControlIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : LEVEL;
    }

    /** An unknown name falls back to LEVEL. */
    public static AttitudeHoldMode fromSerializedName(String name) {
        for (AttitudeHoldMode mode : values()) {
            // The match is case-sensitive: "HOLD" is not recognized and falls back to LEVEL.
            if (mode.serializedName.equals(name)) {
                return mode;
            }
        }
        return LEVEL;
    }
}
