/*
 * Holds the editor's snapshot link limit and its range check.
 */
package ace.flight.redstone;

/** Limits of the redstone proxy editor. */
public final class RedstoneProxyConstraints {
    /** Most linked entries one editor snapshot carries. */
    public static final int MAX_SNAPSHOT_LINKS = 64;

    private RedstoneProxyConstraints() {
    }

    /**
     * Inclusive at both ends: 0 and 64 pass, while -1 and 65 fail.
     */
    public static boolean isSnapshotLinkCountSupported(int linkCount) {
        return linkCount >= 0 && linkCount <= MAX_SNAPSHOT_LINKS;
    }
}
