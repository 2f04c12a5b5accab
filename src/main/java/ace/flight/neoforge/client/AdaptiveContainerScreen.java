/*
 * Base of the mod's container screens that draws the whole screen smaller when the window cannot
 * fit it. init picks a scale and centres leftPos and topPos in adaptive coordinates, the window
 * size divided by the scale. render draws super.render inside a scaled pose, and the mouse
 * handlers divide their positions by the scale before passing them on. Widgets placed at leftPos +
 * x therefore receive matching coordinates. If a subclass changes imageWidth or imageHeight, the
 * next render lays the screen out again. Shared helpers cover panels, Apply/Cancel buttons, number
 * parsing, fitted and wrapped labels, and routing payloads to the open screen.
 */
package ace.flight.neoforge.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * A container screen laid out at its fixed imageWidth x imageHeight and drawn scaled down when the window is too small
 * for it. Layout, widgets and labels work in "adaptive space", the window divided by the scale; mouse positions from
 * the window are mapped into it before they reach the widgets.
 */
abstract class AdaptiveContainerScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {
    /** Window pixels kept free around the image. */
    private static final int MARGIN = 4;
    /** Below this the text could not be read any more; the image is then cut off instead. */
    private static final float MIN_SCALE = 0.25F;

    /**
     * The scale is 1 until the first init sets it.
     */
    private float scale = 1.0F;
    /** The image size the screen was last laid out for. */
    private int laidOutWidth;
    private int laidOutHeight;

    AdaptiveContainerScreen(M menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    /** The image fits the window with its margin; it is never drawn larger than laid out. */
    @Override
    protected void init() {
        // fit is the largest scale at which the image and a 4-pixel margin on each side still fit.
        // For example, a 200x150 window and a 176x166 image give (200 - 8) / 176 = 1.09 and (150 -
        // 8) / 166 = 0.855, so the scale is 0.855. The result is kept between 0.25 and 1.
        float fit = Math.min((width - 2 * MARGIN) / (float) imageWidth, (height - 2 * MARGIN) / (float) imageHeight);
        scale = Math.max(MIN_SCALE, Math.min(1.0F, fit));
        // Centring happens in adaptive space. In the example, 200 / 0.855 rounds to 234, so
        // leftPos is (234 - 176) / 2 = 29, and 150 / 0.855 rounds to 175, so topPos is 4. At the
        // 0.25 floor an oversized image gets negative offsets and is cut off on both sides.
        leftPos = (Math.round(width / scale) - imageWidth) / 2;
        topPos = (Math.round(height / scale) - imageHeight) / 2;
        // The recorded size lets render detect a later change made by a subclass.
        laidOutWidth = imageWidth;
        laidOutHeight = imageHeight;
    }

    /**
     * Flooring maps every window point inside one adaptive pixel to that pixel, for hover and
     * tooltip checks while drawing.
     */
    protected int adaptiveMouseX(double mouseX) {
        return (int) Math.floor(mouseX / scale);
    }

    protected int adaptiveMouseY(double mouseY) {
        return (int) Math.floor(mouseY / scale);
    }

    /** Draws in adaptive space: what the renderer draws at layout coordinates lands scaled in the window. */
    protected void renderInAdaptiveSpace(GuiGraphics graphics, int mouseX, int mouseY, AdaptiveRenderer renderer) {
        graphics.pose().pushPose();
        // Only x and y are scaled, so depth stays as it was.
        graphics.pose().scale(scale, scale, 1.0F);
        renderer.render(graphics, adaptiveMouseX(mouseX), adaptiveMouseY(mouseY));
        graphics.pose().popPose();
    }

    /**
     * An image that changed size since the layout (e.g. rows shown once the menu data came) is laid out again first.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A subclass that sets imageHeight in its own init records the new size there, so this
        // only fires on changes made outside init.
        if (imageWidth != laidOutWidth || imageHeight != laidOutHeight) {
            relayout();
        }
        // super.render receives adaptive mouse coordinates, so hover highlighting lines up with
        // the scaled widgets.
        renderInAdaptiveSpace(graphics, mouseX, mouseY, (space, x, y) -> super.render(space, x, y, partialTick));
    }

    /** Lays the screen out again, as a resize does. */
    protected void relayout() {
        init(minecraft, width, height);
    }

    /** Apply, which runs the action, at x, y in the panel and Cancel beside it; the Apply button. */
    protected Button applyAndCancel(int x, int y, Runnable apply) {
        // Both buttons are placed relative to the panel: Apply is 60 wide, and Cancel starts 66 to
        // its right (a 6-pixel gap) and is 54 wide, 120 in all. Cancel closes the screen.
        Button applyButton = addRenderableWidget(Button.builder(
                Component.translatable("screen.create_flight_control.common.apply"), button -> apply.run())
                .bounds(leftPos + x, topPos + y, 60, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.common.cancel"),
                button -> onClose()).bounds(leftPos + x + 66, topPos + y, 54, 20).build());
        return applyButton;
    }

    /** A light panel with a dark title bar and outline. */
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        renderPanel(graphics, leftPos, topPos, imageWidth, imageHeight, 24);
    }

    /** A light panel with a dark bar barHeight high across its top (none at 0) and a dark outline. */
    static void renderPanel(GuiGraphics graphics, int x, int y, int width, int height, int barHeight) {
        // The body is drawn first, then the bar over its top, then the outline over both, so
        // neither covers the edge.
        graphics.fill(x, y, x + width, y + height, 0xE0F0F0F0);
        graphics.fill(x, y, x + width, y + barHeight, 0xFF303030);
        graphics.renderOutline(x, y, width, height, 0xFF202020);
    }

