/*
 * Small gimballed thruster that behaves in every way like the small vector thruster, but with its
 * own block entity type and a lower thrust per engine.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The small ion thruster: the small pan/tilt thruster with a weaker drive. */
public class SmallSmartVectorIonThrusterBlockEntity extends SmallSmartVectorThrusterBlockEntity {
    public SmallSmartVectorIonThrusterBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.SMALL_SMART_VECTOR_ION_THRUSTER_BE_TYPE, pos, state);
    }

    @Override
    protected float unitMaxThrust() {
        // A third of the small thruster's 1500.
        return 500.0F;
    }
}
