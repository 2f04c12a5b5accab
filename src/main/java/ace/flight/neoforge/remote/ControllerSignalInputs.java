/*
 * Keeps a server-side table of channel power levels, by world and then by hub position, that
 * callers fill through update and read as immutable snapshots through signals. Each stored power
 * lies in 1..15, because a power of zero or below removes the entry instead of storing it. Emptied
 * hub and world maps are pruned, so a world with no powered channels has no entry at all. Entries
 * can be dropped for one hub, for every hub in one chunk, or for a whole world when it unloads.
 */
package ace.flight.neoforge.remote;

import ace.flight.remote.RemoteInput;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class ControllerSignalInputs {
    public static final ControllerSignalInputs ADVANCED = new ControllerSignalInputs();
    public static final ControllerSignalInputs FIRE_CONTROL = new ControllerSignalInputs();

    /**
     * World keys are held weakly, so a Level that is no longer referenced elsewhere can still be
     * collected even if clearWorld is never called.
     */
    private final Map<Level, Map<BlockPos, Map<String, Integer>>> worlds = new WeakHashMap<>();

    ControllerSignalInputs() {
    }

    public void update(Level level, BlockPos hub, String channel, int power) {
        // Client worlds, null arguments and channel names that are neither advanced keys nor
        // wireless keys are ignored, so only known channels ever reach the table.
        if (level == null || level.isClientSide || hub == null || channel == null || !RemoteInput.ADVANCED_KEYS.contains(channel) && !RemoteInput.wirelessKey(channel))
            return;
        Map<BlockPos, Map<String, Integer>> byHub = worlds.get(level);
        // A release deletes the channel and prunes empty parents, so signals never reports a
        // channel at zero.
        if (power <= 0) {
            if (byHub == null)
                return;
            Map<String, Integer> byKey = byHub.get(hub);
            if (byKey == null)
                return;
            byKey.remove(channel);
            if (byKey.isEmpty())
                byHub.remove(hub);
            if (byHub.isEmpty())
                worlds.remove(level);
            return;
        }
        // The key is made immutable because a mutable BlockPos changed after insertion would no
        // longer hash to its slot; a power of 20 is stored as 15.
        worlds.computeIfAbsent(level, ignored -> new HashMap<>()).computeIfAbsent(hub.immutable(), ignored -> new HashMap<>()).put(channel, Math.clamp(power, 0, 15));
    }

    public Map<String, Integer> signals(Level level, BlockPos hub) {
        Map<BlockPos, Map<String, Integer>> byHub = worlds.get(level);
        Map<String, Integer> byKey = byHub == null ? null : byHub.get(hub);
        // A copy is returned, so callers cannot change the table, and an unknown world or hub
        // yields an empty map.
        return byKey == null ? Map.of() : Map.copyOf(byKey);
    }

    public void clear(Level level, BlockPos hub) {
        Map<BlockPos, Map<String, Integer>> byHub = worlds.get(level);
        if (byHub == null)
            return;
        byHub.remove(hub);
        if (byHub.isEmpty())
            worlds.remove(level);
    }

    public void clearChunk(Level level, ChunkPos chunk) {
        Map<BlockPos, Map<String, Integer>> byHub = worlds.get(level);
        if (byHub == null)
            return;
        // An arithmetic shift by 4 gives the chunk coordinate, so x = 17 maps to chunk 1 and x =
        // -1 maps to chunk -1.
        byHub.keySet().removeIf(pos -> pos.getX() >> 4 == chunk.x && pos.getZ() >> 4 == chunk.z);
        if (byHub.isEmpty())
            worlds.remove(level);
    }

    public void clearWorld(Level level) {
        worlds.remove(level);
    }
}
