/*
 * Lists what AFN code needs from a computer: its identity and level as a block entity, the three
 * broadcast flags, and a revision-checked setter for each flag. A caller reads
 * getAfnConfigRevision and passes that value to a setter. If another write was accepted in
 * between, the revision has already moved on, and the setter returns false without applying
 * anything.
 */
package ace.flight.compat.afn;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.Level;

/**
 * A flight control computer (survival or creative) that broadcasts its position on AFN. Its own
 * menu provider opens the main computer menu. Each setter takes the config revision the client
 * saw and is refused (returns false) when that revision is stale.
 */
public interface FccAfnHost extends MenuProvider {
    boolean isRemoved();

    Level getLevel();

    BlockPos getBlockPos();

    /** The revision a write must name; each accepted write advances it. */
    long getAfnConfigRevision();

    boolean isAfnBroadcastEnabled();

    boolean isAfnBroadcastPose();

    boolean isAfnBroadcastInfiniteRange();

    boolean applyAfnBroadcastEnabled(long expectedConfigRevision, boolean enabled);

    /** Whether the broadcast carries the craft's orientation as well as its position. */
    boolean applyAfnBroadcastPose(long expectedConfigRevision, boolean pose);

    /** The player is the one who authorizes long range with AFN. */
    boolean applyAfnBroadcastInfiniteRange(long expectedConfigRevision, boolean infiniteRange, ServerPlayer player);
}
