// Stand-in for the host's interface net.minecraft.network.codec.StreamMemberEncoder (Minecraft).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
