/*
 * Owns the container behind the ghost slots and the current page, and builds the menu's slot list.
 * Edits happen in click: page turns set page, and clicks on shown ghost slots write into the
 * frequencies container, whose setChanged sets edited. broadcast then passes that flag to the
 * block entity and clears it. With a block entity the container reads and writes the terminal's
 * redstone output; without one it is a local array.
 */
package ace.flight.navigation.redstone;

import ace.flight.block.GhostContainer;
import ace.flight.block.GhostSlot;
import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.navigation.redstone.NavigationRedstoneSignals.Signal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The terminal menu's editor of redstone output frequencies. Each output has two ghost slots that
 * hold a copy of an item, never the item itself; the outputs are shown a page at a time, and page
 * -1 is the terminal's status view, where the editor and the player's inventory are hidden. On the
 * server the ghost slots edit the terminal's output directly; on the client they hold the synced
 * copies.
 */
public final class NavigationRedstoneEditor {
    /** Outputs per page. */
    public static final int SIGNALS_PER_PAGE = 4;
    /**
     * Ceiling division: for example, 10 outputs would give (10+3)/4 = 3 pages.
     */
    public static final int PAGES = (Signal.values().length + SIGNALS_PER_PAGE - 1) / SIGNALS_PER_PAGE;
    /** The click slot id that turns the page: the button is the page plus one (0 leaves the editor). */
    public static final int PAGE_SLOT = -2;

    @Nullable
    private final NavigationTerminalBlockEntity blockEntity;
    private final Container frequencies;
    /**
     * Starts on the status view, so nothing can be edited until a page is chosen.
     */
    private int page = -1;
    private boolean edited;

    public NavigationRedstoneEditor(@Nullable NavigationTerminalBlockEntity blockEntity) {
        this.blockEntity = blockEntity;
        // A null block entity selects the local client store.
        this.frequencies = blockEntity == null ? new ClientFrequencies()
                : new OutputFrequencies(blockEntity.redstoneOutput());
    }

    /**
     * Only the editor's page slots are ghosts; the inventory slots are not.
     */
    public static boolean ghost(Slot slot) {
        return slot instanceof PageSlot;
    }

    public int page() {
        return page;
    }

    /** The ghost slots in output order, then the player's three rows and hotbar. */
    public List<Slot> slots(Inventory inventory) {
        List<Slot> slots = new ArrayList<>();
        for (int slot = 0; slot < NavigationRedstoneOutput.SLOTS; slot++) {
            // There are two slots per output, so slot/2 is the output index and the modulo gives
            // its row on the page. Example: slot 9 is output 4, row 0 of page 1, right column.
            int row = slot / 2 % SIGNALS_PER_PAGE;
            slots.add(new PageSlot(slot, 116 + slot % 2 * 18, 20 + row * 20));
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9..35 are the main rows, placed below the editor. The hotbar,
                // indices 0..8, follows at y 162.
                slots.add(new InventorySlot(inventory, 9 + row * 9 + column, 8 + column * 18, 104 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            slots.add(new InventorySlot(inventory, column, 8 + column * 18, 162));
        }
        return slots;
    }

    /**
     * Handles page turns and clicks on a shown ghost slot; true when the click was consumed. A
     * left click copies the carried item's kind (an empty hand clears), a right click or shift
     * click clears; the carried stack never changes.
     */
    public boolean click(int slot, int button, ClickType type, ItemStack carried) {
        if (slot == PAGE_SLOT) {
            // Button 0 gives page -1, the status view. Buttons beyond the last page stop at
            // PAGES-1.
            page = Math.clamp(button - 1, -1, PAGES - 1);
            return true;
        }
        // Clicks on hidden or out-of-range slots return false and are left to the caller.
        if (slot < 0 || slot >= NavigationRedstoneOutput.SLOTS || !onPage(slot)) {
            return false;
        }
        if (type == ClickType.PICKUP && button == 0) {
            // Only the item kind is stored, as a new stack of one; the carried stack's count and
            // other data are not copied.
            frequencies.setItem(slot, carried.isEmpty() ? ItemStack.EMPTY : new ItemStack(carried.getItem()));
        } else if (type == ClickType.PICKUP || type == ClickType.QUICK_MOVE) {
            // Other click types are still consumed but change nothing.
            frequencies.setItem(slot, ItemStack.EMPTY);
        }
        return true;
    }

    /** After the menu's own sync: edits made since the last call mark the terminal changed. */
    public void broadcast() {
        // The flag is cleared even without a block entity, so edits made on the client never mark
        // anything.
        if (edited && blockEntity != null) {
            blockEntity.setChanged();
        }
        edited = false;
    }

    private boolean onPage(int slot) {
        // Page -1 shows no ghost slot. Otherwise the slot's output index divided by outputs per
        // page must equal the page.
        return page >= 0 && slot / 2 / SIGNALS_PER_PAGE == page;
    }

    /** A ghost slot shown only on its output's page. */
    private final class PageSlot extends GhostSlot {
        private PageSlot(int slot, int x, int y) {
            super(frequencies, slot, x, y);
        }

        @Override
        public boolean isActive() {
            // Visibility and click handling use the same onPage test.
            return onPage(getContainerSlot());
        }
    }

    private final class InventorySlot extends Slot {
        private InventorySlot(Inventory inventory, int slot, int x, int y) {
            super(inventory, slot, x, y);
        }

        @Override
        public boolean isActive() {
            // The player's inventory shows on every editor page and is hidden only on the status
            // view.
            return page >= 0;
        }
    }

    private abstract class Frequencies extends GhostContainer {
        @Override
        public int getContainerSize() {
            return NavigationRedstoneOutput.SLOTS;
        }

        @Override
        public void setChanged() {
            // Every write through either container sets edited, which broadcast consumes.
            edited = true;
        }
    }

    private final class OutputFrequencies extends Frequencies {
        private final NavigationRedstoneOutput output;

        private OutputFrequencies(NavigationRedstoneOutput output) {
            this.output = output;
        }

        @Override
        public ItemStack getItem(int slot) {
            return output.frequencyItem(slot);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            output.setFrequencyItem(slot, stack);
            // This setChanged is the container's, which only sets edited; the block entity is
            // marked later in broadcast.
            setChanged();
        }
    }

    private final class ClientFrequencies extends Frequencies {
        private final ItemStack[] items = new ItemStack[NavigationRedstoneOutput.SLOTS];

        private ClientFrequencies() {
            // Slots start as EMPTY, not null, so getItem never returns null.
            Arrays.fill(items, ItemStack.EMPTY);
        }

        @Override
        public ItemStack getItem(int slot) {
            return items[slot];
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            items[slot] = stack;
            setChanged();
        }
    }
}
