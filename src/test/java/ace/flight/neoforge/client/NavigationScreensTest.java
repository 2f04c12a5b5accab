/*
 * Drives the navigation screens from end to end, clicking and typing through ScreenTests as a
 * player would. In one test a route is typed into the profile builder, moved as an item into a
 * terminal and flown. In another the terminal screen's toggles, its stale-revision handling and
 * its blocked-reason text are checked. In the last a terminal redstone output is wired through a
 * proxy screen to a mouse flight controller. rig builds the shared flying body (six thrusters, a
 * computer, four linked controllers) and keeps the body, its plot corner, its starting centre of
 * mass and the terminal in fields; close resets the screen, the menu and the player's position
 * after each test.
 */
package ace.flight.neoforge.client;

import static ace.flight.neoforge.client.ScreenTests.click;
import static ace.flight.neoforge.client.ScreenTests.placePowered;
import static ace.flight.neoforge.client.ScreenTests.type;
import static ace.flight.neoforge.client.ScreenTests.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.NavigationProfileHolderBlockEntity;
import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.block.NavigationTerminalMenu;
import ace.flight.block.SmartVectorThrusterBlock;
import ace.flight.host.FlightHost;
import ace.flight.navigation.NavigationProfileCodec;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileDefinition.AttitudeControl;
import ace.flight.navigation.NavigationProfileDefinition.DirectFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.EndBehavior;
import ace.flight.navigation.NavigationProfileDefinition.FixedAngle;
import ace.flight.navigation.NavigationProfileDefinition.HoverAttitude;
import ace.flight.navigation.NavigationProfileDefinition.PathEntry;
import ace.flight.navigation.NavigationProfileDefinition.Waypoint;
import ace.flight.navigation.NavigationProfileDefinition.WaypointRoute;
import ace.flight.navigation.NavigationTaskPhase;
import ace.flight.navigation.redstone.NavigationRedstoneSignals.Signal;
import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The navigation terminal's, profile builder's and redstone proxy's screens, opened by using their blocks in the
 * stand-in host and used as a player would; every payload goes through the real handlers.
 */
class NavigationScreensTest {
    /**
     * Translation key prefixes; widgets are found by their message string, which here reads as the
     * key itself, as drawnText also shows.
     */
    private static final String BUILDER = "screen.create_flight_control.navigation_profile_builder.";
    private static final String TERMINAL = "screen.create_flight_control.navigation_terminal.";
    private static final String PROXY = "screen.create_flight_control.flight_control_redstone_proxy.";
    private static final String APPLY = "screen.create_flight_control.common.apply";
    private static FlightHost host;
    private static ServerLevel level;
    private static ServerPlayer player;
    private static Minecraft client;

    /**
     * Filled by rig for each test; the terminal-screen test sets terminal itself and leaves the
     * rest unset.
     */
    private BlockPos plot;
    private ServerSubLevel body;
    private Vector3d start;
    private NavigationTerminalBlockEntity terminal;

    @BeforeAll
    static void boot() throws Exception {
        host = FlightHost.shared();
        level = host.level();
        player = host.player();
        client = Minecraft.getInstance();
    }

    @AfterEach
    void close() {
        client.setScreen(null);
        player.closeContainer();
        player.setPos(Vec3.ZERO);
    }

