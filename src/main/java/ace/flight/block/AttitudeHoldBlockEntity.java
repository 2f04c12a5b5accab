/*
 * The server tick samples the body's orientation for rendering, tracks effective power, and
 * captures or clears the HOLD target. The physics side computes the PD torque through holdTorque
 * on one of three paths. contributeWrench serves a computer that collects wrenches.
 * sable$physicsTick applies a direct impulse when nothing is linked and applyTorqueDirectly is
 * set. contributeNavigationWrench runs when navigation drives the hold. Settings changes run
 * inside the navigation write scope and bump navigationRevision, so navigation views taken before
 * a change no longer match. Redstone proxies feed the master switch, whose high inputs are tracked
 * per source.
 */
package ace.flight.block;

import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.control.FlightControllerState;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControllerCapabilities;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationControllerInputs;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationControllerPort;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.navigation.NavigationLocalAuthoritySnapshot;
import ace.flight.navigation.NavigationPortResult;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneProxyLinkState;
import ace.flight.redstone.RedstoneSignalType;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A Create-powered controller that holds a body's attitude: level (pitch and roll zero, heading
 * free) or the whole attitude it had when the hold engaged. It commands angular acceleration from
 * a PD law on the attitude error and the angular velocity; the torque goes to a linked flight
 * computer, or straight onto the body when applyTorqueDirectly is set and no computer is linked.
 * It is also a redstone-proxy target and a navigation controller node.
 */
