/*
 * Gives each proxy block its block entity, ticks it through the entity's static tick, opens its
 * menu on use, and tells it when the block is removed so it can release its targets.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** The redstone proxy's block: holds the proxy, ticks it, and opens its editor. */
public class FlightControlRedstoneProxyBlock extends Block implements EntityBlock {
    public FlightControlRedstoneProxyBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FlightControlRedstoneProxyBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is offered only for the proxy's block entity type, so the cast always meets a
        // proxy. The proxy's tick then does nothing on the client.
        return type == PlatformHooks.REDSTONE_PROXY_BE_TYPE
                ? (tickLevel, pos, tickState, blockEntity) -> FlightControlRedstoneProxyBlockEntity.tick(
                        tickLevel, pos, tickState, (FlightControlRedstoneProxyBlockEntity) blockEntity)
                : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Only the server opens the menu, using the proxy as its MenuProvider. SUCCESS is returned
        // on both sides, even when no proxy is found.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof FlightControlRedstoneProxyBlockEntity proxy) {
            serverPlayer.openMenu(proxy);
        }
        return InteractionResult.SUCCESS;
    }

    /** A broken proxy lets go of its targets. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only when the block is replaced by a different block, not when the same block
        // changes state. It runs before super so the proxy can still be read.
        if (!state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof FlightControlRedstoneProxyBlockEntity proxy) {
            proxy.onBroken();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
