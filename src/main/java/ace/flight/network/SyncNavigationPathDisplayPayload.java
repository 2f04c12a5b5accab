/*
 * Carries a path display for one dimension and terminal position, with an optional Frame of at
 * most 32 segments and 1024 points in total. fromPreview turns a trajectory snapshot into a Frame.
 * write sends each segment's first point as doubles and every later point as float offsets from
 * it. read rebuilds the records, so the record constructors' checks apply to decoded data as well,
 * and any malformed input throws IllegalArgumentException.
 */
package ace.flight.network;

import ace.flight.navigation.trajectory.NavigationTrajectoryInput;
import ace.flight.navigation.trajectory.NavigationTrajectoryOptions;
import ace.flight.navigation.trajectory.NavigationTrajectorySnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public record SyncNavigationPathDisplayPayload(
    ResourceLocation dimension,
    BlockPos terminal,
    @Nullable SyncNavigationPathDisplayPayload.Frame frame
) implements CustomPacketPayload {
    /**
     * A null terminal fails here with a NullPointerException; immutable() stops a mutable BlockPos
     * from changing the payload after it is built.
     */
    public SyncNavigationPathDisplayPayload { dimension = Objects.requireNonNull(dimension); terminal = terminal.immutable(); }
    /**
     * Caps the point count of a single segment and also the sum across all segments of a frame.
     */
    public static final int MAX_POINTS = 1024;
    public static final int MAX_SEGMENTS = 32;
    /**
     * Only maxDistance() is read in this class: it bounds each per-axis offset, with 1 added, and
     * the total frame length, with 2 added.
     */
    public static final NavigationTrajectoryOptions SAMPLING =
        new NavigationTrajectoryOptions(MAX_POINTS, 8_192.0d, 32.0d, 0.2d, 1);

    public record Segment(
        NavigationTrajectoryInput.Phase phase,
        NavigationTrajectoryInput.Source source,
        boolean connected,
        boolean loop,
        List<NavigationTrajectoryInput.Position> points
    ) {
        /**
         * Points are copied, and then the same limits are checked that read enforces, so a payload
         * built locally cannot be written in a form read would refuse.
         */
        public Segment { Objects.requireNonNull(phase); Objects.requireNonNull(source); points = List.copyOf(points);
            if (points.isEmpty() || points.size() > MAX_POINTS) throw new IllegalArgumentException("invalid_path_section_size");
            var origin = points.getFirst();
            if (Math.abs(origin.x()) > 1.0e9d || Math.abs(origin.y()) > 1.0e9d || Math.abs(origin.z()) > 1.0e9d) throw new IllegalArgumentException("invalid_path_section_origin");
            // Each axis is checked on its own, so a point may lie further from the origin
            // diagonally than the per-axis limit allows.
            for (var point : points) if (!withinOffset(point.x() - origin.x()) || !withinOffset(point.y() - origin.y()) || !withinOffset(point.z() - origin.z())) throw new IllegalArgumentException("invalid_path_section_extent");
        }
    }


    public record Frame(
        UUID structure,
        UUID task,
        UUID planningSession,
        int waypoint,
        List<Segment> segments
    ) {
        public Frame {
            Objects.requireNonNull(structure); Objects.requireNonNull(task); Objects.requireNonNull(planningSession); segments = List.copyOf(segments);
            // The waypoint must be non-negative, and there must be 1 to 32 segments whose point
            // counts sum to at most 1024.
            if (waypoint < 0 || segments.isEmpty() || segments.size() > MAX_SEGMENTS || segments.stream().mapToInt(segment -> segment.points().size()).sum() > MAX_POINTS) throw new IllegalArgumentException("invalid_path_display_frame");
            double length = 0.0d;
            // Only consecutive points inside a segment add to the length; gaps between segments
            // and the closing edge of a loop are not counted. For example, (0,0,0) to (3,4,0) adds
            // 5.
            for (var segment : segments) for (int i = 1; i < segment.points().size(); i++) length += segment.points().get(i - 1).distance(segment.points().get(i));
            if (length > SAMPLING.maxDistance() + 2.0d) throw new IllegalArgumentException("invalid_path_display_length");
        }
    }

    public static final Type<SyncNavigationPathDisplayPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "sync_shared_navigation_path_display")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncNavigationPathDisplayPayload>
        STREAM_CODEC = StreamCodec.ofMember(SyncNavigationPathDisplayPayload::write, SyncNavigationPathDisplayPayload::read);

    @Nullable
    public static Frame fromPreview(UUID structure, NavigationTrajectorySnapshot preview) {
        if (preview.segments().isEmpty()) return null;
        var id = preview.identity();
        return new Frame(structure, id.taskId(), id.planningSession(), id.waypointIndex(), preview.segments().stream().limit(MAX_SEGMENTS)
            .map(segment -> new Segment(segment.phase(), segment.source(), segment.connectedToPrevious(), segment.loop(), segment.points().stream().map(NavigationTrajectorySnapshot.Point::position).toList()))
            .toList());
    }

    @Override public Type<SyncNavigationPathDisplayPayload> type() { return TYPE; }

    private void write(RegistryFriendlyByteBuf buf) {
        // A presence flag comes before the frame; for a null frame nothing follows it.
        buf.writeResourceLocation(dimension); buf.writeBlockPos(terminal); buf.writeBoolean(frame != null); if (frame == null) return;
        buf.writeUUID(frame.structure()); buf.writeUUID(frame.task()); buf.writeUUID(frame.planningSession()); buf.writeVarInt(frame.waypoint()); buf.writeVarInt(frame.segments().size());
        for (var segment : frame.segments()) {
            buf.writeEnum(segment.phase()); buf.writeEnum(segment.source()); buf.writeBoolean(segment.connected()); buf.writeBoolean(segment.loop());
            buf.writeVarInt(segment.points().size());
            // The first point is sent in full, the rest as float offsets from it
            var origin = segment.points().getFirst(); buf.writeDouble(origin.x()); buf.writeDouble(origin.y()); buf.writeDouble(origin.z());
            // Small offsets keep float precision near the origin even when the absolute
            // coordinates are large: with an origin x of 1000000.0, a point at 1000000.25 is sent
            // as 0.25.
            for (int i = 1; i < segment.points().size(); i++) { var p = segment.points().get(i); buf.writeFloat((float) (p.x() - origin.x())); buf.writeFloat((float) (p.y() - origin.y())); buf.writeFloat((float) (p.z() - origin.z())); }
        }
    }

    private static SyncNavigationPathDisplayPayload read(RegistryFriendlyByteBuf buf) {
        var dimension = buf.readResourceLocation(); var terminal = buf.readBlockPos();
        if (!buf.readBoolean()) return new SyncNavigationPathDisplayPayload(dimension, terminal, null);
        // The segment count is bounded to 1 to 32 before it sizes the list, so a corrupt count
        // cannot cause a large allocation.
        var structure = buf.readUUID(); var task = buf.readUUID(); var session = buf.readUUID(); int waypoint = buf.readVarInt(); int segmentCount = boundedCount(buf.readVarInt(), MAX_SEGMENTS);
        // totalPoints is the point budget still left for the frame. If the first segment has 1000
        // points, 24 remain, and a second count of 30 throws.
        var segments = new ArrayList<Segment>(segmentCount); int totalPoints = MAX_POINTS;
        for (int s = 0; s < segmentCount; s++) {
            var phase = buf.readEnum(NavigationTrajectoryInput.Phase.class); var source = buf.readEnum(NavigationTrajectoryInput.Source.class);
            boolean connected = buf.readBoolean(); boolean loop = buf.readBoolean(); int count = boundedCount(buf.readVarInt(), totalPoints); totalPoints -= count;
            var points = new ArrayList<NavigationTrajectoryInput.Position>(count);
            // The origin's 1e9 bound is checked later, by the Segment constructor.
            var origin = new NavigationTrajectoryInput.Position(buf.readDouble(), buf.readDouble(), buf.readDouble()); points.add(origin);
            // Arguments are evaluated left to right, so offsets are read as x, y, z, matching
            // write, and each one is range-checked as it is read.
            for (int i = 1; i < count; i++) points.add(new NavigationTrajectoryInput.Position(origin.x() + offset(buf), origin.y() + offset(buf), origin.z() + offset(buf)));
            segments.add(new Segment(phase, source, connected, loop, points));
        }
        // The Frame constructor still checks the waypoint sign and the total path length.
        return new SyncNavigationPathDisplayPayload(dimension, terminal, new Frame(structure, task, session, waypoint, segments));
    }

    private static int boundedCount(int count, int maximum) {
        // Zero is rejected as well, so a frame with no segments or a segment with no points never
        // decodes.
        if (count < 1 || count > maximum) throw new IllegalArgumentException("invalid_path_display_count");
        return count;
    }

    /**
     * NaN fails this check because any comparison with NaN is false.
     */
    private static boolean withinOffset(double value) { return Math.abs(value) <= SAMPLING.maxDistance() + 1.0d; }
    private static float offset(RegistryFriendlyByteBuf buf) { float value = buf.readFloat(); if (!withinOffset(value)) throw new IllegalArgumentException("invalid_path_display_offset"); return value; }
}