    /** The title, white on the bar. */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title starts 10 pixels in on the 24-high bar and is fitted to the width between
        // 10-pixel margins.
        drawFittedLabel(graphics, title, 10, 10, imageWidth - 20, 0xFFFFFF);
    }

    /** On the client's thread, the action for the open screen of the type if it shows the menu with that id. */
    static <S extends AdaptiveContainerScreen<?>> void whenShown(IPayloadContext context, Class<S> type,
            int containerId, Consumer<S> action) {
        // The work is queued onto the client thread. The type and container id checks drop a
        // payload meant for a screen that is closed or shows another menu.
        context.enqueueWork(() -> {
            if (type.isInstance(Minecraft.getInstance().screen)) {
                S screen = type.cast(Minecraft.getInstance().screen);
                if (screen.menu.containerId == containerId) {
                    action.accept(screen);
                }
            }
        });
    }

    /** The setting's on or off label: the key ends in ".on" or ".off". */
    static Component onOff(String key, boolean on) {
        // For example, "x.default" with on = true becomes the key "x.default.on".
        return Component.translatable(key + (on ? ".on" : ".off"));
    }

    /** The finite number the text holds; null for "", "-" or "1e999". */
    @Nullable
    static Double parseDecimal(String text) {
        try {
            // parseDouble turns "1e999" into infinity, and isFinite rejects it along with NaN.
            double value = Double.parseDouble(text);
            return Double.isFinite(value) ? value : null;
        } catch (NumberFormatException refused) {
            return null;
        }
    }

    /** The whole number the text holds, or null. */
    @Nullable
    static Integer parseWhole(String text) {
        try {
            // parseInt also refuses values outside the int range, such as "3000000000".
            return Integer.parseInt(text);
        } catch (NumberFormatException refused) {
            return null;
        }
    }

    /** Only the characters of a number can be typed; whether the text parses is parseDecimal's to say. */
    static boolean isNumberText(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Signs and exponent letters may appear anywhere, so text such as "1-2" can be typed;
            // parseDecimal then returns null.
            if (!Character.isDigit(c) && c != '.' && c != '-' && c != '+' && c != 'e' && c != 'E') {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Unlike adaptiveMouseX, the click position is divided without flooring, so widgets
        // receive fractional adaptive coordinates.
        return super.mouseClicked(mouseX / scale, mouseY / scale, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(mouseX / scale, mouseY / scale, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag deltas are distances and are scaled like positions; the scroll amounts are not
        // positions and pass through unchanged.
        return super.mouseDragged(mouseX / scale, mouseY / scale, button, dragX / scale, dragY / scale);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return super.mouseScrolled(mouseX / scale, mouseY / scale, scrollX, scrollY);
    }

    /** One line, shrunk about its middle when it is wider than maxWidth. */
    protected void drawFittedLabel(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        int textWidth = font.width(text);
        if (textWidth <= maxWidth) {
            graphics.drawString(font, text, x, y, color, false);
            return;
        }
        // For example, text 150 wide in 100 shrinks to 0.667. With a line height of 9 it moves
        // down 9 * 0.333 / 2 = 1.5, which keeps the smaller text centred on the original line.
        float shrink = maxWidth / (float) textWidth;
        graphics.pose().pushPose();
        graphics.pose().translate(x, y + font.lineHeight * (1.0F - shrink) / 2.0F, 0.0F);
        graphics.pose().scale(shrink, shrink, 1.0F);
        graphics.drawString(font, text, 0, 0, color, false);
        graphics.pose().popPose();
    }

    /**
     * Wrapped at spaces (a word too long for a line is cut), at most maxLines lines; text beyond them ends in "...".
     */
    protected void drawWrappedLabel(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int maxLines,
            int color) {
        List<String> lines = wrap(text.getString(), maxWidth);
        for (int i = 0; i < Math.min(lines.size(), maxLines); i++) {
            String line = lines.get(i);
            // Only the last allowed line, and only when more lines follow, is cut to leave room
            // for "..."; with maxLines 2 and four wrapped lines, the second line ends in "...".
            if (i == maxLines - 1 && lines.size() > maxLines) {
                line = font.plainSubstrByWidth(line, maxWidth - font.width("...")) + "...";
            }
            graphics.drawString(font, line, x, y + i * font.lineHeight, color, false);
        }
    }

    /**
     * Greedy wrapping: each word joins the current line while the line still fits, and otherwise
     * starts a new line.
     */
    private List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.split(" ")) {
            String joined = line.isEmpty() ? word : line + " " + word;
            if (font.width(joined) <= maxWidth) {
                line = joined;
                continue;
            }
            // The current line is empty only before the first word, which keeps an empty first
            // line out.
            if (!line.isEmpty()) {
                lines.add(line);
            }
            line = word;
            // A word wider than maxWidth is chopped into lines; what remains becomes the current
            // line and can still join the next word.
            while (font.width(line) > maxWidth) {
                // Text without spaces (as in some languages) is cut where the width runs out, a character at least.
                String head = font.plainSubstrByWidth(line, maxWidth);
                // Taking at least one character guarantees progress even when maxWidth is narrower
                // than a single character.
                head = head.isEmpty() ? line.substring(0, 1) : head;
                lines.add(head);
                line = line.substring(head.length());
            }
        }
        if (!line.isEmpty()) {
            lines.add(line);
        }
        return lines;
    }

    @FunctionalInterface
    interface AdaptiveRenderer {
        void render(GuiGraphics graphics, int mouseX, int mouseY);
    }
}
