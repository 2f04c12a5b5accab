/*
 * Works the mouse flight controller through the shared host. It binds a seat on the same body, or
 * on another welded body by tool gun; checks the binding across save and load and its loss when
 * the weld breaks; checks the aim lease that lets one seated player steer; checks the free-view
 * follow-nose and view-lock rebase handshake by revision; and covers the redstone lever actions,
 * goggle lines, the navigation-port autopilot wrench and refused aims. The helpers build bodies
 * with Sable and bind a controller with its proxy levers, kept in the static levers array so flip
 * always acts on the latest bound(). They also send aims over a player's connection, collecting
 * the SyncMouseFlightTargetPayload replies, and measure spin as the change in angular velocity
 * over three ticks.
 */
package ace.flight.neoforge;

import static ace.flight.neoforge.client.ScreenTests.levers;
import static ace.flight.neoforge.client.ScreenTests.placeOnStone;
import static ace.flight.neoforge.client.ScreenTests.throughAComputer;
import static ace.flight.neoforge.client.ScreenTests.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.MouseFlightReticle;
import ace.flight.host.FlightHost;
import ace.flight.neoforge.client.ScreenTests;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationPortResult;
import ace.flight.network.ResetMouseFlightViewPayload;
import ace.flight.network.SetMouseFlightTargetPayload;
import ace.flight.network.SyncMouseFlightTargetPayload;

import com.simibubi.create.AllBlocks;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Mouse flight controller jobs, from the start in the stand-in host. */
class MouseFlightControllerJobsTest {
    private static FlightHost host;
    private static ServerLevel level;
    private static ServerPlayer player;
    /** The levers of the latest bound controller's proxy: mouse control, view lock, pitch up, view reset, master. */
    private static BlockPos[] levers;

    @BeforeAll
    static void boot() throws Exception {
        host = FlightHost.shared();
        level = host.level();
        player = host.player();
    }

    /** A body Sable holds apart from its plot; nothing weighed yet. */
    private static ServerSubLevel body() {
        // Each call assembles a separate body at the same spot; Sable then keeps it in its own
        // plot.
        return ScreenTests.assemble(level, new Vec3(0.5, 128.5, 0.5));
    }

    /** The body weighs 10 more at the block, with unit inertia. */
    private static void weigh(ServerSubLevel body, BlockPos pos) {
        // The seat's body must carry mass before the tool gun can bind a welded seat on it.
        body.getSelfMassTracker().addBlockMass(level, level.getBlockState(pos), pos, 10.0, new Vec3(0.1, 0.1, 0.1));
    }

    /** The player switches the lever and the proxy passes it on as the server ticks. */
    private static void flip(int lever) {
        use(levers[lever]);
        // The proxy passes the switch on only while the server ticks, so asserting without this
        // tick would see the old state.
        ScreenTests.tick(1);
    }

    private static void sitNear(ServerPlayer rider, BlockPos seat) {
        rider.setPos(ScreenTests.inWorld(seat));
    }

    /** The player selects the computer that bound the controller's seat with a tool gun, and clicks the block. */
    private static void toolGunOn(MouseFlightControllerBlockEntity controller, BlockPos clicked) {
        // ScreenTests.mouseFlight leaves the computer at this fixed offset from the controller, so
        // clicking there selects it first.
        use(controller.getBlockPos().offset(2, -2, -2), ScreenTests.toolGun());
        use(clicked);
    }

    /** A controller the player set up and started mouse control on by lever, the player by its seat. */
    private static MouseFlightControllerBlockEntity bound() {
        // The controller goes four blocks out on each axis from the plot centre, clear of the
        // body's other blocks.
        MouseFlightControllerBlockEntity controller = ScreenTests.mouseFlight(body().getPlot().getCenterBlock()
                .offset(4, 4, 4));
        // Lever names are given in the same order as the levers field, so index 0 is mouse control
        // and index 4 is the master switch.
        levers = levers(controller.getBlockPos().offset(-2, 2, 0), controller, "toggle_mouse_control",
                "toggle_view_lock", "pitch_up", "reset_view", "master_switch");
        // Lever 0 turns mouse control on, so every bound() controller starts under mouse control.
        flip(0);
        return controller;
    }

