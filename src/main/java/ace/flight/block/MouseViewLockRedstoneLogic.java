/*
 * Maps the redstone input and the loaded flag of a mouse flight controller's view lock to its
 * enabled state.
 */
package ace.flight.block;

import ace.flight.redstone.RedstoneSignalType;

/**
 * The "toggle_view_lock" action of a mouse flight controller: a high level frees the view, a low
 * one locks it to the aim.
 */
final class MouseViewLockRedstoneLogic {
    static final RedstoneSignalType SIGNAL_TYPE = RedstoneSignalType.LEVEL;

    private MouseViewLockRedstoneLogic() {
    }

    static boolean enabledForSignal(boolean high) {
        return !high;
    }

    /** Saved data loads with mouse control off, so the lock is off too; a client packet mirrors the server. */
    static boolean enabledAfterRead(boolean saved, boolean clientPacket) {
        // Example: a saved true loads as false from disk but stays true when it comes in a client
        // packet.
        return clientPacket && saved;
    }
}
