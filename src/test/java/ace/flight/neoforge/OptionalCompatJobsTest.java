/*
 * Checks the flight control computer's optional AFN settings end to end, using the shared
 * FlightHost's server level, server player and client screen. With AFN reported absent, the start
 * skips AFN and ComputerCraft and refuses AFN requests. Tests that need AFN switch the installed
 * supplier on through openAfn, and the after-each hook switches it off again, closes the container
 * and clears the screen. That reset keeps the absent-case test from depending on test order. Each
 * computer goes on a fresh plot, payloads go through PacketDistributor, and results are read
 * straight off the player's open menu and the block entity.
 */
package ace.flight.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.CreativeFlightControlComputerMenu;
import ace.flight.block.FlightControlComputerAfnMenu;
import ace.flight.compat.afn.FccAfnHost;
import ace.flight.host.FlightHost;
import ace.flight.neoforge.client.CreativeFlightControlComputerScreen;
import ace.flight.neoforge.client.FlightControlComputerAfnScreen;
import ace.flight.neoforge.client.ScreenTests;
import ace.flight.network.RequestOpenFccAfnConfigPayload;
import ace.flight.network.RequestOpenFccMainMenuPayload;
import ace.flight.network.SetFccAfnEnabledPayload;
import ace.flight.platform.PlatformHooks;

import dan200.computercraft.api.ComputerCraftAPI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** AFN and ComputerCraft jobs, from the start in the stand-in host, where neither mod is loaded. */
class OptionalCompatJobsTest {
    /**
     * Prefix of the translation keys that buttons are found by, for example SCREEN +
     * "flight_control_computer" + ".afn" for the AFN button.
     */
    private static final String SCREEN = "screen.create_flight_control.";
    private static ServerLevel level;
    private static ServerPlayer player;
    /**
     * Counts placements across the whole class, so every computer gets its own spot: the first at
     * x = -4000, the next at -3984, 16 blocks further each time.
     */
    private static int plots;

    /**
     * Reads the shared host's level and player once for every test in the class.
     */
    @BeforeAll
    static void boot() throws Exception {
        FlightHost host = FlightHost.shared();
        level = host.level();
        player = host.player();
    }

    @AfterEach
    void afnAbsentAgain() {
        // Without this reset, a test that reported AFN installed would leave it on, and the first
        // test's assertFalse calls would fail whenever it ran later.
        PlatformHooks.setAfnInstalledSupplier(() -> false);
        player.closeContainer();
        Minecraft.getInstance().setScreen(null);
    }

    /** The computer placed in a fresh spot; the player stands on it and opens its screen with an empty hand. */
    private static void open(String id) {
        // With plots at 2 the computer lands at (-3968, 64, -4000); the post-increment makes the
        // next call use 3.
        BlockPos pos = new BlockPos(-4000 + 16 * plots++, 64, -4000);
        ScreenTests.place(pos, id);
        ScreenTests.openStandingOn(pos, Screen.class);
    }

    /** With AFN reported installed, as the start does when it is loaded, the player presses the AFN button. */
    private static FlightControlComputerAfnMenu openAfn(String id) {
        // Set before opening, so the computer's screen is built with the AFN button that the next
        // click looks up; with AFN absent that button does not exist.
        PlatformHooks.setAfnInstalledSupplier(() -> true);
        open(id);
        ScreenTests.click(Minecraft.getInstance().screen, SCREEN + id + ".afn");
        ScreenTests.shown(FlightControlComputerAfnScreen.class);
        // The cast holds because the click moved the server player onto the AFN menu, and shown
        // has already confirmed the matching client screen.
        return (FlightControlComputerAfnMenu) player.containerMenu;
    }

    @Test
    void withAfnAndComputerCraftAbsentTheStartSkipsThem() {
        assertFalse(PlatformHooks.isAfnInstalled());
        assertFalse(PlatformHooks.isAfnOperational());
        assertTrue(ComputerCraftAPI.genericSources().isEmpty());
        // Nor does a computer open AFN settings: its screen shows no AFN button, and a request is ignored.
        open("flight_control_computer");
        AbstractContainerMenu main = player.containerMenu;
        // The request names the open main menu's own id, so it is refused only because AFN is
        // absent; assertSame then proves the very same menu object stays open.
        PacketDistributor.sendToServer(new RequestOpenFccAfnConfigPayload(main.containerId));
        assertSame(main, player.containerMenu);
    }

    @Test
    void aWriteMadeAgainstAnOlderRevisionIsRefused() {
        FlightControlComputerAfnMenu afn = openAfn("flight_control_computer");
        FccAfnHost computer = afn.getServerBlockEntity();
        // Read before the click: the button's write raises the revision by one, which makes this
        // value exactly one revision old.
        long revision = computer.getAfnConfigRevision();
        ScreenTests.click(Minecraft.getInstance().screen, SCREEN + "flight_control_computer_afn.broadcast.off");
        // A second client that saw the same revision is too late.
        PacketDistributor.sendToServer(new SetFccAfnEnabledPayload(afn.containerId, revision, false));
        // The stale payload asked for false but broadcast stays enabled, and the revision moved
        // only once, so the second write neither applied nor counted.
        assertTrue(computer.isAfnBroadcastEnabled());
        assertEquals(revision + 1, computer.getAfnConfigRevision());
    }

    @Test
    void requestsForAnotherMenuOrAGoneComputerChangeNothing() {
        FlightControlComputerAfnMenu afn = openAfn("flight_control_computer");
        FccAfnHost computer = afn.getServerBlockEntity();
        long revision = computer.getAfnConfigRevision();
        // Both payloads carry containerId + 1, which matches no open menu, so the menu switch and
        // the enable write are both ignored.
        PacketDistributor.sendToServer(new RequestOpenFccMainMenuPayload(afn.containerId + 1),
                new SetFccAfnEnabledPayload(afn.containerId + 1, revision, true));
        assertSame(afn, player.containerMenu);
        assertFalse(computer.isAfnBroadcastEnabled());

        // Once the computer is broken its AFN menu closes on the next write, which is dropped.
        level.removeBlock(computer.getBlockPos(), false);
        PacketDistributor.sendToServer(new SetFccAfnEnabledPayload(afn.containerId, revision, true));
        assertNull(player.containerMenu);
        assertFalse(computer.isAfnBroadcastEnabled());
    }

    @Test
    void theCreativeComputerOpensItsAfnMenuAndReturnsToItsOwn() {
        FccAfnHost computer = openAfn("creative_flight_control_computer").getServerBlockEntity();
        // openAfn works the same for the creative id, and the AFN menu is bound to the creative
        // block entity.
        assertInstanceOf(CreativeFlightControlComputerBlockEntity.class, computer);

        // Going back reopens the creative computer's own screen, and assertSame shows its menu is
        // bound to the same block entity the AFN menu used.
        ScreenTests.click(Minecraft.getInstance().screen, "gui.back");
        assertInstanceOf(CreativeFlightControlComputerScreen.class, ScreenTests.shown(Screen.class));
        assertSame(computer, ((CreativeFlightControlComputerMenu) player.containerMenu).getServerBlockEntity());
    }
}
