/*
 * Supplies Container behaviour for ghost slots on top of a subclass's getContainerSize, getItem
 * and setItem. Removal and clearing go through setItem with EMPTY, and changes are never marked
 * because nothing is stored here.
 */
package ace.flight.block;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The copies a menu's ghost slots show, read and written through getItem and setItem: taking one out clears its slot. */
public abstract class GhostContainer implements Container {
    @Override
    public boolean isEmpty() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (!getItem(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // The amount is ignored, so any removal takes the whole copy.
        return removeItemNoUpdate(slot);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public boolean stillValid(Player player) {
        // Subclasses such as the proxy menu's Draft replace this with a real check.
        return true;
    }

    @Override
    public void clearContent() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            setItem(slot, ItemStack.EMPTY);
        }
    }

    @Override
    public void setChanged() {
    }
}
