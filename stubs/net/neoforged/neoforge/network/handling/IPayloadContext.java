// Stand-in for the host's interface net.neoforged.neoforge.network.handling.IPayloadContext (NeoForge).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sending player on the server, the local player on the client. */
    Player player();

    PacketFlow flow();

    /** Runs the work on the main thread; the stand-in's handlers already run there. */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
