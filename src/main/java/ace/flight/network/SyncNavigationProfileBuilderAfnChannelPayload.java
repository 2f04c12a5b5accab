/*
 * Reports the result of a channel capture or delete to the client, in three parts. Fixed fields
 * come first, then an optional channel behind a presence flag, then a length-bounded reason
 * string. The reader decodes in the same order. It rebuilds the channel from its name, value kind
 * and an NBT-encoded frequency address, using the same name limit from
 * NavigationProfileBuilderBlockEntity on both sides.
 */
package ace.flight.network;

import ace.flight.block.NavigationProfileBuilderBlockEntity;
import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.navigation.NavigationProfileDefinition.AfnChannel;
import ace.flight.navigation.NavigationProfileDefinition.AfnValueKind;

import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Server to client: how a capture or delete at replaceIndex went, with the config revision after
 * it. The channel is the stored one, null after a delete or a refusal; a null channel is a single
 * false flag on the wire.
 */
public record SyncNavigationProfileBuilderAfnChannelPayload(int containerId, long configRevision, int replaceIndex,
    boolean captured, @Nullable AfnChannel channel, String reason) implements CustomPacketPayload {
    /**
     * Bounds the reason in both writeUtf and readUtf. writeUtf throws if the string is longer than
     * this, so an over-long reason stops the packet from encoding instead of being cut short. A
     * longer incoming string fails to decode.
     */
    public static final int MAX_REASON_LENGTH = 256;

    public SyncNavigationProfileBuilderAfnChannelPayload {
        // The reason must be non-null because writeUtf cannot encode null. Checking in the
        // constructor makes the mistake surface where the payload is built.
        Objects.requireNonNull(reason);
    }

    public static final Type<SyncNavigationProfileBuilderAfnChannelPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "sync_navigation_profile_builder_afn_channel"));
    public static final StreamCodec<RegistryFriendlyByteBuf,
            SyncNavigationProfileBuilderAfnChannelPayload> STREAM_CODEC =
        StreamCodec.ofMember(SyncNavigationProfileBuilderAfnChannelPayload::write,
            SyncNavigationProfileBuilderAfnChannelPayload::read);

    @Override
    public Type<SyncNavigationProfileBuilderAfnChannelPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(containerId);
        buf.writeLong(configRevision);
        buf.writeVarInt(replaceIndex);
        buf.writeBoolean(captured);
        // The presence flag comes before the channel fields so the reader knows whether to consume
        // them. A null channel costs exactly one byte.
        buf.writeBoolean(channel != null);
        if (channel != null) {
            // The name limit is shared with the reader. A name longer than
            // MAX_AFN_CHANNEL_NAME_LENGTH makes writeUtf throw rather than send.
            buf.writeUtf(channel.name(), NavigationProfileBuilderBlockEntity.MAX_AFN_CHANNEL_NAME_LENGTH);
            buf.writeEnum(channel.valueKind());
            // The frequency travels as its NBT tag, so AfnFrequencyAddress.fromTag on the reader
            // must accept whatever toTag produces here.
            buf.writeNbt(channel.frequency().toTag());
        }
        // The reason is always written last, whether or not a channel was sent.
        buf.writeUtf(reason, MAX_REASON_LENGTH);
    }

    private static SyncNavigationProfileBuilderAfnChannelPayload read(RegistryFriendlyByteBuf buf) {
        int containerId = buf.readVarInt();
        long configRevision = buf.readLong();
        int replaceIndex = buf.readVarInt();
        boolean captured = buf.readBoolean();
        // The three reads inside the constructor call run left to right: name, value kind,
        // frequency. This mirrors the write order. When the flag is false, none of them runs.
        AfnChannel channel = buf.readBoolean()
            ? new AfnChannel(buf.readUtf(NavigationProfileBuilderBlockEntity.MAX_AFN_CHANNEL_NAME_LENGTH),
                buf.readEnum(AfnValueKind.class), AfnFrequencyAddress.fromTag(buf.readNbt()))
            : null;
        // The reason is read last, inside this call, so it lines up with the final writeUtf after
        // the optional channel bytes.
        return new SyncNavigationProfileBuilderAfnChannelPayload(containerId, configRevision, replaceIndex, captured,
            channel, buf.readUtf(MAX_REASON_LENGTH));
    }
}
