// Stand-in for the host's class net.minecraft.world.level.block.state.properties.Property (Minecraft): a named
// block state property and its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    @Override
    public String toString() {
        return name;
    }
}
