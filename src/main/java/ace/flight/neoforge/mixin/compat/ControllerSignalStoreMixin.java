/*
 * Mirrors the controller signal store's writes and clears into ControllerSignalInputs.ADVANCED. It
 * injects at the head of setSignal and clear and never cancels either. Each write passes level,
 * hub position, channel id and strength; each clear passes level and hub.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.remote.ControllerSignalInputs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = "edn.stratodonut.drivebywire.compat.ControllerSignalStore",
        remap = false
)
public abstract class ControllerSignalStoreMixin {
    /**
     * Passively records controller channel writes without changing DriveBy Wire's behaviour.
     */
    @Inject(
            method = "setSignal",
            at = @At("HEAD"),
            require = 1,
            remap = false
    )
    private static void cfc$sampleControllerInput(Level level, BlockPos hub, String channelId,
                                                  int strength, CallbackInfo ci) {
        // Recorded at the head, before the store applies the value, so the sample is taken even if
        // the store's own code then fails.
        ControllerSignalInputs.ADVANCED.update(level, hub, channelId, strength);
    }

    @Inject(
            method = "clear",
            at = @At("HEAD"),
            require = 1,
            remap = false
    )
    private static void cfc$clearControllerInput(Level level, BlockPos hub, CallbackInfo ci) {
        // Clears the mirrored entries for this hub at the same moment the store clears its own.
        ControllerSignalInputs.ADVANCED.clear(level, hub);
    }
}
