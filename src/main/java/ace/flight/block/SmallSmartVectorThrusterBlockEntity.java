/*
 * Small pan/tilt thruster whose nozzle is part of the block. It always counts as having a nozzle,
 * never offers a nozzle to install, and keeps its half angle at the fixed 90 degrees, which
 * loading leaves alone because hasFixedHalfAngle is true.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A small thruster on a pan/tilt mount. Its nozzle is built in and swings over the whole hemisphere, so its half angle
 * is fixed.
 */
public class SmallSmartVectorThrusterBlockEntity extends SmartVectorThrusterBlockEntity {
    public SmallSmartVectorThrusterBlockEntity(BlockPos pos, BlockState state) {
        this(PlatformHooks.SMALL_SMART_VECTOR_THRUSTER_BE_TYPE, pos, state);
    }

    /**
     * Used by variants such as the ion thruster to give their own type and keep the rest.
     */
    protected SmallSmartVectorThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Set after the base constructor and never clamped to 40, since getFCCThrustHalfAngleDeg
        // returns it raw for fixed-angle thrusters.
        this.halfAngleDeg = SMALL_HALF_ANGLE_DEG;
    }

    @Override
    protected float unitMaxThrust() {
        return 1500.0F;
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
        // Ignores hasNozzle, so a small thruster can fire as soon as it is placed.
        return true;
    }

    @Nullable
    @Override
    public SmartVectorThrusterBlockEntity nextNozzleInstallationTarget() {
        return null;
    }
}
