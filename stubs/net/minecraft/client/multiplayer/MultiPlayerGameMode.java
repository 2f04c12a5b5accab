// Stand-in for the host's class net.minecraft.client.multiplayer.MultiPlayerGameMode (Minecraft): the client's side of
// the player's actions. Each runs on the client's copy first, then reaches the server's player as the game's packet
// does: a click in a menu on the server's open menu, a click on a block or in the air on the server's game mode.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType,
            Player player) {
        if (player.containerMenu == null || player.containerMenu.containerId != containerId) {
            return;
        }
        player.containerMenu.clicked(slotId, mouseButton, clickType, player);
        // The server takes the click on the open menu with that id while the player can still use it.
        ServerPlayer server = Connection.local().getPlayer();
        AbstractContainerMenu menu = server.containerMenu;
        if (menu != null && menu.containerId == containerId && menu.stillValid(server)) {
            // The click is run directly, without the checks the game's server handler makes on the
            // menu's state id, the slot index's range or a spectator player.
            menu.clicked(slotId, mouseButton, clickType, server);
            menu.broadcastChanges();
        }
    }

    /** A right-click on a block: the client's use on its copy, then the server's; the client's result. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult result) {
        InteractionResult used = performUseItemOn(player, hand, result);
        ServerPlayer server = sendMovement(player);
        server.gameMode.useItemOn(server, server.level(), server.getItemInHand(hand), hand, result);
        // As the server's handler of the click: the clicked block and the one beside its face go back to the client.
        server.connection.sendBlockUpdate(server.level(), result.getBlockPos());
        server.connection.sendBlockUpdate(server.level(), result.getBlockPos().relative(result.getDirection()));
        return used;
    }

    /** The client's copy of the click, as the server's game mode takes it (NeoForge's click event first). */
    private InteractionResult performUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hitResult) {
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(
                new PlayerInteractEvent.RightClickBlock(player, hand, hitResult.getBlockPos(), hitResult));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        Level level = player.level();
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = level.getBlockState(hitResult.getBlockPos());
        // Unlike the game, a sneaking player still uses the block first, and neither
        // onItemUseFirst nor the event's use-block and use-item settings are consulted.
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
        // The game skips this when the stack is empty or on cooldown, and restores the stack's
        // count in creative; here useOn always runs.
        return stack.useOn(new UseOnContext(player, hand, hitResult));
    }

    /** A right-click in the air: the item's use on the client, then on the server. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // No cooldown check or RightClickItem event comes first, unlike the game's client.
        InteractionResultHolder<ItemStack> used = stack.use(player.level(), player, hand);
        if (used.getObject() != stack) {
            player.setItemInHand(hand, used.getObject());
        }
        ServerPlayer server = sendMovement(player);
        server.gameMode.useItem(server, server.level(), server.getItemInHand(hand), hand);
        return used.getResult();
    }

    /** What the client's movement packets bring before a click: where the player looks and whether it sneaks. */
    private static ServerPlayer sendMovement(Player player) {
        ServerPlayer server = Connection.local().getPlayer();
        server.setYRot(player.getYRot());
        server.setXRot(player.getXRot());
        server.setShiftKeyDown(player.isShiftKeyDown());
        return server;
    }

    /** The stand-in's player breaks a block at once: the server breaks it and the client hears of it. */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        return Connection.local().getPlayer().gameMode.destroyBlock(pos);
    }
}
