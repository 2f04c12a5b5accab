// Stand-in for the host's class net.minecraft.network.chat.MutableComponent (Minecraft): text with a style and
// appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent extends Component {
    private final List<Component> siblings = new ArrayList<>();
    /**
     * Formats pile up in order, duplicates and clashing colours included; the game merges them
     * into one Style, where a later colour replaces an earlier one.
     */
    private final List<ChatFormatting> style = new ArrayList<>();

    MutableComponent(String text, boolean translatable, List<Object> args) {
        super(text, translatable, args);
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        style.add(formatting);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        style.addAll(List.of(formats));
        return this;
    }

    /** Text and siblings are kept, and so is the style. */
    @Override
    public MutableComponent copy() {
        MutableComponent copy = super.copy();
        copy.siblings.addAll(siblings);
        copy.style.addAll(style);
        return copy;
    }

    public List<ChatFormatting> getStyle() {
        return List.copyOf(style);
    }

    /** The text followed by each sibling's. */
    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(super.getString());
        siblings.forEach(sibling -> text.append(sibling.getString()));
        return text.toString();
    }
}
