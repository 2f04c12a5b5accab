// Stand-in for the host's interface net.minecraft.nbt.Tag (Minecraft): the tag type ids.
package net.minecraft.nbt;

/**
 * Lacks the game's end, short, float and array type ids.
 */
public interface Tag {
    int TAG_BYTE = 1;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_DOUBLE = 6;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    /** Matches any numeric tag in contains(key, type). */
    int TAG_ANY_NUMERIC = 99;
}
