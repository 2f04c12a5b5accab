/*
 * The server tick samples the orientation of the containing body, normalises it, and syncs it only
 * when it has moved past a small threshold; clients read it back from the packet for rendering.
 * setConfig clamps the display settings, which are saved with the block. The attitude itself
 * travels only in client packets and is never saved.
 */
package ace.flight.block;

import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.platform.PlatformHooks;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaterniond;

/**
 * A 3-D attitude indicator shown above the block: a model of the body turned by the attitude of
 * the body the block sits on, with an optional ground plane and axes. The server samples the
 * attitude every tick and syncs it for rendering.
 */
public class AttitudeDisplayBlockEntity extends SmartBlockEntity {
    /**
     * Limits used by setConfig: height 0..8, scale 0.1..4 and ground-plane offset −8..8.
     */
    public static final double MAX_DISPLAY_HEIGHT = 8.0D;
    public static final double MIN_DISPLAY_SCALE = 0.1D;
    public static final double MAX_DISPLAY_SCALE = 4.0D;
    public static final double MAX_GROUND_PLANE_OFFSET = 8.0D;
    /** Squared quaternion distance under which a new sample is not synced again. */
    private static final double SYNC_EPSILON = 1.0e-6D;

    public double displayHeight = 1.5D;
    public double displayScale = 1.0D;
    /** The ground plane's height relative to the model's centre. */
    public double groundPlaneHeight = -0.5D;
    public boolean showGroundPlane = true;
    public boolean showAxes = true;
    /**
     * Identity until a first sample arrives, so a fresh display shows the model level.
     */
    private final Quaterniond attitude = new Quaterniond();

    public AttitudeDisplayBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.ATTITUDE_DISPLAY_BE_TYPE, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** Non-finite values keep the old setting; the rest is clamped. */
    public void setConfig(double displayHeight, double displayScale, double groundPlaneHeight, boolean showGroundPlane,
            boolean showAxes) {
        if (Double.isFinite(displayHeight)) this.displayHeight = Math.max(0.0D,
                Math.min(MAX_DISPLAY_HEIGHT, displayHeight));
        if (Double.isFinite(displayScale)) {
            this.displayScale = Math.max(MIN_DISPLAY_SCALE, Math.min(MAX_DISPLAY_SCALE, displayScale));
        }
        if (Double.isFinite(groundPlaneHeight)) {
            this.groundPlaneHeight = Math.max(-MAX_GROUND_PLANE_OFFSET,
                    Math.min(MAX_GROUND_PLANE_OFFSET, groundPlaneHeight));
        }
        this.showGroundPlane = showGroundPlane;
        this.showAxes = showAxes;
        setChanged();
        // The new settings are saved and sent to clients at once rather than waiting for an
        // attitude change.
        sendData();
    }

    /** The last attitude sampled (body to world); on the client, the one synced. */
    public Quaterniond attitude() {
        // Returns a copy, so callers cannot change the stored attitude.
        return new Quaterniond(attitude);
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server samples; clients keep whatever the last packet gave.
        if (level == null || level.isClientSide) {
            return;
        }
        // The sample starts as identity and stays so if the body cannot be read, so a block off
        // any body syncs a level model.
        Quaterniond sample = new Quaterniond();
        try {
            sample.set(AttitudeTargetUtil.getOrientation(
                    AttitudeTargetUtil.getContainingSubLevel(level, worldPosition, this))).normalize();
        } catch (Exception offBody) {
            // Off a body the model stays level.
        }
        // Squared distance over all four components. A change of 0.001 in one component gives
        // 1e-6, which does not exceed the threshold, so nothing is synced.
        double dx = sample.x - attitude.x;
        double dy = sample.y - attitude.y;
        double dz = sample.z - attitude.z;
        double dw = sample.w - attitude.w;
        // The finite check keeps a NaN sample out of both the stored attitude and the packet.
        if (sample.isFinite() && dx * dx + dy * dy + dz * dz + dw * dw > SYNC_EPSILON) {
            attitude.set(sample);
            setChanged();
            sendData();
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putDouble("displayHeight", displayHeight);
        tag.putDouble("displayScale", displayScale);
        tag.putDouble("groundPlaneHeight", groundPlaneHeight);
        tag.putBoolean("showGroundPlane", showGroundPlane);
        tag.putBoolean("showAxes", showAxes);
        // The attitude is live state, sent to clients but not written to disk.
        if (clientPacket) {
            tag.putDouble("qx", attitude.x);
            tag.putDouble("qy", attitude.y);
            tag.putDouble("qz", attitude.z);
            tag.putDouble("qw", attitude.w);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("displayHeight")) displayHeight = tag.getDouble("displayHeight");
        if (tag.contains("displayScale")) displayScale = tag.getDouble("displayScale");
        if (tag.contains("groundPlaneHeight")) groundPlaneHeight = tag.getDouble("groundPlaneHeight");
        if (tag.contains("showGroundPlane")) showGroundPlane = tag.getBoolean("showGroundPlane");
        if (tag.contains("showAxes")) showAxes = tag.getBoolean("showAxes");
        // The attitude is taken only from client packets that carry it; on the server after a load
        // it stays identity until the next sample.
        if (clientPacket && tag.contains("qw")) {
            attitude.set(tag.getDouble("qx"), tag.getDouble("qy"), tag.getDouble("qz"), tag.getDouble("qw"));
        }
    }
}
