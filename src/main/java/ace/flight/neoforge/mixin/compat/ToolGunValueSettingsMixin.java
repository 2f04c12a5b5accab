/*
 * Cancels Create's value-settings right-click handling when the flight-control tool gun is in the
 * clicked hand, or in the other hand while the clicked hand is empty, and the clicked block, or
 * the anchor it redirects to, is a swivel mount or a supported flap bearing.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.IFCCSwivelMount;
import ace.flight.api.IFCCToolGunSelectionRedirect;
import ace.flight.item.FlightControlToolGunItem;

import com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsInputHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips Create's value-settings handling when the tool gun is used on a
 * swivel mount or a supported flap bearing.
 */
@Mixin(value = ValueSettingsInputHandler.class, remap = false)
public abstract class ToolGunValueSettingsMixin {
    @Inject(method =
            "onBlockActivated(Lnet/neoforged/neoforge/event/entity/player/"
                    + "PlayerInteractEvent$RightClickBlock;)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private static void cfc$preferBearingToolGun(
            PlayerInteractEvent.RightClickBlock event, CallbackInfo ci) {
        ItemStack stack = event.getItemStack();
        InteractionHand otherHand = event.getHand() == InteractionHand.MAIN_HAND
                ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // Example: an empty main hand with the gun in the off hand continues, while a block in the
        // main hand with the gun in the off hand returns.
        if (!(stack.getItem() instanceof FlightControlToolGunItem)
                && !(stack.isEmpty() && event.getEntity().getItemInHand(
                otherHand).getItem() instanceof FlightControlToolGunItem)) return;
        Level level = event.getLevel();
        BlockEntity target = level.getBlockEntity(event.getPos());
        if (target instanceof IFCCToolGunSelectionRedirect redirect) {
            BlockPos anchor = redirect.getFCCToolGunSelectionAnchorPos();
            // A null anchor keeps the clicked block entity as the target.
            if (anchor != null) target = level.getBlockEntity(anchor);
        }
        if (target instanceof IFCCSwivelMount
                || (target instanceof IFCCFlapBearing flap
                && flap.isFCCFlapBearingSupported())) {
            // Cancelling at HEAD skips the whole native handler, so Create's value-settings
            // handling does not run for this click.
            ci.cancel();
        }
    }
}
