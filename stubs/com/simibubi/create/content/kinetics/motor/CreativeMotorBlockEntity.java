// Stand-in for the host's class com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity (Create): the
// creative motor's source, at Create's default 16 RPM; each tick its network brings that speed to the kinetic block its
// shaft faces.
package com.simibubi.create.content.kinetics.motor;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class CreativeMotorBlockEntity extends KineticBlockEntity {
    public static final int DEFAULT_SPEED = 16;
    private static final BlockEntityType<CreativeMotorBlockEntity> TYPE =
            new BlockEntityType<>(CreativeMotorBlockEntity::new, Set.of());

    public CreativeMotorBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
        speed = DEFAULT_SPEED;
    }

    public float getGeneratedSpeed() {
        return DEFAULT_SPEED;
    }

    @Override
    public void tick() {
        super.tick();
        if (level != null && level.getBlockEntity(worldPosition.relative(getBlockState()
                .getValue(BlockStateProperties.FACING))) instanceof KineticBlockEntity driven) {
            driven.setSpeed(getGeneratedSpeed());
        }
    }
}
