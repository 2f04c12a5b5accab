// Stand-in for the host's enum net.minecraft.world.inventory.ClickType (Minecraft): how a menu slot is clicked.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
