/*
 * Turns a right click on a block with a calculator into a CalculatorItem.record call on the
 * server, and shows the returned id on the action bar. register adds the single listener to the
 * game event bus.
 */
package ace.flight.neoforge;

import ace.flight.item.CalculatorItem;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Clicks with the calculator: a click on a block records it. */
final class CalculatorInteractions {
    private CalculatorInteractions() {
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener(CalculatorInteractions::onRightClickBlock);
    }

    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getItemStack().getItem() instanceof CalculatorItem) || event.getEntity().isSpectator()) {
            return;
        }
        if (!event.getLevel().isClientSide) {
            int id = CalculatorItem.record(event.getItemStack(), event.getLevel(), event.getPos());
            event.getEntity().displayClientMessage(
                    Component.translatable("item.create_flight_control.calculator.recorded", id), true);
        }
        // The click is cancelled on both client and server with SUCCESS, so the clicked block's
        // own use does not run and the click counts as handled.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }
}
