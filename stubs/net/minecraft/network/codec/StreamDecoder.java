// Stand-in for the host's interface net.minecraft.network.codec.StreamDecoder (Minecraft).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
