package ace.flight.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.host.FlightHost;
import ace.flight.neoforge.FlightNetworkingNeoForge;
import ace.flight.network.SyncMouseFlightTargetPayload;

import com.simibubi.create.AllBlocks;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The pilot's side of mouse flight, from the start in the stand-in host: aim, target sync, view reset. */
class MouseFlightControllerClientTest {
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
        player.setPos(Vec3.ZERO);
    }

    private static List<CustomPacketPayload> receivedSince(int count) {
        List<CustomPacketPayload> received = host.connection().received();
        return received.subList(count, received.size());
    }

    @Test
    void aSeatedPilotsAimIsSentAndTheServersSyncAndViewResetTurnTheView() {
        // One body Sable holds apart from its plot, which the server's tick brings to the client.
        ServerSubLevel body = ScreenTests.assemble(level, new Vec3(-100.5, 128.5, 0.5));
        BlockPos plot = body.getPlot().getCenterBlock();
        BlockPos pos = plot.offset(4, 4, 4);
        BlockPos seat = plot.offset(4, 4, 6);

        // The server's controller: powered, on, its seat bound and mouse control started; the player sits by it.
        BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID,
                "mouse_flight_controller")).defaultBlockState();
        level.setBlock(pos, state, 3);
        ScreenTests.placeOnStone(seat, AllBlocks.SEATS.get(DyeColor.RED).asStack());
        body.getSelfMassTracker().addBlockMass(level, state, pos, 10.0, new Vec3(0.1, 0.1, 0.1));
        host.server().tickServer();
        MouseFlightControllerBlockEntity controller = (MouseFlightControllerBlockEntity) level.getBlockEntity(pos);
        ScreenTests.motorUnder(pos);
        controller.setDefaultEnabled(true);
        assertTrue(controller.setLinkedMouseSeat(seat));
        ScreenTests.use(ScreenTests.levers(plot.offset(2, 6, 4), controller, "toggle_mouse_control")[0]);
        player.setPos(ScreenTests.inWorld(seat));

        // The client's copy arrived by block update; the pilot rides the seat and looks north-east.
        MouseFlightControllerBlockEntity clientController =
                (MouseFlightControllerBlockEntity) client.level.getBlockEntity(pos);
        LocalPlayer pilot = client.player;
        ScreenTests.use(seat);
        pilot.setYRot(-135.0F);
        pilot.setXRot(0.0F);

        int before = host.connection().received().size();
        ScreenTests.tick(1);
        assertTrue(MouseFlightControllerClient.isActive());
        assertSame(clientController, MouseFlightControllerClient.activeControllerForCompat());
        // The aim claimed the controller: the server answered with the baseline along it.
        SyncMouseFlightTargetPayload baseline = (SyncMouseFlightTargetPayload) receivedSince(before).getFirst();
        assertEquals(Math.sqrt(0.5), baseline.directionX(), 1.0e-6);
        assertEquals(-Math.sqrt(0.5), baseline.directionZ(), 1.0e-6);
        assertTrue(controller.mouseTargetRebaseSync().gatesClientDirection());
        ScreenTests.tick(1);
        assertFalse(controller.mouseTargetRebaseSync().gatesClientDirection(), "the next aim echoed the baseline");

        // A server rebase turns the view onto its direction (south); Fire Control is absent, so the view is the
        // player's.
        assertFalse(FireControlCameraCompat.viewState().active());
        PacketDistributor.sendToPlayer(player, new SyncMouseFlightTargetPayload(pos, baseline.revision() + 1, false,
                0.0F, 0.0F, 1.0F));
        assertEquals(0.0F, pilot.getYRot(), 1.0e-4F);
        // One that has the target follow the nose leaves the free view where it looks.
        PacketDistributor.sendToPlayer(player, new SyncMouseFlightTargetPayload(pos, baseline.revision() + 2, true,
                1.0F, 0.0F, 0.0F));
        assertEquals(0.0F, pilot.getYRot(), 1.0e-4F);

        // A view reset for the pilot turns it onto the nose, north.
        FlightNetworkingNeoForge.sendMouseFlightViewReset(controller);
        assertEquals(180.0F, Math.abs(pilot.getYRot()), 1.0e-4F);
        assertEquals(0.0F, pilot.getXRot(), 1.0e-4F);

        // Getting off releases the controller.
        pilot.setShiftKeyDown(true);
        ScreenTests.tick(2);
        pilot.setShiftKeyDown(false);
        assertNull(MouseFlightControllerClient.activeControllerForCompat());
        assertFalse(controller.navigationLocalAuthoritySnapshot().participationClaimed());
    }

    @Test
    void anAimOutsideTheConeAboutTheNoseIsTurnedOntoItsEdge() {
        Vector3d nose = new Vector3d(0, 0, -1);
        Vector3d inside = new Vector3d(1, 0, -1).normalize();
        assertSame(inside, MouseFlightControllerClient.withinAimCone(inside, nose, 60.0));

        Vector3d aside = MouseFlightControllerClient.withinAimCone(new Vector3d(1, 0, 0), nose, 30.0);
        assertEquals(Math.toRadians(30.0), aside.angle(nose), 1.0e-9);
        assertTrue(aside.x > 0.0 && Math.abs(aside.y) < 1.0e-12, "toward the aim, in its plane");

        Vector3d behind = MouseFlightControllerClient.withinAimCone(new Vector3d(0, 0, 1), nose, 82.0);
        assertEquals(Math.toRadians(82.0), behind.angle(nose), 1.0e-9);
    }
}
