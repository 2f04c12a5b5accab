/*
 * Edits an arrester device through its menu and screen on Sable carriers built by the shared
 * FlightHost. Edits go to the server as EditDevicePayload, carrying the menu id, session, revision
 * and a key-to-value map. The client's menu copy records whether the last edit was accepted, along
 * with the snapshot and revision it was sent, and keeps only the newest answer. speedAfterPassing
 * builds a turned carrier and a moving body, runs the physics for 60 ticks, removes both and
 * returns the body's speed. The last test compares those speeds for a device that is armed or
 * disarmed, crossed or passed alongside.
 */
package ace.flight.neoforge.arrester;

import static ace.flight.neoforge.client.ScreenTests.click;
import static ace.flight.neoforge.client.ScreenTests.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.host.FlightHost;
import ace.flight.neoforge.arrester.network.EditDevicePayload;
import ace.flight.neoforge.client.ScreenTests;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Editing an arrester device through its menu, from the start in the stand-in host. */
class ArresterDeviceJobsTest {
    private static final String SCREEN = "screen.create_flight_control.arrester_device.";
    private static ServerLevel level;
    private static ServerPlayer player;
    /**
     * The client-side player; its containerMenu is the client's copy of the device menu, which the
     * tests read answers from.
     */
    private static Player client;
    /**
     * Moves each carrier 4 blocks further west: the first is centred at x = -40.5, the next at
     * -44.5.
     */
    private static int next;

    @BeforeAll
    static void boot() throws Exception {
        FlightHost host = FlightHost.shared();
        level = host.level();
        player = host.player();
        client = Minecraft.getInstance().player;
    }

    @AfterEach
    void closeTheScreen() {
        Minecraft.getInstance().setScreen(null);
    }

    /** Places a device on a carrier Sable holds apart from its plot and opens it as the player beside it would. */
    private static DeviceMenu open() {
        return open(onACarrier());
    }

    private static BlockPos onACarrier() {
        return ScreenTests.assemble(level, new Vec3(-40.5 - 4 * next++, 1.5, 0.5)).getPlot().getCenterBlock();
    }

