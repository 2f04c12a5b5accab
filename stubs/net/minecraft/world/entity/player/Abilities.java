// Stand-in for the host's class net.minecraft.world.entity.player.Abilities (Minecraft).
package net.minecraft.world.entity.player;

public class Abilities {
    /** True in creative mode: blocks break at once and items are not used up. */
    public boolean instabuild;
}
