/*
 * Forwards use, sneak-use and removal of the block to its NavigationProfileHolderBlockEntity,
 * which owns the profile slot and every change to it. A held profile item goes to insertProfile. A
 * sneaking player with an empty hand gets ejectProfile, and any other empty-hand use opens the
 * entity's menu. These act only for a ServerPlayer, and the ticker keeps the entity's own tick
 * running on both sides.
 */
package ace.flight.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A block whose block entity holds a navigation profile. A profile item used on it goes into the
 * slot, sneaking with an empty hand takes the profile out, and an empty hand opens the menu.
 */
public abstract class NavigationProfileHolderBlock extends BaseEntityBlock {
    protected NavigationProfileHolderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The same ticker serves client and server; the entity's tick decides for itself what runs
        // on which side.
        return (lvl, pos, st, be) -> {
            if (be instanceof NavigationProfileHolderBlockEntity holder) {
                holder.tick();
            }
        };
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        if (!NavigationProfileHolderBlockEntity.isProfileItem(stack)) {
            // Any other item falls back to useWithoutItem, so it opens the menu or ejects like an
            // empty hand.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // Only the server changes the slot; the client still answers with success, so the use is
        // consumed on both sides.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof NavigationProfileHolderBlockEntity holder) {
            holder.insertProfile(serverPlayer, stack);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof NavigationProfileHolderBlockEntity holder) {
            // Sneaking at an empty slot opens the menu instead of doing nothing.
            if (player.isShiftKeyDown() && holder.hasNavigationProfile()) {
                holder.ejectProfile(serverPlayer);
            } else {
                serverPlayer.openMenu(holder);
            }
        }
        return InteractionResult.SUCCESS;
    }

    /** Breaking or replacing the block drops the held profile before the block entity goes. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A change of state only, such as a new animation frame on the terminal, keeps the same
        // block and must not drop the profile.
        if (!state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof NavigationProfileHolderBlockEntity holder) {
            holder.destroy();
        }
        // Runs after the drop, so the block entity still exists while destroy pops its item.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
