/*
 * Checks the rules the coupler, hold and display block entities rest on. Each test uses a fresh
 * body from CouplerJobsTest in the same shared level. The tests cover how settings are corrected,
 * who applies a coupler's wrench, navigation overrides and when they go stale, the altitude hold's
 * timed capture and stepping, the distance coupler's reach and range, and displays away from any
 * body. Block entities whose settings are the only thing tested are built directly at the origin
 * with an air state.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.control.BodyForwardFacing;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlDomain.SemanticAxis;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.navigation.NavigationPortResult;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the coupler, hold and display jobs rest on: settings, links, power, navigation and capture. */
class CouplerRulesTest {
    /**
     * The block state for block entities built directly rather than placed by a block.
     */
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    @BeforeAll
    static void boot() throws Exception {
        // Reuses CouplerJobsTest's boot, so both classes read the same host level.
        CouplerJobsTest.boot();
    }

    /**
     * Runs one contribution over a 0.05 s step into fresh arrays and returns them as {force,
     * torque}.
     */
    private static double[][] wrench(CouplerBlockEntity coupler, ServerSubLevel body) {
        double[] force = new double[3];
        double[] torque = new double[3];
        coupler.contributeWrench(body, RigidBodyHandle.of(body), 0.05, force, torque);
        return new double[][] {force, torque};
    }

    private static NavigationControllerCommandView view(CouplerBlockEntity coupler,
            NavigationControlCommand.Participation participation,
            Map<SemanticAxis, NavigationControlCommand.Axis> targets) {
        // Copies the coupler's current incarnation and authority revision, so the view is current
        // only until one of them changes. The other fields are fixed at 1 or filled with random
        // ids.
        return new NavigationControllerCommandView(coupler.navigationNodeIncarnation(),
                coupler.navigationLocalAuthorityRevision(), participation, NavigationControlCommand.Direction.INHERIT,
                targets, 1L, UUID.randomUUID(), UUID.randomUUID());
    }

    @Test
    void invalidSettingsAreRefusedAndTheRestClamped() {
        ServerSubLevel body = CouplerJobsTest.body();
        VelocityCouplerBlockEntity velocity = CouplerJobsTest.device(body, "velocity_coupler",
                VelocityCouplerBlockEntity.class);
        // The arguments include NaN, 500, -3, infinity and 2000. None of them survives in the
        // asserted settings; each is replaced by a default or clamped to a bound.
        velocity.setConfig(true, Double.NaN, 500.0, 1.0, 1.0, 1.0, 1.0,
                -3.0, 5.0, 5.0, 5.0, Double.POSITIVE_INFINITY, 2000.0);
        assertEquals(new NavigationControllerSettings.AxisPd(2.0, 1.0, 0.0, 5.0), velocity.axisPd(0));
        assertEquals(new NavigationControllerSettings.AxisPd(100.0, 1.0, 5.0, 5.0), velocity.axisPd(1));
        assertEquals(new NavigationControllerSettings.AxisPd(1.0, 1.0, 20.0, RateCouplerBlockEntity.MAX_LIMIT),
                velocity.axisPd(2));

        AltitudeHoldBlockEntity altitude = new AltitudeHoldBlockEntity(new BlockPos(0, 0, 0), AIR);
        // Mode id 7 is out of range and falls back to HOLD_CURRENT. The negative, NaN and
        // oversized numbers come back as 0, 1.5, 0, 1.0 and MAX_ALTITUDE_STEP.
        altitude.setConfig(false, -1.0, Double.NaN, 7, true, Double.NaN, -2.0, 1000.0);
        assertEquals(0.0, altitude.kp);
        assertEquals(1.5, altitude.kd);
        assertEquals(AltitudeHoldBlockEntity.Mode.HOLD_CURRENT, altitude.mode);
        assertEquals(0.0, altitude.presetAltitude);
        assertEquals(1.0, altitude.holdCurrentCaptureDelaySeconds);
        assertEquals(AltitudeHoldBlockEntity.MAX_ALTITUDE_STEP, altitude.presetAltitudeStep);

        DistanceCouplerBlockEntity distance = new DistanceCouplerBlockEntity(new BlockPos(0, 0, 0), AIR);
        // byId(5) names no listed mode and resolves to GROUND. The range arguments 100 and 3 come
        // back as a lower bound of 3 and an upper bound of MAX_DISTANCE.
        distance.setConfig(true, 1.0, 1.0, 100.0, 3.0, false, DistanceCouplerBlockEntity.DistanceMode.byId(5));
        assertEquals(3.0, distance.lowerDistance);
        assertEquals(DistanceCouplerBlockEntity.MAX_DISTANCE, distance.upperDistance);
        assertEquals(DistanceCouplerBlockEntity.DistanceMode.GROUND, distance.distanceMode);

        HudProjectorBlockEntity hud = new HudProjectorBlockEntity(new BlockPos(0, 0, 0), AIR);
        // A null facing falls back to NORTH. A NaN height becomes 1.0, a zero depth rises to the
        // minimum, and a scale of 10 is capped at the largest scale.
        hud.setConfig(Double.NaN, 0.0, 10.0, null);
        assertEquals(1.0, hud.projectionHeight);
        assertEquals(HudProjectorBlockEntity.MIN_PROJECTION_DEPTH, hud.projectionDepth);
        assertEquals(BodyForwardFacing.NORTH, hud.bodyForwardFacing);
        assertEquals(HudProjectorBlockEntity.MAX_HUD_SCALE, hud.hudScale);
        AttitudeDisplayBlockEntity display = new AttitudeDisplayBlockEntity(new BlockPos(0, 0, 0), AIR);
        // A height of -1 comes back as 0, a zero scale as the minimum, and a NaN ground-plane
        // height as -0.5.
        display.setConfig(-1.0, 0.0, Double.NaN, true, true);
        assertEquals(0.0, display.displayHeight);
        assertEquals(AttitudeDisplayBlockEntity.MIN_DISPLAY_SCALE, display.displayScale);
        assertEquals(-0.5, display.groundPlaneHeight);
    }

