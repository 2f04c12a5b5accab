// Stand-in for the host's class net.minecraft.client.gui.GuiGraphics (Minecraft): draws the GUI. The stand-in draws
// nothing; only its pose stack is real, and it keeps the text and the filled rectangles it was asked to draw so that
// they can be read.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> drawnText = new ArrayList<>();
    private final List<Fill> drawnFills = new ArrayList<>();

    public PoseStack pose() {
        return pose;
    }

    public void fill(int minX, int minY, int maxX, int maxY, int argb) {
        // Corners are kept as given; the game's fill swaps them when a min exceeds its max.
        drawnFills.add(new Fill(minX, minY, maxX, maxY, argb));
    }

    public void renderOutline(int x, int y, int width, int height, int argb) {
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        drawnText.add(text);
        // The game adds one more pixel to this when a drop shadow is drawn.
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth,
            int textureHeight) {
    }

    /** The text drawn so far, in order. */
    public List<String> drawnText() {
        return drawnText;
    }

    /** The rectangles filled so far, in order. */
    public List<Fill> drawnFills() {
        return drawnFills;
    }

    /** A filled rectangle: from the min corner to the max corner (exclusive), in ARGB. */
    public record Fill(int minX, int minY, int maxX, int maxY, int argb) {
    }

    /** A tooltip of the lines; the stand-in keeps each line's text. */
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        lines.forEach(line -> drawnText.add(line.getString()));
    }
}
