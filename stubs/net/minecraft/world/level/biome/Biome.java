// Stand-in for the host's class net.minecraft.world.level.biome.Biome (Minecraft): a biome, named here only as a
// registry value type.
package net.minecraft.world.level.biome;

/**
 * Empty here, unlike Minecraft's Biome, which holds climate settings.
 */
public class Biome {
}
