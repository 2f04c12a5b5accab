// Stand-in for the host's class com.simibubi.create.api.event.BlockEntityBehaviourEvent (Create): posted on the game
// bus by a smart block entity's first read or else first tick, with its behaviours, so other mods can attach theirs.
package com.simibubi.create.api.event;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

public class BlockEntityBehaviourEvent extends Event {
    private final SmartBlockEntity smartBlockEntity;
    private final Map<BehaviourType<?>, BlockEntityBehaviour> behaviours;

    public BlockEntityBehaviourEvent(SmartBlockEntity blockEntity,
            Map<BehaviourType<?>, BlockEntityBehaviour> behaviours) {
        this.smartBlockEntity = blockEntity;
        this.behaviours = behaviours;
    }

    /** Runs the action when the block entity being built is of the given type. */
    @SuppressWarnings("unchecked")
    public <T extends SmartBlockEntity> void forType(BlockEntityType<T> type, Consumer<T> action) {
        if (smartBlockEntity.getType() == type) action.accept((T) smartBlockEntity);
    }

    public void attach(BlockEntityBehaviour behaviour) {
        behaviours.put(behaviour.getType(), behaviour);
    }
}