    /**
     * An aim sent over the player's connection to the networking handler; the lease result is read
     * off who holds the lease before and after, the server's syncs are collected in replies.
     */
    private static MouseFlightControlAuthority.TargetLeaseResult aim(ServerPlayer from,
            SetMouseFlightTargetPayload sent,
            List<SyncMouseFlightTargetPayload> replies) {
        // The controller is resolved before sending, so the lease owner can be compared from
        // before to after.
        MouseFlightControllerBlockEntity controller =
                MouseFlightControllerBlockEntity.resolve(level.getBlockEntity(sent.pos()));
        ServerPlayer before = MouseFlightControlAuthority.owner(controller);
        List<?> received = from.connection.received();
        // Only entries past this count came from this send. The same received list is read after
        // sending, so new entries show up past that index.
        int count = received.size();
        from.connection.sendToServer(sent);
        received.subList(count, received.size()).stream().filter(SyncMouseFlightTargetPayload.class::isInstance)
                .map(SyncMouseFlightTargetPayload.class::cast).forEach(replies::add);
        // An all-zero direction yields no lease result, though the aim is still sent and its
        // replies still collected.
        if (sent.directionX() == 0.0F && sent.directionY() == 0.0F && sent.directionZ() == 0.0F) {
            return null;
        }
        ServerPlayer after = MouseFlightControlAuthority.owner(controller);
        // A sender that does not own the lease afterwards was REJECTED, one that owned it before
        // as well RENEWED it, and otherwise it CLAIMED it. The first aim, with nobody holding the
        // lease, gives CLAIMED.
        return after != from ? MouseFlightControlAuthority.TargetLeaseResult.REJECTED
                : before == from ? MouseFlightControlAuthority.TargetLeaseResult.RENEWED
                : MouseFlightControlAuthority.TargetLeaseResult.CLAIMED;
    }

    /** How the body's spin changes over three server ticks, each with its physics step. */
    private static Vector3d spin(MouseFlightControllerBlockEntity controller) {
        // The rigid body is the Sable sub level that holds the controller's block.
        ServerSubLevel body = (ServerSubLevel) Sable.HELPER.getContaining(level, controller.getBlockPos());
        RigidBodyHandle handle = RigidBodyHandle.of(body);
        Vector3d before = handle.getAngularVelocity(new Vector3d());
        ScreenTests.tick(3);
        // A fresh vector is read after the ticks and the earlier one subtracted, so a positive y
        // means the yaw rate grew.
        return handle.getAngularVelocity(new Vector3d()).sub(before);
    }

    @Test
    void bindsASeatOnTheSameBodyAndAWeldedSeatOnAnother() {
        ServerSubLevel root = body();
        MouseFlightControllerBlockEntity controller = ScreenTests.mouseFlight(root.getPlot().getCenterBlock()
                .offset(2, 2, 2));
        // ScreenTests.mouseFlight places the seat two blocks along +Z from the controller, on the
        // same body.
        assertEquals(controller.getBlockPos().offset(0, 0, 2), controller.getLinkedMouseSeatPos());
        assertTrue(controller.isMouseSeatStructure(root));

        ServerSubLevel welded = body();
        BlockPos weldedSeat = welded.getPlot().getCenterBlock().offset(3, 3, 3);
        // This seat sits on a separate body, so it can only be bound as a welded seat.
        placeOnStone(weldedSeat, AllBlocks.SEATS.get(DyeColor.RED).asStack());
        weigh(welded, weldedSeat);
        long revision = controller.getMouseSeatBindingRevision();
        toolGunOn(controller, weldedSeat);
        assertEquals(weldedSeat, controller.getLinkedMouseSeatPos());
        // A rebind bumps the binding revision by exactly one.
        assertEquals(revision + 1, controller.getMouseSeatBindingRevision());
        assertTrue(controller.isMouseSeatStructure(welded));

        // The binding survives a save and load.
        CompoundTag saved = controller.saveWithoutMetadata(ScreenTests.REGISTRIES);
        // A fresh block entity gets the level before loading, then is loaded from the saved tag
        // alone.
        MouseFlightControllerBlockEntity loaded = new MouseFlightControllerBlockEntity(controller.getBlockPos(),
                controller.getBlockState());
        loaded.setLevel(level);
        loaded.loadWithComponents(saved, ScreenTests.REGISTRIES);
        assertEquals(weldedSeat, loaded.getLinkedMouseSeatPos());

        // The seat body turns away from the controller's: the weld is broken.
        welded.logicalPose().orientation().rotateY(Math.toRadians(30));
        ScreenTests.tick(1);
        assertFalse(controller.isMouseSeatStructure(welded));
        // Dropping the weld counts as a second revision change.
        assertEquals(revision + 2, controller.getMouseSeatBindingRevision());
    }

