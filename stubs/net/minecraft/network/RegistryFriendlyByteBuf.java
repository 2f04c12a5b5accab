// Stand-in for the host's class net.minecraft.network.RegistryFriendlyByteBuf (Minecraft): the buffer play payloads
// use.
package net.minecraft.network;

/**
 * Carries no registry access, unlike the game's.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
