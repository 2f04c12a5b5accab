// Stand-in for the host's class net.minecraft.nbt.NbtIo (Minecraft): writes a compound as bytes and reads it back.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private static final int END = 0, BYTE = 1, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6, STRING = 8, LIST = 9,
            COMPOUND = 10,
            INT_ARRAY = 11;

    private NbtIo() {
    }

    /**
     * Writes the entries and an end byte with no root type byte or empty name before them, and
     * gives each list only its count with no element type byte; the game's NbtIo writes both, so
     * the game's bytes and these cannot be read by each other's reader.
     */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        for (var entry : tag.values.entrySet()) {
            Object value = entry.getValue();
            int type = switch (value) {
                case Byte b -> BYTE;
                case Integer i -> INT;
                case Long l -> LONG;
                case Float f -> FLOAT;
                case Double d -> DOUBLE;
                case String s -> STRING;
                case CompoundTag c -> COMPOUND;
                case ListTag l -> LIST;
                case int[] a -> INT_ARRAY;
                default -> throw new IOException("Unsupported tag value " + value);
            };
            out.writeByte(type);
            out.writeUTF(entry.getKey());
            switch (value) {
                case Byte b -> out.writeByte(b);
                case Integer i -> out.writeInt(i);
                case Long l -> out.writeLong(l);
                case Float f -> out.writeFloat(f);
                case Double d -> out.writeDouble(d);
                case String s -> out.writeUTF(s);
                case CompoundTag c -> write(c, out);
                case ListTag l -> {
                    out.writeInt(l.values.size());
                    for (CompoundTag element : l.values) write(element, out);
                }
                case int[] a -> {
                    out.writeInt(a.length);
                    for (int v : a) out.writeInt(v);
                }
                default -> throw new IllegalStateException();
            }
        }
        out.writeByte(END);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (int type = in.readByte(); type != END; type = in.readByte()) {
            String key = in.readUTF();
            Object value = switch (type) {
                case BYTE -> in.readByte();
                case INT -> in.readInt();
                case LONG -> in.readLong();
                case FLOAT -> in.readFloat();
                case DOUBLE -> in.readDouble();
                case STRING -> in.readUTF();
                case COMPOUND -> read(in);
                case LIST -> {
                    ListTag list = new ListTag();
                    for (int i = in.readInt(); i > 0; i--) list.add(read(in));
                    yield list;
                }
                case INT_ARRAY -> {
                    int[] a = new int[in.readInt()];
                    for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                    yield a;
                }
                default -> throw new IOException("Unknown tag type " + type);
            };
            tag.values.put(key, value);
        }
        return tag;
    }
}
