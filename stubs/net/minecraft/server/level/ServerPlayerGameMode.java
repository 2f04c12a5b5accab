// Stand-in for the host's class net.minecraft.server.level.ServerPlayerGameMode (Minecraft): what a player's clicks
// on blocks do on the server.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** The player breaks the block: the block hears of it, the cell is emptied, and outside creative mode it drops. */
    public boolean destroyBlock(BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        // No break event, tool wear or correct-tool check happens here, unlike Minecraft, where
        // the held item wears and the block drops only when the tool may harvest it.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        state.getBlock().playerWillDestroy(level, pos, state, player);
        boolean removed = level.removeBlock(pos, false);
        if (removed && !player.getAbilities().instabuild) {
            state.getBlock().playerDestroy(level, player, pos, state, blockEntity,
                    player.getItemInHand(InteractionHand.MAIN_HAND).copy());
        }
        return removed;
    }

    /**
     * A right-click with stack on a block, as NeoForge's: the click event first (cancelled, its result is the click's),
     * then the block's item use, its empty-hand use when that passes, then the item's own use on the block.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            BlockHitResult hitResult) {
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, hand, hitResult.getBlockPos(), hitResult));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        // Sneaking never skips the block's own use here, unlike Minecraft, where a sneaking player
        // holding an item goes straight to the item's use.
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
        return stack.useOn(new UseOnContext(player, hand, hitResult));
    }

    /** The player uses the stack in the air; the stack the use leaves goes into the hand. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        InteractionResultHolder<ItemStack> result = stack.use(level, player, hand);
        if (result.getObject() != stack) {
            player.setItemInHand(hand, result.getObject());
        }
        return result.getResult();
    }
}
