/*
 * Altitude-hold coupler. setConfig writes gains and target settings inside a navigation write
 * scope. serverTick counts powered ticks and captures the body's height once the delay has passed.
 * Each physics step, demand turns the held height, or a navigation TRACK target, into a vertical
 * acceleration. Redstone pulses nudge whichever target is in use, and the captured height is saved
 * so a reload keeps it.
 */
package ace.flight.block;

import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControllerCapabilities;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationControllerPort;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneSignalType;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Holds the body at a height (world Y of its position): the height it has once the hold has been
 * engaged for the capture delay (HOLD_CURRENT), or a preset altitude (PRESET; without one set it
 * captures as HOLD_CURRENT does). Until a height is captured it only damps vertical motion. The
 * up/down pulses step the held height by presetAltitudeStep. The demand is a vertical force, mass
 * times kp·error − kd·vertical speed, turned into the body frame.
 */
public class AltitudeHoldBlockEntity extends CouplerBlockEntity implements NavigationControllerPort {
    public static final double MAX_GAIN = 100.0D;
    public static final double MAX_CAPTURE_DELAY_SECONDS = 60.0D;
    public static final double MAX_ALTITUDE_STEP = 256.0D;
    private static final String ALTITUDE_UP = "altitude_up";
    private static final String ALTITUDE_DOWN = "altitude_down";
    /**
     * One game tick in seconds at 20 ticks per second; it converts engagedTicks to seconds for the
     * capture delay.
     */
    private static final double SECONDS_PER_TICK = 0.05D;

    public enum Mode {
        HOLD_CURRENT,
        PRESET;

        /** An index out of range falls back to HOLD_CURRENT. */
        public static Mode byId(int id) {
            return id >= 0 && id < values().length ? values()[id] : HOLD_CURRENT;
        }
    }

    public double kp = 1.0D;
    public double kd = 1.5D;
    public Mode mode = Mode.HOLD_CURRENT;
    public boolean hasSetAltitude;
    public double presetAltitude;
    public double holdCurrentCaptureDelaySeconds = 1.0D;
    public double presetAltitudeStep = 1.0D;

    /**
     * The captured height counts only when no preset is in use; targetAltitude checks the preset
     * first.
     */
    private boolean hasCapturedAltitude;
    private double capturedAltitude;
    /** Ticks the hold has been engaged without a captured height. */
    private int engagedTicks;

