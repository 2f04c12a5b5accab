/*
 * Maps a block entity to the client-side sub-level that contains it, going through the Sable
 * helper.
 */
package ace.flight.neoforge.client;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Finds the client sub-level whose plot holds a block entity. */
final class ClientSubLevelResolver {
    private ClientSubLevelResolver() {
    }

    /** Null when the block entity has no level or sits in the plain world. */
    @Nullable
    static ClientSubLevel resolve(BlockEntity blockEntity) {
        // The pattern also fails when getContaining returns null or something that is not a
        // ClientSubLevel, and then the result is null.
        return Sable.HELPER.getContaining(blockEntity) instanceof ClientSubLevel body ? body : null;
    }
}
