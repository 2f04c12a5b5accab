/*
 * Makes the stabilized turret client's aim and camera logic stand down while mouse flight controls
 * the camera. Each injection sits at the head of a static method. When FireControlCameraCompat
 * reports that mouse flight owns the view or free look, it either forces a neutral return value or
 * cancels the method; otherwise the original runs untouched. View hooks check mouseFlightOwnsView,
 * and mouse-capture and free-look hooks check mouseFlightOwnsFreeLook. Each injection uses require
 * = 0, so a method missing from the target is skipped at load instead of failing.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.client.FireControlCameraCompat;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
        targets = "com.hooya.stabilizedturret.client.ClientAimState",
        remap = false
)
public abstract class FireControlClientAimStateMixin {
    /**
     * While mouse flight owns the view, Fire Control's camera states report as inactive.
     */
    @Inject(
            method = {
                    "isSeatedAtBoundController",
                    "shouldLockFirstPerson",
                    "shouldSuppressSableCameraRotation",
                    "isScoped",
                    "isPodView",
                    "isOpticalView",
                    "isThermal"
            },
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void cfc$yieldBooleanCameraState(CallbackInfoReturnable<Boolean> cir) {
        // One handler covers all listed state queries; any of them that does not exist is skipped
        // without error.
        if (FireControlCameraCompat.mouseFlightOwnsView()) {
            cir.setReturnValue(false);
        }
    }

    @Inject(
            method = "isAllowedCameraType",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void cfc$allowMouseFlightCameraType(CameraType type, CallbackInfoReturnable<Boolean> cir) {
        // Answers true for every CameraType while mouse flight owns the view, so this check
        // refuses no perspective.
        if (FireControlCameraCompat.mouseFlightOwnsView()) {
            cir.setReturnValue(true);
        }
    }

    @Inject(
            method = "getThirdPersonHeight",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void cfc$removeFireControlCameraHeight(CallbackInfoReturnable<Double> cir) {
        // A zero height removes any extra third-person offset this method would add.
        if (FireControlCameraCompat.mouseFlightOwnsView()) {
            cir.setReturnValue(0.0);
        }
    }

    @Inject(
            method = "turnStableFirstPerson",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void cfc$releaseMouseInput(
            LocalPlayer player,
            double yawInput,
            double pitchInput,
            CallbackInfoReturnable<Boolean> cir) {
        // Uses the free-look predicate, not the view one. Returning false skips the body, so
        // yawInput and pitchInput are not applied by the turret client.
        if (FireControlCameraCompat.mouseFlightOwnsFreeLook()) {
            cir.setReturnValue(false);
        }
    }

    @Inject(
            method = {
                    "shouldCaptureFreeLookMouse",
                    "isFreeLookCameraOverriding",
                    "shouldUseHeadAimThirdPersonFollow"
            },
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void cfc$yieldFreeLookState(CallbackInfoReturnable<Boolean> cir) {
        // Reporting false keeps the turret client from capturing the mouse or driving the camera
        // while mouse flight holds free look.
        if (FireControlCameraCompat.mouseFlightOwnsFreeLook()) {
            cir.setReturnValue(false);
        }
    }

    @Inject(
            method = "prepareFreeLookCamera",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void cfc$yieldFreeLookCamera(Quaternionf rotation, boolean forceBaseUpdate,
                                                CallbackInfoReturnable<Boolean> cir) {
        // Returns false without running the body, so the given rotation is left as the turret
        // client received it.
        if (FireControlCameraCompat.mouseFlightOwnsFreeLook()) {
            cir.setReturnValue(false);
        }
    }

    @Inject(
            method = "advanceFreeLookCameraFrame",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void cfc$stopFreeLookReturn(CallbackInfo ci) {
        // Cancelling each frame stops the turret client from easing its free-look camera back
        // while mouse flight holds free look.
        if (FireControlCameraCompat.mouseFlightOwnsFreeLook()) {
            ci.cancel();
        }
    }

    @Inject(
            method = "followOpticalLockMotion",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void cfc$stopOpticalCameraTracking(Minecraft minecraft, LocalPlayer player,
                                                      CallbackInfo ci) {
        // Skipping the tracking step keeps the optical lock from turning the camera while mouse
        // flight owns the view.
        if (FireControlCameraCompat.mouseFlightOwnsView()) {
            ci.cancel();
        }
    }

    @Inject(
            method = "aimReticleAt",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void cfc$stopOpticalCameraSnap(Minecraft minecraft, LocalPlayer player, Vec3 target,
                                                  CallbackInfo ci) {
        // The reticle snap is skipped as well, so the camera is not aimed at the target.
        if (FireControlCameraCompat.mouseFlightOwnsView()) {
            ci.cancel();
        }
    }

    @Inject(
            method = "restoreCameraAfterScope",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void cfc$stopScopeCameraRestore(Minecraft minecraft, CallbackInfo ci) {
        // Cancelling stops the turret client from writing its saved camera state back over mouse
        // flight when a scope closes.
        if (FireControlCameraCompat.mouseFlightOwnsView()) {
            ci.cancel();
        }
    }

    @Inject(
            method = "restoreCameraAfterPod",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void cfc$stopPodCameraRestore(Minecraft minecraft, CallbackInfo ci) {
        // Same as the scope restore, for leaving the pod view.
        if (FireControlCameraCompat.mouseFlightOwnsView()) {
            ci.cancel();
        }
    }

    @Inject(
            method = "restoreObservedWorldLook",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void cfc$stopObservedLookRestore(LocalPlayer player, CallbackInfo ci) {
        // Leaves the player's look unchanged instead of restoring the observed world look.
        if (FireControlCameraCompat.mouseFlightOwnsView()) {
            ci.cancel();
        }
    }

    @Inject(
            method = "applyWorldLook",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void cfc$stopWorldLookWrite(LocalPlayer player, Vec3 look, CallbackInfo ci) {
        // The look vector is never applied to the player while mouse flight owns the view.
        if (FireControlCameraCompat.mouseFlightOwnsView()) {
            ci.cancel();
        }
    }
}
