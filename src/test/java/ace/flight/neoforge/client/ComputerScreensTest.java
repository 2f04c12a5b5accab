/*
 * Drives the flight computers' screens through the ScreenTests click and type helpers, then checks
 * what reached the block entities and how the body moved. Each test builds a fresh body with plot
 * and places blocks at offsets from the corner it returns. It opens screens with use, which first
 * moves the player beside the block. Buttons are found by the message they currently show, so
 * clicking one that reads off turns its setting on, and clicking one that reads on turns it off.
 * The host, level, player and client are shared by every test, so AfterEach closes the screen and
 * the menu and reports AFN absent again.
 */
package ace.flight.neoforge.client;

import static ace.flight.neoforge.client.ScreenTests.REGISTRIES;
import static ace.flight.neoforge.client.ScreenTests.click;
import static ace.flight.neoforge.client.ScreenTests.type;
import static ace.flight.neoforge.client.ScreenTests.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.SmartVectorThrusterBlock;
import ace.flight.host.FlightHost;
import ace.flight.navigation.FixedWingAxialDemand;
import ace.flight.navigation.FixedWingFlightHeights;
import ace.flight.navigation.FixedWingGuidance;
import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The flight computers' screens, opened by using the blocks in the stand-in host and used as a player would. */
class ComputerScreensTest {
    /**
     * Translation-key prefixes; a widget is named to the helpers by one of these plus a suffix,
     * such as FCC + "working.off".
     */
    private static final String FCC = "screen.create_flight_control.flight_control_computer.";
    private static final String AFN = "screen.create_flight_control.flight_control_computer_afn.";
    private static final String CREATIVE = "screen.create_flight_control.creative_flight_control_computer.";
    private static final String APPLY = "screen.create_flight_control.common.apply";
    private static FlightHost host;
    private static ServerLevel level;
    private static ServerPlayer player;
    private static Minecraft client;

    @BeforeAll
    static void boot() throws Exception {
        // FlightHost.shared() hands every test class the same host, so these fields point into a
        // world that other classes also change.
        host = FlightHost.shared();
        level = host.level();
        player = host.player();
        client = Minecraft.getInstance();
    }

    @AfterEach
    void closeAndReportAfnAbsent() {
        // Both the client screen and the server-side container are closed, so the next test's open
        // starts with no menu.
        client.setScreen(null);
        player.closeContainer();
        // Tests that need AFN switch the supplier on; resetting it here keeps the other tests
        // seeing it absent.
        PlatformHooks.setAfnInstalledSupplier(() -> false);
    }

    @AfterAll
    static void leave() {
        // Puts the shared player back at the origin after the tests moved it beside each block
        // they used.
        player.setPos(Vec3.ZERO);
    }