    private static DeviceMenu open(BlockPos pos) {
        // Flag 3 both updates neighbours and sends the new block to clients, so the client sees
        // the device before it is used.
        level.setBlock(pos, BuiltInRegistries.BLOCK.get(
                ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, "arrester_device"))
                .defaultBlockState(), 3);
        player.setPos(ScreenTests.inWorld(pos));
        ScreenTests.use(pos);
        // Opening pushed the device's settings to the client's copy.
        return (DeviceMenu) client.containerMenu;
    }

    private static void edit(DeviceMenu menu, UUID session, long revision, Map<String, String> values) {
        PacketDistributor.sendToServer(new EditDevicePayload(menu.containerId, session, revision, values));
    }

    @Test
    void refusesAnotherSessionAndInvalidValuesWhole() {
        DeviceMenu menu = open();
        long revision = menu.revision();

        // A random session is refused before any value is checked.
        edit(menu, UUID.randomUUID(), revision, Map.of("span", "9"));
        assertFalse(menu.lastAccepted());
        // One bad value, braking 500, refuses the whole map, so the valid span 9 is not written
        // either.
        edit(menu, menu.session(), revision, Map.of("span", "9", "braking", "500"));
        assertFalse(menu.lastAccepted());
        // An unknown key, winch, is refused as well.
        edit(menu, menu.session(), revision, Map.of("winch", "1"));
        assertFalse(menu.lastAccepted());
        // After the three refusals span keeps its starting value of 8 and the revision has not
        // moved.
        assertEquals("8", menu.snapshot().get("span"));
        assertEquals(revision, menu.revision());
    }

    @Test
    void theClientKeepsOnlyTheNewestAnswer() {
        DeviceMenu menu = open();
        UUID session = menu.session();
        menu.accept(session, 5, 9, true, Map.of("span", "30"));
        // An answer with lower numbers, 3 and 8 against 5 and 9, arrives after a newer one and is
        // dropped, so revision 5 and span 30 remain.
        menu.accept(session, 3, 8, false, Map.of("span", "2"));
        assertEquals(5, menu.revision());
        assertEquals(Map.of("span", "30"), menu.snapshot());
        // A new session starts its serials over.
        menu.accept(UUID.randomUUID(), 6, 1, true, Map.of());
        assertEquals(6, menu.revision());
    }

    @Test
    void theScreenAppliesAnEditAndShowsAStaleOneRefused() {
        BlockPos pos = onACarrier();
        open(pos);
        ArresterDeviceBlockEntity device = (ArresterDeviceBlockEntity) level.getBlockEntity(pos);
        Screen screen = Minecraft.getInstance().screen;
        ScreenTests.tick(1);
        type(screen, SCREEN + "braking", "500");
        // While braking reads 500 the apply button is inactive, so nothing is sent.
        assertFalse(ScreenTests.widget(screen, "screen.create_flight_control.common.apply").active,
                "the device refuses a braking past 50");
        type(screen, SCREEN + "braking", "12");
        type(screen, SCREEN + "span", "20");
        click(screen, "screen.create_flight_control.common.apply");
        // One tick lets the server handle the edit, after which the device's span is 20.
        ScreenTests.tick(1);
        assertEquals("20", device.snapshot().get("span"));

        // Another player's edit, which the server has not pushed to this screen yet.
        device.apply(Map.of("braking", "30"));
        type(screen, SCREEN + "span", "24");
        click(screen, "screen.create_flight_control.common.apply");
        ScreenTests.tick(1);
        assertEquals("20", device.snapshot().get("span"));
        // The refused edit left span at 20, and the screen shows a widget labelled with the
        // refused key.
        assertTrue(screen.children().stream()
                .anyMatch(widget -> widget.getMessage().getString().equals(SCREEN + "refused")));
    }

    /**
     * A body turned a quarter round about the vertical flies at 10 m/s for 60 ticks across the middle of the wire of a
     * device facing south, or alongside it 4 blocks to its side; the device spans 20 blocks, armed or disarmed in its
     * screen, on a carrier that Sable holds 200 blocks east of the world's origin, turned 45 degrees about the
     * vertical. The body's speed at the end.
     */
    private static double speedAfterPassing(int z, boolean armed, boolean across) {
        ServerSubLevel carrier = ScreenTests.assemble(level, new Vec3(200.5, 4.5, z + 0.5));
        // The carrier is turned 45 degrees about the vertical, so the wire's direction is no
        // longer a world axis.
        carrier.logicalPose().orientation().rotateY(Math.toRadians(45));
        BlockPos pos = carrier.getPlot().getCenterBlock();
        level.setBlock(pos, BuiltInRegistries.BLOCK.get(
                ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, "arrester_device"))
                .defaultBlockState().setValue(BlockStateProperties.FACING, Direction.SOUTH), 3);
        player.setPos(ScreenTests.inWorld(pos));
        Screen screen = ScreenTests.open(pos, Screen.class);
        type(screen, SCREEN + "span", "20");
        // The armed.on button is labelled by the current state; pressing it disarms the device.
        if (!armed) {
            click(screen, SCREEN + "armed.on");
        }
        click(screen, "screen.create_flight_control.common.apply");
        ScreenTests.tick(1);
        // The wire runs along the carrier's turned south, from the device standing at the carrier's pose.
        Vector3d along = carrier.logicalPose().orientation().transform(new Vector3d(0.0, 0.0, 1.0));
        Vector3d beside = new Vector3d(along.z, 0.0, -along.x);
        Vector3d start = new Vector3d(200.5, 4.5, z + 0.5).add(across
                ? new Vector3d(along).mul(10.5).fma(-15.0, beside) : new Vector3d(beside).mul(4.0).fma(-5.0, along));
        ServerSubLevel body = ScreenTests.assemble(level, new Vec3(start.x, start.y, start.z));
        body.logicalPose().orientation().rotateY(Math.toRadians(90));
        BlockPos center = body.getPlot().getCenterBlock();
        body.getSelfMassTracker().addBlockMass(level, level.getBlockState(center), center, 100.0, null);
        RigidBodyHandle handle = RigidBodyHandle.of(body);
        // mul scales the chosen direction vector in place to 10 m/s; neither vector is read again
        // afterwards.
        handle.addLinearAndAngularVelocity((across ? beside : along).mul(10.0), new Vector3d());
        ScreenTests.tick(60);
        level.removeBlock(pos, false);
        // Removing the device, body and carrier keeps one call from affecting the next, which also
        // sits at its own z of 0, 100 or 200.
        SubLevelContainer.getContainer(level).removeSubLevel(body, SubLevelRemovalReason.REMOVED);
        SubLevelContainer.getContainer(level).removeSubLevel(carrier, SubLevelRemovalReason.REMOVED);
        return handle.getLinearVelocity(new Vector3d()).length();
    }

    @Test
    void anArmedDeviceOnATurnedCarrierStopsOnlyABodyCrossingItsWireAndADisarmedOneNone() {
        // The tolerance of 1e-9 demands exact values: an armed device stops a crossing body
        // completely, while the alongside body and a disarmed device both leave it at its full 10
        // m/s.
        assertEquals(0.0, speedAfterPassing(0, true, true), 1.0e-9);
        assertEquals(10.0, speedAfterPassing(100, true, false), 1.0e-9);
        assertEquals(10.0, speedAfterPassing(200, false, true), 1.0e-9);
    }
}
