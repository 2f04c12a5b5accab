/*
 * Carries the open navigation terminal's request for its editor snapshot, with the container id as
 * its only content.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: the open navigation terminal asks for its editor snapshot. */
public record RequestNavigationTerminalSnapshotPayload(int containerId) implements CustomPacketPayload {
    public static final Type<RequestNavigationTerminalSnapshotPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "request_navigation_terminal_snapshot"));
    /**
     * Both lambdas handle just the var-int container id, and any added field must be written and
     * read by them in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestNavigationTerminalSnapshotPayload> STREAM_CODEC =
        StreamCodec.of((buf, value) -> buf.writeVarInt(value.containerId()),
            buf -> new RequestNavigationTerminalSnapshotPayload(buf.readVarInt()));

    @Override
    public Type<RequestNavigationTerminalSnapshotPayload> type() {
        return TYPE;
    }
}