    @Test
    void onlyAnUnlinkedCouplerAppliesItselfAndOnlyWhenPoweredAndEnabled() {
        ServerSubLevel body = CouplerJobsTest.body();
        VelocityCouplerBlockEntity coupler = CouplerJobsTest.device(body, "velocity_coupler",
                VelocityCouplerBlockEntity.class);
        // Strength 7 asks for 7/15 of the limit; turned 90 degrees about z, the body's -y is the world's +x.
        coupler.applyRedstoneSignal("negative_y", true, true, 7);
        body.logicalPose().orientation().rotationZ(Math.toRadians(90.0));

        // Unlinked without applyDirectly, nothing moves the body; the computer's demand is still there.
        RigidBodyHandle handle = RigidBodyHandle.of(body);
        // The coupler is unlinked but applyDirectly is still false, so its own physics tick leaves
        // the body at rest.
        coupler.sable$physicsTick(body, handle, 0.05);
        assertEquals(new Vector3d(), handle.getLinearVelocity(new Vector3d()));
        // The demand is given in body axes. Mass 10 times 2.0 times 20.0 times 7/15 gives -186.67
        // on y, negative because the input is negative_y.
        assertEquals(-10.0 * 2.0 * 20.0 * 7 / 15, wrench(coupler, body)[0][1], 1.0e-9);

        // Linked, the computer applies it, not the block.
        coupler.applyDirectly = true;
        // Links a computer two blocks east; isLinkedTo then recognises that position.
        coupler.setLinkedComputer(coupler.getBlockPos(), coupler.getBlockPos().offset(2, 0, 0));
        assertTrue(coupler.isLinkedTo(coupler.getBlockPos().offset(2, 0, 0)));
        // Even with applyDirectly set, a linked coupler adds nothing in its own tick.
        coupler.sable$physicsTick(body, handle, 0.05);
        assertEquals(new Vector3d(), handle.getLinearVelocity(new Vector3d()));
        coupler.clearLinkedComputer();
        coupler.sable$physicsTick(body, handle, 0.05);
        // Once unlinked, the tick applies the force. 186.67 divided by mass 10, times 0.05 s,
        // gives 0.933 along world x, because the body's -y now points along +x.
        assertEquals(2.0 * 20.0 * 7 / 15 * 0.05, handle.getLinearVelocity(new Vector3d()).x, 1.0e-9);

        // A master switch signal inverts the default; no rotation means no work either.
        coupler.applyRedstoneSignal("master_switch", true, true, 15);
        // Full master switch strength removes the force while the signal is held.
        assertArrayEquals(new double[3], wrench(coupler, body)[0], 1.0e-12);
        coupler.applyRedstoneSignal("master_switch", false, false, 0);
        // With the switch released, zero speed counts as unpowered and also gives no force.
        coupler.setSpeed(0.0F);
        assertArrayEquals(new double[3], wrench(coupler, body)[0], 1.0e-12);
    }

