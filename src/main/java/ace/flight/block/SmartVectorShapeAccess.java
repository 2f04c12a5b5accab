/*
 * Looks up block states and block entities only in chunks that are already available, so shape
 * queries from SmartVectorEngineExtensionBlock return null instead of triggering chunk loading.
 */
package ace.flight.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LightChunk;

import org.jetbrains.annotations.Nullable;

final class SmartVectorShapeAccess {
    private SmartVectorShapeAccess() {
    }

    @Nullable
    static BlockState blockState(final BlockGetter getter, final BlockPos pos) {
        final ChunkAccess chunk = chunk(getter, pos);
        return chunk == null ? null : chunk.getBlockState(pos);
    }

    @Nullable
    static BlockEntity blockEntity(final BlockGetter getter, final BlockPos pos) {
        final ChunkAccess chunk = chunk(getter, pos);
        // Consults only a full LevelChunk and reads its block entity map directly rather than
        // creating a block entity.
        return chunk instanceof LevelChunk loaded ? loaded.getBlockEntities().get(pos) : null;
    }

    // Returns only already-loaded chunks, never forcing a load.
    @Nullable
    private static ChunkAccess chunk(final BlockGetter getter, final BlockPos pos) {
        // Converts block coordinates to chunk coordinates; for example, x = -1 lies in chunk -1
        // and x = 16 in chunk 1.
        final int x = SectionPos.blockToSectionCoord(pos.getX());
        final int z = SectionPos.blockToSectionCoord(pos.getZ());
        // getChunkNow returns null unless the chunk is already loaded.
        if (getter instanceof ServerLevel server) return server.getChunkSource().getChunkNow(x, z);
        if (getter instanceof Level level && level.isClientSide) {
            // On the client, the lighting view is used and kept only if it is a ChunkAccess.
            final LightChunk loaded = level.getChunkSource().getChunkForLighting(x, z);
            return loaded instanceof ChunkAccess chunk ? chunk : null;
        }
        // A getter that is itself a chunk is used only when it covers the requested column.
        if (getter instanceof ChunkAccess chunk && chunk.getPos().x == x && chunk.getPos().z == z) return chunk;
        return null;
    }
}
