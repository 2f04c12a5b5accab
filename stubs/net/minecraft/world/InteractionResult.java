// Stand-in for the host's enum net.minecraft.world.InteractionResult (Minecraft).
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
