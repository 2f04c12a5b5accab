/*
 * Decides which players get each navigation terminal's AR path preview and sends it to them.
 * Terminals report in through observe, which is installed as the PlatformHooks observer. Each
 * server tick, tick walks the registered displays, drops those that are unloaded or disabled, and
 * resamples a plan through NavigationTrajectoryPlanner when the lease or waypoint changed or
 * UPDATE_INTERVAL ticks have passed. A frame goes only to players whose eye is within 256 blocks
 * of a path segment, and a player who stops qualifying is sent a packet with a null frame.
 * DISPLAYS is static and is emptied when the server stops.
 */
package ace.flight.neoforge;

import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.navigation.NavigationLeaseIdentity;
import ace.flight.navigation.trajectory.NavigationTrajectoryInput;
import ace.flight.navigation.trajectory.NavigationTrajectoryPlanner;
import ace.flight.network.SyncNavigationPathDisplayPayload;
import ace.flight.platform.PlatformHooks;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.Sable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/** Server-side AR path display registry; an unchanged plan source is resampled at most every UPDATE_INTERVAL ticks. */
final class NavigationPathDisplayServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final int UPDATE_INTERVAL = 5;
    /**
     * Stored squared so it can be compared with squared distances without square roots.
     */
    private static final double RANGE_SQUARED = 256.0 * 256.0;
    private static final Map<TerminalLocation, Display> DISPLAYS = new HashMap<>();

    private NavigationPathDisplayServer() {
    }

    static void register() {
        PlatformHooks.setNavigationPathDisplayObserver(NavigationPathDisplayServer::observe);
        NeoForge.EVENT_BUS.addListener(NavigationPathDisplayServer::tick);
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> reset());
    }

    static void reset() {
        DISPLAYS.clear();
    }

    /**
     * A different block entity at the same position replaces the old one and resets source, so the
     * next tick resamples it right away.
     */
    static void observe(NavigationTerminalBlockEntity terminal) {
        if (!(terminal.getLevel() instanceof ServerLevel level)) {
            return;
        }
        var location = new TerminalLocation(level, terminal.getBlockPos());
        var display = DISPLAYS.computeIfAbsent(location, ignored -> new Display());
        if (display.terminal == terminal) {
            return;
        }
        display.terminal = terminal;
        display.source = null;
    }

    static void tick(ServerTickEvent.Post event) {
        if (DISPLAYS.isEmpty()) return;
        int tick = event.getServer().getTickCount();
        long now = System.nanoTime();
        // Viewers are computed at most once per level per tick and shared by every display in that
        // level.
        var viewersByLevel = new HashMap<ServerLevel, List<Viewer>>();
        var entries = DISPLAYS.entrySet().iterator();
        while (entries.hasNext()) {
            var entry = entries.next();
            var location = entry.getKey();
            var display = entry.getValue();
            var terminal = display.terminal;
            var viewers = viewersByLevel.computeIfAbsent(location.level(), NavigationPathDisplayServer::viewers);
            // The display is removed through the iterator while it is being walked; any earlier
            // recipients get a clear packet first.
            if (!location.isLoaded(terminal) || !terminal.isPathDisplayEnabled()) {
                display.clear(location, viewers);
                entries.remove();
                continue;
            }
            // With no viewers, recipients are forgotten without sending packets, and source is
            // reset so sampling restarts as soon as someone appears.
            if (viewers.isEmpty()) {
                display.recipients.clear();
                display.source = null;
                continue;
            }
            var lease = terminal.liveDisplayIdentity(now);
            // Without a live lease the frame is cleared, but the entry is kept.
            if (lease == null) {
                display.clear(location, viewers);
                continue;
            }

            var source = new PlanSource(lease, terminal.displayWaypointIndex());
            // An unchanged source is skipped until 5 ticks have passed; for example, a sample at
            // tick 100 is next resampled at tick 105. A changed source resamples at once.
            if (source.equals(display.source) && tick - display.lastSampleTick < UPDATE_INTERVAL) {
                continue;
            }
            display.source = source;
            display.lastSampleTick = tick;
            // sample may return null, which send turns into clear packets for earlier recipients.
            display.send(location, viewers, sample(terminal, lease, tick, now));
        }
    }

    /**
     * Keeps living, non-spectator players whose connection has the payload channel registered,
     * using their eye projected out of any sub-level.
     */
    private static List<Viewer> viewers(ServerLevel level) {
        return level.players().stream()
                .filter(player -> player.isAlive() && !player.isSpectator())
                .filter(player -> NetworkRegistry.hasChannel(player.connection, SyncNavigationPathDisplayPayload.TYPE.id()))
                .map(player -> new Viewer(player, worldEyePosition(level, player.getEyePosition())))
                .toList();
    }

    /**
     * Falls back to the raw eye position if the projection throws.
     */
    private static Vec3 worldEyePosition(ServerLevel level, Vec3 eye) {
        try {
            return Sable.HELPER.projectOutOfSubLevel(level, eye);
        } catch (RuntimeException | LinkageError unavailable) {
            return eye;
        }
    }

    /**
     * Any runtime or linkage failure is logged at debug level and yields null, which the caller
     * treats as a clear.
     */
    private static @Nullable SyncNavigationPathDisplayPayload.Frame sample(
            NavigationTerminalBlockEntity terminal, NavigationLeaseIdentity lease, int tick, long now) {
        try {
            var input = terminal.captureDisplayTrajectory(Integer.toUnsignedLong(tick), now);
            if (input == null) return null;

            var preview = NavigationTrajectoryPlanner.preview(input, SyncNavigationPathDisplayPayload.SAMPLING);
            return SyncNavigationPathDisplayPayload.fromPreview(lease.structureId(), preview);
        } catch (RuntimeException | LinkageError unavailable) {
            LOGGER.debug("Could not prepare navigation AR frame", unavailable);
            return null;
        }
    }

    /**
     * The first point is tested on its own so a one-point segment can still count as near; each
     * edge after it is then tested.
     */
    private static boolean nearPath(Vec3 eye, SyncNavigationPathDisplayPayload.Frame frame) {
        for (var segment : frame.segments()) {
            var points = segment.points();
            var previous = points.getFirst();
            if (eye.distanceToSqr(previous.x(), previous.y(), previous.z()) <= RANGE_SQUARED) return true;
            for (int index = 1; index < points.size(); index++) {
                var next = points.get(index);
                if (distanceSquaredToSegment(eye, previous, next) <= RANGE_SQUARED) return true;
                previous = next;
            }
        }
        return false;
    }

    /**
     * Projects the eye onto the segment, clamping the projection to [0, 1] so the closest point
     * stays between the endpoints; a zero-length segment falls back to the point distance.
     */
    private static double distanceSquaredToSegment(Vec3 eye, NavigationTrajectoryInput.Position start,
            NavigationTrajectoryInput.Position end) {
        double dx = end.x() - start.x();
        double dy = end.y() - start.y();
        double dz = end.z() - start.z();
        double lengthSquared = dx * dx + dy * dy + dz * dz;
        if (lengthSquared == 0.0) return eye.distanceToSqr(start.x(), start.y(), start.z());
        double projection = ((eye.x - start.x()) * dx + (eye.y - start.y()) * dy
                + (eye.z - start.z()) * dz) / lengthSquared;
        double t = Math.clamp(projection, 0.0, 1.0);
        return eye.distanceToSqr(start.x() + t * dx, start.y() + t * dy, start.z() + t * dz);
    }

    private record Viewer(ServerPlayer player, Vec3 eye) {
    }

    private record PlanSource(NavigationLeaseIdentity lease, int waypoint) {
    }

    private record TerminalLocation(ServerLevel level, BlockPos pos) {
        boolean isLoaded(NavigationTerminalBlockEntity terminal) {
            return !terminal.isRemoved() && terminal.getLevel() == level
                    && level.hasChunkAt(pos) && level.getBlockEntity(pos) == terminal;
        }

        SyncNavigationPathDisplayPayload packet(@Nullable SyncNavigationPathDisplayPayload.Frame frame) {
            return new SyncNavigationPathDisplayPayload(level.dimension().location(), pos, frame);
        }
    }

    private static final class Display {
        private NavigationTerminalBlockEntity terminal;
        private PlanSource source;
        private int lastSampleTick;
        private final Set<ServerPlayer> recipients = new HashSet<>();

        /**
         * Rebuilds recipients on every call: viewers near the frame get the update, and only
         * players who received an earlier frame get the clear packet. With a null frame, every
         * earlier recipient still in view is cleared.
         */
        private void send(TerminalLocation location, List<Viewer> viewers, @Nullable SyncNavigationPathDisplayPayload.Frame frame) {
            var previous = new HashSet<>(recipients);
            recipients.clear();
            var update = location.packet(frame);
            var clear = location.packet(null);
            for (var viewer : viewers) {
                var player = viewer.player();
                if (frame != null && nearPath(viewer.eye(), frame)) {
                    PacketDistributor.sendToPlayer(player, update);
                    recipients.add(player);
                } else if (previous.contains(player)) {
                    PacketDistributor.sendToPlayer(player, clear);
                }
            }
        }

        /**
         * Resets source so the next live lease resamples, and sends nothing if no one currently
         * holds a frame.
         */
        private void clear(TerminalLocation location, List<Viewer> viewers) {
            source = null;
            if (!recipients.isEmpty()) {
                send(location, viewers, null);
            }
        }
    }
}
