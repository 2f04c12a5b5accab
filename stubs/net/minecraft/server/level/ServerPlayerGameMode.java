// Stand-in for the host's class net.minecraft.server.level.ServerPlayerGameMode (Minecraft): what a player's clicks
// on blocks do on the server.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** The player breaks the block: the block hears of it, then the cell is emptied. */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        state.getBlock().playerWillDestroy(level, pos, state, player);
        return level.removeBlock(pos, false);
    }

    /** A right-click with stack on a block: the block's item use first, then its empty-hand use when it passes. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hitResult) {
        BlockState state = level.getBlockState(hitResult.getBlockPos());
        ItemInteractionResult result = state.useItemOn(stack, level, player, hand, hitResult);
        if (result.consumesAction()) {
            return result == ItemInteractionResult.SUCCESS ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        }
        if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
            InteractionResult used = state.useWithoutItem(level, player, hitResult);
            if (used.consumesAction()) {
                return used;
            }
        }
        return InteractionResult.PASS;
    }
}
