/*
 * A brass selector that picks one of a few presets through a click, a hold-and-release strip or
 * the keyboard. A press only records the button; tick counts held ticks and opens the strip after
 * HOLD_TICKS, and the release then either steps to the next preset or chooses the cell under the
 * pointer. The owning screen must call tick each client tick, call layoutPopup before renderPopup
 * can draw, and route mouse and keys here while isInteracting is true. choose always closes the
 * strip, stores the selection and then tells onSelect.
 */
package ace.flight.neoforge.client.widget;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A brass selector over a few presets. A click steps to the next preset. Holding a mouse button opens a strip of the
 * presets beside the widget; the one under the pointer when that button is released is chosen. With the keyboard,
 * Enter or Space opens the strip, the arrow keys move along it, Enter or Space chooses and Escape closes it unchanged.
 * While the strip is open the owning screen passes it the mouse and keys, in this widget's coordinates.
 */
public class BrassPresetSlider extends AbstractWidget {
    public static final int WIDTH = 40;
    public static final int HEIGHT = 20;
    /** Client ticks a button is held before the strip opens: a quarter of a second. */
    public static final int HOLD_TICKS = 5;
    private static final int ICON = 14;
    private static final int CELL_PADDING = 6;
    /**
     * Room for the icon plus a label line beneath it.
     */
    private static final int STRIP_HEIGHT = ICON + 20;
    private static final int TEXTURE_SIZE = 256;

    /** A preset: its name and where its icon sits in the texture. */
    public record Option(Component label, int u, int v) {
    }

    private final ResourceLocation texture;
    private final Component label;
    private final List<Option> options;
    private final Component holdHint;
    private final IntFunction<Component> releaseHint;
    private final Component keyboardHint;
    private final IntConsumer onSelect;
    private final Consumer<List<Component>> tooltip;
    private int selected = -1;
    /**
     * The strip cell shown highlighted, which Enter or a release chooses.
     */
    private int highlighted;
    /** The mouse button held since it was pressed on the widget, or -1. */
    private int heldButton = -1;
    private int heldTicks;
    /**
     * True while the strip is open.
     */
    private boolean interacting;
    /**
     * Set by layoutPopup; until then font is null and renderPopup draws nothing.
     */
    private Font font;
    private int stripX;
    private int stripY;
    private int cellWidth;

    /**
     * unselectedLabel is shown until a preset is selected; releaseHint names the button to release (0 left, 1 right);
     * onSelect hears the chosen index; tooltip is handed the lines to show while the pointer rests on the widget.
     */
    public BrassPresetSlider(int x, int y, ResourceLocation texture, Component label, List<Option> options,
            Component unselectedLabel, Component holdHint, IntFunction<Component> releaseHint, Component keyboardHint,
            IntConsumer onSelect, Consumer<List<Component>> tooltip) {
        super(x, y, WIDTH, HEIGHT, unselectedLabel);
        this.texture = texture;
        this.label = label;
        this.options = List.copyOf(options);
        this.holdHint = holdHint;
        this.releaseHint = releaseHint;
        this.keyboardHint = keyboardHint;
        this.onSelect = onSelect;
        this.tooltip = tooltip;
    }

    /** An index outside the options selects nothing. */
    public void setSelected(int index) {
        selected = index >= 0 && index < options.size() ? index : -1;
        if (selected >= 0) {
            // An index of -1 leaves the message as it was.
            setMessage(options.get(selected).label());
        }
    }

    public int getSelected() {
        return selected;
    }

    public boolean isInteracting() {
        return interacting;
    }

    /** Counts how long a button has been held; long enough opens the strip. */
    public void tick() {
        // Counting starts at 0 on the press, so the strip opens on the fifth tick the button stays
        // held.
        if (heldButton >= 0 && !interacting && ++heldTicks >= HOLD_TICKS) {
            open();
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left and right buttons, and only a press on the widget itself, start a hold.
        if (button != 0 && button != 1 || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        // The press chooses nothing; the release decides between a step and the strip.
        heldButton = button;
        heldTicks = 0;
        return true;
    }

    /** Releasing the held button chooses: the preset under the pointer if the strip is open, else the next one. */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (interacting) {
            // A strip opened by keyboard has no held button, so any mouse release over it chooses;
            // another button's release while one is held is taken but ignored.
            if (heldButton < 0 || button == heldButton) {
                choose(cellAt(mouseX));
            }
            return true;
        }
        // A release with no press on this widget before it is left to others.
        if (button != heldButton) {
            return false;
        }
        // Steps on and wraps: with 3 presets, 2 goes to 0, and no selection (-1) goes to 0.
        choose((selected + 1) % options.size());
        return true;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!interacting) {
            return false;
        }
        // Dragging with the strip open moves the highlight with the pointer.
        highlighted = cellAt(mouseX);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // GLFW key codes: 257 Enter, 335 keypad Enter, 32 Space.
        boolean confirm = keyCode == 257 || keyCode == 32 || keyCode == 335;
        if (!interacting) {
            if (!isActive() || !confirm) {
                return false;
            }
            open();
            return true;
        }
        // Every key is taken while the strip is open.
        if (keyCode == 263 || keyCode == 265) {
            highlighted = Math.max(0, highlighted - 1);
        } else if (keyCode == 262 || keyCode == 264) {
            highlighted = Math.min(options.size() - 1, highlighted + 1);
        } else if (confirm) {
            choose(highlighted);
        } else if (keyCode == 256) {
            // 256 is Escape: the strip closes and the selection stays as it was.
            close();
        }
        return true;
    }

