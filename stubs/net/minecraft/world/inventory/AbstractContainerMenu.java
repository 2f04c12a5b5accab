// Stand-in for the host's class net.minecraft.world.inventory.AbstractContainerMenu (Minecraft): an open menu
// with its synced data slots.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public final int containerId;
    @Nullable
    private final MenuType<?> menuType;
    private final List<DataSlot> dataSlots = new ArrayList<>();
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    @Nullable
    private ContainerSynchronizer synchronizer;
    private final List<Integer> remoteData = new ArrayList<>();

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /** Sends the data slots that changed since the last send to the viewer, if one is watching. */
    public void broadcastChanges() {
        if (synchronizer == null) {
            return;
        }
        // Only data slots are compared here, unlike Minecraft, which also sends changed slot
        // stacks and the carried stack.
        for (int id = 0; id < dataSlots.size(); id++) {
            int value = dataSlots.get(id).get();
            if (remoteData.get(id) != value) {
                remoteData.set(id, value);
                synchronizer.sendDataChange(this, id, value);
            }
        }
    }

    /** The viewer starts watching: every data slot is sent once. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        remoteData.clear();
        for (DataSlot slot : dataSlots) {
            remoteData.add(~slot.get());
        }
        broadcastChanges();
    }

    /** The client's copy takes a synced value. */
    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    /** A plain pickup click swaps the carried stack with the slot's; other clicks do nothing here. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (clickType != ClickType.PICKUP || slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        // The stacks swap even when they hold the same item, unlike Minecraft, which merges them
        // up to the slot's limit and moves one or half a stack on a right click.
        if ((carried.isEmpty() || slot.mayPlace(carried)) && (inSlot.isEmpty() || slot.mayPickup(player))) {
            slot.set(carried);
            carried = inSlot;
        }
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);
}
