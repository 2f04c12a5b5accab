/*
 * Swaps the helper's center-of-mass shift for a sub-level with AeroComShift's own routine whenever
 * that routine handles it. At the head of applyComShift, the sub-level and the helper's static
 * offset map go to AeroComShift.apply. A true result cancels the original method, and false lets
 * it run unchanged.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.compat.AeroComShift;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.UUID;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.simulated_team.aero_reformation.feature.com_controller.ComShiftHelper", remap = false)
public abstract class AeroComShiftMixin {
    /**
     * The helper's own map object is handed over, not a copy, so both code paths read and write
     * the same per-UUID offsets.
     */
    @Shadow
    @Final
    private static Map<UUID, Vector3d> APPLIED_OFFSET;

    @Inject(
            method = "applyComShift(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private static void cfc$sparseComShift(ServerSubLevel subLevel, CallbackInfo ci) {
        if (AeroComShift.apply(subLevel, APPLIED_OFFSET)) {
            ci.cancel();
        }
    }
}
