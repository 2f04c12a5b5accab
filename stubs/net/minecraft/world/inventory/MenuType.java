// Stand-in for the host's class net.minecraft.world.inventory.MenuType (Minecraft): builds a menu on the client.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MenuType<T> {
    private final MenuSupplier<T> constructor;

    public MenuType(MenuSupplier<T> constructor) {
        this.constructor = constructor;
    }

    public T create(int containerId, Inventory inventory) {
        return constructor.create(containerId, inventory);
    }

    @FunctionalInterface
    public interface MenuSupplier<T> {
        T create(int containerId, Inventory inventory);
    }
}
