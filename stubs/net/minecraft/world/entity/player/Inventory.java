// Stand-in for the host's class net.minecraft.world.entity.player.Inventory (Minecraft).
package net.minecraft.world.entity.player;

public class Inventory {
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }
}
