// Stand-in for the host's interface net.minecraft.core.particles.ParticleOptions (Minecraft): what kind of particle
// to add.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