    private static Block block(String id) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, id));
    }

    /**
     * A body Sable holds apart from its plot with a thruster on each side and a working computer, its two couplers, a
     * mouse flight controller and a terminal linked to it.
     */
    private void rig() {
        // The body's world position, near which the proxy test later stands its proxy at x -210.
        body = ScreenTests.assemble(level, new Vec3(-199.5, 128.5, 0.5));
        // plot is the corner 8 below the plot's centre on each axis, so plot.offset(8, 8, 8) is
        // the centre block that the pose carries to the world position.
        plot = body.getPlot().getCenterBlock().offset(-8, -8, -8);
        // Adds 10 at the centre block, with (1, 1, 1) as the last argument.
        body.getSelfMassTracker().addBlockMass(level, level.getBlockState(plot.offset(8, 8, 8)), plot.offset(8, 8, 8),
                10.0, new Vec3(1.0, 1.0, 1.0));
        // The centre of mass in the world before any flight; waypoints are written relative to it.
        start = position();
        // One thruster 3 blocks from the centre along each of the six directions, facing along it.
        for (Direction facing : Direction.values()) {
            level.setBlock(plot.offset(8, 8, 8).relative(facing, 3), block("small_smart_vector_thruster")
                    .defaultBlockState().setValue(SmartVectorThrusterBlock.FACING, facing), 3);
        }
        BlockPos computer = plot.offset(2, 2, 2);
        placePowered(computer, "flight_control_computer");
        // The controllers go at z offsets 4, 6, 8 and 10 beside the computer at 2; the terminal is
        // third, at offset 8, which is where terminal is read from below.
        List<String> controllers = List.of("velocity_coupler", "angular_velocity_coupler", "navigation_terminal",
                "mouse_flight_controller");
        for (int i = 0; i < controllers.size(); i++) {
            placePowered(plot.offset(2, 2, 4 + 2 * i), controllers.get(i));
        }
        ScreenTests.switchOnAndLink(computer, plot.offset(2, 2, 4), plot.offset(2, 2, 6), plot.offset(2, 2, 8),
                plot.offset(2, 2, 10));
        // All four links took.
        assertEquals(controllers.size(), ((FlightControlComputerBlockEntity) level.getBlockEntity(computer))
                .getLinkedControllers().size());
        terminal = (NavigationTerminalBlockEntity) level.getBlockEntity(plot.offset(2, 2, 8));
        host.server().tickServer();
    }

    private Vector3d position() {
        // The centre of mass in plot coordinates, carried through the body's logical pose into the
        // world.
        return body.logicalPose().transformPosition(new Vector3d(body.getMassTracker().getCenterOfMass()));
    }

    @Test
    void aRouteWrittenInTheBuilderScreenIsLoadedIntoTheTerminalAndFlown() {
        rig();
        // The builder is placed in the plot, so it rides on the body.
        BlockPos builder = plot.offset(-4, 2, 2);
        placePowered(builder, "navigation_profile_builder");
        // The builder is used with a blank profile item, then opened with an empty hand.
        ScreenTests.use(builder, new ItemStack(PlatformHooks.NAVIGATION_PROFILE_ITEM));
        NavigationProfileBuilderScreen screen = ScreenTests.openStandingOn(builder,
                NavigationProfileBuilderScreen.class);
        click(screen, BUILDER + "kind.fly_to");
        // A leg east that the mouse flight controller steers along, then 8 above where the craft enters the next one.
        click(screen, BUILDER + "waypoint.add");
        // First waypoint: 20 east of start at the same height, in world coordinates.
        type(screen, BUILDER + "waypoint.x", Double.toString(start.x + 20));
        type(screen, BUILDER + "waypoint.y", Double.toString(start.y));
        type(screen, BUILDER + "waypoint.z", Double.toString(start.z));
        // The custom attitude shows the linear throttle field, and gui.back returns to the route.
        click(screen, BUILDER + "attitude.custom");
        type(screen, BUILDER + "linear_throttle", "2");
        click(screen, "gui.back");
        click(screen, BUILDER + "waypoint.add");
        type(screen, BUILDER + "waypoint.x", Double.toString(start.x + 20));
        // With the authored y reference chosen below, this 8 is checked as 8 above the height
        // measured on entering the leg, not as world y 8.
        type(screen, BUILDER + "waypoint.y", "8");
        type(screen, BUILDER + "waypoint.z", Double.toString(start.z));
        click(screen, BUILDER + "y_reference.authored");
        click(screen, APPLY);
        assertNull(client.screen, "the builder closes the editor once the profile is written");

        // Taken out of the builder and put into the terminal.
        client.player.setShiftKeyDown(true);
        // Sneak-using with an empty hand drops the profile as an item entity in the builder's
        // block space, where the next line picks it up.
        ScreenTests.use(builder, ItemStack.EMPTY);
        client.player.setShiftKeyDown(false);
        ScreenTests.use(terminal.getBlockPos(),
                level.getEntitiesOfClass(ItemEntity.class, new AABB(builder)).getFirst().getItem());
        // The toggle shows off, so clicking it switches the terminal on and the route starts.
        click(ScreenTests.openStandingOn(terminal.getBlockPos(), NavigationTerminalScreen.class),
                TERMINAL + "default_enabled.off");
        // Up to 400 ticks, until the task reports waypoint index 1, the second leg.
        for (int i = 0; i < 400 && !terminal.getTaskSnapshot().detail().equals("running_route:waypoint=1"); i++) {
            host.server().tickServer();
        }
        assertTrue(position().x - start.x > 18.0, "passed the first waypoint");
        // The nose is local minus z; an x part above 0.5 means it points within 60 degrees of
        // east.
        assertTrue(body.logicalPose().orientation().transform(new Vector3d(0, 0, -1)).x > 0.5, "the nose turned east");
        // The height on entering the second leg, which its relative 8 is measured from.
        double entered = position().y;
        // Up to 400 ticks, until the route ends and the task holds.
        for (int i = 0; i < 400 && terminal.getTaskSnapshot().phase() != NavigationTaskPhase.HOLDING; i++) {
            host.server().tickServer();
        }
        assertEquals("hovering_at_route_target", terminal.getTaskSnapshot().detail());
        // The hover point is the second waypoint: x and z as written and y 8 above entry, within
        // half a block.
        assertEquals(0.0, position().distance(new Vector3d(start.x + 20, entered + 8, start.z)), 0.5);
    }

    @Test
    void theTerminalScreenSwitchesTheTerminalAndShowsAStaleEditAsStaleAndWhyItIsBlocked() {
        // A terminal by itself far from any body, with no computer and no profile.
        BlockPos pos = new BlockPos(-129800, 2, -130000);
        terminal = placePowered(pos, "navigation_terminal");
        NavigationTerminalScreen screen = ScreenTests.openStandingOn(pos, NavigationTerminalScreen.class);
        // Each toggle's label shows its current state, so clicking the off label switches the
        // setting on.
        click(screen, TERMINAL + "default_enabled.off");
        assertTrue(terminal.isDefaultEnabled());
        click(screen, TERMINAL + "path_display.off");
        assertTrue(terminal.isPathDisplayEnabled());

        // Another editor switches it off and on again: this screen's revision is behind, its edit comes back stale.
        terminal.setDefaultEnabled(terminal.getConfigRevision(), false);
        terminal.setDefaultEnabled(terminal.getConfigRevision(), true);
        // The screen's edit to off comes back stale and is refused, so the terminal stays enabled.
        click(screen, TERMINAL + "default_enabled.on");
        assertTrue(terminal.isDefaultEnabled());
        // This GuiGraphics records the text it draws, which the assertion below reads back.
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0.0F);
        // It shows why its task is blocked.
        assertTrue(graphics.drawnText().containsAll(List.of(TERMINAL + "status.stale", TERMINAL + "block_reason",
                "no_profile")), graphics.drawnText().toString());

        // After switching to the status view, the menu's redstone editor is on page 0.
        click(screen, TERMINAL + "view.status");
        assertEquals(0, ((NavigationTerminalMenu) player.containerMenu).redstoneEditor().page(),
                "the first output page");

        // With no connection that carries the optional path display pair, the screen offers no toggle.
        var connection = client.getConnection();
        // Restored in finally, so that a failed assertion still leaves a connection for later
        // tests.
        client.setConnection(null);
        try {
            assertFalse(widget(ScreenTests.openStandingOn(pos, NavigationTerminalScreen.class),
                    TERMINAL + "path_display.off").active);
        } finally {
            client.setConnection(connection);
        }
    }

    /** Stone from the hotbar's first slot into the ghost slot, and back. */
    private static void setFrequency(AbstractContainerScreen<?> screen, int ghost) {
        // hold puts the stone in inventory slot 0, the first hotbar slot.
        ScreenTests.hold(new ItemStack(Items.STONE));
        // The menu's last nine slots are the hotbar, so this is the one that shows inventory slot
        // 0.
        int hotbar = player.containerMenu.slots.size() - 9;
        ScreenTests.clickSlot(screen, hotbar);
        ScreenTests.clickSlot(screen, ghost);
        // The stone is still on the cursor after the ghost click, so this third click puts it back
        // in the hotbar.
        ScreenTests.clickSlot(screen, hotbar);
    }

    @Test
    void aTerminalOutputDrivesTheActionMappedToAProxyChannelInTheProxyScreen() {
        rig();
        FixedAngle flat = new FixedAngle(0.0);
        // One leg, 15 east of start at the same height, with a fixed angle of 0 on all three axes.
        PathEntry leg = new PathEntry(new Waypoint(start.x + 15, start.y, start.z), flat, flat, flat, 15, 15,
                Optional.empty(), Optional.empty(), Optional.empty(), DirectFlightPreset.INSTANCE, Optional.empty(),
                AttitudeControl.CUSTOM);
        CompoundTag data = new CompoundTag();
        // The profile is encoded directly into the item's custom data under the holder's key,
        // bypassing the builder screen.
        data.put(NavigationProfileHolderBlockEntity.PROFILE_DATA_KEY, NavigationProfileCodec.encode(
                new NavigationProfileDefinition(NavigationProfileDefinition.WAYPOINT_ROUTE_V2, UUID.randomUUID(), 0L,
                        null, null,
                        new WaypointRoute(List.of(leg), Level.OVERWORLD.location(), EndBehavior.HOVER, false,
                                Optional.of(new HoverAttitude(0.0, 0.0, 0.0)), List.of()))));
        ItemStack profile = new ItemStack(PlatformHooks.NAVIGATION_PROFILE_ITEM);
        profile.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        ScreenTests.use(terminal.getBlockPos(), profile);
        // On the first output page the player sets "executing" to send on stone: the stone picked up from the
        // hotbar, clicked into the output's first ghost slot and put back. Then it switches the terminal on.
        NavigationTerminalScreen outputs = ScreenTests.openStandingOn(terminal.getBlockPos(),
                NavigationTerminalScreen.class);
        click(outputs, TERMINAL + "view.status");
        // Ghost slots come two to a signal, so EXECUTING's first one is at twice its ordinal.
        setFrequency(outputs, 2 * Signal.EXECUTING.ordinal());
        // A freshly opened screen shows the default-enabled toggle, which switches the terminal on
        // and starts the task.
        click(ScreenTests.openStandingOn(terminal.getBlockPos(), NavigationTerminalScreen.class),
                TERMINAL + "default_enabled.off");

        // A proxy standing in the world a few blocks west of the flying body, linked by the tool gun to a mouse flight
        // controller there.
        BlockPos proxyPos = new BlockPos(-210, 128, 0);
        BlockPos controllerPos = proxyPos.offset(0, 0, 2);
        placePowered(proxyPos, "flight_control_redstone_proxy");
        MouseFlightControllerBlockEntity controller = placePowered(controllerPos, "mouse_flight_controller");
        // The tool gun used on the proxy and then on the controller links them.
        ScreenTests.use(proxyPos, ScreenTests.toolGun());
        ScreenTests.use(controllerPos);
        FlightControlRedstoneProxyScreen screen = ScreenTests.openStandingOn(proxyPos,
                FlightControlRedstoneProxyScreen.class);
        // The first channel listens on stone, set in the channel's first ghost slot.
        setFrequency(screen, 0);
        // Its action button steps through the controller's actions up to pitch up.
        Component pitchUp = Component.translatable(PROXY + "action", 1,
                ((MouseFlightControllerBlockEntity) client.level.getBlockEntity(controllerPos))
                        .getRedstoneActionDisplayName("pitch_up", 0));
        // Clicks the first widget until its label reads channel 1 set to pitch up, giving up after
        // 20; the label is taken from the client's copy of the controller.
        for (int i = 0; i < 20 && !screen.children().getFirst().getMessage().equals(pitchUp); i++) {
            click(screen, screen.children().getFirst().getMessage().getString());
        }
        click(screen, APPLY);
        assertNull(client.screen, "the proxy closes the editor once the mappings are written");

        // After three ticks the task is running and the controller sees strength 15 on pitch up.
        ScreenTests.tick(3);
        assertEquals(NavigationTaskPhase.RUNNING, terminal.getTaskSnapshot().phase());
        assertEquals(15, controller.pitchUpSignal);
    }
}
