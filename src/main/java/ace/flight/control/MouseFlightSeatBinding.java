/*
 * Stores a bound seat's offset from its controller as an x, y, z int array under one key, reads it
 * back, and removes the key when the seat is unbound.
 */
package ace.flight.control;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/** NBT of the seat a mouse flight controller is bound to, kept as an offset from the controller. */
public final class MouseFlightSeatBinding {
    private static final String KEY = "mouseSeatOffset";

    private MouseFlightSeatBinding() {
    }

    /** No offset writes nothing and drops an offset the tag held. */
    public static void write(CompoundTag tag, @Nullable BlockPos seatOffset) {
        if (seatOffset == null) {
            tag.remove(KEY);
            return;
        }
        // Stored as x, y, z in that order, which read relies on.
        tag.putIntArray(KEY, new int[] {seatOffset.getX(), seatOffset.getY(), seatOffset.getZ()});
    }

    /** A missing or malformed entry reads as unbound. */
    @Nullable
    public static BlockPos read(CompoundTag tag) {
        int[] offset = tag.getIntArray(KEY);
        // getIntArray gives an empty array for a missing key, so the length check turns both a
        // missing entry and a wrong-sized one into null.
        return offset.length == 3 ? new BlockPos(offset[0], offset[1], offset[2]) : null;
    }
}
