// Stand-in for the host's interface net.minecraft.world.level.chunk.LightChunk (Minecraft).
package net.minecraft.world.level.chunk;

public interface LightChunk {
}
