// Stand-in for the host's class net.minecraft.server.level.ServerLevel (Minecraft): the server side of a dimension.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerLevel extends Level {
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final List<ServerPlayer> players = new ArrayList<>();
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
        server.addLevel(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    LevelChunk chunkNow(int chunkX, int chunkZ) {
        return loadedChunk(chunkX, chunkZ);
    }

    @Override
    public List<ServerPlayer> players() {
        return Collections.unmodifiableList(players);
    }

    /** The players in the level get the block and its block entity's update tag. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // Every player in the level gets the update at once here, unlike Minecraft, which queues
        // the change and sends it on the next tick only to players who see that chunk.
        for (ServerPlayer player : players) {
            player.connection.sendBlockUpdate(this, pos);
        }
    }

    /** A player joins this level. */
    public void addNewPlayer(ServerPlayer player) {
        players.add(player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        players.remove(player);
    }
}
