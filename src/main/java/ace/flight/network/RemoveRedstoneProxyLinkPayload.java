/*
 * Carries the proxy editor's request to remove one link. It names the menu by container id, the
 * proxy by UUID, the revision the editor last saw, and the link by its offset from the proxy.
 * write and read use the same field order.
 */
package ace.flight.network;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The proxy editor removes the link at an offset from the proxy, for the editor session it names. */
public record RemoveRedstoneProxyLinkPayload(int containerId, UUID proxyId, long expectedRevision,
        BlockPos targetOffset)
        implements CustomPacketPayload {
    public static final Type<RemoveRedstoneProxyLinkPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "remove_redstone_proxy_link")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoveRedstoneProxyLinkPayload> STREAM_CODEC =
        StreamCodec.ofMember(RemoveRedstoneProxyLinkPayload::write, RemoveRedstoneProxyLinkPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(containerId);
        buf.writeUUID(proxyId);
        // The revision the editor last saw, sent so the receiver can compare it with the proxy's
        // current one.
        buf.writeLong(expectedRevision);
        // The offset is packed with writeBlockPos like a world position, though it holds a
        // distance from the proxy.
        buf.writeBlockPos(targetOffset);
    }

    private static RemoveRedstoneProxyLinkPayload read(RegistryFriendlyByteBuf buf) {
        return new RemoveRedstoneProxyLinkPayload(buf.readVarInt(), buf.readUUID(), buf.readLong(), buf.readBlockPos());
    }
}
