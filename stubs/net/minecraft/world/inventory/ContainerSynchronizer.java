// Stand-in for the host's interface net.minecraft.world.inventory.ContainerSynchronizer (Minecraft): carries a
// server menu's changes to its viewer's client.
package net.minecraft.world.inventory;

@FunctionalInterface
public interface ContainerSynchronizer {
    void sendDataChange(AbstractContainerMenu menu, int id, int value);
}
