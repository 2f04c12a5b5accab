/*
 * Drives the creative flight control computer the way a player would, through its screens, a tool
 * gun and a profile builder, and checks how the body it sits on then flies. The host, level,
 * player and client are static and are set once in boot. rig sets body, plot, handle and start for
 * each test, so every test calls it before any other helper. close runs after every test and
 * empties the screen, the container, the player's position and the held item, so the next test's
 * use and openStandingOn calls start with nothing open or held.
 */
package ace.flight.block;

import static ace.flight.neoforge.client.ScreenTests.click;
import static ace.flight.neoforge.client.ScreenTests.place;
import static ace.flight.neoforge.client.ScreenTests.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.host.FlightHost;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.navigation.NavigationTaskPhase;
import ace.flight.neoforge.client.CreativeFlightControlComputerScreen;
import ace.flight.neoforge.client.NavigationProfileBuilderScreen;
import ace.flight.neoforge.client.NavigationTerminalScreen;
import ace.flight.neoforge.client.ScreenTests;
import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The creative flight computer as a navigation computer, from the start in the stand-in host: a body with only the
 * creative computer, set in its screen, terminals linked with the tool gun, routes written in the profile builder.
 */
class CreativeNavigationJobsTest {
    /**
     * Widgets are looked up by their message text, so each prefix joined with a suffix names one
     * widget of that screen.
     */
    private static final String CREATIVE = "screen.create_flight_control.creative_flight_control_computer.";
    private static final String BUILDER = "screen.create_flight_control.navigation_profile_builder.";
    private static final String TERMINAL = "screen.create_flight_control.navigation_terminal.";
    private static final String APPLY = "screen.create_flight_control.common.apply";
    /**
     * Shared by every test and filled once in boot.
     */
    private static FlightHost host;
    private static ServerLevel level;
    private static ServerPlayer player;
    private static Minecraft client;

    /**
     * Set afresh by rig in each test.
     */
    private BlockPos plot;
    private ServerSubLevel body;
    private RigidBodyHandle handle;
    private Vector3d start;

    @BeforeAll
    static void boot() throws Exception {
        host = FlightHost.shared();
        level = host.level();
        player = host.player();
        client = Minecraft.getInstance();
    }

    @AfterEach
    void close() {
        // Both the client screen and the server container are closed, so no menu from one test
        // stays open into the next.
        client.setScreen(null);
        player.closeContainer();
        player.setPos(Vec3.ZERO);
        // An empty hand keeps a tool gun or profile from one test out of the next test's use
        // calls.
        ScreenTests.hold(ItemStack.EMPTY);
    }

    /** A body of 10 kg with a creative computer on it; its centre of mass at start. */
    private CreativeFlightControlComputerBlockEntity rig() {
        // The body is assembled at the same point that start records, so start is its first centre
        // of mass.
        body = ScreenTests.assemble(level, new Vec3(0.5, 128.5, 0.5));
        // plot is 8 blocks below the centre block on each axis, so plot.offset(8, 8, 8) is that
        // centre block, where the 10 kg is weighed.
        plot = body.getPlot().getCenterBlock().offset(-8, -8, -8);
        start = new Vector3d(0.5, 128.5, 0.5);
        body.getSelfMassTracker().addBlockMass(level, level.getBlockState(plot.offset(8, 8, 8)), plot.offset(8, 8, 8),
                10.0, new Vec3(1.0, 1.0, 1.0));
        handle = RigidBodyHandle.of(body);
        return place(plot.offset(2, 2, 2), "creative_flight_control_computer");
    }

    /** Types into the row-th field showing the message, as a player clicks into it. */
    private static void typeInRow(Screen screen, String message, int row, String text) {
        // Only visible widgets with this exact message are kept, in the screen's own order, and
        // row picks among them. Row 1 of the waypoint x key is the x field of the second waypoint.
        // Fewer matches than row + 1 throws.
        ScreenTests.type(screen, screen.children().stream().filter(widget -> widget.visible
                && widget.getMessage().getString().equals(message)).toList().get(row), text);
    }

