/*
 * Carries the client's request to switch from the flight computer's main menu to its AFN settings.
 * The request is identified by the open menu's container id, which write and read move as a single
 * var-int.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: opens the AFN settings of the computer whose main menu is open. */
public record RequestOpenFccAfnConfigPayload(int containerId) implements CustomPacketPayload {
    public static final Type<RequestOpenFccAfnConfigPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "request_open_fcc_afn_config")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestOpenFccAfnConfigPayload> STREAM_CODEC =
        StreamCodec.ofMember(RequestOpenFccAfnConfigPayload::write, RequestOpenFccAfnConfigPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Only the container id is sent, with no block position, unlike the fixed-wing page request.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(containerId);
    }

    private static RequestOpenFccAfnConfigPayload read(RegistryFriendlyByteBuf buf) {
        return new RequestOpenFccAfnConfigPayload(buf.readVarInt());
    }
}
