// Stand-in for the host's interface net.minecraft.network.protocol.game.ClientGamePacketListener (Minecraft): the
// client's side of the game's packets.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
