/*
 * Carries the navigation profile builder's editor snapshot as one custom payload: the container
 * id, the outcome of the last request, the config revision, the draft tag and whether an
 * FcMapSource is available, with its reason. The compact constructor rejects a null status, draft
 * or source. STREAM_CODEC pairs write with read, and both must walk the fields in the same order.
 */
package ace.flight.network;

import ace.flight.block.NavigationProfileBuilderBlockEntity.FcMapSource;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server to client: the profile builder's editor state, with how the last request went. */
public record SyncNavigationProfileBuilderSnapshotPayload(int containerId, Status status, long configRevision,
    CompoundTag draft, FcMapSource fcMapSource) implements CustomPacketPayload {
    /**
     * Bounds the reason on both write and read. Nothing here shortens the reason, so writeUtf
     * fails on a longer one instead of cutting it.
     */
    public static final int MAX_REASON_LENGTH = 256;

    public SyncNavigationProfileBuilderSnapshotPayload {
        Objects.requireNonNull(status);
        Objects.requireNonNull(draft);
        Objects.requireNonNull(fcMapSource);
    }

    /**
     * writeEnum sends the ordinal, so reordering or inserting constants changes what a sent value
     * means.
     */
    public enum Status {
        READY,
        APPLIED,
        STALE,
        INVALID,
        NOT_READY
    }

    public static final Type<SyncNavigationProfileBuilderSnapshotPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "sync_navigation_profile_builder_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncNavigationProfileBuilderSnapshotPayload> STREAM_CODEC =
        StreamCodec.ofMember(SyncNavigationProfileBuilderSnapshotPayload::write,
            SyncNavigationProfileBuilderSnapshotPayload::read);

    @Override
    public Type<SyncNavigationProfileBuilderSnapshotPayload> type() {
        return TYPE;
    }

    /**
     * The FcMapSource goes out as two parts, its boolean and then its reason, and read rebuilds it
     * from those two parts.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(containerId);
        buf.writeEnum(status);
        buf.writeLong(configRevision);
        buf.writeNbt(draft);
        buf.writeBoolean(fcMapSource.available());
        buf.writeUtf(fcMapSource.reason(), MAX_REASON_LENGTH);
    }

    private static SyncNavigationProfileBuilderSnapshotPayload read(RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so these reads consume the buffer in the order
        // write produced it.
        return new SyncNavigationProfileBuilderSnapshotPayload(buf.readVarInt(), buf.readEnum(Status.class),
            buf.readLong(), buf.readNbt(), new FcMapSource(buf.readBoolean(), buf.readUtf(MAX_REASON_LENGTH)));
    }
}
