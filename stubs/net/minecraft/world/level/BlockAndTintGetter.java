// Stand-in for the host's interface net.minecraft.world.level.BlockAndTintGetter (Minecraft): reads blocks, with their
// light and tints, by position.
package net.minecraft.world.level;

/**
 * Declares no light or tint reads here, unlike Minecraft's.
 */
public interface BlockAndTintGetter extends BlockGetter {
}
