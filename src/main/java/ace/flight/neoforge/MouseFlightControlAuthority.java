/*
 * Keeps steering leases per mouse flight controller, timed in the controller's level game ticks.
 * acceptTarget runs for each incoming aim and claims, renews or rejects a lease. releaseTarget
 * ends a lease, and owner reports the current holder for outgoing messages. Leases also end when
 * their player logs out, and all of them when the server stops. Every check-then-write sequence on
 * the map runs inside a synchronized block on it.
 */
package ace.flight.neoforge;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.Sable;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Which player steers each mouse flight controller. The first seated player whose aim arrives
 * takes a lease; it lasts while the aim keeps arriving, and nobody else may steer meanwhile.
 */
final class MouseFlightControlAuthority {
    /** Game ticks without a new aim after which a lease lapses (the client sends every tick). */
    static final long LEASE_TICKS = 20L;
    /** Squared reach from the player to the bound seat's centre, the same 8 blocks as the menus. */
    private static final double SEAT_REACH_SQUARED = 64.0D;

    // Weak keys, so a removed controller takes its lease with it.
    private static final Map<MouseFlightControllerBlockEntity, Lease> LEASES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Holder's UUID and the game time of the last accepted aim.
     */
    private record Lease(UUID player, long renewedAt) {
    }

    enum TargetLeaseResult {
        /** A new lease: the aim starts a fresh target session. */
        CLAIMED,
        /** The holder's lease goes on. */
        RENEWED,
        /** Someone else steers, or this player may not steer this controller now. */
        REJECTED
    }

    private MouseFlightControlAuthority() {
    }

    static void register() {
        // A redstone view reset goes to the player who holds the controller's lease.
        PlatformHooks.setMouseFlightViewResetRequester(FlightNetworkingNeoForge::sendMouseFlightViewReset);
        // Frees every controller this player held at once, instead of after LEASE_TICKS.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) ->
                LEASES.values().removeIf(lease -> lease.player().equals(event.getEntity().getUUID())));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> LEASES.clear());
    }

    /**
     * Mouse control must be on, a seat bound and the player within reach of it. A live lease of
     * another player refuses; a lapsed one is taken over.
     */
    static TargetLeaseResult acceptTarget(ServerPlayer player, MouseFlightControllerBlockEntity controller) {
        // Rejections return before the map is touched, so a player failing these checks cannot
        // renew even their own lease.
        if (!(controller.getLevel() instanceof ServerLevel level) || controller.isRemoved()
                || !controller.mouseControlEnabled || !nearSeat(player, controller)) {
            return TargetLeaseResult.REJECTED;
        }
        long now = level.getGameTime();
        // Lock held across get, check and put, so two aims cannot both claim one free controller.
        synchronized (LEASES) {
            Lease lease = LEASES.get(controller);
            // Live means renewed at most LEASE_TICKS ago. Renewed at tick 100, the lease is live
            // through tick 120, and at 121 anyone's aim may take it.
            boolean live = lease != null && now - lease.renewedAt() <= LEASE_TICKS;
            boolean own = lease != null && lease.player().equals(player.getUUID());
            if (live && !own) {
                return TargetLeaseResult.REJECTED;
            }
            LEASES.put(controller, new Lease(player.getUUID(), now));
            // Only the holder's live lease gives RENEWED. A missing or lapsed lease, even the same
            // player's, gives CLAIMED and so a fresh session.
            return live ? TargetLeaseResult.RENEWED : TargetLeaseResult.CLAIMED;
        }
    }

    /** True when the player held the lease, which then ends. */
    static boolean releaseTarget(ServerPlayer player, MouseFlightControllerBlockEntity controller) {
        synchronized (LEASES) {
            Lease lease = LEASES.get(controller);
            // The holder can release even a lapsed lease; anyone else gets false.
            if (lease == null || !lease.player().equals(player.getUUID())) {
                return false;
            }
            LEASES.remove(controller);
            return true;
        }
    }

    /** The player steering the controller now: a live lease, mouse control on, the player still in the level. */
    @Nullable
    static ServerPlayer owner(MouseFlightControllerBlockEntity controller) {
        // Seat reach is not checked here; only acceptTarget checks it.
        if (!(controller.getLevel() instanceof ServerLevel level) || !controller.mouseControlEnabled) {
            return null;
        }
        // A single get, guarded by the synchronized map itself.
        Lease lease = LEASES.get(controller);
        if (lease == null || level.getGameTime() - lease.renewedAt() > LEASE_TICKS) {
            return null;
        }
        // Only players in the controller's own level are searched, so a holder in another
        // dimension yields null.
        for (ServerPlayer player : level.players()) {
            if (player.getUUID().equals(lease.player())) {
                return player;
            }
        }
        return null;
    }

    /** A seat on a sub-level is measured where its body carries it in the world. */
    private static boolean nearSeat(ServerPlayer player, MouseFlightControllerBlockEntity controller) {
        BlockPos seat = controller.getLinkedMouseSeatPos();
        if (seat == null) {
            return false;
        }
        Vec3 centre = Sable.HELPER.projectOutOfSubLevel(controller.getLevel(),
                new Vec3(seat.getX() + 0.5D, seat.getY() + 0.5D, seat.getZ() + 0.5D));
        // Squared distances are compared. A player 6 blocks away gives 36 and passes; one 9 blocks
        // away gives 81 and fails.
        return player.distanceToSqr(centre.x, centre.y, centre.z) <= SEAT_REACH_SQUARED;
    }
}