    /** The builder writes the profile its screen is given into a fresh profile item, which the player takes out. */
    private ItemStack write(BlockPos builder, java.util.function.Consumer<NavigationProfileBuilderScreen> draft) {
        // A fresh profile item goes into the builder before its screen opens, so each call writes
        // one new item.
        ScreenTests.use(builder, new ItemStack(PlatformHooks.NAVIGATION_PROFILE_ITEM));
        NavigationProfileBuilderScreen screen = ScreenTests.openStandingOn(builder,
                NavigationProfileBuilderScreen.class);
        draft.accept(screen);
        click(screen, APPLY);
        // Using the builder while sneaking with an empty hand takes the profile out. Shift is
        // released right after, so later uses are plain ones.
        client.player.setShiftKeyDown(true);
        ScreenTests.use(builder, ItemStack.EMPTY);
        client.player.setShiftKeyDown(false);
        // The profile comes back as the last item entity the level lists inside the builder's own
        // block box.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(builder)).getLast().getItem();
    }

    private static void enable(NavigationTerminalBlockEntity terminal) {
        NavigationTerminalScreen screen = ScreenTests.openStandingOn(terminal.getBlockPos(),
                NavigationTerminalScreen.class);
        // One host tick runs between opening the screen and clicking the toggle.
        ScreenTests.tick(1);
        // The toggle still shows the off state, and clicking it turns the terminal on by default.
        click(screen, TERMINAL + "default_enabled.off");
        client.setScreen(null);
        player.closeContainer();
    }

