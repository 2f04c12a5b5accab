/*
 * Wraps each Xaero render-process pass in a XaeroBiomeLookup scope that is open while the original
 * method runs.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.client.XaeroBiomeLookup;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Opens a {@link XaeroBiomeLookup} scope around each render-process pass.
 */
@Pseudo
@Mixin(targets = "xaero.map.MapProcessor", remap = false)
public abstract class XaeroMapRenderMixin {
    @WrapMethod(method = "onRenderProcess(Lnet/minecraft/client/Minecraft;)V",
            require = 1)
    private void cfc$biomeLookupScope(Minecraft minecraft,
                                      Operation<Void> original) {
        // Try-with-resources closes the scope even if the original pass throws.
        try (XaeroBiomeLookup.Scope ignored = XaeroBiomeLookup.open()) {
            original.call(minecraft);
        }
    }
}
