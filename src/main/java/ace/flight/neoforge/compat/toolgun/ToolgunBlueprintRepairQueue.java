/*
 * Keeps a per-level set of pasted block positions and drains it every server tick. repair returns
 * true for a position that needs no more work, and removeIf drops it; false keeps it queued until
 * the block's chunk and its computer's chunk are loaded. enqueue fills the queue, a level unload
 * empties that level's share, and register must be called to attach both listeners.
 */
package ace.flight.neoforge.compat.toolgun;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.WrenchContributor;
import ace.flight.block.FlightControlComputerBlockEntity;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Repairs flight computer links after a toolgun blueprint paste. A pasted controller or flap
 * bearing keeps its link to a computer that may not be loaded (or pasted) yet; each server tick the
 * queued blocks whose linked computer is loaded are joined to it again, or set free when no
 * computer stands there or it refuses them.
 */
public final class ToolgunBlueprintRepairQueue {
    /**
     * A concurrent map and concurrent key sets let enqueue add positions while the tick is
     * iterating over them.
     */
    private static final Map<Level, Set<BlockPos>> PENDING = new ConcurrentHashMap<>();

    private ToolgunBlueprintRepairQueue() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ToolgunBlueprintRepairQueue::onServerTick);
        NeoForge.EVENT_BUS.addListener(ToolgunBlueprintRepairQueue::onLevelUnload);
    }

    /** Queues a block a blueprint paste placed; no paste hook in this tree calls it (see the README). */
    public static void enqueue(Level level, BlockPos pos) {
        if (!level.isClientSide) {
            // immutable copies a mutable position, so later reuse of the caller's object cannot
            // change the queued key. Client levels are never queued.
            PENDING.computeIfAbsent(level, key -> ConcurrentHashMap.newKeySet()).add(pos.immutable());
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        PENDING.forEach((level, queued) -> queued.removeIf(pos -> repair(level, pos)));
    }

    private static void onLevelUnload(LevelEvent.Unload event) {
        // Dropping an unloaded level's queue stops the map from holding on to that level.
        PENDING.remove(event.getLevel());
    }

    /** True when the block needs nothing more; false while it or its computer is not loaded. */
    private static boolean repair(Level level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) {
            return false;
        }
        BlockEntity pasted = level.getBlockEntity(pos);
        // A block that is neither a controller nor a flap bearing, such as one replaced since the
        // paste, has no link and is dropped.
        BlockPos computerPos = pasted instanceof WrenchContributor controller ? controller.getLinkedComputerPos()
                : pasted instanceof IFCCFlapBearing flap ? flap.getFCCFlapBearingLinkedComputerPos() : null;
        if (computerPos == null) {
            return true;
        }
        if (!level.hasChunkAt(computerPos)) {
            return false;
        }
        boolean computer = level.getBlockEntity(computerPos) instanceof FlightControlComputerBlockEntity;
        if (pasted instanceof WrenchContributor controller) {
            // A controller is relinked explicitly. If no computer stands there, or linkController
            // refuses it, its link is cleared so it does not point at a computer that will not
            // drive it.
            if (!computer
                    || !((FlightControlComputerBlockEntity) level.getBlockEntity(computerPos)).linkController(pos)) {
                controller.clearLinkedComputer();
            }
        } else if (!computer) {
            // A flap bearing of a computer that stands there is taken up by that computer's own scan.
            ((IFCCFlapBearing) pasted).clearFCCFlapBearingLinked();
        }
        return true;
    }
}
