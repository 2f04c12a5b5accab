package ace.flight.block;

import ace.flight.navigation.NavigationTerminalVisuals;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The navigation terminal. Its state shows the screen's animation frame, the progress bar and
 * whether the terminal is enabled; the block entity keeps them up to date. A profile item used on
 * it goes into the profile slot, sneaking with an empty hand takes the profile out, and an empty
 * hand opens the terminal's menu.
 */
public class NavigationTerminalBlock extends BaseEntityBlock {
    public static final MapCodec<NavigationTerminalBlock> CODEC = simpleCodec(NavigationTerminalBlock::new);
    public static final IntegerProperty ANIMATION_FRAME =
            IntegerProperty.create("animation_frame", 0, NavigationTerminalVisuals.FRAMES - 1);
    public static final IntegerProperty PROGRESS =
            IntegerProperty.create("progress", 0, NavigationTerminalVisuals.PROGRESS_STEPS);
    public static final BooleanProperty ENABLED = BooleanProperty.create("enabled");

    public NavigationTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(ANIMATION_FRAME, 0).setValue(PROGRESS, 0)
                .setValue(ENABLED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ANIMATION_FRAME, PROGRESS, ENABLED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NavigationTerminalBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (lvl, pos, st, be) -> {
            if (be instanceof NavigationTerminalBlockEntity terminal) {
                terminal.tick();
            }
        };
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        if (!NavigationProfileHolderBlockEntity.isProfileItem(stack)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof NavigationTerminalBlockEntity terminal) {
            terminal.insertProfile(serverPlayer, stack);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof NavigationTerminalBlockEntity terminal) {
            if (player.isShiftKeyDown() && terminal.hasNavigationProfile()) {
                terminal.ejectProfile(serverPlayer);
            } else {
                serverPlayer.openMenu(terminal);
            }
        }
        return InteractionResult.SUCCESS;
    }

    /** Breaking or replacing the block drops the held profile before the block entity goes. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof NavigationTerminalBlockEntity terminal) {
            terminal.destroy();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
