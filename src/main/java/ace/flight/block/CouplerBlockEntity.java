/*
 * Shared server-side machinery for blocks that turn a subclass's per-step body-frame demand into
 * force and torque on a physics body. tick tracks whether the block is both enabled and powered;
 * when that flips, it resets the subclass's measurements and bumps navigationRevision so older
 * navigation views stop matching. Three paths reach the same guarded step helper, which calls
 * demand: contributeWrench for a linked computer, sable$physicsTick for direct impulses, and
 * contributeNavigationWrench for navigation commands. commitStep runs only once a demand has
 * actually been added or applied. Redstone input takes the commit fence's write scope and
 * navigation takes its read scope; both share signalLevels and the master-switch sources, which
 * proxy unlink and claim changes prune.
 */
package ace.flight.block;

import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControllerCapabilities;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.navigation.NavigationControllerInputs;
import ace.flight.navigation.NavigationLocalAuthoritySnapshot;
import ace.flight.navigation.NavigationPortResult;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.CreativeMouseBodySample;
import ace.flight.physics.FlightPhysicsController;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneSignalType;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3dc;
import org.joml.Vector3d;

/**
 * Base of the Create-powered couplers and the altitude hold, which work as the attitude hold does:
 * each step they demand a body-frame force and torque from a PD law; a linked flight computer
 * allocates it, or, unlinked and with applyDirectly set, the block applies it as impulses itself.
 * A master switch inverts defaultEnabled; analog proxy inputs set the coupler's local target.
 */
public abstract class CouplerBlockEntity extends SwitchedControllerBlockEntity implements BlockEntitySubLevelActor {
    /**
     * Used as a redstone action id, as a proxy claim name and as the suffix of the master switch's
     * action translation key.
     */
    protected static final String MASTER_SWITCH = "master_switch";

    /** Unlinked, the block applies its demand to the body itself. */
    public boolean applyDirectly;
    /** Latest analog strength per control action; absent is 0. */
    private final Map<String, Integer> signalLevels = new HashMap<>();

    protected CouplerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The block's translation key, e.g. block.create_flight_control.velocity_coupler. */
    protected abstract String translationKey();

    /** The control actions beside the master switch. */
    protected abstract List<RedstoneAction> controlActions();

    /**
     * Adds this step's body-frame demand. view is the navigation command, null for the block's own
     * target. Returns false when there is nothing to couple to (no surface, unreadable body).
     */
    protected abstract boolean demand(Object subLevel, RigidBodyHandle handle, double dt,
            @Nullable NavigationControllerCommandView view, Vector3d forceBody, Vector3d torqueBody) throws Exception;

    /** Keeps what one step measured, for the next; runs only for a step that is applied. */
    protected void commitStep() {
    }

    /** Drops the measurements of earlier steps, e.g. when the coupler stops. */
    protected void resetStep() {
    }

    // ---------------------------------------------------------------- power and state

    @Override
    public void tick() {
        // super.tick runs first, so the enabled state read below is the one it leaves.
        super.tick();
        // Power tracking, resets and subclass work happen only on the server.
        if (level == null || level.isClientSide) {
            return;
        }
        // The same condition as isContributing, so the state shown on the goggles matches whether
        // the wrench paths contribute.
        boolean powered = isEffectivelyEnabled() && hasWorkPower();
        if (powered != lastTotalPowered) {
            lastTotalPowered = powered;
            // Losing power discards measurements, so a later restart does not work from samples
            // taken before the stop.
            if (!powered) {
                resetStep();
            }
            // A new revision makes navigation views built for the old state fail view.matches, so
            // they are blocked until rebuilt.
            navigationRevision++;
            setChanged();
            sendData();
        }
        // Runs every server tick, powered or not, and passes the state just computed.
        serverTick(powered);
    }

    /** Per-tick work of the subclass on the server. */
    protected void serverTick(boolean powered) {
    }

    @Nullable
    protected Object containingSubLevel() {
        // Any failure while looking up the sub-level yields null, the same result as a missing
        // level.
        try {
            return level == null ? null : AttitudeTargetUtil.getContainingSubLevel(level, worldPosition, this);
        } catch (Exception unavailable) {
            return null;
        }
    }

    protected static double mass(Object subLevel) {
        // The mass comes from a captured body sample; when there is none, the exception makes step
        // return false.
        FlightPhysicsController.BodyStateOverride sample = CreativeMouseBodySample.capture(subLevel);
        if (sample == null) {
            throw new IllegalStateException("No mass data for " + subLevel);
        }
        return sample.mass();
    }