    private static BlockState block(String id) {
        // Looks the block up under the mod's namespace and returns its default state, with no
        // properties set.
        return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, id))
                .defaultBlockState();
    }

    /** A body Sable holds apart from its plot, its mass weighed at the block (8, 8, 8) from the returned corner. */
    private static BlockPos plot(double mass, double inertia) {
        ServerSubLevel body = ScreenTests.assemble(level, new Vec3(0.5, 128.5, 0.5));
        BlockPos center = body.getPlot().getCenterBlock();
        // The tracker takes inertia per unit of mass on each axis: plot(1.0e5, 10.0) gives 1.0e-4
        // on each.
        double perMass = inertia / mass;
        body.getSelfMassTracker().addBlockMass(level, level.getBlockState(center), center, mass,
                new Vec3(perMass, perMass, perMass));
        // The corner is eight blocks below and beside the centre, so offset(8, 8, 8) from it is
        // the weighed block.
        return center.offset(-8, -8, -8);
    }

    private static RigidBodyHandle handle(BlockPos plot) {
        // Finds the sub-level holding the given position; the cast relies on the position lying in
        // a server body, as the positions plot returns do.
        return RigidBodyHandle.of((ServerSubLevel) Sable.HELPER.getContaining(level, plot));
    }

    /** The player, standing by the block, clicks it; the next tick brings the opened menu's data to its screen. */
    private static <T extends Screen> T use(BlockPos pos, Class<T> type) {
        player.setPos(ScreenTests.inWorld(pos));
        return ScreenTests.open(pos, type);
    }

    /**
     * Thrusters on each side of the centre, the computer and a linked attitude hold, on a body turned 90 degrees about
     * y (its x axis along the world's -z) and tilted 20 degrees about its x.
     */
    private static BlockPos rig() {
        // A mass of 1.0e5 with little inertia, so the six thrusters, each three blocks out from
        // the centre along one face direction, can turn the body but cannot hold up its weight.
        BlockPos plot = plot(1.0e5, 10.0);
        for (Direction facing : Direction.values()) {
            level.setBlock(plot.offset(8, 8, 8).relative(facing, 3),
                    block("small_smart_vector_thruster").setValue(SmartVectorThrusterBlock.FACING, facing), 3);
        }
        level.setBlock(plot.offset(2, 2, 2), block("flight_control_computer"), 3);
        BlockPos hold = plot.offset(2, 2, 4);
        level.setBlock(hold, block("attitude_hold"), 3);
        ScreenTests.motorUnder(hold);
        // The tool gun used on the computer and then on the hold links them; emptying the hand
        // afterwards makes the later uses in use empty-handed.
        ScreenTests.use(plot.offset(2, 2, 2), ScreenTests.toolGun());
        ScreenTests.use(hold);
        ScreenTests.hold(ItemStack.EMPTY);
        // rotationY replaces the pose's quaternion, and rotateX then tilts it about the turned
        // body's own x axis.
        Sable.HELPER.getContaining(level, plot).logicalPose().orientation().rotationY(Math.toRadians(90))
                .rotateX(Math.toRadians(20));
        ScreenTests.tick(1);
        return plot;
    }

    @Test
    void theComputersScreenStartsItPutsTorqueFirstSetsItsPagesAndPushesAlongTheTurnedBody() {
        // Too heavy to hold up: balanced allocation gives up torque for force and the thrusters pushing up set the
        // body spinning; torque first turns it only as the hold asks.
        double[] turn = new double[2];
        // After the loop, plot keeps the second pass's rig, which the rest of the test reuses.
        BlockPos plot = null;
        // Each pass builds a new rig, so pass 0's spin does not carry into pass 1. Only pass 1
        // clicks the allocation button that reads balanced, which switches it to torque first.
        for (int torqueFirst = 0; torqueFirst < 2; torqueFirst++) {
            plot = rig();
            FlightControlComputerScreen screen = use(plot.offset(2, 2, 2), FlightControlComputerScreen.class);
            // Both buttons read off, so each click switches its setting on.
            click(screen, FCC + "working.off");
            click(screen, FCC + "consider_gravity.off");
            if (torqueFirst == 1) click(screen, FCC + "allocation_priority.balanced");
            click(screen, APPLY);
            // One server tick runs the computer on the applied settings; the spin magnitude after
            // it is the figure compared.
            host.server().tickServer();
            turn[torqueFirst] = handle(plot).getAngularVelocity(new Vector3d()).length();
        }
        // Torque first must leave less than a tenth of the balanced pass's spin; the message
        // prints both for a failing run.
        assertTrue(turn[1] < 0.1 * turn[0], turn[0] + " then " + turn[1]);

        // Reopened: its main page's numbers and modes, and, made a fixed wing, the page it opens, reach the computer.
        FlightControlComputerBlockEntity computer = (FlightControlComputerBlockEntity) level.getBlockEntity(
                plot.offset(2, 2, 2));
        FlightControlComputerScreen screen = use(computer.getBlockPos(), FlightControlComputerScreen.class);
        click(screen, FCC + "mode.work");
        click(screen, FCC + "apply_forces.off");
        click(screen, FCC + "run_all_tests.off");
        type(screen, FCC + "solver_iterations", "12");
        type(screen, FCC + "sonic_boom_speed", "400");
        click(screen, FCC + "fixed_wing");
        // While the airframe is VTOL, the fixed_wing click shows no climb_angle field. The
        // airframe button reading vtol then switches the airframe, and the second fixed_wing click
        // opens the page.
        assertTrue(screen.children().stream().noneMatch(w -> w.visible && w instanceof EditBox box
                && box.getMessage().getString().equals(FCC + "climb_angle")), "a VTOL computer keeps the page shut");
        click(screen, FCC + "airframe.vtol");
        click(screen, FCC + "fixed_wing");
        // The tick brings the changed airframe back through the menu's data before the page's
        // fields are typed.
        ScreenTests.tick(1);
        // Field suffix and value in pairs, walked two at a time by the loop below.
        String[] wing = {"takeoff_height", "40", "approach_height", "25", "cruise_height", "120", "approach_distance",
                "250", "acceleration", "350", "braking", "125", "glide_angle", "7", "landing_pitch", "6"};
        for (int i = 0; i < wing.length; i += 2) {
            type(screen, FCC + wing[i], wing[i + 1]);
        }
        // 61 is one past the 60-degree limit, so Apply goes inactive; typing 25 makes it active
        // again before the click.
        type(screen, FCC + "climb_angle", "61");
        assertFalse(widget(screen, APPLY).active, "past the handler's 60 degrees");
        type(screen, FCC + "climb_angle", "25");
        click(screen, APPLY);
        FixedWingGuidance.Settings settings = computer.getFixedWingNavigationSettings();
        // List equality compares boxed values, so each expected number matches its getter's type:
        // 25.0 for climbDegrees and whole numbers for the others. Acceleration 350 and braking 125
        // arrive divided by 100, as 3.5 and 1.25.
        assertEquals(List.of(40, 25, 120, 250, new FixedWingAxialDemand(3.5, 1.25), 7, 6, 25.0),
                List.of(settings.takeoffHeight(), settings.approachHeight(), computer.getFixedWingCruiseHeight(),
                        settings.stabilizationDistance(), settings.demand(), settings.glideDegrees(),
                        settings.landingPitchDegrees(), settings.climbDegrees()));
        // The work button switches the mode to MODE_DEBUG. 12 and 400.0 are the typed values, and
        // true is the self-test request, still pending until the next tick.
        assertEquals(List.of(FlightControlComputerBlockEntity.MODE_DEBUG, 12, 400.0, true), List.of(computer.getMode(),
                computer.getSolverIterations(), computer.getSonicBoomSpeedThreshold(), computer.runAllTestsRequested));

        // Debug mode's first target pushes the body along its x axis, which is the world's -z.
        Vector3d before = handle(plot).getLinearVelocity(new Vector3d());
        host.server().tickServer();
        Vector3d push = handle(plot).getLinearVelocity(new Vector3d()).sub(before);
        // The velocity gained in one tick must point along the world's -z, with x and y together
        // under one percent of it.
        assertTrue(push.z < 0.0 && Math.abs(push.x) + Math.abs(push.y) < 0.01 * -push.z, push.toString());

        // That tick ran the self-tests once; reopened, the screen shows how many unit targets the thrusters met: the
        // three turns, not the pushes, for so heavy a body.
        assertFalse(computer.runAllTestsRequested);
        // The GuiGraphics records the text drawn into it, so the self-test line can be found by
        // its key after a render.
        GuiGraphics frame = new GuiGraphics();
        use(computer.getBlockPos(), FlightControlComputerScreen.class).render(frame, 0, 0, 0.0F);
        assertTrue(frame.drawnText().contains(FCC + "self_tests"), frame.drawnText().toString());
        // The count is read from the client level's copy of the block entity, which the reopen's
        // tick brought up to date.
        assertEquals(3, ((FlightControlComputerBlockEntity) client.level.getBlockEntity(computer.getBlockPos()))
                .selfTestsPassed);
    }

    @Test
    void theAfnScreenOpensFromTheComputersScreenSetsTheBroadcastAndGoesBack() {
        // With AFN reported installed, the computer screen's afn button leads to the AFN screen;
        // AfterEach turns this off again.
        PlatformHooks.setAfnInstalledSupplier(() -> true);
        BlockPos pos = plot(10.0, 10.0).offset(2, 2, 2);
        level.setBlock(pos, block("flight_control_computer"), 3);
        click(use(pos, FlightControlComputerScreen.class), FCC + "afn");
        FlightControlComputerAfnScreen afn = ScreenTests.shown(FlightControlComputerAfnScreen.class);
        // Each write names the revision the last one left in the menu's data.
        click(afn, AFN + "broadcast.off");
        click(afn, AFN + "pose.off");
        click(afn, AFN + "infinite_range.off");
        // The tick carries the third write's revision back into the menu's data, so the pose.on
        // write after it names that revision.
        ScreenTests.tick(1);
        click(afn, AFN + "pose.on");
        click(afn, "gui.back");

        assertInstanceOf(FlightControlComputerScreen.class, client.screen);
        // saveWithoutMetadata writes the server block entity's fields into a tag, which is read
        // here by the names they are saved under.
        CompoundTag saved = level.getBlockEntity(pos).saveWithoutMetadata(REGISTRIES);
        // Broadcast and infinite range were each switched on once; pose was switched on and then
        // back off.
        assertTrue(saved.getBoolean("AfnEnabled") && saved.getBoolean("AfnInfiniteRange"));
        assertFalse(saved.getBoolean("AfnPose"));
        // Four writes leave the revision at 4.
        assertEquals(4, saved.getLong("AfnRevision"));
    }

    @Test
    void theCreativeScreenTurnsOnAVelocityHoldThatSlowsTheBodyAndReopensOnItsSettings() {
        // plot(10.0, 10.0) weighs 10 at the centre block, with inertia 1.0 per unit of mass on
        // each axis.
        BlockPos plot = plot(10.0, 10.0);
        BlockPos pos = plot.offset(3, 3, 3);
        level.setBlock(pos, block("creative_flight_control_computer"), 3);
        // Turned 90 degrees about y, the body flies along its x axis, the world's -z, at 2 m/s.
        RigidBodyHandle handle = handle(plot);
        Sable.HELPER.getContaining(level, plot).logicalPose().orientation().rotationY(Math.toRadians(90));
        handle.addLinearAndAngularVelocity(new Vector3d(0, 0, -2), new Vector3d());
        host.server().tickServer();
        // With no hold on, one tick leaves the -2 m/s unchanged to within 1.0e-9.
        assertEquals(-2.0, handle.getLinearVelocity(new Vector3d()).z, 1.0e-9, "no hold is on yet");

        CreativeFlightControlComputerScreen screen = use(pos, CreativeFlightControlComputerScreen.class);
        // Both buttons read off, so each click turns its setting on.
        click(screen, CREATIVE + "velocity.off");
        click(screen, CREATIVE + "consider_gravity.off");
        type(screen, CREATIVE + "velocity_kp_x", "4");
        type(screen, CREATIVE + "landing_pitch", "9");
        // One past FixedWingFlightHeights.MAXIMUM is refused and makes Apply inactive; typing 40
        // restores it.
        type(screen, CREATIVE + "takeoff_height", String.valueOf(FixedWingFlightHeights.MAXIMUM + 1));
        assertFalse(widget(screen, APPLY).active, "a fixed-wing config the computer refuses");
        type(screen, CREATIVE + "takeoff_height", "40");
        // The button reads on, so this click turns decorative flaps off, as the assertion further
        // down confirms.
        click(screen, CREATIVE + "flap_decorative.on");
        click(screen, APPLY);
        host.server().tickServer();
        // The hold takes kp times the speed along the body's x over the step: 4 * 0.05 of 2 m/s; the weight is held
        // off.
        assertEquals(-1.6, handle.getLinearVelocity(new Vector3d()).z, 1.0e-9);
        assertEquals(0.05 * 9.81, handle.getLinearVelocity(new Vector3d()).y, 1.0e-9);
        CreativeFlightControlComputerBlockEntity computer = (CreativeFlightControlComputerBlockEntity) level
                .getBlockEntity(pos);
        // The creative computer resolves as its own flight terminal: the very same object comes
        // back.
        assertSame(computer.getFlightTerminal(), MouseFlightControllerBlockEntity.resolve(computer));
        assertFalse(computer.getDecorativeFlaps().config().decorative());
        assertEquals(List.of(40, 9), List.of(computer.getFixedWingConfig().takeoffHeight(),
                computer.getFixedWingConfig().landingPitchDegrees()));

        // Reopened (a tick passes), the screen starts from the computer's settings: an Apply that changes the flaps
        // keeps the hold.
        screen = use(pos, CreativeFlightControlComputerScreen.class);
        // The button now reads off, so this click turns decorative back on and leaves the velocity
        // settings the screen started from untouched.
        click(screen, CREATIVE + "flap_decorative.off");
        click(screen, APPLY);
        host.server().tickServer();
        // Two more steps at 0.8 each: the reopen's tick takes -1.6 to -1.28, and the tick after
        // Apply takes it to -1.024, which shows the hold stayed on.
        assertEquals(-1.024, handle.getLinearVelocity(new Vector3d()).z, 1.0e-9);
        assertTrue(computer.getDecorativeFlaps().config().decorative());
    }
}
