/*
 * Defines an integrated sail block in one of several tiers. It copies another block's look and
 * carries an IntegratedSailBlockEntity. Its plane faces the face it was placed against. Placement
 * writes FACING, texture connection compares FACING with the neighbour, and use without an item
 * opens the block entity as a menu on the server.
 */
package ace.flight.block;

import com.simibubi.create.content.decoration.copycat.CopycatBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The copycat integrated sail of one tier (1 to 3); FACING is the normal of the sail plane. Using a block on it makes
 * that block its material, as Create's copycats do; using it otherwise opens its settings.
 */
public class IntegratedSailBlock extends CopycatBlock implements EntityBlock {
    /**
     * Fixed per registered block; the block entity reads it through tier() and falls back to 1
     * when its block is not a sail.
     */
    private final int tier;

    public IntegratedSailBlock(Properties properties, int tier) {
        super(properties);
        this.tier = tier;
        // FACING needs a default because the state definition adds it; UP keeps the plane
        // horizontal until placement sets the real face.
        registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.FACING, Direction.UP));
    }

    public int tier() {
        return tier;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face becomes the normal, so a sail put on a floor faces UP and one put
        // against a wall faces out of that wall.
        return defaultBlockState().setValue(BlockStateProperties.FACING, context.getClickedFace());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new IntegratedSailBlockEntity(pos, state);
    }

    /** Sails side by side in one plane wear one continuous material. */
    @Override
    public boolean canConnectTexturesToward(BlockAndTintGetter reader, BlockPos fromPos, BlockPos toPos,
            BlockState state) {
        BlockState other = reader.getBlockState(toPos);
        // Both checks are needed: a different block never connects, and an equal sail turned
        // another way lies in a crossing plane.
        return other.is(this)
                && other.getValue(BlockStateProperties.FACING) == state.getValue(BlockStateProperties.FACING);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        // Only a server player opens the menu; the client skips this and still reports SUCCESS, so
        // the click counts as handled on both sides.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof IntegratedSailBlockEntity sail) {
            serverPlayer.openMenu(sail);
        }
        return InteractionResult.SUCCESS;
    }
}
