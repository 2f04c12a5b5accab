/*
 * Builds a flying body with a working flight computer, both velocity couplers and a navigation
 * terminal, then loads a waypoint-route profile whose only waypoint takes its x from the scalar
 * AFN channel "x". The player switches the terminal on through its screen, and the test checks
 * that the task is blocked on the very first tick because no AFN input can be read. terminal()
 * does all the setup, loads the profile and ticks once. start() clicks the screen toggle, ticks
 * once more and returns the snapshot. boot() fetches the level once for all tests, and each test
 * ends by clearing the client screen, so the next test's openStandingOn starts with no screen
 * open.
 */
package ace.flight.block;

import static ace.flight.neoforge.client.ScreenTests.place;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.host.FlightHost;
import ace.flight.navigation.NavigationProfileCodec;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileDefinition.AfnChannel;
import ace.flight.navigation.NavigationProfileDefinition.AfnValueKind;
import ace.flight.navigation.NavigationProfileDefinition.AfnVariableReference;
import ace.flight.navigation.NavigationProfileDefinition.AttitudeControl;
import ace.flight.navigation.NavigationProfileDefinition.DirectFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.EndBehavior;
import ace.flight.navigation.NavigationProfileDefinition.FixedAngle;
import ace.flight.navigation.NavigationProfileDefinition.PathEntry;
import ace.flight.navigation.NavigationProfileDefinition.Waypoint;
import ace.flight.navigation.NavigationProfileDefinition.WaypointRoute;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.navigation.NavigationTaskPhase;
import ace.flight.navigation.NavigationTaskSnapshot;
import ace.flight.neoforge.client.NavigationTerminalScreen;
import ace.flight.neoforge.client.ScreenTests;
import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A terminal route that reads an AFN channel, from the start in the stand-in host. */
class NavigationTerminalAfnJobsTest {
    /**
     * Fetched once in boot() and shared by every test in the class; the body and blocks of each
     * call to terminal() are placed in this same level.
     */
    private static ServerLevel level;

    @BeforeAll
    static void boot() throws Exception {
        level = FlightHost.shared().level();
    }

    /**
     * Runs after each test so that no terminal screen opened by start() is still showing when the
     * next test opens one.
     */
    @AfterEach
    void closeTheScreen() {
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * A working computer on a body Sable holds apart from its plot, with both velocity couplers and a terminal linked
     * to it; the player puts in a profile whose route's waypoint takes its x from the scalar AFN channel "x".
     */
    private static NavigationTerminalBlockEntity terminal() {
        ServerSubLevel body = ScreenTests.assemble(level, new Vec3(0.5, 128.5, 40.5));
        // The plot origin sits 8 blocks below the centre block on every axis, so plot.offset(8, 8,
        // 8) below is the centre block itself.
        BlockPos plot = body.getPlot().getCenterBlock().offset(-8, -8, -8);
        // Gives the body a mass of 10.0 at its centre block; the physics step needs some mass on
        // the body to work with.
        body.getSelfMassTracker().addBlockMass(level, level.getBlockState(plot.offset(8, 8, 8)), plot.offset(8, 8, 8),
                10.0, new Vec3(1.0, 1.0, 1.0));
        // Computer, velocity coupler, angular velocity coupler and terminal stand in one row, two
        // blocks apart along z, at z offsets 2, 4, 6 and 8.
        place(plot.offset(2, 2, 2), "flight_control_computer");
        place(plot.offset(2, 2, 4), "velocity_coupler");
        place(plot.offset(2, 2, 6), "angular_velocity_coupler");
        NavigationTerminalBlockEntity terminal = place(plot.offset(2, 2, 8), "navigation_terminal");
        // The computer's position goes first, followed by every block to be linked to it.
        ScreenTests.switchOnAndLink(plot.offset(2, 2, 2), plot.offset(2, 2, 4), plot.offset(2, 2, 6),
                plot.offset(2, 2, 8));

        // The same part serves as both halves of the channel's frequency address.
        AfnFrequencyAddress.Part side = new AfnFrequencyAddress.Part("minecraft:stone", CustomData.EMPTY, false,
                Optional.empty());
        FixedAngle zero = new FixedAngle(0.0);
        // The AfnVariableReference names channel "x", which is declared in the route's channel
        // list below; the two names must match for the waypoint to bind to that channel.
        PathEntry path = new PathEntry(new Waypoint(0.0, 10.0, 40.5), zero, zero, zero, 15, 15,
                Optional.of(new AfnVariableReference("x")), Optional.empty(), Optional.empty(),
                DirectFlightPreset.INSTANCE, Optional.empty(), AttitudeControl.CUSTOM);
        CompoundTag data = new CompoundTag();
        // The encoded profile goes under PROFILE_DATA_KEY in the item's custom data, the place the
        // terminal reads it from when the item is used on it.
        data.put(NavigationProfileHolderBlockEntity.PROFILE_DATA_KEY, NavigationProfileCodec.encode(
                new NavigationProfileDefinition(NavigationProfileDefinition.WAYPOINT_ROUTE_V2, UUID.randomUUID(), 0L,
                        null, null, new WaypointRoute(List.of(path), ResourceLocation.withDefaultNamespace("overworld"),
                                EndBehavior.RELEASE_CONTROL, false, Optional.empty(),
                                List.of(new AfnChannel("x", AfnValueKind.SCALAR,
                                        new AfnFrequencyAddress(side, side)))))));
        ItemStack profile = new ItemStack(PlatformHooks.NAVIGATION_PROFILE_ITEM);
        profile.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        // Using the profile item on the terminal puts the profile into it; the tick after that
        // lets the terminal process the new profile before the test goes on.
        ScreenTests.use(terminal.getBlockPos(), profile);
        ScreenTests.tick(1);
        return terminal;
    }

    /** The player turns the terminal on in its screen, which starts its task. */
    private static NavigationTaskSnapshot start(NavigationTerminalBlockEntity terminal) {
        // The button is labelled with the toggle's current state, "off", so clicking it switches
        // the terminal on.
        ScreenTests.click(ScreenTests.openStandingOn(terminal.getBlockPos(), NavigationTerminalScreen.class),
                "screen.create_flight_control.navigation_terminal.default_enabled.off");
        ScreenTests.tick(1);
        return terminal.getTaskSnapshot();
    }

    @Test
    void withoutAfnTheRouteIsBlockedAtOnce() {
        // The phase, block reason and detail string are checked together, so the test tells a
        // missing AFN apart from any other reason a route can be blocked.
        NavigationTaskSnapshot blocked = start(terminal());
        assertEquals(NavigationTaskPhase.BLOCKED, blocked.phase());
        assertEquals(NavigationTaskBlockReason.AFN_INPUT_UNAVAILABLE, blocked.blockReason());
        assertEquals("afn_not_installed", blocked.detail());
    }
}
