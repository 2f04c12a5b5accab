/*
 * Provides one booted host level and two helpers that CouplerRulesTest reuses: an assembled body
 * with known mass, and a powered device on its centre block. Its own test sets a HUD projector
 * through its screen and checks the readout that the client's copy of the block entity reports.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ace.flight.host.FlightHost;
import ace.flight.neoforge.client.ScreenTests;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The HUD projector from the start in the stand-in host, on a body Sable holds apart from its plot, and the bodies and
 * devices CouplerRulesTest holds the couplers' and holds' rules to.
 */
class CouplerJobsTest {
    /**
     * Set once by boot; CouplerRulesTest reads it directly to tick block entities.
     */
    static ServerLevel level;

    @BeforeAll
    static void boot() throws Exception {
        level = FlightHost.shared().level();
    }

    /** A body whose plot's centre block Sable holds at (0.5, 30, 0.5); mass 10 with unit inertia at that block. */
    static ServerSubLevel body() {
        // Assembles a fresh body for each call, so tests never share a pose or velocity.
        ServerSubLevel body = ScreenTests.assemble(level, new Vec3(0.5, 30.0, 0.5));
        BlockPos pos = body.getPlot().getCenterBlock();
        // Adds mass 10 at the centre block; CouplerRulesTest's expected forces are built from this
        // mass.
        body.getSelfMassTracker().addBlockMass(level, level.getBlockState(pos), pos, 10.0, new Vec3(0.1, 0.1, 0.1));
        return body;
    }

    /** The registered block placed at the centre block of the body's plot, its block entity powered. */
    static <T> T device(ServerSubLevel body, String name, Class<T> type) {
        BlockEntity device = ScreenTests.place(body.getPlot().getCenterBlock(), name);
        // Only kinetic devices are given a speed; any other device is returned as placed.
        if (device instanceof KineticBlockEntity kinetic) {
            kinetic.setSpeed(32.0F);
        }
        // A device of another class fails here with a ClassCastException.
        return type.cast(device);
    }

    @Test
    void theHudShowsTheBodysFlight() {
        ServerSubLevel body = body();
        HudProjectorBlockEntity hud = device(body, "hud_projector", HudProjectorBlockEntity.class);
        Screen screen = ScreenTests.openStandingOn(hud.getBlockPos(), Screen.class);
        // The forward choice takes effect only once apply is clicked.
        ScreenTests.click(screen, "screen.create_flight_control.hud_projector.forward.north");
        ScreenTests.click(screen, "screen.create_flight_control.common.apply");

        // The body, its nose east (+X) as the screen set it, pitched 10 degrees up, climbs at 2 blocks per second.
        body.logicalPose().orientation().rotationZ(Math.toRadians(10.0));
        // Adds 2 upward to the linear velocity and no spin, which is the vertical speed asserted
        // below.
        RigidBodyHandle.of(body).addLinearAndAngularVelocity(new Vector3d(0.0, 2.0, 0.0), new Vector3d());
        // Two ticks let the server update the projector and the client receive the result.
        ScreenTests.tick(2);

        // What the client's projector draws.
        HudProjectorBlockEntity.Readout readout = ((HudProjectorBlockEntity) Minecraft.getInstance().level
                .getBlockEntity(hud.getBlockPos())).readout();
        // These values are read from the client level, so they also confirm the sync; a heading of
        // 90 matches a nose pointing along +X.
        assertEquals(90.0, readout.headingDegrees(), 1.0e-6);
        assertEquals(10.0, readout.pitchDegrees(), 1.0e-6);
        assertEquals(30.1, readout.altitude(), 1.0e-9);
        assertEquals(2.0, readout.verticalSpeed(), 1.0e-6);
    }
}
