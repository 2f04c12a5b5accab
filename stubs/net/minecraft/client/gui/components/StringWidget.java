// Stand-in for the host's class net.minecraft.client.gui.components.StringWidget (Minecraft): a line of text laid out
// as a widget; it takes no clicks. The stand-in's GuiGraphics draws nothing.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class StringWidget extends AbstractWidget {
    private final Font font;

    public StringWidget(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height, message);
        this.font = font;
        this.active = false;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawn from the left edge without a shadow, whereas the game's widget centres its text by
        // default and draws a shadow.
        graphics.drawString(font, getMessage(), getX(), getY() + (height - font.lineHeight) / 2, 0xFFFFFF, false);
    }
}