    protected static Matrix3dc inertia(Object subLevel) {
        return FlightPhysicsController.getInertiaTensor(subLevel);
    }

    /** The body-frame force that gives the body the world-vertical acceleration. */
    protected static Vector3d verticalForce(Object subLevel, double acceleration) throws Exception {
        // The world vector is (0, a·m, 0); for example, a = 2 and m = 500 give 1000 along world Y,
        // which is then expressed in body axes.
        return AttitudeTargetUtil.rotateWorldToBody(subLevel, new Vector3d(0.0D, acceleration * mass(subLevel), 0.0D));
    }

    /** Strength 0..15 of a control action as a fraction 0..1. */
    protected double signalFraction(String actionId) {
        // Example: strength 8 gives 8/15 ≈ 0.533, and an action with no stored level gives 0.
        return signalLevels.getOrDefault(actionId, 0) / 15.0D;
    }

    protected static double clamp(double value, double min, double max) {
        // If min exceeds max the result is min; a NaN value passes through unchanged.
        return Math.max(min, Math.min(max, value));
    }

    /** A finite value clamped into min..max; a non-finite one keeps the old value. */
    protected static double setting(double value, double old, double min, double max) {
        // Example: setting(12, 3, 0, 10) gives 10, and setting(NaN, 3, 0, 10) keeps 3.
        return Double.isFinite(value) ? clamp(value, min, max) : old;
    }

    // ---------------------------------------------------------------- wrench

    @Override
    public boolean isContributing() {
        return isEffectivelyEnabled() && hasWorkPower();
    }

    @Override
    public void contributeWrench(Object subLevel, RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut) {
        // Fresh vectors each call, so a step that fails partway never adds anything to the
        // caller's arrays.
        Vector3d force = new Vector3d();
        Vector3d torque = new Vector3d();
        // A null view makes the subclass steer to its own local target.
        if (step(subLevel, handle, dt, null, force, torque)) {
            add(force, forceOut);
            add(torque, torqueOut);
            commitStep();
        }
    }