    @Test
    void aSeatedPlayersAimIsClaimedUnderALeaseAndSteersTheBody() {
        MouseFlightControllerBlockEntity controller = throughAComputer(bound());
        // The pilot sits and looks east while the nose points north: the client's tick aims.
        var pilot = ScreenTests.sit(controller.getLinkedMouseSeatPos(), -90.0F);
        // On this tick the client sends the aim, and the server gives the seated player the lease.
        ScreenTests.tick(1);
        assertSame(player, MouseFlightControlAuthority.owner(controller));
        // Turning the nose from -Z toward +X is a negative turn about world Y.
        assertTrue(spin(controller).y < -1.0e-4, "the body yaws toward the aim");
        // Now west.
        pilot.setYRot(90.0F);
        assertTrue(spin(controller).y > 1.0e-4, "the body yaws toward the new aim");
        assertTrue(controller.navigationLocalAuthoritySnapshot().participationClaimed());
        // The player gets off so later tests don't start seated.
        ScreenTests.getOff();
    }

    @Test
    void aFreeViewHoldsTheNoseAndLockingItAgainRebasesTheAimOntoTheNose() {
        MouseFlightControllerBlockEntity controller = throughAComputer(bound());
        List<SyncMouseFlightTargetPayload> replies = new ArrayList<>();
        BlockPos pos = controller.getBlockPos();
        float leveling = (float) MouseFlightReticle.DEFAULT_LEVELING_ANGLE;
        // Aims north along -Z at revision 0; the reply's revision becomes the baseline.
        aim(player, new SetMouseFlightTargetPayload(pos, 0L, 0.0F, 0.0F, -1.0F), replies);
        long baseline = replies.getLast().revision();

        // With the view freed, the pilot looks east, but the target follows the nose (north): the body holds.
        flip(1);
        SetMouseFlightTargetPayload lookEast = new SetMouseFlightTargetPayload(pos, baseline, 1.0F, 0.0F, 0.0F,
                leveling, true);
        aim(player, lookEast, replies);
        // The second identical aim renews the lease held from the first.
        aim(player, lookEast, replies);
        // While the view is free the target follows the nose, so over three ticks the body turns
        // not at all, within 1e-9.
        assertEquals(0.0, spin(controller).y, 1.0e-9);
        ScreenTests.tick(1);
        MouseFlightControllerBlockEntity.MouseTargetRebaseSync follow = controller.mouseTargetRebaseSync();
        assertTrue(follow.followNose());
        // The rebase target is the nose direction, north along -Z.
        assertEquals(-1.0, follow.directionZ(), 1.0e-6);
        // The client learns the follow once; its echo changes nothing.
        aim(player, lookEast, replies);
        assertEquals(List.of(follow.revision(), true),
                List.of(replies.getLast().revision(), replies.getLast().followNose()));
        int sent = replies.size();
        // An echo carrying the follow revision has nothing newer to learn, so the server sends no
        // reply.
        aim(player, new SetMouseFlightTargetPayload(pos, follow.revision(), 1.0F, 0.0F, 0.0F, leveling, true), replies);
        assertEquals(sent, replies.size());

        // Locking the view commits the nose as the target; the client's aim waits until it echoes the commit.
        flip(1);
        // Still carries the follow revision, so the server treats it as stale.
        SetMouseFlightTargetPayload aimEast = new SetMouseFlightTargetPayload(pos, follow.revision(), 1.0F, 0.0F, 0.0F);
        aim(player, aimEast, replies);
        // Called only to run three ticks, so the commit is in place before it is read.
        spin(controller);
        ScreenTests.tick(1);
        MouseFlightControllerBlockEntity.MouseTargetRebaseSync commit = controller.mouseTargetRebaseSync();
        assertFalse(commit.followNose());
        // The server waits for the client to acknowledge this exact revision before it takes aims
        // again.
        assertEquals(commit.revision(), commit.awaitingAckRevision());
        aim(player, aimEast, replies);
        assertEquals(List.of(commit.revision(), false),
                List.of(replies.getLast().revision(), replies.getLast().followNose()));
        // The stale aim only brought back the commit; the body does not turn.
        assertEquals(0.0, spin(controller).y, 1.0e-9);
        SetMouseFlightTargetPayload echoed = new SetMouseFlightTargetPayload(pos, commit.revision(), 1.0F, 0.0F, 0.0F);
        aim(player, echoed, replies);
        aim(player, echoed, replies);
        // Once the aim echoes the commit revision it is accepted again, and the negative Y spin
        // turns the nose east.
        assertTrue(spin(controller).y < -1.0e-4, "steering resumes toward the aim");
    }

