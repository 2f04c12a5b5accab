// Stand-in for the host's class net.minecraft.world.level.Level (Minecraft): holds block states and block entities by
// position in loaded chunks, and ticks the tickers the blocks give.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(
            ResourceKey.<Level>createRegistryKey(ResourceLocation.withDefaultNamespace("dimension")),
            ResourceLocation.withDefaultNamespace("overworld"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private final Map<BlockEntity, Runnable> tickers = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();

    protected Level(boolean isClientSide, ResourceKey<Level> dimension) {
        this.isClientSide = isClientSide;
        this.dimension = dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return chunks.containsKey(new ChunkPos(pos));
    }

    @Nullable
    protected LevelChunk loadedChunk(int x, int z) {
        return chunks.get(new ChunkPos(x, z));
    }

    /** Loads (creates) the chunk holding pos. */
    public LevelChunk getChunkAt(BlockPos pos) {
        return chunks.computeIfAbsent(new ChunkPos(pos), chunkPos -> new LevelChunk(this, chunkPos));
    }

    /** Drops a loaded chunk after posting its unload; its block entities stop ticking. */
    public void unloadChunk(ChunkPos pos) {
        LevelChunk chunk = chunks.get(pos);
        if (chunk != null) {
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
            chunks.remove(pos);
            chunk.getBlockEntities().values().forEach(tickers::remove);
        }
    }

    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunks.get(new ChunkPos(pos));
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /**
     * Sets the state, loading the chunk. A changed block drops the old block entity and, for an
     * entity block, creates the new one and its ticker.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunk chunk = getChunkAt(pos);
        BlockState previous = chunk.setBlockState(pos, state);
        if (previous == state) {
            return false;
        }
        if (previous.getBlock() != state.getBlock()) {
            BlockEntity old = chunk.getBlockEntities().remove(pos);
            if (old != null) {
                old.setRemoved();
                tickers.remove(old);
            }
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(pos.immutable(), state);
                if (created != null) {
                    setBlockEntity(created);
                }
            }
        } else if (chunk.getBlockEntities().get(pos) instanceof BlockEntity current) {
            current.setBlockState(state);
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        LevelChunk chunk = getChunkAt(blockEntity.getBlockPos());
        BlockEntity previous = chunk.getBlockEntities().put(blockEntity.getBlockPos(), blockEntity);
        if (previous != null && previous != blockEntity) {
            previous.setRemoved();
            tickers.remove(previous);
        }
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        Runnable ticker = tickerFor(blockEntity);
        if (ticker != null) {
            tickers.put(blockEntity, ticker);
        }
    }

    @SuppressWarnings("unchecked")
    @Nullable
    private <T extends BlockEntity> Runnable tickerFor(T blockEntity) {
        BlockState state = blockEntity.getBlockState();
        if (!(state.getBlock() instanceof EntityBlock entityBlock)) {
            return null;
        }
        BlockEntityTicker<T> ticker = entityBlock.getTicker(this, state, (BlockEntityType<T>) blockEntity.getType());
        return ticker == null ? null
                : () -> ticker.tick(this, blockEntity.getBlockPos(), blockEntity.getBlockState(), blockEntity);
    }

    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(new ChunkPos(pos));
        return chunk == null ? null : chunk.getBlockEntities().get(pos);
    }

    /** Runs each live block entity's ticker once, in placement order. */
    public void tickBlockEntities() {
        for (var entry : new ArrayList<>(tickers.entrySet())) {
            if (!entry.getKey().isRemoved() && tickers.containsKey(entry.getKey())) {
                entry.getValue().run();
            }
        }
    }

    /** No spawn protection or world border in the stand-in. */
    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    public abstract List<? extends Player> players();
}
