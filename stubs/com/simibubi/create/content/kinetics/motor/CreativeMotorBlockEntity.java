// Stand-in for the host's class com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity (Create): the
// creative motor's source, at Create's default 16 RPM; each tick its network brings that speed to the kinetic block its
// shaft faces, when that block has a shaft toward it.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jetbrains.annotations.Nullable;

public class CreativeMotorBlockEntity extends KineticBlockEntity {
    public static final int DEFAULT_SPEED = 16;
    /**
     * This type is not registered and lists no valid blocks, unlike Create's motor type from its
     * registry.
     */
    private static final BlockEntityType<CreativeMotorBlockEntity> TYPE =
            new BlockEntityType<>(CreativeMotorBlockEntity::new, Set.of());

    public CreativeMotorBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
        speed = DEFAULT_SPEED;
    }

    /**
     * Always 16 here; Create's returns a scroll value the player sets, between the negative and
     * positive configured maximum speed.
     */
    public float getGeneratedSpeed() {
        return DEFAULT_SPEED;
    }

    @Override
    public void tick() {
        super.tick();
        KineticBlockEntity driven = driven(level, worldPosition, getBlockState());
        if (driven != null) {
            driven.setSpeed(getGeneratedSpeed());
        }
    }

    /** The kinetic block the motor's shaft turns: the one in front whose block has a shaft toward the motor. */
    @Nullable
    static KineticBlockEntity driven(@Nullable Level level, BlockPos pos, BlockState motor) {
        Direction facing = motor.getValue(BlockStateProperties.FACING);
        BlockPos front = pos.relative(facing);
        BlockState state = level == null ? null : level.getBlockState(front);
        return state != null && state.getBlock() instanceof IRotate rotate
                && rotate.hasShaftTowards(level, front, state, facing.getOpposite())
                && level.getBlockEntity(front) instanceof KineticBlockEntity kinetic ? kinetic : null;
    }
}
