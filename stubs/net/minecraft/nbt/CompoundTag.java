// Stand-in for the host's class net.minecraft.nbt.CompoundTag (Minecraft): named typed values; a missing or
// mistyped key reads as zero, false, "" or an empty compound, as in the game.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag {
    final Map<String, Object> values = new LinkedHashMap<>();

    public void putBoolean(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putIntArray(String key, int[] value) {
        values.put(key, value.clone());
    }

    public void put(String key, CompoundTag value) {
        values.put(key, value);
    }

    public void put(String key, ListTag value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public byte getByte(String key) {
        return values.get(key) instanceof Number n ? n.byteValue() : 0;
    }

    public int getInt(String key) {
        return values.get(key) instanceof Number n ? n.intValue() : 0;
    }

    public long getLong(String key) {
        return values.get(key) instanceof Number n ? n.longValue() : 0L;
    }

    public float getFloat(String key) {
        return values.get(key) instanceof Number n ? n.floatValue() : 0.0F;
    }

    public double getDouble(String key) {
        return values.get(key) instanceof Number n ? n.doubleValue() : 0.0;
    }

    public String getString(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    public int[] getIntArray(String key) {
        return values.get(key) instanceof int[] a ? a.clone() : new int[0];
    }

    /** A UUID is kept as four ints, most significant first, as in the game. */
    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        putIntArray(key, new int[] { (int) (most >> 32), (int) most, (int) (least >> 32), (int) least });
    }

    public boolean hasUUID(String key) {
        return values.get(key) instanceof int[] a && a.length == 4;
    }

    public UUID getUUID(String key) {
        // An array shorter than four ints throws an index error, and a longer one gives its first
        // four ints; the game's throws IllegalArgumentException for any array whose length is not
        // four.
        int[] a = getIntArray(key);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    /** The list under the key; an empty list when it is missing or holds tags of another type. */
    public ListTag getList(String key, int elementType) {
        // Asking for compounds gives any stored list, whatever its elements; asking for another
        // type gives an empty list unless the stored one is empty. The game checks the list's
        // element type against the one asked for.
        return values.get(key) instanceof ListTag list && (elementType == Tag.TAG_COMPOUND || list.isEmpty())
                ? list : new ListTag();
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    /** True when the key holds a value of the tag type (Tag.TAG_*). */
    public boolean contains(String key, int type) {
        // Types not in the switch, float and int array among them, give false even when the key
        // holds such a value; the game compares against the stored tag's own type.
        Object value = values.get(key);
        return switch (type) {
            case Tag.TAG_BYTE -> value instanceof Byte;
            case Tag.TAG_INT -> value instanceof Integer;
            case Tag.TAG_LONG -> value instanceof Long;
            case Tag.TAG_DOUBLE -> value instanceof Double;
            case Tag.TAG_STRING -> value instanceof String;
            case Tag.TAG_LIST -> value instanceof ListTag;
            case Tag.TAG_COMPOUND -> value instanceof CompoundTag;
            case Tag.TAG_ANY_NUMERIC -> value instanceof Number;
            default -> false;
        };
    }

    public void remove(String key) {
        values.remove(key);
    }

    public Set<String> getAllKeys() {
        return values.keySet();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, value instanceof CompoundTag tag ? tag.copy()
                : value instanceof ListTag list ? list.copy()
                : value instanceof int[] a ? a.clone() : value));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CompoundTag tag) || !values.keySet().equals(tag.values.keySet())) {
            return false;
        }
        for (var entry : values.entrySet()) {
            if (!Arrays.deepEquals(new Object[] { entry.getValue() },
                    new Object[] { tag.values.get(entry.getKey()) })) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the keys only, so tags with the same keys collide; the game's hash covers the
        // values as well.
        return values.keySet().hashCode();
    }

    @Override
    public String toString() {
        // Prints Java's map form, such as {a=1}, not the game's SNBT text.
        return values.toString();
    }
}
