/*
 * Carries a client's request to capture or delete an AFN channel in the open navigation profile
 * builder, tagged with the container id and the config and probe revisions the client saw. write
 * puts the fields on the buffer in record order, with ints as var-ints, and read must take them
 * back in that same order.
 */
package ace.flight.network;

import ace.flight.block.NavigationProfileBuilderBlockEntity;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client to server: store the probe's frequency as the AFN channel at replaceIndex (-1 appends)
 * under channelName, or delete the channel there, against the config and probe revisions seen.
 */
public record CaptureNavigationProfileBuilderAfnChannelPayload(int containerId, long expectedConfigRevision,
    long expectedProbeRevision, int replaceIndex, String channelName, boolean delete) implements CustomPacketPayload {
    public CaptureNavigationProfileBuilderAfnChannelPayload {
        // A null name is refused when the record is built, on either side, before write could hand
        // it to writeUtf.
        Objects.requireNonNull(channelName);
    }

    public static final Type<CaptureNavigationProfileBuilderAfnChannelPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control",
            "capture_navigation_profile_builder_afn_channel"));
    public static final StreamCodec<RegistryFriendlyByteBuf,
            CaptureNavigationProfileBuilderAfnChannelPayload> STREAM_CODEC =
        StreamCodec.ofMember(CaptureNavigationProfileBuilderAfnChannelPayload::write,
            CaptureNavigationProfileBuilderAfnChannelPayload::read);

    @Override
    public Type<CaptureNavigationProfileBuilderAfnChannelPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(containerId);
        buf.writeLong(expectedConfigRevision);
        buf.writeLong(expectedProbeRevision);
        buf.writeVarInt(replaceIndex);
        // The same length cap applies on write and on read, and a longer name makes encoding fail
        // rather than being cut short.
        buf.writeUtf(channelName, NavigationProfileBuilderBlockEntity.MAX_AFN_CHANNEL_NAME_LENGTH);
        buf.writeBoolean(delete);
    }

    private static CaptureNavigationProfileBuilderAfnChannelPayload read(RegistryFriendlyByteBuf buf) {
        // replaceIndex is a var-int, so -1 for append costs five bytes but comes back intact.
        return new CaptureNavigationProfileBuilderAfnChannelPayload(buf.readVarInt(), buf.readLong(), buf.readLong(),
            buf.readVarInt(), buf.readUtf(NavigationProfileBuilderBlockEntity.MAX_AFN_CHANNEL_NAME_LENGTH),
            buf.readBoolean());
    }
}
