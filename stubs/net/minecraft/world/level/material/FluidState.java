// Stand-in for the host's class net.minecraft.world.level.material.FluidState (Minecraft): no block holds fluid here.
package net.minecraft.world.level.material;

public class FluidState {
    public static final FluidState EMPTY = new FluidState();

    public boolean isEmpty() {
        return true;
    }
}
