package ace.flight.block;

import ace.flight.platform.PlatformHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The creative small thruster: unbounded thrust (see FCCThrustCapacity). */
public class CreativeSmallSmartVectorThrusterBlockEntity extends SmartVectorThrusterBlockEntity {
    public CreativeSmallSmartVectorThrusterBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.CREATIVE_SMALL_SMART_VECTOR_THRUSTER_BE_TYPE, pos, state);
        this.halfAngleDeg = SMALL_HALF_ANGLE_DEG;
    }

    @Override
    protected float unitMaxThrust() {
        return Float.POSITIVE_INFINITY;
    }

    @Override
    public boolean supportsSmallIdleNozzleAngles() {
        return true;
    }

    @Override
    public boolean hasFixedHalfAngle() {
        return true;
    }

    @Override
    public boolean hasNozzleForThrust() {
        return true;
    }

    @Nullable
    @Override
    public SmartVectorThrusterBlockEntity nextNozzleInstallationTarget() {
        return null;
    }
}
