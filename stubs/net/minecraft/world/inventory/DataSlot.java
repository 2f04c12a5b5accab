// Stand-in for the host's class net.minecraft.world.inventory.DataSlot (Minecraft): one synced int of a menu.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    public abstract int get();

    public abstract void set(int value);
}
