/*
 * Runs whole terminal flights end to end. rig() assembles a fresh body, thrusters, a powered
 * computer linked to the chosen controllers and a terminal linked through the tool gun. load()
 * gives the terminal a profile as item custom data, enable() switches it on through its screen,
 * and tick() steps the server, adding drag and a floor only while air is set. Each test then reads
 * task snapshots, wireless redstone levels through received(), goggle tooltip lines or payloads
 * sent to the player's connection. The static host, level, player and items are shared by all
 * tests, while the instance fields are replaced by every rig() call, and the tests rely on that.
 */
package ace.flight.block;

import static ace.flight.neoforge.client.ScreenTests.click;
import static ace.flight.neoforge.client.ScreenTests.placePowered;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.host.FlightHost;
import ace.flight.navigation.NavigationProfileCodec;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileDefinition.AfnChannel;
import ace.flight.navigation.NavigationProfileDefinition.AfnValueKind;
import ace.flight.navigation.NavigationProfileDefinition.AttitudeControl;
import ace.flight.navigation.NavigationProfileDefinition.DirectFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.DirectFlyTo;
import ace.flight.navigation.NavigationProfileDefinition.EndBehavior;
import ace.flight.navigation.NavigationProfileDefinition.FixedAngle;
import ace.flight.navigation.NavigationProfileDefinition.FlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.HoverAttitude;
import ace.flight.navigation.NavigationProfileDefinition.OrbitDirection;
import ace.flight.navigation.NavigationProfileDefinition.OrbitFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.PathEntry;
import ace.flight.navigation.NavigationProfileDefinition.Target;
import ace.flight.navigation.NavigationProfileDefinition.Waypoint;
import ace.flight.navigation.NavigationProfileDefinition.WaypointRoute;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.navigation.NavigationTaskPhase;
import ace.flight.navigation.NavigationTaskSnapshot;
import ace.flight.navigation.redstone.NavigationRedstoneSignals.Signal;
import ace.flight.navigation.trajectory.NavigationTrajectoryInput;
import ace.flight.neoforge.client.FlightControlComputerScreen;
import ace.flight.neoforge.client.NavigationTerminalScreen;
import ace.flight.neoforge.client.ScreenTests;
import ace.flight.network.SyncNavigationPathDisplayPayload;
import ace.flight.network.SyncNavigationTerminalSnapshotPayload;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.WirelessRedstoneFrequency;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The navigation terminal's jobs from the start in the stand-in host: a body with thrusters, a
 * working computer, controllers and a terminal linked to it, a profile put into the terminal; each
 * tick the server ticks, the computer takes its physics step and the body moves by its velocities.
 */
class NavigationTerminalJobsTest {
    /**
     * Seconds per server tick, 20 ticks a second; it scales DRAG into a per-tick loss in tick().
     */
    private static final double DT = 0.05;
    /**
     * Mass put on the body's centre block by rig().
     */
    private static final double MASS = 10.0;
    /** Air drag of the body in air (1/s). */
    private static final double DRAG = 0.05;
    /**
     * Dimension named by every target and route built here.
     */
    private static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");
    /**
     * Translation key prefixes for the terminal's goggle lines and screen buttons; a suffix such
     * as "default_enabled.off" completes a key.
     */
    private static final String GOGGLE = "goggle.create_flight_control.navigation_terminal.";
    private static final String TERMINAL = "screen.create_flight_control.navigation_terminal.";
    private static FlightHost host;
    private static ServerLevel level;
    private static ServerPlayer player;
    /**
     * red and blue serve only as frequency items; combining them in different ways in wire() gives
     * each signal a frequency of its own.
     */
    private static Item red;
    private static Item blue;
    /**
     * Counts rig() calls across all tests; body x = 300 * next + 0.5, so the first rig sits at x
     * 300.5 and the second at 600.5, keeping bodies apart beyond redstone output reach.
     */
    private static int next;

    private BlockPos plot;
    private ServerSubLevel body;
    private RigidBodyHandle handle;
    private FlightControlComputerBlockEntity computer;
    private NavigationTerminalBlockEntity terminal;
    private Vector3d start;
    /**
     * False by default; only the fixed-wing test sets it, so every other test runs without drag or
     * floor.
     */
    private boolean air;

