/*
 * Gimballed thruster block entity. The flight computer calls commandFCCThrust with a body-frame
 * force, and serverTick shapes the newest command into what the engine can deliver, marks the
 * engine active and syncs it to clients for rendering. sable$physicsTick pushes the body only with
 * player-fired thrust, since the computer applies commanded force itself. Four like engines with
 * one facing in a 2x2 square form a cluster. Each part stores the controller's position, and the
 * controller carries four engines' thrust while members report zero. Forming runs on the first
 * server tick and again after a cluster dissolves.
 */
package ace.flight.block;

import ace.flight.api.IFCCThruster;
import ace.flight.control.ActuatorControlMode;
import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * A gimballed thruster. Four of them side by side with one facing form a 2x2 cluster whose
 * controller holds the shared settings and delivers the cluster's thrust. The nozzle points along
 * FACING at rest; the force pushes the other way, and the computer may deflect it within the
 * half angle.
 */
public class SmartVectorThrusterBlockEntity extends BlockEntity implements MenuProvider, IFCCThruster,
        BlockEntitySubLevelActor {
    /** Maximum thrust of one engine; a cluster has four times this. */
    public static final float MAX_THRUST = 6000.0F;
    /**
     * Packed 24-bit RGB; loading masks any higher bits off.
     */
    public static final int DEFAULT_FLAME_COLOR = 0x0040FF;
    /**
     * Upper bound of the adjustable half angle; fixed-angle small thrusters use
     * SMALL_HALF_ANGLE_DEG instead.
     */
    public static final float MAX_HALF_ANGLE_DEG = 40.0F;
    /** Small thrusters swing over the whole hemisphere: their half angle is fixed at this. */
    public static final float SMALL_HALF_ANGLE_DEG = 90.0F;
    public static final float MAX_FLAME_LENGTH_MULTIPLIER = 3.0F;
    public static final float MAX_SOUND_VOLUME_SCALE = 5.0F;
    /**
     * Range of the nozzle's swing speed in degrees per second, enforced by
     * clampNozzleRotationSpeedDegPerSec.
     */
    public static final int MIN_NOZZLE_ROTATION_SPEED = 30;
    public static final int MAX_NOZZLE_ROTATION_SPEED = 720;
    /** A computer command older than this many ticks no longer drives the thruster. */
    static final long COMMAND_TIMEOUT_TICKS = 5L;

    public int flameColor = DEFAULT_FLAME_COLOR;
    public boolean hasNozzle;
    /**
     * Default deflection of 20 degrees; reads for the computer clamp it to 0..40 unless the half
     * angle is fixed.
     */
    public float halfAngleDeg = 20.0F;
    /** 0 = exhaust particles, 1 = cone. */
    public int flameMode;
    /** The flame is on while this is above zero. */
    public float flameLengthMultiplier = 1.0F;
    /** Active even while no computer drives it. */
    public boolean defaultEnabled;
    public int nozzleRotationSpeedDegPerSec = 180;
    public float smallIdleYawDeg;
    public float smallIdlePitchDeg;
    public float soundVolumeScale = 1.0F;
    /** Fraction of the maximum thrust the thruster may deliver, 0..1. */
    public float thrustLimitMultiplier = 1.0F;
    /**
     * SMART, which lets the computer drive, is the default.
     */
    private ActuatorControlMode controlMode = ActuatorControlMode.SMART;

    // Runtime state, synced to clients for rendering. Vectors are body-frame, length 3.
    public boolean active;
    /** No fuel supply is modelled in this build, so an engine always counts as fuelled. */
    public boolean hasFluid = true;
    /**
     * Replaced by a new array every tick, never filled in place, so comparing it with
     * Arrays.equals against the next result is sound.
     */
    public double[] allocatedForce = new double[3];
    public double[] targetExhaustDirection = new double[3];

    /**
     * A copy of the last valid command, so later changes to the caller's array do not reach it.
     */
    private final double[] commandedForce = new double[3];
    /**
     * MIN_VALUE means no command since creation or since the last mode change.
     */
    private long commandTick = Long.MIN_VALUE;
    @Nullable
    private BlockPos clusterControllerPos;
    /**
     * True from creation, so the first server tick looks for a cluster; dissolve sets it again for
     * the other parts.
     */
    private boolean clusterCheckPending = true;

    public SmartVectorThrusterBlockEntity(BlockPos pos, BlockState state) {
        this(PlatformHooks.SMART_VECTOR_THRUSTER_BE_TYPE, pos, state);
    }

    protected SmartVectorThrusterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ---- settings rules ----

    public static float clampFlameLengthMultiplier(float value) {
        // NaN falls back to the default of 1; everything else is kept within 0..3.
        return Float.isNaN(value) ? 1.0F : Math.clamp(value, 0.0F, MAX_FLAME_LENGTH_MULTIPLIER);
    }

    public static float clampSoundVolumeScale(float value) {
        // Same rule as the flame length: NaN becomes 1 and the range is 0..5.
        return Float.isNaN(value) ? 1.0F : Math.clamp(value, 0.0F, MAX_SOUND_VOLUME_SCALE);
    }

    public static float clampSmallIdleYawDeg(float value) {
        // Yaw of the small thrusters' idle nozzle, -180..180 degrees, with NaN taken as 0.
        return Float.isNaN(value) ? 0.0F : Math.clamp(value, -180.0F, 180.0F);
    }

    public static float clampSmallIdlePitchDeg(float value) {
        // Pitch stays within a hemisphere, -90..90 degrees.
        return Float.isNaN(value) ? 0.0F : Math.clamp(value, -90.0F, 90.0F);
    }

    public static int clampNozzleRotationSpeedDegPerSec(int value) {
        // No NaN case is needed for an int.
        return Math.clamp(value, MIN_NOZZLE_ROTATION_SPEED, MAX_NOZZLE_ROTATION_SPEED);
    }

    public static float clampHalfAngleDeg(float value) {
        // NaN becomes 0, a nozzle that does not deflect at all.
        return Float.isNaN(value) ? 0.0F : Math.clamp(value, 0.0F, MAX_HALF_ANGLE_DEG);
    }

    public static float clampThrustLimitMultiplier(float value) {
        // NaN becomes 1, no limit.
        return Float.isNaN(value) ? 1.0F : Math.clamp(value, 0.0F, 1.0F);
    }

    /**
     * Turns an offset authored with +Z along the nozzle onto the facing, the same turn the
     * renderer's base rotation makes: SOUTH keeps it, UP sends +Z to +Y.
     */
    public static float[] rotateOffsetByFacing(float[] local, Direction facing) {
        float x = local[0];
        float y = local[1];
        float z = local[2];
        // The switch covers every Direction, so it needs no default. Example: +Z (0,0,1) becomes
        // (1,0,0) for EAST and (0,1,0) for UP.
        return switch (facing) {
            case SOUTH -> new float[]{x, y, z};
            case NORTH -> new float[]{-x, y, -z};
            case EAST -> new float[]{z, y, -x};
            case WEST -> new float[]{-z, y, x};
            case UP -> new float[]{x, z, -y};
            case DOWN -> new float[]{x, -z, y};
        };
    }

    /**
     * The same turns on integer block offsets; clusterCells and refreshClusterNow lay out the 2x2
     * square with it.
     */
    public static BlockPos rotateBlockOffsetByFacing(int x, int y, int z, Direction facing) {
        return switch (facing) {
            case SOUTH -> new BlockPos(x, y, z);
            case NORTH -> new BlockPos(-x, y, -z);
            case EAST -> new BlockPos(z, y, -x);
            case WEST -> new BlockPos(-z, y, x);
            case UP -> new BlockPos(x, z, -y);
            case DOWN -> new BlockPos(x, -z, y);
        };
    }

    public ActuatorControlMode getControlMode() {
        return controlMode;
    }

    /** A real change of mode drops the computer's current command. */
    public void setControlMode(ActuatorControlMode mode) {
        // Setting the same mode keeps a running command; a real change ends the link until the
        // computer commands again.
        if (mode == controlMode) return;
        controlMode = mode;
        commandTick = Long.MIN_VALUE;
    }

    public float getThrustLimitMultiplierForDisplay() {
        return clampThrustLimitMultiplier(thrustLimitMultiplier);
    }

    /** The configured maximum before the thrust limit: one engine, or four for a cluster. */
    public float getConfigMaxThrustForDisplay() {
        // For example, a cluster of full engines gives 6000 × 4 = 24000 and a single small
        // thruster 1500.
        return unitMaxThrust() * (isClusterController() ? 4 : 1);
    }

    protected float unitMaxThrust() {
        return MAX_THRUST;
    }

    public boolean supportsSmallIdleNozzleAngles() {
        return false;
    }

    /** True for the small variants, whose half angle no setting changes. */
    public boolean hasFixedHalfAngle() {
        return false;
    }

    /**
     * The force the computer may ask of this block now. Members deliver nothing themselves (their
     * controller carries the cluster), and an engine without nozzle or fuel gives no thrust.
     */
    public double getEffectiveMaxThrustForComputer() {
        float limit = getThrustLimitMultiplierForDisplay();
        // A member always reports 0 N, so the computer sees a cluster's thrust only once, at its
        // controller.
        if (isClusterMember() || !hasNozzleForThrust() || !hasFluid || limit <= 0.0F) return 0.0;
        // For example, a cluster with limit 0.5 offers 24000 × 0.5 = 12000 N.
        return (double) getConfigMaxThrustForDisplay() * limit;
    }

    public Direction getNozzleDirection() {
        return getBlockState().getValue(SmartVectorThrusterBlock.FACING);
    }

    /** A cluster fires only once every part has its nozzle. */
    public boolean hasNozzleForThrust() {
        // A member asks its controller. If the controller entity cannot be found,
        // getClusterControllerOrSelf returns this and the answer is false, which also stops a
        // recursion back into this method.
        if (isClusterMember()) return getClusterControllerOrSelf() != this
                && getClusterControllerOrSelf().hasNozzleForThrust();
        if (!isClusterController()) return hasNozzle;
        // A controller checks every part it finds in its square.
        for (SmartVectorThrusterBlockEntity part : clusterParts()) {
            if (!part.hasNozzle) return false;
        }
        return true;
    }

    // ---- rendering geometry: offsets from the block centre, +Z along the nozzle, turned by rotateOffsetByFacing ----

    /** The point the nozzle swivels about; a cluster's sits on the middle of its 2x2 face. */
    public float[] getLocalThrustCenterOffset() {
        // Offsets are in sixteenths of a block. The cluster's centre lies half a block toward
        // local -x and half a block up, the middle of cells x -1..0, y 0..1.
        return isClusterController() ? new float[]{-8.0F / 16.0F, 8.0F / 16.0F, 38.0F / 16.0F}
                : new float[]{0.0F, 0.0F, 31.0F / 16.0F};
    }

    /** The nozzle mouth, where cone flames start. */
    public float[] getLocalConeFlameSpawnOffset() {
        return isClusterController() ? new float[]{-8.0F / 16.0F, 8.0F / 16.0F, 50.0F / 16.0F}
                : new float[]{0.0F, 0.0F, 28.0F / 16.0F};
    }

    /** Exhaust particles start at the same mouth. */
    public float[] getLocalParticleFlameSpawnOffset() {
        return getLocalConeFlameSpawnOffset();
    }

    /** The nozzle models are authored in block space, so they need no shift. */
    public float[] getLocalNozzleModelOffset() {
        // A new zero array each call, so callers may change it.
        return new float[3];
    }

    /** A cluster is the engine at twice the size on each side of its face, so its flame is twice as wide. */
    public float getFlameRadiusScale() {
        return isClusterController() ? 2.0F : 1.0F;
    }

    public float getConeFlameRadiusScale() {
        return getFlameRadiusScale();
    }

    /** Particle counts already follow the square of the radius scale. */
    public float getFlameDensityScale() {
        // Kept at 1 because density already grows with the radius scale.
        return 1.0F;
    }

    // ---- computer interface ----

    @Override
    public double getFCCThrustCapacity() {
        // The same figure as the effective maximum: zero for members, engines without nozzle and
        // engines limited to 0.
        return getEffectiveMaxThrustForComputer();
    }

    @Override
    public double[] getFCCThrustAxis() {
        Direction nozzle = getNozzleDirection();
        // The force runs against the nozzle: a nozzle facing UP gives the axis (0,-1,0).
        return new double[]{-nozzle.getStepX(), -nozzle.getStepY(), -nozzle.getStepZ()};
    }

    @Override
    public double getFCCThrustHalfAngleDeg() {
        // The raw 90 degrees of fixed-angle thrusters would otherwise be cut to 40 by the clamp.
        return hasFixedHalfAngle() ? halfAngleDeg : clampHalfAngleDeg(halfAngleDeg);
    }

    /** PLAYER never lets the computer drive; SMART and COMPUTER do. */
    @Override
    public boolean isFCCControlAvailable() {
        return controlMode != ActuatorControlMode.PLAYER;
    }

    /**
     * A member, which can deliver nothing, leaves its controller's command alone: the computer commands the controller
     * itself. A non-finite command is dropped.
     */
    @Override
    public void commandFCCThrust(double[] force) {
        // Only three finite components are accepted; a longer array uses its first three.
        if (level == null || isClusterMember() || force.length < 3
                || !Double.isFinite(force[0]) || !Double.isFinite(force[1]) || !Double.isFinite(force[2])) return;
        System.arraycopy(force, 0, commandedForce, 0, 3);
        // The game time marks how fresh the command is, for isFCCLinked.
        commandTick = level.getGameTime();
    }

    @Override
    public boolean isFCCLinked() {
        // A member counts as linked while its controller's command is fresh, since the controller
        // is the one the computer commands.
        SmartVectorThrusterBlockEntity target = getClusterControllerOrSelf();
        // A command stamped at tick 1000 keeps the engine linked through tick 1005 and lapses at
        // 1006.
        return level != null && target.commandTick != Long.MIN_VALUE
                && level.getGameTime() - target.commandTick <= COMMAND_TIMEOUT_TICKS;
    }

    /** In PLAYER mode an always-enabled engine fires at its full (limited) thrust. */
    @Override
    public double getFCCPlayerThrust() {
        // Needs PLAYER mode and defaultEnabled together; every other case returns 0, so the
        // computer alone decides.
        return !isFCCControlAvailable() && defaultEnabled ? getEffectiveMaxThrustForComputer() : 0.0;
    }

    // ---- tick ----

    public void serverTick() {
        if (level == null || level.isClientSide) return;
        // Follows the collision rule and refills an extension cell left empty.
        SmartVectorThrusterBlock.maintainExtensions(level, worldPosition, getBlockState());
        // Runs before the force is worked out, so a new cluster's capacity applies on this same
        // tick.
        if (clusterCheckPending) refreshClusterNow();
        // Members are never driven; their controller carries the cluster.
        boolean driven = !isClusterMember() && isFCCLinked() && isFCCControlAvailable();
        // An always-enabled engine the player keeps fires at its full thrust and pushes the body itself
        // (sable$physicsTick): as a linked computer aims it within its cone, or else along its axis.
        double player = getFCCPlayerThrust();
        // The commanded force is shaped by deliverable only when the computer drives, or when the
        // player fires and a computer is linked to aim.
        double[] force = driven || player > 0.0 && isFCCLinked() ? deliverable(commandedForce) : new double[3];
        double magnitude = Math.sqrt(force[0] * force[0] + force[1] * force[1] + force[2] * force[2]);
        // No aim, or aim that gives nothing (for example a command against the axis), falls back
        // to full player thrust straight along the axis.
        if (magnitude == 0.0 && player > 0.0) {
            double[] axis = getFCCThrustAxis();
            force = new double[]{axis[0] * player, axis[1] * player, axis[2] * player};
            magnitude = player;
        }
        // Only what fires counts as active: a thruster commanded at 0 N gives nothing.
        boolean nowActive = magnitude > 0.0;
        double[] exhaust = new double[3];
        if (magnitude > 0.0) {
            // The exhaust direction is the unit vector opposite the force, and stays zero while
            // the engine is idle.
            for (int i = 0; i < 3; i++) exhaust[i] = -force[i] / magnitude;
        }
        // Compared before the fields are overwritten, so a client is synced only when the shown
        // state changes.
        boolean changed = nowActive != active || !Arrays.equals(force, allocatedForce);
        active = nowActive;
        allocatedForce = force;
        targetExhaustDirection = exhaust;
        if (changed) syncToClient();
    }

    /** While the player fires it, the force its tick fixed; the computer applies a commanded one's itself. */
    @Override
    public double[] getFCCFiredForce() {
        // Returns a copy, so the physics step cannot change the synced array.
        return getFCCPlayerThrust() > 0.0 ? allocatedForce.clone() : new double[3];
    }

    /**
     * Sable's physics step for the body holding the thruster: the force the player fires it with, aimed by a computer
     * or not, at its block about the centre of mass, both impulses in body axes.
     */
    @Override
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        if (level == null || level.isClientSide) return;
        Vector3d force = new Vector3d(getFCCFiredForce());
        // Nothing to do while the player is not firing; a computer-driven engine's force never
        // passes here.
        if (force.lengthSquared() == 0.0) return;
        // The lever arm runs from the centre of mass to the block centre.
        Vector3d arm = new Vector3d(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5)
                .sub(subLevel.getMassTracker().getCenterOfMass());
        // Force and torque are both scaled by the time step into impulses: 100 N for 0.05 s gives
        // 5 N·s.
        handle.applyLinearAndAngularImpulse(new Vector3d(force).mul(timeStep), arm.cross(force).mul(timeStep), true);
    }

    /**
     * What the engine can deliver of a requested force: nothing against its axis, the direction
     * brought onto the cone when it lies outside (keeping the component along the cone), and the
     * magnitude capped at the capacity.
     */
    double[] deliverable(double[] requested) {
        double capacity = getEffectiveMaxThrustForComputer();
        double[] axis = getFCCThrustAxis();
        double magnitude = Math.sqrt(requested[0] * requested[0] + requested[1] * requested[1]
                + requested[2] * requested[2]);
        double along = requested[0] * axis[0] + requested[1] * axis[1] + requested[2] * axis[2];
        // Nothing is delivered with no capacity, for a near-zero request, or for a request
        // pointing back against the axis; the small tolerance lets a request at 90 degrees
        // through.
        if (capacity <= 0.0 || magnitude < 1.0e-9 || along < -1.0e-9 * magnitude) return new double[3];
        double half = Math.toRadians(getFCCThrustHalfAngleDeg());
        // min guards acos against rounding just above 1.
        double angle = Math.acos(Math.min(1.0, along / magnitude));
        double[] direction = new double[3];
        // A request inside the cone keeps its direction.
        if (angle <= half) {
            for (int i = 0; i < 3; i++) direction[i] = requested[i] / magnitude;
        } else {
            double[] across = new double[3];
            double acrossLength = 0.0;
            for (int i = 0; i < 3; i++) {
                // Removes the part along the axis, leaving the sideways part. That part is never
                // zero here, because the angle is above the half angle and so above zero.
                across[i] = requested[i] - axis[i] * along;
                acrossLength += across[i] * across[i];
            }
            acrossLength = Math.sqrt(acrossLength);
            for (int i = 0; i < 3; i++) {
                // A unit vector on the cone's edge, in the plane of the axis and the request.
                direction[i] = axis[i] * Math.cos(half) + across[i] / acrossLength * Math.sin(half);
            }
            // Keeps only the part along the new direction. Example: 1000 N at 50 degrees with a
            // 20-degree cone gives 1000 × cos 30° ≈ 866 N.
            magnitude *= Math.cos(angle - half);
        }
        // The cap comes last, so a projected force is capped too.
        magnitude = Math.min(magnitude, capacity);
        return new double[]{direction[0] * magnitude, direction[1] * magnitude, direction[2] * magnitude};
    }

    // ---- cluster ----

    public boolean isClustered() {
        return clusterControllerPos != null;
    }

    public boolean isClusterController() {
        // The controller is the part whose own position is the stored controller position; no
        // separate flag exists.
        return worldPosition.equals(clusterControllerPos);
    }

    public boolean isClusterMember() {
        return isClustered() && !isClusterController();
    }

    @Nullable
    public BlockPos getClusterControllerPosIfKnown() {
        return clusterControllerPos;
    }

    public SmartVectorThrusterBlockEntity getClusterControllerOrSelf() {
        // Falls back to this when the controller entity is missing or of another type.
        if (isClusterMember() && level != null
                && level.getBlockEntity(clusterControllerPos) instanceof SmartVectorThrusterBlockEntity controller) {
            return controller;
        }
        return this;
    }

    /** The next part of this cluster (or this engine) without a nozzle, or null when all have one. */
    @Nullable
    public SmartVectorThrusterBlockEntity nextNozzleInstallationTarget() {
        // A single engine or a member answers only for itself.
        if (!isClusterController()) return hasNozzle ? null : this;
        for (SmartVectorThrusterBlockEntity part : clusterParts()) {
            if (!part.hasNozzle) return part;
        }
        return null;
    }

    /** The four cells of the cluster whose controller sits at controller: local x -1..0, y 0..1. */
    static List<BlockPos> clusterCells(BlockPos controller, Direction facing) {
        // The controller's own cell comes first. Facing SOUTH with the controller at (10,64,10)
        // gives (10,64,10), (9,64,10), (10,65,10), (9,65,10).
        List<BlockPos> cells = new ArrayList<>(4);
        for (int y = 0; y <= 1; y++) {
            for (int x = 0; x >= -1; x--) {
                cells.add(controller.offset(rotateBlockOffsetByFacing(x, y, 0, facing)));
            }
        }
        return cells;
    }

    private List<SmartVectorThrusterBlockEntity> clusterParts() {
        List<SmartVectorThrusterBlockEntity> parts = new ArrayList<>(4);
        // Empty when there is no level or no cluster.
        if (level == null || clusterControllerPos == null) return parts;
        for (BlockPos cell : clusterCells(clusterControllerPos, getNozzleDirection())) {
            if (level.getBlockEntity(cell) instanceof SmartVectorThrusterBlockEntity part) parts.add(part);
        }
        return parts;
    }

    /**
     * Keeps a whole cluster, or forms one: of the four 2x2 squares that hold this engine, the
     * first whose cells are all free engines of this block and facing becomes a cluster, a square
     * whose corner already says CONTROLLER (a saved cluster) first.
     */
    public void refreshClusterNow() {
        // Cleared first, so a search that forms nothing is not repeated every tick.
        if (level == null || level.isClientSide) return;
        clusterCheckPending = false;
        BlockState state = getBlockState();
        // A block that cannot cluster, such as the creative small thruster, stays single.
        if (!clusterable(state)) return;
        Direction facing = state.getValue(SmartVectorThrusterBlock.FACING);
        if (isClustered()) {
            // A cluster that is still whole only syncs its controller again and stays as it is.
            if (formable(clusterControllerPos, facing)) {
                getClusterControllerOrSelf().syncToClient();
                return;
            }
            // A broken cluster is dissolved before the search, so its cells count as free again.
            dissolve(clusterControllerPos, facing);
        }
        List<BlockPos> candidates = new ArrayList<>(4);
        for (int y = 0; y <= 1; y++) {
            for (int x = 0; x >= -1; x--) {
                // Each candidate is a controller position that puts this engine in one of its four
                // cells.
                BlockPos candidate = worldPosition.subtract(rotateBlockOffsetByFacing(x, y, 0, facing));
                BlockState candidateState = level.getBlockState(candidate);
                boolean saved = clusterable(candidateState)
                        && candidateState.getValue(SmartVectorThrusterBlock.CLUSTER)
                                == SmartVectorThrusterBlock.ClusterRenderRole.CONTROLLER;
                // A candidate whose block already says CONTROLLER goes to the front, so a saved
                // cluster comes back the same after loading rather than regrouping.
                candidates.add(saved ? 0 : candidates.size(), candidate);
            }
        }
        for (BlockPos candidate : candidates) {
            // The first candidate whose square can form wins; if none can, the engine stays
            // single.
            if (formable(candidate, facing)) {
                form(candidate, facing);
                return;
            }
        }
    }

    private boolean clusterable(BlockState state) {
        // Only engines of exactly this block join, so different thruster kinds never share a
        // cluster.
        return state.getBlock() instanceof SmartVectorThrusterBlock
                && !(state.getBlock() instanceof CreativeSmallSmartVectorThrusterBlock)
                && state.getBlock() == getBlockState().getBlock();
    }

    private boolean formable(BlockPos controller, Direction facing) {
        for (BlockPos cell : clusterCells(controller, facing)) {
            BlockState state = level.getBlockState(cell);
            // A cell fails if it is another block or facing, has no live entity, or belongs to
            // another cluster. A part already in this cluster passes, which lets an existing
            // cluster stay valid.
            if (!clusterable(state) || state.getValue(SmartVectorThrusterBlock.FACING) != facing
                    || !(level.getBlockEntity(cell) instanceof SmartVectorThrusterBlockEntity part)
                    || part.isRemoved()
                    || (part.isClustered() && !controller.equals(part.clusterControllerPos))) return false;
        }
        return true;
    }

    private void form(BlockPos controller, Direction facing) {
        for (BlockPos cell : clusterCells(controller, facing)) {
            SmartVectorThrusterBlockEntity part = (SmartVectorThrusterBlockEntity) level.getBlockEntity(cell);
            // Every part's pending flag is cleared, so the others do not search again on their own
            // ticks.
            part.clusterControllerPos = controller;
            part.clusterCheckPending = false;
            setRole(part, cell.equals(controller)
                    ? SmartVectorThrusterBlock.ClusterRenderRole.CONTROLLER
                    : SmartVectorThrusterBlock.ClusterRenderRole.MEMBER);
        }
    }

    /** Every part of the cluster goes back to a single engine and looks for a cluster again. */
    private void dissolve(BlockPos controller, Direction facing) {
        for (BlockPos cell : clusterCells(controller, facing)) {
            if (level.getBlockEntity(cell) instanceof SmartVectorThrusterBlockEntity part
                    && controller.equals(part.clusterControllerPos)) {
                part.clusterControllerPos = null;
                // This engine searches again at once in refreshClusterNow, and the others do so on
                // their next tick. Force and active are cleared so no part keeps showing a stale
                // flame.
                part.clusterCheckPending = part != this;
                part.allocatedForce = new double[3];
                part.active = false;
                setRole(part, SmartVectorThrusterBlock.ClusterRenderRole.SINGLE);
            }
        }
    }

    private void setRole(SmartVectorThrusterBlockEntity part, SmartVectorThrusterBlock.ClusterRenderRole role) {
        // Reads the live block state and writes it only when the role changes; flag 3 updates
        // neighbours and sends the new state to clients.
        BlockState state = level.getBlockState(part.getBlockPos());
        if (state.getBlock() instanceof SmartVectorThrusterBlock
                && state.getValue(SmartVectorThrusterBlock.CLUSTER) != role) {
            level.setBlock(part.getBlockPos(), state.setValue(SmartVectorThrusterBlock.CLUSTER, role), 3);
        }
        part.setChanged();
        // Always syncs, because the stored controller position changed even when the role did not.
        part.syncToClient();
    }

    /** Called when the block goes: the rest of its cluster falls apart into single engines. */
    public void handleBlockRemoved() {
        if (level == null || level.isClientSide || clusterControllerPos == null) return;
        // The other parts go back to single engines and look for a new cluster on their next tick.
        dissolve(clusterControllerPos, getBlockState().getValue(SmartVectorThrusterBlock.FACING));
        clusterControllerPos = null;
    }

    // ---- sync and save ----

    public void syncToClient() {
        if (level != null && !level.isClientSide) {
            // Old and new state are the same; the call only makes the server send this entity's
            // update packet to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("FlameColor", flameColor);
        tag.putBoolean("HasNozzle", hasNozzle);
        tag.putFloat("HalfAngle", halfAngleDeg);
        tag.putInt("FlameMode", flameMode);
        tag.putFloat("FlameLength", flameLengthMultiplier);
        tag.putBoolean("DefaultEnabled", defaultEnabled);
        tag.putInt("NozzleRotationSpeed", nozzleRotationSpeedDegPerSec);
        tag.putFloat("SmallIdleYaw", smallIdleYawDeg);
        tag.putFloat("SmallIdlePitch", smallIdlePitchDeg);
        tag.putFloat("SoundVolume", soundVolumeScale);
        tag.putFloat("ThrustLimit", thrustLimitMultiplier);
        tag.putInt("ControlMode", controlMode.controlIndex());
        tag.putBoolean("Active", active);
        tag.putBoolean("HasFluid", hasFluid);
        putVector(tag, "AllocatedForce", allocatedForce);
        putVector(tag, "ExhaustDirection", targetExhaustDirection);
        if (clusterControllerPos != null) {
            // Stored as x, y, z; absent when the engine is single, which loads as null.
            tag.putIntArray("ClusterController", new int[]{
                    clusterControllerPos.getX(), clusterControllerPos.getY(), clusterControllerPos.getZ()});
        }
    }

    /** Values are clamped on load, so a hand-edited or old save cannot break the rules. */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Masks to 24 bits, so the colour stays in RGB range.
        if (tag.contains("FlameColor")) flameColor = tag.getInt("FlameColor") & 0xFFFFFF;
        hasNozzle = tag.getBoolean("HasNozzle");
        // Fixed-angle thrusters keep the half angle their constructor set.
        if (tag.contains("HalfAngle") && !hasFixedHalfAngle()) halfAngleDeg =
                clampHalfAngleDeg(tag.getFloat("HalfAngle"));
        // Any value but 1 loads as particles.
        flameMode = tag.getInt("FlameMode") == 1 ? 1 : 0;
        if (tag.contains("FlameLength")) flameLengthMultiplier =
                clampFlameLengthMultiplier(tag.getFloat("FlameLength"));
        defaultEnabled = tag.getBoolean("DefaultEnabled");
        if (tag.contains("NozzleRotationSpeed")) {
            nozzleRotationSpeedDegPerSec = clampNozzleRotationSpeedDegPerSec(tag.getInt("NozzleRotationSpeed"));
        }
        // A missing key reads as 0, which the clamp keeps.
        smallIdleYawDeg = clampSmallIdleYawDeg(tag.getFloat("SmallIdleYaw"));
        smallIdlePitchDeg = clampSmallIdlePitchDeg(tag.getFloat("SmallIdlePitch"));
        if (tag.contains("SoundVolume")) soundVolumeScale = clampSoundVolumeScale(tag.getFloat("SoundVolume"));
        if (tag.contains("ThrustLimit")) thrustLimitMultiplier =
                clampThrustLimitMultiplier(tag.getFloat("ThrustLimit"));
        controlMode = ActuatorControlMode.fromControlIndex(tag.getInt("ControlMode"));
        active = tag.getBoolean("Active");
        if (tag.contains("HasFluid")) hasFluid = tag.getBoolean("HasFluid");
        allocatedForce = getVector(tag, "AllocatedForce");
        targetExhaustDirection = getVector(tag, "ExhaustDirection");
        int[] controller = tag.getIntArray("ClusterController");
        // Any other length loads as single. The cluster is not trusted as saved; the pending
        // refresh on the first tick checks it again.
        clusterControllerPos = controller.length == 3
                ? new BlockPos(controller[0], controller[1], controller[2]) : null;
    }

    private static void putVector(CompoundTag tag, String key, double[] vector) {
        CompoundTag entry = new CompoundTag();
        entry.putDouble("X", vector[0]);
        entry.putDouble("Y", vector[1]);
        entry.putDouble("Z", vector[2]);
        tag.put(key, entry);
    }

    private static double[] getVector(CompoundTag tag, String key) {
        // A missing entry gives an empty compound and so a zero vector.
        CompoundTag entry = tag.getCompound(key);
        return new double[]{entry.getDouble("X"), entry.getDouble("Y"), entry.getDouble("Z")};
    }

    /** What a client receives with the chunk and with each sync. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full save, settings, runtime force and controller position all included, so the
        // client's loadAdditional sees what rendering and the menu need.
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet carries the update tag above and is what syncToClient makes the server send.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // ---- menu ----

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.smart_vector_thruster");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new SmartVectorThrusterMenu(containerId, inventory, this);
    }
}
