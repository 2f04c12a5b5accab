// Stand-in for the host's class net.minecraft.world.entity.player.Inventory (Minecraft).
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    /** Hotbar 0..8, then the three main rows. */
    public static final int INVENTORY_SIZE = 36;
    public final Player player;
    private final ItemStack[] items = new ItemStack[INVENTORY_SIZE];

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        // Always 36 here, unlike Minecraft, whose count also takes in the four armour slots and
        // the off hand, giving 41.
        return INVENTORY_SIZE;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    @Override
    public void setChanged() {
    }

    @Override
    public boolean isEmpty() {
        return Arrays.stream(items).allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return items[slot].split(amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = items[slot];
        items[slot] = ItemStack.EMPTY;
        return stack;
    }

    @Override
    public boolean stillValid(Player player) {
        // Always true here, unlike Minecraft, which refuses once the owner is removed or out of
        // reach.
        return true;
    }

    @Override
    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
    }
}
