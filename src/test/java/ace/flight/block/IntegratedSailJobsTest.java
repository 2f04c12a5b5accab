/*
 * Checks the integrated sail block entity against the shared host level and player: each test
 * places sails on assembled sub-level bodies or at far-off coordinates, drives them through their
 * screens or direct calls, then ticks and reads the sail's state or the body's velocity. Forces
 * are never read directly; a test gives the body a known velocity, ticks once and takes the change
 * in velocity as the sail's effect. The static level and player are set once in boot, and close
 * runs after every test to put back the screen, the menu and the player's position so reach checks
 * in the next test start from the origin.
 */
package ace.flight.block;

import static ace.flight.neoforge.client.ScreenTests.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.host.FlightHost;
import ace.flight.neoforge.client.FlightControlComputerScreen;
import ace.flight.neoforge.client.IntegratedSailScreen;
import ace.flight.neoforge.client.ScreenTests;
import ace.flight.network.SetIntegratedSailSettingsPayload;
import ace.flight.physics.IntegratedSailMode;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Integrated sails on bodies Sable holds apart from their plots, set through their screens in the stand-in host. */
class IntegratedSailJobsTest {
    /**
     * Prefix for the sail screen's translation keys, which click uses to pick a control, as in
     * SAIL + "mode.sail".
     */
    private static final String SAIL = "screen.create_flight_control.integrated_sail.";
    private static final String APPLY = "screen.create_flight_control.common.apply";
    private static ServerLevel level;
    private static ServerPlayer player;

    @BeforeAll
    static void boot() throws Exception {
        FlightHost host = FlightHost.shared();
        level = host.level();
        player = host.player();
    }

    @AfterEach
    void close() {
        // Without these resets a menu opened by use or open, or a position moved out of reach,
        // would carry into the next test.
        Minecraft.getInstance().setScreen(null);
        player.closeContainer();
        player.setPos(Vec3.ZERO);
    }

    @Test
    void theComputerOnItsBodyDrivesItAndItLiftsTheBody() {
        // The body flies low, as a craft near the ground does: the sail's block 5 above the ground, the computer's 4.
        // The centre of mass is the sail's, so the sail does not turn the body.
        ServerSubLevel body = ScreenTests.assemble(level, new Vec3(0.5, 5.5, 0.5));
        // The computer sits directly under the sail, one block lower, matching the heights given
        // above.
        BlockPos sailPos = body.getPlot().getCenterBlock();
        BlockPos computerPos = sailPos.offset(0, -1, 0);
        ScreenTests.place(computerPos, "flight_control_computer");
        IntegratedSailBlockEntity sail = ScreenTests.place(sailPos, "copycat_integrated_sail_iii");
        // Mass 10 with a tiny inertia at the sail's own block puts the centre of mass there.
        body.getSelfMassTracker().addBlockMass(level, sail.getBlockState(), sailPos, 10.0, new Vec3(0.1, 0.1, 0.1));
        Screen screen = ScreenTests.openStandingOn(computerPos, FlightControlComputerScreen.class);
        // The buttons showing off are clicked to switch them on, and Apply then sends the
        // computer's settings.
        click(screen, "screen.create_flight_control.flight_control_computer.working.off");
        click(screen, "screen.create_flight_control.flight_control_computer.consider_gravity.off");
        click(screen, APPLY);

        // Flying level along -Z at 20 m/s, the computer the player started with gravity on asks the sail for the
        // lift that holds the body up.
        RigidBodyHandle handle = RigidBodyHandle.of(body);
        // Velocity is added before the tick, so the sail sees 20 m/s of airflow on its first tick.
        handle.addLinearAndAngularVelocity(new Vector3d(0.0, 0.0, -20.0), new Vector3d());
        ScreenTests.tick(1);
        assertTrue(sail.isFCCLinked());
        double coefficient = sail.getFCCSailCoefficient();
        // Strictly between 0 and 1: the computer trims the sail rather than leaving it fully open
        // or shut.
        assertTrue(coefficient > 0.0 && coefficient < 1.0, "coefficient " + coefficient);
        // One tick is 0.05 s, so 9.81 × 0.05 ≈ 0.49 m/s is an upward acceleration of g over that
        // tick, within 0.05.
        assertEquals(9.81 * 0.05, handle.getLinearVelocity(new Vector3d()).y, 0.05);
    }

