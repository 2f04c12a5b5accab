// Stand-in for the host's class net.minecraft.client.OptionInstance (Minecraft): one client setting's value.
package net.minecraft.client;

public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        // Takes any value; the game's checks it against the option's allowed values and runs its
        // update callback on a change.
        this.value = value;
    }
}
