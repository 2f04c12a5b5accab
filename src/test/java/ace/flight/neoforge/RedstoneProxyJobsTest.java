package ace.flight.neoforge;

import static ace.flight.neoforge.client.ScreenTests.place;
import static ace.flight.neoforge.client.ScreenTests.placeOnStone;
import static ace.flight.neoforge.client.ScreenTests.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.block.FlightControlRedstoneProxyMenu;
import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.host.FlightHost;
import ace.flight.navigation.redstone.NavigationRedstoneOutput;
import ace.flight.navigation.redstone.NavigationRedstoneSignals;
import ace.flight.neoforge.remote.ControllerSignalInputs;
import ace.flight.network.RemoveRedstoneProxyLinkPayload;
import ace.flight.network.RequestRedstoneProxyEditorSnapshotPayload;
import ace.flight.network.SetRedstoneProxyMappingsPayload;
import ace.flight.network.SyncRedstoneProxyEditorSnapshotPayload;
import ace.flight.network.SyncRedstoneProxyEditorSnapshotPayload.Status;
import ace.flight.redstone.FaceAssignment;
import ace.flight.redstone.ProxyFace;
import ace.flight.remote.ProxyControllerBindings;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Redstone proxy jobs, from the start in the stand-in host: the editor's payloads, then signals on the proxy's inputs.
 */