    @Test
    void redstoneActionsResetTheViewFreeItAndSteer() {
        MouseFlightControllerBlockEntity controller = bound();
        // The player first claims the lease, so the reset below has a pilot to reach.
        aim(player, new SetMouseFlightTargetPayload(controller.getBlockPos(), 0L, 0.0F, 0.0F, -1.0F),
                new ArrayList<>());

        // The reset reaches the pilot who holds the lease.
        flip(3);
        // The reset is the last packet the player received.
        assertEquals(new ResetMouseFlightViewPayload(controller.getBlockPos()), player.connection.received().getLast());

        // bound() leaves the view locked until lever 1 is switched.
        assertTrue(controller.mouseViewLockEnabled);
        flip(1);
        assertFalse(controller.mouseViewLockEnabled, "a high level frees the view");

        flip(2);
        // The pitch-up lever drives a full-strength signal of 15, which also counts the controller
        // as taking part in navigation.
        assertEquals(15, controller.pitchUpSignal);
        assertTrue(controller.navigationLocalAuthoritySnapshot().participationClaimed());

        // Switched off and on again, the lever's rising edge stops mouse control; the master switch, on and off.
        flip(0);
        // The first flip turns lever 0 off and the second turns it back on; that rising edge
        // toggles mouse control off again.
        flip(0);
        assertFalse(controller.mouseControlEnabled);
        flip(4);
        // The master lever is switched on and then off, and it leaves the controller's
        // default-enabled state false.
        flip(4);
        assertFalse(controller.defaultEnabled);
    }

    @Test
    void gogglesShowTheControllerState() {
        MouseFlightControllerBlockEntity controller = bound();
        // A forward indicator supplies the facing and locks it against the configuration.
        controller.setForwardIndicatorLink(controller.getBlockPos().offset(0, 1, 0), BodyForwardFacing.WEST);
        controller.setBodyForwardFacing(BodyForwardFacing.EAST);
        assertTrue(controller.isForwardDirectionLocked());
        List<Component> lines = new ArrayList<>();
        // Returns true once lines are added, and the lines go into the list as given.
        assertTrue(controller.addToGoggleTooltip(lines, false));
        // Components are flattened to their text, and the checks match translation keys.
        String text = lines.stream().map(Component::getString).toList().toString();
        assertTrue(text.contains("goggle.create_flight_control.attitude_hold.state: "
                + "goggle.create_flight_control.attitude_hold.active"), text);
        assertTrue(text.contains("goggle.create_flight_control.mouse_flight_controller.seat_bound"), text);
        assertTrue(text.contains("goggle.create_flight_control.mouse_flight_controller.free_view"), text);
        assertTrue(text.contains("screen.create_flight_control.body_forward.west"), text);
        assertTrue(text.contains("goggle.create_flight_control.forward_indicator.supplied_by"), text);
    }