    @Test
    void aTerminalLinkedByTheToolGunFliesARouteAtTheSpeedLimitTypedInTheCreativeScreen() {
        CreativeFlightControlComputerBlockEntity computer = rig();
        NavigationTerminalBlockEntity first = place(plot.offset(2, 2, 6), "navigation_terminal");
        NavigationTerminalBlockEntity second = place(plot.offset(2, 2, 8), "navigation_terminal");
        CreativeFlightControlComputerScreen creative = ScreenTests.openStandingOn(computer.getBlockPos(),
                CreativeFlightControlComputerScreen.class);
        // All four horizontal limits get 3, so whichever way the route turns, the speed is capped
        // at 3.
        for (String limit : List.of("max_vx_pos", "max_vx_neg", "max_vz_pos", "max_vz_neg")) {
            type(creative, CREATIVE + limit, "3");
        }
        click(creative, APPLY);

        ItemStack toolGun = ScreenTests.toolGun();
        // The tool gun is used on the computer first and then on each terminal, which links both
        // terminals to it.
        for (BlockPos clicked : List.of(computer.getBlockPos(), first.getBlockPos(), second.getBlockPos())) {
            ScreenTests.use(clicked, toolGun);
        }

        BlockPos builder = plot.offset(-4, 2, 2);
        place(builder, "navigation_profile_builder");
        ItemStack route = write(builder, screen -> {
            click(screen, BUILDER + "kind.fly_to");
            // Each waypoint added opens its path's page; Back returns to the list.
            click(screen, BUILDER + "waypoint.add");
            click(screen, "gui.back");
            click(screen, BUILDER + "waypoint.add");
            click(screen, "gui.back");
            // From start (0.5, 128.5, 0.5) the two waypoints are (15.5, 128.5, 0.5) and then
            // (15.5, 128.5, 10.5), both level with the start.
            double[][] legs = {{start.x + 15, start.y, start.z}, {start.x + 15, start.y, start.z + 10}};
            for (int row = 0; row < 2; row++) {
                // Axis 0, 1 and 2 pick the x, y and z fields of the waypoint in the row-th row.
                for (int axis = 0; axis < 3; axis++) {
                    typeInRow(screen, BUILDER + "waypoint." + "xyz".charAt(axis), row,
                            Double.toString(legs[row][axis]));
                }
            }
        });
        // The second profile is left in the kind the screen opens with and is given one target, 20
        // blocks along -x: (-19.5, 128.5, 0.5).
        ItemStack flyTo = write(builder, screen -> {
            type(screen, BUILDER + "target_x", Double.toString(start.x - 20));
            type(screen, BUILDER + "target_y", Double.toString(start.y));
            type(screen, BUILDER + "target_z", Double.toString(start.z));
        });
        ScreenTests.use(first.getBlockPos(), route);
        ScreenTests.use(second.getBlockPos(), flyTo);
        // The first terminal is enabled first. After one tick it holds the controllers, and the
        // second terminal then finds them taken.
        enable(first);
        enable(second);
        ScreenTests.tick(1);
        // As with a survival computer, the second terminal finds the controllers leased to the first.
        assertEquals(List.of(NavigationTaskPhase.BLOCKED, NavigationTaskBlockReason.AUTHORITY_CONFLICT,
                "lease_acquire:CONFLICT"), List.of(second.getTaskSnapshot().phase(),
                second.getTaskSnapshot().blockReason(), second.getTaskSnapshot().detail()));

        double fastest = 0.0;
        // Runs at most 600 server ticks and stops early once the first terminal reports HOLDING.
        // The highest speed reached on the way is kept.
        for (int i = 0; i < 600 && first.getTaskSnapshot().phase() != NavigationTaskPhase.HOLDING; i++) {
            host.server().tickServer();
            fastest = Math.max(fastest, handle.getLinearVelocity(new Vector3d()).length());
        }
        assertEquals("hovering_at_route_target", first.getTaskSnapshot().detail());
        // It ends within half a block of the last waypoint, start + (15, 0, 10).
        assertEquals(0.0, body.logicalPose().position().distance(new Vector3d(start).add(15, 0, 10)), 0.5);
        assertTrue(fastest > 2.9 && fastest <= 3.0, "as fast as the limit lets it and no faster: " + fastest);

        // Switched off in its screen, the computer blocks the terminal as a stopped survival computer does.
        CreativeFlightControlComputerScreen off = ScreenTests.openStandingOn(computer.getBlockPos(),
                CreativeFlightControlComputerScreen.class);
        // The toggle shows the computer as on, and clicking it switches the computer off.
        click(off, CREATIVE + "computer_default.on");
        click(off, APPLY);
        ScreenTests.tick(1);
        assertEquals(List.of(NavigationTaskPhase.BLOCKED, NavigationTaskBlockReason.COMPUTER_NOT_WORKING,
                "computer_not_working"), List.of(first.getTaskSnapshot().phase(), first.getTaskSnapshot().blockReason(),
                first.getTaskSnapshot().detail()));
    }

    @Test
    void holdCurrentHoldsTheHeightTheBodyHadWhenTheAltitudeHoldEngaged() {
        CreativeFlightControlComputerBlockEntity computer = rig();
        // Climbing at 2 m/s when the player turns the hold on, in its first mode, hold current.
        handle.addLinearAndAngularVelocity(new Vector3d(0, 2, 0), new Vector3d());
        CreativeFlightControlComputerScreen screen = ScreenTests.openStandingOn(computer.getBlockPos(),
                CreativeFlightControlComputerScreen.class);
        click(screen, CREATIVE + "altitude.off");
        click(screen, APPLY);
        // The height is read right after Apply. This is the height the hold is checked against.
        double engaged = body.logicalPose().position().y;
        ScreenTests.tick(20);
        // After 20 ticks the body has overshot by more than 0.5, which shows the target is not
        // simply wherever the body stopped climbing.
        assertTrue(body.logicalPose().position().y > engaged + 0.5, "it climbs on past the height at first");
        ScreenTests.tick(200);
        // 200 ticks later it is back within 0.05 of the engaged height and has no vertical speed
        // left.
        assertEquals(engaged, body.logicalPose().position().y, 0.05);
        assertEquals(0.0, handle.getLinearVelocity(new Vector3d()).y, 0.05);
    }
}
