/*
 * Keeps one navigation profile item and the decoded view of it that the rest of the flight code
 * reads. Changing the item through setProfileItem only marks the slot as pending.
 * observeProfileSlot later decodes it, compares the result with the last snapshot and, on a real
 * change, moves the generation on and calls onProfileSlotSnapshotChanged. Player actions observe
 * at once. Loads and other changes are observed on the next server tick. The item is written to
 * disk but never to client syncs.
 */
package ace.flight.block;

import ace.flight.navigation.NavigationProfileCodec;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileFingerprint;
import ace.flight.navigation.NavigationProfileSlotSnapshot;
import ace.flight.platform.PlatformHooks;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity with one slot for a navigation profile item. What the slot holds is decoded into
 * a {@link NavigationProfileSlotSnapshot}; each change of the decoded content gets the next slot
 * generation and is reported to {@link #onProfileSlotSnapshotChanged}.
 */
public abstract class NavigationProfileHolderBlockEntity extends SmartBlockEntity implements MenuProvider {
    /** Key of the encoded profile in the profile item's custom data; an item without it is unconfigured. */
    public static final String PROFILE_DATA_KEY = "NavigationProfile";
    /**
     * NBT key of the held item in the saved block entity data.
     */
    private static final String TAG_PROFILE_ITEM = "NavigationProfileItem";

    private ItemStack profileItem = ItemStack.EMPTY;
    /**
     * A new entity starts at generation 0 with status EMPTY, the same result decode gives for an
     * empty slot.
     */
    private NavigationProfileSlotSnapshot profileSlotSnapshot = decode(0L, ItemStack.EMPTY);
    /** Set when the item changed and the snapshot was not worked out again yet. */
    private boolean slotObservationPending;

    protected NavigationProfileHolderBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Uses none of Create's block entity behaviours.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public NavigationProfileSlotSnapshot getProfileSlotSnapshot() {
        return profileSlotSnapshot;
    }

    public long getSlotGeneration() {
        return profileSlotSnapshot.slotGeneration();
    }

    public boolean hasNavigationProfile() {
        // True for any held item, whatever its decoded status, so an invalid or unconfigured
        // profile can still be ejected.
        return !profileItem.isEmpty();
    }

    /** The held item itself; change it through {@link #setProfileItem}. */
    protected ItemStack getProfileItem() {
        return profileItem;
    }

    public static boolean isProfileItem(ItemStack stack) {
        // While the profile item is not registered, no stack counts as a profile.
        return PlatformHooks.NAVIGATION_PROFILE_ITEM != null && stack.is(PlatformHooks.NAVIGATION_PROFILE_ITEM);
    }

    /**
     * Decodes the slot again. Only a change of status, profile version or reason moves the slot
     * generation on and is reported; the same profile put back keeps its generation.
     */
    public void observeProfileSlot() {
        slotObservationPending = false;
        NavigationProfileSlotSnapshot previous = profileSlotSnapshot;
        // Decoded first under the old generation, so that the comparison below looks only at
        // content. Example: a valid profile at generation 3 swapped for an identical one stays at
        // 3, while emptying the slot gives EMPTY at 4.
        NavigationProfileSlotSnapshot current = decode(previous.slotGeneration(), profileItem);
        // Fingerprints and reasons compare by equals, so two definitions with the same fingerprint
        // count as the same profile.
        if (current.status() == previous.status() && current.fingerprint().equals(previous.fingerprint())
                && current.reason().equals(previous.reason())) {
            return;
        }
        // Decoded again because the snapshot holds its generation.
        profileSlotSnapshot = decode(previous.slotGeneration() + 1L, profileItem);
        onProfileSlotSnapshotChanged(previous, profileSlotSnapshot);
    }

    /**
     * A player puts one profile item from the stack into the slot; a profile held before is ejected
     * onto the block. Creative players keep their item.
     */
    public void insertProfile(ServerPlayer player, ItemStack stack) {
        if (!isProfileItem(stack)) {
            return;
        }
        // The copy is made before shrinking; a stack that shrinks from one to zero would otherwise
        // leave nothing to insert.
        ItemStack inserted = stack.copyWithCount(1);
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        // The old item must be popped before setProfileItem overwrites the only reference to it.
        ejectProfileItem();
        setProfileItem(inserted);
        // One observation covers the eject and the insert together, so the in-between EMPTY state
        // is never reported.
        onProfileSlotInteraction(player);
    }

    /** A player takes the held profile out; it is ejected onto the block. */
    public void ejectProfile(ServerPlayer player) {
        if (!hasNavigationProfile()) {
            return;
        }
        ejectProfileItem();
        onProfileSlotInteraction(player);
    }

    /** Replaces the held item; the snapshot follows at the next observation (at the latest on the next tick). */
    protected void setProfileItem(ItemStack stack) {
        // Normalises every empty stack to the shared EMPTY instance.
        profileItem = stack.isEmpty() ? ItemStack.EMPTY : stack;
        slotObservationPending = true;
        setChanged();
    }

    private void ejectProfileItem() {
        if (profileItem.isEmpty()) {
            return;
        }
        // On a client the item is only cleared from the slot and nothing is spawned.
        if (level != null && !level.isClientSide) {
            Block.popResource(level, worldPosition, profileItem);
        }
        setProfileItem(ItemStack.EMPTY);
    }

    /** A player used the slot; by default the slot is observed at once. */
    protected void onProfileSlotInteraction(ServerPlayer player) {
        // Subclasses may override this to defer or add to the observation.
        observeProfileSlot();
    }

    /** The decoded slot changed; previous and current carry consecutive generations. */
    protected void onProfileSlotSnapshotChanged(NavigationProfileSlotSnapshot previous,
            NavigationProfileSlotSnapshot current) {
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server decodes and reports; a client never clears the pending flag.
        if (slotObservationPending && level != null && !level.isClientSide) {
            observeProfileSlot();
        }
    }

    /** The item is saved to disk only; clients get no slot content. */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean sync) {
        super.write(tag, registries, sync);
        // Sync packets leave the item out, and read ignores the item on sync, so a client never
        // learns what the slot holds.
        if (!sync && !profileItem.isEmpty()) {
            tag.put(TAG_PROFILE_ITEM, profileItem.saveOptional(registries));
        }
    }

    /** A loaded item is observed on the first server tick, so the hooks run with a level. */
    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean sync) {
        super.read(tag, registries, sync);
        if (!sync) {
            // A missing or non-compound entry loads as an empty slot.
            profileItem = tag.contains(TAG_PROFILE_ITEM, Tag.TAG_COMPOUND)
                    ? ItemStack.parseOptional(registries, tag.getCompound(TAG_PROFILE_ITEM))
                    : ItemStack.EMPTY;
            // The level may not be set yet during load, so decoding waits for tick, where the
            // level is checked.
            slotObservationPending = true;
        }
    }

    /** The block is broken or replaced: the held profile drops. */
    @Override
    public void destroy() {
        // Ejected while the entity is still in the level, so popResource still has a level and
        // position.
        ejectProfileItem();
        super.destroy();
    }

    /**
     * Checks run from cheapest to costliest, and the first failure gives the status and reason.
     * The order is empty slot, wrong item, no profile data, then the codec's own failure.
     */
    private static NavigationProfileSlotSnapshot decode(long generation, ItemStack stack) {
        if (stack.isEmpty()) {
            return unusable(generation, NavigationProfileSlotSnapshot.Status.EMPTY, "no_profile");
        }
        if (!isProfileItem(stack)) {
            return unusable(generation, NavigationProfileSlotSnapshot.Status.INVALID, "not_a_profile");
        }
        // Works on a copy of the custom data, so the item's component is never changed.
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!data.contains(PROFILE_DATA_KEY, Tag.TAG_COMPOUND)) {
            return unusable(generation, NavigationProfileSlotSnapshot.Status.UNCONFIGURED, "unconfigured_profile");
        }
        NavigationProfileCodec.Result result = NavigationProfileCodec.decode(data.getCompound(PROFILE_DATA_KEY));
        if (result.definition().isEmpty()) {
            // The codec's own reason is passed through for an invalid profile.
            return unusable(generation, NavigationProfileSlotSnapshot.Status.INVALID, result.reason());
        }
        NavigationProfileDefinition definition = result.definition().get();
        // Only a valid profile carries a definition and fingerprint, and its reason is empty; the
        // comparison in observeProfileSlot relies on both.
        return new NavigationProfileSlotSnapshot(generation, NavigationProfileSlotSnapshot.Status.VALID,
                Optional.of(definition), Optional.of(NavigationProfileFingerprint.of(definition)), "");
    }

    private static NavigationProfileSlotSnapshot unusable(long generation, NavigationProfileSlotSnapshot.Status status,
            String reason) {
        return new NavigationProfileSlotSnapshot(generation, status, Optional.empty(), Optional.empty(), reason);
    }
}
