/*
 * Lets a forward indicator set a controller's body-forward facing. By default, the facing counts
 * as locked for exactly as long as a link exists.
 */
package ace.flight.block;

import ace.flight.control.BodyForwardFacing;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * A controller whose body-forward facing a forward indicator block can supply. While an indicator
 * is linked, the facing follows it and the controller's own setting is locked.
 */
public interface ForwardIndicatorLinkTarget {
    /** The indicator at indicatorPos supplies facing; a null position unlinks it. */
    void setForwardIndicatorLink(@Nullable BlockPos indicatorPos, BodyForwardFacing facing);

    boolean hasForwardIndicatorLink();

    /**
     * Implementers may override this to lock for other reasons.
     */
    default boolean isForwardDirectionLocked() {
        return hasForwardIndicatorLink();
    }
}
