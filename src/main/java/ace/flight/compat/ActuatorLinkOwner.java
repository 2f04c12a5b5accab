/*
 * Tracks, per level, the actuators whose linked owner cannot currently be confirmed, and clears a
 * link once that has lasted the grace period. maintain is the per-tick entry point: it either
 * confirms the owner and drops any record, or records the first and the latest tick the owner was
 * missing. prune, forgetChunk, forgetLevel and reset only shrink the shared static map. That map
 * is a plain HashMap shared by every level.
 */
package ace.flight.compat;

import ace.flight.api.FlapBearingLinkHost;
import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Keeps an actuator's link to its owning computer valid. Actuators call maintain every server
 * tick; the loader's events drop this bookkeeping with chunks, levels and the server.
 */
public final class ActuatorLinkOwner {
    /**
     * An owner that stays missing this many ticks is gone and the link is dropped. A shorter gap,
     * such as a body's blocks being moved or a computer that has not yet rescanned its flaps,
     * keeps the link.
     */
    public static final long MISSING_OWNER_GRACE_TICKS = 40L;

    /**
     * since anchors the grace period; lastSeen is what prune uses to find actuators that stopped
     * calling maintain.
     */
    private record Missing(long since, long lastSeen) {
    }

    // Per server level: actuator position -> when its owner was first and last found missing.
    private static final Map<Level, Map<BlockPos, Missing>> MISSING = new HashMap<>();

    private ActuatorLinkOwner() {
    }

    /**
     * Server only. An unlinked actuator, or one whose owner's chunk is not loaded, is left alone,
     * so checking never loads a chunk. An owner that stays missing past the grace period, or a
     * computer that no longer lists this actuator, loses the link (which also notifies it).
     */
    public static void maintain(BlockEntity actuator) {
        Level level = actuator.getLevel();
        if (level == null || level.isClientSide || actuator.isRemoved()
                || !(actuator instanceof IFCCFlapBearing flap)) {
            return;
        }
        BlockPos pos = actuator.getBlockPos();
        BlockPos owner = flap.getFCCFlapBearingLinkedComputerPos();
        // An unloaded owner chunk is handled like a present owner and clears any pending record,
        // so the grace clock starts over once the chunk can be checked.
        if (owner == null || !level.hasChunkAt(owner) || ownerHolds(level.getBlockEntity(owner), pos)) {
            forget(level, pos);
            return;
        }
        long now = level.getGameTime();
        Map<BlockPos, Missing> missing = MISSING.computeIfAbsent(level, ignored -> new HashMap<>());
        Missing entry = missing.get(pos);
        // The first missing tick starts the clock, and later ticks keep that start. With a grace
        // of 40, an owner missing from tick 100 loses its link on the first maintain call at tick
        // 140 or later.
        long since = entry == null ? now : entry.since();
        if (now - since >= MISSING_OWNER_GRACE_TICKS) {
            forget(level, pos);
            flap.clearFCCFlapBearingLinked();
        } else {
            // immutable() keeps the stored key from changing if the caller's position is a mutable
            // one that gets reused.
            missing.put(pos.immutable(), new Missing(since, now));
        }
    }

    /** A computer holds the flaps it lists, a creative computer its decorative flaps, a mount any. */
    private static boolean ownerHolds(BlockEntity owner, BlockPos actuator) {
        if (owner == null || owner.isRemoved()) return false;
        if (owner instanceof FlapBearingLinkHost host) return host.hasFlapBearingAt(actuator);
        // This is checked after FlapBearingLinkHost, so an owner that is both is judged by its
        // flap list.
        if (owner instanceof CreativeFlapController.Host host) return host.getDecorativeFlaps().isBound(actuator);
        // Any swivel mount owner counts as holding the actuator; no list is consulted.
        return owner instanceof IFCCSwivelMount;
    }

    private static void forget(Level level, BlockPos pos) {
        Map<BlockPos, Missing> missing = MISSING.get(level);
        // Empty per-level maps are removed, so MISSING keeps no level key without entries.
        if (missing != null && missing.remove(pos) != null && missing.isEmpty()) {
            MISSING.remove(level);
        }
    }

    /** Drops entries of actuators that stopped checking in, such as removed ones. */
    public static void prune() {
        MISSING.entrySet().removeIf(levelEntry -> {
            long now = levelEntry.getKey().getGameTime();
            // The test is strictly greater than the grace: an entry last seen at tick 100 is
            // pruned from tick 141 on.
            levelEntry.getValue().values().removeIf(entry -> now - entry.lastSeen() > MISSING_OWNER_GRACE_TICKS);
            return levelEntry.getValue().isEmpty();
        });
    }

    public static void forgetChunk(Level level, ChunkPos chunk) {
        Map<BlockPos, Missing> missing = MISSING.get(level);
        if (missing != null) {
            // Each stored position is mapped to its chunk and compared; entries in other chunks
            // stay.
            missing.keySet().removeIf(pos -> new ChunkPos(pos).equals(chunk));
            if (missing.isEmpty()) MISSING.remove(level);
        }
    }

    public static void forgetLevel(Level level) {
        MISSING.remove(level);
    }

    public static void reset() {
        MISSING.clear();
    }
}
