// Stand-in for the host's class com.simibubi.create.content.kinetics.motor.CreativeMotorBlock (Create): a source of
// rotation whose shaft points out of its FACING side. Create's kinetic network is not here: the motor turns only the
// kinetic block its shaft touches, and breaking the motor stops it.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class CreativeMotorBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    private static final BlockEntityType<CreativeMotorBlockEntity> TYPE = new BlockEntityType<>(
            (pos, state) -> new CreativeMotorBlockEntity(CreativeMotorBlock.TYPE, pos, state), Set.of());

    public CreativeMotorBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return TYPE.create(pos, state);
    }

    /** Each tick the motor keeps the block on its shaft turning at its speed. */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return level.isClientSide ? null : (tickLevel, pos, tickState, motor) -> turn(tickLevel, pos, tickState,
                ((CreativeMotorBlockEntity) motor).getGeneratedSpeed());
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock())) {
            turn(level, pos, state, 0.0F);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    private static void turn(Level level, BlockPos pos, BlockState state, float speed) {
        if (level.getBlockEntity(pos.relative(state.getValue(FACING))) instanceof KineticBlockEntity kinetic) {
            kinetic.setSpeed(speed);
        }
    }
}
