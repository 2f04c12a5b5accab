/*
 * Drives the flight networking handlers end to end in the shared FlightHost: payloads go out
 * through the host's client connection, and each test reads the server's state straight back from
 * a block entity's saved tag, its getters or the player's open menu. One test reads the NeoForge
 * payload registry for counts, versions and optional flags. The others check that requests sent
 * from beyond reach, carrying non-finite numbers, naming another position, arriving with no menu
 * open or aimed at a replaced computer change nothing. Every test shares one host, level and
 * player, so each claims its own plot through plot(), and leave() resets the player's position and
 * menu afterwards.
 */
package ace.flight.neoforge;

import static ace.flight.neoforge.client.ScreenTests.place;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.host.FlightHost;
import ace.flight.neoforge.client.FlightControlComputerScreen;
import ace.flight.neoforge.client.ScreenTests;
import ace.flight.network.SetAttitudeHoldConfigPayload;
import ace.flight.network.SetCreativeFlightControlComputerConfigPayload;
import ace.flight.network.SetFccSolverIterationsPayload;
import ace.flight.network.SetNavigationPathDisplayPayload;
import ace.flight.network.SyncNavigationPathDisplayPayload;
import ace.flight.platform.PlatformHooks;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The network hub from the start in the stand-in host: the payloads registered, and its refusals, those no screen can
 * make sent over the host's client connection, through its codec, to the handler FlightNetworkingNeoForge registered.
 */
