/*
 * Converts a facing to and from its ordinal and gives its lowercase name; for example, EAST has
 * index 2 and name "east", and fromControlIndex(7) returns NORTH.
 */
package ace.flight.control;

import java.util.Locale;

/** Horizontal block direction that counts as the craft body's forward (SOUTH +Z, NORTH -Z, EAST +X, WEST -X). */
public enum BodyForwardFacing {
    SOUTH,
    NORTH,
    EAST,
    WEST;

    /**
     * The index is the ordinal, so reordering the constants changes every synced or stored index.
     */
    public int controlIndex() {
        return ordinal();
    }

    /** Out-of-range indexes fall back to NORTH, the default facing. */
    public static BodyForwardFacing fromControlIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : NORTH;
    }

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