    @Test
    void navigationTargetsOverrideTheLocalOnesWithinTheLimitsWhileTheCommandIsCurrent() {
        ServerSubLevel body = CouplerJobsTest.body();
        VelocityCouplerBlockEntity coupler = CouplerJobsTest.device(body, "velocity_coupler",
                VelocityCouplerBlockEntity.class);
        // The first argument, false, leaves the coupler disabled by default, and every limit is 5.
        coupler.setConfig(false, 1.0, 1.0, 1.0, 0.0, 0.0, 0.0, 5.0, 5.0, 5.0, 5.0, 5.0, 5.0);
        coupler.applyRedstoneSignal("positive_y", true, true, 15);
        RigidBodyHandle handle = RigidBodyHandle.of(body);
        // The body drifts at 1 m/s along z before the navigation step.
        handle.addLinearAndAngularVelocity(new Vector3d(0.0, 0.0, 1.0), new Vector3d());

        // ON although disabled by default: X tracks 100 m/s capped at 5, Y is suppressed, Z keeps its own target (0)
        // against the body's 1 m/s.
        double[] force = new double[3];
        // X has a track target and Y is suppressed. Z has no navigation entry, so it falls back to
        // its local target.
        NavigationPortResult result = coupler.contributeNavigationWrench(view(coupler,
                NavigationControlCommand.Participation.REQUEST_ON,
                Map.of(SemanticAxis.BODY_VELOCITY_X, NavigationControlCommand.Axis.track(100.0),
                        SemanticAxis.BODY_VELOCITY_Y, NavigationControlCommand.Axis.SUPPRESS)),
                body, handle, 0.05, force, new double[3]);
        assertEquals(NavigationPortResult.Status.ACCEPTED, result.status());
        // X is mass 10 times the cap of 5. Y stays 0 although the positive_y signal is at full
        // strength. Z's -10 opposes the 1 m/s drift.
        assertArrayEquals(new double[] {10.0 * 5.0, 0.0, -10.0}, force, 1.0e-9);

        // OFF adds nothing; a view resolved before a settings change is blocked.
        double[] off = new double[3];
        // OFF reports inactive and leaves the output array untouched.
        assertFalse(coupler.contributeNavigationWrench(view(coupler, NavigationControlCommand.Participation.REQUEST_OFF,
                Map.of()), body, handle, 0.05, off, new double[3]).active());
        assertArrayEquals(new double[3], off, 1.0e-12);
        // This view is built before setDefaultEnabled, so it carries the old authority revision.
        NavigationControllerCommandView stale = view(coupler, NavigationControlCommand.Participation.REQUEST_ON,
                Map.of());
        coupler.setDefaultEnabled(true);
        // The settings change moves the revision on, so the stale view is refused with BLOCKED
        // instead of being applied.
        assertEquals(NavigationPortResult.Status.BLOCKED,
                coupler.contributeNavigationWrench(stale, body, handle, 0.05, new double[3], new double[3]).status());

        // A proxy that claims an axis's input holds that axis locally.
        UUID proxy = UUID.randomUUID();
        // Registers a link from a proxy at the origin before that proxy claims any action.
        coupler.notifyProxyLink(true, 1, proxy, new BlockPos(0, 0, 0));
        // Claiming negative_z alone is enough to claim the whole Z velocity axis.
        coupler.updateProxyActionClaims(proxy, new BlockPos(0, 0, 0), Set.of("negative_z"));
        assertEquals(Set.of(SemanticAxis.BODY_VELOCITY_Z),
                coupler.navigationLocalAuthoritySnapshot().claimedTargetAxes());
        // A claimed axis stays among the capabilities; the claim only marks it as held locally.
        assertEquals(Set.of(SemanticAxis.BODY_VELOCITY_X, SemanticAxis.BODY_VELOCITY_Y, SemanticAxis.BODY_VELOCITY_Z),
                coupler.navigationCapabilities().axes());
    }