class FlightNetworkingJobsTest {
    /**
     * An anonymous Provider with no overrides, handed to saveWithoutMetadata so saved() can read
     * config values off the tag.
     */
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };
    private static FlightHost host;
    private static ServerLevel level;
    private static ServerPlayer player;
    /**
     * Plots handed out so far; plot() post-increments it, so the first plot sits at x 90000, the
     * second at x 90032, and so on.
     */
    private static int plots;

    @BeforeAll
    static void boot() throws Exception {
        // All test classes share this one host, so the level and player are read once and every
        // request here comes from the same server player.
        host = FlightHost.shared();
        level = host.level();
        player = host.player();
    }

    /** Back where the host left the player, with no menu open, for the tests that follow. */
    @AfterEach
    void leave() {
        // The menu is closed first because staleMenusRefuseAndAreClosed can leave one open. Moving
        // the player back to the origin means the next test's reach checks never start from an
        // earlier plot.
        player.closeContainer();
        player.setPos(Vec3.ZERO);
    }

    /** A fresh spot, far from every other test's blocks, the player standing on it. */
    private static BlockPos plot() {
        // The 32-block stride along X keeps each test's blocks clear of its neighbours' and of the
        // area other test classes use.
        BlockPos pos = new BlockPos(90000 + 32 * plots++, 4, 90000);
        // Standing on the block's centre puts the player at distance 0, well inside the 8-block
        // reach the handlers check.
        player.setPos(Vec3.atCenterOf(pos));
        return pos;
    }

    /** Sends as the client would. */
    private static void send(CustomPacketPayload... payloads) {
        for (CustomPacketPayload payload : payloads) {
            // Payloads are sent one at a time, in order. The tests assert as soon as send returns,
            // so they rely on the host having handled each payload by then.
            host.connection().sendToServer(payload);
        }
    }

    private static CompoundTag saved(BlockEntity blockEntity) {
        // Reads the state the way the block entity writes it, so the assertions check the stored
        // "kp" and "kd" keys rather than any getter.
        return blockEntity.saveWithoutMetadata(REGISTRIES);
    }

    @Test
    void everyPayloadIsRegisteredOnceAndOnlyThePathDisplayPairIsOptional() {
        // The handlers register only if the class is subscribed on the mod bus, so this is checked
        // before any counts.
        assertEquals("mod bus", host.subscribers().get(FlightNetworkingNeoForge.class));
        // Registrations whose id path starts with "arrester" are left out of every count below.
        var payloads = NetworkRegistry.payloads().values().stream()
                .filter(registration -> !registration.type().id().getPath().startsWith("arrester"))
                .toList();
        var optional = payloads.stream().filter(PayloadRegistration::optional).toList();
        // Exactly these two payloads, in this order, are optional. Comparing whole lists also
        // fails on a duplicate registration.
        assertEquals(List.of(SetNavigationPathDisplayPayload.TYPE, SyncNavigationPathDisplayPayload.TYPE),
                optional.stream().map(PayloadRegistration::type).toList());
        assertTrue(optional.stream().allMatch(registration -> registration.version().equals("1")));
        var required = payloads.stream().filter(registration -> !registration.optional()).toList();
        // Every required payload carries this one version string, while the optional pair carries
        // "1".
        assertTrue(required.stream().allMatch(registration ->
                registration.version().equals("create_flight_control_mouse_input_handoff_v22")));
        // Adding or removing a required payload in either direction means updating these two
        // counts: 52 serverbound and 9 clientbound.
        assertEquals(52, required.stream().filter(r -> r.flow().name().equals("SERVERBOUND")).count());
        assertEquals(9, required.stream().filter(r -> r.flow().name().equals("CLIENTBOUND")).count());
    }

    @Test
    void outOfReachOrNonFiniteConfigsChangeNothing() {
        BlockPos pos = plot();
        var attitude = place(pos, "attitude_hold");
        // Sets the baseline from distance 0: kp 2.0 and kd 1.0.
        send(new SetAttitudeHoldConfigPayload(pos, 2.0, 1.0, 0, 0, true));

        // Exactly 8 blocks from the centre is within reach; 8.1 is not.
        player.setPos(Vec3.atCenterOf(pos).add(new Vec3(8.1, 0, 0)));
        // Sent from 8.1 blocks out, the whole payload is refused, so kp stays at 2.0 rather than
        // 3.0.
        send(new SetAttitudeHoldConfigPayload(pos, 3.0, 1.0, 0, 0, true));
        assertEquals(2.0, saved(attitude).getDouble("kp"));
        player.setPos(Vec3.atCenterOf(pos).add(new Vec3(8.0, 0, 0)));
        // Now the player is exactly 8.0 blocks out, which is in reach. A NaN kp or an infinite kd
        // rejects the whole payload, so the finite field in each payload is not applied either.
        send(new SetAttitudeHoldConfigPayload(pos, Double.NaN, 1.0, 0, 0, true),
                new SetAttitudeHoldConfigPayload(pos, 2.0, Double.POSITIVE_INFINITY, 0, 0, true));
        assertEquals(2.0, saved(attitude).getDouble("kp"));
        assertEquals(1.0, saved(attitude).getDouble("kd"));
        // The same spot with finite values is accepted, which shows the refusals above came from
        // the values and not from reach.
        send(new SetAttitudeHoldConfigPayload(pos, 3.0, 1.0, 0, 0, true));
        assertEquals(3.0, saved(attitude).getDouble("kp"));
    }

    @Test
    void staleMenusRefuseAndAreClosed() {
        BlockPos pos = plot();
        FlightControlComputerBlockEntity computer = place(pos, "flight_control_computer");
        ScreenTests.openStandingOn(pos, FlightControlComputerScreen.class);
        // The baseline that neither refused request below may change.
        int iterations = computer.getSolverIterations();
        // Sent for another computer's position, or after the menu closed, nothing changes.
        send(new SetFccSolverIterationsPayload(pos.offset(1, 0, 0), 12));
        // Closing the menu here makes the next send arrive with no menu open, even though its
        // position is right.
        player.closeContainer();
        send(new SetFccSolverIterationsPayload(pos, 12));
        assertEquals(iterations, computer.getSolverIterations());
        // Nor does the creative computer take its config with no menu of its own open.
        CreativeFlightControlComputerBlockEntity creative = place(pos.offset(2, 0, 0),
                "creative_flight_control_computer");
        // The creative computer is placed but its own menu is never opened, so this config is
        // refused and the computer stays default-enabled, as it was placed.
        send(new SetCreativeFlightControlComputerConfigPayload(creative.getBlockPos(), creative.getFixedWingConfig(),
                false, false, AttitudeHoldMode.HOLD, BodyForwardFacing.NORTH, 1, 1, false, 0, false, 1, 1, 0, false,
                1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, false, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, false, true, 340, 1));
        assertTrue(creative.isComputerDefaultEnabled());

        // A menu whose computer was replaced is closed by the next AFN request its screen makes.
        PlatformHooks.setAfnInstalledSupplier(() -> true);
        try {
            Screen screen = ScreenTests.openStandingOn(pos, FlightControlComputerScreen.class);
            // Removing the block and placing a new computer at the same position leaves the open
            // menu tied to the old block entity.
            level.removeBlock(pos, false);
            place(pos, "flight_control_computer");
            // The click makes the screen send its AFN request. The server finds that the menu's
            // computer no longer matches the one at pos and closes the menu, which leaves
            // containerMenu null.
            ScreenTests.click(screen, "screen.create_flight_control.flight_control_computer.afn");
        } finally {
            PlatformHooks.setAfnInstalledSupplier(() -> false);
        }
        assertNull(player.containerMenu);
    }
}
