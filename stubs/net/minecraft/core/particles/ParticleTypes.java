// Stand-in for the host's class net.minecraft.core.particles.ParticleTypes (Minecraft): the game's particle kinds.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType CLOUD = new SimpleParticleType();

    private ParticleTypes() {
    }
}
