/*
 * Exercises the flight control redstone proxy on Sable bodies through the shared FlightHost. It
 * links controllables with a tool gun, edits mappings in the proxy's screen, and sends hand-made
 * payloads that no screen would send. Each test builds a fresh body with body(), places a proxy
 * and controllers at offsets from its plot centre, and links them with link(). It then reads the
 * snapshot the server answers with through last() or send(), or checks the controller's signal
 * fields after a tick. map() needs a proxy screen to be open already, because it writes against
 * the player's current menu id. The after-each hook closes the screen and the container so no menu
 * carries over into the next test.
 */
package ace.flight.neoforge;

import static ace.flight.neoforge.client.ScreenTests.action;
import static ace.flight.neoforge.client.ScreenTests.choose;
import static ace.flight.neoforge.client.ScreenTests.click;
import static ace.flight.neoforge.client.ScreenTests.place;
import static ace.flight.neoforge.client.ScreenTests.placeOnStone;
import static ace.flight.neoforge.client.ScreenTests.tick;
import static ace.flight.neoforge.client.ScreenTests.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.host.FlightHost;
import ace.flight.neoforge.client.FlightControlRedstoneProxyScreen;
import ace.flight.neoforge.client.ScreenTests;
import ace.flight.neoforge.remote.ControllerSignalInputs;
import ace.flight.network.RemoveRedstoneProxyLinkPayload;
import ace.flight.network.SetRedstoneProxyMappingsPayload;
import ace.flight.network.SyncRedstoneProxyEditorSnapshotPayload;
import ace.flight.network.SyncRedstoneProxyEditorSnapshotPayload.Status;
import ace.flight.redstone.FaceAssignment;
import ace.flight.redstone.ProxyFace;
import ace.flight.remote.ProxyControllerBindings;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Redstone proxy jobs, from the start in the stand-in host: the editor's screen and the refusals only a hand-made
 * payload meets, then signals on the proxy's inputs.
 */
class RedstoneProxyJobsTest {
    /**
     * PROXY prefixes the proxy screen's widget keys, for example PROXY + "remove_link"; APPLY is
     * the shared apply button's key.
     */
    private static final String PROXY = "screen.create_flight_control.flight_control_redstone_proxy.";
    private static final String APPLY = "screen.create_flight_control.common.apply";
    private static FlightHost host;
    private static ServerLevel level;
    private static ServerPlayer player;
    /**
     * Moves each new body 8 blocks further west, so bodies never overlap: the first is centred at
     * x = -60.5, the second at -68.5.
     */
    private static int next;

    @BeforeAll
    static void boot() throws Exception {
        host = FlightHost.shared();
        level = host.level();
        player = host.player();
    }

    @AfterEach
    void close() {
        Minecraft.getInstance().setScreen(null);
        player.closeContainer();
    }

    /** A body Sable holds apart from its plot, the player standing beside it; its plot's centre block. */
    private static BlockPos body() {
        // Assembles a Sable sub-level at that spot, and origin is its plot's centre block, the
        // reference for every offset the tests use.
        ServerSubLevel body = ScreenTests.assemble(level, new Vec3(-60.5 - 8 * next++, 128.5, 40.5));
        BlockPos origin = body.getPlot().getCenterBlock();
        // Gives the body mass at its centre block.
        body.getSelfMassTracker().addBlockMass(level, level.getBlockState(origin), origin, 10.0,
                new Vec3(0.1, 0.1, 0.1));
        // Puts the player at the world position of the plot block, so later clicks on blocks of
        // this body are within reach; a second call moves the player to the newer body.
        player.setPos(ScreenTests.inWorld(origin));
        return origin;
    }

    /** The player switches the lever at pos, placing one there on stone first. */
    private static void flip(BlockPos pos) {
        // Places a lever only when none is there, so a second flip switches the same lever back
        // instead of replacing it.
        if (!level.getBlockState(pos).is(Blocks.LEVER)) {
            placeOnStone(pos, new ItemStack(Items.LEVER));
        }
        use(pos);
    }

