package ace.flight.block;

import ace.flight.platform.PlatformHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The small ion thruster: the small pan/tilt thruster with a weaker drive. */
public class SmallSmartVectorIonThrusterBlockEntity extends SmartVectorThrusterBlockEntity {
    public SmallSmartVectorIonThrusterBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.SMALL_SMART_VECTOR_ION_THRUSTER_BE_TYPE, pos, state);
        this.halfAngleDeg = SMALL_HALF_ANGLE_DEG;
    }

    @Override
    protected float unitMaxThrust() {
        return 500.0F;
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
