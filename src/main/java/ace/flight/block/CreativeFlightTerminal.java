/*
 * Lets a terminal that lives inside another block entity name that block entity as its host.
 */
package ace.flight.block;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A flight terminal embedded in another block entity (the creative computer). Lookups that depend
 * on placement, such as the containing sub-level, use the host instead of the terminal.
 */
public interface CreativeFlightTerminal {
    BlockEntity host();
}
