/*
 * Camera mixin that, during Camera.setup, lifts or lowers the camera point by the active
 * mouse-flight controller's Y offset while the view is one of Sable's sub-level camera types.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.neoforge.client.MouseFlightControllerClient;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sable's sub-level view centres the camera on the body the player rides: Sable's own camera hook moves the camera
 * there right after the player's position is set. While mouse flight owns the view, the controller's camera centre Y
 * offset raises or lowers that point before the camera backs away from it. In any other view the camera is left alone.
 */
@Mixin(Camera.class)
public abstract class SableCameraCenterMixin {
    @Shadow
    private Vec3 position;

    @Shadow
    protected abstract void setPosition(double x, double y, double z);

    /**
     * The hook sits just before setup asks for the maximum zoom distance, so the shifted point is
     * the one the camera then backs away from. require = 0 lets the game start without the hook if
     * that call is not found.
     */
    @Inject(
            method = "setup",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;getMaxZoom(F)F"),
            require = 0
    )
    private void cfc$offsetSableCameraCenter(BlockGetter level, Entity entity, boolean detached,
            boolean thirdPersonReverse, float partialTick, CallbackInfo ci) {
        MouseFlightControllerBlockEntity controller = MouseFlightControllerClient.activeControllerForCompat();
        // Sable's two sub-level views are camera types it adds (SUB_LEVEL_VIEW and SUB_LEVEL_VIEW_UNLOCKED).
        if (controller != null && Minecraft.getInstance().options.getCameraType().name().startsWith("SUB_LEVEL_VIEW")) {
            // setPosition keeps the camera's block position in step with the new point. With a Y
            // of 64.0 and an offset of 1.5, the centre moves to 65.5.
            setPosition(position.x, position.y + controller.sableCameraCenterYOffset, position.z);
        }
    }
}
