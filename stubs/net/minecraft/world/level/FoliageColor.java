// Stand-in for the host's class net.minecraft.world.level.FoliageColor (Minecraft): the leaves' tints.
package net.minecraft.world.level;

public class FoliageColor {
    /** The spruce leaves' tint, wherever they are. */
    public static int getEvergreenColor() {
        return -10380959;
    }
}
