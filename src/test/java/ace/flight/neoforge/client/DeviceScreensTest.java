/*
 * Each test makes a fresh body with body(), which records its plot centre in a shared field that
 * device() then reads, so body() must come first. device() places the block, adds a motor under a
 * kinetic one and moves the player beside it, and throughAComputer links it for flight. use opens
 * the screen and apply closes it, asserting that it shut. The assertions compare the body's pose
 * or velocity after a fixed number of ticks with what the typed gains should reach.
 */
package ace.flight.neoforge.client;

import static ace.flight.neoforge.client.ScreenTests.click;
import static ace.flight.neoforge.client.ScreenTests.throughAComputer;
import static ace.flight.neoforge.client.ScreenTests.tick;
import static ace.flight.neoforge.client.ScreenTests.type;
import static ace.flight.neoforge.client.ScreenTests.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.block.AngularVelocityCouplerBlockEntity;
import ace.flight.block.AttitudeHoldBlockEntity;
import ace.flight.block.DistanceCouplerBlockEntity;
import ace.flight.block.VelocityCouplerBlockEntity;
import ace.flight.host.FlightHost;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The flight devices' screens: each opened by using its block with an empty hand on the stand-in host's client, edited,
 * applied (the payload reaches the server's handler), then the server ticks and the device acts on its new settings;
 * a device that flies the body does so through a linked computer and its thrusters, as a player's does.
 */
class DeviceScreensTest {
    private static final String SCREEN = "screen.create_flight_control.";
    private static ServerLevel level;
    private static ServerPlayer player;
    private static Minecraft client;
    /** The centre block of the latest body's plot. */
    private static BlockPos plot;

    @BeforeAll
    static void boot() throws Exception {
        FlightHost host = FlightHost.shared();
        level = host.level();
        player = host.player();
        client = Minecraft.getInstance();
    }

    @AfterEach
    void close() {
        // Closes any screen a test left open, so the next use starts from none.
        client.setScreen(null);
    }

    @AfterAll
    static void leave() {
        player.setPos(Vec3.ZERO);
    }

    /** A body Sable holds apart from its plot; it weighs nothing until a block is weighed. */
    private static ServerSubLevel body() {
        ServerSubLevel body = ScreenTests.assemble(level, new Vec3(0.5, 128.5, 0.5));
        plot = body.getPlot().getCenterBlock();
        return body;
    }

    /** The registered device at (3, 3, 3) of the latest body's plot, powered where it turns; the player stands by. */
    private static <T> T device(String name, Class<T> type) {
        // The offset (3, 3, 3) is measured from the plot's centre block itself.
        BlockPos pos = plot.offset(3, 3, 3);
        level.setBlock(pos, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, name))
                .defaultBlockState(), 3);
        player.setPos(ScreenTests.inWorld(pos));
        // Only kinetic devices get a motor underneath.
        if (level.getBlockEntity(pos) instanceof KineticBlockEntity) {
            ScreenTests.motorUnder(pos);
        }
        // The cast fails if the block entity is not of the requested type.
        return type.cast(level.getBlockEntity(pos));
    }

    /** The player uses the block with an empty hand; the screen it opened on the client. */
    private static Screen use(BlockPos pos) {
        ScreenTests.use(pos);
        // Returns whatever screen the use left open, or null if none opened.
        return client.screen;
    }

    private static void apply(Screen screen) {
        click(screen, SCREEN + "common.apply");
        assertNull(client.screen, "applying closes the screen");
    }

    private static Vector3d velocity(ServerSubLevel body) {
        return RigidBodyHandle.of(body).getLinearVelocity(new Vector3d());
    }

    @Test
    void theAttitudeHoldScreenSetsTheGainsTheHoldLevelsWith() {
        ServerSubLevel body = body();
        AttitudeHoldBlockEntity hold = throughAComputer(device("attitude_hold", AttitudeHoldBlockEntity.class));
        // The 20-degree roll about z is set after the device and its computer are in place.
        body.logicalPose().orientation().rotationZ(Math.toRadians(20.0));
        Screen screen = use(hold.getBlockPos());

        type(screen, SCREEN + "attitude_hold.kp", "8");
        type(screen, SCREEN + "attitude_hold.kd", "0");
        apply(screen);
        tick(1);

        // One step of kp times the 20 degree roll, against it, as the computer's thrusters give it.
        double spin = RigidBodyHandle.of(body).getAngularVelocity(new Vector3d()).z;
        // -8 * 0.349 rad * 0.05 s is about -0.140 rad/s after one step, negative because it turns
        // against the roll.
        assertEquals(-8.0 * Math.toRadians(20.0) * 0.05, spin, 1.0e-6);
    }

    @Test
    void theAltitudeHoldScreenSetsAPresetAltitudeTheBodyClimbsToAndHolds() {
        ServerSubLevel body = body();
        AltitudeHoldBlockEntity hold = throughAComputer(device("altitude_hold", AltitudeHoldBlockEntity.class));
        Screen screen = use(hold.getBlockPos());

        // The mode button reads hold_current, so the click switches away from holding the current
        // height; has_set_altitude reads off, so that click turns the preset on.
        click(screen, SCREEN + "altitude_hold.mode.hold_current");
        click(screen, SCREEN + "altitude_hold.has_set_altitude.off");
        // The body's centre starts at the block's centre; the preset is 8.5 above it.
        int preset = hold.getBlockPos().getY() + 9;
        type(screen, SCREEN + "altitude_hold.preset_altitude", Integer.toString(preset));
        type(screen, SCREEN + "altitude_hold.kp", "4");
        type(screen, SCREEN + "altitude_hold.kd", "4");
        // -1 makes Apply inactive; 0 is accepted in its place.
        type(screen, SCREEN + "altitude_hold.capture_delay", "-1");
        assertFalse(widget(screen, SCREEN + "common.apply").active, "the hold refuses a negative capture delay");
        type(screen, SCREEN + "altitude_hold.capture_delay", "0");
        apply(screen);
        // 120 ticks of 0.05 s give six seconds to climb and settle. The height must end within
        // 0.05 of the preset and the vertical speed within 0.05 of zero.
        tick(120);

        assertEquals(preset, body.logicalPose().position().y, 0.05);
        assertEquals(0.0, velocity(body).y, 0.05);
    }

    @Test
    void theVelocityCouplerScreenSetsTheLimitTheCouplerHoldsAtFullInputAlongTheTurnedBody() {
        // Turned 90 degrees about y: the body's z axis is the world's x.
        ServerSubLevel body = body();
        body.logicalPose().orientation().rotationY(Math.toRadians(90));
        VelocityCouplerBlockEntity coupler = throughAComputer(device("velocity_coupler",
                VelocityCouplerBlockEntity.class));
        // The first lever that levers returns for the positive_z input is used, driving that input
        // before the screen opens.
        use(ScreenTests.levers(coupler.getBlockPos().offset(-2, 2, 0), coupler, "positive_z")[0]);
        Screen screen = use(coupler.getBlockPos());

        type(screen, SCREEN + "velocity_coupler.max_pos_z", "3");
        apply(screen);
        tick(80);

        // The body's z limit of 3 shows as 3 m/s along the world's x, with nothing left along the
        // world's z.
        assertEquals(3.0, velocity(body).x, 0.01);
        assertEquals(0.0, velocity(body).z, 0.01);
    }

    @Test
    void theAngularVelocityCouplerScreenSetsTheRateTheCouplerRollsAt() {
        ServerSubLevel body = body();
        AngularVelocityCouplerBlockEntity coupler = throughAComputer(device("angular_velocity_coupler",
                AngularVelocityCouplerBlockEntity.class));
        use(ScreenTests.levers(coupler.getBlockPos().offset(-2, 2, 0), coupler, "roll_left")[0]);
        Screen screen = use(coupler.getBlockPos());

        type(screen, SCREEN + "angular_velocity_coupler.max_pos_z", "0.5");
        apply(screen);
        tick(80);

        // The body is not turned, so its z axis is the world's z.
        assertEquals(0.5, RigidBodyHandle.of(body).getAngularVelocity(new Vector3d()).z, 0.01);
    }

    @Test
    void theDistanceCouplerScreenSetsTheDistanceTheBodyKeepsAboveTheGround() throws Exception {
        // Away from the other bodies, the block's centre 12.5 above ground whose top face is 12 below the block.
        ServerSubLevel body = body();
        body.logicalPose().position().x = -60.5;
        DistanceCouplerBlockEntity coupler = throughAComputer(device("distance_coupler",
                DistanceCouplerBlockEntity.class));
        Vec3 at = ScreenTests.inWorld(coupler.getBlockPos());
        // Math.floor, not a cast, is used for x and z: for x = -60.3 a cast gives -60, but the
        // block is -61. For y, (int) at.y - 13 places the stone so its top face is 12 below the
        // block's bottom, 12.5 below its centre.
        level.setBlock(new BlockPos((int) Math.floor(at.x), (int) at.y - 13, (int) Math.floor(at.z)),
                Blocks.STONE.defaultBlockState(), 3);
        Screen screen = use(coupler.getBlockPos());

        type(screen, SCREEN + "distance_coupler.lower_distance", "8");
        type(screen, SCREEN + "distance_coupler.kp", "4");
        type(screen, SCREEN + "distance_coupler.kd", "4");
        apply(screen);
        tick(120);

        // measureDistance gives the gap the coupler reads; after 120 ticks it must be within 0.05
        // of the typed 8.
        assertEquals(8.0, coupler.measureDistance(body).orElseThrow(), 0.05);
    }
}
