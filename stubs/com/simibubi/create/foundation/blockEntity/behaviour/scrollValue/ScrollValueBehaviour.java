// Stand-in for the host's class com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour
// (Create): an int setting on a block, changed by scrolling; each change runs the callback.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;

import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public class ScrollValueBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<ScrollValueBehaviour> TYPE = new BehaviourType<>();

    protected final Component label;
    protected final ValueBoxTransform slotPositioning;
    protected int value;
    protected Consumer<Integer> callback = value -> { };

    public ScrollValueBehaviour(Component label, SmartBlockEntity be, ValueBoxTransform slot) {
        super(be);
        this.label = label;
        this.slotPositioning = slot;
    }

    public ScrollValueBehaviour withCallback(Consumer<Integer> valueCallback) {
        callback = valueCallback;
        return this;
    }

    public int getValue() {
        return value;
    }

    /** A new value is kept, the block entity marked changed and synced, and the callback run. */
    public void setValue(int value) {
        // No clamp here: Create first clamps the value to the behaviour's bounds, while this stub
        // keeps any int.
        if (value == this.value) return;
        this.value = value;
        callback.accept(value);
        blockEntity.setChanged();
        blockEntity.sendData();
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putInt("ScrollValue", value);
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        value = tag.getInt("ScrollValue");
    }
}
