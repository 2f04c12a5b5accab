// Stand-in for the host's class net.minecraft.client.gui.components.EditBox (Minecraft): a one-line text field. Its
// filter refuses whole edits, its responder hears every change; the stand-in's cursor always sits at the end.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = text -> true;
    private Consumer<String> responder;
    private boolean allSelected;
    private int textColor = 0xE0E0E0;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
    }

    public void setFilter(Predicate<String> filter) {
        this.filter = filter;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    /** The colour the text is drawn in; the stand-in keeps it and draws nothing. */
    public void setTextColor(int color) {
        textColor = color;
    }

    public String getValue() {
        return value;
    }

    /** Text the filter refuses leaves the field as it was. */
    public void setValue(String text) {
        if (!filter.test(text)) {
            return;
        }
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        allSelected = false;
        changed();
    }

    /** Typed or pasted text replaces the selection, or goes at the end. */
    public void insertText(String text) {
        String next = allSelected ? text : value + text;
        // Text that would pass the maximum length is refused whole, whereas the game's field cuts
        // the inserted text down to the room left.
        if (next.length() > maxLength || !filter.test(next)) {
            return;
        }
        value = next;
        allSelected = false;
        changed();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!visible || !isFocused()) {
            return false;
        }
        // Any character is inserted, while the game's field drops characters not allowed in chat
        // and ignores a field set not editable.
        insertText(Character.toString(codePoint));
        return true;
    }

    /** Ctrl+A selects all; Backspace deletes the selection or the last character. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) {
            return false;
        }
        if (keyCode == 65 && (modifiers & 2) != 0) {
            allSelected = true;
            return true;
        }
        if (keyCode == 259) {
            String next = allSelected || value.isEmpty() ? "" : value.substring(0, value.length() - 1);
            if (filter.test(next)) {
                value = next;
                allSelected = false;
                changed();
            }
            return true;
        }
        // Other keys, which the game's field uses for the cursor, Delete, copy and paste, are not
        // handled.
        return false;
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
