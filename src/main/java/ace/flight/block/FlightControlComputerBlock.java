/*
 * Block for both flight computer variants, picked by the creative flag given at construction:
 * newBlockEntity builds the matching block entity, use opens whichever menu provider stands at the
 * position, and getTicker hands out a server-only ticker chosen by block entity type.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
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

/**
 * The flight control computer's block (survival or creative): it holds the computer, ticks it on the
 * server and opens its menu on use.
 */
public class FlightControlComputerBlock extends Block implements EntityBlock {
    /**
     * Fixed per block instance, so the survival and creative variants need separate block
     * instances.
     */
    private final boolean creative;

    public FlightControlComputerBlock(Properties properties) {
        this(properties, false);
    }

    public FlightControlComputerBlock(Properties properties, boolean creative) {
        super(properties);
        this.creative = creative;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every placement of a given block instance builds the same kind of block entity.
        return creative ? new CreativeFlightControlComputerBlockEntity(pos, state)
                : new FlightControlComputerBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        // Only the server opens menus; the client skips this but still reports the use as handled.
        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof MenuProvider computer) {
            serverPlayer.openMenu(computer);
        }
        // SUCCESS on both sides, even when no menu provider stands at the position.
        return InteractionResult.SUCCESS;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker, so scanning, lease expiry and allocation only run on the server.
        if (level.isClientSide) return null;
        // The type, not the block's flag, decides the ticker, so each cast matches the block
        // entity the ticker is attached to.
        if (type == PlatformHooks.FLIGHT_CONTROL_COMPUTER_BE_TYPE) {
            return (tickLevel, pos, tickState, blockEntity) -> FlightControlComputerBlockEntity.tick(
                    tickLevel, pos, tickState, (FlightControlComputerBlockEntity) blockEntity);
        }
        // Creative computers tick through their own serverTick; any other type gets no ticker.
        return type == PlatformHooks.CREATIVE_FLIGHT_CONTROL_COMPUTER_BE_TYPE
                ? (tickLevel, pos, tickState, blockEntity) ->
                        ((CreativeFlightControlComputerBlockEntity) blockEntity).serverTick()
                : null;
    }
}
