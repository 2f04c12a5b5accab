// Stand-in for the host's enum net.minecraft.world.level.block.RenderShape (Minecraft).
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    ENTITYBLOCK_ANIMATED,
    MODEL
}
