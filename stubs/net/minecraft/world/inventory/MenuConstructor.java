// Stand-in for the host's interface net.minecraft.world.inventory.MenuConstructor (Minecraft): makes a
// menu for a container id.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface MenuConstructor {
    AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player);
}
