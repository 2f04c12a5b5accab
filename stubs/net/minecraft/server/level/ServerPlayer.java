// Stand-in for the host's class net.minecraft.server.level.ServerPlayer (Minecraft): a player on the server, with the
// connection to its client.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final Connection connection;

    public ServerPlayer(ServerLevel level, UUID uuid) {
        super(level, uuid);
        this.connection = new Connection(this);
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
