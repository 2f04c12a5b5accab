/*
 * Each physics step, demand measures the gap straight down or up from the block's world position.
 * It then adds a vertical force from a proportional-derivative law: kp times the gap error, minus
 * kd times the rate at which the gap is changing. setConfig clamps its inputs and keeps the two
 * distances in order. write and read save each setting under its own key, next to the coupler's
 * base state.
 */
package ace.flight.block;

import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneSignalType;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import java.util.List;
import java.util.OptionalDouble;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Keeps the block at a vertical distance from the ground below it (GROUND) or the ceiling above it
 * (CEILING), measured in the world up to MAX_DISTANCE blocks. The target distance lies between the
 * lower and upper distance: the target_distance input's strength moves it from lower (no signal) to
 * upper (15), or from upper to lower when the range is inverted. With no surface in reach the
 * coupler has nothing to couple to and demands nothing.
 */
public class DistanceCouplerBlockEntity extends CouplerBlockEntity {
    /**
     * Upper bound for both kp and kd in setConfig.
     */
    public static final double MAX_GAIN = 100.0D;
    /**
     * Caps both distance settings and the number of cells probed.
     */
    public static final int MAX_DISTANCE = 64;
    private static final String TARGET_DISTANCE = "target_distance";

    public enum DistanceMode {
        GROUND,
        CEILING;

        /** An index out of range falls back to GROUND. */
        public static DistanceMode byId(int id) {
            return id >= 0 && id < values().length ? values()[id] : GROUND;
        }
    }

    public double kp = 1.0D;
    public double kd = 1.5D;
    /**
     * With these defaults the target is 4 blocks with no signal and 16 blocks at full strength.
     */
    public double lowerDistance = 4.0D;
    public double upperDistance = 16.0D;
    public boolean invertedRange;
    public DistanceMode distanceMode = DistanceMode.GROUND;

    public DistanceCouplerBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.DISTANCE_COUPLER_BE_TYPE, pos, state);
    }

    @Override
    protected String translationKey() {
        return "block.create_flight_control.distance_coupler";
    }

    /** Non-finite values keep the old setting; distances are clamped to 0..MAX_DISTANCE and put in order. */
    public void setConfig(boolean defaultEnabled, double kp, double kd, double lowerDistance, double upperDistance,
            boolean invertedRange, DistanceMode distanceMode) {
        // All fields change inside one write scope, and try-with-resources closes it even if a
        // step throws.
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            this.kp = setting(kp, this.kp, 0.0D, MAX_GAIN);
            this.kd = setting(kd, this.kd, 0.0D, MAX_GAIN);
            double lower = setting(lowerDistance, this.lowerDistance, 0.0D, MAX_DISTANCE);
            double upper = setting(upperDistance, this.upperDistance, 0.0D, MAX_DISTANCE);
            // Inputs are clamped, then ordered: lower 20 with upper 8 becomes 8..20, and 100 is
            // clamped to 64 first.
            this.lowerDistance = Math.min(lower, upper);
            this.upperDistance = Math.max(lower, upper);
            this.invertedRange = invertedRange;
            // A null mode is stored as GROUND.
            this.distanceMode = distanceMode == null ? DistanceMode.GROUND : distanceMode;
            this.defaultEnabled = defaultEnabled;
            // Runs only after every field holds its new value.
            settingsChanged();
        }
    }

    public double targetDistance() {
        // With lower 4, upper 16 and a fraction of 0.25, the result is 4 + 0.25·12 = 7, or 16 − 3
        // = 13 when inverted.
        double fraction = signalFraction(TARGET_DISTANCE);
        return invertedRange ? upperDistance - fraction * (upperDistance - lowerDistance)
                : lowerDistance + fraction * (upperDistance - lowerDistance);
    }

    /** The distance from the block's world position to the surface the mode looks for; empty when none is in reach. */
    public OptionalDouble measureDistance(Object subLevel) throws Exception {
        // The block centre in sub-level coordinates is mapped to the world, so probing follows
        // where the body actually is.
        Vector3d center = AttitudeTargetUtil.localToWorld(subLevel,
                new Vector3d(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D));
        // floor rather than a plain cast keeps negative coordinates in the right cell: −0.5
        // becomes −1, where a cast would give 0.
        int x = (int) Math.floor(center.x);
        int y = (int) Math.floor(center.y);
        int z = (int) Math.floor(center.z);
        boolean down = distanceMode == DistanceMode.GROUND;
        // Probes start one block away, so the block's own cell is never tested, and there are at
        // most 64 state reads.
        for (int i = 1; i <= MAX_DISTANCE; i++) {
            int probeY = down ? y - i : y + i;
            if (!level.getBlockState(new BlockPos(x, probeY, z)).isAir()) {
                // Distance runs to the surface's face. For GROUND with the centre at 70.5 and a
                // hit at 66, the top face is 67, so the gap is 3.5. For CEILING with a hit at 74,
                // the gap is 74 − 70.5 = 3.5.
                return OptionalDouble.of(down ? center.y - (probeY + 1) : probeY - center.y);
            }
        }
        return OptionalDouble.empty();
    }

    @Override
    protected boolean demand(Object subLevel, RigidBodyHandle handle, double dt,
            @Nullable NavigationControllerCommandView view, Vector3d forceBody, Vector3d torqueBody) throws Exception {
        // Without a level nothing can be measured, so the case is treated like no surface in
        // reach.
        OptionalDouble distance = level == null ? OptionalDouble.empty() : measureDistance(subLevel);
        if (distance.isEmpty()) {
            // Returning false adds no force this step.
            return false;
        }
        // Growing distance is upward motion from the ground and downward motion from a ceiling.
        double sign = distanceMode == DistanceMode.GROUND ? 1.0D : -1.0D;
        double distanceRate = sign * handle.getLinearVelocity(new Vector3d()).y;
        // For GROUND with target 10, gap 7, no velocity and kp 1, the acceleration is +3 (up). For
        // CEILING the sign flips to −3, pushing down and widening the gap.
        double acceleration = sign * (kp * (targetDistance() - distance.getAsDouble()) - kd * distanceRate);
        forceBody.add(verticalForce(subLevel, acceleration));
        return true;
    }

    @Override
    protected List<RedstoneAction> controlActions() {
        // A single action, driven by signal level.
        return List.of(new RedstoneAction(TARGET_DISTANCE,
                "action.create_flight_control.distance_coupler.target_distance",
                RedstoneSignalType.LEVEL));
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // The base state is written first. The keys below hold only this coupler's settings.
        super.write(tag, registries, clientPacket);
        tag.putDouble("kp", kp);
        tag.putDouble("kd", kd);
        tag.putDouble("lowerDistance", lowerDistance);
        tag.putDouble("upperDistance", upperDistance);
        tag.putBoolean("invertedRange", invertedRange);
        // The mode is stored as its ordinal, so reordering DistanceMode changes how saved blocks
        // load.
        tag.putInt("distanceMode", distanceMode.ordinal());
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Missing numeric keys keep the current values. invertedRange and distanceMode become
        // false and GROUND when their keys are absent, because getBoolean and getInt then read
        // false and 0.
        if (tag.contains("kp")) kp = tag.getDouble("kp");
        if (tag.contains("kd")) kd = tag.getDouble("kd");
        if (tag.contains("lowerDistance")) lowerDistance = tag.getDouble("lowerDistance");
        if (tag.contains("upperDistance")) upperDistance = tag.getDouble("upperDistance");
        invertedRange = tag.getBoolean("invertedRange");
        distanceMode = DistanceMode.byId(tag.getInt("distanceMode"));
    }
}
