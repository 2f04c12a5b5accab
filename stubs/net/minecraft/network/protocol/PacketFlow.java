// Stand-in for the host's enum net.minecraft.network.protocol.PacketFlow (Minecraft).
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}
