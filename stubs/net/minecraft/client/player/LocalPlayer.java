// Stand-in for the host's class net.minecraft.client.player.LocalPlayer (Minecraft): the client's own player.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    public LocalPlayer(Level level, UUID uuid) {
        super(level, uuid);
    }

    /**
     * The message is dropped, whereas the game's player shows it in chat or, with overlay, above
     * the hotbar.
     */
    @Override
    public void displayClientMessage(Component message, boolean overlay) {
    }

    /** The player closes the menu's screen; the server's player closes the menu with the same id. */
    @Override
    public void closeContainer() {
        ServerPlayer server = Connection.local().getPlayer();
        if (containerMenu != null && server.containerMenu != null
                && server.containerMenu.containerId == containerMenu.containerId) {
            server.doCloseContainer();
        }
        clientSideCloseContainer();
    }

    /** The menu and its screen close on the client. */
    public void clientSideCloseContainer() {
        super.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }
}
