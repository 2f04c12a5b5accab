/*
 * Builds and logs a JSON snapshot of a flap bearing's control state on the server, with one reason
 * code for why the flap is or is not under control. The reason comes from the flap, its
 * SynaxisFlapCommand lease and its SynaxisFlapAccess readiness. The Gate, given the tick and a
 * key, decides whether the snapshot is written. A runtime or linkage failure while sampling is
 * caught and logged at debug level.
 */
package ace.flight.neoforge.compat;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.control.ActuatorControlMode;
import ace.flight.physics.SynaxisFlapDiagnostics;

import com.google.gson.JsonObject;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs gated server-side snapshots of a Synaxis flap's control state and the reason for it. */
public final class SynaxisFlapDiagnosticLogger {
    private static final Logger LOGGER = LoggerFactory.getLogger(SynaxisFlapDiagnosticLogger.class);

    private SynaxisFlapDiagnosticLogger() {
    }

    public static void sample(BlockEntity owner, IFCCFlapBearing flap, SynaxisFlapCommand command,
                              SynaxisFlapDiagnostics.Gate gate, String event) {
        // Does nothing when diagnostics are off, the block entity has no level, or the call runs
        // on the client.
        if (!SynaxisFlapDiagnostics.isEnabled() || owner.getLevel() == null
                || owner.getLevel().isClientSide) {
            return;
        }
        try {
            long tick = owner.getLevel().getGameTime();
            boolean bound = flap.isFCCFlapBearingSupported();
            SynaxisFlapAccess.Readiness readiness = SynaxisFlapAccess.readiness(owner);
            BlockPos linked = flap.getFCCFlapBearingLinkedComputerPos();
            boolean active = flap.isFCCFlapControlActive();
            boolean leaseAlive = command.active(tick);
            // Flaps that do not implement SynaxisFlapBridge are reported as SMART.
            ActuatorControlMode mode = flap instanceof SynaxisFlapBridge bridge
                    ? bridge.cfc$getFlapControlMode() : ActuatorControlMode.SMART;
            // The first matching case wins, so earlier states hide later ones: a bound, linked,
            // READY flap in SMART mode with redstone input reports REDSTONE_OVERRIDE even while
            // control is active.
            String reason = !bound ? "BINDING_UNAVAILABLE"
                    : linked == null ? "UNLINKED"
                    : readiness != SynaxisFlapAccess.Readiness.READY ? readiness.name()
                    : mode == ActuatorControlMode.PLAYER ? "PLAYER_CONTROL"
                    : mode == ActuatorControlMode.SMART && SynaxisFlapAccess.hasRedstoneInput(owner) ? "REDSTONE_OVERRIDE"
                    : active ? "FCC_ACTIVE" : leaseAlive ? "CONTROL_INACTIVE" : "NO_LIVE_LEASE";
            // The gate gets a key of the form event:reason:linkedPos:readiness; when it declines,
            // no JSON is built.
            if (!gate.shouldLog(tick, event + ":" + reason + ":" + linked + ":" + readiness)) {
                return;
            }

            JsonObject data = SynaxisFlapAccess.diagnosticState(owner);
            data.addProperty("event", event);
            // Only the event "sample" is labelled server_tick_tail; any other event string becomes
            // lifecycle_release.
            data.addProperty("phase", event.equals("sample") ? "server_tick_tail" : "lifecycle_release");
            data.addProperty("dimension", owner.getLevel().dimension().location().toString());
            data.addProperty("tick", tick);
            data.addProperty("flap", owner.getBlockPos().toShortString());
            // An unlinked flap is written with a JSON null owner.
            data.addProperty("owner", linked == null ? null : linked.toShortString());
            data.addProperty("bound", bound);
            data.addProperty("readiness", readiness.name());
            data.addProperty("reason", reason);
            data.addProperty("controlActive", active);
            data.addProperty("controlMode", mode.name());
            // True only when control is active and rotation control is also available.
            data.addProperty("rotationControlActive", active && flap.isFCCFlapRotationControlAvailable());
            data.addProperty("leaseAlive", leaseAlive);
            data.addProperty("leaseAgeTicks", command.leaseAgeTicks(tick));
            data.addProperty("nativeAngleDeg", flap.getFCCFlapNativeTargetAngleDeg());
            data.addProperty("commandAngleDeg", command.target());
            data.addProperty("effectiveAngleDeg", flap.getFCCFlapCurrentAngleDeg());
            data.addProperty("forceSource", "synaxis_native_only");
            LOGGER.info("[SynaxisFlap] {}", data);
        } catch (RuntimeException | LinkageError failure) {
            LOGGER.debug("[SynaxisFlap] Could not sample diagnostics", failure);
        }
    }
}
