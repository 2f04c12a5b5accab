/*
 * Serializes the redstone proxy editor snapshot between write and read. The snapshot holds the
 * proxy's position, id and revision, its linked blocks, a face assignment array, a channel
 * assignment list, the controller bindings and two type bit masks. The static helpers for
 * assignments and bindings are package-visible. Every list they read is bounded by boundedCount:
 * linked entries by RedstoneProxyConstraints.MAX_SNAPSHOT_LINKS, assignments by 64 and bindings by
 * ProxyControllerBindings.MAX_BINDINGS. Writing never enforces these caps, so a list longer than
 * its cap encodes fine but fails to decode on the other side.
 */
package ace.flight.network;

import ace.flight.redstone.FaceAssignment;
import ace.flight.redstone.RedstoneProxyConstraints;
import ace.flight.remote.ProxyControllerBindings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The proxy editor's snapshot: the outcome of the last request, the proxy's identity and revision,
 * its link table, the face and channel assignments, the controller bindings and the controller
 * types available in this game and bound on the proxy (bit 1 type 0, bit 2 type 1).
 */
public record SyncRedstoneProxyEditorSnapshotPayload(int containerId, Status status, BlockPos proxyPos, UUID proxyId,
        long configurationRevision, List<LinkedEntry> linkedEntries, FaceAssignment[] faceAssignments,
        List<FaceAssignment> channelAssignments, List<ProxyControllerBindings.Binding> controllerBindings,
        int availableTypes, int connectedTypes) implements CustomPacketPayload {
    /** Most face or channel assignments one list carries. */
    private static final int MAX_ASSIGNMENTS = 64;
    /**
     * Character limit for description ids, action ids and binding channel names. writeUtf throws
     * on longer strings.
     */
    private static final int MAX_TEXT = 256;

    public static final Type<SyncRedstoneProxyEditorSnapshotPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "sync_redstone_proxy_editor_snapshot")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncRedstoneProxyEditorSnapshotPayload> STREAM_CODEC =
        StreamCodec.ofMember(SyncRedstoneProxyEditorSnapshotPayload::write,
            SyncRedstoneProxyEditorSnapshotPayload::read);

    /**
     * writeEnum sends the ordinal, so the positions of these constants are part of the wire
     * format.
     */
    public enum Status {
        READY,
        NOT_READY,
        LINK_LIMIT_EXCEEDED,
        STALE,
        UPDATED,
        APPLIED,
        INVALID
    }

    /** One linked block: its offset from the proxy, its block's description id and whether it is a swivel mount. */
    public record LinkedEntry(BlockPos offset, String descriptionId, boolean swivelMount) {
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Field order here must match read exactly. Both bit masks go last, after the bindings.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(containerId);
        buf.writeEnum(status);
        buf.writeBlockPos(proxyPos);
        buf.writeUUID(proxyId);
        buf.writeLong(configurationRevision);
        // The length is written uncapped, but read rejects any length above MAX_SNAPSHOT_LINKS.
        buf.writeVarInt(linkedEntries.size());
        for (LinkedEntry entry : linkedEntries) {
            buf.writeBlockPos(entry.offset());
            buf.writeUtf(entry.descriptionId(), MAX_TEXT);
            buf.writeBoolean(entry.swivelMount());
        }
        // The face array is sent as a list, and read turns it back into an array. Its length
        // therefore survives the trip only up to 64 entries.
        writeAssignments(buf, Arrays.asList(faceAssignments));
        writeAssignments(buf, channelAssignments);
        writeBindings(buf, controllerBindings);
        buf.writeVarInt(availableTypes);
        buf.writeVarInt(connectedTypes);
    }

    private static SyncRedstoneProxyEditorSnapshotPayload read(RegistryFriendlyByteBuf buf) {
        int containerId = buf.readVarInt();
        Status status = buf.readEnum(Status.class);
        BlockPos proxyPos = buf.readBlockPos();
        UUID proxyId = buf.readUUID();
        long revision = buf.readLong();
        int count = boundedCount(buf, RedstoneProxyConstraints.MAX_SNAPSHOT_LINKS);
        List<LinkedEntry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            entries.add(new LinkedEntry(buf.readBlockPos(), buf.readUtf(MAX_TEXT), buf.readBoolean()));
        }
        // Arguments are evaluated left to right, so the first readAssignments call yields the face
        // array and the second yields the channel list. After them come the bindings, then the
        // available mask and then the connected mask, all in write's order.
        return new SyncRedstoneProxyEditorSnapshotPayload(containerId, status, proxyPos, proxyId, revision, entries,
                readAssignments(buf).toArray(FaceAssignment[]::new), readAssignments(buf), readBindings(buf),
                buf.readVarInt(), buf.readVarInt());
    }

    /** A null entry crosses as an unassigned one. */
    static void writeAssignments(RegistryFriendlyByteBuf buf, List<FaceAssignment> assignments) {
        // The count covers null entries too, because each one still writes its false flag.
        buf.writeVarInt(assignments.size());
        assignments.forEach(assignment -> writeAssignment(buf, assignment));
    }

    /**
     * Every slot is filled: an unassigned entry reads back as FaceAssignment.NONE, never as null.
     */
    static List<FaceAssignment> readAssignments(RegistryFriendlyByteBuf buf) {
        int count = boundedCount(buf, MAX_ASSIGNMENTS);
        List<FaceAssignment> assignments = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            assignments.add(readAssignment(buf));
        }
        return assignments;
    }

    /**
     * Each binding is written as its channel name followed by one assignment in the same flag
     * format as the face lists.
     */
    static void writeBindings(RegistryFriendlyByteBuf buf, List<ProxyControllerBindings.Binding> bindings) {
        buf.writeVarInt(bindings.size());
        for (ProxyControllerBindings.Binding binding : bindings) {
            buf.writeUtf(binding.channel(), MAX_TEXT);
            writeAssignment(buf, binding.assignment());
        }
    }

    /**
     * The count is bounded by ProxyControllerBindings.MAX_BINDINGS before any binding is read.
     */
    static List<ProxyControllerBindings.Binding> readBindings(RegistryFriendlyByteBuf buf) {
        int count = boundedCount(buf, ProxyControllerBindings.MAX_BINDINGS);
        List<ProxyControllerBindings.Binding> bindings = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            bindings.add(new ProxyControllerBindings.Binding(buf.readUtf(MAX_TEXT), readAssignment(buf)));
        }
        return bindings;
    }

    /**
     * Only an entry that is present and has an assignment writes its target offset and action id
     * after the flag. Null entries and empty assignments write just false.
     */
    private static void writeAssignment(RegistryFriendlyByteBuf buf, FaceAssignment assignment) {
        boolean assigned = assignment != null && assignment.hasAssignment();
        buf.writeBoolean(assigned);
        if (assigned) {
            buf.writeBlockPos(assignment.targetOffset());
            buf.writeUtf(assignment.actionId(), MAX_TEXT);
        }
    }

    /**
     * A true flag means an offset and an action id follow. A false flag consumes nothing more and
     * yields the shared NONE value.
     */
    private static FaceAssignment readAssignment(RegistryFriendlyByteBuf buf) {
        return buf.readBoolean() ? new FaceAssignment(buf.readBlockPos(), buf.readUtf(MAX_TEXT)) : FaceAssignment.NONE;
    }

    /**
     * Reads one length and throws IllegalArgumentException when it is negative or above max. For
     * example, a count of 65 against 64 fails.
     */
    private static int boundedCount(RegistryFriendlyByteBuf buf, int max) {
        int count = buf.readVarInt();
        if (count < 0 || count > max) {
            throw new IllegalArgumentException("Count " + count + " is outside 0.." + max);
        }
        return count;
    }
}
