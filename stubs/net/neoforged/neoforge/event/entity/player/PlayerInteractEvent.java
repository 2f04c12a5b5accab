// Stand-in for the host's class net.neoforged.neoforge.event.entity.player.PlayerInteractEvent (NeoForge).
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends Event {
    private final Player player;
    private final InteractionHand hand;
    private final BlockPos pos;
    private final ItemStack stack;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos, ItemStack stack) {
        this.player = player;
        this.hand = hand;
        this.pos = pos;
        this.stack = stack;
    }

    public Player getEntity() {
        return player;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Level getLevel() {
        return player.level();
    }

    /** A player right-clicks a block; cancelling it stops the block's and the item's own use. */
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private InteractionResult cancellationResult = InteractionResult.PASS;

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, ItemStack stack) {
            super(player, hand, pos, stack);
        }

        public void setCancellationResult(InteractionResult result) {
            this.cancellationResult = result;
        }
    }
}
