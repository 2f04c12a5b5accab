// Stand-in for the host's class net.minecraft.world.level.block.Block (Minecraft).
package net.minecraft.world.level.block;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.MapCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    public static final int UPDATE_CLIENTS = 2;
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        this.defaultState = stateDefinition.any();
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    /** A box in pixels (sixteenths of a block). */
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Shapes.box(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    /** Null refuses the placement. */
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Returns the state untouched, without the break particles and game event that Minecraft's
        // playerWillDestroy sends.
        return state;
    }

    /**
     * The block's drops, as its loot table in the data packs gives them: one stack of each item entry of each pool (the
     * stand-in reads item entries only; a block without a table drops nothing), popped at the cell.
     */
    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity,
            @Nullable Entity entity, ItemStack tool) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        // Reads the loot table as a JSON file from the class path and pops one stack per
        // minecraft:item entry, ignoring rolls, conditions, functions, tool and entity, whereas
        // Minecraft evaluates the table through its loot system.
        InputStream table = id == null ? null : Block.class.getClassLoader().getResourceAsStream(
                "data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json");
        if (level.isClientSide || table == null) {
            return;
        }
        try (Reader reader = new InputStreamReader(table, StandardCharsets.UTF_8)) {
            for (JsonElement pool : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("pools")) {
                for (JsonElement entry : pool.getAsJsonObject().getAsJsonArray("entries")) {
                    if (entry.getAsJsonObject().get("type").getAsString().equals("minecraft:item")) {
                        popResource(level, pos, new ItemStack(BuiltInRegistries.ITEM.get(
                                ResourceLocation.parse(entry.getAsJsonObject().get("name").getAsString()))));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A player broke the block (not in creative mode): it drops what its loot table gives. */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state,
            @Nullable BlockEntity blockEntity, ItemStack tool) {
        // Only drops here; Minecraft's playerDestroy also awards the mined statistic and adds food
        // exhaustion.
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    /** Drops the stack as an item entity at the cell's centre. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (!level.isClientSide && !stack.isEmpty()) {
            // Exactly at the centre, with no random offset and no doTileDrops game rule check,
            // both of which Minecraft's popResource applies.
            level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        }
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    /** block.namespace.path from the block's registry id. */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }
}
