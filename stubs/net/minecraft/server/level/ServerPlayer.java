// Stand-in for the host's class net.minecraft.server.level.ServerPlayer (Minecraft): a player on the server, with the
// connection to its client.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    public final Connection connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private int containerCounter;

    public ServerPlayer(ServerLevel level, UUID uuid) {
        super(level, uuid);
        this.connection = new Connection(this);
    }

    /** Opens the provider's menu under the next container id (1..100); empty when it gives none. */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != null) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        // As the game's, the client is told to open the menu's screen, then gets every data slot.
        connection.openScreen(menu, provider.getDisplayName());
        return OptionalInt.of(containerCounter);
    }

    /** The server closes the open menu and tells the client, whose screen closes with it. */
    @Override
    public void closeContainer() {
        connection.sendContainerClose();
        doCloseContainer();
    }

    /** The menu closes on the server only, as when the client closed it. */
    public void doCloseContainer() {
        // The menu's removed hook never runs here, unlike Minecraft, where it gives a carried
        // stack back to the player and the open menu falls back to the inventory menu.
        super.closeContainer();
    }

    /**
     * The player's part of each server tick: the open menu sends what changed and closes once the player may no longer
     * use it; the client gets the inventory's changes and the position. As the server's chunk map keeps them, the
     * chunks within 2 chunks of the player are loaded.
     */
    public void doTick() {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                level().getChunkAt(new BlockPos((int) Math.floor(position().x) + 16 * dx, 0,
                        (int) Math.floor(position().z) + 16 * dz));
            }
        }
        if (containerMenu != null) {
            containerMenu.broadcastChanges();
            if (!containerMenu.stillValid(this)) {
                closeContainer();
            }
        }
        connection.sendPlayerUpdates();
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** The client shows it; the stand-in's client keeps it. */
    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        connection.receivedMessages().add(message);
    }
}
