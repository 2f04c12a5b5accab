/*
 * The arrester device block keeps a six-way FACING set at placement and creates an
 * ArresterDeviceBlockEntity for its position. On the server, each tick of that entity goes to
 * ArresterWires.tick. An empty-handed click opens the entity's settings menu for the clicking
 * player.
 */
package ace.flight.neoforge.arrester;

import ace.flight.platform.PlatformHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

/** The arrester wire device block; FACING is the way its wire runs. A click opens its settings. */
public class ArresterDeviceBlock extends Block implements EntityBlock {
    public ArresterDeviceBlock(Properties properties) {
        super(properties);
        // NORTH applies whenever a state is made without a placement context.
        registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.FACING);
    }

    /** The wire runs the way the placing player looks. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Up and down are possible too, since FACING covers all six directions.
        return defaultBlockState().setValue(BlockStateProperties.FACING, context.getNearestLookingDirection());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ArresterDeviceBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, and none for another block entity type. The type check makes
        // every ticked entity an arrester device, which the cast relies on.
        return level.isClientSide || type != PlatformHooks.ARRESTER_DEVICE_BE_TYPE ? null
                : (tickLevel, pos, tickState, device) -> ArresterWires.tick(tickLevel, pos, tickState,
                        (ArresterDeviceBlockEntity) device);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        // The menu opens only on the server for a real arrester entity. SUCCESS is still returned
        // on both sides, so the click is consumed either way.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof ArresterDeviceBlockEntity device) {
            serverPlayer.openMenu(device);
        }
        return InteractionResult.SUCCESS;
    }
}
