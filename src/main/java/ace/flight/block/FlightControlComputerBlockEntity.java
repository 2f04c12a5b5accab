/*
 * Gathers the force and torque its linked controllers demand each physics step and splits it
 * across the thrusters, flap bearings and integrated sails found on the same body. The server tick
 * rescans the neighbourhood every 20 ticks and expires navigation leases; the physics tick samples
 * the body, resolves thrusters with any player thrust, builds the demand (controllers, through
 * navigation ports where a lease commands them, or a unit target in debug mode), then picks a
 * ground hold, a thrusters-only allocation or a joint flap and sail plan, commands the thrusters
 * and applies the remaining impulse. The lease broker is shared by the server and physics threads
 * and only touched under its own lock. Every change to the controller list bumps the topology
 * epoch handed to the broker and to the trim reference key.
 */
package ace.flight.block;

import ace.flight.api.FlapBearingLinkHost;
import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCThruster;
import ace.flight.api.WrenchContributor;
import ace.flight.navigation.CreativeOrbitGuidance;
import ace.flight.navigation.FixedWingApproachDistance;
import ace.flight.navigation.FixedWingAxialBudget;
import ace.flight.navigation.FixedWingAxialDemand;
import ace.flight.navigation.FixedWingExecutionBudget;
import ace.flight.navigation.FixedWingFlightHeights;
import ace.flight.navigation.FixedWingGlideAngle;
import ace.flight.navigation.FixedWingGuidance;
import ace.flight.navigation.FixedWingLandingPitch;
import ace.flight.navigation.FixedWingManeuverEnvelope;
import ace.flight.navigation.FixedWingPitchTrim;
import ace.flight.navigation.NavigationComputer;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControlNetworkSnapshot;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationControllerPort;
import ace.flight.navigation.NavigationControllerSnapshot;
import ace.flight.navigation.NavigationEffectiveCommandFrame;
import ace.flight.navigation.NavigationLeaseBroker;
import ace.flight.navigation.NavigationLeaseIdentity;
import ace.flight.navigation.NavigationPortResult;
import ace.flight.navigation.NavigationThrustSnapshot;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.neoforge.compat.AeronauticsPropellerFCCThruster;
import ace.flight.physics.AllocationPriority;
import ace.flight.physics.AllocationResult;
import ace.flight.physics.AssembledSailAllocation;
import ace.flight.physics.CreativeMouseBodySample;
import ace.flight.physics.FccAirframeMode;
import ace.flight.physics.FixedWingAllocationPolicy;
import ace.flight.physics.FixedWingBrakingDrop;
import ace.flight.physics.FixedWingCruise;
import ace.flight.physics.FixedWingDemandProbe;
import ace.flight.physics.FixedWingDemandResponse;
import ace.flight.physics.FixedWingLevelTrim;
import ace.flight.physics.FixedWingManeuverModel;
import ace.flight.physics.FixedWingPerformance;
import ace.flight.physics.FixedWingStoppingDistance;
import ace.flight.physics.FixedWingTrimReference;
import ace.flight.physics.FlapPlanningSchedule;
import ace.flight.physics.FlapWrenchSafety;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.physics.GroundLowSpeedBraking;
import ace.flight.physics.GroundSpeedRecovery;
import ace.flight.physics.IntegratedFlapAerodynamics;
import ace.flight.physics.IntegratedSailAerodynamics;
import ace.flight.physics.JointAerodynamicAllocation;
import ace.flight.physics.NativeBodyFlapModel;
import ace.flight.physics.PassiveSailPredictor;
import ace.flight.physics.PlayerThrustAllocation;
import ace.flight.physics.ReachableFlapPlanning;
import ace.flight.physics.ReversibleAxialAllocation;
import ace.flight.physics.ReversibleThrusterAllocator;
import ace.flight.physics.SymmetricSailFlapAllocation;
import ace.flight.physics.TorquePriorityAllocation;
import ace.flight.platform.PlatformHooks;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * The flight control computer. It finds the thrusters, flap bearings and integrated sails on its own
 * body, links up to five controllers, and each physics step allocates the wrench the controllers
 * demand to the thrusters, steering the flaps and setting the sails with them, and applies the
 * thrusters' part to the body (flaps and sails make their own force). Mode 0 works; mode 1 is the
 * debug mode, which allocates one of the unit targets to the thrusters instead. It also serves the
 * navigation terminal (leases, samples, fixed-wing settings) and hosts the AFN broadcast settings.
 */
