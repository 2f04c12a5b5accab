/*
 * Reports a Xaero map tile chunk's X and Z to XaeroMapDiagnostics when its buffer-update flag is
 * about to go from false to true.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.client.XaeroMapDiagnostics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports tile chunks whose buffers go from clean to dirty. */
@Pseudo
@Mixin(targets = "xaero.map.region.MapTileChunk", remap = false)
public abstract class XaeroTileInvalidationMixin {
    @Shadow
    public abstract boolean getToUpdateBuffers();

    @Shadow
    public abstract int getX();

    @Shadow
    public abstract int getZ();

    @Inject(method = "setToUpdateBuffers(Z)V", at = @At("HEAD"),
            require = 1)
    private void cfc$bufferInvalidated(boolean value, CallbackInfo ci) {
        // Runs at HEAD, so the getter still returns the old flag; setting true when it is already
        // true, or setting false, reports nothing.
        if (value && !getToUpdateBuffers()) {
            XaeroMapDiagnostics.invalidated(getX(), getZ());
        }
    }
}
