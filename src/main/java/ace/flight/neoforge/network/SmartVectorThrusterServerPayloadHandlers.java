/*
 * Handles the thruster menu's setting packets on the server. Each handler checks or filters its
 * value, then passes a change to apply. apply runs that change on the server thread after the
 * reach and block checks, always against the cluster controller rather than the clicked thruster,
 * and then marks the controller changed and syncs it.
 */
package ace.flight.neoforge.network;

import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.control.ActuatorControlMode;
import ace.flight.network.SetSmartVectorThrusterControlModePayload;
import ace.flight.network.SetSmartVectorThrusterDefaultEnabledPayload;
import ace.flight.network.SetSmartVectorThrusterFlameColorPayload;
import ace.flight.network.SetSmartVectorThrusterFlameLengthPayload;
import ace.flight.network.SetSmartVectorThrusterFlameModePayload;
import ace.flight.network.SetSmartVectorThrusterFlamePayload;
import ace.flight.network.SetSmartVectorThrusterHalfAnglePayload;
import ace.flight.network.SetSmartVectorThrusterNozzleRotationSpeedPayload;
import ace.flight.network.SetSmartVectorThrusterSmallIdleAnglesPayload;
import ace.flight.network.SetSmartVectorThrusterSoundVolumePayload;
import ace.flight.network.SetSmartVectorThrusterThrustLimitPayload;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server side of the thruster menu. Each handler runs on the server thread, refuses a player more
 * than 8 blocks from the block, and writes the setting on the cluster's controller, which holds
 * the shared settings, then saves and syncs it. Values are clamped to the thruster's rules;
 * non-finite and unknown values are ignored.
 */
public final class SmartVectorThrusterServerPayloadHandlers {
    private SmartVectorThrusterServerPayloadHandlers() {
    }

    public static void handleSetSmartVectorThrusterFlame(SetSmartVectorThrusterFlamePayload payload,
            IPayloadContext context) {
        // The flame is on while the length multiplier is positive; switching it on restores the
        // default length.
        apply(context, payload.pos(), be -> {
            // Only a change of state writes. A flame already on at 1.7 stays at 1.7 when asked on
            // and drops to 0 when asked off, and an off flame asked on comes back at 1.0.
            if (payload.flame() != be.flameLengthMultiplier > 0.0F) be.flameLengthMultiplier =
                    payload.flame() ? 1.0F : 0.0F;
        });
    }

    public static void handleSetSmartVectorThrusterHalfAngle(SetSmartVectorThrusterHalfAnglePayload payload,
            IPayloadContext context) {
        apply(context, payload.pos(), be -> {
            // A thruster with a fixed half angle keeps it. The request is dropped, but apply still
            // saves and syncs the controller.
            if (!be.hasFixedHalfAngle()) be.halfAngleDeg =
                    SmartVectorThrusterBlockEntity.clampHalfAngleDeg(payload.halfAngleDeg());
        });
    }

    public static void handleSetSmartVectorThrusterFlameMode(SetSmartVectorThrusterFlameModePayload payload,
            IPayloadContext context) {
        // Only modes 0 and 1 are accepted; any other value is dropped before work is queued.
        if (payload.flameMode() != 0 && payload.flameMode() != 1) return;
        apply(context, payload.pos(), be -> be.flameMode = payload.flameMode());
    }

    public static void handleSetSmartVectorThrusterFlameColor(SetSmartVectorThrusterFlameColorPayload payload,
            IPayloadContext context) {
        // Masking keeps the low 24 bits, so 0xFF123456 stores 0x123456.
        apply(context, payload.pos(), be -> be.flameColor = payload.rgb() & 0xFFFFFF);
    }

    public static void handleSetSmartVectorThrusterFlameLength(SetSmartVectorThrusterFlameLengthPayload payload,
            IPayloadContext context) {
        // Checked before queuing, so a NaN or infinite multiplier never reaches the clamp.
        if (!Float.isFinite(payload.multiplier())) return;
        apply(context, payload.pos(), be -> be.flameLengthMultiplier =
                SmartVectorThrusterBlockEntity.clampFlameLengthMultiplier(payload.multiplier()));
    }

