/*
 * Holds a synced reverse state with the game time it was read, and reports it only within
 * LIFETIME_TICKS after that read.
 */
package ace.flight.neoforge.compat;

import org.jetbrains.annotations.Nullable;

/**
 * The client's copy of an engine fan's reverse state, read from a sync at readGameTime. It shows
 * only until it lapses, so a fan whose computer let go returns to its own state.
 */
public record AeroEngineReverseVisualState(boolean reverse, long readGameTime) {
    /** A copy not refreshed by a newer sync within this many ticks has lapsed. */
    public static final long LIFETIME_TICKS = 20L;

    /** The reverse state, or null once lapsed or when the game time runs behind the read. */
    @Nullable
    public Boolean overrideAt(long gameTime) {
        // A state read at 100 shows from 100 through 120, and is null at 121 or at 99.
        return gameTime >= readGameTime && gameTime - readGameTime <= LIFETIME_TICKS ? reverse : null;
    }
}
