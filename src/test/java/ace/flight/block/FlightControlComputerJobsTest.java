/*
 * Tests the flight control computer block entity, mostly by calling its physics tick on an
 * assembled body and reading back what the tick did to the body's velocity. The helpers are used
 * in a fixed order. body and weigh give a body of known mass and inertia. thrusters, computer and
 * attitudeHold place actuators relative to corner. rig ties them together and tilts the body. step
 * brings the body to rest, runs one tick and turns the velocity change back into force and torque
 * in body axes. Flap and Propeller are test implementations of the actuator interfaces that record
 * what the computer commands. Some tests instead go through player screens, network payloads and
 * full host ticks.
 */
package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCThruster;
import ace.flight.control.ActuatorControlMode;
import ace.flight.host.FlightHost;
import ace.flight.navigation.FixedWingFlightHeights;
import ace.flight.navigation.FixedWingGlideAngle;
import ace.flight.navigation.FixedWingGuidance;
import ace.flight.navigation.FollowHeadingGuidance;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationLeaseBroker;
import ace.flight.navigation.NavigationLeaseIdentity;
import ace.flight.neoforge.client.FlightControlComputerScreen;
import ace.flight.neoforge.client.ScreenTests;
import ace.flight.neoforge.client.SmartVectorThrusterScreen;
import ace.flight.neoforge.client.widget.BrassPresetSlider;
import ace.flight.neoforge.compat.AeronauticsPropellerFCCThruster;
import ace.flight.network.SetGyroscopicPropellerConfigPayload;
import ace.flight.network.SonicBoomCloudPayload;
import ace.flight.physics.AllocationPriority;
import ace.flight.physics.FccAirframeMode;
import ace.flight.physics.FixedWingCruise;
import ace.flight.physics.FixedWingPerformance;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Flight control computer jobs, from the start in the stand-in host. */
class FlightControlComputerJobsTest {
    /**
     * One physics step in seconds. step divides every velocity change by it to get a force or a
     * torque.
     */
    private static final double DT = 0.05;
    private static final String THRUSTER = "screen.create_flight_control.smart_vector_thruster.";
    private static final String COMPUTER = "screen.create_flight_control.flight_control_computer.";
    private static ServerLevel level;
    private static ServerPlayer player;

    @BeforeAll
    static void boot() throws Exception {
        FlightHost host = FlightHost.shared();
        level = host.level();
        player = host.player();
    }