class RedstoneProxyJobsTest {
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };
    private static final Item RED = Items.RED_DYE;
    private static final Item STONE = Items.STONE;
    private static FlightHost host;
    private static ServerLevel level;
    private static ServerPlayer player;

    @BeforeAll
    static void boot() throws Exception {
        host = FlightHost.shared();
        level = host.level();
        player = host.player();
    }

    private static BlockPos body() {
        ServerSubLevel body = (ServerSubLevel) SubLevelContainer.getContainer(level).allocateNewSubLevel(new Pose3d());
        BlockPos origin = body.getPlot().getCenterBlock();
        body.getSelfMassTracker().addBlockMass(level, level.getBlockState(origin), origin, 10.0,
                new Vec3(0.1, 0.1, 0.1));
        return origin;
    }

    /** The player switches the lever at pos, placing one there on stone first. */
    private static void flip(BlockPos pos) {
        if (!level.getBlockState(pos).is(Blocks.LEVER)) {
            placeOnStone(pos, new ItemStack(Items.LEVER));
        }
        use(pos);
    }

    /** Opens the proxy's editor as a click on the block does, and asks for the snapshot. */
    private static FlightControlRedstoneProxyMenu open(FlightControlRedstoneProxyBlockEntity proxy) {
        player.setPos(Vec3.atCenterOf(proxy.getBlockPos()));
        proxy.getBlockState().useWithoutItem(level, player,
                new BlockHitResult(Vec3.atCenterOf(proxy.getBlockPos()), Direction.UP, proxy.getBlockPos(), false));
        FlightControlRedstoneProxyMenu menu = (FlightControlRedstoneProxyMenu) player.containerMenu;
        assertEquals(Status.READY, send(new RequestRedstoneProxyEditorSnapshotPayload(menu.containerId)).status());
        return menu;
    }

    /** Sends as the client would and returns the snapshot the server answered with. */
    private static SyncRedstoneProxyEditorSnapshotPayload send(CustomPacketPayload payload) {
        List<?> received = host.connection().received();
        int before = received.size();
        host.connection().sendToServer(payload);
        assertEquals(before + 1, received.size());
        return (SyncRedstoneProxyEditorSnapshotPayload) received.getLast();
    }

    private static FaceAssignment[] faces(ProxyFace face, FaceAssignment assignment) {
        FaceAssignment[] faces = new FaceAssignment[ProxyFace.values().length];
        Arrays.fill(faces, FaceAssignment.NONE);
        faces[face.ordinal()] = assignment;
        return faces;
    }

    private static List<FaceAssignment> channels(FaceAssignment first) {
        List<FaceAssignment> channels = new ArrayList<>(Collections.nCopies(
                FlightControlRedstoneProxyBlockEntity.CHANNELS,
                FaceAssignment.NONE));
        channels.set(0, first);
        return channels;
    }

    private static SyncRedstoneProxyEditorSnapshotPayload map(FlightControlRedstoneProxyMenu menu,
            FlightControlRedstoneProxyBlockEntity proxy, FaceAssignment[] faces, List<FaceAssignment> channels,
            List<ProxyControllerBindings.Binding> bindings) {
        return send(new SetRedstoneProxyMappingsPayload(menu.containerId, proxy.getProxyId(),
                proxy.getConfigurationRevision(), faces, channels, bindings));
    }

    @Test
    void facesAndWirelessChannelsDriveTheActionsOfLinkedControllers() {
        BlockPos origin = body();
        FlightControlRedstoneProxyBlockEntity proxy = place(origin.offset(4, 4, 4), "flight_control_redstone_proxy");
        BlockPos proxyPos = proxy.getBlockPos();
        MouseFlightControllerBlockEntity controller = place(origin.offset(7, 4, 4), "mouse_flight_controller");
        NavigationTerminalBlockEntity terminal = place(origin.offset(4, 4, 8), "navigation_terminal");
        assertTrue(proxy.linkBlock(controller.getBlockPos()));
        assertTrue(proxy.linkBlock(terminal.getBlockPos()));
        assertEquals(1, controller.getProxySlot(proxy.getProxyId(), proxyPos));

        FlightControlRedstoneProxyMenu menu = open(proxy);
        // The first channel listens on red dye + stone, set in the menu's frequency draft.
        menu.setCarried(new ItemStack(RED));
        menu.clicked(0, 0, ClickType.PICKUP, player);
        menu.setCarried(new ItemStack(STONE));
        menu.clicked(1, 0, ClickType.PICKUP, player);
        FaceAssignment[] faces = faces(ProxyFace.EAST, new FaceAssignment(new BlockPos(3, 0, 0), "pitch_up"));
        faces[ProxyFace.NORTH.ordinal()] = new FaceAssignment(new BlockPos(0, 0, 4), "master_switch");
        SyncRedstoneProxyEditorSnapshotPayload applied = map(menu, proxy, faces,
                channels(new FaceAssignment(new BlockPos(3, 0, 0), "yaw_left")), List.of());
        assertEquals(Status.APPLIED, applied.status());
        assertNull(player.containerMenu);
        assertEquals(new FaceAssignment(new BlockPos(3, 0, 0), "pitch_up"),
                applied.faceAssignments()[ProxyFace.EAST.ordinal()]);
        assertTrue(controller.getProxyClaimedActions().containsAll(List.of("pitch_up", "yaw_left")));

        // A lever switched on east of the proxy pitches the controller up; one north of it turns the terminal on.
        flip(proxyPos.relative(Direction.EAST));
        flip(proxyPos.relative(Direction.NORTH));
        level.tickBlockEntities();
        assertEquals(15, controller.pitchUpSignal);
        assertTrue(terminal.isEffectivelyEnabled());

        // A terminal's wireless output on red dye + stone reaches the first channel: its waypoint number, 6.
        NavigationRedstoneOutput output = new NavigationRedstoneOutput();
        int waypoint = NavigationRedstoneSignals.Signal.WAYPOINT.ordinal();
        output.setFrequencyItem(waypoint * 2, new ItemStack(RED));
        output.setFrequencyItem(waypoint * 2 + 1, new ItemStack(STONE));
        output.tick(level, origin.offset(10, 4, 10),
                new NavigationRedstoneSignals.Sample(true, false, true, 6, 8, 50, false, false));
        level.tickBlockEntities();
        assertEquals(6, controller.yawLeftSignal);

        // Signals that go away are released on the targets.
        flip(proxyPos.relative(Direction.EAST));
        flip(proxyPos.relative(Direction.NORTH));
        output.reset();
        level.tickBlockEntities();
        assertEquals(0, controller.pitchUpSignal);
        assertEquals(0, controller.yawLeftSignal);
        assertFalse(terminal.isEffectivelyEnabled());
    }

    @Test
    void theEditorSnapshotIsAnsweredAndAStaleEditIsRefused() {
        BlockPos origin = body();
        FlightControlRedstoneProxyBlockEntity proxy = place(origin.offset(4, 4, 4), "flight_control_redstone_proxy");
        MouseFlightControllerBlockEntity controller = place(origin.offset(4, 6, 4), "mouse_flight_controller");
        assertTrue(proxy.linkBlock(controller.getBlockPos()));
        player.setPos(Vec3.atCenterOf(proxy.getBlockPos()));
        player.openMenu(proxy);
        FlightControlRedstoneProxyMenu menu = (FlightControlRedstoneProxyMenu) player.containerMenu;

        SyncRedstoneProxyEditorSnapshotPayload snapshot =
                send(new RequestRedstoneProxyEditorSnapshotPayload(menu.containerId));
        assertEquals(Status.READY, snapshot.status());
        assertEquals(proxy.getProxyId(), snapshot.proxyId());
        assertEquals(proxy.getConfigurationRevision(), snapshot.configurationRevision());
        assertEquals(List.of(new SyncRedstoneProxyEditorSnapshotPayload.LinkedEntry(new BlockPos(0, 2, 0),
                "block.create_flight_control.mouse_flight_controller", false)), snapshot.linkedEntries());
        assertEquals(FlightControlRedstoneProxyBlockEntity.CHANNELS, snapshot.channelAssignments().size());

        // An edit made against an older revision changes nothing.
        FaceAssignment[] faces = faces(ProxyFace.DOWN, new FaceAssignment(new BlockPos(0, 2, 0), "roll_left"));
        SyncRedstoneProxyEditorSnapshotPayload stale = send(new SetRedstoneProxyMappingsPayload(menu.containerId,
                proxy.getProxyId(), snapshot.configurationRevision() - 1, faces, channels(FaceAssignment.NONE),
                List.of()));
        assertEquals(Status.STALE, stale.status());
        assertEquals(FaceAssignment.NONE, proxy.getFaceAssignment(ProxyFace.DOWN));
        // So does one naming another proxy.
        assertEquals(Status.STALE, send(new SetRedstoneProxyMappingsPayload(menu.containerId, UUID.randomUUID(),
                snapshot.configurationRevision(), faces, channels(FaceAssignment.NONE), List.of())).status());
        assertSame(menu, player.containerMenu);
    }

    @Test
    void removingALinkUnlinksTheTargetAndReleasesItsActions() {
        BlockPos origin = body();
        FlightControlRedstoneProxyBlockEntity proxy = place(origin.offset(4, 4, 4), "flight_control_redstone_proxy");
        MouseFlightControllerBlockEntity first = place(origin.offset(6, 4, 4), "mouse_flight_controller");
        MouseFlightControllerBlockEntity second = place(origin.offset(8, 4, 4), "mouse_flight_controller");
        assertTrue(proxy.linkBlock(first.getBlockPos()));
        assertTrue(proxy.linkBlock(second.getBlockPos()));
        FlightControlRedstoneProxyMenu menu = open(proxy);
        assertEquals(Status.APPLIED, map(menu, proxy,
                faces(ProxyFace.WEST, new FaceAssignment(new BlockPos(2, 0, 0), "roll_right")),
                channels(FaceAssignment.NONE), List.of()).status());
        flip(proxy.getBlockPos().relative(Direction.WEST));
        level.tickBlockEntities();
        assertEquals(15, first.rollRightSignal);

        menu = open(proxy);
        SyncRedstoneProxyEditorSnapshotPayload updated = send(new RemoveRedstoneProxyLinkPayload(menu.containerId,
                proxy.getProxyId(), proxy.getConfigurationRevision(), new BlockPos(2, 0, 0)));
        assertEquals(Status.UPDATED, updated.status());
        assertEquals(List.of(new BlockPos(4, 0, 0)), proxy.getLinkedOffsets());
        assertEquals(0, first.getProxySlot(proxy.getProxyId(), proxy.getBlockPos()));
        assertEquals(0, first.rollRightSignal);
        assertEquals(FaceAssignment.NONE, proxy.getFaceAssignment(ProxyFace.WEST));
        // The target after it is now the first entry of the table.
        assertEquals(List.of(new SyncRedstoneProxyEditorSnapshotPayload.LinkedEntry(new BlockPos(4, 0, 0),
                "block.create_flight_control.mouse_flight_controller", false)), updated.linkedEntries());
        // An offset that is not linked is refused.
        assertEquals(Status.INVALID, send(new RemoveRedstoneProxyLinkPayload(menu.containerId, proxy.getProxyId(),
                updated.configurationRevision(), new BlockPos(2, 0, 0))).status());
    }

    @Test
    void aControllerHubsChannelsFeedTheBoundProxy() {
        BlockPos origin = body();
        FlightControlRedstoneProxyBlockEntity proxy = place(origin.offset(4, 4, 4), "flight_control_redstone_proxy");
        MouseFlightControllerBlockEntity controller = place(origin.offset(4, 4, 6), "mouse_flight_controller");
        BlockPos hub = origin.offset(2, 4, 4);
        assertTrue(proxy.linkBlock(controller.getBlockPos()));
        // The stand-in's hub driver: DriveByWire's advanced controller store, as the host's mixin fills it.
        ProxyControllerBindings.install(new ProxyControllerBindings.Driver() {
            @Override
            public boolean available() {
                return true;
            }

            @Override
            public int types() {
                return 1;
            }

            @Override
            public Map<?, ?> signals(Level signalLevel, BlockPos at) {
                return ControllerSignalInputs.ADVANCED.signals(signalLevel, at);
            }
        });
        try {
            ProxyControllerBindings.of(proxy).linkHub(0, hub);
            FlightControlRedstoneProxyMenu menu = open(proxy);
            FaceAssignment pitchDown = new FaceAssignment(new BlockPos(0, 0, 2), "pitch_down");
            SyncRedstoneProxyEditorSnapshotPayload applied = map(menu, proxy, faces(ProxyFace.UP, FaceAssignment.NONE),
                    channels(FaceAssignment.NONE), List.of(new ProxyControllerBindings.Binding("left_y-", pitchDown),
                            new ProxyControllerBindings.Binding("wireless_3",
                                    new FaceAssignment(new BlockPos(0, 0, 2), "yaw_right"))));
            assertEquals(Status.APPLIED, applied.status());
            assertEquals(1, applied.availableTypes());
            assertEquals(1, applied.connectedTypes());

            ControllerSignalInputs.ADVANCED.update(level, hub, "left_y-", 11);
            level.tickBlockEntities();
            assertEquals(11, controller.pitchDownSignal);
            // The hub offers the bound wireless channels as inputs.
            assertEquals(Set.of("wireless_3"), ProxyControllerBindings.wirelessInputs(level, hub));

            ControllerSignalInputs.ADVANCED.update(level, hub, "left_y-", 0);
            level.tickBlockEntities();
            assertEquals(0, controller.pitchDownSignal);
        } finally {
            ProxyControllerBindings.install(null);
        }
    }

    @Test
    void invalidMappingsAreRefusedAndNothingIsWritten() {
        BlockPos origin = body();
        FlightControlRedstoneProxyBlockEntity proxy = place(origin.offset(4, 4, 4), "flight_control_redstone_proxy");
        MouseFlightControllerBlockEntity controller = place(origin.offset(4, 4, 6), "mouse_flight_controller");
        assertTrue(proxy.linkBlock(controller.getBlockPos()));
        FlightControlRedstoneProxyMenu menu = open(proxy);
        long revision = proxy.getConfigurationRevision();
        FaceAssignment linked = new FaceAssignment(new BlockPos(0, 0, 2), "pitch_up");
        List<FaceAssignment> none = channels(FaceAssignment.NONE);

        // An action the target does not offer, a target that is not linked, a face list of the wrong length,
        // a channel list of the wrong length, an unknown or repeated controller channel.
        assertEquals(Status.INVALID, map(menu, proxy,
                faces(ProxyFace.UP, new FaceAssignment(new BlockPos(0, 0, 2), "next_path")),
                none, List.of()).status());
        assertEquals(Status.INVALID, map(menu, proxy,
                faces(ProxyFace.UP, new FaceAssignment(new BlockPos(0, 0, 3), "pitch_up")),
                none, List.of()).status());
        assertEquals(Status.INVALID, map(menu, proxy, new FaceAssignment[] { linked }, none, List.of()).status());
        assertEquals(Status.INVALID,
                map(menu, proxy, faces(ProxyFace.UP, linked), none.subList(0, 2), List.of()).status());
        assertEquals(Status.INVALID, map(menu, proxy, faces(ProxyFace.UP, linked), none,
                List.of(new ProxyControllerBindings.Binding("jump", linked))).status());
        assertEquals(Status.INVALID, map(menu, proxy, faces(ProxyFace.UP, linked), none,
                List.of(new ProxyControllerBindings.Binding("a", linked),
                        new ProxyControllerBindings.Binding("a", linked))).status());
        assertEquals(revision, proxy.getConfigurationRevision());
        assertEquals(FaceAssignment.NONE, proxy.getFaceAssignment(ProxyFace.UP));

        // A frequency draft prepared for an earlier revision is stale, even for valid mappings: the link was made again
        // since the screen asked for its snapshot.
        assertTrue(proxy.unlinkBlock(controller.getBlockPos()) && proxy.linkBlock(controller.getBlockPos()));
        assertEquals(Status.STALE, map(menu, proxy, faces(ProxyFace.UP, linked), none, List.of()).status());
        assertEquals(FaceAssignment.NONE, proxy.getFaceAssignment(ProxyFace.UP));
    }

    @Test
    void aProxyLinksOnlyControllablesOnItsOwnBody() {
        BlockPos origin = body();
        FlightControlRedstoneProxyBlockEntity proxy = place(origin.offset(4, 4, 4), "flight_control_redstone_proxy");
        MouseFlightControllerBlockEntity elsewhere = place(body().offset(4, 4, 4), "mouse_flight_controller");
        FlightControlRedstoneProxyBlockEntity other = place(origin.offset(4, 4, 8), "flight_control_redstone_proxy");
        assertFalse(proxy.linkBlock(elsewhere.getBlockPos()));
        assertEquals(0, elsewhere.getProxySlot(proxy.getProxyId(), proxy.getBlockPos()));
        // A block that is no controllable, and the proxy itself, are refused too.
        assertFalse(proxy.linkBlock(other.getBlockPos()));
        assertFalse(proxy.linkBlock(proxy.getBlockPos()));

        // A target takes two proxies; the third is refused.
        MouseFlightControllerBlockEntity shared = place(origin.offset(6, 4, 6), "mouse_flight_controller");
        assertTrue(proxy.linkBlock(shared.getBlockPos()));
        assertTrue(other.linkBlock(shared.getBlockPos()));
        FlightControlRedstoneProxyBlockEntity third = place(origin.offset(8, 4, 8), "flight_control_redstone_proxy");
        assertFalse(third.linkBlock(shared.getBlockPos()));
        assertFalse(proxy.linkBlock(shared.getBlockPos()));

        // Breaking a proxy frees its slot.
        level.removeBlock(other.getBlockPos(), false);
        assertEquals(0, shared.getProxySlot(other.getProxyId(), other.getBlockPos()));
        assertTrue(third.linkBlock(shared.getBlockPos()));
    }

    @Test
    void aLoadedProxyRestoresItsLinksOnItsFirstTickAndDropsTargetsThatAreGone() {
        BlockPos origin = body();
        FlightControlRedstoneProxyBlockEntity proxy = place(origin.offset(4, 4, 4), "flight_control_redstone_proxy");
        MouseFlightControllerBlockEntity kept = place(origin.offset(4, 4, 6), "mouse_flight_controller");
        MouseFlightControllerBlockEntity gone = place(origin.offset(4, 4, 8), "mouse_flight_controller");
        assertTrue(proxy.linkBlock(kept.getBlockPos()));
        assertTrue(proxy.linkBlock(gone.getBlockPos()));
        FlightControlRedstoneProxyMenu menu = open(proxy);
        assertEquals(Status.APPLIED, map(menu, proxy,
                faces(ProxyFace.EAST, new FaceAssignment(new BlockPos(0, 0, 2), "roll_left")),
                none(), List.of()).status());
        CompoundTag saved = proxy.saveWithoutMetadata(REGISTRIES);
        level.removeBlock(gone.getBlockPos(), false);

        // Loaded into a fresh proxy, as a pasted or reloaded block is, the links wait for the first tick.
        FlightControlRedstoneProxyBlockEntity loaded =
                new FlightControlRedstoneProxyBlockEntity(proxy.getBlockPos(), proxy.getBlockState());
        loaded.loadWithComponents(saved, REGISTRIES);
        level.setBlockEntity(loaded);
        assertTrue(loaded.isBlueprintLinkedTargetRestoreDeferred());
        assertEquals(proxy.getProxyId(), loaded.getProxyId());
        player.openMenu(loaded);
        assertEquals(Status.NOT_READY,
                send(new RequestRedstoneProxyEditorSnapshotPayload(player.containerMenu.containerId)).status());

        flip(loaded.getBlockPos().relative(Direction.EAST));
        level.tickBlockEntities();
        assertFalse(loaded.isBlueprintLinkedTargetRestoreDeferred());
        assertEquals(List.of(new BlockPos(0, 0, 2)), loaded.getLinkedOffsets());
        assertEquals(1, kept.getProxySlot(loaded.getProxyId(), loaded.getBlockPos()));
        level.tickBlockEntities();
        assertEquals(15, kept.rollLeftSignal);
    }

    private static List<FaceAssignment> none() {
        return channels(FaceAssignment.NONE);
    }
}