    @BeforeAll
    static void boot() throws Exception {
        host = FlightHost.shared();
        level = host.level();
        player = host.player();
        red = PlatformHooks.NAVIGATION_PROFILE_ITEM;
        blue = BuiltInRegistries.ITEM.get(
                ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, "flight_control_tool_gun"));
    }

    @AfterEach
    void leave() {
        player.closeContainer();
        player.setPos(Vec3.ZERO);
    }

    /**
     * A body with a thruster on each side, a working computer, the controllers and a terminal linked
     * to it, the player beside it; the bodies fly further apart than a redstone output reaches.
     */
    private void rig(String... controllers) {
        // Its blocks start 8 blocks before the plot's centre block, held low, as on a craft near the ground.
        body = ScreenTests.assemble(level, new Vec3(300 * ++next + 0.5, 8.5, 0.5));
        // Same layout as in the other terminal test: plot.offset(8, 8, 8) is the centre block that
        // carries the mass.
        plot = body.getPlot().getCenterBlock().offset(-8, -8, -8);
        body.getSelfMassTracker().addBlockMass(level, level.getBlockState(plot.offset(8, 8, 8)), plot.offset(8, 8, 8),
                MASS, new Vec3(1.0, 1.0, 1.0));
        handle = RigidBodyHandle.of(body);
        // Recorded once the mass is added but before any tick; legs, targets and the floor height
        // are all measured from it.
        start = position();
        // One small thruster 3 blocks from the centre on each of the six faces, each facing its
        // own direction; flag 3 updates neighbours and notifies clients.
        for (Direction facing : Direction.values()) {
            level.setBlock(plot.offset(8, 8, 8).relative(facing, 3), BuiltInRegistries.BLOCK.get(ResourceLocation
                    .fromNamespaceAndPath(FlightHost.MOD_ID, "small_smart_vector_thruster")).defaultBlockState()
                    .setValue(SmartVectorThrusterBlock.FACING, facing), 3);
        }
        computer = placePowered(plot.offset(2, 2, 2), "flight_control_computer");
        // Controllers go along z at 4, 6, 8 and on, e.g. two controllers at (2, 2, 4) and (2, 2,
        // 6), and are then linked to the computer in the order given.
        BlockPos[] linked = new BlockPos[controllers.length];
        for (int i = 0; i < controllers.length; i++) {
            placePowered(linked[i] = plot.offset(2, 2, 4 + 2 * i), controllers[i]);
        }
        ScreenTests.switchOnAndLink(computer.getBlockPos(), linked);
        // Placed at (4, 2, 2), beside the computer and clear of the controller row.
        terminal = terminal(plot.offset(4, 2, 2));
        // The player stands on the terminal, so the screens open from there and tests can use
        // blocks within reach.
        player.setPos(ScreenTests.inWorld(terminal.getBlockPos()));
        tick();
    }

    /**
     * Linking is done with the tool gun: used first on the computer, then on the new block.
     * Emptying the hand afterwards means later uses are bare-handed.
     */
    private NavigationTerminalBlockEntity terminal(BlockPos pos) {
        NavigationTerminalBlockEntity placed = placePowered(pos, "navigation_terminal");
        ScreenTests.use(computer.getBlockPos(), ScreenTests.toolGun());
        ScreenTests.use(pos);
        ScreenTests.hold(ItemStack.EMPTY);
        return placed;
    }

    private static void load(NavigationTerminalBlockEntity terminal, NavigationProfileDefinition definition) {
        CompoundTag data = new CompoundTag();
        data.put(NavigationProfileHolderBlockEntity.PROFILE_DATA_KEY, NavigationProfileCodec.encode(definition));
        ItemStack profile = new ItemStack(PlatformHooks.NAVIGATION_PROFILE_ITEM);
        profile.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        // The player right-clicks the terminal with the profile, as a user puts it into the slot.
        ScreenTests.use(terminal.getBlockPos(), profile);
    }

    private void flyTo(Vector3d target) {
        // A direct fly-to profile carries a Target and no route; the route profile in route() is
        // the other way round.
        load(terminal, new NavigationProfileDefinition(NavigationProfileDefinition.DIRECT_FLY_TO_V1, UUID.randomUUID(),
                0L, new Target(OVERWORLD, target.x, target.y, target.z), DirectFlyTo.DEFAULT, null));
    }

    /**
     * The local named level holds the fixed zero angle and hides the static level inside this
     * method only.
     */
    private static PathEntry path(Vector3d at, FlightPreset preset, AttitudeControl attitude) {
        FixedAngle level = new FixedAngle(0.0);
        return new PathEntry(new Waypoint(at.x, at.y, at.z), level, level, level, 15, 15, Optional.empty(),
                Optional.empty(), Optional.empty(), preset, Optional.empty(), attitude);
    }

    /** A route through points offset from the start, flown straight to each, hovering level at the end. */
    private void route(EndBehavior end, PathEntry... paths) {
        // Route profiles carry no target and list no AFN channels here; the hover attitude of all
        // zeros keeps the body level while it hovers at the end.
        load(terminal, new NavigationProfileDefinition(NavigationProfileDefinition.WAYPOINT_ROUTE_V2, UUID.randomUUID(),
                0L, null, null, new WaypointRoute(List.of(paths), OVERWORLD, end, false,
                Optional.of(new HoverAttitude(0.0, 0.0, 0.0)), List.of())));
    }

    /**
     * Offsets are from the start, not from the previous leg, e.g. leg(20, 0, 0) is always 20
     * blocks east of where the body began.
     */
    private PathEntry leg(double x, double y, double z) {
        return path(new Vector3d(start).add(x, y, z), DirectFlightPreset.INSTANCE, AttitudeControl.CUSTOM);
    }

    /** The centre of mass in the world. */
    private Vector3d position() {
        // Turns the mass tracker's centre of mass into world coordinates through the body's
        // logical pose; a new vector is built from it before the transform.
        return body.logicalPose().transformPosition(new Vector3d(body.getMassTracker().getCenterOfMass()));
    }

    /**
     * One server tick: the computer's physics step and the body moved by its velocities. The host's stand-in has no
     * air and no ground; in air, the body also slows by a plain drag and stands on a floor at the start's height.
     */
    private void tick() {
        // Drag takes DRAG * DT = 0.0025 of the velocity each tick, e.g. 10 m/s loses 0.025 m/s.
        host.server().tickServer();
        if (!air) return;
        handle.addLinearAndAngularVelocity(handle.getLinearVelocity(new Vector3d()).mul(-DRAG * DT), new Vector3d());
        // Positive when the centre of mass has sunk below the start height; the pose is raised by
        // that amount and only downward velocity is cancelled: -min(0, vy) adds +2 when vy is -2
        // and nothing when vy is upward.
        double below = start.y - position().y;
        if (below > 0.0) {
            body.logicalPose().position().y += below;
            handle.addLinearAndAngularVelocity(new Vector3d(0.0,
                    -Math.min(0.0, handle.getLinearVelocity(new Vector3d()).y), 0.0), new Vector3d());
        }
    }

    private NavigationTaskSnapshot tickUntil(NavigationTaskPhase phase, int limit) {
        // Stops at the wanted phase or after limit ticks, whichever comes first, and returns the
        // snapshot either way, so callers must assert the phase themselves.
        for (int i = 0; i < limit && terminal.getTaskSnapshot().phase() != phase; i++) tick();
        return terminal.getTaskSnapshot();
    }

    /** The player switches the terminal on in its screen. */
    private void enable() {
        // The button shows the current state, so clicking "off" turns the terminal on.
        click(ScreenTests.openStandingOn(terminal.getBlockPos(), NavigationTerminalScreen.class),
                TERMINAL + "default_enabled.off");
    }

    /** The player makes the computer a fixed wing in its screen. */
    private void fixedWing() {
        // Clicking the airframe button that shows vtol makes the computer a fixed wing.
        click(ScreenTests.openStandingOn(computer.getBlockPos(), FlightControlComputerScreen.class),
                "screen.create_flight_control.flight_control_computer.airframe.vtol");
    }

    /** The signal sent on its own frequency from now on. */
    private WirelessRedstoneFrequency wire(Signal signal, Item first, Item second) {
        // A null second item means the frequency is made of the first item alone.
        WirelessRedstoneFrequency frequency = new WirelessRedstoneFrequency(new ItemStack(first),
                second == null ? ItemStack.EMPTY : new ItemStack(second));
        // Each signal owns two frequency slots, 2 * ordinal and 2 * ordinal + 1; e.g. ordinal 3
        // uses slots 6 and 7.
        terminal.redstoneOutput().setFrequencyItem(2 * signal.ordinal(), frequency.first());
        terminal.redstoneOutput().setFrequencyItem(2 * signal.ordinal() + 1, frequency.second());
        return frequency;
    }

    /** What a receiver standing in the world 3 blocks beside the flying terminal reads on the frequency. */
    private int received(WirelessRedstoneFrequency frequency) {
        // Reads 3 blocks along +x from the terminal's world position, so the reading follows the
        // body as it flies.
        Vec3 beside = ScreenTests.inWorld(terminal.getBlockPos()).add(3.0, 0.0, 0.0);
        return PlatformHooks.receivedWireless(level, new BlockPos((int) beside.x, (int) beside.y, (int) beside.z),
                frequency);
    }

    // ---------------------------------------------------------------- flying

    @Test
    void aDirectFlyToTakesTheLeaseFliesTheBodyThereAndCompletes() {
        rig("velocity_coupler", "altitude_hold");
        // 20 blocks east and 5 up; the altitude hold controller has to climb the 5.
        Vector3d target = new Vector3d(start).add(20.0, 5.0, 0.0);
        flyTo(target);
        enable();
        tick();
        NavigationTaskSnapshot running = terminal.getTaskSnapshot();
        assertEquals(NavigationTaskPhase.RUNNING, running.phase(), running.detail());

        NavigationTaskSnapshot done = tickUntil(NavigationTaskPhase.COMPLETED, 400);
        assertEquals(NavigationTaskPhase.COMPLETED, done.phase(), done.detail());
        // More than 100 revisions shows that a new command went out on most ticks of the flight,
        // not a single command at the start.
        assertTrue(done.commandRevision() > 100, "commanded every tick on the way");
        // mul(1, 0, 1) drops the height, so this checks horizontal distance only; height is
        // checked on its own just below.
        assertEquals(0.0, new Vector3d(position()).sub(target).mul(1, 0, 1).length(), 1.0);
        assertEquals(target.y, position().y, 1.0);
    }

    @Test
    void anOrbitLegCirclesItsWaypointAtItsRadiusInItsDirection() {
        rig("velocity_coupler", "angular_velocity_coupler");
        // The orbit centre is 15 blocks east at the start's height, with radius 8, so the body
        // starts 15 blocks from the centre and must first close in to the circle.
        Vector3d center = new Vector3d(start).add(15, 0, 0);
        route(EndBehavior.RELEASE_CONTROL, path(center, new OrbitFlightPreset(8.0, OrbitDirection.COUNTERCLOCKWISE,
                0.0, 1.0, 0.0), AttitudeControl.CUSTOM));
        enable();
        // 300 ticks (15 s) to settle onto the circle before any checks.
        for (int i = 0; i < 300; i++) tick();
        // Sums the y of radius × velocity over 100 ticks; one wrong-way tick cannot flip the sign
        // of the sum.
        double swept = 0.0;
        for (int i = 0; i < 100; i++) {
            Vector3d radius = position().sub(center);
            assertEquals(8.0, radius.length(), 0.5);
            tick();
            // Counter-clockwise about the normal: the turn from the radius to the velocity is along +y.
            swept += radius.cross(handle.getLinearVelocity(new Vector3d())).y;
        }
        assertTrue(swept > 0.0);
        assertEquals(NavigationTaskPhase.RUNNING, terminal.getTaskSnapshot().phase(), "an orbit never completes");
    }

    /**
     * A fixed wing takes off along its route, the terminal hands the landing leg to the follower,
     * which flies the approach, touches down on the runway and rolls to a stop at the last
     * waypoint. The body flies in air, on a floor at the runway's height.
     */
    @Test
    void aFixedWingRouteTakesOffFliesTheApproachAndLandsOnTheRunway() {
        rig("velocity_coupler", "mouse_flight_controller");
        air = true;
        // Two sails on the body at x offsets 6 and 10; the later assertion needs them for the
        // fixed-wing performance to be ready.
        for (int x : new int[]{6, 10}) placePowered(plot.offset(x, 8, 8), "copycat_integrated_sail_i");
        fixedWing();
        // Waits one full scan interval so the computer has scanned the sails before
        // performance().ready() is checked.
        for (int i = 0; i < FlightControlComputerBlockEntity.SCAN_INTERVAL_TICKS; i++) tick();
        assertTrue(computer.getFixedWingNavigationSettings().performance().ready());
        // Five signals on five different item pairs: red, blue, red+blue, blue+red and blue+blue,
        // so no two signals share a frequency.
        WirelessRedstoneFrequency wing = wire(Signal.FIXED_WING, red, null);
        WirelessRedstoneFrequency takeoff = wire(Signal.TAKEOFF_COMPLETE, blue, null);
        WirelessRedstoneFrequency approach = wire(Signal.APPROACH_STARTED, red, blue);
        WirelessRedstoneFrequency landed = wire(Signal.LANDED, blue, red);
        WirelessRedstoneFrequency complete = wire(Signal.ROUTE_COMPLETE, blue, blue);
        AttitudeControl terminalSteers = AttitudeControl.FOLLOW_FLIGHT_TERMINAL;
        // The runway runs north along -z: climb 20 by 600, touch down by 1400, stop at 2400.
        Vector3d parking = new Vector3d(start).add(0, 0, -2400);
        route(EndBehavior.APPROACH_LANDING, path(new Vector3d(start).add(0, 20, -600), DirectFlightPreset.INSTANCE,
                terminalSteers),
                path(new Vector3d(start).add(0, 0, -1400), DirectFlightPreset.INSTANCE, terminalSteers),
                path(parking, DirectFlightPreset.INSTANCE, terminalSteers));
        enable();

        int tookOffAt = -1;
        int approachAt = -1;
        int landedAt = -1;
        // At most 6000 ticks (300 s); the loop ends early once the route-complete signal is
        // received, recording the first tick at which each stage signal reads 15.
        for (int i = 0; i < 6000 && received(complete) == 0; i++) {
            tick();
            if (tookOffAt < 0 && received(takeoff) == 15) tookOffAt = i;
            if (approachAt < 0 && received(approach) == 15) approachAt = i;
            if (landedAt < 0 && received(landed) == 15) landedAt = i;
        }
        assertEquals(15, received(wing));
        // tookOffAt > 0 also shows that take-off was not already signalled on the first tick.
        assertTrue(tookOffAt > 0 && approachAt > tookOffAt && landedAt > approachAt,
                tookOffAt + " then " + approachAt + " then " + landedAt);
        assertEquals(15, received(complete));
        // On the runway, lined up, stopped short of the last waypoint; the terminal keeps the hold.
        assertTrue(position().distance(parking) <= 10.5, position().sub(parking).toString());
        assertEquals(0.0, position().x - start.x, 0.5);
        assertEquals(0.0, handle.getLinearVelocity(new Vector3d()).length(), 0.1);
        assertEquals(NavigationTaskPhase.RUNNING, terminal.getTaskSnapshot().phase());
    }

    // ---------------------------------------------------------------- redstone, goggles, path display

    /** The player switches the lever; its proxy passes it on in the next tick, the terminal acts in the one after. */
    private void flip(BlockPos lever) {
        ScreenTests.use(lever);
        tick();
        tick();
    }

    @Test
    void redstoneStepsThePathsAndTheMasterSwitchTurnsTheTerminalOn() {
        rig("velocity_coupler", "angular_velocity_coupler");
        // Three legs relative to the start: 20 north, 20 east, 20 south; a HOVER end keeps the
        // task alive.
        route(EndBehavior.HOVER, leg(0, 0, -20), leg(20, 0, 0), leg(0, 0, 20));
        // levers() returns one lever per listed action, in the same order; left holds master
        // switch, next and previous.
        BlockPos[] left = ScreenTests.levers(plot.offset(6, 2, 2), terminal,
                NavigationTerminalBlockEntity.ACTION_MASTER_SWITCH, NavigationTerminalBlockEntity.ACTION_NEXT_PATH,
                NavigationTerminalBlockEntity.ACTION_PREVIOUS_PATH);
        BlockPos right = ScreenTests.levers(plot.offset(6, 2, 6), terminal,
                NavigationTerminalBlockEntity.ACTION_MASTER_SWITCH)[0];
        tick();
        // With a profile but no signal yet, the task is ready and not running.
        assertEquals(NavigationTaskPhase.READY, terminal.getTaskSnapshot().phase());

        // The switch is on while any proxy holding it is high.
        flip(left[0]);
        // Waypoint indices in the detail string count from zero.
        assertEquals("running_route:waypoint=0", terminal.getTaskSnapshot().detail());
        flip(left[1]);
        // An extra tick after the rising edge; the detail still shows waypoint 1, so a lever held
        // high does not keep stepping.
        tick();
        assertEquals("running_route:waypoint=1", terminal.getTaskSnapshot().detail(), "one step per rising edge");
        for (int i = 0; i < 20; i++) tick();
        // The second waypoint is due east, so a clear +x velocity shows the body turned toward it.
        assertTrue(handle.getLinearVelocity(new Vector3d()).x > 1.0, "heading for the second waypoint");
        flip(left[2]);
        assertEquals("running_route:waypoint=0", terminal.getTaskSnapshot().detail());

        // right goes high, then left[0] (high since the first flip) goes low; the terminal stays
        // on through right alone, and turning right off as well switches it off.
        flip(right);
        flip(left[0]);
        assertTrue(terminal.isEffectivelyEnabled());
        flip(right);
        assertFalse(terminal.isEffectivelyEnabled());
        assertFalse(terminal.getTaskSnapshot().phase().equals(NavigationTaskPhase.RUNNING));
    }

    @Test
    void progressGoesOutAsRedstoneAndShowsInTheGoggles() {
        rig("velocity_coupler", "angular_velocity_coupler");
        // Four signals on four distinct item pairs.
        WirelessRedstoneFrequency executing = wire(Signal.EXECUTING, red, null);
        WirelessRedstoneFrequency waypoint = wire(Signal.WAYPOINT, blue, null);
        WirelessRedstoneFrequency count = wire(Signal.WAYPOINT_COUNT, red, blue);
        WirelessRedstoneFrequency percent = wire(Signal.PERCENT, blue, red);
        route(EndBehavior.HOVER, leg(15, 0, 0), leg(15, 0, 15));
        tick();
        // Read after one tick with a loaded profile but the terminal still off.
        assertEquals(0, received(executing), "nothing is sent before the task runs");
        enable();
        tick();
        // Executing at full strength, waypoint 1 counted from one (unlike the detail string), and
        // a count of 2 legs.
        assertEquals(List.of(15, 1, 2), List.of(received(executing), received(waypoint), received(count)));
        assertEquals(0, received(percent));

        // Ten more ticks after holding is reached, so the outputs have caught up with the final
        // state.
        tickUntil(NavigationTaskPhase.HOLDING, 600);
        for (int i = 0; i < 10; i++) tick();
        // A percent of 15 is full strength at 100 %, matching the goggle line of progress 100.
        assertEquals(List.of(15, 2, 2, 15), List.of(received(executing), received(waypoint), received(count),
                received(percent)));
        List<Component> tooltip = new ArrayList<>();
        terminal.addToGoggleTooltip(tooltip, false);
        // Goggle lines come in a fixed order: block name, enabled, profile validity, phase,
        // waypoint of count, progress.
        assertEquals(List.of(Component.translatable("block.create_flight_control.navigation_terminal"),
                Component.translatable(GOGGLE + "enabled"), Component.translatable(GOGGLE + "profile.valid"),
                Component.translatable(GOGGLE + "phase.holding"), Component.translatable(GOGGLE + "waypoint", 2, 2),
                Component.translatable(GOGGLE + "progress", 100)), tooltip);
    }

    @Test
    void thePlannedPathGoesToANearbyPlayerWhilePathDisplayIsOn() {
        rig("velocity_coupler", "angular_velocity_coupler");
        route(EndBehavior.HOVER, leg(15, 0, 0), leg(15, 0, 15));
        enable();
        // The list keeps growing as payloads arrive; before marks where this test's payloads
        // begin, so earlier ones are ignored.
        List<CustomPacketPayload> received = host.connection().received();
        int before = received.size();
        for (int i = 0; i < 10; i++) tick();
        assertTrue(pathDisplays(received, before).isEmpty(), "off by default");

        // The player, standing by the terminal, switches it on in the screen.
        click(ScreenTests.openStandingOn(terminal.getBlockPos(), NavigationTerminalScreen.class),
                TERMINAL + "path_display.off");
        for (int i = 0; i < 10; i++) tick();
        // The newest path display payload is the current one; its frame names the body, the
        // running task and waypoint 0.
        SyncNavigationPathDisplayPayload shown = pathDisplays(received, before).getLast();
        assertEquals(terminal.getBlockPos(), shown.terminal());
        assertEquals(List.of(body.getUniqueId(), terminal.getTaskSnapshot().taskId(), 0), List.of(
                shown.frame().structure(), shown.frame().task(), shown.frame().waypoint()));
        NavigationTrajectoryInput.Position end = shown.frame().segments().getLast().points().getLast();
        // The last point of the last segment is the first waypoint, 15 blocks east, within 1.0e-3.
        assertEquals(0.0, new Vector3d(end.x(), end.y(), end.z()).distance(new Vector3d(start).add(15, 0, 0)), 1.0e-3);

        // Switched off, the player is told to clear it.
        NavigationTerminalScreen screen = ScreenTests.openStandingOn(terminal.getBlockPos(),
                NavigationTerminalScreen.class);
        // Counted before the click, so exactly one new payload, with a null frame, has to follow
        // it.
        int shownCount = pathDisplays(received, before).size();
        click(screen, TERMINAL + "path_display.on");
        tick();
        List<SyncNavigationPathDisplayPayload> after = pathDisplays(received, before);
        assertEquals(shownCount + 1, after.size());
        assertNull(after.getLast().frame());
    }

    private static List<SyncNavigationPathDisplayPayload> pathDisplays(List<CustomPacketPayload> received, int from) {
        // Takes only payloads received after from, keeping the path display ones in arrival order.
        return received.subList(from, received.size()).stream()
                .filter(SyncNavigationPathDisplayPayload.class::isInstance)
                .map(SyncNavigationPathDisplayPayload.class::cast).toList();
    }

    // ---------------------------------------------------------------- rules and refusals

    @Test
    void aProfileTheBodyCannotFlyIsRefusedWithItsReason() {
        // A landing needs a fixed wing; a fixed wing flies routes only.
        rig("velocity_coupler", "angular_velocity_coupler");
        route(EndBehavior.APPROACH_LANDING, leg(0, 0, -100), leg(0, 0, -200));
        enable();
        tick();
        assertEquals(List.of(NavigationTaskPhase.BLOCKED, "approach_landing_requires_fixed_wing"),
                List.of(terminal.getTaskSnapshot().phase(), terminal.getTaskSnapshot().detail()));
        // Exactly zero: a blocked task never moved the body at all.
        assertEquals(0.0, handle.getLinearVelocity(new Vector3d()).length());

        // A second rig at a new x replaces every instance field; the first body stays in the level
        // but is no longer used.
        rig("velocity_coupler", "altitude_hold");
        fixedWing();
        flyTo(new Vector3d(start).add(20.0, 0.0, 0.0));
        enable();
        tick();
        NavigationTaskSnapshot refused = terminal.getTaskSnapshot();
        assertEquals(NavigationTaskBlockReason.INVALID_PROFILE, refused.blockReason());
        assertEquals("fixed_wing_requires_waypoint_route", refused.detail());
    }

    @Test
    void aSecondTerminalIsRefusedWhileAnotherHoldsTheComputersLease() {
        rig("velocity_coupler", "altitude_hold");
        NavigationTerminalBlockEntity first = terminal;
        // Linked to the same computer as the first terminal; the tick after lets both links
        // settle.
        NavigationTerminalBlockEntity second = terminal(plot.offset(6, 2, 2));
        tick();
        flyTo(new Vector3d(start).add(20.0, 0.0, 0.0));
        enable();
        tick();
        // Reassigning terminal makes flyTo, enable and tickUntil act on the second terminal from
        // here on.
        terminal = second;
        flyTo(new Vector3d(start).add(-20.0, 0.0, 0.0));
        enable();
        tick();
        assertEquals(NavigationTaskPhase.RUNNING, first.getTaskSnapshot().phase());
        NavigationTaskSnapshot refused = second.getTaskSnapshot();
        assertEquals(NavigationTaskBlockReason.AUTHORITY_CONFLICT, refused.blockReason());
        assertEquals("lease_acquire:CONFLICT", refused.detail());

        // Once the first lets go, the second takes over on its next retry and flies.
        click(ScreenTests.openStandingOn(first.getBlockPos(), NavigationTerminalScreen.class),
                TERMINAL + "default_enabled.on");
        tickUntil(NavigationTaskPhase.RUNNING, 30);
        assertEquals(NavigationTaskPhase.RUNNING, second.getTaskSnapshot().phase(), second.getTaskSnapshot().detail());
        for (int i = 0; i < 20; i++) tick();
        // The second target is 20 blocks west, so a clear -x velocity shows the second terminal is
        // flying the body.
        assertTrue(handle.getLinearVelocity(new Vector3d()).x < -1.0, "towards the second terminal's target");
    }

    @Test
    void automaticInfiniteRangeTakesTheAfnSelectionAndAMenuWhoseBlockIsGoneCloses() {
        // A lone unpowered terminal far from every rig, with no computer linked.
        BlockPos pos = new BlockPos(90000, 4, 90100);
        terminal = ScreenTests.place(pos, "navigation_terminal");
        player.setPos(Vec3.atCenterOf(pos));
        load(terminal, new NavigationProfileDefinition(NavigationProfileDefinition.WAYPOINT_ROUTE_V2, UUID.randomUUID(),
                0L, null, null, new WaypointRoute(List.of(path(new Vector3d(), DirectFlightPreset.INSTANCE,
                AttitudeControl.CUSTOM)), OVERWORLD, EndBehavior.RELEASE_CONTROL, false, Optional.empty(),
                List.of(new AfnChannel("x", AfnValueKind.SCALAR, AfnFrequencyAddress.fromStacks(new ItemStack(red),
                        ItemStack.EMPTY))))));
        NavigationTerminalScreen screen = ScreenTests.openStandingOn(pos, NavigationTerminalScreen.class);
        List<CustomPacketPayload> received = host.connection().received();
        // Automatic infinite range takes the AFN selection; the channel's own toggle is then refused.
        click(screen, TERMINAL + "afn_auto_infinite_range.off");
        click(screen, TERMINAL + "afn_infinite_range.off");
        var refused = (SyncNavigationTerminalSnapshotPayload) received.getLast();
        assertEquals(List.of(true, "afn_auto_mode_enabled"), List.of(refused.autoAfnInfiniteRange(), refused.reason()));

        // Once the block is gone the menu is stale: the next edit closes it and is not answered.
        level.removeBlock(pos, false);
        click(screen, TERMINAL + "afn_auto_infinite_range.on");
        // The same payload instance is still the newest one, so the stale edit got no answer, and
        // the player's menu has been closed.
        assertSame(refused, received.getLast());
        assertNull(player.containerMenu);
    }
}
