// Stand-in for the host's class com.simibubi.create.content.kinetics.base.KineticBlockEntity (Create): a block entity
// in a rotation network, with a speed and an overstress flag.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {
    protected float speed;
    protected boolean overStressed;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public float getSpeed() {
        return overStressed ? 0.0F : speed;
    }

    /** The network sets the speed when the block joins or the source changes. */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Adds the overstress warning when the network is overstressed. */
    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        if (!overStressed) {
            return false;
        }
        tooltip.add(Component.translatable("create.gui.stressometer.overstressed"));
        return true;
    }
}
