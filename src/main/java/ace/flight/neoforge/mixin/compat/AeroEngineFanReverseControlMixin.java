/*
 * Lets the flight computer take over an engine fan's reverse-thrust decision through a short,
 * renewable lease, and mirrors that decision to clients as a visual override. On the server,
 * cfc$renewFCCReverseControl must be called again within CFC$REVERSE_CONTROL_LEASE_TICKS ticks.
 * Otherwise the lease lapses, as it also does when the level changes or the block entity is
 * removed, and control goes back to the engine's own logic. On the client,
 * cfc$readReverseVisualState stores a snapshot whose overrideAt supplies the value. Each change of
 * ownership sets the shadowed thrustDirectionDirty flag so the engine recomputes its cached
 * direction.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.compat.AeroEngineFanReverseControlBridge;
import ace.flight.neoforge.compat.AeroEngineReverseMeasurementOverride;
import ace.flight.neoforge.compat.AeroEngineReverseVisualState;
import ace.flight.neoforge.compat.AeronauticsPropellerFCCSupport;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
        targets = "com.cxw.aeroengineering.content.blockentity.EngineFanBlockEntity",
        remap = false
)
public abstract class AeroEngineFanReverseControlMixin implements AeroEngineFanReverseControlBridge {
    /**
     * Number of game ticks a renewed reverse-control lease stays valid.
     */
    @Unique
    private static final long CFC$REVERSE_CONTROL_LEASE_TICKS = 2L;

    @Shadow
    private boolean thrustDirectionDirty;
    /**
     * The lease fields are volatile, so each read sees the latest write, but they are written one
     * at a time rather than as a unit.
     */
    @Unique
    private volatile boolean cfc$fccReverseWorkActive;
    @Unique
    private volatile boolean cfc$fccDesiredReverse;
    @Unique
    private volatile long cfc$fccReverseRenewalGameTime = Long.MIN_VALUE;
    @Unique
    private volatile Level cfc$fccReverseLeaseLevel;
    /**
     * Client-only snapshot; null means the client shows the engine's own direction.
     */
    @Unique
    private AeroEngineReverseVisualState cfc$reverseVisualState;

    @Override
    public void cfc$readReverseVisualState(boolean active, boolean reverse) {
        Level level = ((BlockEntity)(Object)this).getLevel();
        // Server calls are ignored here, so the visual state can only ever exist on a client
        // level.
        if (level == null || !level.isClientSide) return;
        cfc$reverseVisualState = active
                ? new AeroEngineReverseVisualState(reverse, level.getGameTime())
                : null;
        // Mark the direction dirty both when the override appears and when it disappears.
        cfc$markThrustDirectionDirty();
    }

    @Override
    public @Nullable Boolean cfc$getFCCReverseVisualOverride() {
        Level level = ((BlockEntity)(Object)this).getLevel();
        if (level == null || !level.isClientSide) return null;
        AeroEngineReverseVisualState snapshot = cfc$reverseVisualState;
        return snapshot == null ? null : snapshot.overrideAt(level.getGameTime());
    }

    @Override
    public void cfc$renewFCCReverseControl(boolean fccWorkActive, boolean desiredReverse) {
        BlockEntity self = (BlockEntity)(Object)this;
        Level level = self.getLevel();
        if (!fccWorkActive || level == null || level.isClientSide || self.isRemoved()) {
            cfc$releaseFCCReverseControl();
            return;
        }

        // Counts as a change both on a fresh takeover (no valid lease yet) and when the requested
        // direction flips, so a plain renewal in the same direction does not mark the cache dirty.
        boolean directionChanged = !cfc$hasValidFCCReverseLease(level)
                || cfc$fccDesiredReverse != desiredReverse;
        cfc$fccDesiredReverse = desiredReverse;
        cfc$fccReverseLeaseLevel = level;
        // Example: a renewal at tick 100 keeps the lease valid at ticks 100, 101 and 102, because
        // now - renewedAt <= 2. At tick 103 it lapses unless renewed again.
        cfc$fccReverseRenewalGameTime = level.getGameTime();
        cfc$fccReverseWorkActive = true;
        if (directionChanged) {
            cfc$markThrustDirectionDirty();
        }
    }

    @Override
    public void cfc$releaseFCCReverseControl() {
        // Only a lease that was active could have fed a value into the engine's cache, so a
        // release with nothing active leaves the dirty flag alone.
        boolean mayHaveCachedOverride = cfc$fccReverseWorkActive;
        cfc$fccReverseWorkActive = false;
        cfc$fccDesiredReverse = false;
        cfc$fccReverseRenewalGameTime = Long.MIN_VALUE;
        cfc$fccReverseLeaseLevel = null;

        // Mark the cached direction dirty so the next read returns to redstone control.
        if (mayHaveCachedOverride) cfc$markThrustDirectionDirty();
    }

    @Override
    public boolean cfc$isFCCReverseControlActive() {
        // Expiring first releases a lapsed lease and marks the direction dirty, instead of only
        // reporting it as inactive.
        cfc$expireFCCReverseLeaseIfNeeded();
        Level level = ((BlockEntity)(Object)this).getLevel();
        return level != null && cfc$hasValidFCCReverseLease(level);
    }

    @Override
    public boolean cfc$isFCCReverseDesired() {
        // The desired flag is trusted only behind a live lease; once the lease expires it has been
        // reset to false anyway.
        return cfc$isFCCReverseControlActive() && cfc$fccDesiredReverse;
    }

    @Inject(
            method = "refreshThrustDirectionCache()Z",
            at = @At("HEAD"),
            remap = false,
            require = 1
    )
    private void cfc$expireReverseLeaseBeforeDirectionRefresh(CallbackInfoReturnable<Boolean> cir) {
        cfc$expireFCCReverseLeaseIfNeeded();
        Level level = ((BlockEntity)(Object)this).getLevel();
        // The snapshot is discarded on any non-client level, or once overrideAt reports no
        // override for the current game time.
        if (cfc$reverseVisualState != null
                && (level == null
                || !level.isClientSide
                || cfc$reverseVisualState.overrideAt(level.getGameTime()) == null)) {
            cfc$reverseVisualState = null;
            cfc$markThrustDirectionDirty();
        }
    }

    @Inject(
            method = "isReverseThrustActive(Lcom/cxw/aeroengineering/content/engine/EngineStructure$Result;)Z",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private void cfc$overrideReverseThrustPredicate(@Coerce Object structure, CallbackInfoReturnable<Boolean> cir) {
        // A measurement override takes precedence on both sides. If the structure is not the
        // recognized exhaust kind, the engine's own predicate runs and the lease is left
        // untouched.
        Boolean measurementOverride = AeroEngineReverseMeasurementOverride.currentFor(this);
        if (measurementOverride != null) {
            if (AeronauticsPropellerFCCSupport.isAeroEngineExhaustReverseStructure(structure)) {
                cir.setReturnValue(measurementOverride);
            }
            return;
        }

        Level level = ((BlockEntity)(Object)this).getLevel();
        // Clients use only the visual snapshot and never consult the server lease fields.
        if (level != null && level.isClientSide) {
            Boolean reverse = cfc$getFCCReverseVisualOverride();
            if (reverse != null && AeronauticsPropellerFCCSupport.isAeroEngineExhaustReverseStructure(structure)) {
                cir.setReturnValue(reverse);
            }
            return;
        }

        if (!cfc$fccReverseWorkActive) {
            return;
        }

        // Only act on a recognized structure; otherwise hand control back to the engine's own logic.
        if (!AeronauticsPropellerFCCSupport.isAeroEngineExhaustReverseStructure(structure)) {
            cfc$releaseFCCReverseControl();
            return;
        }

        // This call may itself release an expired lease, in which case the engine's own predicate
        // runs.
        if (cfc$isFCCReverseControlActive()) {
            cir.setReturnValue(cfc$fccDesiredReverse);
        }
    }

    @Unique
    private boolean cfc$hasValidFCCReverseLease(Level level) {
        // A lease is bound to the exact level instance that renewed it, and it is never valid on a
        // client level or after removal.
        if (!cfc$fccReverseWorkActive
                || level.isClientSide
                || level != cfc$fccReverseLeaseLevel
                || ((BlockEntity)(Object)this).isRemoved()) {
            return false;
        }

        long renewedAt = cfc$fccReverseRenewalGameTime;
        long now = level.getGameTime();
        // Long.MIN_VALUE marks "never renewed", and a game time earlier than the renewal also
        // counts as invalid, so a time reset cannot stretch the lease.
        return renewedAt != Long.MIN_VALUE
                && now >= renewedAt
                && now - renewedAt <= CFC$REVERSE_CONTROL_LEASE_TICKS;
    }

    @Unique
    private void cfc$expireFCCReverseLeaseIfNeeded() {
        if (!cfc$fccReverseWorkActive) {
            return;
        }

        Level level = ((BlockEntity)(Object)this).getLevel();
        if (level == null || !cfc$hasValidFCCReverseLease(level)) {
            cfc$releaseFCCReverseControl();
        }
    }

    @Unique
    private void cfc$markThrustDirectionDirty() {
        // Sets the engine's own flag; the head injection on refreshThrustDirectionCache runs
        // whenever the engine refreshes its direction.
        this.thrustDirectionDirty = true;
    }
}
