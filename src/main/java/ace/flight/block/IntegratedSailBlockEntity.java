/*
 * Holds an integrated sail's settings and the flight computer's latest command, and turns them
 * into force on the physics body each step. The computer calls commandFCCSailCoefficient every
 * tick it drives the sail. isFCCLinked and getFCCSailCoefficient use the game time to decide
 * whether that command is still fresh or the default applies. Sable calls sable$physicsTick, which
 * samples the aerodynamics model at the sail's velocity and applies the force and torque as one
 * impulse. Only the mode and default flag are saved and synced, so after a reload the sail is at
 * its default until commanded again.
 */
package ace.flight.block;

import ace.flight.physics.IntegratedSailAerodynamics;
import ace.flight.physics.IntegratedSailMode;
import ace.flight.platform.PlatformHooks;

import com.simibubi.create.content.decoration.copycat.CopycatBlockEntity;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * An integrated sail: a copycat whose lift the flight control computer sets through a control
 * coefficient from 0 (feathered) to 1 (full). Without a fresh command it stays at its default:
 * full when default-enabled, feathered otherwise.
 */
public class IntegratedSailBlockEntity extends CopycatBlockEntity implements MenuProvider, BlockEntitySubLevelActor {
    /**
     * A command stays in force for this many ticks after the tick it was given.
     */
    static final long COMMAND_TIMEOUT_TICKS = 5L;

    private IntegratedSailMode mode = IntegratedSailMode.SAIL;
    private boolean defaultEnabled = true;
    private double commandedCoefficient;
    /**
     * Long.MIN_VALUE marks that no command has arrived yet; isFCCLinked tests for it before
     * subtracting, so the difference cannot overflow.
     */
    private long commandTick = Long.MIN_VALUE;

    public IntegratedSailBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.INTEGRATED_SAIL_BE_TYPE, pos, state);
    }

    public int getTier() {
        return getBlockState().getBlock() instanceof IntegratedSailBlock sail ? sail.tier() : 1;
    }

    public IntegratedSailMode getMode() {
        return mode;
    }

    public boolean isDefaultEnabled() {
        return defaultEnabled;
    }

    /** The normal of the sail plane, in the frame of the body (plot) the block stands in. */
    public Direction getNormal() {
        return getBlockState().getValue(BlockStateProperties.FACING);
    }

    public void setSettings(boolean defaultEnabled, IntegratedSailMode mode) {
        // A null mode is ignored, and unchanged settings return before setChanged and sendData, so
        // no needless save or client update is made.
        if (mode == null || (this.defaultEnabled == defaultEnabled && this.mode == mode)) {
            return;
        }
        this.defaultEnabled = defaultEnabled;
        this.mode = mode;
        setChanged();
        sendData();
    }

    public void setDefaultEnabled(boolean defaultEnabled) {
        setSettings(defaultEnabled, mode);
    }

    /** The computer's coefficient for this tick, clamped to [0, 1]; kept only briefly unless renewed. */
    public void commandFCCSailCoefficient(double coefficient) {
        // A command that arrives before the level is set, or a NaN or infinite one, is dropped,
        // and the earlier command keeps its age.
        if (level == null || !Double.isFinite(coefficient)) {
            return;
        }
        commandedCoefficient = IntegratedSailAerodynamics.coefficient(coefficient);
        commandTick = level.getGameTime();
    }

    public boolean isFCCLinked() {
        // Example with the timeout of 5: a command at game time 100 keeps the sail linked through
        // time 105 and lapses at 106.
        return level != null && commandTick != Long.MIN_VALUE
                && level.getGameTime() - commandTick <= COMMAND_TIMEOUT_TICKS;
    }

    public double getFCCSailCoefficient() {
        // When linked, the commanded value is used; otherwise the result is 1.0 when
        // default-enabled and 0.0 when not.
        return isFCCLinked() ? commandedCoefficient : defaultEnabled ? 1.0 : 0.0;
    }

    /**
     * Sable's physics step for the body holding the sail: the sail makes its own lift and drag at its
     * coefficient, in still air, as the computer models it (body frame, arm from the centre of mass).
     */
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        // Runs only on the server; a zero, tiny or non-finite step is skipped because the impulse
        // scales with it.
        if (level == null || level.isClientSide || !Double.isFinite(timeStep) || timeStep <= 1.0e-6) {
            return;
        }
        Quaterniond orientation = new Quaterniond(subLevel.logicalPose().orientation());
        // The block centre in the body's own coordinates; the arm from the centre of mass is taken
        // in that same frame.
        Vector3d center = new Vector3d(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                worldPosition.getZ() + 0.5);
        Vector3d arm = new Vector3d(center).sub(subLevel.getMassTracker().getCenterOfMass());
        // The velocity of the sail's point is the linear velocity plus the angular velocity
        // crossed with the arm. Both are first rotated from world into body frame, so they match
        // the arm and the normal.
        Vector3d velocity = orientation.transformInverse(handle.getLinearVelocity(new Vector3d()))
                .add(orientation.transformInverse(handle.getAngularVelocity(new Vector3d())).cross(arm));
        Direction normal = getNormal();
        // Any chord in the sail plane will do: the model reads only the flow and the normal.
        Vector3d chord = normal.getAxis() == Direction.Axis.Y ? new Vector3d(0, 0, 1) : new Vector3d(0, 1, 0);
        // Air density comes from the centre's world height, found by transforming it with the
        // body's pose, measured against the level's sea level.
        double density = IntegratedSailAerodynamics.density(subLevel.logicalPose().transformPosition(center).y,
                level.getSeaLevel());
        Vector3d force = IntegratedSailAerodynamics.sample(velocity, chord,
                new Vector3d(normal.getStepX(), normal.getStepY(), normal.getStepZ()), density, getTier(), mode)
                .force(getFCCSailCoefficient());
        // Force times the step gives the impulse. The torque impulse is the arm crossed with the
        // force, so a sail away from the centre of mass also turns the body.
        Vector3d torque = new Vector3d(arm).cross(force).mul(timeStep);
        Vector3d linear = new Vector3d(force).mul(timeStep);
        // Nothing is applied when either impulse is non-finite or both together are negligible.
        if (linear.isFinite() && torque.isFinite() && linear.lengthSquared() + torque.lengthSquared() > 1.0e-18) {
            handle.applyLinearAndAngularImpulse(linear, torque, true);
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putString("SailMode", mode.name());
        tag.putBoolean("DefaultEnabled", defaultEnabled);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // Any mode text other than SYMMETRIC, including a missing one, reads as SAIL; a missing
        // DefaultEnabled reads as true, the field's default.
        mode = "SYMMETRIC".equals(tag.getString("SailMode")) ? IntegratedSailMode.SYMMETRIC : IntegratedSailMode.SAIL;
        defaultEnabled = !tag.contains("DefaultEnabled") || tag.getBoolean("DefaultEnabled");
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.copycat_integrated_sail");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new IntegratedSailMenu(containerId, inventory, this);
    }
}