    /**
     * Looks a block up by its path under the mod's id in the block registry.
     */
    private static Block block(String id) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, id));
    }

    /**
     * Mass and inertia are given the same number.
     */
    private static ServerSubLevel body(double mass) {
        return body(mass, mass);
    }

    /**
     * A body Sable holds apart from its plot, its mass weighed at the block (8, 8, 8) from corner(body), inertia a
     * multiple of I.
     */
    private static ServerSubLevel body(double mass, double inertia) {
        // Every body is assembled at the same world point.
        ServerSubLevel body = ScreenTests.assemble(level, new Vec3(0.5, 128.5, 0.5));
        weigh(body, mass, inertia);
        return body;
    }

    /** The body weighs mass more at the block (8, 8, 8) from corner(body), with inertia a multiple of I. */
    private static void weigh(ServerSubLevel body, double mass, double inertia) {
        BlockPos center = corner(body).offset(8, 8, 8);
        // The per-axis value passed is inertia / mass. For body(1.0e5, 10.0) it is 1.0e-4.
        double perMass = inertia / mass;
        body.getSelfMassTracker().addBlockMass(level, level.getBlockState(center), center, mass,
                new Vec3(perMass, perMass, perMass));
    }

    /** The corner of the body's blocks: 8 blocks below and before its plot's centre block on each axis. */
    private static BlockPos corner(ServerSubLevel body) {
        // Returns the origin that all plot offsets in these tests count from. plot.offset(8, 8, 8)
        // is the centre block.
        return body.getPlot().getCenterBlock().offset(-8, -8, -8);
    }

    /** The body's handle, the body first brought to rest. */
    private static RigidBodyHandle atRest(ServerSubLevel body) {
        RigidBodyHandle handle = RigidBodyHandle.of(body);
        // Adds the negated velocities, so the handle starts at zero. Any velocity read after the
        // next tick is then exactly what that tick added.
        handle.addLinearAndAngularVelocity(handle.getLinearVelocity(new Vector3d()).negate(),
                handle.getAngularVelocity(new Vector3d()).negate());
        return handle;
    }

    /** A small thruster on each side of the centre, its nozzle facing out. */
    private static void thrusters(BlockPos plot) {
        BlockPos center = plot.offset(8, 8, 8);
        for (Direction facing : Direction.values()) {
            // Each thruster is 3 blocks from the centre, facing away from it. Flag 3 makes
            // setBlock both update neighbours and send the change to clients.
            level.setBlock(center.relative(facing, 3), block("small_smart_vector_thruster").defaultBlockState()
                    .setValue(SmartVectorThrusterBlock.FACING, facing), 3);
        }
    }

    private static FlightControlComputerBlockEntity computer(BlockPos pos) {
        level.setBlock(pos, block("flight_control_computer").defaultBlockState(), 3);
        FlightControlComputerBlockEntity computer = (FlightControlComputerBlockEntity) level.getBlockEntity(pos);
        // Working is switched on directly, with no screen involved.
        computer.setWorking(true);
        return computer;
    }

    private static AttitudeHoldBlockEntity attitudeHold(BlockPos pos) {
        level.setBlock(pos, block("attitude_hold").defaultBlockState(), 3);
        AttitudeHoldBlockEntity hold = (AttitudeHoldBlockEntity) level.getBlockEntity(pos);
        // The hold runs at speed 64 and is enabled by default, so it acts on its own as soon as it
        // is linked.
        hold.setSpeed(64.0F);
        hold.setDefaultEnabled(true);
        return hold;
    }

    /** Thrusters, a computer and a linked attitude hold on a body tilted 20 degrees about x. */
    private static FlightControlComputerBlockEntity rig(ServerSubLevel body, BlockPos plot) {
        thrusters(plot);
        FlightControlComputerBlockEntity computer = computer(plot.offset(2, 2, 2));
        attitudeHold(plot.offset(2, 2, 4));
        // The link must succeed, or later index and wrench checks would test nothing.
        assertTrue(computer.linkController(plot.offset(2, 2, 4)));
        // A 20 degree tilt about x gives the hold an error to correct, so its demand torque is not
        // zero.
        body.logicalPose().orientation().rotateX(Math.toRadians(20));
        // One block-entity tick lets the new blocks and the tilt be seen before any physics step
        // runs.
        level.tickBlockEntities();
        return computer;
    }

    private static void assertVector(double[] expected, double[] actual, double tolerance) {
        for (int k = 0; k < 3; k++) assertEquals(expected[k], actual[k], tolerance, "component " + k);
    }

    /** One physics step of the computer from rest: the force and torque the body got, in its own axes. */
    private static double[][] step(FlightControlComputerBlockEntity computer, ServerSubLevel body) {
        RigidBodyHandle handle = atRest(body);
        computer.sable$physicsTick(body, handle, DT);
        Quaterniond turn = body.logicalPose().orientation();
        // The linear velocity gained in one step, turned into body axes, times mass over DT is the
        // force. For 10 kg, a gain of 0.05 m/s means 10 N.
        Vector3d force = turn.transformInverse(handle.getLinearVelocity(new Vector3d()))
                .mul(body.getMassTracker().getMass() / DT);
        // The angular velocity gained, in body axes, times the inertia tensor over DT is the
        // torque.
        Vector3d torque = new Matrix3d(body.getMassTracker().getInertiaTensor())
                .transform(turn.transformInverse(handle.getAngularVelocity(new Vector3d()))).div(DT);
        return new double[][]{{force.x, force.y, force.z}, {torque.x, torque.y, torque.z}};
    }

    private static double[] demandTorque(BlockPos plot, ServerSubLevel body, double[] demandForce) {
        double[] demandTorque = new double[3];
        ((AttitudeHoldBlockEntity) level.getBlockEntity(plot.offset(2, 2, 4)))
                .contributeWrench(body, atRest(body), DT, demandForce, demandTorque);
        return demandTorque;
    }

    private static SmartVectorThrusterBlockEntity thruster(BlockPos plot, Direction side) {
        // Finds the thruster that thrusters placed on that side of the centre.
        return (SmartVectorThrusterBlockEntity) level.getBlockEntity(plot.offset(8, 8, 8).relative(side, 3));
    }

    @Test
    void allocatesTheControllersDemandToTheThrustersAndTheBodyReceivesIt() {
        ServerSubLevel body = body(10.0);
        BlockPos plot = corner(body);
        FlightControlComputerBlockEntity computer = rig(body, plot);
        // The linked hold is controller 1. An unlinked position reads 0, as
        // linksStayValidWhenActuatorsGo shows.
        assertEquals(1, computer.getControllerIndex(plot.offset(2, 2, 4)));
        double[] demandForce = new double[3];
        double[] demandTorque = demandTorque(plot, body, demandForce);
        assertTrue(new Vector3d(demandTorque).length() > 0.1);

        // The body got the demand over the step, and every thruster was commanded.
        double[][] applied = step(computer, body);
        // Torque must match to 0.05, but force only to 1.0, because the demanded force is checked
        // with a looser tolerance.
        assertVector(demandTorque, applied[1], 0.05);
        assertVector(demandForce, applied[0], 1.0);
        for (Direction side : Direction.values()) assertTrue(thruster(plot, side).isFCCLinked());
    }

    @Test
    void modeSolverIterationsAndAirframeChangeTheAllocation() {
        // So heavy that holding it up is far beyond the thrusters: force and torque must be traded.
        ServerSubLevel body = body(1.0e5, 10.0);
        BlockPos plot = corner(body);
        FlightControlComputerBlockEntity computer = rig(body, plot);
        // With gravity considered, holding up 1.0e5 kg exceeds what the thrusters can give, so the
        // computer's settings decide how force and torque are traded.
        computer.considerGravity = true;
        // Each step starts from rest, so every step below sees the same demand.
        demandTorque(plot, body, new double[3]);
        computer.setAllocationPriority(AllocationPriority.fromId(1));
        double[][] standard = step(computer, body);

        computer.setSolverIterations(1);
        // A single solver iteration gives a different allocation from the default. The default is
        // restored before the next setting is changed.
        assertFalse(Arrays.deepEquals(step(computer, body), standard));
        computer.setSolverIterations(FccSolverIterations.DEFAULT);
        computer.setAirframeMode(FccAirframeMode.fromId(1));
        // Airframe id 1 also changes the allocation. VTOL is set back so the dry-run checks below
        // use the first airframe.
        assertFalse(Arrays.deepEquals(step(computer, body), standard));
        computer.setAirframeMode(FccAirframeMode.VTOL);

        // A dry run allocates without applying; the debug mode allocates a unit target instead, and
        // applies it only when asked to.
        computer.workDryRun = true;
        // A dry run still allocates, but the body gets no force at all.
        assertArrayEquals(new double[3], step(computer, body)[0], 1.0e-12);
        computer.setMode(FlightControlComputerBlockEntity.MODE_DEBUG);
        computer.debugTargetIndex = 1;
        // In debug mode, without debugApplyForces, nothing reaches the body either.
        assertArrayEquals(new double[3], step(computer, body)[0], 1.0e-12);
        computer.debugApplyForces = true;
        double[] up = step(computer, body)[0];
        // With forces applied, target 1 pushes along body +y only: the x and z components together
        // stay under 1.0e-6.
        assertTrue(up[1] > 0.0 && Math.abs(up[0]) + Math.abs(up[2]) < 1.0e-6, "the second target is straight up");
    }

    /** Stands in for another mod's flap bearing: a hinge along x, a square plate trailing it, turning at once. */
    private static final class Flap extends BlockEntity implements IFCCFlapBearing {
        /**
         * The computer's position while linked. It is null when unlinked.
         */
        BlockPos owner;
        double target;
        boolean active;

        Flap(BlockPos pos) {
            // The block entity type is null and the state is air. The test puts it in the level
            // itself with setBlockEntity.
            super(null, pos, Blocks.AIR.defaultBlockState());
        }

        @Override
        public void setFCCFlapBearingLinked(BlockPos worldPos, BlockPos computerPos) {
            owner = computerPos;
        }

        @Override
        public void clearFCCFlapBearingLinked() {
            owner = null;
            active = false;
        }

        @Override
        public BlockPos getFCCFlapBearingLinkedComputerPos() {
            return owner;
        }

        @Override
        public boolean hasFCCInstantFlapAngleResponse() {
            return true;
        }

        @Override
        public FlapGeometry sampleFCCFlapGeometry(double partialTick) {
            // The hinge runs along x through the block centre. One surface of area 1.0 trails half
            // a block behind it along +z, and both the trail and the surface normal turn about x
            // by the current angle. At 0 degrees the trail is (0, 0, 0.5) and the normal is
            // straight up.
            double turn = Math.toRadians(getFCCFlapCurrentAngleDeg());
            Vector3d trail = new Vector3d(0, 0, 0.5).rotateX(turn);
            Vector3d normal = new Vector3d(0, 1, 0).rotateX(turn);
            Vec3 anchor = Vec3.atCenterOf(getBlockPos());
            return new FlapGeometry(getFCCFlapCurrentAngleDeg(), new Vec3(1, 0, 0), anchor, List.of(new FlapSurface(
                    anchor.add(new Vec3(trail.x, trail.y, trail.z)), new Vec3(normal.x, normal.y, normal.z), 1.0)));
        }

        @Override
        public double getFCCFlapCurrentAngleDeg() {
            // The angle responds at once: it equals the target while control is active and is 0
            // otherwise.
            return active ? target : 0.0;
        }

        @Override
        public double getFCCFlapTargetAngleDeg() {
            return target;
        }

        @Override
        public void setFCCFlapTargetAngleDeg(double targetAngleDeg) {
            // Clamps the target between the bearing's minimum and maximum target angles.
            target = Math.max(getFCCFlapMinTargetAngleDeg(), Math.min(getFCCFlapMaxTargetAngleDeg(), targetAngleDeg));
        }

        @Override
        public void setFCCFlapControlActive(boolean controlActive) {
            // Control can only become active while a computer owns the flap.
            active = controlActive && owner != null;
        }

        @Override
        public boolean isFCCFlapControlActive() {
            return active;
        }
    }

    @Test
    void aFlapGivesTheTorqueTheThrustersCannot() {
        // Heavy, so the thruster's push (the flap's force cancelled) hardly moves it between steps.
        ServerSubLevel body = body(1.0e4, 10.0);
        BlockPos plot = corner(body);
        FlightControlComputerBlockEntity computer = computer(plot.offset(2, 2, 2));
        AttitudeHoldBlockEntity hold = attitudeHold(plot.offset(2, 2, 4));
        assertTrue(computer.linkController(hold.getBlockPos()));
        // One thruster at the centre of mass, its nozzle aft: it can push, but not turn the body.
        level.setBlock(plot.offset(8, 8, 8), block("small_smart_vector_thruster").defaultBlockState()
                .setValue(SmartVectorThrusterBlock.FACING, Direction.SOUTH), 3);
        // An elevator four blocks behind the centre.
        Flap flap = new Flap(plot.offset(8, 8, 12));
        level.setBlockEntity(flap);
        body.logicalPose().orientation().rotateX(Math.toRadians(20));
        level.tickBlockEntities();
        // The block-entity tick found the flap and linked it, and the flap records which computer
        // owns it.
        assertEquals(List.of(flap.getBlockPos()), computer.getLinkedFlapBearings());
        assertEquals(computer.getBlockPos(), flap.owner);

        // Flying nose first (body -z) at 20 m/s; the hold asks to pitch back to level.
        RigidBodyHandle handle = atRest(body);
        // The body's own -z axis is turned into world axes, so the body flies nose first at 20 m/s
        // even while tilted.
        handle.addLinearAndAngularVelocity(body.logicalPose().orientation().transform(new Vector3d(0, 0, -20.0)),
                new Vector3d());
        double[] demandForce = new double[3];
        double[] demandTorque = new double[3];
        hold.contributeWrench(body, handle, DT, demandForce, demandTorque);
        assertTrue(Math.abs(demandTorque[0]) > 1.0);

        // A plan, then steps that hold it until the next.
        for (int step = 0; step < 3; step++) computer.sable$physicsTick(body, handle, DT);
        // Trailing edge down, so the air lifts the tail and the nose drops.
        assertTrue(flap.active && flap.target > 0.1, "the computer steers the flap");
        // The flap makes its own force: the body got only the thruster's, which cannot turn it.
        assertEquals(0.0, handle.getAngularVelocity(new Vector3d()).length(), 1.0e-9);

        // Stopped, the computer hands the flap back.
        computer.setWorking(false);
        // Once the computer is stopped, a single tick is enough to release the flap's control.
        computer.sable$physicsTick(body, handle, DT);
        assertFalse(flap.active);
    }

    @Test
    void aFixedWingWithWingsGetsTakeoffSpeedsItsSailsCarryTheWeightAt() {
        // Without wings or flaps a fixed wing is not ready to take off.
        BlockPos barePlot = corner(body(10.0));
        FlightControlComputerBlockEntity bare = computer(barePlot.offset(2, 2, 2));
        bare.setAirframeMode(FccAirframeMode.FIXED_WING);
        level.tickBlockEntities();
        // A fixed wing with no lifting surface reports its takeoff estimate as not ready.
        assertFalse(bare.getFixedWingNavigationSettings().performance().ready());

        // Two flat sails two blocks either side of the centre of mass.
        ServerSubLevel body = body(10.0);
        BlockPos plot = corner(body);
        FlightControlComputerBlockEntity computer = computer(plot.offset(2, 2, 2));
        List<IntegratedSailBlockEntity> sails = new ArrayList<>();
        // Sails at x 6 and 10 sit 2 blocks either side of the centre column at x 8.
        for (int x : new int[]{6, 10}) {
            level.setBlock(plot.offset(x, 8, 8), block("copycat_integrated_sail_i").defaultBlockState(), 3);
            sails.add((IntegratedSailBlockEntity) level.getBlockEntity(plot.offset(x, 8, 8)));
        }
        computer.setAirframeMode(FccAirframeMode.FIXED_WING);
        level.tickBlockEntities();
        FixedWingPerformance.Estimate takeoff = computer.getFixedWingNavigationSettings().performance();
        assertTrue(takeoff.ready());
        // Rotation speed vr is checked to be exactly 1.2 times v1.
        assertEquals(1.2 * takeoff.v1(), takeoff.vr(), 1.0e-9);

        // Flying nose first (each sail on the body as it was), at full lift they hold it up from v1 on, not below.
        for (double speed : new double[]{0.97 * takeoff.v1(), takeoff.v1(), takeoff.vr()}) {
            double lift = 0.0;
            for (IntegratedSailBlockEntity sail : sails) {
                // Each sail is ticked alone from rest at the given speed. Its vertical gain times
                // 10 kg over DT is its lift, and the lifts of both sails are summed.
                RigidBodyHandle handle = atRest(body);
                handle.addLinearAndAngularVelocity(new Vector3d(0, 0, -speed), new Vector3d());
                sail.sable$physicsTick(body, handle, DT);
                lift += handle.getLinearVelocity(new Vector3d()).y * 10.0 / DT;
            }
            // Lift reaches 99.5% of the 98.1 N weight exactly when the speed is at least v1.
            assertEquals(speed >= takeoff.v1(), lift >= 0.995 * 10.0 * 9.81, "lift " + lift + " at " + speed);
        }

        // Twice as heavy, the cached speeds no longer hold: the next tick finds them anew, √2 faster.
        weigh(body, 10.0, 10.0);
        level.tickBlockEntities();
        double heavier = computer.getFixedWingNavigationSettings().performance().v1();
        assertEquals(Math.sqrt(2.0), heavier / takeoff.v1(), 0.02);
    }

    @Test
    void aFixedWingLearnsTheAxialAuthorityItsBodyReallyAchieves() {
        ServerSubLevel body = body(1.0);
        BlockPos plot = corner(body);
        thrusters(plot);
        FlightControlComputerBlockEntity computer = computer(plot.offset(2, 2, 2));
        // A velocity coupler is the linked controller here, not an attitude hold.
        level.setBlock(plot.offset(2, 2, 4), block("velocity_coupler").defaultBlockState(), 3);
        ((VelocityCouplerBlockEntity) level.getBlockEntity(plot.offset(2, 2, 4))).setSpeed(64.0F);
        assertTrue(computer.linkController(plot.offset(2, 2, 4)));
        computer.setAirframeMode(FccAirframeMode.FIXED_WING);
        // The false argument sets the forward demand; the true one sets braking, as the
        // reverse-thrust test below shows.
        computer.setFixedWingAxialDemand(false, 2000);
        level.tickBlockEntities();
        // So heavy that the one thruster pushing forward gives 1 m/s²: the plain capacity sum.
        double thrust = ((SmartVectorThrusterBlockEntity) level.getBlockEntity(plot.offset(8, 8, 11)))
                .getFCCThrustCapacity();
        // The body starts at 1 kg, so adding thrust - 1 makes its mass equal the capacity. One
        // thruster's capacity then gives exactly 1 m/s².
        weigh(body, thrust - 1.0, thrust - 1.0);

        // Drifting tail first, the coupler asks for more forward acceleration than the body can reach.
        RigidBodyHandle handle = atRest(body);
        // Moving along +z at 20 m/s, tail first, so forward thrust slows it.
        handle.addLinearAndAngularVelocity(new Vector3d(0, 0, 20.0), new Vector3d());
        double speed = 20.0;
        double achieved = 0.0;
        for (int step = 0; step < 35; step++) {
            computer.sable$physicsTick(body, handle, DT);
            // The deceleration this step, from the drop in z speed over DT. The last step's value
            // is kept.
            achieved = (speed - handle.getLinearVelocity(new Vector3d()).z) / DT;
            speed = handle.getLinearVelocity(new Vector3d()).z;
        }
        // The thrusters vector, so the body gets far more than the plain sum; the settings carry what
        // its response showed: 90% of the filtered response, under the request.
        assertTrue(achieved > 2.0, "achieved " + achieved);
        double learned = computer.getFixedWingNavigationSettings().axial().acceleration();
        // The learned value is expected at 0.9 × achieved × (1 − e^−4), and 1 − e^−4 is about
        // 0.982, within 2% of achieved.
        assertEquals(0.9 * achieved * (1.0 - Math.exp(-4.0)), learned, 0.02 * achieved);
    }

    @Test
    void linksStayValidWhenActuatorsGo() {
        ServerSubLevel body = body(10.0);
        BlockPos plot = corner(body);
        FlightControlComputerBlockEntity computer = rig(body, plot);
        BlockPos holdPos = plot.offset(2, 2, 4);
        // The thruster above the centre is removed along with the hold.
        BlockPos gone = plot.offset(8, 8, 8).relative(Direction.UP, 3);

        level.removeBlock(gone, false);
        level.removeBlock(holdPos, false);
        // A full scan interval of ticks makes sure a rescan has happened.
        for (int tick = 0; tick < FlightControlComputerBlockEntity.SCAN_INTERVAL_TICKS; tick++) {
            level.tickBlockEntities();
        }
        // Index 0 means nothing is linked at that position any more.
        assertEquals(0, computer.getControllerIndex(holdPos));
        // With its controller gone the computer asks nothing of the thrusters that are left.
        assertArrayEquals(new double[3], step(computer, body)[1], 1.0e-9);
        assertTrue(thruster(plot, Direction.DOWN).isFCCLinked());

        // A new controller takes the free port; when the computer goes, the controller is set free.
        AttitudeHoldBlockEntity hold = attitudeHold(holdPos);
        assertTrue(computer.linkController(holdPos));
        // The link is recorded on both sides: the computer holds the hold's position, and the hold
        // holds the computer's.
        assertTrue(computer.hasReciprocalControllerAt(holdPos));
        level.removeBlock(computer.getBlockPos(), false);
        // Removing the computer block clears the hold's link, and the hold becomes free.
        assertNull(hold.getLinkedComputerPos());
    }

    @Test
    void aNavigationLeaseCommandsTheLinkedControllerThroughTheComputer() {
        ServerSubLevel body = body(10.0);
        BlockPos plot = corner(body);
        FlightControlComputerBlockEntity computer = rig(body, plot);
        AttitudeHoldBlockEntity hold = (AttitudeHoldBlockEntity) level.getBlockEntity(plot.offset(2, 2, 4));
        // Participation of controller 1, tied to this hold's incarnation. A domain for another
        // index or incarnation is not one of this computer's controllers.
        NavigationControlDomain participation = NavigationControlDomain.participation(1,
                hold.navigationNodeIncarnation());
        // A terminal identity made of the dimension key, the body's id, the plot position as a
        // long and a random id.
        NavigationLeaseIdentity terminal = new NavigationLeaseIdentity("minecraft:overworld", body.getUniqueId(),
                plot.asLong(), UUID.randomUUID());

        // The lease is asked for at the current topology epoch from a fresh snapshot and carries
        // the command to switch the hold off.
        NavigationLeaseBroker.BundleResult lease = computer.tryAcquireAndPublishNavigationLease(terminal,
                computer.snapshotControlNetwork(plot, level.getGameTime()).topologyEpoch(), Set.of(participation), 1L,
                Map.of(participation, NavigationControlCommand.Participation.REQUEST_OFF));
        assertTrue(lease.succeeded());
        // While the lease holds the hold off, the computer asks for no torque even though the body
        // is tilted.
        assertArrayEquals(new double[3], step(computer, body)[1], 1.0e-9);

        // Released, the hold follows its own switch again. A domain of no listed controller is refused.
        computer.releaseNavigationLease(terminal, lease.token());
        assertTrue(new Vector3d(step(computer, body)[1]).length() > 0.1);
        NavigationControlDomain stranger = NavigationControlDomain.participation(2, UUID.randomUUID());
        // Index 2 with a random incarnation matches no linked controller, so the lease is refused
        // with INVALID_DOMAIN.
        assertEquals(NavigationLeaseBroker.Status.INVALID_DOMAIN, computer.tryAcquireAndPublishNavigationLease(
                terminal, 0L, Set.of(stranger), 2L, Map.of(stranger, NavigationControlCommand.Participation.REQUEST_ON))
                .status());
    }

    @Test
    void aBodyPastItsComputersSpeedThresholdSendsASonicBoomCloud() throws Exception {
        ServerSubLevel body = body(10.0);
        BlockPos plot = corner(body);
        FlightControlComputerBlockEntity computer = computer(plot.offset(1, 1, 1));
        // Sonic booms are turned on with a threshold of 100. The body's 120 m/s is above it.
        computer.setSonicBoomSettings(true, 100.0, 2.0);
        // The body flies near the player, at 120 m/s.
        player.setPos(ScreenTests.inWorld(plot));
        RigidBodyHandle handle = atRest(body);
        handle.addLinearAndAngularVelocity(new Vector3d(0, 0, 120.0), new Vector3d());
        FlightHost host = FlightHost.shared();
        // Payloads received earlier are cleared, so only this tick's payloads are counted.
        host.connection().received().clear();

        computer.sable$physicsTick(body, handle, DT);
        host.server().tickServer();
        // Exactly one cloud payload arrives, and it carries the body's 120 m/s along z.
        assertEquals(1, host.connection().received().stream()
                .filter(payload -> payload instanceof SonicBoomCloudPayload cloud
                        && cloud.velocityZ() == 120.0F).count());
    }

    @Test
    void invalidSettingsAreRefused() {
        BlockPos plot = corner(body(10.0));
        FlightControlComputerBlockEntity computer = computer(plot.offset(1, 1, 1));
        // Every setter below is given a value out of range. The asserts that follow show that each
        // one keeps its default.
        computer.setMode(7);
        computer.setSolverIterations(FccSolverIterations.MAXIMUM + 1);
        computer.setSolverIterations(0);
        computer.setFixedWingClimbDegrees(61);
        computer.setFixedWingGlideDegrees(FixedWingGlideAngle.MAXIMUM + 1);
        computer.setFixedWingCruiseHeight(-1);
        computer.setSonicBoomSettings(true, Double.NaN, 1.0);
        computer.setAirframeMode(FccAirframeMode.FIXED_WING);
        assertEquals(FlightControlComputerBlockEntity.MODE_WORK, computer.getMode());
        assertEquals(FccSolverIterations.DEFAULT, computer.getSolverIterations());
        FixedWingGuidance.Settings settings = computer.getFixedWingNavigationSettings();
        // A climb of 61 degrees is refused, and the default 10 degrees remains.
        assertEquals(10.0, settings.climbDegrees());
        assertEquals(FixedWingGlideAngle.DEFAULT.degrees(), settings.glideDegrees());
        assertEquals(64, computer.getFixedWingCruiseHeight());
        // A NaN threshold is refused, and the threshold stays at 343.
        assertEquals(343.0, computer.getSonicBoomSpeedThreshold());
        assertTrue(FixedWingCruise.validHeight(FixedWingFlightHeights.MAXIMUM));
        assertFalse(FixedWingCruise.validHeight(FixedWingFlightHeights.MAXIMUM + 1));
        // Unknown ids fall back to the first value.
        assertEquals(FccAirframeMode.VTOL, FccAirframeMode.fromId(9));

        // A stopped computer grants no navigation lease.
        computer.setWorking(false);
        // A stopped computer refuses the lease with COMPUTER_INACTIVE, even when the domain set is
        // empty.
        NavigationLeaseBroker.BundleResult lease = computer.tryAcquireAndPublishNavigationLease(
                new NavigationLeaseIdentity("minecraft:overworld", UUID.randomUUID(), 0L, UUID.randomUUID()),
                0L, Set.of(), 1L, Map.of());
        assertEquals(NavigationLeaseBroker.Status.COMPUTER_INACTIVE, lease.status());
    }

    @Test
    void actuatorsOnAnotherBodyAreIgnored() {
        ServerSubLevel body = body(10.0);
        // The next plot south is another body's, posed as the first so the two stand beside each other as their
        // plots do; where the two plots meet is within the computer's search radius.
        ServerSubLevelContainer bodies = SubLevelContainer.getContainer(level);
        // The neighbour's plot is one step further in z than this body's plot, counted from the
        // container origin, and it starts in the same pose, so the two bodies sit side by side.
        ServerSubLevel neighbour = (ServerSubLevel) bodies.allocateSubLevel(UUID.randomUUID(),
                body.getPlot().plotPos.x - bodies.getOrigin().x, body.getPlot().plotPos.z - bodies.getOrigin().y + 1,
                new Pose3d(body.logicalPose()));
        // Shifting the chunk z left by 4 turns it into a block z: other is the first block row
        // inside the neighbour's plot.
        BlockPos other = new BlockPos(corner(body).getX(), corner(body).getY(),
                neighbour.getPlot().getChunkMin().z << 4);
        // plot is 16 blocks back from other. The computer at z 15 and the thruster at z 14 are the
        // last rows before the neighbour's plot.
        BlockPos plot = other.offset(0, 0, -16);
        FlightControlComputerBlockEntity computer = computer(plot.offset(2, 2, 15));
        level.setBlock(other.offset(2, 2, 1), block("small_smart_vector_thruster").defaultBlockState(), 3);
        attitudeHold(other.offset(2, 2, 2));
        neighbour.getSelfMassTracker().addBlockMass(level, level.getBlockState(other.offset(2, 2, 2)),
                other.offset(2, 2, 2), 10.0, new Vec3(1.0, 1.0, 1.0));
        level.setBlock(plot.offset(2, 2, 14), block("small_smart_vector_thruster").defaultBlockState(), 3);
        level.tickBlockEntities();

        step(computer, body);
        // Only the thruster on the computer's own body is linked, although both are within reach.
        assertTrue(((SmartVectorThrusterBlockEntity) level.getBlockEntity(plot.offset(2, 2, 14))).isFCCLinked());
        assertFalse(((SmartVectorThrusterBlockEntity) level.getBlockEntity(other.offset(2, 2, 1))).isFCCLinked());
        assertFalse(computer.linkController(other.offset(2, 2, 2)));
        // A thruster cannot be linked as a controller.
        assertFalse(computer.linkController(plot.offset(2, 2, 14)));
    }

    /** The player places the mod's block with the id at pos by use, on stone set below it, standing 2 blocks north. */
    private static void placeByUse(BlockPos pos, String id) {
        // The player stands 1 block above the target and 2 blocks toward -z, which is north.
        player.setPos(ScreenTests.inWorld(pos).add(0.0, 1.0, -2.0));
        ScreenTests.placeOnStone(pos, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation
                .fromNamespaceAndPath(FlightHost.MOD_ID, id))));
    }

    /** In the thruster's screen the player sets PLAYER and "enabled by default": it fires by itself. */
    private static void firesByItself(BlockPos pos) {
        SmartVectorThrusterScreen screen = ScreenTests.openStandingOn(pos, SmartVectorThrusterScreen.class);
        // The label of the first preset slider is clicked; per this helper's doc comment, that
        // sets the thruster to PLAYER mode.
        ScreenTests.click(screen, screen.children().stream().filter(BrassPresetSlider.class::isInstance)
                .map(widget -> ((BrassPresetSlider) widget).getMessage().getString()).findFirst().orElseThrow());
        ScreenTests.click(screen, THRUSTER + "default_enabled.off");
        ScreenTests.click(screen, "screen.create_flight_control.common.confirm");
        assertEquals(ActuatorControlMode.PLAYER,
                ((SmartVectorThrusterBlockEntity) level.getBlockEntity(pos)).getControlMode());
    }

    /**
     * A 40 kg body with the six small thrusters, an attitude hold on a creative motor and a computer the player places
     * by use, switches on in its screen and links the hold to with the tool gun; with fired, also a small thruster 2
     * blocks from the centre of mass that the player places by use and sets to fire by itself. Once the computer has
     * found it, the body is turned about x, tilted 25 degrees more and brought to rest: its tilt from level, in
     * degrees, after each of 200 host ticks.
     */
    private static double[] levelling(double turn, boolean fired) {
        ServerSubLevel body = body(40.0);
        BlockPos plot = corner(body);
        thrusters(plot);
        ScreenTests.placePowered(plot.offset(2, 2, 4), "attitude_hold");
        placeByUse(plot.offset(2, 2, 2), "flight_control_computer");
        ScreenTests.switchOnAndLink(plot.offset(2, 2, 2), plot.offset(2, 2, 4));
        if (fired) {
            placeByUse(plot.offset(8, 8, 10), "small_smart_vector_thruster");
            firesByItself(plot.offset(8, 8, 10));
        }
        ScreenTests.tick(FlightControlComputerBlockEntity.SCAN_INTERVAL_TICKS);
        // The pose is reset before turning, so the total tilt is turn + 25 degrees about x no
        // matter how the body was posed.
        body.logicalPose().orientation().identity().rotateX(Math.toRadians(turn + 25.0));
        // Any motion left over from placing the blocks is removed before ticking.
        atRest(body);
        double[] tilts = new double[200];
        for (int step = 0; step < tilts.length; step++) {
            ScreenTests.tick(1);
            // The tilt is the angle whose cosine is the world y of the body's up axis. The value
            // is capped at 1 so rounding cannot make acos return NaN.
            tilts[step] = Math.toDegrees(Math.acos(Math.min(1.0, body.logicalPose().orientation()
                    .transform(new Vector3d(0, 1, 0)).y)));
        }
        // The body is removed, so the next levelling call's body does not share the level with it.
        SubLevelContainer.getContainer(level).removeSubLevel(body, SubLevelRemovalReason.REMOVED);
        return tilts;
    }

    @Test
    void aPlayerFiredThrusterPushesItsBodyOnceAStepWhileTheComputerAllocatesTheRest() {
        // The computer takes off the force the thruster's own tick fixed, however its aim moves: with one on board,
        // unturned or turned about x, the hold levels the body step by step as it does without.
        for (double turn : new double[]{0.0, 90.0}) {
            double[] without = levelling(turn, false);
            double[] with = levelling(turn, true);
            for (int step = 0; step < with.length; step++) {
                // With a player-fired thruster aboard, the tilt must match the run without it to
                // 0.01 degrees at every tick, both at turn 0 and at turn 90.
                assertEquals(without[step], with[step], 0.01, "turned " + turn + ", step " + step);
            }
            // Either way the body ends level.
            assertEquals(0.0, with[with.length - 1], 0.01);
        }

        for (boolean computerFirst : new boolean[]{false, true}) {
            // A 100 kg body; the player places a small thruster and a computer beside it by use, in one order or
            // the other, and sets the thruster to fire by itself in its screen.
            ServerSubLevel body = ScreenTests.assemble(level, new Vec3(0.5, 128.5, 0.5));
            BlockPos thrusterPos = body.getPlot().getCenterBlock();
            BlockPos computerPos = thrusterPos.offset(2, 0, 0);
            for (BlockPos pos : computerFirst ? List.of(computerPos, thrusterPos) : List.of(thrusterPos, computerPos)) {
                placeByUse(pos, pos == thrusterPos ? "small_smart_vector_thruster" : "flight_control_computer");
            }
            // 100 kg is weighed at the thruster's own block.
            body.getSelfMassTracker().addBlockMass(level, level.getBlockState(thrusterPos), thrusterPos, 100.0,
                    new Vec3(1.0, 1.0, 1.0));
            firesByItself(thrusterPos);

            // Its 1500 N gives the body 0.75 m/s each step: alone, as the computer is switched on in its screen and
            // works, and in the steps right after it is switched off.
            List<Double> gains = new ArrayList<>();
            RigidBodyHandle handle = RigidBodyHandle.of(body);
            // null leaves the computer as placed. Clicking the off label then switches it on, and
            // clicking the on label switches it off, as the assert after Apply checks.
            for (String working : new String[]{null, "off", "on"}) {
                if (working != null) {
                    Screen switchScreen = ScreenTests.openStandingOn(computerPos, FlightControlComputerScreen.class);
                    ScreenTests.click(switchScreen, COMPUTER + "working." + working);
                    ScreenTests.click(switchScreen, "screen.create_flight_control.common.apply");
                    assertEquals(working.equals("off"),
                            ((FlightControlComputerBlockEntity) level.getBlockEntity(computerPos)).working);
                }
                for (int step = 0; step < 7; step++) {
                    double before = handle.getLinearVelocity(new Vector3d()).length();
                    ScreenTests.tick(1);
                    gains.add(handle.getLinearVelocity(new Vector3d()).length() - before);
                }
            }
            // All 21 gains, rounded to 1e-6, must be 0.75, whichever block was placed first.
            assertEquals(Collections.nCopies(gains.size(), 0.75), gains.stream().map(gain -> Math.round(gain * 1.0e6)
                    / 1.0e6).toList(), computerFirst ? "the computer placed first" : "the thruster placed first");
            SubLevelContainer.getContainer(level).removeSubLevel(body, SubLevelRemovalReason.REMOVED);
        }
    }

    /**
     * Stands in for another mod's propeller: pushes along -z at the centre of mass, reversible when allowed, turning
     * round at any demand when it bypasses the switch threshold.
     */
    private static final class Propeller extends BlockEntity implements IFCCThruster, AeronauticsPropellerFCCThruster {
        /**
         * The last force commanded, copied. It is null until the first command, which is also what
         * isFCCLinked reports.
         */
        double[] commanded;
        boolean reverseAllowed;
        boolean bypass;

        Propeller(BlockPos pos) {
            super(null, pos, Blocks.AIR.defaultBlockState());
        }

        @Override
        public double getFCCThrustCapacity() {
            // The propeller has a fixed capacity of 100 N along -z with no vectoring cone.
            return 100.0;
        }

        @Override
        public double[] getFCCThrustAxis() {
            return new double[]{0, 0, -1};
        }

        @Override
        public double getFCCThrustHalfAngleDeg() {
            return 0.0;
        }

        @Override
        public boolean isFCCControlAvailable() {
            return true;
        }

        @Override
        public void commandFCCThrust(double[] force) {
            commanded = force.clone();
        }

        @Override
        public boolean isFCCLinked() {
            return commanded != null;
        }

        @Override
        public boolean supportsFCCReverseConfig() {
            return true;
        }

        @Override
        public void setFCCReverseAllowed(boolean allowed) {
            reverseAllowed = allowed;
        }

        @Override
        public boolean isFCCReverseAllowed() {
            return reverseAllowed;
        }

        @Override
        public boolean bypassesFCCReversalSwitchThreshold() {
            return bypass;
        }
    }

    @Test
    void aReverseAllowedPropellerPushesBackWhenTheDemandAsksForIt() throws Exception {
        ServerSubLevel body = body(10.0);
        BlockPos plot = corner(body);
        FlightControlComputerBlockEntity computer = computer(plot.offset(2, 2, 2));
        Propeller propeller = new Propeller(plot.offset(8, 8, 8));
        level.setBlockEntity(propeller);
        level.tickBlockEntities();
        // The debug target of 1 m/s² along +z: backwards for a propeller pushing along -z.
        computer.setMode(FlightControlComputerBlockEntity.MODE_DEBUG);
        computer.debugTargetIndex = 2;
        computer.debugApplyForces = true;
        RigidBodyHandle handle = atRest(body);
        computer.sable$physicsTick(body, handle, DT);
        // With reverse not allowed, the propeller is commanded zero force.
        assertArrayEquals(new double[3], propeller.commanded, 1.0e-9);

        // The player allows reverse from the propeller's screen, as the client sends it.
        player.setPos(ScreenTests.inWorld(propeller.getBlockPos()));
        // The config payload goes through the client connection, and the next server tick handles
        // it.
        FlightHost.shared().connection().sendToServer(
                new SetGyroscopicPropellerConfigPayload(propeller.getBlockPos(), true));
        FlightHost.shared().server().tickServer();
        assertTrue(propeller.reverseAllowed);
        computer.sable$physicsTick(body, handle, DT);
        // With reverse allowed, 10 kg × 1 m/s² is commanded as 10 N along +z.
        assertArrayEquals(new double[]{0, 0, 10.0}, propeller.commanded, 1.0e-3);
    }

    @Test
    void aPropellerThatBypassesTheSwitchThresholdTurnsBackAtAnyDemand() {
        for (boolean bypass : new boolean[]{false, true}) {
            ServerSubLevel body = body(10.0);
            BlockPos plot = corner(body);
            FlightControlComputerBlockEntity computer = computer(plot.offset(2, 2, 2));
            Propeller propeller = new Propeller(plot.offset(8, 8, 8));
            propeller.reverseAllowed = true;
            propeller.bypass = bypass;
            level.setBlockEntity(propeller);
            level.tickBlockEntities();
            // The propeller, ahead and back.
            assertEquals(List.of(bypass, bypass), computer.getNavigationThrustSnapshot(null).thrusters().stream()
                    .map(thruster -> thruster.bypassReversalSwitchThreshold()).toList());
            // Nose up, the body's weight asks the propeller forward; then the debug target asks 10 N back, short of
            // the 65 N that turning round needs.
            body.logicalPose().orientation().rotateX(Math.toRadians(90));
            computer.considerGravity = true;
            RigidBodyHandle handle = atRest(body);
            computer.sable$physicsTick(body, handle, DT);
            // The full weight, 10 × 9.81, is commanded along -z.
            assertEquals(-98.1, propeller.commanded[2], 1.0e-3);
            computer.setMode(FlightControlComputerBlockEntity.MODE_DEBUG);
            computer.debugTargetIndex = 2;
            computer.debugApplyForces = true;
            computer.sable$physicsTick(body, handle, DT);
            // Only the bypassing propeller turns round for the 10 N; without bypass it is
            // commanded 0.
            assertArrayEquals(new double[]{0, 0, bypass ? 10.0 : 0.0}, propeller.commanded, 1.0e-3);
        }
    }

    @Test
    void aFixedWingLearnsBrakingFromReverseThrustAndKeepsItsAcceleration() {
        ServerSubLevel body = body(10.0);
        BlockPos plot = corner(body);
        FlightControlComputerBlockEntity computer = computer(plot.offset(2, 2, 2));
        Propeller propeller = new Propeller(plot.offset(8, 8, 8));
        propeller.reverseAllowed = true;
        level.setBlockEntity(propeller);
        level.tickBlockEntities();
        computer.setAirframeMode(FccAirframeMode.FIXED_WING);
        computer.setFixedWingAxialDemand(false, 200);
        computer.setFixedWingAxialDemand(true, 2000);
        RigidBodyHandle handle = atRest(body);
        // 155 steps are enough for both learned values to reach 90% of what was achieved.
        for (int step = 0; step < 155; step++) computer.sable$physicsTick(body, handle, DT);
        // 90% of what each direction gives: the 2 m/s² asked ahead, and the 10 m/s² the propeller's
        // 100 N in reverse gives back.
        var axial = computer.getFixedWingNavigationSettings().axial();
        // Forward: 0.9 × the 2 m/s² asked is 1.8.
        assertEquals(1.8, axial.acceleration(), 1.0e-3);
        // Braking: 2000 asks for more than the propeller can give in reverse, so the learned value
        // is 0.9 × its 10 m/s², which is 9.0.
        assertEquals(9.0, axial.braking(), 1.0e-3);
    }

    @Test
    void aBodyRollingSlowlyOnTheGroundIsBrakedAndHeld() {
        ServerSubLevel body = body(10.0);
        BlockPos plot = corner(body);
        FlightControlComputerBlockEntity computer = rig(body, plot);
        AttitudeHoldBlockEntity hold = (AttitudeHoldBlockEntity) level.getBlockEntity(plot.offset(2, 2, 4));
        // Level on the ground, rolling nose first at 1.5 m/s; the terminal's ground roll asks for a stop.
        body.logicalPose().orientation().identity();
        RigidBodyHandle handle = atRest(body);
        handle.addLinearAndAngularVelocity(new Vector3d(0, 0, -1.5), new Vector3d());
        NavigationControlDomain direction = NavigationControlDomain.axis(1, hold.navigationNodeIncarnation(),
                NavigationControlDomain.SemanticAxis.FLIGHT_DIRECTION);
        NavigationControlCommand.Direction roll = new NavigationControlCommand.Direction(true, 0, 0, -1, 1, false,
                90, 0, 0, true, false, null, FollowHeadingGuidance.Motion.ZERO, true)
                .withGroundContact(true, true);
        NavigationLeaseIdentity terminal = new NavigationLeaseIdentity("minecraft:overworld", body.getUniqueId(),
                plot.asLong(), UUID.randomUUID());
        // A lease on the flight direction of controller 1 carries a ground-roll command with
        // ground contact set.
        assertTrue(computer.tryAcquireAndPublishNavigationLease(terminal,
                computer.snapshotControlNetwork(plot, level.getGameTime()).topologyEpoch(), Set.of(direction), 1L,
                Map.of(direction, roll)).succeeded());

        computer.sable$physicsTick(body, handle, DT);
        // After one step the z speed must be above -1.495, so the thrust already acts against the
        // roll.
        assertTrue(handle.getLinearVelocity(new Vector3d()).z > -1.5 + 1.0 * DT / 10.0,
                "the thrust pushes against the roll");
        // Braking on the ground adds no rotation.
        assertEquals(0.0, handle.getAngularVelocity(new Vector3d()).length(), 1.0e-9);
        for (int step = 0; step < 60; step++) {
            computer.sable$physicsTick(body, handle, DT);
            // Over 60 steps the z speed never goes positive, so the body is stopped but never
            // pushed back.
            assertTrue(handle.getLinearVelocity(new Vector3d()).z <= 1.0e-6, "braking never backs the body up");
        }
        assertEquals(0.0, handle.getLinearVelocity(new Vector3d()).length(), 0.02);

        // A thruster the player fires, which the hold leaves out, keeps its push: 1500 N up on the 10 kg.
        SmartVectorThrusterBlockEntity fired = thruster(plot, Direction.DOWN);
        // A player-fired thruster is left out by the hold and keeps its own push.
        fired.setControlMode(ActuatorControlMode.PLAYER);
        fired.defaultEnabled = true;
        // The computer ticks first, then the block entities, then the thruster's own physics tick.
        // 1500 N on 10 kg for 0.05 s adds 7.5 m/s upward to a body that is already at rest.
        computer.sable$physicsTick(body, handle, DT);
        level.tickBlockEntities();
        fired.sable$physicsTick(body, handle, DT);
        assertEquals(7.5, handle.getLinearVelocity(new Vector3d()).y, 0.02);
    }
}
