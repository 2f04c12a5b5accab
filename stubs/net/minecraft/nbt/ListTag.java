// Stand-in for the host's class net.minecraft.nbt.ListTag (Minecraft): an ordered list of tags; the project keeps only
// compounds in it.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag {
    /**
     * Holds only compounds, unlike the game's ListTag, which takes any tag type as long as all
     * elements share one.
     */
    final List<CompoundTag> values = new ArrayList<>();

    public boolean add(CompoundTag tag) {
        return values.add(tag);
    }

    public int size() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** An index out of range reads as an empty compound, as in the game. */
    public CompoundTag getCompound(int index) {
        return index >= 0 && index < values.size() ? values.get(index) : new CompoundTag();
    }

    public ListTag copy() {
        ListTag copy = new ListTag();
        values.forEach(tag -> copy.values.add(tag.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ListTag list && values.equals(list.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
