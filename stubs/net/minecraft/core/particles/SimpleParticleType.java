// Stand-in for the host's class net.minecraft.core.particles.SimpleParticleType (Minecraft): a particle kind with no
// options of its own.
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
    protected SimpleParticleType() {
    }
}
