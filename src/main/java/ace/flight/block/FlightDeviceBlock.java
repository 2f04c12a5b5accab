/*
 * Provides one block class for several devices by building each block entity through the supplier
 * passed to the constructor. The same ticker is returned for every level, side and type. An
 * attitude hold is ticked through its static method, any other SmartBlockEntity through its own
 * tick, and any other entity is not ticked. Used with an empty hand, the block opens the entity's
 * screen on the client only, and both sides report success.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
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

/**
 * The plain block of the attitude hold, the altitude hold, the couplers and the display devices:
 * it holds the block entity its factory makes and ticks it. Used with an empty hand, it opens the device's screen on
 * the client; the screen sends the device's settings payload.
 */
public class FlightDeviceBlock extends Block implements EntityBlock, VerticalShaftBlock {
    private final BlockEntityType.BlockEntitySupplier<? extends SmartBlockEntity> blockEntityFactory;

    public FlightDeviceBlock(Properties properties,
            BlockEntityType.BlockEntitySupplier<? extends SmartBlockEntity> blockEntityFactory) {
        super(properties);
        this.blockEntityFactory = blockEntityFactory;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return blockEntityFactory.create(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The lambda ignores the type argument and decides by the runtime class of the entity.
        return (tickLevel, pos, tickState, blockEntity) -> {
            if (blockEntity instanceof AttitudeHoldBlockEntity hold) {
                AttitudeHoldBlockEntity.tick(tickLevel, pos, tickState, hold);
            } else if (blockEntity instanceof SmartBlockEntity smart) {
                smart.tick();
            }
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The server side does nothing further and still returns SUCCESS.
        if (level.isClientSide) {
            PlatformHooks.openBlockEntityScreen(level.getBlockEntity(pos));
        }
        return InteractionResult.SUCCESS;
    }
}
