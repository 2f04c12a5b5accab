/*
 * Puts the analog compact flap bearing under flight-computer control, with three modes that decide
 * whether redstone player input or the computer setpoint wins. At the return of getTargetAngle,
 * the computer setpoint replaces the value whenever control is available and active, and COMPUTER
 * mode without an active setpoint returns zero. getFCCFlapNativeTargetAngleDeg sets a per-thread
 * flag so that the same call yields the block's own angle. Redstone changes arrive through
 * cfc$analogInputsChanged, which records whether any signal is on and, in SMART mode, drops active
 * computer control.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.control.ActuatorControlMode;
import ace.flight.neoforge.compat.AnalogFlapControl;

import java.util.Objects;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
        targets = "dev.qwxon.compactflap.content.blocks.analog_compact_flap.AnalogCompactFlapBearingBlockEntity",
        remap = false
)
public abstract class CompactFlapAnalogBearingControlMixin implements IFCCFlapBearing, AnalogFlapControl {
    @Shadow
    protected abstract float getTargetAngle();

    @Unique
    private volatile ActuatorControlMode cfc$analogMode = ActuatorControlMode.SMART;
    @Unique
    private volatile boolean cfc$analogPlayerInput;
    /**
     * Per-thread flag, so a native read on one thread does not bypass the override for another
     * thread.
     */
    @Unique
    private final ThreadLocal<Boolean> cfc$readingNativeAngle = ThreadLocal.withInitial(() -> false);

    /**
     * getTargetAngle is redirected to the flight computer setpoint; this reads the
     * block's own target angle without that redirect.
     */
    @Override
    public double getFCCFlapNativeTargetAngleDeg() {
        boolean previous = cfc$readingNativeAngle.get();
        cfc$readingNativeAngle.set(true);
        try {
            return getTargetAngle();
        } finally {
            // Restoring the previous value keeps a nested native read from clearing the outer one,
            // and the outermost call removes the entry instead of leaving it set.
            if (previous) cfc$readingNativeAngle.set(true); else cfc$readingNativeAngle.remove();
        }
    }

    @Override
    public ActuatorControlMode cfc$getAnalogControlMode() {
        return cfc$analogMode == null ? ActuatorControlMode.SMART : cfc$analogMode;
    }

    @Override
    public void cfc$applyAnalogControlMode(ActuatorControlMode mode) {
        Objects.requireNonNull(mode);
        // Reapplying the current mode does nothing. A real switch turns computer control off, so
        // it must be activated again under the new mode's rules.
        if (mode == cfc$getAnalogControlMode()) return;
        cfc$analogMode = mode;
        setFCCFlapControlActive(false);
    }

    @Override
    public boolean cfc$hasAnalogPlayerInput() {
        return cfc$analogPlayerInput;
    }

    @Override
    public void cfc$analogInputsChanged(int leftSignal, int rightSignal) {
        // Example: signals 0 and 3 count as player input; only 0 and 0 clear it.
        cfc$analogPlayerInput = leftSignal > 0 || rightSignal > 0;
        // Smart mode hands priority back to redstone input.
        if (cfc$getAnalogControlMode() == ActuatorControlMode.SMART && cfc$hasAnalogPlayerInput()) {
            setFCCFlapControlActive(false);
        }
    }

    @Override
    public boolean isFCCFlapControlAvailable() {
        ActuatorControlMode mode = cfc$getAnalogControlMode();
        // Availability by mode: PLAYER never, COMPUTER always, and SMART only while both redstone
        // signals are zero.
        return mode != ActuatorControlMode.PLAYER
                && (mode == ActuatorControlMode.COMPUTER || !cfc$hasAnalogPlayerInput());
    }

    @Override
    public boolean predictsFCCFlapWhenUnavailable() {
        return true;
    }

    @Inject(
            method = "getTargetAngle()F",
            at = @At("RETURN"),
            cancellable = true,
            remap = false,
            require = 1
    )
    private void cfc$useFlightComputerFlapTarget(CallbackInfoReturnable<Float> cir) {
        // A native read keeps the original return value. So does PLAYER or SMART mode without an
        // active setpoint.
        if (cfc$readingNativeAngle.get()) return;
        if (isFCCFlapControlAvailable() && isFCCFlapControlActive()) {
            cir.setReturnValue((float)getFCCFlapTargetAngleDeg());
        } else if (cfc$getAnalogControlMode() == ActuatorControlMode.COMPUTER) {
            // Computer mode without an active setpoint holds the flap neutral.
            cir.setReturnValue(0.0f);
        }
    }
}
