/*
 * Detects, on the server only, whether the block at a block entity's position no longer matches
 * that entity's block, which means its block is being replaced or broken.
 */
package ace.flight.util;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockEntityRemovalUtil {
    private BlockEntityRemovalUtil() {
    }

    public static boolean isBlockBeingRemoved(BlockEntity blockEntity) {
        Level level = blockEntity.getLevel();
        if (level == null || level.isClientSide) return false;
        try {
            if (!LoadedBlockEntityAccess.isChunkLoaded(level, blockEntity.getBlockPos())) return false;
            BlockState currentState = level.getBlockState(blockEntity.getBlockPos());
            // Compares block types, not full states, so a property change on the same block is not
            // treated as removal.
            return !currentState.is(blockEntity.getBlockState().getBlock());
        } catch (Throwable ignored) {
            // Any failure counts as not removed.
            return false;
        }
    }
}
