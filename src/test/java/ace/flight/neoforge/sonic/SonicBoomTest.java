/*
 * Checks the sonic boom raised by the FlightPhysicsController step hooks. The server sends one
 * SonicBoomCloudPayload when a body's speed first passes the computer's threshold, and re-arms
 * once it drops below. It sends nothing with booms off or to players far away. The client then
 * plays the boom sound and spawns a ring of cloud particles. Each step sets the body's velocity,
 * clears received payloads, runs the hooks with a fixed Computer record and ticks the server, so
 * the returned clouds are exactly what that step produced.
 */
package ace.flight.neoforge.sonic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.host.FlightHost;
import ace.flight.neoforge.FlightBlocksNeoForge;
import ace.flight.neoforge.client.ScreenTests;
import ace.flight.network.SonicBoomCloudPayload;
import ace.flight.physics.FlightPhysicsController;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class SonicBoomTest {
    /**
     * Keeps only the sonic boom payloads, in arrival order, from everything the connection
     * received.
     */
    private static List<SonicBoomCloudPayload> clouds(List<CustomPacketPayload> received) {
        return received.stream().filter(SonicBoomCloudPayload.class::isInstance)
                .map(SonicBoomCloudPayload.class::cast).toList();
    }

    /**
     * A computer with a fixed 340 m/s threshold and a 0.5 volume multiplier. The record components
     * supply its level, its position and the on/off switch.
     */
    private record Computer(Level getLevel, BlockPos getBlockPos, boolean isSonicBoomEnabled)
            implements FlightPhysicsController.Computer {
        @Override
        public double getSonicBoomSpeedThreshold() {
            return 340.0;
        }

        @Override
        public double getSonicBoomVolumeMultiplier() {
            return 0.5;
        }
    }

    /** A body of mass 1 that Sable holds at the point, with a unit block weighed in its plot. */
    private static ServerSubLevel body(FlightHost host, Vec3 at) {
        ServerSubLevel body = ScreenTests.assemble(host.level(), at);
        BlockPos center = body.getPlot().getCenterBlock();
        body.getSelfMassTracker().addBlockMass(host.level(), host.level().getBlockState(center), center, 1.0,
                new Vec3(1.0, 1.0, 1.0));
        return body;
    }

    /** The body at the speed along x at the end of a flight computer's physics step on it, then the tick that sends. */
    private static List<SonicBoomCloudPayload> step(FlightHost host, ServerSubLevel body, double speed,
                                                    boolean enabled) {
        RigidBodyHandle handle = RigidBodyHandle.of(body);
        // Adds the difference between the wanted and current velocity, so the body ends at exactly
        // speed along x whatever it had before, with no spin added.
        handle.addLinearAndAngularVelocity(new Vector3d(speed, 0, 0).sub(handle.getLinearVelocity(new Vector3d())),
                new Vector3d());
        // Clearing first means the result holds only what this step and its tick sent.
        host.connection().received().clear();
        FlightPhysicsController.runStepHooks(new Computer(host.level(), body.getPlot().getCenterBlock().offset(3, 3, 3),
                enabled), body, handle, 0.05);
        host.server().tickServer();
        return clouds(host.connection().received());
    }

    @Test
    void aBodyBoomsOnceWhenItPassesItsThresholdAndAgainOnlyAfterSlowing() throws Exception {
        FlightHost host = FlightHost.shared();
        host.player().setPos(Vec3.ZERO);
        ServerSubLevel body = body(host, new Vec3(10.0, 80.0, -20.0));

        // 330 is below the 340 threshold, so nothing is sent.
        assertTrue(step(host, body, 330.0, true).isEmpty());
        // Where the body is when it passes the threshold, before the step moves it on.
        Vector3d at = new Vector3d(body.logicalPose().position());
        List<SonicBoomCloudPayload> boom = step(host, body, 350.0, true);
        // Expects the pre-step position, 350 as the first float, then 0, 0 and the computer's 0.5
        // multiplier.
        assertEquals(List.of(new SonicBoomCloudPayload(at.x, at.y, at.z, 350.0F, 0.0F, 0.0F, 0.5F)), boom);
        // Staying above the threshold at 360 does not boom again.
        assertTrue(step(host, body, 360.0, true).isEmpty());

        // Slowing below the threshold re-arms it; a computer with booms off never fires.
        assertTrue(step(host, body, 300.0, true).isEmpty());
        // After dropping to 300, rising to 345 crosses 340 again and sends exactly one payload.
        assertEquals(1, step(host, body, 345.0, true).size());
        // With booms disabled, neither 200 nor the jump to 400 sends anything.
        assertTrue(step(host, body, 200.0, false).isEmpty());
        assertTrue(step(host, body, 400.0, false).isEmpty());

        // Players out of range are sent nothing.
        body.logicalPose().position().set(10_000.0, 80.0, 0.0);
        assertTrue(step(host, body, 100.0, true).isEmpty());
        assertTrue(step(host, body, 400.0, true).isEmpty());
    }

    @Test
    void theClientHearsTheBoomAndShowsItsCloudWhereTheBodyPassedItsThreshold() throws Exception {
        FlightHost host = FlightHost.shared();
        Minecraft client = Minecraft.getInstance();
        // The player stands about 14 blocks from the body: 10 in y and 10 in z.
        host.player().setPos(new Vec3(-124000.0, 80.0, -124000.0));
        try {
            step(host, body(host, new Vec3(-124000.0, 90.0, -124010.0)), 350.0, true);

            // The most recent sound is taken as the boom. It sits at the point where the body was
            // assembled, which is where it crossed the threshold.
            SoundInstance boom = client.getSoundManager().playing().getLast();
            assertEquals(FlightBlocksNeoForge.SONIC_BOOM.getId(), boom.getLocation());
            assertEquals(0.5F, boom.getVolume());
            assertEquals(new Vec3(-124000.0, 90.0, -124010.0), new Vec3(boom.getX(), boom.getY(), boom.getZ()));
            List<ClientLevel.AddedParticle> cloud = client.level.particles();
            assertFalse(cloud.isEmpty());
            for (ClientLevel.AddedParticle puff : cloud) {
                // A ring of cloud puffs about the position, across the flight along x.
                assertSame(ParticleTypes.CLOUD, puff.options());
                assertEquals(-124000.0, puff.x(), 1.0e-9);
                // Every puff lies in the plane x = -124000, exactly 2 blocks from the body's y-z
                // position, so the ring is perpendicular to the flight along x.
                assertEquals(2.0, Math.hypot(puff.y() - 90.0, puff.z() + 124010.0), 1.0e-9);
            }
        } finally {
            // Restores the player to the origin even if an assertion fails, because the shared
            // host is reused.
            host.player().setPos(Vec3.ZERO);
        }
    }
}
