/*
 * Pairs a target offset with an action id; NONE is the empty pairing.
 */
package ace.flight.redstone;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;

/** Binds one proxy input (a face or a wireless channel) to an action of the target at an offset from the proxy. */
public record FaceAssignment(@Nullable BlockPos targetOffset, String actionId) {
    public static final FaceAssignment NONE = new FaceAssignment(null, "");

    public boolean hasAssignment() {
        // Needs both parts, so NONE, with a null offset and an empty id, gives false.
        return targetOffset != null && actionId != null && !actionId.isEmpty();
    }
}
