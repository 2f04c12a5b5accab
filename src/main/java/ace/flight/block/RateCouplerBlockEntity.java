/*
 * Shared base of couplers that hold a body-frame rate on three axes. On each physics step demand
 * builds a target per axis from navigation or the block's analog inputs. RateLaw turns targets and
 * measured rate into an acceleration, and the subclass turns that into force or torque. commitStep
 * and resetStep then keep or drop the rate history that the D term needs. Gains and limits are set
 * through setConfig, saved per axis in NBT, and exposed to navigation as AxisPd.
 */
package ace.flight.block;

import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControllerCapabilities;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationControllerPort;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneSignalType;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * A coupler that holds one body-frame rate per axis (velocity or angular velocity) with its own PD
 * gains: the P term acts on the rate error, the D term on the measured change of the rate. The
 * target of an axis comes from its two analog actions (positive and negative, each a fraction of
 * that side's limit) or from navigation, and is kept inside -negativeLimit..positiveLimit.
 */
public abstract class RateCouplerBlockEntity extends CouplerBlockEntity implements NavigationControllerPort {
    /**
     * Upper bound setConfig allows for kp and kd.
     */
    public static final double MAX_GAIN = 100.0D;
    /**
     * Upper bound setConfig allows for either limit of an axis.
     */
    public static final double MAX_LIMIT = 1000.0D;
    /**
     * Suffixes of the per-axis NBT keys, such as kpX or maxZNeg.
     */
    private static final String[] AXIS_NAMES = {"X", "Y", "Z"};

    /**
     * Default P gain of 2 on every axis and no D term, so a new coupler only acts on the rate
     * error.
     */
    protected final double[] kp = {2.0D, 2.0D, 2.0D};
    protected final double[] kd = {0.0D, 0.0D, 0.0D};
    /**
     * Both limits start at the constructor's defaultLimit and are magnitudes of 0 or more; the
     * negative side is applied with a minus sign.
     */
    protected final double[] positiveLimit = new double[3];
    protected final double[] negativeLimit = new double[3];
    private final RateLaw law = new RateLaw();

    /**
     * The rate law of three body axes with the rates of the last step applied, which its D term differentiates; the
     * creative computer's velocity and angular velocity groups keep one each.
     */
    static final class RateLaw {
        /**
         * Rate each axis had in the last committed step.
         */
        private final double[] previousRate = new double[3];
        /**
         * Rate seen in the running step; it becomes previousRate only on commit.
         */
        private final double[] measuredRate = new double[3];
        /**
         * False until an axis has a committed rate, which keeps the D term at zero for that step.
         */
        private final boolean[] hasPreviousRate = new boolean[3];
        /**
         * Whether the running step computed each axis, that is, whether its target was not NaN.
         */
        private final boolean[] measured = new boolean[3];

        /** The acceleration toward each axis' target (a NaN target leaves the axis alone), kept inside its limits. */
        Vector3d acceleration(double[] targets, Vector3d rate, double dt, NavigationControllerSettings.AxisPd... axes) {
            // Example: kp 2, kd 0.5, target 3, current 1, previous 0.8, dt 0.05 gives change 4 and
            // acceleration 2·2 − 0.5·4 = 2.
            double[] current = {rate.x, rate.y, rate.z};
            double[] acceleration = new double[3];
            for (int i = 0; i < 3; i++) {
                // A suppressed axis is left alone and forgets its last rate.
                measured[i] = !Double.isNaN(targets[i]);
                if (!measured[i]) {
                    continue;
                }
                // A target past a limit is cut back, so with positiveLimit 4 a target of 5 acts as
                // 4.
                double target = clamp(targets[i], -axes[i].negativeLimit(), axes[i].positiveLimit());
                // The D term acts on the measured change of rate, not on the error, so a jump of
                // the target gives no spike.
                double change = hasPreviousRate[i] ? (current[i] - previousRate[i]) / dt : 0.0D;
                acceleration[i] = axes[i].kp() * (target - current[i]) - axes[i].kd() * change;
                measuredRate[i] = current[i];
            }
            return new Vector3d(acceleration[0], acceleration[1], acceleration[2]);
        }

        /**
         * Only a committed step moves the history on; a discarded step leaves previousRate as it
         * was.
         */
        void commit() {
            for (int i = 0; i < 3; i++) {
                // A NaN-target axis commits as not measured, so the D term restarts from zero once
                // the axis is driven again.
                hasPreviousRate[i] = measured[i];
                previousRate[i] = measuredRate[i];
            }
        }

        void reset() {
            // previousRate keeps its numbers but is unused until a commit sets hasPreviousRate
            // again.
            Arrays.fill(hasPreviousRate, false);
        }
    }

    /**
     * defaultLimit is set by each subclass, so velocity and angular-velocity couplers can start
     * with different limits.
     */
    protected RateCouplerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, double defaultLimit) {
        super(type, pos, state);
        Arrays.fill(positiveLimit, defaultLimit);
        Arrays.fill(negativeLimit, defaultLimit);
    }

    /** The navigation axis of body axis 0..2. */
    protected abstract NavigationControlDomain.SemanticAxis axis(int index);

    /** The actions that raise (side 0) and lower (side 1) the target of body axis 0..2. */
    protected abstract String actionId(int index, int side);

    /** The body-frame rate this coupler holds. */
    protected abstract Vector3d measuredRate(Object subLevel, RigidBodyHandle handle) throws Exception;

    /** Turns a body-frame acceleration into the demand (force or torque) it needs. */
    protected abstract void applyDemand(Object subLevel, Vector3d acceleration, Vector3d forceBody,
            Vector3d torqueBody);

    public void setConfig(boolean defaultEnabled, double kpX, double kpY, double kpZ,
            double kdX, double kdY, double kdZ,
            double maxXPos, double maxXNeg, double maxYPos, double maxYNeg, double maxZPos, double maxZNeg) {
        // Every value is written inside the commit fence's write scope, which the
        // try-with-resources closes after settingsChanged.
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            double[] kps = {kpX, kpY, kpZ};
            double[] kds = {kdX, kdY, kdZ};
            double[] positives = {maxXPos, maxYPos, maxZPos};
            double[] negatives = {maxXNeg, maxYNeg, maxZNeg};
            for (int i = 0; i < 3; i++) {
                // setting is called with the new value, the current one and the range 0..MAX_GAIN
                // or 0..MAX_LIMIT.
                kp[i] = setting(kps[i], kp[i], 0.0D, MAX_GAIN);
                kd[i] = setting(kds[i], kd[i], 0.0D, MAX_GAIN);
                positiveLimit[i] = setting(positives[i], positiveLimit[i], 0.0D, MAX_LIMIT);
                negativeLimit[i] = setting(negatives[i], negativeLimit[i], 0.0D, MAX_LIMIT);
            }
            this.defaultEnabled = defaultEnabled;
            settingsChanged();
        }
    }

    /** The block's own target of body axis 0..2, from its analog inputs. */
    public double localTarget(int index) {
        // Both sides can be on at once and partly cancel: side 0 at 0.5 with limit 10 and side 1
        // at 0.2 with limit 5 give 5 − 1 = 4.
        return signalFraction(actionId(index, 0)) * positiveLimit[index]
                - signalFraction(actionId(index, 1)) * negativeLimit[index];
    }

    public NavigationControllerSettings.AxisPd axisPd(int index) {
        return new NavigationControllerSettings.AxisPd(kp[index], kd[index], positiveLimit[index],
                negativeLimit[index]);
    }

    @Override
    protected boolean demand(Object subLevel, RigidBodyHandle handle, double dt,
            @Nullable NavigationControllerCommandView view, Vector3d forceBody, Vector3d torqueBody) throws Exception {
        double[] targets = new double[3];
        for (int i = 0; i < 3; i++) {
            // axisTarget is given the navigation view, which may be null, and the local target. A
            // NaN from it makes RateLaw leave that axis at zero acceleration.
            targets[i] = axisTarget(view, axis(i), localTarget(i));
        }
        // The measured rate is read once per step, and the law records it for the commit that
        // follows.
        applyDemand(subLevel, law.acceleration(targets, measuredRate(subLevel, handle), dt, axisPd(0), axisPd(1),
                axisPd(2)), forceBody, torqueBody);
        // Always reports that it produced a demand, even when every axis was left at zero.
        return true;
    }

    @Override
    protected void commitStep() {
        // Called for a step whose demand was kept, which moves the D-term history on.
        law.commit();
    }

    @Override
    protected void resetStep() {
        // Drops the history, so the next step's D term starts from zero.
        law.reset();
    }

    @Override
    protected List<RedstoneAction> controlActions() {
        List<RedstoneAction> actions = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            for (int side = 0; side < 2; side++) {
                String id = actionId(i, side);
                // Key derived from the block's translation key with each "block." turned into
                // "action.", then the action id appended; six LEVEL actions, positive then
                // negative for each axis in order.
                actions.add(new RedstoneAction(id, translationKey().replace("block.", "action.") + "." + id,
                        RedstoneSignalType.LEVEL));
            }
        }
        return actions;
    }

    @Override
    protected Map<String, NavigationControlDomain.SemanticAxis> actionAxes() {
        // Linked so the order matches controlActions; both sides of an axis map to the same
        // navigation axis.
        Map<String, NavigationControlDomain.SemanticAxis> axes = new LinkedHashMap<>();
        for (int i = 0; i < 3; i++) {
            axes.put(actionId(i, 0), axis(i));
            axes.put(actionId(i, 1), axis(i));
        }
        return axes;
    }

    @Override
    public NavigationControllerCapabilities navigationCapabilities() {
        return capabilities();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Twelve doubles per coupler, four for each axis.
        for (int i = 0; i < 3; i++) {
            tag.putDouble("kp" + AXIS_NAMES[i], kp[i]);
            tag.putDouble("kd" + AXIS_NAMES[i], kd[i]);
            tag.putDouble("max" + AXIS_NAMES[i] + "Pos", positiveLimit[i]);
            tag.putDouble("max" + AXIS_NAMES[i] + "Neg", negativeLimit[i]);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        for (int i = 0; i < 3; i++) {
            // Keys that are absent keep the current values, so an older save keeps the constructor
            // defaults. Loaded values are not clamped here.
            if (tag.contains("kp" + AXIS_NAMES[i])) kp[i] = tag.getDouble("kp" + AXIS_NAMES[i]);
            if (tag.contains("kd" + AXIS_NAMES[i])) kd[i] = tag.getDouble("kd" + AXIS_NAMES[i]);
            if (tag.contains("max" + AXIS_NAMES[i] + "Pos")) positiveLimit[i] =
                    tag.getDouble("max" + AXIS_NAMES[i] + "Pos");
            if (tag.contains("max" + AXIS_NAMES[i] + "Neg")) negativeLimit[i] =
                    tag.getDouble("max" + AXIS_NAMES[i] + "Neg");
        }
    }
}
