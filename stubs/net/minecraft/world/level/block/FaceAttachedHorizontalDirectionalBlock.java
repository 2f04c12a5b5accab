// Stand-in for the host's class net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock (Minecraft): a
// block that hangs on the face of the block it was placed against (a floor, a wall or a ceiling), turned as the player
// faced on a floor or ceiling.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public abstract class FaceAttachedHorizontalDirectionalBlock extends Block {
    public static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    protected FaceAttachedHorizontalDirectionalBlock(Properties properties) {
        super(properties);
    }

    /** Hangs on the clicked face: on its top as on a floor, under it as on a ceiling, else on it as on a wall. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Takes only the clicked face and never checks canSurvive, whereas Minecraft's version
        // tries the player's nearest looking directions in turn and gives null when none can hold
        // it.
        Direction face = context.getClickedFace();
        if (face.getAxis() != Direction.Axis.Y) {
            return defaultBlockState().setValue(FACE, AttachFace.WALL).setValue(FACING, face);
        }
        return defaultBlockState().setValue(FACE, face == Direction.UP ? AttachFace.FLOOR : AttachFace.CEILING)
                .setValue(FACING, context.getHorizontalDirection());
    }
}