    /** The player clicks the proxy, then the target, with a tool gun; whether they are linked then. */
    private static boolean link(FlightControlRedstoneProxyBlockEntity proxy, BlockEntity target) {
        // The first click selects the proxy; the second, on the target, toggles the link, so
        // clicking a target that is already linked unlinks it.
        use(proxy.getBlockPos(), ScreenTests.toolGun());
        use(target.getBlockPos());
        // Checks by offset from the proxy: a proxy at origin+(4,4,4) and a controller at
        // origin+(4,4,6) give (0,0,2), the offset the snapshot later lists.
        return proxy.getLinkedOffsets().contains(target.getBlockPos().subtract(proxy.getBlockPos()));
    }

    /** The player opens the proxy's screen standing beside it; the screen asks for its snapshot. */
    private static FlightControlRedstoneProxyScreen open(BlockPos proxy) {
        return ScreenTests.openStandingOn(proxy, FlightControlRedstoneProxyScreen.class);
    }

    /** The snapshot the server answered with last. */
    private static SyncRedstoneProxyEditorSnapshotPayload last() {
        // The cast assumes the newest received payload is a snapshot; callers use this only right
        // after an action the server answers with one.
        return (SyncRedstoneProxyEditorSnapshotPayload) host.connection().received().getLast();
    }

    /** Sends as the client would and returns the snapshot the server answered with. */
    private static SyncRedstoneProxyEditorSnapshotPayload send(CustomPacketPayload payload) {
        int before = host.connection().received().size();
        host.connection().sendToServer(payload);
        // Exactly one reply per payload is required, so last() returns the answer to this payload
        // and not an earlier one left in the list.
        assertEquals(before + 1, host.connection().received().size());
        return last();
    }

    /** The open menu's mappings, sent by hand as no screen sends them. */
    private static Status map(UUID proxy, long revision, FaceAssignment[] faces, List<FaceAssignment> channels,
            List<ProxyControllerBindings.Binding> bindings) {
        // Uses the player's current menu id, so the proxy's screen must be opened before map is
        // called, as the refusal test does.
        return send(new SetRedstoneProxyMappingsPayload(player.containerMenu.containerId, proxy, revision, faces,
                channels, bindings)).status();
    }

    private static FaceAssignment[] faces(ProxyFace face, FaceAssignment assignment) {
        // One entry per ProxyFace, all NONE except the given face; faces(UP, a) sets only index
        // UP.ordinal(), which gives a valid-length array for the refusal cases.
        FaceAssignment[] faces = new FaceAssignment[ProxyFace.values().length];
        Arrays.fill(faces, FaceAssignment.NONE);
        faces[face.ordinal()] = assignment;
        return faces;
    }

    @Test
    void aFaceMappedInTheScreenDrivesTheActionOfAControllerLinkedByTheToolGun() {
        BlockPos origin = body();
        MouseFlightControllerBlockEntity controller = place(origin.offset(7, 4, 4), "mouse_flight_controller");
        // The player links it, steps the down face's button to its pitch up and applies.
        BlockPos lever = ScreenTests.levers(origin.offset(4, 4, 4), controller, "pitch_up")[0];
        // The levers helper has already linked the controller, stepped the down face to pitch_up
        // and pressed apply.
        assertNull(Minecraft.getInstance().screen, "the proxy closes the editor once the mappings are written");
        // Mapping the face claims the action on the controller.
        assertTrue(controller.getProxyClaimedActions().contains("pitch_up"));

        // A lever switched on below the proxy pitches the controller up; switched off, it is released.
        flip(lever);
        // One tick is enough for the proxy to pass the lever's full strength of 15 to the
        // controller's pitch-up signal, and to drop it back to 0 once the lever is off.
        tick(1);
        assertEquals(15, controller.pitchUpSignal);
        flip(lever);
        tick(1);
        assertEquals(0, controller.pitchUpSignal);
    }

