// Stand-in for the host's interface net.minecraft.network.chat.Component (Minecraft): literal or translatable text.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Objects;

/**
 * A class here, where the game's Component is an interface.
 */
public class Component {
    private final String text;
    private final boolean translatable;
    private final List<Object> args;

    protected Component(String text, boolean translatable, List<Object> args) {
        this.text = text;
        this.translatable = translatable;
        this.args = List.copyOf(args);
    }

    public static MutableComponent empty() {
        return literal("");
    }

    public static MutableComponent literal(String text) {
        return new MutableComponent(text, false, List.of());
    }

    public static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, true, List.of(args));
    }

    /** A mutable copy of this text. */
    public MutableComponent copy() {
        return new MutableComponent(text, translatable, args);
    }

    /** Translatable text shows its key; the stand-in has no language files. */
    public String getString() {
        return text;
    }

    @Override
    public boolean equals(Object other) {
        // Ignores the siblings and style a MutableComponent adds, which the game's equals
        // compares.
        return other instanceof Component c && text.equals(c.text) && translatable == c.translatable
                && args.equals(c.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, translatable, args);
    }

    @Override
    public String toString() {
        return (translatable ? "translation{" : "literal{") + text + "}";
    }
}
