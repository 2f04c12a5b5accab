/*
 * Carries the on/off switch for the computer's AFN broadcast, addressed by an open container id
 * rather than a block position, together with the config revision the sender expected. write and
 * read, joined by STREAM_CODEC, keep the order id, revision, flag.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: turns the computer's AFN position broadcast on or off. */
public record SetFccAfnEnabledPayload(int containerId, long expectedConfigRevision, boolean enabled)
        implements CustomPacketPayload {
    /**
     * The id string must match on both sides for the payload to be routed to this codec.
     */
    public static final Type<SetFccAfnEnabledPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_afn_enabled")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccAfnEnabledPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetFccAfnEnabledPayload::write, SetFccAfnEnabledPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // The container id is a VarInt, so small menu ids cost one byte.
        buf.writeVarInt(containerId);
        // The revision is a full eight-byte long, not a VarInt, so every value costs the same
        // eight bytes however large or negative it is.
        buf.writeLong(expectedConfigRevision);
        buf.writeBoolean(enabled);
    }

    private static SetFccAfnEnabledPayload read(RegistryFriendlyByteBuf buf) {
        return new SetFccAfnEnabledPayload(buf.readVarInt(), buf.readLong(), buf.readBoolean());
    }
}
