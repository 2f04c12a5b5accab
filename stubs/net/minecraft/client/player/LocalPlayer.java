// Stand-in for the host's class net.minecraft.client.player.LocalPlayer (Minecraft): the client's own player.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    public LocalPlayer(Level level, UUID uuid) {
        super(level, uuid);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
    }
}
