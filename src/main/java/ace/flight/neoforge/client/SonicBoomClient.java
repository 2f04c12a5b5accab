/*
 * Plays a sonic boom sent by the server: the sound at the payload's position and volume, and 24
 * cloud particles set on a ring of radius 2 around that point. The ring lies in the plane at right
 * angles to the payload's velocity, and each puff moves outward from its centre.
 */
package ace.flight.neoforge.client;

import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.network.SonicBoomCloudPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Vector3d;

/**
 * A sonic boom on the client: the boom is heard at the payload's position and volume, and its vapour cloud, a ring of
 * cloud puffs across the direction of flight, spreads out from there.
 */
final class SonicBoomClient {
    static final int PUFFS = 24;
    static final double RING_RADIUS = 2.0;
    /** Outward speed of each puff, in blocks per tick. */
    static final double SPREAD_SPEED = 0.15;

    private SonicBoomClient() {
    }

    static void onCloud(SonicBoomCloudPayload payload, IPayloadContext context) {
        // Payload handlers can run off the client's main thread; enqueueWork moves the sound and
        // particle calls onto it.
        context.enqueueWork(() -> {
            Minecraft minecraft = Minecraft.getInstance();
            ClientLevel level = minecraft.level;
            // With no level loaded there is nothing to play into, and the boom is dropped.
            if (level == null) {
                return;
            }
            minecraft.getSoundManager().play(new SimpleSoundInstance(FlightBlocksNeoForge.SONIC_BOOM.get(),
                    SoundSource.BLOCKS, payload.volume(), 1.0F, SoundInstance.createUnseededRandom(),
                    payload.x(), payload.y(), payload.z()));
            // Two directions across the velocity span the ring's plane.
            Vector3d along = new Vector3d(payload.velocityX(), payload.velocityY(), payload.velocityZ()).normalize();
            // The world up axis is crossed with the velocity unless the flight is nearly vertical,
            // where that product would be near zero; flying straight up uses the x axis instead.
            Vector3d side = along.cross(Math.abs(along.y) < 0.9 ? new Vector3d(0, 1, 0) : new Vector3d(1, 0, 0),
                    new Vector3d()).normalize();
            // along and side are unit vectors at right angles, so up is already unit length.
            Vector3d up = along.cross(side, new Vector3d());
            for (int i = 0; i < PUFFS; i++) {
                double angle = 2.0 * Math.PI * i / PUFFS;
                // out is cos times side plus sin times up, a unit vector in the ring's plane; puff
                // 6 of 24 has angle pi / 2 and points along up.
                Vector3d out = new Vector3d(side).mul(Math.cos(angle)).fma(Math.sin(angle), up);
                // Each puff starts 2 blocks out along its direction and keeps moving that way at
                // 0.15 blocks a tick.
                level.addAlwaysVisibleParticle(ParticleTypes.CLOUD, true,
                        payload.x() + out.x * RING_RADIUS, payload.y() + out.y * RING_RADIUS,
                        payload.z() + out.z * RING_RADIUS,
                        out.x * SPREAD_SPEED, out.y * SPREAD_SPEED, out.z * SPREAD_SPEED);
            }
        });
    }
}
