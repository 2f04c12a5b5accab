/*
 * Block for the mouse flight controller. It creates a MouseFlightControllerBlockEntity and opens
 * whatever menu that block entity provides when used. It also routes every tick on both sides to
 * the static MouseFlightControllerBlockEntity.tick.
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

/** The mouse flight controller's block: it holds the controller, ticks it on both sides and opens its menu on use. */
public class MouseFlightControllerBlock extends Block implements EntityBlock, VerticalShaftBlock {
    public MouseFlightControllerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MouseFlightControllerBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        // Any block entity here that is a MenuProvider is opened; the client skips opening and
        // only reports SUCCESS.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof MenuProvider controller) {
            serverPlayer.openMenu(controller);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only for the controller's own block entity type, which makes the
        // cast in the lambda hold; any other type gets null and no ticker.
        return type == PlatformHooks.MOUSE_FLIGHT_CONTROLLER_BE_TYPE
                ? (tickLevel, pos, tickState, blockEntity) -> MouseFlightControllerBlockEntity.tick(
                        tickLevel, pos, tickState, (MouseFlightControllerBlockEntity) blockEntity)
                : null;
    }
}
