/*
 * Carries the proxy editor's request for a fresh snapshot of the proxy behind its open menu. Only
 * the container id travels, as a var-int written by write and read back by read.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The proxy editor asks for a snapshot of the proxy its menu is open on. */
public record RequestRedstoneProxyEditorSnapshotPayload(int containerId) implements CustomPacketPayload {
    public static final Type<RequestRedstoneProxyEditorSnapshotPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "request_redstone_proxy_editor_snapshot")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestRedstoneProxyEditorSnapshotPayload> STREAM_CODEC =
        StreamCodec.ofMember(RequestRedstoneProxyEditorSnapshotPayload::write,
            RequestRedstoneProxyEditorSnapshotPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // No proxy UUID or revision is sent here, unlike the link removal request, so the
        // container id alone names the session.
        buf.writeVarInt(containerId);
    }

    private static RequestRedstoneProxyEditorSnapshotPayload read(RegistryFriendlyByteBuf buf) {
        return new RequestRedstoneProxyEditorSnapshotPayload(buf.readVarInt());
    }
}
