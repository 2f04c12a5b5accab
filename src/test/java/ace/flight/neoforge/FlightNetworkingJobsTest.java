package ace.flight.neoforge;

import static ace.flight.neoforge.client.ScreenTests.levers;
import static ace.flight.neoforge.client.ScreenTests.place;
import static ace.flight.neoforge.client.ScreenTests.placeOnStone;
import static ace.flight.neoforge.client.ScreenTests.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.api.IFCCThruster;
import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.CreativeFlightControlComputerMenu;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerMenu;
import ace.flight.block.IntegratedSailBlockEntity;
import ace.flight.block.IntegratedSailMenu;
import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.NavigationTerminalMenu;
import ace.flight.compat.CreativeFlapController;
import ace.flight.compat.afn.AfnVariableBatchRequest;
import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.host.FlightHost;
import ace.flight.navigation.FixedWingAxialDemand;
import ace.flight.navigation.FixedWingGuidance;
import ace.flight.network.RequestFccFixedWingPagePayload;
import ace.flight.network.RequestNavigationTerminalSnapshotPayload;
import ace.flight.network.RequestOpenFccAfnConfigPayload;
import ace.flight.network.ResetMouseFlightViewPayload;
import ace.flight.network.SetAttitudeHoldConfigPayload;
import ace.flight.network.SetCreativeFlapConfigPayload;
import ace.flight.network.SetCreativeFlightControlComputerConfigPayload;
import ace.flight.network.SetFccAirframeModePayload;
import ace.flight.network.SetFccAllocationPriorityPayload;
import ace.flight.network.SetFccApproachDistancePayload;
import ace.flight.network.SetFccAxialDemandPayload;
import ace.flight.network.SetFccClimbAnglePayload;
import ace.flight.network.SetFccCruiseHeightPayload;
import ace.flight.network.SetFccFlightHeightPayload;
import ace.flight.network.SetFccGlideAnglePayload;
import ace.flight.network.SetFccLandingPitchPayload;
import ace.flight.network.SetFccSolverIterationsPayload;
import ace.flight.network.SetFlightComputerModePayload;
import ace.flight.network.SetGyroscopicPropellerConfigPayload;
import ace.flight.network.SetIntegratedSailDefaultEnabledPayload;
import ace.flight.network.SetIntegratedSailSettingsPayload;
import ace.flight.network.SetMouseFlightControllerConfigPayload;
import ace.flight.network.SetMouseFlightTargetPayload;
import ace.flight.network.SetNavigationPathDisplayPayload;
import ace.flight.network.SetNavigationTerminalConfigPayload;
import ace.flight.network.SyncMouseFlightTargetPayload;
import ace.flight.network.SyncNavigationPathDisplayPayload;
import ace.flight.network.SyncNavigationTerminalSnapshotPayload;
import ace.flight.physics.AllocationPriority;
import ace.flight.physics.FccAirframeMode;
import ace.flight.physics.IntegratedSailMode;
import ace.flight.platform.PlatformHooks;

