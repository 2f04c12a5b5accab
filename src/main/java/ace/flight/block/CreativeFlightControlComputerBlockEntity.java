package ace.flight.block;

import ace.flight.compat.CreativeFlapController;
import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.navigation.FixedWingApproachDistance;
import ace.flight.navigation.FixedWingAxialDemand;
import ace.flight.navigation.FixedWingFlightHeights;
import ace.flight.navigation.FixedWingGlideAngle;
import ace.flight.navigation.FixedWingLandingPitch;
import ace.flight.physics.CreativeMouseBodySample;
import ace.flight.physics.FixedWingCruise;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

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
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The creative flight computer: one block that needs no thrusters. Its built-in attitude, altitude,
 * velocity and angular-velocity controllers and its embedded mouse-flight terminal demand a wrench,
 * and the computer applies that wrench straight to its body each physics step. It also keeps
 * decorative flaps and the fixed-wing settings of its terminal.
 */
public class CreativeFlightControlComputerBlockEntity extends FccAfnHostBlockEntity
        implements MenuProvider, FlightPhysicsController.Computer, CreativeFlapController.Host,
        BlockEntitySubLevelActor {
    static final double GRAVITY = 9.81;

    /** Fixed-wing settings of the creative computer, in the units of the survival computer's pages. */
    public record FixedWingConfig(int takeoffHeight, int approachHeight, int cruiseHeight, int stabilizationDistance,
            int glideDegrees, int landingPitchDegrees, int climbDegrees, int accelerationCenti, int brakingCenti) {
        public static final FixedWingConfig DEFAULT = new FixedWingConfig(20, 20, 64, 100,
                FixedWingGlideAngle.DEFAULT.degrees(), FixedWingLandingPitch.DEFAULT.degrees(), 10, 200, 200);
        public static final StreamCodec<RegistryFriendlyByteBuf, FixedWingConfig> STREAM_CODEC = StreamCodec.of(
                (buf, config) -> {
                    for (int value : config.values()) buf.writeInt(value);
                },
                buf -> new FixedWingConfig(buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                        buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt()));

        /** Every field within the range the survival computer's setters take. */
        public boolean valid() {
            return FixedWingFlightHeights.valid(takeoffHeight) && FixedWingFlightHeights.valid(approachHeight)
                    && FixedWingCruise.validHeight(cruiseHeight)
                    && FixedWingApproachDistance.valid(stabilizationDistance) && FixedWingGlideAngle.valid(glideDegrees)
                    && FixedWingLandingPitch.valid(landingPitchDegrees) && climbDegrees >= 0 && climbDegrees <= 60
                    && FixedWingAxialDemand.valid(accelerationCenti) && FixedWingAxialDemand.valid(brakingCenti);
        }

        int[] values() {
            return new int[]{takeoffHeight, approachHeight, cruiseHeight, stabilizationDistance, glideDegrees,
                    landingPitchDegrees, climbDegrees, accelerationCenti, brakingCenti};
        }

        FixedWingConfig withLandingPitch(int degrees) {
            return new FixedWingConfig(takeoffHeight, approachHeight, cruiseHeight, stabilizationDistance,
                    glideDegrees, degrees, climbDegrees, accelerationCenti, brakingCenti);
        }
    }

    private boolean computerDefaultEnabled = true;
    private FixedWingConfig fixedWing = FixedWingConfig.DEFAULT;
    private boolean attitudeEnabled;
    private AttitudeHoldMode attitudeMode = AttitudeHoldMode.LEVEL;
    private BodyForwardFacing bodyForwardFacing = BodyForwardFacing.NORTH;
    private double attitudeKp = 4.0;
    private double attitudeKd = 2.0;
    private boolean altitudeEnabled;
    private int altitudeMode;
    private boolean altitudeHasSetAltitude;
    private double altitudeKp = 1.0;
    private double altitudeKd = 1.0;
    private double presetAltitude;
    private boolean velocityEnabled;
    /** Per body axis x, y, z. */
    private final double[] velocityKp = {1.0, 1.0, 1.0};
    private final double[] velocityKd = new double[3];
    /** Velocity limits as {xPos, xNeg, yPos, yNeg, zPos, zNeg}; kept with the config for commanded rates. */
    private final double[] maxVelocity = {20, 20, 20, 20, 20, 20};
    private boolean angularEnabled;
    private final double[] angularKp = {2.0, 2.0, 2.0};
    private final double[] angularKd = new double[3];
    private final double[] maxAngularVelocity = {1, 1, 1, 1, 1, 1};
    public boolean considerGravity;
    private boolean sonicBoomEnabled = true;
    private double sonicBoomSpeedThreshold = 343.0;
    private double sonicBoomVolumeMultiplier = 1.0;
    private final CreativeFlapController decorativeFlaps = new CreativeFlapController(this);
    private final Terminal terminal;
    @Nullable
    private Quaterniond heldOrientation;
    private final Vector3d lastBodyVelocity = new Vector3d();
    private final Vector3d lastBodyAngularVelocity = new Vector3d();

    /** The mouse-flight terminal built into the creative computer; it needs no rotation. */
    public static final class Terminal extends MouseFlightControllerBlockEntity implements CreativeFlightTerminal {
        private final CreativeFlightControlComputerBlockEntity host;

        Terminal(CreativeFlightControlComputerBlockEntity host) {
            super((BlockEntityType<? extends MouseFlightControllerBlockEntity>) PlatformHooks.MOUSE_FLIGHT_CONTROLLER_BE_TYPE,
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
    }

    public CreativeFlightControlComputerBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.CREATIVE_FLIGHT_CONTROL_COMPUTER_BE_TYPE, pos, state);
        terminal = new Terminal(this);
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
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
        if (config != null && config.valid()) {
            fixedWing = config;
            changed();
        }
    }

    public void setFixedWingLandingPitchDegrees(int degrees) {
        if (FixedWingLandingPitch.valid(degrees)) {
            fixedWing = fixedWing.withLandingPitch(degrees);
            changed();
        }
    }

    public boolean isComputerDefaultEnabled() {
        return computerDefaultEnabled;
    }

    public void setComputerDefaultEnabled(boolean enabled) {
        computerDefaultEnabled = enabled;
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
        double[] nonNegative = {attitudeKp, attitudeKd, altitudeKp, altitudeKd, velocityKpX, velocityKpY, velocityKpZ,
                velocityKdX, velocityKdY, velocityKdZ, maxVxPos, maxVxNeg, maxVyPos, maxVyNeg, maxVzPos, maxVzNeg,
                angularKpX, angularKpY, angularKpZ, angularKdX, angularKdY, angularKdZ,
                maxWxPos, maxWxNeg, maxWyPos, maxWyNeg, maxWzPos, maxWzNeg, sonicBoomVolumeMultiplier};
        for (double value : nonNegative) if (!Double.isFinite(value) || value < 0.0) return;
        if (attitudeMode == null || bodyForwardFacing == null || !Double.isFinite(presetAltitude)
                || !Double.isFinite(sonicBoomSpeedThreshold) || sonicBoomSpeedThreshold <= 0.0) return;
        if (attitudeDefaultEnabled && (!this.attitudeEnabled || attitudeMode != this.attitudeMode)) heldOrientation = null;
        this.attitudeEnabled = attitudeDefaultEnabled;
        this.attitudeMode = attitudeMode;
        this.bodyForwardFacing = bodyForwardFacing;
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

    private void changed() {
        setChanged();
        sendData();
    }

    void serverTick() {
        if (level != null && !level.isClientSide) {
            MouseFlightControllerBlockEntity.tick(level, worldPosition, getBlockState(), terminal);
        }
    }

    // ---------------------------------------------------------------- physics step

    /**
     * Sable's physics step for the computer's body: the controllers' wrench goes onto the body as
     * it is, force in world axes and torque in body axes.
     */
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        if (level == null || level.isClientSide || !Double.isFinite(timeStep) || timeStep <= 1.0e-6) return;
        FlightPhysicsController.BodyStateOverride mass = CreativeMouseBodySample.capture(subLevel);
        if (computerDefaultEnabled && mass != null) {
            Quaterniond orientation = new Quaterniond(subLevel.logicalPose().orientation()).normalize();
            Vector3d velocity = orientation.transformInverse(handle.getLinearVelocity(new Vector3d()));
            Vector3d angularVelocity = orientation.transformInverse(handle.getAngularVelocity(new Vector3d()));
            Matrix3d inertia = new Matrix3d(mass.inertiaTensor());
            Vector3d force = new Vector3d();
            Vector3d torque = new Vector3d();
            if (attitudeEnabled) {
                torque.add(inertia.transform(attitudeAcceleration(orientation, angularVelocity), new Vector3d()));
            }
            if (angularEnabled) {
                Vector3d acceleration = pd(angularKp, angularKd, angularVelocity, lastBodyAngularVelocity, timeStep);
                torque.add(inertia.transform(acceleration, new Vector3d()));
            }
            if (velocityEnabled) {
                force.add(pd(velocityKp, velocityKd, velocity, lastBodyVelocity, timeStep).mul(mass.mass()));
            }
            Vector3d worldForce = new Vector3d();
            if (altitudeEnabled && altitudeHasSetAltitude) {
                double height = subLevel.logicalPose().transformPosition(mass.centerOfMass(), new Vector3d()).y;
                double verticalSpeed = handle.getLinearVelocity(new Vector3d()).y;
                worldForce.y += mass.mass() * (altitudeKp * (presetAltitude - height) - altitudeKd * verticalSpeed);
            }
            if (considerGravity) worldForce.y += mass.mass() * GRAVITY;
            force.add(orientation.transformInverse(worldForce));
            double[] terminalForce = new double[3];
            double[] terminalTorque = new double[3];
            terminal.contributeWrench(subLevel, handle, timeStep, terminalForce, terminalTorque);
            force.add(terminalForce[0], terminalForce[1], terminalForce[2]);
            torque.add(terminalTorque[0], terminalTorque[1], terminalTorque[2]);
            lastBodyVelocity.set(velocity);
            lastBodyAngularVelocity.set(angularVelocity);
            Vector3d linearImpulse = orientation.transform(force).mul(timeStep);
            Vector3d angularImpulse = torque.mul(timeStep);
            if (linearImpulse.isFinite() && angularImpulse.isFinite()
                    && linearImpulse.lengthSquared() + angularImpulse.lengthSquared() > 1.0e-18) {
                handle.applyLinearAndAngularImpulse(linearImpulse, angularImpulse, true);
            }
        }
        FlightPhysicsController.runStepHooks(this, subLevel, handle, timeStep);
    }

    /**
     * Holds the body's velocity (or angular velocity) at zero: kp against the rate, kd against its
     * change since the last step. The velocity limits bound commanded rates only, so a hold at
     * zero never meets them.
     */
    private static Vector3d pd(double[] kp, double[] kd, Vector3d rate, Vector3d lastRate, double dt) {
        double[] result = new double[3];
        for (int k = 0; k < 3; k++) {
            double change = (rate.get(k) - lastRate.get(k)) / dt;
            result[k] = -kp[k] * rate.get(k) - kd[k] * change;
        }
        return new Vector3d(result[0], result[1], result[2]);
    }

    /**
     * Body-frame angular acceleration toward the held attitude: LEVEL brings body up to world up
     * and leaves the heading free; HOLD keeps the attitude the body had when the hold engaged.
     */
    private Vector3d attitudeAcceleration(Quaterniond orientation, Vector3d angularVelocity) {
        Vector3d errorWorld;
        Vector3d damping = new Vector3d(angularVelocity);
        if (attitudeMode == AttitudeHoldMode.HOLD) {
            if (heldOrientation == null) heldOrientation = new Quaterniond(orientation);
            Quaterniond delta = new Quaterniond(heldOrientation).mul(new Quaterniond(orientation).conjugate());
            if (delta.w < 0) delta.mul(-1.0);
            errorWorld = new Vector3d(delta.x, delta.y, delta.z).mul(2.0);
        } else {
            Vector3d up = orientation.transform(new Vector3d(0, 1, 0));
            errorWorld = up.cross(new Vector3d(0, 1, 0), new Vector3d());
            Vector3d dampingWorld = orientation.transform(damping);
            dampingWorld.y = 0.0;
            damping = orientation.transformInverse(dampingWorld);
        }
        return orientation.transformInverse(errorWorld).mul(attitudeKp).sub(damping.mul(attitudeKd));
    }

    // ---------------------------------------------------------------- menu, saving

    @Override
    public Component getDisplayName() {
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
        tag.putBoolean("ComputerEnabled", computerDefaultEnabled);
        tag.putIntArray("FixedWing", fixedWing.values());
        tag.putBoolean("Attitude", attitudeEnabled);
        tag.putInt("AttitudeMode", attitudeMode.ordinal());
        tag.putInt("BodyForward", bodyForwardFacing.ordinal());
        tag.putBoolean("Altitude", altitudeEnabled);
        tag.putInt("AltitudeMode", altitudeMode);
        tag.putBoolean("AltitudeSet", altitudeHasSetAltitude);
        tag.putDouble("PresetAltitude", presetAltitude);
        tag.putBoolean("Velocity", velocityEnabled);
        tag.putBoolean("Angular", angularEnabled);
        tag.putBoolean("ConsiderGravity", considerGravity);
        tag.putBoolean("SonicBoom", sonicBoomEnabled);
        tag.putDouble("SonicBoomSpeed", sonicBoomSpeedThreshold);
        tag.putDouble("SonicBoomVolume", sonicBoomVolumeMultiplier);
        double[] gains = {attitudeKp, attitudeKd, altitudeKp, altitudeKd};
        for (int i = 0; i < gains.length; i++) tag.putDouble("Gain" + i, gains[i]);
        double[][] arrays = {velocityKp, velocityKd, maxVelocity, angularKp, angularKd, maxAngularVelocity};
        for (int i = 0; i < arrays.length; i++) {
            for (int k = 0; k < arrays[i].length; k++) tag.putDouble("Gains" + i + "_" + k, arrays[i][k]);
        }
        afn.write(tag);
        tag.put("DecorativeFlaps", decorativeFlaps.save());
        CompoundTag terminalTag = new CompoundTag();
        terminal.write(terminalTag, registries, clientPacket);
        tag.put("Terminal", terminalTag);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (!tag.contains("ComputerEnabled")) return;
        computerDefaultEnabled = tag.getBoolean("ComputerEnabled");
        int[] values = tag.getIntArray("FixedWing");
        if (values.length == 9) setFixedWingConfig(new FixedWingConfig(values[0], values[1], values[2], values[3],
                values[4], values[5], values[6], values[7], values[8]));
        attitudeEnabled = tag.getBoolean("Attitude");
        attitudeMode = AttitudeHoldMode.values()[Math.floorMod(tag.getInt("AttitudeMode"), AttitudeHoldMode.values().length)];
        bodyForwardFacing = BodyForwardFacing.values()[Math.floorMod(tag.getInt("BodyForward"), BodyForwardFacing.values().length)];
        altitudeEnabled = tag.getBoolean("Altitude");
        altitudeMode = tag.getInt("AltitudeMode");
        altitudeHasSetAltitude = tag.getBoolean("AltitudeSet");
        presetAltitude = tag.getDouble("PresetAltitude");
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
            for (int k = 0; k < arrays[i].length; k++) arrays[i][k] = tag.getDouble("Gains" + i + "_" + k);
        }
        afn.read(tag);
        decorativeFlaps.load(tag.getCompound("DecorativeFlaps"));
        terminal.read(tag.getCompound("Terminal"), registries, clientPacket);
    }
}
