/*
 * Turns this block's own controller settings, and any commands from navigation terminals holding a
 * lease, into one force and torque that it applies straight to its rigid body on each physics
 * step. The server tick runs in a fixed order. It first ticks the embedded mouse-flight terminal,
 * then republishes the five built-in ports and the terminals linked both ways to the navigation
 * bridge, then lets the bridge observe the main thread. The physics tick asks the bridge for a
 * command frame, adds up what each active group contributes, and applies the impulse only when the
 * bridge lets that frame commit. Settings change through checked setters that mark the entity
 * changed and sync it, and write and read store them under matching tag keys.
 */
package ace.flight.block;

import ace.flight.api.WrenchContributor;
import ace.flight.compat.CreativeFlapController;
import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.FlightControllerState;
import ace.flight.navigation.CreativeNavigationBridge;
import ace.flight.navigation.CreativeOrbitGuidance;
import ace.flight.navigation.FixedWingApproachDistance;
import ace.flight.navigation.FixedWingAxialBudget;
import ace.flight.navigation.FixedWingAxialDemand;
import ace.flight.navigation.FixedWingFlightHeights;
import ace.flight.navigation.FixedWingGlideAngle;
import ace.flight.navigation.FixedWingGuidance;
import ace.flight.navigation.FixedWingLandingPitch;
import ace.flight.navigation.NavigationComputer;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControlDomain.SemanticAxis;
import ace.flight.navigation.NavigationControlNetworkSnapshot;
import ace.flight.navigation.NavigationControllerCapabilities;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationControllerInputs;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.navigation.NavigationControllerSnapshot;
import ace.flight.navigation.NavigationLeaseBroker;
import ace.flight.navigation.NavigationLeaseIdentity;
import ace.flight.navigation.NavigationLocalAuthoritySnapshot;
import ace.flight.navigation.NavigationPortResult;
import ace.flight.navigation.NavigationThrustSnapshot;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.CreativeMouseBodySample;
import ace.flight.physics.FccAirframeMode;
import ace.flight.physics.FixedWingCruise;
import ace.flight.physics.FixedWingPerformance;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The creative flight computer: one block that needs no thrusters. Its built-in attitude, altitude,
 * velocity and angular-velocity controllers and its embedded mouse-flight terminal demand a wrench,
 * and the computer applies that wrench straight to its body each physics step. They are the five
 * ports of its navigation bridge, through which the navigation terminals linked to it fly it. It
 * also keeps decorative flaps and its fixed-wing settings.
 */
