// Stand-in for the host's interface net.minecraft.world.level.LevelReader (Minecraft): a level that can be read.
package net.minecraft.world.level;

/**
 * Declares nothing here, unlike Minecraft's LevelReader.
 */
public interface LevelReader extends BlockGetter {
}
