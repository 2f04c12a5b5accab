/*
 * Maps any structure object to the UUID of its Sable sub-level, for keying state and for log
 * output.
 */
package ace.flight.physics;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** The stable identity of a physics structure (a Sable sub-level). */
public final class PhysicsStructureIdentity {
    private PhysicsStructureIdentity() {
    }

    /** Null for anything that is not a sub-level, such as a block in the plain world. */
    @Nullable
    public static UUID getUuid(@Nullable Object structure) {
        // instanceof is false for null, so a null structure also returns null.
        return structure instanceof SubLevel subLevel ? subLevel.getUniqueId() : null;
    }

    /** The id as logs show it, "none" without a structure. */
    public static String display(@Nullable Object structure) {
        UUID id = getUuid(structure);
        // A non-sub-level object shows as "none" too, the same as null.
        return id == null ? "none" : id.toString();
    }
}
