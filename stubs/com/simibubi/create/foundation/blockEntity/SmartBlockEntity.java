// Stand-in for the host's class com.simibubi.create.foundation.blockEntity.SmartBlockEntity (Create): a block entity
// that saves and syncs through write/read and ticks through tick(). As Create's, its first read of data or else its
// first tick in a level posts BlockEntityBehaviourEvent on NeoForge's game bus with its behaviours.
package com.simibubi.create.foundation.blockEntity;

import com.simibubi.create.api.event.BlockEntityBehaviourEvent;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;

public abstract class SmartBlockEntity extends BlockEntity {
    private final Map<BehaviourType<?>, BlockEntityBehaviour> behaviours = new LinkedHashMap<>();
    private boolean initialized;
    private boolean firstNbtRead = true;

    /** Built with the behaviours addBehaviours gives. */
    protected SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        List<BlockEntityBehaviour> list = new ArrayList<>();
        addBehaviours(list);
        list.forEach(behaviour -> behaviours.put(behaviour.getType(), behaviour));
    }

    /** The behaviours the block entity starts with. */
    public abstract void addBehaviours(List<BlockEntityBehaviour> behaviours);

    /** Adds a behaviour after construction (one per type); it is saved and read with the block entity. */
    public void attachBehaviourLate(BlockEntityBehaviour behaviour) {
        behaviours.put(behaviour.getType(), behaviour);
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntityBehaviour> T getBehaviour(BehaviourType<T> type) {
        return (T) behaviours.get(type);
    }

    /** Other mods attach their behaviours through the event, unless the first read already posted it. */
    public void initialize() {
        // Behaviours' initialize and a first lazy tick never run here; Create's runs both after
        // posting the event.
        if (firstNbtRead) {
            firstNbtRead = false;
            NeoForge.EVENT_BUS.post(new BlockEntityBehaviourEvent(this, behaviours));
        }
    }

    /**
     * Behaviours are never ticked here; Create's ticks each behaviour every tick and runs a
     * periodic lazy tick.
     */
    public void tick() {
        if (!initialized && level != null) {
            initialize();
            initialized = true;
        }
    }

    /** The block entity goes away (its block broken or replaced): every removal runs remove(). */
    @Override
    public void setRemoved() {
        super.setRemoved();
        remove();
    }

    /** Runs on every removal of the block entity. */
    public void remove() {
    }

    /** Runs when the block is broken or replaced, before the block entity goes; the block calls it. */
    public void destroy() {
    }

    /** The block entity stops being valid (removed or unloaded). */
    public void invalidate() {
    }

    public void onChunkUnloaded() {
    }

    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        behaviours.values().forEach(behaviour -> behaviour.write(tag, registries, clientPacket));
    }

    /** The first read posts the event first, so the behaviours attached read their data too. */
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        if (firstNbtRead) {
            firstNbtRead = false;
            NeoForge.EVENT_BUS.post(new BlockEntityBehaviourEvent(this, behaviours));
        }
        behaviours.values().forEach(behaviour -> behaviour.read(tag, registries, clientPacket));
    }

    /** Saving and loading go through write/read with clientPacket false. */
    @Override
    protected final void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        write(tag, registries, false);
    }

    @Override
    protected final void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        read(tag, registries, false);
    }

    /** The client form, write with clientPacket true. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        write(tag, registries, true);
        return tag;
    }

    /** Every block update brings the client form. */
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // No onDataPacket override here, so the packet's tag goes through NeoForge's default load
        // and reaches read with clientPacket false; Create's reads it with true.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** The client reads the client form, as a block update brings it. */
    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        read(tag, registries, true);
    }

    /** Sends the client form to the players tracking the block, through the level's block update. */
    public void sendData() {
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(getBlockPos(), getBlockState(), getBlockState(), 2 | 4 | 16);
        }
    }
}
