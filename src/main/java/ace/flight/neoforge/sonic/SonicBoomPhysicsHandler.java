/*
 * Detects on the physics thread when a flight body passes its computer's sonic boom speed, and
 * queues a cloud payload that the server thread sends to nearby players. afterStep runs as a
 * FlightPhysicsController step hook and keeps the ids of fast bodies in SUPERSONIC so that each
 * crossing booms once. sendPending drains PENDING after every server tick, and reset clears both
 * when the server stops. These two concurrent collections are the only state the two threads
 * share.
 */
package ace.flight.neoforge.sonic;

import ace.flight.network.SonicBoomCloudPayload;
import ace.flight.physics.FlightPhysicsController;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/** Watches body speed in the physics tick and sets off sonic booms. */
public final class SonicBoomPhysicsHandler {
    /** Players within this many blocks of a boom are sent its cloud. */
    public static final double RANGE = 256.0;

    /**
     * Pairs a cloud with the level it happened in, so the server thread knows whose players to
     * check.
     */
    private record Boom(ServerLevel level, SonicBoomCloudPayload cloud) {
    }

    // Written on the physics thread; the booms are sent on the server thread.
    private static final Set<UUID> SUPERSONIC = ConcurrentHashMap.newKeySet();
    private static final Queue<Boom> PENDING = new ConcurrentLinkedQueue<>();

    private SonicBoomPhysicsHandler() {
    }

    public static void registerHooks() {
        FlightPhysicsController.addStepHook(SonicBoomPhysicsHandler::afterStep);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> sendPending());
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> reset());
    }

    /**
     * A body booms once when its speed passes the computer's threshold, and again only after it
     * has dropped to the threshold or below. Booms off on the computer, or the server switch off,
     * re-arm it.
     */
    static void afterStep(FlightPhysicsController.Computer computer, ServerSubLevel body, RigidBodyHandle handle,
                          double dt) {
        Vector3d velocity = handle.getLinearVelocity(new Vector3d());
        UUID id = body.getUniqueId();
        // The negated comparison treats a NaN speed or threshold as not fast enough, so such a
        // body is re-armed instead of booming.
        if (!computer.isSonicBoomEnabled() || !SonicBoomConfig.ENABLED.getAsBoolean()
                || !(velocity.length() > computer.getSonicBoomSpeedThreshold())) {
            SUPERSONIC.remove(id);
            return;
        }
        // add fails while the id remains from an earlier step, which holds a body that stays fast
        // to one boom. On a non-server level the id still stays added, so that crossing queues
        // nothing.
        if (!SUPERSONIC.add(id) || !(computer.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Vector3d position = body.logicalPose().position();
        // Volume is clamped at 0 from below, so a multiplier of -0.5 sends 0. Velocity is narrowed
        // to float for the payload.
        PENDING.add(new Boom(level, new SonicBoomCloudPayload(position.x, position.y, position.z,
                (float) velocity.x, (float) velocity.y, (float) velocity.z,
                (float) Math.max(0.0, computer.getSonicBoomVolumeMultiplier()))));
    }

    static void sendPending() {
        // Polling until null empties the queue, including booms the physics thread adds while the
        // loop runs.
        for (Boom boom; (boom = PENDING.poll()) != null; ) {
            SonicBoomCloudPayload cloud = boom.cloud();
            for (ServerPlayer player : boom.level().players()) {
                // The squared compare, against 256 squared = 65536, avoids a square root. A player
                // exactly 256 blocks away still gets the cloud.
                if (player.distanceToSqr(cloud.x(), cloud.y(), cloud.z()) <= RANGE * RANGE) {
                    PacketDistributor.sendToPlayer(player, cloud);
                }
            }
        }
    }

    /**
     * Runs on server stop so that no id or unsent boom carries over to the next server.
     */
    static void reset() {
        SUPERSONIC.clear();
        PENDING.clear();
    }
}
