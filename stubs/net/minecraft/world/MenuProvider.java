// Stand-in for the host's interface net.minecraft.world.MenuProvider (Minecraft): what opens a menu.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jetbrains.annotations.Nullable;

public interface MenuProvider {
    Component getDisplayName();

    @Nullable
    AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player);
}