public class FlightControlComputerBlockEntity extends FccAfnHostBlockEntity implements MenuProvider,
        NavigationComputer, FlapBearingLinkHost, FlightPhysicsController.Computer, BlockEntitySubLevelActor {
    public static final int MODE_WORK = 0;
    public static final int MODE_DEBUG = 1;
    /**
     * Debug and self-test targets, as body-frame accelerations {fx, fy, fz, tx, ty, tz}: 1 m/s² along
     * each axis, then 1 rad/s² about each axis.
     */
    public static final double[][] DEBUG_UNIT_TARGETS = {
            {1, 0, 0, 0, 0, 0}, {0, 1, 0, 0, 0, 0}, {0, 0, 1, 0, 0, 0},
            {0, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 1, 0}, {0, 0, 0, 0, 0, 1}};
    /**
     * Also caps how many controller offsets read restores from a saved tag.
     */
    public static final int MAX_CONTROLLERS = 5;
    /** Thrusters and flaps are looked for this many blocks around the computer, on its body only. */
    static final int SCAN_RADIUS = 16;
    /**
     * Game ticks between refreshLinks runs in serverTick; at the usual 20 ticks per second, once a
     * second.
     */
    static final int SCAN_INTERVAL_TICKS = 20;
    /**
     * Weight is mass times this for the gravity compensation, the flap safety limits and the
     * takeoff trim; it is also passed to guidance settings.
     */
    static final double GRAVITY = 9.81;
    /**
     * Two seconds in nanoseconds, handed to the lease broker; every broker call in this class is
     * timed with System.nanoTime.
     */
    static final long LEASE_TTL_NANOS = 2_000_000_000L;
    /** vr is at least 1.2 times v1 and at most 512 m/s, as FixedWingTrimReference keeps them. */
    static final double ROTATION_MARGIN = 1.2;
    /**
     * Together with the margin this caps the takeoff search: lowestTrim looks no higher than 512 /
     * 1.2 m/s for v1.
     */
    static final double MAXIMUM_ROTATION_SPEED = 512.0;
    /** How fast a ground roll is braked or brought back to its commanded speed. */
    static final double GROUND_RESPONSE_SECONDS = 0.25;
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Debug and work switches set from the menu; debugTargetIndex is clamped to the target table
     * when used, not when set.
     */
    public int debugTargetIndex;
    public boolean debugApplyForces;
    public boolean workDryRun;
    public boolean considerGravity;
    public boolean working;
    public boolean allTestsRan;
    /**
     * Consumed by the next working physics step that has a body sample, which clears it and runs
     * runSelfTests.
     */
    public boolean runAllTestsRequested;

    private int mode = MODE_WORK;
    private int solverIterations = FccSolverIterations.DEFAULT;
    private AllocationPriority allocationPriority = AllocationPriority.BALANCED;
    /**
     * FIXED_WING switches on the lift-axis priority in allocation, the preferred flap trim, axial
     * learning and the fixed-wing navigation settings.
     */
    private FccAirframeMode airframeMode = FccAirframeMode.VTOL;
    /**
     * Fixed-wing page settings: heights and distance in metres, axial demands in m/s², angles in
     * degrees; each setter ignores values outside its range.
     */
    private int takeoffHeight = 20;
    private int approachHeight = 20;
    private int cruiseHeight = 64;
    private double axialAcceleration = 2.0;
    private double axialBraking = 2.0;
    private int stabilizationDistance = 100;
    private int landingPitchDegrees = FixedWingLandingPitch.DEFAULT.degrees();
    private int glideDegrees = FixedWingGlideAngle.DEFAULT.degrees();
    private int climbDegrees = 10;
    private boolean sonicBoomEnabled = true;
    private double sonicBoomSpeedThreshold = 343.0;
    private double sonicBoomVolumeMultiplier = 1.0;
    /**
     * The last takeoff reference, revalidated against the current body by takeoffReference rather
     * than rebuilt each time.
     */
    @Nullable
    private FixedWingTrimReference trimReference;
    /**
     * Cached together with the game tick it was worked out for; takeoffEstimate reuses it within
     * that tick.
     */
    @Nullable
    private FixedWingPerformance.CachedEstimate takeoffEstimate;

    // Links are kept as offsets from the computer, so they move with the body's plot.
    private final List<BlockPos> controllerOffsets = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let the physics step iterate the links while the server thread rescans
     * or relinks them.
     */
    private final List<BlockPos> thrusterOffsets = new CopyOnWriteArrayList<>();
    private final List<BlockPos> flapOffsets = new CopyOnWriteArrayList<>();
    private final List<BlockPos> sailOffsets = new CopyOnWriteArrayList<>();
    /**
     * Decides in coAllocate when a new flap plan is due and over what horizon; reset when the
     * number of modelled effectors changes.
     */
    private final FlapPlanningSchedule flapSchedule = new FlapPlanningSchedule();
    /** The flap angles of the last plan, one per modelled effector; empty when nothing was planned. */
    private double[] flapTargets = new double[0];
    /**
     * Set once command has handed a target to a steered flap; releaseFlaps clears it and hands the
     * flaps back.
     */
    private boolean flapsCommanded;
    /**
     * Shared by allocate and the ground hold, so the thrust directions it remembers carry from one
     * step to the next.
     */
    private final ReversibleThrusterAllocator reversibleAllocator = new ReversibleThrusterAllocator();
    /** The player's thrust of each resolved thruster this step; zero for those the computer drives. */
    private double[] playerThrusts = new double[0];
    /**
     * Reset whenever the ground hold does not apply, so each ground roll starts from a reset
     * state.
     */
    private final GroundSpeedRecovery groundRecovery = new GroundSpeedRecovery();
    // The fixed wing's axial authority: probed from the allocator, confirmed or cut by the body's response.
    private final FixedWingDemandProbe axialProbe = new FixedWingDemandProbe();
    /** The probe's own allocator, so its trials leave the remembered thrust directions alone. */
    private final ReversibleThrusterAllocator probeAllocator = new ReversibleThrusterAllocator();
    /**
     * Turns the body's observed response into the planning budget that learnAxialAuthority stores.
     */
    private final FixedWingDemandResponse axialResponse = new FixedWingDemandResponse();
    /**
     * The braking trial selected last step, handed to the next step's braking drop tracker.
     */
    @Nullable
    private TorquePriorityAllocation.ControlledResult previousBrakingTrial;
    /**
     * Last step's braking evidence, compared with the new one to log a sudden drop in braking
     * authority.
     */
    @Nullable
    private FixedWingDemandResponse.Evidence previousBrakingEvidence;
    /** Null until a fixed-wing work step has learned it. */
    @Nullable
    private volatile FixedWingAxialBudget.Limits learnedAxial;
    /** Reached from the server thread (terminals) and the physics thread (the step); always under its lock. */
    private final NavigationLeaseBroker leaseBroker = new NavigationLeaseBroker(0L, LEASE_TTL_NANOS);
    /** A fresh one per loaded computer, so commands never outlive a reload unnoticed. */
    private final UUID bootNonce = UUID.randomUUID();
    /**
     * Bumped by every change to the controller list and passed to the broker, the axial response
     * and the trim reference key.
     */
    private long topologyEpoch;
    /**
     * MIN_VALUE marks "never scanned", forcing a scan on the first server tick.
     */
    private long lastScanTick = Long.MIN_VALUE;
    /**
     * Written by the physics step; groundHold reads its forward force back as what the thrusters
     * delivered last step.
     */
    @Nullable
    private volatile AllocationResult lastAllocation;
    /** How many unit targets the last self-test run allocated within tolerance. */
    public int selfTestsPassed;

    public FlightControlComputerBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.FLIGHT_CONTROL_COMPUTER_BE_TYPE, pos, state);
    }

    // ---------------------------------------------------------------- settings

    public int getMode() {
        return mode;
    }

    /** Only the work and debug modes exist; any other mode is refused. */
    public void setMode(int mode) {
        if (mode == MODE_WORK || mode == MODE_DEBUG) this.mode = mode;
    }

    public void setWorking(boolean working) {
        // Only the on-to-off edge revokes leases; switching on, or off again, leaves the broker
        // alone.
        if (this.working && !working) {
            withLeases(broker -> broker.revokeAll(System.nanoTime()));
        }
        this.working = working;
    }

    public void setSonicBoomSettings(boolean enabled, double speedThreshold, double volumeMultiplier) {
        // The triple is taken or refused as a whole: a threshold that is not finite and positive,
        // or a volume that is negative or not finite, leaves all three settings, even enabled,
        // unchanged.
        if (!Double.isFinite(speedThreshold) || speedThreshold <= 0.0
                || !Double.isFinite(volumeMultiplier) || volumeMultiplier < 0.0) return;
        sonicBoomEnabled = enabled;
        sonicBoomSpeedThreshold = speedThreshold;
        sonicBoomVolumeMultiplier = volumeMultiplier;
    }

    @Override
    public boolean isSonicBoomEnabled() {
        return sonicBoomEnabled;
    }

    @Override
    public double getSonicBoomSpeedThreshold() {
        return sonicBoomSpeedThreshold;
    }

    @Override
    public double getSonicBoomVolumeMultiplier() {
        return sonicBoomVolumeMultiplier;
    }

    public int getSolverIterations() {
        return solverIterations;
    }

    public void setSolverIterations(int iterations) {
        // Out-of-range counts are dropped silently and the previous value kept; the same holds for
        // the other validated setters below.
        if (FccSolverIterations.valid(iterations)) solverIterations = iterations;
    }

    public AllocationPriority getAllocationPriority() {
        return allocationPriority;
    }

    public void setAllocationPriority(AllocationPriority priority) {
        if (priority != null) allocationPriority = priority;
    }

    public FccAirframeMode getAirframeMode() {
        return airframeMode;
    }

    public void setAirframeMode(FccAirframeMode mode) {
        if (mode != null) airframeMode = mode;
    }

    public int getFixedWingFlightHeight(boolean takeoff) {
        return takeoff ? takeoffHeight : approachHeight;
    }

    public void setFixedWingFlightHeight(boolean takeoff, int meters) {
        if (!FixedWingFlightHeights.valid(meters)) return;
        if (takeoff) takeoffHeight = meters;
        else approachHeight = meters;
    }

    public int getFixedWingCruiseHeight() {
        return cruiseHeight;
    }

    public void setFixedWingCruiseHeight(int meters) {
        if (FixedWingCruise.validHeight(meters)) cruiseHeight = meters;
    }

    /** In hundredths of m/s², as the setter takes it. */
    public int getFixedWingAxialDemand(boolean braking) {
        // Math.round keeps a stored 2.05 m/s² from truncating to 204 through floating-point error.
        return (int) Math.round((braking ? axialBraking : axialAcceleration) * 100.0);
    }

    /** The demand comes in hundredths of m/s², for braking or for acceleration. */
    public void setFixedWingAxialDemand(boolean braking, int centi) {
        if (!FixedWingAxialDemand.valid(centi)) return;
        // For example centi 150 stores 1.5 m/s².
        if (braking) axialBraking = centi / 100.0;
        else axialAcceleration = centi / 100.0;
    }

    public int getFixedWingStabilizationDistance() {
        return stabilizationDistance;
    }

    public void setFixedWingStabilizationDistance(int meters) {
        if (FixedWingApproachDistance.valid(meters)) stabilizationDistance = meters;
    }

    public int getFixedWingLandingPitchDegrees() {
        return landingPitchDegrees;
    }

    public void setFixedWingLandingPitchDegrees(int degrees) {
        if (FixedWingLandingPitch.valid(degrees)) landingPitchDegrees = degrees;
    }

    public int getFixedWingGlideDegrees() {
        return glideDegrees;
    }

    public void setFixedWingGlideDegrees(int degrees) {
        if (FixedWingGlideAngle.valid(degrees)) glideDegrees = degrees;
    }

    public int getFixedWingClimbDegrees() {
        return climbDegrees;
    }

    public void setFixedWingClimbDegrees(int degrees) {
        // Climb is range-checked here directly, 0 to 60 degrees inclusive.
        if (degrees >= 0 && degrees <= 60) climbDegrees = degrees;
    }

    // ---------------------------------------------------------------- links

    /**
     * Links a controller on the same body as this computer, as the controller's one computer. Refused
     * for anything that is not a controller, for another body, and beyond five controllers.
     */
    public boolean linkController(BlockPos controllerPos) {
        if (level == null || !(level.getBlockEntity(controllerPos) instanceof WrenchContributor controller)
                || !sameBody(controllerPos)) return false;
        BlockPos offset = controllerPos.subtract(worldPosition);
        // Relinking a controller already listed neither counts against the limit nor bumps the
        // epoch.
        if (!controllerOffsets.contains(offset)) {
            if (controllerOffsets.size() >= MAX_CONTROLLERS) return false;
            controllerOffsets.add(offset);
            topologyChanged();
        }
        // The controller is told its computer even when it was already listed, so a controller
        // that lost its link gets it back.
        controller.setLinkedComputer(controllerPos, worldPosition);
        setChanged();
        sendData();
        return true;
    }

    /** 1-based position of the controller in this computer's list; 0 when it is not listed. */
    public int getControllerIndex(BlockPos controllerPos) {
        // indexOf gives -1 for an absent offset, so the result is 0 then; index 1 is the first
        // link, the same numbering navigation domains use as controllerIndex.
        return controllerOffsets.indexOf(controllerPos.subtract(worldPosition)) + 1;
    }

    public List<BlockPos> getLinkedControllers() {
        // Offsets are turned back into world positions; the returned list is a fresh unmodifiable
        // one.
        return controllerOffsets.stream().map(worldPosition::offset).toList();
    }

    public List<BlockPos> getLinkedFlapBearings() {
        return flapOffsets.stream().map(worldPosition::offset).toList();
    }

    @Override
    public boolean hasReciprocalControllerAt(BlockPos controllerPos) {
        // Needs both sides: listed here, and the block entity at that position reporting this
        // computer as its link.
        return getControllerIndex(controllerPos) > 0 && level != null
                && level.getBlockEntity(controllerPos) instanceof WrenchContributor controller
                && controller.isLinkedTo(worldPosition);
    }

    @Override
    public void removeControllerAt(BlockPos controllerPos) {
        // Only an actual removal bumps the epoch, saves and resyncs.
        if (controllerOffsets.remove(controllerPos.subtract(worldPosition))) {
            topologyChanged();
            setChanged();
            sendData();
        }
    }

    @Override
    public void removeFlapBearingAt(BlockPos flapPos) {
        // Unlike controllers, dropping a flap bumps no epoch and sends no update.
        flapOffsets.remove(flapPos.subtract(worldPosition));
    }

    @Override
    public boolean hasFlapBearingAt(BlockPos flapPos) {
        return flapOffsets.contains(flapPos.subtract(worldPosition));
    }

    /**
     * Every broker call goes through here or withLeases, holding the broker's monitor for the
     * whole call.
     */
    private <T> T leases(Function<NavigationLeaseBroker, T> call) {
        synchronized (leaseBroker) {
            return call.apply(leaseBroker);
        }
    }

    private void withLeases(Consumer<NavigationLeaseBroker> call) {
        synchronized (leaseBroker) {
            call.accept(leaseBroker);
        }
    }

    private void topologyChanged() {
        // The epoch is incremented first, then handed to the broker under the lock.
        topologyEpoch++;
        withLeases(broker -> broker.advanceTopology(topologyEpoch, System.nanoTime()));
    }

    private boolean sameBody(BlockPos pos) {
        // Compares the sub-level containing the position, by reference, with the computer's own
        // body.
        return level != null && Sable.HELPER.getContaining(level, pos) == body();
    }

    /**
     * Finds the thrusters and free flap bearings on this body near the computer, and drops
     * controllers that are gone or now follow another computer. Unloaded chunks are left alone.
     */
    void refreshLinks() {
        if (level == null || level.isClientSide) return;
        SubLevel body = body();
        List<BlockPos> thrusters = new ArrayList<>();
        List<BlockPos> flaps = new ArrayList<>();
        List<BlockPos> sails = new ArrayList<>();
        // Walks the chunk columns overlapping the square of ±16 blocks; >> 4 floors even for
        // negative coordinates, so x = -3 falls in chunk -1.
        for (int cx = (worldPosition.getX() - SCAN_RADIUS) >> 4; cx <= (worldPosition.getX() + SCAN_RADIUS) >> 4;
                cx++) {
            for (int cz = (worldPosition.getZ() - SCAN_RADIUS) >> 4; cz <= (worldPosition.getZ() + SCAN_RADIUS) >> 4;
                    cz++) {
                // Only the column matters for the chunk test, so the computer's own height serves
                // as the corner's y.
                BlockPos corner = new BlockPos(cx << 4, worldPosition.getY(), cz << 4);
                // Unloaded chunks are skipped, so the scan never asks for a chunk that is not
                // there.
                if (!level.hasChunkAt(corner)) continue;
                for (BlockEntity candidate : level.getChunkAt(corner).getBlockEntities().values()) {
                    BlockPos pos = candidate.getBlockPos();
                    // The chunk columns cover more than the cube, so each block entity is checked
                    // against the 16-block cube on every axis, and against the body.
                    if (candidate.isRemoved() || Math.abs(pos.getX() - worldPosition.getX()) > SCAN_RADIUS
                            || Math.abs(pos.getY() - worldPosition.getY()) > SCAN_RADIUS
                            || Math.abs(pos.getZ() - worldPosition.getZ()) > SCAN_RADIUS
                            || Sable.HELPER.getContaining(level, pos) != body) continue;
                    if (candidate instanceof IFCCThruster) thrusters.add(pos.subtract(worldPosition));
                    if (candidate instanceof IntegratedSailBlockEntity) sails.add(pos.subtract(worldPosition));
                    // A flap with no owner is claimed and listed; one already owned by this
                    // computer is listed; one owned by another computer is left out.
                    if (candidate instanceof IFCCFlapBearing flap && flap.isFCCFlapBearingSupported()) {
                        BlockPos owner = flap.getFCCFlapBearingLinkedComputerPos();
                        if (owner == null) flap.setFCCFlapBearingLinked(pos, worldPosition);
                        if (owner == null || owner.equals(worldPosition)) flaps.add(pos.subtract(worldPosition));
                    }
                }
            }
        }
        // retainAll then append keeps the surviving links in their old order and adds new ones at
        // the end.
        thrusterOffsets.retainAll(thrusters);
        for (BlockPos offset : thrusters) if (!thrusterOffsets.contains(offset)) thrusterOffsets.add(offset);
        flapOffsets.retainAll(flaps);
        for (BlockPos offset : flaps) if (!flapOffsets.contains(offset)) flapOffsets.add(offset);
        sailOffsets.retainAll(sails);
        for (BlockPos offset : sails) if (!sailOffsets.contains(offset)) sailOffsets.add(offset);
        // Iterates a copy because removeControllerAt changes the list; a controller in an unloaded
        // chunk is kept.
        for (BlockPos offset : List.copyOf(controllerOffsets)) {
            BlockPos pos = worldPosition.offset(offset);
            if (level.hasChunkAt(pos) && !(level.getBlockEntity(pos) instanceof WrenchContributor controller
                    && controller.isLinkedTo(worldPosition))) {
                removeControllerAt(pos);
            }
        }
    }

    public static void tick(Level level, BlockPos pos, BlockState state, FlightControlComputerBlockEntity computer) {
        computer.serverTick();
    }

    void serverTick() {
        if (level == null || level.isClientSide) return;
        long now = level.getGameTime();
        // The explicit first-scan test avoids now - MIN_VALUE, which would overflow.
        if (lastScanTick == Long.MIN_VALUE || now - lastScanTick >= SCAN_INTERVAL_TICKS) {
            lastScanTick = now;
            refreshLinks();
        }
        // Leases are expired on every server tick, not just on scan ticks.
        withLeases(broker -> broker.expireLeases(System.nanoTime()));
    }

    /** The computer goes: its controllers and flaps are set free and every lease ends. */
    @Override
    public void remove() {
        // Leases are revoked before the client check, so the broker is emptied on both sides.
        withLeases(broker -> broker.revokeAll(System.nanoTime()));
        if (level == null || level.isClientSide) return;
        for (BlockPos pos : getLinkedControllers()) {
            // Only controllers and flaps still pointing at this computer are cleared, so one
            // relinked elsewhere keeps its new link.
            if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof WrenchContributor controller
                    && controller.isLinkedTo(worldPosition)) controller.clearLinkedComputer();
        }
        for (BlockPos pos : getLinkedFlapBearings()) {
            if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof IFCCFlapBearing flap
                    && worldPosition.equals(flap.getFCCFlapBearingLinkedComputerPos())) {
                flap.setFCCFlapControlActive(false);
                flap.clearFCCFlapBearingLinked();
            }
        }
    }

    // ---------------------------------------------------------------- physics step

    /** Sable's physics step for the body holding the computer. */
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        // Steps of non-finite or near-zero length are skipped whole, step hooks included.
        if (level == null || level.isClientSide || !Double.isFinite(timeStep) || timeStep <= 1.0e-6) return;
        // The body is sampled on every accepted step, working or not.
        sampleVehicle(subLevel, handle, timeStep);
        // A null sample means nothing is allocated or applied this step.
        FlightPhysicsController.BodyStateOverride mass = CreativeMouseBodySample.capture(subLevel);
        if (working && mass != null) {
            List<IFCCThruster> thrusters = new ArrayList<>();
            List<Double> player = new ArrayList<>();
            // thrusters, player and slots stay index-aligned: entry i of each describes the same
            // block, which the command loop below relies on.
            List<FlightPhysicsController.Thruster> slots = resolveThrusters(mass.centerOfMass(), thrusters, player);
            playerThrusts = player.stream().mapToDouble(Double::doubleValue).toArray();
            // Self-tests run on this step's slots before the real allocation and command nothing.
            if (runAllTestsRequested) runSelfTests(mass, slots);
            double[] force = new double[3];
            double[] torque = new double[3];
            boolean apply;
            if (mode == MODE_DEBUG) {
                // Clamps the index into 0..5: 9 uses the last target, -1 the first.
                double[] target = DEBUG_UNIT_TARGETS[Math.max(0, Math.min(DEBUG_UNIT_TARGETS.length - 1,
                        debugTargetIndex))];
                unitDemand(mass, target, force, torque);
                apply = debugApplyForces;
            } else {
                collectDemand(subLevel, handle, timeStep, force, torque);
                // Adds an upward force equal to the weight, world up times m·g rotated into body
                // axes by the inverse orientation.
                if (considerGravity) {
                    Vector3d lift = subLevel.logicalPose().orientation().transformInverse(
                            new Vector3d(0.0, mass.mass() * GRAVITY, 0.0));
                    force[0] += lift.x;
                    force[1] += lift.y;
                    force[2] += lift.z;
                }
                apply = !workDryRun;
            }
            // Flaps and sails only join in work mode; debug mode allocates to the thrusters alone.
            List<Aero> aero = mode == MODE_WORK ? resolveAerodynamics() : List.of();
            // Must run before allocation: groundHold may add recovery force to force and still
            // return null, leaving the larger demand to the allocators below.
            AllocationResult result = mode == MODE_WORK ? groundHold(subLevel, handle, mass, slots, force) : null;
            boolean held = result != null;
            // A held step drops any flap plan and hands the flaps back.
            if (held) {
                lastAllocation = result;
                if (flapsCommanded) releaseFlaps();
            } else if (aero.isEmpty()) {
                result = allocate(slots, force, torque);
                lastAllocation = result;
                if (flapsCommanded) releaseFlaps();
            } else {
                result = coAllocate(subLevel, handle, mass, slots, aero, force, torque, timeStep, apply);
            }
            // Learning runs on the final demand even in a dry run; apply tells it whether the body
            // actually received that demand.
            if (mode == MODE_WORK) learnAxialAuthority(mass, slots, force, torque, apply);
            if (apply) {
                // Starts from the allocation's net wrench; what player-fired thrusters push by
                // themselves is taken out before the impulse.
                Vector3d linear = new Vector3d(result.actualForce());
                Vector3d angular = new Vector3d(result.actualTorque());
                // Every resolved thruster gets its commanded force, player-fired ones included,
                // since the plan aims them.
                for (int i = 0; i < thrusters.size(); i++) {
                    thrusters.get(i).commandFCCThrust(result.thrusterForces()[i]);
                    // A thruster the player fires pushes the body itself, with the force its tick fixed; the
                    // plan counts it, but for the ground hold, which leaves it out.
                    if (held || !(playerThrusts[i] > 0.0)) continue;
                    Vector3d thrust = new Vector3d(thrusters.get(i).getFCCFiredForce());
                    linear.sub(thrust);
                    // Arm from the centre of mass crossed with the fired force gives that
                    // thruster's torque: arm (0,0,2) with thrust (0,10,0) gives (-20,0,0).
                    angular.sub(new Vector3d(slots.get(i).arm()).cross(thrust));
                }
                // Force times step length gives the impulse, e.g. 1000 N over 0.05 s is 50 N·s.
                linear.mul(timeStep);
                angular.mul(timeStep);
                // Non-finite or negligible impulses are not applied.
                if (linear.isFinite() && angular.isFinite()
                        && linear.lengthSquared() + angular.lengthSquared() > 1.0e-18) {
                    handle.applyLinearAndAngularImpulse(linear, angular, true);
                }
            }
        } else if (flapsCommanded) {
            // Idle, or without a body sample, any flaps left under command are handed back.
            releaseFlaps();
        }
        // Step hooks run on every accepted step, working or not.
        FlightPhysicsController.runStepHooks(this, subLevel, handle, timeStep);
    }

    /**
     * Thrusters the player fires keep their thrust, aimed within their cones where it helps most
     * (PlayerThrustAllocation); the rest of the demand goes to the thrusters the computer drives.
     */
    private AllocationResult allocate(List<FlightPhysicsController.Thruster> slots, double[] force, double[] torque) {
        int n = slots.size();
        // Player thrusts are used only while they line up with this slot list; otherwise every
        // thruster counts as computer-driven.
        double[] player = playerThrusts.length == n ? playerThrusts : new double[n];
        // With no player thrust the whole demand goes straight to the allocator.
        if (Arrays.stream(player).noneMatch(thrust -> thrust > 0.0)) {
            return FlightPhysicsController.allocate(reversibleAllocator, slots, force, torque, allocationPriority,
                    solverIterations, supportAxis());
        }
        double[][] arms = slots.stream().map(slot -> slot.arm().clone()).toArray(double[][]::new);
        double[][] directions = slots.stream().map(slot -> slot.direction().clone()).toArray(double[][]::new);
        double[] capacities = slots.stream().mapToDouble(FlightPhysicsController.Thruster::capacity).toArray();
        double[] cones = slots.stream().mapToDouble(FlightPhysicsController.Thruster::halfAngleDeg).toArray();
        double[][] baselines = new double[n][3];
        double[] baseForce = new double[3];
        double[] baseTorque = new double[3];
        // freeze fills the baselines and the base wrench with the player thrusters' part; copies
        // are passed because the free slots are rebuilt from these arrays afterwards.
        PlayerThrustAllocation.freeze(arms, directions, capacities, cones, player, baselines, baseForce, baseTorque,
                force, torque, null);
        List<FlightPhysicsController.Thruster> free = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            FlightPhysicsController.Thruster slot = slots.get(i);
            // A slot stays reversible only if it was and still has positive capacity after freeze.
            free.add(new FlightPhysicsController.Thruster(arms[i], directions[i], capacities[i], cones[i],
                    slot.reversible() && capacities[i] > 0.0, slot.bypassReversalSwitchThreshold()));
        }
        double[] restForce = new double[3];
        double[] restTorque = new double[3];
        // The allocator only sees what the player thrust leaves: a demand of 100 N on z with 30 N
        // frozen there leaves 70 N.
        for (int k = 0; k < 3; k++) {
            restForce[k] = force[k] - baseForce[k];
            restTorque[k] = torque[k] - baseTorque[k];
        }
        AllocationResult rest = FlightPhysicsController.allocate(reversibleAllocator, free, restForce, restTorque,
                allocationPriority, solverIterations, supportAxis());
        double[][] forces = new double[n][3];
        double[] actualForce = new double[3];
        double[] actualTorque = new double[3];
        // Each thruster's force is its baseline plus its allocated part, so player-fired thrusters
        // report their whole force.
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < n; i++) forces[i][k] = rest.thrusterForces()[i][k] + baselines[i][k];
            actualForce[k] = rest.actualForce()[k] + baseForce[k];
            actualTorque[k] = rest.actualTorque()[k] + baseTorque[k];
        }
        // The target recorded is the full demand, not the remainder.
        return new AllocationResult(forces, actualForce, actualTorque, force.clone(), torque.clone());
    }

    /**
     * A navigation roll on the ground (low-speed or stop command) at low speed: the body is braked to
     * its commanded forward (body -Z) speed, or held at rest, by the thrust the computer drives alone
     * (GroundLowSpeedBraking). Short of a commanded speed, the recovery the ground's drag calls for
     * (GroundSpeedRecovery) is added to the demand's forward force and null returned, as it is off the
     * ground.
     */
    @Nullable
    private AllocationResult groundHold(ServerSubLevel subLevel, RigidBodyHandle handle,
            FlightPhysicsController.BodyStateOverride mass, List<FlightPhysicsController.Thruster> slots,
            double[] force) {
        Vector3d velocity = handle.getLinearVelocity(new Vector3d());
        // The effective frame is taken under the broker lock; its commands are read after the lock
        // is released.
        Map<NavigationControlDomain, NavigationControlCommand> commands = leases(broker -> broker.effectiveFrame())
                .commands();
        // Only a Direction command with ground low-speed or ground stop set starts a hold.
        boolean ground = commands.values().stream().anyMatch(command -> command
                instanceof NavigationControlCommand.Direction direction
                && (direction.groundLowSpeed() || direction.groundStop()));
        // In every other case the recovery resets and the demand is left to normal allocation; the
        // mass test written as !(mass > 0) also catches NaN.
        if (!ground || !GroundLowSpeedBraking.lowSpeedMotion(velocity) || !(mass.mass() > 0.0)) {
            groundRecovery.reset();
            return null;
        }
        Map<NavigationControlDomain.SemanticAxis, NavigationControlCommand.Axis> axes =
                new EnumMap<>(NavigationControlDomain.SemanticAxis.class);
        for (var entry : commands.entrySet()) {
            if (entry.getKey() instanceof NavigationControlDomain.Axis axis
                    && entry.getValue() instanceof NavigationControlCommand.Axis command) {
                axes.put(axis.semanticAxis(), command);
            }
        }
        double[] target = new double[3];
        GroundSpeedRecovery.acceptVelocityTargets(target, axes);
        // Body forward is -Z, so forward speeds are negated z components: a body-frame velocity z
        // of -3 is 3 m/s ahead.
        double targetSpeed = -target[2];
        double speed = -subLevel.logicalPose().orientation().transformInverse(velocity).z;
        AllocationResult last = lastAllocation;
        // Tells the recovery the forward acceleration delivered last step, last forward force over
        // mass; zero before any allocation.
        groundRecovery.delivered(last == null ? 0.0 : -last.actualForce()[2] / mass.mass());
        double recovery = groundRecovery.request(subLevel.getUniqueId(), physicsTimeSeconds, targetSpeed, speed,
                GROUND_RESPONSE_SECONDS, axialAcceleration, axialBraking, true);
        // Request = mass × (speed error / 0.25 s + recovery): 1000 kg at 3 m/s against a 5 m/s
        // target with no recovery asks 8000 N forward.
        double request = mass.mass() * ((targetSpeed - speed) / GROUND_RESPONSE_SECONDS + recovery);
        // Short of a positive target the request is added as forward force, hence the minus on z,
        // and normal allocation carries on.
        if (request > 0.0 && targetSpeed > 0.0) {
            force[2] -= request;
            return null;
        }
        // Otherwise the body is braked to its target or held at rest by computer-driven thrusters
        // alone; a reversible one appears as a forward and a reverse side.
        int n = slots.size();
        double[] player = playerThrusts.length == n ? playerThrusts : new double[n];
        List<ThrustSlot> sides = new ArrayList<>();
        List<double[]> arms = new ArrayList<>();
        List<double[]> directions = new ArrayList<>();
        List<Double> maxima = new ArrayList<>();
        List<Double> cones = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            FlightPhysicsController.Thruster slot = slots.get(i);
            // Player-fired thrusters are left out of the hold, which is why the step does not
            // subtract their force when held.
            if (player[i] > 0.0) continue;
            for (int side = 0; side < (slot.reversible() ? 2 : 1); side++) {
                double sign = side == 0 ? 1.0 : -1.0;
                sides.add(new ThrustSlot(i, side == 1, slot.bypassReversalSwitchThreshold()));
                arms.add(slot.arm().clone());
                directions.add(new double[]{sign * slot.direction()[0], sign * slot.direction()[1],
                        sign * slot.direction()[2]});
                maxima.add(slot.capacity());
                cones.add(slot.halfAngleDeg());
            }
        }
        boolean[] engines = new boolean[sides.size()];
        Arrays.fill(engines, true);
        // The braking goal is the request along body forward (0,0,-1); every side may act as an
        // engine.
        AllocationResult brake = GroundLowSpeedBraking.allocate(arms.toArray(new double[0][]),
                directions.toArray(new double[0][]), maxima.stream().mapToDouble(Double::doubleValue).toArray(),
                cones.stream().mapToDouble(Double::doubleValue).toArray(), engines, sides, new Vector3d(0, 0, -1),
                request, reversibleAllocator, n);
        double[][] perThruster = new double[n][3];
        // Folds each side's force back onto its thruster, so a reversible thruster's two sides sum
        // into one vector.
        for (int s = 0; s < sides.size(); s++) {
            for (int k = 0; k < 3; k++) perThruster[sides.get(s).linkedIndex()][k] += brake.thrusterForces()[s][k];
        }
        return new AllocationResult(perThruster, brake.actualForce(), brake.actualTorque(), brake.targetForce(),
                brake.targetTorque());
    }

    /** A fixed wing keeps the lift axis (body up, across body forward -Z) apart from the rest. */
    @Nullable
    private Vector3d supportAxis() {
        return airframeMode == FccAirframeMode.FIXED_WING
                ? FixedWingAllocationPolicy.supportAxis(new Vector3d(0, 1, 0), new Vector3d(0, 0, -1), false)
                : null;
    }

    /** One modelled effector: a linked flap bearing (steered or only predicted) or an integrated sail. */
    private record Aero(SymmetricSailFlapAllocation.Effector effector, @Nullable IFCCFlapBearing flap,
            @Nullable IntegratedSailBlockEntity sail, boolean steered) {
    }

    /**
     * The flaps and sails the step models, in the body's plot frame. A flap the computer may not
     * steer now is let go, and still modelled at its own target when it asks for that.
     */
    private List<Aero> resolveAerodynamics() {
        List<Aero> result = new ArrayList<>();
        for (BlockPos offset : flapOffsets) {
            BlockPos pos = worldPosition.offset(offset);
            // Only assembled flaps in loaded chunks count.
            if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof IFCCFlapBearing flap)
                    || !flap.isFCCFlapBearingAssembled()) continue;
            boolean steered = flap.supportsFCCFlapAngleControl() && flap.isFCCFlapRotationControlAvailable();
            // A flap that cannot be steered now is released on every step, even while it is still
            // modelled.
            if (!steered) flap.setFCCFlapControlActive(false);
            if (!steered && !flap.predictsFCCFlapWhenUnavailable()) continue;
            IFCCFlapBearing.FlapGeometry geometry = flap.sampleFCCFlapGeometry(1.0);
            // An unsteered flap gets a zero-width range at its native target, so no plan can move
            // it.
            double min = steered ? flap.getFCCFlapMinTargetAngleDeg() : flap.getFCCFlapNativeTargetAngleDeg();
            double max = steered ? flap.getFCCFlapMaxTargetAngleDeg() : min;
            List<SymmetricSailFlapAllocation.Surface> surfaces = geometry.surfaces().stream()
                    .map(surface -> new SymmetricSailFlapAllocation.Surface(vector(surface.center()),
                            vector(surface.normal()), surface.area(), null, null, null)).toList();
            result.add(new Aero(new SymmetricSailFlapAllocation.Effector(geometry.angleDeg(), min, max,
                    vector(geometry.rotationAxis()), vector(geometry.anchor()), surfaces,
                    flap.hasFCCInstantFlapAngleResponse()), flap, null, steered));
        }
        for (BlockPos offset : sailOffsets) {
            BlockPos pos = worldPosition.offset(offset);
            if (!level.hasChunkAt(pos)
                    || !(level.getBlockEntity(pos) instanceof IntegratedSailBlockEntity sail)) continue;
            Direction normal = sail.getNormal();
            // The sail is modelled at its block centre with its face normal and unit area, and
            // marked unsteered so command only sets its coefficient.
            Vector3d center = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            // A sail block turns on no hinge: an effector fixed at 0 degrees.
            result.add(new Aero(new SymmetricSailFlapAllocation.Effector(0.0, 0.0, 0.0, new Vector3d(), center,
                    List.of(new SymmetricSailFlapAllocation.Surface(center,
                            new Vector3d(normal.getStepX(), normal.getStepY(), normal.getStepZ()), 1.0, null,
                            new IntegratedFlapAerodynamics(pos.asLong(), sail.getTier(), sail.getMode()), null)),
                    true), null, sail, false));
        }
        return result;
    }

    private static Vector3d vector(Vec3 v) {
        return new Vector3d(v.x, v.y, v.z);
    }

    /**
     * Plans the flaps (once per planning period, within reach of their current angles) and the sail
     * coefficients together with the thrusters, and commands the flaps and sails when applying. The
     * last allocation holds the thrusters' forces and the net wrench with the flaps' predicted part;
     * the returned result is the thrusters' alone.
     */
    private AllocationResult coAllocate(ServerSubLevel subLevel, RigidBodyHandle handle,
            FlightPhysicsController.BodyStateOverride mass, List<FlightPhysicsController.Thruster> slots,
            List<Aero> aero, double[] force, double[] torque, double dt, boolean apply) {
        int n = slots.size();
        double[][] arms = slots.stream().map(slot -> slot.arm().clone()).toArray(double[][]::new);
        boolean[] engineSlots = new boolean[n];
        Arrays.fill(engineSlots, true);
        // Body velocities are rotated into body axes to match the plot-frame effectors.
        Quaterniond orientation = new Quaterniond(subLevel.logicalPose().orientation());
        Vector3d center = mass.centerOfMass();
        NativeBodyFlapModel.Body body = new NativeBodyFlapModel.Body("body",
                orientation.transformInverse(handle.getLinearVelocity(new Vector3d())),
                orientation.transformInverse(handle.getAngularVelocity(new Vector3d())), center, center,
                mass.inertiaTensor(), mass.mass());
        // Each sail's current coefficient, keyed by packed block position, for the sampler's
        // integratedCoefficient.
        Map<Long, Double> sailCoefficients = new HashMap<>();
        for (Aero entry : aero) {
            if (entry.sail() != null) sailCoefficients.put(entry.sail().getBlockPos().asLong(),
                    entry.sail().getFCCSailCoefficient());
        }
        SymmetricSailFlapAllocation.PressureSampler air = air(subLevel, sailCoefficients);
        // One model predicts the flaps' and sails' wrench for any set of angles; the predictor and
        // planner below both go through it.
        NativeBodyFlapModel model = new NativeBodyFlapModel(aero.stream().map(Aero::effector).toList(),
                List.of(body), new int[aero.size()], new int[n], center, dt, arms, new boolean[n], new boolean[n],
                air);
        // Thruster solves go through allocate, so player thrust still counts inside the joint
        // plan.
        JointAerodynamicAllocation.ActuatorSolver engines = (f, t) -> allocate(slots, f, t);
        Function<double[], SymmetricSailFlapAllocation.Wrench> predictor =
                angles -> model.predict(angles, new double[n][3]);
        Vector3d supportAxis = supportAxis();
        // Safety limits take world up in body axes, body forward and the body's weight; a fixed
        // wing also gets lift-axis priority.
        FlapWrenchSafety.Limits limits = new FlapWrenchSafety.Limits(orientation.transformInverse(
                new Vector3d(0, 1, 0)), new Vector3d(0, 0, -1), mass.mass() * GRAVITY);
        if (supportAxis != null) limits = limits.withSupportPriority(supportAxis);

        // A change in effector count, including after releaseFlaps emptied the targets, restarts
        // the schedule and forces a new plan.
        boolean topologyChanged = flapTargets.length != aero.size();
        if (topologyChanged) flapSchedule.reset();
        JointAerodynamicAllocation.Evaluation evaluation;
        // Between plans the kept targets are only re-evaluated with a fresh thruster solve.
        if (flapSchedule.advance(dt, torque, topologyChanged)) {
            double horizon = flapSchedule.consume(torque);
            double[] rates = new double[aero.size()];
            // Every flap gets the same slew rate, which with the horizon bounds how far each
            // target may move from its current angle.
            Arrays.fill(rates, FlapPlanningSchedule.RATE_DEGREES_PER_SECOND);
            JointAerodynamicAllocation.Result plan = ReachableFlapPlanning.solve(force, torque,
                    model.currentAngles(), preferredAngles(aero, mass, body.velocity(), torque, air),
                    model.minimumAngles(), model.maximumAngles(),
                    rates, horizon, engineSlots, predictor, engines, limits, 0);
            evaluation = new JointAerodynamicAllocation.Evaluation(plan.flaps(), plan.actuators(), plan.error(),
                    plan.engineEffort());
            // The plan's targets are kept as a copy and reused until the next plan.
            flapTargets = plan.flaps().targetAnglesDeg().clone();
        } else {
            evaluation = JointAerodynamicAllocation.evaluate(force, torque, flapTargets, engineSlots, predictor,
                    engines);
        }
        double[] coefficients = null;
        // With sails in the model their coefficients are solved on top of the flap targets, and
        // the sails' evaluation replaces the flaps' one.
        if (!model.sailControls().isEmpty()) {
            AssembledSailAllocation.Result sails = model.allocateSails(force, torque, flapTargets, engineSlots,
                    new double[n][3], (f, t, correction) -> {
                        // The thrusters are asked for the demand minus the predicted flap wrench.
                        SymmetricSailFlapAllocation.Wrench flaps = correction.predict(new double[n][3]);
                        return engines.solve(new double[]{f[0] - flaps.force().x, f[1] - flaps.force().y,
                                f[2] - flaps.force().z}, new double[]{t[0] - flaps.torque().x,
                                t[1] - flaps.torque().y, t[2] - flaps.torque().z});
                    }, false, allocationPriority == AllocationPriority.TORQUE_PRIORITY, supportAxis);
            evaluation = sails.evaluation();
            coefficients = sails.coefficients();
        }
        // The net result, thrusters plus predicted flap wrench, feeds the schedule and becomes
        // lastAllocation.
        AllocationResult net = FlapWrenchSafety.composed(evaluation, force, torque);
        flapSchedule.observe(net);
        lastAllocation = net;
        // A dry run still plans but hands any commanded flaps back.
        if (apply) command(aero, model.sailControls(), coefficients);
        else if (flapsCommanded) releaseFlaps();
        // Only the thrusters' part is returned, since the flaps and sails make their own force.
        return evaluation.actuators();
    }

    /**
     * The angles a plan is drawn towards: neutral, or for a fixed wing moving forward its level trim
     * at that speed, with the sails as wings and the engines as navigation sees them.
     */
    private double[] preferredAngles(List<Aero> aero, FlightPhysicsController.BodyStateOverride mass,
            Vector3d velocity, double[] torque, SymmetricSailFlapAllocation.PressureSampler air) {
        // Zero, the neutral angle, for every effector unless a trim applies.
        double[] preferred = new double[aero.size()];
        double speed = -velocity.z;
        // Forward speed of 1 m/s or less, or NaN, keeps everything neutral.
        if (airframeMode != FccAirframeMode.FIXED_WING || !(speed > 1.0)) return preferred;
        Vector3d forward = new Vector3d(0, 0, -1);
        TrimModel model = trimModel(aero, mass.centerOfMass(), air);
        // The trim is asked for controls at this speed that hold the demanded torque; a null
        // answer leaves everything neutral.
        double[] controls = new FixedWingLevelTrim(model.wings(), model.ranges(), model.flaps(),
                new FixedWingPerformance.PassiveModel(PassiveSailPredictor.NONE, forward), forward,
                mass.mass() * GRAVITY, mass.mass(), getNavigationThrustSnapshot(vehicleState), Set.of(), 0.0, List.of())
                .controls(speed, new Vector3d(torque[0], torque[1], torque[2]));
        // Flaps come first among the effectors, as in the trim's controls after the wings.
        for (int i = 0; controls != null && i < model.ranges().size(); i++) {
            // The trim lists wings first, so flap i sits after them; flaps precede sails in aero,
            // and the sails keep 0.
            preferred[i] = controls[model.wings().size() + i];
        }
        return preferred;
    }

    /**
     * What the level trim reads of the body, flying along body -Z: the sails as wings and the flaps
     * with their ranges, about the centre of mass; effectors name each with what the trim reads of it.
     */
    private record TrimModel(List<FixedWingPerformance.Wing> wings, List<FixedWingPerformance.AngleRange> ranges,
            FixedWingPerformance.FlapModel flaps, List<String> effectors) {
    }

    /**
     * Flaps and sails are split in aero order, flaps keeping their ranges, sails becoming wings at
     * their offset from the centre of mass.
     */
    private static TrimModel trimModel(List<Aero> aero, Vector3d center,
            SymmetricSailFlapAllocation.PressureSampler air) {
        List<SymmetricSailFlapAllocation.Effector> flaps = new ArrayList<>();
        List<FixedWingPerformance.AngleRange> ranges = new ArrayList<>();
        List<FixedWingPerformance.Wing> wings = new ArrayList<>();
        List<String> effectors = new ArrayList<>();
        for (Aero entry : aero) {
            SymmetricSailFlapAllocation.Effector effector = entry.effector();
            Vector3d point = effector.rotationAnchor();
            if (entry.sail() == null) {
                flaps.add(effector);
                ranges.add(new FixedWingPerformance.AngleRange(effector.minAngleDeg(), effector.maxAngleDeg()));
                // The strings carry position, range, tier and mode, so a change to any effector
                // changes the trim reference key.
                effectors.add("flap " + point + " " + effector.minAngleDeg() + " " + effector.maxAngleDeg());
            } else {
                wings.add(new FixedWingPerformance.Wing(new Vector3d(point).sub(center),
                        effector.surfaces().getFirst().normal(), air.integratedDensity(point.x, point.y, point.z),
                        entry.sail().getTier(), entry.sail().getMode()));
                effectors.add("sail " + point + " " + entry.sail().getTier() + " " + entry.sail().getMode());
            }
        }
        Vector3d forward = new Vector3d(0, 0, -1);
        return new TrimModel(wings, ranges, new FixedWingPerformance.FlapModel(flaps, forward, center, center, air),
                effectors);
    }

    /** Still air at the body's place, its density falling with the height in the world. */
    private SymmetricSailFlapAllocation.PressureSampler air(SubLevel subLevel, Map<Long, Double> sails) {
        int seaLevel = level.getSeaLevel();
        return new SymmetricSailFlapAllocation.PressureSampler() {
            @Override
            public double getPressure(double x, double y, double z) {
                // The point is taken through the body's pose to its world height, and density
                // follows from that and sea level.
                return IntegratedSailAerodynamics.density(
                        subLevel.logicalPose().transformPosition(new Vector3d(x, y, z)).y, seaLevel);
            }

            @Override
            public double integratedDensity(double x, double y, double z) {
                return getPressure(x, y, z);
            }

            @Override
            public double integratedCoefficient(IntegratedFlapAerodynamics sail) {
                // A sail missing from the map counts at 1.0, which is what the takeoff trim gets
                // by passing an empty map.
                return sails.getOrDefault(sail.localPos(), 1.0);
            }

            @Override
            public Vector3d relativeVelocity(Vector3d point, Vector3d velocity) {
                // Still air: the flow relative to a point is just the point's own velocity.
                return new Vector3d(velocity);
            }
        };
    }

    /** Steers the flaps to the planned angles and gives each sail, or each flap's sails, its coefficient. */
    private void command(List<Aero> aero, List<NativeBodyFlapModel.SailControl> sailControls,
            @Nullable double[] coefficients) {
        // One map per effector collects the coefficients of sails assembled on that flap.
        List<Map<Long, Double>> flapSails = new ArrayList<>();
        for (int i = 0; i < aero.size(); i++) flapSails.add(new HashMap<>());
        // sailControls and coefficients share indexing; each control names its effector's index in
        // aero.
        for (int i = 0; coefficients != null && i < sailControls.size(); i++) {
            NativeBodyFlapModel.SailControl control = sailControls.get(i);
            IntegratedSailBlockEntity sail = aero.get(control.effector()).sail();
            if (sail != null) sail.commandFCCSailCoefficient(coefficients[i]);
            else flapSails.get(control.effector()).put(control.localPos(), coefficients[i]);
        }
        for (int i = 0; i < aero.size(); i++) {
            Aero entry = aero.get(i);
            // Sails and unsteered flaps get no target; only steered flaps are taken under control.
            if (entry.flap() == null || !entry.steered()) continue;
            entry.flap().setFCCFlapTargetAngleDeg(flapTargets[i]);
            entry.flap().setFCCFlapControlActive(true);
            if (!flapSails.get(i).isEmpty()) entry.flap().setFCCAssembledSailCoefficients(flapSails.get(i));
            // Set only when at least one flap was commanded.
            flapsCommanded = true;
        }
    }

    /** Hands the linked flaps back to their own control. */
    private void releaseFlaps() {
        flapsCommanded = false;
        // Emptying the targets makes the next co-allocation treat the effectors as changed and
        // plan afresh.
        flapTargets = new double[0];
        for (BlockPos pos : getLinkedFlapBearings()) {
            if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof IFCCFlapBearing flap) {
                flap.setFCCFlapControlActive(false);
            }
        }
    }

    /** The target as force and torque: mass times the acceleration rows, inertia times the angular rows. */
    private static void unitDemand(FlightPhysicsController.BodyStateOverride mass, double[] target, double[] force,
            double[] torque) {
        // Target {0,0,0,0,1,0} on a body with diagonal inertia (2,5,3) gives torque (0,5,0) and
        // zero force.
        Vector3d angular = new Matrix3d(mass.inertiaTensor()).transform(new Vector3d(target[3], target[4], target[5]));
        for (int k = 0; k < 3; k++) force[k] = mass.mass() * target[k];
        torque[0] = angular.x;
        torque[1] = angular.y;
        torque[2] = angular.z;
    }

    /** Allocates every unit target without commanding anything and records how close each came. */
    private void runSelfTests(FlightPhysicsController.BodyStateOverride mass,
            List<FlightPhysicsController.Thruster> slots) {
        // The request is cleared first, so each request runs the tests once.
        runAllTestsRequested = false;
        selfTestsPassed = 0;
        for (int i = 0; i < DEBUG_UNIT_TARGETS.length; i++) {
            double[] force = new double[3];
            double[] torque = new double[3];
            unitDemand(mass, DEBUG_UNIT_TARGETS[i], force, torque);
            // Uses the same allocate as the work step, with this step's player thrusts.
            AllocationResult result = allocate(slots, force, torque);
            double forceError = AllocationPriority.error(result.actualForce(), force);
            double torqueError = AllocationPriority.error(result.actualTorque(), torque);
            if (forceError <= AllocationPriority.forceTolerance(force)
                    && torqueError <= AllocationPriority.torqueTolerance(torque)) {
                selfTestsPassed++;
            }
        }
        // The flag and the count are saved and sent to clients.
        allTestsRan = true;
        setChanged();
        sendData();
    }

    /** Thrusters the computer may drive now, in body axes about the centre of mass. */
    private List<FlightPhysicsController.Thruster> resolveThrusters(Vector3d centerOfMass,
            List<IFCCThruster> resolved) {
        // Without a player list only thrusters the computer drives are returned.
        return resolveThrusters(centerOfMass, resolved, null);
    }

    /**
     * With a player list, thrusters the player fires themselves come too, their player thrust in the
     * list (zero for the rest); the computer only aims them.
     */
    private List<FlightPhysicsController.Thruster> resolveThrusters(Vector3d centerOfMass, List<IFCCThruster> resolved,
            @Nullable List<Double> player) {
        List<FlightPhysicsController.Thruster> slots = new ArrayList<>();
        for (BlockPos offset : thrusterOffsets) {
            BlockPos pos = worldPosition.offset(offset);
            if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof IFCCThruster thruster)) continue;
            boolean driven = thruster.isFCCControlAvailable();
            // A thruster's player thrust is read only when the computer cannot drive it and a
            // player list is given.
            double fixed = driven || player == null ? 0.0 : thruster.getFCCPlayerThrust();
            // Neither driven nor fired by the player: skipped.
            if (!driven && !(fixed > 0.0)) continue;
            // A player-fired thruster's capacity is its player thrust, so the allocator can aim it
            // but not change its strength.
            double capacity = driven ? thruster.getFCCThrustCapacity() : fixed;
            double[] axis = thruster.getFCCThrustAxis();
            // Negative or NaN capacity or a malformed axis skips the thruster before anything is
            // added, keeping resolved, player and slots aligned.
            if (!(capacity >= 0.0) || axis == null || axis.length < 3) continue;
            resolved.add(thruster);
            if (player != null) player.add(fixed);
            // The arm runs from the centre of mass to the block centre; player-fired thrusters are
            // never reversible.
            slots.add(new FlightPhysicsController.Thruster(
                    new double[]{pos.getX() + 0.5 - centerOfMass.x, pos.getY() + 0.5 - centerOfMass.y,
                            pos.getZ() + 0.5 - centerOfMass.z},
                    axis.clone(), capacity, thruster.getFCCThrustHalfAngleDeg(),
                    driven && thruster.supportsFCCReverseConfig() && thruster.isFCCReverseAllowed(),
                    thruster instanceof AeronauticsPropellerFCCThruster propeller
                            && propeller.bypassesFCCReversalSwitchThreshold()));
        }
        return slots;
    }

    /**
     * Adds up the linked controllers' wrench. A controller that a navigation lease commands
     * contributes through its navigation port with the commands meant for it; the rest as usual.
     */
    private void collectDemand(ServerSubLevel subLevel, RigidBodyHandle handle, double dt, double[] force,
            double[] torque) {
        // Without publications commands stays null and every controller contributes as usual.
        Map<NavigationControlDomain, NavigationControlCommand> commands = null;
        long generation = 0L;
        UUID planning = NavigationControllerCommandView.NO_SOURCE_BOOT_NONCE;
        NavigationEffectiveCommandFrame frame = leases(broker -> broker.effectiveFrame());
        if (!frame.publications().isEmpty()) {
            commands = frame.commands();
            // Generation and planning session are taken from the first publication only.
            NavigationEffectiveCommandFrame.Publication first = frame.publications().getFirst();
            generation = first.token().id();
            planning = first.identity().planningSession();
        }
        for (int i = 0; i < controllerOffsets.size(); i++) {
            BlockPos pos = worldPosition.offset(controllerOffsets.get(i));
            if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof WrenchContributor controller)
                    || !controller.isLinkedTo(worldPosition)) continue;
            // Index i + 1 is the 1-based controller index that domains carry.
            NavigationControllerCommandView view = controller instanceof NavigationControllerPort port
                    && commands != null ? viewFor(i + 1, port, commands, generation, planning) : null;
            if (view != null) {
                NavigationPortResult result = ((NavigationControllerPort) controller).contributeNavigationWrench(
                        view, subLevel, handle, dt, force, torque);
                // A port's commit runs only when its result is accepted and carries one.
                if (result.status() == NavigationPortResult.Status.ACCEPTED && result.commit() != null) {
                    result.commit().run();
                }
            } else {
                // Controllers with no commands for them contribute as they would without
                // navigation.
                controller.contributeWrench(subLevel, handle, dt, force, torque);
            }
        }
    }

    /** The commands addressed to this controller index and incarnation, or null when there are none. */
    @Nullable
    private NavigationControllerCommandView viewFor(int index, NavigationControllerPort port,
            Map<NavigationControlDomain, NavigationControlCommand> commands, long generation, UUID planning) {
        UUID incarnation = port.navigationNodeIncarnation();
        NavigationControlCommand.Participation participation = NavigationControlCommand.Participation.INHERIT;
        NavigationControlCommand.Direction direction = NavigationControlCommand.Direction.INHERIT;
        Map<NavigationControlDomain.SemanticAxis, NavigationControlCommand.Axis> targets =
                new EnumMap<>(NavigationControlDomain.SemanticAxis.class);
        boolean any = false;
        for (var entry : commands.entrySet()) {
            NavigationControlDomain domain = entry.getKey();
            // Commands for another controller index or another node incarnation are ignored.
            if (domain.controllerIndex() != index || !domain.nodeIncarnation().equals(incarnation)) continue;
            any = true;
            // Unset participation or direction stays INHERIT.
            if (entry.getValue() instanceof NavigationControlCommand.Participation p) participation = p;
            else if (entry.getValue() instanceof NavigationControlCommand.Direction d) direction = d;
            else if (entry.getValue() instanceof NavigationControlCommand.Axis a
                    && domain instanceof NavigationControlDomain.Axis axis) targets.put(axis.semanticAxis(), a);
        }
        // Null when nothing matched, so the controller falls back to its plain contribution;
        // bootNonce ties the view to this loaded computer.
        return any ? new NavigationControllerCommandView(incarnation, port.navigationLocalAuthorityRevision(),
                participation, direction, targets, generation, bootNonce, planning) : null;
    }

    // ---------------------------------------------------------------- navigation

    @Override
    public NavigationThrustSnapshot getNavigationThrustSnapshot(NavigationVehicleStateSnapshot vehicle) {
        // Without a level there is no snapshot at all.
        if (level == null) return null;
        FlightPhysicsController.BodyStateOverride mass = body() == null ? null
                : CreativeMouseBodySample.capture(body());
        if (mass == null) return new NavigationThrustSnapshot(false, false, vehicle, List.of());
        List<NavigationThrustSnapshot.Thruster> thrusters = new ArrayList<>();
        // Only thrusters the computer drives are listed here; player-fired ones are left out.
        List<FlightPhysicsController.Thruster> slots = resolveThrusters(mass.centerOfMass(), new ArrayList<>());
        for (int i = 0; i < slots.size(); i++) {
            FlightPhysicsController.Thruster slot = slots.get(i);
            // A reversible engine shows as two thrusters of one linked index, the second pushing back.
            for (int side = 0; side < (slot.reversible() ? 2 : 1); side++) {
                double sign = side == 0 ? 1.0 : -1.0;
                thrusters.add(new NavigationThrustSnapshot.Thruster(i, slot.arm()[0], slot.arm()[1], slot.arm()[2],
                        sign * slot.direction()[0], sign * slot.direction()[1], sign * slot.direction()[2],
                        slot.capacity(), slot.halfAngleDeg(), side == 1, null, slot.bypassReversalSwitchThreshold()));
            }
        }
        // Available only when at least one thruster side was listed.
        return new NavigationThrustSnapshot(!thrusters.isEmpty(), false, vehicle, thrusters);
    }

    /**
     * Null unless the computer flies its body as a fixed wing; its takeoff speeds are ready only
     * when the body's wings and flaps trim level flight.
     */
    @Override
    public FixedWingGuidance.Settings getFixedWingNavigationSettings() {
        if (airframeMode != FccAirframeMode.FIXED_WING) return null;
        // Gives no direct-orbit limits; the axial budget is the learned one or the thrust
        // estimate.
        return fixedWingSettings(takeoffEstimate(), climbDegrees, takeoffHeight, approachHeight, glideDegrees,
                stabilizationDistance, null, landingPitchDegrees, axialBudget(),
                new FixedWingAxialDemand(axialAcceleration, axialBraking));
    }

    /** A computer's fixed-wing page as guidance settings, the rest at what no computer here measures. */
    static FixedWingGuidance.Settings fixedWingSettings(FixedWingPerformance.Estimate takeoff, int climbDegrees,
            int takeoffHeight, int approachHeight, int glideDegrees, int stabilizationDistance,
            CreativeOrbitGuidance.Limits directOrbit, int landingPitchDegrees, FixedWingAxialBudget.Limits axial,
            FixedWingAxialDemand demand) {
        // Estimates no computer here measures are passed as unavailable.
        return new FixedWingGuidance.Settings(takeoff, GRAVITY, 30.0,
                climbDegrees, takeoffHeight, approachHeight, glideDegrees, stabilizationDistance,
                FixedWingManeuverModel.Estimate.unavailable(), FixedWingManeuverEnvelope.Limits.DEFAULT,
                directOrbit, 10.0, landingPitchDegrees, FixedWingStoppingDistance.Estimate.unavailable(),
                FixedWingExecutionBudget.Limits.UNAVAILABLE, axial, demand, FixedWingPitchTrim.Bias.UNAVAILABLE);
    }

    /**
     * The learned axial authority once a fixed-wing work step has probed it; until then what the
     * thrusters can add to and take from the forward (-Z) speed at full thrust, per unit mass.
     */
    private FixedWingAxialBudget.Limits axialBudget() {
        // Read once so a write from the physics step cannot change it between the check and the
        // return.
        FixedWingAxialBudget.Limits learned = learnedAxial;
        if (learned != null) return learned;
        FlightPhysicsController.BodyStateOverride mass = body() == null ? null
                : CreativeMouseBodySample.capture(body());
        if (mass == null || !(mass.mass() > 0.0)) return FixedWingAxialBudget.Limits.UNAVAILABLE;
        double ahead = 0.0;
        double back = 0.0;
        for (FlightPhysicsController.Thruster thruster : resolveThrusters(mass.centerOfMass(), new ArrayList<>())) {
            // Only the forward share counts: a thruster pointing (0,0,-1) at 500 N adds 500 ahead,
            // one at 45° to it about 354.
            ahead += thruster.capacity() * Math.max(0.0, -thruster.direction()[2]);
            back += thruster.capacity() * Math.max(0.0, thruster.direction()[2]);
        }
        // Divided by mass to give m/s²: 500 N ahead on 250 kg gives 2.
        return new FixedWingAxialBudget.Limits(true, ahead / mass.mass(), back / mass.mass());
    }

    /**
     * Learns the fixed wing's axial authority in a work step: the probe finds the forward (-Z)
     * acceleration and braking the thrusters give while holding the rest of the demand, and the
     * body's response to the demand it was given confirms or cuts it. A braking budget that
     * collapses is logged with its trials.
     */
    private void learnAxialAuthority(FlightPhysicsController.BodyStateOverride mass,
            List<FlightPhysicsController.Thruster> slots, double[] force, double[] torque, boolean applied) {
        // Leaving fixed-wing mode, or losing thrusters or mass, forgets what was learned, so
        // axialBudget falls back to the thrust estimate.
        if (airframeMode != FccAirframeMode.FIXED_WING || slots.isEmpty() || !(mass.mass() > 0.0)) {
            if (learnedAxial != null) {
                learnedAxial = null;
                previousBrakingTrial = null;
                previousBrakingEvidence = null;
                axialProbe.reset();
                axialResponse.reset();
            }
            return;
        }
        Vector3d forward = new Vector3d(0, 0, -1);
        FixedWingAxialDemand demand = new FixedWingAxialDemand(axialAcceleration, axialBraking);
        // The demand's forward acceleration per unit mass; its sign below picks acceleration (0),
        // braking (1) or neither (-1), with a 0.001 deadband.
        double request = new Vector3d(force).dot(forward) / mass.mass();
        FixedWingBrakingDrop drop = new FixedWingBrakingDrop();
        // Last step's selected braking trial is handed to the drop tracker before the new probe.
        if (previousBrakingTrial != null) drop.captureValidation(0, previousBrakingTrial, true, 1.0);
        // The probe solves each side apart: a reversible thruster gives a forward and a reverse slot, and
        // the direction policy closes sides until each pair pushes one way.
        List<ThrustSlot> sides = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            boolean bypass = slots.get(i).bypassReversalSwitchThreshold();
            sides.add(new ThrustSlot(i, false, bypass));
            if (slots.get(i).reversible()) sides.add(new ThrustSlot(i, true, bypass));
        }
        // A reverse side gets the negated thrust axis of its thruster.
        double[][] directions = sides.stream().map(side -> Arrays.stream(slots.get(side.linkedIndex()).direction())
                .map(k -> side.reverse() ? -k : k).toArray()).toArray(double[][]::new);
        double[][] arms = sides.stream().map(side -> slots.get(side.linkedIndex()).arm()).toArray(double[][]::new);
        double[] cones = sides.stream().mapToDouble(side -> slots.get(side.linkedIndex()).halfAngleDeg()).toArray();
        double[] capacities = sides.stream().mapToDouble(side -> slots.get(side.linkedIndex()).capacity()).toArray();
        // The policy snapshot comes from the probe's own allocator, so trials leave the main
        // allocator's state alone.
        ReversibleThrusterAllocator.DirectionPolicy policy = probeAllocator.snapshotPolicy(sides, capacities);
        // Only work and recovery solves report their policy check; validations do not.
        Function<Boolean, FixedWingDemandProbe.Solver> solvers = work -> call -> {
            TorquePriorityAllocation.ControlledResult solved = ReversibleAxialAllocation.solve(policy,
                    (open, previous) -> {
                        TorquePriorityAllocation.ControlledResult from = previous != null ? previous : call.previous();
                        // A seed from another thruster set is dropped.
                        AllocationResult seed = from == null
                                || from.allocation().thrusterForces().length != sides.size() ? null : from.allocation();
                        return TorquePriorityAllocation.solveAxialControlled(Collections.nCopies(sides.size(), null),
                                arms, directions, open, cones, call.netForce(), torque, seed,
                                call.searchIterations(false), forward, null, call.searchPasses(false));
                    },
                    work ? (candidate, open, executable) -> drop.captureWorkPolicy(candidate, open, executable,
                            call.immediateRecovery()) : null);
            return new FixedWingDemandProbe.Trial(solved, solved.allocation());
        };
        // The probe gets the non-work solver and the work solver, the work one reporting its
        // policy check to the drop tracker.
        FixedWingDemandProbe.Result model = axialProbe.query(mass.mass(), forward, force, torque, demand,
                physicsTimeSeconds, request > 1.0e-3 ? 0 : request < -1.0e-3 ? 1 : -1, false, solvers.apply(false),
                solvers.apply(true), null,
                drop.trace(), () -> drop.previousWrenchOutOfLimits(forward, force, torque));
        FixedWingDemandProbe.Trial braking = drop.trace().selected();
        // Kept for the next step's drop check; null when no braking trial was selected.
        previousBrakingTrial = braking == null ? null : braking.candidate();
        // The body's response is recorded against this step's request, whether it was applied, and
        // the topology epoch.
        axialResponse.observe(vehicleState, forward, request, applied, demand, topologyEpoch, 0L, 0L,
                FixedWingAxialBudget.DEFAULT_RESPONSE_SECONDS, new Vector3d(), "declared_zero_wind", model);
        FixedWingDemandResponse.Snapshot budget = axialResponse.budget(demand, model,
                FixedWingAxialBudget.DEFAULT_RESPONSE_SECONDS);
        // Stored as planning values; braking the probe could not certify is tagged
        // sample_unavailable.
        learnedAxial = new FixedWingAxialBudget.Limits(true, budget.acceleration().planning(),
                budget.braking().planning(), budget.responseSeconds(),
                model.braking().certified() ? null : "sample_unavailable", null, null);
        FixedWingDemandResponse.Evidence previous = previousBrakingEvidence;
        previousBrakingEvidence = budget.braking();
        // A drop is judged between consecutive steps' planning braking values.
        if (previous != null && FixedWingBrakingDrop.isDrop(previous.planning(), budget.braking().planning())) {
            LOGGER.info("Fixed-wing braking authority dropped: {}", drop.json(previous, budget.braking(),
                    axialResponse.observation(1), axialProbe.attempt(1), axialProbe.continuation(1), mass.mass(),
                    forward, force, torque, new double[0], new double[][]{new double[0], new double[0]},
                    policy, capacities));
        }
    }

    private record ThrustSlot(int linkedIndex, boolean reverse, boolean bypassReversalSwitchThreshold)
            implements ReversibleThrusterAllocator.Slot {
    }

    /** The takeoff speeds, worked out at most once per game tick. */
    private FixedWingPerformance.Estimate takeoffEstimate() {
        // Without a level every call counts as tick 0.
        long tick = level == null ? 0L : level.getGameTime();
        FixedWingPerformance.CachedEstimate cached = takeoffEstimate;
        if (cached != null && cached.tick() == tick) return cached.estimate();
        trimReference = takeoffReference(tick);
        // No reference gives an estimate with false and zero speeds, cached for this tick like any
        // other.
        cached = trimReference != null ? trimReference.cached()
                : new FixedWingPerformance.CachedEstimate(new FixedWingPerformance.Estimate(false, 0.0, 0.0), tick);
        takeoffEstimate = cached;
        return cached.estimate();
    }

    /**
     * v1 and vr with their level trims: the last reference while it still trims the body as it is now
     * (raised keeping v1/vr when it no longer carries the weight at the speed flown), else, and when
     * the reference asks for it, a search for the lowest speed the wings and flaps trim at. Null when
     * there is none: no body, no lifting surface, or no level trim.
     */
    @Nullable
    private FixedWingTrimReference takeoffReference(long tick) {
        SubLevel body = body();
        FlightPhysicsController.BodyStateOverride mass = body == null ? null : CreativeMouseBodySample.capture(body);
        if (mass == null) return null;
        Vector3d center = mass.centerOfMass();
        // The sampler gets an empty map, so every sail counts at coefficient 1.0 here.
        TrimModel model = trimModel(resolveAerodynamics(), center, air(body, Map.of()));
        // No wings and no flaps: nothing to trim.
        if (model.wings().isEmpty() && model.ranges().isEmpty()) return null;
        Vector3d forward = new Vector3d(0, 0, -1);
        double weight = mass.mass() * GRAVITY;
        FixedWingPerformance.PassiveModel passive = new FixedWingPerformance.PassiveModel(PassiveSailPredictor.NONE,
                forward);
        // The computer keeps no trim revisions or sessions: the effectors and the link epoch tell a changed body.
        FixedWingTrimReference.Key key = new FixedWingTrimReference.Key(0L, 0L, topologyEpoch, 0L, mass.mass(),
                GRAVITY, forward, model.effectors());
        NavigationVehicleStateSnapshot vehicle = vehicleState;
        // Forward speed from the sampled vehicle state, zero when unavailable or moving backward.
        double speed = vehicle.available() ? Math.max(0.0, -vehicle.bodyVelocityZ()) : 0.0;
        FixedWingTrimReference reference = trimReference == null ? null : trimReference.revalidateForFlight(key,
                tick, model.wings(), model.ranges(), model.flaps(), weight, passive, speed);
        // World height of the centre of mass, which the reference uses to decide whether a new
        // search is due.
        double altitude = body.logicalPose().transformPosition(center, new Vector3d()).y;
        // A failed search keeps the revalidated reference, or null.
        if (reference == null || reference.minimumSearchRequiredAt(altitude)) {
            FixedWingPerformance.Solution lowest = lowestTrim(model, forward, weight, passive);
            if (lowest != null) reference = new FixedWingTrimReference(lowest, key, tick, false, altitude);
        }
        return reference;
    }

    /**
     * The lowest speed (to 1 %) at which the surfaces carry the weight in level flight as v1, and vr
     * the least the trim reference allows above it; null when they cannot below its speed cap.
     */
    @Nullable
    private static FixedWingPerformance.Solution lowestTrim(TrimModel model, Vector3d forward, double weight,
            FixedWingPerformance.PassiveModel passive) {
        // The search tops out at 512 / 1.2 ≈ 426.7 m/s so that vr = 1.2 × v1 stays within 512.
        double high = MAXIMUM_ROTATION_SPEED / ROTATION_MARGIN;
        double low = 0.0;
        if (!FixedWingPerformance.trimsAtFlightSpeed(high, model.wings(), model.ranges(), model.flaps(), forward,
                weight, passive)) return null;
        // Bisects until the bracket is within 1 % of its top; high always trims. A v1 near 30 m/s
        // ends after 11 halvings (426.7 / 2^11 ≈ 0.21 < 0.3).
        while (high - low > 0.01 * high) {
            double middle = 0.5 * (low + high);
            if (FixedWingPerformance.trimsAtFlightSpeed(middle, model.wings(), model.ranges(), model.flaps(),
                    forward, weight, passive)) high = middle;
            else low = middle;
        }
        // high, the lowest speed found to trim, becomes v1.
        return FixedWingPerformance.trimAtSpeeds(high, high * ROTATION_MARGIN, model.wings(), model.ranges(),
                model.flaps(), forward, weight, passive);
    }

    /** Thrusters driven through allocation set no direct-force orbit limits of their own. */
    @Override
    public CreativeOrbitGuidance.Limits getDirectOrbitLimits() {
        return new CreativeOrbitGuidance.Limits(Double.MAX_VALUE, Double.MAX_VALUE);
    }

    /** AVAILABLE for a terminal this computer lists (and that follows it), LINK_MISMATCH otherwise. */
    @Override
    public NavigationControlNetworkSnapshot snapshotControlNetwork(BlockPos terminalPos, long gameTime) {
        // The status depends on the asking terminal only; the list holds every loaded navigation
        // port regardless.
        NavigationControlNetworkSnapshot.Status status = hasReciprocalControllerAt(terminalPos)
                ? NavigationControlNetworkSnapshot.Status.AVAILABLE
                : NavigationControlNetworkSnapshot.Status.LINK_MISMATCH;
        List<NavigationControllerSnapshot> controllers = new ArrayList<>();
        for (int i = 0; i < controllerOffsets.size(); i++) {
            BlockPos pos = worldPosition.offset(controllerOffsets.get(i));
            if (level == null || !level.hasChunkAt(pos)
                    || !(level.getBlockEntity(pos) instanceof NavigationControllerPort port)) continue;
            controllers.add(controllerSnapshot(i + 1, port, pos, worldPosition, gameTime));
        }
        return new NavigationControlNetworkSnapshot(status, dimensionId(), worldPosition, working, mode,
                topologyEpoch, gameTime, controllers);
    }

    /** What a controller port at the index reports to a terminal, as linked to the computer at computerPos. */
    static NavigationControllerSnapshot controllerSnapshot(int index, NavigationControllerPort port, BlockPos pos,
            BlockPos computerPos, long gameTime) {
        WrenchContributor contributor = port instanceof WrenchContributor c ? c : null;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(((BlockEntity) port).getBlockState().getBlock());
        // The display key is built from the block id; linked and contributing read false for a
        // port that is not a WrenchContributor.
        return new NavigationControllerSnapshot(index, pos,
                id == null ? "" : "block." + id.getNamespace() + "." + id.getPath(), true,
                contributor != null && contributor.isLinkedTo(computerPos),
                contributor != null && contributor.isContributing(), port.navigationControllerKind(),
                port.navigationSettingsSnapshot(gameTime), port.navigationInputsSnapshot(gameTime),
                port.navigationNodeIncarnation(), port.navigationCapabilities(),
                port.navigationLocalAuthorityRevision(), port.navigationLocalAuthoritySnapshot());
    }

    /** Only a working computer grants leases, and only on domains of controllers it lists now. */
    @Override
    public NavigationLeaseBroker.BundleResult tryAcquireAndPublishNavigationLease(NavigationLeaseIdentity identity,
            long topologyEpoch, Set<NavigationControlDomain> domains, long commandRevision,
            Map<NavigationControlDomain, NavigationControlCommand> commands) {
        // Checked in order: inactive, null identity, then every domain; one bad domain refuses the
        // whole bundle.
        if (!working) return new NavigationLeaseBroker.BundleResult(NavigationLeaseBroker.Status.COMPUTER_INACTIVE,
                null, Set.of());
        if (identity == null) return new NavigationLeaseBroker.BundleResult(
                NavigationLeaseBroker.Status.INVALID_IDENTITY, null, Set.of());
        for (NavigationControlDomain domain : domains) {
            if (!controlsDomain(domain)) return new NavigationLeaseBroker.BundleResult(
                    NavigationLeaseBroker.Status.INVALID_DOMAIN, null, Set.of());
        }
        // topologyEpoch here is the caller's parameter, shadowing the field, so the broker
        // receives the epoch the caller saw.
        return leases(broker -> broker.tryAcquireAndPublish(identity, topologyEpoch, domains, commandRevision, commands,
                System.nanoTime()));
    }

    private boolean controlsDomain(NavigationControlDomain domain) {
        int index = domain.controllerIndex();
        // An index past the list or a changed node incarnation means the domain is not this
        // computer's.
        if (index < 1 || index > controllerOffsets.size() || level == null) return false;
        return level.getBlockEntity(worldPosition.offset(controllerOffsets.get(index - 1)))
                instanceof NavigationControllerPort port
                && port.navigationNodeIncarnation().equals(domain.nodeIncarnation());
    }

    @Override
    public NavigationLeaseBroker.Status renewNavigationLease(NavigationLeaseIdentity identity,
            NavigationLeaseBroker.LeaseToken token) {
        // Renewing and publishing need a working computer; releasing does not.
        if (!working) return NavigationLeaseBroker.Status.COMPUTER_INACTIVE;
        return leases(broker -> broker.renew(identity, token, System.nanoTime()));
    }

    @Override
    public NavigationLeaseBroker.Status publishNavigationCommands(NavigationLeaseIdentity identity,
            NavigationLeaseBroker.LeaseToken token, long commandRevision,
            Map<NavigationControlDomain, NavigationControlCommand> commands) {
        if (!working) return NavigationLeaseBroker.Status.COMPUTER_INACTIVE;
        return leases(broker -> broker.publish(identity, token, commandRevision, commands, System.nanoTime()));
    }

    @Override
    public NavigationLeaseBroker.Status releaseNavigationLease(NavigationLeaseIdentity identity,
            NavigationLeaseBroker.LeaseToken token) {
        // Release works even while not working, so a terminal can always let go of its lease.
        return leases(broker -> broker.release(identity, token, System.nanoTime()));
    }

    @Override
    public boolean isNavigationDisplayPublicationLive(NavigationLeaseBroker.LeaseToken token, long commandRevision,
            long nowNanos) {
        // Never live while the computer is off, whatever the broker holds.
        return working && leases(broker -> broker.isPublished(token, commandRevision, nowNanos));
    }

    // ---------------------------------------------------------------- menu and saving

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.flight_control_computer");
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new FlightControlComputerMenu(containerId, inventory, this);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("Mode", mode);
        tag.putBoolean("Working", working);
        tag.putInt("DebugTarget", debugTargetIndex);
        tag.putBoolean("DebugApplyForces", debugApplyForces);
        tag.putBoolean("WorkDryRun", workDryRun);
        tag.putBoolean("ConsiderGravity", considerGravity);
        tag.putBoolean("AllTestsRan", allTestsRan);
        tag.putInt("SelfTestsPassed", selfTestsPassed);
        tag.putInt("SolverIterations", solverIterations);
        tag.putInt("AllocationPriority", allocationPriority.ordinal());
        tag.putInt("AirframeMode", airframeMode.ordinal());
        // Seven fixed-wing ints in the order read expects; a saved array of any other length is
        // ignored on load.
        tag.putIntArray("FixedWing", new int[]{takeoffHeight, approachHeight, cruiseHeight, stabilizationDistance,
                landingPitchDegrees, glideDegrees, climbDegrees});
        tag.putDouble("AxialAcceleration", axialAcceleration);
        tag.putDouble("AxialBraking", axialBraking);
        tag.putBoolean("SonicBoom", sonicBoomEnabled);
        tag.putDouble("SonicBoomSpeed", sonicBoomSpeedThreshold);
        tag.putDouble("SonicBoomVolume", sonicBoomVolumeMultiplier);
        afn.write(tag);
        // Only controllers are saved, as flat x, y, z offset triples; thrusters, flaps and sails
        // come back through the scan.
        int[] controllers = new int[controllerOffsets.size() * 3];
        for (int i = 0; i < controllerOffsets.size(); i++) {
            controllers[3 * i] = controllerOffsets.get(i).getX();
            controllers[3 * i + 1] = controllerOffsets.get(i).getY();
            controllers[3 * i + 2] = controllerOffsets.get(i).getZ();
        }
        tag.putIntArray("Controllers", controllers);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Through setMode, so an unknown saved mode leaves the current one.
        setMode(tag.getInt("Mode"));
        working = tag.getBoolean("Working");
        debugTargetIndex = tag.getInt("DebugTarget");
        debugApplyForces = tag.getBoolean("DebugApplyForces");
        workDryRun = tag.getBoolean("WorkDryRun");
        considerGravity = tag.getBoolean("ConsiderGravity");
        allTestsRan = tag.getBoolean("AllTestsRan");
        selfTestsPassed = tag.getInt("SelfTestsPassed");
        // Absent keys keep the current values, and the setters refuse saved values out of range.
        if (tag.contains("SolverIterations")) setSolverIterations(tag.getInt("SolverIterations"));
        allocationPriority = AllocationPriority.fromId(tag.getInt("AllocationPriority"));
        airframeMode = FccAirframeMode.fromId(tag.getInt("AirframeMode"));
        int[] fixedWing = tag.getIntArray("FixedWing");
        if (fixedWing.length == 7) {
            setFixedWingFlightHeight(true, fixedWing[0]);
            setFixedWingFlightHeight(false, fixedWing[1]);
            setFixedWingCruiseHeight(fixedWing[2]);
            setFixedWingStabilizationDistance(fixedWing[3]);
            setFixedWingLandingPitchDegrees(fixedWing[4]);
            setFixedWingGlideDegrees(fixedWing[5]);
            setFixedWingClimbDegrees(fixedWing[6]);
        }
        // Both axial values are read when the acceleration key is present.
        if (tag.contains("AxialAcceleration")) {
            axialAcceleration = tag.getDouble("AxialAcceleration");
            axialBraking = tag.getDouble("AxialBraking");
        }
        if (tag.contains("SonicBoomSpeed")) {
            setSonicBoomSettings(tag.getBoolean("SonicBoom"), tag.getDouble("SonicBoomSpeed"),
                    tag.getDouble("SonicBoomVolume"));
        }
        afn.read(tag);
        int[] controllers = tag.getIntArray("Controllers");
        List<BlockPos> offsets = new ArrayList<>();
        // An incomplete trailing triple is dropped and at most five controllers are read.
        for (int i = 0; i + 2 < controllers.length && offsets.size() < MAX_CONTROLLERS; i += 3) {
            offsets.add(new BlockPos(controllers[i], controllers[i + 1], controllers[i + 2]));
        }
        // Only a real change replaces the list and bumps the epoch, so resyncs of the same links
        // leave leases alone.
        if (!offsets.equals(controllerOffsets)) {
            controllerOffsets.clear();
            controllerOffsets.addAll(offsets);
            topologyChanged();
        }
    }
}
