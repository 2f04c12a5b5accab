// Stand-in for the host's interface net.minecraft.network.codec.StreamEncoder (Minecraft).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
