/*
 * Carries a single infinite-range flag for the AFN broadcast, addressed by container id and tagged
 * with the config revision the sender expected. The fields are written and read as VarInt, long
 * and boolean in that fixed order, and STREAM_CODEC binds the two methods.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: whether the AFN broadcast asks for infinite range. */
public record SetFccAfnInfiniteRangePayload(int containerId, long expectedConfigRevision, boolean infiniteRange)
        implements CustomPacketPayload {
    /**
     * The path is distinct from the sibling AFN payloads, so each setting arrives as its own
     * packet type.
     */
    public static final Type<SetFccAfnInfiniteRangePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_afn_infinite_range")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccAfnInfiniteRangePayload> STREAM_CODEC =
        StreamCodec.ofMember(SetFccAfnInfiniteRangePayload::write, SetFccAfnInfiniteRangePayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(containerId);
        // The revision goes as a fixed eight-byte long and must be read back with readLong, not
        // readVarLong, or every field after it would shift.
        buf.writeLong(expectedConfigRevision);
        buf.writeBoolean(infiniteRange);
    }

    /**
     * The constructor arguments follow the component order, so the three reads must stay in the
     * same order as the writes.
     */
    private static SetFccAfnInfiniteRangePayload read(RegistryFriendlyByteBuf buf) {
        return new SetFccAfnInfiniteRangePayload(buf.readVarInt(), buf.readLong(), buf.readBoolean());
    }
}
