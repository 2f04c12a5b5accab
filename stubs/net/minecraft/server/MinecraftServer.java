// Stand-in for the host's class net.minecraft.server.MinecraftServer (Minecraft): runs server ticks over its levels.
package net.minecraft.server;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final List<ServerLevel> levels = new ArrayList<>();
    private int tickCount;

    public void addLevel(ServerLevel level) {
        levels.add(level);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableList(levels);
    }

    public PlayerList getPlayerList() {
        // A fresh PlayerList on each call, unlike the game's server, which keeps one.
        return new PlayerList(this);
    }

    private final Thread serverThread = Thread.currentThread();

    /** True on the thread that made the server, which runs its ticks. */
    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public int getTickCount() {
        return tickCount;
    }

    /**
     * One server tick: Pre, each level's block entities then Sable's physics step of its bodies, the players' ticks,
     * Post; then the local client, when it plays on this server, ticks once.
     */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels) {
            level.tickBlockEntities();
            SubLevelContainer.getContainer(level).tick();
        }
        for (ServerLevel level : levels) {
            level.players().forEach(ServerPlayer::doTick);
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        Minecraft client = Minecraft.getInstance();
        // The game ticks its client in the client's own loop; here the server's tick drives it.
        if (client.getConnection() != null && client.getConnection().getPlayer().serverLevel().getServer() == this) {
            client.tick();
        }
    }
}