    @Test
    void removingALinkInTheScreenUnlinksTheTargetAndReleasesItsActions() {
        BlockPos origin = body();
        MouseFlightControllerBlockEntity first = place(origin.offset(6, 4, 4), "mouse_flight_controller");
        MouseFlightControllerBlockEntity second = place(origin.offset(8, 4, 4), "mouse_flight_controller");
        BlockPos lever = ScreenTests.levers(origin.offset(4, 4, 4), first, "roll_right")[0];
        // The levers helper placed the proxy at origin+(4,4,4), so first sits at offset (2,0,0)
        // and second at (4,0,0).
        var proxy = (FlightControlRedstoneProxyBlockEntity) level.getBlockEntity(origin.offset(4, 4, 4));
        assertTrue(link(proxy, second));
        flip(lever);
        tick(1);
        assertEquals(15, first.rollRightSignal);

        // Removing the link drops the first entry, first at (2,0,0): the remaining list holds only
        // second's (4,0,0), and first loses its slot, its signal and the down face mapped to it.
        click(open(proxy.getBlockPos()), PROXY + "remove_link");
        SyncRedstoneProxyEditorSnapshotPayload updated = last();
        assertEquals(Status.UPDATED, updated.status());
        assertEquals(List.of(new BlockPos(4, 0, 0)), proxy.getLinkedOffsets());
        assertEquals(0, first.getProxySlot(proxy.getProxyId(), proxy.getBlockPos()));
        assertEquals(0, first.rollRightSignal);
        assertEquals(FaceAssignment.NONE, proxy.getFaceAssignment(ProxyFace.DOWN));
        // The target after it is now the first entry of the table.
        assertEquals(List.of(new SyncRedstoneProxyEditorSnapshotPayload.LinkedEntry(new BlockPos(4, 0, 0),
                "block.create_flight_control.mouse_flight_controller", false)), updated.linkedEntries());
        // An offset that is not linked is refused.
        assertEquals(Status.INVALID, send(new RemoveRedstoneProxyLinkPayload(player.containerMenu.containerId,
                proxy.getProxyId(), updated.configurationRevision(), new BlockPos(2, 0, 0))).status());
    }

