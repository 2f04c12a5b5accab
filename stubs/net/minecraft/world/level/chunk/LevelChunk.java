// Stand-in for the host's class net.minecraft.world.level.chunk.LevelChunk (Minecraft): the block states and block
// entities of one loaded 16x16 column.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** Returns the previous state. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        // Minecraft's returns null when the state is unchanged and also updates block entities;
        // this always returns the prior state, air if none.
        BlockState previous = state.is(Blocks.AIR) ? states.remove(pos) : states.put(pos.immutable(), state);
        return previous == null ? Blocks.AIR.defaultBlockState() : previous;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public java.util.Set<BlockPos> getBlockEntitiesPos() {
        return java.util.Set.copyOf(blockEntities.keySet());
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }
}