public class CreativeFlightControlComputerBlockEntity extends FccAfnHostBlockEntity
        implements MenuProvider, NavigationComputer, FlightPhysicsController.Computer, CreativeFlapController.Host,
        BlockEntitySubLevelActor {
    /**
     * Used only when considerGravity is set: the step adds an upward world force of mass times
     * this value, rotated into body axes.
     */
    static final double GRAVITY = 9.81;
    /**
     * Body velocity axes in x, y, z order; targets(), the gain arrays and the velocity port's
     * published capabilities all index by this same order.
     */
    private static final SemanticAxis[] VELOCITY_AXES = {SemanticAxis.BODY_VELOCITY_X, SemanticAxis.BODY_VELOCITY_Y,
            SemanticAxis.BODY_VELOCITY_Z};
    /**
     * Body angular axes in x, y, z order; index 0..2 matches angularKp, angularKd and the pairs of
     * maxAngularVelocity.
     */
    private static final SemanticAxis[] ANGULAR_AXES = {SemanticAxis.BODY_ANGULAR_VELOCITY_X,
            SemanticAxis.BODY_ANGULAR_VELOCITY_Y, SemanticAxis.BODY_ANGULAR_VELOCITY_Z};

    /**
     * Fixed-wing settings of the creative computer, in the units of the survival computer's pages, and its airframe:
     * navigation flies it as a fixed wing only with FIXED_WING.
     */
    public record FixedWingConfig(int takeoffHeight, int approachHeight, int cruiseHeight, int stabilizationDistance,
            int glideDegrees, int landingPitchDegrees, int climbDegrees, int accelerationCenti, int brakingCenti,
            FccAirframeMode airframe) {
        /**
         * The default airframe is VTOL, so getFixedWingNavigationSettings returns null until a
         * config picks FIXED_WING.
         */
        public static final FixedWingConfig DEFAULT = new FixedWingConfig(20, 20, 64, 100,
                FixedWingGlideAngle.DEFAULT.degrees(), FixedWingLandingPitch.DEFAULT.degrees(), 10, 200, 200,
                FccAirframeMode.VTOL);
        /**
         * Writes the ten ints of values(), the airframe's ordinal last, and reads them back in the
         * same order, passing the last int to FccAirframeMode.fromId.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FixedWingConfig> STREAM_CODEC = StreamCodec.of(
                (buf, config) -> {
                    for (int value : config.values()) buf.writeInt(value);
                },
                buf -> new FixedWingConfig(buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                        buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                        FccAirframeMode.fromId(buf.readInt())));

        /** Every field within the range the survival computer's setters take. */
        public boolean valid() {
            // Each height, distance, angle and demand goes through the range check of its own
            // kind; only the climb angle is bounded here, 0 to 60 inclusive, so a climb of 61
            // fails the whole config.
            return FixedWingFlightHeights.valid(takeoffHeight) && FixedWingFlightHeights.valid(approachHeight)
                    && FixedWingCruise.validHeight(cruiseHeight)
                    && FixedWingApproachDistance.valid(stabilizationDistance) && FixedWingGlideAngle.valid(glideDegrees)
                    && FixedWingLandingPitch.valid(landingPitchDegrees) && climbDegrees >= 0 && climbDegrees <= 60
                    && FixedWingAxialDemand.valid(accelerationCenti) && FixedWingAxialDemand.valid(brakingCenti);
        }

        /**
         * The index order must match the STREAM_CODEC decoder and read(), which both rebuild the
         * record by position; ten ints in all.
         */
        int[] values() {
            return new int[]{takeoffHeight, approachHeight, cruiseHeight, stabilizationDistance, glideDegrees,
                    landingPitchDegrees, climbDegrees, accelerationCenti, brakingCenti, airframe.ordinal()};
        }

        /**
         * A copy with only the landing pitch replaced; the caller checks the new value first.
         */
        FixedWingConfig withLandingPitch(int degrees) {
            return new FixedWingConfig(takeoffHeight, approachHeight, cruiseHeight, stabilizationDistance,
                    glideDegrees, degrees, climbDegrees, accelerationCenti, brakingCenti, airframe);
        }
    }

    /**
     * Master switch: when off, every port is published as disabled, publish adds nothing new, the
     * physics step is skipped and both rate laws are reset.
     */
    private boolean computerDefaultEnabled = true;
    /**
     * Only ever replaced as a whole record, by setFixedWingConfig or
     * setFixedWingLandingPitchDegrees.
     */
    private FixedWingConfig fixedWing = FixedWingConfig.DEFAULT;
    private boolean attitudeEnabled;
    private AttitudeHoldMode attitudeMode = AttitudeHoldMode.LEVEL;
    private BodyForwardFacing bodyForwardFacing = BodyForwardFacing.NORTH;
    private double attitudeKp = 4.0;
    private double attitudeKd = 2.0;
    private boolean altitudeEnabled;
    /**
     * An id that the step reads through AltitudeHoldBlockEntity.Mode.byId; only PRESET together
     * with altitudeHasSetAltitude makes the hold use presetAltitude.
     */
    private int altitudeMode;
    private boolean altitudeHasSetAltitude;
    private double altitudeKp = 1.0;
    private double altitudeKd = 1.0;
    private double presetAltitude;
    /** The height "hold current" keeps: the body's when the hold engaged; NaN while none is captured. */
    private double capturedAltitude = Double.NaN;
    private boolean velocityEnabled;
    /** Per body axis x, y, z. */
    private final double[] velocityKp = {1.0, 1.0, 1.0};
    /**
     * Derivative gains start at zero on every axis.
     */
    private final double[] velocityKd = new double[3];
    /** Velocity limits as {xPos, xNeg, yPos, yNeg, zPos, zNeg}: the most a rate target may ask, either way. */
    private final double[] maxVelocity = {20, 20, 20, 20, 20, 20};
    private boolean angularEnabled;
    private final double[] angularKp = {2.0, 2.0, 2.0};
    private final double[] angularKd = new double[3];
    /**
     * Same {xPos, xNeg, yPos, yNeg, zPos, zNeg} layout as maxVelocity; entries 2 and 3 set the
     * orbit yaw-rate limit.
     */
    private final double[] maxAngularVelocity = {1, 1, 1, 1, 1, 1};
    /**
     * Public and read by the step each tick; setConfig and read set it.
     */
    public boolean considerGravity;
    private boolean sonicBoomEnabled = true;
    /**
     * setConfig keeps this threshold finite and above zero; the three sonic boom values are handed
     * out through the Computer getters.
     */
    private double sonicBoomSpeedThreshold = 343.0;
    private double sonicBoomVolumeMultiplier = 1.0;
    /**
     * Built with this entity as its host; saved and loaded under the DecorativeFlaps tag.
     */
    private final CreativeFlapController decorativeFlaps = new CreativeFlapController(this);
    /** The attitude group's held attitude and nose, as an attitude hold keeps them. */
    private final FlightControllerState attitudeState = new FlightControllerState();
    /**
     * State that lasts across steps: the step commits it only when the group is active and the
     * frame commits, and resets it when the group is idle or the computer cannot act.
     */
    private final RateCouplerBlockEntity.RateLaw velocityLaw = new RateCouplerBlockEntity.RateLaw();
    private final RateCouplerBlockEntity.RateLaw angularLaw = new RateCouplerBlockEntity.RateLaw();
    /**
     * Holds the leases, one node id per port index and the published configuration; every call
     * passes System.nanoTime as the current time.
     */
    private final CreativeNavigationBridge bridge = new CreativeNavigationBridge();
    /** The navigation terminals linked to the computer, as offsets from it. */
    private final List<BlockPos> terminalOffsets = new CopyOnWriteArrayList<>();
    /**
     * Sits at the host's own position and state; the host ticks it, saves it inside its own tag
     * and adds its wrench in the step.
     */
    private final Terminal terminal;

    /**
     * The mouse-flight terminal built into the creative computer, linked to it as its flight-terminal port; it needs
     * no rotation.
     */
    public static final class Terminal extends MouseFlightControllerBlockEntity implements CreativeFlightTerminal {
        private final CreativeFlightControlComputerBlockEntity host;

        /**
         * Reads the host's position and state, so the host's super constructor must already have
         * run.
         */
        Terminal(CreativeFlightControlComputerBlockEntity host) {
            super((BlockEntityType<? extends MouseFlightControllerBlockEntity>)
                    PlatformHooks.MOUSE_FLIGHT_CONTROLLER_BE_TYPE,
                    host.getBlockPos(), host.getBlockState());
            this.host = host;
        }

        @Override
        public BlockEntity host() {
            return host;
        }

        @Override
        public boolean hasWorkPower() {
            return true;
        }

        @Override
        public void setChanged() {
            host.setChanged();
        }

        @Override
        public BlockPos getLinkedComputerPos() {
            return host.getBlockPos();
        }

        @Override
        public UUID navigationNodeIncarnation() {
            return host.bridge.nodeId(CreativeNavigationBridge.FLIGHT_TERMINAL);
        }
    }

    public CreativeFlightControlComputerBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.CREATIVE_FLIGHT_CONTROL_COMPUTER_BE_TYPE, pos, state);
        // Created after super so that getBlockPos and getBlockState already hold this block's
        // values.
        terminal = new Terminal(this);
        // Gives the attitude state its starting nose, NORTH, before any config is loaded.
        AttitudeHoldBlockEntity.applyBodyForward(attitudeState, bodyForwardFacing);
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        // The embedded terminal takes the host's level here, since its tick and its wrench reads
        // run through the host.
        terminal.setLevel(level);
    }

    public MouseFlightControllerBlockEntity getFlightTerminal() {
        return terminal;
    }

    @Override
    public CreativeFlapController getDecorativeFlaps() {
        return decorativeFlaps;
    }

    public FixedWingConfig getFixedWingConfig() {
        return fixedWing;
    }

    /** A config with any field out of range is refused as a whole. */
    public void setFixedWingConfig(FixedWingConfig config) {
        // A null or out-of-range config is ignored without marking any change, and the previous
        // config stays.
        if (config != null && config.valid()) {
            fixedWing = config;
            changed();
        }
    }

    public void setFixedWingLandingPitchDegrees(int degrees) {
        // Only the new pitch is checked; every other fixed-wing field stays as it was.
        if (FixedWingLandingPitch.valid(degrees)) {
            fixedWing = fixedWing.withLandingPitch(degrees);
            changed();
        }
    }

    public boolean isComputerDefaultEnabled() {
        return computerDefaultEnabled;
    }

    /** Switched off, the computer ends every navigation lease and lists no terminal until it is on again. */
    public void setComputerDefaultEnabled(boolean enabled) {
        computerDefaultEnabled = enabled;
        // Lease invalidation is stamped with the current nanoTime; switching on does nothing to
        // the bridge here.
        if (!enabled) bridge.invalidate(System.nanoTime());
        changed();
    }

    public boolean isAttitudeEnabled() {
        return attitudeEnabled;
    }

    public AttitudeHoldMode getAttitudeMode() {
        return attitudeMode;
    }

    public BodyForwardFacing getBodyForwardFacing() {
        return bodyForwardFacing;
    }

    public boolean isAltitudeEnabled() {
        return altitudeEnabled;
    }

    public int getAltitudeMode() {
        return altitudeMode;
    }

    public boolean hasSetAltitude() {
        return altitudeHasSetAltitude;
    }

    public boolean isVelocityEnabled() {
        return velocityEnabled;
    }

    public boolean isAngularEnabled() {
        return angularEnabled;
    }

    /** The gains, limits, preset altitude and sonic boom numbers, in the order setConfig takes them. */
    public double[] getConfigValues() {
        // A fresh array of 31 values on each call. The doubles appear in the same relative order
        // as setConfig's double parameters, so the menu can pass them back unchanged.
        return new double[]{attitudeKp, attitudeKd, altitudeKp, altitudeKd, presetAltitude,
                velocityKp[0], velocityKp[1], velocityKp[2], velocityKd[0], velocityKd[1], velocityKd[2],
                maxVelocity[0], maxVelocity[1], maxVelocity[2], maxVelocity[3], maxVelocity[4], maxVelocity[5],
                angularKp[0], angularKp[1], angularKp[2], angularKd[0], angularKd[1], angularKd[2],
                maxAngularVelocity[0], maxAngularVelocity[1], maxAngularVelocity[2], maxAngularVelocity[3],
                maxAngularVelocity[4], maxAngularVelocity[5], sonicBoomSpeedThreshold, sonicBoomVolumeMultiplier};
    }

    /**
     * Sets the four built-in controllers, gravity and the sonic boom at once. Gains and limits must
     * be finite, gains and limits at least zero; otherwise nothing is applied.
     */
    public void setConfig(boolean attitudeDefaultEnabled, AttitudeHoldMode attitudeMode,
            BodyForwardFacing bodyForwardFacing, double attitudeKp, double attitudeKd,
            boolean altitudeDefaultEnabled, int altitudeMode, boolean altitudeHasSetAltitude,
            double altitudeKp, double altitudeKd, double presetAltitude, boolean velocityDefaultEnabled,
            double velocityKpX, double velocityKpY, double velocityKpZ,
            double velocityKdX, double velocityKdY, double velocityKdZ,
            double maxVxPos, double maxVxNeg, double maxVyPos, double maxVyNeg, double maxVzPos, double maxVzNeg,
            boolean angularDefaultEnabled, double angularKpX, double angularKpY, double angularKpZ,
            double angularKdX, double angularKdY, double angularKdZ,
            double maxWxPos, double maxWxNeg, double maxWyPos, double maxWyNeg, double maxWzPos, double maxWzNeg,
            boolean considerGravity, boolean sonicBoomEnabled, double sonicBoomSpeedThreshold,
            double sonicBoomVolumeMultiplier) {
        // Preset altitude and the sonic boom threshold are checked on their own below, because the
        // preset may be negative and the threshold must be strictly positive. For example,
        // attitudeKp = -1 returns here before any field has changed.
        double[] nonNegative = {attitudeKp, attitudeKd, altitudeKp, altitudeKd, velocityKpX, velocityKpY, velocityKpZ,
                velocityKdX, velocityKdY, velocityKdZ, maxVxPos, maxVxNeg, maxVyPos, maxVyNeg, maxVzPos, maxVzNeg,
                angularKpX, angularKpY, angularKpZ, angularKdX, angularKdY, angularKdZ,
                maxWxPos, maxWxNeg, maxWyPos, maxWyNeg, maxWzPos, maxWzNeg, sonicBoomVolumeMultiplier};
        for (double value : nonNegative) if (!Double.isFinite(value) || value < 0.0) return;
        if (attitudeMode == null || bodyForwardFacing == null || !Double.isFinite(presetAltitude)
                || !Double.isFinite(sonicBoomSpeedThreshold) || sonicBoomSpeedThreshold <= 0.0) return;
        // A hold switched on or to another mode takes a fresh attitude or height when it engages.
        if (!attitudeDefaultEnabled || attitudeMode != this.attitudeMode) {
            AttitudeTargetUtil.clearTargetOrientation(attitudeState);
        }
        // Clearing to NaN makes the next step capture the body's height at that moment.
        if (!altitudeDefaultEnabled || altitudeMode != this.altitudeMode) capturedAltitude = Double.NaN;
        this.attitudeEnabled = attitudeDefaultEnabled;
        this.attitudeMode = attitudeMode;
        this.bodyForwardFacing = bodyForwardFacing;
        // The new forward facing goes to both the attitude state and the embedded terminal, so the
        // hold and the mouse flight share one nose.
        AttitudeHoldBlockEntity.applyBodyForward(attitudeState, bodyForwardFacing);
        terminal.setBodyForwardFacing(bodyForwardFacing);
        this.attitudeKp = attitudeKp;
        this.attitudeKd = attitudeKd;
        this.altitudeEnabled = altitudeDefaultEnabled;
        this.altitudeMode = altitudeMode;
        this.altitudeHasSetAltitude = altitudeHasSetAltitude;
        this.altitudeKp = altitudeKp;
        this.altitudeKd = altitudeKd;
        this.presetAltitude = presetAltitude;
        this.velocityEnabled = velocityDefaultEnabled;
        set(velocityKp, velocityKpX, velocityKpY, velocityKpZ);
        set(velocityKd, velocityKdX, velocityKdY, velocityKdZ);
        set(maxVelocity, maxVxPos, maxVxNeg, maxVyPos, maxVyNeg, maxVzPos, maxVzNeg);
        this.angularEnabled = angularDefaultEnabled;
        set(angularKp, angularKpX, angularKpY, angularKpZ);
        set(angularKd, angularKdX, angularKdY, angularKdZ);
        set(maxAngularVelocity, maxWxPos, maxWxNeg, maxWyPos, maxWyNeg, maxWzPos, maxWzNeg);
        this.considerGravity = considerGravity;
        this.sonicBoomEnabled = sonicBoomEnabled;
        this.sonicBoomSpeedThreshold = sonicBoomSpeedThreshold;
        this.sonicBoomVolumeMultiplier = sonicBoomVolumeMultiplier;
        changed();
    }

    /**
     * Copies exactly target.length values, taken from the front of the varargs; every caller
     * passes as many values as the array holds.
     */
    private static void set(double[] target, double... values) {
        System.arraycopy(values, 0, target, 0, target.length);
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

    /**
     * Marks the block for saving, then sends its data to clients, so menu edits show up on both
     * sides.
     */
    private void changed() {
        setChanged();
        sendData();
    }

    /**
     * Runs only on the server. The terminal ticks first so that the snapshot publish takes this
     * tick's terminal state, and then the bridge observes the main thread.
     */
    void serverTick() {
        if (level != null && !level.isClientSide) {
            MouseFlightControllerBlockEntity.tick(level, worldPosition, getBlockState(), terminal);
            publish(level.getGameTime());
            bridge.observeMain(System.nanoTime(), false);
        }
    }

    /** The computer goes: every lease ends and its terminals are set free. */
    @Override
    public void remove() {
        // Leases end before the level check, so this also happens on the client or without a
        // level.
        bridge.invalidate(System.nanoTime());
        if (level == null || level.isClientSide) return;
        for (BlockPos offset : terminalOffsets) {
            BlockPos pos = worldPosition.offset(offset);
            // Only terminals that still point back are cleared; hasReciprocalControllerAt has
            // already checked they are a WrenchContributor, so the cast holds.
            if (hasReciprocalControllerAt(pos)) ((WrenchContributor) level.getBlockEntity(pos)).clearLinkedComputer();
        }
    }

    // ---------------------------------------------------------------- navigation

    /** Links a navigation terminal to the computer, as the terminal's one computer. */
    public boolean linkTerminal(BlockPos terminalPos) {
        // Anything other than a navigation terminal is refused with false, and nothing changes.
        if (level == null || !(level.getBlockEntity(terminalPos) instanceof NavigationTerminalBlockEntity linked)) {
            return false;
        }
        // For example, a computer at (10, 64, 10) and a terminal at (12, 65, 10) store the offset
        // (2, 1, 0).
        BlockPos offset = terminalPos.subtract(worldPosition);
        // Linking the same terminal again does not add a second entry.
        if (!terminalOffsets.contains(offset)) terminalOffsets.add(offset);
        // The terminal side is updated every time, even if the offset was already listed.
        linked.setLinkedComputer(terminalPos, worldPosition);
        changed();
        return true;
    }

    @Override
    public boolean hasReciprocalControllerAt(BlockPos controllerPos) {
        // True only when both sides agree: the offset is listed here, and the block there is a
        // WrenchContributor that reports being linked to this computer. With no level it is false.
        return terminalOffsets.contains(controllerPos.subtract(worldPosition)) && level != null
                && level.getBlockEntity(controllerPos) instanceof WrenchContributor controller
                && controller.isLinkedTo(worldPosition);
    }

    @Override
    public void removeControllerAt(BlockPos controllerPos) {
        // Marks a change only when an offset was actually removed.
        if (terminalOffsets.remove(controllerPos.subtract(worldPosition))) changed();
    }

    /**
     * While the computer is on, the bridge takes its five controllers as ports and the terminals linked both ways
     * as its terminals; the body-forward facing is the basis their commands refer to.
     */
    private CreativeNavigationBridge.Configuration publish(long gameTime) {
        // When off, on the client or without a level, nothing is published and the bridge's
        // current configuration is returned unchanged.
        if (computerDefaultEnabled && level != null && !level.isClientSide) {
            Set<Long> terminals = new HashSet<>();
            for (BlockPos offset : terminalOffsets) {
                if (hasReciprocalControllerAt(worldPosition.offset(offset))) {
                    // Terminals are sent as packed world positions, and only those linked both
                    // ways.
                    terminals.add(worldPosition.offset(offset).asLong());
                }
            }
            // Ports go in as attitude, altitude, velocity, angular and then the flight terminal.
            // The terminal's snapshot uses worldPosition for both of its positions, since it sits
            // inside the computer. The facing's ordinal is the body basis for commands.
            bridge.publish(true, List.of(
                    builtIn(CreativeNavigationBridge.ATTITUDE, NavigationControllerKind.ATTITUDE_HOLD, attitudeEnabled,
                            new NavigationControllerSettings.AttitudeHold(attitudeKp, attitudeKd, bodyForwardFacing)),
                    builtIn(CreativeNavigationBridge.ALTITUDE, NavigationControllerKind.ALTITUDE_HOLD, altitudeEnabled,
                            new NavigationControllerSettings.AltitudeHold(altitudeKp, altitudeKd),
                            SemanticAxis.ALTITUDE),
                    builtIn(CreativeNavigationBridge.VELOCITY, NavigationControllerKind.BODY_VELOCITY, velocityEnabled,
                            new NavigationControllerSettings.BodyVelocity(axis(velocityKp, velocityKd, maxVelocity, 0),
                                    axis(velocityKp, velocityKd, maxVelocity, 1),
                                    axis(velocityKp, velocityKd, maxVelocity, 2)), VELOCITY_AXES),
                    builtIn(CreativeNavigationBridge.ANGULAR, NavigationControllerKind.BODY_ANGULAR_VELOCITY,
                            angularEnabled, new NavigationControllerSettings.BodyAngularVelocity(
                                    axis(angularKp, angularKd, maxAngularVelocity, 0),
                                    axis(angularKp, angularKd, maxAngularVelocity, 1),
                                    axis(angularKp, angularKd, maxAngularVelocity, 2)), ANGULAR_AXES),
                    FlightControlComputerBlockEntity.controllerSnapshot(CreativeNavigationBridge.FLIGHT_TERMINAL,
                            terminal, worldPosition, worldPosition, gameTime)),
                    terminals, bodyForwardFacing.ordinal(), System.nanoTime());
        }
        return bridge.configuration();
    }

    /** A built-in group as the port of its kind: the settings, capabilities and authority its device publishes. */
    private NavigationControllerSnapshot builtIn(int index, NavigationControllerKind kind, boolean enabled,
            NavigationControllerSettings settings, SemanticAxis... axes) {
        // A port reads as enabled only when the master switch and its own group switch are both
        // on. Power is always reported present, the node id comes from the bridge for this index,
        // and only the given axes are listed as capabilities, so the attitude port lists none.
        return new NavigationControllerSnapshot(index, worldPosition,
                "block.create_flight_control.creative_flight_control_computer", true, true,
                computerDefaultEnabled && enabled, kind, settings, new NavigationControllerInputs.ControllerPower(true),
                bridge.nodeId(index), NavigationControllerCapabilities.of(true, axes), 0L,
                new NavigationLocalAuthoritySnapshot(0L, false, Set.of()));
    }

    /** Axis 0..2 of a rate group whose limits are {xPos, xNeg, yPos, yNeg, zPos, zNeg}. */
    private static NavigationControllerSettings.AxisPd axis(double[] kp, double[] kd, double[] limits, int axis) {
        // For example, axis 1 takes kp[1], kd[1], limits[2] (yPos) and limits[3] (yNeg).
        return new NavigationControllerSettings.AxisPd(kp[axis], kd[axis], limits[2 * axis], limits[2 * axis + 1]);
    }

    /** AVAILABLE for a terminal this computer lists (and that follows it), LINK_MISMATCH otherwise. */
    @Override
    public NavigationControlNetworkSnapshot snapshotControlNetwork(BlockPos terminalPos, long gameTime) {
        // The link status is decided before publish, and publish runs so that the topology epoch
        // and controller list are current for this game time.
        NavigationControlNetworkSnapshot.Status status = hasReciprocalControllerAt(terminalPos)
                ? NavigationControlNetworkSnapshot.Status.AVAILABLE
                : NavigationControlNetworkSnapshot.Status.LINK_MISMATCH;
        CreativeNavigationBridge.Configuration configuration = publish(gameTime);
        return new NavigationControlNetworkSnapshot(status, dimensionId(), worldPosition, computerDefaultEnabled, 0,
                configuration.topology().topologyEpoch(), gameTime, configuration.controllers());
    }

    /** The computer applies its forces itself: direct force, with no thrusters to list. */
    @Override
    public NavigationThrustSnapshot getNavigationThrustSnapshot(NavigationVehicleStateSnapshot vehicle) {
        // The first flag reflects whether body() currently returns a body.
        return new NavigationThrustSnapshot(body() != null, true, vehicle, List.of());
    }

    /**
     * Null unless its airframe is a fixed wing; then its fixed-wing page, with the direct force taking off at any
     * speed and giving the acceleration and braking the page asks.
     */
    @Override
    public FixedWingGuidance.Settings getFixedWingNavigationSettings() {
        FixedWingConfig wing = fixedWing;
        // Any airframe other than FIXED_WING gives null, which is the default with VTOL.
        if (wing.airframe() != FccAirframeMode.FIXED_WING) return null;
        // Centi values become whole units: the default 200 gives an acceleration and a braking of
        // 2.0.
        FixedWingAxialDemand demand = new FixedWingAxialDemand(wing.accelerationCenti() / 100.0,
                wing.brakingCenti() / 100.0);
        // One demand sets both the axial budget limits and the requested axial demand, so the two
        // can never disagree.
        return FlightControlComputerBlockEntity.fixedWingSettings(new FixedWingPerformance.Estimate(true, 0.0, 0.0),
                wing.climbDegrees(), wing.takeoffHeight(), wing.approachHeight(), wing.glideDegrees(),
                wing.stabilizationDistance(), getDirectOrbitLimits(), wing.landingPitchDegrees(),
                new FixedWingAxialBudget.Limits(true, demand.acceleration(), demand.braking()), demand);
    }

    /** The slower way of its yaw-rate limit, and the least of its horizontal speed limits. */
    @Override
    public CreativeOrbitGuidance.Limits getDirectOrbitLimits() {
        // For example, maxVelocity {20, 15, 20, 20, 25, 30} gives a speed limit of min(min(20,
        // 15), min(25, 30)) = 15. The y entries are left out, as they are not horizontal.
        return new CreativeOrbitGuidance.Limits(Math.min(maxAngularVelocity[2], maxAngularVelocity[3]),
                Math.min(Math.min(maxVelocity[0], maxVelocity[1]), Math.min(maxVelocity[4], maxVelocity[5])));
    }

    @Override
    public NavigationLeaseBroker.BundleResult tryAcquireAndPublishNavigationLease(NavigationLeaseIdentity identity,
            long topologyEpoch, Set<NavigationControlDomain> domains, long commandRevision,
            Map<NavigationControlDomain, NavigationControlCommand> commands) {
        // Each lease call hands straight to the bridge, stamped with the current nanoTime; the
        // bridge decides what is accepted and returns the status.
        return bridge.acquire(identity, topologyEpoch, domains, commandRevision, commands, System.nanoTime());
    }

    @Override
    public NavigationLeaseBroker.Status renewNavigationLease(NavigationLeaseIdentity identity,
            NavigationLeaseBroker.LeaseToken token) {
        return bridge.renew(identity, token, System.nanoTime());
    }

    @Override
    public NavigationLeaseBroker.Status publishNavigationCommands(NavigationLeaseIdentity identity,
            NavigationLeaseBroker.LeaseToken token, long commandRevision,
            Map<NavigationControlDomain, NavigationControlCommand> commands) {
        return bridge.publishCommands(identity, token, commandRevision, commands, System.nanoTime());
    }

    @Override
    public NavigationLeaseBroker.Status releaseNavigationLease(NavigationLeaseIdentity identity,
            NavigationLeaseBroker.LeaseToken token) {
        return bridge.release(identity, token, System.nanoTime());
    }

    @Override
    public boolean isNavigationDisplayPublicationLive(NavigationLeaseBroker.LeaseToken token, long commandRevision,
            long nowNanos) {
        // Switching the computer off makes every display publication read as not live, whatever
        // the bridge holds.
        return computerDefaultEnabled && bridge.isPublished(token, commandRevision, nowNanos);
    }

    // ---------------------------------------------------------------- physics step

    /**
     * Sable's physics step for the computer's body: each group demands its device's wrench, toward the targets a
     * terminal's lease resolves to for its port or else its own, and the computer puts it onto the body as it is,
     * force and torque in body axes, once the bridge can commit the frame.
     */
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        // A non-finite or near-zero time step skips the whole tick, including the step hooks
        // below.
        if (level == null || level.isClientSide || !Double.isFinite(timeStep) || timeStep <= 1.0e-6) return;
        // Refreshes vehicleState first, since the bridge resolves its frame against it below.
        sampleVehicle(subLevel, handle, timeStep);
        long now = System.nanoTime();
        bridge.observePhysics(now, false);
        // A null sample means the step cannot run this tick, and the rate laws are reset in the
        // else branch.
        FlightPhysicsController.BodyStateOverride mass = CreativeMouseBodySample.capture(subLevel);
        // A switched-off hold drops its held attitude and height, so switching it on again
        // captures the body's values at that moment.
        if (!computerDefaultEnabled || !attitudeEnabled) AttitudeTargetUtil.clearTargetOrientation(attitudeState);
        if (!computerDefaultEnabled || !altitudeEnabled) capturedAltitude = Double.NaN;
        if (computerDefaultEnabled && mass != null) {
            try {
                step(subLevel, handle, timeStep, mass.mass(), bridge.resolve(vehicleState, now), now);
            } catch (Exception unavailable) {
                // No impulse when the body cannot be read.
            }
        } else {
            velocityLaw.reset();
            angularLaw.reset();
        }
        // Step hooks run on every tick that passes the guard, whether or not a wrench was applied.
        FlightPhysicsController.runStepHooks(this, subLevel, handle, timeStep);
    }

    private void step(ServerSubLevel subLevel, RigidBodyHandle handle, double dt, double mass,
            CreativeNavigationBridge.Frame frame, long now) throws Exception {
        Map<Integer, NavigationControllerCommandView> views = frame.views();
        Vector3d force = new Vector3d();
        Vector3d torque = new Vector3d();
        // The world orientation, used below to turn the gravity offset into body axes.
        Quaterniond orientation = AttitudeTargetUtil.getOrientation(subLevel);
        // The holds engage with the attitude and height the body has then.
        if (attitudeEnabled && attitudeMode == AttitudeHoldMode.HOLD && !attitudeState.hasTargetOrientation) {
            AttitudeTargetUtil.setTargetOrientation(attitudeState, orientation, attitudeMode.serializedName(), false);
        }
        // World height of the body, used both as the captured hold height and as the current
        // height for the PD.
        double height = AttitudeTargetUtil.getLogicalPositionStrict(subLevel).y;
        if (altitudeEnabled && Double.isNaN(capturedAltitude)) capturedAltitude = height;
        if (active(views.get(CreativeNavigationBridge.ATTITUDE), attitudeEnabled)) {
            torque.add(AttitudeHoldBlockEntity.holdTorque(subLevel, handle, attitudeMode, attitudeState, attitudeKp,
                    attitudeKd));
        }
        NavigationControllerCommandView view = views.get(CreativeNavigationBridge.ALTITUDE);
        // Without a view for the port the axis is INHERIT, so the group falls back to its own
        // targets.
        NavigationControlCommand.Axis altitude = view == null ? NavigationControlCommand.Axis.INHERIT
                : view.target(SemanticAxis.ALTITUDE);
        // A lease that suppresses altitude removes the altitude force even while the group is
        // active.
        if (active(view, altitudeEnabled) && altitude.mode() != NavigationControlCommand.Axis.Mode.SUPPRESS) {
            // Picks the target in order: a tracked lease target, then the preset when the mode is
            // PRESET and a preset has been set, else the captured height. For example, PRESET
            // without a set altitude holds the captured height.
            double target = altitude.mode() == NavigationControlCommand.Axis.Mode.TRACK ? altitude.target()
                    : AltitudeHoldBlockEntity.Mode.byId(altitudeMode) == AltitudeHoldBlockEntity.Mode.PRESET
                    && altitudeHasSetAltitude ? presetAltitude : capturedAltitude;
            // Feeds the world vertical velocity and the height error into the altitude PD, and
            // verticalForce turns that acceleration into a force on the body.
            force.add(CouplerBlockEntity.verticalForce(subLevel, AltitudeHoldBlockEntity.verticalAcceleration(
                    altitudeKp, altitudeKd, target, height, handle.getLinearVelocity(new Vector3d()).y)));
        }
        view = views.get(CreativeNavigationBridge.VELOCITY);
        boolean velocity = active(view, velocityEnabled);
        if (velocity) {
            // World velocity is rotated into body axes and compared against per-axis targets under
            // the PD limits; the acceleration the law returns, times mass, becomes a body force.
            force.add(velocityLaw.acceleration(targets(view, VELOCITY_AXES),
                    AttitudeTargetUtil.rotateWorldToBody(subLevel, handle.getLinearVelocity(new Vector3d())), dt,
                    axis(velocityKp, velocityKd, maxVelocity, 0), axis(velocityKp, velocityKd, maxVelocity, 1),
                    axis(velocityKp, velocityKd, maxVelocity, 2)).mul(mass));
        }
        view = views.get(CreativeNavigationBridge.ANGULAR);
        boolean angular = active(view, angularEnabled);
        if (angular) {
            // The law's angular acceleration in body axes goes through the body's inertia to
            // become a torque.
            torque.add(CouplerBlockEntity.inertia(subLevel).transform(angularLaw.acceleration(
                    targets(view, ANGULAR_AXES),
                    AttitudeTargetUtil.rotateWorldToBody(subLevel, handle.getAngularVelocity(new Vector3d())), dt,
                    axis(angularKp, angularKd, maxAngularVelocity, 0),
                    axis(angularKp, angularKd, maxAngularVelocity, 1),
                    axis(angularKp, angularKd, maxAngularVelocity, 2))));
        }
        // For example, a mass of 100 gives 981 upward in world axes, rotated into body axes by the
        // inverse orientation.
        if (considerGravity) force.add(orientation.transformInverse(new Vector3d(0.0, mass * GRAVITY, 0.0)));
        // The flight terminal steers toward a leased direction through its own port, else as its pilot flies it.
        double[] terminalForce = new double[3];
        double[] terminalTorque = new double[3];
        view = views.get(CreativeNavigationBridge.FLIGHT_TERMINAL);
        // A no-op commit by default, replaced only when the terminal's port accepts the leased
        // view.
        Runnable terminalCommit = () -> {
        };
        if (view == null) {
            terminal.contributeWrench(subLevel, handle, dt, terminalForce, terminalTorque);
        } else {
            NavigationPortResult result = terminal.contributeNavigationWrench(view, subLevel, handle, dt,
                    terminalForce, terminalTorque);
            if (result.status() == NavigationPortResult.Status.ACCEPTED) terminalCommit = result.commit();
        }
        force.add(terminalForce[0], terminalForce[1], terminalForce[2]);
        torque.add(terminalTorque[0], terminalTorque[1], terminalTorque[2]);
        // If the frame cannot commit, nothing is applied and neither rate law nor the terminal
        // commits or resets on this step.
        if (!bridge.canCommit(frame, now)) return;
        // Commit keeps this step's law state; an inactive group is reset so it starts fresh when
        // it engages again.
        if (velocity) velocityLaw.commit();
        else velocityLaw.reset();
        if (angular) angularLaw.commit();
        else angularLaw.reset();
        terminalCommit.run();
        // Impulse is force times time step; for example, 981 for 0.05 s gives 49.05.
        Vector3d linearImpulse = force.mul(dt);
        Vector3d angularImpulse = torque.mul(dt);
        // Non-finite impulses are dropped, and so is a combined squared size of 1e-18 or less.
        if (linearImpulse.isFinite() && angularImpulse.isFinite()
                && linearImpulse.lengthSquared() + angularImpulse.lengthSquared() > 1.0e-18) {
            handle.applyLinearAndAngularImpulse(linearImpulse, angularImpulse, true);
        }
    }

    /** A group acts on its own switch unless a lease's view of its port switches it on or off. */
    private static boolean active(@Nullable NavigationControllerCommandView view, boolean ownSwitch) {
        // With no lease view the group follows its own switch; with one, the view's participation
        // and the own switch together decide.
        return view == null ? ownSwitch
                : SwitchedControllerBlockEntity.navigationActive(view.participation(), ownSwitch);
    }

    /** A rate group's targets: a lease's, or its own hold at zero. */
    private static double[] targets(@Nullable NavigationControllerCommandView view, SemanticAxis[] axes) {
        double[] targets = new double[axes.length];
        // An axis with no leased target, or no view at all, holds zero.
        for (int i = 0; i < axes.length; i++) targets[i] = CouplerBlockEntity.axisTarget(view, axes[i], 0.0);
        return targets;
    }

    // ---------------------------------------------------------------- menu, saving

    @Override
    public Component getDisplayName() {
        // The same translation key that the built-in port snapshots carry as their name.
        return Component.translatable("block.create_flight_control.creative_flight_control_computer");
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new CreativeFlightControlComputerMenu(containerId, inventory, this);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Always written; read treats its absence as a tag with no computer settings.
        tag.putBoolean("ComputerEnabled", computerDefaultEnabled);
        tag.putIntArray("FixedWing", fixedWing.values());
        tag.putBoolean("Attitude", attitudeEnabled);
        tag.putInt("AttitudeMode", attitudeMode.ordinal());
        tag.putInt("BodyForward", bodyForwardFacing.ordinal());
        tag.putBoolean("Altitude", altitudeEnabled);
        tag.putInt("AltitudeMode", altitudeMode);
        tag.putBoolean("AltitudeSet", altitudeHasSetAltitude);
        tag.putDouble("PresetAltitude", presetAltitude);
        // A NaN capture is left out, and read turns a missing key back into NaN.
        if (!Double.isNaN(capturedAltitude)) tag.putDouble("CapturedAltitude", capturedAltitude);
        tag.putBoolean("Velocity", velocityEnabled);
        tag.putBoolean("Angular", angularEnabled);
        tag.putBoolean("ConsiderGravity", considerGravity);
        tag.putBoolean("SonicBoom", sonicBoomEnabled);
        tag.putDouble("SonicBoomSpeed", sonicBoomSpeedThreshold);
        tag.putDouble("SonicBoomVolume", sonicBoomVolumeMultiplier);
        double[] gains = {attitudeKp, attitudeKd, altitudeKp, altitudeKd};
        // Keys Gain0 to Gain3 hold attitude Kp, attitude Kd, altitude Kp and altitude Kd in that
        // order; read maps them back by index.
        for (int i = 0; i < gains.length; i++) tag.putDouble("Gain" + i, gains[i]);
        double[][] arrays = {velocityKp, velocityKd, maxVelocity, angularKp, angularKd, maxAngularVelocity};
        for (int i = 0; i < arrays.length; i++) {
            // Keys are Gains{array}_{index}; for example, maxVelocity's zNeg entry is Gains2_5.
            for (int k = 0; k < arrays[i].length; k++) tag.putDouble("Gains" + i + "_" + k, arrays[i][k]);
        }
        afn.write(tag);
        tag.put("DecorativeFlaps", decorativeFlaps.save());
        // Offsets are flattened as x, y, z triples, so two terminals give six ints.
        int[] terminals = new int[terminalOffsets.size() * 3];
        for (int i = 0; i < terminalOffsets.size(); i++) {
            BlockPos offset = terminalOffsets.get(i);
            System.arraycopy(new int[]{offset.getX(), offset.getY(), offset.getZ()}, 0, terminals, 3 * i, 3);
        }
        tag.putIntArray("Terminals", terminals);
        CompoundTag terminalTag = new CompoundTag();
        // The embedded terminal saves into its own nested tag, so its keys cannot clash with the
        // host's.
        terminal.write(terminalTag, registries, clientPacket);
        tag.put("Terminal", terminalTag);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Without this key every computer setting keeps its current value; only the superclass
        // state is read.
        if (!tag.contains("ComputerEnabled")) return;
        computerDefaultEnabled = tag.getBoolean("ComputerEnabled");
        int[] values = tag.getIntArray("FixedWing");
        // Only a ten-int array is used, and it goes through setFixedWingConfig, so a saved config
        // out of range leaves the current one in place.
        if (values.length == 10) setFixedWingConfig(new FixedWingConfig(values[0], values[1], values[2], values[3],
                values[4], values[5], values[6], values[7], values[8], FccAirframeMode.fromId(values[9])));
        attitudeEnabled = tag.getBoolean("Attitude");
        // floorMod wraps any stored id into range: with n values, n + 1 reads as 1 and -1 reads as
        // n - 1.
        attitudeMode = AttitudeHoldMode.values()[Math.floorMod(tag.getInt("AttitudeMode"),
                AttitudeHoldMode.values().length)];
        bodyForwardFacing = BodyForwardFacing.values()[Math.floorMod(tag.getInt("BodyForward"),
                BodyForwardFacing.values().length)];
        altitudeEnabled = tag.getBoolean("Altitude");
        altitudeMode = tag.getInt("AltitudeMode");
        altitudeHasSetAltitude = tag.getBoolean("AltitudeSet");
        presetAltitude = tag.getDouble("PresetAltitude");
        // A missing capture reads as NaN, so the hold recaptures on its next active step.
        capturedAltitude = tag.contains("CapturedAltitude") ? tag.getDouble("CapturedAltitude") : Double.NaN;
        velocityEnabled = tag.getBoolean("Velocity");
        angularEnabled = tag.getBoolean("Angular");
        considerGravity = tag.getBoolean("ConsiderGravity");
        sonicBoomEnabled = tag.getBoolean("SonicBoom");
        sonicBoomSpeedThreshold = tag.getDouble("SonicBoomSpeed");
        sonicBoomVolumeMultiplier = tag.getDouble("SonicBoomVolume");
        attitudeKp = tag.getDouble("Gain0");
        attitudeKd = tag.getDouble("Gain1");
        altitudeKp = tag.getDouble("Gain2");
        altitudeKd = tag.getDouble("Gain3");
        double[][] arrays = {velocityKp, velocityKd, maxVelocity, angularKp, angularKd, maxAngularVelocity};
        for (int i = 0; i < arrays.length; i++) {
            // A missing key reads as 0.0 in its array entry.
            for (int k = 0; k < arrays[i].length; k++) arrays[i][k] = tag.getDouble("Gains" + i + "_" + k);
        }
        afn.read(tag);
        decorativeFlaps.load(tag.getCompound("DecorativeFlaps"));
        // Cleared first so that reloading does not duplicate offsets.
        terminalOffsets.clear();
        int[] terminals = tag.getIntArray("Terminals");
        // Only whole triples are read; one or two trailing ints are ignored.
        for (int i = 0; i + 2 < terminals.length; i += 3) {
            terminalOffsets.add(new BlockPos(terminals[i], terminals[i + 1], terminals[i + 2]));
        }
        terminal.read(tag.getCompound("Terminal"), registries, clientPacket);
        // Reapplied because the loaded forward facing may differ from the one the attitude state
        // had.
        AttitudeHoldBlockEntity.applyBodyForward(attitudeState, bodyForwardFacing);
    }
}
