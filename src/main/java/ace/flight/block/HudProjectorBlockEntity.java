/*
 * Stores projection settings, clamped by setConfig, and on the server builds a Readout each tick
 * from the body that holds the block. Velocity is the change in position since the previous tick
 * divided by 0.05 s, and the previous position is dropped whenever sampling fails. The readout
 * goes to clients only when it changes, and it is written only into client packets, while the
 * settings are written into both saves and packets.
 */
package ace.flight.block;

import ace.flight.control.BodyForwardFacing;
import ace.flight.control.FlightControllerState;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.platform.PlatformHooks;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/**
 * Projects a flight HUD into the world ahead of the pilot: a panel projectionHeight above the block
 * and projectionDepth ahead of it along the body's forward, drawn at hudScale. It shows the flight
 * data the server samples from the body every tick: heading, pitch and roll about the body forward,
 * altitude, speed and vertical speed.
 */
public class HudProjectorBlockEntity extends SmartBlockEntity {
    /**
     * Height is clamped on both sides, from -8 to 8.
     */
    public static final double MAX_PROJECTION_HEIGHT = 8.0D;
    public static final double MIN_PROJECTION_DEPTH = 0.5D;
    public static final double MAX_PROJECTION_DEPTH = 16.0D;
    public static final double MIN_HUD_SCALE = 0.1D;
    public static final double MAX_HUD_SCALE = 4.0D;
    /**
     * One tick lasts 0.05 s at 20 ticks per second.
     */
    private static final double SECONDS_PER_TICK = 0.05D;

    /** Degrees (heading 0 at north, 90 at east), blocks and blocks per second. */
    public record Readout(double headingDegrees, double pitchDegrees, double rollDegrees, double altitude, double speed,
            double verticalSpeed) {
        public static final Readout NONE = new Readout(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    public double projectionHeight = 1.0D;
    public double projectionDepth = 2.0D;
    public double hudScale = 1.0D;
    public BodyForwardFacing bodyForwardFacing = BodyForwardFacing.NORTH;
    private Readout readout = Readout.NONE;
    /**
     * Null before the first successful sample and after any failed one.
     */
    private Vector3d previousPosition;

    public HudProjectorBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.HUD_PROJECTOR_BE_TYPE, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** Non-finite values keep the old setting; the rest is clamped. A null facing is NORTH. */
    public void setConfig(double projectionHeight, double projectionDepth, double hudScale,
            BodyForwardFacing bodyForwardFacing) {
        // For example, 12 becomes 8, -12 becomes -8, and NaN keeps the old height.
        if (Double.isFinite(projectionHeight)) {
            this.projectionHeight = Math.max(-MAX_PROJECTION_HEIGHT, Math.min(MAX_PROJECTION_HEIGHT, projectionHeight));
        }
        if (Double.isFinite(projectionDepth)) {
            this.projectionDepth = Math.max(MIN_PROJECTION_DEPTH, Math.min(MAX_PROJECTION_DEPTH, projectionDepth));
        }
        // A scale of 0 becomes 0.1.
        if (Double.isFinite(hudScale)) this.hudScale = Math.max(MIN_HUD_SCALE, Math.min(MAX_HUD_SCALE, hudScale));
        this.bodyForwardFacing = bodyForwardFacing == null ? BodyForwardFacing.NORTH : bodyForwardFacing;
        setChanged();
        // setChanged marks the data for saving, and sendData pushes the new settings to clients.
        sendData();
    }

    /** The body axis that counts as forward. */
    public Vector3d bodyForward() {
        // North maps to -Z, the same as Minecraft's north.
        return switch (bodyForwardFacing) {
            case NORTH -> new Vector3d(0.0D, 0.0D, -1.0D);
            case SOUTH -> new Vector3d(0.0D, 0.0D, 1.0D);
            case EAST -> new Vector3d(1.0D, 0.0D, 0.0D);
            case WEST -> new Vector3d(-1.0D, 0.0D, 0.0D);
        };
    }

    public Readout readout() {
        return readout;
    }

    @Override
    public void tick() {
        super.tick();
        // Clients keep the readout they receive through read.
        if (level == null || level.isClientSide) {
            return;
        }
        Readout next = Readout.NONE;
        try {
            // Any exception from these lookups, for example when the block is not on a body, lands
            // in the catch and leaves next as NONE.
            Object subLevel = AttitudeTargetUtil.getContainingSubLevel(level, worldPosition, this);
            FlightControllerState frame = new FlightControllerState();
            Vector3d forward = bodyForward();
            frame.bodyForwardX = forward.x;
            frame.bodyForwardY = forward.y;
            frame.bodyForwardZ = forward.z;
            AttitudeTargetUtil.AttitudeAngles angles = AttitudeTargetUtil.pitchYawRoll(subLevel, frame);
            Vector3d position = AttitudeTargetUtil.getLogicalPositionStrict(subLevel);
            // The first sample after a reset reports zero. Moving 0.5 blocks since the last tick
            // gives 0.5 / 0.05 = 10 blocks per second.
            Vector3d velocity = previousPosition == null ? new Vector3d()
                    : new Vector3d(position).sub(previousPosition).div(SECONDS_PER_TICK);
            previousPosition = position;
            // Wraps the heading into 0 to 360 for yaw of -360 or more; for example, a yaw of -90
            // becomes 270.
            next = new Readout((angles.yaw() + 360.0D) % 360.0D, angles.pitch(), angles.roll(), position.y,
                    velocity.length(), velocity.y);
        } catch (Exception offBody) {
            // Off a body there is no flight to show.
            previousPosition = null;
        }
        // Record equality compares all six values, so any change at all is sent.
        if (!next.equals(readout)) {
            readout = next;
            sendData();
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putDouble("projectionHeight", projectionHeight);
        tag.putDouble("projectionDepth", projectionDepth);
        tag.putDouble("hudScale", hudScale);
        // The facing is stored as its control index and restored with fromControlIndex.
        tag.putInt("bodyForwardFacing", bodyForwardFacing.controlIndex());
        // Saved data holds no readout, so after loading the readout stays NONE until the next
        // server tick.
        if (clientPacket) {
            tag.putDouble("heading", readout.headingDegrees());
            tag.putDouble("pitch", readout.pitchDegrees());
            tag.putDouble("roll", readout.rollDegrees());
            tag.putDouble("altitude", readout.altitude());
            tag.putDouble("speed", readout.speed());
            tag.putDouble("verticalSpeed", readout.verticalSpeed());
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Missing keys keep the current values, and the values read are not clamped again.
        if (tag.contains("projectionHeight")) projectionHeight = tag.getDouble("projectionHeight");
        if (tag.contains("projectionDepth")) projectionDepth = tag.getDouble("projectionDepth");
        if (tag.contains("hudScale")) hudScale = tag.getDouble("hudScale");
        if (tag.contains("bodyForwardFacing")) {
            bodyForwardFacing = BodyForwardFacing.fromControlIndex(tag.getInt("bodyForwardFacing"));
        }
        if (clientPacket) {
            // A missing key reads as 0, the same value as in NONE.
            readout = new Readout(tag.getDouble("heading"), tag.getDouble("pitch"), tag.getDouble("roll"),
                    tag.getDouble("altitude"), tag.getDouble("speed"), tag.getDouble("verticalSpeed"));
        }
    }
}
