// Stand-in for the host's interface net.minecraft.network.protocol.Packet (Minecraft): a packet for a listener's side.
package net.minecraft.network.protocol;

/**
 * Has no methods, unlike the game's Packet.
 */
public interface Packet<T> {
}