    @Test
    void itsScreenTurnsItOffWhileAnEarlierMenuOrAPlayerOutOfReachChangesNothing() {
        // Coordinates far from the bodies at the origin keep this sail apart from them.
        BlockPos pos = new BlockPos(70000, 1, 70000);
        IntegratedSailBlockEntity sail = ScreenTests.place(pos, "copycat_integrated_sail_i");
        player.setPos(Vec3.atCenterOf(pos));
        ScreenTests.use(pos);
        // The id of the menu opened by use; opening the screen after it gives a newer menu, so
        // this id is stale.
        int stale = player.containerMenu.containerId;
        IntegratedSailScreen screen = ScreenTests.open(pos, IntegratedSailScreen.class);

        // The earlier menu's settings, and the screen's Apply from 9 blocks away, change nothing.
        PacketDistributor.sendToServer(new SetIntegratedSailSettingsPayload(stale, false,
                IntegratedSailMode.SYMMETRIC));
        // Nine blocks along x from the sail's centre, out of the player's reach.
        player.setPos(Vec3.atCenterOf(pos).add(new Vec3(9.0, 0.0, 0.0)));
        click(screen, SAIL + "default_enabled.on");
        click(screen, APPLY);
        // The flag clicked above would have turned it off; it is still on and the mode is still
        // SAIL, so neither packet was applied.
        assertTrue(sail.isDefaultEnabled());
        assertEquals(IntegratedSailMode.SAIL, sail.getMode());

        // Back in reach, the flag alone goes through.
        player.setPos(Vec3.atCenterOf(pos));
        // The freshly opened screen becomes Minecraft's current screen, which is why Apply is
        // clicked on that.
        click(ScreenTests.open(pos, IntegratedSailScreen.class), SAIL + "default_enabled.on");
        click(Minecraft.getInstance().screen, APPLY);
        assertFalse(sail.isDefaultEnabled());
    }

    @Test
    void aComputerCommandHoldsOnlyUntilItLapses() {
        IntegratedSailBlockEntity sail = ScreenTests.place(new BlockPos(70004, 1, 70000),
                "copycat_integrated_sail_iii");
        // A command of 1.7 is held as 1.0, so the coefficient stays within 0..1.
        sail.commandFCCSailCoefficient(1.7);
        assertTrue(sail.isFCCLinked());
        assertEquals(1.0, sail.getFCCSailCoefficient());
        sail.commandFCCSailCoefficient(0.25);
        // The loop runs COMMAND_TIMEOUT_TICKS + 1 ticks, from 0 to the timeout inclusive, enough
        // for the 0.25 command to lapse.
        for (long tick = 0; tick <= IntegratedSailBlockEntity.COMMAND_TIMEOUT_TICKS; tick++) {
            level.tickBlockEntities();
        }
        assertFalse(sail.isFCCLinked());
        // After it lapses the coefficient reads 1.0 again, not the last command of 0.25.
        assertEquals(1.0, sail.getFCCSailCoefficient());
    }

    @Test
    void theModeSetInItsScreenChangesItsForceOnAMovingTurnedBody() {
        // Turned 90 degrees about y, the body flies level along its -z, the world's -x, at 20 m/s; its centre of mass
        // is the sail's, so the sail does not turn it.
        ServerSubLevel body = ScreenTests.assemble(level, new Vec3(0.5, 5.5, 0.5));
        // A 90-degree turn about y maps the body's local -z onto the world's -x.
        body.logicalPose().orientation().rotationY(Math.toRadians(90.0));
        IntegratedSailBlockEntity sail = ScreenTests.place(body.getPlot().getCenterBlock(),
                "copycat_integrated_sail_iii");
        body.getSelfMassTracker().addBlockMass(level, sail.getBlockState(), sail.getBlockPos(), 1000.0,
                new Vec3(0.001, 0.001, 0.001));
        RigidBodyHandle handle = RigidBodyHandle.of(body);
        handle.addLinearAndAngularVelocity(new Vector3d(-20.0, 0.0, 0.0), new Vector3d());
        ScreenTests.tick(1);
        // Adding back the starting 20 m/s along x leaves only one tick's velocity change; a
        // positive x means the body slowed.
        Vector3d sailForce = handle.getLinearVelocity(new Vector3d()).add(20.0, 0.0, 0.0);

        Screen screen = ScreenTests.openStandingOn(sail.getBlockPos(), Screen.class);
        click(screen, SAIL + "mode.sail");
        // Read after the mode click but before Apply, so plateLift covers only the tick that
        // follows Apply.
        double before = handle.getLinearVelocity(new Vector3d()).y;
        click(screen, APPLY);
        ScreenTests.tick(1);
        double plateLift = handle.getLinearVelocity(new Vector3d()).y - before;
        // The body is removed before the asserts, so it is gone even when one of them fails.
        SubLevelContainer.getContainer(level).removeSubLevel(body, SubLevelRemovalReason.REMOVED);

        // Edge-on, the cambered sail lifts the body and its drag slows it along its flight, not across; the flat
        // plate does not lift.
        assertTrue(sailForce.y > 0.05 && sailForce.x > 0.0 && Math.abs(sailForce.z) < 0.01 * sailForce.x,
                "sail " + sailForce);
        // The plate's lift must stay under a tenth of the cambered sail's.
        assertTrue(Math.abs(plateLift) < 0.1 * sailForce.y, "plate lift " + plateLift);
    }
}
