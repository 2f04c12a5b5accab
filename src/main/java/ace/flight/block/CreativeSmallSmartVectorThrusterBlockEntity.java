/*
 * A small thruster block entity under its own creative type whose per-unit maximum thrust is
 * positive infinity rather than a finite cap.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The creative small thruster: unbounded thrust (see FCCThrustCapacity). */
public class CreativeSmallSmartVectorThrusterBlockEntity extends SmallSmartVectorThrusterBlockEntity {
    public CreativeSmallSmartVectorThrusterBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.CREATIVE_SMALL_SMART_VECTOR_THRUSTER_BE_TYPE, pos, state);
    }

    @Override
    protected float unitMaxThrust() {
        return Float.POSITIVE_INFINITY;
    }
}