    public AltitudeHoldBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.ALTITUDE_HOLD_BE_TYPE, pos, state);
    }

    @Override
    protected String translationKey() {
        return "block.create_flight_control.altitude_hold";
    }

    /** Non-finite values and negative delays or steps keep the old setting; the rest is clamped. */
    public void setConfig(boolean defaultEnabled, double kp, double kd, int mode, boolean hasSetAltitude,
            double presetAltitude, double holdCurrentCaptureDelaySeconds, double presetAltitudeStep) {
        // Every field change sits inside the commit fence's write scope, which try-with-resources
        // releases even if a step throws.
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            this.kp = setting(kp, this.kp, 0.0D, MAX_GAIN);
            this.kd = setting(kd, this.kd, 0.0D, MAX_GAIN);
            Mode nextMode = Mode.byId(mode);
            // Only a real mode change drops the capture, so sending the same mode again keeps the
            // hold where it is.
            if (nextMode != this.mode) {
                this.mode = nextMode;
                releaseCapture();
            }
            this.hasSetAltitude = hasSetAltitude;
            // The preset altitude is not clamped; a non-finite value simply keeps the old one.
            if (Double.isFinite(presetAltitude)) this.presetAltitude = presetAltitude;
            // A negative delay is rejected here before it can be clamped, so -1 keeps the old
            // delay, while 0 makes the capture happen on the first powered tick.
            if (holdCurrentCaptureDelaySeconds >= 0.0D) {
                this.holdCurrentCaptureDelaySeconds = setting(holdCurrentCaptureDelaySeconds,
                        this.holdCurrentCaptureDelaySeconds, 0.0D, MAX_CAPTURE_DELAY_SECONDS);
            }
            if (presetAltitudeStep >= 0.0D) {
                this.presetAltitudeStep = setting(presetAltitudeStep, this.presetAltitudeStep, 0.0D, MAX_ALTITUDE_STEP);
            }
            this.defaultEnabled = defaultEnabled;
            settingsChanged();
        }
    }

    /**
     * PRESET with no altitude set behaves exactly like HOLD_CURRENT wherever this is checked.
     */
    private boolean usesPreset() {
        return mode == Mode.PRESET && hasSetAltitude;
    }

    /** The height held now; NaN while none is captured yet. */
    public double targetAltitude() {
        return usesPreset() ? presetAltitude : hasCapturedAltitude ? capturedAltitude : Double.NaN;
    }

    /**
     * Forgetting the capture also restarts the tick count, so the next capture waits the full
     * delay again.
     */
    private void releaseCapture() {
        hasCapturedAltitude = false;
        engagedTicks = 0;
    }

    @Override
    protected void serverTick(boolean powered) {
        // Losing power drops the capture, so after power returns the body's height is captured
        // afresh once the delay passes.
        if (!powered) {
            releaseCapture();
            return;
        }
        // Nothing to capture while a preset is in use or a height is already held, and
        // engagedTicks stops counting.
        if (usesPreset() || hasCapturedAltitude) {
            return;
        }
        // The tick count is turned into seconds with a small tolerance. With the 1.0 s default,
        // tick 19 gives 0.95 and returns, and tick 20 gives 1.0 plus the tolerance, which is not
        // below 1.0, so capture happens on tick 20.
        if (++engagedTicks * SECONDS_PER_TICK + 1.0e-9D < holdCurrentCaptureDelaySeconds) {
            return;
        }
        // Once the delay has passed, capture is tried again on every later tick until a containing
        // body is found.
        Object subLevel = containingSubLevel();
        if (subLevel == null) {
            return;
        }
        try {
            capturedAltitude = AttitudeTargetUtil.getLogicalPositionStrict(subLevel).y;
            hasCapturedAltitude = true;
            settingsChanged();
        } catch (Exception unavailable) {
            // Captured at a later tick.
        }
    }

    @Override
    protected boolean demand(Object subLevel, RigidBodyHandle handle, double dt,
            @Nullable NavigationControllerCommandView view, Vector3d forceBody, Vector3d torqueBody) throws Exception {
        // Navigation may take over the target. SUPPRESS returns true without adding force, TRACK
        // swaps in its own target, and any other mode keeps the block's target.
        double target = targetAltitude();
        if (view != null) {
            NavigationControlCommand.Axis command = view.target(NavigationControlDomain.SemanticAxis.ALTITUDE);
            if (command.mode() == NavigationControlCommand.Axis.Mode.SUPPRESS) {
                return true;
            }
            if (command.mode() == NavigationControlCommand.Axis.Mode.TRACK) {
                target = command.target();
            }
        }
        // Example with kp 1 and kd 1.5: target 100, altitude 98 and a climb of 0.4 give 1·2 −
        // 1.5·0.4 = 1.4 as the acceleration handed to verticalForce.
        double altitude = AttitudeTargetUtil.getLogicalPositionStrict(subLevel).y;
        double verticalSpeed = handle.getLinearVelocity(new Vector3d()).y;
        // The force is added onto forceBody rather than replacing it, so other contributions from
        // the same step survive.
        forceBody.add(verticalForce(subLevel, verticalAcceleration(kp, kd, target, altitude, verticalSpeed)));
        return true;
    }

    /** The hold's law, the creative computer's too: kp toward the target (none while it is NaN), kd on the climb. */
    static double verticalAcceleration(double kp, double kd, double target, double altitude, double verticalSpeed) {
        // With a NaN target only the damping term is left, so an uncaptured hold just slows
        // vertical motion: climbing at 2 with kd 1.5 asks for −3.
        return (Double.isNaN(target) ? 0.0D : kp * (target - altitude)) - kd * verticalSpeed;
    }

    @Override
    protected List<RedstoneAction> controlActions() {
        return List.of(
                new RedstoneAction(ALTITUDE_UP, "action.create_flight_control.altitude_hold.altitude_up",
                        RedstoneSignalType.PULSE),
                new RedstoneAction(ALTITUDE_DOWN, "action.create_flight_control.altitude_hold.altitude_down",
                        RedstoneSignalType.PULSE));
    }

    /** A rising edge steps the held height, the preset when one is used, else the captured one. */
    @Override
    protected boolean applyControlSignal(String actionId, boolean isHigh, boolean isRisingEdge, int level) {
        // Falling edges are ignored, and so are pulses when there is no target to step; false
        // marks the signal as unused.
        if (!isRisingEdge || !usesPreset() && !hasCapturedAltitude) {
            return false;
        }
        // Any action other than ALTITUDE_UP steps down. With a step of 1, an up pulse takes a
        // preset of 64 to 65.
        double step = ALTITUDE_UP.equals(actionId) ? presetAltitudeStep : -presetAltitudeStep;
        if (usesPreset()) {
            presetAltitude += step;
        } else {
            capturedAltitude += step;
        }
        settingsChanged();
        return true;
    }

    @Override
    protected Map<String, NavigationControlDomain.SemanticAxis> actionAxes() {
        return Map.of(ALTITUDE_UP, NavigationControlDomain.SemanticAxis.ALTITUDE,
                ALTITUDE_DOWN, NavigationControlDomain.SemanticAxis.ALTITUDE);
    }

    @Override
    public NavigationControllerCapabilities navigationCapabilities() {
        return capabilities();
    }

    @Override
    public NavigationControllerKind navigationControllerKind() {
        return NavigationControllerKind.ALTITUDE_HOLD;
    }

    @Override
    public NavigationControllerSettings navigationSettingsSnapshot(long gameTime) {
        // Only the gains go into the navigation snapshot; the mode, preset and captured height
        // stay local.
        return new NavigationControllerSettings.AltitudeHold(kp, kd);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putDouble("kp", kp);
        tag.putDouble("kd", kd);
        tag.putInt("mode", mode.ordinal());
        tag.putBoolean("hasSetAltitude", hasSetAltitude);
        tag.putDouble("presetAltitude", presetAltitude);
        tag.putDouble("captureDelay", holdCurrentCaptureDelaySeconds);
        tag.putDouble("altitudeStep", presetAltitudeStep);
        // The captured height is written only when present, and read treats the key's presence as
        // the capture flag.
        if (hasCapturedAltitude) {
            tag.putDouble("capturedAltitude", capturedAltitude);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("kp")) kp = tag.getDouble("kp");
        if (tag.contains("kd")) kd = tag.getDouble("kd");
        // mode and presetAltitude are read without a presence check, so a tag lacking them gives
        // HOLD_CURRENT (id 0) and 0.
        mode = Mode.byId(tag.getInt("mode"));
        hasSetAltitude = tag.getBoolean("hasSetAltitude");
        presetAltitude = tag.getDouble("presetAltitude");
        if (tag.contains("captureDelay")) holdCurrentCaptureDelaySeconds = tag.getDouble("captureDelay");
        if (tag.contains("altitudeStep")) presetAltitudeStep = tag.getDouble("altitudeStep");
        // engagedTicks is not saved; after a load with no capture, the delay starts counting from
        // zero.
        hasCapturedAltitude = tag.contains("capturedAltitude");
        capturedAltitude = tag.getDouble("capturedAltitude");
    }
}