    @Test
    void aControllerHubsChannelsBoundInTheScreenFeedTheProxy() {
        BlockPos origin = body();
        FlightControlRedstoneProxyBlockEntity proxy = place(origin.offset(4, 4, 4), "flight_control_redstone_proxy");
        MouseFlightControllerBlockEntity controller = place(origin.offset(4, 4, 6), "mouse_flight_controller");
        BlockPos hub = origin.offset(2, 4, 4);
        assertTrue(link(proxy, controller));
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
            // Links slot 0 of the proxy's controller bindings to the hub block before the screen
            // opens, so the snapshot reports the hub as connected.
            ProxyControllerBindings.of(proxy).linkHub(0, hub);
            // The add row's channel steps on to left_y-, bound to pitch down, then to wireless_3, bound to nothing.
            FlightControlRedstoneProxyScreen screen = open(proxy.getBlockPos());
            choose(screen, 4, Component.literal("left_y-"));
            click(screen, PROXY + "hub.add");
            choose(screen, 6, action(1, controller, "pitch_down"));
            choose(screen, 4, Component.literal("wireless_3"));
            click(screen, PROXY + "hub.add");
            click(screen, APPLY);
            SyncRedstoneProxyEditorSnapshotPayload applied = last();
            // APPLIED, with one available type (the driver's types()) and one connected type (the
            // hub linked in slot 0).
            assertEquals(List.of(Status.APPLIED, 1, 1), List.of(applied.status(), applied.availableTypes(),
                    applied.connectedTypes()));

            // Strength passes through unchanged: left_y- at 11 gives a pitch-down signal of 11,
            // not a full 15.
            ControllerSignalInputs.ADVANCED.update(level, hub, "left_y-", 11);
            tick(1);
            assertEquals(11, controller.pitchDownSignal);
            // The hub offers the bound wireless channels as inputs.
            assertEquals(Set.of("wireless_3"), ProxyControllerBindings.wirelessInputs(level, hub));

            ControllerSignalInputs.ADVANCED.update(level, hub, "left_y-", 0);
            tick(1);
            assertEquals(0, controller.pitchDownSignal);
        } finally {
            ProxyControllerBindings.install(null);
        }
    }

    @Test
    void invalidAndStaleMappingsAreRefusedAndNothingIsWritten() {
        BlockPos origin = body();
        FlightControlRedstoneProxyBlockEntity proxy = place(origin.offset(4, 4, 4), "flight_control_redstone_proxy");
        MouseFlightControllerBlockEntity controller = place(origin.offset(4, 4, 6), "mouse_flight_controller");
        assertTrue(link(proxy, controller));
        // The screen's snapshot lists the linked block by its offset from the proxy.
        open(proxy.getBlockPos());
        assertEquals(List.of(new SyncRedstoneProxyEditorSnapshotPayload.LinkedEntry(new BlockPos(0, 0, 2),
                "block.create_flight_control.mouse_flight_controller", false)), last().linkedEntries());
        UUID id = proxy.getProxyId();
        long revision = proxy.getConfigurationRevision();
        FaceAssignment linked = new FaceAssignment(new BlockPos(0, 0, 2), "pitch_up");
        // A channel list of the proper length, CHANNELS entries all NONE, so each refusal below
        // breaks exactly one rule.
        List<FaceAssignment> none = Collections.nCopies(FlightControlRedstoneProxyBlockEntity.CHANNELS,
                FaceAssignment.NONE);

        // An action the target does not offer, a target that is not linked, a face list of the wrong length,
        // a channel list of the wrong length, an unknown or repeated controller channel.
        assertEquals(Status.INVALID, map(id, revision,
                faces(ProxyFace.UP, new FaceAssignment(new BlockPos(0, 0, 2), "next_path")), none, List.of()));
        assertEquals(Status.INVALID, map(id, revision,
                faces(ProxyFace.UP, new FaceAssignment(new BlockPos(0, 0, 3), "pitch_up")), none, List.of()));
        // A face array of length 1 instead of one entry per ProxyFace.
        assertEquals(Status.INVALID, map(id, revision, new FaceAssignment[] { linked }, none, List.of()));
        assertEquals(Status.INVALID, map(id, revision, faces(ProxyFace.UP, linked), none.subList(0, 2), List.of()));
        // "jump" is a controller channel the bindings do not accept.
        assertEquals(Status.INVALID, map(id, revision, faces(ProxyFace.UP, linked), none,
                List.of(new ProxyControllerBindings.Binding("jump", linked))));
        // The same channel "a" bound twice is refused as a duplicate.
        assertEquals(Status.INVALID, map(id, revision, faces(ProxyFace.UP, linked), none,
                List.of(new ProxyControllerBindings.Binding("a", linked),
                        new ProxyControllerBindings.Binding("a", linked))));
        // An edit made against an older revision, or naming another proxy, is stale.
        assertEquals(Status.STALE, map(id, revision - 1, faces(ProxyFace.UP, linked), none, List.of()));
        assertEquals(Status.STALE, map(UUID.randomUUID(), revision, faces(ProxyFace.UP, linked), none, List.of()));
        // None of the refused payloads wrote anything: the revision is unchanged and the UP face
        // is still NONE.
        assertEquals(revision, proxy.getConfigurationRevision());
        assertEquals(FaceAssignment.NONE, proxy.getFaceAssignment(ProxyFace.UP));

        // A frequency draft prepared for an earlier revision is stale, even for valid mappings: the tool gun unlinked
        // and linked again since the screen asked for its snapshot.
        assertTrue(!link(proxy, controller) && link(proxy, controller));
        assertEquals(Status.STALE, map(id, proxy.getConfigurationRevision(), faces(ProxyFace.UP, linked), none,
                List.of()));
        assertEquals(FaceAssignment.NONE, proxy.getFaceAssignment(ProxyFace.UP));
    }

    @Test
    void aProxyLinksOnlyControllablesOnItsOwnBody() {
        BlockPos origin = body();
        FlightControlRedstoneProxyBlockEntity proxy = place(origin.offset(4, 4, 4), "flight_control_redstone_proxy");
        // The second body() call builds another body and moves the player there; this controller
        // stands on that body, not on the proxy's.
        MouseFlightControllerBlockEntity elsewhere = place(body().offset(4, 4, 4), "mouse_flight_controller");
        FlightControlRedstoneProxyBlockEntity other = place(origin.offset(4, 4, 8), "flight_control_redstone_proxy");
        assertFalse(link(proxy, elsewhere));

        // A target takes two proxies; the third is refused.
        MouseFlightControllerBlockEntity shared = place(origin.offset(6, 4, 6), "mouse_flight_controller");
        // Both proxies link the same controller, which fills its two proxy slots.
        assertTrue(link(proxy, shared) && link(other, shared));
        FlightControlRedstoneProxyBlockEntity third = place(origin.offset(8, 4, 8), "flight_control_redstone_proxy");
        assertFalse(link(third, shared));
        // What the tool gun selects or unlinks instead: a block that is no controllable, the proxy, a link made twice.
        assertFalse(proxy.linkBlock(other.getBlockPos()));
        assertFalse(proxy.linkBlock(proxy.getBlockPos()));
        // shared is already linked by this proxy, so linkBlock returns false.
        assertFalse(proxy.linkBlock(shared.getBlockPos()));

        // Breaking a proxy frees its slot.
        level.removeBlock(other.getBlockPos(), false);
        // Removing other clears its slot on shared, which returns 0, and third can then link.
        assertEquals(0, shared.getProxySlot(other.getProxyId(), other.getBlockPos()));
        assertTrue(link(third, shared));
    }

    @Test
    void aLoadedProxyRestoresItsLinksOnItsFirstTickAndDropsTargetsThatAreGone() {
        BlockPos origin = body();
        MouseFlightControllerBlockEntity kept = place(origin.offset(4, 4, 6), "mouse_flight_controller");
        MouseFlightControllerBlockEntity gone = place(origin.offset(4, 4, 8), "mouse_flight_controller");
        BlockPos lever = ScreenTests.levers(origin.offset(4, 4, 4), kept, "roll_left")[0];
        var proxy = (FlightControlRedstoneProxyBlockEntity) level.getBlockEntity(origin.offset(4, 4, 4));
        // kept is linked through the levers helper and gone through the tool gun, so the saved tag
        // holds both links.
        assertTrue(link(proxy, gone));
        // Empties the hand so the later open is a plain use and not a tool-gun click.
        ScreenTests.hold(ItemStack.EMPTY);
        // Saved before gone is removed, so the tag still lists a target that will no longer exist.
        CompoundTag saved = proxy.saveWithoutMetadata(ScreenTests.REGISTRIES);
        level.removeBlock(gone.getBlockPos(), false);

        // Loaded into a fresh proxy, as a pasted or reloaded block is, the links wait for the first tick.
        FlightControlRedstoneProxyBlockEntity loaded =
                new FlightControlRedstoneProxyBlockEntity(proxy.getBlockPos(), proxy.getBlockState());
        loaded.loadWithComponents(saved, ScreenTests.REGISTRIES);
        level.setBlockEntity(loaded);
        // Loading keeps the proxy id, but the links are deferred until the proxy ticks.
        assertTrue(loaded.isBlueprintLinkedTargetRestoreDeferred());
        assertEquals(proxy.getProxyId(), loaded.getProxyId());
        // The player, beside it with an empty hand, opens its screen before it ticks.
        ScreenTests.open(loaded.getBlockPos(), FlightControlRedstoneProxyScreen.class);
        // Until that first tick the editor's snapshot is NOT_READY.
        assertEquals(Status.NOT_READY, last().status());

        flip(lever);
        // The first tick restores the links: gone's offset is dropped, leaving only (0,0,2), and
        // kept takes slot 1.
        tick(1);
        assertFalse(loaded.isBlueprintLinkedTargetRestoreDeferred());
        assertEquals(List.of(new BlockPos(0, 0, 2)), loaded.getLinkedOffsets());
        assertEquals(1, kept.getProxySlot(loaded.getProxyId(), loaded.getBlockPos()));
        // One more tick carries the lever's strength of 15 to kept's roll-left signal.
        tick(1);
        assertEquals(15, kept.rollLeftSignal);
    }
}
