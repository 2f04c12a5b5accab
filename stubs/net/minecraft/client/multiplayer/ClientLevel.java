// Stand-in for the host's class net.minecraft.client.multiplayer.ClientLevel (Minecraft): the client side of a
// dimension.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<LocalPlayer> players = new ArrayList<>();
    private final List<AddedParticle> particles = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(true, dimension);
    }

    @Override
    public List<LocalPlayer> players() {
        return players;
    }

    /** The stand-in draws no particle: it keeps what was added. */
    public void addAlwaysVisibleParticle(ParticleOptions options, boolean ignoreRange, double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed) {
        // ignoreRange is not kept; in the game it lets the particle skip the distance check.
        particles.add(new AddedParticle(options, x, y, z, xSpeed, ySpeed, zSpeed));
    }

    /** The particles added, in order. */
    public List<AddedParticle> particles() {
        return particles;
    }

    public record AddedParticle(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
    }
}
