// Stand-in for the host's class net.minecraft.world.level.Level (Minecraft): holds block states and block entities by
// position in loaded chunks, and ticks the tickers the blocks give.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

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
    private long gameTime;
    private final List<Entity> entities = new ArrayList<>();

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

    /** The height of the sea; the stand-in world has the usual one. */
    public int getSeaLevel() {
        return 63;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return chunks.containsKey(new ChunkPos(pos));
    }

    public boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    @Nullable
    protected LevelChunk loadedChunk(int x, int z) {
        return chunks.get(new ChunkPos(x, z));
    }

    /** Loads (creates) the chunk holding pos. */
    public LevelChunk getChunkAt(BlockPos pos) {
        return chunks.computeIfAbsent(new ChunkPos(pos), chunkPos -> new LevelChunk(this, chunkPos));
    }

    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = chunks.get(new ChunkPos(pos));
        // An unloaded chunk reads as air here; Minecraft's level loads the chunk for the read.
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /**
     * Sets the state, loading the chunk. On the server the old state hears of every change
     * (onRemove, which drops the block entity when the block changes); a new entity block gets its
     * block entity and ticker; with flag 2 the clients hear of the change.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        LevelChunk chunk = getChunkAt(pos);
        BlockState previous = chunk.setBlockState(pos, state);
        if (previous == state) {
            return false;
        }
        if (!isClientSide) {
            previous.onRemove(this, pos, state, false);
        }
        if (previous.getBlock() != state.getBlock()) {
            removeBlockEntity(pos);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(pos.immutable(), state);
                if (created != null) {
                    setBlockEntity(created);
                }
            }
        } else if (chunk.getBlockEntities().get(pos) instanceof BlockEntity current) {
            current.setBlockState(state);
        }
        // Unlike Minecraft, onPlace never runs on the new state, and neither neighbour nor shape
        // updates are made for flag 1.
        if (!isClientSide && (flags & 2) != 0) {
            sendBlockUpdated(pos, previous, state, flags);
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // isMoving is ignored and the cell always becomes air here; Minecraft leaves the fluid's
        // block behind, so a waterlogged block turns to water.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Breaks the block as the game does, dropping what its loot table gives when asked to. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity entity) {
        // No break particles, sound or game event follow here, unlike Minecraft.
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock) {
            Block.dropResources(state, this, pos, getBlockEntity(pos), entity, ItemStack.EMPTY);
        }
        return removeBlock(pos, false);
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(new ChunkPos(pos));
        BlockEntity old = chunk == null ? null : chunk.getBlockEntities().remove(pos);
        if (old != null) {
            old.setRemoved();
            tickers.remove(old);
        }
    }

    /** Tells clients to re-render the block and read its block entity's update tag; a server level sends it. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public ChunkSource getChunkSource() {
        return new ChunkSource() {
            @Override
            public LevelChunk getChunkForLighting(int chunkX, int chunkZ) {
                return loadedChunk(chunkX, chunkZ);
            }
        };
    }

    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        // An entity counts here when its position lies in the box; Minecraft tests whether its
        // bounding box meets the box.
        return entities.stream().filter(type::isInstance).map(type::cast)
                .filter(entity -> area.contains(entity.position())).toList();
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        // Stored even when the cell's block takes no block entity; Minecraft's chunk refuses that
        // with a warning.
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

    /** Whether any neighbour sends power into pos. */
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (getSignal(pos.relative(direction), direction) > 0) return true;
        }
        return false;
    }

    /** The power the block at pos sends towards the block it was reached from, going in direction. */
    public int getSignal(BlockPos pos, Direction direction) {
        // Only the block's own signal counts here; Minecraft also counts power conducted through a
        // solid block.
        return getBlockState(pos).getSignal(this, pos, direction);
    }

    public long getGameTime() {
        return gameTime;
    }

    /** Runs each live block entity's ticker once, in placement order; one game tick passes. */
    public void tickBlockEntities() {
        // Game time advances here too; in Minecraft the level's time tick does that apart from
        // block entity ticking.
        gameTime++;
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