    @Test
    void theAutopilotFliesThroughTheNavigationPort() {
        MouseFlightControllerBlockEntity controller = bound();
        controller.setLinkedComputer(controller.getBlockPos(), controller.getBlockPos().offset(0, 1, 0));
        ScreenTests.tick(1);
        ServerSubLevel body = (ServerSubLevel) Sable.HELPER.getContaining(level, controller.getBlockPos());
        // Output arrays that contributeNavigationWrench fills in; torque[1] is the Y component.
        double[] force = new double[3];
        double[] torque = new double[3];
        // The view is built against the controller's current incarnation and authority revision,
        // asks to take part, and steers toward +X.
        NavigationControllerCommandView view = new NavigationControllerCommandView(
                controller.navigationNodeIncarnation(),
                controller.navigationLocalAuthorityRevision(), NavigationControlCommand.Participation.REQUEST_ON,
                new NavigationControlCommand.Direction(true, 1, 0, 0, 1, false), Map.of(), 1L, UUID.randomUUID(), null);

        NavigationPortResult result = controller.contributeNavigationWrench(view, body, RigidBodyHandle.of(body), 0.05,
                force, torque);
        assertEquals(NavigationPortResult.Status.ACCEPTED, result.status());
        assertTrue(result.active());
        // A negative Y torque turns the nose from -Z toward +X, the same sign rule as in the
        // steering test.
        assertTrue(torque[1] < 0.0, "turns the nose toward +X");
        // Running commit applies the accepted contribution, which the result only held until now.
        result.commit().run();

        // A view resolved against an older revision no longer drives the controller.
        flip(2);
        assertEquals(NavigationPortResult.Status.BLOCKED,
                controller.contributeNavigationWrench(view, body, RigidBodyHandle.of(body), 0.05, force,
                        new double[3]).status());
    }

    @Test
    void leaseRulesAndRefusedAims() {
        MouseFlightControllerBlockEntity controller = bound();
        BlockPos pos = controller.getBlockPos();
        List<SyncMouseFlightTargetPayload> replies = new ArrayList<>();
        // The first player claims the lease; the second player's aims below are judged against it.
        aim(player, new SetMouseFlightTargetPayload(pos, 0L, 0.0F, 0.0F, -1.0F), replies);

        // A second player near the seat is refused while the lease lives, and may take it once it lapses.
        ServerPlayer second = new ServerPlayer(level, UUID.randomUUID());
        level.addNewPlayer(second);
        sitNear(second, controller.getLinkedMouseSeatPos());
        assertEquals(MouseFlightControlAuthority.TargetLeaseResult.REJECTED,
                aim(second, new SetMouseFlightTargetPayload(pos, 0L, 1.0F, 0.0F, 0.0F), replies));
        // Only the holder can release a lease, so the second player's release fails.
        assertFalse(MouseFlightControlAuthority.releaseTarget(second, controller));
        // One tick past LEASE_TICKS lets the first player's lease run out, so the same aim now
        // claims it.
        ScreenTests.tick((int) MouseFlightControlAuthority.LEASE_TICKS + 1);
        assertEquals(MouseFlightControlAuthority.TargetLeaseResult.CLAIMED,
                aim(second, new SetMouseFlightTargetPayload(pos, 0L, 1.0F, 0.0F, 0.0F), replies));
        assertSame(second, MouseFlightControlAuthority.owner(controller));
        // Leaving the server ends the lease.
        level.getServer().getPlayerList().remove(second);
        // Removing the player from the player list clears the lease at once, with no tick in
        // between.
        assertNull(MouseFlightControlAuthority.owner(controller));
        assertFalse(MouseFlightControlAuthority.releaseTarget(second, controller));

        // A non-finite aim changes nothing.
        long gate = controller.navigationLocalAuthorityRevision();
        var before = controller.mouseTargetRebaseSync();
        controller.setTargetDirection(Double.NaN, 0.0, -1.0, false);
        // A NaN x component leaves the rebase state exactly as it was, revision included.
        assertEquals(before, controller.mouseTargetRebaseSync());
        assertTrue(controller.navigationLocalAuthorityRevision() > gate, "every attempt is still counted");

        // Without a bound seat nobody may steer.
        toolGunOn(controller, controller.getLinkedMouseSeatPos());
        assertEquals(MouseFlightControlAuthority.TargetLeaseResult.REJECTED,
                MouseFlightControlAuthority.acceptTarget(second, controller));
    }
}
