// Stand-in for the host's class net.minecraft.client.multiplayer.MultiPlayerGameMode (Minecraft): the client's side of
// the player's actions. A click in a menu runs on the client's copy of the menu and reaches the server's menu, as the
// game's container click packet does.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        if (player.containerMenu == null || player.containerMenu.containerId != containerId) {
            return;
        }
        player.containerMenu.clicked(slotId, mouseButton, clickType, player);
        // The server takes the click on the open menu with that id while the player can still use it.
        ServerPlayer server = Connection.local().getPlayer();
        AbstractContainerMenu menu = server.containerMenu;
        if (menu != null && menu.containerId == containerId && menu.stillValid(server)) {
            menu.clicked(slotId, mouseButton, clickType, server);
            menu.broadcastChanges();
        }
    }
}