    /** Sable's physics step: unlinked with applyDirectly set, the block applies its demand as impulses. */
    public void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        // A linked computer takes the demand through contributeWrench instead, so the demand is
        // never applied twice.
        if (getLinkedComputerPos() != null || !applyDirectly) {
            return;
        }
        Vector3d force = new Vector3d();
        Vector3d torque = new Vector3d();
        if (!step(subLevel, handle, timeStep, null, force, torque)) {
            return;
        }
        try {
            // mul changes force and torque in place; for example, 200 N over a 0.05 s step gives a
            // 10 N·s impulse.
            Vector3d linearImpulse = force.mul(timeStep);
            Vector3d angularImpulse = torque.mul(timeStep);
            // The last argument is true only when the combined squared impulse exceeds 1e-18.
            handle.applyLinearAndAngularImpulse(linearImpulse, angularImpulse,
                    linearImpulse.lengthSquared() + angularImpulse.lengthSquared() > 1.0e-18D);
            // Measurements are kept only after the impulse call returns; if it throws, commitStep
            // is skipped.
            commitStep();
        } catch (Exception unavailable) {
            // No impulse when the body cannot be read.
        }
    }

    private boolean step(Object subLevel, RigidBodyHandle handle, double dt,
            @Nullable NavigationControllerCommandView view,
            Vector3d force, Vector3d torque) {
        // The && binds first: only a step without a view requires isContributing, so navigation
        // can drive a block that is switched off locally. Steps shorter than 1e-6 s or with a
        // non-finite dt are refused.
        if (view == null && !isContributing() || handle == null || !Double.isFinite(dt) || dt <= 1.0e-6D) {
            return false;
        }
        try {
            // A demand containing NaN or infinity, or one that throws, counts as failed, and
            // nothing is added.
            return demand(subLevel, handle, dt, view, force, torque) && force.isFinite() && torque.isFinite();
        } catch (Exception unavailable) {
            return false;
        }
    }

    private static void add(Vector3d value, double[] out) {
        // Needs arrays of at least three entries; only the navigation path checks this.
        out[0] += value.x;
        out[1] += value.y;
        out[2] += value.z;
    }

    // ---------------------------------------------------------------- navigation port
    // (for the subclasses that are one)

    public boolean navigationCommandPortEnabled() {
        return true;
    }

    /** Couplers work in the raw body axes, which never change. */
    public long navigationControlBasisRevision() {
        return 0L;
    }

    public NavigationControllerInputs navigationInputsSnapshot(long gameTime) {
        // Navigation sees only whether the block has work power.
        return new NavigationControllerInputs.ControllerPower(hasWorkPower());
    }

    /** The axis each control action drives; a proxy claiming the action holds that axis locally. */
    protected Map<String, NavigationControlDomain.SemanticAxis> actionAxes() {
        // Empty by default, so a subclass that does not override this drives no navigation axes.
        return Map.of();
    }

    /** Participation and every axis this coupler drives. */
    protected NavigationControllerCapabilities capabilities() {
        // Set.copyOf removes duplicate axes when two actions drive the same one.
        return NavigationControllerCapabilities.of(true,
                Set.copyOf(actionAxes().values()).toArray(NavigationControlDomain.SemanticAxis[]::new));
    }

    public NavigationLocalAuthoritySnapshot navigationLocalAuthoritySnapshot() {
        // Any linked proxy's claim counts; an axis is held locally when a claimed action drives
        // it.
        Set<String> claimed = getProxyClaimedActions();
        EnumSet<NavigationControlDomain.SemanticAxis> axes = EnumSet.noneOf(NavigationControlDomain.SemanticAxis.class);
        actionAxes().forEach((action, axis) -> {
            if (claimed.contains(action)) axes.add(axis);
        });
        return new NavigationLocalAuthoritySnapshot(navigationRevision, claimed.contains(MASTER_SWITCH), axes);
    }

    public void invalidateNavigationTransientState() {
        // Only the subclass's measurements are cleared; signals and settings stay.
        resetStep();
    }

    /** Navigation switches the coupler on or off and may set its axis targets; INHERIT keeps the block's own. */
    public NavigationPortResult contributeNavigationWrench(NavigationControllerCommandView view, Object subLevel,
            RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut) {
        // Malformed arguments fail at once, before the fence is entered.
        if (view == null || handle == null || forceOut == null || forceOut.length < 3 || torqueOut == null
                || torqueOut.length < 3 || !Double.isFinite(dt) || dt <= 1.0e-6D) {
            return NavigationPortResult.failed();
        }
        // The read scope pairs with the write scope taken in applyRedstoneSignal.
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.readScope()) {
            // A view made for another incarnation or an older revision is blocked, not failed.
            if (!view.matches(nodeIncarnation, navigationRevision)) {
                return NavigationPortResult.blocked();
            }
            boolean active = navigationActive(view);
            // A command to act without work power is blocked rather than reported as a failed
            // demand.
            if (active && !hasWorkPower()) {
                return NavigationPortResult.blocked();
            }
            if (!active) {
                // Inactive is accepted with no contribution; resetStep is handed over as the
                // result's callback instead of being run here.
                return NavigationPortResult.accepted(false, this::resetStep);
            }
            Vector3d force = new Vector3d();
            Vector3d torque = new Vector3d();
            // The non-null view skips the local isContributing check inside step.
            if (!step(subLevel, handle, dt, view, force, torque)) {
                return NavigationPortResult.failed();
            }
            add(force, forceOut);
            add(torque, torqueOut);
            // Unlike contributeWrench, commitStep is not called here; it is handed to the result.
            return NavigationPortResult.accepted(true, this::commitStep);
        }
    }

    /** The target of a navigation axis: TRACK gives its target, SUPPRESS NaN (no control), INHERIT the local one. */
    protected static double axisTarget(@Nullable NavigationControllerCommandView view,
            NavigationControlDomain.SemanticAxis axis, double local) {
        // With no navigation view, every axis keeps the block's own target.
        if (view == null) {
            return local;
        }
        NavigationControlCommand.Axis command = view.target(axis);
        return switch (command.mode()) {
            case TRACK -> command.target();
            case SUPPRESS -> Double.NaN;
            case INHERIT -> local;
        };
    }

    // ---------------------------------------------------------------- redstone

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        List<RedstoneAction> actions = new ArrayList<>();
        // Example: "block.create_flight_control.velocity_coupler" becomes
        // "action.create_flight_control.velocity_coupler.master_switch".
        actions.add(new RedstoneAction(MASTER_SWITCH, translationKey().replace("block.", "action.") + ".master_switch",
                RedstoneSignalType.ON_OFF, true));
        // The master switch is always listed first, followed by the subclass's actions in their
        // own order.
        actions.addAll(controlActions());
        return actions;
    }

    /** master_switch stays high while any addressed source is high; a control action takes the latest strength. */
    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
            @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            if (MASTER_SWITCH.equals(actionId)) {
                // The master switch never enters signalLevels; settingsChanged runs only when
                // applyMasterSwitch reports a change.
                if (applyMasterSwitch(isHigh, proxyId, proxyWorldPos, proxyFace)) {
                    settingsChanged();
                }
                return;
            }
            // Ids that are not one of this block's control actions are ignored.
            if (controlActions().stream().noneMatch(action -> action.id().equals(actionId))) {
                return;
            }
            // A high signal is stored as 1..15, so strength 0 becomes 1 and 20 becomes 15; only a
            // low signal gives 0, which removes the entry.
            int level = isHigh ? Math.max(1, Math.min(15, strength)) : 0;
            if (applyControlSignal(actionId, isHigh, isRisingEdge, level)) {
                setChanged();
            }
        }
    }

    /**
     * A LEVEL action keeps its strength; PULSE actions are handled by the subclass. Returns whether anything changed.
     */
    protected boolean applyControlSignal(String actionId, boolean isHigh, boolean isRisingEdge, int level) {
        // Both remove and put return the previous value, so one lookup serves for the comparison
        // that follows.
        Integer previous = level == 0 ? signalLevels.remove(actionId) : signalLevels.put(actionId, level);
        // Example: a previous level of 7 and a new level of 7 report no change; no entry followed
        // by level 0 also reports none.
        return previous == null ? level != 0 : previous != level;
    }

    @Override
    public void notifyProxyLink(boolean linked, int linkIndex, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        // The returned set holds the actions that the departing proxy claimed.
        Set<String> departing = proxyLinks.notifyProxyLink(linked, linkIndex, proxyId, proxyWorldPos);
        if (!linked) {
            // The departing proxy's inputs go with it.
            if (proxyLinks.isEmpty()) {
                masterSwitchHighSources.clear();
                signalLevels.clear();
            } else {
                // Otherwise only this proxy's master-switch sources and the levels of its
                // departing actions are removed.
                masterSwitchHighSources.removeIf(source -> source.belongsTo(proxyId, proxyWorldPos));
                signalLevels.keySet().removeAll(departing);
            }
            // The switch stays high while any remaining source is high.
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
        }
        // Runs on every link or unlink, even when nothing was removed.
        settingsChanged();
    }

    /** A proxy that stops claiming an action lets go of its input. */
    @Override
    public void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyPos, Set<String> claimedActions) {
        boolean changed = false;
        // The proxy's master-switch sources are dropped only when its new claims no longer include
        // the master switch.
        if (!claimedActions.contains(MASTER_SWITCH)
                && masterSwitchHighSources.removeIf(source -> source.belongsTo(proxyId, proxyPos))) {
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
            changed = true;
        }
        changed |= proxyLinks.updateClaims(proxyId, proxyPos, claimedActions);
        // Levels are kept only for actions that some linked proxy still claims.
        changed |= signalLevels.keySet().retainAll(proxyLinks.getClaimedActions());
        if (changed) {
            settingsChanged();
        }
    }

    // ---------------------------------------------------------------- goggles

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        super.addToGoggleTooltip(tooltip, isPlayerSneaking);
        tooltip.add(Component.translatable(translationKey()).withStyle(ChatFormatting.GRAY));
        // A linked computer replaces the apply-directly line, since applyDirectly has no effect
        // while linked.
        tooltip.add(getLinkedComputerPos() != null
                ? Component.translatable("goggle.create_flight_control.attitude_hold.linked_to_computer")
                        .withStyle(ChatFormatting.LIGHT_PURPLE)
                : Component.translatable("goggle.create_flight_control.attitude_hold.apply_torque_directly")
                        .append(": ").append(onOff(applyDirectly))
                        .withStyle(applyDirectly ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.default")
                .append(": ").append(onOff(defaultEnabled))
                .withStyle(defaultEnabled ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        // Shows the powered state that tick last recorded.
        tooltip.add(Component.translatable("goggle.create_flight_control.attitude_hold.state")
                .append(": ")
                .append(Component.translatable(lastTotalPowered
                        ? "goggle.create_flight_control.attitude_hold.active"
                        : "goggle.create_flight_control.attitude_hold.inactive"))
                .withStyle(lastTotalPowered ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        // Always true, so the tooltip is always shown.
        return true;
    }

    // ---------------------------------------------------------------- NBT

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        // Only applyDirectly is added here; signalLevels is not written to the tag.
        tag.putBoolean("applyDirectly", applyDirectly);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        // A tag without the key reads as false, which turns direct application off.
        applyDirectly = tag.getBoolean("applyDirectly");
    }
}
