/*
 * Carries the open profile builder's request for its editor snapshot, identified only by the
 * container id.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: the open profile builder asks for its editor snapshot. */
public record RequestNavigationProfileBuilderSnapshotPayload(int containerId) implements CustomPacketPayload {
    public static final Type<RequestNavigationProfileBuilderSnapshotPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "request_navigation_profile_builder_snapshot"));
    /**
     * An inline codec with no write or read methods: only the container id goes over, as a
     * var-int, so adding a field means changing both lambdas.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf,
            RequestNavigationProfileBuilderSnapshotPayload> STREAM_CODEC =
        StreamCodec.of((buf, value) -> buf.writeVarInt(value.containerId()),
            buf -> new RequestNavigationProfileBuilderSnapshotPayload(buf.readVarInt()));

    @Override
    public Type<RequestNavigationProfileBuilderSnapshotPayload> type() {
        return TYPE;
    }
}
