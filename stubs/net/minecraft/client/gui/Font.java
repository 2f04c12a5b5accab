// Stand-in for the host's class net.minecraft.client.gui.Font (Minecraft): measures text. The stand-in has no glyphs:
// every character is 6 pixels wide (5 and a gap, as most of the game's are) and a line is 9 high.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    private static final int CHARACTER_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * CHARACTER_WIDTH;
    }

    public int width(Component text) {
        // Style is ignored: bold text, a pixel wider per character in the game, measures the same
        // here.
        return width(text.getString());
    }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.max(0, Math.min(text.length(), maxWidth / CHARACTER_WIDTH)));
    }
}
