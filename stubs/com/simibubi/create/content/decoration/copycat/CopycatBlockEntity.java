// Stand-in for the host's class com.simibubi.create.content.decoration.copycat.CopycatBlockEntity (Create): a block
// entity that wears another block's look (its material).
package com.simibubi.create.content.decoration.copycat;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class CopycatBlockEntity extends SmartBlockEntity {
    public CopycatBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** The stand-in applies no material, so the base look stays. */
    public boolean hasCustomMaterial() {
        return false;
    }
}