public class AttitudeHoldBlockEntity extends SwitchedControllerBlockEntity implements MenuProvider,
        NavigationControllerPort,
        BlockEntitySubLevelActor {
    private static final List<RedstoneAction> REDSTONE_ACTIONS = List.of(
            new RedstoneAction("master_switch", "action.create_flight_control.attitude_hold.master_switch",
                    RedstoneSignalType.ON_OFF, true));
    /** Squared quaternion distance under which a new orientation sample is not synced again. */
    private static final double ORIENTATION_SYNC_EPSILON = 1.0e-6D;

    /**
     * Gains for holdTorque: kp scales the attitude error and kd the angular velocity.
     */
    public double kp = 4.0D;
    public double kd = 2.0D;
    public AttitudeHoldMode mode = AttitudeHoldMode.LEVEL;
    public BodyForwardFacing bodyForwardFacing = BodyForwardFacing.NORTH;
    /** Client rendering: whether the block draws its shaft. */
    public boolean renderShaft = true;
    public boolean applyTorqueDirectly;
    /** The containing body's orientation at the last server tick, synced for rendering. */
    public double currentOrientationQx;
    public double currentOrientationQy;
    public double currentOrientationQz;
    /**
     * Starts as the identity quaternion, the same as a level body, until the first sample.
     */
    public double currentOrientationQw = 1.0D;

    /**
     * Derived from proxyLinks by refreshProxySlots for the tooltip; they are not set
     * independently.
     */
    protected boolean hasLinkedProxy1;
    protected boolean hasLinkedProxy2;
    /** The number each linked proxy gives this block in its table; 0 when unknown. */
    protected int proxy1LinkIndex;
    protected int proxy2LinkIndex;

    /**
     * Offset from this block to the linked forward indicator; while non-null, the forward facing
     * is locked.
     */
    @Nullable
    private BlockPos forwardIndicatorOffset;
    /**
     * Holds the captured HOLD target and the body's nose vector, shared by every path that
     * computes torque.
     */
    private final FlightControllerState controlState = new FlightControllerState();

    public AttitudeHoldBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Writes the default NORTH nose into controlState so LEVEL has a heading reference before
        // any load or config.
        applyBodyForward();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.attitude_hold");
    }

    /** The plain attitude hold is configured through its payload and opens no menu. */
    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return null;
    }

    // ---------------------------------------------------------------- settings

    public void setConfig(double kp, double kd, AttitudeHoldMode mode, BodyForwardFacing bodyForwardFacing,
            boolean defaultEnabled) {
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            // Gains keep their old value when non-finite and are clamped to 0..100.
            if (Double.isFinite(kp)) this.kp = Math.max(0.0D, Math.min(100.0D, kp));
            if (Double.isFinite(kd)) this.kd = Math.max(0.0D, Math.min(100.0D, kd));
            // A null mode falls back to LEVEL.
            AttitudeHoldMode nextMode = mode == null ? AttitudeHoldMode.LEVEL : mode;
            if (nextMode != this.mode) {
                this.mode = nextMode;
                // A new mode takes a fresh hold target at the next tick.
                AttitudeTargetUtil.clearTargetOrientation(controlState);
            }
            // The facing goes through the locking setter, so a linked indicator wins over the
            // configured value.
            setBodyForwardFacing(bodyForwardFacing);
            setDefaultEnabled(defaultEnabled);
            // Bumping the revision makes navigation views taken before this change fail the match
            // in contributeNavigationWrench.
            navigationRevision++;
            setChanged();
            sendData();
        }
    }

    /** While a forward indicator supplies the facing, other changes are ignored. A null facing is NORTH. */
    public void setBodyForwardFacing(@Nullable BodyForwardFacing facing) {
        if (isForwardDirectionLocked()) {
            return;
        }
        changeBodyForward(facing);
    }

    private void changeBodyForward(@Nullable BodyForwardFacing facing) {
        BodyForwardFacing next = facing == null ? BodyForwardFacing.NORTH : facing;
        // The same facing again changes nothing, so a captured HOLD target survives a repeated
        // setting.
        if (next == bodyForwardFacing) {
            return;
        }
        bodyForwardFacing = next;
        applyBodyForward();
        // A new nose changes the LEVEL heading reference, so any captured HOLD target is dropped
        // and taken again on a later tick.
        AttitudeTargetUtil.clearTargetOrientation(controlState);
        setChanged();
        sendData();
    }

    private void applyBodyForward() {
        applyBodyForward(controlState, bodyForwardFacing);
    }

    /** The hold's state takes the facing's body axis as the nose its LEVEL target keeps the heading of. */
    static void applyBodyForward(FlightControllerState state, BodyForwardFacing facing) {
        Vector3d forward = bodyForwardVector(facing);
        state.bodyForwardX = forward.x;
        state.bodyForwardY = forward.y;
        state.bodyForwardZ = forward.z;
    }

    /** The body axis that counts as forward: NORTH is -Z, EAST +X. */
    private static Vector3d bodyForwardVector(BodyForwardFacing facing) {
        // Exhaustive switch over the four facings; a null facing would throw NullPointerException,
        // so callers here map null to NORTH first.
        return switch (facing) {
            case NORTH -> new Vector3d(0.0D, 0.0D, -1.0D);
            case SOUTH -> new Vector3d(0.0D, 0.0D, 1.0D);
            case EAST -> new Vector3d(1.0D, 0.0D, 0.0D);
            case WEST -> new Vector3d(-1.0D, 0.0D, 0.0D);
        };
    }

    protected static String bodyForwardTranslationKey(@Nullable BodyForwardFacing facing) {
        // A null facing yields NORTH's key.
        return "screen.create_flight_control.body_forward."
                + (facing == null ? BodyForwardFacing.NORTH : facing).serializedName();
    }

    /** The indicator at indicatorPos supplies facing; a null position unlinks it and unlocks the setting. */
    public void setForwardIndicatorLink(@Nullable BlockPos indicatorPos, BodyForwardFacing facing) {
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            // Stored as an offset from worldPosition, or cleared when the position is null.
            forwardIndicatorOffset = indicatorPos == null ? null : indicatorPos.subtract(worldPosition).immutable();
            // Unlinking keeps the current facing and only removes the lock.
            if (indicatorPos != null) {
                // Calls changeBodyForward directly because the offset was just set, so the locking
                // setter would ignore this facing.
                changeBodyForward(facing);
            }
            navigationRevision++;
            setChanged();
            sendData();
        }
    }

    public boolean hasForwardIndicatorLink() {
        return forwardIndicatorOffset != null;
    }

    /**
     * The lock is simply the presence of an indicator link.
     */
    public boolean isForwardDirectionLocked() {
        return hasForwardIndicatorLink();
    }

    // ---------------------------------------------------------------- power and state

    public static void tick(Level level, BlockPos pos, BlockState state, AttitudeHoldBlockEntity blockEntity) {
        // Static ticker entry; all the work runs on the server.
        if (level.isClientSide) {
            return;
        }
        blockEntity.serverTick();
    }

    private void serverTick() {
        Object subLevel = containingSubLevel();
        Quaterniond orientation = null;
        if (subLevel != null) {
            try {
                // Normalised before it is compared, stored for rendering or captured as the HOLD
                // target.
                orientation = AttitudeTargetUtil.getOrientation(subLevel).normalize();
            } catch (Exception unavailable) {
                // The body's pose cannot be read this tick; the last sample stays.
            }
        }
        boolean changed = false;
        // Compared component by component with the last synced value. A 0.002 change in one
        // component gives 4e-6, above the threshold, so the new value is stored and synced.
        if (orientation != null && orientation.isFinite()) {
            double dx = orientation.x - currentOrientationQx;
            double dy = orientation.y - currentOrientationQy;
            double dz = orientation.z - currentOrientationQz;
            double dw = orientation.w - currentOrientationQw;
            if (dx * dx + dy * dy + dz * dz + dw * dw > ORIENTATION_SYNC_EPSILON) {
                currentOrientationQx = orientation.x;
                currentOrientationQy = orientation.y;
                currentOrientationQz = orientation.z;
                currentOrientationQw = orientation.w;
                changed = true;
            }
        }
        // Both must hold: the hold is effectively enabled and has work power.
        boolean powered = isEffectivelyEnabled() && hasWorkPower();
        // A power edge bumps navigationRevision so navigation notices the change.
        if (powered != lastTotalPowered) {
            lastTotalPowered = powered;
            navigationRevision++;
            changed = true;
        }
        // HOLD takes the attitude the body has when the hold engages; losing power releases it.
        if (!powered) {
            AttitudeTargetUtil.clearTargetOrientation(controlState);
        } else if (mode == AttitudeHoldMode.HOLD && !controlState.hasTargetOrientation && orientation != null) {
            AttitudeTargetUtil.setTargetOrientation(controlState, orientation, mode.serializedName(), false);
        }
        // One save-and-sync covers both an orientation change and a power change.
        if (changed) {
            setChanged();
            sendData();
        }
    }

    @Nullable
    private Object containingSubLevel() {
        try {
            // Any failure to find the containing body counts as having no body.
            return level == null ? null : AttitudeTargetUtil.getContainingSubLevel(level, worldPosition, this);
        } catch (Exception unavailable) {
            return null;
        }
    }

    /**
     * Body-frame torque of the hold for this step: inertia times kp·error − kd·ω. LEVEL neither
     * corrects nor damps the heading, so the pilot may turn.
     */
    protected Vector3d holdTorque(Object subLevel, RigidBodyHandle handle) throws Exception {
        return holdTorque(subLevel, handle, mode, controlState, kp, kd);
    }

    /** The hold's law for a mode, its state (held attitude and nose) and gains; the creative computer's too. */
    static Vector3d holdTorque(Object subLevel, RigidBodyHandle handle, AttitudeHoldMode mode,
            FlightControllerState controlState, double kp, double kd) throws Exception {
        Quaterniond current = AttitudeTargetUtil.getOrientation(subLevel);
        // HOLD with no captured target falls back to the level target, so the body is levelled
        // until a capture happens.
        Quaterniond target = mode == AttitudeHoldMode.HOLD && controlState.hasTargetOrientation
                ? AttitudeTargetUtil.getTargetOrientation(controlState)
                : AttitudeTargetUtil.levelOrientationKeepingYaw(subLevel, controlState);
        Vector3d error = AttitudeTargetUtil.rotationErrorWorld(current, target);
        Vector3d angularVelocity = handle.getAngularVelocity(new Vector3d());
        // The world-Y parts of both error and angular velocity are zeroed before the law is
        // applied, so the result has no heading term.
        if (mode.ignoresYaw()) {
            error.y = 0.0D;
            angularVelocity.y = 0.0D;
        }
        // Example with kp 4 and kd 2: a 0.1 rad pitch error at 0.05 rad/s gives 4·0.1 − 2·0.05 =
        // 0.3 rad/s² before the inertia.
        Vector3d acceleration = error.mul(kp).sub(angularVelocity.mul(kd));
        // The law is worked out in the world frame, then rotated into the body frame before it is
        // multiplied by the inertia tensor, so the torque returned is body-frame.
        Vector3d accelerationBody = AttitudeTargetUtil.rotateWorldToBody(subLevel, acceleration);
        return FlightPhysicsController.getInertiaTensor(subLevel).transform(accelerationBody, new Vector3d());
    }

    // ---------------------------------------------------------------- wrench

    @Override
    public boolean isContributing() {
        return isEffectivelyEnabled() && hasWorkPower();
    }

    @Override
    public void contributeWrench(Object subLevel, RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut) {
        // Non-finite steps and steps of 1e-6 s or less add nothing.
        if (!isContributing() || !Double.isFinite(dt) || dt <= 1.0e-6D) {
            return;
        }
        try {
            Vector3d torque = holdTorque(subLevel, handle);
            // A non-finite torque is skipped, so it never reaches the shared sums.
            if (torque.isFinite()) {
                torqueOut[0] += torque.x;
                torqueOut[1] += torque.y;
                torqueOut[2] += torque.z;
            }
        } catch (Exception unavailable) {
            // No torque when the body cannot be read.
        }
    }

    /**
     * Sable's physics step for a block on a sub-level. Without a linked computer and with
     * applyTorqueDirectly set, the hold applies its torque as an angular impulse itself.
     */
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        // With a linked computer the torque goes through contributeWrench instead; this path runs
        // only when unlinked and applyTorqueDirectly is set.
        if (getLinkedComputerPos() != null || !applyTorqueDirectly || !isContributing()
                || !Double.isFinite(timeStep) || timeStep <= 1.0e-6D) {
            return;
        }
        try {
            // Torque times the step gives the angular impulse; for example, a torque of 10 over
            // 0.05 s gives 0.5.
            Vector3d impulse = holdTorque(subLevel, handle).mul(timeStep);
            if (impulse.isFinite()) {
                // No linear impulse. The final argument is true only when the impulse's squared
                // length exceeds 1e-18.
                handle.applyLinearAndAngularImpulse(new Vector3d(), impulse, impulse.lengthSquared() > 1.0e-18D);
            }
        } catch (Exception unavailable) {
            // No impulse when the body cannot be read.
        }
    }

    // ---------------------------------------------------------------- navigation port

    @Override
    public boolean navigationCommandPortEnabled() {
        return true;
    }

    @Override
    public NavigationControllerKind navigationControllerKind() {
        return NavigationControllerKind.ATTITUDE_HOLD;
    }

    @Override
    public NavigationControllerCapabilities navigationCapabilities() {
        return NavigationControllerCapabilities.of(true);
    }

    @Override
    public long navigationControlBasisRevision() {
        // The facing's ordinal serves as the basis revision, so changing the nose changes what
        // navigation sees.
        return bodyForwardFacing.ordinal();
    }

    @Override
    public NavigationControllerInputs navigationInputsSnapshot(long gameTime) {
        return new NavigationControllerInputs.ControllerPower(hasWorkPower());
    }

    @Override
    public NavigationLocalAuthoritySnapshot navigationLocalAuthoritySnapshot() {
        return new NavigationLocalAuthoritySnapshot(navigationRevision, false, Set.of());
    }

    @Override
    public NavigationControllerSettings navigationSettingsSnapshot(long gameTime) {
        return new NavigationControllerSettings.AttitudeHold(kp, kd, bodyForwardFacing);
    }

    /** The hold keeps no state from navigation steps. */
    @Override
    public void invalidateNavigationTransientState() {
    }

    /** Navigation only switches the hold on or off; INHERIT follows the block's own switch. */
    @Override
    public NavigationPortResult contributeNavigationWrench(NavigationControllerCommandView view, Object subLevel,
            RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut) {
        // Missing inputs or an unusable step report failed rather than blocked.
        if (view == null || handle == null || torqueOut == null || torqueOut.length < 3
                || !Double.isFinite(dt) || dt <= 1.0e-6D) {
            return NavigationPortResult.failed();
        }
        // This read scope pairs with the write scopes taken in setConfig and
        // setForwardIndicatorLink.
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.readScope()) {
            // A view built for another incarnation or an older revision is blocked, not failed.
            if (!view.matches(nodeIncarnation, navigationRevision)) {
                return NavigationPortResult.blocked();
            }
            boolean active = navigationActive(view);
            // Active without work power is blocked, since the hold cannot deliver torque.
            if (active && !hasWorkPower()) {
                return NavigationPortResult.blocked();
            }
            if (active) {
                Vector3d torque = holdTorque(subLevel, handle);
                if (!torque.isFinite()) {
                    return NavigationPortResult.failed();
                }
                torqueOut[0] += torque.x;
                torqueOut[1] += torque.y;
                torqueOut[2] += torque.z;
            }
            // Accepted with the active flag even when inactive, together with an empty action.
            return NavigationPortResult.accepted(active, () -> {
            });
        } catch (Exception failed) {
            // Exceptions from holdTorque, such as an unreadable body, become failed.
            return NavigationPortResult.failed();
        }
    }

    // ---------------------------------------------------------------- redstone

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        return REDSTONE_ACTIONS;
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
            @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        // The overload without a proxy id forwards to the full one with a null id.
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, proxyWorldPos, proxyFace);
    }

    /** Only master_switch acts here; it stays high while any addressed proxy input is high. */
    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
            @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        // Other action ids are ignored; settingsChanged runs only when applyMasterSwitch reports a
        // change.
        if ("master_switch".equals(actionId) && applyMasterSwitch(isHigh, proxyId, proxyWorldPos, proxyFace)) {
            settingsChanged();
        }
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        Set<String> departing = proxyLinks.notifyProxyLink(linked, linkIndex, proxyId, proxyWorldPos);
        // The departing proxy's master inputs go with it; once no proxy is left, none stays high.
        if (!linked && (departing.contains("master_switch") || proxyLinks.isEmpty())) {
            if (proxyLinks.isEmpty()) {
                masterSwitchHighSources.clear();
            } else {
                // Only the departing proxy's sources are removed, so other proxies' high inputs
                // keep the switch high.
                masterSwitchHighSources.removeIf(source -> source.belongsTo(proxyId, proxyWorldPos));
            }
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
        }
        // The slot flags and indices are recomputed after every link change.
        refreshProxySlots();
        settingsChanged();
    }

    private void refreshProxySlots() {
        hasLinkedProxy1 = getLinkedProxyPos(1) != null || getLinkedProxyId(1) != null;
        hasLinkedProxy2 = getLinkedProxyPos(2) != null || getLinkedProxyId(2) != null;
        proxy1LinkIndex = proxyLinks.getLinkIndex(1);
        proxy2LinkIndex = proxyLinks.getLinkIndex(2);
    }

    /** A proxy that stops claiming master_switch lets go of its high inputs. */
    @Override
    public void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos, Set<String> claimedActions) {
        boolean changed = false;
        // Sources are dropped only when master_switch leaves the claim set; the result of removeIf
        // tells whether any were dropped.
        if (!claimedActions.contains("master_switch")
                && masterSwitchHighSources.removeIf(source -> source.belongsTo(proxyId, proxyPos))) {
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
            changed = true;
        }
        // updateClaims always runs, and the OR keeps changed true if either step changed
        // something.
        changed |= proxyLinks.updateClaims(proxyId, proxyPos, claimedActions);
        if (changed) {
            setChanged();
            sendData();
        }
    }

    // ---------------------------------------------------------------- goggles

    /** The lines Create's kinetic block entity shows (speed and stress). */
    protected boolean addBaseKineticGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Calls the parent's tooltip, so the override below can put Create's lines first.
        return super.addToGoggleTooltip(tooltip, isPlayerSneaking);
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        addBaseKineticGoggleTooltip(tooltip, isPlayerSneaking);
        tooltip.add(Component.translatable("block.create_flight_control.attitude_hold").withStyle(ChatFormatting.GRAY));
        // A link index of 0 means unknown, so no slot line is shown for it.
        if (hasLinkedProxy1 && proxy1LinkIndex > 0) {
            tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.linked_to_proxy", proxy1LinkIndex)
                    .withStyle(RedstoneProxyLinkState.slotFormatting(1)));
        }
        if (hasLinkedProxy2 && proxy2LinkIndex > 0) {
            tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.linked_to_proxy", proxy2LinkIndex)
                    .withStyle(RedstoneProxyLinkState.slotFormatting(2)));
        }
        // The apply-directly line appears only when unlinked, since that setting matters only
        // then.
        tooltip.add(getLinkedComputerPos() != null
                ? Component.translatable("goggle.create_flight_control.attitude_hold.linked_to_computer")
                        .withStyle(ChatFormatting.LIGHT_PURPLE)
                : Component.translatable("goggle.create_flight_control.attitude_hold.apply_torque_directly")
                        .append(": ")
                        .append(onOff(applyTorqueDirectly))
                        .withStyle(applyTorqueDirectly ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.mode")
                .append(": ")
                .append(Component.translatable(
                        "goggle.create_flight_control.attitude_hold.mode." + mode.serializedName()))
                .withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.default")
                .append(": ")
                .append(onOff(defaultEnabled))
                .withStyle(defaultEnabled ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.state")
                .append(": ")
                .append(Component.translatable(lastTotalPowered
                        ? "goggle.create_flight_control.attitude_hold.active"
                        : "goggle.create_flight_control.attitude_hold.inactive"))
                .withStyle(lastTotalPowered ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("screen.create_flight_control.mouse_flight_controller.forward")
                .append(": ")
                .append(Component.translatable(bodyForwardTranslationKey(bodyForwardFacing)))
                .withStyle(ChatFormatting.AQUA));
        return true;
    }

    // ---------------------------------------------------------------- NBT

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putDouble("kp", kp);
        tag.putDouble("kd", kd);
        tag.putString("mode", mode.serializedName());
        tag.putString("bodyForwardFacing", bodyForwardFacing.serializedName());
        tag.putBoolean("applyTorqueDirectly", applyTorqueDirectly);
        putOffset(tag, "forwardIndicator", forwardIndicatorOffset);
        // The HOLD target is saved, so a reload keeps the captured attitude instead of capturing
        // again.
        if (controlState.hasTargetOrientation) {
            tag.putDouble("targetQx", controlState.targetQx);
            tag.putDouble("targetQy", controlState.targetQy);
            tag.putDouble("targetQz", controlState.targetQz);
            tag.putDouble("targetQw", controlState.targetQw);
        }
        // Live state only goes to clients.
        if (clientPacket) {
            tag.putDouble("currentOrientationQx", currentOrientationQx);
            tag.putDouble("currentOrientationQy", currentOrientationQy);
            tag.putDouble("currentOrientationQz", currentOrientationQz);
            tag.putDouble("currentOrientationQw", currentOrientationQw);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("kp")) kp = tag.getDouble("kp");
        if (tag.contains("kd")) kd = tag.getDouble("kd");
        // A missing key keeps the current value, so a tag without it leaves the defaults.
        if (tag.contains("mode")) mode = AttitudeHoldMode.fromSerializedName(tag.getString("mode"));
        if (tag.contains("bodyForwardFacing")) {
            // An unknown name falls back to NORTH, and applyBodyForward then refreshes the nose in
            // controlState.
            bodyForwardFacing = BodyForwardFacing.NORTH;
            for (BodyForwardFacing facing : BodyForwardFacing.values()) {
                if (facing.serializedName().equals(tag.getString("bodyForwardFacing"))) bodyForwardFacing = facing;
            }
            applyBodyForward();
        }
        // Read without a presence check, so a missing key means false.
        applyTorqueDirectly = tag.getBoolean("applyTorqueDirectly");
        forwardIndicatorOffset = getOffset(tag, "forwardIndicator");
        // The slot flags are recomputed from the proxy links rather than stored.
        refreshProxySlots();
        if (tag.contains("targetQw")) {
            controlState.targetQx = tag.getDouble("targetQx");
            controlState.targetQy = tag.getDouble("targetQy");
            controlState.targetQz = tag.getDouble("targetQz");
            controlState.targetQw = tag.getDouble("targetQw");
            controlState.hasTargetOrientation = true;
        } else {
            // With no saved target the state is cleared, so a HOLD block captures again on its
            // next powered tick.
            AttitudeTargetUtil.clearTargetOrientation(controlState);
        }
        // Only client packets carry the live orientation.
        if (clientPacket) {
            currentOrientationQx = tag.getDouble("currentOrientationQx");
            currentOrientationQy = tag.getDouble("currentOrientationQy");
            currentOrientationQz = tag.getDouble("currentOrientationQz");
            currentOrientationQw = tag.getDouble("currentOrientationQw");
        }
    }
}
