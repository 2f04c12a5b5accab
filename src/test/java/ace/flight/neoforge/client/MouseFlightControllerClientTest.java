/*
 * Drives the client half of mouse flight against the shared flight host, and separately checks the
 * aim-cone clamp as plain vector maths. The first test uses ScreenTests to build a flying body
 * with a controller, a seat and three proxy-driven levers. It then ticks the host and reads both
 * the client's state in MouseFlightControllerClient and the server controller's rebase sync and
 * authority snapshot. The host, level, player and client are static and shared with the other test
 * classes, so the player is moved back to the origin when the class ends.
 */
package ace.flight.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.host.FlightHost;
import ace.flight.network.SyncMouseFlightTargetPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The pilot's side of mouse flight, from the start in the stand-in host: aim, target sync, view reset. */
class MouseFlightControllerClientTest {
    /**
     * Set once in boot and read by every test in the class.
     */
    private static FlightHost host;
    private static ServerLevel level;
    private static ServerPlayer player;
    private static Minecraft client;

    @BeforeAll
    static void boot() throws Exception {
        host = FlightHost.shared();
        level = host.level();
        player = host.player();
        client = Minecraft.getInstance();
    }

    @AfterAll
    static void leave() {
        // Moves the player back to the origin so the next class does not start where this one left
        // it standing.
        player.setPos(Vec3.ZERO);
    }

    /**
     * The payloads the client received after the first count of them. Callers record the size
     * before acting, so only what that action brought is returned.
     */
    private static List<CustomPacketPayload> receivedSince(int count) {
        List<CustomPacketPayload> received = host.connection().received();
        return received.subList(count, received.size());
    }

    @Test
    void aSeatedPilotsAimIsSentAndTheServersSyncAndViewResetTurnTheView() {
        // One body Sable holds apart from its plot, which the server's tick brings to the client; on it a controller
        // the player set up and flies through a computer, with levers for mouse control, the view lock and the view
        // reset; mouse control started.
        MouseFlightControllerBlockEntity controller = ScreenTests.throughAComputer(ScreenTests.mouseFlight(
                ScreenTests.assemble(level, new Vec3(-100.5, 128.5, 0.5)).getPlot().getCenterBlock().offset(4, 4, 4)));
        BlockPos pos = controller.getBlockPos();
        // Levers 0, 1 and 2 drive mouse control, view lock and view reset in that order, on the
        // proxy's down, north and south faces.
        BlockPos[] levers = ScreenTests.levers(pos.offset(-2, 2, 0), controller, "toggle_mouse_control",
                "toggle_view_lock", "reset_view");
        // Mouse control is switched on before the pilot sits.
        ScreenTests.use(levers[0]);

        // The client's copy arrived by block update; the pilot rides the seat and looks along the nose, north.
        MouseFlightControllerBlockEntity clientController =
                (MouseFlightControllerBlockEntity) client.level.getBlockEntity(pos);
        // The seat is 2 south of the controller, where mouseFlight put it; yaw 180 looks north,
        // along minus z.
        LocalPlayer pilot = ScreenTests.sit(pos.offset(0, 0, 2), 180.0F);

        // Counted now, so receivedSince shows only what the next tick brings.
        int before = host.connection().received().size();
        ScreenTests.tick(1);
        assertTrue(MouseFlightControllerClient.isActive());
        assertSame(clientController, MouseFlightControllerClient.activeControllerForCompat());
        // The aim claimed the controller: the server answered with the baseline along it.
        SyncMouseFlightTargetPayload baseline = (SyncMouseFlightTargetPayload) receivedSince(before).getFirst();
        // The baseline lies along the nose, due north, so its z part is -1.
        assertEquals(-1.0, baseline.directionZ(), 1.0e-6);
        // The rebase gate holds back the client's direction until an aim that matches the baseline
        // comes back; one more tick clears it.
        assertTrue(controller.mouseTargetRebaseSync().gatesClientDirection());
        ScreenTests.tick(1);
        assertFalse(controller.mouseTargetRebaseSync().gatesClientDirection(), "the next aim echoed the baseline");

        // Freed, the view looks north-east while the server has the target follow the nose; locked again, the
        // server's rebase turns it onto the nose. Fire Control is absent, so the view is the player's.
        assertFalse(FireControlCameraCompat.viewState().active());
        ScreenTests.use(levers[1]);
        // Yaw -135 looks north-east; with the view freed, three ticks leave it untouched while the
        // server has the target follow the nose.
        pilot.setYRot(-135.0F);
        ScreenTests.tick(3);
        assertTrue(controller.mouseTargetRebaseSync().followNose());
        assertEquals(-135.0F, pilot.getYRot(), 1.0e-4F);
        ScreenTests.use(levers[1]);
        ScreenTests.tick(2);
        // Yaw may settle at 180 or -180, which both face north, so only its size is compared.
        assertEquals(180.0F, Math.abs(pilot.getYRot()), 1.0e-4F);

        // Looking east, the view reset from its lever turns it back onto the nose.
        pilot.setYRot(-90.0F);
        ScreenTests.use(levers[2]);
        ScreenTests.tick(1);
        assertEquals(180.0F, Math.abs(pilot.getYRot()), 1.0e-4F);
        // The reset also levels the pitch to 0.
        assertEquals(0.0F, pilot.getXRot(), 1.0e-4F);

        // Getting off releases the controller.
        ScreenTests.getOff();
        // Sneaking for two ticks dismounts the pilot, which clears the claim on the client and on
        // the server.
        assertNull(MouseFlightControllerClient.activeControllerForCompat());
        assertFalse(controller.navigationLocalAuthoritySnapshot().participationClaimed());
    }

    @Test
    void anAimOutsideTheConeAboutTheNoseIsTurnedOntoItsEdge() {
        Vector3d nose = new Vector3d(0, 0, -1);
        // Nose along minus z; this aim is 45 degrees off it, inside a 60 degree cone, so the same
        // object comes back unchanged.
        Vector3d inside = new Vector3d(1, 0, -1).normalize();
        assertSame(inside, MouseFlightControllerClient.withinAimCone(inside, nose, 60.0));

        // An aim 90 degrees off with a 30 degree cone is pulled back to exactly 30 degrees,
        // staying in the x-z plane on the aim's side.
        Vector3d aside = MouseFlightControllerClient.withinAimCone(new Vector3d(1, 0, 0), nose, 30.0);
        assertEquals(Math.toRadians(30.0), aside.angle(nose), 1.0e-9);
        assertTrue(aside.x > 0.0 && Math.abs(aside.y) < 1.0e-12, "toward the aim, in its plane");

        // An aim straight behind, 180 degrees off, still lands on the 82 degree edge, so the clamp
        // also covers an aim opposite the nose.
        Vector3d behind = MouseFlightControllerClient.withinAimCone(new Vector3d(0, 0, 1), nose, 82.0);
        assertEquals(Math.toRadians(82.0), behind.angle(nose), 1.0e-9);
    }
}
