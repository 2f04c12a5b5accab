/*
 * The side that owns flap links: it can be asked whether it holds a flap and told to forget one,
 * keyed by the flap's position.
 */
package ace.flight.api;

import net.minecraft.core.BlockPos;

/** The owner side of a flap bearing link: it lists its flaps and is told when one drops its link. */
public interface FlapBearingLinkHost {
    void removeFlapBearingAt(BlockPos flapPos);

    boolean hasFlapBearingAt(BlockPos flapPos);
}