    /** Places the strip above the widget, or below it where there is no room, inside the given bounds. */
    public void layoutPopup(Font font, int minX, int minY, int maxX, int maxY) {
        this.font = font;
        int widest = ICON;
        for (Option option : options) {
            widest = Math.max(widest, font.width(option.label()));
        }
        cellWidth = widest + 2 * CELL_PADDING;
        int stripWidth = cellWidth * options.size();
        // Centred on the widget, then pulled inside the bounds; minX is applied last, so it wins
        // when the strip is wider than the bounds. Three cells of 40 make 120, starting 40 left of
        // the widget.
        stripX = Math.max(minX, Math.min(maxX - stripWidth, getX() + (width - stripWidth) / 2));
        // Above the widget with a 2-pixel gap.
        stripY = getY() - STRIP_HEIGHT - 2;
        if (stripY < minY) {
            // Moved below the widget only when the top would cross minY.
            stripY = Math.min(maxY - STRIP_HEIGHT, getY() + height + 2);
        }
    }

    public void renderPopup(GuiGraphics graphics, int mouseX, float partialTick) {
        if (!interacting || font == null) {
            return;
        }
        // While the button is still held, the highlight follows the pointer on every frame, not
        // only on drag events.
        if (heldButton >= 0) {
            highlighted = cellAt(mouseX);
        }
        // A one-pixel dark frame around all the cells.
        graphics.fill(stripX - 1, stripY - 1, stripX + cellWidth * options.size() + 1, stripY + STRIP_HEIGHT + 1,
                0xFF5A3A10);
        for (int i = 0; i < options.size(); i++) {
            Option option = options.get(i);
            int cellX = stripX + i * cellWidth;
            graphics.fill(cellX, stripY, cellX + cellWidth, stripY + STRIP_HEIGHT,
                    i == highlighted ? 0xFFE0B050 : 0xFFB08030);
            graphics.blit(texture, cellX + (cellWidth - ICON) / 2, stripY + 3, option.u(), option.v(), ICON, ICON,
                    TEXTURE_SIZE, TEXTURE_SIZE);
            graphics.drawString(font, option.label(), cellX + (cellWidth - font.width(option.label())) / 2,
                    stripY + ICON + 6, 0x303030, false);
        }
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, active ? 0xFFB08030 : 0xFF806040);
        if (selected >= 0) {
            Option option = options.get(selected);
            graphics.blit(texture, getX() + (width - ICON) / 2, getY() + (height - ICON) / 2, option.u(), option.v(),
                    ICON, ICON, TEXTURE_SIZE, TEXTURE_SIZE);
        }
        // During a hold the tooltip names the button to release instead of the usual hints.
        if (heldButton >= 0) {
            tooltip.accept(List.of(label, releaseHint.apply(heldButton)));
        } else if (isHovered()) {
            tooltip.accept(List.of(label, getMessage(), holdHint, keyboardHint));
        }
    }

    /** Before the strip is laid out the pointer picks nothing new. */
    private int cellAt(double mouseX) {
        if (cellWidth <= 0) {
            // Without a cell width the division would be by zero, so the highlight stays where it
            // is.
            return highlighted;
        }
        // With stripX 100 and cells 40 wide, x 185 gives floor(2.125) = 2; a pointer beyond either
        // end picks the end cell.
        return Math.max(0, Math.min(options.size() - 1, (int) Math.floor((mouseX - stripX) / cellWidth)));
    }

    private void open() {
        interacting = true;
        // The strip opens on the current preset, or on the first when none is selected.
        highlighted = Math.max(0, selected);
    }

    private void choose(int index) {
        // Closed first, so the widget is out of the strip state before onSelect runs.
        close();
        setSelected(index);
        onSelect.accept(index);
    }

    private void close() {
        interacting = false;
        heldButton = -1;
    }
}
