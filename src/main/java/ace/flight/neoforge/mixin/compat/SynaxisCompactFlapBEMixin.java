/*
 * Lets a linked flight computer drive another mod's compact flap block entity, replacing its angle
 * with a commanded target while flap control is active. A shared SynaxisFlapCommand holds the
 * target, range and active state, and the angle() return hook substitutes that target unless a
 * native write is open on the current thread. The server tick tail maintains the link, samples
 * diagnostics and resends data when the active state flips. The link owner is kept as an offset
 * from this block. Mode, range and link go into every saved tag, while the target and active flag
 * go only into client packets, which the client mirrors.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.FlapBearingLinkHost;
import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.compat.ActuatorLinkOwner;
import ace.flight.compat.CreativeFlapController;
import ace.flight.control.ActuatorControlMode;
import ace.flight.neoforge.compat.SynaxisFlapAccess;
import ace.flight.neoforge.compat.SynaxisFlapBridge;
import ace.flight.neoforge.compat.SynaxisFlapCommand;
import ace.flight.neoforge.compat.SynaxisFlapDiagnosticLogger;
import ace.flight.neoforge.compat.SynaxisFlapSettings;
import ace.flight.physics.AssembledSailCommand;
import ace.flight.physics.SynaxisFlapDiagnostics;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.verr1.synaxis.content.blocks.flap.CompactFlapBlockEntity",
        remap = false)
public abstract class SynaxisCompactFlapBEMixin extends SmartBlockEntity
        implements IFCCFlapBearing, SynaxisFlapBridge {
    /**
     * Offset from worldPosition to the linked computer, not an absolute position; null means
     * unlinked.
     */
    @Unique
    private volatile BlockPos cfc$flapOwner;
    @Unique
    private final SynaxisFlapCommand cfc$flapCommand = new SynaxisFlapCommand();
    @Unique
    private final AssembledSailCommand cfc$sailCommand = new AssembledSailCommand();
    /**
     * Per-thread nesting count raised by cfc$beginNativeWrite and lowered by cfc$endNativeWrite;
     * while it is above zero, angle() returns the native value instead of the command target.
     */
    @Unique
    private final ThreadLocal<Integer> cfc$nativeWriteDepth =
            ThreadLocal.withInitial(() -> 0);
    /**
     * Set once at the end of construction from SynaxisFlapAccess.bind; while false, support and
     * angle control report false, control is never active and the surface count is 0.
     */
    @Unique
    private boolean cfc$bound;
    /**
     * Read through cfc$getFlapControlMode, which treats null as SMART.
     */
    @Unique
    private volatile ActuatorControlMode cfc$controlMode =
            ActuatorControlMode.SMART;
    @Shadow
    public abstract double angle();

    /**
     * Last value the native angle() computed, stored before any override is applied.
     */
    @Unique
    private volatile double cfc$nativeAngle;

    // Client mirror of the last server packet.
    @Unique
    private boolean cfc$clientActive;

    // Server notes when the active state changes, so a release is replicated.
    @Unique
    private boolean cfc$publishedActive;
    /**
     * Passed with every diagnostic sample, both per tick and on release.
     */
    @Unique
    private final SynaxisFlapDiagnostics.Gate cfc$diagnosticGate =
            new SynaxisFlapDiagnostics.Gate();

    protected SynaxisCompactFlapBEMixin(BlockEntityType<?> type, BlockPos pos,
                                        BlockState state) {
        super(type, pos, state);
    }

    /**
     * Runs on the value returned by the lambda that produces the FlapConfig; only when the flap is
     * decorative is that config swapped for SynaxisFlapAccess.decorativeConfig built from it.
     */
    @Inject(method =
            "lambda$new$0()Lcom/verr1/synaxis/foundation/physics/control/flap/"
                    + "FlapConfig;",
            at = @At("RETURN"), cancellable = true, require = 1)
    private void cfc$decorativeAerodynamics(
            CallbackInfoReturnable<Object> cir) {
        if (CreativeFlapController.decorative(this)) {
            cir.setReturnValue(SynaxisFlapAccess.decorativeConfig(
                    cir.getReturnValue()));
        }
    }

    /**
     * Injected at TAIL, so the range state is added after the native body state has been defined.
     */
    @Inject(method =
            "defineBodyState(Lcom/verr1/synaxis/foundation/state/StateSchema"
                    + "$Builder;)V", at = @At("TAIL"), require = 1)
    private void cfc$defineRangeState(@Coerce Object builder, CallbackInfo ci) {
        SynaxisFlapSettings.defineState(this, builder);
    }

    @Inject(method =
            "defineBodyCommands(Lcom/verr1/synaxis/foundation/command/"
                    + "CommandRegistry;)V", at = @At("TAIL"), require = 1)
    private void cfc$defineRangeCommands(@Coerce Object registry,
                                         CallbackInfo ci) {
        SynaxisFlapSettings.defineCommands(this, registry);
    }

    @Inject(method =
            "defineUi(Lcom/verr1/synaxis/foundation/ui/UiSchema$Builder;)V",
            at = @At("TAIL"), require = 1)
    private void cfc$defineRangePage(@Coerce Object builder, CallbackInfo ci) {
        SynaxisFlapSettings.defineUi(builder);
    }

    /**
     * Binding happens at the end of the constructor, once the native constructor has finished.
     */
    @Inject(method =
            "<init>(Lnet/minecraft/world/level/block/entity"
                    + "/BlockEntityType;Lnet/minecraft/core/BlockPos;"
                    + "Lnet/minecraft/world/level/block/state/BlockState;)V",
            at = @At("TAIL"), require = 1)
    private void cfc$bindNativeControl(CallbackInfo ci) {
        cfc$bound = SynaxisFlapAccess.bind(this);
    }

    /**
     * Game time used as the tick stamp for command activation and the resend period; 0 while no
     * level is attached.
     */
    @Unique
    private long cfc$tick() {
        return level == null ? 0L : level.getGameTime();
    }

    /**
     * Records the native angle on every call, then substitutes the target only outside a native
     * write and while control is active. Example: native 15, target -30, active gives -30; the
     * same call between begin and end of a native write gives 15.
     */
    @Inject(method = "angle()D", at = @At("RETURN"), cancellable = true,
                require = 1)
    private void cfc$effectiveAngle(CallbackInfoReturnable<Double> cir) {
        double nativeAngle = cir.getReturnValueD();
        cfc$nativeAngle = nativeAngle;
        if (cfc$nativeWriteDepth.get() == 0 && isFCCFlapControlActive()) {
            cir.setReturnValue(cfc$flapCommand.target());
        }
    }

    // Publishes the control state after the native server tick.
    @Inject(method = "serverTick()V", at = @At("TAIL"), require = 1)
    private void cfc$publishControl(CallbackInfo ci) {
        ActuatorLinkOwner.maintain(this);
        boolean active = isFCCFlapControlActive();
        SynaxisFlapDiagnosticLogger.sample(this, this, cfc$flapCommand,
                cfc$diagnosticGate, "sample");
        if (!active) cfc$flapCommand.clear();
        // Sends on each flip of the active state, so clients also see a release, and while active
        // on every tenth game tick, e.g. at 100, 110, 120.
        if (active != cfc$publishedActive
                || (active && cfc$tick() % 10L == 0L)) {
            cfc$publishedActive = active;
            sendData();
        }
    }

    /**
     * Runs at HEAD, so the flap is released before the native teardown of invalidate, remove or
     * destroy.
     */
    @Inject(method = {"invalidate()V", "remove()V", "destroy()V"},
            at = @At("HEAD"), require = 1)
    private void cfc$stopNativeControl(CallbackInfo ci) {
        cfc$releaseFlap();
    }

    @Override
    public boolean isFCCFlapBearingSupported() {
        return cfc$bound;
    }

    @Override
    public boolean supportsFCCFlapAngleControl() {
        return cfc$bound;
    }

    @Override
    public boolean isFCCFlapControlAvailable() {
        // PLAYER mode is never available; on the client the redstone check is skipped, so any
        // other mode is available once bound and in a level.
        ActuatorControlMode mode = cfc$getFlapControlMode();
        // COMPUTER ignores redstone; other modes yield to redstone input on the server.
        return cfc$bound && level != null
                && mode != ActuatorControlMode.PLAYER
                && (mode == ActuatorControlMode.COMPUTER
                || level.isClientSide || !SynaxisFlapAccess.hasRedstoneInput(this));
    }

    @Override
    public boolean isFCCFlapRotationControlAvailable() {
        return isFCCFlapControlAvailable();
    }

    @Override
    public boolean predictsFCCFlapWhenUnavailable() {
        return true;
    }

    @Override
    public ActuatorControlMode cfc$getFlapControlMode() {
        return cfc$controlMode == null
                ? ActuatorControlMode.SMART : cfc$controlMode;
    }

    /**
     * Switching to the current mode returns early with no resync; a real change drops both
     * commands and the client mirror, marks the entity dirty and sends data.
     */
    @Override
    public void cfc$setFlapControlMode(ActuatorControlMode mode) {
        Objects.requireNonNull(mode);
        if (mode == cfc$getFlapControlMode()) return;
        cfc$controlMode = mode;
        cfc$flapCommand.clear();
        cfc$sailCommand.clear();
        cfc$clientActive = false;
        setChanged();
        sendData();
    }

    @Override
    public boolean hasFCCInstantFlapAngleResponse() {
        return true;
    }

    @Override
    public double getFCCFlapMinTargetAngleDeg() {
        return cfc$flapCommand.range().min();
    }

    @Override
    public double getFCCFlapMaxTargetAngleDeg() {
        return cfc$flapCommand.range().max();
    }

    @Override
    public void cfc$setFlapRange(double min, double max) {
        // Range is written into every saved tag by cfc$endNativeWrite, hence the dirty mark and
        // resync.
        cfc$flapCommand.range(min, max);
        setChanged();
        sendData();
    }

    @Override
    public void setFCCFlapBearingLinked(BlockPos worldPos, BlockPos computerPos) {
        // Relinking to the same computer is a no-op; otherwise the old link is cleared first so
        // the previous owner is notified.
        if (computerPos.equals(getFCCFlapBearingLinkedComputerPos())) return;
        clearFCCFlapBearingLinked();
        // Example: worldPos (10, 64, 10) and computer (12, 65, 8) store the offset (2, 1, -2),
        // which getFCCFlapBearingLinkedComputerPos adds back.
        cfc$flapOwner = computerPos.subtract(worldPos);
        setChanged();
        sendData();
    }

    @Override
    public void clearFCCFlapBearingLinked() {
        // Old position is resolved before the offset is nulled, since afterwards it can no longer
        // be computed.
        BlockPos old = getFCCFlapBearingLinkedComputerPos();
        cfc$flapOwner = null;
        cfc$releaseFlap();
        // Notifies the former owner only on the server and only if its chunk is loaded, using
        // whichever link-host type it implements.
        if (old != null && level != null && !level.isClientSide
                && level.hasChunkAt(old)) {
            BlockEntity owner = level.getBlockEntity(old);
            if (owner instanceof FlapBearingLinkHost computer) {
                computer.removeFlapBearingAt(worldPosition);
            } else if (owner instanceof IFCCSwivelMount mount) {
                mount.removeFCCMountedFlapBearingReferenceOnly(worldPosition);
            }
        }
        setChanged();
        sendData();
    }

    @Override
    public boolean isFCCFlapBearingLinked() {
        return cfc$flapOwner != null;
    }

    @Override
    public BlockPos getFCCFlapBearingLinkedComputerPos() {
        return cfc$flapOwner == null
                ? null : worldPosition.offset(cfc$flapOwner);
    }

    @Override
    public boolean isFCCFlapBearingAssembled() {
        // The client accepts any bound, non-removed flap; the server also requires
        // SynaxisFlapAccess.ready.
        return cfc$bound && !isRemoved()
                && ((level != null && level.isClientSide)
                || SynaxisFlapAccess.ready(this));
    }

    @Override
    public FlapGeometry sampleFCCFlapGeometry(double partialTick) {
        FlapGeometry sample = SynaxisFlapAccess.geometry(this, partialTick);
        // Fallback when the access returns null: the current angle, the +Z axis, the block centre
        // and no surfaces.
        return sample != null ? sample : new FlapGeometry(
                getFCCFlapCurrentAngleDeg(), new Vec3(0, 0, 1),
                Vec3.atCenterOf(worldPosition), List.of());
    }

    @Override
    public Vec3 getFCCFlapRotationAxis() {
        return sampleFCCFlapGeometry(1).rotationAxis();
    }

    @Override
    public Vec3 getFCCFlapRotationAnchor() {
        return Vec3.atCenterOf(worldPosition);
    }

    @Override
    public List<FlapSurface> getFCCFlapSurfaces() {
        return sampleFCCFlapGeometry(1).surfaces();
    }

    @Override
    public int getFCCFlapSurfaceCount() {
        return cfc$bound ? SynaxisFlapAccess.surfaceCount(this) : 0;
    }

    @Override
    public double getFCCFlapCurrentAngleDeg() {
        return angle();
    }

    @Override
    public double getFCCFlapNativeTargetAngleDeg() {
        // Calling angle() refreshes cfc$nativeAngle.
        angle();
        return cfc$nativeAngle;
    }

    @Override
    public double getFCCFlapTargetAngleDeg() {
        // While active this is the commanded target; otherwise the native target from the last
        // angle() call.
        return isFCCFlapControlActive()
                ? cfc$flapCommand.target() : getFCCFlapNativeTargetAngleDeg();
    }

    @Override
    public void setFCCFlapTargetAngleDeg(double targetAngleDeg) {
        // Unavailable control drops any command instead of storing the new target.
        if (!isFCCFlapControlAvailable()) {
            cfc$flapCommand.clear();
            return;
        }
        double previous = cfc$flapCommand.target();
        cfc$flapCommand.target(targetAngleDeg);
        // Sends only when the stored target actually changed, so repeating one value produces no
        // packets.
        if (previous != cfc$flapCommand.target()) sendData();
    }

    @Override
    public void setFCCFlapControlActive(boolean controlActive) {
        // Deactivation sends data only if something was active before, either the server command
        // at this tick or the client mirror.
        if (!controlActive) {
            boolean before = cfc$flapCommand.active(cfc$tick())
                    || cfc$clientActive;
            cfc$sailCommand.clear();
            cfc$flapCommand.clear();
            cfc$clientActive = false;
            if (before) sendData();
            return;
        }
        // Require a linked, available and assembled flap before taking control.
        boolean before = isFCCFlapControlActive();
        // Activation passes whether the flap is eligible, plus the current tick, to the command;
        // data is sent only if the resulting active state flips.
        cfc$flapCommand.activate(cfc$flapOwner != null
                && isFCCFlapControlAvailable() && isFCCFlapBearingAssembled(),
                cfc$tick());
        if (before != isFCCFlapControlActive()) sendData();
    }

    @Override
    public boolean isFCCFlapControlActive() {
        // Cheap checks come first; the client then answers from its mirror, and the server checks
        // the command at this tick, then availability, then readiness.
        if (isRemoved() || cfc$flapOwner == null || !cfc$bound
                || cfc$getFlapControlMode() == ActuatorControlMode.PLAYER) {
            return false;
        }
        if (level != null && level.isClientSide) return cfc$clientActive;
        if (!cfc$flapCommand.active(cfc$tick())) return false;
        // Losing availability (e.g. to redstone input) drops the command.
        if (!isFCCFlapControlAvailable()) {
            cfc$flapCommand.clear();
            cfc$sailCommand.clear();
            return false;
        }
        return SynaxisFlapAccess.ready(this);
    }

    @Override
    public void cfc$releaseFlap() {
        // Clears the sail and flap commands and the client mirror, then logs a release sample of
        // the cleared command.
        cfc$sailCommand.clear();
        cfc$flapCommand.clear();
        cfc$clientActive = false;
        SynaxisFlapDiagnosticLogger.sample(this, this, cfc$flapCommand,
                cfc$diagnosticGate, "release");
    }

    @Unique
    private Object cfc$sailStep() {
        // Yields a step only while a physics system is stepping this same level; otherwise null is
        // passed to the sail command.
        SubLevelPhysicsSystem system =
                SubLevelPhysicsSystem.currentlySteppingSystem;
        return system != null && system.getLevel() == level
                ? AssembledSailCommand.step(system) : null;
    }

    @Override
    public boolean setFCCAssembledSailCoefficients(
            Map<Long, Double> coefficients) {
        // Sail coefficients only apply while flap control is active.
        if (!isFCCFlapControlActive()) {
            cfc$sailCommand.clear();
            return false;
        }
        // The sail command receives the flap's assembly, the current step and the coefficients,
        // and its result is returned as is.
        return cfc$sailCommand.publish(SynaxisFlapAccess.assembly(this),
                cfc$sailStep(), coefficients);
    }

    @Override
    public double getFCCAssembledSailCoefficient(long localPos) {
        // The active flag is passed so the sail command sees whether flap control currently
        // applies.
        return cfc$sailCommand.coefficient(SynaxisFlapAccess.assembly(this),
                cfc$sailStep(), localPos, isFCCFlapControlActive());
    }

    @Override
    public void cfc$beginNativeWrite() {
        cfc$nativeWriteDepth.set(cfc$nativeWriteDepth.get() + 1);
    }

    @Override
    public void cfc$endNativeWrite(CompoundTag tag, boolean clientPacket) {
        // Decrement is floored at zero, so an unmatched end cannot push the depth negative.
        cfc$nativeWriteDepth.set(Math.max(0, cfc$nativeWriteDepth.get() - 1));
        tag.putDouble("cfc_flap_min", getFCCFlapMinTargetAngleDeg());
        tag.putDouble("cfc_flap_max", getFCCFlapMaxTargetAngleDeg());
        tag.putString("cfc_flap_control_mode",
                cfc$getFlapControlMode().name());
        // Removes the cfc_flap_control_rotation key, so it is never carried forward in a written
        // tag.
        tag.remove("cfc_flap_control_rotation");
        // Link offset is written only when linked; readers treat a missing cfc_flap_ox as
        // unlinked.
        if (cfc$flapOwner != null) {
            tag.putBoolean("cfc_flap_linked", true);
            tag.putInt("cfc_flap_ox", cfc$flapOwner.getX());
            tag.putInt("cfc_flap_oy", cfc$flapOwner.getY());
            tag.putInt("cfc_flap_oz", cfc$flapOwner.getZ());
        }
        // Target and active flag are only sent in client packets.
        if (clientPacket) {
            tag.putDouble("cfc_flap_target", cfc$flapCommand.target());
            tag.putBoolean("cfc_flap_control_active",
                    isFCCFlapControlActive());
        }
    }

    @Override
    public void cfc$readNativeLink(CompoundTag tag, boolean clientPacket) {
        // Any live command is dropped before the tag's state is applied.
        cfc$releaseFlap();
        cfc$controlMode = SynaxisFlapSettings.readControlMode(tag);
        SynaxisFlapCommand.Range range =
                SynaxisFlapSettings.readRange(tag);
        cfc$flapCommand.range(range.min(), range.max());
        cfc$flapOwner = tag.contains("cfc_flap_ox")
                ? new BlockPos(tag.getInt("cfc_flap_ox"),
                tag.getInt("cfc_flap_oy"), tag.getInt("cfc_flap_oz"))
                : null;
        // Removing the thread-local resets this thread's write depth to zero.
        cfc$nativeWriteDepth.remove();
        // Saves restore mode, range and link only; command state comes from client packets.
        if (clientPacket) {
            cfc$flapCommand.target(tag.getDouble("cfc_flap_target"));
            // In PLAYER mode the mirror stays false whatever the packet says.
            cfc$clientActive = cfc$getFlapControlMode()
                    != ActuatorControlMode.PLAYER
                    && tag.getBoolean("cfc_flap_control_active");
        }
    }
}
