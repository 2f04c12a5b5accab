/*
 * Fixes a kinetic block's rotation axis to vertical: shafts connect only through the up and down
 * faces, and the rotation axis is Y for every block state.
 */
package ace.flight.block;

import com.simibubi.create.content.kinetics.base.IRotate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** A kinetic device's block: it takes its rotation through a shaft from below or above. */
interface VerticalShaftBlock extends IRotate {
    @Override
    default boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // UP and DOWN both have axis Y, so either end takes a shaft; the four side faces never do.
        return face.getAxis() == Direction.Axis.Y;
    }

    @Override
    default Direction.Axis getRotationAxis(BlockState state) {
        return Direction.Axis.Y;
    }
}
