/*
 * Guards block entity lookups so they never load chunks: a position counts as loaded only if the
 * level reports it and, on a server, the chunk is already in memory; get relies on that check and
 * also drops removed entities.
 */
package ace.flight.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Access helpers for loaded vanilla block entity data.
 */
public final class LoadedBlockEntityAccess {
    private LoadedBlockEntityAccess() {
    }

    public static boolean isChunkLoaded(@Nullable Level level, BlockPos pos) {
        if (level == null || !level.hasChunkAt(pos)) {
            return false;
        }

        // Non-server levels, such as client ones, rely on hasChunkAt alone.
        if (!(level instanceof ServerLevel serverLevel)) {
            return true;
        }

        return serverLevel.getChunkSource().getChunkNow(
                SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ())
        ) != null;
    }

    @Nullable
    public static BlockEntity get(@Nullable Level level, BlockPos pos) {
        if (!isChunkLoaded(level, pos)) {
            return null;
        }

        // level is non-null here because isChunkLoaded returned true.
        BlockEntity target = level.getBlockEntity(pos);
        return target == null || target.isRemoved() ? null : target;
    }
}
