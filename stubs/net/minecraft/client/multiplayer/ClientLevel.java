// Stand-in for the host's class net.minecraft.client.multiplayer.ClientLevel (Minecraft): the client side of a
// dimension.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<LocalPlayer> players = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(true, dimension);
    }

    @Override
    public List<LocalPlayer> players() {
        return players;
    }
}