    public static void handleSetSmartVectorThrusterSoundVolume(SetSmartVectorThrusterSoundVolumePayload payload,
            IPayloadContext context) {
        if (!Float.isFinite(payload.scale())) return;
        apply(context, payload.pos(), be -> be.soundVolumeScale =
                SmartVectorThrusterBlockEntity.clampSoundVolumeScale(payload.scale()));
    }

    public static void handleSetSmartVectorThrusterNozzleRotationSpeed(
            SetSmartVectorThrusterNozzleRotationSpeedPayload payload, IPayloadContext context) {
        apply(context, payload.pos(), be -> be.nozzleRotationSpeedDegPerSec =
                SmartVectorThrusterBlockEntity.clampNozzleRotationSpeedDegPerSec(payload.degPerSec()));
    }

    public static void handleSetSmartVectorThrusterSmallIdleAngles(SetSmartVectorThrusterSmallIdleAnglesPayload payload,
            IPayloadContext context) {
        apply(context, payload.pos(), be -> {
            // A thruster without small idle angles ignores the request, yet apply still saves and
            // syncs the controller.
            if (!be.supportsSmallIdleNozzleAngles()) return;
            // Angles are clamped, then rounded to whole degrees, so a clamped yaw of 12.6 stores
            // 13.
            be.smallIdleYawDeg = Math.round(SmartVectorThrusterBlockEntity.clampSmallIdleYawDeg(payload.yawDeg()));
            be.smallIdlePitchDeg =
                    Math.round(SmartVectorThrusterBlockEntity.clampSmallIdlePitchDeg(payload.pitchDeg()));
        });
    }

    public static void handleSetSmartVectorThrusterThrustLimit(SetSmartVectorThrusterThrustLimitPayload payload,
            IPayloadContext context) {
        if (!Float.isFinite(payload.multiplier())) return;
        apply(context, payload.pos(), be -> be.thrustLimitMultiplier =
                SmartVectorThrusterBlockEntity.clampThrustLimitMultiplier(payload.multiplier()));
    }

    public static void handleSetSmartVectorThrusterControlMode(SetSmartVectorThrusterControlModePayload payload,
            IPayloadContext context) {
        // Invalid mode indices are dropped before the mode is looked up.
        if (!ActuatorControlMode.isValidIndex(payload.mode())) return;
        apply(context, payload.pos(), be -> be.setControlMode(ActuatorControlMode.fromControlIndex(payload.mode())));
    }

    public static void handleSetSmartVectorThrusterDefaultEnabled(SetSmartVectorThrusterDefaultEnabledPayload payload,
            IPayloadContext context) {
        apply(context, payload.pos(), be -> be.defaultEnabled = payload.defaultEnabled());
    }

    private static void apply(IPayloadContext context, BlockPos pos, Consumer<SmartVectorThrusterBlockEntity> change) {
        // enqueueWork runs the checks and the change on the server thread, where the level may be
        // read and written.
        context.enqueueWork(() -> {
            Player player = context.player();
            // Comparing the squared distance from the block centre against 64 gives an 8-block
            // reach. A player 8.1 blocks away (65.61) is refused.
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64) return;
            // A position that no longer holds a thruster, or holds another block entity, is
            // ignored.
            if (!(player.level().getBlockEntity(pos) instanceof SmartVectorThrusterBlockEntity thruster)) return;
            // The change goes to the controller, or to the thruster itself when
            // getClusterControllerOrSelf returns it, so the clicked block may not be the one that
            // changes.
            SmartVectorThrusterBlockEntity controller = thruster.getClusterControllerOrSelf();
            change.accept(controller);
            // The controller is marked changed so its new setting is saved, then synced.
            controller.setChanged();
            controller.syncToClient();
        });
    }
}
