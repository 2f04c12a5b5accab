/*
 * Connects server-side game events to ActuatorLinkOwner. Its stored links are pruned after every
 * server tick, forgotten per chunk or per level as those unload, and cleared entirely when the
 * server stops. register must be called once for any of these listeners to exist.
 */
package ace.flight.neoforge;

import ace.flight.compat.ActuatorLinkOwner;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Keeps actuator links to their flight computers valid as chunks and levels come and go. */
final class ActuatorLinkMaintenance {
    private ActuatorLinkMaintenance() {
    }

    static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> ActuatorLinkOwner.prune());
        NeoForge.EVENT_BUS.addListener(ActuatorLinkMaintenance::onChunkUnload);
        NeoForge.EVENT_BUS.addListener(ActuatorLinkMaintenance::onLevelUnload);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> ActuatorLinkOwner.reset());
    }

    private static void onChunkUnload(ChunkEvent.Unload event) {
        // Only server-side unloads of full LevelChunks are passed on; client levels and other
        // chunk types are ignored.
        if (event.getLevel() instanceof Level level && !level.isClientSide
                && event.getChunk() instanceof LevelChunk chunk) {
            ActuatorLinkOwner.forgetChunk(level, chunk.getPos());
        }
    }

    private static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof Level level && !level.isClientSide) {
            ActuatorLinkOwner.forgetLevel(level);
        }
    }
}
