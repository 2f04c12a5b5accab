// Stand-in for the host's class com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour (Create): a
// part of a smart block entity, saved and synced with it.
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public abstract class BlockEntityBehaviour {
    public SmartBlockEntity blockEntity;

    protected BlockEntityBehaviour(SmartBlockEntity be) {
        this.blockEntity = be;
    }

    public abstract BehaviourType<?> getType();

    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }

    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }
}