    @Test
    void theAltitudeHoldCapturesItsHeightAfterTheDelayAndRedstoneStepsIt() {
        ServerSubLevel body = CouplerJobsTest.body();
        AltitudeHoldBlockEntity hold = CouplerJobsTest.device(body, "altitude_hold", AltitudeHoldBlockEntity.class);
        // Sets HOLD_CURRENT with a 0.5 s capture delay and a 2.5 block step.
        hold.setConfig(true, 1.0, 1.0, AltitudeHoldBlockEntity.Mode.HOLD_CURRENT.ordinal(), false, 0.0, 0.5, 2.5);
        body.logicalPose().position().y = 40.0;
        // Nine ticks fall short of the 0.5 s delay, which is ten ticks at 20 ticks per second.
        for (int tick = 0; tick < 9; tick++) {
            CouplerJobsTest.level.tickBlockEntities();
        }
        // Before the capture the hold only damps: at rest it asks for nothing.
        assertTrue(Double.isNaN(hold.targetAltitude()));
        assertArrayEquals(new double[3], wrench(hold, body)[0], 1.0e-12);
        // The tenth tick captures the current height of 40.
        CouplerJobsTest.level.tickBlockEntities();
        assertEquals(40.0, hold.targetAltitude());

        // After this pair of calls on altitude_up, the target rises by exactly one 2.5 step, from
        // 40 to 42.5.
        hold.applyRedstoneSignal("altitude_up", true, true, 15);
        hold.applyRedstoneSignal("altitude_up", true, false, 15);
        assertEquals(42.5, hold.targetAltitude());
        // The body is still at 40, so the upward force is mass 10 times the 2.5 block error.
        assertEquals(10.0 * 2.5, wrench(hold, body)[0][1], 1.0e-9);

        // Losing power releases the captured height.
        hold.setSpeed(0.0F);
        // One tick at speed 0 is enough to reset the target to NaN.
        CouplerJobsTest.level.tickBlockEntities();
        assertTrue(Double.isNaN(hold.targetAltitude()));
    }

    @Test
    void aDistanceCouplerNeedsASurfaceInReachAndItsSignalMovesTheTargetAcrossTheRange() throws Exception {
        ServerSubLevel body = CouplerJobsTest.body();
        DistanceCouplerBlockEntity coupler = CouplerJobsTest.device(body, "distance_coupler",
                DistanceCouplerBlockEntity.class);
        // Sets a range of 2 to 12, measured up to a ceiling.
        coupler.setConfig(true, 1.0, 1.0, 2.0, 12.0, false, DistanceCouplerBlockEntity.DistanceMode.CEILING);
        // At height 500 no ceiling is within reach, so no distance is measured and no force
        // follows.
        body.logicalPose().position().y = 500.0;
        assertTrue(coupler.measureDistance(body).isEmpty());
        assertArrayEquals(new double[3], wrench(coupler, body)[0], 1.0e-12);

        coupler.applyRedstoneSignal("target_distance", true, true, 15);
        // Full strength 15 selects the top of the range, 12.
        assertEquals(12.0, coupler.targetDistance());
        // With the same settings but the sixth argument true, full strength maps to the other end
        // of the range, 2.
        coupler.setConfig(true, 1.0, 1.0, 2.0, 12.0, true, DistanceCouplerBlockEntity.DistanceMode.CEILING);
        assertEquals(2.0, coupler.targetDistance());
    }

    @Test
    void displaysOffABodyShowNoFlight() {
        // A position far from the origin that belongs to no body.
        BlockPos pos = new BlockPos(-30000, 3, -30000);
        HudProjectorBlockEntity hud = new HudProjectorBlockEntity(pos, AIR);
        CouplerJobsTest.level.setBlockEntity(hud);
        hud.setConfig(1.0, 2.0, 1.0, BodyForwardFacing.SOUTH);
        // Ticked away from any body, the projector shows Readout.NONE.
        hud.tick();
        assertEquals(HudProjectorBlockEntity.Readout.NONE, hud.readout());
        AttitudeDisplayBlockEntity display = new AttitudeDisplayBlockEntity(pos.offset(1, 0, 0), AIR);
        CouplerJobsTest.level.setBlockEntity(display);
        display.tick();
        // An empty anonymous provider is enough to build the update tag here.
        CompoundTag shown = display.getUpdateTag(new HolderLookup.Provider() {
        });
        // The synced attitude is the identity rotation, so no tilt is shown.
        assertEquals(new Quaterniond(), new Quaterniond(shown.getDouble("qx"), shown.getDouble("qy"),
                shown.getDouble("qz"), shown.getDouble("qw")));
    }
}
