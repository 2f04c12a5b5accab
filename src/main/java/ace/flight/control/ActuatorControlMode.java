/*
 * Lists the three ways an actuator can be driven and converts them to and from an ordinal index or
 * a constant name. Unknown input falls back to SMART.
 */
package ace.flight.control;

public enum ActuatorControlMode {
    SMART,
    PLAYER,
    COMPUTER;

    /**
     * The index is the ordinal, so reordering the constants changes stored indices.
     */
    public int controlIndex() {
        return this.ordinal();
    }

    public static boolean isValidIndex(int index) {
        return index >= 0 && index < values().length;
    }

    public static ActuatorControlMode fromControlIndex(int index) {
        return isValidIndex(index) ? values()[index] : SMART;
    }

    public static ActuatorControlMode fromSerializedName(String name) {
        for (ActuatorControlMode mode : values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return SMART;
    }
}
