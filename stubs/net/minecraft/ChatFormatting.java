// Stand-in for the host's enum net.minecraft.ChatFormatting (Minecraft): text colours and styles.
package net.minecraft;

/**
 * Only some of the game's codes; it also has RESET, ITALIC and more colours.
 */
public enum ChatFormatting {
    AQUA,
    BOLD,
    DARK_GRAY,
    GRAY,
    GREEN,
    LIGHT_PURPLE,
    WHITE,
    YELLOW
}