import com.simibubi.create.AllBlocks;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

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
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The network hub from the start in the stand-in host: every payload goes over the host's client
 * connection, through its codec, to the handler FlightNetworkingNeoForge registered.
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
    void theMouseFlightControllerTakesItsConfigAndAimAndResetsItsPilotsView() {
        ServerSubLevel body = (ServerSubLevel) SubLevelContainer.getContainer(level).allocateNewSubLevel(new Pose3d());
        BlockPos pos = body.getPlot().getCenterBlock();
        MouseFlightControllerBlockEntity controller = place(pos, "mouse_flight_controller");
        body.getSelfMassTracker().addBlockMass(level, controller.getBlockState(), pos, 10.0, new Vec3(0.1, 0.1, 0.1));
        controller.setSpeed(64.0F);
        controller.setDefaultEnabled(true);
        placeOnStone(pos.offset(0, 0, 2), AllBlocks.SEATS.get(DyeColor.RED).asStack());
        assertTrue(controller.setLinkedMouseSeat(pos.offset(0, 0, 2)));
        BlockPos[] levers = levers(pos.offset(-2, 2, 0), controller, "toggle_mouse_control", "reset_view");
        use(levers[0]);
        player.setPos(Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(pos.offset(0, 0, 2))));
        level.tickBlockEntities();

        send(new SetMouseFlightControllerConfigPayload(pos, true, BodyForwardFacing.EAST.controlIndex(),
                0.2, 60, 7.0, 3.0, 5.0, 2.5, 6.0, 2.0, 9.0, 5.0, 10.0, 45.0, 40.0, 32.0, 0.5, 0.6, 0.7,
                1, 1, 1, 1, 1, 1, 0.1, 0.1, 0.1, 2.0, 0.1, true, 0x00FF00, 0xFFFFFF));
        assertEquals(BodyForwardFacing.EAST, controller.bodyForwardFacing);
        assertEquals(0x00FF00, controller.targetReticleColor);

        // The first aim claims the lease and the server answers with its baseline.
        var sync = last(send(new SetMouseFlightTargetPayload(pos, 0L, 1.0F, 0.0F, 0.0F)),
                SyncMouseFlightTargetPayload.class);
        assertEquals(pos, sync.pos());
        assertEquals(1.0F, sync.directionX());
        assertSame(player, MouseFlightControlAuthority.owner(controller));

        // A redstone reset reaches the pilot who holds the lease.
        use(levers[1]);
        level.tickBlockEntities();
        assertEquals(new ResetMouseFlightViewPayload(pos), host.connection().received().getLast());
    }

    @Test
    void theFlightControlComputerTakesItsModeAndMenuSettings() {
        BlockPos pos = plot();
        FlightControlComputerBlockEntity computer = place(pos, "flight_control_computer");
        send(new SetFlightComputerModePayload(pos, FlightControlComputerBlockEntity.MODE_DEBUG, 7, true, false, true,
                true, true, true, 400.0, 1.5));
        assertEquals(FlightControlComputerBlockEntity.MODE_DEBUG, computer.getMode());
        assertTrue(computer.runAllTestsRequested, "a working computer queues the self tests for its next physics tick");
        assertEquals(400.0, computer.getSonicBoomSpeedThreshold());
        assertEquals(FlightControlComputerBlockEntity.DEBUG_UNIT_TARGETS.length - 1, computer.debugTargetIndex);

        FlightControlComputerMenu menu = open(pos, FlightControlComputerMenu.class);
        send(new SetFccSolverIterationsPayload(pos, 12),
                new SetFccAllocationPriorityPayload(pos, AllocationPriority.values()[1].ordinal()),
                new SetFccAirframeModePayload(pos, FccAirframeMode.FIXED_WING.ordinal()),
                new RequestFccFixedWingPagePayload(menu.containerId, pos, true),
                new SetFccFlightHeightPayload(pos, true, 40),
                new SetFccFlightHeightPayload(pos, false, 25),
                new SetFccCruiseHeightPayload(pos, 120),
                new SetFccAxialDemandPayload(menu.containerId, pos, false, 350),
                new SetFccAxialDemandPayload(menu.containerId, pos, true, 125),
                new SetFccApproachDistancePayload(pos, 250),
                new SetFccGlideAnglePayload(pos, 7),
                new SetFccClimbAnglePayload(pos, 15),
                new SetFccLandingPitchPayload(pos, 6));
        assertEquals(12, computer.getSolverIterations());
        assertEquals(AllocationPriority.values()[1], computer.getAllocationPriority());
        assertEquals(FccAirframeMode.FIXED_WING, computer.getAirframeMode());
        assertTrue(menu.isFixedWingPageActive());
        assertEquals(120, menu.getFixedWingCruiseHeight());
        FixedWingGuidance.Settings settings = computer.getFixedWingNavigationSettings();
        assertEquals(40, settings.takeoffHeight());
        assertEquals(25, settings.approachHeight());
        assertEquals(new FixedWingAxialDemand(3.5, 1.25), settings.demand());
        assertEquals(250, settings.stabilizationDistance());
        assertEquals(7, settings.glideDegrees());
        assertEquals(15.0, settings.climbDegrees());
        assertEquals(6, settings.landingPitchDegrees());
        player.closeContainer();
    }

    @Test
    void theCreativeComputerTakesItsConfigFlapsAndLandingPitchFromItsOpenMenu() {
        BlockPos pos = plot();
        CreativeFlightControlComputerBlockEntity computer = place(pos, "creative_flight_control_computer");
        var fixedWing = new CreativeFlightControlComputerBlockEntity.FixedWingConfig(40, 25, 120, 300, 4, 6, 12, 80, 35,
                FccAirframeMode.VTOL);
        var config = new SetCreativeFlightControlComputerConfigPayload(pos, fixedWing, false, false,
                AttitudeHoldMode.HOLD, BodyForwardFacing.NORTH, 1.5, 0.25, true, 0, false, 2.0, 0.5, 96.0,
                true, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
                false, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, true, true, 340.5, 0.75);
        send(config);
        assertTrue(computer.isComputerDefaultEnabled(), "no open menu, no change");

        open(pos, CreativeFlightControlComputerMenu.class);
        send(config, new SetCreativeFlapConfigPayload(pos, new CreativeFlapController.Config(false)),
                new SetFccLandingPitchPayload(pos, 9));
        assertFalse(computer.isComputerDefaultEnabled());
        assertEquals(new CreativeFlapController.Config(false), computer.getDecorativeFlaps().config());
        assertEquals(9, computer.getFixedWingConfig().landingPitchDegrees());
        assertEquals(fixedWing.cruiseHeight(), computer.getFixedWingConfig().cruiseHeight());
        player.closeContainer();
    }

    /** A thruster whose reverse setting the computer's screen may change. */
    private static final class ReversibleThruster extends BlockEntity implements IFCCThruster {
        boolean reverseAllowed;

        ReversibleThruster(BlockPos pos) {
            super(null, pos, new Block(BlockBehaviour.Properties.of()).defaultBlockState());
        }

        @Override public double getFCCThrustCapacity() { return 1.0; }
        @Override public double[] getFCCThrustAxis() { return new double[] {0, 1, 0}; }
        @Override public double getFCCThrustHalfAngleDeg() { return 0.0; }
        @Override public boolean isFCCControlAvailable() { return true; }
        @Override public void commandFCCThrust(double[] force) { }
        @Override public boolean isFCCLinked() { return true; }
        @Override public boolean supportsFCCReverseConfig() { return true; }
        @Override public void setFCCReverseAllowed(boolean allowed) { reverseAllowed = allowed; }
    }

    @Test
    void aLinkedPropellerTakesItsReverseSetting() {
        BlockPos pos = plot();
        ReversibleThruster propeller = new ReversibleThruster(pos);
        level.setBlockEntity(propeller);
        send(new SetGyroscopicPropellerConfigPayload(pos, true));
        assertTrue(propeller.reverseAllowed);
    }

    @Test
    void theIntegratedSailTakesItsSettingsFromItsOpenMenuOnly() {
        BlockPos pos = plot();
        IntegratedSailBlockEntity sail = place(pos, "copycat_integrated_sail_ii");
        IntegratedSailMenu menu = open(pos, IntegratedSailMenu.class);
        send(new SetIntegratedSailSettingsPayload(menu.containerId, false, IntegratedSailMode.SYMMETRIC));
        assertEquals(IntegratedSailMode.SYMMETRIC, sail.getMode());
        assertFalse(sail.isDefaultEnabled());
        send(new SetIntegratedSailDefaultEnabledPayload(menu.containerId + 1, true));
        assertFalse(sail.isDefaultEnabled(), "an earlier menu's id changes nothing");
        send(new SetIntegratedSailDefaultEnabledPayload(menu.containerId, true));
        assertTrue(sail.isDefaultEnabled());
        player.closeContainer();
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
