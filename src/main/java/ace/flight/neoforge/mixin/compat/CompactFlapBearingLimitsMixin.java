/*
 * Exposes the compact flap bearing's configured angle as symmetric flight-computer limits, and
 * forwards its redstone signal levels to analog flap control. Signals are forwarded after every
 * redstone update and after data is read, so the analog side's input flag follows both live and
 * restored signals.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.neoforge.compat.AnalogFlapControl;

import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = "dev.qwxon.compactflap.content.blocks.compact_flap_bearing.CompactFlapBearingBlockEntity",
        remap = false
)
public abstract class CompactFlapBearingLimitsMixin implements IFCCFlapBearing {
    @Shadow(remap = false)
    public ScrollValueBehaviour angleInput;
    @Shadow(remap = false)
    protected int leftSignal;
    @Shadow(remap = false)
    protected int rightSignal;

    @Inject(
            method = "updateRedstoneSignals()V",
            at = @At("TAIL"),
            remap = false,
            require = 1
    )
    private void cfc$releaseAnalogControlOnInput(CallbackInfo ci) {
        // Only instances that also implement AnalogFlapControl are forwarded; other bearings of
        // this class skip the call.
        if (this instanceof AnalogFlapControl host) {
            host.cfc$analogInputsChanged(leftSignal, rightSignal);
        }
    }

    @Inject(
            method = "read(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V",
            at = @At("TAIL"),
            remap = false,
            require = 1
    )
    private void cfc$publishRestoredAnalogInput(CompoundTag tag, HolderLookup.Provider registries,
                                                boolean clientPacket, CallbackInfo ci) {
        // Republishing after a read keeps the player-input flag in step with signal levels
        // restored from saved or synced data.
        if (this instanceof AnalogFlapControl host) {
            host.cfc$analogInputsChanged(leftSignal, rightSignal);
        }
    }

    @Override
    public double getFCCFlapMinTargetAngleDeg() {
        // The minimum is the negated maximum, so a configured 30 gives limits of -30 to 30.
        return -cfc$configuredMaxAngle();
    }

    @Override
    public double getFCCFlapMaxTargetAngleDeg() {
        return cfc$configuredMaxAngle();
    }

    @Unique
    private double cfc$configuredMaxAngle() {
        // The scroll behaviour may not be set up yet.
        if (angleInput == null) return 45.0;

        // The configured value may be negative; the limits are symmetric around zero.
        return Math.max(1.0, Math.min(180.0, Math.abs(angleInput.getValue())));
    }
}
