/*
 * Keeps an editable copy of a redstone proxy's wireless frequencies as ghost slots, two per
 * channel, followed by the player's 27 main-inventory slots and 9 hotbar slots. A click on a ghost
 * slot writes an item kind straight into the draft array and never moves an item. frequencyDraft
 * pairs that array into one frequency per channel. prepareFrequencySnapshot must run before a
 * snapshot with the link table is built, because it tags the draft with the proxy id and revision
 * that frequencyDraftMatches checks later. The two-argument constructor leaves the block entity
 * null, which turns off snapshot preparation and the distance check.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyChannelInput;
import ace.flight.redstone.WirelessRedstoneFrequency;

import dev.ryanhcode.sable.Sable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The redstone proxy's editor menu. The wireless frequencies are edited here as ghost slots (two per
 * channel, holding a copy of an item's kind): the frequency draft, which the mappings payload
 * applies channel by channel. The draft belongs to the proxy id and revision of the snapshot it was
 * prepared for.
 */
public class FlightControlRedstoneProxyMenu extends AbstractContainerMenu {
    /**
     * Slot 2c holds channel c's first item and slot 2c+1 its second.
     */
    private static final int DRAFT_SLOTS = FlightControlRedstoneProxyBlockEntity.CHANNELS * 2;

    @Nullable
    private final FlightControlRedstoneProxyBlockEntity blockEntity;
    /**
     * Shared with the Draft container, so the ghost slots read and write this array directly;
     * after the constructor's fill it holds no nulls.
     */
    private final ItemStack[] draft = new ItemStack[DRAFT_SLOTS];
    /**
     * Stays null until a snapshot is prepared with a block entity, and frequencyDraftMatches is
     * false while it is null.
     */
    @Nullable
    private UUID draftProxyId;
    private long draftRevision;

    public FlightControlRedstoneProxyMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null);
    }

    public FlightControlRedstoneProxyMenu(int containerId, Inventory inventory,
            @Nullable FlightControlRedstoneProxyBlockEntity blockEntity) {
        super(PlatformHooks.REDSTONE_PROXY_MENU_TYPE, containerId);
        this.blockEntity = blockEntity;
        // Array elements start as null, and Draft.getItem returns them as they are, so they must
        // be filled first.
        Arrays.fill(draft, ItemStack.EMPTY);
        Container frequencies = new Draft();
        for (int slot = 0; slot < DRAFT_SLOTS; slot++) {
            // Two columns of ghost slots: slot 5 gets x = 8 + 1 * 18 = 26 and y = 20 + 2 * 18 =
            // 56, which is channel 2's second item.
            addSlot(new GhostSlot(frequencies, slot, 8 + slot % 2 * 18, 20 + slot / 2 * 18));
        }
        // Main inventory indices 9 to 35; for example row 1, column 0 is index 18 at y 202.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                addSlot(new Slot(inventory, 9 + row * 9 + column, 8 + column * 18, 184 + row * 18));
            }
        }
        // Hotbar indices 0 to 8 sit in one row at y 242.
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, 8 + column * 18, 242));
        }
    }

    @Nullable
    public FlightControlRedstoneProxyBlockEntity getServerBlockEntity() {
        return blockEntity;
    }

    public int channelCount() {
        return FlightControlRedstoneProxyBlockEntity.CHANNELS;
    }

    /** One frequency per channel, in channel order. */
    public List<WirelessRedstoneFrequency> frequencyDraft() {
        List<WirelessRedstoneFrequency> frequencies = new ArrayList<>();
        for (int channel = 0; channel < channelCount(); channel++) {
            // Ghost slots hold only single-item copies or EMPTY, so each frequency is built from
            // kinds and not from counts.
            frequencies.add(new WirelessRedstoneFrequency(draft[channel * 2], draft[channel * 2 + 1]));
        }
        return frequencies;
    }

    /** True when the draft was prepared for this proxy at this revision. */
    public boolean frequencyDraftMatches(UUID proxyId, long expectedRevision) {
        return draftProxyId != null && draftProxyId.equals(proxyId) && draftRevision == expectedRevision;
    }

    /**
     * Before a snapshot with the link table: a draft prepared for the proxy's current revision keeps
     * the player's edits, as does one the player's own link removal just outdated (updated); any other
     * draft is reloaded from the proxy's channels. The draft then belongs to the current revision.
     */
    public void prepareFrequencySnapshot(boolean includeLinkedEntries, boolean updated) {
        // Snapshots without the link table leave both the draft and its tag untouched.
        if (!includeLinkedEntries || blockEntity == null) {
            return;
        }
        // equals is false while draftProxyId is null, so the first snapshot always reloads. For
        // example, a draft at revision 4 with the proxy now at 5 is kept only when updated is
        // true.
        boolean keep = blockEntity.getProxyId().equals(draftProxyId)
                && (updated || draftRevision == blockEntity.getConfigurationRevision());
        if (!keep) {
            List<ProxyChannelInput> channels = blockEntity.getChannelInputs();
            for (int channel = 0; channel < channelCount(); channel++) {
                // Expects getChannelInputs to hold at least channelCount entries.
                draft[channel * 2] = kind(channels.get(channel).frequency().first());
                draft[channel * 2 + 1] = kind(channels.get(channel).frequency().second());
            }
        }
        // The tag is rewritten even when the draft is kept, so a draft kept through updated now
        // matches the new revision.
        draftProxyId = blockEntity.getProxyId();
        draftRevision = blockEntity.getConfigurationRevision();
    }

    /** A left click on a ghost slot copies the carried item's kind (an empty hand clears); any other click clears. */
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // The ghost slots were added first, so menu slot ids 0 to DRAFT_SLOTS - 1 equal draft
        // indices.
        if (slotId >= 0 && slotId < DRAFT_SLOTS) {
            ItemStack carried = getCarried();
            // A left click (PICKUP, button 0) while carrying 16 stone stores one stone and leaves
            // the carried stack as it was; a right click or shift-click clears the slot.
            draft[slotId] = clickType == ClickType.PICKUP && button == 0 ? kind(carried) : ItemStack.EMPTY;
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    /**
     * Keeps only the item type, as a new stack of one.
     */
    private static ItemStack kind(ItemStack stack) {
        return stack.isEmpty() ? ItemStack.EMPTY : new ItemStack(stack.getItem());
    }

    /**
     * Shift-clicking moves nothing, because an empty result ends the quick move.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // A menu without a block entity has no position to check, so it stays valid.
        if (blockEntity == null) {
            return true;
        }
        BlockPos pos = blockEntity.getBlockPos();
        // Valid only while this same block entity is still at its position and the player's eyes
        // are within 8 blocks of the block centre (64 is 8 squared), measured by the Sable helper
        // across sub-levels.
        return !blockEntity.isRemoved() && player.level().getBlockEntity(pos) == blockEntity
                && Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.getEyePosition(),
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    private final class Draft extends GhostContainer {
        @Override
        public int getContainerSize() {
            return DRAFT_SLOTS;
        }

        @Override
        public ItemStack getItem(int slot) {
            return draft[slot];
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            draft[slot] = stack;
        }

        /**
         * Follows the menu's own check.
         */
        @Override
        public boolean stillValid(Player player) {
            return FlightControlRedstoneProxyMenu.this.stillValid(player);
        }
    }
}
