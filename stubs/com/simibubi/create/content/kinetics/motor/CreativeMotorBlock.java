// Stand-in for the host's class com.simibubi.create.content.kinetics.motor.CreativeMotorBlock (Create): a motor whose
// shaft, along FACING, turns the kinetic block in front of it; taking the motor away stops that block. Placed, its
// shaft faces the kinetic block beside it that has a shaft toward it.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class CreativeMotorBlock extends Block implements EntityBlock {
    public CreativeMotorBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.FACING);
    }

    /**
     * As Create's: the shaft toward the one kinetic block beside (or the two on one axis) that has a shaft toward the
     * cell; with none, toward the player along its look.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction preferred = null;
        for (Direction side : Direction.values()) {
            BlockPos beside = context.getClickedPos().relative(side);
            BlockState state = context.getLevel().getBlockState(beside);
            if (state.getBlock() instanceof IRotate rotate
                    && rotate.hasShaftTowards(context.getLevel(), beside, state, side.getOpposite())) {
                if (preferred != null && preferred.getAxis() != side.getAxis()) {
                    preferred = null;
                    break;
                }
                preferred = side;
            }
        }
        // Sneaking is not read here; in Create a sneaking player skips the preferred side and the
        // motor faces along the look.
        return defaultBlockState().setValue(BlockStateProperties.FACING,
                preferred != null ? preferred : context.getNearestLookingDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CreativeMotorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        return (tickLevel, pos, tickState, blockEntity) -> ((CreativeMotorBlockEntity) blockEntity).tick();
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only the one block in front is stopped here; Create's takes the motor out of its whole
        // rotation network.
        KineticBlockEntity driven = CreativeMotorBlockEntity.driven(level, pos, state);
        if (newState.getBlock() != this && driven != null) {
            driven.setSpeed(0.0F);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
