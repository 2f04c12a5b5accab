package ace.flight.neoforge;

import static ace.flight.neoforge.client.ScreenTests.place;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerMenu;
import ace.flight.block.NavigationTerminalMenu;
import ace.flight.compat.afn.AfnVariableBatchRequest;
import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.host.FlightHost;
import ace.flight.network.RequestNavigationTerminalSnapshotPayload;
import ace.flight.network.RequestOpenFccAfnConfigPayload;
import ace.flight.network.SetAttitudeHoldConfigPayload;
import ace.flight.network.SetCreativeFlightControlComputerConfigPayload;
import ace.flight.network.SetFccSolverIterationsPayload;
import ace.flight.network.SetNavigationPathDisplayPayload;
import ace.flight.network.SetNavigationTerminalConfigPayload;
import ace.flight.network.SyncNavigationPathDisplayPayload;
import ace.flight.network.SyncNavigationTerminalSnapshotPayload;
import ace.flight.platform.PlatformHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The network hub from the start in the stand-in host: the payloads registered, and the refusals no screen can make,
 * sent over the host's client connection, through its codec, to the handler FlightNetworkingNeoForge registered.
 */
class FlightNetworkingJobsTest {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };
    private static FlightHost host;
    private static ServerLevel level;
    private static ServerPlayer player;
    private static int plots;

    @BeforeAll
    static void boot() throws Exception {
        host = FlightHost.shared();
        level = host.level();
        player = host.player();
    }

    /** Back where the host left the player, with no menu open, for the tests that follow. */
    @AfterEach
    void leave() {
        player.closeContainer();
        player.setPos(Vec3.ZERO);
    }

    /** A fresh spot, far from every other test's blocks, the player standing on it. */
    private static BlockPos plot() {
        BlockPos pos = new BlockPos(90000 + 32 * plots++, 4, 90000);
        player.setPos(Vec3.atCenterOf(pos));
        return pos;
    }

    /** A right click with an empty hand, as the player opens a block's menu. */
    private static <T> T open(BlockPos pos, Class<T> menu) {
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return assertInstanceOf(menu, player.containerMenu);
    }

    /** Sends as the client would; returns what the server sent back meanwhile. */
    private static List<CustomPacketPayload> send(CustomPacketPayload... payloads) {
        List<CustomPacketPayload> received = host.connection().received();
        int before = received.size();
        for (CustomPacketPayload payload : payloads) {
            host.connection().sendToServer(payload);
        }
        return new ArrayList<>(received.subList(before, received.size()));
    }

    private static <T> T last(List<CustomPacketPayload> replies, Class<T> type) {
        return type.cast(replies.stream().filter(type::isInstance).reduce((a, b) -> b).orElseThrow());
    }

    private static CompoundTag saved(BlockEntity blockEntity) {
        return blockEntity.saveWithoutMetadata(REGISTRIES);
    }

    @Test
    void everyPayloadIsRegisteredOnceAndOnlyThePathDisplayPairIsOptional() {
        assertEquals("mod bus", host.subscribers().get(FlightNetworkingNeoForge.class));
        var payloads = NetworkRegistry.payloads().values().stream()
                .filter(registration -> !registration.type().id().getPath().startsWith("arrester"))
                .toList();
        var optional = payloads.stream().filter(PayloadRegistration::optional).toList();
        assertEquals(List.of(SetNavigationPathDisplayPayload.TYPE, SyncNavigationPathDisplayPayload.TYPE),
                optional.stream().map(PayloadRegistration::type).toList());
        assertTrue(optional.stream().allMatch(registration -> registration.version().equals("1")));
        var required = payloads.stream().filter(registration -> !registration.optional()).toList();
        assertTrue(required.stream().allMatch(registration ->
                registration.version().equals("create_flight_control_mouse_input_handoff_v22")));
        assertEquals(52, required.stream().filter(r -> r.flow().name().equals("SERVERBOUND")).count());
        assertEquals(9, required.stream().filter(r -> r.flow().name().equals("CLIENTBOUND")).count());
    }

    @Test
    void outOfReachOrNonFiniteConfigsChangeNothing() {
        BlockPos pos = plot();
        var attitude = place(pos, "attitude_hold");
        send(new SetAttitudeHoldConfigPayload(pos, 2.0, 1.0, 0, 0, true));

        // Exactly 8 blocks from the centre is within reach; 8.1 is not.
        player.setPos(Vec3.atCenterOf(pos).add(new Vec3(8.1, 0, 0)));
        send(new SetAttitudeHoldConfigPayload(pos, 3.0, 1.0, 0, 0, true));
        assertEquals(2.0, saved(attitude).getDouble("kp"));
        player.setPos(Vec3.atCenterOf(pos).add(new Vec3(8.0, 0, 0)));
        send(new SetAttitudeHoldConfigPayload(pos, Double.NaN, 1.0, 0, 0, true),
                new SetAttitudeHoldConfigPayload(pos, 2.0, Double.POSITIVE_INFINITY, 0, 0, true));
        assertEquals(2.0, saved(attitude).getDouble("kp"));
        assertEquals(1.0, saved(attitude).getDouble("kd"));
        send(new SetAttitudeHoldConfigPayload(pos, 3.0, 1.0, 0, 0, true));
        assertEquals(3.0, saved(attitude).getDouble("kp"));
    }

    @Test
    void theNavigationTerminalTakesItsAfnRangeModeAndClosesAMenuWhoseBlockIsGone() {
        BlockPos pos = plot();
        place(pos, "navigation_terminal");
        NavigationTerminalMenu menu = open(pos, NavigationTerminalMenu.class);
        long revision = last(send(new RequestNavigationTerminalSnapshotPayload(menu.containerId)),
                SyncNavigationTerminalSnapshotPayload.class).configRevision();

        // Automatic infinite range takes the AFN selection; a per-channel edit is then refused.
        var auto = last(send(new SetNavigationTerminalConfigPayload(menu.containerId,
                SetNavigationTerminalConfigPayload.Operation.AFN_AUTO_INFINITE_RANGE, revision,
                AfnVariableBatchRequest.NIL_UUID, true)), SyncNavigationTerminalSnapshotPayload.class);
        assertEquals(SyncNavigationTerminalSnapshotPayload.Status.APPLIED, auto.status());
        assertTrue(auto.autoAfnInfiniteRange());
        var channel = last(send(new SetNavigationTerminalConfigPayload(menu.containerId,
                SetNavigationTerminalConfigPayload.Operation.AFN_INFINITE_RANGE, auto.configRevision(),
                UUID.randomUUID(), true)), SyncNavigationTerminalSnapshotPayload.class);
        assertEquals(SyncNavigationTerminalSnapshotPayload.Status.REJECTED, channel.status());
        assertEquals("afn_auto_mode_enabled", channel.reason());

        // Once the block is gone the menu is stale: the next request closes it and is not answered.
        level.removeBlock(pos, false);
        assertTrue(send(new RequestNavigationTerminalSnapshotPayload(menu.containerId)).isEmpty());
        assertNull(player.containerMenu);
    }

    @Test
    void staleMenusRefuseAndAreClosed() {
        BlockPos pos = plot();
        FlightControlComputerBlockEntity computer = place(pos, "flight_control_computer");
        FlightControlComputerMenu menu = open(pos, FlightControlComputerMenu.class);
        int iterations = computer.getSolverIterations();
        // Sent for another computer's position, or after the menu closed, nothing changes.
        send(new SetFccSolverIterationsPayload(pos.offset(1, 0, 0), 12));
        player.closeContainer();
        send(new SetFccSolverIterationsPayload(pos, 12));
        assertEquals(iterations, computer.getSolverIterations());
        // Nor does the creative computer take its config with no menu of its own open.
        CreativeFlightControlComputerBlockEntity creative = place(pos.offset(2, 0, 0),
                "creative_flight_control_computer");
        send(new SetCreativeFlightControlComputerConfigPayload(creative.getBlockPos(), creative.getFixedWingConfig(),
                false, false, AttitudeHoldMode.HOLD, BodyForwardFacing.NORTH, 1, 1, false, 0, false, 1, 1, 0, false,
                1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, false, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, false, true, 340, 1));
        assertTrue(creative.isComputerDefaultEnabled());

        // A menu whose computer was replaced is closed by the next AFN request for it.
        menu = open(pos, FlightControlComputerMenu.class);
        level.removeBlock(pos, false);
        place(pos, "flight_control_computer");
        PlatformHooks.setAfnInstalledSupplier(() -> true);
        try {
            send(new RequestOpenFccAfnConfigPayload(menu.containerId));
        } finally {
            PlatformHooks.setAfnInstalledSupplier(() -> false);
        }
        assertNull(player.containerMenu);
    }
}
